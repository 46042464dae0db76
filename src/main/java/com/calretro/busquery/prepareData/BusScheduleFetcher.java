package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches bus timetable pages for a route chosen by the three-letter prefix of its id and turns
 * them into HTML fragments. Network and parse failures are printed or swallowed, and the result is
 * then an empty or partial string.
 */
public class BusScheduleFetcher {
	private static final String userAgent = "Mozilla/5.0";
	private static boolean debugEnabled = false;

	// ---------------------------------------------------------
	// head tags of schedule information
	private static String[] sectionHeaders = {
			"<h3 class=\"hd\">起訖站</h3>",
			"<h3 class=\"hd\">服務專線</h3>",
			"<h3 class=\"hd\">發車時間(平日)</h3>",
			"<h3 class=\"hd\">發車間距(平日)</h3>",
			"<h3 class=\"hd\">平日班表</h3>",
			"<h3 class=\"hd\">發車時間(假日)</h3>",
			"<h3 class=\"hd\">發車間距(例假日)</h3>",
			"<h3 class=\"hd\">假日班表</h3>",
			"<h3 class=\"hd\">票價資訊</h3>"
		};
	
	/**
	 * This array runs parallel to sectionHeaders by index, and entry i replaces header i in the
	 * output. The empty entries at 3, 4, 6 and 7 emit those sections with no header, except where
	 * buildRouteInfoBlock borrows entry 2 or 5.
	 */
	private static String[] sectionFallbackHeaders = {
			"<h3 class=\"hd\">起訖站</h3>",
			"<h3 class=\"hd\">服務專線</h3>",
			"<h3 class=\"hd\">平日發車資訊</h3>",
			"",
			"",
			"<h3 class=\"hd\">假日發車資訊</h3>",
			"",
			"",
			"<h3 class=\"hd\">票價資訊</h3>"
	};
	
	// head tags of route information
	private static String[] infoPatterns = {
			"起訖站名：(.*?)&nbsp;",
			"<li>業者服務電話 :(.*?)<\\/li>",
			"頭末班車&nbsp;&nbsp;平日：(.*?)&nbsp",
			"頭末班車.*?假日：(.*?)<\\/li>",
			"<li>平日：(.*?)<\\/li>", 
			"<li>假日：(.*?)<\\/li>", 
			"<li>分段緩衝區：(.*?)<\\/li>"			
			}; 

	/**
	 * Indexed by the infoPatterns position, so both arrays must keep the same length and order.
	 */
	private static String[] infoHeaders = {
			"<h3 class=\"hd\">起訖站</h3>",
			"<h3 class=\"hd\">服務專線</h3>",
			"<h3 class=\"hd\">頭末班車: 平日</h3>",
			"<h3 class=\"hd\">頭末班車: 假日</h3>",
			"<h3 class=\"hd\">發車間距: 平日</h3>",
			"<h3 class=\"hd\">發車間距: 假日</h3>",
			"<h3 class=\"hd\">票價資訊</h3>"
		};
	// ---------------------------------------------------------
	
	private static void installDefaultSslContext() {
		// Use the platform's default trust managers to validate certificate chains
		TrustManager[] trustManagers = null;

		// Install the TLS context
		SSLContext sc;
		try {
			sc = SSLContext.getInstance("TLS");
			// Null key and trust managers select the platform defaults. The factory is set
			// process-wide, so it applies to every HttpsURLConnection opened after this call.
			sc.init(null, trustManagers, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static String fetchPage(String url) {
		// The test is a case-insensitive substring match anywhere in the URL, not only in the
		// scheme.
		if (url.toLowerCase().contains("https")) {
			return fetchHttps(url);
		}
		StringBuilder response = new StringBuilder();
		try {
			if (debugEnabled) {
				System.out.println("[BUS] Downloading ...." + url);
			}
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("GET");
			connection.setRequestProperty("User-Agent", userAgent);

			int responseCode = connection.getResponseCode();

			if (responseCode == HttpURLConnection.HTTP_OK) { // success
				InputStream in = connection.getInputStream();
				InputStreamReader inp = new InputStreamReader(in);
				BufferedReader reader = new BufferedReader(inp);

				String line;
				// readLine drops line terminators, so the body comes back as one line. The regexes
				// elsewhere have no DOTALL flag and depend on this.
				while ((line = reader.readLine()) != null) {
					response.append(line);
				}
				reader.close();
				inp.close();
				in.close();
			} else {
				if (debugEnabled) {
					System.out.println("No file to download. Server replied HTTP code: " + responseCode);
				}
			}
			connection.disconnect();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The result is empty on a non-200 reply or an I/O error; callers treat empty as a failed
		// download.
		return response.toString();
	}

	// transfer the schedule html in json format to normal html
	public static String buildJsonScheduleHtml(String routeId, String htmlFile) {
		StringBuilder scheduleInfo = new StringBuilder();
		try {
			JSONArray scheduleJson = new JSONArray(htmlFile);
			scheduleInfo.append("<h3 class=\"head\">" + routeId + "</h3>");
			scheduleInfo.append("<table>");
			scheduleInfo.append("<tr><td>發車時間</td><td>車號</td><td>車型</td></tr>");
			for (int i = 0; i < scheduleJson.length(); i++) {
				JSONObject localObj = scheduleJson.getJSONObject(i);
				String timeInfo = localObj.getString("schedule_time");
				String carId = "";
				String carType = "";
				// type_name is read only after id is found, so a car without id leaves both cells
				// blank.
				try {
					carId = localObj.getJSONObject("car").getString("id");
					try {
						carType = localObj.getJSONObject("car").getString("type_name");
					} catch (Exception e2) {
					}
				} catch (Exception e1) {
				}
				scheduleInfo.append("<tr><td>" + timeInfo + "</td><td>" + carId + "</td><td>" + carType + "</td></tr>");
			}
			scheduleInfo.append("</table>");
		} catch (Exception e) {
		}
		return scheduleInfo.toString();
	}

	private static String decodeUrlTemplate(String url) {
		String temp = "";
		// The tokens xx*, aa+ and bb- become "." and yy*, zz* become "/". They run over the whole
		// string, including the scheme the callers prepend.
		temp = url.replace("xx*", ".").replace("yy*", "/").replace("aa+", ".").replace("bb-", ".").replace("zz*", "/");
		return temp;
	}

	private static String buildHttpUrl(String body) {
		String url = "http";
		url += "://";
		return decodeUrlTemplate(url + body);
	}

	private static String buildHttpsUrl(String body) {
		String url = "http" + "s";
		url += "://";
		return decodeUrlTemplate(url + body);
	}

	public static String fetchRouteSchedule(String pageUrl, String routeName, String routeComb) {
		String result = "";
		String url = "";
		if (pageUrl.startsWith("lon")) {
			StringBuilder sb;
			if (routeComb.equals("0")) {
				sb = new StringBuilder(ApiEndpoints.schemePrefix(1));
				sb.append("tfl.gov.uk/bus/timetable/");
				sb.append(routeName);
				sb.append("?direction=outbound");
			} else {
				sb = new StringBuilder(ApiEndpoints.schemePrefix(1));
				sb.append("tfl.gov.uk/bus/timetable/");
				sb.append(routeName);
				sb.append("?direction=inbound");
			}
			// find the first stop of the route
			String file = BusScheduleFetcher.fetchPage(sb.toString());
			String stationUrl = BusScheduleFetcher.findFirstStopUrl(file);
			// The suffix is added even when no stop link was found, giving "@@@OK" alone.
			stationUrl += "@@@OK";
			return stationUrl;
		} else if (pageUrl.startsWith("ntp") || pageUrl.startsWith("tpe") || pageUrl.startsWith("smr")) {
			String token = BusDataClient.getTokenParam();
			StringBuilder sb = new StringBuilder();
			sb.append(ApiEndpoints.currentHost());
			sb.append(BusDataClient.getPathSegmentOne());
			sb.append("zz*getBus");
			sb.append("52842");
			sb.append(BusDataClient.getPathSegmentTwo());
			sb.append("?routeid=");
			sb.append(pageUrl);
			sb.append(token);
			
			String baseUrl = sb.toString();
			url = BusDataClient.buildUrl(baseUrl);
		} else if (pageUrl.startsWith("kee")) {
			// The regex keeps the text up to the first run of digits, so "104新豐街-經祥豐街" becomes
			// "104". A name with no digit is kept whole.
			url = buildHttpsUrl(TextMapper.translate(decodeUrlTemplate("wwwxx*klcbaaa+govbb-tw"))+"yy*bus_route.aspx?no=4&busno=" + routeName.replaceAll("^(.*?\\d+).*", "$1"));
		} else if (pageUrl.startsWith("int") || pageUrl.startsWith("hsc") || pageUrl.startsWith("hsn")
				|| pageUrl.startsWith("mia") || pageUrl.startsWith("chc") || pageUrl.startsWith("nan")
				|| pageUrl.startsWith("cyi") || pageUrl.startsWith("yun") || pageUrl.startsWith("cyc")
				|| pageUrl.startsWith("pin") || pageUrl.startsWith("hua") || pageUrl.startsWith("tai")
				|| pageUrl.startsWith("yil") || pageUrl.startsWith("kin") || pageUrl.startsWith("pen")) {
			// The id is whatever follows the three-letter prefix.
			String bid = pageUrl.substring(3);
			int cityId = BusDataPreparer3.getGroupCode(pageUrl.substring(0, 3));
			if (cityId != -1) {
				// This trims cityId - 4 trailing characters; for example, code 6 turns "12345"
				// into "123". The code must lie between 4 and 4 plus the id length or substring
				// throws, and this runs outside the try below.
				if (bid.length() >= 1) { // cut a suffix whose length depends on the group code
					cityId = cityId - 4;
					bid = bid.substring(0, bid.length() - cityId);
				}
			}
			Date now = new Date();
			// Date counts years from 1900 and months from 0, hence the offsets. The parameter is a
			// four-digit year, then a two-digit month and day, separated by "/".
			int year = now.getYear() + 1900;
			String month = String.format("%04d", year); 
			String date = String.format("%02d", now.getMonth() + 1);
			String day = String.format("%02d", now.getDate());
			String dateParam = month+"/"+date+"/"+day;
			StringBuilder sb = new StringBuilder();
			sb.append(TextMapper.translate(decodeUrlTemplate("wwwxx*taiwanbusxx*tw")));
			sb.append("yy*eBUSPageyy*jsonyy*TimeTableAPIByWeek.aspx?RouteId=");
			sb.append(bid);
			sb.append("&SearchDate=");
			sb.append(dateParam);
			
			url = buildHttpsUrl(sb.toString());
			// "kin" replaces the https URL built above with its own http URL, using the same id
			// and date.
			if (pageUrl.startsWith("kin")) {
				sb = new StringBuilder();
				sb.append(TextMapper.translate(decodeUrlTemplate("ebusxx*kinmenxx*govaa+tw")));
				sb.append("yy*apizz*route");
				sb.append("zz*");
				sb.append(bid);
				sb.append("/schedule?date=");
				sb.append(dateParam);
				url = buildHttpUrl(sb.toString());				
			}
		} else if (pageUrl.startsWith("tch")) {
			String bid = pageUrl.substring(3);
			StringBuilder sb = new StringBuilder();
			sb.append(TextMapper.translate(decodeUrlTemplate("citybusxx*taichungxx*govbb-tw")));
			sb.append("yy*ebuszz*route-mapyy*");
			sb.append(bid);
			url = buildHttpsUrl(sb.toString());		
		} else if (pageUrl.startsWith("tao")) {
			String bid = pageUrl.substring(3);
			StringBuilder sb = new StringBuilder();
			sb.append(TextMapper.translate(decodeUrlTemplate("ebusaa+tycgbb-govaa+tw")));
			sb.append("yy*tybusyy*GetTimeTable1.php?useXno=1&route=");
			sb.append(bid);
			url = buildHttpsUrl(sb.toString());
		} else if (pageUrl.startsWith("tan")) {
			String bid = pageUrl.substring(3);
			StringBuilder sb = new StringBuilder();
			sb.append(TextMapper.translate(decodeUrlTemplate("busmapaa+tainanaa+govbb-tw")));
			sb.append("yy*ebusyy*pathInfo.jsp?pathId=");
			sb.append(bid);
			url = buildHttpUrl(sb.toString());
		} else if (pageUrl.startsWith("ksn")) {
			String bid = pageUrl.substring(3);
			StringBuilder sb = new StringBuilder();
			sb.append(TextMapper.translate(decodeUrlTemplate("ibusxx*tbkcaa+govxx*tw")));
			sb.append("yy*ibuszz*road-mapyy*");
			sb.append(bid);
			url = buildHttpsUrl(sb.toString());
		} else if (pageUrl.startsWith("len")) {
			result += "<div class=\"bus_car\">";
			result += "<table width=\"900\" height=\"2500\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\">";
			result += "<tr><td align=\"left\"><img src=\"";
			result += ApiEndpoints.schemePrefix(1);
			result += "www.matsu-ebus.tw/images/2/南竿班車時刻103 10 18-1.jpg\" width=\"900\" height=\"1238\" /></td>";
			result += "</tr>";
			result += "<tr style=\"display: block\"><td width=\"900\"></td></tr>";
			result += "<tr style=\"display: block\">";
			result += "<td align=\"left\"><!--<iframe  scrolling=\"no\" src=\"images/2/北竿班車時刻表-104 12 17.pdf\" width=\"900\" height=\"1238\" ></iframe>-->";
			result += "<img src=\"";
			result += ApiEndpoints.schemePrefix(1);
			result += "www.matsu-ebus.tw/images/2/北竿班車時刻表-104 12 17-1.jpg\" width=\"900\" height=\"1238\" />";
			result += "<!--<object data=\"images/2/北竿班車時刻表-104 12 17.pdf\" type=\"application/pdf\"  "
					+ " width=\"900\" height=\"1238\" />-->";
			result += "</td>";
			result += "</tr>";
			result += "</table>";
			result += "</div>"; // bus_car
			return result;
		} else {
			return "";
		}
		// Every prefix that left the first chain without returning must appear here, or url is
		// built but never fetched.
		try {
			if (pageUrl.startsWith("kee")) {
				result = fetchPage(url);
			} else if (pageUrl.startsWith("smr") || pageUrl.startsWith("tpe") || pageUrl.startsWith("ntp")) {
				result = BusDataClient.downloadText(url);
				// The labels and class names are rewritten to the names used by the rest of this
				// output. Each replacement must run only once, because "緩衝區間" contains "緩衝區" and a
				// second pass would lengthen it again.
				result = result.replace("起　點", "起站");
				result = result.replace("訖　點", "訖站");
				result = result.replace("票　價", "收費方式");
				result = result.replace("緩衝區", "緩衝區間");
				result = result.replace("\"ib\"", "\"sc\"");
				result = result.replace("\"hd\"", "\"head\"");
				result = result.replace("route_info", "ri");
			} else if (pageUrl.startsWith("int") || pageUrl.startsWith("tan") || pageUrl.startsWith("tch")
					|| pageUrl.startsWith("tao") || pageUrl.startsWith("hsc") || pageUrl.startsWith("hsn")
					|| pageUrl.startsWith("mia") || pageUrl.startsWith("chc") || pageUrl.startsWith("nan")
					|| pageUrl.startsWith("cyi") || pageUrl.startsWith("yun") || pageUrl.startsWith("cyc")
					|| pageUrl.startsWith("pin") || pageUrl.startsWith("hua") || pageUrl.startsWith("tai")
					|| pageUrl.startsWith("yil") || pageUrl.startsWith("kin") || pageUrl.startsWith("pen")
					|| pageUrl.startsWith("ksn")) {
				if (pageUrl.startsWith("kin")) {
					String js = fetchPage(url);
					result = buildJsonScheduleHtml(routeName, js);
				} else if (pageUrl.startsWith("tch") || pageUrl.startsWith("ksn")) {
					result = url+"@@@ok";
				} else {
					// "urlonly" is honoured only in this branch; "kin", "tch" and "ksn" never
					// reach it.
					if (routeName.toLowerCase().equals("urlonly")) {
						result = "URL";
					} else if (pageUrl.startsWith("tao") || pageUrl.startsWith("int") ||
							pageUrl.startsWith("hsc") || pageUrl.startsWith("hsn") || pageUrl.startsWith("mia")
							|| pageUrl.startsWith("chc") || pageUrl.startsWith("nan") ||
							pageUrl.startsWith("cyi") || pageUrl.startsWith("yun") || pageUrl.startsWith("cyc")
							|| pageUrl.startsWith("pin") || pageUrl.startsWith("hua") ||
							pageUrl.startsWith("tai") || pageUrl.startsWith("yil") || pageUrl.startsWith("kin")
							|| pageUrl.startsWith("pen")) {
						// The listed prefixes are read with fetchPdfPreview; "tan" falls through
						// to fetchPage.
						result = fetchPdfPreview(url);
					} else {
						result = fetchPage(url);
					}
					// Leaving an empty body unprefixed is what lets loadRouteTimes read arr[1]
					// safely. "url@@@" alone would split into a single element.
					if (!result.isEmpty()) {
						result = url+"@@@"+result;
					}
				}
			}
		} catch (Exception e) {
		}
		return result;
	}
	
	/**
	 * The method reads the "<br>"-separated text in the page's hidden div. It returns result
	 * unchanged when there is no such div or when any step throws. It appends one object per
	 * complete day type to the caller's relations array.
	 */
	public static String parseTimetable(String result, JSONArray relations, int orderId, String stopId) {
		StringBuilder sb = new StringBuilder();
		try {
			Pattern tbPattern = Pattern.compile("<div style='display:none'>(.*?)<\\/div>");
			Matcher tbMatcher = tbPattern.matcher(result);
			if (!tbMatcher.find()) {
				return result;
			}
			String stringJsonTb = tbMatcher.group(1);
			
			Pattern catPattern = Pattern.compile("(Category:.*?)<br><br>");
			Matcher catMatcher = catPattern.matcher(stringJsonTb);
			
			HashMap<String, String> firstTimeMap = new HashMap<>();
			HashMap<String, String> lastTimeMap = new HashMap<>();
			
			while (catMatcher.find()) {
				// parse the first and last departure times
				boolean isFirstTime = false;
				boolean isLastTime = false;
				String itemData = catMatcher.group(1);
				String[] subTime = itemData.split("<br>");
				String dayType = "";
				String retTime = "";
				for (int i = 0; i < subTime.length; i++) {
					// Only "key:value" lines with exactly one colon are used, so times must come
					// as HHMM, such as "0530", not "05:30".
					String[] categoryTime = subTime[i].split(":");
					if (categoryTime.length == 2) {
						if (categoryTime[0].trim().equals("Category")) {
							if (categoryTime[1].trim().equals("LAST_TRAIN")) {
								isLastTime = true;
							} else if (categoryTime[1].trim().equals("FIRST_TRAIN")) {
								isFirstTime = true;
							}
						}
						if (categoryTime[0].trim().equals("Day Type")) {
							dayType = dayTypeName(categoryTime[1].trim());
						}
						if (categoryTime[0].trim().equals("Time")) {
							retTime = formatTimeHHMM(categoryTime[1].trim());
						}
					}
				}
				// A block counts only with a day type, a time and a FIRST_TRAIN or LAST_TRAIN
				// flag. A later block for the same day type overwrites an earlier one.
				if (!dayType.isEmpty() && isFirstTime && !retTime.isEmpty()) {
					firstTimeMap.put(dayType, retTime);
				}
				if (!dayType.isEmpty() && isLastTime && !retTime.isEmpty()) {
					lastTimeMap.put(dayType, retTime);
				}
			}
			
			// The sections are split on the dashed separator. Lines in sections 2 and 3 need at
			// least 7 and 6 comma fields, with the day type at [3], the kind or period at [5] and
			// the minutes at [6]. A shorter line throws and sends the whole method to the catch.
			String[] stringJsonRoute = stringJsonTb.split("---------------<br>");
			catMatcher = catPattern.matcher(stringJsonTb);
			HashMap<String, String> peakTimeMap = new HashMap<>();
			HashMap<String, String> offPeakTimeMap = new HashMap<>();
			// peak periods per day type
			HashMap<String, ArrayList<String>> peakPeriodMap = new HashMap<>();
			ArrayList<String> saudGazetteList = new ArrayList<>();

			for (int i = 0; i < stringJsonRoute.length; i++) {
				String[] subTime = stringJsonRoute[i].split("<br>");
				// 2: peak, off-peak frequency
				// 3: peak period
				// 4: extra lines appended at the end
				if (i == 2) {
					String dayType = "";
					for (int j = 0; j < subTime.length; j++) {
						String[] tmp = subTime[j].split(",");
						dayType = dayTypeName(tmp[3].trim());

						if (tmp[5].trim().equals("PEAK")) {
							peakTimeMap.put(dayType, tmp[6].trim());
						} else if (tmp[5].trim().equals("OFF-PEAK")){
							offPeakTimeMap.put(dayType, tmp[6].trim());
						}
					}
				} else if (i == 3) {
					for (int j = 0; j < subTime.length; j++) {
						String[] tmp = subTime[j].split(",");
						String dayType = dayTypeName(tmp[3].trim());
						String period = tmp[5].trim();
						ArrayList<String> list = peakPeriodMap.get(dayType);
						if (list == null) {
							list = new ArrayList<>();
							list.add(period); 
							peakPeriodMap.put(dayType, list);
						} else {
							list.add(period);
						}
					}
				} else if (i == 4) {
					for (int j = 0; j < subTime.length; j++) {
						String[] tmp = subTime[j].split(",");
						if (tmp.length > 1) {
							saudGazetteList.add(tmp[1].trim());
						}
					}
				}
			}
			// Only day types with both a first and a last time produce output. A missing frequency
			// or peak period shows "-".
			for (String dayType : firstTimeMap.keySet()) {
				String firstTime = firstTimeMap.get(dayType);
				String lastTime = lastTimeMap.get(dayType);
				String peakMinute = peakTimeMap.get(dayType);
				String offpeakMinute = offPeakTimeMap.get(dayType);
				String PeakPeriod = "-";
				if (peakMinute == null) {
					peakMinute = "-";
				}
				if (offpeakMinute == null) {
					offpeakMinute = "-";
				}
				ArrayList<String> peakPeriod = peakPeriodMap.get(dayType);
				StringBuilder peakPeriodStr = new StringBuilder();
				if (peakPeriod != null) {
					for (String p: peakPeriod) {
						if (!peakPeriodStr.toString().isEmpty()) {
							peakPeriodStr.append("<br>");
						}
						// "0700 to 0930" becomes "07:00 to 09:30" and then "07:00-09:30".
						p = p.replaceAll("(\\d{2})(\\d{2})(.*?)(\\d{2})(\\d{2})", "$1:$2$3$4:$5");
						p = p.replace(" to ", "-");
						peakPeriodStr.append(p);	
					}
				}
				if (!peakPeriodStr.toString().isEmpty()) {
					PeakPeriod = peakPeriodStr.toString(); 
				}
				if (firstTime != null && lastTime != null && peakMinute != null && offpeakMinute != null) {
					sb.append("<table>");
					sb.append("<tr><td colspan=3 class=\"weekday\">"+dayType+"</td></tr>");
					sb.append("<tr><td>First Train</td><td colspan=2>"+firstTime+"</td></tr>");
					sb.append("<tr><td>Last Train</td><td colspan=2>"+lastTime+"</td></tr>");
					sb.append("<tr><td>Frequency</td><td>Peak</td><td>Off-Peak</td></tr>");
					sb.append("<tr><td>(Minutes)</td><td>"+peakMinute+"</td><td>"+offpeakMinute+"</td></tr>");
					sb.append("<tr><td>Peak Periods</td><td colspan=2>"+PeakPeriod+"</td></tr>");
					sb.append("</table>");
					sb.append("<br>");

					JSONObject jobj = new JSONObject();
					// The day code is "0" for Sunday/holiday and "6" for Saturday. Any other
					// label, including an unmapped raw code, counts as weekdays "12345".
					String daytype = "12345";
					if (dayType.equals("Sunday/Public Holiday")) {
						daytype = "0";
					} else if (dayType.equals("Saturday")) {
						daytype = "6";
					}
					jobj.put("daytype", daytype);
					jobj.put("start", firstTime);
					jobj.put("end", lastTime);
					jobj.put("seq", orderId);
					jobj.put("stopid", stopId);
					relations.put(jobj);
				}
			}
			for (String d: saudGazetteList) {
				sb.append(d);
				sb.append("<br>");
			}
			result = sb.toString();
			System.out.println(relations);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Each route's times are joined with "#" in HashSet iteration order, which is unspecified.
	 * Elements must be Strings or the cast throws. An empty result still adds a "#" once the
	 * output is non-empty.
	 */
	public static String buildScheduleSummary(HashSet allRouteIdList) {
		HashMap<String, String> scheduleMapping = new HashMap<String, String>();
		StringBuilder sb = new StringBuilder();
		for (Object rid: allRouteIdList) {
			String routeId = (String) rid;
			String str = loadRouteTimes(routeId);
			if (!sb.toString().isEmpty()) {
				sb.append("#");
			}
			sb.append(str);
		}
		return sb.toString();
	}
	
	public static void exportTaichungSchedules() {
		ReadBusInfoDB.initialize("citydb2/bustaichungdb", "Zh_tw");
		System.out.println(buildScheduleSummary(ReadBusInfoDB.allRouteIdList));
	}
	
	public static void exportTaoyuanSchedules() {
		ReadBusInfoDB.initialize("citydb/bustaoyuandb", "Zh_tw");
		System.out.println(buildScheduleSummary(ReadBusInfoDB.allRouteIdList));
	}
	
	public static void main(String[] args) {
		debugEnabled = true;
		String result = fetchRouteSchedule("kee1042", "104新豐街-經祥豐街", "0");
		System.out.println(result);
	}
	
	/**
	 * A missing start or end leaves that side empty, as in " - ". The labels contain an
	 * ideographic space and must match the page exactly.
	 */
	public static String parseRouteName(String result) {
		// start stop and end stop, joined by " - "
		String routeName = "";
		String regex = "<li><span>起　點:</span>(.*?)</li>";
		Pattern ptn = Pattern.compile(regex);
		Matcher mat = ptn.matcher(result);
		if (mat.find()) {
			routeName = mat.group(1);
		}
		String endName = "";
		regex = "<li><span>訖　點:</span>(.*?)</li>";
		ptn = Pattern.compile(regex);
		mat = ptn.matcher(result);
		if (mat.find()) {
			endName = mat.group(1);
		}
		return routeName + " - " + endName;
	}

	/**
	 * The first <li> is taken as the company and the second as the number. Further items are
	 * ignored, and missing ones stay empty.
	 */
	public static String parseContactLine(String result) {
		String number = "";
		String company = "";
		String regex = "<li>(.*?)</li>";
		Pattern ptn = Pattern.compile(regex);
		Matcher mat = ptn.matcher(result);
		int i = 0;
		while (mat.find()) {
			if (i == 0) {
				company = mat.group(1);
			}
			if (i == 1) {
				number = mat.group(1);
			}
			i += 1;
		}
		return company + " : " + number;
	}

	/**
	 * Sections are visited in ascending order, so the flags for indexes 2 and 5 are set before 3
	 * and 6 read them. Without its time header, the interval section takes the "發車資訊" header
	 * instead of none.
	 */
	public static String buildRouteInfoBlock(String result) {
		boolean isWeekdayInfoNotExist = false;
		boolean isHoildayInfoNotExist = false;
		StringBuilder sb = new StringBuilder();
		sb.append("<div class=\"ib\">");
		for (int i = 0; i < sectionHeaders.length; i++) {
			String appendString = "";
			int startPos = result.indexOf(sectionHeaders[i]);
			if (startPos >= 0) {
				int endPos = result.indexOf("</ul>", startPos);
				if (endPos >= 0) {
					String headerText = sectionFallbackHeaders[i];
					if (i == 3 && isWeekdayInfoNotExist) {
						headerText = sectionFallbackHeaders[2];
					} else if (i == 6 && isHoildayInfoNotExist) {
						headerText = sectionFallbackHeaders[5];
					}
					// Adding 5 keeps the closing "</ul>" in the copied text.
					appendString = headerText + result.substring(startPos+sectionHeaders[i].length(), endPos+5);
					if (i == 0) { // route info
						String routeName = parseRouteName(result.substring(startPos+sectionHeaders[i].length(), endPos+5));
						appendString = "<h3 class=\"hd\">" + routeName + "</h3>";
					} else if (i == 1) {
						String serviceLine = parseContactLine(result.substring(startPos+sectionHeaders[i].length(), endPos+5));
						appendString = "<ul class=\"ri\"><li><span>" + serviceLine + "</span></li></ul>";
					}
					sb.append(appendString);
				}				
			} else {
				if (i == 2) {
					isWeekdayInfoNotExist = true;
				}
				if (i == 5) {
					isHoildayInfoNotExist = true;
				}
			}
		}
		sb.append("</div>");
		return sb.toString();
	}
	
	public static String parseRouteInfoSection(String result) {
		// Line breaks are removed because the patterns below have no DOTALL flag.
		result = result.replace("\r\n", "").replace("\n", "");
		StringBuilder builder = new StringBuilder();
		builder.append("<div class=\"ib\">");
		int startPos = 0;
		int endPos = 0;
		startPos = result.indexOf("<div class=\"rt_infoblock_content hidden\" id=\"pl_route_info\">");
		if (startPos < 0) {
			builder.append("</div>");
			return builder.toString();
		}
		endPos = result.indexOf("</div>", startPos);
		if (endPos < 0) {
			builder.append("</div>");
			return builder.toString();
		}
		// 60 is the length of the opening div tag
		result = result.substring(startPos+60, endPos-1);
		for (int i = 0; i < infoPatterns.length; i++) {
			String regex = infoPatterns[i];
			Pattern ptn = Pattern.compile(regex);
			Matcher mat = ptn.matcher(result);
			String value = "";
			String header = infoHeaders[i];
			if (mat.find()) {
				// ASCII and fullwidth semicolons both become line breaks.
				value = mat.group(1).trim().replace(";", "<br>").replace("；", "<br>");
			}
			if (!value.isEmpty()) {
				header += "<ul class=\"ri\"><li>"+value+"</li></ul>";
			} else {
				header += "<ul class=\"ri\"><li>—</li></ul>";
			}
			// The replacement covers the header and the extracted value.
			header = header.replace("~", "-");
			builder.append(header);
		}
		builder.append("</div>");
		return builder.toString();
	}
	
	public static String findFirstStopUrl(String result) {
		String stationUrl = "";
		try {
			int pos = result.indexOf("<div class=\"start-location\">");
			if (pos >= 0) {
				String startUrl = result.substring(pos);
				String regex = "<a href=\"(.*?)\" class=\"stop-link\">";
				Pattern pattern = Pattern.compile(regex);
				Matcher matcher = pattern.matcher(startUrl);
				if (matcher.find()) {
					stationUrl = matcher.group(1);
					// Stripping "amp;" turns each "&amp;" in the href into "&" before the host is
					// prepended to the relative path.
					stationUrl = stationUrl.replace("amp;", "");
					stationUrl = ApiEndpoints.schemePrefix(1)+"tfl.gov.uk"+stationUrl;
				}
			}
		} catch (Exception e) {
		}
		return stationUrl;
	}
	
	public static String formatTimeHHMM(String t) {
		// Only four-character input is reformatted, so "0530" becomes "05:30".
		if (t.length() != 4) {
			return t;
		}
		return t.substring(0, 2)+":"+t.substring(2, 4);
	}
	
	/**
	 * Unrecognised codes are returned unchanged.
	 */
	public static String dayTypeName(String dayType) {
		if (dayType.equals("SUNDAYS_PH")) {
			dayType = "Sunday/Public Holiday";
		} else if (dayType.equals("SATURDAYS")) {
			dayType = "Saturday";
		} else if (dayType.equals("WEEKDAYS")) {
			dayType = "Weekday";
		}
		return dayType;
	}
	/**
	 * Only the first "odd" row is read. The times in each of its four cells are joined with "@",
	 * the cells with "$", and a cell without times becomes "-". For example:
	 * "06:00@07:30$-$08:00$-".
	 */
	public static String parseTimeRows(String pageContent) {
		StringBuilder sb = new StringBuilder();
		String regex = "<tr class=\"odd\">\\s*"
						+"<td align=\"center\">(.*?)<\\/td>\\s*"
						+"<td align=\"center\">(.*?)<\\/td>\\s*"
						+"<td align=\"center\">(.*?)<\\/td>\\s*"
						+"<td align=\"center\">(.*?)<\\/td>\\s*"
						+"<\\/tr>";

		Pattern ptn = Pattern.compile(regex);
		Matcher mat = ptn.matcher(pageContent);
		if (mat.find()) {
			int maxGroup = mat.groupCount();
			if (maxGroup == 4) {
				for (int i = 0; i < maxGroup; i++) {
					String str = mat.group(i+1);
					StringBuilder sbtime = new StringBuilder();
					// times in HH:MM form
					Pattern ptime = Pattern.compile("(\\d{2}:\\d{2})");
					Matcher mtime = ptime.matcher(str);

					while (mtime.find()) {
						String h = mtime.group(1);
						if (!sbtime.toString().isEmpty()) {
							sbtime.append("@");
						}
						h = h.trim();
						if (h.isEmpty()) {
							h = "null";
						}
						sbtime.append(h);
					}
					if (!sb.toString().isEmpty()) {
						sb.append("$");
					}
					if (sbtime.toString().isEmpty()) {
						sbtime.append("-");
					}
					sb.append(sbtime);
				}
			}
		}
		return sb.toString();
	}
	
	public static String loadRouteTimes(String url) {
		String result = "";
		String data = BusScheduleFetcher.fetchRouteSchedule(url, "", "0");
		if (!data.isEmpty()) {
			// arr[1] is the body after the URL. A body that itself contains "@@@" is cut at that
			// point.
			String[] arr = data.split("@@@");
			data = arr[1];
			data = data.replace("\n", "");
			result = parseTimeRows(data);
			if (result.isEmpty()) {
				System.out.println("Invalid schedule: "+url+ ": "+data);
			}
		} else {
			System.out.println("Download schedule failed: "+url);
		}
		return result;
	}
	
	/**
	 * The connection is cast to HttpsURLConnection, so urlPath must be https. Connect and read
	 * time out after 500 ms and 6 s.
	 */
	private static String fetchPdfPreview(String urlPath) {
		StringBuilder response = new StringBuilder();
		try {
			if (debugEnabled) {
				System.out.println("[BUS] Downloading ...." + urlPath);
			}
			URL connection = new URL(urlPath);
			// This resets the process-wide default factory on every call.
			installDefaultSslContext();
			HttpsURLConnection connection2 = (HttpsURLConnection) connection.openConnection();
			connection2.setConnectTimeout(500);
			connection2.setReadTimeout(6000);
			connection2.setRequestMethod("GET");
			connection2.setRequestProperty("User-Agent", userAgent);

			int responseCode = connection2.getResponseCode();

			if (responseCode == HttpURLConnection.HTTP_OK) { // success
				InputStream in = connection2.getInputStream();
				InputStreamReader inp = new InputStreamReader(in);
				BufferedReader reader = new BufferedReader(inp);

				String line;
				while ((line = reader.readLine()) != null) {
					response.append(line);
					// stop once the PDF body starts
					if (line.contains("%PDF-")) {
						break;
					}
				}
				reader.close();
				inp.close();
				in.close();
			} else {
				if (debugEnabled) {
					System.out.println("No file to download. Server replied HTTP code: " + responseCode);
				}
			}
			connection2.disconnect();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return response.toString();
	}

	private static String fetchHttps(String urlPath) {
		StringBuilder response = new StringBuilder();
		try {
			if (debugEnabled) {
				System.out.println("[BUS] Downloading ...." + urlPath);
			}
			// No timeouts are set here, and the default socket factory in force at the time is
			// used.
			HttpsURLConnection connection = (HttpsURLConnection) new URL(urlPath).openConnection();
			connection.setRequestMethod("GET");
			connection.setRequestProperty("User-Agent", userAgent);

			int responseCode = connection.getResponseCode();

			if (responseCode == HttpURLConnection.HTTP_OK) { // success
				InputStream in = connection.getInputStream();
				InputStreamReader inp = new InputStreamReader(in);
				BufferedReader reader = new BufferedReader(inp);

				String line;
				while ((line = reader.readLine()) != null) {
					response.append(line);
				}
				reader.close();
				inp.close();
				in.close();
			} else {
				if (debugEnabled) {
					System.out.println("No file to download. Server replied HTTP code: " + responseCode);
				}
			}
			connection.disconnect();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return response.toString();
	}
}
