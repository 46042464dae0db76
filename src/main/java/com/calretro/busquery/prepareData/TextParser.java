package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.ApiConfig;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.HashMap;

/**
 * The next bus of a Taiwan route from the MOTC (TDX) estimated time of arrival: the NextBusTime of each stop,
 * matched to the route's stops by stop name and direction, put into EstimateTimeInfo as "HH:mm".
 */
public class TextParser {
	/* config: MRT estimates come from the host server */
	public static boolean downloadMrtEstimateFromHost = false;
	static String refinedRoutes = "";

	public static void setRefinedRoutes(String routes) {
		refinedRoutes = routes;
	}

	public HashMap fetchAndProcess(String routeId, String stopId, Object progressMap, Object lock, int nTry, boolean fill) {
		HashMap nextBus = new HashMap();
		String routeName = ReadBusInfoDB.getRouteName(routeId);
		// The first three characters of routeId pick the city; an unknown city gives an empty map.
		String city = CityNameTable.englishName(routeId.substring(0, 3));
		if (routeName == null || city == null) return nextBus;
		// Empty post makes this a GET; the route name is encoded with the platform default
		// charset.
		String text = new TextFetcher().fetch(ApiConfig.getV2BaseUrl() + "/Bus/EstimatedTimeOfArrival/City/" + city + "/" + URLEncoder.encode(routeName) + "?$format=JSON", "", nTry);
		if (text == null) return nextBus;
		// A body that is not a JSON array throws out of this method.
		JSONArray etas = new JSONArray(text);
		// Each stop takes the first ETA row with the same direction and Chinese stop name.
		for (Object o : ReadStopInfo.getStopInfoByRouteId(routeId)) {
			StopInfo si = (StopInfo) o;
			for (int i = 0; i < etas.length(); i++) {
				JSONObject eta = etas.getJSONObject(i);
				String next = eta.optString("NextBusTime");
				// A NextBusTime under 16 characters has no HH:mm at positions 11 to 16, so it is
				// skipped.
				if (next.length() < 16 || !("" + eta.optInt("Direction")).equals(si.goBack)
						|| !eta.getJSONObject("StopName").optString("Zh_tw").equals(si.nameSrc())) continue;
				// Stops with no matching row are left out of the map.
				nextBus.put(si.stopId, next.substring(11, 16));
				break;
			}
		}
		// fill only decides whether EstimateTimeInfo is updated; the map is returned either way.
		if (fill) EstimateTimeInfo.fillNextBusTime(routeId, nextBus);
		return nextBus;
	}
}
