package com.calretro.busquery.prepareData;

import java.util.Comparator;

class StringComparator2 implements Comparator
{
	/**
	 * Case-sensitive UTF-16 order, so "Z" sorts before "a". A null name throws.
	 */
	public int compareNames(String name1, String name2) { return name1.compareTo(name2); }
	public int compare(Object name1, Object name2) { return compareNames((String)name1, (String)name2); }
}
