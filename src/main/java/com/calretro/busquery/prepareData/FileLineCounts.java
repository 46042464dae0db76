package com.calretro.busquery.prepareData;

/**
 * Three counts returned together: stops, stop locations and routes.
 */
class FileLineCounts {
    int stopCount;
    int stopLocationCount;
    int routeCount;

    FileLineCounts(int stopCount, int stopLocationCount, int routeCount) {
        this.stopCount = stopCount;
        this.stopLocationCount = stopLocationCount;
        this.routeCount = routeCount;
    }
}
