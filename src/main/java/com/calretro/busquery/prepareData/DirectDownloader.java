package com.calretro.busquery.prepareData;

class DirectDownloader {
    // length of the base route id inside a TDX SubRouteID for the city, or -1 when the city's
    // SubRouteIDs carry no sub-route suffix to cut (no city table is known)
    static int subRouteIdLength(String cityCode) {
        // Always -1 for every city code.
        return -1;
    }
}
