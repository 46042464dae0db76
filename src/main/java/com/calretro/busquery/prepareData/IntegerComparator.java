package com.calretro.busquery.prepareData;

import java.util.Comparator;

/**
 * Ascending Integer order. It compares instead of subtracting, so large values cannot overflow. A
 * null element throws on unboxing.
 */
class IntegerComparator implements Comparator
{
    public int compareIntegers(final Integer n, final Integer n2) {
        if (n > n2) {
            return 1;
        }
        if (n < n2) {
            return -1;
        }
        return 0;
    }
    
    @Override
    public int compare(final Object o, final Object o2) {
        return this.compareIntegers((Integer)o, (Integer)o2);
    }
}
