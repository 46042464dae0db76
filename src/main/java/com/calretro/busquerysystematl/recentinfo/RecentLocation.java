package com.calretro.busquerysystematl.recentinfo;

import com.calretro.busquery.googleplace.PlaceInfo;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystematl.Config;

import java.io.File;
import java.util.ArrayList;

public class RecentLocation {

	public static String recentLocationFile = Config.rootPath + "/recentLocation.txt";

	public static void resetfile() {
		recentLocationFile = Config.rootPath + "/recentLocation.txt";
	}

	public static final int MAXRECENTQUERY = 10;

	public static ArrayList<PlaceInfo> readRecentLocation() {
		ArrayList<PlaceInfo> records = new ArrayList<PlaceInfo>();
		String[] lines = FileUtil.readLine(RecentLocation.recentLocationFile);

		if (lines == null)
			return records;

		for (int i = 0; i < lines.length; i++) {
			String[] splitLine = lines[i].split("@@");
			if (splitLine.length < 2)
				continue;
			records.add(new PlaceInfo(splitLine[0], splitLine[1]));
		}

		return records;
	}

	public static void writeRecentLocation(ArrayList<PlaceInfo> records) {
		String[] data = new String[records.size()];

		for (int i = 0; i < records.size(); i++) {
			PlaceInfo re = records.get(i);
			data[i] = re.placeName +"@@"+re.placeId;
		}
		FileUtil.writeLine(RecentLocation.recentLocationFile, data);
	}

	/**
	 * Duplicates are matched by placeId only. For a known id, the caller's list and the file are
	 * left untouched, so the entry is not moved up and its name is not updated.
	 */
	public static void addRecentLocation(ArrayList<PlaceInfo> records, final String placeName,final String placeId) {
		for (int i = 0; i < records.size(); i++) {
			if (((PlaceInfo) records.get(i)).placeId.equals(placeId)) {
				return;
			}
		}

		records.add(0, new PlaceInfo(placeName,placeId));
		// Removes only one oldest entry per add. This holds the list at MAXRECENTQUERY only when
		// it held at most that many before.
		if (records.size() > MAXRECENTQUERY) {
			records.remove(records.size() - 1);
		}

		writeRecentLocation(records);
	}

	public static void deleteSettingFile() // Delete current setting file
	{
		try {
			File file = new File(RecentLocation.recentLocationFile);
			if (file.exists()) {
				file.delete();
			}
		} catch (Exception e) {
		}
	}
}
