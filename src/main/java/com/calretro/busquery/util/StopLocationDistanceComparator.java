package com.calretro.busquery.util;

import com.calretro.busquery.dbinfo.StopLocation;

import java.util.Comparator;

// distance holds the name similarity here: the best match comes first
class StopLocationDistanceComparator implements Comparator {
    public int compareDistance(StopLocation a, StopLocation b) {
        // Arguments are swapped for descending order: a similarity of 0.9 comes before 0.4.
        return Double.compare(b.distance, a.distance);
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareDistance((StopLocation) o1, (StopLocation) o2);
    }
}
