package com.calretro.busquery.prepareData;

import com.calretro.busquery.util.ApiConfig;
import com.calretro.busquery.util.FileUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

/**
 * Taiwan city-bus (MOTC/TDX) data preparation helpers: file downloads through FileDownloadThread, the
 * sub-route group code of a city, coordinate rounding and the stop-location check of prepared data; the DB
 * folder of a city (prepare, prepareLine) and the operator list (writeRouteLines).
 */
public class BusDataPreparer3 {
	/**
	 * When true, download fetches again even if the file is already there.
	 */
	public static boolean bypassCache = false;
	/**
	 * Accumulates across calls; nothing here clears it.
	 */
	public static String lastError = "";
	/* the app's route code (ad unit id or package name) given through BusQueryFacade.setRouteCode */
	static String routeCode = "";

	public boolean debugEnabled = false;
	/* set by FileDownloadThread: the last download succeeded */
	public boolean appendHeadsign = false;
	StringBuilder report = new StringBuilder();

	/* 4 + the length of the sub-route suffix of the city's TDX route ids, or -1 when its routes have no groups */
	public static int getGroupCode(String cityCode) {
		// A suffix length of 3 gives 7, so route ids are cut to their first 7 characters.
		int baseLength = DirectDownloader.subRouteIdLength(cityCode);
		return baseLength < 0 ? -1 : 4 + baseLength;
	}

	/* coordinates kept to 6 decimals */
	public static double formatNumber(double value) {
		// 121.51234567 becomes 121.512346.
		return Math.round(value * 1000000.0) / 1000000.0;
	}

	public static void cleanRouteData(String code) {
		routeCode = code;
	}

	/* the text of a JSON object converted from an XML response */
	public static String buildFromJson(JSONObject json) {
		return json.toString();
	}

	public String getCityBusInfo(int index) {
		// Returns "" for an index outside cityFolders.
		return index >= 0 && index < CityConfig.cityFolders.length ? CityConfig.cityFolders[index] : "";
	}

	/* the stop-location ids used by the stops (json "result" rows) that the stop locations do not define go to lastError */
	public static void checkStopLocations(JSONObject stops, JSONObject stopLocations) {
		// A stop without stopLocationId is checked as "".
		HashSet ids = new HashSet();
		JSONArray locs = stopLocations.getJSONArray("result");
		for (int i = 0; i < locs.length(); i++) ids.add(locs.getJSONObject(i).optString("locationId"));
		JSONArray rows = stops.getJSONArray("result");
		for (int i = 0; i < rows.length(); i++) {
			String id = rows.getJSONObject(i).optString("stopLocationId");
			if (!ids.contains(id)) lastError += "missing stop location " + id + "\n";
		}
	}

	public boolean runAndWait(String url, String filePath) {
		FileDownloadThread t = new FileDownloadThread(this, url, filePath);
		t.start();
		try {
			// appendHeadsign is read only after the download thread ends; an interrupted wait
			// gives false.
			t.join();
		} catch (InterruptedException e) {
			return false;
		}
		return appendHeadsign;
	}

	public String getReport() {
		return report.toString();
	}

	/* the TDX path part of a city's bus data: City/<English name>, or InterCity */
	static String motcCityPath(String cityCode) {
		return cityCode.equals("int") ? "InterCity" : "City/" + CityNameTable.englishName(cityCode);
	}

	/* downloads url into file unless an earlier download is kept (bypassCache off); false (noted in the report) when it fails */
	boolean download(String url, String file) {
		if (!bypassCache && new File(file).exists()) return true;
		boolean ok = runAndWait(url, file);
		if (!ok) report.append("download failed: " + url + "\n");
		return ok;
	}

	/*
	 * Builds the DB folder of a city into targetCityDir: the metro systems through DataPreparer2.exportLine, the
	 * bus cities from the TDX routes and stops of routes (route, stop and stoplocation in the formats that
	 * ReadBusInfoDB and ReadStopInfo read). routetag holds the timestamp of this run.
	 */
	public void prepare(String targetCityDir, String cityCode, String timestamp) {
		new File(targetCityDir).mkdirs();
		new File("tmp").mkdirs();
		boolean bMetro = false;
		for (int i = 0; i < CityConfig.mrtIndexes.length; i++) {
			// A city counts as metro when its code matches any entry of mrtIndexes.
			if (CityConfig.cityCodes[CityConfig.mrtIndexes[i]].equals(cityCode)) bMetro = true;
		}
		if (bMetro) {
			new DataPreparer2().exportLine("tmp", targetCityDir, cityCode);
		} else {
			String routeFile = "tmp/Route" + cityCode + ".json";
			String stopFile = "tmp/StopOfRoute" + cityCode + ".json";
			// StopOfRoute is fetched only after Route succeeded; a failed download returns before
			// routetag is written.
			if (!download(ApiConfig.getV2BaseUrl() + "/Bus/Route/" + motcCityPath(cityCode) + "?$top=100000&$format=JSON", routeFile)
					|| !download(ApiConfig.getV2BaseUrl() + "/Bus/StopOfRoute/" + motcCityPath(cityCode) + "?$top=100000&$format=JSON", stopFile))
				return;
			try {
				int cutLength = getGroupCode(cityCode);
				StringBuilder routeLines = new StringBuilder();
				JSONArray routes = new JSONArray(FileUtil.read(routeFile, "UTF-8"));
				for (int i = 0; i < routes.length(); i++) {
					JSONObject route = routes.getJSONObject(i);
					String routeId = route.getString("RouteID");
					JSONArray subRoutes = route.optJSONArray("SubRoutes");
					// with sub-route groups, the last sub route decides the route id (as DataPreparer.buildBusRouteIds)
					for (int j = 0; cutLength != -1 && subRoutes != null && j < subRoutes.length(); j++) {
						routeId = subRoutes.getJSONObject(j).getString("SubRouteID");
						// Ids no longer than cutLength are kept whole.
						if (routeId.length() > cutLength) routeId = routeId.substring(0, cutLength);
					}
					String operators = "";
					String operatorsEn = "";
					JSONArray ops = route.optJSONArray("Operators");
					for (int j = 0; ops != null && j < ops.length(); j++) {
						JSONObject opName = ops.getJSONObject(j).getJSONObject("OperatorName");
						// Commas are dropped from every name because the DB files are comma
						// separated; several operators are joined with "&".
						operators += (operators.isEmpty() ? "" : "&") + opName.optString("Zh_tw").replace(",", "");
						operatorsEn += (operatorsEn.isEmpty() ? "" : "&") + opName.optString("En").replace(",", "");
					}
					JSONObject name = route.getJSONObject("RouteName");
					String nameZh = name.optString("Zh_tw").replace(",", "");
					String nameEn = name.optString("En").replace(",", "");
					//destination,departure,name##operator,routeId,english##operatorEn,destinationEn,departureEn,name
					routeLines.append(route.optString("DestinationStopNameZh").replace(",", "") + "," + route.optString("DepartureStopNameZh").replace(",", "") + ","
							+ nameZh + (operators.isEmpty() ? "" : "##" + operators) + "," + cityCode + routeId + ","
							+ nameEn + (operatorsEn.isEmpty() ? "" : "##" + operatorsEn) + "," + route.optString("DestinationStopNameEn").replace(",", "") + ","
							+ route.optString("DepartureStopNameEn").replace(",", "") + "," + nameZh + "\n");
				}
				StringBuilder stopLines = new StringBuilder();
				StringBuilder locationLines = new StringBuilder();
				HashSet doneDirections = new HashSet();
				HashSet locationIds = new HashSet();
				JSONArray stopOfRoutes = new JSONArray(FileUtil.read(stopFile, "UTF-8"));
				for (int i = 0; i < stopOfRoutes.length(); i++) {
					JSONObject stopOfRoute = stopOfRoutes.getJSONObject(i);
					String routeId = stopOfRoute.getString("RouteID");
					if (cutLength != -1) {
						routeId = stopOfRoute.getString("SubRouteID");
						if (routeId.length() > cutLength) routeId = routeId.substring(0, cutLength);
					}
					// Direction may be numeric in the JSON; toString keeps it as text for the key
					// and the lines.
					String direction = stopOfRoute.get("Direction").toString();
					// one stop list per route and direction: the first sub route's
					if (!doneDirections.add(routeId + "_" + direction)) continue;
					JSONArray stops = stopOfRoute.getJSONArray("Stops");
					for (int j = 0; j < stops.length(); j++) {
						JSONObject stop = stops.getJSONObject(j);
						// The stop id column gets "_" + direction, so each direction has its own
						// stop while the stop location is shared.
						String stopId = cityCode + stop.getString("StopID");
						//goBack,sequenceNo,routeId,stopId,stopLocationId
						stopLines.append(direction + "," + stop.get("StopSequence") + "," + cityCode + routeId + "," + stopId + "_" + direction + "," + stopId + "\n");
						// Each stop location is written once, with the name and position of its
						// first occurrence.
						if (!locationIds.add(stopId)) continue;
						JSONObject position = stop.getJSONObject("StopPosition");
						JSONObject stopName = stop.getJSONObject("StopName");
						String stopNameZh = stopName.optString("Zh_tw").replace(",", "");
						//locationId,lon,name,lat,nameEng,nameSrc
						locationLines.append(stopId + "," + formatNumber(position.getDouble("PositionLon")) + "," + stopNameZh + ","
								+ formatNumber(position.getDouble("PositionLat")) + "," + stopName.optString("En").replace(",", "") + "," + stopNameZh + "\n");
					}
				}
				// A parse failure above skips all three writes, so files from an earlier run stay
				// as they were.
				FileUtil.writeFile(targetCityDir + "/route", routeLines.toString());
				FileUtil.writeFile(targetCityDir + "/stop", stopLines.toString());
				FileUtil.writeFile(targetCityDir + "/stoplocation", locationLines.toString());
				// Must follow the writes, because prepareLine reads the three files back.
				prepareLine(cityCode, targetCityDir, true);
			} catch (Exception e) {
				report.append(cityCode + ": " + e + "\n");
			}
		}
		// Written even when parsing failed; the error goes to the report.
		FileUtil.writeFile(targetCityDir + "/routetag", timestamp);
	}

	/*
	 * Finishes a DB folder whose route, stop and stoplocation files are written: routecount.txt holds
	 * "<route lines>-<stoplocation lines>-<stop lines>" as the app checks a downloaded DB, operateweekday is added
	 * when bOperateWeekday (bus cities; not the metro lines), and the routes without stops go to the report.
	 */
	public void prepareLine(String lcode, String outputDir, boolean bOperateWeekday) {
		String[] routes = FileUtil.readLine(outputDir + "/route");
		String[] stopLocations = FileUtil.readLine(outputDir + "/stoplocation");
		String[] stops = FileUtil.readLine(outputDir + "/stop");
		int routeCount = routes == null ? 0 : routes.length;
		int stopLocationCount = stopLocations == null ? 0 : stopLocations.length;
		int stopCount = stops == null ? 0 : stops.length;
		// For example, 120 routes, 3400 locations and 5100 stops give "120-3400-5100".
		FileUtil.writeFile(outputDir + "/routecount.txt", routeCount + "-" + stopLocationCount + "-" + stopCount);
		if (bOperateWeekday) BusDataPreparer5.writeOperateWeekdays(outputDir);
		HashSet stopRouteIds = new HashSet();
		// Field 2 of a stop line and field 3 of a route line are both the city code + route id;
		// this relies on the names holding no commas.
		for (int i = 0; i < stopCount; i++) stopRouteIds.add(stops[i].split(",")[2]);
		for (int i = 0; i < routeCount; i++) {
			String routeId = routes[i].split(",")[3];
			if (!stopRouteIds.contains(routeId)) report.append(lcode + ": no stops for route " + routeId + "\n");
		}
	}

	/*
	 * operatorinfo for LowFloorBus.readOperatorName: one line per bus operator of the bus cities,
	 * "<city code><operator name>|<name>^<English name>^<email>^<phone>^<url>" (TDX Bus/Operator), sorted.
	 */
	public void writeRouteLines(String filePath) {
		new File("tmp").mkdirs();
		ArrayList lines = new ArrayList();
		for (int i = 0; i < CityConfig.busIndexes.length; i++) {
			String cityCode = CityConfig.cityCodes[CityConfig.busIndexes[i]];
			String file = "tmp/Operator" + cityCode + ".json";
			// A city whose download fails is skipped; the other cities are still written.
			if (!download(ApiConfig.getV2BaseUrl() + "/Bus/Operator/" + motcCityPath(cityCode) + "?$top=100000&$format=JSON", file))
				continue;
			try {
				JSONArray operators = new JSONArray(FileUtil.read(file, "UTF-8"));
				for (int j = 0; j < operators.length(); j++) {
					JSONObject operator = operators.getJSONObject(j);
					JSONObject name = operator.getJSONObject("OperatorName");
					String nameZh = name.optString("Zh_tw");
					lines.add(cityCode + nameZh + "|" + nameZh + "^" + name.optString("En") + "^" + operator.optString("OperatorEmail") + "^"
							+ operator.optString("OperatorPhone") + "^" + operator.optString("OperatorUrl"));
				}
			} catch (Exception e) {
				report.append(cityCode + ": " + e + "\n");
			}
		}
		// Sorting after all cities keeps the file order independent of download order.
		Collections.sort(lines, new StringSortComparator(this));
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lines.size(); i++) sb.append(lines.get(i) + "\n");
		FileUtil.writeFile(filePath, sb.toString());
	}
}
