package com.calretro.busquery.prepareData;

import com.calretro.busquery.util.LocationInfo;

import java.util.ArrayList;

// buses within the clustering radius of each other; the center is their mean position
public class BusCluster {
    final BusLocationService owner;
    public ArrayList buses = new ArrayList();
    public LocationInfo center;

    BusCluster(BusLocationService owner, BusLocationInfo first) {
        this.owner = owner;
        add(first);
    }

    /**
     * Sums every member again on each add, so the center stays exact; e.g. latitudes 25.0 and 25.2
     * give 25.1.
     */
    public void add(BusLocationInfo bus) {
        buses.add(bus);
        double lat = 0, log = 0;
        for (int i = 0; i < buses.size(); i++) {
            lat += ((BusLocationInfo) buses.get(i)).lat;
            log += ((BusLocationInfo) buses.get(i)).log;
        }
        center = new LocationInfo(lat / buses.size(), log / buses.size());
    }
}
