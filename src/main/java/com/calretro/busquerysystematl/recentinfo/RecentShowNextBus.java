package com.calretro.busquerysystematl.recentinfo;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystematl.Config;

import java.io.File;

public class RecentShowNextBus {

	public static String recentLanguageFile = Config.rootPath + "/recentshownextbus2.txt";
	
	public static void resetfile()
	{
		recentLanguageFile = Config.rootPath + "/recentshownextbus2.txt";
	}
	
	
	/**
	 * Returns the first line of the file, or null when the file is missing or empty.
	 */
	public static String readRecentShowNextBus() {
		String[] lines = FileUtil.readLine(recentLanguageFile);

		if (lines==null || lines.length<=0)
			return null;
		
		return lines[0];
		
	}

	public static void writeRecentShowNextBus(String mode) {
		String[] data = new String[1];

		data[0]=mode;
		FileUtil.writeLine(recentLanguageFile, data);
	}
	
	
	
	public static void deleteSettingFile() // Delete current setting file
	{
		try {
			File file = new File(recentLanguageFile);
			if (file.exists()) {
				file.delete();
			}

			
		} catch (Exception e) {
		}
	}
	
	/**
	 * True only when the stored value is exactly "1". A missing file or any exception gives false.
	 */
	public static boolean  bShowNextBus()
	{
		try
		{
			String sNext=readRecentShowNextBus();
			if (sNext!=null && sNext.equals("1"))
				return true;
			else
				return false;
		}
		catch(Exception e2)
		{
			//Nothing should happen
		}
		
		return false;
		
	}
	
	
}
