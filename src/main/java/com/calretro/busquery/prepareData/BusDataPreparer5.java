package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.FileUtil;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusDataPreparer5
{
	private static final String USER_AGENT = "Mozilla/5.0";
	private static String dbUser = "example_train2";
	private static String dbPassword = "<DB_PASSWORD>";
	private static String dbPort = "3306";
	private static String dbHost = "127.0.0.1";
	private static String dbName = "example_bus";
	public static final String BYTE_ORDER_MARK = "\ufeff";
	public static boolean debug = false;
	public static boolean enabled = false;
	public static String mrtFareKey = "mrtfare";
	public static boolean active = false;
	public static String companyPrefix = "hkbC";
	public static String currentSourceName = null;
	public static String dataDirectory = "HKBusDataXML";
	static Object cacheLock = new Object();
	public static HashMap routeCompanyMap = new HashMap();
	public static boolean addBusExtras = true;
	public static boolean debugMode = true;
	public static boolean includeEnglishDest = true;
	public HashMap companyNames = new HashMap();
	public HashMap fareMap = new HashMap();
	public HashSet handledRouteIds = new HashSet();
	public HashSet doneKeys = new HashSet();
	public HashSet downloadedRouteIds = new HashSet();
	public HashSet companyIds = new HashSet();
	public String gmbTempDir = "bushongkonggmbtmp";
	public HashMap hkgStopIdMap = new HashMap();
	public HashMap lrtFeederRouteMap = new HashMap();
	public HashSet excludedRouteIds = new HashSet();
	public String baseDir = "";
	public String lastStopText = "";
	public String lastFareText = "";
	public HashMap ctbToKmbNameMap = new HashMap();
	// Pairs of line or company key followed by its display color
	String[] lineColors = { "hkrTWL", "C60C30", "hkrTKL", "522398", "hkrEAL", "00C1FE", "hkrSIL", "8B8000", "hkrISL", "00A1DE",
			"hkrAEL", "006B0A", "hkrTCL", "F9461C", "hkrTML", "62361B", "hkrKTL", "009B3A", "hkrDRL", "FC01DA",
			"hkl505", "C60C30", "hkl761P", "522398", "hkl706", "7243B8", "hkl615P", "00A1DE", "hkl614", "20C1FE",
			"hkl614P", "E27EA6", "hkl507", "009B3A", "hkl705", "00BB5A", "hkl751", "F9461C", "hkl610", "62361B",
			"hkl615", "F9E300", "hkt4001", "C60C30", "hkt4002", "522398", "hkt4003", "F9E300", "hkt4004", "00A1DE",
			"hkt4005", "E27EA6", "hkt4006", "009B3A", "hkt4007", "62361B", "CTB", "FFC90E", "KMB", "EC1C24", "LWB",
			"F27321", "GMB", "26A69A", "NLB", "1D2089", "LRT", "DD4C6D" };

	public static String[] cityflyerRoutes = { 
		"機場快線", "Cityflyer Routes", 
		"A10", "A11", "A12", "A17", "A20", "A21", "A22", "A23", "A25", "A26", "A28", "A29", 
		"NA10", "NA11", "NA12", "NA20", "NA21", "NA29", "A30", "A31", "A32", "A33", "A33X", "A34", "A36", "A37", "A38", "A41", "A41P", "A42", "A43", "A43P", "A46", "A47X" };

	public static String[] overnightAirportRoutes = { 
		"機場通宵巴士", "Overnight Routes - Airport", 
		"N11", "N21", "N21A", "N23", "N26", "N29" };

	public static String[] northLantauExternalRoutes = { 
		"大嶼山北部對外路線", "North Lantau External Routes", 
		"E11", "E11A", "E11B", "E11S", "E21", "E21A", "E21B", "E21C", "E21D", "E21X", "E22", "E22A", "E22C", "E22P", "E22S", "E22X", "E23", "E23A", 
		"E31", "E32", "E32A", "E33", "E33P", "E36", "E36A", "E36P", "E36S", "E37", "E37C", "E41", "E42", "E42C", "E42P", "E43" };

	public static String[] northLantauAirportShuttleRoutes = { 
		"大嶼山北部機場穿梭巴士", "North Lantau Airport Shuttle Bus", 
		"S1", "S52", "S52A", "S52P", "S56", "S64", "S64C", "S64P", "S64X" };

	public static String[] disneylandShuttleRoutes = { 
		"迪士尼樂園穿梭路線", "Disneyland Shuttle Routes", "R8" };

	public static String[] crossHarbourTunnelRoutes = { 
		"紅隧過海巴士路線", "Cross Harbour Tunnel Routes", "RE@KMB@100@199", "RE@CTB@100@199" };

	public static String[] easternHarbourCrossingRoutes = { 
		"東隧過海巴士路線", "Eastern Harbour Crossing Routes", "RE@KMB@600@699" };

	public static String[] westernHarbourCrossingRoutes = { 
		"西隧過海巴士路線", "Western Harbour Crossing Routes", "RE@KMB@900@999" };

	public static String[][] routeGroups = { 
		northLantauAirportShuttleRoutes, 
		northLantauExternalRoutes, 
		overnightAirportRoutes, 
		cityflyerRoutes, 
		disneylandShuttleRoutes, 
		crossHarbourTunnelRoutes, 
		easternHarbourCrossingRoutes, 
		westernHarbourCrossingRoutes };

	// Drops route ids whose stops are all covered by the longest route of the same name and terminals
	public static void removeDuplicateRoutes(String path)
	{
		try {
			ReadBusInfoDB.clear();
			ReadStopInfo.clear();
			ReadBusInfoDB.initialize(path, "Zh_tw");
			ArrayList list = new ArrayList();
			list.addAll(ReadBusInfoDB.allRouteIdList);
			Collections.sort(list, new PlainStringComparator());

			HashMap tempRouteIdListMap = new HashMap();
			RouteInfo routeInfo = null;
			for (String routeId : (ArrayList<String>)list) {
				routeInfo = ReadBusInfoDB.getRouteInfo(routeId);
				String key = routeInfo.name + "@" + routeInfo.departure + "@" + routeInfo.destination;

				ArrayList savedRouteIdList = (ArrayList)tempRouteIdListMap.get(key);
				if (savedRouteIdList != null) {
					savedRouteIdList.add(routeInfo.routeId);
				} else {
					savedRouteIdList = new ArrayList();
					savedRouteIdList.add(routeInfo.routeId);
					tempRouteIdListMap.put(key, savedRouteIdList);
				}
			}

			ArrayList deletedRouteIdList = new ArrayList();
			ArrayList allKeys = new ArrayList();
			allKeys.addAll(tempRouteIdListMap.keySet());
			Collections.sort(allKeys, new PlainStringComparatorB());
			int count = 1;
			for (String key : (ArrayList<String>)allKeys) {
				ArrayList routeIdList = (ArrayList)tempRouteIdListMap.get(key);
				if (routeIdList.size() > 1) {
					System.out.println(count + ":" + routeIdList.size() + ":" + key);
					System.out.println(routeIdList);
					count++;

					HashMap tempMapD0 = new HashMap();
					HashMap tempMapD1 = new HashMap();
					String maxD0 = null;
					String maxD1 = null;
					int maxD0Count = 0;
					int maxD1Count = 0;
					for (int i = 0; i < routeIdList.size(); i++) {
						String routeId = (String)routeIdList.get(i);
						ArrayList stopList = ReadStopInfo.getStopInfoByRouteId(routeId);
						int countd0 = 0;
						int countd1 = 0;
						for (Object obj : stopList) {
							StopInfo stopInfo = (StopInfo)obj;
							if (stopInfo.goBack.equals("0")) {
								countd0++;
							}
							if (stopInfo.goBack.equals("1")) {
								countd1++;
							}
						}
						if (countd0 > maxD0Count) {
							maxD0 = routeId;
							maxD0Count = countd0;
						}
						if (countd1 > maxD1Count) {
							maxD1 = routeId;
							maxD1Count = countd1;
						}

						if (countd0 > 0) {
							tempMapD0.put(routeId, Integer.valueOf(countd0));
						}
						if (countd1 > 0) {
							tempMapD1.put(routeId, Integer.valueOf(countd1));
						}
					}

					if ((maxD0 != null) && (maxD1 != null) && (!maxD0.equals(maxD1)))
					{
						ArrayList pickedD0 = new ArrayList();
						ArrayList pickedD1 = new ArrayList();
						for (String routeId : (Set<String>)tempMapD0.keySet()) {
							int countd = ((Integer)tempMapD0.get(routeId)).intValue();
							if (maxD0Count == countd) {
								pickedD0.add(routeId);
							}
						}
						for (String routeId : (Set<String>)tempMapD1.keySet()) {
							int countd = ((Integer)tempMapD1.get(routeId)).intValue();
							if (maxD1Count == countd) {
								pickedD1.add(routeId);
							}
						}
						if ((pickedD0.size() > 0) && (pickedD1.size() > 0)) {
							for (String routeId : (ArrayList<String>)pickedD0) {
								if (pickedD1.contains(routeId)) {
									maxD0 = routeId;
									maxD1 = maxD0;
									break;
								}
							}
						}
					}

					if ((maxD0 == null) || (maxD1 == null) || (maxD0.equals(maxD1))) {
						ArrayList maxD0Stops = new ArrayList();
						ArrayList maxD1Stops = new ArrayList();
						if (maxD0 != null) {
							for (Object obj : ReadStopInfo.getStopInfoByRouteId(maxD0)) {
								StopInfo stopInfo = (StopInfo)obj;
								if (stopInfo.goBack.equals("0")) {
									maxD0Stops.add(stopKey(stopInfo));
								}
							}
						}
						if (maxD1 != null) {
							for (Object obj : ReadStopInfo.getStopInfoByRouteId(maxD1)) {
								StopInfo stopInfo = (StopInfo)obj;
								if (stopInfo.goBack.equals("1")) {
									maxD1Stops.add(stopKey(stopInfo));
								}
							}
						}
						ArrayList tempDeletedRouteIdList = new ArrayList();
						boolean missing = false;
						for (String routeId : (ArrayList<String>)routeIdList) {
							for (Object obj : ReadStopInfo.getStopInfoByRouteId(routeId)) {
								StopInfo stopInfo = (StopInfo)obj;
								if (stopInfo.goBack.equals("0")) {
									if (!maxD0Stops.contains(stopKey(stopInfo))) {
										System.out.println("Can't find stop " + stopInfo.name() + " in longest path");
										missing = true;
										break;
									}
								} else if ((stopInfo.goBack.equals("1")) && 
										(!maxD1Stops.contains(stopKey(stopInfo)))) {
									System.out.println("Can't find stop " + stopInfo.name() + " in longest path");
									missing = true;
									break;
								}

							}

							if (missing) {
								break;
							}
							if (((maxD0 == null) && (!routeId.equals(maxD1))) || ((maxD1 == null) && (!routeId.equals(maxD0))) || 
									((maxD0 != null) && (!routeId.equals(maxD0)))) {
								tempDeletedRouteIdList.add(routeId);
							}

						}

						if (!missing) {
							System.out.println("Replace All stop by the longest d0 routeId:" + maxD0 + "," + maxD0Count);
							System.out.println("Replace All stop by the longest d1 routeId:" + maxD1 + "," + maxD1Count);
							System.out.println("Deleted RouteId: " + tempDeletedRouteIdList);
							deletedRouteIdList.addAll(tempDeletedRouteIdList);
						}
					}
				}
			}

			System.out.println("TotalRoutes: " + list.size());

			System.out.println("AllDeletedRouteId:" + deletedRouteIdList.size() + " : " + deletedRouteIdList);

			String[] routes = FileUtil.readLine(path + "/route");
			StringBuilder sbRoute = new StringBuilder();
			for (String route : routes) {
				String[] items = route.split(",");
				if (!deletedRouteIdList.contains(items[3])) {
					sbRoute.append(route + "\n");
				}
			}
			FileUtil.writeFile(path + "/route", sbRoute.toString());

			String[] stops = FileUtil.readLine(path + "/stop");
			StringBuilder sbStop = new StringBuilder();
			for (String stop : stops) {
				String[] items = stop.split(",");
				if (!deletedRouteIdList.contains(items[2])) {
					sbStop.append(stop + "\n");
				}

			}

			FileUtil.writeFile(path + "/stop", sbStop.toString());
		} catch (Exception e) {
		}
	}

	public static void writeOperateWeekdays(String path) {
		try {
			if (!debugMode) {
				return;
			}
			String[] routes = FileUtil.readLine(path + "/route");
			HashMap map = new HashMap();
			String strRouteIds = "";
			int count = 0;
			for (int i = 0; i < routes.length; i++) {
				String route = routes[i];
				String[] items = route.split(",");
				String routeId = items[3];
				if (!strRouteIds.isEmpty()) {
					strRouteIds = strRouteIds + ",";
				}
				strRouteIds = strRouteIds + routeId;
				count++;
				if (count == 40) {
					loadWorkWeekday(map, strRouteIds);
					strRouteIds = "";
					count = 0;
				}

			}

			if (!strRouteIds.isEmpty()) {
				loadWorkWeekday(map, strRouteIds);
			}
			ArrayList allRouteIds = new ArrayList();

			allRouteIds.addAll(map.keySet());
			Collections.sort(allRouteIds, new PlainStringComparatorC());
			StringBuilder sb = new StringBuilder();
			for (String routeId : (ArrayList<String>)allRouteIds) {
				String operateData = (String)map.get(routeId);
				if (!sb.toString().isEmpty()) {
					sb.append("\n");
				}
				sb.append(routeId + "," + operateData);
			}

			FileUtil.writeFile(path + "/operateweekday", sb.toString());
		}
		catch (Exception e) {
		}
	}

	public static void printWeekdayRoutes(String path) {
		ReadBusInfoDB.initialize(path, "Zh_tw");
		int count = 0;
		for (String routeId : (HashSet<String>)ReadBusInfoDB.allRouteIdList) {
			RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(routeId);
			if (routeInfo.weekday != null) {
				if ((routeInfo.weekday.equals("0")) || (routeInfo.weekday.equals("06"))) {
					count++;
					System.out.println(count + " " + routeInfo.name + " " + routeInfo.routeId + " " + routeInfo.weekday);
				}
			}
		}
		System.out.println("Totals:" + ReadBusInfoDB.allRouteIdList.size());
	}

	private String downloadWithRetry(String urlSource, int ntry, int timeoutConnect, int timeoutRead)
	{
		String result = null;
		while (ntry > 0) {
			try
			{
				if (debug) {
					System.out.println("[BUS] Downloading ...." + urlSource);
				}

				URL url = new URL(urlSource);
				trustAllCertificates();
				HttpsURLConnection conn = (HttpsURLConnection)url.openConnection();
				conn.setRequestMethod("GET");
				if (timeoutConnect != 0) {
					conn.setConnectTimeout(timeoutConnect);
				}
				if (timeoutRead != 0) {
					conn.setReadTimeout(timeoutRead);
				}
				conn.setRequestProperty("User-Agent", USER_AGENT);

				int responseCode = conn.getResponseCode();

				if (responseCode == 200) {
					InputStream inputStream = conn.getInputStream();

					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					byte[] buffer = new byte[8192];
					int len;
					while ((len = inputStream.read(buffer)) > 0) {
						baos.write(buffer, 0, len);
					}
					byte[] data = baos.toByteArray();
					result = new String(data, "UTF-8");
					baos.close();
					inputStream.close();

					if (debug)
						System.out.println("File downloaded to " + urlSource);
				}
				else if (debug) {
					System.out.println("No file to download. Server replied HTTP code: " + responseCode);
				}

				conn.disconnect();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (result != null) {
				break;
			}

			ntry--;
			System.out.println("Retry :" + ntry);
			if (debug) {
				System.err.println("Retry downloading http, nTry=" + ntry);
			}
		}
		return result;
	}

	public static String buildBusData(String language, String routeId, boolean isRawData)
	{
		StringBuilder sbFreq = new StringBuilder();
		JSONObject jsonObject = null;
		try {
			RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(routeId);

			String jsonStr = HttpRequester.fetchBusFrequency(routeId, isRawData);
			if (isRawData) {
				return jsonStr;
			}
			try {
				jsonObject = new JSONObject(jsonStr);
			}
			catch (Exception ignored)
			{
			}
			if (jsonObject == null) {
				return jsonStr;
			}

			String fixed = jsonObject.get("fixed").toString();
			boolean isFixedSchedule = fixed.equals("1");
			JSONArray jsonServiceTime = jsonObject.getJSONArray("w");
			JSONArray jsonFrequency = jsonObject.getJSONArray("s");
			HashMap weekdayDepartureMap = new HashMap();
			for (int i = 0; i < jsonServiceTime.length(); i++) {
				JSONObject jsonObj = jsonServiceTime.getJSONObject(i);
				String weekday = jsonObj.getString("w");
				String departText = jsonObj.getString("d");
				weekdayDepartureMap.put(weekday, departText);
			}

			if (jsonFrequency.length() > 0) {
				sbFreq.append("<table class=wikitable><tr><th><b>");

				String boldTextZh;
				String boldText;
				if (fixed.equals("1"))
				{
					boldText = "服務時間: 依固定班表發車";
					boldTextZh = "Service Type: Fixed Scheduled Time Table";
				} else {
					boldText = "服務時間: 依間隔時間發車";
					boldTextZh = "Service Type: Departure by Frequency";
				}
				sbFreq.append(pickByLanguage(language, boldText, boldTextZh));

				sbFreq.append("</b></th></tr></table>");
			}

			sbFreq.append("<table class=wikitable style=text-align:center; width:320px; font-size:13px;><tbody>");
			String departure = "";
			String weekday = "";
			for (int i = 0; i < jsonFrequency.length(); i++) {
				JSONObject item = jsonFrequency.getJSONObject(i);
				String goBack = item.getString("d");
				String dwTime = item.getString("s");
				String deTime = item.getString("e");
				String timeSpan = item.getString("t");
				if (!timeSpan.isEmpty()) {
					timeSpan = Integer.parseInt(timeSpan) / 60 + "";
				}

				String weekdayText = (String)weekdayDepartureMap.get(item.getString("w"));
				if (weekdayText != null)
				{
					if ((departure.isEmpty()) || (!goBack.equals(departure))) {
						sbFreq.append("<tr><th colspan=2 style=font-size:16px; class=depart>");
						String prefixText = "由 ";
						String prefixTextZh = "Depart from ";
						sbFreq.append(pickByLanguage(language, prefixText, prefixTextZh));
						String departText = goBack.equals("0") ? routeInfo.departure : routeInfo.destination;
						sbFreq.append(departText);
						String suffixText = " 開出";
						String suffixTextZh = "";
						sbFreq.append(pickByLanguage(language, suffixText, suffixTextZh) + "</th></tr>");
					}
					if ((weekday.isEmpty()) || (!weekdayText.equals(weekday))) {
						String weekdayHeader = buildWeekdayHeader(language, weekdayText);
						sbFreq.append(weekdayHeader);
						String departureText;
						String frequencyText;
						if (isFixedSchedule) {
							departureText = "發車時間";
							String departureTextZh = "Departure";
							sbFreq.append("<tr><th colspan=2 style=width:15%;>" + pickByLanguage(language, departureText, departureTextZh) + "</th>");
						} else {
							departureText = "發車時間";
							String departureTextZh = "Departure";
							frequencyText = "間隔";
							String frequencyTextZh = "Frequency";
							sbFreq.append("<tr><th style=width:15%;>" + pickByLanguage(language, departureText, departureTextZh) + "</th>" + "<th style=width:30%;>" + pickByLanguage(language, frequencyText, frequencyTextZh) + "</th></tr>");
						}
					}
						sbFreq.append(isFixedSchedule ? 
							"<tr><td>" + dwTime + "</td><td></td></tr>" : 
							"<tr><td>" + dwTime + "-" + deTime + "</td><td>" + timeSpan + pickByLanguage(language, "分鐘", "min") + "</td></tr>");

					departure = goBack;
					weekday = weekdayText;
				}

			}
		}
		catch (Exception e) {
			return sbFreq.toString();
		}

		try {
			JSONArray jsonErrors = jsonObject.getJSONArray("e");
			for (int i = 0; i < jsonErrors.length(); i++) {
				String error = jsonErrors.getString(i);
				if (!error.isEmpty()) {
					error = error.replace("@", "\"");
					sbFreq.append("<tr><th colspan=2><b>" + error + "</b></th></tr>");
				}
			}
		}
		catch (Exception e) {
		}

		sbFreq.append("</tbody></table>");
		return sbFreq.toString();
	}

	private HashMap fetchStopIdsConcurrently(ArrayList<String> list) {
		ExecutorService executor = Executors.newFixedThreadPool(5);
		ArrayList<Future<String>> futures = new ArrayList();
		for (int i = 0; i < list.size(); i++) {
			String stopName = list.get(i);
			Future<String> future = executor.submit(new StopLocationTask(this, stopName));
			futures.add(future);
		}

		HashMap<String, String> map = new HashMap();
		try {
			for (int i = 0; i < futures.size(); i++) {
				String stopName = (String)list.get(i);
				String stopLocationId = (String)((Future)futures.get(i)).get();
				System.out.println("Got stopId : " + (i + 1) + "/" + futures.size());
				map.put(stopName, stopLocationId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		executor.shutdown();
		return map;
	}

	public static String stopKey(StopInfo stopInfo) {
		return stopInfo.stopLocationId + "_" + stopInfo.goBack;
	}

	public static void loadDefaultCompanyMap() {
		String temp = "nwfb,ctb;NWFB,CTB;\u65B0\u5DF4,\u57CE\u5DF4";
		loadCompanyMap(temp);
	}

	public static void loadCompanyMap(String defString) {
		routeCompanyMap.clear();
		String[] items = defString.split(";");
		for (int i = 0; i < items.length; i++) {
			String[] tokens = items[i].split(",");
			routeCompanyMap.put(tokens[0], tokens[1]);
		}
	}

	public static void main(String[] args) {
		BusDataPreparer5 obj = new BusDataPreparer5();
		String buildInDir = "citydb2/bushongkongmtr";
		obj.buildMtrFareSql(buildInDir);
	}
}
