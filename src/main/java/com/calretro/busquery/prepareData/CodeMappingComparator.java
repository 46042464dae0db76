package com.calretro.busquery.prepareData;

import java.util.Comparator;

/**
 * Natural String order; the owner is stored but the comparison never reads it.
 */
class CodeMappingComparator implements Comparator {
    final HkBusDataBuilder owner;

    CodeMappingComparator(HkBusDataBuilder in0) {
        owner = in0;
    }

    public int compareStrings(String arg0, String arg1) {
        return arg0.compareTo(arg1);
    }

    @Override
    public int compare(Object arg0, Object arg1) {
        return compareStrings((String) arg0, (String) arg1);
    }
}
