package com.calretro.busquery.prepareData;

import java.util.Comparator;

/**
 * Orders Strings by String.compareTo; any non-String element throws ClassCastException.
 */
class AuxStringComparator implements Comparator {

	public int compareStrings(String str1, String str2) {

		return str1.compareTo(str2);

	}

	@Override
	public int compare(Object arg0, Object arg1) {
		return compareStrings((String) arg0, (String) arg1);
	}
}
