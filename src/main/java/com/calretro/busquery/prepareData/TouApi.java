package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TouApi {
    public boolean fetched = false;
    public boolean debug = false;
    public static final String BYTE_ORDER_MARK = "\uFEFF";
    String sourceTag = "sin";
    HashMap stopCache = new HashMap();
    HashMap routeCache = new HashMap();
    HashMap timeCache = new HashMap();
    HashMap pendingRequests = new HashMap();
    HashMap requestCounts;
    Object lock;
    public String statusMessage = "";
    public static boolean useRoundRobin = false;
    public static int roundRobinIndex = 0;
    public static int maxEntries = 500;
    public static String[] apiKeys = {
            "YOUR_TISSEO_API_KEY",
    };
    /**
     * Static, so every TouApi instance shares it. Entries are keyed "routeId&stopId" and are only
     * ever added or overwritten, never removed.
     */
    static HashMap lastFetchTimes = new HashMap();
    static HashMap cachedDepartures = new HashMap();
    private static final String USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/69.0.3497.100 Safari/537.36";
    static boolean useCache = true;

    /**
     * apiKeys must hold at least one entry, or indexing throws. Math.random() is below 1, so the
     * random pick lies in 0..length-1. With round robin, three keys come out in the order
     * 0,1,2,0,... The method is synchronized because roundRobinIndex is shared static state.
     */
    public static synchronized String nextApiKey() {
        String list[] = apiKeys;
        double a = list.length;
        int random = (int) (a * Math.random());
        if (random >= a) random = 0;
        if (useRoundRobin) {
            random = roundRobinIndex;
            roundRobinIndex++;
            if (roundRobinIndex == a) roundRobinIndex = 0;
        }
        return list[random];
    }

    /**
     * Example: an offset of -3:30 gives hours -3, minutes 30 and the text "(GMT-3:30) id". An
     * offset of +5:30 gives "(GMT+5:30) id".
     */
    private static String formatZone(TimeZone tz) {
        long hours = TimeUnit.MILLISECONDS.toHours(tz.getRawOffset());
        long minutes = Math.abs(TimeUnit.MILLISECONDS.toMinutes(tz.getRawOffset()) -
                TimeUnit.HOURS.toMinutes(hours));
        minutes = Math.abs(minutes);

        String result = "";
        if (hours > 0) {
            result = String.format("(GMT+%d:%02d) %s", hours, minutes, tz.getID());
        } else {
            result = String.format("(GMT%d:%02d) %s", hours, minutes, tz.getID());
        }

        return (result);

    }

    /**
     * Replaces the whole key list with the comma-separated parts, without trimming, so "a, b"
     * yields " b". A null argument throws, the exception is swallowed, and the old keys stay.
     */
    public static void setApiKeys(String keys) {
        try {
            String[] t = keys.split(",");
            if (t.length > 0) {
                apiKeys = new String[t.length];
                for (int i = 0; i < t.length; i++) apiKeys[i] = t[i];
            }
        } catch (Exception e) {
        }

    }

    public static void main(String[] args) {

        double s = secondsUntil("2019-06-26 03:00");
        System.out.println(s / 60);
        TouApi pws = new TouApi();
        ReadBusInfoDB.initialize("citydb/bustoulouse", "en");
        printRouteStops();
        pws.queryRoute("tou11821949021891621&tou3377699720882922&tou3377699720882922_0", new HashMap(), new Object());
        EstimateTimeInfo.printEstimateTime();
    }

    /**
     * Reads the text as Europe/Paris local time. Any text after "HH:mm", such as seconds, is
     * ignored. The result is negative for past times. An unparseable input returns 0, the same as
     * "now".
     */
    public static long secondsUntil(String dt) {
        long seconds = 0;
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("Europe/Paris"));
            Date d1 = simpleDateFormat.parse(dt);
            Date d2 = (new Date());
            long milliseconds1 = d1.getTime();
            long milliseconds2 = d2.getTime();
            long diff = milliseconds1 - milliseconds2;
            seconds = diff / 1000;
        } catch (Exception e) {
        }
        return seconds;
    }

    public static void debugTimeZones() {
        String dt = "2019-06-23T21:05:00Z";
        try {
            // The 'Z' is matched as literal text, so the time is read in the JVM's default zone.
            // The Calendar reads below discard their results.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            Date d1 = simpleDateFormat.parse(dt);
            d1.setTime(d1.getTime() + 10 * 3600 * 1000);
            d1.getMonth();
            d1.getDate();
            System.out.println(d1.toString());
            Calendar d2 = Calendar.getInstance();
            d2.setTimeZone(TimeZone.getTimeZone("Australia/Sydney"));
            d2.get(Calendar.DATE);
            d2.get(Calendar.MONTH);
            d2.get(Calendar.HOUR_OF_DAY);
        } catch (Exception e) {
        }
    }

    /**
     * Takes characters 11-15 of the date-time text. For example, "2019-06-26 03:00:00" gives
     * "03:00". A null or shorter input gives "".
     */
    public static String extractTime(String dt) {
        String d = "";
        try {
            d = dt.substring(11, 16);

        } catch (Exception e) {
        }
        return d;
    }

    public static void printRouteStops() {
        TouApi pws = new TouApi();
        String routeId = "tou11821949021891621";
        RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(routeId);
        ArrayList routeStops = ReadStopInfo.getStopInfoByRouteId(routeId);
        StringBuilder stops = new StringBuilder();
        StopInfo stopInfo;
        for (int i = 0; i < routeStops.size(); i++) {
            stopInfo = (StopInfo) routeStops.get(i);
            String stopId = stopInfo.stopId;
            String stopLocation = stopInfo.stopLocationId;
            if (!stops.toString().isEmpty()) stops.append(",");
            // Drops the three-character prefix. For example, "tou123" becomes "123".
            stops.append(stopLocation.substring(3));
        }
        String agency = routeInfo.routeId.substring(3);
        String lineId = agency;
        String vf = ApiEndpoints.schemePrefix(1) + "api.tisseo.fr/v1/stops_schedules" + ".json?stopPointId=" + stops.toString() + "&lineId=" + lineId + "&key=" + nextApiKey();
        EstimateTimeInfo.printEstimateTime();

    }

    public static void printAllTimeZones() {
        String[] ids = TimeZone.getAvailableIDs();
        for (String id : ids) {
            System.out.println(formatZone(TimeZone.getTimeZone(id)));
        }

        System.out.println("\nTotal TimeZone ID " + ids.length);
    }

    /**
     * Returns true whenever comparing fails, such as a stopId without "_" or a null name, so such
     * departures are kept. When a equals b, the suffix is expected to be "1".
     */
    public boolean matchesDirection(RouteInfo routeInfo, String stopId, String destination) {
        boolean matches = true;
        try {
            HashMap arrivalWordCount = Util.stringCount(routeInfo.destination.toLowerCase());
            HashMap departureWordCount = Util.stringCount(routeInfo.departure.toLowerCase());
            HashMap actualDestWordCount = Util.stringCount(destination.toLowerCase());
            double a = Util.stringSimilarity(arrivalWordCount, actualDestWordCount);
            double b = Util.stringSimilarity(departureWordCount, actualDestWordCount);
            // The suffix after "_" is the expected direction: "0" when the destination is closer to the route's arrival
            if (!stopId.split("_")[1].equals(a > b ? "0" : "1")) return false;
        } catch (Exception e) {
        }
        return matches;
    }

    /**
     * routeIdStopId must hold "routeId&stopLocationId&stopRetain". Fewer parts throw and the
     * method returns false. The routeName argument is replaced by the route's stored name.
     */
    public boolean fetchDepartures(String routeIdStopId, String agency, String url, String routeName) {
        fetched = false;
        JSONArray departures = null;
        boolean ok = false;

        try {
            ReadBusInfoDB.log("Download RouteIdStopId: " + routeIdStopId);
            String[] t = routeIdStopId.split("&");
            String routeId = t[0];

            String stopId = t[1];
            String stopRetain = t[2];
            ArrayList stops = ReadStopInfo.getStopInfoByRouteId(routeId);
            boolean bidirectional = false;

            // The stop counts as bidirectional only when this location id appears under goBack "0"
            // and under "1". Only then are departures filtered by destination.
            String[] tests = {"0", "1"};
            int stopDirectionCount = 0;
            for (int p = 0; p < tests.length; p++) {
                String dir = tests[p];
                for (int k = 0; k < stops.size(); k++) {
                    StopInfo si = (StopInfo) stops.get(k);
                    if (si.goBack.equals(dir) && si.stopLocationId.equals(stopId)) {
                        stopDirectionCount++;
                        break;
                    }
                }
            }
            if (stopDirectionCount >= 2) bidirectional = true;


            boolean useExistingDownload = false;

            String cacheKey = routeId + "&" + stopId;
            Date tDownloadedAt = (Date) lastFetchTimes.get(cacheKey);
            if (useCache && tDownloadedAt != null) {
                Date now = new Date();
                // diffSeconds holds milliseconds, so the cache window is 30 000 ms. A result
                // younger than that is reused without a request.
                long diffSeconds = (now.getTime() - tDownloadedAt.getTime());
                if (diffSeconds < 30 * 1000) {
                    ReadBusInfoDB.log("Use Cache: " + stopId);
                    departures = (JSONArray) cachedDepartures.get(cacheKey);
                    useExistingDownload = true;
                }
            }

            if (useExistingDownload == false) {
                // Masks the key in logs. For example, "key=abc&x" is logged as "key=***&x".
                String loggedUrl = url.replaceAll("key=[^&]*", "key=***");
                if (debug) System.out.println("[BUS] Downloading ...." + loggedUrl);
                ReadBusInfoDB.log("Downloading..." + loggedUrl);

                URL obj = new URL(url);
                // The cast requires an https URL. An http URL throws here, and the outer catch
                // returns false.
                HttpsURLConnection conn = (HttpsURLConnection) obj.openConnection();

                conn.setRequestMethod("GET");

                conn.setRequestProperty("accept", "application/json");
                conn.setRequestProperty("User-Agent", USER_AGENT);

                int responseCode = conn.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream responseStream = conn.getInputStream();
                    InputStreamReader isr = new InputStreamReader(responseStream);
                    BufferedReader reader = new BufferedReader(isr);
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                    reader.close();
                    isr.close();
                    responseStream.close();

                    if (debug) System.out.println(sb.toString());
                    ReadBusInfoDB.log(sb.toString());
                    try {
                        JSONObject jsonRoot = new JSONObject(sb.toString());
                        JSONObject d = jsonRoot.getJSONObject("departures");
                        JSONArray stopPlaces = d.getJSONArray("departure");
                        departures = stopPlaces;
                    } catch (Exception e) {
                    }

                    // Only parsed results are cached. A failed or unparsable response is retried
                    // on the next call.
                    if (departures != null) {
                        lastFetchTimes.put(cacheKey, new Date());
                        cachedDepartures.put(cacheKey, departures);
                    }

                } else {
                    if (debug) System.out.println("No file to download. Server replied HTTP code: " + responseCode);
                }
                conn.disconnect();
            }

            // This return leaves fetched false.
            if (departures == null) return (false);

            RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(routeId);

            ok = true;
            routeName = (routeInfo != null) ? routeInfo.name : "";
            StringBuilder etaTable = new StringBuilder();
            String firstDepartureTime = "";
            int firstMillis = -1;
            // At most three departures are shown. schedulePos counts only those that pass the line
            // and direction filters.
            int scheduleMax = 3;
            int schedulePos = 1;
            if (departures != null) {
                int length = departures.length();
                for (int i = 0; i < length; i++) {
                    if (schedulePos > scheduleMax) break;
                    JSONObject departure = departures.getJSONObject(i);
                    JSONObject line = departure.getJSONObject("line");
                    String lineName = line.getString("shortName");
                    // Departures of other lines at the same stop are skipped by comparing
                    // shortName with the route's name.
                    if (!lineName.equals(routeName)) continue;
                    if (debug) System.out.println(departure);
                    String destination = departure.getJSONArray("destination").getJSONObject(0).getString("name");
                    if (bidirectional) {
                        if (!destination.isEmpty()) {
                            if (!matchesDirection(routeInfo, stopRetain, destination)) {
                                continue;
                            }
                        }
                    }
                    String realTime = departure.getString("realTime").toLowerCase();
                    // Any realTime text containing "no" marks a scheduled departure rather than a
                    // tracked one.
                    boolean bRealTime = !realTime.contains("no");

                    if (schedulePos == 1) {
                        EstimateTimeInfo.insertSingaporeEstimateTime(routeId, stopRetain, null, null, null, -1, null);
                    }

                    // millis holds seconds from secondsUntil. It stays -3 when dateTime is
                    // missing, and then no row text is built.
                    int millis = -3;
                    String tDepartureTime = "";
                    try {

                        String actualDepartureTime = departure.getString("dateTime");
                        // An unparseable dateTime yields 0 here, which is shown as "<1 min".
                        millis = (int) secondsUntil(actualDepartureTime);
                        // -98 marks a departure that is not real-time or already passed
                        if (!bRealTime || millis < 0) {
                            millis = -98;
                        }

                        tDepartureTime = extractTime(actualDepartureTime);

                    } catch (Exception e) {
                    }
                    String sPrefix = "";
                    String sTitleDestination = "";
                    if (schedulePos == 1) {
                        sTitleDestination = "To " + destination + "<br>";
                    }
                    String sNext = "";
                    String sETA = "";
                    if (millis >= 0) {
                        // Up to 60 s shows "<1 min". Beyond that, minutes are rounded half up, so
                        // 150 s gives 2.5, shown as "3 min".
                        if (millis <= 60) {
                            sETA = sPrefix + sNext + "\u25CF <b><font color=\"#0000aa\">&lt;1 min</font></b>";
                        } else {
                            double fMinutes = millis / 60.0;
                            if (schedulePos == 1) {
                                sETA = sPrefix + sNext + "\u25CF <b><font color=\"#0000aa\">" + Math.round(fMinutes) + " min</font></b>";
                            } else {
                                sETA = sPrefix + "\u25CF next" + schedulePos + ": " + "<b><font color=\"#0000aa\">" + Math.round(fMinutes) + " min</font></b>";
                            }
                        }
                        if (!tDepartureTime.isEmpty()) {
                            String sAt = tDepartureTime;
                            sETA += " (" + sNext + "Depart at: " + sAt + ")";
                        }
                    } else {
                        // For a past or non-real-time departure, only the planned clock time is
                        // shown. Without one, the row text is empty.
                        if (!tDepartureTime.isEmpty()) {
                            if (schedulePos == 1) {
                                sETA = sPrefix + sNext + "\u25CF <b><font color=\"#0000aa\">Planned depart at: " + tDepartureTime + "</font></b>";
                            } else {
                                sETA = sPrefix + "\u25CF next" + schedulePos + ": " + "<b><font color=\"#0000aa\">Planned depart at: " + tDepartureTime + "</font></b>";
                            }
                        }
                    }

                    String etaRow = sETA.isEmpty() ? "" : sTitleDestination + sETA;
                    if (schedulePos == 1) {
                        // The first accepted departure also supplies the separate time and seconds
                        // fields stored at the end.
                        firstDepartureTime = tDepartureTime;
                        firstMillis = millis;
                    }
                    if (!etaTable.toString().isEmpty()) etaTable.append("<br>");
                    etaTable.append(etaRow);
                    schedulePos++;
                }
                // Runs even when no departure matched. In that case the stored time is "", the
                // seconds are -1 and the table is empty.
                EstimateTimeInfo.insertSingaporeEstimateTime(routeId, stopRetain, "", firstDepartureTime, firstDepartureTime, firstMillis, etaTable.toString());
            }
        } catch (IOException e) {
            ok = false;
        } catch (JSONException je) {
            fetched = true;
            return false;
        } catch (Exception e) {
            ok = false;
        }
        fetched = ok;
        return ok;
    }

    /**
     * busRoute must split on "&" into exactly three parts. The second part loses its first three
     * characters to form stopPointId. Only companies "bus", "700", "712" and "714" (the part
     * before "#") use the Tisseo request. All others go to BusScheduleParser. An exception during
     * this check is logged and the Tisseo request is used.
     */
    public boolean queryRoute(String busRoute, HashMap requestCounts, Object lock) {
        this.requestCounts = requestCounts;
        this.lock = lock;
        boolean bOk = true;
        String params[] = busRoute.split("&");
        if (params.length != 3) return (false);
        String routeId = params[0];
        String stopId = params[1].substring(3);
        String stopRetain = params[2];
        String agency = routeId.substring(0, 3);
        RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(routeId);
        if (routeInfo == null) return (false);
        try {
            String company = routeInfo.getCompanyName();
            String[] t = company.split("#");
            company = t[0];
            if (!company.toLowerCase().equals("bus") &&
                    !company.equals("700") &&
                    !company.equals("712") &&
                    !company.equals("714")
            ) {
                BusScheduleParser gftsDownloader = new BusScheduleParser();
                gftsDownloader.debug = debug;
                if (gftsDownloader.loadSchedules(routeId, requestCounts, lock, 3) == false) {
                    return false;
                } else {
                    return true;
                }
            }

        } catch (Exception e) {
            ReadBusInfoDB.log("Route query error: " + e);
        }
        String lineId = routeInfo.routeId.substring(3);
        String scheduleLine = ApiEndpoints.schemePrefix(1) + "api.tisseo.fr/v1/stops_schedules" + BusDataPreparer4.getApiVersion() + ".json?stopPointId=" + stopId + "&lineId=" + lineId + "&key=" + nextApiKey();
        // stopRetain is passed in the routeName slot, and fetchDepartures overwrites that value.
        bOk = fetchDepartures(busRoute, agency, scheduleLine, stopRetain);
        // Counting needs both the map and the lock, because updateRequestCount synchronizes on the
        // lock.
        if (this.requestCounts != null && this.lock != null) {

            updateRequestCount(busRoute);
        }
        return (bOk);
    }

    /**
     * Only resets an existing entry to 1. A busRoute absent from the map stays absent.
     */
    public void updateRequestCount(String busRoute) {
        synchronized (lock) {
            Integer i = (Integer) requestCounts.get(busRoute);
            if (i == null) return;
            requestCounts.put(busRoute, 1);
        }

    }

}
