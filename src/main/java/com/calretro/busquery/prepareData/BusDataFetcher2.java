package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.GPSDistance;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.XML;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Honolulu ("hon", TheBus): stop arrivals (arrivalsJSON) and the vehicles of a route (vehicle).
 */
public class BusDataFetcher2 {
	static String apiKey = "";

	public void setApiKey(String key) {
		apiKey = key;
	}

	/* the route's vehicles; nearStop (if given) gets stopId -> plate numbers of the vehicles nearest that stop */
	public ArrayList fetchBusLocations(String routeId, HashMap nearStop) {
		ArrayList list = new ArrayList();
		// The feed lists every vehicle of the system; vehicles are matched to the route by
		// route_short_name below.
		String text = BusDataClient.fetchUrl(ApiEndpoints.schemePrefix(1) + "api.thebus.org/vehicle/?key=" + apiKey, 8000, 8000);
		if (text == null) return list;
		String routeName = ReadBusInfoDB.getRouteName(routeId);
		JSONArray vehicles;
		try {
			vehicles = XML.toJSONObject(text).getJSONObject("vehicles").optJSONArray("vehicle");
		} catch (Exception e) {
			return list;
		}
		ArrayList stops = ReadStopInfo.getStopInfoByRouteId(routeId);
		for (int i = 0; vehicles != null && i < vehicles.length(); i++) {
			JSONObject v = vehicles.getJSONObject(i);
			// With no route name for routeId, no vehicle is filtered out.
			if (routeName != null && !routeName.equals(v.optString("route_short_name"))) continue;
			BusLocationInfo info = new BusLocationInfo("" + v.get("number"), v.getDouble("latitude"), v.getDouble("longitude"), 0, "0", "0");
			info.routeId = routeId;
			info.tripId = "" + v.opt("trip");
			double best = Double.MAX_VALUE;
			// Picks the nearest route stop by GPS distance; with no stops, stopId stays unset and
			// nearStop is not touched.
			for (Object o : stops == null ? new ArrayList() : stops) {
				StopInfo si = (StopInfo) o;
				double d = GPSDistance.GetDistance(si.lat(), si.log(), info.lat, info.log);
				if (d < best) {
					best = d;
					info.stopId = si.stopId;
				}
			}
			if (nearStop != null && info.stopId != null) {
				HashSet plates = (HashSet) nearStop.get(info.stopId);
				if (plates == null) {
					plates = new HashSet();
					nearStop.put(info.stopId, plates);
				}
				plates.add(info.plateNum);
			}
			list.add(info);
		}
		return list;
	}

	/**
	 * Gives up after 10 seconds with an empty list. shutdown does not stop a running fetch, so
	 * nearStop can still be filled after the return.
	 */
	public ArrayList fetchBusLocationsInThread(final String routeId, final HashMap nearStop) {
		ExecutorService executor = Executors.newSingleThreadExecutor();
		try {
			Future f = executor.submit(new java.util.concurrent.Callable() {
				public Object call() {
					return fetchBusLocations(routeId, nearStop);
				}
			});
			return (ArrayList) f.get(10, TimeUnit.SECONDS);
		} catch (Exception e) {
			return new ArrayList();
		} finally {
			executor.shutdown();
		}
	}

	public boolean fetchStopEstimate(String key, HashMap progressMap, Object lock) {
		String[] parts = key.split("&");
		if (parts.length != 3) return false;
		String routeId = parts[0];
		String stopId = parts[2];
		String routeName = ReadBusInfoDB.getRouteName(routeId);
		boolean ok = false;
		try {
			// parts[1] is the stop location id; its first three characters are the city prefix.
			String text = BusDataClient.fetchUrl(ApiEndpoints.schemePrefix(1) + "api.thebus.org/arrivalsJSON/?key=" + apiKey + "&stop=" + parts[1].substring(3), 8000, 8000);
			if (text != null) {
				JSONArray arrivals = new JSONObject(text).optJSONArray("arrivals");
				SimpleDateFormat sdf = new SimpleDateFormat("M/d/yyyy h:mm a", java.util.Locale.US);
				sdf.setTimeZone(java.util.TimeZone.getTimeZone("Pacific/Honolulu"));
				// first is the seconds to the first matching arrival (at least 0), or -1 when none
				// matches; at most three arrivals are shown.
				int first = -1;
				int n = 0;
				StringBuilder sb = new StringBuilder();
				for (int i = 0; arrivals != null && i < arrivals.length() && n < 3; i++) {
					JSONObject a = arrivals.getJSONObject(i);
					if (routeName != null && !routeName.equals(a.optString("route"))) continue;
					// Arrival times are local Honolulu times in "M/d/yyyy h:mm a" and are compared
					// with the current instant.
					int seconds = (int) ((sdf.parse(a.getString("date") + " " + a.getString("stopTime")).getTime() - System.currentTimeMillis()) / 1000);
					if (n == 0) first = Math.max(0, seconds);
					if (n > 0) sb.append("<br>");
					// Minutes are rounded and at least 1: 150 s gives 3 min, while 20 s and past
					// arrivals give 1 min.
					sb.append("\u25CF To ").append(a.optString("headsign")).append(": <b>").append(Math.max(1, Math.round(seconds / 60.0))).append(" min</b>")
							.append(a.optString("estimated").equals("1") ? "" : " (scheduled)");
					n++;
				}
				EstimateTimeInfo.insertSingaporeEstimateTime(routeId, stopId, "", "", "", first, sb.toString());
				ok = true;
			}
		} catch (Exception e) {
		}
		// The progress entry is set to 1 only when it already exists, whether or not the fetch
		// worked.
		if (progressMap != null && lock != null) {
			synchronized (lock) {
				if (progressMap.get(key) != null) progressMap.put(key, 1);
			}
		}
		return ok;
	}
}
