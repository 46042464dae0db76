package com.calretro.busquerysystematl.recentinfo;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystematl.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class RecentIntercityCity {

	public static String favoriteTrainFile = Config.rootPath + "/recentIntercity";
	
	/**
	 * Re-derives the path from Config.rootPath. The static initializer captured rootPath once at
	 * class load, so call this after rootPath changes.
	 */
	public static void resetfile()
	{
		favoriteTrainFile = Config.rootPath + "/recentIntercity";
	}
	
	private static int MAXRECENTQUERY = 10;
	
	public static ArrayList<String> readRecentIntercity() {
		ArrayList<String> records = new ArrayList<String>();
		try {
			String[] lines = FileUtil.readLine(RecentIntercityCity.favoriteTrainFile);

			if (lines == null)
				return records;

			for (int i = 0; i < lines.length; i++) {
				// Only the first MAXRECENTQUERY lines are kept. Extra lines in the file are
				// dropped when read.
				if (i < MAXRECENTQUERY) {
					String re = lines[i];
					records.add(re);
				}
			}
		} catch (Exception e) {
			// Nothing should happen
		}

		return records;
	}

	public static void writeRecentIntercity(ArrayList<String> records) {
		String[] data = new String[records.size()];

		int i = 0;
		for (String re : records) {
			data[i++] = re;
		}
		FileUtil.writeLine(RecentIntercityCity.favoriteTrainFile, data);
	}

	public static void add(String city)
	{
		try
		{
			ArrayList<String> records = readRecentIntercity();
			// A city already in the list is taken out here and re-added at the front, so it moves
			// to the top instead of appearing twice.
			for(String re:records)
				if (re.equals(city))
				{
					// Break right after the remove. Stepping the for-each iterator again after a
					// removal would throw ConcurrentModificationException.
					records.remove(re);break;
				}
			records.add(0, city);
			// Read already caps the list at MAXRECENTQUERY, so one insert overshoots by at most
			// one entry.
			if (records.size()>MAXRECENTQUERY)
				records.remove(records.size()-1);
			writeRecentIntercity(records);
		}
		catch (Exception e2) { 						// Nothing should happen	
					}
	}
	/**
	 * Delete current setting file
	 */
	public static void deleteSettingFile() {
		try {
			File file = new File(RecentIntercityCity.favoriteTrainFile);
			if (file.exists()) {
				file.delete();
			}
		} catch (Exception e2) { 						// Nothing should happen
					}
	}
	
}
