package com.calretro.busquery.prepareData;

import java.util.Comparator;

/**
 * Plain lexicographic order, so route keys sort by their line-code prefix.
 */
class LineColorComparator implements Comparator<String> {

	@Override
	public int compare(String metro1, String metro2) {
		return metro1.compareTo(metro2);
	}

}
