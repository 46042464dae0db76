package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.googleplace.NearbyAPI;
import com.calretro.busquery.train.GetTRAInfo;
import com.calretro.busquery.train.RealtimeFlightClient;
import com.calretro.busquery.train.TrainDataClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import static com.calretro.busquery.prepareData.DownloadEstimateTime.downloadSourceType;
import static com.calretro.busquery.prepareData.DownloadEstimateTime.downloadSourceTypeKee;
import static com.calretro.busquery.prepareData.DownloadEstimateTime.downloadSourceTypeNtp;
import static com.calretro.busquery.prepareData.DownloadEstimateTime.downloadSourceTypeTao;
import static com.calretro.busquery.prepareData.DownloadEstimateTime.downloadSourceTypeTpe;

/**
 * Static entry points that forward to the download, cache and parser classes. Most setters write
 * static fields on other classes, so each setting applies process-wide to every later call.
 */
public class PrepareDataFacade {

    // Per-city server flags, filled by setNextBusTimeBadServer
    static String taoyuanBadServer = "";
    /**
     * Empty means no source is excluded for that city. getNextBusTime tests these with contains,
     * so each character acts as a separate flag.
     */
    static String taichungBadServer = "";
    static String kaohsiungBadServer = "";
    static String kinmenBadServer = "";

    public PrepareDataFacade() {
    }

    public static void setUrlCacheEnableAndCacheTime(String cacheTimeTmp) {
        CacheStore.configure(cacheTimeTmp);
    }

    public static boolean bNeedGetNearStop(String routeIdTmp) {
        return CacheLoader.needsNearStop(routeIdTmp);
    }

    public static String backupRestoreFavoriteStop(String restoreUrl, String restoreString) {
        return BusDataClient.postForm(restoreUrl, restoreString);
    }

    public static void clearGMapStyleCacheMap() {
        BusDataClient.clearMessageCache();
    }

    public static void compFiles(ArrayList compFileNameList, String zipFileName) {
        com.calretro.busquery.util.ZipArchiver.compress(compFileNameList, zipFileName);
    }

    public static String dec(int num) {
        return ApiEndpoints.schemePrefix(num);
    }

    public static ArrayList downloadRealtimeFlightSchedule(String routeId, String routeKey, String prevDate) {
        return RealtimeFlightClient.downloadFlightSchedule(routeId, routeKey, prevDate);
    }

    public static String[] downloadRouteEncodedShape(String routeIdTmp, String cityCodeTmp) {
        return CacheLoader.downloadEncodedShape(routeIdTmp, cityCodeTmp);
    }

    public static String downloadRouteMapUrl(String routeIdTmp) {
        return CacheLoader.routeMapUrl(routeIdTmp);
    }

    public static ArrayList downloadRoutePath(String routeIdTmp, double lat1, double long1, double lat2, double long2) {
        RouteDownloader directDownloader = new RouteDownloader();

        return directDownloader.fetchWalkingRoute(lat1, long1, lat2, long2);
    }

    /**
     * Static flag on FeedPreparer, so it applies to every later caller.
     */
    public static void enableGTFSRealtimeTripUpdate(boolean enable) {
        FeedPreparer.tripUpdatesEnabled = enable;
    }

    public static void enableGTFSRealtimeVehicleUpdate(boolean enable) {
        FeedPreparer.vehiclePositionsEnabled = enable;
    }

    /**
     * Any exception is swallowed and yields null.
     */
    public static HashMap extractNearBusStopUseEstimateTime(String stopPlateNumArrivalTime) {
        try {
            return EstimateTimeInfo.extractPlateNum(stopPlateNumArrivalTime);
        } catch (Exception e) {

        }
        return null;
    }

    public static void fillNextBusTimeFromCache(String routeIdIdTmp) {
        // Exceptions are swallowed, so a failed load is silent.
        try {
            HttpRequester2.loadCachedNextBus(routeIdIdTmp);
        } catch (Exception e) {

        }
    }

    public static HashMap fillNextBusTimeToEstimateTimeInfo(String routeIdTmp, JSONArray stopEstArray, HashMap nextBusTimeMap, int leastNum, boolean biggerThanLeastNumIncludeThis) {
        return CacheLoader.fillNextBusTime(routeIdTmp, stopEstArray, nextBusTimeMap, leastNum, biggerThanLeastNumIncludeThis);
    }

    /**
     * Same as the five-argument form with leastNum 0 and the include flag set.
     */
    public static void fillNextBusTimeToEstimateTimeInfo(String routeIdTmp, JSONArray stopEstArray, HashMap nextBusTimeMap) {
        CacheLoader.fillNextBusTime(routeIdTmp, stopEstArray, nextBusTimeMap, 0, true);
    }

    /**
     * startPos is passed through as leastNum, with the include flag set.
     */
    public static void fillNextBusTimeToEstimateTimeInfo(String routeIdTmp, JSONArray stopEstArray, HashMap nextBusTimeMap, int startPos) {
        CacheLoader.fillNextBusTime(routeIdTmp, stopEstArray, nextBusTimeMap, startPos, true);
    }

    /**
     * Dispatch is by prefix and the first match wins. The explicit prefixes take precedence over
     * both GTFS checks, and "hkm" is reached only when neither GTFS check claims it. A null id
     * throws here.
     */
    public static ArrayList getBusLocation(String routeIdTmp) {
        if (routeIdTmp.startsWith("nyc")) 
        {
            return BusDataPreparer6.fetchVehicleLocationsInThread(routeIdTmp, (HashMap) null);

        } else if (routeIdTmp.startsWith("edb")) 
        {
            return BusDataDownloader.fetchLocationsAsync(routeIdTmp, (HashMap) null);
        }
        else if (routeIdTmp.startsWith("hon")) 
        {
            BusDataFetcher2 tmp = new BusDataFetcher2();
            return tmp.fetchBusLocations(routeIdTmp, null);

        }
        else if (routeIdTmp.startsWith("wdc")) 
        {
            WdcDownloader tmp = new WdcDownloader();
            return tmp.fetchListInBackground(routeIdTmp);
        }
        else if (routeIdTmp.startsWith("cta")) 
        {
            BusDataPreparer tmp = new BusDataPreparer();
            ArrayList aBusLocationList = new ArrayList<>();
            // The call fills aBusLocationList in place; its own return value is discarded.
            tmp.fetchArrivalsAsync(routeIdTmp, null, aBusLocationList, null);
            return aBusLocationList;
        }
        else if (routeIdTmp.startsWith("ttc") || routeIdTmp.startsWith("sfm")
                || routeIdTmp.startsWith("los") || routeIdTmp.startsWith("act")
                || routeIdTmp.startsWith("lat") || routeIdTmp.startsWith("sct")
                || routeIdTmp.startsWith("sep")) 
        {
            return PredictionClient.fetchStopVehicles(routeIdTmp);
        }
        else if (DownloadEstimateTime.isSupportedGFTSCity(routeIdTmp)) 
        {
            return FeedPreparer.getBusLocations(routeIdTmp);

        } else if (FeedPreparer.isRouteWithStops(routeIdTmp.substring(0, 3))) 
        {
            return FeedPreparer.getBusLocations(routeIdTmp);

        } else if (routeIdTmp.startsWith("hkm")) 
        {
            BusExtrasBuilder tmp = new BusExtrasBuilder();
            ArrayList arrivalTimeList = new ArrayList<>();
            // The list is filled in place by the call and returned as the result.
            tmp.loadHkmRoutes(routeIdTmp, "ALL", "ALL", false, arrivalTimeList);
            return arrivalTimeList;

        } 
        else 
        {
            return CacheLoader.getBusLocation(routeIdTmp);
        }
    }

    public static HashMap getBusNearStop(String stopIdTmp) {
        return CacheLoader.nearBusStops(stopIdTmp);
    }

    public static String getCityName(String cityCode) {

        return CityNameTable.englishName(cityCode);
    }

    public static String getGMapStyle(String key) {

        return BusDataClient.getRealtimeMessage(key);
    }

    public static String getHKBusRealtime(String routeIdTmp, String stopIdTmp, String urlStopPlateNumTmp, String language, boolean fromHomeScreen) {
        BusExtrasBuilder hkBusExtrasDownloader = new BusExtrasBuilder();
        String realTimeInfo = hkBusExtrasDownloader.getRealtimeText(routeIdTmp, stopIdTmp, urlStopPlateNumTmp, fromHomeScreen);
        // Callers always get a string, which is empty when no realtime text is available.
        if (realTimeInfo == null) {
            realTimeInfo = "";
        }
        return realTimeInfo;
    }

    public static String getHKSchedule(String routeIdTmp, String stopIdTmp, boolean fromHomeScreen) {

        return BusDataPreparer5.buildBusData(routeIdTmp, stopIdTmp, fromHomeScreen);
    }

    public static void getMRTNearestStation(double latTmp, double lonTmp, JSONObject jObject, double mrtDistanceTmp) {

        CacheLoader.getMRTNearestStation(latTmp, lonTmp, jObject, mrtDistanceTmp);
    }

    /**
     * Chooses one next-bus source per call. Source 1 is used unless the city's flag string
     * contains "1", otherwise source 0 unless it contains "0". Only tao, tch, ksn and kin are
     * handled; any other prefix leaves -1 and nothing is fetched. Example: flag "1" selects source
     * 0; flag "10" or "01" selects neither.
     */
    public static void getNextBusTime(String routeIdTmp, boolean fromHomeScreen) {
        // 1: next bus time from HttpRequester2, 0: from TextParser, -1: none
        int smartGuessType = -1;
        try {
            // An id shorter than three characters throws here, and the catch below turns that into
            // a silent no-op.
            String cityName = routeIdTmp.substring(0, 3);
            if ((cityName.equals("tao") && !taoyuanBadServer.contains("1")) || (cityName.equals("tch") && !taichungBadServer.contains("1"))
                    || (cityName.equals("ksn") && !kaohsiungBadServer.contains("1")) || (cityName.equals("kin") && !kinmenBadServer.contains("1"))) {
                smartGuessType = 1;
            } else if ((cityName.equals("tao") && !taoyuanBadServer.contains("0")) || (cityName.equals("tch") && !taichungBadServer.contains("0"))
                    || (cityName.equals("ksn") && !kaohsiungBadServer.contains("0")) || (cityName.equals("kin") && !kinmenBadServer.contains("0"))) {
                smartGuessType = 0;
            }

            if (smartGuessType == 1) {
                HttpRequester2 httpRequester2 = new HttpRequester2();
                httpRequester2.fetchNextBusTime(routeIdTmp, "", null, null, fromHomeScreen, true, null, null);
            }

            if (smartGuessType == 0) {
                TextParser textParser = new TextParser();
                textParser.fetchAndProcess(routeIdTmp, "", null, null, 1, true);
            }
        } catch (Exception e) {

        }
    }

    public static HashMap getNextBusTimeByBusSchedule(String validTripId[]) {
        return CacheLoader.nextBusTimeBySchedule(validTripId);
    }

    public static String getNotificationHintPicPath(String currentPicPath, String fileName) {
        return BusDataClient.buildPicUrl(currentPicPath, fileName);
    }

    public static HashMap getPlateNumEstimateTime(String cityCodeTmp, String stopPlateNumTmp) {

        return EstimateTimeInfo.getPlateNumEstimateTime(cityCodeTmp, stopPlateNumTmp);
    }

    public static String[] getPlateNumList(String route_id) {
        return BusDataClient.loadPlateNumbers(route_id);
    }

    public static HashMap getPlateNumRouteIdLog(String plateNum) {
        return BusDataClient.fetchPlateDates(plateNum);
    }

    public static String getRouteMapOrScheduleUrl(String dataCode, String folder, String str) {
        return BusDataClient.fetchRouteMapUrl(dataCode, folder, str);
    }

    public static ArrayList getRouteShape(String route_id, String plateNum) {

        return new BusDataPreparer6().fetchRoutePolylines(route_id, plateNum);
    }

    public static HashMap getSinBusNearStop(String routeIdTmp) {
        return BusDataLoader.getPlateNumsByStop(routeIdTmp);
    }

    public static JSONObject getStatementJSON(String sql) {

        return BusDataClient.queryDbJson(sql, 0);
    }

    public static String getTrainStationTreeJson(String routeIdTmp[]) {
        return CacheLoader.buildTrainStationTree(routeIdTmp);
    }

    /**
     * The call fills a fresh map keyed by trip id. The result is null when no entry is added for
     * tripId or when anything throws.
     */
    public static String getTripDirection(String plateNumber, String tripId) {
        try {
            HashMap<String, String> tmpHashMap = new HashMap<>();
            FeedPreparer.fillTripDirections(tmpHashMap, plateNumber, tripId);
            return tmpHashMap.get(tripId);
        } catch (Exception e) {

        }
        return null;
    }

    public static boolean isHKRealtimeRoute(String routeIdTmp) {

        return BusExtrasBuilder.isHKRealtimeRoute(routeIdTmp);
    }

    public static boolean isHKRealtimeWholeRoute(String routeIdTmp) {

        return BusExtrasBuilder.isHKRealtimeWholeRoute(routeIdTmp);
    }

    public static boolean isShowStopLocationIdGTFSCity(String cityCode) {

        return GtfsImporter.isSelectedCity(cityCode);
    }

    /**
     * For tpe and ntp the listed source types qualify directly. Types 14, 12, 11 and 0 qualify
     * only here, not in the estimate-time check. Other cities fall through to that check. An id
     * shorter than three characters yields false.
     */
    public static boolean isSupportedSmartGuessNextBusRoute(String routeIdTmp) {

        try {
            String cityCode = routeIdTmp.substring(0, 3);
            boolean flag = false;
            if ((cityCode.equals("tpe") && (downloadSourceTypeTpe == 30 || downloadSourceTypeTpe == 15 || downloadSourceTypeTpe == 14
                    || downloadSourceTypeTpe == 5 || downloadSourceTypeTpe == 13 || downloadSourceTypeTpe == 12 || downloadSourceTypeTpe == 11 || downloadSourceTypeTpe == 0))
                    || (cityCode.equals("ntp") && (downloadSourceTypeNtp == 31 || downloadSourceTypeNtp == 30 || downloadSourceTypeNtp == 15 || downloadSourceTypeNtp == 14
                    || downloadSourceTypeNtp == 5 || downloadSourceTypeNtp == 13 || downloadSourceTypeNtp == 12 || downloadSourceTypeNtp == 11 || downloadSourceTypeNtp == 0))) {
                flag = true;
            } else if (isSupportedSmartGuessNextBusRouteUseEstimateTime(routeIdTmp)) {
                flag = true;
            }
            return flag;
        } catch (Exception e) {

        }

        return false;
    }

    /**
     * A route qualifies when its city's current download source type is in the listed set. "tan"
     * always qualifies, and "kee" qualifies whenever its type is not 3. The last city group
     * qualifies only while the shared downloadSourceType is not 3. Unlike its caller, this method
     * does not catch, so a null id throws.
     */
    public static boolean isSupportedSmartGuessNextBusRouteUseEstimateTime(String routeIdTmp) {

        if ((routeIdTmp.startsWith("tpe") && downloadSourceTypeTpe == 5) || (routeIdTmp.startsWith("ntp") && downloadSourceTypeNtp == 5)
                || (routeIdTmp.startsWith("tpe") && downloadSourceTypeTpe == 30) || (routeIdTmp.startsWith("ntp") && downloadSourceTypeNtp == 30)
                || (routeIdTmp.startsWith("ntp") && downloadSourceTypeNtp == 31) || (routeIdTmp.startsWith("tpe") && downloadSourceTypeTpe == 15) || (routeIdTmp.startsWith("ntp") && downloadSourceTypeNtp == 15) || (routeIdTmp.startsWith("tpe") && downloadSourceTypeTpe == 13) || (routeIdTmp.startsWith("ntp") && downloadSourceTypeNtp == 13)
                || (routeIdTmp.startsWith("tao") && downloadSourceTypeTao == 4) || (routeIdTmp.startsWith("tao") && downloadSourceTypeTao == 5) || (routeIdTmp.startsWith("kee") && downloadSourceTypeKee != 3)
                || routeIdTmp.startsWith("tan")) {
            return true;

        } else if (downloadSourceType != 3 && (routeIdTmp.startsWith("yil") || routeIdTmp.startsWith("hsn") || routeIdTmp.startsWith("hsc") || routeIdTmp.startsWith("hua") || routeIdTmp.startsWith("mia")
                || routeIdTmp.startsWith("tai") || routeIdTmp.startsWith("chc") || routeIdTmp.startsWith("cyi") || routeIdTmp.startsWith("cyc") || routeIdTmp.startsWith("pin") || routeIdTmp.startsWith("nan")
                || routeIdTmp.startsWith("yun"))) {
            return true;
        }
        return false;
    }

    /**
     * Manual entry point: opens one city database, then runs a single next-bus query for a "tao"
     * route.
     */
    public static void main(String argv[]) {

        ArrayList<String> dbPathList = new ArrayList<>(Arrays.asList("citydb/bustaoyuandb"));
        ReadBusInfoDB.initialize(dbPathList, "Zh_Tw");

        PrepareDataFacade.getNextBusTime("tao3010", true);
    }

    public static void mergeAccurateStopIdToBusLocation(String cityCode, String routeId, ArrayList busPositions, HashMap stopInfoMap, boolean useOriginalStopIdOrder) {
        CacheLoader.mergeStopIds(cityCode, routeId, busPositions, stopInfoMap, useOriginalStopIdOrder);
    }


    public static ArrayList parseBusSchedule(JSONArray scheduleJSONArray, String dateTime, String calendarDate) {
        return CacheLoader.parseSchedule(scheduleJSONArray, dateTime, calendarDate);
    }

    public static void setBusLocationUpdateInterval(String busLocationUpdateInterval) {
        // Fallback when the text is null or not an integer: "15" gives 15, "abc" gives 10. Zero
        // and negative values are passed through unchanged.
        int interval = 10;
        try {
            interval = Integer.parseInt(busLocationUpdateInterval);
        } catch (Exception e) {

        }
        NearbyAPI.busLocationUpdateInterval = interval;
    }

    public static void setBusLocationUseOpenSource(String busLocationUseOpenSource) {
        CacheLoader.busLocationOpenSource = busLocationUseOpenSource;
    }

    public static void setCheckFreqRoutes(String checkFreqRoutesText) {
        try {

            // The set is cleared before the new text is stored, so entries from the previous text
            // do not persist. If clear throws, the text is not replaced.
            CacheLoader.checkFreqRouteSet.clear();
            CacheLoader.checkFreqRoutesText = checkFreqRoutesText;
        } catch (Exception e) {

        }
    }

    public static void setCityBusLocationUseEstimateTime(String cityBusLocationUseEstimateTime) {
        CacheLoader.setEstimateTimeMode(cityBusLocationUseEstimateTime);
    }

    public static void setDataTimeOffset() {

        EstimateTimeInfo.setDataTimeOffset();
    }

    public static void setDownloadDelayInfoServer(String modFileInfo) {

        GetTRAInfo.setDownloadDelayInfoServer(modFileInfo);
    }

    public static void setDownloadMOTCAirFromHost(boolean downloadMOTCCycleRouteDataFromHostTmp) {

        RealtimeFlightClient.downloadAirFromHost = downloadMOTCCycleRouteDataFromHostTmp;
    }

    public static void setDownloadMOTCBikeFromHost(boolean downloadMOTCBikeFromHost) {
        BikeDataFetcher.fetchFromHost = downloadMOTCBikeFromHost;
    }

    public static void setDownloadMOTCBusLocationFromHost(boolean downloadMOTCBusLocationFromHost) {
        CacheLoader.downloadBusLocationFromHost = downloadMOTCBusLocationFromHost;
    }

    public static void setDownloadMOTCMRTEstimateTimeFromHost(boolean downloadMOTCMRTEstimateTimeFromHost) {

        TextParser.downloadMrtEstimateFromHost = downloadMOTCMRTEstimateTimeFromHost;
    }

    public static void setDownloadMOTCNearStopFromHost(boolean downloadMOTCNearStopFromHost) {
        CacheLoader.downloadNearStopFromHost = downloadMOTCNearStopFromHost;
    }

    public static void setDownloadMOTCRouteMapURLFromHost(boolean downloadMOTCRouteMapURLFromHost) {
        CacheLoader.downloadRouteMapUrlFromHost = downloadMOTCRouteMapURLFromHost;
    }

    public static void setDownloadMOTCRouteShapeFromHost(boolean downloadMOTCRouteShapeFromHost) {
        CacheLoader.downloadRouteShapeFromHost = downloadMOTCRouteShapeFromHost;
    }

    public static void setDownloadRealtimeFlightFlag(String flightDataCountryCode, boolean bFlightDataHorizontalFlip) {
        RealtimeFlightClient.setFlightFlag(flightDataCountryCode, bFlightDataHorizontalFlip);
    }

    public static void setDownloadRouteMapUrlDontUseMOTC(String downloadRouteMapUrlUseMOTC) {

        CacheLoader.routeMapUrlOverride = downloadRouteMapUrlUseMOTC;
    }

    public static void setEnableArrivalTimeOffset(String enableArrivalTimeOffsetCityName) {

        EstimateTimeInfo.setEnableArrivalTimeOffset(enableArrivalTimeOffsetCityName);
    }

    public static void setFillAllStopUpdate(String fillAllStopUpdateCityName) {

        FeedPreparer.allowedRouteFilter = fillAllStopUpdateCityName;
    }

    public static void setHB(String hbTmp) {
        Type2Downloader.setHbFromText(hbTmp);
    }

    public static void setHKCTBNWFBServer(int serverTmp) {
        BusExtrasBuilder.ctbNwfbServerMode = serverTmp;
    }

    public static void setHKNLBAccessDelayTime(int accessDelayTimeTmp) {
        BusExtrasBuilder.nlbAccessDelayTime = accessDelayTimeTmp;
    }

    public static void setHKNLBServer(int bNlbDownloadFromHostTmp) {
        BusExtrasBuilder.nlbServerMode = bNlbDownloadFromHostTmp;
    }

    public static void setHKRealtimeLanguage(String languageTmp) {

        BusExtrasBuilder.setLanguage(languageTmp);
    }

    public static void setHKWholeRouteId(String hkWholeRouteIdTmp) {

        BusExtrasBuilder.setWholeRouteId(hkWholeRouteIdTmp);
    }

    public static void setIntUseHostSchedule(boolean bUseHostScheduleTmp) {
        HttpRequester2.useHostSchedule = bUseHostScheduleTmp;
    }

    public static void setNYCData(String bundle) {

        BusDataPreparer6.setApiKey(bundle);
    }

    public static void setNearStopUseOpenSource(String smartGuessUseSpecifiedModeCityNameTmp) {

        CacheLoader.nearStopOpenSource = smartGuessUseSpecifiedModeCityNameTmp;
    }

    /**
     * Expects "city:flags" pairs separated by commas, e.g. "tao:1,kin:01". Pairs that do not split
     * into exactly two parts and unknown city codes are skipped. Cities not listed keep their
     * previous flags, so a reset must name each city.
     */
    public static void setNextBusTimeBadServer(String nextBusTimeBadServer) {
        // A null argument throws inside the try and leaves all four flags unchanged.
        try {
            String[] cityStrings = nextBusTimeBadServer.split(",");
            for (int cityStringsIndex = 0; cityStringsIndex < cityStrings.length; cityStringsIndex++) {
                String[] cityServerStringArray = cityStrings[cityStringsIndex].split(":");

                // "tao:" splits into one element because trailing empty strings are dropped, so it
                // cannot clear a flag. A value without 0 or 1, such as "tao:-", does.
                if (cityServerStringArray.length == 2) {
                    if (cityServerStringArray[0].equals("tao")) {
                        taoyuanBadServer = cityServerStringArray[1];
                    } else if (cityServerStringArray[0].equals("tch")) {
                        taichungBadServer = cityServerStringArray[1];
                    } else if (cityServerStringArray[0].equals("ksn")) {
                        kaohsiungBadServer = cityServerStringArray[1];
                    } else if (cityServerStringArray[0].equals("kin")) {
                        kinmenBadServer = cityServerStringArray[1];
                    }
                }
            }
        } catch (Exception e) {

        }
    }

    public static void setOpenRouteKey(String openRouteKey) {

        RouteDownloader.updateApiKeys(openRouteKey);
    }

    public static void setPName(String pNameValue) {
        Type2Downloader.setPNameValue(pNameValue);
    }

    public static String setPlateNumTripTime(ArrayList stopPlateNumList, JSONArray stopEstimateJSONarray, HashMap resultHashMapHasNoStopPlateNum, String desStopId, String desRouteId, int currentIndex, String sPlateNum, int velocity, String reachTime, String departure_time, HashMap stopNumIdDistanceHashMap) {

        ArrivalTimeBuilder hsinchuArrivalDownloader = new ArrivalTimeBuilder();

        // Cached estimates are set only when a map is given; with null the builder runs without
        // them.
        if (stopNumIdDistanceHashMap != null) 
        {
            hsinchuArrivalDownloader.setCachedEstimates(stopNumIdDistanceHashMap);
        }
        return hsinchuArrivalDownloader.buildArrivalList(stopPlateNumList, stopEstimateJSONarray, resultHashMapHasNoStopPlateNum, desStopId, desRouteId, currentIndex, sPlateNum, velocity,    reachTime, departure_time);
    }

    public static void setRefinedArrivalTimeRoutes(String refinedArrivalTimeRoutes) {
        TextParser.setRefinedRoutes(refinedArrivalTimeRoutes);
    }

    public static void setRouteData(String routeDataBundle) {
        CacheLoader.loadRouteData(routeDataBundle);
    }

    public static void setRouteMapUrlUseHttps(String scheme) {
        CacheLoader.routeMapUrlScheme = scheme;
    }

    public static String setSCode(JSONObject xmlDocumentResponse) {

        return BusDataPreparer3.buildFromJson(xmlDocumentResponse);
    }

    public static void setSGUrlRoot(String sinLinkProxyUrlTmp) {
        BusDataLoader.setBaseUrl(sinLinkProxyUrlTmp);
    }

    public static void setSinURLRoot(String sgLTABackstageUrl) {
        BusDataLoader.baseUrl = sgLTABackstageUrl;
    }

    public static void setSingaporeAPI(String apiBundleText) {
        BusDataLoader.setAccountKeys(apiBundleText);
    }

    public static void setSupportedODBike(String odBikeTmp) {
        BikeDataFetcher.setOdCityCodes(odBikeTmp);
    }

    public static void setTraTimeOut(String traTimeOutTmp) {
        TrainDataClient.setRetryAndTimeouts(traTimeOutTmp);
    }

    public static void setWDCData(String bundle) {

        WdcDownloader.addApiKeys(bundle);
    }
}
