package com.calretro.busquery.train;

import java.util.Comparator;

class CountryNameComparator implements Comparator {
	@Override
	public int compare(Object o1, Object o2) {
		// Case-sensitive, so "Zambia" sorts before "austria".
		return ((String) o1).compareTo((String) o2);
	}
}
