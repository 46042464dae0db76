package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.HashMap;

/**
 * Brussels ("bru") waiting times at a stop from the STIB-MIVB open data (waiting-time-rt-production).
 */
public class StibArrivalFetcher {
	/* open-data API key; no server-config key sets it */
	public static String apiKey = "";

	public boolean fetchStop(String key, HashMap progressMap, Object lock) {
		String[] parts = key.split("&");
		// key is routeId&point&stopId; any other part count fails before a request is made.
		if (parts.length != 3) return false;
		String routeId = parts[0];
		String stopId = parts[2];
		// The first three characters of routeId are dropped to get the STIB line id.
		String line = routeId.substring(3);
		boolean ok = false;
		try {
			String text = BusDataClient.fetchUrl(ApiEndpoints.schemePrefix(1) + "stibmivb.opendatasoft.com/api/explore/v2.1/catalog/datasets/waiting-time-rt-production/records?where=pointid%3D%22"
					+ parts[1].substring(3) + "%22" + (apiKey.isEmpty() ? "" : "&apikey=" + apiKey), 8000, 8000);
			if (text != null) {
				JSONArray records = new JSONObject(text).getJSONArray("results");
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
				int first = -1;
				int n = 0;
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < records.length(); i++) {
					JSONObject r = records.getJSONObject(i);
					if (!r.optString("lineid").equals(line)) continue;
					JSONArray times = new JSONArray(r.getString("passingtimes"));
					// n counts across all matching records, so at most three arrivals are listed
					// in total.
					for (int j = 0; j < times.length() && n < 3; j++) {
						JSONObject t = times.getJSONObject(j);
						// Negative once the expected time has passed; XXX parses offsets written
						// like +02:00.
						int seconds = (int) ((sdf.parse(t.getString("expectedArrivalTime")).getTime() - System.currentTimeMillis()) / 1000);
						// first is the first listed arrival in seconds, clamped at 0; it stays -1
						// when none match.
						if (n == 0) first = Math.max(0, seconds);
						if (n > 0) sb.append("<br>");
						JSONObject dest = t.optJSONObject("destination");
						// Minutes round to nearest with a floor of 1: 89 s shows 1 min, 90 s shows
						// 2.
						sb.append("\u25CF To ").append(dest == null ? "" : dest.optString("fr")).append(": <b>").append(Math.max(1, Math.round(seconds / 60.0))).append(" min</b>");
						n++;
					}
				}
				// Written even when no record matches, giving first = -1 and empty text.
				EstimateTimeInfo.insertSingaporeEstimateTime(routeId, stopId, "", "", "", first, sb.toString());
				ok = true;
			}
		} catch (Exception e) {
		}
		// Progress is marked whether or not the fetch worked, only for keys already in
		// progressMap.
		if (progressMap != null && lock != null) {
			synchronized (lock) {
				if (progressMap.get(key) != null) progressMap.put(key, 1);
			}
		}
		return ok;
	}
}
