package com.calretro.busquery.util;

import com.calretro.busquery.dbinfo.StopInfo;

public class MRTRoute {
	/**
	 * Case-sensitive prefix match, so any route id beginning with one of these counts.
	 */
	private static String[] mrtPrefixes = {"lot", "ctaL", "alr", "hkl", "hkr", "smr", "kmr", "tam", "tcr", "tmr", "klr", "dlr"};
	
	public static boolean isMRTRoute(String routeId) {
		if (routeId == null) {
			return false;
		}
		
		for (int i = 0; i < mrtPrefixes.length; i++) {
			if (routeId.startsWith(mrtPrefixes[i])) {
				return true;
			}
		}
		return false;
	}
	
	public static boolean isMRTStop(StopInfo stopInfo) {
		// stopInfo must not be null.
		return isMRTRoute(stopInfo.routeId);
	}
}
