package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.googleplace.NearbyInfo;
import com.calretro.busquery.googleplace.NearbyQueryInfo;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquery.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusEstimateDownloader {

    public static final String byteOrderMark = "\uFEFF";
    public boolean done = false;
    public boolean verbose = false;
    static boolean useCache = true;
    static HashMap lastDownloadTimes = new HashMap();
    static HashMap cachedResponses = new HashMap();
    String defaultSuffix = "sin";
    private static final String userAgent = "Mozilla/5.0";
    HashMap progressMap;
    Object lock;
    public static int minDelay = 500;

    /**
     * Timeouts are in milliseconds and apply only to the departure download, not to the camera or
     * raw requests.
     */
    static int connectTimeout = 1000;
    static int readTimeout = 5000;
    public static String[] primaryApiKeys = {
        "YOUR_PRIMARY_API_KEY",
    };
    public static String[] secondaryApiKeys = {
        "YOUR_SECONDARY_API_KEY",
    };
    HashMap stopCache = new HashMap();
    HashMap routeCache = new HashMap();
    HashMap tripCache = new HashMap();
    HashMap nameCache = new HashMap();
    public String statusText = "";
    public static boolean rotateKeys = false;

    public static void setTimeouts(int connect, int read) {
        connectTimeout = connect;
        readTimeout = read;

    }

    public static int keyIndex = 0;

    /**
     * Math.random() is below 1, so the index is already within [0, length). The check only guards
     * the edge. With rotateKeys set, keys are used in turn instead. For 3 keys the order is 0, 1,
     * 2, then 0 again. keyIndex is shared with the secondary list.
     */
    public static synchronized String nextPrimaryApiKey() {
        double length = primaryApiKeys.length;
        int rotateIndex = (int) (Math.random() * length);
        if (rotateIndex >= length) {
            rotateIndex = 0;
        }
        int index = rotateIndex;
        if (BusEstimateDownloader.rotateKeys) {
            index = keyIndex % primaryApiKeys.length;
            keyIndex++;
            if (keyIndex >= length) {
                keyIndex = 0;
            }
        }
        return primaryApiKeys[index];
    }

    /**
     * Replaces the whole key list. Keys are not trimmed, so "a, b" keeps the leading space. An
     * empty string gives one empty key. A null input throws inside the try, which leaves the
     * previous keys in place.
     */
    public static void setPrimaryApiKeys(String csvApiKeys) {
        try {
            String[] apiKeys = csvApiKeys.split(",");
            if (apiKeys.length > 0) {
                primaryApiKeys = new String[apiKeys.length];
                for (int i = 0; i < apiKeys.length; i++) {
                    primaryApiKeys[i] = apiKeys[i];
                }
            }
        } catch (Exception e) {
        }
    }

    public static synchronized String nextSecondaryApiKey() {
        double length = secondaryApiKeys.length;
        int rotateIndex = (int) (Math.random() * length);
        if (rotateIndex >= length) {
            rotateIndex = 0;
        }
        int index = rotateIndex;
        if (BusEstimateDownloader.rotateKeys) {
            index = keyIndex % secondaryApiKeys.length;
            keyIndex++;
            if (keyIndex >= length) {
                keyIndex = 0;
            }
        }
        return secondaryApiKeys[index];
    }

    public static void setSecondaryApiKeys(String csvApiKeys) {
        try {
            String[] apiKeys = csvApiKeys.split(",");
            if (apiKeys.length > 0) {
                secondaryApiKeys = new String[apiKeys.length];
                for (int i = 0; i < apiKeys.length; i++) {
                    secondaryApiKeys[i] = apiKeys[i];
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns whole seconds from now until a UTC timestamp, truncated toward zero. For example,
     * 90.7 s ahead gives 90 and 1.5 s past gives -1. It returns 0 when parsing fails, which cannot
     * be told apart from "now".
     */
    public static long secondsUntil(String timeStr) {
        long secondsUntilBoarding = 0;
        try {
            Date currentDate = Calendar.getInstance().getTime();

            // Timestamps from the API are given in UTC
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            // TimeZone falls back to GMT for an ID it does not recognise, so parsing happens in
            // UTC either way.
            sdf.setTimeZone(TimeZone.getTimeZone("GMT/UTC"));

            Date estimatedTime = sdf.parse(timeStr);
            long diff = estimatedTime.getTime() - currentDate.getTime();
            secondsUntilBoarding = diff / 1000;
        } catch (Exception ex) {
        }
        return secondsUntilBoarding;
    }

    public static void printSampleTime() {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

            String timeStr = "2019-06-23T21:05:00Z";
            Date estimatedTime = sdf.parse(timeStr);
            // 3600000 * 10 is 36,000,000 ms, which is 10 hours and still fits in an int.
            estimatedTime.setTime(estimatedTime.getTime() + 3600000 * 10);
            int ed = estimatedTime.getDate();
            int em = estimatedTime.getMonth();
            System.out.println(estimatedTime.toString());
            Calendar c = Calendar.getInstance();
            c.setTimeZone(TimeZone.getTimeZone("Australia/Sydney"));
            ed = c.get(Calendar.DAY_OF_MONTH);
            em = c.get(Calendar.MONTH);
            int hour = c.get(Calendar.HOUR_OF_DAY);
        } catch (Exception ex) {
        }
    }

    /**
     * Parses as UTC, but Date.getHours and getMinutes read in the JVM default zone, so the result
     * is local "HH:mm". A " MM/dd" suffix is added when the day of month differs from today's.
     * Only the day number is compared, not the month. The result is empty when parsing fails.
     */
    public static String formatDepartureTime(String timeStr) {
        String timeStrArrive = "";
        try {
            Calendar c = Calendar.getInstance();

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            sdf.setTimeZone(TimeZone.getTimeZone("GMT/UTC"));
            Date currentDate = c.getTime();
            Date estimatedTime = sdf.parse(timeStr);
            int ed = estimatedTime.getDate();
            int em = estimatedTime.getHours(); // Hour
            int emin = estimatedTime.getMinutes();
            int ms = estimatedTime.getMonth() + 1;

            timeStrArrive = String.format("%02d:%02d", em, emin);

            int cd = currentDate.getDate();
            if (cd != ed) {
                timeStrArrive += " " + String.format("%02d/%02d", ms, ed);
            }
        } catch (Exception ex) {
        }
        return timeStrArrive;
    }

    public static void printStopEstimates() {
        BusEstimateDownloader db = new BusEstimateDownloader();
        String routeId = "syd67-11-sj2-1";
        ArrayList list = ReadStopInfo.getStopInfoByRouteId(routeId);
        for (int i = 0; i < list.size(); i++) {
            StopInfo si = (StopInfo) list.get(i);
            String name = si.stopId;

            // Key format is routeId&stopLocationId&stopId, as split by fetchDepartures.
            String key = routeId + "&" + si.stopLocationId + "&" + name;
            db.fetchDepartures(key, new HashMap(), new Object());
            EstimateTimeInfo.printEstimateTime();
        }
    }

    /**
     * Prints each distinct route id prefix before the first '-'.
     */
    public static void printDistinctRouteNumbers() {
        ReadBusInfoDB.initialize("citydb/bussydney", "en");
        HashSet set = ReadBusInfoDB.allRouteIdList;
        HashMap map = new HashMap();
        HashSet<String> keys = new HashSet<String>();
        HashSet<String> numbers = new HashSet<String>();
        for (String key : (HashSet<String>) set) {
            String[] temp = key.split("-");
            numbers.add(temp[0]);
        }
        for (String num : numbers) {
            System.out.println(num);
        }
    }

    public static void main(String[] args) {
        printSampleTime();
        BusEstimateDownloader db = new BusEstimateDownloader();

        db.verbose = true;
        ReadBusInfoDB.initialize("citydb/bussydney", "en");

        String key = "syd61-80-sj2-1&syd2263148&syd2263148_0";

        db.fetchDepartures(key, new HashMap(), new Object());
        EstimateTimeInfo.printEstimateTime();
    }

    /**
     * Scores serviceName by character-count similarity against the destination (0) and the
     * departure (1). A tie goes to 1. The result is then compared with the part after '_' in
     * matchSubId. Any exception, such as no '_', keeps the trip by returning true.
     */
    public boolean matchesDirection(RouteInfo r, String matchSubId, String serviceName) {
        try {
            String optString = r.destination;
            String origString = r.departure;
            String directionNameLc = serviceName;
            HashMap C1 = Util.stringCount(optString.toLowerCase());
            HashMap C2 = Util.stringCount(origString.toLowerCase());
            HashMap stopName = Util.stringCount(directionNameLc.toLowerCase());
            double sim1 = Util.stringSimilarity(C1, stopName);
            double sim2 = Util.stringSimilarity(C2, stopName);
            int dirIndex = sim1 > sim2 ? 0 : 1;
            String[] parts = matchSubId.split("_");
            String goBack = parts[1];

            if (goBack.equals(dirIndex + "") == false) {
                return false;
            }
        } catch (Exception ex) {
        }
        return true;
    }

    /**
     * key is "routeId&stationId&subId". The routeId must have at least three '-' separated parts,
     * or the outer catch returns false.
     */
    public boolean downloadEstimates(String key, String service, String urlStr, String matchSubId) {

        done = false;
        try {
            JSONArray eventArray = null;
            boolean useBuffer = false;
            ReadBusInfoDB.log("Download RouteIdStopId: " + key);
            String[] parts = key.split("&");
            key = parts[0];
            String[] keyData = key.split("-");

            if (keyData[2].startsWith("sj")) {
                keyData[2] = "";
            }

            try {
                keyData[1] = String.format("%03d", Integer.parseInt(keyData[1]));
            } catch (Exception ex) {
            }

            String cityCode = keyData[0].substring(3);

            try {
                if (cityCode.length() == 1) {
                    // A one-digit city code is zero-padded, so "syd7" gives "07".
                    cityCode = String.format("%02d", Integer.parseInt(cityCode));
                }
            } catch (Exception ex) {
            }
            // The incoming service argument is replaced here with ":" + city code + route number +
            // ":" + suffix. For "syd61-80-sj2-1", keyData becomes [syd61, 80, sj2, 1], the suffix
            // is blanked, the number is padded to "080" and the city code is "61", giving
            // ":61080:". Only events whose transport id contains this text are kept.
            service = ":" + cityCode + keyData[1] + ":" + keyData[2];
            String stationId = parts[1];
            // If there is no '_' part, goBack stays empty and no trip with a known direction will
            // match it.
            String subId = parts[2]; // like A_0
            String goBack = "";

            try {
                parts = subId.split("_");
                goBack = parts[1];
            } catch (Exception ex) {

            }

            ArrayList matchingStops = ReadStopInfo.getStopInfoByRouteId(key);
            String dirNames[] = {"0", "1"};
            int matchCount = 0;
            for (String dirName : dirNames) {
                for (int i = 0; i < matchingStops.size(); i++) {
                    StopInfo si = (StopInfo) matchingStops.get(i);
                    if (si.goBack.equals(dirName) == false) {
                        continue;
                    }

                    if (si.stopLocationId.equals(stationId)) {
                        matchCount++;
                        break;
                    }
                }
            }
            // matchCount rises at most once per direction, so reaching 2 means the stop lies on
            // both the outbound and the return stop lists. Only then is each trip's direction
            // checked.
            boolean ambiguousService = matchCount >= 2;
            // Departures are cached per station for 30 seconds and shared by every route that
            // queries the same station. Only parsed responses are stored (see below), so a failed
            // download is retried on the next call.
            Date lastDownloadTime = (Date) lastDownloadTimes.get(stationId);
            if (BusEstimateDownloader.useCache) {
                if (lastDownloadTime != null) {
                    Date currentDate = new Date();
                    if (currentDate.getTime() - lastDownloadTime.getTime() < 30000) {
                        // Use cache
                        ReadBusInfoDB.log("Use Cache: " + stationId);
                        eventArray = (JSONArray) cachedResponses.get(stationId);
                        useBuffer = true;
                    }
                }
            }
            if (useBuffer == false) {
                if (verbose) {
                    System.out.println("[BUS] Downloading ...." + urlStr);
                }
                ReadBusInfoDB.log("Downloading..." + urlStr);
                URL obj = new URL(urlStr);
                HttpsURLConnection con = (HttpsURLConnection) obj.openConnection();
                con.setRequestMethod("GET");
                con.setRequestProperty("accept", "application/json");
                // Departure requests use the secondary key list. The camera and raw requests use
                // the primary list.
                con.setRequestProperty("Authorization", "apikey " + nextSecondaryApiKey());
                con.setRequestProperty("User-Agent", userAgent);
                con.setConnectTimeout(connectTimeout);
                con.setReadTimeout(readTimeout);

                int responseCode = con.getResponseCode();

                if (responseCode == 200) {
                    InputStream in = con.getInputStream();
                    Reader r = new InputStreamReader(in);
                    BufferedReader br = new BufferedReader(r);
                    StringBuilder sb = new StringBuilder();
                    String line;

                    while (true) {
                        line = br.readLine();
                        if (line == null) {
                            break;
                        }
                        sb.append(line);
                    }
                    br.close();
                    r.close();
                    in.close();
                    if (verbose) {
                        System.out.println(sb.toString());
                    }
                    ReadBusInfoDB.log(sb.toString());
                    try {
                        JSONObject jsonObj = new JSONObject(sb.toString());
                        eventArray = jsonObj.getJSONArray("stopEvents");
                    } catch (Exception ex) {
                        try {
                            // Fallback parse: removes every "lineType":"..." pair, with its
                            // leading comma if there is one, and parses again. If that also fails,
                            // eventArray stays null and the no-data record is written.
                            String t = sb.toString().replaceAll(",?\"lineType\":\".*?\"", "");
                            JSONObject jsonObj = new JSONObject(t);
                            eventArray = jsonObj.getJSONArray("stopEvents");
                            try {
                                if (verbose) {
                                    System.out.println(t);
                                }
                            } catch (Exception ex1) {

                            }
                        } catch (Exception ex1) {

                        }
                    }
                    // Both maps are written together, so a fresh timestamp always has a cached
                    // array to go with it.
                    if (eventArray != null) {
                        lastDownloadTimes.put(stationId, new Date());
                        cachedResponses.put(stationId, eventArray);
                    }
                } else {
                    if (verbose) {
                        System.out.println("No file to download. Server replied HTTP code: " + responseCode);
                    }
                }

                con.disconnect();
            }

            // Null estimates with -1 seconds mark "no data" for this key. A non-200 reply or an
            // unparsable body ends up here and still returns true.
            if (eventArray == null) {

                EstimateTimeInfo.insertSingaporeEstimateTime(key, subId, null, null, null, -1, null);

                return true;
            }

            boolean success = true;
            try {
                // If the route is unknown, routeNumber stays empty and only events with an empty
                // number can match.
                RouteInfo route = ReadBusInfoDB.getRouteInfo(key);
                String routeNumber = "";
                if (route != null) {
                    routeNumber = route.name;
                }
                boolean hasData = false;
                if (eventArray != null) {
                    int firstSeconds = -1;
                    String displayTime = "";
                    boolean noBuffer = true;
                    int c = 0;
                    StringBuilder s = new StringBuilder();

                    // c counts accepted events only, so at most three departures are shown.
                    for (int i = 0; i < eventArray.length(); i++) {
                        if (c >= 3) {
                            break;
                        }

                        JSONObject eventInfo = eventArray.getJSONObject(i);
                        JSONObject transport = eventInfo.getJSONObject("transportation");

                        if (transport.getString("number").equals(routeNumber) == false) {
                            continue;
                        }

                        String id = transport.getString("id");
                        if (verbose) {
                            System.out.println(service + " <-> " + id);
                        }
                        if (id.contains(service) == false) {
                            continue;
                        }

                        String realtimeTripId = "";
                        try {
                            JSONObject p = eventInfo.getJSONObject("properties");
                            realtimeTripId = p.getString("RealtimeTripId");
                        } catch (Exception ex) {

                        }
                        if (verbose) {
                            System.out.println("TripId: " + realtimeTripId);
                        }
                        String dirName = transport.getJSONObject("destination").getString("name");
                        boolean matchService = true;

                        // The stop is served in both directions, so the trip's direction must be checked
                        if (ambiguousService) {
                            // The direction lookup uses the trip id with '.' and '-' removed and
                            // compares it with the part after '_' in subId. If no direction is
                            // known, the destination name is compared with the route ends. If
                            // neither is available, the trip is kept.
                            String tripDirection = ReadBusInfoDB.getTransferDiscountRouteInfo(stripPunctuation(realtimeTripId));
                            if (tripDirection != null) {
                                if (tripDirection.equals(goBack) == false) {
                                    matchService = false;
                                }
                            } else if (dirName.isEmpty() == false) {
                                matchService = matchesDirection(route, subId, dirName);
                            }
                        }

                        if (matchService == false) {
                            continue;
                        }

                        if (noBuffer) {
                            EstimateTimeInfo.insertSingaporeEstimateTime(key, subId, null, null, null, -1, null);
                            noBuffer = false;
                        }
                        // Seconds sentinels: -3 means no usable estimated time. -98 means the
                        // planned time is shown instead. A parse failure inside secondsUntil
                        // returns 0, which is shown as "<1".
                        int seconds = -3;
                        String arriveTime = "";
                        try {
                            String departureEstimated = eventInfo.getString("departureTimeEstimated");
                            seconds = (int) secondsUntil(departureEstimated);
                            arriveTime = formatDepartureTime(departureEstimated);
                        } catch (Exception ex) {

                        }

                        try {
                            String departurePlanned = eventInfo.getString("departureTimePlanned");
                            // A past estimate (negative seconds) is also replaced by the planned
                            // time, so a shown minute count is never negative.
                            if (seconds < 0) {
                                arriveTime = formatDepartureTime(departurePlanned);
                                seconds = -98;
                            }
                        } catch (Exception ex) {

                        }

                        String etaInfo = "";

                        try {
                            // The trip id is appended only when it is non-empty and contains no
                            // '-'.
                            if (realtimeTripId.isEmpty() == false && realtimeTripId.contains("-") == false && realtimeTripId.contains("-") == false) {
                                etaInfo = ",Trip:" + realtimeTripId;
                            }
                        } catch (Exception ex) {

                        }

                        String bi = "";
                        String df = "";
                        if (c == 0) // The first entry
                        {
                            bi = "<big><big>";
                            df = "</big></big>";
                        }

                        String str = "";
                        if (seconds >= 0) {
                            String prefix = "";
                            if (c == 0) {
                                prefix = "To " + dirName + "<br>";
                            }
                            // Up to 60 s is shown as "<1". Otherwise minutes are rounded: 150 s
                            // gives 2.5, which rounds to 3, and 89 s gives 1.
                            if (seconds <= 60) {
                                str = prefix + "\u25CF <b><font color=\"#0000aa\">" + bi + "&lt;1" + df;
                            } else if (c == 0) {
                                str = prefix + "\u25CF <b><font color=\"#0000aa\">" + bi + Math.round(seconds / 60.0) + df;
                            } else {
                                // Later entries are labelled "next2" and "next3" and are not
                                // enlarged.
                                str = prefix + "\u25CF next" + (c + 1) + ": <b><font color=\"#0000aa\">" + (Math.round(seconds / 60.0));
                            }

                            str += " min</font></b>";
                            String arriveAt = "";
                            if (arriveTime.isEmpty() == false) {
                                str += " " + "(" + arriveAt + "Depart at: " + arriveTime + ")";
                            }
                        } else {
                            // With no planned time, the line stays empty apart from any trip
                            // suffix, but it is still appended and counted.
                            if (arriveTime.isEmpty() == false) {
                                String prefix = "";
                                if (c == 0) {
                                    prefix = "To " + dirName + "<br>";
                                }
                                if (c == 0) {
                                    str = prefix + "\u25CF <b><font color=\"#0000aa\">Planned depart at: " + bi + arriveTime + df;
                                } else {
                                    str = prefix + "\u25CF next" + (c + 1) + ": <b><font color=\"#0000aa\">Planned depart at: " + arriveTime;
                                }
                                str += "</font></b>";

                            }
                        }

                        String line = str + etaInfo;
                        // The summary seconds and time come from the first accepted event only.
                        if (c == 0) {
                            firstSeconds = seconds;
                            displayTime = arriveTime;
                        }
                        if (s.toString().isEmpty() == false) {
                            s.append("<br>");
                        }
                        s.append(line);
                        c++;
                    }

                    // This is written even when no event matched. In that case the text is empty,
                    // the times are empty and firstSeconds stays -1.
                    EstimateTimeInfo.insertSingaporeEstimateTime(key, subId, "", displayTime, displayTime, firstSeconds, s.toString());
                    hasData = true;

                }
                if (hasData == false) {

                    EstimateTimeInfo.insertSingaporeEstimateTime(key, subId, null, null, null, -1, null);

                }
            } catch (JSONException err) {
                success = false;
            }
            done = true;
            return success;

        } catch (Exception ex) {
        }

        return false;
    }

    /**
     * key must split into exactly three '&' parts. The first three characters of the station part
     * are dropped for the query, so "syd2263148" becomes "2263148".
     */
    public boolean fetchDepartures(String key, HashMap progressMap, Object lock) {
        this.progressMap = progressMap;
        this.lock = lock;
        String[] parts = key.split("&");
        if (parts.length != 3) {
            return false;
        }
        String routeId = parts[0];
        String stationId = parts[1].substring(3);

        String service = routeId.substring(0, 3);
        String subId = parts[2];

        try {
            RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(routeId);
            String company = routeInfo.getCompanyName();
            company = company.split("#")[0];
            // Only the company text before '#' is compared. "bus" (any case) and the codes 700,
            // 712 and 714 use the live departure feed. Other companies use the schedule parser.
            boolean gfrApi = company.toLowerCase().equals("bus")
                    || company.equals("700")
                    || company.equals("712")
                    || company.equals("714");

            // Other operators are served from the schedule parser
            if (gfrApi == false) {
                BusScheduleParser sp = new BusScheduleParser();
                sp.debug = this.verbose;
                boolean parseSchedule = sp.loadSchedules(routeId, progressMap, lock, 3);
                if (parseSchedule) {

                    return true;
                }

                return false;
            }
        } catch (Exception ex) {

        }

        String urlStr = "";
        urlStr = ApiEndpoints.schemePrefix(1) + "api.transport.nsw.gov.au/v1/tp/departure_mon" + BusDataPreparer4.getApiVersion() + "?outputFormat=rapidJSON&coordOutputFormat=EPSG%3A4326&mode=direct&type_dm=stop&name_dm=" + stationId + "&departureMonitorMacro=true&TfNSWDM=true&version=10.2.1.42";
        boolean r = downloadEstimates(key, service, urlStr, subId);

        // Progress is recorded only when both a map and a lock were supplied.
        if (this.progressMap != null && this.lock != null) {
            updateProgress(key);

        }

        return r;
    }
    // CAMERA RELATED

    public NearbyQueryInfo fetchNearbyCameras() {

        String urlStr = "";

        urlStr = ApiEndpoints.schemePrefix(1) + "api.transport.nsw.gov.au/v1/live/cameras";

        NearbyQueryInfo resultInfo = null;
        try {
            new JSONArray();

            if (BusEstimateDownloader.this.verbose) {
                System.out.println("[BUS] Downloading ...." + urlStr);
            }

            URL obj = new URL(urlStr);
            HttpURLConnection con = (HttpURLConnection) obj.openConnection();
            con.setRequestMethod("GET");
            con.setRequestProperty("accept", "application/json");
            con.setRequestProperty("Authorization", "apikey " + BusEstimateDownloader.nextPrimaryApiKey());
            con.setRequestProperty("User-Agent", userAgent);

            int responseCode = con.getResponseCode();

            if (responseCode == 200) {
                InputStream in = con.getInputStream();
                Reader r = new InputStreamReader(in);
                BufferedReader br = new BufferedReader(r);
                StringBuilder sb = new StringBuilder();
                String line;

                while (true) {
                    line = br.readLine();
                    if (line == null) {
                        break;
                    }
                    sb.append(line);
                }
                br.close();
                r.close();
                in.close();
                con.disconnect();
                if (BusEstimateDownloader.this.verbose) {
                    System.out.println(sb.toString());
                }
                resultInfo = parseCameras(sb.toString());

            }

        } catch (MalformedURLException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return resultInfo;
    }

    /**
     * GeoJSON coordinates are [longitude, latitude]. A single entry missing any field makes the
     * whole result null.
     */
    public NearbyQueryInfo parseCameras(String jsonStr) {
        ArrayList list = new ArrayList();

        try {
            JSONObject rootObj = new JSONObject(jsonStr);
            JSONArray idPairs = rootObj.getJSONArray("features");
            for (int i = 0; i < idPairs.length(); i++) {
                JSONObject idPair = idPairs.getJSONObject(i);

                String id = idPair.getString("id");
                double y = idPair.getJSONObject("geometry").getJSONArray("coordinates").getDouble(1);
                double x = idPair.getJSONObject("geometry").getJSONArray("coordinates").getDouble(0);
                id = "trafficcamera:" + id;
                String imgUrl = idPair.getJSONObject("properties").getString("href");
                String view = idPair.getJSONObject("properties").getString("view");

                String title = idPair.getJSONObject("properties").getString("title");

                NearbyInfo info = new NearbyInfo(y, x, title, imgUrl, id, 0.0, view);
                list.add(info);
            }
            NearbyQueryInfo resultInfo = null;
            resultInfo = new NearbyQueryInfo(null, list);
            return resultInfo;
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Returns an empty string on a non-200 reply or an I/O error.
     */
    public String fetchRawDepartures() {

        String urlStr = "";
        urlStr = ApiEndpoints.schemePrefix(1) + "api.transport.nsw.gov.au/v1/tp/departure_mon?outputFormat=rapidJSON&name_dm=2150107&type_dm=stop&mode=direct&coordOutputFormat=EPSG:4326&TfNSWDM=ue&departureMonitorMacro=true";

        String rawContent = "";

        try {
            new JSONArray();

            if (BusEstimateDownloader.this.verbose) {
                System.out.println("[BUS] Downloading ...." + urlStr);
            }

            URL obj = new URL(urlStr);
            HttpsURLConnection con = (HttpsURLConnection) obj.openConnection();
            con.setRequestMethod("GET");
            con.setRequestProperty("accept", "application/json");
            con.setRequestProperty("Authorization", "apikey " + BusEstimateDownloader.nextPrimaryApiKey());
            con.setRequestProperty("User-Agent", userAgent);

            int responseCode = con.getResponseCode();

            if (responseCode == 200) {
                InputStream in = con.getInputStream();
                Reader r = new InputStreamReader(in);
                BufferedReader br = new BufferedReader(r);
                StringBuilder sb = new StringBuilder();
                String line;
                while (true) {
                    line = br.readLine();
                    if (line == null) {
                        break;
                    }
                    sb.append(line);
                }
                br.close();
                r.close();
                in.close();
                con.disconnect();
                if (BusEstimateDownloader.this.verbose) {
                    System.out.println(sb.toString());
                }
                rawContent = sb.toString();

            }

        } catch (MalformedURLException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return rawContent;
    }

    /**
     * Writes one "region:title,href,latitude,longitude" line per camera. Commas are removed from
     * the title, region and view so the columns stay aligned. The href is written unchanged.
     * Nothing is written on a non-200 reply or a parse error.
     */
    public void exportCameras(String resultFile) {

        String urlStr = "";

        urlStr = ApiEndpoints.schemePrefix(1) + "api.transport.nsw.gov.au/v1/live/cameras";

        try {
            new JSONArray();

            if (BusEstimateDownloader.this.verbose) {
                System.out.println("[BUS] Downloading ...." + urlStr);
            }

            URL obj = new URL(urlStr);
            HttpsURLConnection con = (HttpsURLConnection) obj.openConnection();
            con.setRequestMethod("GET");
            con.setRequestProperty("accept", "application/json");
            con.setRequestProperty("Authorization", "apikey " + BusEstimateDownloader.nextPrimaryApiKey());
            con.setRequestProperty("User-Agent", userAgent);

            int responseCode = con.getResponseCode();

            if (responseCode == 200) {
                InputStream in = con.getInputStream();
                Reader r = new InputStreamReader(in);
                BufferedReader br = new BufferedReader(r);
                StringBuilder sb = new StringBuilder();
                String line;

                while (true) {
                    line = br.readLine();
                    if (line == null) {
                        break;
                    }
                    sb.append(line);
                }
                br.close();
                r.close();
                in.close();
                con.disconnect();
                if (BusEstimateDownloader.this.verbose) {
                    System.out.println(sb.toString());
                }
                try {
                    JSONObject rootObj = new JSONObject(sb.toString());
                    JSONArray idPairs = rootObj.getJSONArray("features");
                    String regionPlaces = "";
                    for (int i = 0; i < idPairs.length(); i++) {
                        JSONObject idPair = idPairs.getJSONObject(i);
                        JSONArray coordinates = idPair.getJSONObject("geometry").getJSONArray("coordinates");
                        double longitude = coordinates.getDouble(0);
                        double latitude = coordinates.getDouble(1);

                        JSONObject properties = idPair.getJSONObject("properties");
                        String title = properties.getString("title").replace(",", " ");
                        String region = properties.getString("region").replace(",", "");
                        String view = properties.getString("view").replace(",", "");

                        String imgUrl = properties.getString("href");
                        String place = region + ":" + title;
                        String s = place + "," + imgUrl + "," + latitude + "," + longitude;
                        if (regionPlaces.isEmpty() == false) {
                            regionPlaces += "\n";
                        }
                        regionPlaces += s;
                    }

                    FileUtil.writeFile(resultFile, regionPlaces);

                } catch (Exception ex) {
                    System.out.println("Sydney traffic image filed");
                }

            }

        } catch (MalformedURLException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Removes '.' and '-'. For example, "a.b-c" becomes "abc".
     */
    public String stripPunctuation(String input) {
        return input.replace(".", "").replace("-", "");
    }

    /**
     * Sets the value to 1 only for keys already in the map, so callers must register keys
     * beforehand.
     */
    public void updateProgress(String key) {
        synchronized (this.lock) {
            if (progressMap.get(key) != null) {
                progressMap.put(key, new Integer(1));

            }
        }
    }
}
