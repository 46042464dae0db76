package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.train.TrainDataClient;
import com.calretro.busquery.util.ApiConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/** Public facade of the bus-query library. Each method forwards to a handler class. */
public class BusQueryFacade {

    /**
     * A new BusDataPreparer3 is built on every call, so none of its instance fields carry over
     * between calls.
     */
    public static String GetCityBusInfo(int silo) {
        return new BusDataPreparer3().getCityBusInfo(silo);
    }

    public static void addRequestCount(String cityCode) {
        ApiConfig.incrementCount(cityCode);
    }

    public static void appendCTAKey(String key) {
        BusDataPreparer.addApiKeys(key);
    }

    public static void appendKey(String key) {
        ApiConfig.parseCustomKeys(key);
    }

    public static void appendOCTKey(String key) {
    }

    public static void appendSYDKey(String key) {
        BusEstimateDownloader.setSecondaryApiKeys(key);
    }

    public static void appendTOUKey(String key) {
        TouApi.setApiKeys(key);
    }

    public static void clearValidDiffFolder(String folderPath) {
        DiffFolderManager.clearValidFolder(folderPath);
    }

    public static String composeServerUrl(String path) {
        return BusDataClient.fetchFromServer(path);
    }

    public static String dec(String text) {
        return BusDataClient.resolveUrl(text);
    }

    public static boolean downloadBusDB(String url, String filename) {
        return BusDataClient.downloadZipPackage(url, filename);
    }

    public static boolean downloadDiffBusDB(String url, String filename) {
        return BusDataClient.downloadDiffPackage(url, filename);
    }

    public static boolean downloadFile(String service, String path, boolean toSd) {
        return BusDataClient.downloadAndUnpack(path, service, toSd);
    }

    public static String downloadHostMonsterInfo(String text) {
        return BusDataClient.downloadText(text);
    }

    public static ArrayList downloadImageZipFile(String filename, String url, String folderName) {
        return CacheLoader.downloadImageZip(filename, url, folderName);
    }

    public static String downloadPopularRoute(String city) {
        return BusDataClient.fetchPopularRoutes(city);
    }

    public static String getBusSchedule(String city, String stopId, String siloIdStr) {
        return BusScheduleFetcher.fetchRouteSchedule(city, stopId, siloIdStr);
    }

    public static JSONArray getBusSchedule(String[] routeIds, String stopId, String city, String direction, String routeKey) {
        // Same handler as the routeKey form of getBusSchedule2, with routeKey left null.
        return BusDataClient.fetchSchedulesWithOptions(routeIds, stopId, city, direction, routeKey, null);
    }

    public static JSONArray getBusSchedule2(String[] segments) {
        return BusDataClient.fetchSchedulesForRoutes(segments);
    }

    public static JSONArray getBusSchedule2(String[] segments, String routeKey) {
        // Only segments and routeKey are passed; stop, city and direction are null.
        return BusDataClient.fetchSchedulesWithOptions(segments, null, null, null, null, routeKey);
    }

    public static JSONArray getBusSchedule2(String[] routeIds, boolean full) {
        return BusDataClient.fetchFullTripSchedules(routeIds);
    }

    public static JSONArray getBusSchedule2Fast(String[] routeIds) {
        return BusDataClient.fetchSchedulesFast(routeIds);
    }

    public static JSONObject getCarInfo(String city, String stopId, int silo, String lat, String lng) {
        return BusDataClient.fetchCarInfo(city, stopId, silo, lat, lng);
    }

    /**
     * Same handler as the five-argument form, plus a CarInfo passed along with the request.
     */
    public static JSONObject getCarInfo(String url, String arg1, int arg2, String arg3, String arg4, CarInfo car) {
        return BusDataClient.fetchCarInfo(url, arg1, arg2, arg3, arg4, car);
    }

    public static HashMap getCarLog(String city, String siloIdStr) {
        return BusDataClient.fetchCarPositions(city, siloIdStr);
    }

    public static ArrayList getCarLogByStopId(String city, String stopId, String siloIdStr, String siloId) {
        return BusDataClient.fetchArrivalTimes(city, stopId, siloIdStr, siloId);
    }

    /**
     * Fare lookup with two sources. The server table is tried first, only when setUseServerFare
     * turned it on. If it yields nothing, a per-city local calculator chosen by the first three
     * characters of city is used.
     */
    public static HashMap getCityBusFare(String city, String fromStop, String toStop, String route) {
        String city3;
        // A null city or one shorter than three characters throws here, so the method returns null
        // before any lookup.
        try {
            city3 = city.substring(0, 3);
        } catch (Exception ignored) {
            return null;
        }

        HashMap fareInfo = null;
        try {
            // Any exception in this block, including a null fare table or a non-String key, is
            // swallowed. Control then falls through to the local calculators rather than failing
            // the call.
            if (BusDataClient.enabled) {
                String stopName = null;
                // The server table is keyed by stop name, not id. The first stop on the route
                // whose id equals fromStop supplies that name, and later duplicates are ignored.
                for (Object item : ReadStopInfo.getStopInfoByRouteId(city)) {
                    StopInfo stopInfo = (StopInfo) item;
                    if (stopInfo.stopId.equals(fromStop)) {
                        stopName = stopInfo.nameSrc();
                        break;
                    }
                }
                if (stopName != null) {
                    HashMap serverFares = BusDataClient.fetchMrtFareByStop(city3, stopName, city);
                    // Only the toStop entry is copied out, so the result never holds more than
                    // that one key. If no key matches, fareInfo stays null and the local path
                    // runs.
                    for (Object oKey : serverFares.keySet()) {
                        if (((String) oKey).equals(toStop)) {
                            fareInfo = new HashMap();
                            fareInfo.put(toStop, (ArrayList) serverFares.get(oKey));
                            break;
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }

        if (fareInfo != null) return fareInfo;

        // Only these four prefixes have a local calculator. Any other prefix, or an exception
        // inside a calculator, yields null.
        try {
            // Each calculator is called on a fresh BusDataClient instance.
            if      (city3.equals("tch")) return new BusDataClient().getTchFare(city, fromStop, toStop, route);
            if (city3.equals("tao")) return new BusDataClient().getTaoFare(city, fromStop, toStop, route);
            if (city3.equals("tan")) return new BusDataClient().getTanFare(city, fromStop, toStop, route);
            if (city3.equals("ksn")) return new BusDataClient().getKsnFare(city, fromStop, toStop, route);
        } catch (Exception ignored) {
        }
        return null;
    }

    public static String getCityNameZh(String city) {
        return CityNameTable.chineseName(city);
    }

    public static JSONObject getConfigAndWriteLog(String configUrl, String cityCode, String token, int silo,
                                                  ArrayList cityArr, ArrayList subcityArr,
                                                  String uid, String setting, boolean debug,
                                                  String arg9, String arg10, String arg11) {
        return BusDataClient.fetchRouteParameters(configUrl, cityCode, token, silo, cityArr, subcityArr,
                uid, setting, debug, arg9, arg10, arg11);
    }

    public static JSONObject getConfigAndWriteLogCorrectOne(String configPrefix, String cityCode, String token, int silo,
                                                            ArrayList cityArr, ArrayList subcityArr,
                                                            String uid, String setting, boolean debug,
                                                            String arg9, String arg10, String arg11) {
        return BusDataClient.fetchServerParameters(configPrefix, cityCode, token, silo, cityArr, subcityArr,
                uid, setting, debug, arg9, arg10, arg11);
    }

    public static String getDataSource(String city) {
        return BusDataClient.fetchPrivacyPolicyForSource(city);
    }

    public static HashMap getFareSection(String city) {
        return BusDataClient.getMrtFares(city);
    }

    public static String getFeedback(String code, String version, String timezone,
                                     String name, String message,
                                     int uid, String source) {
        return BusDataClient.submitFeedback(code, version, timezone, name, message, uid, source);
    }

    public static String getGTFSStopSchedule(String baseUrl, String calendarPrefix, String calendarFile,
                                             int stopCount) {
        // Four-argument form: optionalLen defaults to 4 and defaultDay to null.
        return getGTFSStopSchedule(baseUrl, calendarPrefix, calendarFile, stopCount, 4, null);
    }

    public static String getGTFSStopSchedule(String calendarUrlSuffix, String calendarPrefix, String calendarDate,
                                             int arrivalCount, int optionalLen, String defaultDay) {
        // The constant 3 is always passed in the fifth position. Callers cannot change it through
        // this facade.
        return new BusScheduleParser().fetchSchedule(calendarUrlSuffix, calendarPrefix, calendarDate, arrivalCount, 3, optionalLen, defaultDay);
    }

    public static String getHTPScheduleURL() {
        return new BusRouteFetcher().findTimetableUrl();
    }

    public static HashMap getMRTFare(String city, String fromStop, String toStop) {
        // Three-argument form of the same lookup that getCityBusFare uses with a stop name in the
        // middle.
        return BusDataClient.fetchMrtFareByStop(city, fromStop, toStop);
    }

    public static void getMRTTravelTime(String city) {
        BusDataClient.refreshEstimateTimes(city);
    }

    public static int getNextSvr() {
        return ApiEndpoints.nextIndex();
    }

    public static int getNumHosts() {
        return ApiEndpoints.hostCount();
    }

    public static String getPopularNearbyTypeJson(String city, String stopId, String key, String ignored) {
        // The last argument is forwarded to the client unchanged.
        return BusDataClient.fetchPopularTypes(city, stopId, key, ignored);
    }

    public static String getPrivacyPolicyUrl(String code) {
        return BusDataClient.fetchPrivacyPolicy(code);
    }

    public static int getRandomSvr() {
        return ApiEndpoints.randomIndex();
    }

    public static String getRealTimeEvent(JSONObject jo, int timeout, String keyA) {
        return BusDataClient.getServiceMessage(jo, timeout, keyA);
    }

    public static String getReview(String code, String version, String language) {
        return BusDataClient.getPlaceReview(code, version, language);
    }

    public static String getRouteEventByThread(String city) {
        // Only labels starting with "cta" fetch alerts. Every other city gets an empty string
        // rather than null, and a null city throws.
        if (city.startsWith("cta")) {
            return new BusDataPreparer().fetchServiceAlertsAsync(city);
        }
        return "";
    }

    public static HashMap getSameStopNameMap(ArrayList items, Integer type) {
        return DownloadEstimateTime.getSameStopNameMapping(items, type);
    }

    public static String getSingleStopSchedule(String servicePrefix, String stopId, int nationalMode, String suffix) {
        return CacheLoader.getSingleStopSchedule(servicePrefix, stopId, nationalMode, suffix);
    }

    public static HashMap getStop2StopTravelTime(String city, HashSet stopIds) {
        return CacheLoader.getStop2StopTravelTime(city, stopIds);
    }

    public static String getStopSchedule(String city, String routeId, String url,
                                         int silo1, int silo2, String sub) {
        // Six-argument form: sub becomes defaultDay, routeS3 defaults to 4 and options to null.
        return getStopSchedule(city, routeId, url, silo1, silo2, sub, 4, null);
    }

    public static String getStopSchedule(String silo1Label, String stopId, String stopToken,
                                         int routeS1, int routeS2, String defaultDay,
                                         int routeS3, String options) {
        // Labels starting with "lon" go to the timetable HTML builder, which uses only the label,
        // stopId, stopToken and routeS3. The other arguments matter only on the second branch,
        // which always passes 1 as its sixth argument. A null label throws here.
        return silo1Label.startsWith("lon")
                ? BusDataPreparer4.getRouteTimetableHtml(silo1Label, stopId, stopToken, routeS3)
                : BusDataClient.fetchBusSchedule(silo1Label, stopId, stopToken, routeS1, routeS2,
                1, defaultDay, routeS3, options);
    }

    public static String getSvr() {
        return ApiEndpoints.currentHost();
    }

    public static int getSvrIndex(String address) {
        return ApiEndpoints.indexOfHost(address);
    }

    public static String getTRAVersion(String filename) {
        return TrainDataClient.versionOf(filename);
    }

    public static String getUsageUrl(String city) {
        return BusDataClient.fetchCityData(city);
    }

    public static boolean isSupportVehiclePosition(String city) {
        return FeedPreparer.isRouteWithStops(city);
    }

    public static boolean isValidDiffFolder(String folderPath) {
        return DiffFolderManager.isValidFolder(folderPath);
    }

    public static HashMap parseBusSchedule(String city, ArrayList arr1, JSONArray key,
                                           int arg4, HashMap map1) {
        return BusDataClient.mapArrivalsFromSchedule(city, arr1, key, arg4, map1);
    }

    public static String readRouteInfoFile() {
        return RouteInfoFileReader.readRouteInfoFile();
    }

    public static void resetCookie() {
        BusDataClient.resetCookie();
    }

    public static void resetHosts(String[] hosts) {
        ApiEndpoints.setHosts(hosts);
    }

    public static void resetKsnStopId(boolean value) {
        // Stores the given value as is, so passing true sets the flag despite the reset name.
        TextFetcher.ksnStopId = value;
    }

    public static void resetRequestCount() {
        ApiConfig.resetCounters();
    }

    public static void resetTokenMap() {
        ApiConfig.clearTokenCache();
    }

    public static void setArrivalTextMapping(String map) {
        BusDataClient.setArrivalTextMapping(map);
    }

    public static void setCheckMOTCUpdateTimePeriod(boolean value) {
        TextFetcher.checkMotcUpdateTimePeriod = value;
    }

    public static void setCountDownUrl(String url) {
        BusDataPreparer4.setBaseUrl(url);
    }

    public static void setDNSTable(String map) {
        TextMapper.parseMapping(map);
    }

    public static void setDefaultNeedSignature(boolean value) {
        ApiConfig.setEnabled(value);
    }

    public static void setEDBRewriteDestinationSet(String fixes) {
        BusDataDownloader.setStopNameFixes(fixes);
    }

    public static void setGTFSApiKey(String key) {
        FeedPreparer.setApiKeys(key);
    }

    public static void setGTFSRTDownloadTimeOut(int seconds) {
        // The value is handed on unchanged; any bounds are left to FeedPreparer.
        FeedPreparer.setTimeout(seconds);
    }

    public static void setGTFSRTUrl(String suffix) {
        FeedPreparer.parseFeedConfig(suffix);
    }

    public static void setGTFSShowNext2BusInfo(boolean value) {
        BusScheduleParser.appendStopSuffix = value;
    }

    public static void setGetTokenFromHostServer(boolean flag) {
        ApiConfig.setHostServerMode(flag);
    }

    public static void setGoodServers(String[] hosts) {
        ApiEndpoints.setCustomHosts(hosts);
    }

    public static void setHKArrivalTimeColor(String colors) {
        BusExtrasBuilder.setArrivalTimeColor(colors);
    }

    public static void setHKCacheTimeOut(int seconds) {
        // The value is assigned directly to a static field; no range check is made here.
        BusExtrasBuilder.cacheTimeOut = seconds;
    }

    public static void setHKCompanyNameMap(String map) {
        BusDataPreparer5.loadCompanyMap(map);
    }

    public static void setHKCompanyNameMapCTBNWFB() {
        BusDataPreparer5.loadDefaultCompanyMap();
    }

    public static void setHKNetworkTimeout(String ignored) {
        // The argument is forwarded to the builder even though the parameter is named ignored.
        BusExtrasBuilder.setNetworkTimeout(ignored);
    }

    public static void setHonoLuLuAppKey(String key) {
        // The key is handed to a newly created BusDataFetcher2 instance.
        new BusDataFetcher2().setApiKey(key);
    }

    public static void setHostKey(String key) {
        ApiConfig.parseHostKeys(key);
    }

    public static void setHostMonsterRetry(int count) {
        BusDataClient.setRetryCount(count);
    }

    public static void setIsSuspendedAsIsLastBus(String flag) {
        BusDataClient.setIsSuspendedAsIsLastBus(flag);
    }

    public static void setKMBLWBTag(String tag) {
        BusExtrasBuilder.setKmbLwbTag(tag);
    }

    public static void setLine(String line) {
        // The argument is passed on as the downloader's city.
        ToiletDataDownloader.setCity(line);
    }

    public static void setMOTCAutoCountDownCity(String city) {
        TextFetcher.autoCountDownCity = city;
    }

    public static void setMOTCDecodeJsonKey(String key) {
        HttpClient.setDecodeJsonKey(key);
    }

    public static void setMOTCNoUpdateTime(boolean value) {
        HttpClient.noUpdateTime = value;
    }

    public static void setMOTCTRAVersion(String path) {
        ApiConfig.setV3Path(path);
    }

    public static void setMOTCTimeOutParam(String params) {
        ApiConfig.setTimeouts(params);
    }

    public static void setMOTCUseTimeHash(boolean value) {
        HttpClient.useTimeHash = value;
    }

    public static void setMinTimesFavoriteStopBatch(String list) {
        BusDataClient.setMinTimesFavoriteStopBatch(list);
    }

    public static void setPauseThreadDelayTime(int seconds) {
        // The value is assigned directly to a static field; no range check is made here.
        BusDataClient.pauseThreadDelayTime = seconds;
    }

    public static void setRouteCode(String prefix) {
        BusDataPreparer3.cleanRouteData(prefix);
    }

    public static void setRouteInfo(String info, int timeoutSec) {
        CacheLoader.setRouteInfo(info, timeoutSec);
    }

    public static void setSVInfo(String code) {
        // The code is handed to a newly created BusDataClient instance.
        new BusDataClient().setSVInfo(code);
    }

    public static void setSkipDefaultAppKey(String url) {
        ApiConfig.setCustomRouting(url);
    }

    public static void setSkipDefaultCTAAppKey(String key) {
        BusDataPreparer.setUseExtraApiKeys(key);
    }

    public static void setSupportedSameBatchStopListCity(String cities) {
        BusDataClient.setSupportedSameBatchStopListCity(cities);
    }

    public static void setSvr(int index) {
        ApiEndpoints.setIndex(index);
    }

    public static void setSydTimeout(int connectMs, int readMs) {
        // Both values go on unchanged to the downloader, connect time first, read time second.
        BusEstimateDownloader.setTimeouts(connectMs, readMs);
    }

    public static void setTdxTokenCacheTime(int seconds) {
        ApiConfig.setTokenTtl(seconds);
    }

    public static void setTdxTokenRoot(String url) {
        ApiConfig.setHostTokenUrl(url);
    }

    public static void setTestingMode(boolean value) {
        BusDataClient.testDbMode = value;
    }

    public static void setTks(String cityCode) {
        BusDataClient.setClientToken(cityCode);
    }

    public static void setUseIntCookie(boolean flag) {
        BusDataClient.useIntCookie = flag;
    }

    /**
     * Gates the server lookup in getCityBusFare. When false, fares come only from the per-city
     * local calculators.
     */
    public static void setUseServerFare(boolean value) {
        BusDataClient.enabled = value;
    }

    public static boolean setValidDiffFolder(String folderPath, String version) {
        return DiffFolderManager.setValidFolder(folderPath, version);
    }

    public static void setWriteLogFlag(boolean value) {
        BusDataClient.setBackgroundEnabled(value);
    }

    public static HashMap sortCarLogByTime(HashMap log) {
        return BusDataClient.buildRouteStopMap(log);
    }

    public static void writeRouteLog(int count, String arg1, String arg2, String arg3, String arg4,
                                     double lat, double lng) {
        BusDataClient.reportEvent(count, arg1, arg2, arg3, arg4, lat, lng);
    }
}
