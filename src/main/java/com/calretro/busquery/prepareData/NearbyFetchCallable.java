package com.calretro.busquery.prepareData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;

/**
 * Picks a data source by id prefix. The checks run in order, so "cta", "edb" and "hon" are tested
 * before FeedPreparer, and CacheLoader is the default.
 */
class NearbyFetchCallable implements Callable
{
    final BusLocationService service;
    String routeId;
    
    public NearbyFetchCallable(final BusLocationService service, final String routeId) {
        this.service = service;
        this.routeId = routeId;
    }
    
    public ArrayList fetchRouteData() {
        if (this.routeId.startsWith("cta")) {
            final BusDataPreparer busDataPreparer = new BusDataPreparer();
            final String[] split = this.routeId.split(",");
            // A "cta" id must carry two numbers after commas. "cta,41.8,-87.6" calls
            // findNearbyRoutes(41.8, -87.6). With fewer parts, split or parse throws.
            return busDataPreparer.findNearbyRoutes(Double.parseDouble(split[1]), Double.parseDouble(split[2]));
        }
        if (this.routeId.startsWith("edb")) {
            // The rest of an "edb" id is ignored.
            return BusDataDownloader.fetchLocationsAsync((String)null, (HashMap)null);
        }
        if (this.routeId.startsWith("hon")) {
            return new BusDataFetcher2().fetchBusLocationsInThread(this.routeId, null);
        }
        if (FeedPreparer.isRouteWithStops(this.routeId)) {
            return FeedPreparer.getBusLocations(this.routeId);
        }
        return CacheLoader.fetchBusLocations(this.routeId);
    }
    
    @Override
    public Object call() {
        return this.fetchRouteData();
    }
}
