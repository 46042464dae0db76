package com.calretro.busquery.prepareData;

class StopLocation2 {
    final DataPreparer2 owner;
    String id;
    String name;
    String english;
    String lat;
    String lon;

    /**
     * Coordinates are kept as unparsed Strings; name and english are stored side by side.
     */
    StopLocation2(DataPreparer2 owner, String id, String name, String english, String lat, String lon) {
        this.owner = owner;
        this.id = id;
        this.name = name;
        this.english = english;
        this.lat = lat;
        this.lon = lon;
    }
}
