package com.calretro.busquerysystematl.recentinfo;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystematl.Config;

import java.util.ArrayList;
import java.util.Date;

public class RecentRewardAds {

	public static String recentQueryFile = Config.rootPath + "/watchrecord.txt";
	public static String enableQueryFile = Config.rootPath + "/watchrecordenable.txt";
	
	public static void resetfile()
	{
		recentQueryFile = Config.rootPath + "/watchrecord.txt";
		enableQueryFile = Config.rootPath + "/watchrecordenable.txt";
	}
	
	
	public static String readEnable() {
		String[] lines = FileUtil.readLine(enableQueryFile);

		if (lines==null || lines.length<=0)
			return null;
		
		return lines[0];
		
	}

	public static void writeEnable(String info) {
		String[] data = new String[1];
		data[0] = info;
		FileUtil.writeLine(enableQueryFile, data);
	}

	public static String getToday() {
		return getToday(0);
	}

	/**
	 * Builds local time as 14 zero-padded digits: year, month, day, hour, minute, second. Fixed
	 * width lets compareTo order the stamps by time. tmAdd is in milliseconds and may be negative.
	 * Returns "" if formatting throws.
	 */
	public static String getToday(long tmAdd) {
		String sToday = "";
		try {
			Date now = new Date();
			if (tmAdd != 0) {
				Long nowTm = now.getTime();
				nowTm = nowTm + tmAdd;
				now = new Date(nowTm);
			}
			// Date.getYear counts from 1900 and getMonth from 0, hence the offsets.
			int nYear = 1900 + now.getYear();
			int nMonth = 1 + now.getMonth();
			int nDate = now.getDate();
			int nHour = now.getHours();
			int nMin = now.getMinutes();
			int nSecond = now.getSeconds();

			sToday = String.format("%04d", nYear) + String.format("%02d", nMonth) + String.format("%02d", nDate)
					+ String.format("%02d", nHour) + String.format("%02d", nMin) + String.format("%02d", nSecond);
		} catch (Exception e) {
			// Nothing should happen
		}

		return sToday;
	}

	/**
	 * Each line is "start end count" separated by single spaces. A record is kept if start is "*"
	 * or end is not earlier than now, so the next write prunes expired entries. Returns null only
	 * when the file yields no lines. A non-numeric count throws NumberFormatException out of this
	 * method.
	 */
	public static ArrayList<WatchRecord> readWatchRecord() {
		String sToday = getToday();

		String[] lines = FileUtil.readLine(recentQueryFile);

		if (lines != null) {

			ArrayList<WatchRecord> records = new ArrayList<WatchRecord>();
			for (int i = 0; i < lines.length; i++) {
				String[] sData = lines[i].split(" ");
				if (sData.length == 3)
					if (sData[0].equals("*") || sData[1].compareTo(sToday) >= 0)
						records.add(new WatchRecord(sData[0], sData[1], Integer.parseInt(sData[2])));
			}
			return records;
		} else
			return null;
	}

	public static void writeWatchRecord(ArrayList<WatchRecord> records) {
		String[] data = new String[records.size()];

		for (int i = 0; i < records.size(); i++) {
			data[i] = records.get(i).startDate + " " + records.get(i).endDate + " " + records.get(i).nTimes;
		}
		FileUtil.writeLine(recentQueryFile, data);
	}

	public static void addWatchRecord(int nTimes) {
		ArrayList<WatchRecord> records = readWatchRecord();

		if (records == null)
			records = new ArrayList<WatchRecord>();

		String sToday = getToday();
		// The 1000L factor converts seconds to milliseconds in long arithmetic, so large durations
		// do not overflow int.
		String sLater = getToday(rewardDurationSec * 1000L);

		// Replaces only the first record that started in this same second.
		for (int i = 0; i < records.size(); i++) {
			if (records.get(i).startDate.equals(sToday)) {
				// Overwrite
				records.remove(i);
				break;
			}
		}

		// -9999 stores "*" for both dates. readWatchRecord always keeps that record and
		// getTodayWatchRecord always counts it.
		if (nTimes == -9999) {
			sToday = "*";
			sLater = "*";
		}

		// The newest record is written first.
		records.add(0, new WatchRecord(sToday, sLater, nTimes));
		writeWatchRecord(records);
	}

	/**
	 * Returns the highest count among records active now. Returns null when the file is unreadable
	 * and 0 when nothing is active. The -100000 sentinel assumes counts stay above it.
	 */
	public static Integer getTodayWatchRecord() {
		String sToday = getToday();
		ArrayList<WatchRecord> records = readWatchRecord();

		if (records == null)
			return null;

		if (records.size() == 0)
			return 0;
		else {
			int nMax = -100000;

			for (int i = 0; i < records.size(); i++) {
				if (records.get(i).startDate.equals("*")
						|| (sToday.compareTo(records.get(i).startDate) >= 0 && sToday.compareTo(records.get(i).endDate) <= 0))
					if (records.get(i).nTimes > nMax)
						nMax = records.get(i).nTimes;
			}
			if (nMax == -100000)
				return 0;
			else
				return nMax;
		}
	}

	/**
	 * Returns the latest end time among dated records with a positive count, as "MM/dd HH:mm".
	 * Characters 4–5 are the month, 6–7 the day, 8–9 the hour and 10–11 the minute; seconds are
	 * dropped. A too-short stamp throws and yields null.
	 */
	public static String getLatestNoAdsTime() {
		try {
			ArrayList<WatchRecord> records = readWatchRecord();
			if (records == null || records.size() == 0)
				return null;

			String sLatestTime = null;
			for (int i = 0; i < records.size(); i++) {
				if (records.get(i).nTimes <= 0)
					continue;

				if (records.get(i).endDate.equals("*") || records.get(i).startDate.equals("*"))
					continue;

				if (sLatestTime == null || records.get(i).endDate.compareTo(sLatestTime) > 0)
					sLatestTime = records.get(i).endDate;
			}

			if (sLatestTime == null)
				return null;

			String sRet = sLatestTime.substring(4, 6) + "/" + sLatestTime.substring(6, 8) + " "
					+ sLatestTime.substring(8, 10) + ":" + sLatestTime.substring(10, 12);
			return sRet;
		} catch (Exception e) {
		}
		return null;

	}

	/**
	 * The default is 86400 seconds, which is 24 hours.
	 */
	public static long rewardDurationSec = 24 * 3600;

	/**
	 * value is in seconds. Null or unparsable input keeps the previous duration.
	 */
	public static void setRewardDuraton(String value) {
		if (value == null)
			return;
		try {
			rewardDurationSec = Long.parseLong(value);
		} catch (Exception e2) {
			// Nothing should happen
		}
	}

	public static int getRewardDurationInHours() {
		// Integer division truncates, so 5400 seconds gives 1.
		return (int) (rewardDurationSec / 3600);
	}

	/**
	 * startDate and endDate are 14-digit timestamps or "*".
	 */
	public static class WatchRecord {
		public WatchRecord(String sDate, String eDate, int time) {
			startDate = sDate;
			endDate = eDate;
			nTimes = time;
		}

		public String startDate;
		public String endDate;
		public int nTimes;
	}
}
