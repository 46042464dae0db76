package com.calretro.busquery.prepareData;

import java.util.Comparator;

/**
 * Orders StopArrivalTime objects by ascending arrivalTime. Equal times compare as 0, so a stable
 * sort keeps their input order.
 */
class ArrivalTimeComparator implements Comparator {
    final BusDataPreparer4 owner;

    ArrivalTimeComparator(BusDataPreparer4 owner) {
        this.owner = owner;
    }

    public int compareArrivalTime(StopArrivalTime v1, StopArrivalTime v2) {
        if (v1.arrivalTime < v2.arrivalTime) return -1;
        if (v1.arrivalTime > v2.arrivalTime) return 1;
        return 0;
    }

    @Override
    public int compare(Object o1, Object o2) {
        StopArrivalTime v1 = (StopArrivalTime) o1;
        StopArrivalTime v2 = (StopArrivalTime) o2;
        return compareArrivalTime(v1, v2);
    }
}
