package com.calretro.busquerysystematl.recentinfo;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystematl.Config;

import java.io.File;

public class RecentMode {

	public static String recentLanguageFile = Config.rootPath + "/recentMode.txt";
	public static String recentSvrFile = Config.rootPath + "/recentSvr.txt";
	
	public static void resetfile()
	{
		recentLanguageFile = Config.rootPath + "/recentMode.txt";
		recentSvrFile = Config.rootPath + "/recentSvr.txt";
	}
	
	
	/**
	 * The mode is the first line of the file. Returns null when the file is missing or empty.
	 */
	public static String readRecentMode() {
		String[] lines = FileUtil.readLine(recentLanguageFile);

		if (lines==null || lines.length<=0)
			return null;
		
		return lines[0];
		
	}

	public static void writeRecentMode(String mode) {
		String[] data = new String[1];

		data[0]=mode;
		FileUtil.writeLine(recentLanguageFile, data);
	}
	
	/**
	 * Clears both the mode file and the testing-server file.
	 */
	public static void deleteSettingFile() // Delete current setting file
	{
		try {
			File file = new File(recentLanguageFile);
			if (file.exists()) {
				file.delete();
			}

			file = new File(recentSvrFile);
			if (file.exists()) {
				file.delete();
			}
			
		} catch (Exception e) {
		}
	}
	
	
	/**
	 * Testing mode is on only when the stored mode is exactly "1". A missing file or any exception
	 * counts as off.
	 */
	public static boolean isTestingMode()
	{
		boolean bRet=false;
		try {
			String record = readRecentMode();

			if (record != null)
				if (record.equals("1"))
					bRet = true;

		} catch (Exception e) {}
		return bRet;
	}
	
	public static void  writeTestingServer(String svrinfo)
	{
		try {
			// Needs the "svr" prefix plus at least one more character; anything else is ignored.
			// For example, "svrabc" stores "abc" and "svrx" deletes the server file.
			if (svrinfo.startsWith("svr") && svrinfo.length() >= 4) {
				String svr = svrinfo.substring(3);

				if (svr.equals("x"))
					FileUtil.delete(recentSvrFile, false);
				else
					FileUtil.writeFile(recentSvrFile, svr);
			}

		} catch (Exception e) {}
	}
	
	public static String  getTestingServer()
	{
		try {
			// Returns null when the file cannot be read.
			return FileUtil.read(recentSvrFile, "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}
	
}
