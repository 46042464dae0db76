package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Hong Kong real-time arrivals: KMB/LWB buses ("hkbK" + route_serviceType_bound, data.etabus.gov.hk), MTR
 * buses ("hkm" + route, with bus positions, rt.data.gov.hk mtr/bus getSchedule) and the Light Rail ("hkl" +
 * route, rt.data.gov.hk mtr/lrt getSchedule). Estimates go into EstimateTimeInfo; the text lists the next
 * arrivals at a stop. build adds the KMB/LWB routes to the HongKongBus data set.
 */
public class BusExtrasBuilder {
	public static int ctbNwfbServerMode = 0;
	public static int nlbServerMode = 0;
	public static int nlbAccessDelayTime = 0;
	public static int cacheTimeOut = 0;

	static String language = "tc";
	static String wholeRouteIds = "hkm";
	static String arrivalTimeColor = "0000aa";
	static int networkTimeout = 8000;
	static String kmbLwbTag = "";

	public static void setLanguage(String lang) {
		// Any value containing "en" in any case selects English, for example "EN_us". Everything
		// else falls back to "tc".
		language = lang.toLowerCase().contains("en") ? "en" : "tc";
	}

	public static void setWholeRouteId(String ids) {
		wholeRouteIds = ids;
	}

	public static void setArrivalTimeColor(String color) {
		// The color is stored without "#" because line() writes its own "#" before it.
		arrivalTimeColor = color.replace("#", "");
	}

	public static void setNetworkTimeout(String timeout) {
		// The value is trimmed so " 5000 " parses. An unparseable value keeps the previous timeout
		// in milliseconds.
		try {
			networkTimeout = Integer.parseInt(timeout.trim());
		} catch (Exception e) {
		}
	}

	public static void setKmbLwbTag(String tag) {
		kmbLwbTag = tag;
	}

	public static boolean isHKRealtimeRoute(String routeId) {
		return routeId.startsWith("hkbK") || routeId.startsWith("hkm") || routeId.startsWith("hkl");
	}

	/* routes whose arrivals come for the whole route at once (config "hkwholerouteid": route-id prefixes) */
	public static boolean isHKRealtimeWholeRoute(String routeId) {
		// Empty entries are skipped because startsWith("") is true for every route, so a stray
		// comma would otherwise make every route a whole-route one.
		for (String prefix : wholeRouteIds.split("[,;]")) {
			if (!prefix.isEmpty() && routeId.startsWith(prefix)) return true;
		}
		return false;
	}

	/**
	 * Sends post as a JSON POST when it is non-null, otherwise does a GET. Any non-200 status or
	 * exception returns null.
	 */
	static String request(String url, String post) {
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			con.setConnectTimeout(networkTimeout);
			con.setReadTimeout(networkTimeout);
			if (post != null) {
				con.setRequestMethod("POST");
				con.setDoOutput(true);
				con.setRequestProperty("Content-Type", "application/json");
				OutputStream os = con.getOutputStream();
				os.write(post.getBytes("UTF-8"));
				os.close();
			}
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
			InputStream is = con.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = is.read(buf)) > 0) bos.write(buf, 0, n);
			is.close();
			return new String(bos.toByteArray(), "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	static String line(int n, String dest, int seconds, String remark) {
		// Under 60 s this shows the arriving text. Otherwise minutes are rounded half up, so 89 s
		// gives "1 min" and 90 s gives "2 min".
		String time = seconds < 60 ? (language.equals("en") ? "Arriving" : "即將到站") : Math.round(seconds / 60.0) + (language.equals("en") ? " min" : " 分");
		// Only lines after the first start with "<br>", and the remark is appended only when it is
		// non-empty.
		return (n > 0 ? "<br>" : "") + "\u25CF " + dest + ": <b><font color=\"#" + arrivalTimeColor + "\">" + time + "</font></b>" + (remark.isEmpty() ? "" : " " + remark);
	}

	/* the MTR bus schedule of a route: busStop[] with bus[] (busId, arrivalTimeInSecond, busLocation) */
	static JSONArray mtrBusStops(String routeId) {
		// substring(3) drops "hkm"; the MTR API takes "en" or "zh".
		String text = request(ApiEndpoints.schemePrefix(1) + "rt.data.gov.hk/v1/transport/mtr/bus/getSchedule",
				"{\"language\":\"" + (language.equals("en") ? "en" : "zh") + "\",\"routeName\":\"" + routeId.substring(3) + "\"}");
		return text == null ? null : new JSONObject(text).optJSONArray("busStop");
	}

	static String mtrStopId(String routeId, String busStopId) {
		// Stop locations are stored as "hkm" + busStopId. The first stop of this route wins, and
		// the result is null when there is none.
		ArrayList stops = ReadStopInfo.getStopInfoByStopLocationId("hkm" + busStopId);
		for (int i = 0; stops != null && i < stops.size(); i++) {
			StopInfo si = (StopInfo) stops.get(i);
			if (si.routeId.equals(routeId)) return si.stopId;
		}
		return null;
	}

	/*
	 * HongKongBus data set (BusDataPreparer5.generateAll): fillRoutes leaves the KMB/LWB routes out of the TD data;
	 * they are added here from data.etabus.gov.hk with the ids that getRealtimeText asks for: route "K" +
	 * route_serviceType_bound, stop location "K" + KMB stop id ("hkb" comes before them when the data set is
	 * written). routes, routeStops and stops are the "result" rows of fillRoutes, fillRouteStops and fillStopResults.
	 */
	public void build(JSONObject routes, JSONObject routeStops, JSONObject stops) {
		String base = ApiEndpoints.schemePrefix(1) + "data.etabus.gov.hk/v1/transport/kmb/";
		String routeText = request(base + "route", null);
		String routeStopText = request(base + "route-stop", null);
		String stopText = request(base + "stop", null);
		// All three lists must download, or nothing is added and the data set gets no partial KMB
		// rows.
		if (routeText == null || routeStopText == null || stopText == null) return;
		HashMap stopInfo = new HashMap();
		JSONArray list = new JSONObject(stopText).getJSONArray("data");
		for (int i = 0; i < list.length(); i++) {
			JSONObject s = list.getJSONObject(i);
			String[] info = {s.getString("name_tc").replace(",", ""), WdcDownloader.toTitleCase(s.getString("name_en")).replace(",", ""), s.getString("lat"), s.getString("long")};
			// A repeated stop id overwrites the earlier info but still adds a second stop row.
			stopInfo.put(s.getString("stop"), info);
			JSONObject stop = new JSONObject();
			stop.put("id", "K" + s.getString("stop"));
			stop.put("name", info[0]);
			stop.put("english", info[1]);
			stop.put("lat", info[2]);
			stop.put("lon", info[3]);
			stops.getJSONArray("result").put(stop);
		}
		list = new JSONObject(routeText).getJSONArray("data");
		for (int i = 0; i < list.length(); i++) {
			JSONObject r = list.getJSONObject(i);
			String routeNo = r.getString("route");
			JSONObject route = new JSONObject();
			route.put("destination", r.getString("dest_tc").replace(",", ""));
			route.put("departure", r.getString("orig_tc").replace(",", ""));
			route.put("name", routeNo + "##九巴");
			// Route "1A", service type "1" and bound "I" give "K1A_1_1"; any bound but "I" maps to
			// "0".
			route.put("routeId", "K" + routeNo + "_" + r.getString("service_type") + "_" + (r.getString("bound").equals("I") ? "1" : "0"));
			route.put("destinationen", WdcDownloader.toTitleCase(r.getString("dest_en")).replace(",", ""));
			route.put("departureen", WdcDownloader.toTitleCase(r.getString("orig_en")).replace(",", ""));
			route.put("english", routeNo + "##KMB");
			routes.getJSONArray("result").put(route);
		}
		list = new JSONObject(routeStopText).getJSONArray("data");
		for (int i = 0; i < list.length(); i++) {
			JSONObject rs = list.getJSONObject(i);
			String goBack = rs.getString("bound").equals("I") ? "1" : "0";
			String stopId = rs.getString("stop");
			String[] info = (String[]) stopInfo.get(stopId);
			// Route-stop rows that name a stop missing from the stop list are dropped.
			if (info == null) continue;
			JSONObject routeStop = new JSONObject();
			routeStop.put("routeId", "K" + rs.getString("route") + "_" + rs.getString("service_type") + "_" + goBack);
			routeStop.put("goBack", goBack);
			routeStop.put("stationNameZh", info[0]);
			routeStop.put("stationEn", info[1]);
			routeStop.put("seqNo", rs.getString("seq"));
			routeStop.put("latitude", info[2]);
			routeStop.put("longitude", info[3]);
			// stationId carries the direction while stopLocationId does not, so both directions of
			// one stop share a location.
			routeStop.put("stationId", "K" + stopId + "_" + goBack);
			routeStop.put("stopLocationId", "K" + stopId);
			routeStops.getJSONArray("result").put(routeStop);
		}
	}

	/* MTR bus: the buses of a route into buses, their arrivals at every stop into EstimateTimeInfo (with plate numbers) */
	public void loadHkmRoutes(String routeId, String stopId, String direction, boolean withPositions, ArrayList buses) {
		JSONArray stops = mtrBusStops(routeId);
		if (stops == null) return;
		// Clearing happens only after the schedule arrives, so a failed request leaves the
		// previous estimates in place.
		EstimateTimeInfo.clear(routeId);
		// The same bus is listed under several stops; only its first position is kept.
		HashMap added = new HashMap();
		for (int i = 0; i < stops.length(); i++) {
			JSONObject stop = stops.getJSONObject(i);
			String localStop = mtrStopId(routeId, stop.getString("busStopId"));
			JSONArray list = stop.optJSONArray("bus");
			for (int j = 0; list != null && j < list.length(); j++) {
				JSONObject bus = list.getJSONObject(j);
				String busId = bus.getString("busId");
				// A missing time becomes -1.
				int seconds = Integer.parseInt(bus.optString("arrivalTimeInSecond", "-1"));
				// A stop unknown locally gets no estimate, but the bus position is still recorded
				// with a null stopId.
				if (localStop != null) EstimateTimeInfo.insertEstimateTime(routeId, localStop, busId, "", "", seconds, null);
				JSONObject loc = bus.optJSONObject("busLocation");
				if (buses != null && loc != null && added.get(busId) == null) {
					BusLocationInfo info = new BusLocationInfo(busId, loc.getDouble("latitude"), loc.getDouble("longitude"), 0, "0", "0");
					info.routeId = routeId;
					info.stopId = localStop;
					buses.add(info);
					added.put(busId, info);
				}
			}
		}
	}

	public void queryBusLocations(String routeId, String stopId, String direction, boolean withPositions, ArrayList buses) {
		loadHkmRoutes(routeId, stopId, direction, withPositions, buses);
	}

	/* MTR bus: stopId -> seconds until the bus busId arrives there; the bus goes into buses */
	public HashMap fetchArrivalByStop(String routeId, String busId, ArrayList buses) {
		HashMap stopTimes = new HashMap();
		JSONArray stops = mtrBusStops(routeId);
		for (int i = 0; stops != null && i < stops.length(); i++) {
			JSONObject stop = stops.getJSONObject(i);
			JSONArray list = stop.optJSONArray("bus");
			for (int j = 0; list != null && j < list.length(); j++) {
				JSONObject bus = list.getJSONObject(j);
				if (!bus.getString("busId").equals(busId)) continue;
				String localStop = mtrStopId(routeId, stop.getString("busStopId"));
				if (localStop != null) stopTimes.put(localStop, Integer.parseInt(bus.optString("arrivalTimeInSecond", "-1")));
				JSONObject loc = bus.optJSONObject("busLocation");
				// buses gets at most one entry, and none at all if it already held entries on
				// entry.
				if (buses != null && buses.size() == 0 && loc != null) {
					BusLocationInfo info = new BusLocationInfo(busId, loc.getDouble("latitude"), loc.getDouble("longitude"), 0, "0", "0");
					info.routeId = routeId;
					buses.add(info);
				}
			}
		}
		return stopTimes;
	}

	/* the next arrivals of a route at a stop, as HTML lines; the first one goes into EstimateTimeInfo */
	public String getRealtimeText(String routeId, String stopId, String stopLocationId, boolean fromHomeScreen) {
		StringBuilder sb = new StringBuilder();
		int first = -1;
		int n = 0;
		try {
			if (routeId.startsWith("hkbK")) {
				// "hkbK1A_1_0" splits into route "1A", service type "1" and bound "0".
				// stopLocationId carries the four-character "hkbK" prefix before the KMB stop id.
				String[] r = routeId.substring(4).split("_");
				String text = request(ApiEndpoints.schemePrefix(1) + "data.etabus.gov.hk/v1/transport/kmb/eta/" + stopLocationId.substring(4) + "/" + r[0] + "/" + r[1], null);
				JSONArray etas = text == null ? null : new JSONObject(text).optJSONArray("data");
				// A missing third part, or anything but "1", asks for outbound "O" arrivals.
				String bound = r.length > 2 && r[2].equals("1") ? "I" : "O";
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
				for (int i = 0; etas != null && i < etas.length() && n < 3; i++) {
					JSONObject eta = etas.getJSONObject(i);
					if (!eta.optString("dir").equals(bound) || eta.isNull("eta")) continue;
					// A time already past is clamped to 0 and shows as arriving. The XXX pattern
					// accepts offsets such as "+08:00".
					int seconds = (int) Math.max(0, (sdf.parse(eta.getString("eta")).getTime() - System.currentTimeMillis()) / 1000);
					if (n == 0) first = seconds;
					sb.append(line(n++, eta.optString("dest_" + language), seconds, eta.optString("rmk_" + language)));
				}
			} else if (routeId.startsWith("hkm")) {
				JSONArray stops = mtrBusStops(routeId);
				for (int i = 0; stops != null && i < stops.length(); i++) {
					JSONObject stop = stops.getJSONObject(i);
					if (!("hkm" + stop.getString("busStopId")).equals(stopLocationId)) continue;
					JSONArray list = stop.optJSONArray("bus");
					for (int j = 0; list != null && j < list.length() && n < 3; j++) {
						// A missing time counts as 0 here and shows as arriving, unlike the -1
						// that loadHkmRoutes uses.
						int seconds = Integer.parseInt(list.getJSONObject(j).optString("arrivalTimeInSecond", "0"));
						if (n == 0) first = seconds;
						sb.append(line(n++, routeId.substring(3), seconds, ""));
					}
				}
			} else if (routeId.startsWith("hkl")) {
				String text = request(ApiEndpoints.schemePrefix(1) + "rt.data.gov.hk/v1/transport/mtr/lrt/getSchedule?station_id=" + stopLocationId.substring(3), null);
				JSONArray platforms = text == null ? null : new JSONObject(text).optJSONArray("platform_list");
				for (int i = 0; platforms != null && i < platforms.length(); i++) {
					JSONArray routes = platforms.getJSONObject(i).optJSONArray("route_list");
					for (int j = 0; routes != null && j < routes.length() && n < 3; j++) {
						JSONObject r = routes.getJSONObject(j);
						if (!r.optString("route_no").equals(routeId.substring(3))) continue;
						// Only the digits are kept, so "3 min" gives 180 s and text with no digits
						// gives 0.
						String minutes = r.optString("time_en").replaceAll("[^0-9]", "");
						int seconds = minutes.isEmpty() ? 0 : Integer.parseInt(minutes) * 60;
						if (n == 0) first = seconds;
						sb.append(line(n++, r.optString(language.equals("en") ? "dest_en" : "dest_ch"), seconds, ""));
					}
				}
			}
		} catch (Exception e) {
		}
		// This is stored even when nothing was found. In that case first stays -1, and an
		// exception keeps the lines built so far.
		EstimateTimeInfo.insertSingaporeEstimateTime(routeId, stopId, "", "", "", first, sb.toString());
		return sb.toString();
	}
}
