package com.calretro.busquery.prepareData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;

/**
 * Lets an executor run BusDataPreparer6.fetchVehicleLocations for one route. call returns that
 * list unchanged.
 */
class RouteStopsCallable implements Callable
{
    String routeId;
    HashMap params;

    public RouteStopsCallable(String rid, HashMap routeParams)
    {
        routeId = rid;
        params = routeParams;
    }

    public ArrayList loadStops() {
        return BusDataPreparer6.fetchVehicleLocations(routeId, params);
    }

    @Override
    public Object call()
    {
        return loadStops();
    }



}
