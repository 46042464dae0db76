package com.calretro.busquery.prepareData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;

/**
 * Lets owner.fetchArrivalPredictions run on an executor. The list and map are kept as the caller's
 * own objects, so the call reads and changes those.
 */
class MapFetchTask implements Callable {
    final BusDataPreparer owner;
    String routeNumberId, vehicleId;
    ArrayList busInfoList;
    HashMap vehicleArrivalMap;

    MapFetchTask(BusDataPreparer owner, String routeNumberId, String vehicleId, ArrayList busInfoList, HashMap vehicleArrivalMap) {
        this.owner = owner;
        this.routeNumberId = routeNumberId;
        this.vehicleId = vehicleId;
        this.busInfoList = busInfoList;
        this.vehicleArrivalMap = vehicleArrivalMap;
    }

    @Override
    public Object call() {
        return owner.fetchArrivalPredictions(routeNumberId, vehicleId, busInfoList, vehicleArrivalMap);
    }
}
