package com.calretro.busquery.prepareData;

import java.util.Comparator;

class KeyPrefixComparator implements Comparator {

    final BusIdMapper mapper;

    KeyPrefixComparator(BusIdMapper mapper) {
	super();
	this.mapper = mapper;
    }

    // Orders keys by the part before the first ':'.
    public int compareKeyPrefix(String first, String second) {
	// Example: "12:a" and "12:b" tie, while "3:x" sorts after "12:y" because prefixes compare as
	// text, not numbers.
	String[] parts1 = first.split("\\:");
	String[] parts2 = second.split("\\:");
	if (parts1[0].compareTo(parts2[0]) > 0) {
	    return (1);
	} else if (parts1[0].compareTo(parts2[0]) < 0) {
	    return (-1);
	} else {
	    return (0);
	}
    }

    @Override
    public int compare(Object first, Object second) {
	return (compareKeyPrefix((String) first, (String) second));
    }
}
