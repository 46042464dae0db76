package com.calretro.busquery.dbinfo;

import java.util.Comparator;

class StringComparator implements Comparator {
	/**
	 * Natural, case-sensitive String order. A non-String argument throws ClassCastException.
	 */
	public int compareStrings(String a, String b) {
		return a.compareTo(b);
	}
	
	@Override
	public int compare(Object o1, Object o2) {
		return compareStrings((String) o1, (String) o2);
	}
	
}
