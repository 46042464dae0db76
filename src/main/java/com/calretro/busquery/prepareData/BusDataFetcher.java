package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * Barcelona ("bar") bus arrivals at a stop from TMB iTransit (parades/{stop}).
 */
public class BusDataFetcher {
	/* TMB app_id and app_key; no server-config key sets them */
	public static String appId = "";
	public static String appKey = "";

	public boolean fetchStop(String key, HashMap progressMap, Object lock) {
		String[] parts = key.split("&");
		if (parts.length != 3) return false;
		String routeId = parts[0];
		String stopId = parts[2];
		// The route id drops its first three characters to give the TMB line code, which is
		// compared case-insensitively.
		String line = routeId.substring(3);
		boolean ok = false;
		try {
			String text = BusDataClient.fetchUrl(ApiEndpoints.schemePrefix(1) + "api.tmb.cat/v1/itransit/bus/parades/" + parts[1].substring(3)
					+ "?app_id=" + appId + "&app_key=" + appKey, 8000, 8000);
			if (text != null) {
				JSONArray stops = new JSONObject(text).getJSONArray("parades");
				int first = -1;
				int n = 0;
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < stops.length(); i++) {
					JSONArray lines = stops.getJSONObject(i).getJSONArray("linies_trajectes");
					for (int j = 0; j < lines.length(); j++) {
						JSONObject l = lines.getJSONObject(j);
						if (!l.getString("codi_linia").equalsIgnoreCase(line)) continue;
						JSONArray buses = l.getJSONArray("propers_busos");
						// The cap of three is shared across every stop and line in the response.
						for (int k = 0; k < buses.length() && n < 3; k++) {
							// temps_arribada is an epoch-millisecond time, so this gives seconds
							// from now: 150000 ms ahead is 150 s, shown as 3 min.
							int seconds = (int) ((buses.getJSONObject(k).getLong("temps_arribada") - System.currentTimeMillis()) / 1000);
							if (n == 0) first = Math.max(0, seconds);
							if (n > 0) sb.append("<br>");
							sb.append("\u25CF To ").append(l.optString("desti_trajecte")).append(": <b>").append(Math.max(1, Math.round(seconds / 60.0))).append(" min</b>");
							n++;
						}
					}
				}
				EstimateTimeInfo.insertSingaporeEstimateTime(routeId, stopId, "", "", "", first, sb.toString());
				ok = true;
			}
		} catch (Exception e) {
		}
		if (progressMap != null && lock != null) {
			synchronized (lock) {
				// Only keys already present are updated, and they are marked 1 even when the fetch
				// failed.
				if (progressMap.get(key) != null) progressMap.put(key, 1);
			}
		}
		return ok;
	}
}
