package com.calretro.busquery.prepareData;

/**
 * Options of the MOTC (TDX) downloads: the key of encoded JSON answers, whether to skip the update-time check,
 * and whether requests carry a time hash.
 */
public class HttpClient {
	public static String decodeJsonKey = "";
	public static boolean noUpdateTime = false;
	/**
	 * Static and shared: a change applies to every later reader of these fields in the process.
	 */
	public static boolean useTimeHash = false;

	public static void setDecodeJsonKey(String key) {
		decodeJsonKey = key;
	}
}
