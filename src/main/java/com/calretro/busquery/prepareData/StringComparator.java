package com.calretro.busquery.prepareData;

import java.util.Comparator;

/**
 * Orders strings lexicographically by UTF-16 code units. A null first argument throws
 * NullPointerException.
 */
class StringComparator implements Comparator {
    public int compareStrings(String v1, String v2) {
        return v1.compareTo(v2);  // Use String's compareTo method for comparison.
    }

    @Override
    public int compare(Object o1, Object o2) {
        String v1 = (String) o1;  // Cast from Object to String.
        String v2 = (String) o2;
        return compareStrings(v1, v2);
    }
}
