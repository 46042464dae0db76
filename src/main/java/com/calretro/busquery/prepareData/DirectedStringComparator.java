package com.calretro.busquery.prepareData;

import java.util.Comparator;

/**
 * Direction 0 sorts ascending and any other value sorts descending.
 */
class DirectedStringComparator implements Comparator {
    private final int direction;
    final DataPreparer2 sortingContext;

    DirectedStringComparator(DataPreparer2 sortingContext, int direction) {
        this.sortingContext = sortingContext;
        this.direction = direction;
    }

    public int compareDirected(String str1, String str2) {
        int comparison = 0;
        if (direction == 0) {
            comparison = str1.compareTo(str2);
        } else {
            comparison = str2.compareTo(str1);
        }
        // Clamps compareTo to -1, 0 or 1. For example, "a" against "c" gives -2, which is returned
        // as -1.
        if (comparison > 0) return 1; else if (comparison < 0) return -1;
        return 0;
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareDirected((String) o1, (String) o2);
    }
}
