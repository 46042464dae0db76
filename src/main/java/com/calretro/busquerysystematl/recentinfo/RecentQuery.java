package com.calretro.busquerysystematl.recentinfo;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystematl.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class RecentQuery {

	public static String recentQueryFile = Config.rootPath + "/recentQuery.txt";

	public static void resetfile() {
		recentQueryFile = Config.rootPath + "/recentQuery.txt";
	}

	public static final int MAXRECENTQUERY = 10;

	/**
	 * Returns every line in the file. MAXRECENTQUERY is applied only when adding.
	 */
	public static ArrayList<String> readRecentQuery() {
		ArrayList<String> records;
		String[] lines = FileUtil.readLine(RecentQuery.recentQueryFile);

		if (lines != null) {
			records = new ArrayList<String>(Arrays.asList(lines));
		} else
			records = new ArrayList<String>();

		return records;
	}

	public static void writeRecentQuery(ArrayList<String> records) {
		String[] data = new String[records.size()];

		for (int i = 0; i < records.size(); i++) {
			String re = records.get(i);
			data[i] = re;
		}
		FileUtil.writeLine(RecentQuery.recentQueryFile, data);
	}

	/**
	 * A station already present is left in place and the file is not rewritten. Membership uses
	 * equals.
	 */
	public static void addRecentQuery(ArrayList<String> records, String station) {
		if (records.contains(station))
			return;

		records.add(0, station);
		// Drops one oldest entry, so a list loaded over the cap stays at its loaded size.
		if (records.size() > MAXRECENTQUERY) {
			records.remove(records.size() - 1);
		}

		writeRecentQuery(records);
	}

	public static void deleteSettingFile() // Delete current setting file
	{
		try {
			File file = new File(RecentQuery.recentQueryFile);
			if (file.exists()) {
				file.delete();
			}
		} catch (Exception e) {
		}
	}
}
