package com.calretro.busquery.prepareData;

import java.util.concurrent.Callable;

/**
 * Lets owner.estimateRemainingTimes run on an executor for one route and plate, returning its
 * result unchanged.
 */
class EstimateTask implements Callable {
    final BusScheduleParser owner;
    String routeId, plateNum;

    EstimateTask(BusScheduleParser owner, String routeId, String plateNum) {
        this.owner = owner;
        this.routeId = routeId;
        this.plateNum = plateNum;
    }

    @Override
    public Object call() {
        return owner.estimateRemainingTimes(routeId, plateNum);
    }
}
