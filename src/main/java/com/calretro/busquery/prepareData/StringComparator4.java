package com.calretro.busquery.prepareData;

import java.util.Comparator;

/**
 * Case-sensitive lexicographic order by UTF-16 code units via String.compareTo. A null element
 * throws NullPointerException.
 */
class StringComparator4 implements Comparator
{
    final GetWillingtonBusData busData;
    
    StringComparator4(final GetWillingtonBusData busData) {
        this.busData = busData;
    }
    
    public int compareStrings(final String s, final String s2) {
        return s.compareTo(s2);
    }
    
    @Override
    public int compare(final Object o, final Object o2) {
        return this.compareStrings((String)o, (String)o2);
    }
}
