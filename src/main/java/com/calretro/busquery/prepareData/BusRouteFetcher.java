package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches route, stop and arrival data over HTTPS POST and parses the JSON or HTML replies.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class BusRouteFetcher {
    public static final String BYTE_ORDER_MARK = "\uFEFF";
    private static final String USER_AGENT = "Mozilla/5.0";

    public boolean succeeded = false;
    public boolean verbose = false;
    public String lastMessage = "";

    Object lock;
    HashMap requestCounts;

    // Returns the response body, or null when all nMaxTry attempts fail. With nMaxTry of zero or
    // less, no request is sent. A non-200 reply also counts as a failed attempt.
    private String postWithRetry(String urlStr, String param, int nMaxTry) {
        String outputStr = null;
        int nTry = nMaxTry;
        while (nTry > 0) {
            try {
                if (verbose) {
                    System.out.println("[BUS] Downloading ...." + urlStr);
                }
                URL url = new URL(urlStr);
                // Must run before openConnection, because a new connection takes the default
                // socket factory that is current when it is created.
                installDefaultSslContext();

                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

                conn.setRequestMethod("POST");
                conn.setRequestProperty("accept", "application/json");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("charset", "utf-8");
                byte[] postData = (param).getBytes(StandardCharsets.UTF_8);
                int postDataLength = postData.length;
                conn.setRequestProperty("Content-Length", "" + postDataLength);
                conn.setRequestProperty("User-Agent", USER_AGENT);

                conn.setDoOutput(true);
                conn.getOutputStream().write(postData);

                int responseCode = conn.getResponseCode();
                if (responseCode == 200) {
                    InputStream is = conn.getInputStream();
                    ByteArrayOutputStream os = new java.io.ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    while (true) {
                        int nr = is.read(buffer);
                        // A read result of 0 or less is treated as end of stream.
                        if (nr <= 0) break;
                        os.write(buffer, 0, nr);
                    }
                    byte[] bytes = os.toByteArray();
                    outputStr = new String(bytes, "UTF-8");

                    os.close();
                    is.close();
                } else {
                    if (verbose) {
                        System.out.println("No file to download. Server replied HTTP code: " + responseCode);
                    }
                }
                conn.disconnect();
            } catch (MalformedURLException u) {
                u.printStackTrace();
            } catch (IOException i) {
                i.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (outputStr != null) break;
            nTry--;
            if (verbose) {
                System.err.println("Retry downloading http, nTry=" + nTry);
            }
        }
        return outputStr;
    }

    public static void main(String args[]) {
        BusRouteFetcher br = new BusRouteFetcher();
        br.verbose = true;
        String url = br.findTimetableUrl();
        System.out.println(url);

        HashMap x = br.fetchDepartureTimes("htp1009|0|綠能線@0x133@1x134");
        System.out.println(x);

        ArrayList paths = new ArrayList();
        paths.add("citydb/bushsinchutechpark");
        ReadBusInfoDB.initialize(paths, "Zh_tw");
        System.out.println(ReadBusInfoDB.allRouteIdList);

        for (String routeId : (HashSet<String>) ReadBusInfoDB.allRouteIdList) {
            HashMap requestCounts = new HashMap();
            Object lock = new Object();
            boolean b = br.fetchRoute(routeId, requestCounts, lock);
            EstimateTimeInfo.printEstimateTime();
            if (!b) System.err.println("Error");
        }
    }

    // Returns whether the last direction was fetched successfully
    private boolean fetchArrivalTimes(String routeId, String routePrefix, String urlStr) {
        this.succeeded = false;
        boolean success = false;
        try {
            String[] items = routeId.split("@");
            for (int i = 1; i < items.length; i++) {
                String goBack = items[i].substring(0, 1);
                String runId = items[i].substring(2);
                if (verbose) {
                    System.out.println("[BUS] Downloading ...." + urlStr);
                }
                URL url = new URL(urlStr);
                installDefaultSslContext();
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("accept", "application/json");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("charset", "utf-8");
                String query = String.format("run_id=%s&lan=", runId);
                byte[] postData = (query).getBytes(StandardCharsets.UTF_8);
                int postDataLength = postData.length;
                conn.setRequestProperty("Content-Length", "" + postDataLength);
                conn.setRequestProperty("User-Agent", USER_AGENT);
                conn.setDoOutput(true);
                conn.getOutputStream().write(postData);

                // success is overwritten on every segment, so only the last direction decides the
                // result. An exception returns the value left by earlier segments.
                int responseCode = conn.getResponseCode();
                if (responseCode == 200) {
                    InputStream is = conn.getInputStream();
                    InputStreamReader isr = new InputStreamReader(is);
                    BufferedReader br = new BufferedReader(isr);
                    StringBuilder sb = new StringBuilder();
                    while (true) {
                        String line = br.readLine();
                        if (line == null) break;
                        sb.append(line);
                    }
                    br.close();
                    isr.close();
                    is.close();

                    if (verbose) {
                        System.out.println(sb.toString());
                    }
                    JSONObject obj = new JSONObject(sb.toString());
                    JSONArray arr = obj.getJSONArray("time");
                    for (int k = 0; k < arr.length(); k++) {
                        JSONObject each = arr.getJSONObject(k);
                        String stopId = each.get("stop_id").toString();
                        // For prefix "htp", stop 57 and direction 0, this gives "htp57_0".
                        String poleNumber = routePrefix + stopId + "_" + goBack;
                        String roughMessage = each.getString("time");
                        int nDepartTime = -1;
                        String timeString = null;
                        // Status texts map to codes: not yet departed is -1, no more runs is -3,
                        // arriving soon is 15 seconds, and "N分" is N*60. A number that cannot be
                        // parsed gives -1.
                        if (roughMessage.equals("尚未發車")) {
                            nDepartTime = -1;
                        } else if (roughMessage.equals("已無班次")) {
                            nDepartTime = -3;
                        } else if (roughMessage.equals("即將進站")) {
                            nDepartTime = 15; // 15 seconds;
                        } else if (roughMessage.contains("分")) {
                            int index = roughMessage.indexOf("分");
                            if (index > 0) {
                                String minutesStr = roughMessage.substring(0, index);
                                try {
                                    int minutes = Integer.parseInt(minutesStr);
                                    nDepartTime = 60 * minutes;
                                } catch (Exception e) {
                                    nDepartTime = -1;
                                }
                            } else nDepartTime = -1;
                        } else {
                            // Any other text is passed through unchanged as timeString, with code
                            // -98.
                            timeString = roughMessage;
                            nDepartTime = -98;
                        }

                        EstimateTimeInfo.insertSingaporeEstimateTime(routeId, poleNumber, null, timeString, timeString, nDepartTime, null);
                    }
                    success = true;
                } else {
                    if (verbose) {
                        System.out.println("No file to download. Server replied HTTP code: " + responseCode + " ");
                    }
                    success = false;
                }
                conn.disconnect();
            }
            // Set only when every segment finished without an exception, whatever HTTP codes came
            // back.
            this.succeeded = true;
            return success;
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return success;
        } catch (IOException i) {
            i.printStackTrace();
            return success;
        } catch (JSONException j) {
            j.printStackTrace();
            return success;
        }
    }

    private String baseUrl() {
        String url1 = "trafficxx*sipaxx*govxx*tw";
        return(expandUrlTemplate(url1));
    }

    private String expandUrlTemplate(String url1)
    {
        String url0 = "https";
        String url = url0 + "://" + url1;
        url = url.replace("xx*", ".");
        url = url.replace("yy*", "/");
        url = url.replace("aa+", ".");
        url = url.replace("bb-", ".");
        url = url.replace("zz*", "/");
        return url;
    }

    // Replaces the JVM-wide default HTTPS socket factory on every call. Null managers make the TLS
    // context use the platform's default key and trust managers.
    private static void installDefaultSslContext() {
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private JSONObject parseRoutePage(String doc) {
        JSONObject result = new JSONObject();
        try {
            // Newlines are removed first because "." in these patterns does not match line breaks.
            doc = doc.replace("\n", "");

            // RunIdGo
            Pattern ptn = Pattern.compile("<a.*?RunIdGo\">(.*?)</a>");
            Matcher m = ptn.matcher(doc);
            if (m.find()) {
                String dir0 = m.group(1);
                result.put("dir0", dir0);
            }

            // RunIdBack
            ptn = Pattern.compile("<a.*?RunIdBack\">(.*?)</a>");
            m = ptn.matcher(doc);
            if (m.find()) {
                String dir1 = m.group(1);
                result.put("dir1", dir1);
            }

            // TimeGo
            ptn = Pattern.compile("<label id=\"TimeGo\">(.*?)</label>");
            m = ptn.matcher(doc);
            if (m.find()) {
                String d0 = m.group(1);
                result.put("d0", d0);
            }

            // TimeBack
            ptn = Pattern.compile("<label id=\"TimeBack\">(.*?)</label>");
            m = ptn.matcher(doc);
            if (m.find()) {
                String d1 = m.group(1);
                result.put("d1", d1);
            }

            // runIdGo
            ptn = Pattern.compile("<div.*?runIdGo.*?\">(.*?)</div>");
            m = ptn.matcher(doc);
            if (m.find()) {
                String stopLink0 = m.group(1);
                result.put("stoplink0", stopLink0);
            }

            // runIdBack
            ptn = Pattern.compile("<div.*?runIdBack.*?\">(.*?)</div>");
            m = ptn.matcher(doc);
            if (m.find()) {
                String stopLink1 = m.group(1);
                result.put("stoplink1", stopLink1);
            }
        } catch (Exception e) {
        }
        return result;
    }

    // Maps each option value to its label. A duplicate value keeps the last label. The select id
    // must appear past position 0.
    private HashMap parseRouteOptions(String doc) {
        HashMap result = new HashMap();

        try {
            // 抓出選單內容
            int nIdx = doc.indexOf("id=\"DDLRouteByType\"");
            if (nIdx > 0) {
                int nIdx2 = doc.indexOf("</select>", nIdx);
                if (nIdx2 > 0) {
                    String str = doc.substring(nIdx, nIdx2);
                    Pattern ptn = Pattern.compile("<option value=\"(.*?)\">(.*?)<\\/option>");
                    Matcher m = ptn.matcher(str);
                    while (m.find()) {
                        String optionValue = m.group(1);
                        String optionName = m.group(2);
                        result.put(optionValue, optionName);
                    }
                }
            }
        } catch (Exception e) {
        }
        if (verbose) {
            System.out.println(result);
        }
        return result;
    }


    // Returns null when either download fails or no timetable link is found.
    public String findTimetableUrl() {
        String url = null;
        try {
            String baseUrl = baseUrl();
            String url1 = baseUrl + "/PAGE/RouteQuery/";
            String param = "";
            int nTry = 1;
            String routeOptionsDoc = postWithRetry(url1, param, nTry);
            if (routeOptionsDoc == null) return null;

            HashMap routeOptions = parseRouteOptions(routeOptionsDoc);

            // only the first route option is queried
            Iterator itr = routeOptions.keySet().iterator();
            if (itr.hasNext()) {
                String routeId = (String) itr.next();

                String routeSpec = "routetype=巡巴&route=" + routeId + "&lan=zh-TW";
                String url2 = baseUrl + "/PAGE/RouteQuery/QueryByRoute/";
                String routePage = postWithRetry(url2, routeSpec, nTry);
                if (routePage == null) return null;

                Pattern ptn = Pattern.compile("<a href=\"(.*?)\" target=\"_blank\">時刻表下載</a>");
                Matcher m = ptn.matcher(routePage);
                if (m.find()) {
                    url = m.group(1);
                }
            }
        } catch (Exception e) {
        }

        return url;
    }

    // Sets the count to 1 only for a routeId already in the map; unknown ids are not added. The
    // lock must be non-null.
    public void markRequestDone(String routeId) {
        synchronized (lock) {
            Integer i = (Integer) requestCounts.get(routeId);
            if (i != null) requestCounts.put(routeId, 1);
        }
    }

    public boolean fetchRoute(String routeId, HashMap requestCounts, Object lock)
    {
        // Each call replaces the fields that markRequestDone reads.
        this.requestCounts = requestCounts;
        this.lock = lock;

        // last 7 digits of the current time are sent as hash parameter
        Date d2 = new Date();
        String ts2 = d2.getTime() + "";
        int nLen = ts2.length();
        if (nLen > 7) ts2 = ts2.substring(nLen - 7, nLen);
        String epoch14 = ts2.substring(0, 7);

        // The first three characters of the routeId form the prefix of each pole number.
        String routePrefix = routeId.substring(0, 3);
        String url0 = expandUrlTemplate("trafficxx*sipaxx*govxx*twyy*PAGEyy*Mapyy*runyy*getTimeData?hash=");
        String url1 = url0 + epoch14;
        boolean success = fetchArrivalTimes(routeId, routePrefix, url1);
        if (requestCounts != null && lock != null) markRequestDone(routeId);
        return success;
    }


    // Fills the three caller-supplied objects under "result". Returns false only when the option
    // list cannot be downloaded. Per-route failures are skipped.
    public boolean fetchAllRoutes(String cityId, JSONObject jStopLocations, JSONObject jStations, JSONObject jRoutes) {
        this.verbose = true;
        String baseUrl = baseUrl();

        String url1 = baseUrl + "/PAGE/RouteQuery/";
        String param = "";
        int nTry = 1; // 最多嘗試n次
        String routeOptionsDoc = postWithRetry(url1, param, nTry);
        if (routeOptionsDoc == null) return false;

        HashMap routeOptions = parseRouteOptions(routeOptionsDoc);

        JSONArray arrStaions = new JSONArray();
        JSONArray arrRoutes = new JSONArray();
        JSONArray arrStopLocations = new JSONArray();

        HashSet hsStopLocations = new HashSet();

        Iterator itr = routeOptions.keySet().iterator();
        while (itr.hasNext()) {
            String routeId = (String) itr.next();
            // Option value "0" is skipped.
            if (routeId.equals("0")) continue;
            String routeName = (String) routeOptions.get(routeId);

            String routeSpec = "routetype=巡巴&route=" + routeId + "&lan=zh-TW";
            String url2 = baseUrl + "/PAGE/RouteQuery/QueryByRoute/";
            String routePage = postWithRetry(url2, routeSpec, nTry);
            if (routePage == null) continue;

            JSONObject infoObj = parseRoutePage(routePage);

            if (verbose) System.out.println(infoObj);
            // append "@<dir>x<stopLink>" for each available direction
            int n=0;
            String[] ds = {"0","1"};
            for (int i = 0; i < 2; i++) {
                try {
                    String dir = ds[i];
                    String stopLink = infoObj.getString("stoplink" + dir);
                    // routeId grows to e.g. "1009@0x133@1x134". The extended id is what gets
                    // stored and passed to appendStops.
                    routeId = routeId + "@" + dir + "x" + stopLink;
                    n++;
                }
                catch (Exception e) {
                }
            }

            String from,to;
            from=to="";
            for (int i = 0; i < 2; i++) {
                String dir = ds[i];
                try {
                    String stopLink = infoObj.getString("stoplink" + dir);
                }
                catch (Exception e) {
                    continue;
                }
                try {
                    String directionStr = infoObj.getString("dir" + dir);
                    System.out.println(directionStr);
                    try {
                        // Direction labels split on "─", or on "→" if that does not give two
                        // parts.
                        String[] s = directionStr.split("─");
                        if (s.length!=2)
                            s = directionStr.split("→");
                        // With one direction, both ends come from its label. With two, direction
                        // 0's last part is the destination and direction 1's last part is the
                        // departure.
                        if (n==1) {
                            from=s[0];
                            to=s[s.length-1];
                        }
                        else {
                            if (dir.equals("0"))
                                to=s[s.length-1];
                            else
                                from=s[s.length-1];
                        }
                    } catch (Exception e) {
                        continue;
                    }
                } catch (Exception e) {
                    continue;
                }
            }

            System.out.println(routeName + " " + from + " " + to);

            JSONObject p = new JSONObject();
            p.put("routeId", routeId);
            p.put("name", routeName);
            p.put("departure", from);
            p.put("destination", to);

            // The English fields repeat the Chinese values.
            p.put("english", routeName);
            p.put("departureen", from);
            p.put("destinationen", to);
            arrRoutes.put(p);

            int nSeqNo = 0;
            for (int i = 0; i < 2; i++) {
                String dir = ds[i];
                try {
                    String stopLink = infoObj.getString("stoplink" + dir);

                    Date d2 = new Date();
                    String ts2 = d2.getTime() + "";
                    int nLen = ts2.length();
                    if (nLen > 7) ts2 = ts2.substring(nLen - 7, nLen);
                    String epoch14 = ts2.substring(0, 7);

                    String url3 = baseUrl + "/PAGE/Map/run/getRoadLine?hash=" + epoch14;
                    String param3 = String.format("run_id=%s&lan=", stopLink);
                    System.out.println(param3);
                    String r3 = postWithRetry(url3, param3, 1);

                    if (verbose) {
                        System.out.println(r3);
                    }
                    int nAdded = appendStops(routeId, r3, dir, nSeqNo, arrStaions, arrStopLocations, hsStopLocations);
                    // This offsets direction 1 indexes by direction 0's highest index: stops 0..12
                    // give 12, so the next direction's idx 0 becomes seqNo 12. A direction with no
                    // stops adds -1.
                    nSeqNo += nAdded;

                } catch (Exception e) {
                }
            }
        } // for route Ids

        jStopLocations.put("result", arrStopLocations);
        jStations.put("result", arrStaions);
        jRoutes.put("result", arrRoutes);
        System.out.println(arrRoutes);
        return true;
    }


    // Returns a map from direction "0"/"1" to "HH:MM" strings. Returns null when the page download
    // fails, and a partial or empty map on other errors.
    public HashMap fetchDepartureTimes(String routeId) {
        HashMap result = new HashMap();
        try {
            // Drops the three-character prefix and keeps the text before the first "@".
            // "htp1009|0|綠能線@0x133" gives "1009|0|綠能線".
            String[] items = routeId.substring(3).split("@");
            routeId = items[0];

            String baseUrl = baseUrl();
            int nTry = 1;
            String routeSpec = "routetype=巡巴&route=" + routeId + "&lan=zh-TW";
            String url2 = baseUrl + "/PAGE/RouteQuery/QueryByRoute/";
            String routePage = postWithRetry(url2, routeSpec, nTry);
            if (routePage == null) return null;

            JSONObject infoObj = parseRoutePage(routePage);
            if (verbose) System.out.println(infoObj);

            String[] ds = {"0","1"};
            for (int i = 0; i < 2; i++) {
                String dir = ds[i];
                String departTimeStr = null;
                try {
                    departTimeStr = infoObj.getString("d" + dir); // "d0": "0530;0630;0720;0815;0920;1010;1115;1205;1305;1410;1510;1605;1720;1820;1915;2010;2110"
                } catch (Exception e) {
                }
                if (departTimeStr != null) {
                    String[] times = departTimeStr.split(";");
                    ArrayList arr = new ArrayList();
                    for (int j = 0; j < times.length; j++) {
                        String tm = times[j].trim();
                        // "0530" becomes "05:30". Entries shorter than four characters are
                        // dropped.
                        if (tm.length() >= 4)
                            arr.add(tm.substring(0, 2) + ":" + tm.substring(2, 4));
                    }
                    result.put(dir, arr);
                }
            }
        } catch (Exception e) {
        }
        return result;

    }


    // Returns the highest stop index found, or -1
    private int appendStops(String routeId, String stops, String direction, int nSeqNo, JSONArray arrStations, JSONArray arrStopLocations, HashSet hsStopLocations) {
        int nMaxSeqNo = -1;
        try {
            JSONArray result = new JSONArray(stops);
            for (int i = 0; i < result.length(); i++) {
                JSONObject item = result.getJSONObject(i);
                String id = item.get("stop_id").toString();
                double lat = item.getDouble("lat");
                double lon = item.getDouble("lon");
                String name = item.getString("name");
                int nIdx = item.getInt("idx");
                JSONObject p = new JSONObject();
                p.put("goBack", direction);
                p.put("seqNo", nIdx + nSeqNo);

                p.put("routeId", routeId);
                p.put("stationNameZh", name);
                // The station id joins the stop id and the direction, e.g. "57_1". The stop
                // location id stays "57".
                p.put("stationId", id + "_" + direction);
                p.put("longitude", lon);
                p.put("latitude", lat);
                p.put("stopLocationId", id);
                p.put("stationEn", name);
                arrStations.put(p);

                if (nIdx>nMaxSeqNo)
                	nMaxSeqNo=nIdx;

                // Stop locations are deduplicated by id across all routes through the shared set.
                if (!hsStopLocations.contains(id)) {
                    JSONObject p2 = new JSONObject();
                    p2.put("id", id);
                    p2.put("lon", lon);
                    p2.put("lat", lat);
                    p2.put("name", name);
                    p2.put("english", name);
                    arrStopLocations.put(p2);
                    hsStopLocations.add(id);
                }
            }
        } catch (Exception e) {
        }
        return nMaxSeqNo;
    }
}
