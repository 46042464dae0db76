package com.calretro.busquery.dbinfo;

import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.BusDataPreparer4;
import com.calretro.busquery.util.MRTRoute;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class EstimateTimeInfo {
    public static HashMap routeUpdateTime = new HashMap();
    public static HashMap routeSrcUpdateTime = new HashMap();

    /**
     * routeId maps to a map of stop key to EstimateTimeStructure. Stop keys are stopId, or
     * "stopId_visit" for repeat visits.
     */
    public static HashMap arrivalTime = new HashMap();
    public static HashMap routeEvent = new HashMap();

    /* routeId, <stopId, plateNum>*/
    public static HashMap estimatePlateNum = new HashMap();

    /**
     * Guards arrivalTime, estimatePlateNum and both update-time maps. routeEvent is guarded by the
     * class monitor instead.
     */
    public static Object syncKey = new Object();

    public static int dataTimeOffset = 0;
    public static boolean enableDataTimeOffset = true;

    public static int estimateTimeOffset = 0;
    public static boolean enableEstimateTimeOffset = true;
    /**
     * Returns null when no stop in the list has this id.
     */
    public static StopInfo findStopInfoByStopId(ArrayList list, String stopId) {
        Iterator iter = list.iterator();
        while (iter.hasNext()) {
            StopInfo info = (StopInfo) iter.next();
            if (info.stopId.equals(stopId))
                return info;
        }
        return null;
    }
    public static void adjustPlateNum(String routeId) {
        synchronized (syncKey) {
            try {
                HashMap ptr = (HashMap) arrivalTime.get(routeId);
                if (ptr == null) return;
                
                /* 首先需要按 sequenceNo 进行排序*/
                ArrayList stopInfoList = ReadStopInfo.getStopInfoByRouteId(routeId);
                ArrayList list = new ArrayList();
                Iterator iter = ptr.keySet().iterator();
                while (iter.hasNext()) {
                    String stopId = (String) iter.next();
                    StopInfo info = findStopInfoByStopId(stopInfoList, stopId);
                    if (info != null) list.add(info);
                }
                // Stops are processed in sequence order because the shared plate set lets an
                // earlier stop claim a plate first. A later stop within the window then does not
                // repeat it.
                Collections.sort(list, new StopSequenceComparator());

                // This set is shared across all stops of the route, so each plate is appended at
                // most once along the whole route.
                HashSet plateNumber = new HashSet();
                iter = list.iterator();
                while (iter.hasNext()) {
                	StopInfo info =  (StopInfo) iter.next();
                    EstimateTimeStructure obj = (EstimateTimeStructure) ptr.get(info.stopId);
                    // plateNum has the form "plate<>list", where list is
                    // "plate@minutes@@plate@minutes...". Entries without "<>", or with an empty or
                    // "null" plate part, are left untouched.
                    String str = obj.plateNum;
                    if (str == null) continue;
                    int pos = str.indexOf("<>");
                    if (pos < 0) continue;
                    String arrivalTime = str.substring(pos+2);
                    String plateNum = str.substring(0, pos);
                    if (plateNum.isEmpty()) continue;
                    if (plateNum.equals("null")) continue;
                    plateNumber.add(plateNum);
                    // Integer division turns seconds into whole minutes, e.g. 299 becomes 4. With
                    // estimate 300 (5 minutes) and list "B@6@@C@9", only B is within 2 minutes,
                    // giving "A\nB<>B@6@@C@9".
                    plateNum = modifyStopPlateNum(plateNumber, plateNum, arrivalTime, obj.estimateTime/60);
                    // The list part after "<>" is written back unchanged, so running this again
                    // sees the same candidates, and the plate set stops duplicates only within a
                    // single call.
                    obj.plateNum = plateNum + "<>" + arrivalTime;
                }
            } catch (Exception e) {
            }
        }
    }
    public static String modifyStopPlateNum(HashSet plateNumber, String plateNum, String plateNumList, int estimateTime) {
        try {
            // Negative estimates, such as the -98 or -99 markers, return the plate unchanged.
            if (estimateTime < 0) return plateNum;
            if (plateNumList == null) return plateNum;
            if (plateNumList.isEmpty()) return plateNum;
            if (plateNum == null) return plateNum;
            if (plateNum.isEmpty()) return plateNum;
            String[] list = plateNumList.split("@@");
            for (int i = 0; i < list.length; ++i) {
                String[] str = list[i].split("@");
                // Items that are not exactly "plate@minutes" are skipped, as are non-numeric or
                // negative minutes.
                if (str.length != 2) continue;
                int time = -1;
                try {
                    time = Integer.parseInt(str[1]);
                } catch (Exception e) {
                }
                if (time < 0) continue;
                // A candidate must arrive no earlier than the estimate and at most 2 minutes after
                // it.
                if (estimateTime > time) continue;
                /* 允许2分钟误差*/
                if (time - estimateTime <= 2) {
                    if (!str[0].equals(plateNum)) {
                        if (!plateNumber.contains(str[0])) {
                            plateNumber.add(str[0]);
                            plateNum = plateNum + "\n" + str[0];
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        return plateNum;
    }
    public static void clearPlateNum(String routeId) {
        synchronized (syncKey) {
            try {
                HashMap ptr = (HashMap) arrivalTime.get(routeId);
                Iterator iter = ptr.keySet().iterator();
                while (iter.hasNext()) {
                    String stopId = (String) iter.next();
                    EstimateTimeStructure obj = (EstimateTimeStructure) ptr.get(stopId);
                    if (obj != null) obj.plateNum = null;
                }
            } catch (Exception e) {
            }
        }
    }
    public static boolean checkEstimateTime(String routeId) {
        HashMap ptr = (HashMap) arrivalTime.get(routeId);
        if (ptr == null) return false;
        Iterator iter = ptr.keySet().iterator();
        while (iter.hasNext()) {
            String stopId = (String) iter.next();
            EstimateTimeStructure obj = (EstimateTimeStructure) ptr.get(stopId);
            if (obj.estimateTime != -1) return true;
        }
        return false;
    }
    /**
     * Any exception ends the pass silently, leaving stops before the failure already shifted.
     */
    public static void AdjustEstmateTimeStructure(String routeId) {
        try {
            ArrayList stopInfoList = ReadStopInfo.getStopInfoByRouteId(routeId);

            String[] dirList = {"0", "1"};
            // Logged before taking the lock. The offsets are read once here and again inside the
            // loop.
            ReadBusInfoDB.log("enableArrivalTimeOffset: " + enableEstimateTimeOffset + "(" + estimateTimeOffset + "), enableDataTime: " + enableDataTimeOffset + "(" + dataTimeOffset + ")");
            synchronized (syncKey) {
                for (int i = 0; i < dirList.length; ++i) {
                    String goBack = dirList[i];
                    int seq = 0;
                    for (int x = 0; x < stopInfoList.size(); ++x) {
                        StopInfo info = (StopInfo) stopInfoList.get(x);
                        if (info.goBack.equals(goBack) == false) continue;
                        HashMap ptr = (HashMap) arrivalTime.get(routeId);
                        if (ptr == null) continue;
                        EstimateTimeStructure obj = (EstimateTimeStructure) ptr.get(info.stopId);
                        if (obj == null) continue;
                        // seq counts only stops in this direction that have an entry. The first
                        // such stop is never adjusted, and the data-time offset starts only from
                        // the third (seq > 1).
                        if (seq > 0) {
                            // estimateTime is in seconds. Only estimates of at least 120 are
                            // shifted, so with the current -60..60 offset, 120 becomes 60..180.
                            // The clamp only takes effect if the offset range grows past 120
                            // seconds.
                            if (enableEstimateTimeOffset && obj.estimateTime >= 120) {
                                obj.estimateTime += estimateTimeOffset;
                                if (obj.estimateTime < 0) obj.estimateTime = 0;
                            } else if (enableDataTimeOffset && seq > 1 && obj.estimateTime == -98) {
                                if (obj.dataTime != null && !obj.dataTime.isEmpty()) {
                                    obj.dataTime = BusDataPreparer4.offsetTime(obj.dataTime, dataTimeOffset);
                                }
                            }
                        }
                        seq++;
                    }
                }
            }
        } catch (Exception e) {
        }
    }
    public static void clear(String routeId) {
        synchronized (syncKey) {
            arrivalTime.remove(routeId);
        }
    }
    public static void clearEstimatePlateNum(String routeId) {
    	estimatePlateNum.remove(routeId);
    }
    public static void setRouteUpdateTime(String route, String time) {
    	synchronized (syncKey) {
        	routeUpdateTime.put(route, time);
        }
    }
    public static String getRouteUpdateTime(String route) {
    	synchronized (syncKey) {
        	return (String) routeUpdateTime.get(route);
        }
    }
    public static void setRouteSrcUpdateTime(String route, String time) {
    	synchronized (syncKey) {
        	routeSrcUpdateTime.put(route, time);
        }
    }
    public static String getRouteSrcUpdateTime(String route) {
    	synchronized (syncKey) {
        	return (String) routeSrcUpdateTime.get(route);
        }
    }

    /**
     * Locks the class rather than syncKey, so routeEvent access does not contend with the
     * arrival-time maps.
     */
    public static synchronized void setRouteEvent(String route, String str) {
        routeEvent.put(route, str);
    }

    public static synchronized String getRouteEvent(String route) {
        return (String) routeEvent.get(route);
    }

    
    /**
     * Returns "" when the list is null or the stop is absent.
     */
    public static String findStopName(ArrayList stopInfo, String stopId) {
    	if (stopInfo == null) return "";
    	Iterator iter = stopInfo.iterator();
        while (iter.hasNext()) {
            StopInfo info = (StopInfo) iter.next();
            if (info.stopId.equals(stopId)) {
                return info.name();
            }
        }
        return "";
    }
    public static HashMap extractPlateNum(String routeId) {
        synchronized (syncKey) {
            HashMap result = new HashMap();
            try {
                ArrayList stopInfoList = ReadStopInfo.getStopInfoByRouteId(routeId);
                // Returns null when the route has no stops or no estimates, but an empty map when
                // none of its stops carry a usable plate.
                if (stopInfoList == null) return null;
                HashMap ptr = (HashMap) arrivalTime.get(routeId);
                if (ptr == null) return null;
                Iterator iter = stopInfoList.iterator();
                while (iter.hasNext()) {
                    StopInfo info = (StopInfo) iter.next();
                    EstimateTimeStructure obj = (EstimateTimeStructure) ptr.get(info.stopId);
                    if (obj == null) continue;
                    if (obj.plateNum == null || obj.plateNum.isEmpty()) continue;
                    String plateNum = obj.plateNum;
                    int pos = plateNum.indexOf("<>");
                    // A value without "<>" is used whole as the plate.
                    if (pos >= 0) {
                        plateNum = plateNum.substring(0, pos);
                        if (plateNum.isEmpty()) continue;
                        if (plateNum.equals("null")) continue;
                    }
                    HashSet set = (HashSet) result.get(info.stopId);
                    if (set == null) {
                        set = new HashSet();
                        result.put(info.stopId, set);
                    }
                    // "@@" separates items in the candidate list, so it is stripped to keep a
                    // stored plate from being read as a list boundary.
                    plateNum = plateNum.replace("@@", "");       /* 移除可能的 @@*/
                    set.add(plateNum);
                }
                return result;
            } catch (Exception e) {
            }
            return result;
        }
    }

    public static void fillNextBusTime(String routeId, HashMap list) {
    	synchronized (syncKey) {
    		if (list == null) return;
	    	try {
	        	HashMap ptr = (HashMap) arrivalTime.get(routeId);
	        	if (ptr == null) return;
	    		Iterator iter = list.keySet().iterator();
	    		while (iter.hasNext()) {
	    			String stopId = (String) iter.next();
	        		EstimateTimeStructure obj = (EstimateTimeStructure) ptr.get(stopId);
	        		if (obj == null) continue;
	        		String nextPlate = (String) list.get(stopId);
	        		if (nextPlate == null || nextPlate.isEmpty()) continue;
	        		String str = obj.plateNum;
	        		// A stop with no plate gets the literal "null<>next", which adjustPlateNum and
	        		// extractPlateNum then skip. A value already containing "<>" is left as is, so
	        		// a repeated call never appends a second list.
	        		if (str == null || str.isEmpty())
	        			str = "null<>" + nextPlate;
	        		else if (str.contains("<>")) continue;
	        		else str += "<>" + nextPlate;	
	        		obj.plateNum = str;
	            }
	        } catch (Exception e) {
	        }
	    }	
	}
    public static void insertEstimateTime(String routeId, String stopId, String plateNum, String dataTime, String srcUpdateTime, int estimateTime, String platformNum) {
        synchronized (syncKey) {
            HashMap ptr = (HashMap) arrivalTime.get(routeId);
            if (ptr == null) {
                ptr = new HashMap();
                ptr.put(stopId, new EstimateTimeStructure(plateNum, dataTime, srcUpdateTime, estimateTime, platformNum));
                arrivalTime.put(routeId, ptr);
            } else {
                EstimateTimeStructure obj = (EstimateTimeStructure) ptr.get(stopId);
                if (obj == null) {
                    ptr.put(stopId, new EstimateTimeStructure(plateNum, dataTime, srcUpdateTime, estimateTime, platformNum));
                } else {
                    // dataTime values are compared as strings, so "newer" is only chronological if
                    // the times use a fixed-width, sortable format. Strictly newer data replaces
                    // the time and platform but keeps the existing plate. Older data is ignored.
                    if (dataTime.compareTo(obj.dataTime) > 0) {
                        obj.dataTime = dataTime;
                        obj.estimateTime = estimateTime;
                        // The text "null" and the empty string are both stored as a null platform.
                        if (platformNum != null && (platformNum.equals("null") || platformNum.isEmpty())) {
                        	platformNum = null;
                        }
                        obj.platformNum = platformNum;
                    } else if ((dataTime.compareTo(obj.dataTime) == 0) &&
                            !plateNum.equals("-1") && !plateNum.isEmpty() && 
                            (obj.plateNum == null || obj.plateNum.equals("-1") || (!obj.plateNum.equals("-1") && (estimateTime < obj.estimateTime)))) {
                        obj.dataTime = dataTime;
                        obj.estimateTime = estimateTime;
                        obj.plateNum = plateNum;
                        if (platformNum != null && (platformNum.equals("null") || platformNum.isEmpty())) {
                        	platformNum = null;
                        }
                        obj.platformNum = platformNum;
                    }
                }
            }
        }
    }
    public static void insertSingaporeEstimateTime(String routeId, String stopId, String plateNum, String dataTime, String srcUpdateTime, int estimateTime, String platformNum) {
        synchronized (syncKey) {
            HashMap ptr = (HashMap) arrivalTime.get(routeId);
            if (ptr == null) {
                ptr = new HashMap();
                ptr.put(stopId, new EstimateTimeStructure(plateNum, dataTime, srcUpdateTime, estimateTime, platformNum));
                arrivalTime.put(routeId, ptr);
            } else {
                EstimateTimeStructure obj = (EstimateTimeStructure) ptr.get(stopId);
                if (obj == null) {
                    ptr.put(stopId, new EstimateTimeStructure(plateNum, dataTime, srcUpdateTime, estimateTime, platformNum));
                } else {
                        // Every later call overwrites the entry, so the last row for a stop wins.
                        // The platform is stored without normalising "null" or empty.
                        obj.dataTime = dataTime;
                        obj.estimateTime = estimateTime;
                        obj.plateNum = plateNum;
                        obj.platformNum = platformNum;
                }
            }
        }
    }
    public static void insertLondonEstimateTime(String routeId, String stopId, String plateNum, String dataTime, String srcUpdateTime, int estimateTime, String platformNum) {
        synchronized (syncKey) {
            HashMap ptr = (HashMap) arrivalTime.get(routeId);
            if (ptr == null) {
                ptr = new HashMap();
                ptr.put(stopId, new EstimateTimeStructure(plateNum, dataTime, srcUpdateTime, estimateTime, platformNum));
                arrivalTime.put(routeId, ptr);
            } else {
                EstimateTimeStructure obj = (EstimateTimeStructure) ptr.get(stopId);
                if (obj == null) {
                    ptr.put(stopId, new EstimateTimeStructure(plateNum, dataTime, srcUpdateTime, estimateTime, platformNum));
                } else {
                    // Only a sooner estimate replaces the entry, so a stop's estimate can only
                    // fall until the route is cleared. dataTime is taken from srcUpdateTime here.
                    if (estimateTime < obj.estimateTime) {
                        obj.dataTime = srcUpdateTime;
                        obj.estimateTime = estimateTime;
                        obj.plateNum = plateNum;
                        if (platformNum != null && (platformNum.equals("null") || platformNum.isEmpty())) {
                        	platformNum = null;
                        }
                        obj.platformNum = platformNum;
                    }
                }
            }
        }
    }
    public static String getArrivalTime(String routeId, String stopId) {
        String ret;
        synchronized (syncKey) {
            HashMap ptr = (HashMap) arrivalTime.get(routeId);
            if (ptr == null) return null;
            EstimateTimeStructure obj = (EstimateTimeStructure) ptr.get(stopId);
            if (obj == null) return null;
            // Returns the raw seconds as text, including negative markers such as -98.
            ret = "" + obj.estimateTime;
        }
        return ret;
    }

    public static void getArrivalTime(StopInfo stopInfo, String routeId, String stopId, String ipAddr) {
        // Rail routes outside the listed prefixes return here without touching stopInfo, so it
        // keeps whatever values it already held.
        if (MRTRoute.isMRTRoute(stopInfo.routeId)) {
            if (!stopInfo.routeId.startsWith("alr") &&
                    !stopInfo.routeId.startsWith("dlr") &&
                    !stopInfo.routeId.startsWith("klr") &&
                    !stopInfo.routeId.startsWith("smr") &&
                    !stopInfo.routeId.startsWith("tam") &&
                    !stopInfo.routeId.startsWith("kmr") &&
                    !stopInfo.routeId.startsWith("tcr"))
                return;
        }
        EstimateTimeStructure obj;
        synchronized (syncKey) {
            HashMap ptr = (HashMap) arrivalTime.get(routeId);
            if (ptr == null) {
                // -99 means no entry exists for the route or stop. The platform is cleared and the
                // plate set to null.
                stopInfo.estimateTime = -99;
                stopInfo.platform = "";
                stopInfo.plateNum = null;
                return;
            } else
                obj = (stopInfo.visit > 0) ? (EstimateTimeStructure) ptr.get(stopId + "_" + stopInfo.visit) : (EstimateTimeStructure) ptr.get(stopId);
        }

        if (obj == null) {
            stopInfo.estimateTime = -99;
            stopInfo.platform = "";
            stopInfo.plateNum = null;
            return;
        }
        stopInfo.platform = obj.platformNum;
        stopInfo.estimateTime = obj.estimateTime;
        stopInfo.plateNum = obj.plateNum;
        /* -98: 返回数据时间而不是预估秒数 */
        if (obj.estimateTime == -98) {
	        // For -98 entries, platform carries the data time instead of a platform. The listed
	        // city groups get "dataTime@@platformNum"; all others get dataTime alone.
	        stopInfo.platform = (DownloadEstimateTime.isSupportedGFTSCity(stopInfo.routeId)
	        			|| DownloadEstimateTime.isCTAGroupCity(stopInfo.routeId)
	        			|| DownloadEstimateTime.isOCTGroupCity(stopInfo.routeId)) ?
	        			obj.dataTime + "@@" + obj.platformNum : obj.dataTime;
        }
    }
    public static EstimateTimeStructure getEstimateTimeStructure(String routeId, String stopId) {
        synchronized (syncKey) {
            HashMap ptr = (HashMap) arrivalTime.get(routeId);
            if (ptr == null) return null;
            return (EstimateTimeStructure) ptr.get(stopId);
        }
    }
    public static HashMap getStopIdPlateNumMap(String routeId) {
        synchronized (syncKey) {
        	return (HashMap) estimatePlateNum.get(routeId);
        }
    }
    public static String getStopIdPlateNum(String routeId, String stopId) {
        synchronized (syncKey) {
            HashMap ptr = (HashMap) estimatePlateNum.get(routeId);
            if (ptr == null) return null;
            Iterator iter = ptr.keySet().iterator();
            while (iter.hasNext()) {
                String nextStopId = (String) iter.next();
                if (nextStopId.equals(stopId))
                	return (String) ptr.get(nextStopId);
            }
            return null;
        }
    }
    public static ArrayList getPlateNumStopIdList(String routeId, String plateNum) {
        ArrayList stopIdList = new ArrayList();
        synchronized (syncKey) {
            HashMap ptr = (HashMap) estimatePlateNum.get(routeId);
	        if (ptr == null) return stopIdList;
	        Iterator iter = ptr.keySet().iterator();
	        while (iter.hasNext()) {
	            String stopId = (String) iter.next();
	            String _plateNum = (String) ((HashMap) estimatePlateNum.get(routeId)).get(stopId);
	            // This is a substring test, so "12" also matches "123" and any newline-joined
	            // plate list that contains it.
	            if (_plateNum != null && _plateNum.contains(plateNum)) {
				    stopIdList.add(stopId);
				}
	        }
	        return stopIdList;
        }
    }
    public static HashMap getPlateNumEstimateTime(String routeId, String plateNum) {
	    HashMap retPtr = new HashMap();
	    synchronized (syncKey) {
		    HashMap ptr = (HashMap) arrivalTime.get(routeId);
			
			if (ptr == null) return retPtr;
			
			HashMap plateNumPtr = (HashMap) estimatePlateNum.get(routeId);
			if (plateNumPtr == null) return retPtr;
			
			Iterator iter = plateNumPtr.keySet().iterator();
			while (iter.hasNext()) {
				String stopId = (String) iter.next();
				String _plateNum = (String) plateNumPtr.get(stopId);
				EstimateTimeStructure obj = (EstimateTimeStructure) ptr.get(stopId);
				if (obj == null) continue;
				// Only non-negative estimates are returned, as Integer seconds keyed by stop id.
				if (_plateNum != null && _plateNum.contains(plateNum) && obj.estimateTime >= 0) {
					retPtr.put(stopId, (Integer) obj.estimateTime);
				}
			}
		}
		return retPtr;
	}
    public static boolean isExistRouteArrivalTime(String routeId) {
        HashMap ptr = (HashMap) arrivalTime.get(routeId);
        return (ptr != null);
    }
    public static void setPlateNum(String routeId, HashMap list) {
        synchronized (syncKey) {
            HashMap ptr = (HashMap) arrivalTime.get(routeId);
            if (ptr == null) return;
            Iterator iter = list.keySet().iterator();
            while (iter.hasNext()) {
                String stopId = (String) iter.next();
                EstimateTimeStructure obj = (EstimateTimeStructure) ptr.get(stopId);
                if (obj == null) continue;
                HashSet set = (HashSet) list.get(stopId);
                // HashSet.toString gives "[a, b]" in no fixed order. This replaces any
                // "plate<>list" value already stored.
                obj.plateNum = set.toString();
            }
        }
    }
    public static void setEstimatePlateNum(String routeId, HashMap list) {
        synchronized (syncKey) {

            HashMap ptr = (HashMap) estimatePlateNum.get(routeId);
            if (ptr == null) {
                ptr = new HashMap<String, String>();
                estimatePlateNum.put(routeId, ptr);
            } 
            
            Iterator iter = list.keySet().iterator();
            while (iter.hasNext()) {
                String stopId = (String) iter.next();
                String str = (String) list.get(stopId);
                // The same "@@" stripping as in extractPlateNum applies here. A null value in the
                // list throws and aborts the remaining stops.
                str = str.replace("@@", "");	/* 替换掉 @@ 分隔符*/
                ptr.put(stopId, str);
            }
        }
    }
    public static void printEstimateTime() {
    	printEstimateTime(false, null);
    }
    public static void printEstimateTime(boolean print, String specifiedStop) {
        synchronized (syncKey) {
            System.out.println("EstimateTime Info----------");
            Iterator rIter = arrivalTime.keySet().iterator();
            while (rIter.hasNext()) {
                String routeId = (String) rIter.next();
                String ev = getRouteEvent(routeId);
                System.out.println("RouteEvent: " + ev);
                ArrayList stopInfoList = ReadStopInfo.getStopInfoByRouteId(routeId);
                // "PLATENUM:xyz" switches to plate mode. Only stops whose plate before "<>" equals
                // xyz are printed, and the not-found lines are suppressed.
                boolean plateNumEnable = (specifiedStop != null && specifiedStop.startsWith("PLATENUM:"));
                for (int i = 0; i < stopInfoList.size(); ++i) {
                    StopInfo info = (StopInfo) stopInfoList.get(i);
                    if (specifiedStop != null && specifiedStop.startsWith("PLATENUM:") == false && !info.name().equals(specifiedStop)) continue;
                    HashMap ptr = (HashMap) arrivalTime.get(routeId);
                    boolean found = false;
                    Iterator iter = ptr.keySet().iterator();
                    while (iter.hasNext()) {
                        String stopId = (String) iter.next();
                        EstimateTimeStructure obj = (EstimateTimeStructure) ptr.get(stopId);
                        String stopId2 = info.stopId;
                        if (info.visit > 0) stopId2 += "_" + info.visit;
                        if (stopId.equals(stopId2)) {
                            int arrivalTime = obj.estimateTime;
                            // Non-negative seconds are shown as whole minutes, e.g. 179 becomes 2.
                            // Negative markers are printed unchanged.
                            if (arrivalTime >= 0) arrivalTime/=60;
                            if (specifiedStop != null && specifiedStop.startsWith("PLATENUM:")) {
                                String plateNum = specifiedStop.substring("PLATENUM:".length());
                                if (obj.plateNum == null) continue;
                                String[] str = obj.plateNum.split("<>");
                                if (!str[0].equals(plateNum)) continue;
                            }
                            String s = info.sequenceNo + " " + routeId + " " + stopId + " " + arrivalTime + "\t" 
                            		+ info.name() + " " + obj.dataTime + " " + obj.plateNum + " " + (obj.platformNum == null ? "<>" : obj.platformNum);
                            System.out.println(s);
                            found = true;
                        }
                    }
                    if (!found && !plateNumEnable) {
                        System.out.println("********* not found " + info.sequenceNo + " " + info.name() + " " + info.stopId);
                    }
                }
            }
        }
    }
    public static String toPrintString() {
        StringBuilder sb = new StringBuilder();
        Iterator rIter = arrivalTime.keySet().iterator();
        while (rIter.hasNext()) {
            String routeId = (String) rIter.next();
            ArrayList stopInfoList = ReadStopInfo.getStopInfoByRouteId(routeId);
            for (int i = 0; i < stopInfoList.size(); ++i) {
                StopInfo info = (StopInfo) stopInfoList.get(i);
                HashMap ptr = (HashMap) arrivalTime.get(routeId);
                Iterator iter = ptr.keySet().iterator();
                while (iter.hasNext()) {
                    String stopId = (String) iter.next();
                    if (info.visit > 0) stopId += "_" + info.visit;
                    EstimateTimeStructure obj = (EstimateTimeStructure) ptr.get(stopId);
                    if (stopId.equals(info.stopId)) {
                        int arrivalTime = obj.estimateTime;
                        if (arrivalTime >= 0) arrivalTime/=60;
                        sb.append("" + arrivalTime + ",");
                    }
                }
            }
        }
        return sb.toString();
    }
    public static void setDataTimeOffset() {
    	if (enableDataTimeOffset) {
    		// Math.random() * 3 truncates to 0, 1 or 2, so subtracting 1 gives a data-time offset
    		// of -1, 0 or 1. The estimate offset below is the same draw times 60, so it is -60, 0
    		// or 60 seconds.
    		dataTimeOffset = (int) (Math.random() * (1 - (-1) + 1)) - 1;
   		} else {
   			dataTimeOffset = 0;
   		}
   		if (enableEstimateTimeOffset) {
    		estimateTimeOffset = ((int) (Math.random() * (1 - (-1) + 1)) - 1) *60;
   		} else {
   			estimateTimeOffset = 0;
    	}
   	}
	public static void setEnableArrivalTimeOffset(String str) {
		if (str == null) return;
		try {
			String[] enableStr = str.split(",");
			if (enableStr.length == 2) {
				// Expects exactly two comma-separated flags, e.g. "1,0" enables the estimate
				// offset and disables the data-time offset. Any other count leaves both flags
				// unchanged.
				enableEstimateTimeOffset = (enableStr[0].equals("1")) ? true : false;
				enableDataTimeOffset = (enableStr[1].equals("1")) ? true : false;
			}
		} catch (Exception e) {}
	}
}
