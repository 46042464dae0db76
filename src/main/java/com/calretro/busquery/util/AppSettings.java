package com.calretro.busquery.util;

public class AppSettings {
	public static String traVersion = "";
	public static String defaultVersion = "";
	
	/**
	 * Counts live in ApiConfig and are cleared by its initialize or resetCounters.
	 */
	public static void recordQuery(String key) {
		ApiConfig.incrementCount(key);
	}
}
