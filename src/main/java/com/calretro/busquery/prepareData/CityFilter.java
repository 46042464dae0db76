package com.calretro.busquery.prepareData;

class CityFilter {
    // no city is left out of the full download by default
    static boolean isSkipped(String cityCode) {
        // Always false, so every city code passes.
        return false;
    }
}
