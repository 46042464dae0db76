package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.dbinfo.StopLocation;
import com.calretro.busquery.util.ArchiveHelper;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquery.util.FtpConfigReader;
import com.calretro.busquery.util.Util;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.XML;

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
	/**
	 * Set by generateAll after the first download. It is static, so it lasts for the whole
	 * process.
	 */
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
	public HashSet<String> doneKeys = new HashSet<>();
	public HashSet downloadedRouteIds = new HashSet();
	public HashSet companyIds = new HashSet();
	public String gmbTempDir = "bushongkonggmbtmp";
	public HashMap hkgStopIdMap = new HashMap();
	public HashMap lrtFeederRouteMap = new HashMap();
	public HashSet excludedRouteIds = new HashSet();
	public String baseDir = "";
	public String lastStopText = "";
	public String lastFareText = "";
	public HashMap<String, String> ctbToKmbNameMap= new HashMap<>();
	// Pairs of line or company key followed by its display color
	String[] routeColors = { "hkrTWL", "C60C30", "hkrTKL", "522398", "hkrEAL", "00C1FE", "hkrSIL", "8B8000", "hkrISL", "00A1DE",
			"hkrAEL", "006B0A", "hkrTCL", "F9461C", "hkrTML", "62361B", "hkrKTL", "009B3A", "hkrDRL", "FC01DA",
			"hkl505", "C60C30", "hkl761P", "522398", "hkl706", "7243B8", "hkl615P", "00A1DE", "hkl614", "20C1FE",
			"hkl614P", "E27EA6", "hkl507", "009B3A", "hkl705", "00BB5A", "hkl751", "F9461C", "hkl610", "62361B",
			"hkl615", "F9E300", "hkt4001", "C60C30", "hkt4002", "522398", "hkt4003", "F9E300", "hkt4004", "00A1DE",
			"hkt4005", "E27EA6", "hkt4006", "009B3A", "hkt4007", "62361B", "CTB", "FFC90E", "KMB", "EC1C24", "LWB",
			"F27321", "GMB", "26A69A", "NLB", "1D2089", "LRT", "DD4C6D" };

	/**
	 * Each group array holds the Chinese and English titles first, then route names.
	 * "RE@company@from@to" entries are inclusive numeric ranges read by findRangeMapping.
	 */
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

	/**
	 * Order matters: buildStopIndex lets a later group overwrite an earlier one for the same
	 * route.
	 */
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
			// ReadBusInfoDB and ReadStopInfo keep their data in static members. Clearing them
			// first keeps routes from a previously loaded path out of the grouping.
			ReadBusInfoDB.clear();
			ReadStopInfo.clear();
			ReadBusInfoDB.initialize(path, "Zh_tw");
			ArrayList list = new ArrayList();
			list.addAll(ReadBusInfoDB.allRouteIdList);
			// Sorting fixes the order of ids inside each group. The longest-route search below
			// uses strict >, so on equal counts the earliest id in this order is chosen.
			Collections.sort(list, new PlainStringComparator());

			HashMap tempRouteIdListMap = new HashMap();
			RouteInfo routeInfo = null;
			for (String routeId : (ArrayList<String>)list) {
				routeInfo = ReadBusInfoDB.getRouteInfo(routeId);
				// Routes sharing name, departure and destination form one group. Only groups with
				// two or more ids are examined.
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
					// For each route, count outbound ("0") and return ("1") stops and remember the
					// route with the most stops in each direction. Routes with no stops in a
					// direction are left out of that direction's map.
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

					// When the longest outbound and longest return come from different routes,
					// look for one route that reaches both maxima and use it for both. Example: A
					// has 12/9 stops and B has 12/10. maxD0 is A and maxD1 is B, but B ties the
					// outbound maximum, so both become B.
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

					// A group is reduced only when one route holds both longest directions, or
					// when one direction has no stops at all. Otherwise the group is left as it
					// is.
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
						// Every stop of every route in the group must appear, by location and
						// direction, in the kept route. One missing stop abandons the whole group,
						// and none of its ids are deleted.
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
							// Queues every id except the kept one. The kept one is maxD0, or maxD1
							// when no route in the group has outbound stops.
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

			// Route rows carry the route id in field 3 and stop rows in field 2. Both files are
			// rewritten in place, even when nothing was deleted.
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

	/**
	 * Writes path/operateweekday as sorted "routeId,weekdayData" lines. Runs only when debugMode
	 * is true, and any failure ends it without writing.
	 */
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
				// Sends 40 comma-joined ids per request, with the remainder at the end: 95 routes
				// give requests of 40, 40 and 15.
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
				// Counts only routes whose weekday field is exactly "0" or "06"; the printed total
				// covers all routes.
				if ((routeInfo.weekday.equals("0")) || (routeInfo.weekday.equals("06"))) {
					count++;
					System.out.println(count + " " + routeInfo.name + " " + routeInfo.routeId + " " + routeInfo.weekday);
				}
			}
		}
		System.out.println("Totals:" + ReadBusInfoDB.allRouteIdList.size());
	}

	/**
	 * Returns the body decoded as UTF-8 after the first HTTP 200, or null once all ntry attempts
	 * fail. An ntry of zero or less makes no request. Timeouts are in milliseconds, and 0 keeps
	 * the default. There is no pause between attempts. The URL must be https: an http URL yields a
	 * plain HttpURLConnection, the cast throws, and every attempt fails.
	 */
	String downloadWithRetry(String urlSource, int ntry, int timeoutConnect, int timeoutRead)
	{
		String result = null;
		while (ntry > 0) {
			try
			{
				if (debug) {
					System.out.println("[BUS] Downloading ...." + urlSource);
				}

				URL url = new URL(urlSource);
				// Replaces the process-wide default TLS socket factory on every attempt.
				installSslContext();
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

			// An empty 200 body gives "", which is not null and ends the retries.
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

	/**
	 * Renders the frequency JSON of one route as HTML tables. ReadBusInfoDB must already hold
	 * routeId, because its departure and destination label the direction rows. Raw mode, or a
	 * reply that is not a JSON object, returns the fetched text unchanged.
	 */
	public static String buildBusData(String language, String routeId, boolean isRawData)
	{
		StringBuilder sbFreq = new StringBuilder();
		JSONObject jsonObject = null;
		try {
			RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(routeId);

			String jsonStr = BusDataClient.fetchBusFrequency(routeId, isRawData);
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

			// Expected fields: "fixed" ("1" for a timetable); "w", mapping weekday keys to the
			// flag text for buildWeekdayHeader; "s", rows with direction d, start s, end e,
			// interval t in seconds and weekday key w; and optional "e" messages.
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
				// pickByLanguage returns its second argument for non-English locales and its third
				// for locales containing "en".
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
					// Seconds become whole minutes by integer division: "630" gives "10".
					timeSpan = Integer.parseInt(timeSpan) / 60 + "";
				}

				String weekdayText = (String)weekdayDepartureMap.get(item.getString("w"));
				// Rows whose weekday key is missing from "w" are skipped and leave the header
				// state unchanged.
				if (weekdayText != null)
				{
					// A header is emitted whenever direction or weekday text changes from the
					// previous kept row. Rows must therefore arrive grouped to get one header per
					// group. A direction change alone does not repeat the weekday header.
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
			// Any failure returns the HTML built so far, without the closing tags.
			return sbFreq.toString();
		}

		try {
			// A reply without "e" skips only the messages; the table is still closed. "@" in a
			// message is shown as a double quote.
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

	/**
	 * Runs one StopLocationTask per name on five threads and maps each name to its result, which
	 * downloadGmbData reads as "lat@lon". Results are collected in submission order, so the first
	 * task that throws stops collection, and later names are missing from the map.
	 */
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

	/**
	 * Location id plus direction: "hkb001" and "1" give "hkb001_1". The same location on the
	 * outbound and return legs gets different keys.
	 */
	public static String stopKey(StopInfo stopInfo) {
		return stopInfo.stopLocationId + "_" + stopInfo.goBack;
	}

	public static void loadDefaultCompanyMap() {
		String temp = "nwfb,ctb;NWFB,CTB;\u65B0\u5DF4,\u57CE\u5DF4";
		loadCompanyMap(temp);
	}

	/**
	 * defString is a ";"-separated list of "from,to" pairs. The map is cleared first, a repeated
	 * key keeps the later pair, and an item without a comma throws.
	 */
	public static void loadCompanyMap(String defString) {
		routeCompanyMap.clear();
		String[] items = defString.split(";");
		for (int i = 0; i < items.length; i++) {
			String[] tokens = items[i].split(",");
			routeCompanyMap.put(tokens[0], tokens[1]);
		}
	}

	/**
	 * Builds the MTR fare SQL from a fixed directory; buildMtrFareSql ends by waiting for a y/n
	 * answer on standard input.
	 */
	public static void main(String[] args) {
		BusDataPreparer5 obj = new BusDataPreparer5();
		String buildInDir = "citydb2/bushongkongmtr";
		obj.buildMtrFareSql(buildInDir);
	}

  public static String translate(String c) {
    if (routeCompanyMap == null) return c;
    String out = (String)routeCompanyMap.get(c);
    if (out != null) {
      return out;
    }
    return c;
  }

  /**
   * The url argument is the comma-joined id list built by writeOperateWeekdays. Entries with an
   * empty "r" or "w" are skipped, and a repeated route keeps the last value.
   */
  public static void loadWorkWeekday(HashMap map, String url) {
    System.out.println("GetWorkWeekday: " + url);
    JSONArray jArr = BusDataClient.fetchWorkweekFrequency(url);
    for (int i = 0; i < jArr.length(); i++) {
      JSONObject jObj = jArr.getJSONObject(i);
      String route = jObj.getString("r");
      String week = jObj.getString("w");
      if ((route.isEmpty()) || (week.isEmpty())) {
        continue;
      }
      map.put(route, week);
    }
  }

  /**
   * Case-insensitive substring test, so any locale containing "en" (e.g. "en_US") picks e. A null
   * locale throws.
   */
  public static String pickByLanguage(String locale, String c, String e) {
    if (locale.toLowerCase().contains("en"))
      return e;
    return c;
  }

  public static void checkGmbStopLocations() {
    new HongKongDownloader();
    BusDataPreparer5 b = new BusDataPreparer5();
    b.fillRouteStops("tmp/RSTOP_GMB.xml", new HashMap(), new JSONObject());
    ReadBusInfoDB.initialize("citydb/bushongkonggmb", "Zh_tw");
    Iterator stopIterator = ReadBusInfoDB.stopLocationList.iterator(); 
    while (stopIterator.hasNext()) { StopLocation stoploc = (StopLocation)stopIterator.next();
      if (!b.fareMap.containsKey(stoploc.locationId.substring(3)))
      {
        System.out.println("GBM StopCode not found in stops.txt: " + 
          stoploc.locationId.substring(3) + " " + stoploc.name);
        continue;
      }
      
      String rlatlon = (String)b.fareMap.get(stoploc.locationId.substring(3));

      double lat = Double.parseDouble(rlatlon.split(",")[0]);
      double lon = Double.parseDouble(rlatlon.split(",")[1]);

      // Same 0.00003 degree test as checkStopFileLocations.
      if ((Math.abs(lat - stoploc.lat) >= 0.000030000000000000001D) || 
        (Math.abs(lon - stoploc.lon) >= 0.000030000000000000001D)) {
        System.out.println("Loc too far: " + stoploc.locationId + " " + stoploc.lat + 
          "," + stoploc.lon + " --> " + rlatlon);
      }
    }
  }

  public static void checkStopFileLocations()
  {
    HongKongDownloader r = new HongKongDownloader();
    r.downloadTo("tmp", r.stopsUrl);
    BusDataPreparer5 b = new BusDataPreparer5();
    b.loadFares("tmp/stops.txt");

    ReadBusInfoDB.initialize("citydb/bushongkonggmb", "Zh_tw");
    Iterator stopIterator = ReadBusInfoDB.stopLocationList.iterator(); 
    while (stopIterator.hasNext()) { StopLocation stoploc = (StopLocation)stopIterator.next();
      if (!b.fareMap.containsKey(stoploc.locationId.substring(3)))
      {
        System.out.println("GBM StopCode not found in stops.txt: " + 
          stoploc.locationId.substring(3) + " " + stoploc.name);
        continue;
      }
      
      String rlatlon = (String)b.fareMap.get(stoploc.locationId.substring(3));

      double lat = Double.parseDouble(rlatlon.split(",")[0]);
      double lon = Double.parseDouble(rlatlon.split(",")[1]);

      // Ids drop their three-character prefix to match stops.txt, whose fareMap value is read as
      // "lat,lon". A stop is reported when either coordinate differs by 0.00003 degrees or more.
      if ((Math.abs(lat - stoploc.lat) >= 0.000030000000000000001D) || 
        (Math.abs(lon - stoploc.lon) >= 0.000030000000000000001D)) {
        System.out.println("Loc too far: " + stoploc.locationId + " " + stoploc.lat + 
          "," + stoploc.lon + " --> " + rlatlon);
      }
    }
  }

  /**
   * Reads hkmtr/stoplocation.json, downloading and caching it only when the file is absent. The
   * map holds "Station Code" → "lat,lon" and "Station ID" → station code, so the printed total
   * counts both. A failed download or parse leaves the map empty or partial.
   */
  public static HashMap loadMrtStationCoords()
  {
    HashMap r = new HashMap();
    try {
      String s = FileUtil.read("hkmtr/stoplocation.json", "UTF-8");
      if (s == null) {
        String url = ApiEndpoints.schemePrefix(1) + "geodata.example/wms?Request=GetGeoJSON&Layers=mapuser/%E9%A6%99%E6%B8%AF%E5%9C%B0%E9%90%B5%E7%AB%99&sql=SELECT+%2A+FROM+this+ORDER+BY+_id_+ASC";
        s = new BusDataPreparer5().downloadWithRetry(url, 5, 1000, 4000);
        if (s != null) FileUtil.writeFile("hkmtr/stoplocation.json", s);
      }
      JSONObject json = new JSONObject(s);
      JSONArray features = json.getJSONArray("features");
      for (int i = 0; i < features.length(); i++) {
        JSONObject f = features.getJSONObject(i);
        String id = f.getJSONObject("properties").getString("Station Code");
        String aliasId = f.getJSONObject("properties").getString("Station ID");
        JSONArray coordinates = f.getJSONObject("geometry").getJSONArray("coordinates");
        // GeoJSON stores coordinates as [longitude, latitude].
        double lat = coordinates.getDouble(1);
        double lon = coordinates.getDouble(0);
        r.put(id, lat + "," + lon);
        r.put(aliasId, id);
        System.out.println(id + "," + lat + "," + lon);
      }
    }
    catch (Exception e) {}
    System.out.println("total MRT station:" + r.size());
    return r;
  }

  /**
   * weeks is a string of '0'/'1' flags, index 0 Monday through index 6 Sunday. "1111100" gives
   * "Weekday: Mon/Tue/Wed/Thr/Fri" in English, and the Chinese day names without a separator
   * otherwise. A '1' past index 6 throws.
   */
  public static String buildWeekdayHeader(String locale, String weeks)
  {
    String[] weeksName = { 
      "一", "二", 
      "三", "四", 
      "五", "六", 
      "日" };
    String[] weeksEn = { 
      "Mon", "Tue", 
      "Wed", "Thr", 
      "Fri", "Sat", 
      "Sun" };

    StringBuilder rx = new StringBuilder("<tr><th colspan=2 style=background:#90EE90;>");
    rx.append(pickByLanguage(locale, "每星期", "Weekday: "));
    int m = 0;
    for (int i = 0; i < weeks.length(); i++) {
      char ch = weeks.substring(i, i + 1).charAt(0);
      if (ch != '1') {
        continue;
      }
      if ((m > 0) && (locale.toLowerCase().contains("en"))) rx.append("/");
      rx.append(pickByLanguage(locale, weeksName[i], weeksEn[i]));
      m++;
    }
    rx.append("</th></tr>");
    return rx.toString();
  }

  /**
   * Compares the "k2c"+id entries of londonLaptIdStopId with the two-column rows of hkidmap.csv
   * and prints the differences. Errors end it silently.
   */
  public static void checkKmbIdMapping()
  {
    try
    {
      HashMap ctbMap = new HashMap();
      String[] lines = FileUtil.readLine("hkidmap.csv");
      for (String line : lines) {
        String[] row = line.split(",");
        if (row.length != 2) continue;
        ctbMap.put(row[0], row[1]);
      }
      ReadBusInfoDB.initialize("citydb/bushongkongbus", "Zh_tw");
      ArrayList source = new ArrayList();
      source.addAll(ReadBusInfoDB.londonLaptIdStopId.keySet());
      HashSet klmSet = new HashSet();
      HashSet newKlmSet = new HashSet();
      for (String k2cKey : (ArrayList<String>) source)
      {
        if (!k2cKey.startsWith("k2c"))
        {
          continue;
        }
        String kmbId = k2cKey.substring(3);
        String ctbId = (String)ReadBusInfoDB.londonLaptIdStopId.get(k2cKey);
        if ((ctbMap.get(kmbId) != null) && (!ctbId.equals(ctbMap.get(kmbId)))) {
          System.out.println("Not equal :" + kmbId + " <--> " + ctbId + " " + 
            (String)ctbMap.get(kmbId));
        }
        
        klmSet.add(kmbId);
        newKlmSet.add(ctbId);
      }
      System.out.println("Klm:" + klmSet.size());
      System.out.println("Ctb:" + newKlmSet.size());
      // A shallow copy taken before clear and the second initialize, so later changes to the
      // shared map do not reach k2cMap.
      HashMap k2cMap = (HashMap)ReadBusInfoDB.londonLaptIdStopId.clone();

      ReadBusInfoDB.clear();
      ReadStopInfo.clear();
      ReadBusInfoDB.initialize("citydb/bushongkongkmb", "Zh_tw");

      int okcount = 0;
      int i = 0;

      Iterator routeIterator = ReadBusInfoDB.allRouteIdList
        .iterator(); while (routeIterator.hasNext()) { String kmbRouteId = (String)routeIterator.next();
        
        if (ctbMap.keySet().contains(kmbRouteId)) {
          continue;
        }
        System.out.println(i + ":Not exist idmap in hongkong_idmapping: " + kmbRouteId);
        i++;
        if (k2cMap.containsKey("k2c" + kmbRouteId)) {
          System.out.println(okcount + ":But exist in k2cmap: " + 
            (String)k2cMap.get("k2c" + kmbRouteId));
          okcount++;
        }

      }

    }
    catch (Exception e)
    {
    }
  }

  /**
   * Replaces the default SSL socket factory for every later HttpsURLConnection in the process. A
   * failure is only printed, and the previous factory stays.
   */
  static void installSslContext()
  {
    try
    {
      SSLContext sc = SSLContext.getInstance("TLS");
      // null trust managers: the platform's default certificate validation is used
      sc.init(null, null, new SecureRandom());
      HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Returns null on any failure. Auto-commit is off, so callers must commit their own work.
   */
  private static Connection connectMysql() {
    Connection conn = null;
    try {
      Class.forName("com.mysql.jdbc.Driver").newInstance();
      String url = "jdbc:mysql://" + dbHost + ":" + dbPort + "/" + dbName + "?autoReconnect=true&useUnicode=true&characterEncoding=UTF-8";
      conn = DriverManager.getConnection(url, dbUser, dbPassword);
      conn.setAutoCommit(false);
    } catch (Exception e) {
      e.printStackTrace();
    }

    return conn;
  }

  /**
   * Points ApiEndpoints at every configured domain. It then FTP-uploads filePath only to hosts
   * whose domain contains the substring tested below, with up to four attempts each. Returns one
   * error line per host that never succeeded, or "".
   */
  public static String uploadToServers(String filePath)
  {
    JSONArray dbArray = FtpConfigReader.loadServerList();
    System.out.println(dbArray);
    String[] hosts = new String[dbArray.length()];
    for (int i = 0; i < dbArray.length(); i++) {
      JSONObject dbObj = dbArray.getJSONObject(i);
      String host = dbObj.getString("domain") + "/";
      hosts[i] = host;
    }
    ApiEndpoints.setHosts(hosts);

    String errorStack = "";
    for (int i = 0; i < dbArray.length(); i++) {
      // setIndex runs for every entry, so the last index stays selected after the loop.
      ApiEndpoints.setIndex(i);
      if (hosts[i].contains("calretro3")) {
        JSONObject dbObj = dbArray.getJSONObject(i);
        String server = dbObj.getString("ftpserver");
        String u = dbObj.getString("user");
        String p = dbObj.getString("password");

        String ftpInfo = server + "," + u + "," + p;

        System.out.println("Upload " + filePath + " to server " + server);

        boolean found = false;
        for (int j = 4; (j > 0) && (!found); j--) {
          String str = FtpConfigReader.upload(ftpInfo, filePath, 
            "/public_html/DownloadBusData");
          // FtpConfigReader.upload reports success as "1".
          if (str.equals("1")) {
            found = true;
            System.out.println("Upload " + filePath + 
              " to /public_html/DownloadBusData Successful.");
          } else {
            System.err.println("Upload " + filePath + " to server " + i + 
              " failed");

            System.out.println("Retry: " + (j - 1));
          }
        }
        if (!found) {
          String line = "Still can not ftp " + filePath + " to server " + i;
          System.err.println(line);
          errorStack = errorStack + line + "\n";
        }
      }
    }
    // The import hints are printed whether or not the uploads succeeded.
    File file = new File(filePath);
    System.out.println("You can use the following cmd to import MRT fare data to db (Ex server: server3.example )");
    System.out.println("cd ~/public_html/DownloadBusData");
    System.out.println("mysql -u'db_user' -pDB_PASSWORD bus_db < " + file.getName());
    System.out.println("perl restoredb.pl hkfare3 hkfare");

    return errorStack;
  }

  /**
   * Builds light rail stop, stoplocation and route files from hkblrt/stop.csv,
   * hkblrt/stoplocation.csv and the schedule pages. Nothing is caught here: a failed page download
   * makes indexOf throw, and no file is written.
   */
  public void prepareLrtData(String outputDir)
  {
    HashSet stopLocSet = loadStopLocations();
    String[] stopLocW = FileUtil.readLine("hkblrt/stop.csv");

    StringBuilder routeSb = new StringBuilder();
    StringBuilder stopSb = new StringBuilder();
    StringBuilder stoplocationSb = new StringBuilder();

    HashSet listCountEnglishStopId = new HashSet();
    HashMap listRouteNameStopId = new HashMap();
    HashMap listEnglishStopId = new HashMap();
    // Each stop.csv line is space-separated: the first token is the stop number, the last is the
    // Chinese name, and the tokens between form the English name. "12 Foo Bar X" gives id "hkl12"
    // and English "Foo Bar".
    for (int i = 0; i < stopLocW.length; i++) {
      String k = stopLocW[i];
      String[] _arr = k.split(" ");
      String eng = "";
      for (int m = 1; m < _arr.length - 1; m++) {
        if (!eng.isEmpty()) eng = eng + " ";
        eng = eng + _arr[m];
      }
      eng = eng.replace(",", " ");

      // A name whose byte length, in the platform default charset, differs from its char length is
      // treated as non-English, and the line is skipped.
      if (eng.length() != eng.getBytes().length) {
        System.out.println("Line#" + (i + 1) + ":Not english name:" + eng);
      } else {
        String chi = _arr[(_arr.length - 1)].replace(",", "");
        chi = decodeHtmlEntities(chi);
        String stopId = "hkl" + _arr[0];
        listEnglishStopId.put(stopId, chi + "@" + eng);

        // Maps Chinese name → stop id; a repeated name keeps the last id.
        listRouteNameStopId.put(chi, stopId);
      }
    }
    HashMap weekMap = new HashMap();
    loadRouteSchedules(weekMap);

    String url = ApiEndpoints.schemePrefix(1) + "www.mtr.com.hk/ch/customer/services/schedule_index.html";

    String html = downloadWithRetry(url, 5, 1000, 4000);

    // routeColors holds route id / colour pairs
    HashMap colorMap = new HashMap();
    for (int m = 0; m < routeColors.length; m += 2) {
      colorMap.put(routeColors[m], routeColors[(m + 1)]);
    }
    int startIndex = 0;
    HashSet circularRouteIdSet = new HashSet();
    while (true)
    {
      // Each scheduleBox div, up to its first "</div>", lists routes in its anchors and their
      // stops in its table rows.
      int tt = html.indexOf("<div class=\"scheduleBox\">", startIndex);
      if (tt < 0) {
        break;
      }
      int ee = html.indexOf("</div>", tt + 1);
      String section = html.substring(tt, ee);

      Pattern pattern = Pattern.compile("<a class=\"list_btn\" title=\"(.*?)\".*?\">(.*?)</a>");
      Matcher matcher = pattern.matcher(section);
      String stopTrimedS1Id = "";
      while (matcher.find())
      {
        String id = matcher.group(1).trim();
        String mmm = (String)weekMap.get(id);
        // This is reassigned for every anchor, so all stop rows of this section are attached to
        // the route id of the last anchor matched.
        stopTrimedS1Id = "hkl" + id;
        String txt = matcher.group(2).trim();
        txt = txt.replace("&#x7DAB;", "線");
        String src;
        String dest;
        String name;
        // For circular routes, the same text serves as both ends. The display id gets the marker,
        // plus a direction suffix for 705/706, and no return leg is added later. The route id
        // keeps the bare number.
        if (txt.contains("循環線")) {
          String txtNoCircular = txt.replace("循環線", "");
          circularRouteIdSet.add(stopTrimedS1Id);
          src = txtNoCircular.replace(id, "").trim();
          dest = txtNoCircular.replace(id, "").trim();
          String rid = id + "循環線";
          if (rid.startsWith("705")) {
            rid = rid + "(逆行)";
          } else if (rid.startsWith("706")) {
            rid = rid + "(順行)";
          }

          name = id + " Circular Route";
          id = rid;
        }
        else {
          String[] parts = txt.split("-");
          if (parts.length != 2) {
            System.err.println("Invalid route src/dest: " + txt);
            continue;
          }
          if (id.equals("761P")) {
            dest = parts[0];
            src = parts[1].trim();
          } else {
            src = parts[0].trim();
            dest = parts[1].trim();
          }
          src = src.replace(id, "").trim();
          dest = dest.replace(id, "").trim();
          name = id;
        }
        String engSrc;
        String engDest;
        // English ends come from the English schedule page, keyed by the same bare number. Without
        // an entry the Chinese ends are reused.
        if (mmm != null) {
          engSrc = mmm.split("@")[0].trim().replace(",", " ");
          engDest = mmm.split("@")[1].trim().replace(",", " ");
        } else {
          engDest = dest;
          engSrc = src;
        }
        System.out.println(stopTrimedS1Id + " " + src + " " + dest);

        String c = "";
        if (colorMap.get(stopTrimedS1Id) != null) {
          c = (String)colorMap.get(stopTrimedS1Id);
          c = "#" + c;
        }
        // Route line fields: dest, src, id##輕鐵 plus colour, route id, name##LRT2 plus colour,
        // English dest, English src, id. The colour is "#RRGGBB" when routeColors has the route
        // id, else empty.
        routeSb.append(
          dest + "," + src + "," + id + "##輕鐵" + c + "," + stopTrimedS1Id + ',' + name + 
          "##LRT2" + c + "," + engDest + "," + engSrc + "," + id + '\n');
      }

      // Line breaks and HTML comments are removed so each <tr> matches on one line; the first cell
      // is the stop name.
      String section2 = section.replace("\r\n", "").replace("\n", "");
      section2 = section2.replaceAll("<!--.*?-->", "");
      matcher = Pattern.compile("<tr><td>(.*?)</td>.*?</tr>").matcher(section2);
      int stopSeq = 1;
      ArrayList stopLocationArr = new ArrayList();
      while (matcher.find())
      {
        String stopName = matcher.group(1);
        stopName = stopName.replace(" ", "").replace("天恆", "天恒");
        if (stopName.contains("田景(")) stopName = "田景";

        System.out.println(stopName);

        // A name not found in stop.csv is reported and skipped without using up a sequence number.
        String stopId = (String)listRouteNameStopId.get(stopName);
        if (stopId == null) {
          System.err.println("Can't find stopId: " + stopName);
        }
        else {
          stopName = ((String)listEnglishStopId.get(stopId)).split("@")[0];
          String stopEnglishNameRest = ((String)listEnglishStopId.get(stopId)).split("@")[1];
          String line = "0," + stopSeq + "," + stopTrimedS1Id + "," + stopId + 
            "_0," + stopId;
          stopSb.append(line + "\n");
          String dis;
          // Each location is written once across all routes. Its coordinates come from the first
          // hkblrt/stoplocation.csv line whose first field equals the Chinese name; otherwise they
          // are "0".
          if (!listCountEnglishStopId.contains(stopId))
          {
            String kkk = null;
            for (Iterator locIterator = stopLocSet.iterator(); locIterator.hasNext(); ) { String k = (String)locIterator.next();

              String[] fields = k.split(",");
              if (fields[0].equals(stopName)) {
                kkk = fields[1] + "," + fields[2];
                break;
              }

            }

            String lat = "0";
            String lon = "0";
            if (kkk != null) {
              lat = kkk.split(",")[0];
              lon = kkk.split(",")[1];
            }
            else {
              System.err.println("Cant find stoplocation: " + 
                stopName);
            }

            // stoplocation fields are id, lon, name, lat, English name, name; longitude comes
            // before latitude.
            dis = stopId + "," + lon + "," + stopName + "," + lat + 
              "," + stopEnglishNameRest + "," + 
              stopName;
            stoplocationSb.append(dis + "\n");
            listCountEnglishStopId.add(stopId);
          }
          stopLocationArr.add(stopId);

          stopSeq++;
        }
      }
      // Non-circular routes get a return leg: the outbound stops reversed, with the sequence
      // continued. A, B, C numbered 1, 2, 3 return as C, B, A numbered 4, 5, 6.
      if (!circularRouteIdSet.contains(stopTrimedS1Id)) {
        for (int i2 = stopLocationArr.size() - 1; i2 >= 0; i2--) {
          String stopId = (String)stopLocationArr.get(i2);
          String line = "1," + stopSeq + "," + stopTrimedS1Id + "," + stopId + 
            "_1," + stopId;
          stopSb.append(line + "\n");
          stopSeq++;
        }
      }
      startIndex = ee + 1;
    }

    stoplocationSb.append("hklxxx,0.0,xxx,0.0,xxx,xxx\n");

    File dirFile = new File(outputDir);
    if (!dirFile.exists()) dirFile.mkdirs();

    FileUtil.writeFile(outputDir + "/stop", stopSb.toString());
    FileUtil.writeFile(outputDir + "/stoplocation", stoplocationSb.toString());
    FileUtil.writeFile(outputDir + "/route", routeSb.toString());
    System.err.println("You can download LRT Fare by calling to getLRTFare(\"" + outputDir + "\")");
  }

  public double calcSimilarity(String s1, String s2)
  {
    HashMap map1 = Util.stringCount(s1);
    HashMap map2 = Util.stringCount(s2);
    return Util.stringSimilarity(map2, map1);
  }

  /**
   * With stopSeq -1 this returns the first stop of the route with stopId. Otherwise the sequence
   * must lie within 3 of stopSeq, so 10 accepts 7 to 13. Returns null when nothing matches.
   */
  public StopInfo findStopInfo(String routeId, String stopId, int stopSeq) {
    ArrayList<StopInfo> stopArr = ReadStopInfo.getStopInfoByRouteId(routeId);
    for (StopInfo info : stopArr) {
      if (stopSeq == -1) {
        if (info.stopId.equals(stopId))
          return info;
      }
      else if ((info.stopId.equals(stopId)) && 
        (Math.abs(info.sequenceNo - stopSeq) < 4))
        return info;
    }

    return null;
  }
	
	/**
	 * Builds the stop name that filterUnmatchedStops compares on both lists. The replacements are
	 * plain substring edits applied in this exact order, so every later rule sees the output of
	 * all earlier ones.
	 */
	public String getStopDisplayName(StopInfo stopInfo)
	{
		String kmbDispName = stopInfo.name();
		String routeId = stopInfo.routeId;
		if (!routeId.startsWith("hkbK"))
		{
			// ctbToKmbNameMap keys are the raw route id from the RSTOP file, then "@", then the
			// name. StopInfo.routeId carries a three-character prefix, hence substring(3). The map
			// stays empty until fillRouteStops has run on this instance.
			String mapped = ctbToKmbNameMap.get(routeId.substring(3)+"@"+kmbDispName);
			if (mapped != null)
				kmbDispName = mapped;
			
			// Rules keyed on sequenceNo touch only the stop at that position, so they depend on
			// the stop order in the loaded data.
			if (routeId.equals("hkb1434"))
			{
				if (stopInfo.sequenceNo == 2)
					kmbDispName = kmbDispName.replace("廣源巴士總站", "廣源邨");
				if (stopInfo.sequenceNo == 10)
					kmbDispName = kmbDispName.replace("第一城總站", "沙田第一城");
				if (stopInfo.sequenceNo == 41)
					kmbDispName = kmbDispName.replace("廣源邨", "帝堡城");
			}			
			if (routeId.equals("hkb1051") && stopInfo.sequenceNo == 5)
				kmbDispName = kmbDispName.replace("第一城總站", "沙田第一城");
			
			String[] stopNameKBChangers = {"hkb1760", "hkb1769", "hkb1263", "hkb8172", "hkb1773", "hkb1271", "hkb1000338", "hkb1701",
					"hkb1278", "hkb1445", "hkb1289", "hkb1702", "hkb1000538"};
			HashSet<String> stopRoutesForKBBay = new HashSet<String>(); 
			stopRoutesForKBBay.addAll(Arrays.asList(stopNameKBChangers));
			if (stopRoutesForKBBay.contains(routeId))
				kmbDispName = kmbDispName.replace("新光戲院", "書局街");
			kmbDispName = kmbDispName.replace("港澳碼頭巴士總站", "中環(港澳碼頭)");
			kmbDispName = kmbDispName.replace("機場(客運大樓)", "暢達路(一號客運大樓)(南)");
			
			if (routeId.equals("hkb1393"))
				kmbDispName = kmbDispName.replace("堅尼地城巴士總站", "堅尼地城(卑路乍灣)總站");

			if (routeId.equals("hkb8663") || routeId.equals("hkb1482") || routeId.equals("hkb1278"))
				kmbDispName = kmbDispName.replace("九龍灣站", "九龍灣站(東九文化中心)");
			
			if (routeId.equals("hkb8448") || routeId.equals("hkb1513"))
				kmbDispName = kmbDispName.replace("利東邨東興樓", "東興樓").replace("旺角水渠道", "水渠道S7  聯合廣場").replace("旺角山東街", "山東街N58 朗豪坊")
						.replace("旺角弼街", "弼街N73 始創中心").replace("旺角站", "旺角站S11旺角中心").replace("旺角鴉蘭街", "鴉蘭街N74 維景酒店");
			if (routeId.equals("hkb1513"))
				kmbDispName = kmbDispName.replace("旺角山東街", "山東街N59 朗豪坊").replace("利東邨東興樓", "東興樓")
						.replace("旺角山東街", "山東街N58 朗豪坊").replace("旺角弼街", "弼街N73 始創中心").replace("旺角站", "旺角站S11旺角中心").replace("旺角鴉蘭街", "鴉蘭街N74 維景酒店");
			// This runs after the route blocks above but before those below, so the N59 form it
			// produces is what the later route-specific blocks rewrite to N58, N57 or N56.
			kmbDispName = kmbDispName.replace("旺角山東街", "山東街N59 朗豪坊").replace("旺角鴉蘭街", "鴉蘭街N74 維景酒店");

			if (routeId.equals("hkb1433") || routeId.equals("hkb1431"))
				kmbDispName = kmbDispName.replace("旺角水渠道", "水渠道S7  聯合廣場").replace("旺角弼街", "弼街N73 始創中心")
				.replace("山東街N59 朗豪坊", "山東街N58 朗豪坊");
			if (routeId.equals("hkb8449") || routeId.equals("hkb1431") || routeId.equals("hkb1433") || routeId.equals("hkb1393") || routeId.equals("hkb1394"))
				kmbDispName = kmbDispName.replace("荔灣道", "荔灣道\u3000 (SS271)");
			if (routeId.equals("hkb1024") || routeId.equals("hkb1019"))
			{
				if (!routeId.equals("hkb1024"))
					kmbDispName = kmbDispName.replace("麗蘿樓", "麗閣邨麗蘿樓");
				kmbDispName = kmbDispName.replace("鴉蘭街N74", "旺角鴉蘭街").replace("旺角站", "旺角站S10旺角中心")
						.replace("旺角水渠道", "水渠道S8 聯合廣場").replace("旺角弼街", "弼街N73 始創中心");
				if (routeId.equals("hkb1024"))
					kmbDispName = kmbDispName.replace("山東街N59","旺角山東街 (S20)");
			}					
			if (routeId.equals("hkb1745"))
			{
				kmbDispName = kmbDispName.replace("旺角水渠道", "水渠道S9 聯合廣場").replace("旺角站", "旺角站S10旺角中心")
						.replace("山東街N59","旺角山東街 (S20)").replace("水渠道S7","水渠道S9 聯合廣場").replace("白田(北)", "白田");
			}
			if (routeId.equals("hkb1568"))
			{
				kmbDispName = kmbDispName.replace("旺角水渠道", "水渠道S9 聯合廣場").replace("旺角站", "旺角站S10旺角中心").replace("山東街N59","山東街N58 朗豪坊");
			}

			if (routeId.equals("hkb1505") || routeId.equals("hkb1747") 
					|| routeId.equals("hkb1393") || routeId.equals("hkb1394") || routeId.equals("hkb1689") || routeId.equals("hkb1006") || routeId.equals("hkb8449"))
			{
				if (!routeId.equals("hkb1505"))
					kmbDispName = kmbDispName.replace("山東街N59","山東街N58 朗豪坊");
				kmbDispName = kmbDispName.replace("旺角水渠道", "水渠道S7  聯合廣場");
			}
			if (routeId.equals("hkb1484"))
			{
				kmbDispName = kmbDispName.replace("山東街N59","山東街N57 朗豪坊").replace("旺角水渠道", "水渠道S8 聯合廣場");
			}
			if (routeId.equals("hkb1431"))
			{
				kmbDispName = kmbDispName.replace("水渠道S7", "水渠道S8 聯合廣場").replace("旺角站", "旺角站S11旺角中心");
			}
			if (routeId.equals("hkb1006"))
			{
				kmbDispName = kmbDispName.replace("山東街N58","山東街N57 朗豪坊").replace("水渠道S7", "水渠道S8 聯合廣場")
						.replace("山東街N59", "山東街N56 朗豪坊");
			}
			if (routeId.equals("hkb1515"))
			{
				kmbDispName = kmbDispName.replace("山東街", "山東街N59 朗豪坊");
			}

			if (routeId.equals("hkb1747")||routeId.equals("hkb1505"))
				kmbDispName = kmbDispName.replace("山東街", "山東街N59 朗豪坊");
			
			if (routeId.equals("hkb1689"))
				kmbDispName = kmbDispName.replace("山東街", "山東街N58 朗豪坊").replace("水渠道S7", "水渠道S9 聯合廣場");
			
			if (routeId.equals("hkb1506"))
				kmbDispName = kmbDispName.replace("山東街", "山東街N59 朗豪坊");

			if (routeId.equals("hkb1394")||routeId.equals("hkb1393"))
				kmbDispName = kmbDispName.replace("水渠道S7", "水渠道S9 聯合廣場");
			
			if (routeId.equals("hkb1000578"))
				kmbDispName = kmbDispName.replace("紅隧轉車站", "紅磡(紅隧轉車站) (A3)")
						.replace("百德新街", "銅鑼灣(百德新街)")
						.replace("馬師道", "灣仔(馬師道)")
						.replace("盧押道", "灣仔盧押道(六國酒店)")
						.replace("循道衛理大廈", "灣仔循道衛理大廈")
						.replace("太古廣場", "金鐘(太古廣場)")
						.replace("中銀大廈", "中環(中銀大廈)")
						.replace("置地廣場", "中環(置地廣場)")
						.replace("水渠道S7", "水渠道S9 聯合廣場");

			// The negative lookahead leaves any "水渠道" already followed by "S" and a digit alone,
			// so names rewritten by the route blocks above are not rewritten twice.
			kmbDispName = kmbDispName
					.replaceAll("水渠道(?!S[0-9])", "水渠道S7  聯合廣場")
					.replace("鴉蘭街", "鴉蘭街N74 維景酒店")
					.replace("上環站", "林士街")
					.replace("華富 (二) 邨商場", "華富(二)邨商場")
					.replace("體育路", "體育道")
					.replace("華明轉車站", "華明轉車站(C6)")
					.replace("深水埗 (欽州街)", "深水埗(欽州街)巴士總站")
					.replace("東華東院", "銅鑼灣(東院道)總站")
					.replace("恒輝街", "恆輝街")
					;

			if(routeId.equals("hkb1278") && stopInfo.sequenceNo == 28)
				kmbDispName = kmbDispName.replace("創紀之城", "觀塘轉車站 - 創紀之城 (B10)");
			
			if(routeId.equals("hkb1790") || routeId.equals("hkb1000010"))
				kmbDispName = kmbDispName.replace("長青", "長青巴士總站");
			
			if (routeId.equals("hkb1000355"))
				kmbDispName = kmbDispName.replace("新寶城", "銀澳路").replaceAll("^日出康城$", "康城站");
			if (routeId.equals("hkb1452"))
				kmbDispName = kmbDispName.replace("香港天際萬豪酒店", "航天城交匯處");
			if (routeId.equals("hkb1492") && stopInfo.sequenceNo == 5)
				kmbDispName = kmbDispName.replace("華翠街", "華康街");
			kmbDispName = kmbDispName.replace("廣榕樓", "廣源邨廣榕樓")
					.replace("美致樓", "美田邨美致樓")
					.replace("美槐樓", "美林邨美槐樓")
					.replace("顯慶樓", "顯徑邨顯慶樓")
					.replace("顯沛樓", "顯徑邨顯沛樓")
					.replace("美全樓", "美田邨美全樓")
					.replace("城泉樓", "水泉澳邨城泉樓")
					.replace("太和邨", "太和邨亨和樓")
					.replace("月泉樓", "水泉澳邨月泉樓");
			if (!routeId.equals("hkb1017"))
				kmbDispName = kmbDispName.replace("北京道", "廣東道北京道");
			kmbDispName = kmbDispName.replace("弼街", "弼街N73 始創中心");
			if (routeId.equals("hkb8762"))
				kmbDispName = kmbDispName.replace("廣福邨\u3000", "廣福邨廣智樓 (TP383)");
			else
			{
				kmbDispName = kmbDispName.replace("廣源邨", "廣源邨廣柏樓");
				kmbDispName = kmbDispName.replace("廣福邨", "廣福邨\u3000 (TP267)");
			}
				
			kmbDispName = kmbDispName.replace("大元邨", "大元邨\u3000 (TP740)");
			if (routeId.equals("hkb8745") || routeId.equals("hkb1515")|| routeId.equals("hkb1514"))
				kmbDispName = kmbDispName.replace("荔灣道", "荔灣道\u3000 (SS271)");
			if (routeId.equals("hkb1017"))
				kmbDispName = kmbDispName.replace("太古城雅蓮閣", "雅蓮閣");
			if (routeId.equals("hkb1000355"))
				kmbDispName = kmbDispName.replace("環澳路", "日出康城晉海 (TK330)");

			kmbDispName = kmbDispName.replace("林村河畔", "林村河畔\u3000 (TP391)");
		}
		else
			kmbDispName = kmbDispName.replace("太古城雅蓮閣", "雅蓮閣");

		// normalize full-width brackets, then keep only the part before the first space and dash
		kmbDispName = kmbDispName.replace("（", "(");
		kmbDispName = kmbDispName.replace("）", ")");
		// Everything from the first ASCII space on is dropped, then everything from the first "-".
		// So "山東街N59 朗豪坊" becomes "山東街N59" and "觀塘轉車站 - 創紀之城 (B10)" becomes "觀塘轉車站". The U+3000
		// space used above is not split here.
		kmbDispName = kmbDispName.split(" ")[0];
		kmbDispName = kmbDispName.replace(" ", "");
		kmbDispName = kmbDispName.split("-")[0];
		return kmbDispName;
	}

	/**
	 * names and keys are parallel lists. Apart from the two fixed names, a key matches when it
	 * equals keyToMap ignoring case, spaces and hyphens, so "Kwun-Tong line" matches "Kwun Tong
	 * Line". Without a match, keyToMap itself is returned.
	 */
	public String mapLineName(ArrayList<String> names, ArrayList<String> keys, String keyToMap) {
		if (keyToMap.equals("Tung Chung Line"))
			return "東涌綫";
		if (keyToMap.equals("Disneyland Resort Line"))
			return "迪士尼綫";
			
		for (int i = 0; i < keys.size(); i++)
		{
			String key = keys.get(i);
			key = key.replace("-", "").replace(" ", "").toLowerCase();
			String key2 = keyToMap.replace("-", "").replace(" ", "").toLowerCase();
			if (key.equals(key2))
				return names.get(i);
		}
		System.err.println("Cant find name mapping "+keyToMap);
		return keyToMap;
	}


	/**
	 * Each entry becomes "lineKey+key,value", joined with "\n" and no trailing newline. An
	 * exception returns what was appended so far.
	 */
	public String toSortedLines(HashMap<String, String> lineMap1, String lineKey) {
		StringBuilder sortableLines = new StringBuilder();
		try
		{
			ArrayList<String> lineList = new ArrayList<String>();
			for (String key : (Set<String>) lineMap1.keySet())
			{
				String dir = lineMap1.get(key);
				lineList.add(lineKey+key+","+dir);
			}
			Collections.sort(lineList, new BjRankComparator(this));
			for (String missingBjLine : lineList)
			{
				if (!sortableLines.toString().isEmpty())
					sortableLines.append("\n");
				sortableLines.append(missingBjLine);
			}
		}
		catch (Exception ex) {}
		return sortableLines.toString();
	}


	// keys of the form "RE@<destName>@<from>@<to>" map a numeric range of route terminals
	public String findRangeMapping(HashMap<String, String> mapHead2DestTerminal2,
			String matchingRouteTerminal, String destName) 
	{
		String found = mapHead2DestTerminal2.get(matchingRouteTerminal);
		if (found != null)
			return found;
		
		try
		{
			// Takes the leading digits of the terminal: "170X" gives 170, which falls in
			// "RE@KMB@100@199" when destName is "KMB". A name starting with a letter, such as
			// "A41", cannot be parsed and returns null. Bounds are inclusive. If ranges for one
			// destName overlapped, HashMap order would decide the winner.
			int id = Integer.parseInt(matchingRouteTerminal.replaceAll("([0-9]+).*", "$1"));
			for (String key : (Set<String>) mapHead2DestTerminal2.keySet())
			{
				if (!key.startsWith("RE@"))
					continue;
				String[] l = key.split("@");
				if (!l[1].equals(destName))
					continue;
				int a = Integer.parseInt(l[2]);
				int b = Integer.parseInt(l[3]);
				if (id >= a && id <= b)
				{
					return mapHead2DestTerminal2.get(key);
				}
			}
		}
		catch (Exception ex) {}
		return null;
	}
    public static boolean loaded;
    public static String[] extraValues;
    public String workDir = "";

    /**
     * Loads companies and stop positions, then fills routes, route stops and stops into r1, r2 and
     * r3 in that order. fillRoutes marks routes whose stops fillRouteStops must leave out, and
     * fillRouteStops fills the names fillStopResults needs.
     */
    public void generateAll(String dataSourceName, String mode, JSONObject r1, JSONObject r2, JSONObject r3) {
        String dataRootDir = dataDirectory;
        File file = new File(dataRootDir);
        ctbToKmbNameMap.clear();
        if (file.exists() == false) {
            file.mkdirs();
        }

        // active is static, so the full download runs only once per process. Later calls reuse the
        // files in dataDirectory.
        if (active == false) {
            boolean submit = submitQuery(dataRootDir);
            if (submit == false) {
                return;
            }
            active = true;
        }

        handledRouteIds.clear();
        lrtFeederRouteMap.clear();

        String routeFile = dataRootDir + "/ROUTE_BUS.xml";
        String rstopFile = dataRootDir + "/RSTOP_BUS.xml";
        String stopFile = dataRootDir + "/STOP_BUS.xml";
        String companyFile = dataRootDir + "/COMPANY_CODE.xml";
        String stopFareFile = dataRootDir + "/stops.txt";

        loadCompanies(companyFile);
        loadFares(stopFareFile);

        if (mode.equals("HongKongGmb")) {
            downloadGmbData(gmbTempDir);
            // Each idmap line is "key,value". A read failure leaves the map as it was.
            try {
                String rawConversions = FileUtil.read(gmbTempDir + "/idmap", "UTF-8");
                String[] mappings = rawConversions.split("\n");
                for (int i = 0; i < mappings.length; ++i) {
                    String[] bits = mappings[i].split(",");
                    hkgStopIdMap.put(bits[0], bits[1]);
                }
            } catch (Exception e) {

            }
            routeFile = dataRootDir + "/ROUTE_GMB.xml";
            rstopFile = dataRootDir + "/RSTOP_GMB.xml";
            stopFile = dataRootDir + "/STOP_GMB.xml";
        } else if (mode.equals("HongKongTram")) {
            routeFile = dataRootDir + "/ROUTE_TRAM.xml";
            rstopFile = dataRootDir + "/RSTOP_TRAM.xml";
            stopFile = dataRootDir + "/STOP_TRAM.xml";
        } else if (mode.equals("HongKongFerry")) {
            routeFile = dataRootDir + "/ROUTE_FERRY.xml";
            rstopFile = dataRootDir + "/RSTOP_FERRY.xml";
            stopFile = dataRootDir + "/STOP_FERRY.xml";
        }

        fillRoutes(routeFile, r1);
        HashMap nameMappings = new HashMap();
        fillRouteStops(rstopFile, nameMappings, r2);
        fillStopResults(mode, stopFile, nameMappings, r3);

        // Extras are added only in the plain bus mode.
        if (addBusExtras && mode.equals("HongKongBus")) {
            new BusExtrasBuilder().build(r1, r2, r3);
        }
    }

    /**
     * Turns ROUTE records into route objects under "result". Routes of kmb, lwb or lrt feeder, nlb
     * routes, GMB routes already in hkgStopIdMap, and routes with an unknown company are not
     * emitted. All but the unknown ones go into handledRouteIds, so their stops are dropped as
     * well.
     */
    public void fillRoutes(String routeFile, JSONObject jo) {
        JSONArray resultList = new JSONArray();
        HashMap stopIdMap = this.buildStopIndex();

        try {
            ArrayList<String[]> records = readRecords(routeFile, "ROUTE", "ROUTE_ID,COMPANY_CODE,ROUTE_NAMEC,ROUTE_NAMEE,SERVICE_MODE,SPECIAL_TYPE,LOC_START_NAMEC,LOC_START_NAMEE,LOC_END_NAMEC,LOC_END_NAMEE");
            companyIds.clear();
            ArrayList ctbRoutes = new ArrayList();
            int ctbKmbCount = 0;
            int ctbLwbCount = 0;
            for (int i = 0; i < records.size(); ++i) {
                String[] record = records.get(i);
                String routeId = record[0].replace(",", "");
                String companyCode = record[1];
                String routeNameZh = record[2].replace(",", "");
                String routeNameEn = record[3].replace(",", "");
                String serviceType = record[4].replace(",", "");
                String specialType = record[5].replace(",", "");

                String departureZh = record[6].replace(",", "");
                String departureEn = record[7].replace(",", "");
                String destinationZh = record[8].replace(",", "");
                String destinationEn = record[9].replace(",", "");

                departureEn = departureEn.replace("&apos;", "'");
                destinationEn = destinationEn.replace("&apos;", "'");

                JSONObject route = new JSONObject();
                // companyNames values are "Chinese@@English", as built by loadCompanies.
                String companyInfo = (String) companyNames.get(companyCode);
                if (companyInfo == null) {
                    System.err.println("Can't company name:" + routeId);
                    continue;
                }

                if (companyInfo.contains("KMB") && companyInfo.contains("CTB")) {
                    ctbRoutes.add(routeId);
                    companyIds.add(routeId);
                    ctbKmbCount += 1;
                }
                if (companyInfo.contains("LWB") && companyInfo.contains("CTB")) {
                    ctbRoutes.add(routeId);
                    companyIds.add(routeId);
                    ctbLwbCount += 1;
                }
                String[] companyData = companyInfo.split("@@");
                if (companyData[1].toLowerCase().equals("kmb")) {
                    handledRouteIds.add(routeId);
                    downloadedRouteIds.add(routeNameZh);
                } else if (companyData[1].toLowerCase().equals("lwb")) {
                    handledRouteIds.add(routeId);
                    doneKeys.add(routeNameZh);
                } else if (companyData[1].toLowerCase().equals("lrt feeder")) {
                    handledRouteIds.add(routeId);
                    lrtFeederRouteMap.put(routeNameZh, routeId);
                } else {
                    if (companyData[1].toLowerCase().equals("lwb") == false && companyData[1].toLowerCase().contains("lwb")) {
                        doneKeys.add(routeNameZh);
                    }
                    if (companyData[1].toLowerCase().equals("gmb")) {
                        // Both key forms are the ones downloadGmbData writes to idmap: "hkg"+id,
                        // and "gmb"+name+origin+destination. The texts must match exactly for the
                        // route to be skipped.
                        if (hkgStopIdMap.get("hkg" + routeId) != null) {
                            handledRouteIds.add(routeId);
                            continue;
                        }
                        String k = "gmb" + routeNameZh + departureZh + destinationZh;
                        if (hkgStopIdMap.get(k) != null) {
                            handledRouteIds.add(routeId);
                            continue;
                        }
                    }
                    // For joint operators the KMB/LWB part is cut out, so "KMB/CTB" becomes "CTB"
                    // before translate maps the rest.
                    if (companyData[0].contains("九巴") || companyData[0].contains("龍運巴士") || companyData[0].contains("龍運")) {
                        companyData[0] = companyData[0].replace("九巴", "").replace("龍運巴士", "").replace("龍運", "").replace("/", "");
                    }
                    if (companyData[1].contains("KMB") || companyData[1].contains("LWB")) {
                        companyData[1] = companyData[1].replace("KMB", "").replace("LWB", "").replace("/", "");
                    }
                    companyData[0] = translate(companyData[0]);
                    companyData[1] = translate(companyData[1]);
                    String stopsPutout = "";
                    String stopsEnPutout = "";
                    String searchKey = routeNameZh;
                    // Route names listed in routeGroups get "@@&" plus the group title appended to
                    // the destination. See findRangeMapping for the "RE@" ranges.
                    String stopsToApply = findRangeMapping(stopIdMap, searchKey, companyData[1]);
                    if (stopsToApply != null) {
                        stopsPutout = "@@&" + stopsToApply.split("@")[0];
                        if (includeEnglishDest) {
                            stopsEnPutout = "@@&" + stopsToApply.split("@")[1];
                        }
                    }
                    // The company's colour suffix "#RRGGBB", or "", is appended to both names.
                    String nameSuffix = this.resolveName(companyData[1]);
                    route.put("destination", destinationZh + stopsPutout);
                    route.put("departure", departureZh);
                    route.put("name", routeNameZh + "##" + companyData[0] + nameSuffix);
                    route.put("routeId", routeId);

                    route.put("destinationen", destinationEn + stopsEnPutout);
                    route.put("departureen", departureEn);
                    route.put("english", routeNameEn + "##" + companyData[1] + nameSuffix);


                    if (companyData[1].toLowerCase().equals("nlb")) {
                        handledRouteIds.add(routeId);
                    } else {
                        resultList.put(route);
                    }
                }
            }
            jo.put("result", resultList);

            // Names seen for both kmb and lwb routes are reported.
            for (String s : (HashSet<String>) downloadedRouteIds) {
                if (doneKeys.contains(s)) {
                    System.err.println("LWB name and KMB name same: " + s);
                }
            }
            for (String s : (HashSet<String>) doneKeys) {
                if (downloadedRouteIds.contains(s)) {
                    System.err.println("KMB name and LWB name same: " + s);

                }
            }
            System.out.println("KMB" + downloadedRouteIds.size());
            System.out.println("LWB" + doneKeys.size());
            System.out.println("CTB+KMB:" + ctbKmbCount);
            System.out.println("CTB+LWB:" + ctbLwbCount);
            System.out.println("CTB/KMB, CTB/LWB Routes: " + ctbRoutes.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void fillRouteStops(String rstopFile, HashMap nameMappings, JSONObject jo) {
        JSONArray resultList = new JSONArray();
        try {
            ArrayList<String[]> records = readRecords(rstopFile, "RSTOP", "ROUTE_ID,ROUTE_SEQ,STOP_SEQ,STOP_ID,STOP_NAMEC,STOP_NAMEE");
            for (int i = 0; i < records.size(); ++i) {
                String[] record = records.get(i);

                String routeId = record[0];
                // ROUTE_SEQ 1 and 2 become directions "0" and "1".
                String busStopSequence = (Integer.parseInt(record[1]) - 1) + "";
                String seqNo = record[2];

                String stopId = record[3];

                String stationNameZh = record[4].replace(",", "");
                // A joint name "A/<br>B" (escaped) becomes "A@B". The replacement runs twice, so
                // "A/<br>B/<br>C" becomes "A@B@C". The pair (route id, second part) → first part
                // is kept for getStopDisplayName. A conflicting later pair is only printed, and
                // the first one stays.
                stationNameZh = stationNameZh.replaceAll("(.*?)\\/&lt;br&gt;(.*)", "$1@$2").replaceAll("(.*?)\\/&lt;br&gt;(.*)", "$1@$2");

                String[] zhs = stationNameZh.split("@");
                if (zhs.length > 1) {
                    zhs[0] = zhs[0].replaceAll("　", " ");
                    zhs[0] = zhs[0].replaceAll(" 近 ", " 近");
                    zhs[0] = zhs[0].replaceAll("\uf914", "樂");
                    zhs[1] = zhs[1].replaceAll("　", " ");
                    zhs[1] = zhs[1].replaceAll(" 近 ", " 近");
                    zhs[1] = zhs[1].replaceAll("\uf914", "樂");

                    String ctbKmbKey = routeId + "@" + zhs[1];
                    String prevVal = (String) ctbToKmbNameMap.get(ctbKmbKey);
                    if (prevVal != null && !prevVal.equals(zhs[0])) {
                        System.out.println("Not Same ctb2kmbName Map: " + ctbKmbKey + "-> " + prevVal + "!=" + zhs[0]);
                    } else {
                        ctbToKmbNameMap.put(ctbKmbKey, zhs[0]);
                    }
                }

                // The stored names keep only the text after the first separator, with the same
                // space and character normalisation as above.
                stationNameZh = record[4].replace(",", "").replaceAll("(.*?)\\/&lt;br\\/&gt;(.*)", "$2").replaceAll("(.*?)\\/&lt;br&gt;(.*)", "$2").replaceAll("　", " ").replaceAll(" 近 ", " 近").replaceAll("\uf914", "樂");
                String stationEn = record[5].replace(",", "").replace("&apos;", "'").replaceAll("(.*?)\\/&lt;br/&gt;(.*)", "$2").replaceAll("(.*?)\\/&lt;br\\/&gt;(.*)", "$2").replaceAll("(.*?)\\/&lt;br&gt;(.*)", "$2").replaceAll("　", " ").replaceAll(" 近 ", " 近");

                // A stop used by several routes keeps the names of the last record read.
                nameMappings.put(stopId, stationNameZh + "@@" + stationEn);

                if (!handledRouteIds.contains(routeId)) {
                    JSONObject jo2 = new JSONObject();
                    jo2.put("routeId", routeId);
                    jo2.put("goBack", busStopSequence);
                    jo2.put("stationNameZh", stationNameZh);
                    jo2.put("stationEn", stationEn);
                    jo2.put("seqNo", seqNo);
                    // Coordinates stay "0" here; stop positions are filled by fillStopResults.
                    jo2.put("latitude", "0");
                    jo2.put("longitude", "0");
                    jo2.put("stationId", stopId + "_" + busStopSequence);
                    jo2.put("stopLocationId", stopId);
                    resultList.put(jo2);
                }
            }
            jo.put("result", resultList);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Line-based reader. Each record opens and closes with "<root>" on lines of their own, and
     * each field is one "<TAG>value</TAG>" line. Fields come back in targetFields order, with
     * commas removed, and records are sorted with BjSortComparator. Records lacking any field are
     * dropped. Returns null when the file cannot be read.
     */
    public ArrayList<String[]> readRecords(String rstopFile, String rootElement, String targetFields) {
        ArrayList<String[]> result = new ArrayList();
        ArrayList sorted = new ArrayList();
        try {
            String data = FileUtil.read(rstopFile, "UTF-8");
            if (data == null) {
                return null;
            }
            data = data.replace("\r\n", "\n");
            String[] lines = data.split("\n");

            String[] targets = targetFields.split(",");

            // trim
            for (int k = 0; k < lines.length; ++k) {
                lines[k] = lines[k].trim();
            }

            for (int j = 0; j < lines.length; ++j) {
                if ((lines[j]).equals("<" + rootElement + ">")) {
                    ++j;
                    int size = targets.length;
                    String[] toSort = new String[size];

                    while ((lines[j]).equals("</" + rootElement + ">") == false) {
                        String[] parts = splitTagAndText(lines[j]);
                        if (parts != null) {
                            for (int i = 0; i < targets.length; ++i) {
                                if ((parts[0]).equals(targets[i])) {
                                    parts[1] = parts[1].replace(",", "");
                                    toSort[i] = parts[1];
                                    break;
                                }
                            }
                        }
                        ++j;
                        if (j >= lines.length)
                            break;
                    }
                    // keep only records that have every requested field
                    boolean ok = true;
                    for (int m = 0; m < size; ++m) {
                        if (toSort[m] == null) {
                            ok = false;
                            break;
                        }
                    }
                    if (ok) {
                        String s = "";
                        for (int g = 0; g < size; ++g) {
                            if (s.isEmpty() == false) {
                                s += ",";
                            }
                            s += toSort[g];
                        }
                        sorted.add(s);
                    }
                }
            }
        } catch (Exception ex) {

        }
        Collections.sort(sorted, new BjSortComparator(this));
        for (String line : (ArrayList<String>) sorted) {
            // String.split drops trailing empty strings, so a record whose last fields are empty
            // comes back as a shorter array.
            result.add(line.split(","));
        }
        return result;
    }

    /**
     * Keeps the list1 stops whose display name is more than 0.95 similar to a not-yet-used list2
     * stop (each list2 stop is used once) and removes the rest. It stops after hax removals and
     * keeps the remaining stops unchecked: with hax 2, a third unmatched stop stays.
     */
    public ArrayList filterUnmatchedStops(ArrayList list1, ArrayList list2, int hax) {
        ArrayList nl = new ArrayList();
        boolean[] flag = new boolean[list2.size()];
        for (int i = 0; i < flag.length; ++i) {
            flag[i] = false;
        }

        int removeCount = 0;
        nl.addAll(list1);
        for (int i = 0; i < nl.size(); ++i) {
            StopInfo stopInfo = (StopInfo) nl.get(i);
            String sn1 = getStopDisplayName(stopInfo);

            boolean removed = false;
            for (int j = 0; j < list2.size(); ++j) {
                StopInfo s2 = (StopInfo) list2.get(j);
                String sn2 = getStopDisplayName(s2);
                double sml = calcSimilarity(sn1, sn2);
                if (sml > 0.95) {
                    if (flag[j] == false) {
                        flag[j] = true;
                        removed = true;
                        break;
                    }
                }
            }
            if (removed == false) {
                System.out.println(((StopInfo) nl.get(i)).name());
                nl.remove(i);

                --i;
                ++removeCount;
                if (removeCount >= hax)
                    break;
            }
        }
        return nl;
    }

    /**
     * Emits one stop per STOP record that has both a position in fareMap (from loadFares) and
     * names in map; others are skipped with a message. In GMB mode, stops already in hkgStopIdMap
     * are skipped.
     */
    public void fillStopResults(String dataSourceName, String stopFile, HashMap map, JSONObject jo) {
        JSONArray result = new JSONArray();
        try {
            ArrayList<String[]> records = readRecords(stopFile, "STOP", "STOP_ID");
            for (int i = 0; i < records.size(); ++i) {
                String[] record = records.get(i);
                String stopPosInfo = (String) this.fareMap.get(record[0]);
                if (stopPosInfo == null) {
                    System.out.println("Can't find stop position : " + record[0]);
                    continue;
                }
                String[] ss = stopPosInfo.split(",");
                String stopLatitude = ss[0];
                String stopLongitude = ss[1];
                String id = record[0];
                String name = (String) map.get(id);
                if (name == null) {
                    System.err.println("Can't find stopid name:" + id);
                    continue;
                }
                if ((dataSourceName.equals("HongKongGmb") && hkgStopIdMap.get("hkg" + id) != null)) {
                    continue;
                }
                // A name with an empty English part splits into one element. names[1] then throws,
                // and the catch ends the loop without storing "result".
                String[] names = name.split("@@");

                String stationNameZh = names[0];
                String stationEn = names[1];

                stationNameZh = stationNameZh.replace("　", " ");
                stationEn = stationEn.replace("　", " ");

                JSONObject jo2 = new JSONObject();
                jo2.put("id", id);
                jo2.put("name", stationNameZh);
                jo2.put("english", stationEn);
                jo2.put("lat", stopLatitude);
                jo2.put("lon", stopLongitude);
                result.put(jo2);
            }
            jo.put("result", result);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Each stopIds entry is "code@Chinese@English". Stop lines go to rsSb: outbound 1..n, then the
     * return leg n+1..2n reversed. The route line goes to stopSb. "Chinese,English" per stop goes
     * to stopPosMap, and "lat,lon" from hkrstoplocation goes to stopNameMaps. stopIds must not be
     * empty.
     */
    public void buildMtrRecord(String prefix, String line, String lineNameZh, String lineNameEn, ArrayList stopIds, StringBuilder stopSb, StringBuilder rsSb, HashMap stopPosMap,
            HashMap stopNameMaps) {
        HashMap colorMap = new HashMap();
        HashMap namesde = loadStopLocations("hkrstoplocation");

        // line code / colour pairs
        for (int i = 0; i < routeColors.length; i += 2) {
            colorMap.put(routeColors[i], routeColors[i + 1]);
        }

        int seq = 1;
        for (int i = 0; i < stopIds.size(); ++i) {
            System.out.println((String) stopIds.get(i));
            String[] bits = ((String) stopIds.get(i)).split("@");
            String stopId = prefix + bits[0];
            if (namesde != null && namesde.get(bits[1]) != null) {
                stopNameMaps.put(stopId, (String) namesde.get(bits[1]));
            }

            rsSb.append("0" + "," + seq + "," + line + "," + stopId + "_0" + "," + stopId + "\n");
            ++seq;
            stopPosMap.put(stopId, bits[1] + "," + bits[2]);
        }
        for (int i = stopIds.size() - 1; i >= 0; --i) {
            String[] bits = ((String) stopIds.get(i)).split("@");
            String stopId = prefix + bits[0];
            rsSb.append("1" + "," + seq + "," + line + "," + stopId + "_1" + "," + stopId + "\n");
            ++seq;
        }

        String s1 = ((String) stopIds.get(0)).split("@")[1];
        String s1lat = ((String) stopIds.get(0)).split("@")[2];
        String s2 = ((String) stopIds.get(stopIds.size() - 1)).split("@")[1];
        String s2lat = ((String) stopIds.get(stopIds.size() - 1)).split("@")[2];

        String colorSuffix = (String) colorMap.get(line);
        if (colorSuffix == null)
            colorSuffix = "";
        else
            colorSuffix = "#" + colorSuffix;

        // Route line fields: last and first station, Chinese line name##港鐵 plus colour, line code,
        // English line name##MTR plus colour, the English ends, and the Chinese line name. The
        // colour is looked up by line code, e.g. "hkrTWL".
        stopSb.append(s2 + "," + s1 + "," + lineNameZh + "##港鐵" + colorSuffix + "," + line + "," + lineNameEn + "##MTR" + colorSuffix + "," + s2lat + "," + s1lat + "," + lineNameZh + "\n");
    }
	
	public void loadCompanies(String dbPath) {
		try {
			ArrayList al = readRecords(dbPath, "COMPANY_CODE", "COMPANY_CODE,COMPANY_NAMEC,COMPANY_NAMEE"); //$NON-NLS-1$ //$NON-NLS-2$
			companyNames.clear();
				
			for (int i = 0; i < al.size(); i++) {
				String[] vals = (String[]) al.get(i);
				StringBuffer holder = new StringBuffer();
				holder.append(vals[1]).append("@@").append(vals[2]);
				companyNames.put(vals[0], holder.toString());
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Plain HTTP download with "+" turned into "%20"; any link containing "https" goes to
	 * downloadFile instead. No timeouts are set. Returns true only after a 200 reply has been
	 * written fully.
	 */
	public boolean downloadFile2(String link, String saveFullPath) {
		String encodedLink = link.replace("+", "%20");
		// https links are handed over unencoded
		if (link.contains("https")) {
			return downloadFile(link, saveFullPath);
		}
			
		boolean ok = false;
		try {
			if (debug) {
				System.out.println("[BUS] Downloading ...." + encodedLink); //$NON-NLS-1$
			}
			URL url = new URL(encodedLink);
			HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
			int responseCode = -1;
			httpConn.setRequestMethod("GET"); //$NON-NLS-1$
			httpConn.setRequestProperty("User-Agent", "Mozilla/5.0"); //$NON-NLS-1$ //$NON-NLS-2$
			responseCode = httpConn.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				// opens input stream from the HTTP connection
				InputStream inputStream = httpConn.getInputStream();
				// opens an output stream to save into file
				FileOutputStream outputStream = new FileOutputStream(saveFullPath);
				int bytesRead = -1;
				byte[] buffer = new byte[8192];
				while ((bytesRead = inputStream.read(buffer)) > 0) {
					outputStream.write(buffer, 0, bytesRead);
				}
				outputStream.close();
				inputStream.close();
				ok = true;
				if (debug) {
					System.out.println("File downloaded to " + saveFullPath); //$NON-NLS-1$
				}
			} else {
				if (debug) {
					System.out.println("No file to download. Server replied HTTP code: " + responseCode); //$NON-NLS-1$
				}
			}
			httpConn.disconnect();
		} catch (MalformedURLException e3) {
			e3.printStackTrace();
		} catch (IOException e3) {
			e3.printStackTrace();
		}
		return ok;
	}
	
	public String emptyValue(String s) {
		return "";
	}
	
	/**
	 * Inside each double-quoted span, commas are removed and tabs become spaces, so a later
	 * split(",") sees only real separators: a,"b, c",d becomes a,"b c",d. String.replace acts on
	 * the whole line, so the same text outside quotes changes too.
	 */
	public String stripQuotedCommas(String s) {
		try {
			Pattern regex = Pattern.compile("\"(.*?)\"");
			Matcher regexMatcher = regex.matcher(s);
			while (regexMatcher.find()) {
				String orgGroup = regexMatcher.group(1);
				String noCommas = orgGroup.replace(",", "");
				String noTabs = noCommas.replace("\t", " ");
				orgGroup = orgGroup.replace(orgGroup, noTabs);
				s = s.replace(regexMatcher.group(1), orgGroup);
			}
		} catch (Exception e5) {
		}
		return s;
	}
	
	/**
	 * Maps each route entry of routeGroups (from index 2 on) to "ChineseTitle@EnglishTitle". A
	 * route listed in two groups keeps the later group.
	 */
	public HashMap buildStopIndex() {
		HashMap stopRouteIndex = new HashMap();
		for (int i = 0; i < routeGroups.length; i++) {
			String[] aGroup = routeGroups[i];
			for (int j = 2; j < aGroup.length; j++) {
				StringBuffer holder = new StringBuffer();
				holder.append(aGroup[0]).append("@").append(aGroup[1]); //$NON-NLS-1$
				stopRouteIndex.put(aGroup[j], holder.toString());
			}
		}
		return stopRouteIndex;
	}
	
	/**
	 * Downloads synchronously into the given directory and always returns true.
	 */
	public boolean submitQuery(String query) {
		new HongKongDownloader().downloadAllTo(query);
		return true;
	}
	
	/**
	 * Appends the colour mapped in routeColors (key, colour pairs) to the third
	 * and fifth field of every route line whose fourth field has a colour, and
	 * writes the result back to the same file.
	 */
	public void rewriteRoutes(String sourceDbPath) {
        try {
            HashMap data = new HashMap();
            for (int i = 0; i < routeColors.length; i = i + 2) {
                data.put(routeColors[i], routeColors[i + 1]);
            }String sourceFilePath = sourceDbPath + "/route";
            String[] arr = FileUtil.readLine(sourceFilePath);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < arr.length; i++) {
                String[] a = arr[i].split(",");
                String orgLine = arr[i];
                String color = (String) data.get(a[3]);
                if (color != null) {
                    // Coloured lines need at least 8 fields, and fields after the eighth are
                    // dropped. A second run appends the colour again. A short line throws, and
                    // nothing is written.
                    orgLine = a[0] + "," + a[1] + "," + a[2] + "#" + color + "," + a[3] + "," + a[4] + "#" + color + "," + a[5] + "," + a[6] + "," + a[7];
                }
                sb.append(orgLine).append("\n");
            }
            FileUtil.writeFile(sourceFilePath, sb.toString());
        } catch (Exception e) {
        }
    }
	static Object lock = new Object();
	
	/**
	 * Appends the GMB route, stop and stoplocation files to those in to, then overwrites to/idmap
	 * with the GMB idmap minus its "gmb" name keys. A second run appends the rows again. A failure
	 * silently skips the remaining steps.
	 */
	public void copyDataFiles(String to){
		try {
			appendFile(gmbTempDir + "/route", to + "/route");
			appendFile(gmbTempDir + "/stop", to + "/stop");
			appendFile(gmbTempDir + "/stoplocation", to + "/stoplocation");
			
			String idData[] = FileUtil.readLine(gmbTempDir + "/idmap");
			StringBuilder sb = new StringBuilder();
			for(int i = 0; i < idData.length; i++){
				if(!idData[i].startsWith("gmb")){
					sb.append(idData[i] + "\n");
				}
			}
			FileUtil.writeFile(to + "/idmap", sb.toString());
		} catch (Exception e) {
		}
	}
	
	/**
	 * Prints the stops of routes whose company name contains the text tested below (hkbD routes
	 * skipped) when their location id has no londonLaptIdStopId entry.
	 */
	public void checkMissingStopLocations(String dataPath){
		ReadBusInfoDB.clear();
		ReadStopInfo.clear();
		ReadBusInfoDB.initialize(dataPath, "Zh_tw");
		Iterator<String> it = ReadBusInfoDB.allRouteIdList.iterator();
		while(it.hasNext()){
			String routeId = it.next();
			if(routeId.startsWith("hkbD")) continue;
			RouteInfo ri = ReadBusInfoDB.getRouteInfo(routeId);
			if(!ri.companyName.contains("城巴")) continue;
			ArrayList<StopInfo> siList = ReadStopInfo.getStopInfoByRouteId(routeId);
			for(int i = 0; i < siList.size(); i++){
				StopInfo si = siList.get(i);
				if(!ReadBusInfoDB.londonLaptIdStopId.containsKey(si.stopLocationId)){
					System.out.println("Not Found StopCode: " + ri.routeId + " " + ri.name + " " +  si.stopId + " " +  si.name());
				}
			}
		}
	}
	
	
	/**
	 * Rewrites outDir/stop from the loaded data, route by route in BjNameComparator order.
	 */
	public void writeStopFile(String outDir){
		try {
			ReadBusInfoDB.clear();
			ReadStopInfo.clear();
			
			ReadBusInfoDB.initialize(new ArrayList<String>(Arrays.asList(outDir)), "Zh_tw");
			StringBuilder sb = new StringBuilder();
			ArrayList<String> allRoutes = new ArrayList<String>();
			allRoutes.addAll(ReadBusInfoDB.allRouteIdList);
			Collections.sort(allRoutes, new BjNameComparator(this));
			Iterator<String> it = allRoutes.iterator();
			while(it.hasNext()){
				String routeId = it.next();
				ArrayList<StopInfo> siList = ReadStopInfo.getStopInfoByRouteId(routeId);
				String goBackList[] = {"0", "1"};
				ArrayList<String> newSiList = new ArrayList<String>();
				for(int i = 0; i < goBackList.length; i++){
					String goBack = goBackList[i];
					HashMap<String, ArrayList<Integer>> stopCountCheck = new HashMap<String, ArrayList<Integer>>();
					for(int j = 0; j < siList.size(); j++){
						StopInfo si = siList.get(j);
						if(si.goBack.equals(goBack)){
							ArrayList<Integer> tmp = stopCountCheck.get(si.stopId);
							if(tmp != null){
								tmp.add(si.sequenceNo);
							}else{
								tmp = new ArrayList<Integer>();
								tmp.add(si.sequenceNo);
								stopCountCheck.put(si.stopId, tmp);
							}
						}
					}
				
					for(int j = 0; j < siList.size(); j++){
						StopInfo si = siList.get(j);
						if(!si.goBack.equals(goBack)){
							continue;
						}
						// A stop id repeated within one direction gets "_"+sequence on every
						// occurrence: stop X at 3 and 9 becomes X_3 and X_9. This changes the
						// StopInfo objects held by ReadStopInfo.
						if(stopCountCheck.get(si.stopId).size() > 1){	
							si.stopId += "_" + si.sequenceNo;
						}
						
						String s = "";
						if(routeId.startsWith("hkbD") || routeId.startsWith("hkbK") || routeId.startsWith("hkg")){
							// For hkbD, hkbK and hkg routes the sequence is padded to four digits
							// for the sort (12 as "0012") and written back unpadded.
							s = si.goBack + "," + String.format("%04d", si.sequenceNo) + "," + si.routeId + "," + si.stopId + "," + si.stopLocationId;
						}else{
							s = si.goBack + "," + si.sequenceNo + "," + si.routeId + "," + si.stopId + "," + si.stopLocationId;
						}
						
						newSiList.add(s);
					}
				}
				Collections.sort(newSiList, new BjOrderComparator(this));
				for(String s : newSiList){
					String ss;

					if(routeId.startsWith("hkbD") || routeId.startsWith("hkbK") || routeId.startsWith("hkg")){
						String tmp[] = s.split(",");
						StringBuilder tmpb = new StringBuilder();
						tmpb.append(tmp[0]);
						tmpb.append(",");
						tmpb.append(Integer.parseInt(tmp[1]));
						tmpb.append(",");
						tmpb.append(tmp[2]);
						tmpb.append(",");
						tmpb.append(tmp[3]);
						tmpb.append(",");
						tmpb.append(tmp[4]);
						tmpb.append("\n");
						ss = tmpb.toString();
					}else{
						StringBuilder sbb = new StringBuilder();
						sbb.append(s);
						sbb.append("\n");
						ss = sbb.toString();
					}
					sb.append(ss);
				}
	
			}
			FileUtil.writeFile(outDir + "/stop", sb.toString());
		}catch (Exception e) {
		}
	}

	
	/**
	 * One "description,url,lat,lng" line per image, with commas removed from descriptions and no
	 * trailing newline. org.json returns a single image as an object rather than an array, so
	 * getJSONArray throws and "" is returned.
	 */
	public String convertImageXmlToCsv(String xml){
		StringBuilder sb = new StringBuilder();
		
		try {
			JSONObject json = XML.toJSONObject(xml);
			if(debug) System.out.println(json);
			JSONArray imgArray = json.getJSONObject("image-list").getJSONArray("image");

			for(int i = 0; i < imgArray.length(); i++){
				JSONObject obj = imgArray.getJSONObject(i);
	
				String desc = obj.getString("description").replace(",", "");

				String lat = obj.get("latitude").toString();
				String lng = obj.get("longitude").toString();
				String url = obj.getString("url");
				if(!sb.toString().isEmpty()){
					sb.append("\n");
				}
				sb.append(desc + "," + url + "," + lat + "," + lng);
			}
		} catch (Exception e) {
		}
		
		return sb.toString();
	}
	
	/**
	 * Writes nothing unless the reply is 200. The reader uses the platform default charset, and
	 * readLine drops line breaks, so the XML is joined into one line.
	 */
	public void downloadTrafficImages(String output){
		   final String apiUrlTc =  ApiEndpoints.schemePrefix(1) + "static.data.gov.hk/td/traffic-snapshot-images/code/Traffic_Camera_Locations_Tc.xml";
	       try {
	    	  JSONArray DataArray = new JSONArray();
	    	  if(debug) System.out.println("[BUS] Downloading ...." + apiUrlTc);
			
			  URL url = new URL(apiUrlTc);
			  HttpURLConnection conn = (HttpURLConnection) url.openConnection();
	
			  conn.setRequestMethod("GET");
			  conn.setRequestProperty("accept", "application/xml");
			  conn.setRequestProperty("User-Agent", "Mozilla/5.0");
	
			  if (conn.getResponseCode() == 200) {
				InputStream responseStream = conn.getInputStream();
				
				InputStreamReader isr = new InputStreamReader(responseStream);
				BufferedReader reader = new BufferedReader(isr);
				StringBuilder sb = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}
	
				reader.close();
				isr.close();
				responseStream.close();
				conn.disconnect();

				if(debug) System.out.println(sb.toString());
				FileUtil.writeFile(output, convertImageXmlToCsv(sb.toString()));
				System.out.println("Write traffic image file to " + output);
			   }
		    } catch (MalformedURLException e) {
		       e.printStackTrace();
		    } catch (IOException e) {
		       e.printStackTrace();
		    }
	       
	}
	
	/**
	 * The .kmz is a zip holding doc.kml, and each Placemark becomes "Chinese desc,English
	 * desc,lat,lon". KML coordinates are "lon,lat[,alt]", hence ll[1] before ll[0]. A Placemark
	 * lacking a field throws, and nothing is written.
	 */
	public void downloadJunctions(String output){
		   final String apiUrlTc =  ApiEndpoints.schemePrefix(1) + "www.td.gov.hk/datagovhk_td/junctions-with-rlc/resources/junctions_with_rlc.kmz";
	       try {
			  String byteOutput = output + ".zip";
			  ArchiveHelper.downloadFile(apiUrlTc, output + ".zip");
			  ArchiveHelper.unzip(byteOutput, output + "tmp");
			  String contents = FileUtil.read(output + "tmp/doc.kml", "UTF-8");
			  int end = 0;
			  String ret = "";
			  while(true){
				int start = contents.indexOf("<Placemark", end);
				if(start < 0) break;
				
				end = contents.indexOf("</Placemark", start + 1);
				if(end < 0) break;
				end++;
				
				String data = contents.substring(start, end);
				String descEn = matchGroup(data, "<SimpleData name=\"SITE_DESC_ENG\">(.*?)</SimpleData>");
				String descTc = matchGroup(data, "<SimpleData name=\"SITE_DESC_CHI\">(.*?)</SimpleData>");
				String coord = matchGroup(data, "<coordinates>(.*?)</coordinates>");
				String ll[] = coord.split(",");
				String summary = descTc.replace(",", "") + "," + descEn.replace(",", "") + "," + ll[1] + "," + ll[0];
				if(!ret.isEmpty()){
					ret += "\n";
				}
				ret += summary;
			  }
			  
			  FileUtil.writeFile(output, ret);
		  } catch (Exception e) {
		      e.printStackTrace();
		  }
	}
	
	/**
	 * Compares ids without their three-character prefix. With several matches, the first in set
	 * iteration order is returned.
	 */
	public String findRouteIdBySuffix(String suffix){
		Iterator<String> it = ReadBusInfoDB.allRouteIdList.iterator();
		while(it.hasNext()){
			String next = it.next();
			String comp = next.substring(3);
			if(suffix.equals(comp)){
				return next;
			}
		}
		return null;
	}

	/**
	 * Downloads all GMB routes of the three areas and writes idmap, route, stop and stoplocation
	 * to output. A failed area list aborts everything through the outer catch, with nothing
	 * written. A failed route or route-stop download only skips that part.
	 */
	public void downloadGmbData(String output){
		try {
			if(currentSourceName != null){
				System.out.println("Use stopLocation Info(lat/lon) from " + currentSourceName);
				System.out.println("If you want to re-download stoplocation info, remark the next line");
				ReadBusInfoDB.initialize(currentSourceName, "zh_tw");
			}

			System.out.println("Downloading GMB bus data");
			
			File outfile = new File(output);
			if(!outfile.exists()){
				outfile.mkdir();
			}
			
			String outputDir = "HKBusDataNew";
			outfile = new File(outputDir);
			if(!outfile.exists()){
				outfile.mkdir();
			}
			String routeCode[] = { "HKI", "KLN", "NT" };
			String routeCodeTc[] = { "港島區", "九龍區", "新界區" };
			String routeCodeEn[] = { "HongKong Island", "Kowloon", "New Territories" };
			StringBuilder idMapRet = new StringBuilder();
			StringBuilder routeRet = new StringBuilder();
			StringBuilder stopRet = new StringBuilder();

			HashMap<String, String> stopText = new HashMap<String, String>();
			HashMap<String, JSONObject> gmbData = new HashMap<String, JSONObject>();

			for (int i = 0; i < routeCode.length; i++) {
				String apiUrl =  ApiEndpoints.schemePrefix(1) + "data.etagmb.gov.hk/route/" + routeCode[i];
				int waitTimes = 5;
				int queryInterval = 1000;
				int retryInterval = 4000;
				// The arguments are try count, connect timeout and read timeout, in milliseconds.
				String ret = downloadWithRetry(apiUrl, waitTimes, queryInterval, retryInterval);
				JSONObject json = new JSONObject(ret);
				JSONArray dataArray = json.getJSONObject("data").getJSONArray("routes");
				
				for(int j = 0; j < dataArray.length(); j++){
					String route = dataArray.getString(j);
					System.out.println("Processing route : " + routeCode[i] + " " + route + " " + (j+1) + "/" + dataArray.length());
					String gmbDetails = new BusIdMapper().downloadCachedWithRetry( ApiEndpoints.schemePrefix(1) + "data.etagmb.gov.hk/route/" + routeCode[i] + "/" + route, 
							"get", null, null, 3);
					try {
						JSONObject obj = new JSONObject(gmbDetails);
						JSONArray di = obj.getJSONArray("data");
						for(int k = 0; k < di.length(); k++){
							JSONObject oo = di.getJSONObject(k);
							oo.put("area", routeCodeTc[i]);
							oo.put("areaen", routeCodeEn[i]);
							String routeId = String.valueOf(oo.get("route_id").toString());
							// The key is "routeId#routeName" and is split on "#" again below, so
							// neither part may contain "#".
							gmbData.put(routeId + "#" + route, oo);
						}
					} catch (Exception e) {
						System.err.println(e);  
					}
				}
			}
			
			Set<String> keys = gmbData.keySet();
			ArrayList<String> sortedKeys = new ArrayList<String>();
			sortedKeys.addAll(keys);
			Collections.sort(sortedKeys, new BjCodeComparator(this));
			
			Iterator<String> sortedIt = sortedKeys.iterator();

			while(sortedIt.hasNext()){
				String key = sortedIt.next();
				String route = key.split("#")[1];
				String routeId = key.split("#")[0];

				System.out.println("Processing " + key);

				JSONObject oo = gmbData.get(key);
				String routeTc = oo.getString("area");
				if(!routeTc.isEmpty()){
					routeTc = "@@&" + routeTc;
				}
				
				String routeEn = oo.getString("areaen");
				if(includeEnglishDest && !routeEn.isEmpty()){
					routeEn = "@@&" + routeEn;
				}else{
					routeEn = "";
				}
				
				JSONArray directionArray = oo.getJSONArray("directions");
				
				for(int k = 0; k < directionArray.length(); k++){
					JSONObject data = directionArray.getJSONObject(k);
					int seq = data.getInt("route_seq");
					String orig = data.getString("orig_tc").replace(",", "").trim();
					String dest = data.getString("dest_tc").replace(",", "").trim();
					String origDest = data.getString("orig_en").replace(",", "").trim();
					String destEn = data.getString("dest_en").replace(",", "").trim();
					if(origDest.isEmpty()) origDest = orig;
					if(destEn.isEmpty()) destEn = dest;
					
					// Only the first direction writes the route line and the two idmap keys that
					// fillRoutes checks; those keys use the first direction's ends.
					if(k == 0){
						routeRet.append(dest + routeTc + "," + orig + "," + route + "##" + 
								"專線小巴" + "," + "hkg" + routeId + "," + route + "##" + "GMB" + "," + destEn + 
								routeEn + "," + origDest + "," + route + "##" + "專線小巴" + "\n");
						idMapRet.append("hkg" + routeId + ",hkg" + routeId + "\n");
						idMapRet.append("gmb" + route + orig + dest + ",1\n");
					}
					
					String ss =  ApiEndpoints.schemePrefix(1) + "data.etagmb.gov.hk/route-stop/" + routeId + "/" + seq;
					String routeStopRet = new BusIdMapper().downloadCachedWithRetry(ss, "get", null, null, 3);

					try {
						JSONObject obj = new JSONObject(routeStopRet);
						JSONArray di = obj.getJSONObject("data").getJSONArray("route_stops");
						for(int l = 0; l < di.length(); l++){
							JSONObject oi = di.getJSONObject(l);
							String stop = oi.get("stop_id").toString();
							String stopTc = oi.getString("name_tc").replace(",", "");
							String stopEn = oi.getString("name_en").replace(",", "");
							int seqNo = oi.getInt("stop_seq");
							// Stop line fields: direction route_seq-1, stop_seq, "hkg"+routeId,
							// "hkg"+stop+"_"+direction, "hkg"+stop.
							stopRet.append((seq-1) + "," + seqNo + "," + "hkg" + routeId + ",hkg" + stop + "_" + (seq-1) + ",hkg" + stop + "\n");
							// A stop served by several routes keeps the last names read.
							stopText.put(stop, stopTc + "@@" + stopEn);
						}
					} catch (Exception e) {
					}
				}
			}

			ArrayList<String> stopSortedList = new ArrayList<String>();
			stopSortedList.addAll(stopText.keySet());
			Collections.sort(stopSortedList, new BjTextComparator(this));
			HashMap<String, String> stopIdInfo = fetchStopIdsConcurrently(stopSortedList);

			Iterator stopIt = stopSortedList.iterator();
			StringBuilder stopLonLatRet = new StringBuilder();

			while (stopIt.hasNext()) {
				String s = (String) stopIt.next();

				// keep an empty English name as its own field
				String ii[] = stopText.get(s).split("@@", -1);
				double lat = 0;
				double lng = 0;

				// Stops without a location stay at 0,0.
				String location = stopIdInfo.get(s);
				if (location != null) {
					lat = Double.parseDouble(location.split("@")[0]);
					lng = Double.parseDouble(location.split("@")[1]);
				}

				String stopTc = ii[0];
				String stopEn = ii[1];
				
				// Same field order as the other stoplocation files: id, lon, name, lat, English
				// name, name.
				stopLonLatRet.append("hkg" + s + "," + lng + "," + stopTc + "," + lat + "," + stopEn + "," + stopTc + "\n");
				idMapRet.append("hkg" + s + ",hkg" + s + "\n");
			}

			FileUtil.writeFile(output + "/idmap", idMapRet.toString());
			FileUtil.writeFile(output + "/route", routeRet.toString());
			FileUtil.writeFile(output + "/stop", stopRet.toString());
			FileUtil.writeFile(output + "/stoplocation", stopLonLatRet.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Decodes decimal numeric entities only: "&#65;" becomes "A". A hexadecimal or other
	 * non-numeric body makes parseInt throw out of this method. Values above 0xFFFF are cut to 16
	 * bits by the char cast.
	 */
	public String decodeHtmlEntities(String s) {
		Pattern p = Pattern.compile("(\\&\\#(.*?)\\;)");
		Matcher m = p.matcher(s);
		String r = s;
		while (m.find()) {
			int ks = Integer.parseInt(m.group(2));
			char t = (char) ks;
			r = r.replace(m.group(1), t + "");
		}
		if (!r.equals(s)) {
			System.out.println("Convert " + s + " -> " + r);
		}
		return r;
	}


	/**
	 * Returns station names in page order from rows of the pulldownTable tables. A row yields the
	 * first of three <td> cells, or the first of three <th> cells for header rows; other rows are
	 * skipped. mapLineName relies on the Chinese and English pages giving the same order.
	 */
	public ArrayList<String> parseStopNames(String content){
		ArrayList<String> stopList=new ArrayList<String>();
		content=content.replace("\r\n","\n");
		content=content.replace("\n","");

		Pattern pattern = Pattern.compile("<table class=\"table-d table-topline pulldownTable\">(.*?)</table>");
		Matcher matcher = pattern.matcher(content);
		while(matcher.find()){
			pattern=Pattern.compile("<tr>(.*?)</tr>");
			Matcher rowMatcher=pattern.matcher(matcher.group(1));
			while(rowMatcher.find()){
				pattern=Pattern.compile("<td>(.*?)</td>.*?<td>.*?</td>.*?<td>.*?</td>");
				Matcher m=pattern.matcher(rowMatcher.group(1));
				String stopName=null;
				if(m.find()){
					stopName=m.group(1).trim();
				}else{
					pattern=Pattern.compile("<th.*?>(.*?)</th>.*?<th.*?>.*?</th>.*?<th.*?>.*?</th>");
					m=pattern.matcher(rowMatcher.group(1));
					if(m.find()){
						stopName=m.group(1).trim().replace("&#32171;","\u7dab");
					}else{
						continue;
					}
				}
				stopList.add(stopName);
			}
		}
		return stopList;
	}

	/**
	 * Reads fPath/stoplocation.txt.
	 * @param fPath
	 * @return key: first column, value: "third column,second column"
	 */
	public HashMap loadStopLocations(String fPath) {
		HashMap map = new HashMap();
		String[] lines = FileUtil.readLine(fPath + "/stoplocation.txt");
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].isEmpty())
				continue;
			String[] datas = lines[i].split(",");
			if (datas.length != 3)
				continue;
			// Only lines with exactly three fields are used: "Name,114.17,22.30" stores
			// "22.30,114.17" under "Name".
			map.put(datas[0], datas[2].trim() + "," + datas[1].trim());
		}
		return map;
	}

	/**
	 * Builds stop, stoplocation and route files from hkmtr/route-stop.csv. Stations are named by
	 * matching English names against the Chinese and English system map pages. Any exception ends
	 * it silently.
	 */
	public void buildMtrData(String fPath) {
		try {
			HashMap stationCoordsMap = loadMrtStationCoords();
			String mtrUrl=ApiEndpoints.schemePrefix(1)+"www.mtr.com.hk/ch/customer/services/system_map.html";
			String content_ch=downloadWithRetry(mtrUrl, 5, 1000, 4000);
			FileUtil.writeFile("mtrzh.html", content_ch);
			ArrayList< String> stopNames_ch=parseStopNames(content_ch);

			mtrUrl=ApiEndpoints.schemePrefix(1)+"www.mtr.com.hk/en/customer/services/system_map.html";
			String content_en=downloadWithRetry(mtrUrl, 5, 1000, 4000);
			FileUtil.writeFile("mtren.html", content_en);
			ArrayList< String> stopNames_en=parseStopNames(content_en);

			System.out.println(stopNames_ch.size()+" "+stopNames_ch);
			System.out.println(stopNames_en.size()+" "+stopNames_en);

			System.err.println("Please update hkmtr/route-stop.csv manually if updated!!!!");
			String fdata[] = FileUtil.readLine("hkmtr/route-stop.csv");

			StringBuilder routeBuilder=new StringBuilder();
			ArrayList<String> stopLineList = new ArrayList<String>();
			StringBuilder stopBuilder=new StringBuilder();
			HashMap<String, String> outStopLineMap = new HashMap<String, String>();
			HashMap<String, String> stopCoordsMap = new HashMap<String, String>();
			String lineCode="";
			String lineName="";
			String prevStopFirstLineName="";

			for (int i = 0; i < fdata.length; i++) {
				// "Line:<CODE> <English name>" lines start a new line; other lines are "<station
				// code> <English name>". Tokens after the first are rejoined with single spaces.
				String[] cols = fdata[i].split(" ");
				String txt="";
				for(int j=1;j<cols.length;j++){
					txt+=j>1?" ":"";
					txt+=cols[j];
				}
				if (!(cols[0].startsWith("Line:"))) {
					String stopCode=cols[0];

					// Misspelled station name in the source file
					if(txt.equals("Price Edward")){
						txt=txt.replace("Price Edward","Prince Edward");
					}
					String mappedName=mapLineName(stopNames_ch, stopNames_en, txt);
					stopLineList.add(stopCode+"@"+mappedName+"@"+txt);
				} else {
					if(stopLineList.size()>0){
						// A line is flushed when the next "Line:" header or the end of the file is
						// reached. routeBuilder receives the route line and stopBuilder the stop
						// lines. outStopLineMap receives "Chinese,English" per stop and
						// stopCoordsMap receives "lat,lon".
						buildMtrRecord("hkr", lineCode, lineName, prevStopFirstLineName, stopLineList, routeBuilder, stopBuilder, outStopLineMap, stopCoordsMap);
					}

					stopLineList.clear();
					// "Line:TWL" gives "hkrTWL", which matches the routeColors keys.
					lineCode = "hkr" + cols[0].substring(5);
					lineName = mapLineName(stopNames_ch, stopNames_en, txt);
					System.out.println("Line: "+lineCode+" "+lineName+" "+txt);
					prevStopFirstLineName=txt;
				}
			}
			if(stopLineList.size()>0){
				buildMtrRecord("hkr", lineCode, lineName, prevStopFirstLineName, stopLineList, routeBuilder, stopBuilder, outStopLineMap, stopCoordsMap);
			}

			// Stop locations: own coordinates first, then the station coordinate table
			StringBuilder locationBuilder=new StringBuilder();
			ArrayList<String> stopIds=new ArrayList<String>();
			stopIds.addAll(outStopLineMap.keySet());
			Collections.sort(stopIds, new BjStopComparator(this));
			for (String stopId : stopIds) {
				String[] names = outStopLineMap.get(stopId).split(",");
				String name = names[0];
				String name_en = names[1];
				String coords = stopCoordsMap.get(stopId);
				double lat;
				double lon;
				if (coords != null) {
					String[] parts = coords.split(",");
					lat = Double.parseDouble(parts[0].trim());
					lon = Double.parseDouble(parts[1].trim());
				} else {
					// Falls back to the station code without the "hkr" prefix. With neither
					// source, the stop is placed at 0,0.
					String stationCoords = (String) stationCoordsMap.get(stopId.substring(3));
					if (stationCoords != null) {
						lat = Double.parseDouble(stationCoords.split(",")[0]);
						lon = Double.parseDouble(stationCoords.split(",")[1]);
					} else {
						System.out.println("Can't find location: " + name + " " + name_en + " " + stopId);
						lat = 0.0;
						lon = 0.0;
					}
				}
				String value = stopId + "," + lon + "," + name + "," + lat + "," + name_en + "," + name;
				locationBuilder.append(value + "\n");
			}

			// 处理路线
			File dir = new File(fPath);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			FileUtil.writeFile(fPath + "/stop", stopBuilder.toString());
			FileUtil.writeFile(fPath + "/stoplocation", locationBuilder.toString());
			FileUtil.writeFile(fPath + "/route", routeBuilder.toString());

			System.out.println("If you want to get new MRT fare data, please call getMTRFare(\""+fPath+"\")");
		}
		catch (Exception e) {
		}
	}

	/**
	 * Writes hkmtr/fare.sql: a delete of this city's hkfare3 rows, then one insert per pair of
	 * stop location and outbound stop whose two station codes have a fare. It then waits for a y/n
	 * answer on standard input before uploading. A failed download ends it silently.
	 */
	public void buildMtrFareSql(String dataDBFile)
	{
		try {
			ReadBusInfoDB.initialize(dataDBFile, "Zh_tw");
			String citycode = "";
			for (String routeId : ReadBusInfoDB.allRouteIdList) {
				// citycode is the three-character prefix of the first id in set iteration order,
				// so all ids are expected to share it.
				citycode = routeId.substring(0, 3);
				break;
			}
			String url = ApiEndpoints.schemePrefix(1) + "opendata.mtr.com.hk/data/mtr_lines_and_stations.csv";
			String content = downloadWithRetry(url, 5, 1000, 4000);
			FileUtil.writeFile("hkmtr/mtrlinesstations.csv", content);
			String[] fdata = content.replace("\r\n", "\n").split("\n");
			HashMap<String, String> stationMap = new HashMap<String, String>();
			String[] cols = fdata[0].split(",");
			for (int i = 1; i < fdata.length; i++) {
				String[] datas = fdata[i].split(",");
				// Rows whose column count differs from the header are skipped. This includes rows
				// with a quoted comma, because quotes are removed only after splitting.
				if (datas.length == cols.length) {
					for (int j = 0; j < datas.length; j++) {
						datas[j] = datas[j].replace("\"", "");
					}
					// Column 2, prefixed with citycode, matches stop location ids. Column 3 is the
					// code used in fare keys.
					stationMap.put(citycode + datas[2], datas[3]);
				} else {
					System.err.println("Error csv columns: " + fdata[i]);
					continue;
				}
			}
			url = ApiEndpoints.schemePrefix(1) + "opendata.mtr.com.hk/data/mtr_lines_fares.csv";
			content = downloadWithRetry(url, 5, 1000, 4000);
			FileUtil.writeFile("hkmtr/mtrfare.csv", content);
			fdata = content.replace("\r\n", "\n").split("\n");
			HashMap<String, String> fareMap = new HashMap<String, String>();
			cols = fdata[0].split(",");
			for (int i = 1; i < fdata.length; i++) {
				String[] datas = fdata[i].split(",");
				if (datas.length == cols.length) {
					for (int j = 0; j < datas.length; j++) {
						datas[j] = datas[j].replace("\"", "");
					}
					// The key is "from-to" built from columns 1 and 3. Value columns 7, 11 and 12
					// are written as normal, easy and discount.
					fareMap.put(datas[1] + "-" + datas[3], datas[7] + "@" + datas[11] + "@" + datas[12]);
				} else {
					System.err.println("Error csv columns: " + fdata[i]);
					continue;
				}
			}
			StringBuilder out_sb = new StringBuilder();
			out_sb.append("/*!40101 SET NAMES utf8 */;\n");
			out_sb.append("delete from hkfare3 where citycode='" + sqlText(citycode) + "';\n");
			int total = 0;
			for (String srcStopId : ReadBusInfoDB.stopLocationIdMap.keySet()) {
				StopLocation stopLocation = ReadBusInfoDB.stopLocationIdMap.get(srcStopId);
				String src = stopLocation.name;
				String src_code = stationMap.get(stopLocation.locationId);
				if (src_code == null) {
					continue;
				}
				for (String routeId : ReadBusInfoDB.allRouteIdList) {
					ArrayList<StopInfo> stopInfoList = ReadStopInfo.getStopInfoByRouteId(routeId);
					for (int i = 0; i < stopInfoList.size(); i++) {
						StopInfo si = stopInfoList.get(i);
						// Only outbound stops are used as destinations. A station on several
						// routes gives one row per route.
						if (si.goBack.equals("0")) {
							String dst = si.name();
							String dstrouteid = si.stopId;
							String dst_code = stationMap.get(si.stopLocationId);
							if (dst_code == null) {
								continue;
							}
							String fare = fareMap.get(src_code + "-" + dst_code);
							if (fare == null) {
								continue;
							}
							String[] fares = fare.split("@");
							String sql = "insert into hkfare3 (citycode,src,dstrouteid,dststopid,dst,normal,easy,discount,traveltime) values ('" + sqlText(citycode) + "','" + sqlText(src) + "','" + sqlText(routeId) + "','" + sqlText(dstrouteid) + "','" + sqlText(dst) + "',";
							sql += "'" + sqlText(fares[0]) + "','" + sqlText(fares[1]) + "','" + sqlText(fares[2]) + "',''";
							sql += ");";
							out_sb.append(sql + "\n");
							total++;
						}
					}
				}
			}
			System.out.println("Total got fare info size: " + total);
			String faredbPath="hkmtr/fare.sql";
			FileUtil.writeFile(faredbPath, out_sb.toString());
			System.out.println("SQL write to "+faredbPath);
			Scanner scanner=new Scanner(System.in);
			System.out.println("Upload fare data to server?(y/n)");
			String s=scanner.nextLine();
			if(s.startsWith("y")){
				uploadToServers(faredbPath);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Same as buildMtrFareSql, but writes hkmtr/lrtfare.sql. Station codes are location ids
	 * without their three-character prefix, and fares are columns 8, 9 and 10 keyed by columns 0
	 * and 1.
	 */
	public void buildLrtFareSql(String dataDBFile)
	{
		try {
			ReadBusInfoDB.initialize(dataDBFile, "Zh_tw");
			String citycode = "";
			for (String routeId : ReadBusInfoDB.allRouteIdList) {
				citycode = routeId.substring(0, 3);
				break;
			}
			String url = ApiEndpoints.schemePrefix(1) + "opendata.mtr.com.hk/data/light_rail_fares.csv";
			String content = downloadWithRetry(url, 5, 1000, 4000);
			FileUtil.writeFile("hkmtr/lrtrailfare.csv", content);
			String[] fdata = content.replace("\r\n", "\n").split("\n");
			HashMap<String, String> fareMap = new HashMap<String, String>();
			String[] cols = fdata[0].split(",");
			for (int i = 1; i < fdata.length; i++) {
				String[] datas = fdata[i].split(",");
				if (datas.length == cols.length) {
					for (int j = 0; j < datas.length; j++) {
						datas[j] = datas[j].replace("\"", "");
					}
					fareMap.put(datas[0] + "-" + datas[1], datas[8] + "@" + datas[9] + "@" + datas[10]);
				} else {
					System.err.println("Error csv columns: " + fdata[i]);
					continue;
				}
			}
			StringBuilder out_sb = new StringBuilder();
			out_sb.append("/*!40101 SET NAMES utf8 */;\n");
			out_sb.append("delete from hkfare3 where citycode='" + sqlText(citycode) + "';\n");
			int total = 0;
			for (String srcStopId : ReadBusInfoDB.stopLocationIdMap.keySet()) {
				StopLocation stopLocation = ReadBusInfoDB.stopLocationIdMap.get(srcStopId);
				String src = stopLocation.name;
				String src_code = stopLocation.locationId.substring(3);
				if (src_code == null) {
					continue;
				}
				for (String routeId : ReadBusInfoDB.allRouteIdList) {
					ArrayList<StopInfo> stopInfoList = ReadStopInfo.getStopInfoByRouteId(routeId);
					for (int i = 0; i < stopInfoList.size(); i++) {
						StopInfo si = stopInfoList.get(i);
						if (si.goBack.equals("0")) {
							String dst = si.name();
							String dstrouteid = si.stopId;
							String dst_code = si.stopLocationId.substring(3);
							String fare = fareMap.get(src_code + "-" + dst_code);
							if (fare == null) {
								continue;
							}
							String[] fares = fare.split("@");
							String sql = "insert into hkfare3 (citycode,src,dstrouteid,dststopid,dst,normal,easy,discount,traveltime) values ('" + sqlText(citycode) + "','" + sqlText(src) + "','" + sqlText(routeId) + "','" + sqlText(dstrouteid) + "','" + sqlText(dst) + "',";
							sql += "'" + sqlText(fares[0]) + "','" + sqlText(fares[1]) + "','" + sqlText(fares[2]) + "',''";
							sql += ");";
							out_sb.append(sql + "\n");
							total++;
						}
					}
				}
			}
			System.out.println("Total got fare info size: " + total);
			String faredbPath="hkmtr/lrtfare.sql";
			FileUtil.writeFile(faredbPath, out_sb.toString());
			System.out.println("SQL write to "+faredbPath);
			Scanner scanner=new Scanner(System.in);
			System.out.println("Upload fare data to server?(y/n)");
			String s=scanner.nextLine();
			if(s.startsWith("y")){
				uploadToServers(faredbPath);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Backslashes are doubled first, then single quotes: a'b\c becomes a''b\\c. A null value
	 * becomes the text "null".
	 */
	private static String sqlText(String value) {
		return String.valueOf(value).replace("\\", "\\\\").replace("'", "''");
	}

	/**
	 * Builds route, stop and stoplocation files from the mtr_bus_routes and mtr_bus_stops CSV
	 * files. A route text without "至" or " to " makes split(...)[1] throw, and nothing is written.
	 */
	public void buildBusRouteData(String fPath) {
		try {
			String url = ApiEndpoints.schemePrefix(1) + "opendata.mtr.com.hk/data/mtr_bus_routes.csv";
			String[] lines = downloadWithRetry(url, 5, 1000, 4000).replace("\r\n", "\n").split("\n");
			StringBuilder out_sb = new StringBuilder();
			HashSet<String> circularRoutes=new HashSet();
			String[] cols = lines[0].split(",");
			for (int i = 1; i < lines.length; i++) {
				String[] datas = lines[i].split(",");
				// Route rows are accepted only with exactly one column fewer than the header.
				if (datas.length == cols.length - 1) {
					for (int j = 0; j < datas.length; j++) {
						datas[j] = datas[j].replace("\"", "");
					}
					String route = "hkm" + datas[0];
					String routeName = datas[0];
					String routeName_full_ch = datas[2].replace(",", "");
					String routeDesc_ch = datas[1].replace(",", "");
					boolean circular=false;
					// Routes whose English text contains "Circular" get an empty start.
					if(routeName_full_ch.contains("Circular")){
						circular=true;
						circularRoutes.add(route);
					}
					String src = circular?"":routeDesc_ch.split("至")[0].replace(",", "").replace(" ", "");
					String dst = routeDesc_ch.split("至")[1].replace(",", "").replace(" ", "") + "@@" + routeDesc_ch;
					String src_en = circular?"":routeName_full_ch.split(" to ")[0].replace(",", "");
					String dst_en = routeName_full_ch.split(" to ")[1].replace(",", "") + "@@" + routeName_full_ch;
					// This is the colour suffix of the "LRT" entry in routeColors.
					String fare = resolveName("LRT");
					String sql = dst + "," + src + "," + routeName + "##港鐵巴士" + fare
							+ "," + route + "," + routeName + "##LRT" + fare
							+ "," + dst_en + "," + src_en + "," + routeName + "##港鐵巴士" + fare + "\n";
					out_sb.append(sql);
				} else {
					System.out.println("Columns not equal with first line: " + lines[i]);
					continue;
				}
			}
			System.out.println("CircularRoutes: "+circularRoutes);

			url = ApiEndpoints.schemePrefix(1) + "opendata.mtr.com.hk/data/mtr_bus_stops.csv";
			String[] lines_stop = downloadWithRetry(url, 5, 1000, 4000).replace("\r\n", "\n").split("\n");
			StringBuilder out_sb_stop = new StringBuilder();
			StringBuilder out_sb_stop_location = new StringBuilder();
			HashSet<String> values=new HashSet<>();
			String[] cols_stop = lines_stop[0].split(",");
			int lastRouteStop=0;
			for (int i = 1; i < lines_stop.length; i++) {
				String[] datas = BusDataPreparer4.splitCsvLine(lines_stop[i]);
				if (cols_stop.length != datas.length) {
					System.err.println("not equal columns: " + lines_stop[i]);
					continue;
				}

				for (int j = 0; j < datas.length; j++) {
					datas[j] = datas[j].trim();
				}

				String stop_name_enFull = datas[7].replace(",", " ");
				// A row whose English name is not single-byte in the platform default charset is
				// skipped, stop line included.
				if(stop_name_enFull.length()!=stop_name_enFull.getBytes().length){
					System.err.println("Line#"+(i+1)+":"+"Not english name:"+stop_name_enFull);
					continue;
				}
				String stop_name = datas[6].replace(",", "").replace(" (", "(");
				String stopLocationId = "hkm" + datas[3];
				String lat = datas[4];
				String lon = datas[5];
				String route = "hkm" + datas[0];
				// Directions other than "O" and "I" count as outbound.
				String goBack = datas[1].equals("O") ? "0" : datas[1].equals("I") ? "1" : "0";
				// The sequence "12.00" gives 12.
				int stopId = Integer.parseInt(datas[2].replace(".00", ""));
				// Inbound stop numbers continue after the outbound ones
				if(goBack.equals("0")){
					// lastRouteStop is the last outbound number read, so a route's outbound rows
					// must come before its inbound ones. Outbound 1..10 followed by inbound 1
					// gives 11.
					lastRouteStop=stopId;
				}
				if(goBack.equals("1")){
					stopId+=lastRouteStop;
				}
				String value = goBack + "," + stopId + "," + route + "," + stopLocationId+"_"+goBack+ "," + stopLocationId;
				out_sb_stop.append(value + "\n");
				// Each location is written once, with the names from its first row.
				if(values.contains(stopLocationId)){
					continue;
				}else{
					values.add(stopLocationId);
				}
				value = stopLocationId + "," + lon + "," + stop_name + "," + lat + "," + stop_name_enFull + "," + stop_name;
				out_sb_stop_location.append(value + "\n");
			}

			File dir = new File(fPath);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			FileUtil.writeFile(fPath + "/stop", out_sb_stop.toString());
			FileUtil.writeFile(fPath + "/stoplocation", out_sb_stop_location.toString());
			FileUtil.writeFile(fPath + "/route", out_sb.toString());
		} catch (Exception e) {
		}
	}

	// the company's display colour from routeColors as a "#RRGGBB" name suffix, or "" when it has none
	public String resolveName(String company) {
		for (int i = 0; i < routeColors.length; i += 2) {
			if (routeColors[i].equals(company))
				return "#" + routeColors[i + 1];
		}
		return "";
	}

	public HashSet loadStopLocations() {
		HashSet set = new HashSet();
		try {
			String[] lines = FileUtil.readLine("hkblrt/stoplocation.csv");
			for (int i = 0; i < lines.length; i++) {
				set.add(lines[i]);
			}
		} catch (Exception ex) {
		}
		return set;
	}


    /**
     * Reads stops.txt into fareMap as first column → "third column,fourth column", which
     * fillStopResults uses as "lat,lon". The header line is skipped. Lines that do not split into
     * exactly 7 fields after quote handling are reported and skipped. A missing file leaves
     * fareMap empty.
     */
    public void loadFares(String csvFile) {
        fareMap.clear();
        try {
            FileInputStream fis;
            InputStreamReader isr;
            BufferedReader br;
            String s;
            int line = 0;
            File f = new File(csvFile);
            fis = new FileInputStream(f);
            isr = new InputStreamReader(fis, "UTF-8");
            br = new BufferedReader(isr);

            while ((s = br.readLine()) != null) {
                line++;
                if (line == 1) continue;
                if (s.startsWith("\uFEFF"))
                    s = s.substring(1);
                s = stripQuotedCommas(s);
                s = s.replaceAll("\"(.*?)\"","$1");
                String[] parts = s.split(",");
                if (parts.length!=7){
                    System.out.println("Err format line"+s);
                    continue;
                }
                String head = parts[0];
                String fares = parts[2] + "," + parts[3];
                fareMap.put(head, fares);
            }
        } catch (Exception e) {
        }
    }


    /**
     * Parses the English schedule page like prepareLrtData and maps each bare route number to
     * "start@end". Circular routes get the same text for both ends. A failed download throws.
     */
    public void loadRouteSchedules(HashMap map) {
        String url = ApiEndpoints.schemePrefix(1) + "www.mtr.com.hk/en/customer/services/schedule_index.html";
        String d = downloadWithRetry(url, 5, 1000, 4000);
        Pattern p = Pattern.compile("<a class=\"list_btn\" title=\"(.*?)\".*?\">(.*?)</a>");

        String seperator = "<div class=\"scheduleBox\">";
        int start = 0;
        HashSet circleRoutes = new HashSet();
        while (true) {
            start = d.indexOf(seperator, start);
            if (start < 0)
                break;
            int endIndex = d.indexOf("</div>", start + 1);

            String sub = d.substring(start, endIndex);
            Matcher m = p.matcher(sub);
            while (m.find()) {
                String no = m.group(1).trim();
                String srcDst = m.group(2).trim().replace("&#x7DAB;", "線");
                String src = "";
                String dst = "";
                if (srcDst.contains("Circular Route")) {
                    srcDst = srcDst.replace("Circular Route", "");
                    circleRoutes.add("");
                    src = srcDst.replace(no, "").trim();
                    dst = srcDst.replace(no, "").trim();
                } else {
                    String[] srcDstParts = srcDst.split("-");
                    if (srcDstParts.length != 2) {
                        System.err.println("Invalid route src/dest: " + srcDst);
                        continue;
                    }
                    src = srcDstParts[0].trim();
                    dst = srcDstParts[1].trim();
                    src = src.replace(no, "").trim();
                    dst = dst.replace(no, "").trim();
                }
                map.put(no, src + "@" + dst);
            }
            start = endIndex + 1;

        }
        return;
    }


    /**
     * "<STOP_ID>123</STOP_ID>" gives ["STOP_ID","123"]. Returns null when there is no '<', no '>'
     * after it, or no closing '<', as with a self-closing tag. Attributes stay part of the tag
     * name.
     */
    public String[] splitTagAndText(String s) {
        int start = s.indexOf("<", 0);
        if (start < 0) {
            return null;
        }
        int middle = s.indexOf(">", start);
        if (middle < 0) {
            return null;
        }
        int end = s.indexOf("<", middle);
        if (end < 0)
            return null;
        return new String[] { s.substring(start + 1, middle), s.substring(middle + 1, end) };
    }


    public String matchGroup(String s, String regex) {
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(s);
        if (m.find()) {
            return m.group(1);
        }
        return null;
    }


    /**
     * No separator is inserted, so dst must end with a line break for the appended rows to stay
     * separate.
     */
    public void appendFile(String src, String dst) {
        try {
            String srcContent = FileUtil.read(src, "UTF-8");
            String dstContent = FileUtil.read(dst, "UTF-8");
            FileUtil.writeFile(dst, dstContent + srcContent);

        } catch (Exception ex) {
        }
    }


    /**
     * HTTPS only, with the same cast as downloadWithRetry. The read timeout is 990000 ms (16.5
     * minutes) and the connect timeout keeps its default. Returns true only after a 200 reply has
     * been written fully.
     */
    public boolean downloadFile(String url, String fileName) {
        String fixedUrl = url.replace("+", "%20");
        boolean success = false;
        try {
            if (debug) {
                System.out.println("[BUS] Downloading ...." + fixedUrl);
            }
            URL u = new URL(fixedUrl);
            installSslContext();
            HttpsURLConnection conn = (HttpsURLConnection) u.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("User-Agent", "Mozilla/5.0");
            conn.setReadTimeout(990000);
            int responseCode = conn.getResponseCode();
            if (responseCode == 200) {
                InputStream is = conn.getInputStream();
                FileOutputStream fos = new FileOutputStream(fileName);
                byte[] buffer = new byte[8192];
                int read;
                while ((read = is.read(buffer)) > 0) {
                    fos.write(buffer, 0, read);
                }
                fos.close();
                is.close();
                success = true;
                if (debug) {
                    System.out.println("File downloaded to " + fileName);
                }
            } else if (debug) {
                System.out.println("No file to download. Server replied HTTP code: " + responseCode);
            }
            conn.disconnect();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return success;
    }
}
