package com.calretro.busquery.prepareData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;

/**
 * Callable that returns owner.fetchBusLocations for one route and direction. The stop list is
 * handed over as is.
 */
class LoadStopsTask implements Callable {
    final BusDataPreparer4 owner;

    String routeId;
    String direction;
    ArrayList stopList;

    public LoadStopsTask(BusDataPreparer4 owner, String routeId, String direction, ArrayList stopList) {
        this.owner = owner;
        this.routeId = routeId;
        this.direction = direction;
        this.stopList = stopList;
    }

    public HashMap loadStops() {
        return owner.fetchBusLocations(routeId, direction, stopList);
    }

    @Override
    public Object call() {
        return loadStops();
    }


}
