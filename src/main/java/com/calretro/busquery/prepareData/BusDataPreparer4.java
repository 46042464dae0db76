package com.calretro.busquery.prepareData;

import com.calretro.busquery.googleplace.NearbyInfo;
import com.calretro.busquery.googleplace.NearbyQueryInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * London (TfL countdown): stop and vehicle arrivals, stop timetables and traffic cameras. Also holds the API
 * version suffix that other downloaders append to their URLs.
 */
public class BusDataPreparer4 {
	/**
	 * Other downloaders append this to their URLs (see the Train Tracker URL); when empty it adds
	 * nothing.
	 */
	static String apiVersion = "";
	static String baseUrl = ApiEndpoints.schemePrefix(1) + "api.tfl.gov.uk";

	public static String getApiVersion() {
		return apiVersion;
	}

	public static String getApiVersionUnderscore4() {
		// "1.2" becomes "1_2".
		return apiVersion.replace('.', '_');
	}

	public static void setApiVersion(String version) {
		apiVersion = version == null ? "" : version;
	}

	public static void setBaseUrl(String url) {
		baseUrl = url;
	}

	/* "HH:mm" or "HH:mm:ss" moved by the given minutes, within the day */
	public static String offsetTime(String time, int minutes) {
		String[] t = time.split(":");
		// Java's % keeps the sign, so the second +1440 handles negative offsets: "00:10" with -20
		// gives -10, then 1430, so "23:50"; "23:50" with +20 gives "00:10". Seconds are kept as
		// given.
		int m = ((Integer.parseInt(t[0]) * 60 + Integer.parseInt(t[1]) + minutes) % 1440 + 1440) % 1440;
		return String.format("%02d:%02d", m / 60, m % 60) + (t.length > 2 ? ":" + t[2] : "");
	}

	/* one CSV line into fields; quoted fields may hold commas and doubled quotes */
	public static String[] splitCsvLine(String line) {
		// a,"b,c","d""e" gives [a, b,c, d"e]. A quote toggles quoting wherever it appears and is
		// not kept. An empty line gives one empty field, and a trailing comma gives an empty last
		// field.
		ArrayList<String> fields = new ArrayList<String>();
		StringBuilder sb = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (c == '"') {
				if (quoted && i + 1 < line.length() && line.charAt(i + 1) == '"') {
					sb.append('"');
					i++;
				} else {
					quoted = !quoted;
				}
			} else if (c == ',' && !quoted) {
				fields.add(sb.toString());
				sb.setLength(0);
			} else {
				sb.append(c);
			}
		}
		fields.add(sb.toString());
		return fields.toArray(new String[0]);
	}

	static JSONArray fetchArray(String path) {
		try {
			String text = BusDataClient.fetchUrl(baseUrl + path, 8000, 8000);
			// Returns null on any network or parse failure, the same as for a missing response.
			return text == null ? null : new JSONArray(text);
		} catch (Exception e) {
			return null;
		}
	}

	/* the next arrivals of a route at a London stop, as an HTML list of at most maxCount lines */
	public static String getRouteTimetableHtml(String routeId, String stopId, String stopToken, int maxCount) {
		// stopId and routeId carry a three-character prefix that is cut off for the TfL ids.
		JSONArray arrivals = fetchArray("/StopPoint/" + stopId.substring(3) + "/Arrivals");
		if (arrivals == null) return "";
		ArrayList<StopArrivalTime> list = new ArrayList<StopArrivalTime>();
		for (int i = 0; i < arrivals.length(); i++) {
			JSONObject o = arrivals.getJSONObject(i);
			if (!o.optString("lineName").equalsIgnoreCase(routeId.substring(3))) continue;
			StopArrivalTime a = new StopArrivalTime();
			a.arrivalTime = o.getInt("timeToStation");
			a.destination = o.optString("destinationName", "");
			a.lineName = o.optString("lineName", "");
			a.platform = o.optString("platformName", "");
			list.add(a);
		}
		// Sorted before the cut to maxCount.
		Collections.sort(list, new ArrivalTimeComparator(null));
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.size() && i < maxCount; i++) {
			StopArrivalTime a = list.get(i);
			sb.append("\u25CF ").append(a.lineName).append(" To ").append(a.destination).append(": <b>")
					.append(Math.max(1, Math.round(a.arrivalTime / 60.0))).append(" min</b><br>");
		}
		return sb.toString();
	}

	/*
	 * The predictions of one vehicle: "lon"+stopId -> seconds to arrival. The vehicle goes into busLocationList
	 * with its next stop.
	 */
	public HashMap fetchBusLocationsAsync(String routeId, String vehicleId, ArrayList busLocationList) {
		HashMap stopTimes = new HashMap();
		JSONArray arrivals = fetchArray("/Vehicle/" + vehicleId + "/Arrivals");
		if (arrivals == null) return stopTimes;
		String nextStop = null;
		// The smallest timeToStation marks the next stop; on a tie the first one listed wins.
		int nextTime = Integer.MAX_VALUE;
		for (int i = 0; i < arrivals.length(); i++) {
			JSONObject o = arrivals.getJSONObject(i);
			String stopId = "lon" + o.getString("naptanId");
			int seconds = o.getInt("timeToStation");
			stopTimes.put(stopId, seconds);
			if (seconds < nextTime) {
				nextTime = seconds;
				nextStop = stopId;
			}
		}
		if (nextStop != null && busLocationList != null) {
			// Position is unknown (0, 0); only the next stop is set.
			BusLocationInfo info = new BusLocationInfo(vehicleId, 0, 0, 0, "0", "0");
			info.routeId = routeId;
			info.stopId = nextStop;
			busLocationList.add(info);
		}
		return stopTimes;
	}

	/* the vehicles of a route: vehicleId -> ("lon"+stopId -> seconds), over the given stops of one direction */
	public HashMap fetchBusLocations(String routeId, String direction, ArrayList stops) {
		HashMap vehicles = new HashMap();
		JSONArray arrivals = fetchArray("/Line/" + routeId.substring(3) + "/Arrivals");
		if (arrivals == null) return vehicles;
		for (int i = 0; i < arrivals.length(); i++) {
			JSONObject o = arrivals.getJSONObject(i);
			String stopId = "lon" + o.getString("naptanId");
			// With stops null, every stop counts.
			if (stops != null && !stops.contains(stopId)) continue;
			String vehicleId = o.getString("vehicleId");
			HashMap times = (HashMap) vehicles.get(vehicleId);
			if (times == null) {
				times = new HashMap();
				vehicles.put(vehicleId, times);
			}
			// A later prediction of the same vehicle at the same stop replaces the earlier one.
			times.put(stopId, o.getInt("timeToStation"));
		}
		return vehicles;
	}

	/* London traffic cameras (JamCams) */
	public NearbyQueryInfo findNearbyCameras(double lat, double lng, String payload, String pageToken) {
		String text = BusDataClient.fetchUrl(baseUrl + "/Place/Type/JamCam", 8000, 15000);
		// Returns null when the fetch or the parse fails.
		return text == null ? null : parseCamerasSafe(text);
	}

	public NearbyQueryInfo parseCamerasSafe(String text) {
		try {
			JSONArray cams = new JSONArray(text);
			ArrayList<NearbyInfo> list = new ArrayList<NearbyInfo>();
			for (int i = 0; i < cams.length(); i++) {
				JSONObject cam = cams.getJSONObject(i);
				String imageUrl = "";
				String view = "";
				JSONArray props = cam.optJSONArray("additionalProperties");
				// Only the imageUrl and view properties are read; missing ones stay "".
				for (int j = 0; props != null && j < props.length(); j++) {
					JSONObject p = props.getJSONObject(j);
					if (p.optString("key").equals("imageUrl")) imageUrl = p.optString("value");
					if (p.optString("key").equals("view")) view = p.optString("value");
				}
				list.add(new NearbyInfo(cam.getDouble("lat"), cam.getDouble("lon"), cam.optString("commonName"), imageUrl,
						"trafficcamera:" + cam.getString("id"), 0.0, view));
			}
			return new NearbyQueryInfo(null, list);
		} catch (Exception e) {
			return null;
		}
	}
}
