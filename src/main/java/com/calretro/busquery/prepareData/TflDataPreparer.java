package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * London Underground ("lot") arrivals at a station from TfL: /Line/{line}/Arrivals/{stopPoint}.
 */
public class TflDataPreparer {
	public boolean prepareArrivals(String key, HashMap progressMap, Object lock) {
		String[] parts = key.split("&");
		// key is routeId&stopPoint&stopId; any other part count fails without a request.
		if (parts.length != 3) return false;
		String routeId = parts[0];
		String stopId = parts[2];
		// Both ids drop three leading characters; TfL line ids are lowercase.
		JSONArray arrivals = BusDataPreparer4.fetchArray("/Line/" + routeId.substring(3).toLowerCase() + "/Arrivals/" + parts[1].substring(3));
		if (arrivals != null) {
			ArrayList<StopArrivalTime> list = new ArrayList<StopArrivalTime>();
			for (int i = 0; i < arrivals.length(); i++) {
				JSONObject o = arrivals.getJSONObject(i);
				StopArrivalTime a = new StopArrivalTime();
				// A missing timeToStation throws out of the method, before progress is marked.
				a.arrivalTime = o.getInt("timeToStation");
				// Falls back to towards when destinationName is absent, then to empty.
				a.destination = o.optString("destinationName", o.optString("towards", ""));
				a.lineName = o.optString("lineName", "");
				a.platform = o.optString("platformName", "");
				list.add(a);
			}
			Collections.sort(list, new ArrivalTimeComparator(null));
			StringBuilder sb = new StringBuilder();
			// At most three arrivals; minutes round to nearest, never below 1, so 90 s shows 2
			// min.
			for (int i = 0; i < list.size() && i < 3; i++) {
				StopArrivalTime a = list.get(i);
				if (i > 0) sb.append("<br>");
				sb.append("\u25CF ").append(a.platform).append(" To ").append(a.destination).append(": <b>")
						.append(Math.max(1, Math.round(a.arrivalTime / 60.0))).append(" min</b>");
			}
			// -1 when the response is empty; otherwise the first arrival after sorting.
			EstimateTimeInfo.insertSingaporeEstimateTime(routeId, stopId, "", "", "", list.size() > 0 ? list.get(0).arrivalTime : -1, sb.toString());
		}
		// Progress is marked even when the fetch failed, only for keys already present.
		if (progressMap != null && lock != null) {
			synchronized (lock) {
				if (progressMap.get(key) != null) progressMap.put(key, 1);
			}
		}
		// True for any parsed response, including an empty array.
		return arrivals != null;
	}
}
