package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.HashMap;

/**
 * Chicago 'L' trains ("ctaL" + line): arrivals of a station from the CTA Train Tracker (ttarrivals).
 */
public class BusDataPreparer2 {
	/* Train Tracker key; no server-config key sets it */
	public static String apiKey = "";

	/**
	 * key is routeId&stopLocationId&stopId; routeId is "ctaL" + line, and parts[1] carries a
	 * three-character prefix.
	 */
	public boolean fetchTrainArrivals(String key, HashMap progressMap, Object lock) {
		String[] parts = key.split("&");
		if (parts.length != 3) return false;
		String routeId = parts[0];
		String stopId = parts[2];
		String line = routeId.substring(4);
		boolean ok = false;
		try {
			String text = BusDataClient.fetchUrl(ApiEndpoints.schemePrefix(1) + "lapi.transitchicago.com/api/1.0/ttarrivals.aspx" + BusDataPreparer4.getApiVersion()
					+ "?key=" + apiKey + "&mapid=" + parts[1].substring(3) + "&outputType=JSON", 8000, 8000);
			if (text != null) {
				JSONArray etas = new JSONObject(text).getJSONObject("ctatt").optJSONArray("eta");
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				int first = -1;
				int n = 0;
				StringBuilder sb = new StringBuilder();
				for (int i = 0; etas != null && i < etas.length() && n < 3; i++) {
					JSONObject eta = etas.getJSONObject(i);
					if (!eta.getString("rt").equalsIgnoreCase(line)) continue;
					// Seconds run from the prediction time prdt to arrT, both in the feed's clock,
					// so the device clock and time zone do not shift them.
					int seconds = (int) ((sdf.parse(eta.getString("arrT")).getTime() - sdf.parse(eta.getString("prdt")).getTime()) / 1000);
					if (n == 0) first = seconds;
					if (n > 0) sb.append("<br>");
					sb.append("\u25CF To ").append(eta.optString("destNm")).append(": <b>")
							.append(eta.optString("isApp").equals("1") ? "Due" : Math.max(1, Math.round(seconds / 60.0)) + " min").append("</b>");
					n++;
				}
				EstimateTimeInfo.insertSingaporeEstimateTime(routeId, stopId, "", "", "", first, sb.toString());
				ok = true;
			}
		} catch (Exception e) {
		}
		if (progressMap != null && lock != null) {
			synchronized (lock) {
				if (progressMap.get(key) != null) progressMap.put(key, 1);
			}
		}
		return ok;
	}
}
