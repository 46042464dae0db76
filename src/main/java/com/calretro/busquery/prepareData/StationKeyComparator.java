package com.calretro.busquery.prepareData;

import java.util.Comparator;

/**
 * Plain lexicographic order on desc-SID keys. The first and last keys become the termini.
 */
class StationKeyComparator implements Comparator<String> {

	@Override
	public int compare(String station1, String station2) {
		return station1.compareTo(station2);
	}

}
