package com.calretro.busquery.apiai;

import com.calretro.busquery.util.FileUtil;

// the api.ai agent of a city: its client access token is kept in the city folder
public class ApiAiId {
	public static String clientAccessToken = "";
	
	/**
	 * Returns false only when reading throws; a null read keeps the earlier token.
	 */
	public static boolean prepareApiAiId(String folder) {
		try {
			String token = FileUtil.read(folder + "/apiaiid", "UTF-8");
			if (token != null) {
				clientAccessToken = token.trim();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}
}
