package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.ApiConfig;
import com.calretro.busquery.util.ArchiveHelper;
import com.calretro.busquery.util.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static client for the bus data servers: URLs are built on ApiEndpoints.currentHost(), carry the
 * daily token and are downloaded as text, bytes or files. All state sits in static fields shared
 * by every caller.
 */
public class BusDataClient {
    public static final String byteOrderMark = "\ufeff";
    public static boolean debugEnabled;
    public static boolean backgroundEnabled = true;
    public static boolean testDbMode;
    public static boolean enabled = true;
    /**
     * Set once installDefaultSslContext succeeds; fetchUrlCached clears it after an HTTPS failure
     * so the next HTTPS attempt installs it again.
     */
    public static boolean defaultSslContextInstalled;
    public static boolean useHttps = true;
    /**
     * When false, a failed HTTPS download in fetchUrlCached returns null instead of trying plain
     * HTTP.
     */
    public static boolean allowHttpFallback;
    /**
     * Attempts per download in fetchUrlCached and downloadWithRetry; 0 or less makes no attempt
     * and returns null.
     */
    public static int retryCount = 1;
    private final static String userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0.0.0 Safari/537.36";
    private static String dbName = "citydb5";
    private static String pathSegmentOne = "cgxabcboy";
    private static String pathSegmentTwo = "qthr";
    static int[] threadTimes;
    /**
     * Starts as "21" and is replaced through setClientToken; sent as the tk2 parameter.
     */
    private static String clientToken = "20".replace("0", "1");
    /**
     * citycode -> realtime message, filled by getRealtimeMessage and emptied by clearMessageCache.
     */
    public static HashMap messageCache = new HashMap();
    public static String session = "";
    /**
     * Set by the first 409 reply; nothing here clears it, so every later request carries the
     * cookie.
     */
    public static boolean cookieRequired = false;

    // Turns the placeholder tokens back into '.' and '/'.
    private static String restoreDomainSeparators(String string) {
        // xx*, aa+ and bb- become '.', yy* and zz* become '/'. The concatenation turns a null
        // argument into the text "null" instead of throwing.
        string = "" + string;
        return string.replace("xx*", ".").replace("yy*", "/").replace("aa+", ".").replace("bb-", ".").replace("zz*", "/");
    }

    // Expands the letter substitutions used in the stored path segments.
    private static String decodeKeyName(String str) {
        // Each replace sees the output of the one before, so the order matters: e.g. "thor"
        // becomes "por", then "pol", then "pil".
        return ("" + str).replace("th", "p").replace("r", "l").replace("q", ".").replace("sji", "*").replace("x", "i").replace("abc", "-").replace("o", "i").replace("y", "n");
    }

    static String fetchText(String url) {
        // Eight-second connect and read limits, through the cache in fetchUrlCached.
        return downloadTextWithTimeouts(url, 8000, 8000);
    }

    /**
     * Newlines are removed and the ends trimmed; any failure, a null download included, returns
     * null.
     */
    private static String downloadTrimmedText(String str) {
        String str2 = null;
        try {
            str2 = fetchText(resolveUrl(ApiEndpoints.currentHost() + str));
            str2 = str2.replace("\n", "");
            str2 = str2.trim();
        } catch (Exception e) {
        }
        return str2;
    }

    /**
     * Maps each direction to seq1 -> f1 fare text, with '_' shown as a space. The city code is the
     * first three characters of routeId. Errors are swallowed: a short id gives an empty map, a
     * parse error midway the directions read so far.
     */
    private static HashMap parseMrtFares(String routeId) {
        HashMap hashMap = new HashMap();
        try {
            String citycode = routeId.substring(0, 3);
            String str4 = getTokenParam();
            String downloadText = downloadText(resolveUrl(ApiEndpoints.currentHost() + getPathSegmentOne() + "zz*getMRTFare" + getPathSegmentTwo() + "?citycode=" + citycode + "&src=&faresection=1&dstrouteid=" + routeId + "&version=2.0" + str4));
            if (downloadText != null) {
                JSONArray jSONArray = new JSONArray(downloadText);
                for (int i = 0; i < jSONArray.length(); i++) {
                    JSONObject jSONObject = jSONArray.getJSONObject(i);
                    String string = jSONObject.get("direction").toString();
                    HashMap hashMap2 = new HashMap();
                    JSONArray jSONArray2 = jSONObject.getJSONArray("fare");
                    for (int i2 = 0; i2 < jSONArray2.length(); i2++) {
                        JSONObject jSONObject2 = jSONArray2.getJSONObject(i2);
                        jSONObject2.getString("stopid");
                        String replace = jSONObject2.get("f1").toString().replace("_", " ");
                        int i3 = jSONObject2.getInt("seq1");
                        jSONObject2.getInt("seq2");
                        hashMap2.put(Integer.valueOf(i3), replace);
                    }
                    hashMap.put(string, hashMap2);
                }
                return hashMap;
            }
        } catch (Exception e) {
        }
        return hashMap;
    }

    /**
     * Fills EstimateTimeInfo for a route once; a route that already has arrival times is left
     * alone. The first stop of each direction, by lowest sequenceNo, is the travel-time source; on
     * "smr" routes a stop whose source name contains STC or PTC is never chosen. Errors are
     * swallowed.
     */
    private static void updateRouteEstimates(String routeId) {
        try {
            if (EstimateTimeInfo.isExistRouteArrivalTime(routeId)) {
                return;
            }
            String citycode = routeId.substring(0, 3);
            ArrayList stopInfoRows = ReadStopInfo.getStopInfoByRouteId(routeId);
            String str2 = "";
            HashMap hashMap = new HashMap();
            Iterator it = stopInfoRows.iterator();
            // 100000 lies above any sequence, so the first stop seen in a direction always
            // replaces it.
            int i = 100000;
            int i2 = 100000;
            while (it.hasNext()) {
                StopInfo stopInfo = (StopInfo) it.next();
                if (!(citycode.equals("smr") && (stopInfo.nameSrc().contains("STC") || stopInfo.nameSrc().contains("PTC")))) {
                    if (stopInfo.goBack.equals("0") && stopInfo.sequenceNo < i) {
                        i = stopInfo.sequenceNo;
                        hashMap.put("0", stopInfo.nameSrc());
                    }
                    if (stopInfo.goBack.equals("1") && stopInfo.sequenceNo < i2) {
                        i2 = stopInfo.sequenceNo;
                        hashMap.put("1", stopInfo.nameSrc());
                    }
                }
            }
            // Source names are comma-joined in key order; each server entry is matched back by its
            // src field.
            Iterator it2 = hashMap.keySet().iterator();
            while (it2.hasNext()) {
                String str4 = (String) hashMap.get((String) it2.next());
                if (!str2.isEmpty()) {
                    str2 = str2 + ",";
                }
                str2 = str2 + str4;
            }
            String str5 = getTokenParam();
            String downloadText = downloadText(resolveUrl(ApiEndpoints.currentHost() + getPathSegmentOne() + "zz*getMRTFare" + getPathSegmentTwo() + "?citycode=" + citycode + "&src=" + URLEncoder.encode(str2) + "&dstrouteid=" + routeId + "&traveltime=1&returntype=array" + str5));
            if (downloadText != null && !downloadText.isEmpty()) {
                JSONArray jSONArray = new JSONArray(downloadText);
                // Old estimates are cleared only after the reply parses, so a bad reply keeps
                // them.
                EstimateTimeInfo.clear(routeId);
                for (String str6 : (Set<String>) hashMap.keySet()) {
                    String str7 = (String) hashMap.get(str6);
                    HashMap hashMap2 = new HashMap();
                    HashMap hashMap3 = new HashMap();
                    JSONObject jSONObject = null;
                    int i3 = 0;
                    while (true) {
                        if (i3 >= jSONArray.length()) {
                            break;
                        } else if (jSONArray.getJSONObject(i3).getString("src").equals(str7)) {
                            jSONObject = jSONArray.getJSONObject(i3);
                            break;
                        } else {
                            i3++;
                        }
                    }
                    if (jSONObject != null) {
                        JSONArray jSONArray2 = jSONObject.getJSONArray("fare");
                        for (int i4 = 0; i4 < jSONArray2.length(); i4++) {
                            JSONObject jSONObject2 = jSONArray2.getJSONObject(i4);
                            String str8 = "";
                            String string = jSONObject2.getString("stopname");
                            // Stop ids compare by the part before the first '_', on both sides.
                            String str9 = jSONObject2.getString("stopid").split("_")[0];
                            String obj = jSONObject2.has("f1") ? jSONObject2.get("f1").toString() : str8;
                            if (!obj.isEmpty()) {
                                hashMap3.put(str9, obj);
                            }
                            String string2;
                            try {
                                string2 = jSONObject2.getString("travel");
                            } catch (Exception e) {
                                string2 = null;
                            }
                            if (string2 != null && !string2.isEmpty()) {
                                int i5;
                                try {
                                    // An unparsable travel value counts as 0.
                                    i5 = Integer.parseInt(string2);
                                } catch (Exception e) {
                                    i5 = 0;
                                }
                                // The source stop itself always gets 0.
                                if (str7.equals(string)) {
                                    i5 = 0;
                                }
                                hashMap2.put(str9, Integer.valueOf(i5));
                            }
                        }
                        Iterator it3 = stopInfoRows.iterator();
                        while (it3.hasNext()) {
                            StopInfo stopInfo2 = (StopInfo) it3.next();
                            if (stopInfo2.goBack.equals(str6)) {
                                String str10 = stopInfo2.stopId.split("_")[0];
                                Integer num = (Integer) hashMap2.get(str10);
                                int i6 = stopInfo2.estimateTime;
                                String str11 = "";
                                String hkFare;
                                // Only routes starting with "hk" store the fare text; others store
                                // an empty fare.
                                if (routeId.startsWith("hk") && (hkFare = (String) hashMap3.get(str10)) != null) {
                                    str11 = hkFare;
                                }
                                if (num != null) {
                                    // Travel is multiplied by 60, e.g. 7 becomes 420; a stop
                                    // missing from the reply keeps its stored estimateTime.
                                    i6 = num.intValue() * 60;
                                }
                                EstimateTimeInfo.insertEstimateTime(routeId, stopInfo2.stopId, "", "", "", i6, str11);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    private static void setDbName(String name) {
        dbName = name;
    }

    /**
     * Runs UrlFetchCallable on a one-thread pool and waits with no time limit; any failure returns
     * null, and the pool is shut down on every call.
     */
    private static String fetchWithExecutor(String str) {
        ExecutorService newFixedThreadPool = Executors.newFixedThreadPool(1);
        Future submit = newFixedThreadPool.submit(new UrlFetchCallable(str));
        String str2 = null;
        try {
            str2 = (String) submit.get();
        } catch (Exception e) {
        }
        newFixedThreadPool.shutdown();
        return str2;
    }

    private static int minutesBetween(Date date, Date date2) {
        // Whole minutes from date2 to date, truncated toward zero: 150 seconds gives 2, and a date
        // before date2 gives a negative value.
        return (int) ((date.getTime() - date2.getTime()) / 60000);
    }

    public static String buildHttpsUrl(String str) {
        String str2 = "http" + "s://" + str;
        return str2.replace("xx*", ".").replace("yy*", "/").replace("aa+", ".").replace("bb-", ".").replace("zz*", "/");
    }

    public static String fetchUrl(String str, int i, int i2) {
        return fetchUrlWithTimeout(str, i, i2, false);
    }

    /**
     * A cached body returns with no request at all. HTTPS goes through downloadWithRetry; on
     * failure the SSL context is marked for reinstall and, only with allowHttpFallback, the URL is
     * retried over plain HTTP. Results are cached under the original URL, so a plain-HTTP answer
     * is later served for the HTTPS key.
     */
    public static String fetchUrlCached(String urlString, int connectTimeout, int readTimeout, int i) {
        String body = CacheStore.get(urlString);
        if (body != null) {
            return body;
        }
        String urlToTry = urlString;
        if (urlString.toLowerCase().startsWith("https")) {
            String downloadWithRetry2 = downloadWithRetry(urlString, connectTimeout, readTimeout, i);
            if (downloadWithRetry2 != null) {
                CacheStore.put(urlString, downloadWithRetry2);
                return downloadWithRetry2;
            }
            defaultSslContextInstalled = false;
            if (!allowHttpFallback) {
                return null;
            }
            urlToTry = urlString.replace("https", "http");
        }
        int nTry = retryCount;
        int n = 0;
        // The first pass keeps the host; later passes rotate it through ApiEndpoints.rewriteHost.
        while (nTry > 0) {
            // A random tag that pairs each request's log line with its result line.
            int fakeId = (int) (Math.random() * 10000);
            try {
                urlToTry = ApiEndpoints.rewriteHost(urlToTry, n++);
                if (debugEnabled) System.out.println("[BUS] Downloading ...." + urlToTry);
                ReadBusInfoDB.log("[HOSTMONSTER ID#" + fakeId + "] " + urlToTry);
                HttpURLConnection connection = (HttpURLConnection) new URL(urlToTry).openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(connectTimeout);
                connection.setReadTimeout(readTimeout);
                // Types 1 and 2 ask for gzip; type 1 always unwraps it, type 2 only when the reply
                // says gzip, and any other type reads the body raw.
                if (i == 1 || i == 2) connection.setRequestProperty("Accept-Encoding", "gzip");
                if (cookieRequired) connection.setRequestProperty("Cookie", "humans_21909=1");
                connection.setRequestProperty("User-Agent", userAgent);
                int responseCode = connection.getResponseCode();
                // A 301 or 302 is followed through downloadWithRetry, and its result or null is
                // returned at once, with no further attempts.
                if (responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                    String newUrl = connection.getHeaderField("Location");
                    if (newUrl != null) {
                        String redirectBody = downloadWithRetry(newUrl, connectTimeout, readTimeout, i);
                        if (redirectBody != null) {
                            CacheStore.put(urlString, redirectBody);
                            return redirectBody;
                        }
                        return null;
                    }
                    // A redirect without a Location header counts as a failed attempt.
                    try {
                        connection.disconnect();
                    } catch (Exception e3) {
                    }
                } else if (cookieRequired || responseCode != HttpURLConnection.HTTP_CONFLICT) {
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        InputStream inputStream = connection.getInputStream();
                        String contentEncoding = connection.getContentEncoding();
                        GZIPInputStream gZIPInputStream = null;
                        if ((i == 1) || ((i == 2) && (contentEncoding != null) && "gzip".equals(contentEncoding))) {
                            try {
                                gZIPInputStream = new GZIPInputStream(inputStream);
                            } catch (Exception e) {
                            }
                        }
                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                        byte[] bArr = new byte[8192];
                        if (gZIPInputStream != null) {
                            while (true) {
                                int read2 = gZIPInputStream.read(bArr);
                                if (read2 <= 0) {
                                    break;
                                }
                                byteArrayOutputStream.write(bArr, 0, read2);
                            }
                        } else {
                            while (true) {
                                int read3 = inputStream.read(bArr);
                                if (read3 <= 0) {
                                    break;
                                }
                                byteArrayOutputStream.write(bArr, 0, read3);
                            }
                        }
                        byte[] byteArray = byteArrayOutputStream.toByteArray();
                        body = new String(byteArray, "UTF-8");
                        byteArrayOutputStream.close();
                        if (gZIPInputStream != null) gZIPInputStream.close();
                        inputStream.close();
                        // Only HTTP 200 bodies are cached; any other status uses up an attempt
                        // and, once attempts run out, returns null.
                        CacheStore.put(urlString, body);
                        if (debugEnabled) System.out.println("File downloaded ok");
                        if (ReadBusInfoDB.enableLog) {
                            try {
                                // Logs at most the first 300 characters.
                                String str5 = body.length() > 300 ? body.substring(0, 300) : body;
                                ReadBusInfoDB.log("[HOSTMONSTERRESULT ID#" + fakeId + "] " + str5);
                            } catch (Exception e2) {
                            }
                        }
                    } else if (debugEnabled) {
                        System.out.println("No file to download. Server replied HTTP code: " + responseCode);
                    }
                    try {
                        connection.disconnect();
                    } catch (Exception e3) {
                    }
                } else {
                    // A 409 before the cookie is known sets cookieRequired and repeats; continue
                    // skips the decrement, so that retry is free and cannot recur while the flag
                    // stays set.
                    cookieRequired = true;
                    connection.disconnect();
                    continue;
                }
            } catch (Exception e4) {
            }
            if (body != null) {
                break;
            }
            ReadBusInfoDB.log("[HOSTMONSTER ID#" + fakeId + "] Failed!!!");
            nTry--;
            if (debugEnabled) System.err.println("Retry downloading http, nTry=" + nTry);
        }
        return body;
    }

    /**
     * Hands URL, timeouts, payload and content type to PostRequestCallable and waits with no time
     * limit; a failure prints its trace and returns null.
     */
    private static String fetchUrlWithPayload(String urlString, int connectTimeout, int readTimeout, String str3, String requestProperty) {
        ExecutorService newFixedThreadPool = Executors.newFixedThreadPool(1);
        Future submit = newFixedThreadPool.submit(new PostRequestCallable(urlString, connectTimeout, readTimeout, str3, requestProperty));
        String str4 = null;
        try {
            str4 = (String) submit.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        newFixedThreadPool.shutdown();
        return str4;
    }

    public static String fetchUrlWithTimeout(String urlString, int i, int i2, boolean z) {
        return downloadInThread(urlString, i, i2, z);
    }

    /**
     * arg carries either option words (withversion, curtimeonly, withrouteid), which add flags and
     * a millisecond ts, or "date@extra", where an empty date counts as none. With a single route
     * id and no withrouteid the JSON reply becomes timetable HTML; otherwise the raw reply is
     * returned. A failed download or unparsable reply gives an empty string.
     */
    public static String fetchBusSchedule(String routeId, String step, String stopId, int sequence, int seq, int bustime, String pname, int inetMode, String arg) {
        String version = "";
        String str3 = "";
        String str4 = "";
        String curtimeonly = "";
        String withrouteid = "";
        String ts = "";
        String date = arg;
        boolean made = false;
        if (arg != null) {
            if (arg.contains("withversion")) {
                made = true;
                version = "&withversion=1";
            }
            if (arg.contains("curtimeonly")) {
                made = true;
                curtimeonly = "&curtimeonly=1";
            }
            if (arg.contains("withrouteid")) {
                made = true;
                withrouteid = "&withrouteid=1";
            }
            if (made) {
                ts = "&ts=" + new Date().getTime();
            }
            if (!made) {
                String[] split = arg.split("@");
                str4 = "";
                if (split.length > 1) {
                    // The part after '@' is appended as given, with no encoding and no '&' added.
                    str4 = split[1];
                }
                date = split[0];
                if (date.isEmpty()) {
                    date = null;
                }
            }
        }
        String encode = URLEncoder.encode(routeId);
        String encode2 = URLEncoder.encode(stopId);
        if (testDbMode) {
            str3 = "&testdb=1";
        }
        String str9 = str3;
        String tokenParam = getTokenParam();

        String str11 = step;

        String str12 = ApiEndpoints.currentHost() + getPathSegmentOne() + "zz*getBusStopSchedule" + getPathSegmentTwo();
        String downloadText = Type2Downloader.download(Type2Downloader.prepareUrl(str12) + "?routeid=" + encode + "&stopid=" + encode2 + "&direction=" + str11 + "&stopseq=" + sequence + "&mind1seq=" + seq + "&pname=" + pname + str9 + tokenParam + str4 + version + curtimeonly + withrouteid + ts, bustime);
        if (downloadText == null) return "";

        // A comma in routeId means several routes, whose reply passes through unparsed.
        if (withrouteid.isEmpty() && routeId.split(",").length <= 1) {
            JSONArray jSONArray = null;
            try {
                jSONArray = new JSONArray(downloadText);
            } catch (Exception e) {
            }
            if (jSONArray == null) {
                return "";
            }

            return buildTimetableHtml(routeId, jSONArray, inetMode, date);
        }
        return downloadText;
    }

    /**
     * Local hour and minute as &ts=HHmm, e.g. 09:05 gives "&ts=0905"; empty on failure.
     */
    public static String currentTimestampParam() {
        try {
            Date date = new Date();
            int hours = date.getHours();
            int minutes = date.getMinutes();
            return "&ts=" + (String.format("%02d", new Object[]{hours}) + String.format("%02d", minutes));
        } catch (Exception e) {
            return "";
        }
    }

    public static String fetchPopularTypes(String str, String pname, String str3, String language) {
        return fetchPopularTypesRaw(str, pname, str3, language);
    }

    public static String fetchHkData(String str, String method, String str3, String str4, int i) {
        return fetchHkDataWithOptions(str, method, str3, str4, false, i);
    }

    /**
     * A null comment or id leaves that parameter out, while a null serial still sends an empty
     * serial=. Only the comment is URL-encoded. An exception returns "", but a null download
     * passes through as null.
     */
    public static String submitFeedback(String str, String str2, String str3, String pname, String str5, int i, String version) {
        String textFinal = "";
        try {
            String comment = str3 == null ? "" : "&comment=" + URLEncoder.encode(str3);
            String identity = str2 == null ? "" : "&id=" + str2;
            String serialstr = "&serial=" + (str5 == null ? "" : str5);
            Date reference = new Date();
            // tt is the local time as HH:mm.
            String timestamp = "&tt=" + String.format("%02d", reference.getHours()) + ":" + String.format("%02d", reference.getMinutes());
            String pnameStr = "&pname=" + pname;
            String feedbackSeqStr = "&feedbackseq=" + i;
            String versionStr = "&version=" + version;
            String tokenParam = getTokenParam();
            String url = Type2Downloader.prepareUrl(ApiEndpoints.currentHost() + getPathSegmentOne() + "zz*getFeedback" + getPathSegmentTwo());
            String params = "citycode=" + str + pnameStr + comment + identity + timestamp + serialstr + feedbackSeqStr + versionStr + tokenParam;
            String possible = url + "?" + params;
            textFinal = downloadText(possible);

        } catch (Exception e) {
        }
        return textFinal;
    }

    /**
     * Tries up to tryOut randomly chosen mirror hosts, 1 s connect and 8 s read each, and returns
     * the first non-empty reply; null when all fail or tryOut is 0 or less. The same host can be
     * picked twice, and replies go through the shared cache.
     */
    public static String fetchHkDataWithOptions(String str, String method, String str3, String str4, boolean z, int tryOut) {
        try {
            String usedbdirectly = "";
            String param = str3 != null ? "&param=" + URLEncoder.encode(str3) : "";
            String nodb = z ? "&nodb=1" : "";
            if (str4 != null) {
                usedbdirectly = "&usedbdirectly=" + str4;
            }
            while (tryOut > 0) {
                int randomIndex = ApiEndpoints.randomIndex();
                String url = ApiEndpoints.hostAt(randomIndex) + getPathSegmentOne() + "zz*getHKData.pl?url=";
                String url2 = resolveUrl(url);
                String possibleData = downloadTextWithTimeouts(url2 + URLEncoder.encode(str) + param + "&method=" + method + usedbdirectly + nodb, 1000, 8000);
                if (possibleData == null || possibleData.isEmpty()) {
                    tryOut--;
                } else {
                    return possibleData;
                }
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * num -1 returns the times comma-joined with no HTML. Otherwise past times are grey, the first
     * upcoming one red and the rest blue, num to a line; num 0 never breaks the line. With
     * strValidTime, only the time equal to it is red. Times compare as text, so they must be
     * zero-padded HH:mm: at 08:10, "08:05" is grey and "08:15" red.
     */
    public static String buildTimetableHtml(String routeId, JSONArray arr, int num, String strValidTime) {
        String str = "";
        boolean nextBusMark = true;
        try {
            if (num == -1) {
                for (int i = 0; i < arr.length(); i++) {
                    if (!str.isEmpty()) {
                        str = str + ",";
                    }
                    str = str + arr.getString(i);
                }
                return str;
            }

            Date reference = new Date();
            String nowString = String.format("%02d", reference.getHours()) + ":" + String.format("%02d", reference.getMinutes());
            // Routes starting with "lon" or "edb" compare against Europe/London time; all others
            // use the default time zone.
            if (routeId.startsWith("lon") || routeId.startsWith("edb")) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
                dateFormat.setTimeZone(TimeZone.getTimeZone("Europe/London"));
                nowString = dateFormat.format(reference);
            }
            StringBuilder htmlStr = new StringBuilder("<font color=" + '#' + "ff0000><u><b>Timetables</b></u></font><br>");

            int i2 = 0;
            for (int i = 0; i < arr.length(); i++) {
                // The separator goes between times on a line, never before the first.
                if (i2 > 0) htmlStr.append("&emsp;");
                String item = arr.getString(i);
                String htmlStrPart;
                if (strValidTime == null) {
                    if (item.compareTo(nowString) < 0) {
                        htmlStrPart = "<font color=" + '#' + "888888>" + item + "</font>";
                    } else {
                        if (nextBusMark) {
                            htmlStrPart = "<font color=" + '#' + "ff0000>" + item + "</font>";
                            nextBusMark = false;
                        } else {
                            htmlStrPart = "<font color=" + '#' + "0000ff>" + item + "</font>";
                        }
                    }
                } else {
                    if (strValidTime.equals(item)) {
                        htmlStrPart = "<font color=" + '#' + "ff0000>" + item + "</font>";
                    } else {
                        htmlStrPart = "<font color=" + '#' + "0000ff>" + item + "</font>";
                    }
                }
                htmlStr.append(htmlStrPart);
                i2++;
                if (i2 == num) {
                    htmlStr.append("<br>");
                    i2 = 0;
                }
            }
            str = htmlStr.toString();
        } catch (Exception e) {
        }
        return str;
    }

    /**
     * The HK flag swaps in another endpoint; both return raw text, and an exception gives an empty
     * string.
     */
    public static String fetchBusFrequency(String routeId, boolean getHKSchedule) {
        try {
            String tokenParam = getTokenParam();
            String urlString = resolveUrl(ApiEndpoints.currentHost() + getPathSegmentOne() + "zz*getBusFrequency2" + getPathSegmentTwo() + "?routeid=" + URLEncoder.encode(routeId) + tokenParam + "&gethkschedule=1");
            if (getHKSchedule) {
                urlString = resolveUrl(ApiEndpoints.currentHost() + getPathSegmentOne() + "zz*getHKScheduleWithLink" + getPathSegmentTwo() + "?routeid=" + URLEncoder.encode(routeId) + tokenParam);
            }
            return downloadText(urlString);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * First stop in list order with this direction and sequence; null when none matches.
     */
    private static String findStopIdBySequence(ArrayList arrayList, String goBack, int seqNo) {
        String stopId = null;
        Iterator it = arrayList.iterator();
        StopInfo stopInfo = null;
        while (it.hasNext()) {
            StopInfo stopInfo2 = (StopInfo) it.next();
            if (stopInfo2.goBack.equals(goBack) && stopInfo2.sequenceNo == seqNo) {
                stopInfo = stopInfo2;
                break;
            }
        }

        if (stopInfo != null) stopId = stopInfo.stopId;

        return stopId;
    }

    /**
     * Matches "code_" as the prefix, so code 12 matches 12_2 but not 123_1; null when none
     * matches.
     */
    private static String findStopIdByPrefix(ArrayList arrayList, String goBack, String attrCode) {
        String prefix = attrCode + "_";
        StopInfo foundStop = null;
        Iterator it = arrayList.iterator();
        while (it.hasNext()) {
            StopInfo stop = (StopInfo) it.next();
            if (stop.goBack.equals(goBack) && stop.stopId.startsWith(prefix)) {
                foundStop = stop;
                break;
            }
        }
        return (foundStop != null) ? foundStop.stopId : null;
    }

    /**
     * arrivals maps sequence to HH:mm for one trip, and its keys must be Integer or the exact
     * lookup never hits. An exact entry is returned as is. A failure in that lookup returns "",
     * one while estimating returns null, and an empty map returns null.
     */
    public static String estimateArrivalText(HashMap arrivals, int stopSeq) {
        String prevTime = "";
        String result;
        try {
            if (debugEnabled) {
                System.out.println("New Schedule");
                for (Integer key : (Set<Integer>) arrivals.keySet())
                    System.out.println(key + " " + (String) arrivals.get(key));
            }

            result = (String) arrivals.get(stopSeq);
            if (result != null) {
                return result;
            }
        } catch (Exception e) {
            return prevTime;
        }
        try {
            // Interpolates from the neighbouring recorded sequences; falls back to a recorded time marked with "E".
            Set keys = arrivals.keySet();
            ArrayList keys2 = new ArrayList(keys);
            Collections.sort(keys2, new IntegerComparator());
            int prevSeq = -1;
            Integer gotSeq;
            String gotTime;
            Iterator it = keys2.iterator();
            while (it.hasNext()) {
                gotSeq = (Integer) it.next();
                gotTime = (String) arrivals.get(gotSeq);
                if (gotSeq > stopSeq) {
                    if (prevTime.isEmpty()) {
                        // More than 4 stops before the first record is too far; the loop ends and
                        // the "E" fallback applies.
                        if (gotSeq - stopSeq > 4)
                            break;
                        // Moves the first recorded time back by the stop difference.
                        result = UtilHelper.addTime(gotTime, stopSeq - gotSeq);
                    } else {
                        // Neighbours more than 5 sequences apart are too far apart to interpolate.
                        if (gotSeq - prevSeq > 5)
                            break;
                        // Linear step per stop: sequences 10 and 14 with a difference of 8 give 2
                        // per stop, so sequence 12 lands 4 after the earlier time.
                        result = UtilHelper.addTime(prevTime, (stopSeq - prevSeq) * (UtilHelper.timeDifference(prevTime, gotTime) / (gotSeq - prevSeq)));
                    }
                    return result;
                }
                prevSeq = gotSeq;
                prevTime = gotTime;
            }
            if (result == null && keys2.size() > 0) {
                // A stop below the first record takes the first time, one above the last record
                // the last time, each marked "E".
                if (stopSeq < (Integer) keys2.get(0))
                    return (String) arrivals.get(keys2.get(0)) + "E";
                if (stopSeq > (Integer) keys2.get(keys2.size() - 1))
                    return (String) arrivals.get(keys2.get(keys2.size() - 1)) + "E";
                for (Integer key : (ArrayList<Integer>) keys2) {
                    if (stopSeq > key) {
                        return (String) arrivals.get(key) + "E";
                    }
                }
                return result;
            }
            return result;
        } catch (Exception e) {
        }
        return null;
    }

    public static String getServiceMessage(JSONObject jSONObject, int imode, String str4) {
        return extractServiceMessage(jSONObject, imode, str4);
    }

    public static HashMap fetchMrtFareByStop(String str, String str2, String str3) {
        return parseMrtFareRoutes(str, str2, str3);
    }

    public static HashMap mapArrivalsFromSchedule(String routeId, ArrayList arrayList, JSONArray schedules, int startSeq, HashMap outHasLastBus) {
        return buildArrivalMap(routeId, arrayList, schedules, startSeq, outHasLastBus);
    }

    /**
     * Input is stopId -> direction -> nameSrc list. Entries are flattened to
     * "direction@nameSrc@stopId", sorted by StringOrderComparator4 and rekeyed by position, e.g.
     * the sixth becomes "0005@" plus its stopId. Names and ids must not contain '@'. The result
     * also maps each direction seen to one shared map holding "1" -> empty list.
     */
    public static HashMap buildRouteStopMap(HashMap routeStopsMap) {
        HashMap hashMap = new HashMap();
        try {
            ArrayList nameSrcList = new ArrayList();
            Iterator iterator = routeStopsMap.keySet().iterator();
            while (iterator.hasNext()) {
                String stopId = (String) iterator.next();
                HashMap sidWithGoBackMap = (HashMap) routeStopsMap.get(stopId);
                Iterator iterator2 = sidWithGoBackMap.keySet().iterator();
                while (iterator2.hasNext()) {
                    String goBack = (String) iterator2.next();
                    ArrayList nameSrcListTemp = (ArrayList) sidWithGoBackMap.get(goBack);
                    Iterator iterator3 = nameSrcListTemp.iterator();
                    while (iterator3.hasNext()) {
                        String nameSrc = (String) iterator3.next();
                        nameSrcList.add(goBack + "@" + nameSrc + "@" + stopId);
                    }
                }
            }

            Collections.sort(nameSrcList, new StringOrderComparator4());

            HashMap hashMap2 = new HashMap();
            hashMap2.put("1", new ArrayList());
            for (int i = 0; i < nameSrcList.size(); i++) {
                String[] parts = ((String) nameSrcList.get(i)).split("@");
                String stopId = String.format("%04d", new Object[]{i}) + "@" + parts[2];
                String goBack = parts[0];
                String nameSrc = parts[1];
                HashMap sidWithGoBackMap2 = (HashMap) hashMap.get(stopId);
                if (sidWithGoBackMap2 == null) {
                    sidWithGoBackMap2 = new HashMap();
                    ArrayList nameSrcList2 = new ArrayList();
                    nameSrcList2.add(nameSrc);
                    sidWithGoBackMap2.put(goBack, nameSrcList2);
                    hashMap.put(stopId, sidWithGoBackMap2);
                } else {
                    ArrayList ArrayList2 = (ArrayList) sidWithGoBackMap2.get(goBack);
                    if (ArrayList2 == null) {
                        ArrayList ArrayList3 = new ArrayList();
                        ArrayList3.add(nameSrc);
                        sidWithGoBackMap2.put(goBack, ArrayList3);
                    } else {
                        ArrayList2.add(nameSrc);
                    }
                }
                hashMap.put(goBack, hashMap2);
            }
        } catch (Exception e) {
        }
        return hashMap;
    }

    public static JSONArray fetchSchedulesForRoutes(String[] routeIds) {
        return fetchSchedules(routeIds, null, null, null, null, currentTimeText(), null);
    }

    public static JSONArray fetchSchedulesWithOptions(String[] routeIds, String arrivalTime, String weekday, String date, String sn, String ts) {
        return fetchSchedules(routeIds, arrivalTime, weekday, date, sn, ts, null);
    }

    public static JSONArray fetchSchedulesFast(String[] routeIds) {
        return fetchSchedules(routeIds, null, null, null, null, currentTimeText(), "1");
    }

    public static JSONArray fetchFullTripSchedules(String[] routeIds) {
        return fetchSchedules(routeIds, null, null, null, null, currentTimeText(), "2");
    }

    public static JSONArray fetchSchedulesWithOptionsAndFlag(String[] routeIds, String arrivalTime, String weekday, String date, String sn, String ts, String ifast) {
        JSONArray fromServerTemp = fetchSchedules(routeIds, arrivalTime, weekday, date, sn, ts, ifast);
        return fromServerTemp;
    }

    /**
     * Route ids are comma-joined and sent URL-encoded as one value. arrivalTime may be
     * "time@vehicle", the vehicle part sent as "1_" plus it. Any failure, a non-array reply
     * included, returns an empty array.
     */
    private static JSONArray fetchSchedules(String[] routeIds, String arrivalTime, String weekday, String date, String str4, String routeTimestamp, String extraLastBus) {
        JSONArray fromServer = new JSONArray();
        try {
            StringBuilder builderRouteIds = new StringBuilder();
            for (String routeId : routeIds) {
                if (!(builderRouteIds.toString().isEmpty())) builderRouteIds.append(",");
                builderRouteIds.append(routeId);
            }
            String lastbus = "";
            String vehicleModeStr = "";
            // "1" asks for fast mode, "2" for full trips; any other value sends neither.
            if (extraLastBus != null) {
                if (extraLastBus.equals("1")) {
                    lastbus = "&fast=" + extraLastBus;
                }
            }
            if (extraLastBus != null) {
                if (extraLastBus.equals("2")) {
                    lastbus = "&fulltrip=1";
                }
            }
            String newArrivalTime = "";
            if (arrivalTime != null) {
                String[] strArr = arrivalTime.split("@");
                newArrivalTime = "&arrivaltime=" + strArr[0];
                if (strArr.length > 1) {
                    vehicleModeStr = "&vehicle=" + URLEncoder.encode("1_" + strArr[1]);
                }
            }

            String weekdayStr = "";
            if (weekday != null) weekdayStr = "&weekday=" + weekday;
            String dateStr = "";
            if (date != null) dateStr = "&date=" + date;
            String snStr = "";
            if (str4 != null) snStr = "&sn=" + URLEncoder.encode(str4);
            String tsStr = "";
            if (routeTimestamp != null && !routeTimestamp.isEmpty())
                tsStr = "&ts=" + routeTimestamp;
            String strCurrTime = "&ti=" + currentTimeText();
            String testDbModeStr = "";
            if (testDbMode) testDbModeStr = "&testdb=" + "1";
            String tokenParam = getTokenParam();
            String str10 = ApiEndpoints.currentHost() + getPathSegmentOne() + "zz*getBusSchedule2" + getPathSegmentTwo();
            String possible = resolveUrl(str10 + "?routeid=" + URLEncoder.encode(builderRouteIds.toString()) + newArrivalTime + weekdayStr + dateStr + snStr + tsStr + testDbModeStr + strCurrTime + lastbus + tokenParam + vehicleModeStr);

            String resultData = downloadText(possible);
            fromServer = new JSONArray(resultData);
        } catch (Exception e) {
        }
        return fromServer;
    }

    /**
     * sql may end in "##name" to pick the database. dbServer -1 uses the current host, any other
     * value ApiEndpoints.hostAt. A reply that is not JSON is wrapped as {"value": ...}; null when
     * even that fails.
     */
    public static JSONObject queryDbJson(String sql, int dbServer) {
        JSONObject jSONObject = null;
        try {
            String str2 = "";
            if (sql.contains("##")) {
                String[] split = sql.split("##");
                sql = split[0];
                str2 = "&database=" + split[1];
            }
            String tokenParam = getTokenParam();
            String defaultMOTCHost = dbServer != -1 ? ApiEndpoints.hostAt(dbServer) : ApiEndpoints.currentHost();
            String str5 = defaultMOTCHost + getPathSegmentOne() + "zz*getdb" + getPathSegmentTwo();
            String d = Type2Downloader.prepareUrl(str5);
            String encodedSql = URLEncoder.encode(sql);
            String str7 = d + "?sql=" + encodedSql + tokenParam + str2;
            String resultData = Type2Downloader.downloadWithOptions(str7, 1, 16000);
            try {
                jSONObject = new JSONObject(resultData);
            } catch (Exception e) {
                // Newlines become spaces and backslashes are dropped so the raw text can sit
                // inside a JSON string.
                jSONObject = new JSONObject(("{\"value\":\"" + resultData + "\"}").replace("\r\n", " ").replace("\n", " ").replace("\\", ""));
            }
        } catch (Exception e) {
        }
        return jSONObject;
    }

    /**
     * str2 must be a ready query fragment, appended before the token; unlike queryDbJson, a
     * non-JSON reply gives null.
     */
    public static JSONObject queryDbJsonWithOptions(String sql, int dbServer, String str2) {
        JSONObject jSONObject2 = null;
        try {
            String tokenParam = getTokenParam();
            String defaultMOTCHost = dbServer != -1 ? ApiEndpoints.hostAt(dbServer) : ApiEndpoints.currentHost();
            String str5 = defaultMOTCHost + getPathSegmentOne() + "zz*getdb" + getPathSegmentTwo();
            String d = Type2Downloader.prepareUrl(str5);
            String encodedSql = URLEncoder.encode(sql);
            String resultData = Type2Downloader.downloadWithOptions(d + "?sql=" + encodedSql + str2 + tokenParam, 1, 16000);
            jSONObject2 = new JSONObject(resultData);
        } catch (Exception e) {
        }
        return jSONObject2;
    }

    public static JSONObject fetchCarInfo(String busCityId, String platenum, int seq, String str5, String str6) {
        return fetchCarInfo(busCityId, platenum, seq, str5, str6, null);
    }

    /**
     * seq 0 sends no date, any other value sends date=-seq, e.g. 2 sends date=-2. Returns null
     * when the download or parsing fails.
     */
    public static JSONObject fetchCarInfo(String busCityId, String platenum, int seq, String str5, String str6, CarInfo carNearbyBusSeqInfo) {
        try {
            String directionSeq = "";
            String plateStr = platenum != null ? "&platenum=" + platenum : "";
            String date = seq != 0 ? "&date=" + (-seq) : "";
            String stopid = str6 != null ? "&stopid=" + str6 : "";
            if (carNearbyBusSeqInfo != null) {
                try {
                    int nearbyBusSeq = Integer.parseInt(carNearbyBusSeqInfo.seq);
                    // Direction 1 sequences are made relative by subtracting the highest
                    // direction-0 sequence: 25 with outbound stops up to 20 sends seq=5. A bad seq
                    // value leaves the whole direction part out.
                    if (carNearbyBusSeqInfo.direction.equals("1")) {
                        ArrayList stopRows = ReadStopInfo.getStopInfoByRouteId(busCityId);
                        if (stopRows != null) {
                            int maxSeq1 = 0;
                            for (int i = 0; i < stopRows.size(); i++) {
                                StopInfo stopInfo = (StopInfo) stopRows.get(i);
                                if (stopInfo.goBack.equals("0") && stopInfo.sequenceNo > maxSeq1) {
                                    maxSeq1 = stopInfo.sequenceNo;
                                }
                            }

                            nearbyBusSeq = nearbyBusSeq - maxSeq1;
                        }
                    }

                    directionSeq = "&direction=" + carNearbyBusSeqInfo.direction + "&seq=" + nearbyBusSeq + "&neartime=" + carNearbyBusSeqInfo.arrivalName;
                } catch (Exception e) {
                }
            }
            String tokenParam = getTokenParam();
            String result = Type2Downloader.download(Type2Downloader.prepareUrl(ApiEndpoints.currentHost() + getPathSegmentOne() + "zz*getCarInfo" + getPathSegmentTwo()) + "?routeid=" + busCityId + plateStr + date + stopid + "&pname=" + str5 + directionSeq + tokenParam, 1);

            if (result == null) return null;

            JSONObject jSONbject = new JSONObject(result);
            return jSONbject;
        } catch (Exception e2) {
            e2.printStackTrace();
            return null;
        }
    }

    /**
     * Single-host form on the current host; fetchServerParameters races several hosts instead.
     */
    public static JSONObject fetchRouteParameters(String str, String str2, String str3, int i, ArrayList arrayList, ArrayList arrayList2, String str6, String str7, boolean z, String str8, String str9, String str10) {
        return fetchDownloadParameters(ApiEndpoints.currentHost(), str, str2, str3, i, arrayList, arrayList2, str6, str7, z, str8, str9, str10);
    }

    /**
     * Makes the next installDefaultSslContext call install again.
     */
    public static void resetDefaultSslContext() {
        defaultSslContextInstalled = false;
    }

    public static void setRetryCount(int retryCount1) {
        retryCount = retryCount1;
    }

    /**
     * While background work is off, events below type 10 are dropped. Each event runs on its own
     * new thread, so the caller never waits.
     */
    public static void reportEvent(int type, String first, String second, String third, String fourth, double x, double y) {
        try {
            if (!backgroundEnabled && type < 10) {
                return;
            }
            new RouteLogThread(type, first, second, third, fourth).start();
        } catch (Exception e) {
        }
    }

    /**
     * Read on every URL build, so it affects only URLs built afterwards.
     */
    public static void setUseHttps(boolean useHttpsIn) {
        useHttps = useHttpsIn;
    }

    public static boolean downloadZipPackage(String baseUrl, String outputDir) {
        return downloadAndUnzipDb(baseUrl, outputDir);
    }

    /**
     * One attempt, except that a first 409 sets cookieRequired and repeats without using it up. A
     * URL containing "https" installs the default SSL context first; timeout 0 keeps the default
     * read timeout. True only after a 200 body is fully written to save_path.
     */
    public static boolean downloadFileToPath(String url_target, String save_path, int timeout) {
        int maxTry = 1;
        boolean success = false;

        while (maxTry > 0) {
            try {
                URL url = null;
                HttpURLConnection httpConn = null;
                int responseCode;

                if (debugEnabled) System.out.println("[BUS] Downloading ...." + url_target);
                if (url_target.toLowerCase().contains("https")) {
                    installDefaultSslContext();
                }
                url = new URL(url_target);
                httpConn = (HttpURLConnection) url.openConnection();
                httpConn.setRequestMethod("GET");
                httpConn.setRequestProperty("User-Agent", userAgent);
                if (cookieRequired)
                    httpConn.setRequestProperty("Cookie", "humans_21909=1");

                if (timeout != 0)
                    httpConn.setReadTimeout(timeout);
                responseCode = httpConn.getResponseCode();
                // a 409 reply means the server wants the cookie; retry with it
                if (!cookieRequired && responseCode == HttpURLConnection.HTTP_CONFLICT) {
                    cookieRequired = true;
                    httpConn.disconnect();
                    continue;
                }
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = httpConn.getInputStream();
                    FileOutputStream outputStream = new FileOutputStream(save_path);
                    int bytesRead = -1;
                    byte[] buffer = new byte[8192];
                    while ((bytesRead = inputStream.read(buffer)) > 0) {
                        outputStream.write(buffer, 0, bytesRead);
                    }

                    outputStream.close();
                    inputStream.close();

                    if (debugEnabled) System.out.println("File downloaded to " + save_path);
                    success = true;
                } else {
                    if (debugEnabled)
                        System.out.println("No file to download. Server replied HTTP code: " + responseCode);
                }
                httpConn.disconnect();
            } catch (Exception e) {
            }
            if (success) {
                break;
            }
            maxTry--;
        }

        return success;
    }

    public static boolean downloadAndUnpack(String str, String str2, boolean z) {
        return downloadAndUnpackWithFilter(str, str2, z, null, 0);
    }

    public static boolean downloadAndUnpackWithFilter(String str, String str2, boolean z, String str3, int i) {
        return unpackDownload(str, str2, z, str3, i);
    }

    /**
     * True when an entry with s 1 has t "lastbus"; a missing or mistyped field ends the scan with
     * false.
     */
    private static boolean hasLastBus(JSONArray array) {
        try {
            for (int i = 0; i < array.length(); i++) {
                JSONObject jSONObject = array.getJSONObject(i);
                if (jSONObject.getInt("s") == 1 && jSONObject.getString("t").equals("lastbus")) {
                    return true;
                }
            }

        } catch (Exception e) {
        }
        return false;
    }

    /**
     * The feed URL travels URL-encoded as a parameter; one attempt through downloadBytes, with 0
     * timeouts leaving the defaults. Null on any failure.
     */
    public static byte[] fetchGtfsRealtime(String citycode, String str2, int i, int i2, String type) {
        try {
            String str5 = "&url=" + URLEncoder.encode(str2);
            String d = Type2Downloader.prepareUrl(ApiEndpoints.currentHost() + getPathSegmentOne() + "zz*downloadGTFSRT" + getPathSegmentTwo());
            String tokenParam = getTokenParam();
            String str7 = Type2Downloader.appName != null ? "&pname=" + Type2Downloader.appName : "";
            String str8 = "&dbs=" + Type2Downloader.dbs;
            String type2 = type != null ? "&type=" + type : "";

            str2 = d + "?citycode=" + citycode + "&tk2=" + clientToken + tokenParam + str5 + str8 + str7 + type2;
            return downloadBytes(str2, i, i2, 1);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Null, not false, when the callable fails; the callers here unbox it inside a try, where that
     * ends as false.
     */
    private static Boolean downloadFileWithExecutor(String urlStr, String outputFile, int timeout) {
        ExecutorService newFixedThreadPool = Executors.newFixedThreadPool(1);
        Future submit = newFixedThreadPool.submit(new FileDownloadCallable(urlStr, outputFile, timeout));
        Boolean result;
        try {
            result = (Boolean) submit.get();
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }
        newFixedThreadPool.shutdown();
        return result;
    }

    /**
     * The scheme follows useHttps; both branches replace the placeholders alike.
     */
    public static String buildUrl(String str) {
        if (useHttps) {
            return buildHttpsUrl(str);
        }
        String str2 = "http" + "://" + str;
        return str2.replace("xx*", ".").replace("yy*", "/").replace("aa+", ".").replace("bb-", ".").replace("zz*", "/");
    }

    private static String downloadTextTimeout(String url, int readTimeout) {
        return downloadTextWithTimeouts(url, 8000, readTimeout);
    }

    private static String downloadTextWithTimeouts(String url, int connectTimeout, int readTimeout) {
        return fetchUrlCached(url, connectTimeout, readTimeout, 0);
    }

    /**
     * The URL must be https, since the connection is cast to HttpsURLConnection. No caching and no
     * redirects: any non-200 reply uses up an attempt. The SSL context is checked before each
     * attempt.
     */
    private static String downloadWithRetry(String urlString, int connectTimeout, int readTimeout, int type) {
        int nTry = retryCount;
        int n = 0;
        String result = null;
        String urlToTry = urlString;
        while (nTry > 0) {
            int fakeId = (int) (Math.random() * 10000);
            try {
                urlToTry = ApiEndpoints.rewriteHost(urlToTry, n++);
                if (debugEnabled) {
                    System.out.println("[BUS] Downloading ...." + urlToTry);
                }
                ReadBusInfoDB.log("[HOSTMONSTERs ID#" + fakeId + "] " + urlToTry);
                installDefaultSslContext();
                URL url = new URL(urlToTry);

                HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(connectTimeout);
                connection.setReadTimeout(readTimeout);
                if (type == 1 || type == 2) {
                    connection.setRequestProperty("Accept-Encoding", "gzip");
                }
                connection.setRequestProperty("User-Agent", userAgent);
                if (cookieRequired) {
                    connection.setRequestProperty("Cookie", "humans_21909=1");
                }

                int responseCode = connection.getResponseCode();
                // A first 409 sets cookieRequired and repeats the attempt without counting it.
                if (cookieRequired || responseCode != HttpURLConnection.HTTP_CONFLICT) {
                    if (responseCode != HttpURLConnection.HTTP_OK) {
                        if (debugEnabled) {
                            System.out.println("No file to download. Server replied HTTP code: " + responseCode);
                            String responseMessage = connection.getResponseMessage();
                            System.err.println("HttpResponseMsg: " + responseMessage);
                        }
                    } else {
                        InputStream inputStream = connection.getInputStream();
                        String contentEncoding = connection.getContentEncoding();
                        GZIPInputStream gZIPInputStream = null;
                        if (type == 1 || (type == 2 && contentEncoding != null && "gzip".equals(contentEncoding))) {
                            try {
                                gZIPInputStream = new GZIPInputStream(inputStream);
                            } catch (Exception e) {
                            }
                        }
                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                        byte[] bArr = new byte[8192];
                        if (gZIPInputStream != null) {
                            while (true) {
                                int read2 = gZIPInputStream.read(bArr);
                                if (read2 <= 0) {
                                    break;
                                }
                                byteArrayOutputStream.write(bArr, 0, read2);
                            }
                        } else {
                            while (true) {
                                int read3 = inputStream.read(bArr);
                                if (read3 <= 0) {
                                    break;
                                }
                                byteArrayOutputStream.write(bArr, 0, read3);
                            }
                        }
                        byte[] byteArray = byteArrayOutputStream.toByteArray();
                        result = new String(byteArray, "UTF-8");
                        byteArrayOutputStream.close();
                        if (gZIPInputStream != null) {
                            gZIPInputStream.close();
                        }
                        inputStream.close();
                        if (debugEnabled) {
                            System.out.println("File downloaded ok");
                        }
                        if (ReadBusInfoDB.enableLog) {
                            try {
                                String str5 = result.length() > 300 ? result.substring(0, 300) : result;
                                ReadBusInfoDB.log("[HOSTMONSTERsRESULT ID#" + fakeId + "] " + str5);
                            } catch (Exception e2) {
                            }
                        }
                    }
                    connection.disconnect();
                } else {
                    cookieRequired = true;
                    connection.disconnect();
                    continue;
                }
            } catch (Exception e3) {

            }
            if (result != null) {
                break;
            }
            ReadBusInfoDB.log("[HOSTMONSTERs ID#" + fakeId + "] Failed!!!");
            nTry--;
            if (debugEnabled) System.err.println("Retry downloading http, nTry=" + nTry);
        }
        return result;
    }

    /**
     * Blocks with no time limit until DownloadCallable finishes; a failure prints its trace and
     * returns null.
     */
    private static String downloadInThread(String str, int i, int i2, boolean z) {
        ExecutorService newFixedThreadPool = Executors.newFixedThreadPool(1);
        Future submit = newFixedThreadPool.submit(new DownloadCallable(str, i, i2, z));
        String str2;
        try {
            str2 = (String) submit.get();
        } catch (Exception e) {
            e.printStackTrace();
            str2 = null;
        }
        newFixedThreadPool.shutdown();
        return str2;
    }

    /**
     * Returns the raw reply without parsing; options is appended right after the encoded sql, so
     * it needs its own leading '&'.
     */
    public static String queryDbText(String sql, int dbServer, String options) {
        try {
            String tokenParam = getTokenParam();
            String host = dbServer != -1 ? ApiEndpoints.hostAt(dbServer) : ApiEndpoints.currentHost();
            return fetchWithExecutor(Type2Downloader.prepareUrl(host + getPathSegmentOne() + "zz*getdb" + getPathSegmentTwo()) + "?sql=" + URLEncoder.encode(sql) + options + tokenParam);
        } catch (Exception e) {
            return null;
        }
    }

    public static String getPlaceReview(String cityCode, String placeId, String serial) {
        return fetchPlaceReview(cityCode, placeId, serial);
    }

    /**
     * imode 0 reads the bus messages, any other value the train ones. The tw entry is the default
     * and the en entry replaces it only for language "en" in any case. Newlines are removed and
     * ends trimmed; a null language throws after the tw text is read and returns it untrimmed.
     */
    private static String extractServiceMessage(JSONObject jSONObject, int imode, String language) {
        String message = "";
        try {
            if (imode == 0) {
                if (jSONObject.has("msgbustw")) {
                    message = jSONObject.getString("msgbustw");
                } else {
                    message = "";
                }
                if (language.toLowerCase().equals("en") && jSONObject.has("msgbusen")) {
                    message = jSONObject.getString("msgbusen");
                }
            } else {
                if (jSONObject.has("msgtraintw")) {
                    message = jSONObject.getString("msgtraintw");
                } else {
                    message = "";
                }
                if (language.toLowerCase().equals("en") && jSONObject.has("msgtrainen")) {
                    message = jSONObject.getString("msgtrainen");
                }
            }
            if (message != null) {
                message = message.replace("\n", "");
                message = message.trim();
            }
        } catch (Exception e) {
        }
        return message;
    }

    /**
     * Past arrival times at one stop on a date, from each bus's stored GPS track. Direction 1
     * sequences are shifted so its first stop counts as 1: with the lowest direction-1 sequence
     * 21, sequence 25 becomes 5. Rows group by plate and direction; a new group starts when either
     * changes or the sequence goes down. A group counts only with more than 3 stops, or more than
     * 1 when the stop's direction has under 4 stops. Results sort as text.
     */
    public static ArrayList fetchArrivalTimes(String busCityId, String stopCityId, String str3, String str4) {
        ArrayList foundTimeList = new ArrayList();
        try {
            ArrayList allBusStopsInfo = ReadStopInfo.getStopInfoByRouteId(busCityId);
            StopInfo foundBusStopInfo = EstimateTimeInfo.findStopInfoByStopId(allBusStopsInfo, stopCityId);

            int startSeq = 100000;
            Iterator i = allBusStopsInfo.iterator();
            int i2 = 0;
            while (i.hasNext()) {
                StopInfo psi = (StopInfo) i.next();
                if (psi.goBack.equals("1") && psi.sequenceNo < startSeq) {
                    startSeq = psi.sequenceNo;
                }
                if (psi.goBack.equals(foundBusStopInfo.goBack)) {
                    i2++;
                }
            }
            int approxSeq = foundBusStopInfo.sequenceNo;
            if (foundBusStopInfo.goBack.equals("1"))
                approxSeq = foundBusStopInfo.sequenceNo - startSeq + 1;
            if (debugEnabled)
                System.out.println("Find: " + approxSeq + " " + foundBusStopInfo.stopId + " " + foundBusStopInfo.name());
            String sql = "<s> platenum,direction,seq,gpstime from carinforealtime where routeid='" + busCityId + "' and gpsdate='" + str3 + "' and direction=" + foundBusStopInfo.goBack + " order by platenum,gpstime";
            String options = currentTimestampParam() + "&pname=" + str4;
            int oldSeq = -1;
            JSONObject json = queryDbJsonWithOptions(sql, -1, options);
            if (json != null) {
                JSONArray liveList = json.getJSONArray("result");
                HashMap arrivalTime = new HashMap();
                String oldPlate = "";
                String oldDirection = "";
                // Rows start at index 1, as in fetchCarPositions; row 0 is never read.
                for (int row = 1; row < liveList.length(); row++) {
                    JSONArray dataRecord = liveList.getJSONObject(row).getJSONArray("data");
                    String platenum = dataRecord.getString(0);
                    String direction = dataRecord.getString(1);
                    int seq = Integer.parseInt(dataRecord.getString(2));
                    String gpstime = normalizeTime(dataRecord.getString(3));

                    // Times before 04:00 are skipped before any grouping, so they neither start
                    // nor end a group.
                    if (gpstime == null) continue;

                    if (seq < oldSeq || !platenum.equals(oldPlate) || !direction.equals(oldDirection)) {
                        if (arrivalTime.size() > 3 || i2 < 4 && arrivalTime.size() > 1) {
                            String boardTime = estimateArrivalText(arrivalTime, approxSeq);
                            if (boardTime != null)
                                foundTimeList.add(boardTime);
                            if (debugEnabled)
                                System.out.println("Got arrivaltime: " + approxSeq + " -> " + boardTime);
                        }
                        arrivalTime.clear();
                    }

                    // A repeated sequence keeps its first time, except sequence 1, where the
                    // latest wins.
                    if (oldSeq != seq || seq == 1) {
                        arrivalTime.put(seq, gpstime);
                    }
                    if (debugEnabled)
                        System.out.println(platenum + " " + direction + " " + seq + " " + gpstime);

                    oldDirection = direction;
                    oldSeq = seq;
                    oldPlate = platenum;
                }
                // The last group is used at any size, unlike the ones before it.
                if (arrivalTime.size() > 0) {
                    String boardTime = estimateArrivalText(arrivalTime, approxSeq);
                    if (boardTime != null)
                        foundTimeList.add(boardTime);
                    if (debugEnabled)
                        System.out.println("Got arrivaltime: " + approxSeq + " -> " + boardTime);
                    arrivalTime.clear();
                }
            }
            Collections.sort(foundTimeList, new PlainStringComparator());
            return foundTimeList;
        } catch (Exception e) {
        }
        return foundTimeList;
    }

    /**
     * For each schedule of this route, direction 1 sequences are offset by startSeq - 1, so with
     * startSeq 21, s 1 becomes 21. With a last-bus marker, every time in that direction becomes
     * fixed text and outHasLastBus records the direction. A stop is found by city prefix plus its
     * "i" code first, then by sequence. The first time for a key wins; the second entry for the
     * same stop id goes under id_1.
     */
    private static HashMap buildArrivalMap(String routeId, ArrayList stopInfoRows, JSONArray schedules, int startSeq, HashMap outHasLastBus) {
        HashMap arrivalMap = new HashMap();
        try {
            Date date = new Date();
            new StringBuilder(String.valueOf(String.format("%04d", Integer.valueOf(date.getYear() + 1900))));
            String.format("%02d", Integer.valueOf(date.getMonth() + 1));
            String.format("%02d", Integer.valueOf(date.getDate()));
            new SimpleDateFormat("yy/MM/dd HH:mm:ss");
            for (int i = 0; i < schedules.length(); i++) {
                JSONObject schedule = schedules.getJSONObject(i);
                if (schedule.getString("r").equals(routeId)) {
                    String direction = "" + schedule.getInt("d");
                    JSONArray stops = schedule.getJSONArray("s");
                    boolean lastBus = hasLastBus(stops);
                    if (lastBus) {
                        outHasLastBus.put(direction, 1);
                    }
                    HashSet stopCodes = new HashSet();
                    HashMap duplicateCount = new HashMap();
                    for (int j = 0; j < stops.length(); j++) {
                        JSONObject stop = stops.getJSONObject(j);
                        int seq = stop.getInt("s");
                        if (direction.equals("1")) {
                            seq += startSeq - 1;
                        }
                        String time = stop.getString("t");
                        if (lastBus) {
                            time = "\u672b\u73ed\u5df2\u904e";
                        }
                        String stopCode = "";
                        if (stop.has("i")) {
                            stopCode = stop.getString("i");
                        }
                        String stopId;
                        if (stopCode != null && !stopCode.isEmpty()) {
                            stopCodes.add(stopCode);
                            String cityPrefix = routeId.substring(0, 3);
                            stopId = findStopIdByPrefix(stopInfoRows, direction, cityPrefix + stopCode);
                            if (stopId == null) {
                                stopId = findStopIdBySequence(stopInfoRows, direction, seq);
                            }
                        } else {
                            stopId = findStopIdBySequence(stopInfoRows, direction, seq);
                        }
                        Integer count = (Integer) duplicateCount.get(stopId);
                        if (count != null) {
                            stopId = stopId + "_" + (count.intValue() + 1);
                            duplicateCount.put(stopId, count.intValue() + 1);
                        } else {
                            duplicateCount.put(stopId, 0);
                        }
                        if (stopId != null && arrivalMap.get(stopId) == null) {
                            arrivalMap.put(stopId, time);
                        }
                    }
                }
            }
            return arrivalMap;
        } catch (Exception e) {
        }
        return arrivalMap;
    }

    public static JSONObject fetchServerParameters(String str, String str2, String str3, int i, ArrayList arrayList, ArrayList arrayList2, String str6, String str7, boolean z, String str8, String str9, String str10) {
        return fetchParametersMultiThread(str, str2, str3, i, arrayList, arrayList2, str6, str7, z, str8, str9, str10);
    }

    /**
     * ReadBusInfoDB is cleared before and after the request unless the package name contains
     * widget or starts with service or the given key; both key checks resolve alike, since aa+ and
     * bb- both become '.'. Type 1 renews the session stamp (not for service names), type 2 asks
     * for configuration only, and type 0 sends ApiConfig's count summary as rl. Widgets always
     * send session=widget. A null name, failed request or empty reply gives an empty object.
     */
    static JSONObject fetchDownloadParameters(String serverHost, String citycode, String version, String serial, int type, ArrayList cityIdList, ArrayList cityList, String sn, String str8, boolean z, String str9, String str10, String str11) {

        JSONObject data = new JSONObject();
        try {
            String startKey = restoreDomainSeparators("comxx*goderaa+bus");
            if (!str8.toLowerCase().contains("widget") && !str8.startsWith(startKey) && !str8.toLowerCase().startsWith("service"))
                ReadBusInfoDB.clear();
            if (type == 1 && !str8.toLowerCase().startsWith("service"))
                updateSessionStamp();
            String modeStr = "&type=" + type;
            if (type == 2) modeStr = "&cfgonly=1";
            String sessionStr = "";
            if (!session.isEmpty()) sessionStr = "&session=" + session;
            if (str8.toLowerCase().contains("widget")) sessionStr = "&session=" + "widget";
            StringBuilder citylist = new StringBuilder();
            if (cityList != null)
                for (String name : (ArrayList<String>) cityList) {
                    if (!(citylist.toString().isEmpty())) citylist.append(",");
                    citylist.append(name);
                }
            StringBuilder cityidlist = new StringBuilder();
            if (cityIdList != null)
                for (String cityId : (ArrayList<String>) cityIdList) {
                    if (!(cityidlist.toString().isEmpty())) cityidlist.append(",");
                    cityidlist.append(cityId);
                }
            String tsStr = "";
            if (z) tsStr = "&ts=1";

            String fontType = "&fonttype=" + str9;
            String rl = "&rl=" + str10;
            String rt = "&rt=" + str11;

            String seqStr = "";
            try {
                Date now = new Date();
                int hour = now.getHours();
                int min = now.getMinutes();
                // seq is local HHmm, e.g. 14:05 gives 1405.
                seqStr = "&seq=" + String.format("%02d", new Object[]{hour}) + String.format("%02d", min);

            } catch (Exception e) {
            }

            if (type == 0) {
                try {
                    String rlStr = ApiConfig.getCountsSummary();
                    if (!rlStr.isEmpty()) {
                        // Counts are cut to 242 characters: a 300-character summary sends its
                        // first 242.
                        if (rlStr.length() > 242) rlStr = rlStr.substring(0, 242);
                        rl = "&rl=motc" + rlStr;
                        try {
                            ReadBusInfoDB.log("MOTCApiCount: " + rlStr);
                        } catch (Exception e) {
                        }
                    }
                } catch (Exception e) {
                }
            }
            String tokenStr = getTokenParam();
            String url = resolveUrl(serverHost + getPathSegmentOne() + "yy*getDownloadParameteraa+pl") + "?citycode=" + citycode + "&version=" + version + "&serial=" + serial + modeStr + "&noenc=1" + "&cityidlist=" + cityidlist.toString() + "&server=" + serverHost + "&citylist=" + citylist + "&sn=" + URLEncoder.encode(sn) + "&pname=" + URLEncoder.encode(str8) + tsStr + fontType + rl + rt + seqStr + tokenStr + sessionStr;
            String urlGotResult = fetchUrl(url, 500, 2500);

            if (urlGotResult != null && !urlGotResult.isEmpty()) {
                data = new JSONObject(urlGotResult);
            }

            String restoreKey = "comxx*goderbb-bus";
            if (!str8.toLowerCase().contains("widget") && !str8.startsWith(restoreDomainSeparators(restoreKey)) && !str8.toLowerCase().startsWith("service"))
                ReadBusInfoDB.clear();

        } catch (Exception ex) {
        }
        return data;
    }

    /**
     * Local HHmmss, e.g. 14:03:09 gives "140309"; the stamp repeats daily.
     */
    public static void updateSessionStamp() {
        try {
            Date date = new Date();
            session = String.format("%02d", new Object[]{date.getHours()}) + String.format("%02d", new Object[]{date.getMinutes()}) + String.format("%02d", new Object[]{date.getSeconds()});
        } catch (Exception e) {
        }
    }

    public static void setAllowHttpFallback(boolean allowHttpFallback2) {
        allowHttpFallback = allowHttpFallback2;
    }

    public static boolean downloadDiffPackage(String baseUrl, String outputDir) {
        return downloadDiffDb(baseUrl, outputDir);
    }

    /**
     * The file is saved in str2 under the last path segment, e.g. "DownloadBusDatazz*maskdata.zip"
     * is saved as maskdata.zip. After a successful download, every file in str2 whose name
     * contains a ';'-separated part of str3 is deleted, the fresh download included. With z the
     * archive is extracted and deleted; without it, it stays. i is passed on as the timeout.
     */
    private static boolean unpackDownload(String str, String str2, boolean z, String str3, int i) {
        try {
            String[] split = resolveUrl(str).split("/");
            String str4 = split[split.length - 1];
            String str5 = str2 + "/" + str4;
            boolean b = downloadFileWithExecutor(resolveUrl(ApiEndpoints.currentHost() + str), str5, i);
            if (b) {
                if (str3 != null) {
                    try {
                        File[] listFiles = new File(str2).listFiles();
                        String[] split2 = str3.split(";");
                        for (int i2 = 0; i2 < split2.length; i2++) {
                            for (int i3 = 0; i3 < listFiles.length; i3++) {
                                if (listFiles[i3].getName().contains(split2[i2])) {
                                    listFiles[i3].delete();
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                }
                if (!z) {
                    b = true;
                } else if (!ArchiveHelper.extractZip(str5, str2)) {
                    return false;
                }
                if (z) {
                    File file = new File(str5);
                    if (file.exists()) {
                        file.delete();
                    }
                }
            } else {
                return false;
            }
        } catch (Exception e2) {
            return false;
        }
        return true;
    }

    public static String resolveUrl(String str) {
        return buildUrl(str);
    }

    /**
     * Like downloadInThread but with TypedDownloadCallable; failures return null without a trace.
     */
    private static String downloadStringInThread(String str, int i, int i2, int i3) {
        ExecutorService newFixedThreadPool = Executors.newFixedThreadPool(1);
        Future submit = newFixedThreadPool.submit(new TypedDownloadCallable(str, i, i2, i3));
        String str2 = null;
        try {
            str2 = (String) submit.get();
        } catch (Exception e) {
        }
        newFixedThreadPool.shutdown();
        return str2;
    }

    public static String fetchRouteMapUrl(String str, String routeName, String str3) {
        try {
            String tokenParam = getTokenParam();
            String fullUrl = resolveUrl(ApiEndpoints.currentHost() + getPathSegmentOne() + "yy*getRouteMapOrScheduleUrl" + getPathSegmentTwo() + "?routeid=");
            return fetchUrl(fullUrl + str + "&type=" + str3 + "&routename=" + routeName + tokenParam, 500, 2500);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Starts from "[]" so a failure while building returns an empty JSON array text; a failed
     * download itself returns null.
     */
    private static String fetchPopularTypesRaw(String str, String pname, String str3, String language) {
        String str4 = "[]";
        try {
            String str5 = "&ts=" + new Date().getTime();
            String fullUrl = resolveUrl(ApiEndpoints.currentHost() + getPathSegmentOne() + "zz*getPopularType" + getPathSegmentTwo() + "?citycode=" + str + "&pname=" + pname + "&language=" + language + str5);
            str4 = downloadText(fullUrl);

        } catch (Exception e) {
        }
        return str4;
    }

    /**
     * Maps plate -> direction -> GPS times, one per trip: the latest time still at the trip's
     * first recorded sequence. A trip starts when the plate or direction changes or the sequence
     * goes down. Each direction key also maps, in the same map, to one shared map holding "1" ->
     * empty list.
     */
    public static HashMap fetchCarPositions(String str, String str2) {
        HashMap hashMap = new HashMap();
        try {
            JSONObject json = queryDbJson("<s> platenum,direction,gpstime,seq from carinforealtime where routeid='" + str + "' and gpsdate='" + str2 + "' order by platenum,gpstime", -1);
            if (json != null) {
                JSONArray jSONArray = json.getJSONArray("result");
                HashMap HashMap2 = new HashMap();
                HashMap2.put("1", new ArrayList());
                String oldPlatenum = "";
                String oldDirection = "";
                int i = 1;
                boolean nearbySeq = false;
                int oldSeq = -1;
                while (i < jSONArray.length()) {
                    JSONArray item = jSONArray.getJSONObject(i).getJSONArray("data");
                    String platenum = item.getString(0);
                    String direction = item.getString(1);
                    String gpstime = item.getString(2);
                    int seq = Integer.parseInt(item.getString(3));
                    if (nearbySeq && platenum.equals(oldPlatenum) && direction.equals(oldDirection) && seq == oldSeq) {
                        // same bus still at the same stop: keep the latest time
                        HashMap subHashMap3 = (HashMap) hashMap.get(platenum);
                        if (subHashMap3 != null) {
                            ArrayList subArrayList4 = (ArrayList) subHashMap3.get(direction);
                            if (subArrayList4 != null && subArrayList4.size() > 0) {
                                subArrayList4.set(subArrayList4.size() - 1, gpstime);
                            }
                        }
                    } else if (oldSeq != -1 && oldSeq > seq || !platenum.equals(oldPlatenum) || !direction.equals(oldDirection)) {
                        HashMap subHashMap = (HashMap) hashMap.get(platenum);
                        if (subHashMap == null) {
                            HashMap subHashMap2 = new HashMap();
                            ArrayList subArrayList = new ArrayList();
                            subArrayList.add(gpstime);
                            subHashMap2.put(direction, subArrayList);
                            hashMap.put(platenum, subHashMap2);
                        } else {
                            ArrayList subArrayList2 = (ArrayList) subHashMap.get(direction);
                            if (subArrayList2 == null) {
                                ArrayList subArrayList3 = new ArrayList();
                                subArrayList3.add(gpstime);
                                subHashMap.put(direction, subArrayList3);
                            } else {
                                subArrayList2.add(gpstime);
                            }
                        }
                        nearbySeq = true;
                    } else {
                        nearbySeq = false;
                    }
                    hashMap.put(direction, HashMap2);
                    i++;
                    oldSeq = seq;
                    oldPlatenum = platenum;
                    oldDirection = direction;
                }
                return hashMap;
            }
        } catch (Exception e) {
        }
        return hashMap;
    }

    /**
     * Ten numbered hosts in two rounds of five; slot j uses host number j + 1, the first without a
     * number (j 6 gives apiserver7). A round waits for all five, and null or "{}" never wins. The
     * second round runs only when the first gave nothing; with both empty the result is an empty
     * object.
     */
    private static JSONObject fetchParametersMultiThread(String str, String version, String serial, int dtype, ArrayList arrayList, ArrayList arrayList2, String str6, String str7, boolean z, String str8, String str9, String routetype) {
        JSONObject jSONObject2 = null;
        // Two rounds of five servers; the fastest non-empty answer wins.
        for (int k = 0; k < 2; k++) {
            try {
                long currentTimeMillis = System.currentTimeMillis();
                ExecutorService newFixedThreadPool = Executors.newFixedThreadPool(5);
                ArrayList arrayList3 = new ArrayList();
                // Reset each round; each TimedQueryTask gets its 0-4 slot as the last argument.
                threadTimes = new int[5];
                for (int j = k * 5; j < (k + 1) * 5; j++) {
                    String str11 = "apiserver" + (j == 0 ? "" : "" + (j + 1)) + "xx*exampleyy*";
                    arrayList3.add(newFixedThreadPool.submit(new TimedQueryTask(str11, str, version, serial, dtype, arrayList, arrayList2, str6, str7, z, str8, str9, routetype, j - (k * 5))));
                }

                int i = 9999999;
                int i2 = -1;
                JSONObject best = null;
                for (int i3 = 0; i3 < 5; i3++) {
                    try {
                        JSONObject jSONObject = (JSONObject) ((Future) arrayList3.get(i3)).get();
                        if (debugEnabled) {
                            System.out.println("Thread " + i3 + " : " + threadTimes[i3] + " ms");
                        }
                        // Replies are ranked by the time each task recorded, not by the order they
                        // are collected.
                        if (jSONObject != null && !jSONObject.toString().equals("{}") && threadTimes[i3] < i) {
                            if (debugEnabled) {
                                System.out.println("Correct Server !!! " + i3);
                            }
                            i = threadTimes[i3];
                            i2 = i3;
                            best = jSONObject;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (best != null) {
                    if (debugEnabled) {
                        System.out.println("minServer: " + i2 + " minTime: " + i);
                        System.out.println("MinObj: " + best);
                    }
                    jSONObject2 = best;
                }
                newFixedThreadPool.shutdown();
                long currentTimeMillis2 = System.currentTimeMillis();
                if (debugEnabled) {
                    System.out.println("MultiThread download takes " + (currentTimeMillis2 - currentTimeMillis) + " ms");
                }
                if (best != null) {
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                break;
            } catch (Throwable e) {
                break;
            }
        }
        if (jSONObject2 == null) {
            return new JSONObject();
        }
        return jSONObject2;
    }

    /**
     * Once installed, later calls return at once. It sets the default socket factory for every
     * HttpsURLConnection in the JVM, not only this class's. A failure prints and leaves the flag
     * false, so the next call tries again.
     */
    public static void installDefaultSslContext() {
        if (defaultSslContextInstalled) return;
        ReadBusInfoDB.log("installDefaultSslContext");
        TrustManager[] platformTrust = new TrustManager[]{new PlatformTrustManager()};
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, platformTrust, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
            defaultSslContextInstalled = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setBackgroundEnabled(boolean bl) {
        backgroundEnabled = bl;
    }

    public static String getPathSegmentOne() {
        return decodeKeyName(pathSegmentOne);
    }

    /**
     * Blocking text download with 8000 and 8000 passed to DownloadCallable and the flag false;
     * null on failure.
     */
    public static String downloadText(String url) {
        return downloadInThread(url, 8000, 8000, false);
    }

    /**
     * Any language containing "en", e.g. "en-us", picks the English folder; a null language
     * returns null.
     */
    public static String buildPicUrl(String str, String language) {
        if (str == null) return null;
        try {
            String str3 = language.toLowerCase().contains("en") ? "en" : "";
            return resolveUrl(ApiEndpoints.currentHost() + "pic" + str3 + "yy*") + str;
        } catch (Exception handler) {
            return null;
        }
    }

    /**
     * Maps stopid to the distinct "f1_f2_f3_travel" strings, e.g. 30, 24, 15 and no travel give
     * "30_24_15_@". Underscores inside values become spaces so '_' only separates. srclist and
     * header are added when non-empty; a missing srclist is ignored, a missing header returns what
     * was read so far.
     */
    private static HashMap parseMrtFareRoutes(String str, String str2, String str3) {
        HashMap hashMap = new HashMap();
        try {
            String str4 = getTokenParam();
            String fullUrl = resolveUrl(ApiEndpoints.currentHost() + getPathSegmentOne() + "zz*getMRTFare" + getPathSegmentTwo() + "?citycode=" + str + "&src=" + URLEncoder.encode(str2) + "&dstrouteid=" + str3 + "&version=2.0" + str4);
            if (debugEnabled) {
                System.out.println(fullUrl);
            }
            String downloadText = downloadText(fullUrl);
            if (downloadText != null) {
                JSONObject jSONObject = new JSONObject(downloadText);
                JSONArray jSONArray = jSONObject.getJSONArray("fare");
                for (int i = 0; i < jSONArray.length(); i++) {
                    JSONObject jSONObject2 = jSONArray.getJSONObject(i);
                    String string = jSONObject2.getString("stopid");
                    String replace = jSONObject2.get("f1").toString().replace("_", " ");
                    String replace2 = jSONObject2.get("f2").toString().replace("_", " ");
                    String replace3 = jSONObject2.get("f3").toString().replace("_", " ");
                    String replace4 = jSONObject2.get("travel").toString().replace("_", " ");
                    if (replace4.isEmpty()) {
                        replace4 = "@";
                    }
                    String str5 = replace + "_" + replace2 + "_" + replace3 + "_" + replace4;
                    ArrayList arrayList = (ArrayList) hashMap.get(string);
                    if (arrayList == null) {
                        arrayList = new ArrayList();
                        arrayList.add(str5);
                        hashMap.put(string, arrayList);
                    } else if (!arrayList.contains(str5)) {
                        arrayList.add(str5);
                    }
                }
                try {
                    JSONArray jSONArray2 = jSONObject.getJSONArray("srclist");
                    ArrayList arrayList2 = new ArrayList();
                    for (int i2 = 0; i2 < jSONArray2.length(); i2++) {
                        arrayList2.add(jSONArray2.getString(i2));
                    }
                    if (arrayList2.size() > 0) {
                        hashMap.put("srclist", arrayList2);
                    }
                } catch (Exception e) {
                }
                JSONArray jSONArray3 = jSONObject.getJSONArray("header");
                ArrayList arrayList3 = new ArrayList();
                for (int i3 = 0; i3 < jSONArray3.length(); i3++) {
                    arrayList3.add(jSONArray3.getString(i3));
                }
                if (arrayList3.size() > 0) {
                    hashMap.put("header", arrayList3);
                }
                return hashMap;
            }
        } catch (Exception e) {
        }
        return hashMap;
    }

    public static void initRoutes(String[] sornot) {
    }

    /**
     * type is the attempt count; -1 means one attempt that treats 301/302 like any non-200 reply,
     * and 0 makes none. Otherwise a redirect restarts with the Location URL and type -1, so at
     * most one hop is followed. gzip is always requested but unwrapped only when the reply says
     * gzip. A first 409 sets cookieRequired and repeats without counting.
     */
    private static byte[] downloadBytes(String urlString, int connectTimeout, int readTimeout, int type) {
        String urlToTry = urlString;
        int nTry;
        int n = 0;
        if (type == -1) {
            nTry = 1;
        } else {
            nTry = type;
        }
        byte[] byteArray = null;
        while (n < nTry) {
            int fakeId = (int) (Math.random() * 10000);
            try {
                if (debugEnabled) {
                    System.out.println("[BUS] Downloading ...." + urlString);
                }
                ReadBusInfoDB.log("[HTTPSDOWNLOAD ID#" + fakeId + "] " + connectTimeout + " " + readTimeout + " " + urlString);
                URL url = new URL(urlToTry);
                installDefaultSslContext();
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                if (connectTimeout != 0) {
                    connection.setConnectTimeout(connectTimeout);
                }
                if (readTimeout != 0) {
                    connection.setReadTimeout(readTimeout);
                }
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Accept-Encoding", "gzip");
                connection.setRequestProperty("User-Agent", userAgent);
                if (cookieRequired) {
                    connection.setRequestProperty("Cookie", "humans_21909=1");
                }
                int responseCode = connection.getResponseCode();
                if (type == -1 || responseCode != HttpURLConnection.HTTP_MOVED_PERM && responseCode != HttpURLConnection.HTTP_MOVED_TEMP) {
                    if (!cookieRequired && responseCode == HttpURLConnection.HTTP_CONFLICT) {
                        cookieRequired = true;
                        connection.disconnect();
                        continue;
                    }
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        InputStream inputStream = connection.getInputStream();
                        String contentEncoding = connection.getContentEncoding();
                        GZIPInputStream gzipInputStream = null;
                        if (contentEncoding != null && "gzip".equals(contentEncoding)) {
                            gzipInputStream = new GZIPInputStream(inputStream);
                        }
                        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                        byte[] buffer = new byte[8192];
                        if (gzipInputStream != null) {
                            while (true) {
                                int bytesRead = gzipInputStream.read(buffer);
                                if (bytesRead <= 0) {
                                    break;
                                }
                                outputStream.write(buffer, 0, bytesRead);
                            }
                        } else {
                            while (true) {
                                int bytesRead = inputStream.read(buffer);
                                if (bytesRead <= 0) {
                                    break;
                                }
                                outputStream.write(buffer, 0, bytesRead);
                            }
                        }
                        byteArray = outputStream.toByteArray();
                        outputStream.close();
                        if (gzipInputStream != null) {
                            gzipInputStream.close();
                        }
                        inputStream.close();
                    } else if (debugEnabled) {
                        System.out.println("No file to download. Server replied HTTP code: ");
                    }
                    connection.disconnect();
                } else {
                    String redirectUrl = connection.getHeaderField("Location");
                    if (redirectUrl == null) {
                        connection.disconnect();
                    } else {
                        return downloadBytes(redirectUrl, connectTimeout, readTimeout, -1);
                    }
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e2) {
                e2.printStackTrace();
            } catch (Exception e3) {
            }
            if (byteArray != null) {
                break;
            }
            ReadBusInfoDB.log("[HTTPSRESULT ID#" + fakeId + "] Failed!!");
            n++;
            if (n == nTry) {
                break;
            }
        }
        return byteArray;
    }

    public static String getPathSegmentTwo() {
        return decodeKeyName(pathSegmentTwo);
    }

    /**
     * Read limit raised to 30 s; connect stays at 8 s and the cache still applies.
     */
    public static String fetchTextLong(String url) {
        String str2 = "";
        try {
            str2 = downloadTextTimeout(resolveUrl(ApiEndpoints.currentHost() + url), 30000);
        } catch (Exception e) {
        }
        return str2;
    }

    /**
     * "*" asks for every route id, any other non-null value is sent as the direction, and null
     * sends neither. Null on failure.
     */
    public static String fetchRouteShape(String routeId, String str2) {
        try {
            String str3 = str2 != null ? str2.equals("*") ? "&multirouteid=1" : "&direction=" + str2 : "";
            String tokenParam = getTokenParam();
            String fullUrl = resolveUrl(ApiEndpoints.currentHost() + getPathSegmentOne() + "/getrouteshape" + getPathSegmentTwo()) + "?routeid=" + routeId + str3 + tokenParam;
            return fetchUrl(fullUrl, 5000, 5000);
        } catch (Exception e) {
            return null;
        }
    }

    private static String fetchPlaceReview(String str, String str2, String str3) {
        String str4 = null;
        try {
            String tokenParam = getTokenParam();
            str4 = downloadText(resolveUrl(ApiEndpoints.currentHost() + getPathSegmentOne() + "zz*getPlaceReview2" + getPathSegmentTwo() + "?placeid=" + URLEncoder.encode(str2) + "&citycode=" + str + "&serial=" + str3 + tokenParam));
        } catch (Exception e) {
        }
        return str4;
    }

    /**
     * Local time as HH:mm, e.g. "07:05"; empty on failure.
     */
    public static String currentTimeText() {
        String str = "";
        try {
            Date date = new Date();
            str = String.format("%02d", new Object[]{date.getHours()}) + ":" + String.format("%02d", new Object[]{date.getMinutes()});
        } catch (Exception e) {
        }
        return str;
    }

    public static String fetchTrimmedText(String str) {
        return downloadTrimmedText(str);
    }

    /**
     * id and the tk2 client token always go in the body; data is URL-encoded and added only when
     * not null. Null on failure.
     */
    public static String postForm(String str, String str2) {
        try {
            String str4 = Type2Downloader.prepareUrl(ApiEndpoints.currentHost() + getPathSegmentOne() + "zz*getPostData" + getPathSegmentTwo());
            String tokenParam = getTokenParam();
            String str6 = "id=" + str + "&tk2=" + clientToken + tokenParam;
            return fetchUrlWithPayload(str4, 1000, 8000, str2 != null ? str6 + "&data=" + URLEncoder.encode(str2) : str6, "application/x-www-form-urlencoded");
        } catch (Exception e) {
            return null;
        }
    }

    public static String getMaskLocation() {
        return readMaskLocation();
    }

    /**
     * Blocks until TypedDownloadCallable returns, with type 2; any failure returns null.
     */
    public static String fetchServerData(String type, String str2) {
        try {
            String bookmarkLink = Type2Downloader.prepareUrl(ApiEndpoints.currentHost() + getPathSegmentOne() + "zz*downloadServerData" + getPathSegmentTwo());
            String tokenParam = getTokenParam();
            String str5 = Type2Downloader.appName != null ? "&pname=" + Type2Downloader.appName : "";
            String str6 = "&dbs=" + Type2Downloader.dbs;
            String params = "citycode=" + str2 + "&tk2=" + clientToken + tokenParam + "&type=" + type + str6 + str5;
            return downloadStringInThread(bookmarkLink + "?" + params, 1000, 16000, 2);
        } catch (Exception e) {
            return null;
        }
    }

    public static HashMap getMrtFares(String str) {
        return parseMrtFares(str);
    }

    private static Boolean downloadFile(String urlStr, String outputFile) {
        return downloadFileWithExecutor(urlStr, outputFile, 0);
    }

    public static void clearMessageCache() {
        HashMap cache = messageCache;
        if (cache != null) {
            cache.clear();
        }
    }

    public static void refreshEstimateTimes(String routeId) {
        updateRouteEstimates(routeId);
    }

    public static String currentTimeParam() {
        return currentTimestampParam();
    }

    /**
     * Creates the folder if needed; "" when download, extraction or reading fails.
     */
    public static String loadMaskLocation(String path) {
        try {
            File fileLocation = new File(path);
            if (!fileLocation.exists()) fileLocation.mkdirs();

            if (downloadAndUnpack("DownloadBusDatazz*masklocation0319.zip", path, true)) {
                return FileUtil.read(path + "/masklocation.csv", "UTF-8");
            }
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Fetches dbName/str.zip into str2, extracts it there and deletes the archive; the archive
     * stays when extraction fails.
     */
    private static boolean downloadAndUnzipDb(String str, String str2) {
        try {
            String outputFile = str2 + "/" + str + ".zip";
            String URLMOTC = resolveUrl(ApiEndpoints.currentHost() + dbName + "yy*" + str + ".zip");
            if (!downloadFile(URLMOTC, outputFile)) {
                return false;
            }
            if (!ArchiveHelper.extractZip(outputFile, str2)) return false;
            File file = new File(outputFile);
            if (file.exists()) file.delete();
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public static String fetchPnameStatus() {
        try {
            String tokenParam = getTokenParam();
            String str1 = "&tk2=" + clientToken;
            String str2 = resolveUrl(ApiEndpoints.currentHost() + getPathSegmentOne() + ApiConfig.decode("/dgfettwHrotsutiToopkgesnw") + getPathSegmentTwo()) + "?pname=" + Type2Downloader.appName + tokenParam + str1;
            return fetchUrl(str2, 5000, 5000);
        } catch (Exception e) {
            return "";
        }
    }

    public static String loadMaskData(String path) {
        try {
            File fileLocation = new File(path);
            if (!fileLocation.exists()) fileLocation.mkdirs();

            if (downloadAndUnpack("DownloadBusDatazz*maskdata.zip", path, true)) {
                return FileUtil.read(path + "/maskdata.csv", "UTF-8");
            }
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Uses the fixed citydb5_diff folder, so setDbNameOverride does not affect it.
     */
    private static boolean downloadDiffDb(String baseUrl, String outputDir) {
        try {
            String outputFile = outputDir + "/" + baseUrl + ".zip";
            String URLMOTC = resolveUrl(ApiEndpoints.currentHost() + "citydb5_diffyy*" + baseUrl + ".zip");
            if (!downloadFile(URLMOTC, outputFile)) {
                return false;
            }
            if (!ArchiveHelper.extractZip(outputFile, outputDir)) return false;
            File file = new File(outputFile);
            if (file.exists()) file.delete();
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public static String getTokenParam() {
        return buildTokenParam();
    }

    /**
     * Only the first three characters of the route id are sent, and each comma-separated reply
     * item is prefixed with them: prefix "abc" and reply "1,2" give abc1 and abc2. Errors print
     * and return what was added so far.
     */
    public static HashSet fetchTripDirections(String str) {
        HashSet hashSet = new HashSet();
        try {
            String substring = str.substring(0, 3);
            long currentTimeMillis = System.currentTimeMillis();
            String tokenParam = getTokenParam();
            String fullUrl = buildUrl(ApiEndpoints.currentHost() + getPathSegmentOne() + "yy*getGTFSTripDirection" + getPathSegmentTwo()) + "?routeid=" + substring + "&getvalidroutes=1" + tokenParam;
            String directions = fetchUrl(fullUrl, 500, 2500);
            long currentTimeMillis2 = System.currentTimeMillis();
            if (directions != null && !directions.isEmpty()) {
                for (String str3 : directions.split(",")) {
                    hashSet.add(substring + str3);
                }
            }
            long currentTimeMillis3 = System.currentTimeMillis();
            if (debugEnabled) {
                System.out.println("Getting TRipDirection: " + (currentTimeMillis2 - currentTimeMillis) + " " + (currentTimeMillis3 - currentTimeMillis));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hashSet;
    }

    /**
     * Passes true as the flag, as the other .gz feeds do; null on failure.
     */
    public static String fetchTrafficAlert() {
        String alert = null;
        try {
            alert = fetchUrlWithTimeout(resolveUrl(ApiEndpoints.currentHost() + "busyy*traalert.gz"), 1000, 3000, true);
        } catch (Exception e) {
        }

        return alert;
    }

    /**
     * Changes the folder used by downloadZipPackage only; downloadDiffPackage keeps its own.
     */
    public static void setDbNameOverride(String name) {
        setDbName(name);
    }

    public static String fetchStationStatus() {
        String fetchUrl = null;
        try {
            fetchUrl = fetchUrlWithTimeout(resolveUrl(ApiEndpoints.currentHost() + "busyy*stationstatus.gz"), 1000, 3000, true);
        } catch (Exception e) {
        }
        return fetchUrl;
    }

    /**
     * Cached per city until clearMessageCache; a null reply is not cached, so it is asked again
     * next time.
     */
    public static String getRealtimeMessage(String cityCode) {
        try {
            String msg = (String) messageCache.get(cityCode);
            if (msg == null) {
                String sql = "<s> messagetw from realtimemsg where citycode='" + cityCode + "'";
                msg = queryDbText(sql, -1, "&format=1");
                if (msg != null) {
                    messageCache.put(cityCode, msg);
                }
            }
            return msg;
        } catch (Exception e) {
            return null;
        }
    }

    public static String fetchDelayInfo() {
        String fetchUrl = null;
        try {
            fetchUrl = fetchUrlWithTimeout(resolveUrl(ApiEndpoints.currentHost() + "busyy*delayinfo.gz"), 1000, 3000, true);
        } catch (Exception e) {
        }
        return fetchUrl;
    }

    // Returns null for times before 04:00, otherwise the time re-formatted as HH:mm.
    public static String normalizeTime(String time) {
        try {
            // Only 5-character input is checked: "03:59" gives null and "7:30" comes back
            // unchanged, as does unparsable text.
            if (time.length() != 5) {
                return time;
            }
            int hour = Integer.parseInt(time.substring(0, 2));
            int minute = Integer.parseInt(time.substring(3, 5));
            if (hour < 4) {
                return null;
            }
            time = String.format("%02d:%02d", Integer.valueOf(hour), Integer.valueOf(minute));
        } catch (Exception e) {
        }
        return time;
    }

    public static String fetchSeatStatus() {
        String fetchUrl = null;
        try {
            fetchUrl = fetchUrlWithTimeout(resolveUrl(ApiEndpoints.currentHost() + "busyy*seatstatus.gz"), 1000, 3000, true);
        } catch (Exception e) {
        }
        return fetchUrl;
    }

    public static String fetchPopularRoutes(String str) {
        String str2 = "";
        try {
            String tokenParam = getTokenParam();
            str2 = downloadText(resolveUrl(ApiEndpoints.currentHost() + "wordcloud/getPopularRoute" + getPathSegmentTwo() + "?citycode=" + str + tokenParam));
        } catch (Exception e) {
        }
        return str2;
    }

    /**
     * Returns the policy URL; nothing is downloaded.
     */
    public static String fetchPrivacyPolicy(String str) {
        try {
            String tokenParam = getTokenParam();
            String fullUrl = resolveUrl(ApiEndpoints.currentHost() + "policyyy*getPersonalPrivacyaa+pl");
            return fullUrl + "?appname=" + str + tokenParam;
        } catch (Exception e) {
            return "";
        }
    }

    private static String readMaskLocation() {
        String str = "";
        try {
            str = downloadText(resolveUrl(ApiEndpoints.currentHost() + "buszz*masklocation.csv"));
        } catch (Exception e) {
        }
        return str;
    }

    /**
     * Returns the URL only; nothing is downloaded.
     */
    public static String fetchCityData(String citycode) {
        try {
            return resolveUrl(ApiEndpoints.currentHost() + "?citycode=" + citycode);
        } catch (Exception e) {
            return "";
        }
    }

    public static String fetchPrivacyPolicyForSource(String str) {
        try {
            String tokenParam = getTokenParam();
            String fullUrl = resolveUrl(ApiEndpoints.currentHost() + "policyyy*getPersonalPrivacyaa+pl");
            return fetchUrl(fullUrl + "?datasource=" + str + tokenParam, 500, 2500);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Manual check: prints the raw schedule reply and the stop -> time map, with startSeq fixed at
     * 10.
     */
    private static void runDemo() {
        ReadBusInfoDB.initialize("citydb/bustaoyuandb", "Zh_tw");
        String[] routeIds = new String[]{"tao5086"};
        JSONArray arrivalsFromServer = fetchSchedulesWithOptions(routeIds, null, null, null, null, null);
        System.out.println(arrivalsFromServer);
        ArrayList stopInfoRows = ReadStopInfo.getStopInfoByRouteId(routeIds[0]);
        HashMap arrivalTimeMap = mapArrivalsFromSchedule(routeIds[0], stopInfoRows, arrivalsFromServer, 10, new HashMap());
        System.out.println(arrivalTimeMap);
    }

    // Request token: the UTC month and day (MMdd) XORed with a fixed mask.
    private static String buildTokenParam() {
        try {
            // GMT-00:00 is UTC, so the token follows the UTC date.
            TimeZone timeZone = TimeZone.getTimeZone("GMT-" + String.format("%02d", new Object[]{0}) + ":00");
            Math.random();
            // The loop always leaves the second constant in authen; the first never reaches the
            // token.
            int authen = 268435713;
            int i = 0;
            while (i < 6) {
                i++;
                authen = 269549585;
            }
            Calendar c = Calendar.getInstance(timeZone);
            // Calendar months start at 0, hence the + 1; parsing drops the leading zero, so March
            // 15 gives 315 before the XOR.
            return "&tk=" + (Integer.parseInt(String.format("%02d", new Object[]{c.get(2) + 1}) + String.format("%02d", new Object[]{c.get(5)})) ^ authen);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * A null reply or one containing '[' counts as failure and leaves the result empty.
     */
    public static String fetchStationId(String busCityId) {
        String result = "";
        try {
            String tokenParam = getTokenParam();
            String fullUrl = ApiEndpoints.currentHost() + getPathSegmentOne() + "/getStationId" + getPathSegmentTwo();
            String tempResult = fetchUrl(resolveUrl(fullUrl) + "?routeid=" + busCityId + tokenParam, 5000, 5000);
            if (tempResult == null || tempResult.contains("["))
                System.out.println("Cant download stationId for " + busCityId);
            else result = tempResult;
        } catch (Exception e) {
        }
        return result;
    }

    public static void setClientToken(String serverToken) {
        clientToken = serverToken;
    }

    /**
     * One plate per line; null when download or reading fails.
     */
    public static String[] loadPlateNumbers(String path) {
        try {
            File fileLocation = new File(path);
            if (!fileLocation.exists()) fileLocation.mkdirs();

            if (downloadAndUnpack("buszz*platenumlist.zip", path, true)) {
                String plateStr = FileUtil.read(path + "/platenumlist.csv", "UTF-8");
                String[] plateList = plateStr.split("\n");
                return plateList;
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * routeid -> datelist text; a bad reply gives an empty map, a bad item the entries read before
     * it.
     */
    public static HashMap fetchPlateDates(String plate) {
        HashMap map = new HashMap();
        JSONArray arr = null;
        try {
            String tokenParam = getTokenParam();
            String resultData = fetchWithExecutor(Type2Downloader.prepareUrl(ApiEndpoints.currentHost() + getPathSegmentOne() + "zz*getplatenumdate" + getPathSegmentTwo()) + "?platenum=" + plate + tokenParam);
            arr = new JSONArray(resultData);
        } catch (Exception e) {
        }
        if (arr == null) return map;
        try {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject item = arr.getJSONObject(i);
                map.put(item.getString("routeid"), item.getString("datelist"));
            }
            return map;
        } catch (Exception e) {
        }
        return map;
    }

    /**
     * Any failure returns an empty array.
     */
    public static JSONArray fetchFrequencyRoutes(String str) {
        JSONArray jSONArray = new JSONArray();
        try {
            String tokenParam = getTokenParam();
            String fullUrl = resolveUrl(ApiEndpoints.currentHost() + getPathSegmentOne() + "zz*getBusFrequency2" + getPathSegmentTwo() + "?routeid=" + URLEncoder.encode(str) + tokenParam + "&isfreqroute=1");
            jSONArray = new JSONArray(downloadText(fullUrl));
        } catch (Exception e) {
        }
        return jSONArray;
    }

    /**
     * 60000 is passed for both limits; any failure returns an empty array.
     */
    public static JSONArray fetchWorkweekFrequency(String str) {
        JSONArray jSONArray = new JSONArray();
        try {
            String tokenParam = getTokenParam();
            String fullUrl = resolveUrl(ApiEndpoints.currentHost() + getPathSegmentOne() + "zz*getBusFrequency2" + getPathSegmentTwo() + "?routeid=" + URLEncoder.encode(str) + tokenParam + "&getworkweekday=1");
            jSONArray = new JSONArray(fetchUrl(fullUrl, 60000, 60000));
        } catch (Exception e) {
        }
        return jSONArray;
    }

    public static String fetchFromServer(String str) {
        return resolveUrl(ApiEndpoints.currentHost() + str);
    }

    /* estimate and fare settings from the server config */
    public static int pauseThreadDelayTime = 0;
    public static boolean useIntCookie = false;
    static String svInfo = "";
    static HashMap arrivalTextMapping = new HashMap();
    static String suspendedAsLastBus = "";
    static String minTimesFavoriteStopBatch = "";
    static String sameBatchStopListCity = "";

    /**
     * Clears only the session stamp; cookieRequired keeps its value.
     */
    public static void resetCookie() {
        session = "";
    }

    /* "text=code" pairs separated by ',' */
    public static void setArrivalTextMapping(String map) {
        // Pairs without exactly one '=' are skipped, so "a=1,b,c=2=3" keeps only a; the new map
        // replaces the old one whole.
        HashMap mapping = new HashMap();
        for (String pair : map.split(",")) {
            String[] kv = pair.split("=");
            if (kv.length == 2) mapping.put(kv[0], kv[1]);
        }
        arrivalTextMapping = mapping;
    }

    public static void setIsSuspendedAsIsLastBus(String flag) {
        suspendedAsLastBus = flag;
    }

    public static void setMinTimesFavoriteStopBatch(String list) {
        minTimesFavoriteStopBatch = list;
    }

    public static void setSupportedSameBatchStopListCity(String cities) {
        sameBatchStopListCity = cities;
    }

    public void setSVInfo(String code) {
        svInfo = code;
    }

    public HashMap getTchFare(String routeId, String fromStop, String toStop, String language) {
        return fetchCityFare("Taichung", routeId, fromStop, toStop);
    }

    public HashMap getTaoFare(String routeId, String fromStop, String toStop, String language) {
        return fetchCityFare("Taoyuan", routeId, fromStop, toStop);
    }

    public HashMap getTanFare(String routeId, String fromStop, String toStop, String language) {
        return fetchCityFare("Tainan", routeId, fromStop, toStop);
    }

    public HashMap getKsnFare(String routeId, String fromStop, String toStop, String language) {
        return fetchCityFare("Kaohsiung", routeId, fromStop, toStop);
    }

    /*
     * The fare between two stops of a route from the MOTC (TDX) RouteFare origin-destination fares, matched by stop
     * name: toStop -> ["adult_student_concession_@"], as the host's getMRTFare answers.
     */
    private static HashMap fetchCityFare(String cityName, String routeId, String fromStop, String toStop) {
        // Both stop ids must be on the route, or null returns before any request; with several
        // matches the last wins. The first OD pair whose Zh_tw names match is used. FareClass 1 to
        // 3 fill the slots, a missing FareClass counts as 1, and the first price per class wins:
        // classes 1 and 3 at 30 and 15 give "30__15_@". Unlike most methods here, a bad reply
        // throws.
        String fromName = null;
        String toName = null;
        for (Object item : ReadStopInfo.getStopInfoByRouteId(routeId)) {
            StopInfo si = (StopInfo) item;
            if (si.stopId.equals(fromStop)) fromName = si.nameSrc();
            if (si.stopId.equals(toStop)) toName = si.nameSrc();
        }
        if (fromName == null || toName == null) return null;
        String text = new TextFetcher().fetch(ApiConfig.getV2BaseUrl() + "/Bus/RouteFare/City/" + cityName + "/" + URLEncoder.encode(ReadBusInfoDB.getRouteName(routeId)) + "?$format=JSON", "", 2);
        if (text == null) return null;
        JSONArray routes = new JSONArray(text);
        for (int i = 0; i < routes.length(); i++) {
            JSONArray odFares = routes.getJSONObject(i).optJSONArray("ODFares");
            for (int j = 0; odFares != null && j < odFares.length(); j++) {
                JSONObject od = odFares.getJSONObject(j);
                if (!od.getJSONObject("OriginStop").getJSONObject("StopName").optString("Zh_tw").equals(fromName)
                        || !od.getJSONObject("DestinationStop").getJSONObject("StopName").optString("Zh_tw").equals(toName)) continue;
                String[] prices = { "", "", "" };
                JSONArray fares = od.getJSONArray("Fares");
                for (int k = 0; k < fares.length(); k++) {
                    JSONObject f = fares.getJSONObject(k);
                    int fareClass = f.optInt("FareClass", 1);
                    if (fareClass >= 1 && fareClass <= 3 && prices[fareClass - 1].isEmpty()) prices[fareClass - 1] = "" + f.get("Price");
                }
                ArrayList list = new ArrayList();
                list.add(prices[0] + "_" + prices[1] + "_" + prices[2] + "_@");
                HashMap fare = new HashMap();
                fare.put(toStop, list);
                return fare;
            }
        }
        return null;
    }
}
