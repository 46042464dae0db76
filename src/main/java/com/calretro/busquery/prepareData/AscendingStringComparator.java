package com.calretro.busquery.prepareData;

import java.util.Comparator;

/**
 * Orders strings ascending by String.compareTo. A null or non-String element throws at the cast or
 * the compare.
 */
class AscendingStringComparator implements Comparator {
    final DataPreparer2 sortingContext;

    AscendingStringComparator(DataPreparer2 sortingContext) {
        this.sortingContext = sortingContext;
    }

    public int compareStrings(String str1, String str2) {
        return str1.compareTo(str2);
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareStrings((String) o1, (String) o2);
    }
}
