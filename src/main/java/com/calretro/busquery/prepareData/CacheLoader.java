package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.dbinfo.StopLocation;
import com.calretro.busquery.util.ApiConfig;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquery.util.GPSDistance;
import com.calretro.busquery.util.MRTRoute;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * The Taiwan MOTC (TDX) client of the facades: bus positions, buses near stops, route shapes and map urls,
 * next-bus times from schedules, the nearest MRT station, plus small cache/file helpers of the desktop tools.
 * TDX records are matched to the DB's stops by stop name and direction. Where a "from host" setting is on and
 * the host has the data (route shape, route map url), the host is asked instead.
 */
public class CacheLoader {
	public static String busLocationOpenSource = "";
	public static String checkFreqRoutesText = "";
	public static String nearStopOpenSource = "";
	/* cities whose route map url does not come from MOTC */
	public static String routeMapUrlOverride = "";
	/* "https": route map urls are fetched over https */
	public static String routeMapUrlScheme = "";
	public static boolean downloadBusLocationFromHost = false;
	public static boolean downloadNearStopFromHost = false;
	public static boolean downloadRouteMapUrlFromHost = false;
	public static boolean downloadRouteShapeFromHost = false;
	public static boolean exportMode = false;
	public static boolean standaloneMode = false;
	public static Set checkFreqRouteSet = new HashSet();

	static String estimateTimeMode = "";
	static String routeData = "";
	static String routeInfo = "";
	static int routeInfoTimeout = 0;
	static String status = "";
	static HashSet registeredCodes = new HashSet();
	static HashMap cache = new HashMap();

	static String tdxPath(String routeId, String type) {
		String city = CityNameTable.englishName(routeId.substring(0, 3));
		// A routeId of only the 3-character city code gives an empty route name, so the path asks
		// for the whole city.
		String routeName = routeId.length() == 3 ? "" : ReadBusInfoDB.getRouteName(routeId);
		if (city == null || routeName == null) return null;
		// Ids starting with "int" use the InterCity area instead of a city.
		String area = routeId.startsWith("int") ? "InterCity" : "City/" + city;
		return ApiConfig.getV2BaseUrl() + "/Bus/" + type + "/" + area + (routeName.isEmpty() ? "" : "/" + URLEncoder.encode(routeName)) + "?$format=JSON";
	}

	static JSONArray tdx(String routeId, String type) {
		String url = tdxPath(routeId, type);
		if (url == null) return null;
		String text = new TextFetcher().fetch(url, "", 2);
		try {
			// Null covers both a failed fetch and a reply that is not a JSON array.
			return text == null ? null : new JSONArray(text);
		} catch (Exception e) {
			return null;
		}
	}

	/* the route's stop with this TDX stop name and direction */
	static StopInfo matchStop(String routeId, JSONObject record) {
		// A record without StopName throws rather than being skipped. A missing Direction reads as
		// "0".
		String name = record.getJSONObject("StopName").optString("Zh_tw");
		String direction = "" + record.optInt("Direction");
		for (Object o : ReadStopInfo.getStopInfoByRouteId(routeId)) {
			StopInfo si = (StopInfo) o;
			// The first stop with this name and direction wins. A later stop with the same name is
			// never matched.
			if (si.goBack.equals(direction) && si.nameSrc().equals(name)) return si;
		}
		return null;
	}

	public static boolean needsNearStop(String routeId) {
		if (MRTRoute.isMRTRoute(routeId)) return false;
		String city = routeId.substring(0, 3);
		return CityNameTable.englishName(city) != null
				|| Arrays.asList("syd", "wdc", "edb", "hon", "nyc", "cta", "ptl").contains(city);
	}

	/* stopId -> plate numbers of the buses at (or arriving at) that stop */
	public static HashMap nearBusStops(String routeId) {
		JSONArray records = tdx(routeId, "RealTimeNearStop");
		// Null means TDX gave nothing. An empty map means no record matched a DB stop.
		if (records == null) return null;
		HashMap map = new HashMap();
		for (int i = 0; i < records.length(); i++) {
			JSONObject r = records.getJSONObject(i);
			StopInfo si = matchStop(routeId, r);
			if (si == null) continue;
			HashSet plates = (HashSet) map.get(si.stopId);
			if (plates == null) {
				plates = new HashSet();
				map.put(si.stopId, plates);
			}
			// The set drops a plate reported twice at one stop.
			plates.add(r.getString("PlateNumb"));
		}
		return map;
	}

	public static ArrayList getBusLocation(String routeId) {
		ArrayList list = new ArrayList();
		JSONArray records = tdx(routeId, "RealTimeByFrequency");
		// Unlike nearBusStops, a failed fetch gives an empty list here, not null.
		if (records == null) return list;
		for (int i = 0; i < records.length(); i++) {
			JSONObject r = records.getJSONObject(i);
			JSONObject pos = r.optJSONObject("BusPosition");
			if (pos == null) continue;
			BusLocationInfo info = new BusLocationInfo(r.getString("PlateNumb"), pos.getDouble("PositionLat"), pos.getDouble("PositionLon"),
					r.optInt("Direction"), "" + r.opt("Speed"), "" + r.opt("Azimuth"));
			// A 3-character id is a whole-city query, so the city code is prefixed to TDX's
			// RouteID to give each bus a full route id.
			info.routeId = routeId.length() == 3 ? routeId + r.optString("RouteID") : routeId;
			// optInt gives 0 for a missing Direction, so this flag is the only way to tell "no
			// direction" from direction 0.
			info.bHasDirection = r.has("Direction");
			list.add(info);
		}
		return list;
	}

	public static ArrayList fetchBusLocations(String routeId) {
		return getBusLocation(routeId);
	}

	/* the route's shapes (encoded polylines, or "LATLON" + lat,lon,...) of one direction, or all with "*" */
	public static String[] downloadEncodedShape(String routeId, String direction) {
		ArrayList shapes = new ArrayList();
		if (downloadRouteShapeFromHost) {
			String text = BusDataClient.fetchRouteShape(routeId, direction);
			if (text == null) return null;
			// The host answers either with a JSON array or with one shape per line. Blank lines
			// are dropped.
			if (text.trim().startsWith("[")) {
				JSONArray array = new JSONArray(text);
				for (int i = 0; i < array.length(); i++) shapes.add(array.getString(i));
			} else {
				for (String line : text.split("\n")) if (!line.trim().isEmpty()) shapes.add(line.trim());
			}
		} else {
			JSONArray records = tdx(routeId, "Shape");
			if (records == null) return null;
			for (int i = 0; i < records.length(); i++) {
				JSONObject r = records.getJSONObject(i);
				// "*" takes every direction. A record without Direction counts as "0".
				if (!direction.equals("*") && !("" + r.optInt("Direction")).equals(direction)) continue;
				if (r.has("EncodedPolyline")) {
					shapes.add(r.getString("EncodedPolyline"));
				} else {
					StringBuilder sb = new StringBuilder("LATLON");
					// WKT lists points as "lon lat". Dropping capitals and parentheses turns
					// "LINESTRING(121.5 25.0, 121.6 25.1)" into "121.5 25.0, 121.6 25.1", and the
					// loop emits "LATLON25.0,121.5,25.1,121.6".
					String wkt = r.getString("Geometry").replaceAll("[A-Z()]", "");
					for (String point : wkt.split(",")) {
						String[] lonLat = point.trim().split(" ");
						// "LATLON" is 6 characters, so a longer builder already holds a point and
						// needs a comma before the next one.
						if (sb.length() > 6) sb.append(",");
						sb.append(lonLat[1]).append(",").append(lonLat[0]);
					}
					shapes.add(sb.toString());
				}
			}
		}
		// Gives an empty array when no record matches the direction, and null only when the fetch
		// failed.
		return (String[]) shapes.toArray(new String[0]);
	}

	public static String routeMapUrl(String routeId) {
		String city = routeId.substring(0, 3);
		// This is a substring test on the override text.
		if (routeMapUrlOverride.contains(city)) return null;
		String url = null;
		if (downloadRouteMapUrlFromHost) {
			url = BusDataClient.fetchRouteMapUrl(routeId, ReadBusInfoDB.getRouteName(routeId), "map");
		} else {
			JSONArray records = tdx(routeId, "Route");
			// The loop stops at the first non-empty url. optString gives "" for a missing field,
			// so url may end as "".
			for (int i = 0; records != null && i < records.length() && (url == null || url.isEmpty()); i++) {
				url = records.getJSONObject(i).optString("RouteMapImageUrl");
			}
		}
		if (url != null && routeMapUrlScheme.equals("https")) url = url.replace("http://", "https://");
		return url;
	}

	/*
	 * The next bus of each stop from the route's schedule: each stop (from its position startPos in its
	 * direction on, that position itself included or not) gets the next scheduled time, as the "next bus" after
	 * the one the estimate shows. Returns stopId -> "HH:mm" and puts it into EstimateTimeInfo.
	 */
	public static HashMap fillNextBusTime(String routeId, JSONArray schedule, HashMap nearStop, int startPos, boolean includeStart) {
		HashMap nextBus = new HashMap();
		if (schedule == null) return nextBus;
		ArrayList stops = ReadStopInfo.getStopInfoByRouteId(routeId);
		// startSeq is the smallest sequence number of direction "1". It becomes 1 when the route
		// has no such stops.
		int startSeq = Integer.MAX_VALUE;
		for (Object o : stops) {
			StopInfo si = (StopInfo) o;
			if (si.goBack.equals("1") && si.sequenceNo < startSeq) startSeq = si.sequenceNo;
		}
		HashMap times = BusDataClient.mapArrivalsFromSchedule(routeId, stops, schedule, startSeq == Integer.MAX_VALUE ? 1 : startSeq, new HashMap());
		HashMap position = new HashMap();
		for (Object o : stops) {
			StopInfo si = (StopInfo) o;
			// Positions are counted per direction from 0 in the DB's stop order. For example, with
			// startPos 2 and includeStart false, positions 0 to 2 are skipped and times start at
			// position 3.
			Integer n = (Integer) position.get(si.goBack);
			n = n == null ? 0 : n + 1;
			position.put(si.goBack, n);
			if (n < startPos || (n == startPos && !includeStart)) continue;
			String time = (String) times.get(si.stopId);
			if (time != null) nextBus.put(si.stopId, time);
		}
		// EstimateTimeInfo is updated even when the map is empty.
		EstimateTimeInfo.fillNextBusTime(routeId, nextBus);
		return nextBus;
	}

	/* routeId -> (stopId -> next scheduled time) of the given routes, from the host's schedules */
	public static HashMap nextBusTimeBySchedule(String[] routeIds) {
		HashMap result = new HashMap();
		JSONArray schedules = BusDataClient.fetchSchedulesForRoutes(routeIds);
		if (schedules == null) return result;
		for (String routeId : routeIds) {
			ArrayList stops = ReadStopInfo.getStopInfoByRouteId(routeId);
			// Routes without DB stops are left out of the result.
			if (stops == null) continue;
			int startSeq = Integer.MAX_VALUE;
			for (Object o : stops) {
				StopInfo si = (StopInfo) o;
				if (si.goBack.equals("1") && si.sequenceNo < startSeq) startSeq = si.sequenceNo;
			}
			result.put(routeId, BusDataClient.mapArrivalsFromSchedule(routeId, stops, schedules, startSeq == Integer.MAX_VALUE ? 1 : startSeq, new HashMap()));
		}
		return result;
	}

	/* the parsed schedule rows [{"r","d","s":[{"s","t","i"}]}] as "routeId,direction,seq,time,stop" lines at or after dateTime ("HH:mm") */
	public static ArrayList parseSchedule(JSONArray schedule, String dateTime, String calendarDate) {
		ArrayList rows = new ArrayList();
		for (int i = 0; i < schedule.length(); i++) {
			JSONObject route = schedule.getJSONObject(i);
			JSONArray stops = route.getJSONArray("s");
			for (int j = 0; j < stops.length(); j++) {
				JSONObject s = stops.getJSONObject(j);
				String time = s.getString("t");
				// Times compare as strings, which orders correctly only for zero-padded "HH:mm":
				// "08:05" sorts before "10:00". A null dateTime keeps every row.
				if (dateTime != null && time.compareTo(dateTime) < 0) continue;
				// A row without "d" throws. A missing "i" gives an empty last field.
				rows.add(route.getString("r") + "," + route.get("d") + "," + s.get("s") + "," + time + "," + s.optString("i"));
			}
		}
		return rows;
	}

	/* the nearest station of each MRT system within maxDistance meters: system -> {"info":"system^id^name^english^lat^lon","distance"} */
	public static void getMRTNearestStation(double lat, double lon, JSONObject out, double maxDistance) {
		HashMap best = new HashMap();
		for (StopLocation sl : ReadBusInfoDB.stopLocationIdMap.values()) {
			ArrayList stops = ReadStopInfo.getStopInfoByStopLocationId(sl.locationId);
			if (stops == null || stops.size() == 0 || !MRTRoute.isMRTRoute(((StopInfo) stops.get(0)).routeId)) continue;
			String system = ((StopInfo) stops.get(0)).routeId.substring(0, 3);
			double d = GPSDistance.GetDistance(lat, lon, sl.lat, sl.lon);
			// A station exactly at maxDistance is kept.
			if (d > maxDistance) continue;
			StopLocation old = (StopLocation) best.get(system);
			// On equal distance the station found first stays.
			if (old == null || d < GPSDistance.GetDistance(lat, lon, old.lat, old.lon)) best.put(system, sl);
		}
		for (Object key : best.keySet()) {
			StopLocation sl = (StopLocation) best.get(key);
			JSONObject info = new JSONObject();
			info.put("info", key + "^" + sl.locationId + "^" + sl.name + "^" + sl.nameEng + "^" + sl.lat + "^" + sl.lon);
			// The distance is truncated to whole meters: 123.9 becomes 123.
			info.put("distance", (int) GPSDistance.GetDistance(lat, lon, sl.lat, sl.lon));
			// This overwrites any entry already in out under the same system code.
			out.put((String) key, info);
		}
	}

	/* train stations of the routes: {"routeId":[stop names in sequence]} */
	public static String buildTrainStationTree(String[] routeIds) {
		JSONObject tree = new JSONObject();
		for (String routeId : routeIds) {
			ArrayList stops = ReadStopInfo.getStopInfoByRouteId(routeId);
			if (stops == null) continue;
			JSONArray names = new JSONArray();
			for (Object o : stops) names.put(((StopInfo) o).name());
			tree.put(routeId, names);
		}
		return tree.toString();
	}

	/* each bus of the list gets the stop of the route that stopTimes (stopId -> time) shows it arriving at first */
	public static void mergeStopIds(String routeId, String plateNum, ArrayList busPositions, HashMap stopTimes, boolean keepStopIds) {
		if (busPositions == null || stopTimes == null || stopTimes.size() == 0) return;
		String firstStop = null;
		Comparable firstTime = null;
		for (Object key : stopTimes.keySet()) {
			Comparable t = (Comparable) stopTimes.get(key);
			// Strict "<" keeps the first of equal times, and HashMap order decides which one that
			// is. All values must be comparable with each other.
			if (firstTime == null || t.compareTo(firstTime) < 0) {
				firstTime = t;
				firstStop = (String) key;
			}
		}
		for (Object o : busPositions) {
			BusLocationInfo info = (BusLocationInfo) o;
			// With keepStopIds, a bus that already has a stop keeps it.
			if (info.plateNum.equals(plateNum) && (info.stopId == null || !keepStopIds)) info.stopId = firstStop;
		}
	}

	public static void setEstimateTimeMode(String cities) {
		estimateTimeMode = cities;
	}

	public static void loadRouteData(String data) {
		routeData = data;
	}

	public static void setRouteInfo(String info, int timeoutSec) {
		routeInfo = info;
		routeInfoTimeout = timeoutSec;
	}

	/* the Google Maps directions url between two places, taken as given (the caller has URL-encoded them) */
	public static String buildMapUrl(String from, String to) {
		return ApiEndpoints.schemePrefix(1) + "www.google.com/maps/dir/?api=1&origin=" + from + "&destination=" + to;
	}

	/* downloads a zip of images from the host and unpacks it into rootPath[/folderName]; returns the files */
	public static ArrayList downloadImageZip(String rootPath, String serverPath, String folderName) {
		ArrayList files = new ArrayList();
		String dir = folderName == null ? rootPath : rootPath + "/" + folderName;
		new File(dir).mkdirs();
		// On failure this returns an empty list. On success it lists every file in dir, including
		// files that were there before.
		if (!BusDataClient.downloadAndUnpack(serverPath, dir, true)) return files;
		File[] list = new File(dir).listFiles();
		for (int i = 0; list != null && i < list.length; i++) files.add(list[i].getPath());
		return files;
	}

	public static String getSingleStopSchedule(String routeId, String stopId, int sequenceNo, String pname) {
		// A stopId not on the route defaults to direction "0". If the stopId appears twice, the
		// later stop's direction wins.
		String direction = "0";
		int minD1Seq = Integer.MAX_VALUE;
		for (Object o : ReadStopInfo.getStopInfoByRouteId(routeId)) {
			StopInfo si = (StopInfo) o;
			if (si.stopId.equals(stopId)) direction = si.goBack;
			if (si.goBack.equals("1") && si.sequenceNo < minD1Seq) minD1Seq = si.sequenceNo;
		}
		// With no direction "1" stops, 0 is passed here, while fillNextBusTime passes 1.
		return BusDataClient.fetchBusSchedule(routeId, direction, stopId, sequenceNo, minD1Seq == Integer.MAX_VALUE ? 0 : minD1Seq, 1, pname, 0, null);
	}

	/* travel time between consecutive stops of the route from the TDX S2STravelTime: "fromStop@toStop" -> seconds */
	public static HashMap getStop2StopTravelTime(String routeId, HashSet stopIds) {
		HashMap map = new HashMap();
		JSONArray records = tdx(routeId, "S2STravelTime");
		for (int i = 0; records != null && i < records.length(); i++) {
			JSONArray times = records.getJSONObject(i).optJSONArray("TravelTimes");
			for (int j = 0; times != null && j < times.length(); j++) {
				JSONObject t = times.getJSONObject(j);
				// A later record with the same stop pair overwrites the earlier one.
				map.put(t.optString("FromStopID") + "@" + t.optString("ToStopID"), t.optInt("RunTime"));
			}
		}
		return map;
	}

	public static void registerCodes(HashSet codes) {
		// Other readers or writers of registeredCodes must lock the same set.
		synchronized (registeredCodes) {
			registeredCodes.addAll(codes);
		}
	}

	public static void setStatus(String value) {
		status = value;
	}

	/* lines of a cached file */
	public static ArrayList loadLine(String path) {
		String[] lines = FileUtil.readLine(path);
		// A missing file gives an empty list that can be changed.
		return lines == null ? new ArrayList() : new ArrayList(Arrays.asList(lines));
	}

	public static ArrayList loadList(String path) {
		return loadLine(path);
	}

	public static JSONArray loadJsonArray(String path) {
		try {
			return new JSONArray(FileUtil.read(path, "UTF-8"));
		} catch (Exception e) {
			return null;
		}
	}

	/* writes the list (and the map as key,value lines) to path/name; sorted lines when sort is set */
	public static void save(String name, String path, ArrayList list, HashMap map, boolean sort) {
		ArrayList lines = new ArrayList();
		if (list != null) lines.addAll(list);
		// Map lines come in HashMap order unless sort is set. The sort orders list and map lines
		// together.
		if (map != null) for (Object key : map.keySet()) lines.add(key + "," + map.get(key));
		if (sort) Collections.sort(lines, new PlainStringComparator());
		new File(path).mkdirs();
		FileUtil.writeLine(path + "/" + name, (String[]) lines.toArray(new String[0]));
	}

	/* copies the city DB folders of src into dst */
	public static void copyCityDb(String src, String dst) {
		File[] folders = new File(src).listFiles();
		for (int i = 0; folders != null && i < folders.length; i++) {
			// Only files directly inside the subfolders of src are copied. Top-level files and
			// deeper folders are skipped.
			if (!folders[i].isDirectory()) continue;
			File[] files = folders[i].listFiles();
			new File(dst + "/" + folders[i].getName()).mkdirs();
			for (int j = 0; files != null && j < files.length; j++) {
				try {
					// Files are copied as UTF-8 text. A file that fails is skipped and the rest
					// are still copied.
					if (files[j].isFile()) FileUtil.writeFile(dst + "/" + folders[i].getName() + "/" + files[j].getName(), FileUtil.read(files[j].getPath(), "UTF-8"));
				} catch (Exception e) {
				}
			}
		}
	}

	/* the low-floor buses (TDX Vehicle, VehicleType 1) of the Taiwan cities, as "city,plate" lines in dir/file */
	public static void exportLowFloorBus(String dir, String file) {
		ArrayList lines = new ArrayList();
		for (int i = 0; i < CityConfig.busIndexes.length; i++) {
			String code = CityConfig.cityCodes[CityConfig.busIndexes[i]];
			String city = CityNameTable.englishName(code);
			// Cities without an English name have no TDX endpoint.
			if (city == null) continue;
			String text = new TextFetcher().fetch(ApiConfig.getV2BaseUrl() + "/Bus/Vehicle/City/" + city + "?$format=JSON", "", 2);
			if (text == null) continue;
			// A reply that is not a JSON array throws out of the method, and no file is written.
			JSONArray vehicles = new JSONArray(text);
			for (int j = 0; j < vehicles.length(); j++) {
				JSONObject v = vehicles.getJSONObject(j);
				if (v.optInt("VehicleType") == 1) lines.add(code + "," + v.getString("PlateNumb"));
			}
		}
		new File(dir).mkdirs();
		FileUtil.writeLine(dir + "/" + file, (String[]) lines.toArray(new String[0]));
	}
}
