package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.dbinfo.StopLocation;
import com.calretro.busquery.util.FileUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetWillingtonBusData 
{
    public static final String UTF8_BOM = "\uFEFF";
    public boolean bHttpDownloadOk = false;
    static public boolean DEBUG = false;
    public static int maxRecordPerRequest = 50;
    private final static String userAgent = "Mozilla/5.0";
    String routePrefix = "wil";
    HashMap routeMap = new HashMap();
    HashMap stopCache = new HashMap();
    HashMap tripMap = new HashMap();
    HashSet visitedRoutes = new HashSet();
    JSONArray routeStops, stops, routes, validRoutes;
    HashSet seenStopIds, routeIds;
    HashMap statusMap;
    Object statusLock;
    static HashMap lastFetchTimes = new HashMap();
    static HashMap cachedServices = new HashMap();
    /**
     * Triples of link fragment, type code and description. getBusTypeCode and getBusTypeDesc step
     * through the array by three, so fragment order decides which code a link gets.
     */
    public static String[] busType = new String[] { "/bus", "BU", "Bus", 
            "/school", "SC", "School",
            "/train", "TR", "Train",
            "/other", "OT", "Ferry/Cabel"};
    static Pattern trRowPattern = Pattern.compile("<tr data-sms=\"(.*?)\".*?>");
    static Pattern tdCellPattern = Pattern.compile("<td.*?>(.*?)<\\/td>");
    /**
     * Times must use lower-case am/pm separated from the digits by whitespace; other spellings are
     * not recognised.
     */
    static Pattern timeTokenPattern = Pattern.compile("(\\d+:\\d+\\s+(am|pm))");
    static Pattern timeParts = Pattern.compile("(\\d+):(\\d+)\\s+(am|pm)");
    static HashMap scheduleCache = new HashMap(); 

    private String getDateThreeDaysAhead() {
        long readTime = (new Date()).getTime() + (long)3*24*60*60*1000;
        Date d = new Date(readTime);

        // getYear counts from 1900 and getMonth from 0, both in the local time zone.
        String otpDate = String.format("%04d", d.getYear()+1900) + "-" + String.format("%02d", d.getMonth()+1) + "-" + String.format("%02d", d.getDate());             
        return otpDate;
    }
    
    private String getBusTypeCode(String originRouteId) {
        // The first match in busType order wins, and a link matching none gets "XX".
        for (int i = 0; i < busType.length; i+=3) {
            if (originRouteId.contains(busType[i])) {
                return busType[i+1];
            }
        }
        return "XX";
    }
    
    private String buildScheduleSummaryJson(String scheduleRouteId, HashMap timetables) {
        JSONArray result = new JSONArray();
        try {
            Set s = timetables.keySet();
            Iterator iterator = s.iterator();
            while (iterator.hasNext()) {

                String day = (String)(iterator.next());
                JSONObject dayOltai = new JSONObject();
                dayOltai.put("r", scheduleRouteId);
                dayOltai.put("d", Integer.parseInt(day));
                HashMap schedules = (HashMap)(timetables.get(day));

                // These starting values are replaced by any real time. "s" and "e" are only
                // written when at least one trip exists.
                String startTime = "23:59";
                String endTime = "00:00";
                JSONArray dScheduleTimes = new JSONArray();
                ArrayList timeList = new ArrayList();

                for(Iterator<Integer> itSch = schedules.keySet().iterator(); itSch.hasNext();) { 

                    int key = itSch.next();
                    String s2 = (String)(schedules.get(key));
                    if (s2 == null) continue;
                    String [] timestamps = s2.split("@");
                    String [] tandb = timestamps[0].split("\\*");
                    // Times are zero-padded 24-hour "HH:mm", so string comparison orders them
                    // correctly. The first entry in a column's string is that trip's first timed
                    // stop.
                    if (tandb[1].compareTo(startTime) <= 0) 
                        startTime = tandb[1];
                    if (tandb[1].compareTo(endTime) >= 0) 
                        endTime = tandb[1];

                    timeList.add(tandb[1]); 
                }

                Collections.sort(timeList, new StringComparator4(this));

                for (Iterator<String> it = timeList.iterator(); it.hasNext(); ) {
                    String st = it.next();
                    dScheduleTimes.put(st);
                }

                dayOltai.put("a", dScheduleTimes);
                if (dScheduleTimes.length() > 0) {
                    dayOltai.put("s", startTime);
                    dayOltai.put("e", endTime);
                }
                dayOltai.put("n", "");
                dayOltai.put("m", "");
                dayOltai.put("nb", "");
                dayOltai.put("h", 1);
                result.put(dayOltai);
            }
        }
        catch (Exception ex) {
            
        }
        return result.toString();
    }
    
    private String buildDepartureJson(String scheduleRouteId, HashMap timetables, String timeString) {
        JSONArray results = new JSONArray();
        try {
            String targetTime;
            String targetDate = timeString;
            if (timeString != null && !timeString.isEmpty() &&
                    !timeString.equals("lastbus")) {
                targetTime = timeString;
            } else {
                Date now = new Date();
                int hours = now.getHours();
                int minutes = now.getMinutes();
                // Current local time as zero-padded HH:mm.
                targetTime = String.format("%02d", hours) + ":" + String.format("%02d",minutes);
                targetDate = null;
            }
            Set s = timetables.keySet();
            Iterator iterator = s.iterator();
            while (iterator.hasNext()) {

                String day = (String)(iterator.next());
                JSONObject dayOltai = new JSONObject();
                dayOltai.put("r", scheduleRouteId);
                dayOltai.put("d", Integer.parseInt(day));
                HashMap schedules = (HashMap)(timetables.get(day));

                String schedule = "";
                for(Iterator<Integer> itSch = schedules.keySet().iterator(); itSch.hasNext();) { 

                    int key = itSch.next();
                    String s2 = (String)(schedules.get(key));
                    if (s2 == null) continue;
                    String [] timestamps = s2.split("@");
                    String [] tandb = timestamps[0].split("\\*");
                    // With an explicit time, a trip matches only if its first stop time equals
                    // that time exactly. With no time or "lastbus", the first trip starting at or
                    // after now is chosen, or else the last earlier trip visited.
                    if (targetDate != null) {
                        if (tandb[1].compareTo(targetTime) == 0) {
                            schedule = s2;
                            break;
                        }
                    } else {
                        if (tandb[1].compareTo(targetTime) < 0) {
                            schedule = s2;
                        }
                        else {                        
                            schedule = s2;
                            break;
                        }
                    }
                }
                JSONArray dSchedule = new JSONArray();
                // Directions with no matching trip are left out of the result.
                if (schedule.isEmpty()) {
                    dayOltai.put("s", dSchedule);
                    continue;
                }
                
                String [] timestamps = schedule.split("@");
                // Each entry is "row*HH:mm*stopId", and its row number becomes "s".
                for (int ex = 0; ex < timestamps.length; ex++) {
                    String [] tandb = timestamps[ex].split("\\*");
                    JSONObject scheduleObj = new JSONObject();
                    int seqNo = Integer.parseInt(tandb[0]);
                    scheduleObj.put("s", seqNo);
                    scheduleObj.put("t", tandb[1]); // time
                    scheduleObj.put("i", tandb[2]); // stopId                    
                    dSchedule.put(scheduleObj);
                }
                dayOltai.put("s", dSchedule);
                results.put(dayOltai);
            }
        }
        catch (Exception ex) {}
        return results.toString();
    }
    
    private ArrayList getOperatorReferences(JSONObject operators) {
        ArrayList operatorRefs = new ArrayList();
        if (operators == null) return operatorRefs;
        try {
            // Stops at the first item missing "operatorreference" and returns the references
            // collected before it.
            JSONArray array = operators.getJSONArray("results");            

            for (int i = 0; i < array.length(); i++) {
                JSONObject jsonObject = array.getJSONObject(i);           
                String operatorRef = jsonObject.getString("operatorreference");
                operatorRefs.add(operatorRef);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        if (DEBUG) System.out.println(operatorRefs);
        return operatorRefs;
    }
    
    private HashMap parseRouteList(String data, Integer[] validDays) {
        
        HashMap routeMap = new HashMap();
        int pos = 0;
        String startTag = "<td class=\"routeNumber\">";
        // A row ends only where "</td>", a newline and "</tr>" appear together, so a page laid out
        // differently yields no routes.
        String endTag = "</td>\n</tr>";
        Pattern p = Pattern.compile("<a class=\"js-route-code\" href=\"(.*?)\">(.*?)<\\/a>.*?<a class=\"js-route-name\".*?>(.*?)<\\/a>");
        while (true) {
            int sIndex = data.indexOf(startTag, pos);
            if (sIndex < 0) break;
            int eIndex = data.indexOf(endTag, sIndex);
            if (eIndex < 0) break;
            String rowHtml = data.substring(sIndex, eIndex + endTag.length());
            // Line breaks are removed because "." in these patterns does not match a newline.
            rowHtml = rowHtml.replace("\n", "");
            Matcher m = p.matcher(rowHtml);
            if (m.find()) { 

                String routeNo = m.group(2);
                String routeName = m.group(3);
                String scheduleLink = m.group(1);
                String departure = "";
                String destination = "";
                String splitName = routeName;
                if (routeName.contains("(")){
                    // For "A - B (via C)" the bracket holds no " - ", so it is dropped and A and B
                    // come from the rest of the name. If the bracket holds " - ", its first and
                    // last parts are used instead.
                    String via = routeName.replaceAll(".*?\\((.*?)\\).*?", "$1");
                    if (!via.contains(" - ")) {
                        splitName = routeName.replace("(" + via + ")", "");
                    }
                    else {

                        String [] stops = via.split(" - ");
                        departure = stops[0];
                        destination = stops[stops.length-1];
                    }
                }
                if (destination.isEmpty()) {
                    String [] stops = splitName.split(" - ");
                    departure = stops[0];
                    destination = stops[stops.length-1];                    
                }
                // Commas are removed from names. The stop and stoplocation files written in
                // refineRouteStop are comma-separated lines.
                departure = departure.replace(",", "");
                routeName = routeName.replace(",", "");
                destination = destination.replace(",", "");
                String typeCode = getBusTypeCode(scheduleLink);
                // One route row becomes one entry per day group. For example, bus 52 yields
                // "0BU52", "6BU52" and "1BU52", all sharing the same link.
                for (Integer idx : validDays) {
                    JSONObject result = new JSONObject();
                    result.put("routeId", idx + typeCode + routeNo);
                    result.put("name", routeNo);
                    result.put("departure", departure);
                    // The destination field carries "destination@@full route name".
                    result.put("destination", destination + "@@" + routeName);
                    result.put("english", routeNo);
                    result.put("departureen", departure);
                    result.put("destinationen", destination);                

                    this.routes.put(result);
                    routeMap.put(idx + typeCode + routeNo, routeNo + "@@" + scheduleLink);
                }
            }

            pos = eIndex + endTag.length();
        }
        
        return routeMap;
    }
    
    private void parseStopList(String routeId, String inBound, String data, JSONObject sLocations) {
      try {

            HashMap stopPosMap = new HashMap();
            if (sLocations != null) {
                JSONArray array = sLocations.getJSONArray("StopLocations");            

                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsonObject = array.getJSONObject(i);           
                    String stopId = jsonObject.getString("Sms");
                    String location = jsonObject.getString("LatLng");
                    stopPosMap.put(stopId, location);
                }
            }
            int sIndex = data.indexOf("<table id=\"timetableDataStops\"");
            if (sIndex < 0) {
                System.err.println("Not found info");
                return;
            }
            
            int eIndex = data.indexOf("</table>", sIndex);
            if (eIndex < 0) {
                System.err.println("Not found info");
                return;
            }

            String htmlTable = data.substring(sIndex, eIndex);

            htmlTable = htmlTable.replace("\n", "");

            Pattern p = Pattern.compile("<tr data-sms=\"(.*?)\".*?>.*?<a .*?>(.*?)<\\/a>");
            Matcher m = p.matcher(htmlTable);
            int idx = 1;
            while (m.find()) {   
                String stopId = m.group(1);
                String stopName = m.group(2);
                stopName = stopName.replace(",", "");
                // Coordinates from the route's StopLocations take precedence over the stop file
                // read by loadBasicStopLocations. Both hold "lat,lon..." text.
                String location = (String)stopPosMap.get(stopId);
                if (location == null) {
                    location = (String)basicStopLocation.get(stopId);
                }
                String lat = "0";
                String log = "0";
                if (location != null) {
                    String [] locations = location.split(",");
                    lat = locations[0];
                    log = locations[1];
                }                
                // A stop without coordinates is still written, with "0" for both values.
                if (lat.equals("0")) {
                    System.err.println("Can't find lat/log");
                }

                JSONObject result = new JSONObject();
                result.put("goBack", inBound);
                result.put("seqNo", idx);
                result.put("routeId", routeId);
                result.put("stationNameZh", stopName);
                // The id carries the direction, so a stop served both ways gives two route-stop
                // entries. The stops list is deduplicated across all routes by seenStopIds.
                result.put("stationId", stopId + "_" + inBound);
                result.put("longitude", log);
                result.put("latitude", lat);
                result.put("stopLocationId", stopId);
                result.put("stationEn", stopName);
                this.routeStops.put(result);

                if (!this.seenStopIds.contains(stopId)) {
                    JSONObject stopResult = new JSONObject();
                    stopResult.put("id", stopId);
                    stopResult.put("lon", log);
                    stopResult.put("lat", lat);
                    stopResult.put("name", stopName);
                    stopResult.put("english", stopName);
                    
                    this.stops.put(stopResult);
                    this.seenStopIds.add(stopId);
                }

                idx++;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private void processTimetables(HashMap routeMap, String basePath) {
        try 
        {
            String[] destinations = new String[] {"inbound", "outbound"};   

            //Get All Stops
            Iterator it = routeMap.keySet().iterator();
            // Cap on processed routes. It counts only routes not skipped above.
            int iterRouteCount = 9999999;
            int currentRouteCount = 0;
            while (it.hasNext()) {
                String routeId = (String)it.next();
                // Keys come from parseRouteList as day digit + type code + route number, such as
                // "0BU52", so the first character is the day group (0 Sunday, 6 Saturday, 1
                // weekdays).
                int routeDay = Integer.parseInt(routeId.substring(0, 1));
                String proper = getProperDate(routeDay);
                String routeName = (String)routeMap.get(routeId);
                String routeNo = routeName.split("@@")[0];
                String scheduleLink = routeName.split("@@")[1];
                
                // School timetables are not fetched for the Saturday and Sunday entries.
                if (scheduleLink.contains("school") && 
                        (routeDay == 0 || routeDay == 6)) 
                {
                    continue;
                }
                
                // A route is only marked valid when this JSON was obtained. Its StopLocations
                // supply coordinates for both directions.
                JSONObject resultObj = downloadJsonObject(ApiEndpoints.schemePrefix(1) +
                        "www.metlink.org.nz/api/v1/ServiceMap/" + routeNo, basePath);
                
                //Get Bound Service
                boolean valid = false;
                for (int idx = 0; idx < destinations.length; idx++) {
                    String inBound = destinations[idx];
                    String date = "?date=" + proper;
                    String url = ApiEndpoints.schemePrefix(1) + 
                            "www.metlink.org.nz" + scheduleLink + "/" + inBound;
                    String data = downloadTextFile(url + date, basePath);
                    if (resultObj != null) {
                        valid = true;
                        // Direction codes are "0" for inbound and "1" for outbound, matching the
                        // checks in fetchEstimateTimes and buildTimetableMap.
                        String iBound = "1";
                        if (inBound.equals("inbound")) {
                            iBound = "0";
                        } 
                        parseStopList(routeId, iBound, data, resultObj);
                    }
                }
                if (valid == true) {
                    this.validRoutes.put(routeId);
                }
                iterRouteCount--;
                if (iterRouteCount <= 0) break;
                currentRouteCount++;
                System.out.println("************ Processed " + currentRouteCount + "/" + routeMap.size());
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private boolean downloadUrlToFile(String source, String outputPath) {
        boolean success = false;
        source = source.replace("+", "%20");
        try 
        {            
            if (DEBUG) System.out.println("[BUS] Downloading ...." + source);
            URL url = new URL(source);

            // The cast needs an https URL; downloadFileToPath sends only those here.
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            conn.setRequestMethod("GET");

            //add request header
            conn.setRequestProperty("User-Agent", GetWillingtonBusData.userAgent);
            
            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) { // 200
                InputStream in = conn.getInputStream();	
                FileOutputStream fos = new FileOutputStream(outputPath);

                byte[] buffer = new byte[8192];
                int count = 0;
                while ((count = in.read(buffer)) >0) {
                    fos.write(buffer, 0, count);
                }
                fos.close();
                in.close();
                success = true;

                if (DEBUG) System.out.println("File downloaded to " + outputPath);
            }
            else {
                if (DEBUG) System.out.println("No file to download. Server replied HTTP code: " + responseCode);
            }
            conn.disconnect();
        }
       catch (MalformedURLException ex) {
           ex.printStackTrace();
       } 
       catch (IOException ioe) 
       {               
           ioe.printStackTrace();
       }
        return success;
    }

    private boolean fetchEstimateTimes(String fullRid, String typeCode, String source, String stNo) {

        boolean success = false;
        bHttpDownloadOk = false;
        try {
            String [] tokens = fullRid.split("&");
            if (tokens.length != 3) {
                return false;
            }
            String routeId = tokens[0];
            String vRouteId = tokens[1];
            String stopId = tokens[2];
            // This write comes before the cache check and any download, so it runs on every call,
            // including calls that later return false.
            EstimateTimeInfo.insertSingaporeEstimateTime(routeId, stopId, null, null, null, -1, null);
            Pattern xTimesP = Pattern.compile("\\d+");

            JSONArray predictService = null;
            // Predictions are cached per stop key (the middle token) for 60 seconds in static maps
            // shared by all instances. Within that window no request is made.
            Date lastFetchTime = (Date)lastFetchTimes.get(vRouteId);
            boolean fetched = false;
            if (lastFetchTime != null) {
                long diff = (new Date()).getTime() - lastFetchTime.getTime();
                if (diff < 60000) {
                    predictService = (JSONArray)cachedServices.get(vRouteId);
                    fetched = true;
                }
            }          

            boolean twoDir = ReadStopInfo.isTwoDirectionRoute(routeId);
            if (!fetched) {
                
                if (DEBUG) System.out.println("[BUS] Downloading ...." + source);
                // Up to three attempts are made. A retry happens only when the status is not 200
                // or a 200 reply has no parsable "Services" array. An IOException leaves the loop
                // through the outer catch, and the call returns false.
                int count = 3;
                while (count > 0) {
                    URL url = new URL(source);

                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    conn.setRequestProperty("accept", "application/json");

                    //add request header
                    conn.setRequestProperty("User-Agent", GetWillingtonBusData.userAgent);

                    int responseCode = conn.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_OK) { 
                        InputStream in = conn.getInputStream();		
                        // Uses the platform default charset. Lines are joined without separators,
                        // which does not affect JSON parsing.
                        InputStreamReader isr = new InputStreamReader(in);
                        BufferedReader br = new BufferedReader(isr);
                        StringBuilder sb = new StringBuilder();
                        String line;
                        while ((line = br.readLine()) != null) {
                            sb.append(line);
                        }
                        br.close();
                        isr.close();
                        in.close();       
                        conn.disconnect();
                        JSONObject jsonObject = null;
                        try {
                            jsonObject = new JSONObject(sb.toString());
                        } catch (Exception ex) {
                            ;
                        }
                        if (jsonObject != null) {
                            try {
                                predictService = jsonObject.getJSONArray("Services");
                            } catch (Exception ex) {
                                ;
                            }
                        }

                        if (predictService != null) {
                            lastFetchTimes.put(vRouteId, new Date());
                            cachedServices.put(vRouteId, predictService);
                            break;
                        }
                    }
                    count--;
                }
            }
            
            if (predictService == null) return false;

            if (DEBUG) System.out.println(predictService);
            ReadBusInfoDB.getRouteInfo(routeId);
            String goBack = "";
            if (!stopId.isEmpty()) {
                // The stop token is "wil" + stop + "_" + direction, so "wil5008_1" gives "5008_1"
                // and direction "1". A token without "_" throws here, and the call returns false.
                String [] stopInfo = stopId.substring(3).split("_");
                goBack = stopInfo[1];  
            }
             
            if (predictService != null) {
                StringBuilder estimate = new StringBuilder();
                Set minList = new HashSet();
                String firstPredict = "noPred";
                String currentPlatform = null;
                int currentArrivalSeconds = -1;
                int iIndex = 0;
                int predictCount = 1;
                // At most three predictions are shown. predictCount only advances for services
                // that have an arrival time.
                for (; iIndex < predictService.length() && predictCount <= 3; iIndex++) {
                    JSONObject service = predictService.getJSONObject(iIndex);
                    String serviceId = "";
                    try {
                        serviceId = service.getString("ServiceID");
                    } catch (Exception ex) {;}
                    // ServiceID is compared without leading zeros against the route number after
                    // the six-character prefix. For example, route "wil1BU52" keeps "52", and a
                    // ServiceID of "052" matches it.
                    if (!stripLeadingZeros(serviceId).equals(routeId.substring(6))) {
                        continue;
                    }
                    String arriveTime = "";
                    try {
                        // Characters 11 to 15 of a "yyyy-MM-ddTHH:mm..." timestamp are the HH:mm
                        // part. AimedDeparture is used when AimedArrival is missing or too short.
                        arriveTime = service.getString("AimedArrival").substring(11, 16);
                    }
                    catch (Exception ex) {
                        arriveTime = "";
                    }
                    if (arriveTime.isEmpty()) {
                        try {
                            arriveTime = service.getString("AimedDeparture").substring(11, 16);
                        }
                        catch (Exception ex) {
                            arriveTime = "";
                        }
                    }

                    String arriveSeconds = "";
                    try {
                        arriveSeconds = service.get("DisplayDepartureSeconds").toString();
                    } catch (Exception ex) {
                        arriveSeconds = "";
                    }
                    String direction = "";
                    try {
                        direction = service.getString("Direction");
                    } catch (Exception ex) {
                        direction = "";
                    }

                    if (twoDir && !direction.isEmpty()) {
                        // On two-direction routes a service is kept only when its Direction
                        // matches the stop's side: "inbound" needs "0" and "outbound" needs "1".
                        // Services with no Direction are kept for either side.
                        if (((direction.toLowerCase().equals("inbound")) && !goBack.equals("0")) ||
                            ((direction.toLowerCase().equals("outbound")) && !goBack.equals("1"))) {
                            continue;
                        }
                    }

                    // Entries with the same DisplayDepartureSeconds are shown once. Entries with
                    // no seconds value are never skipped by this check.
                    if (!arriveSeconds.isEmpty() && minList.contains(arriveSeconds)) {
                        continue;
                    }
                    minList.add(arriveSeconds);
                    String computed = "";
                    int nextTimeSeconds = -1;
                    if (!arriveTime.isEmpty()) {
                        if (isNumeric(arriveSeconds)) {
                            nextTimeSeconds = Integer.parseInt(arriveSeconds);
                            // DisplayDepartureSeconds is turned into whole minutes. Under an hour
                            // the clock time is replaced, so 420 gives "7min" and 3599 gives
                            // "59min". At 3600 or more the HH:mm text is kept.
                            int secondTime = nextTimeSeconds/60;
                            if (secondTime < 60) 
                                arriveTime = "" + secondTime + "min";
                        }
                        if (predictCount == 1) {
                            computed = computed + "\u25cf <b><font color=\"#0000aa\">" + arriveTime + "</font></b>";
                        }
                        else 
                            computed = computed + "\u25cf next" + predictCount + ": <b><font color=\"#0000aa\">" + arriveTime + "</font></b>";

                        predictCount++;
                    }
                    // predictCount becomes 2 right after the first shown prediction, so this
                    // captures the soonest time and its seconds for the stored record.
                    if (predictCount == 2) {                        
                        currentPlatform = "";
                        firstPredict = arriveTime;
                        currentArrivalSeconds = nextTimeSeconds;
                    }
                    if (!estimate.toString().isEmpty())
                        estimate.append("<br>");
                    estimate.append(computed);
                }
                if (estimate.toString().isEmpty()) {
                    estimate.append("\u25cf <b><font color=\"#0000aa\">no Current Prediction</font></b>");
                }
                // The text is followed by "@@" and the first predicted time, or "noPred" when none
                // was found.
                estimate.append("@@" + firstPredict);
                EstimateTimeInfo.insertSingaporeEstimateTime(routeId, stNo, currentPlatform, 
                        firstPredict, firstPredict, currentArrivalSeconds, estimate.toString());
                
                System.out.println(fullRid + "..." + estimate);
            }
            
            success = true;
            bHttpDownloadOk = true;
        }
        catch (MalformedURLException ex) {
            success = false;
            ex.printStackTrace();
        } 
        catch (IOException ex) {
            success = false;
            ex.printStackTrace();
        }
        catch (JSONException e) {
            success = false;
            e.printStackTrace();
        }
        catch (Exception e) {
            success = false;
            e.printStackTrace();
        }
        return success;
    }
        
    public boolean downloadEstimateTime(String rid, HashMap status, Object lock) {

        this.statusMap = status;
        this.statusLock = lock;
        
        // rid is "routeId&stopKey&stopToken", for example "wil1BU52&wil5008&wil5008_1". Any other
        // token count returns false without touching the status map.
        String [] tokens = rid.split("&");
        if (tokens.length != 3) {
            return false;
        }
        String routeId = tokens[0];
        String vRouteId = tokens[1];
        String stopId = tokens[2];
        String typeCode = routeId.substring(0, 3);
        String source = ApiEndpoints.schemePrefix(1) + 
                           "www.metlink.org.nz/api/v1/StopDepartures" + BusDataPreparer4.getApiVersion() + 
                           "/" + vRouteId.substring(3);
        boolean fetchOk = fetchEstimateTimes(rid, typeCode, source, stopId);    
        
        // Status is updated only when both map and lock were supplied, and it is set whether or
        // not the fetch succeeded.
        if (this.statusMap != null && this.statusLock != null) {
            setDownloadStatus(rid);
        }
        return fetchOk;
    }

    // mode = 0: departures at the given time, otherwise: all departure times per direction
    public String downloadSchedule(String scheduleRouteId, String dateString, String timeString, int mode) {
        if (dateString == null || dateString.isEmpty()) {
            Date date = new Date();
            dateString = String.format("%04d", date.getYear()+1900) + "-" + 
                    String.format("%02d", date.getMonth()+1) + "-" +
                    String.format("%02d", date.getDate());             
        }
        // Timetables are cached per route id + date string in a static map. An empty map (no
        // tables found) is cached too. A failed download returns null, is not cached and is
        // retried on the next call.
        HashMap timetables = (HashMap)scheduleCache.get(scheduleRouteId + dateString);
        if (timetables == null) {
            timetables = buildTimetableMap(scheduleRouteId, dateString);
            if (timetables != null) {                
                scheduleCache.put(scheduleRouteId + dateString, timetables);
            }
        }        
        if (timetables != null) {            
            if (mode == 0) {
                return buildDepartureJson(scheduleRouteId, timetables, timeString);
            } else {                
                return buildScheduleSummaryJson(scheduleRouteId, timetables);
            }
        }
        return "[]";
    }   
    
    public String getProperDate(int routeDay) {
        long readTime = (new Date()).getTime() + (long)24*60*60*1000;
        Date d = new Date(readTime);

        // The search starts from tomorrow, so today is never returned, and eight days cover every
        // weekday. For example, on a Monday routeDay 1 returns the Monday a week later. A routeDay
        // outside 0..6 returns "".
        for (int i = 0; i < 8; i++) {

            String otpDate = String.format("%04d", d.getYear()+1900) + "-" + String.format("%02d", d.getMonth()+1) + "-" + String.format("%02d", d.getDate());             

            Calendar cal = Calendar.getInstance();
            cal.setTime(d);
            boolean sundayFirst = false;
            if (cal.getFirstDayOfWeek() == Calendar.SUNDAY) {
                sundayFirst = true;
            }
            int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
            // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so this gives 0..6, the same
            // numbering as the route day digit.
            dayOfWeek--;
            if (dayOfWeek == routeDay) {
                return otpDate;
            }
            readTime = d.getTime() + (long)24*60*60*1000;
            d = new Date(readTime);
        }    
        return "";        
    }

    public boolean getWillingtonBusData(String outputDir, JSONObject result, JSONObject routeStopJson, JSONObject routeJson) {
        
        // DEBUG is static, so this turns on debug output for every instance.
        DEBUG = true;
        
        loadBasicStopLocations();
        
        //Read Agency
        String outputFile;
        String filePrefix = "Agency" + routePrefix;
        outputFile = outputDir + "/" + filePrefix + ".json";
        
        // These collections must be fresh before parsing, because parseRouteList and parseStopList
        // append to them and they are handed to the caller's objects.
        this.routeStops = new JSONArray();
        this.stops = new JSONArray();
        this.routes = new JSONArray();
        this.validRoutes = new JSONArray();
        this.seenStopIds = new HashSet();
        this.routeIds = new HashSet();

        String url = ApiEndpoints.schemePrefix(1) + "www.metlink.org.nz/#timetables";
        String data = downloadTextFile(url, outputFile);
        
        // Day groups are 0 Sunday, 6 Saturday and 1 weekdays.
        HashMap validRoutes = parseRouteList(data, new Integer[] { 0, 6, 1});

        //Download RouteStops
        filePrefix = "RouteStop" + routePrefix;
        outputFile = outputDir + "/" + filePrefix + ".json";
        
        processTimetables(validRoutes, outputFile);
            
        try {
            result.put("result", this.stops);
            routeStopJson.put("result", this.routeStops);
            routeJson.put("result", this.routes);
            routeJson.put("valid", this.validRoutes);
        }
        catch (JSONException ex) {
            ex.printStackTrace();
        }
        
        // Returns true even when downloads fail; the arrays are then empty or partial.
        return true;
    }
    
    public void printAllTrips() {
        Set s = scheduleCache.keySet();
        for (Iterator<String> it = s.iterator(); it.hasNext();) {
            String key = it.next();

            HashMap routeSchedule = (HashMap)scheduleCache.get(key);

            for(Iterator<String> it1 = routeSchedule.keySet().iterator(); it1.hasNext();) {
                String key1 = it1.next();
                HashMap schedules = (HashMap)(routeSchedule.get(key1));

                for(Iterator<Integer> itSch = schedules.keySet().iterator(); itSch.hasNext();) { 

                    int key0 = itSch.next();
                    String s2 = (String)(schedules.get(key0));
                    // Prints cache key (route + date), direction, column and trip string.
                    System.out.println(key + " " + key1 + " " +  key0 + ":" + s2);
                }
            }
        }
    }
            
    public HashMap basicStopLocation = new HashMap();
        
    public String mUrl = "";
    final boolean downloadFileToPath(String url, String outputPath) {
        mUrl = url;
        boolean success = false;
        // "+" is sent as an encoded space.
        url = url.replace("+", "%20");
        // Any URL containing "https" goes to downloadUrlToFile with its original text; that method
        // does its own "+" replacement.
        if (mUrl.contains("https")) {
            return downloadUrlToFile(mUrl, outputPath);
        }
        try
        {            
            if (DEBUG) System.out.println("[BUS] Downloading ...." + url);
            URL ourl = new URL(url);

            HttpURLConnection conn = (HttpURLConnection) ourl.openConnection();
            conn.setRequestMethod("GET");

            //add request header
            conn.setRequestProperty("User-Agent", GetWillingtonBusData.userAgent);
            
            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) { // 200
                InputStream in = conn.getInputStream();	
                FileOutputStream fos = new FileOutputStream(outputPath);

                byte[] buffer = new byte[8192];
                int count = 0;
                while ((count = in.read(buffer)) >0) {
                    fos.write(buffer, 0, count);
                }
                fos.close();
                in.close();
                success = true;

                if (DEBUG) System.out.println("File downloaded to " + outputPath);
            }
            else {
                if (DEBUG) System.out.println("No file to download. Server replied HTTP code: " + responseCode);
            }
            conn.disconnect();
        }
       catch (MalformedURLException ex) 
       {
           ex.printStackTrace();
       } 
       catch (IOException ioe) 
       {        
           ioe.printStackTrace();
       }
       return success;    
    }
    
    private String stripLeadingZeros(String str) {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        // For example, "0052" gives "52" and "000" gives "".
        for (; i < str.length() && str.charAt(i) == '0'; i++);
        for(; i < str.length(); i++) {
            sb.append(str.charAt(i));
        }
        return sb.toString();
    }

    private boolean downloadInBackground(String url, String path) {
        HttpDownloadThread httpThread = new HttpDownloadThread(this, url, path);
        httpThread.start();        
        try {
            // join makes the download blocking. If interrupted, the call returns while the thread
            // may still run, and the interrupt flag is cleared.
            httpThread.join();
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        return false;
    }
    
    private static String downloadText(String url) {
        String data = null;
        // One attempt only. On a non-200 reply or any exception the result is null.
        int count = 1;

        while (count > 0) {
            try {
                if (DEBUG) System.out.println("[BUS] Downloading ...." + url);
                URL ourl = new URL(url);

                HttpURLConnection conn = (HttpURLConnection) ourl.openConnection();
                conn.setRequestMethod("GET");
                // Four-second connect and read timeouts.
                conn.setConnectTimeout(4000);
                conn.setReadTimeout(4000);
                //add request header
                conn.setRequestProperty("User-Agent", GetWillingtonBusData.userAgent);

                int responseCode = conn.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) { // 200
                    InputStream in = conn.getInputStream();		
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();

                    byte[] buffer = new byte[8192];
                    int count1 = 0;
                    while ((count1 = in.read(buffer)) >0) {
                        bos.write(buffer, 0, count1);
                    }
                    byte[] data1 = bos.toByteArray();            
                    // Bytes are collected first and decoded once as UTF-8, so multi-byte
                    // characters split across buffer reads stay intact.
                    data = new String(data1, "UTF-8");
                    bos.close();
                    in.close();
                    if (DEBUG) System.out.println("File downloaded ok");
                }
                else {
                    if (DEBUG) System.out.println("No file to download. Server replied HTTP code: " + responseCode);
                }
                conn.disconnect();
            }
           catch (SocketTimeoutException ex) {
               ex.printStackTrace();
           }
           catch (MalformedURLException ex) 
           {
               ex.printStackTrace();
           } 
           catch (IOException ioe) 
           {          
               ioe.printStackTrace();
           }
           catch (Exception ex){
               ex.printStackTrace();
           }
           count--;
           if (data != null) break;      
        }
       return data;
    }
    
    private JSONArray downloadFeatures(String url, String outputPath) {
        boolean success = downloadInBackground(url, outputPath);
        // The outcome rests on bHttpDownloadOk, not on the return value of downloadInBackground,
        // which is always false.
        if (!bHttpDownloadOk) return null;
        JSONArray features = null;
        try {
            String data = FileUtil.read(outputPath, "UTF-8");
            JSONObject response = new JSONObject(data);        
            features = response.getJSONArray("features");
        }
        catch (Exception e1) {
            e1.printStackTrace();
        }
        return features;
    }
    
    private String toTwentyFourHour(String timeText) {
        try {
            Matcher m = timeParts.matcher(timeText);
            if (m.find()) {
                int hour = Integer.parseInt(m.group(1));
                int minute = Integer.parseInt(m.group(2));
                String meridiem = m.group(3).toLowerCase();
                // Converts 12-hour to 24-hour time: "1:05 pm" gives "13:05", "12:30 pm" stays
                // "12:30" and "12:15 am" gives "00:15". Text that does not match returns "".
                if (meridiem.equals("pm") && hour < 12) {
                    hour += 12;
                } else if (meridiem.equals("am") && hour == 12) {
                    hour = 0;
                }
                return String.format("%02d", hour) + ":" + String.format("%02d", minute);
            }
        } catch (Exception ex) {
        }
        return "";
    }
    
    private JSONObject downloadJsonObject(String url, String outputPath) {
        boolean success = downloadInBackground(url, outputPath);
        if (!bHttpDownloadOk) return null;
        JSONObject jsonObject = null;
        try {
            String data = FileUtil.read(outputPath, "UTF-8");        
            jsonObject = new JSONObject(data);   
        }
        catch (Exception e1) {
            e1.printStackTrace();
        }
        return jsonObject;
    }
    
    private String downloadTextFile(String url, String outputPath) {
        boolean success = downloadInBackground(url, outputPath);
        if (!bHttpDownloadOk) return null;
        String data = null;
        try {
            data = FileUtil.read(outputPath, "UTF-8");
        }
        catch (Exception e1) {
            e1.printStackTrace();
        }
        return data;
    }
    
    private ArrayList parseStopSearchResults(String data) {
        ArrayList stopList = new ArrayList();
        // Line breaks are removed so the pattern can span lines. Results are "stopNo@@name" with
        // commas removed.
        String html = data.replace("\r\n", "").replace("\n", "").replace("\r", "");
        Pattern p = Pattern.compile("<div class=\"result\">.*?<span.*?StopNumber\">(.*?)<\\/span>.*?<span.*?StopName\">(.*?)<\\/span>");
        Matcher m = p.matcher(html);
        while (m.find()) {
            String stopNo = m.group(1);
            String stopName = m.group(2).replace(",", "");
            stopList.add(stopNo + "@@" + stopName);
        }
        return stopList;
    }
    
    // Maps each timetable column to its trips, "row*HH:mm*stopId" entries joined by "@"
    private HashMap parseTimetableRows(String htmlTable) {
        ArrayList trRows = new ArrayList();
        int searchFrom = 0;
        while (true) {
            int sIndex = htmlTable.indexOf("<tr", searchFrom);
            if (sIndex < 0) break;
            int eIndex = htmlTable.indexOf("</tr>", sIndex);
            if (eIndex < 0) break;
            // 5 is the length of "</tr>".
            trRows.add(htmlTable.substring(sIndex, eIndex + 5));
            searchFrom = eIndex + 5;
        }

        HashMap timetableData = new HashMap();
        int rowIndex = 1;
        for (Iterator<String> trIt = trRows.iterator(); trIt.hasNext();) {
            String trHtml = trIt.next();
            Matcher trM = trRowPattern.matcher(trHtml);
            // Rows without a data-sms attribute are skipped and do not advance rowIndex, so the
            // row number counts stop rows only.
            if (trM.find() == false) continue;
            String stopId = trM.group(1);
            Matcher tdM = tdCellPattern.matcher(trHtml);
            // cIdx counts every cell, including cells with no time, so a trip keeps the same
            // column number on every row.
            int cIdx = 1;
            while (tdM.find() == true) {
                String cellHtml = tdM.group(1);
                String hhmm = "";
                Matcher tokM = timeTokenPattern.matcher(cellHtml);
                if (tokM.find()) {
                    String time = tokM.group(1);
                    hhmm = toTwentyFourHour(time);
                }
                if (!hhmm.isEmpty()) {
                    String schData = (String)(timetableData.get(cIdx));
                    // For example, a "1:05 pm" cell in the third stop row of column 4 adds
                    // "3*13:05*<stopId>" to column 4's trip string.
                    String timestamp = rowIndex + "*" + hhmm + "*" + stopId;
                    if (schData == null) {
                        schData = timestamp;
                    } else {                        
                        schData += "@" + timestamp;
                    }
                    timetableData.put(cIdx, schData);
                }
                cIdx++;
            }
            rowIndex++;
        }
        return timetableData;
    }
    
    private HashMap buildTimetableMap(String scheduleRouteId, String dateString) {
        HashMap timetables = new HashMap();
        try {
            boolean twoDir = ReadStopInfo.isTwoDirectionRoute(scheduleRouteId);
            ArrayList iteratorList = new ArrayList();
            
            // One-direction routes fetch only the direction stored on their first stop. Routes
            // with no stops in the stop data fetch both directions.
            if (!twoDir) {
                ArrayList routeList = ReadStopInfo.getStopInfoByRouteId(scheduleRouteId);
                if (routeList != null && routeList.size() > 0) {
                    StopInfo info = (StopInfo)(routeList.get(0));
                    iteratorList.add(info.goBack);
                } else {
                    iteratorList.add("0");
                    iteratorList.add("1");
                }
            } else {
                iteratorList.add("0");
                iteratorList.add("1");
            }
            Iterator<String> it = iteratorList.iterator();
            while(it.hasNext()) {
                String direction = (String)it.next();
                // "1" means outbound; any other value means inbound.
                String routeDir = "inbound";
                if (direction.equals("1")) {
                    routeDir = "outbound";
                }
                String datePart = "";
                if (dateString != null && !dateString.isEmpty()) {
                    datePart = "?date=" + dateString;
                }
                // The schedule route id is "wil", a day digit, a two-letter type code and the
                // route number. For example, "wil1BU23" gives type "BU" and route "23". Unknown
                // codes use the bus path.
                String eTypeCode = scheduleRouteId.substring(4, 6);
                String eType = "bus";
                if (eTypeCode.equals("TR")) {
                    eType = "train";
                } 
                else if (eTypeCode.equals("SC")) {
                    eType = "school";
                } else if (eTypeCode.equals("OT")) {
                    eType = "other";
                } 
                String data = downloadText(ApiEndpoints.schemePrefix(1) + 
                        "www.metlink.org.nz/timetables/" + eType + "/" +
                        scheduleRouteId.substring(6) + "/" + routeDir + datePart);
                // A failed download discards the whole result, including a direction already
                // parsed. A page without a timetable only skips that direction.
                if (data == null) return null;

                int sIndex = data.indexOf("<table id=\"timetableData\"");
                if (sIndex < 0) continue;
                int eIndex = data.indexOf("</table>", sIndex);
                if (eIndex < 0) continue;
                String htmlTable = data.substring(sIndex, eIndex);

                HashMap timetableData = parseTimetableRows(htmlTable);
                timetables.put(direction, timetableData);
            }
        } catch (Exception e) {
        }
        return timetables;        
    }
    
    /**
     * Looks up by type code, so "BU" gives "Bus"; unknown codes give "".
     */
    public static String getBusTypeDesc(String type) {
        for (int i = 0; i < busType.length; i+=3) {
            if (type.equals(busType[i+1])) {
                return busType[i+2];
            }
        }
        return "";
    }
    
    public static ArrayList getMaskedRouteIdToday() {

        ArrayList result = new ArrayList();

        try 
        {
            Date date = new Date(); 

            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            boolean sundayFirst = false;
            if (cal.getFirstDayOfWeek() == Calendar.SUNDAY) {
                sundayFirst = true;
            }
            int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
            dayOfWeek--;

            // Monday to Friday all collapse to 1, the weekday group.
            if (dayOfWeek != 0 && dayOfWeek != 6) {
                dayOfWeek = 1;
            }
            Integer[] allDays = new Integer[] { 0, 6, 1};

            // Returns the two day groups that are not today: on a Wednesday ["wil0", "wil6"], on a
            // Saturday ["wil0", "wil1"].
            for (int i = 0; i < allDays.length; i++) {
               Integer day = allDays[i];
               if (day != dayOfWeek) result.add("wil" + day);
            }
        }
        catch (Exception ex) {}
        
        // An empty list is returned as null.
        result = result.size() == 0 ? null : result;
        return result;
    }
 
    public static boolean isNumeric(String str)
    {
      try
      {
        // Anything Double.parseDouble accepts counts as numeric, including "3.5" and "1e3".
        double d = Double.parseDouble(str);
      }
      catch(NumberFormatException nfe)
      {
        return false;
      }
      return true;
    }
    
    public static void main(String[] args) 
    {   
        
        GetWillingtonBusData busData = new GetWillingtonBusData();
        DEBUG = true;        
        
        for (int i = 0; i < 7; i++) {
            String otpDate = busData.getProperDate(i);
            System.out.println(i + ":" + otpDate);
        }
        System.out.println("MaskedRoute:" + getMaskedRouteIdToday());
        ArrayList buses = new ArrayList();
        buses.add("wil0");
        buses.add("wil6");
     
        ReadBusInfoDB.initialize("citydb2/buswillington", "en", buses);
        
        HashMap routeSet = new HashMap();
        Object statusLock = new Object();
        String vRouteId = "wil1BU52&wil5008&wil5008_1";
        busData.downloadEstimateTime(vRouteId, routeSet, statusLock);
        EstimateTimeInfo.printEstimateTime();
        busData.downloadEstimateTime(vRouteId, routeSet, statusLock);
        EstimateTimeInfo.printEstimateTime();
        
        boolean b = ReadStopInfo.isTwoDirectionRoute("wil1");
        System.out.println("Is two dir route: wil54 :" + b);
          
        String timetable = busData.downloadSchedule("wil1BU23", "", "", 0);        
        System.out.println(timetable);
        
        timetable = busData.downloadSchedule("wil1BU23", "2018-03-24", "", 1);        
        System.out.println(timetable);
        busData.printAllTrips();
                
        timetable = busData.downloadSchedule("wil1BU160", "", "", 0);        
        System.out.println(timetable);
        
         timetable = busData.downloadSchedule("wil1BU54", "2018-03-24", null, 1);        
        System.out.println(timetable);
    }

    private void loadBasicStopLocations() {
        try {
            // The path is relative to the working directory.
            String stops = FileUtil.read("NewZealand/wgtn_stops.json", "UTF-8");
    
            JSONObject stopObjs = new JSONObject(stops);
            JSONArray stopArray = stopObjs.getJSONArray("Stops");
            for (int i = 0; i < stopArray.length(); i++) {
                JSONObject st = stopArray.getJSONObject(i);   
                String stopId = st.getString("Sms");
                String lat = st.get("Lat").toString();
                String log = st.get("Long").toString();
                // Stored as "lat,lon,0"; parseStopList uses only the first two parts. An error
                // mid-file keeps the entries already added.
                this.basicStopLocation.put(stopId, lat + "," + log + "," + "0");

            }
        }
        catch (Exception ex) {}
    }
    
    public void refineRouteStop(String jsonFolder) {
        ReadBusInfoDB.clear();
        ReadStopInfo.clear();
        
        ReadBusInfoDB.initialize(jsonFolder, "en");
        HashSet routeIdList = ReadBusInfoDB.allRouteIdList;
        ArrayList stopInfoList = new ArrayList();
        for (Iterator<String> it = routeIdList.iterator(); it.hasNext(); ) { 

            String route = it.next();
            ArrayList stopList = ReadStopInfo.getStopInfoByRouteId(route);
            ArrayList bound0 = new ArrayList();
            ArrayList bound1 = new ArrayList();
            if (stopList == null) {
                System.err.println("Empty routeList:" + route);
                continue;
            }
            for(Iterator<StopInfo> it2 = stopList.iterator(); it2.hasNext(); ) { 
                StopInfo stop = it2.next();
                if (stop.goBack.equals("0")) {
                    bound0.add(stop);
                }
                else {
                    bound1.add(stop);
                }
            }
            Collections.sort(bound0, new StopSequenceComparator2(this));
            Collections.sort(bound1, new StopSequenceOrderComparator(this));
                        
            // When both directions list the same stop names in the same order, only direction 0 is
            // written. Direction 1 is written when the lists differ or direction 0 is empty.
            boolean sameBoundOrder = false;
            if (bound0.size() == bound1.size()) {
                sameBoundOrder = true;
                for (int i = 0; i < bound0.size(); i++) {
                    StopInfo s0 = (StopInfo)(bound0.get(i));
                    StopInfo s1 = (StopInfo)(bound1.get(i));
                    if (!s0.nameSrc().equals(s1.nameSrc())) {
                        sameBoundOrder = false;
                        break;
                    }
                }
            }
           
            stopInfoList.addAll(bound0);
            if (!sameBoundOrder || bound0.size() == 0) {
                stopInfoList.addAll(bound1);
            }            
        }
        
        StringBuilder sb = new StringBuilder();
        for (Iterator<StopInfo> it2 = stopInfoList.iterator(); it2.hasNext(); ) { 
            StopInfo stop = it2.next();
            if (!sb.toString().isEmpty()) {
                sb.append("\n");
            }
            // Line format is goBack,sequenceNo,routeId,stopId,stopLocationId.
            String line = stop.goBack + "," + stop.sequenceNo + "," + stop.routeId 
                    + "," + stop.stopId + "," + stop.stopLocationId;
            sb.append(line);
        }
        FileUtil.writeFile(jsonFolder + "/stop", sb.toString());
        
        for (Iterator<StopLocation> stopIt = ReadBusInfoDB.stopLocationList.iterator(); stopIt.hasNext();) {
            StopLocation stop = stopIt.next();
            // The entity must be decoded before "#" is stripped; in the other order "&039;" would
            // be left behind.
            stop.nameSrc = stop.nameSrc.replace("&#039;", "'");
            stop.nameSrc = stop.nameSrc.replace("#", "");
        }
        
        sb = new StringBuilder();
        for (Iterator<StopLocation> it2 = ReadBusInfoDB.stopLocationList.iterator(); it2.hasNext(); ) { 
            StopLocation loc = it2.next();
            if (!sb.toString().isEmpty()) {
                sb.append("\n");
            }
            // Line format is locationId,lon,name,lat,name,name.
            String line = loc.locationId + "," + loc.lon + "," + loc.nameSrc 
                    + "," + loc.lat + "," + loc.nameSrc + "," + loc.nameSrc;
            sb.append(line);
        }
        FileUtil.writeFile(jsonFolder + "/stoplocation", sb.toString());
    }
    
    public void setDownloadStatus(String key) {
        synchronized (statusLock) {
            // Only keys already present are set to 1; absent keys are not added.
            Integer status = (Integer) statusMap.get(key);
            if (status == null) return;
            statusMap.put(key, 1);
        }
    }
}
