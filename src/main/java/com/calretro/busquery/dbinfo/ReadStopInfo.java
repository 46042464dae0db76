package com.calretro.busquery.dbinfo;

import com.calretro.busquery.util.FileUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Static stop indexes by location id and by route id, plus the routes seen in each direction.
 * readStopInfo adds to them and clear() empties them.
 */
public class ReadStopInfo {
	public static HashMap stopInfoByStopLocationId = new HashMap();
	public static HashMap stopInfoByRouteId = new HashMap();
	public static HashSet usedStopLocationId = new HashSet();
	
	public static HashSet routeHasDirection0 = new HashSet();
	public static HashSet routeHasDirection1 = new HashSet();
	
	public static void clear() {
		stopInfoByStopLocationId.clear();
		stopInfoByRouteId.clear();
		usedStopLocationId.clear();
		routeHasDirection0.clear();
		routeHasDirection1.clear();
	}
	
	/**
	 * Returns a new list sorted by direction, then sequence number. The stored list keeps file
	 * order. If sorting throws, the stored list itself is returned unsorted.
	 */
	public static ArrayList getStopInfoByRouteId(String routeId) {
		ArrayList obj = (ArrayList) stopInfoByRouteId.get(routeId);
		if ((obj == null) || (obj.size() == 0)) {
			return new ArrayList();
		}
		
		try {
			ArrayList newList = new ArrayList();
			for (Iterator iter = obj.iterator(); iter.hasNext();) {
				StopInfo o = (StopInfo) iter.next();
				
				newList.add(o);
			}

			Collections.sort(newList, new StopInfoComparator());

			return newList;
		} catch (Exception e) {
		}
		
		return obj;
	}
	
	/**
	 * Returns null when no stop uses this location id.
	 */
	public static ArrayList getStopInfoByStopLocationId(String stopLocationId) {
		return (ArrayList) stopInfoByStopLocationId.get(stopLocationId);
	}
	
	/**
	 * Concatenates the stops of every location id listed under this name. Ids with no stops are
	 * skipped, and an unknown name gives an empty list.
	 */
	public static ArrayList getStopInfoByStopName(String stopName) {
		ArrayList result = new ArrayList();
		
		ArrayList idListObj = (ArrayList) ReadBusInfoDB.stopLocationNameMap.get(stopName);
		if (idListObj == null) {
			return result;
		}
		
		for (Iterator iter = idListObj.iterator(); iter.hasNext();) {
			String obj = (String) iter.next();

			ArrayList a = (ArrayList) stopInfoByStopLocationId.get(obj);
			if (a == null) {
				continue;
			}
			
			result.addAll(a);
		}

		return result;
	}
	
	public static HashSet getStopNameList() {
		return ReadBusInfoDB.stopLocationNameList;
	}
	
	/**
	 * True only when the route has stops with goBack "0" and also with goBack "1".
	 */
	public static boolean isTwoDirectionRoute(String routeId) {
		return (routeHasDirection0.contains(routeId) && routeHasDirection1.contains(routeId));
	}
	
	public static boolean readStopInfo(String infoString, String settingFlag, String dbFolder, String dbNameRaw) {
		return readStopInfo(infoString, settingFlag, dbFolder, null, dbNameRaw);
	}
	
	/**
	 * Each line is goBack,sequenceNo,routeId,stopName,stopLocationId and "-" lines are skipped. A
	 * line with fewer than five fields throws, and the read returns false with the maps partly
	 * filled.
	 */
	public static boolean readStopInfo(String infoString, String settingFlag, String dbFolder, ArrayList routeFilter, String dbNameRaw) {
		try {
			boolean bContainsMultiStop = false;
			String dbStopSettingData = FileUtil.read(settingFlag, "UTF-8");
			// Multi-stop mode only when the setting file holds exactly "1".
			if ((dbStopSettingData != null) && dbStopSettingData.equals("1")) {
				bContainsMultiStop = true;
			}
			
			String[] buf = ReadBusInfoDB.mergeDiffFile(infoString, dbNameRaw);
			HashMap countMap = new HashMap();
			String currentDb = "";
			
			boolean bExistingDB = false;
			try {
				// Once valid routes are known, stops of any other route are dropped.
				if (ReadBusInfoDB.allValidRoutes.size() > 0) {
					bExistingDB = true;
				}
			} catch (Exception e) {
			}
			
			for (int a = 0;a < buf.length;a++) {
				String line = buf[a];
				if (line.equals("-")) {
					continue;
				} else {
					String[] items = line.split(",");
					String routeId = items[2];
					
					if (routeFilter != null) {
						boolean bFilter = false;
						for (Iterator filter = routeFilter.iterator(); filter.hasNext();) {
							String str = (String) filter.next();
							// A route whose id starts with any filter prefix is excluded.
							if (routeId.startsWith(str)) {
								bFilter = true;
								break;
							}
						}
						if (bFilter) {
							continue;
						}
					}
					
					if (bExistingDB && (!ReadBusInfoDB.allValidRoutes.contains(routeId))) {
						continue;
					}
					
					String stopName = items[3];
					String stopLocationId = items[4];
					int sequenceNo = 0;
					String goBack = items[0];
					String estimateTimeString = null;
					try {
						// An unparsable sequence number stays 0.
						sequenceNo = Integer.parseInt(items[1]);
					} catch (Exception e) {
					}
					
					// "123@@5" gives location id "123" and estimate 5. A non-numeric estimate
					// throws and aborts the whole read.
					String[] idSplit = stopLocationId.split("@@");
					if (stopLocationId.contains("@@") && (idSplit.length == 2)) {
						stopLocationId = idSplit[0];
						estimateTimeString = idSplit[1];
					}
					
					StopInfo obj = new StopInfo(routeId, stopName, stopLocationId, goBack, sequenceNo, -99, null, null);
					if (estimateTimeString != null) {
						obj.estimateTime = Integer.parseInt(estimateTimeString);
					}
					
					// A route id shorter than three characters throws here. currentDb ends as the
					// last kept line's prefix.
					currentDb = routeId.substring(0, 3);
					
					if (!(currentDb.equals("kee") || currentDb.equals("tai")
							|| currentDb.equals("hua") || currentDb.equals("yil")
							|| currentDb.equals("nan") || currentDb.equals("chc")
							|| currentDb.equals("cyc") || currentDb.equals("cyi") 
							|| currentDb.equals("yun") || currentDb.equals("mia")
							|| currentDb.equals("hsn") || currentDb.equals("hsc")
							|| currentDb.equals("pin"))) {
						// other databases keep their stops without visit numbering
					} else {			
						// The key ignores direction. The first occurrence stores 0 and stays
						// unchanged. The second gets visit 1, or stopId "X_1" in multi-stop mode.
						String mapKey = routeId + "_" + stopName;
						Integer currentVisit = (Integer) countMap.get(mapKey);
						if (currentVisit != null) {
							countMap.put(mapKey, currentVisit + 1);
							if (bContainsMultiStop) {
								obj.stopId = obj.stopId + "_" + (currentVisit + 1);
							} else {
								obj.setVisit(currentVisit + 1);
							}
						} else {
							countMap.put(mapKey, 0);
						}
						
					}
					
					ArrayList stopInfo = (ArrayList) stopInfoByStopLocationId.get(stopLocationId);
					if (stopInfo == null) {
						ArrayList newList = new ArrayList();
						newList.add(obj);
						stopInfoByStopLocationId.put(stopLocationId, newList);
					} else {
						stopInfo.add(obj);
					}
					
					ArrayList routeStopInfo = (ArrayList) stopInfoByRouteId.get(routeId);
					if (routeStopInfo == null) {
						ArrayList newList = new ArrayList();
						newList.add(obj);
						stopInfoByRouteId.put(routeId, newList);
					} else {
						routeStopInfo.add(obj);
					}
					
					if (goBack.equals("0")) {
						if (!routeHasDirection0.contains(routeId)) {
							routeHasDirection0.add(routeId);
						}
					} else if (goBack.equals("1")) {
						if (!routeHasDirection1.contains(routeId)) {
							routeHasDirection1.add(routeId);
						}
					}
				}
			}
			
			// The flag is stored only under the last kept line's prefix, and not at all when no
			// line was kept.
			if (!currentDb.isEmpty()) {
				ReadBusInfoDB.mergeVisitToStopIdMap.put(currentDb, bContainsMultiStop);
			}
			
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * After this, clear() and the lookups above throw NullPointerException until the maps are
	 * assigned again.
	 */
	public static void reset() {
		stopInfoByStopLocationId = null;
		stopInfoByRouteId = null;
	}
}
