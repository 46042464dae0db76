package com.calretro.busquery.prepareData;

class StopEntry {
    final PredictionClient owner;
    String name;
    String tag;
    String lat;
    String lon;
    String stopId;

    /**
     * lat and lon stay Strings as received; nothing here parses or range-checks them.
     */
    StopEntry(PredictionClient owner, String name, String tag, String lat, String lon, String stopId) {
        this.owner = owner;
        this.name = name;
        this.tag = tag;
        this.lat = lat;
        this.lon = lon;
        this.stopId = stopId;
    }
}
