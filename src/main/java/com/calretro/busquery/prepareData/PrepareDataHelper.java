package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Helper wrapper for download tasks.
 */
public class PrepareDataHelper {

    public PrepareDataHelper() {
    }

    public static String downloadCTABikeData(String dataUrl) {
        return GetTpeNtpTrafficImageData.downloadCTABikeFile(dataUrl);
    }

    /**
     * Fetches arrivals for a route, optionally adjusts travel times toward stopId, and copies the
     * earliest time per key into vehicleMap. It returns the vehicle-to-stop map from the fetch, or
     * an empty map if anything throws; in that case vehicleMap may already be partly filled.
     */
    public static HashMap downloadCTARouteVehicle(String routeId, HashMap vehicleMap, String stopId, HashMap stopPlusRemainTimeMap) {

        HashMap vehicleToStopMap = null;
        try 
        {
            BusDataPreparer ctaArrivalDownloader = new BusDataPreparer();

            ArrayList busLocationList = new ArrayList();
            HashMap stopPlusNextBusTimeMap = new HashMap<>();
            vehicleToStopMap = ctaArrivalDownloader.fetchArrivalsAsync(routeId, null, busLocationList, stopPlusNextBusTimeMap);

            // Adjustment runs only when both stopId and stopPlusRemainTimeMap are given and the
            // fetch produced at least one entry. Otherwise stopPlusRemainTimeMap is not touched
            // here.
            if ((stopId != null) && (stopPlusRemainTimeMap != null)) 
            {
                if (stopPlusNextBusTimeMap.size() > 0) 
                {
                    ArrayList<StopInfo> stopList = ReadStopInfo.getStopInfoByRouteId(routeId);
                    ArrivalTimeBuilder velocityDownloader = new ArrivalTimeBuilder();
                    velocityDownloader.debugLogging = true;
                    velocityDownloader.adjustTravelTimesForAllStops(stopList, stopId, stopPlusNextBusTimeMap, stopPlusRemainTimeMap);
                }
            }

            HashMap mergedMap = ctaArrivalDownloader.mergeEarliestTimes(stopPlusNextBusTimeMap);
            for (Iterator id = mergedMap.keySet().iterator(); id.hasNext(); ) 
            {
                String key = (String) id.next();
                // Values must be Integer. Any other type, or a null vehicleMap, throws and leads
                // to the empty-map return.
                vehicleMap.put(key, (Integer) mergedMap.get(key));
            }

        } catch (Exception ctaDownloadError) {

            return new HashMap();
        }

        return vehicleToStopMap;
    }

    /**
     * With a null stopId the result merges the earliest times across all stops. Otherwise it is
     * that stop's own map, or null when the fetch returned nothing for it.
     */
    public static HashMap downloadCTAStopArrivalTime(String tmpStr, String stopId, ArrayList tmpArrayList) {
        BusDataPreparer ctaArrivalDownloader = new BusDataPreparer();
        HashMap stopToVehicleMap = new HashMap<>();
        ctaArrivalDownloader.fetchArrivalsAsync(tmpStr, stopId, tmpArrayList, stopToVehicleMap);
        HashMap stopArrivalTimeStrMap = null;

        if (stopId == null) 
        {
            stopArrivalTimeStrMap = ctaArrivalDownloader.mergeEarliestTimes(stopToVehicleMap);
        } else 
        {
            stopArrivalTimeStrMap = (HashMap) stopToVehicleMap.get(stopId);
        }
        return stopArrivalTimeStrMap;
    }

    public static StopInfo downloadCTAVehicleStopInfo(String routeIdTmp, String plateNumTmp) {
        BusDataPreparer ctaArrivalDownloader = new BusDataPreparer();
        return ctaArrivalDownloader.findStopForVehicle(routeIdTmp, plateNumTmp);
    }

    public static HashMap downloadEDBRouteVehicle(String routeIdStopId, HashMap myEtaMap, ArrayList myEtaBusLocationInfoList) {
        // Input is "route@stop": "12@345" gives route "12" and stop "345". With no "@", or nothing
        // after it as in "12@", stopId stays null and only locations are fetched. Text after a
        // second "@" is ignored.
        String routeIdStopIdArray[] = routeIdStopId.split("@");
        String routeName = routeIdStopIdArray[0];
        String stopId = null;

        try {
            // Index 1 throws ArrayIndexOutOfBoundsException when there is no stop part; the catch
            // keeps stopId null.
            stopId = routeIdStopIdArray[1];
        } catch (Exception ex) {

        }

        HashMap tmpHashMap = new HashMap<>();
        // The call fills tmpHashMap with direction keys mapped to sets of stop ids, and that map
        // is returned to the caller.
        ArrayList tmpArrayList = BusDataDownloader.fetchLocationsAsync(routeName, tmpHashMap);
        // The location list is copied only when both lists exist; a null result from the fetch
        // skips the copy.
        if (myEtaBusLocationInfoList != null && tmpArrayList != null) {
            for (Object tmpObject : tmpArrayList) {
                myEtaBusLocationInfoList.add(tmpObject);
            }
        }

        if (stopId != null && myEtaMap != null) {
            for (Iterator it = tmpHashMap.keySet().iterator(); it.hasNext(); ) {
                String direction = (String) it.next();
                HashSet stopIdHashSet = (HashSet) tmpHashMap.get(direction);
                // Arrivals are loaded only for the first direction whose stops include stopId. The
                // break prevents a second load when the stop appears in several directions.
                // HashMap iteration order is unspecified, so which direction is chosen is not
                // fixed.
                if (stopIdHashSet.contains(stopId)) {
                    BusDataDownloader edbDownloader = new BusDataDownloader();
                    edbDownloader.loadStopArrival(routeName, direction, myEtaMap, stopId);
                    break;
                }
            }
        }

        return tmpHashMap;
    }

    public static void downloadEstimateTimeBarRouteId(String routeId) {
        BusDataFetcher isramberDownloader = new BusDataFetcher();
        isramberDownloader.fetchStop(routeId, null, null);
    }

    public static void downloadEstimateTimeBruRouteId(String yuntechStopId) {
        StibArrivalFetcher alicanteArrivalDownloader = new StibArrivalFetcher();
        alicanteArrivalDownloader.fetchStop(yuntechStopId, null, null);
    }

    public static void downloadEstimateTimeCTALTrainRouteId(String tmpStr) {
        BusDataPreparer2 aberdeeenDownloader = new BusDataPreparer2();
        aberdeeenDownloader.fetchTrainArrivals(tmpStr, null, null);
    }

    public static void downloadEstimateTimeCTARouteId(String tmpStr) {
        BusDataPreparer ctaArrivalDownloader = new BusDataPreparer();
        ctaArrivalDownloader.processEstimates(tmpStr, null, null);
    }

    public static void downloadEstimateTimeDUBRouteId(String sbrRouteId) {

    }

    public static void downloadEstimateTimeEDBRouteId(String stopId) {
        BusDataDownloader.queryArrivals(stopId, null, null);
    }

    public static void downloadEstimateTimeHONRouteId(String routeId) {
        BusDataFetcher2 kahshinDownloader = new BusDataFetcher2();
        kahshinDownloader.fetchStopEstimate(routeId, null, null);
    }

    public static void downloadEstimateTimeIRERouteId(String sbrRouteId) {

    }

    public static void downloadEstimateTimeNYCRouteId(String stopId) {
        BusDataPreparer6 manhattanDownloader = new BusDataPreparer6();
        manhattanDownloader.fetchStopMonitoring(stopId, (HashMap) null, (Object) null);
    }

    public static void downloadEstimateTimeOCTRouteId(String sbrRouteId) {

    }

    public static String downloadEstimateTimeSinRouteId(String yuntechStopId, String busId) {
        BusDataLoader SinDownloader = new BusDataLoader();
        String result = SinDownloader.getArrivalText(yuntechStopId, (HashMap) null, (Object) null);
        return result;
    }

    public static void downloadEstimateTimeSydRouteId(String yuntechStopId) {
        BusEstimateDownloader alicanteArrivalDownloader = new BusEstimateDownloader();
        alicanteArrivalDownloader.fetchDepartures(yuntechStopId, null, null);
    }

    public static void downloadEstimateTimeTOURouteId(String tmpStr) {
        TouApi iThinkDownloader = new TouApi();
        iThinkDownloader.queryRoute(tmpStr, null, null);
    }

    public static void downloadEstimateTimeWDCRouteId(String stopId) {

        WdcDownloader wdcArrivalDownloader = new WdcDownloader();
        wdcArrivalDownloader.fetchEstimateTimes(stopId, null, null);
    }

    public static void downloadEstimateTimeWDTRouteId(String tmpStr) {
        WdtBusLoader wdtArrivalDownloader = new WdtBusLoader();
        wdtArrivalDownloader.fetchStopEstimates(tmpStr, null, null);
    }

    public static String downloadFontFile(String aboutUrl) {
        return GetTpeNtpTrafficImageData.downloadFontFile(aboutUrl);
    }

    public static HashMap downloadGTFSRTStopIdPlateNumArrivalTime(String routeStopId, String tripId) {
        BusScheduleParser gtfsArrivalTimeListDownloader = new BusScheduleParser();
        return gtfsArrivalTimeListDownloader.fetchRemainingTimes(routeStopId, tripId);
    }

    public static HashMap downloadGTFSRouteVehicle(String routeId, HashMap stopIdArrivalTimeHashMap) {

        final FeedPreparer routeStopsDownloadGTFSRouteId = new FeedPreparer();
        return routeStopsDownloadGTFSRouteId.fetchTripDirections(routeId, stopIdArrivalTimeHashMap);
    }

    public static HashMap downloadHKLRTStopArrivalTime(String routeId, String stopId, ArrayList tmpArrayList) {
        BusExtrasBuilder hkBusExtrasDownloader = new BusExtrasBuilder();

        return hkBusExtrasDownloader.fetchArrivalByStop(routeId, stopId, tmpArrayList);
    }

    public static String downloadHKSpeedCamera(String aboutUrl) {
        return GetTpeNtpTrafficImageData.downloadHKSpeedCameraFile(aboutUrl);
    }

    public static String downloadHKTrafficData(String aboutUrl) {
        return GetTpeNtpTrafficImageData.downloadHKTrafficFile(aboutUrl);
    }

    public static HashMap downloadHonRouteVehicle(String routeId, HashMap routeStopArrivalTimeHashMap) {

        HashMap busLocationHashMap = new HashMap();

        BusDataFetcher2 kahshinDownloader = new BusDataFetcher2();
        // The call fills busLocationHashMap in place; its return value is discarded.
        kahshinDownloader.fetchBusLocations(routeId, busLocationHashMap);
        return busLocationHashMap;
    }

    public static HashMap downloadLonStopArrivalTime(String stopId, String routeId, ArrayList stopIdList) {
        BusDataPreparer4 lontonArrivalListDownloader = new BusDataPreparer4();
        return lontonArrivalListDownloader.fetchBusLocationsAsync(stopId, routeId, stopIdList);
    }

    public static String downloadMOTCBikeData(String path) {
        return GetTpeNtpTrafficImageData.downloadMOTCBikeFile(path);
    }

    public static HashMap downloadNYCRouteVehicle(String routeId, HashMap stopId_stopSeq, HashMap tripStopDisMap) {
        BusDataPreparer6 manhattanDownloader = new BusDataPreparer6();
        return manhattanDownloader.fetchEstimatesForLine(routeId, stopId_stopSeq, tripStopDisMap);
    }

    public static HashMap downloadNYCStopIdArrivalTime(String stopId, HashSet routeIdHashSet, HashMap routeId_SeqHashMap) {
        BusDataPreparer6 manhattanDownloader = new BusDataPreparer6();
        return manhattanDownloader.fetchEstimatesForTrips(stopId, routeIdHashSet, routeId_SeqHashMap);
    }

    public static String downloadNearbyAttractionData(String UrlBase, String UrlHomePage) {
        return GetTpeNtpTrafficImageData.downloadNearbyAttractionFile(UrlBase, UrlHomePage);
    }

    public static HashMap downloadPortlandRouteVehicle(String routeId) {

        return new HashMap();
    }

    public static String downloadSYDNEYTrafficData(String aboutUrl) {
        return GetTpeNtpTrafficImageData.downloadSYDNEYTrafficFile(aboutUrl);
    }

    public static String downloadSpeedCameraData(String aboutUrl) {
        return GetTpeNtpTrafficImageData.downloadSpeedCameraFile(aboutUrl);
    }

    public static ArrayList downloadTrafficCongestion() {
        DataPreparer mynolaDownloader = new DataPreparer();
        return mynolaDownloader.fetchCongestedRoadShapes();
    }

    public static String downloadTrafficImageData(String aboutUrl) {
        return GetTpeNtpTrafficImageData.downloadTrafficImageFile(aboutUrl);
    }

    public static HashMap downloadWDCRouteVehicle(String routeId) {

        WdcDownloader wdcArrivalDownloader = new WdcDownloader();
        return wdcArrivalDownloader.fetchBusPositionsByRoute(routeId, (ArrayList) null);
    }

    public static String downloadZipTrafficData(String UrlBase, String UrlHomePage) {
        return GetTpeNtpTrafficImageData.downloadZipTrafficFile(UrlBase, UrlHomePage);
    }

    public static HashMap getEDBVehicleTripArrivalTime(String routeId, String stopId, HashMap tempHashMapPlateNumStopStatus, ArrayList timeTabItems) {
        return BusDataDownloader.loadRouteVehicles(routeId, stopId, tempHashMapPlateNumStopStatus, timeTabItems);
    }

    public static ArrayList getGTFSArrivalTimeList(StopInfo stopDB) {
        return BusScheduleParser.parsePlatformStops(stopDB);
    }

    public static HashMap getGTFSTripIdArrivalTime(StopInfo stopDB, int queryTimeMillis) {
        BusScheduleParser gtfsArrivalTimeListDownloader = new BusScheduleParser();
        return gtfsArrivalTimeListDownloader.fetchPlatformTimes(stopDB, queryTimeMillis);
    }

    public static void getLondonTubeData(String LineId) {
        TflDataPreparer kitchenerTubeArrivalDownloader = new TflDataPreparer();
        kitchenerTubeArrivalDownloader.prepareArrivals(LineId, null, null);
    }

    public static String getMap(String mapName, String mapUrlPrefix) {
        return CacheLoader.buildMapUrl(mapName, mapUrlPrefix);
    }

    public static String getTK() {

        return BusDataClient.getTokenParam();
    }

    public static HashMap getTTCVehicleTripArrivalTime(String stopId, String routeId, HashMap routeIdStopIdIndexHashMap, ArrayList resultArrayList) {
        PredictionClient torontoTtcArrivalTimeListDownloader = new PredictionClient();
        return torontoTtcArrivalTimeListDownloader.fetchDirectionStops(stopId, routeId, routeIdStopIdIndexHashMap);
    }

    public static String getValue1(String defaultValue) {

        return BusDataClient.getPathSegmentOne();
    }

    public static String getValue2(String defaultValue) {

        return BusDataClient.getPathSegmentTwo();
    }

    public static boolean isLOSGroupCity(String cityCodeTmp) {

        return DownloadEstimateTime.isLOSGroupCity(cityCodeTmp);
    }

    public static boolean isNYCGroupCity(String cityCodeTmp) {
        return DownloadEstimateTime.isNYCGroupCity(cityCodeTmp);
    }

    public static boolean isSupportGTFSRTTripTravelTime(String routeIdTmp) {
        return FeedPreparer.isTripUpdateFeed(routeIdTmp);
    }

    public static boolean isSupportTripTravelTime(String routeIdTmp) {
        return FeedPreparer.isNycOrCtaFeed(routeIdTmp);
    }

    public static void setBusData(String bundle) {
        BusDataClient.setDbNameOverride(bundle);
    }

    public static void setBusData2(String bundle) {
        BusDataPreparer4.setApiVersion(bundle);
    }

    public static void setIREServerFlag(String dataIRETripCacheHost) {

    }

    public static void setRetryHtp(boolean retryHtpTmp) {
        BusDataClient.setAllowHttpFallback(retryHtpTmp);
    }

    public static void setRouteFare(String routeFareText) {

        ToiletDataDownloader.logRecords(routeFareText);
    }

    public static void setRouteInfo(String routeInfoCity) {

        GetParkingLot.setRouteInfo(routeInfoCity);
    }

    public static void setSGLanguage(String language) {

        BusDataLoader.setLanguage(language);
    }

    public static void setUseHts(boolean useHtsTmp) {
        BusDataClient.setUseHttps(useHtsTmp);
    }
}
