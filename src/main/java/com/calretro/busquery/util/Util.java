package com.calretro.busquery.util;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopDistance;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.dbinfo.StopInfoComparator;
import com.calretro.busquery.dbinfo.StopLocation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Util
{
    /**
     * Group 1 is the route text, group 3 is the origin after 從 (null when absent), and group 4 is
     * the destination before the time-question suffix. parsingTwoDestinationTravelTime relies on
     * these group numbers.
     */
    private static Pattern travelTimePattern = Pattern.compile("(.*?)(從(.*))?到(.*?)(要?多久|的?時間|要多久時間|時間多久|時間多長)");
    /**
     * (.*) is greedy, so with more than one 到 the split happens at the last one: "A到B到C" gives
     * from "A到B" and to "C".
     */
    private static Pattern twoDestinationPattern = Pattern.compile("從?(.*)到(.*)");
    private static Pattern timetablePattern = Pattern.compile("(.*?)號?(?:公車|巴士)?的?(開車|發車)?(時刻表?|時間表?)");
    /**
     * This is used with replaceAll and "$1" to strip a trailing request suffix from a destination,
     * keeping only group 1.
     */
    private static String busCompanyRegex = "(.*?)(的公車|的車|有什麼車|要搭什麼車|要怎麼去|要怎麼走|要如何搭車|要怎麼搭車)";

    /**
     * This is the default search radius for the overloads that take no threshold. It uses the same
     * unit as GPSDistance.GetDistance.
     */
    public static double NearestThreshold = 300;

    public static double testLag = 25.145167350750384;
    public static double testLog = 121.49349700185397;

    private static String findNearestLocationCoordinate(String city, double lat, double log)
    {
        // The start value is large so that the first qualifying location always replaces it.
        double minDistance = 1e100;
        String result = null;

        try {
            for (int i = 0 ; i < ReadBusInfoDB.stopLocationList.size(); i ++) {
                StopLocation location = (StopLocation)ReadBusInfoDB.stopLocationList.get(i);

                // "*" matches every city; otherwise locationId must start with the city prefix.
                // Locations at (0,0) are treated as unset and skipped. The result is "lat,lon" of
                // the nearest match, or null when none qualifies or on an exception.
                if ((city.equals("*") || location.locationId.startsWith(city)) && (location.lat != 0 || location.lon != 0)) {
                    double distance = GPSDistance.GetDistance(lat, log, location.lat, location.lon);
                    if (distance < minDistance ) {
                        minDistance = distance;
                        result = location.lat + "," + location.lon;
                    }
                }
            }
        } catch (Exception ex) {
        }

        return result;
    }

    private static ArrayList getNearestStopLocationIds(double lat, double lon, double threshodhold)
    {
        ArrayList stopDistanceResult = new ArrayList();

        for (int i = 0 ; i < ReadBusInfoDB.stopLocationList.size(); i ++) {
            StopLocation location = (StopLocation)ReadBusInfoDB.stopLocationList.get(i);

            // Skip if no location set.
            if (location.lat == 0 && location.lon == 0) {
                continue;
            }

            double distance = GPSDistance.GetDistance(lat, lon, location.lat, location.lon);

            // The comparison is strict, so a stop exactly at the threshold is excluded.
            if (distance < threshodhold) {
                StopDistance stopDistance = new StopDistance(i, distance);
                stopDistanceResult.add(stopDistance);
            }
        }

        Collections.sort(stopDistanceResult, new StopDistanceComparator());

        ArrayList result = new ArrayList();
        for (int i = 0 ; i < stopDistanceResult.size(); i ++) {
            StopLocation location = (StopLocation)ReadBusInfoDB.stopLocationList.get(((StopDistance)stopDistanceResult.get(i)).stopLocationIndex);
            // This writes the distance back onto the StopLocation held in
            // ReadBusInfoDB.stopLocationList, so that field reflects the latest query.
            location.distance = ((StopDistance)stopDistanceResult.get(i)).distance;
            result.add(location.locationId);
        }

        return result;
    }

    private static ArrayList getNearestTransferStopInfoList(double lat, double log, double threshodhold, boolean uniqueDirection)
    {
        long startTime = System.currentTimeMillis();

        ArrayList stopLocationIds = getNearestStopLocation(lat, log, threshodhold);
        ArrayList stopInfoList = filterStopInfoByLocationIds(stopLocationIds, null);

        ArrayList result = new ArrayList();
        for (StopInfo stopInfo : (ArrayList<StopInfo>)stopInfoList) {
            boolean exist = false;
            if (uniqueDirection) {
                // A stop is dropped only when an earlier kept stop has the same route and
                // direction but a different name. Stops that share a name with a kept stop are all
                // kept.
                for (StopInfo stop : (ArrayList<StopInfo>)result) {
                    if (stopInfo.routeId.equals(stop.routeId)) {
                        if (stopInfo.goBack.equals(stop.goBack)) {
                            if (!stopInfo.name().equals(stop.name())) {
                                // 同路線同方向只保留一站
                                exist = true;
                                break;
                            }
                        }
                    }
                }
            }

            if (!exist) {
                result.add(stopInfo);
            }
        }

        long endTime = System.currentTimeMillis();

        return result;
    }


    private static ArrayList getNearestArrivalBusOnRoute(double lat, double log, String routeName)
    {
        long startTime = System.currentTimeMillis();


        ArrayList stopLocationIds = getNearestStopLocation(lat, log, NearestThreshold);
        ArrayList stopInfoList = getStopInfoByStopLocationId(stopLocationIds, 2);

        ArrayList result = new ArrayList();
        if (routeName != null) {
            for (int i = 0; i < stopInfoList.size(); i++) {
                StopInfo stopInfo = (StopInfo) stopInfoList.get(i);

                // 去掉捷運
                if (MRTRoute.isMRTStop(stopInfo)) {
                    continue;
                }

                RouteInfo routeInfo = (RouteInfo)ReadBusInfoDB.routeInfoMap.get(stopInfo.routeId);
                // routeInfoMap must hold an entry for every routeId reached here; a missing entry
                // throws on .name.
                if (routeInfo.name.equals(routeName)) {
                    result.add(stopInfo);
                }
            }
        } else {
            result.addAll(stopInfoList);
        }

        long endTime = System.currentTimeMillis();

        System.out.println("[Bus] getNearestArrivalBus takes " + (endTime - startTime) + " ms");

        return result;
    }

    private static ArrayList getNearestArrivalBusToSomewhereList(double lat, double log, String toName, String routeName)
    {
        long startTime = System.currentTimeMillis();

        ArrayList stopLocationIds1 = getNearestStopLocation(lat, log, NearestThreshold);
        ArrayList stopInfoList1 = getStopInfoByStopLocationId(stopLocationIds1, 2);
        ArrayList stopInfoList2 = getStopInfoByStopName(toName);

        // 删除不能到达的站点
        ArrayList stopInfoList = new ArrayList();
        for (int i = 0 ; i < stopInfoList1.size(); i ++) {
            StopInfo info1 = (StopInfo)stopInfoList1.get(i);

            // 去掉捷運
            if (MRTRoute.isMRTStop(info1)) {
                continue;
            }

            for (int j = 0 ; j < stopInfoList2.size(); j ++) {
                StopInfo info2 = (StopInfo)stopInfoList2.get(j);

                // 去掉捷運
                if (MRTRoute.isMRTStop(info2)) {
                    continue;
                }

                if (info1.routeId.equals(info2.routeId)) {
                    // 确认经过了目的地
                    if (info1.sequenceNo <= info2.sequenceNo) {
                        if (info1.goBack.equals(info2.goBack)) {
                            stopInfoList.add(info1);
                            break;
                        }
                    }
                }
            }
        }

        ArrayList result = new ArrayList();
        if (routeName != null) {
            for (int i = 0; i < stopInfoList.size(); i++) {
                StopInfo stopInfo = (StopInfo) stopInfoList.get(i);
                RouteInfo routeInfo = (RouteInfo)ReadBusInfoDB.routeInfoMap.get(stopInfo.routeId);
                if (routeInfo.name.equals(routeName)) {
                    result.add(stopInfo);
                }
            }
        } else {
            result.addAll(stopInfoList);
        }

        long endTime = System.currentTimeMillis();

        System.out.println("[Bus] getNearestArrivalBusToSomewhere takes " + (endTime - startTime) + " ms");

        return result;
    }

    private static ArrayList getNearestArrivalBusFromToSomewhereList(double lat, double log, String fromName, String toName, String routeName)
    {
        long startTime = System.currentTimeMillis();

        ArrayList stopLocationIds1 = getNearestStopLocation(lat, log, NearestThreshold);
        ArrayList stopInfoList1 = getStopInfoByStopLocationId(stopLocationIds1, 2);
        ArrayList stopInfoList2 = getRouteInfoFromTo(fromName, toName);

        // 删除不能到达的站点
        ArrayList stopInfoList = new ArrayList();
        for (int i = 0 ; i < stopInfoList1.size(); i ++) {
            StopInfo info1 = (StopInfo)stopInfoList1.get(i);

            // 去掉捷運
            if (MRTRoute.isMRTStop(info1)) {
                continue;
            }

            for (int j = 0 ; j < stopInfoList2.size(); j ++) {
                StopInfo info2 = (StopInfo)stopInfoList2.get(j);

                // 去掉捷運
                if (MRTRoute.isMRTStop(info2)) {
                    continue;
                }

                // There is no sequence check here. stopInfoList2 comes from getRouteInfoFromTo,
                // which keeps only from-stops at or before a to-stop, so a matching route and
                // direction is enough.
                if (info1.routeId.equals(info2.routeId)) {
                    if (info1.goBack.equals(info2.goBack)) {
                        stopInfoList.add(info1);
                        break;
                    }
                }
            }
        }

        ArrayList result = new ArrayList();
        if (routeName != null) {
            for (int i = 0; i < stopInfoList.size(); i++) {
                StopInfo stopInfo = (StopInfo) stopInfoList.get(i);
                RouteInfo routeInfo = (RouteInfo)ReadBusInfoDB.routeInfoMap.get(stopInfo.routeId);
                if (routeInfo.name.equals(routeName)) {
                    result.add(stopInfo);
                }
            }
        } else {
            result.addAll(stopInfoList);
        }

        long endTime = System.currentTimeMillis();

        System.out.println("[Bus] getNearestArrivalBusFromToSomewhere takes " + (endTime - startTime) + " ms");

        return result;
    }

    private static ArrayList getStopInfoByStopNameSorted(String stopName)
    {

        // Stops come back in ReadStopInfo's order, and only their arrival times are refreshed. A
        // null from the lookup becomes an empty list.
        ArrayList result = ReadStopInfo.getStopInfoByStopName(stopName);
        if (result == null) {
            return new ArrayList();
        }

        // 获取所有站点的到站时间
        for (int i = 0 ; i < result.size(); i ++) {
            StopInfo stopInfo = (StopInfo)result.get(i);

            EstimateTimeInfo.getArrivalTime(stopInfo, stopInfo.routeId, stopInfo.stopId, stopInfo.goBack);
        }

        return result;
    }

    // return route of from to to.
    private static ArrayList getRouteInfoFromToList(String fromStopName, String toStopName)
    {
        long startTime = System.currentTimeMillis();

        ArrayList fromStopList = getStopInfoByStopName(fromStopName);
        ArrayList toStopList = getStopInfoByStopName(toStopName);

        ArrayList result = new ArrayList();

        for (int i = 0 ; i < fromStopList.size(); i ++) {
            StopInfo fromStop = (StopInfo)fromStopList.get(i);
            for (int j = 0 ; j < toStopList.size(); j ++) {
                StopInfo toStop = (StopInfo)toStopList.get(j);

                // A route qualifies when the from-stop and to-stop share route and direction and
                // the from-stop is at or before the to-stop in sequence.
                if (!fromStop.routeId.equals(toStop.routeId)) continue;
                if (fromStop.sequenceNo > toStop.sequenceNo) continue;
                if (!fromStop.goBack.equals(toStop.goBack)) continue;

                // Add each route only once.
                int k = 0;
                for (; k < result.size(); k ++) {
                    if (((StopInfo)result.get(k)).routeId.equals(fromStop.routeId)) {
                        break;
                    }
                }
                if (k == result.size()) {
                    result.add(fromStop);
                }
                // The inner loop stops after the first qualifying to-stop. Each route is stored
                // once, represented by the first from-stop found for it.
                break;
            }
        }

        long endTime = System.currentTimeMillis();
        System.out.println("[Bus] getRouteInfoFromTo takes " + (endTime - startTime) + " ms");

        return result;
    }

    private static ArrayList collectStopInfoByLocationIds(ArrayList stopLocationIds, int sortMode)
    {
        ArrayList result = new ArrayList();

        // 获取所有站点信息
        for (String stopLocationId : (ArrayList<String>)stopLocationIds) {
            ArrayList stopInfoArr = ReadStopInfo.getStopInfoByStopLocationId(stopLocationId);

            if (stopInfoArr == null) {
                continue;
            }

            for (int i = 0 ; i < stopInfoArr.size(); i ++) {
                // 如果result中没有，加入到result
                int j = 0;
                for (; j < result.size(); j ++) {
                    if (((StopInfo)stopInfoArr.get(i)).routeId.equals(((StopInfo)result.get(j)).routeId)) {
                        if (((StopInfo)stopInfoArr.get(i)).goBack.equals(((StopInfo)result.get(j)).goBack)) {
                            break;
                        }
                    }
                }

                if (j == result.size()) {
                    result.add((StopInfo)stopInfoArr.get(i));
                }
            }
        }

        for (int i = 0 ; i < result.size(); i ++) {
            StopInfo stopInfo = (StopInfo)result.get(i);
            EstimateTimeInfo.getArrivalTime(stopInfo, stopInfo.routeId, stopInfo.stopId, stopInfo.goBack);
        }

        // Arrival times are filled in above, before this sort, so the sort runs on the refreshed
        // objects.
        Collections.sort(result, new StopInfoSortComparator(sortMode));

        return result;
    }

    // 过滤这些站点，并通过名字筛选
    private static ArrayList filterStopInfoByLocationIds(ArrayList stopLocationIds, String filterName)
    {
        ArrayList result = new ArrayList();

        // 获取所有站点信息
        for (String stopLocationId : (ArrayList<String>)stopLocationIds) {
            ArrayList stopInfoArr = ReadStopInfo.getStopInfoByStopLocationId(stopLocationId);

            if (stopInfoArr == null) {
                continue;
            }

            for (StopInfo stopInfo : (ArrayList<StopInfo>)stopInfoArr) {
                if (filterName != null) {
                    if (!stopInfo.name().contains(filterName)) {
                        continue;
                    }
                }
                result.add(stopInfo);
            }
        }

        // 获取所有站点的到站时间
        for (int i = 0 ; i < result.size(); i ++) {
            StopInfo stopInfo = (StopInfo)result.get(i);
            EstimateTimeInfo.getArrivalTime(stopInfo, stopInfo.routeId, stopInfo.stopId, stopInfo.goBack);
        }

        Collections.sort(result, new NearbyStopInfoComparator());

        return result;
    }

    private static HashMap getNearestStopMap(double lat, double lon, String filterName, double threshold,
                                             boolean keepMRT)
    {
        ArrayList stopLocationIds = getNearestStopLocation(lat, lon, threshold);
        ArrayList stopInfoList = filterStopInfoByLocationIds(stopLocationIds, filterName);

        HashMap result = new HashMap();
        for (int i = 0 ; i < stopInfoList.size(); i ++) {
            if (!keepMRT && MRTRoute.isMRTStop((StopInfo)stopInfoList.get(i)) ) {
                continue;
            }

            // Stops are grouped by name, and each group is then ordered by estimate below.
            ArrayList sameNameStopList = (ArrayList)result.get(((StopInfo)stopInfoList.get(i)).name());
            if (sameNameStopList == null) {
                sameNameStopList = new ArrayList();
                sameNameStopList.add((StopInfo)stopInfoList.get(i));
                result.put(((StopInfo)stopInfoList.get(i)).name(), sameNameStopList);
            } else {
                sameNameStopList.add((StopInfo)stopInfoList.get(i));
            }
        }

        Iterator it = result.keySet().iterator();
        while (it.hasNext()) {
            String stopName = (String)it.next();
            ArrayList sameNameStopList = (ArrayList)result.get(stopName);

            // Shift negative estimate times to the end while sorting, then restore them.
            for (StopInfo stop: (ArrayList<StopInfo>)sameNameStopList) {
                if (stop.estimateTime < 0) {
                    stop.estimateTime += 999999;
                }
            }
            Collections.sort(sameNameStopList, new EstimateTimeComparator());
            for (StopInfo stop: (ArrayList<StopInfo>)sameNameStopList) {
                // Negative estimates were shifted up by 999999 above, e.g. -1 became 999998, so
                // the sort puts them after every real estimate. Any value above 900000 is taken as
                // shifted and brought back here, so real estimates must stay below 900000.
                if (stop.estimateTime > 900000) {
                    stop.estimateTime -= 999999;
                }
            }
        }

        return result;
    }

    // 名字和方向相同的站只保留一個
    private static ArrayList getNearestUniqueStopInfo(double lat, double lon, double threshold)
    {
        long startTime = System.currentTimeMillis();

        ArrayList stopLocationIds = getNearestStopLocation(lat, lon, threshold);
        ArrayList stopInfoList = filterStopInfoByLocationIds(stopLocationIds, null);

        ArrayList result = new ArrayList();
        for (StopInfo stopInfo : (ArrayList<StopInfo>)stopInfoList) {
            boolean exist = false;
            for (StopInfo stop : (ArrayList<StopInfo>)result) {
                if (stopInfo.name().equals(stop.name())) {
                    if (stopInfo.goBack.equals(stop.goBack)) {
                        exist = true;
                        break;
                    }
                }
            }
            if (!exist) {
                result.add(stopInfo);
            }
        }

        long endTime = System.currentTimeMillis();
        System.out.println("[Bus] getNearestStopInfo takes " + (endTime - startTime) + " ms");

        return result;
    }

    private static ArrayList getRouteStopsByRouteName(String routeName)
    {
        ArrayList result = new ArrayList();

        ArrayList routeIdArr = ReadBusInfoDB.getRouteId(routeName);

        // An unknown route name gives null here and an empty result. Each id's stops are appended
        // in turn, so they are sorted within that id only.
        if (routeIdArr == null) {
            return result;
        }

        for (String routeId : (ArrayList<String>)routeIdArr) {
            result.addAll(getRouteStopById(routeId));
        }

        return result;
    }

    private static ArrayList getRouteStopSortedById(String routeId)
    {
        ArrayList result;

        result = ReadStopInfo.getStopInfoByRouteId(routeId);

        if (result == null) {
            return new ArrayList();
        }

        // 获取所有站点的到站时间
        for (int i = 0 ; i < result.size(); i ++) {
            StopInfo stopInfo = (StopInfo)result.get(i);

            EstimateTimeInfo.getArrivalTime(stopInfo, stopInfo.routeId, stopInfo.stopId, stopInfo.goBack);
        }

        Collections.sort(result, new StopInfoComparator());

        return result;
    }

    public static ArrayList findPossibleStopIdByName(String routeId, String stopName)
    {
        ArrayList stopInfoArr = ReadStopInfo.getStopInfoByRouteId(routeId);
        ArrayList possibleStopInfoArr = new ArrayList();

        for (StopInfo stopInfo: (ArrayList<StopInfo>)stopInfoArr) {
            if (stopName.equals(stopInfo.name())) {
                possibleStopInfoArr.add(stopInfo);
            }
        }

        return possibleStopInfoArr;
    }

    public static String findPossibleStopName(String routeId, String stopName)
    {
        String possibleFromStopName = null;
        try {
            ArrayList stopInfoArr = ReadStopInfo.getStopInfoByRouteId(routeId);
            int len = stopName.length();

            HashMap hm = null;
            double lat = 0, lon = 0;
            if (stopName.contains("@")) {
                lat = Double.parseDouble(stopName.split("@")[0]);
                lon = Double.parseDouble(stopName.split("@")[1]);
            } else {
                hm = stringCountHK(stopName);
            }

            double maxSimilarity    = -10000;
            double maxDistance      = 100000000;

            for (StopInfo stopInfo: (ArrayList<StopInfo>)stopInfoArr) {
                // A "lat@lon" query is matched by distance, and the nearest stop under 500 wins. A
                // parse failure or missing route data lands in the catch and yields null.
                if (stopName.contains("@")) {
                    double distance = GPSDistance.GetDistance(stopInfo.lat(), stopInfo.log(), lat, lon);

                    if (distance < maxDistance && distance < 500) {
                        maxDistance         = distance;
                        possibleFromStopName = stopInfo.name();
                    }
                } else {
                    HashMap chk = stringCountHK(stopInfo.name());
                    double similarity = stringSimilarityHK(hm, chk);
                    if (similarity > maxSimilarity) {
                        // The score can never exceed the query length, so this accepts only names
                        // that hold every query character at least as often as the query does. For
                        // example "AB" against "XABY" scores 2 and passes. A later name must then
                        // score strictly higher, which it cannot, so the first full match in route
                        // order is kept.
                        if (similarity >= len) {
                            maxSimilarity           = similarity;
                            possibleFromStopName    = stopInfo.name();
                        }
                    }
                }
            }
        } catch (Exception ex) {

        }

        return possibleFromStopName;
    }

    public static ArrayList findPossibleTravelTimeRoute(String possibleRouteName, String fromStopName, String toStopName)
    {
        ArrayList result = new ArrayList();

        ArrayList routeIdArr = null;
        // "BEST" needs a "lat@lon" origin; with a named origin there are no routes to search, so
        // the result is empty.
        if (possibleRouteName.equals("BEST")) {
            if (fromStopName.contains("@")) {
                routeIdArr = getPossibleRouteFromHere(fromStopName);
            } else {
                return result;
            }
        } else {
            routeIdArr = ReadBusInfoDB.getRouteId(possibleRouteName);
        }

        if (routeIdArr == null) {
            return result;
        }

        for(String routeId: (ArrayList<String>)routeIdArr) {
            String possibleFromStopName = findPossibleStopName(routeId,  fromStopName);

            ArrayList fromStopIdArr = null;
            if (possibleFromStopName != null) {
                fromStopIdArr = findPossibleStopIdByName(routeId, possibleFromStopName);
            }

            // findPossibleStopIdByName always returns a list, so this skips only routes where the
            // stop name could not be resolved. An empty id list still passes.
            if (fromStopIdArr == null) {
                continue;
            }

            String possibleToStopName = findPossibleStopName(routeId, toStopName);

            ArrayList toStopIdArr = null;
            if (possibleToStopName != null) {
                toStopIdArr = findPossibleStopIdByName(routeId, possibleToStopName);
            }
            if (toStopIdArr == null) {
                continue;
            }

            result.add(new TravelRouteOption(routeId, fromStopIdArr, toStopIdArr));
        }

        return result;
    }

    public static String getCityCenter(String city) {
        String result = null;
        try {
            ArrayList allStopLocation = ReadBusInfoDB.stopLocationList;
            ArrayList selectedLocation = new ArrayList();
            for (StopLocation location : (ArrayList<StopLocation>)allStopLocation) {
                // This uses a prefix match on locationId. null is returned when no location
                // matches or on any exception.
                if (location.locationId.startsWith(city)) {
                    LocationInfo locationInfo = new LocationInfo(location.lat, location.lon);
                    selectedLocation.add(locationInfo);
                }
            }

            if (selectedLocation.size() == 0) {
                return result;
            }

            LocationInfo center = GPSDistance.GetCentralGeoCoordinate(selectedLocation);

            result = center.latitude + "," + center.longitude;
        } catch (Exception ex) {

        }

        return result;
    }

    public static String getCurTimeWithTimeZone(int timeZone) {
        String result = "00:00";
        try {
            String strTimeZone = "";
            // 8 gives "GMT+08:00", -5 gives "GMT-05:00", and 0 takes the else branch as
            // "GMT-00:00". An ID that TimeZone does not recognise falls back to GMT, and "00:00"
            // is returned only on an exception.
            if (timeZone > 0) {
                strTimeZone = "GMT+" + String.format("%02d", timeZone) + ":" + "00";
            } else {
                strTimeZone = "GMT-" + String.format("%02d", -timeZone) + ":" + "00";
            }
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(strTimeZone));

            result = String.format("%02d", cal.get(Calendar.HOUR_OF_DAY)) + ":" +
                    String.format("%02d", cal.get(Calendar.MINUTE));
        } catch (Exception ex) {

        }
        return result;
    }

    public static int getCurWeekdayWithTimeZone(int timeZone) {
        int result = -1;
        try {
            String strTimeZone = "";
            if (timeZone > 0) {
                strTimeZone = "GMT+" + String.format("%02d", timeZone) + ":" + "00";
            } else {
                strTimeZone = "GMT-" + String.format("%02d", -timeZone) + ":" + "00";
            }
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(strTimeZone));

            boolean sundayFirst = true; // DAY_OF_WEEK always counts from SUNDAY, whatever the locale
            if (cal.getFirstDayOfWeek() == Calendar.SUNDAY) {
                sundayFirst = true;
            }

            result = cal.get(Calendar.DAY_OF_WEEK);
            if (sundayFirst) {
                // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday). After the decrement and the
                // 0-to-7 mapping, the result runs from 1 (Monday) to 7 (Sunday), e.g. Wednesday 4
                // becomes 3. -1 is returned only if an exception occurs.
                result--;
            }

            if (result == 0) {
                result = 7;
            }

        } catch (Exception ex) {
        }

        return result;
    }

    public static ArrayList getNearestArrivalBus(double lat, double lon, String route)
    {
        return getNearestArrivalBusOnRoute(lat, lon, route);
    }

    public static ArrayList getNearestArrivalBusFromToSomewhere(double lat, double lon, String fromName, String toName, String routeName)
    {
        return getNearestArrivalBusFromToSomewhereList(lat, lon, fromName, toName, routeName);
    }
    public static ArrayList getNearestArrivalBusToSomewhere(double lat, double lon, String toName, String routeName)
    {
        return getNearestArrivalBusToSomewhereList(lat, lon, toName, routeName);
    }

    public static HashMap getNearestStop(double Lat, double Lon)
    {
        return getNearestStopMap(Lat, Lon, null, NearestThreshold, false);
    }

    public static HashMap getNearestStop(double Lat, double Lon, String filterName, double threshold)
    {
        return getNearestStopMap(Lat, Lon, filterName, threshold, false);
    }

    public static HashMap getNearestStop(double Lat, double Lon, boolean keepMRT)
    {
        return getNearestStopMap(Lat, Lon, null, NearestThreshold, keepMRT);
    }

    public static ArrayList getNearestStopInfo(double Lat, double Lon, double threshold)
    {
        return getNearestUniqueStopInfo(Lat, Lon, threshold);
    }

    public static String getNearestStopLocation(String city, double Lat, double Lon)
    {
        return findNearestLocationCoordinate(city, Lat, Lon);
    }

    public static ArrayList getNearestStopLocation(double lat, double lon, double threshodhold)
    {
        return getNearestStopLocationIds(lat, lon, threshodhold);
    }

    public static ArrayList getPossibleRouteFromHere(String from)
    {
        ArrayList result = new ArrayList();

        // from must be in "lat@lon" form; a missing or non-numeric part throws, and this method
        // does not catch it.
        ArrayList nearestArrivalBus = Util.getNearestArrivalBus(Double.parseDouble(from.split("@")[0]),
                                                                Double.parseDouble(from.split("@")[1]), null);

        if (nearestArrivalBus == null) {
            return result;
        }

        // The HashSet removes duplicate route ids, and the returned order follows HashSet
        // iteration, so it is unspecified.
        HashSet hs = new HashSet();

        for (StopInfo bus : (ArrayList<StopInfo>) nearestArrivalBus) {
            hs.add(bus.routeId);
        }

        result.addAll(hs);

        return result;
    }

    public static ArrayList getRouteInfoFromTo(String fromStopName, String toStopName)
    {
        return getRouteInfoFromToList(fromStopName, toStopName);
    }

    public static ArrayList getRouteStop(String routeName)
    {
        return getRouteStopsByRouteName(routeName);
    }

    public static ArrayList getRouteStopById(String routeId)
    {
        return getRouteStopSortedById(routeId);
    }

    public static ArrayList getStopInfoByStopLocationId(ArrayList stopLocationIds, int sortMode)
    {
        return collectStopInfoByLocationIds(stopLocationIds, sortMode);
    }

    public static ArrayList getStopInfoByStopName(String stopName)
    {
        return getStopInfoByStopNameSorted(stopName);
    }

    public static int getTimeZoneOffset(String zoneId) {
        int result = 0;

        try {
            TimeZone timeZone = TimeZone.getTimeZone(zoneId);

            // Integer division truncates to whole hours at the current instant, with daylight
            // saving included. A +5:30 zone's 19800000 ms yields 5. An unknown zone ID resolves to
            // GMT and gives 0.
            result = (timeZone.getOffset(System.currentTimeMillis()) / (1000 * 60 * 60));

        } catch (Exception ex) {

        }

        return result;
    }

    public static ArrayList getTransferStopInfo(double lat, double log, double threshodhold)
    {
        return getNearestTransferStopInfoList(lat, log, threshodhold, true);
    }

    public static ArrayList getTransferStopInfo(double lat, double log, double threshodhold, boolean uniqueDirection)
    {
        return getNearestTransferStopInfoList(lat, log, threshodhold, uniqueDirection);
    }

    public static boolean isHtp(String url) {
        if (url != null) {
            // Any "https" URL also starts with "http", so this returns true for both.
            if (url.startsWith("http")) {
                return true;
            }
        }
        return false;
    }

    public static boolean isHtps(String url) {
        if (url != null) {
            if (url.startsWith("https")) {
                return true;
            }
        }
        return false;
    }

    public static void main (String args[])
    {
        try {
            ReadBusInfoDB.initialize("citydb/buskeelungdb", "Zh_tw");

            ArrayList stopInfoArr = Util.getTransferStopInfo(25.135676, 121.779916, 500);


            for (int i = 0; i < stopInfoArr.size(); i++) {
                StopInfo stopInfo = (StopInfo)stopInfoArr.get(i);
                RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(stopInfo.routeId);
                System.out.println(stopInfo.routeId + " " + routeInfo.name + " " + stopInfo.sequenceNo + " " +
                                   stopInfo.name() + " " +
                                   stopInfo.stopId);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

    }

    // 输入站名，返回匹配的位置列表
    public static ArrayList matchStopName(String stopName) {
        ArrayList result = new ArrayList();

        try {
            Pattern hcpt = Pattern.compile("(我要查|我想查|幫我查|幫我找)(.*)");
            Matcher hcmc = hcpt.matcher(stopName);

            if (hcmc.find()) {
                // A leading request phrase is stripped, and only the rest is searched.
                stopName = hcmc.group(2);
            }

            HashMap hashMap = ReadBusInfoDB.stopLocationIdMap;

            Iterator iter = hashMap.keySet().iterator();
            while (iter.hasNext()) {
                String key = (String)iter.next();
                StopLocation stopLocation = (StopLocation)hashMap.get(key);

                // The match works in either direction: the location name contains the query, or
                // the query contains the name.
                if (stopLocation.name.contains(stopName) || stopName.contains(stopLocation.name)) {
                    result.add(stopLocation);
                }
            }

            // 按顺序清除
            for (int i = 0 ; i < result.size();) {
                StopLocation outLoc = (StopLocation)result.get(i);
                i ++;
                // 从i开始，删除距离outLoc很近的点
                for (int j = i; j < result.size(); ) {
                    StopLocation inLoc = (StopLocation)result.get(j);
                    // Each kept location removes every later match within 200 of it, so which
                    // member of a cluster survives depends on HashMap iteration order. j advances
                    // only when nothing was removed, because remove shifts the next element into
                    // slot j.
                    if (GPSDistance.GetDistance(outLoc.lat, outLoc.lon, inLoc.lat, inLoc.lon) < 200) {
                        result.remove(j);
                        continue;
                    }
                    j++;
                }
            }

            HashMap oriNameHash = stringCount(stopName);

            for (int i = 0 ; i < result.size(); i++) {
                StopLocation location = (StopLocation)result.get(i);

                HashMap curNameHash = stringCount(location.name);
                // 求相似度.AB 和 BA 是不同的
                double s1 = stringSimilarity(curNameHash, oriNameHash);
                // The smaller of the two directions is kept, so "AB" against "ABC" scores 2/3.
                // location.distance is reused here to hold this score, not a distance.
                double s2 = stringSimilarity(oriNameHash, curNameHash);
                location.distance = s1;
                if (location.distance > s2) {
                    location.distance = s2;
                }
            }
            // Sort by simalarility.
            Collections.sort(result, new StopLocationDistanceComparator());

            // Filter by diff score.
            for (int i = 1 ; i < result.size(); ) {
                // Only locations whose score equals the first entry's score after sorting are
                // kept, so ties all survive. An empty or single-entry list passes through
                // unchanged.
                if (((StopLocation)result.get(i)).distance != ((StopLocation)result.get(0)).distance) {
                    result.remove(i);
                } else {
                    i ++;
                }
            }

            return result;
        } catch (Exception ex) {
        }

        return result;
    }

    // 返回 出發地@@目的地，或 路線@@時刻表
    public  static String parsingTwoDestinationSentence(String sentence) {
        String result = null;
        try {
            Matcher mc ;
            String fromName;
            // This is preset to the timetable suffix. The first branch overwrites it, and the
            // timetable branch appends it, e.g. a group 1 of "X" gives "X@@時刻表". null is returned
            // when neither pattern matches.
            String toName   = "@@時刻表";

            // 先匹配 xx到xx
            mc = twoDestinationPattern.matcher(sentence);
            if (mc.find()) {
                fromName = mc.group(1);
                toName = mc.group(2);
                toName = toName.replaceAll(busCompanyRegex, "$1");
                // Empty sides become "-", so splitting on "@@" always yields two non-empty fields.
                if (fromName.isEmpty()) {
                    fromName = "-";
                }
                if (toName.isEmpty()) {
                    toName = "-";
                }
                return fromName + "@@" + toName;
            }

            // 再匹配 xx时刻表
            mc = timetablePattern.matcher(sentence);
            if (mc.find()) {
                fromName = mc.group(1);
                return fromName + toName;
            }
        } catch (Exception ex) {

        }

        return result;
    }

    // return sequence: bus@@fromName@@destName@@TRAVELTIME
    public  static String parsingTwoDestinationTravelTime(String sentence) {
        String result = null;
        try {
            Matcher mc = travelTimePattern.matcher(sentence);

            if (mc.find()) {
                String routeName    = mc.group(1);
                String fromName     = mc.group(3);
                String destName     = mc.group(4);
                // Group 1 is empty when the sentence starts with the origin or destination. "BEST"
                // makes findPossibleTravelTimeRoute pick routes near a "lat@lon" origin. Group 3
                // is null when 從 is absent, and "這裡" then marks the current position.
                if (routeName == null || routeName.isEmpty()) {
                    routeName = "BEST";
                }

                if (fromName == null || fromName.isEmpty()) {
                    fromName = "這裡";
                }

                if (destName.isEmpty()) {
                    destName = "-";
                }
                return routeName + "@@" + fromName + "@@" + destName + "@@" + "TRAVELTIME";
            }
        } catch (Exception ex) {

        }

        return result;
    }

    public static void printStopInfoList(ArrayList stopInfoList, boolean estimateTimeOnly)
    {
        for (int i = 0; i < stopInfoList.size(); i ++) {
            StopInfo stopInfo = (StopInfo)stopInfoList.get(i);
            RouteInfo routeInfo = (RouteInfo)ReadBusInfoDB.routeInfoMap.get(stopInfo.routeId);
            if (estimateTimeOnly) {
                if (estimateTimeOnly && stopInfo.estimateTime == -99) {
                    continue;
                }
            }
            System.out.println(routeInfo.name + "(" + stopInfo.goBack + ") " + stopInfo.name() + " " + stopInfo.sequenceNo + " EstimateTime:" + stopInfo.estimateTime);
        }
    }

    public static void printStopLocationId(ArrayList stopLocationIds)
    {
        for (String stopLocationId : (ArrayList<String>)stopLocationIds) {
            System.out.println(stopLocationId + "-------");
            ArrayList stopInfoArr = ReadStopInfo.getStopInfoByStopLocationId(stopLocationId);
            for (StopInfo stop : (ArrayList<StopInfo>)stopInfoArr) {
                System.out.println(stop.name() + "\t" + stop.routeName() + "\t" + stop.goBack);
            }
        }
    }

    public static void printStopPassedList(HashMap map)
    {
        Iterator iterator = map.keySet().iterator();
        while (iterator.hasNext()) {
            String k = (String)iterator.next();
            ArrayList arr = (ArrayList)map.get(k);

            for (StopInfo stopInfo : (ArrayList<StopInfo>)arr) {
                System.out.println(stopInfo.name() + ":" + stopInfo.routeName() + "(" + stopInfo.goBack + ") " + stopInfo.name() + " " + stopInfo.sequenceNo + " EstimateTime:" + stopInfo.estimateTime);
            }
        }
    }

    public static void refreshArrivalTime(ArrayList arr)
    {
        if (arr == null)  {
            return;
        }
        for (int i = 0 ; i < arr.size(); i ++) {
            StopInfo stopInfo = (StopInfo)arr.get(i);
            EstimateTimeInfo.getArrivalTime(stopInfo, stopInfo.routeId, stopInfo.stopId, stopInfo.goBack);
        }
    }

    public static HashMap stringCount(String s) {
        HashMap result = new HashMap();

        // This counts each character, keyed by boxed Character, e.g. "AAB" gives {A=2, B=1}.
        for (int i = 0 ; i < s.length(); i ++) {
            char c = s.charAt(i);

            Integer count = (Integer)result.get(c);
            if (count == null) {
                count = 0;
            }
            result.put(c, count + 1);
        }

        return result;
    }

    public static HashMap stringCountHK(String s) {
        HashMap result = new HashMap();

        for (int i = 0 ; i < s.length(); i ++) {
            char c = s.charAt(i);

            Integer count = (Integer)result.get(c);
            if (count == null) {
                count = 0;
            }
            result.put(c, count + 1);
        }

        return result;
    }

    public static double stringSimilarity(HashMap s1, HashMap s2) {
        int same = 0, all = 0;

        Iterator it = s1.keySet().iterator();
        while (it.hasNext()) {
            Character c1 = (Character)it.next();
            Integer i1 = (Integer)s1.get(c1);
            Integer i2 = (Integer)s2.get(c1);

            if (i2 != null) {
                if (i2 > i1) {
                    i2 = i1;
                }
                same = same + i2;
            }

            all += i1;
        }

        // The overlap is divided by the character count of s1, so the score is not symmetric: "AB"
        // against "ABC" gives 2/2 = 1.0, and the reverse gives 2/3. An empty s1 gives 0/0, which
        // is NaN in double arithmetic.
        return (double)same / all;
    }

    /**
     * This returns the absolute number of shared characters, each capped at its count in s1. It is
     * not divided by anything, so findPossibleStopName can compare it directly to the query
     * length.
     */
    public static int stringSimilarityHK(HashMap s1, HashMap s2) {
        int same = 0;

        Iterator it = s1.keySet().iterator();
        while (it.hasNext()) {
            Character c1 = (Character)it.next();
            Integer i1 = (Integer)s1.get(c1);
            Integer i2 = (Integer)s2.get(c1);

            if (i2 != null) {
                if (i2 > i1) {
                    i2 = i1;
                }
                same = same + i2;
            }
        }

        return same;
    }

    public static void testMatchStopName() {
        ReadBusInfoDB.initialize("citydb/busdb", "zh_tw");
        ArrayList name = new ArrayList( Arrays.asList("新北投", "我要查北投", "Ha Ha", "我要查北投公園"));

        for (String from : (ArrayList<String>) name) {
            ArrayList matchResult = Util.matchStopName(from);
            for (StopLocation location : (ArrayList<StopLocation>) matchResult) {
                System.out.println(from + " -> " + location.name + " " + location.distance);
            }
        }
    }

    public static void testTwoStationTravelTime(String twoDestinationSentence) {
        String output =  Util.parsingTwoDestinationTravelTime(twoDestinationSentence);
        if (output != null){
            System.out.println(output);
            String[] parts = output.split("@@");
            if (parts.length == 4) {
                if (parts[1].equals("這裡")) {
                    parts[1] = 25.069340 + "@" + 121.498060;
                }
                ArrayList arr = Util.findPossibleTravelTimeRoute(parts[0], parts[1], parts[2]);
                for (TravelRouteOption travelRouteOption : (ArrayList<TravelRouteOption>) arr) {
                    travelRouteOption.print();
                }
            }
        }
    }

    public static String toCap(String phrase) {
        String[] Phrases = phrase.split("\\s");
        StringBuilder sb = new StringBuilder();
        for(String each : Phrases) {
            // Runs of whitespace leave empty tokens, which are skipped, and the remaining tokens
            // are rejoined with single spaces. For example "hELLO  world" gives "Hello World".
            if(each.isEmpty())
                continue;
            String finalToken = each.substring(0, 1).toUpperCase() + (each.length() >1 ? each.substring(1).toLowerCase() : "");
            if(!sb.toString().isEmpty())
                sb.append(" ");
            sb.append(finalToken);
        }
        return sb.toString();
    }
}
