package com.calretro.busquery.prepareData;

import java.util.HashMap;
import java.util.concurrent.Callable;

// Fills out with stopId -> seconds until the given vehicle reaches each stop of the route: the
// predictions of all the route's stops, kept for that vehicle only (loadRouteEstimates with a headSign).
// fetchDirectionStops passes the vehicle id as its "routeConfig"; its only caller is the TTC branch
// of ArrivalTimeBuilder, hence the agency.
class RouteConfigTask implements Callable {
    final PredictionClient owner;
    String routeId, vehicleId;
    HashMap out;

    RouteConfigTask(PredictionClient owner, String routeId, String vehicleId, HashMap out) {
        this.owner = owner;
        this.routeId = routeId;
        this.vehicleId = vehicleId;
        this.out = out;
    }

    @Override
    public Object call() {
        // The vehicle id rides in the last argument slot, so out keeps only that vehicle's stops.
        owner.loadRouteEstimates(routeId, null, null, "ttc", vehicleId, out);
        // The result is written into out; the Future's value is always null, so callers read out.
        return null;
    }
}
