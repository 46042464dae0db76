package com.calretro.busquery.util;

import com.calretro.busquery.dbinfo.StopInfo;

import java.util.Comparator;

class EstimateTimeComparator implements Comparator {
    public int compareEstimateTime(StopInfo a, StopInfo b) {
        // Ascending estimate, so negative estimates sort before all others here.
        return a.estimateTime - b.estimateTime;
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareEstimateTime((StopInfo) o1, (StopInfo) o2);
    }
}
