package com.calretro.busquerysystematl.recentinfo;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystematl.Config;

import java.io.File;

/**
 * Three independent single-value slots, indexed 0 to 2. Each slot is backed by its own file.
 */
public class RecentMusic {

	public static String recentLanguageFile = Config.rootPath + "/recentmusic.txt";
	public static String recentLanguageFile2 = Config.rootPath + "/recentmusic2.txt";
	public static String recentLanguageFile3 = Config.rootPath + "/recentmusic3.txt";

	
	public static void resetfile()
	{
		try
		{
			recentLanguageFile = Config.rootPath + "/recentmusic.txt";
			recentLanguageFile2  = Config.rootPath + "/recentmusic2.txt";
			recentLanguageFile3  = Config.rootPath + "/recentmusic3.txt";
		}
		catch(Exception e)
		{
			// Nothing should happen
		}
	}
	
	
	/**
	 * Returns the first line of the slot's file. Returns null for an index outside 0 to 2, a
	 * missing or empty file, or any exception.
	 */
	public static String readRecentLanguage(int nIndex) {
		try
		{
			String[] lines;

			if (nIndex == 0)
				lines = FileUtil.readLine(RecentMusic.recentLanguageFile);
			else if (nIndex == 1)
				lines = FileUtil.readLine(RecentMusic.recentLanguageFile2);
			else if (nIndex == 2)
				lines = FileUtil.readLine(RecentMusic.recentLanguageFile3);
			else
				lines = null;

			if (lines == null)
				return null;

			if (lines.length > 0)
				return lines[0];
		}
		catch(Exception e)
		{
			// Nothing should happen
		}
		
		return null;
	}

	/**
	 * Stores value as a single line in the slot's file. An index outside 0 to 2 writes nothing,
	 * and failures are swallowed.
	 */
	public static void writeRecentLanguage(String value, int nIndex) {
		try
		{
			String[] data = new String[1];

			data[0] = value;

			if (nIndex == 0)
				FileUtil.writeLine(RecentMusic.recentLanguageFile, data);
			else if (nIndex == 1)
				FileUtil.writeLine(RecentMusic.recentLanguageFile2, data);
			else if (nIndex == 2)
				FileUtil.writeLine(RecentMusic.recentLanguageFile3, data);
		}
		catch(Exception e)
		{
			// Nothing should happen
		}
	}
	/**
	 * Removes all three slot files. An exception on one file skips the files after it.
	 */
	public static void deleteSettingFile() // Delete current setting file
	{
		try {
			
			File file = new File(RecentMusic.recentLanguageFile);
			if (file.exists()) {
				file.delete();
			}

			file = new File(RecentMusic.recentLanguageFile2);
			if (file.exists()) {
				file.delete();
			}

			file = new File(RecentMusic.recentLanguageFile3);
			if (file.exists()) {
				file.delete();
			}
			
		} catch (Exception e) {}
	}
	
	
}
