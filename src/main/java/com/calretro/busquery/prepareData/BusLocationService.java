package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.googleplace.NearbyInfo;
import com.calretro.busquery.googleplace.NearbyQueryInfo;
import com.calretro.busquery.util.GPSDistance;
import com.calretro.busquery.util.LocationInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Collects live bus positions and route stop shapes from several sources in parallel. It also
 * groups buses into clusters by distance.
 */
public class BusLocationService
{
    /**
     * Last non-empty bus list, shared by all instances. It is replaced only when a fetch returns
     * at least one bus.
     */
    private static ArrayList cachedBuses;
    
    /**
     * Manual check. It prints the stop coordinates of two routes, then the nearby buses from
     * several source prefixes.
     */
    public static void main(final String[] array) {
        CacheLoader.standaloneMode = true;
        final BusLocationService service = new BusLocationService();
        ReadBusInfoDB.initialize("citydb/busintercity", "Zh_tw");
        final HashMap<String, ArrayList<LocationInfo>> hashMap = (HashMap<String, ArrayList<LocationInfo>>)service.fetchRouteStops(new ArrayList(Arrays.asList("int53500", "ntp16474")));
        for (final String key : hashMap.keySet()) {
            final ArrayList<LocationInfo> list = hashMap.get(key);
            for (int i = 0; i < list.size(); ++i) {
                System.out.println(String.valueOf(key) + " " + list.get(i).latitude + " " + list.get(i).longitude);
            }
        }
        final NearbyQueryInfo queryInfo = service.nearbyBuses(new ArrayList(Arrays.asList("cta", "cta12", "cta55", "tpe", "ntp", "kee", "int")), false);
        for (final NearbyInfo info : (ArrayList<NearbyInfo>)queryInfo.nearbyInfoList) {
            System.out.println(String.valueOf(info.name) + " " + info.lat + " " + info.log);
        }
    }
    
    /**
     * One NearbyFetchCallable per id runs on four threads. Non-empty results are concatenated in
     * submission order. An exception from any future stops the collecting, but the buses gathered
     * so far are still returned.
     */
    private ArrayList fetchBusPositions(final ArrayList list) {
        final ExecutorService fixedThreadPool = Executors.newFixedThreadPool(4);
        final ArrayList<Future> list2 = new ArrayList<Future>();
        for (int i = 0; i < list.size(); ++i) {
            list2.add(fixedThreadPool.submit(new NearbyFetchCallable(this, (String)list.get(i))));
        }
        final ArrayList<BusLocationInfo> list3 = new ArrayList<BusLocationInfo>();
        try {
            final Iterator<Future> iterator = list2.iterator();
            while (iterator.hasNext()) {
                final ArrayList list4 = (ArrayList)iterator.next().get();
                if (list4 == null || list4.size() <= 0) {
                    continue;
                }
                list3.addAll(list4);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        // shutdown accepts no new tasks and does not wait for running ones.
        fixedThreadPool.shutdown();
        return list3;
    }
    
    /**
     * Maps each route id to its stop positions, using three threads. Index j pairs future j with
     * list.get(j), so list2 must keep submission order. A route with neither live nor stored stops
     * is left out of the map.
     */
    private HashMap fetchStopsByRoute(final ArrayList list) {
        final ExecutorService fixedThreadPool = Executors.newFixedThreadPool(3);
        final ArrayList list2 = new ArrayList<Object>();
        for (int i = 0; i < list.size(); ++i) {
            list2.add(fixedThreadPool.submit(new LoadTask(this, (String)list.get(i))));
        }
        final HashMap<String, Object> hashMap = new HashMap<String, Object>();
        try {
            for (int j = 0; j < list2.size(); ++j) {
                ArrayList obj = (ArrayList)((Future)list2.get(j)).get();
                if (obj == null || obj.size() <= 0) {
                    // fall back to the stop positions stored in the database
                    final ArrayList stopInfoByRouteId = ReadStopInfo.getStopInfoByRouteId((String)list.get(j));
                    if (stopInfoByRouteId == null || stopInfoByRouteId.size() <= 0) {
                        continue;
                    }
                    final ArrayList list3 = new ArrayList();
                    list3.addAll(stopInfoByRouteId);
                    // Stored stops are sorted first, so the positions follow StopInfoComparator
                    // order.
                    Collections.sort(list3, new StopInfoComparator());
                    obj = new ArrayList();
                    for (final StopInfo stopInfo : (ArrayList<StopInfo>)list3) {
                        obj.add(new LocationInfo(stopInfo.lat(), stopInfo.log()));
                    }
                }
                hashMap.put((String)list.get(j), obj);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        fixedThreadPool.shutdown();
        return (HashMap)hashMap;
    }
    
    /**
     * b forces a refetch. Otherwise the shared cache is reused once any fetch has succeeded. An
     * empty refetch falls back to the cache. If both are empty, the returned list is empty.
     */
    public NearbyQueryInfo nearbyBuses(final ArrayList list, final boolean b) {
        final ArrayList<NearbyInfo> list2 = new ArrayList<NearbyInfo>();
        ArrayList<BusLocationInfo> cachedBuses = new ArrayList<BusLocationInfo>();
        try {
            if (b || BusLocationService.cachedBuses == null) {
                cachedBuses = this.fetchBusPositions(list);
                if (cachedBuses != null && cachedBuses.size() > 0) {
                    BusLocationService.cachedBuses = cachedBuses;
                }
            }
            if (cachedBuses == null || cachedBuses.size() == 0) {
                if (BusLocationService.cachedBuses == null || BusLocationService.cachedBuses.size() <= 0) {
                    cachedBuses = null;
                }
                else {
                    cachedBuses = BusLocationService.cachedBuses;
                }
            }
            for (int i = 0; i < cachedBuses.size(); ++i) {
                final BusLocationInfo busLocationInfo = cachedBuses.get(i);
                final RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(busLocationInfo.routeId);
                String s;
                if (routeInfo != null) {
                    // Label is the route name and plate on two lines, or the plate alone when the
                    // route id is not in the database.
                    s = String.valueOf(routeInfo.name) + "\n" + busLocationInfo.plateNum;
                }
                else {
                    s = busLocationInfo.plateNum;
                }
                // Key format: plate "AB1", route "12", direction 0 gives "BusPositionAB1:12:0".
                // ":tripId" is added only when bHasDirection is explicitly false and tripId is
                // non-empty.
                String s2 = "BusPosition" + busLocationInfo.plateNum + ":" + busLocationInfo.routeId + ":" + busLocationInfo.direction;
                if (busLocationInfo.bHasDirection != null && !busLocationInfo.bHasDirection && busLocationInfo.tripId != null && !busLocationInfo.tripId.isEmpty()) {
                    s2 = String.valueOf(s2) + ":" + busLocationInfo.tripId;
                }
                list2.add(new NearbyInfo(busLocationInfo.lat, busLocationInfo.log, s, "", s2, 5.0, busLocationInfo.azimuth));
            }
        }
        catch (Exception ex) {}
        return new NearbyQueryInfo(null, list2);
    }
    
    /**
     * Greedy clustering whose result depends on input order. Each bus joins the first existing
     * cluster it fits, otherwise it starts a new one. Returns BusCluster objects and prints the
     * elapsed milliseconds.
     */
    public ArrayList clusterBuses(final ArrayList list, final double n) {
        final long millis = System.currentTimeMillis();
        final ArrayList<BusCluster> list2 = new ArrayList<BusCluster>();
        for (int i = 0; i < list.size(); ++i) {
            this.addToCluster(list2, (BusLocationInfo)list.get(i), n);
        }
        final long millis2 = System.currentTimeMillis();
        System.out.println(String.valueOf("Clustering taking ...") + (millis2 - millis));
        return list2;
    }
    
    public HashMap fetchRouteStops(final ArrayList list) {
        return this.fetchStopsByRoute(list);
    }
    
    public void addToCluster(final ArrayList list, final BusLocationInfo busLocationInfo, final double n) {
        for (int i = 0; i < list.size(); ++i) {
            final BusCluster busCluster = (BusCluster)list.get(i);
            // a radius below 20 never merges, each bus gets its own cluster
            if (n < 20.0) {
                break;
            }
            // Strictly less than n, and only the first matching cluster is used, even if a later
            // center is closer.
            if (GPSDistance.GetDistance(busCluster.center.latitude, busCluster.center.longitude, busLocationInfo.lat, busLocationInfo.log) < n) {
                busCluster.add(busLocationInfo);
                return;
            }
        }
        list.add(new BusCluster(this, busLocationInfo));
    }
    
    static {
        BusLocationService.cachedBuses = null;
    }
}
