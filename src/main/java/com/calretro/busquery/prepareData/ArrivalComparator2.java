package com.calretro.busquery.prepareData;

import java.util.Comparator;

/**
 * Same ordering as ArrivalComparator: ascending primaryKey, then secondaryKey. Non-Arrival
 * arguments throw ClassCastException.
 */
class ArrivalComparator2 implements Comparator {
    final BusDataPreparer4 owner;

    ArrivalComparator2(BusDataPreparer4 owner) {
        this.owner = owner;
    }

    /**
     * Uses comparisons rather than subtraction, so extreme key values cannot overflow the result.
     */
    public int compareByPrimaryThenSecondary(Arrival v1, Arrival v2) {
        if (v1.primaryKey < v2.primaryKey) return -1;
        if (v1.primaryKey > v2.primaryKey) return 1;
        if (v1.secondaryKey < v2.secondaryKey) return -1;
        if (v1.secondaryKey > v2.secondaryKey) return 1;
        return 0;
    }

    @Override
    public int compare(Object o1, Object o2) {
        Arrival v1 = (Arrival) o1;
        Arrival v2 = (Arrival) o2;
        return compareByPrimaryThenSecondary(v1, v2);
    }
}
