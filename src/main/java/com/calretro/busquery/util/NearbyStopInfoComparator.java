package com.calretro.busquery.util;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.dbinfo.StopLocation;

import java.util.Comparator;

// nearest stop location first (StopLocation.distance is set by the nearest-stop search)
class NearbyStopInfoComparator implements Comparator {
    private double distance(StopInfo stopInfo) {
        StopLocation location = ReadBusInfoDB.stopLocationIdMap.get(stopInfo.stopLocationId);
        // A stop with no known location sorts last. Distances must be filled in before sorting.
        return (location == null) ? Double.MAX_VALUE : location.distance;
    }

    public int compareStopInfo(StopInfo a, StopInfo b) {
        return Double.compare(distance(a), distance(b));
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareStopInfo((StopInfo) o1, (StopInfo) o2);
    }
}
