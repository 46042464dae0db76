package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.googleplace.NearbyInfo;
import com.calretro.busquery.googleplace.NearbyQueryInfo;
import com.calretro.busquery.util.FileUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * New York ("nyc", MTA Bus Time): SIRI stop and vehicle monitoring, route polylines and traffic cameras.
 * Route ids are "nyc" + the GTFS route id (e.g. nycB63), stop ids "nyc" + the stop code.
 */
public class BusDataPreparer6 {
	/**
	 * Holds one or more keys; setApiKey splits a comma-separated list.
	 */
	static String[] apiKeys = { "" };
	static int keyIndex = 0;
	public boolean downloadOk = false;

	public static void setApiKey(String keys) {
		apiKeys = keys.split(",");
	}

	static synchronized String nextApiKey() {
		// Round robin that advances before use: with three keys, calls use 1, 2, 0, 1 and so on.
		// The modulo also keeps the index in range after a shorter list is set.
		keyIndex = (keyIndex + 1) % apiKeys.length;
		return apiKeys[keyIndex];
	}

	static String lineRef(String routeId) {
		// "nycB63" becomes "MTA NYCT_B63", form-encoded as "MTA+NYCT_B63".
		return URLEncoder.encode("MTA NYCT_" + routeId.substring(3));
	}

	static JSONObject siri(String service, String query) {
		try {
			String text = BusDataClient.fetchUrl(ApiEndpoints.schemePrefix(1) + "bustime.mta.info/api/siri/" + service + ".json?key=" + nextApiKey() + query, 8000, 10000);
			// Only the ServiceDelivery object is returned; null on network or parse failure.
			return text == null ? null : new JSONObject(text).getJSONObject("Siri").getJSONObject("ServiceDelivery");
		} catch (Exception e) {
			return null;
		}
	}

	static int secondsUntil(String isoTime) {
		try {
			// Needs milliseconds and an offset, e.g. ".000-05:00". Returns -1 on parse failure;
			// times already past are negative too.
			return (int) ((new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").parse(isoTime).getTime() - System.currentTimeMillis()) / 1000);
		} catch (Exception e) {
			return -1;
		}
	}

	static String stopOf(String stopPointRef) {
		// "MTA_305423" becomes "nyc305423".
		return "nyc" + stopPointRef.replace("MTA_", "");
	}

	static JSONArray vehicleActivity(String routeId, boolean calls) {
		JSONObject d = siri("vehicle-monitoring", "&LineRef=" + lineRef(routeId) + (calls ? "&VehicleMonitoringDetailLevel=calls" : ""));
		// Only the first VehicleMonitoringDelivery is read; calls adds OnwardCalls to each
		// journey.
		return d == null ? null : d.getJSONArray("VehicleMonitoringDelivery").getJSONObject(0).optJSONArray("VehicleActivity");
	}

	public static ArrayList fetchVehicleLocations(String routeId, HashMap nearStop) {
		ArrayList list = new ArrayList();
		JSONArray activity = vehicleActivity(routeId, false);
		for (int i = 0; activity != null && i < activity.length(); i++) {
			JSONObject j = activity.getJSONObject(i).getJSONObject("MonitoredVehicleJourney");
			JSONObject loc = j.getJSONObject("VehicleLocation");
			BusLocationInfo info = new BusLocationInfo(j.getString("VehicleRef").replace("MTA NYCT_", ""), loc.getDouble("Latitude"), loc.getDouble("Longitude"),
					j.optInt("DirectionRef", 0), "0", "" + j.optDouble("Bearing", 0));
			info.routeId = routeId;
			info.bHasDirection = true;
			info.tripId = j.getJSONObject("FramedVehicleJourneyRef").optString("DatedVehicleJourneyRef");
			JSONObject call = j.optJSONObject("MonitoredCall");
			// Without a MonitoredCall, stopId stays unset and the vehicle is not added to
			// nearStop.
			if (call != null) info.stopId = stopOf(call.getString("StopPointRef"));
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

	public static ArrayList fetchVehicleLocationsInThread(String routeId, HashMap nearStop) {
		ExecutorService executor = Executors.newSingleThreadExecutor();
		try {
			Future f = executor.submit(new RouteStopsCallable(routeId, nearStop));
			// Returns an empty list on a timeout after 10 seconds or on any failure.
			return (ArrayList) f.get(10, TimeUnit.SECONDS);
		} catch (Exception e) {
			return new ArrayList();
		} finally {
			executor.shutdown();
		}
	}

	/* estimates of one route at one stop (key routeId&stopLocationId&stopId); returns vehicle -> seconds */
	public HashMap fetchStopMonitoring(String key, HashMap progressMap, Object lock) {
		HashMap vehicleTimes = new HashMap();
		String[] parts = key.split("&");
		// A malformed key gives an empty map and leaves the progress entry untouched.
		if (parts.length != 3) return vehicleTimes;
		String routeId = parts[0];
		String stopId = parts[2];
		// parts[1] loses its three-character prefix for MonitoringRef.
		JSONObject d = siri("stop-monitoring", "&MonitoringRef=" + parts[1].substring(3) + "&LineRef=" + lineRef(routeId));
		if (d != null) {
			JSONArray visits = d.getJSONArray("StopMonitoringDelivery").getJSONObject(0).optJSONArray("MonitoredStopVisit");
			int first = -1;
			StringBuilder sb = new StringBuilder();
			for (int i = 0; visits != null && i < visits.length(); i++) {
				JSONObject j = visits.getJSONObject(i).getJSONObject("MonitoredVehicleJourney");
				JSONObject call = j.getJSONObject("MonitoredCall");
				// No expected time gives -1, which is shown with no minutes.
				int seconds = call.has("ExpectedArrivalTime") ? secondsUntil(call.getString("ExpectedArrivalTime")) : -1;
				String distance = call.optJSONObject("Extensions") == null ? "" : call.getJSONObject("Extensions").getJSONObject("Distances").optString("PresentableDistance");
				vehicleTimes.put(j.getString("VehicleRef").replace("MTA NYCT_", ""), seconds);
				// first is the first visit's seconds, not the smallest.
				if (i == 0) first = seconds;
				// Only three lines are shown, but every visit goes into vehicleTimes.
				if (i < 3) {
					if (i > 0) sb.append("<br>");
					sb.append("\u25CF To ").append(j.optString("DestinationName")).append(": <b>")
							.append(seconds >= 0 ? Math.max(1, Math.round(seconds / 60.0)) + " min" : "").append("</b> ").append(distance);
				}
			}
			EstimateTimeInfo.insertSingaporeEstimateTime(routeId, stopId, "", "", "", first, sb.toString());
		}
		if (progressMap != null && lock != null) {
			synchronized (lock) {
				// Set to 1 only if the key is present, also when the fetch failed.
				if (progressMap.get(key) != null) progressMap.put(key, 1);
			}
		}
		return vehicleTimes;
	}

	/* stopId -> plates of the vehicles heading to it; stopIdArrivalTime gets the soonest seconds per stop, tripIdVehicle trip -> vehicle */
	public HashMap fetchEstimatesForLine(String routeId, HashMap stopIdArrivalTime, HashMap tripIdVehicle) {
		HashMap nearStop = new HashMap();
		JSONArray activity = vehicleActivity(routeId, false);
		for (int i = 0; activity != null && i < activity.length(); i++) {
			JSONObject j = activity.getJSONObject(i).getJSONObject("MonitoredVehicleJourney");
			JSONObject call = j.optJSONObject("MonitoredCall");
			// Vehicles without a MonitoredCall are left out of all three maps.
			if (call == null) continue;
			String vehicle = j.getString("VehicleRef").replace("MTA NYCT_", "");
			String stopId = stopOf(call.getString("StopPointRef"));
			HashSet plates = (HashSet) nearStop.get(stopId);
			if (plates == null) {
				plates = new HashSet();
				nearStop.put(stopId, plates);
			}
			plates.add(vehicle);
			if (tripIdVehicle != null) tripIdVehicle.put(j.getJSONObject("FramedVehicleJourneyRef").optString("DatedVehicleJourneyRef"), vehicle);
			if (stopIdArrivalTime != null && call.has("ExpectedArrivalTime")) {
				int seconds = secondsUntil(call.getString("ExpectedArrivalTime"));
				Integer old = (Integer) stopIdArrivalTime.get(stopId);
				// Keeps the soonest seconds per stop.
				if (old == null || seconds < old) stopIdArrivalTime.put(stopId, seconds);
			}
		}
		return nearStop;
	}

	/* the onward calls of the given trips: tripStopTimes gets trip -> (stopId -> seconds); returns stopId -> soonest seconds */
	public HashMap fetchEstimatesForTrips(String routeId, HashSet tripIds, HashMap tripStopTimes) {
		HashMap stopTimes = new HashMap();
		// The calls detail level is what brings OnwardCalls.
		JSONArray activity = vehicleActivity(routeId, true);
		for (int i = 0; activity != null && i < activity.length(); i++) {
			JSONObject j = activity.getJSONObject(i).getJSONObject("MonitoredVehicleJourney");
			String tripId = j.getJSONObject("FramedVehicleJourneyRef").optString("DatedVehicleJourneyRef");
			if (tripIds != null && !tripIds.contains(tripId)) continue;
			JSONObject onward = j.optJSONObject("OnwardCalls");
			JSONArray calls = onward == null ? null : onward.optJSONArray("OnwardCall");
			HashMap tripTimes = new HashMap();
			for (int k = 0; calls != null && k < calls.length(); k++) {
				JSONObject call = calls.getJSONObject(k);
				if (!call.has("ExpectedArrivalTime")) continue;
				String stopId = stopOf(call.getString("StopPointRef"));
				int seconds = secondsUntil(call.getString("ExpectedArrivalTime"));
				tripTimes.put(stopId, seconds);
				Integer old = (Integer) stopTimes.get(stopId);
				if (old == null || seconds < old) stopTimes.put(stopId, seconds);
			}
			// A trip with no onward calls still gets an empty map.
			if (tripStopTimes != null) tripStopTimes.put(tripId, tripTimes);
		}
		return stopTimes;
	}

	/* stopId -> vehicles heading to it, with stopTimes getting stopId -> soonest seconds; within 10 seconds */
	public HashMap fetchEstimatesInThread(final String routeId, final HashMap stopTimes) {
		ExecutorService executor = Executors.newSingleThreadExecutor();
		try {
			Future f = executor.submit(new java.util.concurrent.Callable() {
				public Object call() {
					return fetchEstimatesForLine(routeId, stopTimes, null);
				}
			});
			// Gives up after 10 seconds; the running fetch is not stopped and may still fill
			// stopTimes.
			return (HashMap) f.get(10, TimeUnit.SECONDS);
		} catch (Exception e) {
			return new HashMap();
		} finally {
			executor.shutdown();
		}
	}

	/* the encoded polylines of a route (OneBusAway stops-for-route) */
	public ArrayList fetchRoutePolylines(String routeId, String direction) {
		ArrayList shapes = new ArrayList();
		// lineRef is form-encoded, where a space is "+"; in a URL path it must be "%20".
		String text = BusDataClient.fetchUrl(ApiEndpoints.schemePrefix(1) + "bustime.mta.info/api/where/stops-for-route/" + lineRef(routeId).replace("+", "%20")
				+ ".json?key=" + nextApiKey() + "&includePolylines=true&version=2", 8000, 10000);
		if (text == null) return shapes;
		try {
			JSONArray polylines = new JSONObject(text).getJSONObject("data").getJSONObject("entry").optJSONArray("polylines");
			for (int i = 0; polylines != null && i < polylines.length(); i++) {
				shapes.add(polylines.getJSONObject(i).getString("points"));
			}
		} catch (Exception e) {
		}
		return shapes;
	}

	/* NYC traffic cameras: [{id, name, latitude, longitude, imageUrl, area}] */
	public NearbyQueryInfo parseNearbyQuerySafe(String text) {
		try {
			JSONArray cams = new JSONArray(text);
			ArrayList<NearbyInfo> list = new ArrayList<NearbyInfo>();
			for (int i = 0; i < cams.length(); i++) {
				JSONObject cam = cams.getJSONObject(i);
				list.add(new NearbyInfo(cam.getDouble("latitude"), cam.getDouble("longitude"), cam.optString("name"), cam.optString("imageUrl"),
						"trafficcamera:" + cam.getString("id"), 0.0, cam.optString("area")));
			}
			return new NearbyQueryInfo(null, list);
		} catch (Exception e) {
			return null;
		}
	}

	public boolean downloadFile(String url, String filePath) {
		// Uses a longer read timeout than the API calls; returns false only when nothing came
		// back.
		String text = BusDataClient.fetchUrl(url, 8000, 15000);
		if (text == null) return false;
		FileUtil.writeFile(filePath, text);
		return true;
	}
}
