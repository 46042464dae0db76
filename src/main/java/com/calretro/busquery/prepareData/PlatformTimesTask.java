package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.StopInfo;

import java.util.concurrent.Callable;

/**
 * Lets owner.getPlatformTimes run on an executor for one stop and index, returning its result
 * unchanged.
 */
class PlatformTimesTask implements Callable {
    final BusScheduleParser owner;
    StopInfo stop;
    int index;

    PlatformTimesTask(BusScheduleParser owner, StopInfo stop, int index) {
        this.owner = owner;
        this.stop = stop;
        this.index = index;
    }

    @Override
    public Object call() {
        return owner.getPlatformTimes(stop, index);
    }
}
