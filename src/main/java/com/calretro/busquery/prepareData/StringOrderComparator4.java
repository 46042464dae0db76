package com.calretro.busquery.prepareData;

import java.util.Comparator;

/**
 * Plain String.compareTo order, so uppercase sorts before lowercase. Nulls throw.
 */
class StringOrderComparator4 implements Comparator
{
    public int compareStrings(final String s, final String s2) {
        return s.compareTo(s2);
    }
    
    @Override
    public int compare(final Object o, final Object o2) {
        return this.compareStrings((String)o, (String)o2);
    }
}
