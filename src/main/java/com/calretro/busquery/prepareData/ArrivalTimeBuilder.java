package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class ArrivalTimeBuilder {

    boolean debugLogging = false;
    public HashMap cachedEstimates = null;

    /**
     * This accepts only "H:M" with two parts: "07:45" gives 465. Anything else, including
     * "07:45:30", gives 0, which is why callers cut to five characters first.
     */
    private int parseTimeToMinutes(String timeStr) {
        try {
            String[] parts = timeStr.split(":");
            if (parts.length == 2) {
                int hours = Integer.parseInt(parts[0]);
                int minutes = Integer.parseInt(parts[1]);
                return hours * 60 + minutes;
            }
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * This wraps past midnight: "23:50" to "00:10" is -1420 + 1440 = 20 minutes, or 1200 s.
     */
    private int getTravelTimeSeconds(String time1, String time2) {
        try {
            if (time1.length() > 5) {
                time1 = time1.substring(0, 5);
            }
            if (time2.length() > 5) {
                time2 = time2.substring(0, 5);
            }
            int min1 = parseTimeToMinutes(time1);
            int min2 = parseTimeToMinutes(time2);
            int diffMinutes = min2 - min1;
            if (diffMinutes < 0) {
                diffMinutes += 24 * 60;
            }
            return diffMinutes * 60;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * An exact id match is required. Null is returned when no stop matches or the list is null.
     */
    private StopInfo findStopById(ArrayList rlst, String stopId) {
        try {
            for (int i = 0; i < rlst.size(); i++) {
                if (((StopInfo) rlst.get(i)).stopId.equals(stopId)) {
                    return (StopInfo) rlst.get(i);
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Only the part of the stop id before the first "_" is compared, so all variants of one stop
     * match. This returns the first match in list order.
     */
    private StopInfo findFirstStopOnRoute(ArrayList rlst, String direction, String stopId) {
        if (rlst == null) {
            return null;
        }
        for (StopInfo stop : (Iterable<StopInfo>) rlst) {
            if (stop.goBack.equals(direction)
                    && stop.stopId.split("_")[0].equals(stopId)) {
                return stop;
            }
        }
        return null;
    }

    /**
     * The result is signed and has no midnight wrap: "23:58" to "00:02" gives -1436, not 4.
     */
    private int getMinutesDifference(String time1, String time2) {
        try {
            if (time1.length() > 5) {
                time1 = time1.substring(0, 5);
            }
            if (time2.length() > 5) {
                time2 = time2.substring(0, 5);
            }
            int min1 = parseTimeToMinutes(time1);
            int min2 = parseTimeToMinutes(time2);
            return min2 - min1;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * This has the same matching as findFirstStopOnRoute but returns the last match in list order,
     * the later visit on a loop.
     */
    private StopInfo findLastStopOnRoute(ArrayList rlst, String direction, String stopId) {
        if (rlst == null) {
            return null;
        }
        for (int i = rlst.size() - 1; i >= 0; i--) {
            StopInfo stop = (StopInfo) rlst.get(i);
            if (stop.goBack.equals(direction)
                    && stop.stopId.split("_")[0].equals(stopId)) {
                return stop;
            }
        }
        return null;
    }

    /**
     * A result in hours 24 to 47 wraps once: "23:50" plus 25 gives 1455 minutes, shown as "00:15".
     */
    private String addMinutesToTime(String timeStr, int minutes) {
        int totalMinutes = parseTimeToMinutes(timeStr) + minutes;
        int hours = totalMinutes / 60;
        int mins = totalMinutes - hours * 60;
        if (hours >= 24) {
            hours -= 24;
        }
        return String.format("%02d:%02d", hours, mins);
    }

    public String extractMarkedField(String text, int targetIndex) {
        try {
            String regex = "<!--@(.*?)@-->";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(text);
            int currentIndex = 0;
            while (matcher.find()) {
                if (currentIndex == targetIndex) {
                    String content = matcher.group(1);
                    return content.split("@")[2];
                }
                currentIndex++;
            }
            return "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Rows are appended to alt. Early exits return "" and may still have added rows.
     */
    public String buildArrivalList(ArrayList alt, JSONArray jaTimes, HashMap mapTimeList,
            String stopIdOrAll, String selectedStopId, int travelTimeMode, String gtfsPlatformTimes,
            int platformIndex, String language, String fallbackStopId) {
        String departureLabel;
        String destinationLabel;
        try {
            String prefix = language.toLowerCase().contains("en") ? "To " : "往 ";
            RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(stopIdOrAll);
            if (routeInfo == null) {
                departureLabel = "";
                destinationLabel = "";
            } else {
                destinationLabel = prefix + routeInfo.destination;
                departureLabel = prefix + routeInfo.departure;
            }
        } catch (Exception e) {
            departureLabel = "";
            destinationLabel = "";
        }
        String selectedStopTime = "";
        int scheduledCount = 0;
        StopInfo stop = null;
        try {
            ArrayList rlst = ReadStopInfo.getStopInfoByRouteId(stopIdOrAll);
            HashSet<String> processedStops = new HashSet<String>();
            int timezone;
            // The "timezone" entry shares this map with the per-stop travel times. It defaults to
            // 8 when absent.
            if (mapTimeList != null && mapTimeList.get("timezone") != null) {
                timezone = (Integer) mapTimeList.get("timezone");
            } else {
                timezone = 8;
            }
            HashMap travelTimeMap = mapTimeList != null ? mapTimeList : new HashMap();
            HashMap<String, String> lastStopTimeMap = new HashMap<String, String>();
            ArrayList referenceStopIds = new ArrayList();
            String existingMode = "-1";
            int totalGoBackToggle1 = 0;
            int lastSequenceNum = -1;
            String referenceTimeText = null;
            Integer referenceTravelTime = null;
            // Scheduled rows: each sequence/time pair is listed once
            for (int k = 0; k < jaTimes.length(); k++) {
                JSONObject jo = jaTimes.getJSONObject(k);
                String shortStopId = jo.getString("id");
                String stopSequence = jo.getString("s");
                String stopTime = jo.getString("t");
                String goBackDirection = jo.getString("d");
                String stopKey = stopSequence + stopTime;
                if (!processedStops.contains(stopKey)) {
                    // The first three characters of the route id are the agency prefix used for
                    // stop ids and the agency checks.
                    String routePrefix = stopIdOrAll.substring(0, 3);
                    String fullStopId = routePrefix + shortStopId;
                    StopInfo matchingStop = findFirstStopOnRoute(rlst, goBackDirection, fullStopId);
                    if (matchingStop != null) {
                        StopInfo firstStop;
                        try {
                            StopInfo alternativeStop = findLastStopOnRoute(rlst, goBackDirection, fullStopId);
                            firstStop = matchingStop;
                            // A stop visited twice: take the visit closest to the scheduled sequence
                            if (alternativeStop != null && matchingStop.sequenceNo != alternativeStop.sequenceNo) {
                                int sequenceNum = Integer.parseInt(stopSequence);
                                int distanceToFirst = Math.abs(sequenceNum - matchingStop.sequenceNo);
                                int distanceToLast = Math.abs(sequenceNum - alternativeStop.sequenceNo);
                                firstStop = distanceToLast < distanceToFirst ? alternativeStop : matchingStop;
                            }
                        } catch (Exception e) {
                            firstStop = matchingStop;
                        }
                        // The row style toggles between 0 and 1 whenever the direction changes. In
                        // travel-time mode 1 it also toggles when the sequence goes backwards
                        // within a direction. A direction notice is added on each toggle and
                        // before the first row.
                        if (existingMode.equals("-1")) {
                            totalGoBackToggle1 = goBackDirection.equals("0") ? 0 : 1;
                            addDirectionNotice(alt, firstStop, goBackDirection, departureLabel, destinationLabel);
                        } else if (!existingMode.equals(goBackDirection)) {
                            totalGoBackToggle1 = 1 - totalGoBackToggle1;
                            addDirectionNotice(alt, firstStop, goBackDirection, departureLabel, destinationLabel);
                        } else if (lastSequenceNum != -1 && travelTimeMode == 1) {
                            if (firstStop.sequenceNo < lastSequenceNum) {
                                totalGoBackToggle1 = 1 - totalGoBackToggle1;
                                addDirectionNotice(alt, firstStop, goBackDirection, departureLabel, destinationLabel);
                            }
                        }
                        // This keeps at most the two most recent scheduled stop ids, newest first.
                        // Adding A, then B, then C gives [A], then [B,A], then [C,B]. These ids
                        // are excluded when the nearest live estimate is picked.
                        if (referenceStopIds.size() >= 2) {
                            referenceStopIds.remove(1);
                        }
                        lastSequenceNum = firstStop.sequenceNo;
                        lastStopTimeMap.put(firstStop.stopId, stopTime);
                        referenceStopIds.add(0, firstStop.stopId);
                        String carNumber = String.valueOf(firstStop.sequenceNo);
                        CarInfo carInfo = new CarInfo(carNumber, firstStop.goBack, firstStop.name(),
                                stopTime, totalGoBackToggle1, null);
                        alt.add(carInfo);
                        processedStops.add(stopKey);
                        if (mapTimeList != null) {
                            referenceTravelTime = (Integer) mapTimeList.get(firstStop.stopId);
                            referenceTimeText = stopTime;
                        }
                        existingMode = goBackDirection;
                    }
                }
            }
            // This counts every row in alt at this point, including direction notices and any rows
            // the caller added before.
            scheduledCount = alt.size();
            // Without a "STOP" selection, a vehicle query is made only for platform index 0.
            if (!selectedStopId.startsWith("STOP")) {
                if (platformIndex != 0 || selectedStopId == null || selectedStopId.isEmpty()) {
                    return "";
                }
            }
            StopInfo targetStop = null;
            // "STOP" plus a stop id selects a stop instead of a vehicle. The id must match
            // exactly, or the method returns "".
            if (selectedStopId.startsWith("STOP")) {
                String stopIdStr = selectedStopId.substring(4);
                for (Iterator iterator = rlst.iterator(); iterator.hasNext();) {
                    StopInfo si = (StopInfo) iterator.next();
                    if (si.stopId.equals(stopIdStr)) {
                        targetStop = si;
                        break;
                    }
                }
                if (targetStop == null) {
                    return "";
                }
                ArrayList testList = new ArrayList();
                testList.add(targetStop);
                Util.refreshArrivalTime(testList);
            }
            // With platform times given, only the header row is added. The header needs exactly
            // one "@" separator. No estimates are built, and the result is always "@,,<scheduled
            // count>".
            if (gtfsPlatformTimes != null) {
                try {
                    // "<local text>@<english text>"
                    String[] platformData = gtfsPlatformTimes.split("@");
                    if (platformData.length == 2) {
                        String platformHeader = language.toLowerCase().contains("en") ? platformData[1] : platformData[0];
                        CarInfo headerCarInfo = new CarInfo(" ", "0", platformHeader, "", 2, null);
                        alt.add(headerCarInfo);
                    }
                } catch (Exception e) {
                }
                return "@,," + scheduledCount;
            }
            String[] directions = {"0", "1"};
            String agency = stopIdOrAll.substring(0, 3);
            String vehicleId = selectedStopId;
            String headerText = "";
            // For these agencies the vehicle id comes from the platform markers of the target
            // stop. Mode 2 then limits the listing to one direction.
            if ((agency.equals("ttc") || agency.equals("edb") || agency.equals("lon") || agency.equals("cta"))
                    && selectedStopId.startsWith("STOP")) {
                vehicleId = extractMarkedField(targetStop.platform, platformIndex);
                travelTimeMode = 2;
            }
            HashMap plateNumEstimateTime = new HashMap();
            if (agency.equals("ttc")) {
                plateNumEstimateTime = PrepareDataHelper.getTTCVehicleTripArrivalTime(stopIdOrAll, vehicleId, plateNumEstimateTime, null);
            } else if (agency.equals("edb")) {
                PrepareDataHelper.downloadEDBRouteVehicle(stopIdOrAll + "@" + vehicleId, plateNumEstimateTime, null);
            } else if (agency.equals("lon")) {
                plateNumEstimateTime = PrepareDataHelper.downloadLonStopArrivalTime(stopIdOrAll, vehicleId, new ArrayList<>());
            } else if (agency.equals("nyc") && !selectedStopId.startsWith("STOP")) {
                // FULLTRIP estimates cover the whole trip. Emptying the travel-time map makes
                // every stop without its own estimate be skipped in the travel-time branch.
                if (mapTimeList != null && mapTimeList.containsKey("FULLTRIP")) {
                    // The given times already cover the whole trip
                    plateNumEstimateTime = mapTimeList;
                    travelTimeMap = new HashMap();
                } else {
                    // Only the estimate for the key whose vehicle set holds vehicleId is kept. If
                    // no set holds it, the result is null and the method returns "".
                    BusDataPreparer6 bp6 = new BusDataPreparer6();
                    HashMap vehicleStops = bp6.fetchEstimatesInThread(stopIdOrAll, plateNumEstimateTime);
                    String matchedKey = null;
                    for (Object key : vehicleStops.keySet()) {
                        if (((HashSet) vehicleStops.get((String) key)).contains(vehicleId)) {
                            matchedKey = (String) key;
                            break;
                        }
                    }
                    Integer expectTime = matchedKey != null ? (Integer) plateNumEstimateTime.get(matchedKey) : null;
                    if (expectTime != null) {
                        HashMap tempMap = new HashMap();
                        tempMap.put(matchedKey, expectTime);
                        plateNumEstimateTime = tempMap;
                    } else {
                        plateNumEstimateTime = null;
                    }
                }
            } else if (agency.equals("cta")) {
                plateNumEstimateTime = new HashMap();
                BusDataPreparer dp = new BusDataPreparer();
                HashMap stopIdTimeListMap = new HashMap();
                HashMap refreshResult = dp.fetchArrivalsAsync(stopIdOrAll, vehicleId, new ArrayList(), stopIdTimeListMap);
                for (Object solutionId : refreshResult.keySet()) {
                    if (((HashSet) refreshResult.get((String) solutionId)).contains(vehicleId)) {
                        HashMap timeMapInt = (HashMap) stopIdTimeListMap.get(vehicleId);
                        for (Object stopId : timeMapInt.keySet()) {
                            Integer expectTime = (Integer) timeMapInt.get((String) stopId);
                            if (expectTime != null) {
                                plateNumEstimateTime.put(stopId, expectTime);
                            }
                        }
                        break;
                    }
                }
            } else if (selectedStopId.startsWith("STOP")) {
                // A map set through setCachedEstimates replaces the platform fetch. The header
                // text is the part after the first "@" of the platform entry, or "" if that is
                // missing.
                HashMap map = cachedEstimates;
                if (map == null) {
                    map = new BusScheduleParser().fetchPlatformTimes(targetStop, platformIndex);
                }
                plateNumEstimateTime = map;
                try {
                    String pidString = (String) PrepareDataHelper.getGTFSArrivalTimeList(targetStop).get(platformIndex);
                    headerText = pidString.split("@")[1];
                } catch (Exception e) {
                    headerText = "";
                }
                travelTimeMode = 2;
            } else {
                plateNumEstimateTime = PrepareDataFacade.getPlateNumEstimateTime(stopIdOrAll, selectedStopId);
            }
            // Without a STOP selection this returns "" with no row added. A STOP selection first
            // adds a "not yet departed" row.
            if (plateNumEstimateTime == null || plateNumEstimateTime.size() == 0) {
                if (!selectedStopId.startsWith("STOP")) {
                    ReadBusInfoDB.log("plateNumEstimateTime=null || plateNumEstimateTime.size()==0");
                    return "";
                }
                String noticeText = language.toLowerCase().contains("en") ? "Vehicle " + vehicleId + " not yet departed." : "本車" + vehicleId + "尚未發車";
                if (vehicleId.startsWith("STOP")) {
                    noticeText = language.toLowerCase().contains("en") ? "Vehicle " + headerText + " not yet departed." : "本車" + headerText + "尚未發車";
                }
                CarInfo noticeCarInfo = new CarInfo(" ", "0", noticeText, "", 2, null);
                alt.add(noticeCarInfo);
                ReadBusInfoDB.log("plateNumEstimateTime=null || plateNumEstimateTime.size()==0");
                return "";
            }
            if (debugLogging) {
                System.out.println("PlateNumEstimateTime: " + plateNumEstimateTime);
            }
            ReadBusInfoDB.log("PlateNumEstimateTime: " + plateNumEstimateTime);
            // Nearest upcoming estimate that is not one of the recently scheduled stops
            String stopIdSelected = null;
            // Only non-negative estimates count. In STOP mode only stops in the target stop's
            // direction are candidates. On a tie, HashMap iteration order decides.
            int minTime = 9999999;
            for (Object keyObj : plateNumEstimateTime.keySet()) {
                String stopKey = (String) keyObj;
                if (selectedStopId.startsWith("STOP")) {
                    StopInfo candidate = findStopById(rlst, stopKey);
                    if (candidate == null || !candidate.goBack.equals(targetStop.goBack)) {
                        continue;
                    }
                }
                int time = (Integer) plateNumEstimateTime.get(stopKey);
                if (!referenceStopIds.contains(stopKey) && time < minTime && time >= 0) {
                    minTime = time;
                    stopIdSelected = stopKey;
                }
            }
            // Otherwise use the first stop with an estimate within four stops after the fallback stop
            Integer currentEntryEstimateTime = null;
            // This runs only when no estimate qualified. It checks at most the four list entries
            // after the fallback stop: a fallback at index 10 checks 11 to 14. It uses the first
            // one with estimateTime >= 0, reading the estimate from the StopInfo rather than the
            // map.
            if (stopIdSelected == null && fallbackStopId != null) {
                try {
                    int foundIndex = -1;
                    for (int i = 0; i < rlst.size(); i++) {
                        if (((StopInfo) rlst.get(i)).stopId.equals(fallbackStopId)) {
                            foundIndex = i;
                            break;
                        }
                    }
                    if (foundIndex >= 0) {
                        for (int step = 0; step < 4; step++) {
                            if (foundIndex >= rlst.size() - 1) {
                                break;
                            }
                            foundIndex++;
                            StopInfo tempStop = (StopInfo) rlst.get(foundIndex);
                            if (tempStop.estimateTime >= 0) {
                                stopIdSelected = tempStop.stopId;
                                currentEntryEstimateTime = tempStop.estimateTime;
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
            if (stopIdSelected == null) {
                return "";
            }
            stop = findStopById(rlst, stopIdSelected);
            if (stop == null) {
                return "";
            }
            try {
                String selectedGoBack = stop.goBack;
                // Mode 2 lists only the selected stop's direction; other modes list direction 0
                // then direction 1.
                if (travelTimeMode == 2 && selectedGoBack != null) {
                    String[] specialDirections = {selectedGoBack};
                    directions = specialDirections;
                }
                String previousGoBack = "";
                // These flags are not reset between directions. Once the selected stop is passed
                // in direction 0, all of direction 1 is listed from its first stop.
                boolean passedTargetStop = false;
                boolean hasEstimate = false;
                boolean shouldAddGoBack = false;
                boolean shouldAddHeader = true;
                for (String goBack : directions) {
                    ArrayList<StopInfo> sortedStops = new ArrayList<StopInfo>();
                    for (Object item : rlst) {
                        StopInfo si = (StopInfo) item;
                        if (si.goBack.equals(goBack)) {
                            sortedStops.add(si);
                        }
                    }
                    Collections.sort(sortedStops, new Comparator<StopInfo>() {
                        @Override
                        public int compare(final StopInfo o1, final StopInfo o2) {
                            return o1.sequenceNo - o2.sequenceNo;
                        }
                    });
                    boolean useTravelTime = false;
                    for (StopInfo stop2 : sortedStops) {
                        if (!stop2.goBack.equals(goBack)) {
                            continue;
                        }
                        if (stop2.stopId.equals(stopIdSelected)) {
                            passedTargetStop = true;
                        }
                        if (!passedTargetStop) {
                            continue;
                        }
                        if (currentEntryEstimateTime != null || plateNumEstimateTime.get(stop2.stopId) != null) {
                            hasEstimate = true;
                        }
                        if (!hasEstimate) {
                            continue;
                        }
                        Integer stopEstimate = (Integer) plateNumEstimateTime.get(stop2.stopId);
                        String exitTime = "-";
                        boolean isRealData = false;
                        if (agency.equals("lon") && stopEstimate == null && stop2.estimateTime == -1) {
                            continue;
                        }
                        // Once set, useTravelTime stays on for the rest of this direction; it is
                        // reset only at the next direction.
                        if (stop2.estimateTime == -98) {
                            useTravelTime = true;
                        }
                        // The travel-time branch offsets the last real time by the change in
                        // travel time. The travel-time map holds minutes, so a reference of
                        // "08:10" at travel time 12 and travel time 17 here gives a diff of 5 and
                        // "08:15". Stops with no travel-time entry, or with estimateTime -2, -3 or
                        // -4, are skipped and keep the branch on.
                        if (referenceTravelTime != null && (stopEstimate == null || useTravelTime)) {
                            // Offset the last known time by the travel time between the stops
                            Integer expectTime = (Integer) travelTimeMap.get(stop2.stopId);
                            if (expectTime == null || stop2.estimateTime == -2 || stop2.estimateTime == -3 || stop2.estimateTime == -4) {
                                useTravelTime = true;
                                continue;
                            }
                            int diff = expectTime - referenceTravelTime;
                            exitTime = addMinutesToTime(referenceTimeText, diff);
                            if (debugLogging) {
                                System.out.println("StartUseTravelTime: " + stop2.sequenceNo + " " + stop2.stopId + " " + diff + " " + exitTime);
                            }
                            useTravelTime = true;
                        } else {
                            // The fallback estimate is used for one stop only
                            Integer sourceTime;
                            if (stopEstimate != null) {
                                sourceTime = stopEstimate;
                            } else if (currentEntryEstimateTime != null) {
                                sourceTime = currentEntryEstimateTime;
                                currentEntryEstimateTime = null;
                            } else {
                                continue;
                            }
                            Date dZeroHour = new Date();
                            String nowTime = String.format("%02d", dZeroHour.getHours()) + ":" + String.format("%02d", dZeroHour.getMinutes());
                            try {
                                String localTimeStr = Util.getCurTimeWithTimeZone(timezone);
                                // Device time is used when the timezone clock gives null or
                                // exactly "00:00", so a real midnight falls back to the device
                                // clock.
                                if (localTimeStr != null && !localTimeStr.equals("00:00")) {
                                    nowTime = localTimeStr;
                                }
                            } catch (Exception e) {
                            }
                            if (stop2.estimateTime == -2 || stop2.estimateTime == -3 || stop2.estimateTime == -4) {
                                continue;
                            }
                            int minutes;
                            // Estimates are in seconds and are rounded to whole minutes. Under 30
                            // s counts as now, under 60 s counts as one minute, and anything else
                            // is floored, so 45 s becomes 1 and 150 s becomes 2.
                            if (sourceTime < 30) {
                                minutes = 0;
                            } else if (sourceTime < 60) {
                                minutes = 1;
                            } else {
                                minutes = sourceTime / 60;
                            }
                            exitTime = addMinutesToTime(nowTime, minutes);
                            if (debugLogging) {
                                System.out.println("UseSource: " + stop2.sequenceNo + " " + stop2.stopId + " " + minutes + " " + exitTime);
                            }
                            // Skip estimates within five minutes of an already scheduled time
                            try {
                                String lastAddedTime = lastStopTimeMap.get(stop2.stopId);
                                if (lastAddedTime != null) {
                                    int timeDiffMinutes = getMinutesDifference(exitTime, lastAddedTime);
                                    if (timeDiffMinutes < 0) {
                                        timeDiffMinutes = -timeDiffMinutes;
                                    }
                                    if (timeDiffMinutes < 5) {
                                        continue;
                                    }
                                }
                            } catch (Exception e) {
                            }
                            // Each shown live time becomes the new reference for travel-time rows.
                            // If this stop has no travel time, the reference becomes null and the
                            // travel-time branch stays off until the next live row sets it again.
                            referenceTravelTime = (Integer) travelTimeMap.get(stop2.stopId);
                            referenceTimeText = exitTime;
                            if (stop2.stopId.equals(stop.stopId)) {
                                selectedStopTime = exitTime;
                            }
                            isRealData = true;
                        }
                        // The header is added once, before the first shown stop.
                        if (shouldAddHeader) {
                            String headerMessage;
                            if (!language.toLowerCase().contains("en")) {
                                headerMessage = "本車" + vehicleId + "正行駛中\n全程其它各站將到站時間預測";
                            } else {
                                headerMessage = "Vehicle: " + vehicleId + "\nPredicted stop arrival time";
                            }
                            if (vehicleId.startsWith("STOP")) {
                                headerMessage = language.toLowerCase().contains("en") ? "Vehicle: " + headerText + "\nPredicted stop arrival time" : "以下是本車" + headerText + "\n全程其它各站將到站時間預測";
                            }
                            CarInfo headerInfo = new CarInfo(" ", "0", headerMessage, "", 2, null);
                            alt.add(headerInfo);
                            shouldAddHeader = false;
                        }
                        // "Go Back" is added once, only when both directions are listed and only
                        // after at least one direction-0 row.
                        if (shouldAddGoBack) {
                            if (directions.length == 2 && stop2.goBack.equals("1") && previousGoBack.isEmpty()) {
                                String goBackLabel = language.toLowerCase().contains("en") ? "Go Back" : "返程";
                                CarInfo goBackCarInfo = new CarInfo(" ", "0", goBackLabel, "", 5, null);
                                alt.add(goBackCarInfo);
                                previousGoBack = stop2.goBack;
                            }
                        }
                        // Live rows use type 3 and travel-time rows type 4; the selected stop
                        // overrides either with type 5.
                        int displayType = isRealData ? 3 : 4;
                        String displayName = stop2.name();
                        // Stop names on nyc routes are cut at the first "#".
                        if (stopIdOrAll.startsWith("nyc")) {
                            displayName = displayName.split("#")[0];
                        }
                        if (selectedStopId.startsWith("STOP") && stop2.stopId.equals(selectedStopId.substring(4))) {
                            displayType = 5;
                        }
                        int sequenceNum = stop2.sequenceNo;
                        // ttc sequence numbers are shown one higher than stored.
                        if (stopIdOrAll.startsWith("ttc")) {
                            sequenceNum += 1;
                        }
                        CarInfo carInfoResult = new CarInfo(String.valueOf(sequenceNum), stop2.goBack, displayName, exitTime, displayType, stop2);
                        alt.add(carInfoResult);
                        if (stop2.goBack.equals("0")) {
                            shouldAddGoBack = true;
                        }
                    }
                }
                // This applies only when alt is still empty, including scheduled rows.
                if (alt.size() == 0 && selectedStopId.startsWith("STOP")) {
                    String noticeText = language.toLowerCase().contains("en") ? "Vehicle " + vehicleId + " not yet departed." : "本車" + vehicleId + "尚未發車";
                    if (vehicleId.startsWith("STOP")) {
                        noticeText = language.toLowerCase().contains("en") ? "Vehicle " + headerText + " not yet departed." : "本車" + headerText + "尚未發車";
                    }
                    CarInfo noticeCarInfo = new CarInfo(" ", "0", noticeText, "", 2, null);
                    alt.add(noticeCarInfo);
                }
            } catch (Exception e) {
            }
        } catch (Exception e) {
        }
        // "<selected stop id or @>,<estimated time at that stop>,<number of scheduled rows>"
        String resultInfo = (stop != null ? stop.stopId : "@") + "," + selectedStopTime + "," + scheduledCount;
        return resultInfo;
    }

    /**
     * Direction "0" shows the label passed last, and "1" the label passed before it; the caller
     * passes destination then departure. An empty label, or any other direction, adds nothing.
     */
    public void addDirectionNotice(ArrayList target, StopInfo currentStop, String goBack, String inboundLabel, String outboundLabel) {
        try {
            CarInfo directionNotice = null;
            if (goBack.equals("0") && !outboundLabel.isEmpty()) {
                directionNotice = new CarInfo("", currentStop.goBack, outboundLabel, "", 6, null);
            } else if (goBack.equals("1") && !inboundLabel.isEmpty()) {
                directionNotice = new CarInfo("", currentStop.goBack, inboundLabel, "", 6, null);
            }
            if (directionNotice != null) {
                target.add(directionNotice);
            }
        } catch (Exception e) {
        }
    }

    /**
     * This propagates an estimate down the direction. The estimate in seconds moves by the
     * travel-time difference in minutes times 60. For example, 300 s at travel 10 followed by a
     * stop at travel 14 gives 540 s. The result is written into estimateTimeMap and overwrites the
     * estimates of every later stop.
     */
    public void adjustTravelTimes(ArrayList stops, String directionToUse, HashMap estimateTimeMap, HashMap travelTimeMap) {
        try {
            String startStopId = null;
            boolean passedStart = false;
            Integer previousTravelTime = null;
            Integer previousEstimateTime = null;

            // The last stop of the direction with a known estimate is the starting point
            for (Object item : stops) {
                StopInfo stop = (StopInfo) item;
                if (!stop.goBack.equals(directionToUse)) {
                    continue;
                }
                Integer actualEstimateTime = (Integer) estimateTimeMap.get(stop.stopId);
                if (actualEstimateTime == null) {
                    continue;
                }

                previousTravelTime = (Integer) travelTimeMap.get(stop.stopId);
                startStopId = stop.stopId;

                if (debugLogging) {
                    System.out.println("UseSourceTime: " + stop.sequenceNo + " " + stop.stopId + " " + (int) actualEstimateTime / 60);
                }
                previousEstimateTime = actualEstimateTime;
            }

            if (startStopId == null) {
                return;
            }

            for (Object item : stops) {
                StopInfo stop2 = (StopInfo) item;
                if (!stop2.goBack.equals(directionToUse)) {
                    continue;
                }

                if (stop2.stopId.equals(startStopId)) {
                    passedStart = true;
                    continue;
                }

                if (!passedStart) {
                    continue;
                }

                Integer currentTravelTime = (Integer) travelTimeMap.get(stop2.stopId);
                // A stop with no travel time is skipped without breaking the chain; the next stop
                // is measured from the last stop that had one.
                if (currentTravelTime == null) {
                    continue;
                }

                // If the start stop has no travel time, the first later stop gets a diff of 0 and
                // keeps the start estimate.
                if (previousTravelTime == null) {
                    previousTravelTime = currentTravelTime;
                }

                int travelDiff = currentTravelTime - previousTravelTime;
                previousEstimateTime += travelDiff * 60;
                estimateTimeMap.put(stop2.stopId, previousEstimateTime);

                if (debugLogging) {
                    System.out.println("UseTravelTime: " + stop2.sequenceNo + " " + stop2.stopId + " " + (int) previousEstimateTime / 60);
                }

                previousTravelTime = currentTravelTime;
            }

        } catch (Exception e) {
        }
    }

    /**
     * Setting null makes the STOP path fetch platform times again.
     */
    public void setCachedEstimates(HashMap cached) {
        cachedEstimates = cached;
    }

    /**
     * Each inner estimate map is adjusted in place. An exception stops the remaining maps.
     */
    public void adjustTravelTimesForAllStops(ArrayList stops, String directionToUse, HashMap mapEstimateTimes, HashMap travelTimeMap) {
        try {
            for (Object stopIdObj : mapEstimateTimes.keySet()) {
                String stopId = (String) stopIdObj;
                HashMap estimateTimeMap = (HashMap) mapEstimateTimes.get(stopId);
                adjustTravelTimes(stops, directionToUse, estimateTimeMap, travelTimeMap);
            }
        } catch (Exception e) {
        }
    }
}
