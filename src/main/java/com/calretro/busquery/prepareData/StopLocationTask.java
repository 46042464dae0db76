package com.calretro.busquery.prepareData;

import org.json.JSONObject;

import java.util.concurrent.Callable;

// "lat@lng" of a GMB stop id, from the ETA GMB stop API
class StopLocationTask implements Callable<String> {
    final BusDataPreparer5 owner;
    String stopId;

    StopLocationTask(BusDataPreparer5 owner, String stopId) {
        this.owner = owner;
        this.stopId = stopId;
    }

    @Override
    public String call() {
        String stopDetails = new BusIdMapper().downloadCachedWithRetry(ApiEndpoints.schemePrefix(1) + "data.etagmb.gov.hk/stop/" + stopId,
                "get", null, null, 3);
        // A null download, missing field or bad JSON all end in null instead of an exception.
        try {
            JSONObject wgs84 = new JSONObject(stopDetails).getJSONObject("data").getJSONObject("coordinates").getJSONObject("wgs84");
            return wgs84.getDouble("latitude") + "@" + wgs84.getDouble("longitude");
        } catch (Exception e) {
            return null;
        }
    }
}
