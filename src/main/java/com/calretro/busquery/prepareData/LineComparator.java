package com.calretro.busquery.prepareData;

import java.util.Comparator;

/**
 * Plain String.compareTo order on non-null Strings only.
 */
class LineComparator implements Comparator {
    public int compareStrings(String arg0, String arg1) {
        return arg0.compareTo(arg1);
    }

    @Override
    public int compare(Object arg0, Object arg1) {
        return compareStrings((String) arg0, (String) arg1);
    }
}
