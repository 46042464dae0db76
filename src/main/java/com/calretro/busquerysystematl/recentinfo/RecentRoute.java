package com.calretro.busquerysystematl.recentinfo;

import android.content.Context;
import android.widget.Button;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystematl.Config;

import java.io.File;
import java.util.ArrayList;

public class RecentRoute {

	public static String recentQueryFile = Config.rootPath + "/recentRoute2.txt";

	public static void resetfile() {
		recentQueryFile = Config.rootPath + "/recentRoute2.txt";
	}
	
	public static final int MAXRECENTQUERY = 15;

	public static ArrayList<RecentRecord> readRecentRoute() {
		String[] lines = FileUtil.readLine(RecentRoute.recentQueryFile);
		ArrayList<RecentRecord> records;

		if (lines != null) {
			records = new ArrayList<RecentRecord>();
			for (int i = 0; i < lines.length; i++) {
				String[] info = lines[i].split("@@");

				if (info.length == 2)
					records.add(new RecentRecord(info[0].trim(), info[1].trim()));
			}
		} else
			records = new ArrayList<RecentRecord>();

		return records;
	}

	public static void writeRecentRoute(ArrayList<RecentRecord> records) {
		String[] data = new String[records.size()];

		for (int i = 0; i < records.size(); i++) {
			RecentRecord re = records.get(i);
			// Keep id before name. readRecentRoute assigns the first field to routeId.
			data[i] = re.routeId +"@@"+re.routeName;
		}
		FileUtil.writeLine(RecentRoute.recentQueryFile, data);
	}

	public static void addRecentRoute(String routeId,String routeName)
	{
		ArrayList<RecentRecord> records = readRecentRoute();

		for (int i = 0; i < records.size(); i++) {
			// A match needs both id and name, so the same id with a different name is kept as a
			// separate entry. The break after remove(i) stops the loop before the shifted indices
			// matter.
			if (((RecentRecord) records.get(i)).routeName.equals(routeName) && ((RecentRecord) records.get(i)).routeId.equals(routeId)) {
				records.remove(i);
				break;
			}
		}

		records.add(0, new RecentRecord(routeId, routeName));
		// This list keeps up to 15 routes. Only one entry is trimmed per add, after the new one
		// goes to the front.
		if (records.size() > MAXRECENTQUERY) {
			records.remove(records.size() - 1);
		}

		writeRecentRoute(records);
	}

	public static class RecentRecord {
		public String routeId;
		public String routeName;

		public RecentRecord(String routeId, String routeName) {
			this.routeId = routeId;
			this.routeName = routeName;
		}
	}

	public static Button btnRecentRoute1 = null;
	public static Button btnRecentRoute2 = null;
	public static Button btnRecentRoute3 = null;
	public static Button btnRecentRoute4 = null;
	public static Button btnRecentRoute5 = null;
	public static Button btnRecentRoute6 = null;

	public static Context mContext;

	public static void deleteSettingFile() // Delete current setting file
	{
		try {
			File file = new File(RecentRoute.recentQueryFile);
			if (file.exists()) {
				file.delete();
			}
		} catch (Exception e2) {
		}
	}

}
