package com.calretro.busquery.prepareData;

import java.util.Comparator;

// by the stop's index on the route, then by the time left
class ArrivalComparator3 implements Comparator {
    final PredictionClient owner;

    ArrivalComparator3(PredictionClient in0) {
        owner = in0;
    }

    /**
     * Compares rather than subtracts, so no int overflow; records equal on both keys compare as 0.
     */
    public int compareArrivals(ArrivalRecord a, ArrivalRecord b) {
        if (a.seqNo != b.seqNo) return a.seqNo > b.seqNo ? 1 : -1;
        if (a.timeLeft > b.timeLeft) return 1;
        if (a.timeLeft < b.timeLeft) return -1;
        return 0;
    }

    @Override
    public int compare(Object arg0, Object arg1) {
        return compareArrivals((ArrivalRecord) arg0, (ArrivalRecord) arg1);
    }
}
