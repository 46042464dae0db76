package com.calretro.busquery.util;

import com.calretro.busquery.dbinfo.StopDistance;

import java.util.Comparator;

class StopDistanceComparator implements Comparator {
    public int compareDistance(StopDistance a, StopDistance b) {
        // Nearest first; Double.compare puts NaN after every number.
        return Double.compare(a.distance, b.distance);
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareDistance((StopDistance) o1, (StopDistance) o2);
    }
}
