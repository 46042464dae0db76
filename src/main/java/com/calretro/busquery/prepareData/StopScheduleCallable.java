package com.calretro.busquery.prepareData;

import java.util.HashMap;
import java.util.concurrent.Callable;

/**
 * Lets an executor run the fetcher's fetchStopMonitoring for one route key. The third argument is
 * always passed as null.
 */
public class StopScheduleCallable implements Callable
{
    HashMap params;
    String routeKey;

    final BusDataPreparer6 fetcher;

    public StopScheduleCallable(BusDataPreparer6 fetcher, String rKey, HashMap stopParams)
    {
        this.fetcher = fetcher;
        routeKey = rKey;
        params = stopParams;
    }
    public HashMap fetchSchedule() {

        return fetcher.fetchStopMonitoring(routeKey, params,null);
    }

    @Override
    public Object call()
    {
        return fetchSchedule();
    }
}
