package com.calretro.busquery.prepareData;

import java.util.concurrent.Callable;

class RouteListTask2 implements Callable {
    String key;

    RouteListTask2(String key) {
        this.key = key;
    }

    @Override
    public Object call() {
        // The Future's value is fetchStopVehicles' result for this key, unchanged.
        return PredictionClient.fetchStopVehicles(key);
    }
}
