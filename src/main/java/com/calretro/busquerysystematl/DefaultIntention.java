package com.calretro.busquerysystematl;

import java.util.ArrayList;

public class DefaultIntention {

	public static final String DefaultNearestBus = "NearestBus";
	public static final String DefaultNearStop = "NearStop";
	
	/**
	 * Returns [mode, template, file] for the two known modes, otherwise only [file]. The @@
	 * markers are placeholders inside the template.
	 */
	public static ArrayList<String> getDefautIntention(String file, String mode) {
		ArrayList<String> ar = new ArrayList<String>();
		if (mode.equals(DefaultNearestBus)) {
			ar.add(mode);
			ar.add("最近一班到站公車是@@route約@@time後抵達@@station");
		} else if (mode.equals(DefaultNearStop)) {
			ar.add(mode);
			ar.add("附近的公車站牌有@@station");
		}
		ar.add(file);
		return ar;
	}
	
}
