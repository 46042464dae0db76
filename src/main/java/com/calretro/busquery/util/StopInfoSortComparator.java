package com.calretro.busquery.util;

import com.calretro.busquery.dbinfo.StopInfo;

import java.util.Comparator;

class StopInfoSortComparator implements Comparator {
    private int sortMode;

    public StopInfoSortComparator(int sortMode) {
        this.sortMode = sortMode;
    }

    public int compareStopInfo(StopInfo a, StopInfo b) {
        // Mode 2 orders by estimate: e.g. 5 comes before -1. Every other mode orders by routeId,
        // then goBack, and neither may be null.
        if (sortMode == 2) {
            // nearest arrival first, stops without an estimate last
            if (a.estimateTime < 0 && b.estimateTime >= 0) {
                return 1;
            } else if (a.estimateTime >= 0 && b.estimateTime < 0) {
                return -1;
            }
            return a.estimateTime - b.estimateTime;
        }

        if (!a.routeId.equals(b.routeId)) {
            return a.routeId.compareTo(b.routeId);
        }
        return a.goBack.compareTo(b.goBack);
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareStopInfo((StopInfo) o1, (StopInfo) o2);
    }
}
