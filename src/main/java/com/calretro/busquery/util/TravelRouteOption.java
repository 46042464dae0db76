package com.calretro.busquery.util;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.StopInfo;

import java.util.ArrayList;

public class TravelRouteOption {
    public String routeId;
    /**
     * Both lists must hold only StopInfo; print casts every element.
     */
    public ArrayList fromStops;
    public ArrayList toStops;

    public TravelRouteOption(String routeId, ArrayList fromStops, ArrayList toStops) {
        this.routeId = routeId;
        this.fromStops = fromStops;
        this.toStops = toStops;
    }

    /**
     * Prints the route, then one line per stop with its direction, sequence number and estimate.
     */
    public void print() {
        System.out.println(routeId + " " + ReadBusInfoDB.getRouteName(routeId));
        for (StopInfo stop : (ArrayList<StopInfo>) fromStops) {
            System.out.println("  from " + stop.name() + "(" + stop.goBack + ") " + stop.sequenceNo + " EstimateTime:" + stop.estimateTime);
        }
        for (StopInfo stop : (ArrayList<StopInfo>) toStops) {
            System.out.println("  to   " + stop.name() + "(" + stop.goBack + ") " + stop.sequenceNo + " EstimateTime:" + stop.estimateTime);
        }
    }
}
