package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.googleplace.NearbyInfo;
import com.calretro.busquery.googleplace.NearbyQueryInfo;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquery.util.GPSDistance;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WdcDownloader {

public static final String BYTE_ORDER_MARK = "\uFEFF";
private static final String USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/58.0.3029.110 Safari/537.36";

public static String[] apiKeys = { "YOUR_WMATA_API_KEY" };
public static int maxBatchSize = 50;
public static int keyIndex = 0;
public static boolean rotateKeys = false;
static HashMap lastFetchTimes = new HashMap();
static HashMap predictionCache = new HashMap();

HashMap pendingRequests;
Object lock;
JSONArray stopList;
JSONArray routeList;
HashMap routeNames;
JSONArray routeStopList;
HashSet seenIds;
HashSet addedStopIds;
HashMap stopIdsByName;

public boolean downloadSucceeded = false;
public boolean verbose = false;
String agencyPrefix = "wdc";

/**
 * Only the name map is created here. The other collections are created in buildBusData, which must
 * run before parseRoutes or parseRouteDetails.
 */
public WdcDownloader() {
	stopIdsByName = new HashMap();
}


public static void main(String[] args) {
	ReadBusInfoDB.initialize("citydb/buswashington", "En");
	
	WdcDownloader fx = new WdcDownloader();
	fx.verbose = true;
	
	String key = "wdc" + "10A" + "&wdc" + "5004771" + "&wdc" + "5004771_0";

	fx.fetchEstimateTimes(key, new HashMap() ,new Object());
	EstimateTimeInfo.printEstimateTime();


	ArrayList l = new ArrayList();
	String route_key = "wdc52";
	HashMap busloc = fx.fetchBusPositionsByRoute(route_key, l);
	System.out.println(busloc + " " + l);

}
public static String nextApiKey() {
	int sz = apiKeys.length;
	// Picks a random key by default. With rotateKeys set it cycles through the keys in order. At
	// least one key is required, or the array access throws.
	int index = (int) (Math.random() * (double) sz);

	if (rotateKeys) {
		index = keyIndex;
		keyIndex++;
		if (keyIndex == sz) {
			keyIndex = 0;
		}
	}
	// Guards against keyIndex being at or past the array length.
	if (index >= sz) {
		index = 0;
	}

	return apiKeys[index];
}

// Appends comma-separated keys after the existing ones.
public static void addApiKeys(String keyList) {
	try {
		// New keys are appended without de-duplication. A null list throws inside the try and
		// leaves the keys unchanged.
		String[] newKeys = keyList.split(",");
		String[] merged = new String[apiKeys.length + newKeys.length];
		int pos = 0;
		for (int i = 0; i < apiKeys.length; i++) {
			merged[pos] = apiKeys[i];
			pos++;
		}
		for (int i = 0; i < newKeys.length; i++) {
			merged[pos] = newKeys[i];
			pos++;
		}
		apiKeys = merged;
	} catch (Exception e) {
	}
}

public static String toTitleCase(String str) {

	// Splitting on single whitespace yields empty tokens for runs of spaces. Skipping them
	// collapses "MAIN  ST NW" into "Main St Nw".
	String[] tokens = str.split("\\s");
	StringBuilder sb = new StringBuilder();
	for (String s : tokens) {
		if (s.isEmpty()) {
			continue;
		}
		String near = s.substring(0, 1).toUpperCase() + ((s.length() > 1) ? s.substring(1).toLowerCase() : "");
		if (!sb.toString().isEmpty()) {
			sb.append(" ");
		}
		sb.append(near);
	}
	return sb.toString();

}

// Returns the HH:mm part of an ISO-8601 timestamp.
public String extractTime(String timestamp) {
	if (!timestamp.isEmpty()) {
		// Characters 11 to 15 hold HH:mm in "yyyy-MM-ddTHH:mm...". Non-empty input shorter than 16
		// characters throws.
		return timestamp.substring(11, 16);
	}
	return "";
}

public int secondsBetween(String startTime, String endTime) {
	// Returns -3 for a short end time and -1 when parsing fails. Otherwise it returns whole
	// seconds, never negative.
	if (endTime.length() <= 19) {
		return -3;
	}
	// Only "yyyy-MM-ddTHH:mm:ss" is kept, so fractions and offsets are dropped and both times are
	// read as UTC.
	String end = endTime.substring(0, 19) + "Z";
	String start = startTime.substring(0, 19) + "Z";
	SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
	format.setTimeZone(TimeZone.getTimeZone("GMT/UTC"));
	int seconds = -1;
	try {
		Date endDate = format.parse(end);
		Date startDate = format.parse(start);
		long diff = (endDate.getTime() - startDate.getTime()) / 1000L;
		// An end before the start gives 0. For example, an end 90 s earlier yields 0, not -90.
		seconds = (int) (diff < 0L ? 0L : diff);
	} catch (Exception e) {
	}
	return seconds;
}

public boolean parseRoutes(JSONObject j) {
	if (j == null) {
		return false;
	}
	try {
		JSONArray routes = j.getJSONArray("Routes");
		for (int i = 0; i < routes.length(); i++) {
			JSONObject r = routes.getJSONObject(i);
			String route_id = r.getString("RouteID");
			String name = r.getString("Name");
			String line_desc = "";
			// LineDescription is optional. When it is present, its comma-free text replaces Name.
			try {
				line_desc = r.getString("LineDescription").replace(",", "");
			} catch (Exception e) {
			}
			if (!line_desc.isEmpty()) {
				name = line_desc;
			}
			routeNames.put(route_id, name);
		}
		return true;
	} catch (Exception e) {
		e.printStackTrace();
	}
	return false;
}

public boolean parseStops(JSONObject j) {
	if (j == null) {
		return false;
	}

	try {
		JSONArray stops = j.getJSONArray("Stops");
		for (int i = 0; i < stops.length(); i++) {
			JSONObject r = stops.getJSONObject(i);
			String stop_id = r.getString("StopID");
			String name = r.getString("Name").replace(",", "");
			// Duplicate names are reported and the last id wins.
			if (stopIdsByName.get(name) != null) {
				System.err.println("Exists stop location: " + name);
			}
			stopIdsByName.put(name, stop_id);
		}
		return true;
	} catch (Exception e) {
		e.printStackTrace();
	}

	return false;
}

public boolean parseRouteDetails(JSONObject j) {
	if (j == null) {
		return false;
	}
	try {
		String route_id = j.getString("RouteID");
		String[] dirs = { "Direction0", "Direction1" };
		HashMap routesByStop = new HashMap();

		JSONArray stops = new JSONArray();
		String departuredir0 = "", destinationdir0 = "";
		String departuredir1 = "", destinationdir1 = "";
		// seqNo is not reset between directions. Direction 1 continues numbering after the last
		// stop of direction 0.
		int sq = 1;
		for (int i = 0; i < 2; i++) {
			JSONObject jdir = null;
			try {
				jdir = j.getJSONObject(dirs[i]);
			} catch (Exception e1) {
				continue;
			}
			JSONArray stopsdata = jdir.getJSONArray("Stops");
			// A present direction with no stops rejects the whole route. A missing direction is
			// simply skipped.
			if (stopsdata.length() == 0) {
				return false;
			}
			for (int j1 = 0; j1 < stopsdata.length(); j1++) {
				JSONObject r = stopsdata.getJSONObject(j1);
				String stop_id = r.getString("StopID");
				String name = r.getString("Name").replace(",", "");
				String lat = r.get("Lat").toString();
				String lon = r.get("Lon").toString();


				// StopID "0" is resolved through the stop name, using the name map filled by
				// parseStops. loadStops must therefore run before route details are parsed. Stops
				// that cannot be resolved are skipped.
				if (stop_id.equals("0")) {
					String newid = (String) stopIdsByName.get(name);
					if (newid == null) {
						System.err.println("Can't find stop Id: " + stop_id + " " + name + " " + lat + " " + lon);
						continue;
					}
					if (newid.equals("0")) {
						System.err.println("Can't find stop Id: " + newid + " " + name + " " + lat + " " + lon);
						continue;
					}
					stop_id = newid;
				}

				name = toTitleCase(name);
				// Appending "#<stopId>" keeps stops that share a title-cased name distinct.
				name = name + "#" + stop_id;

				JSONObject rs = new JSONObject();
				rs.put("goBack", i);
				rs.put("seqNo", sq);
				rs.put("routeId", route_id);
				rs.put("stationNameZh", name);
				// stationId carries the direction suffix, for example "5004771_0". stopLocationId
				// keeps the bare id.
				rs.put("stationId", stop_id + "_" + i);
				rs.put("longitude", lon);
				rs.put("latitude", lat);
				rs.put("stopLocationId", stop_id);
				rs.put("stationEn", name);
				stops.put(rs);

				if (j1 == 0 && i == 0) {
					departuredir0 = name;
				}

				if (i == 0) {
					destinationdir0 = name;
				}
				if (j1 == 0 && i== 1) {
					departuredir1 = name;
				}

				if (i == 1) {					
					destinationdir1 = name;
				}

				// The shared stop list gets each stop id once across all routes. Entries added
				// here stay even if this route is later rejected.
				if (!addedStopIds.contains(stop_id)) {
					JSONObject js = new JSONObject();
					js.put("id", stop_id);
					js.put("lon", lon);
					js.put("lat", lat);
					js.put("name", name);
					js.put("english", name);
					stopList.put(js);
					addedStopIds.add(stop_id);
				}

				sq++;
			}
		}
		// With direction 0 empty after skips, direction 1 supplies the departure and destination.
		// If both are empty the route is rejected.
		if (departuredir0.isEmpty() || destinationdir0.isEmpty()) {
			if (!departuredir1.isEmpty() && !destinationdir1.isEmpty()) {
				departuredir0 = departuredir1;
				destinationdir0 = destinationdir1;
			} else {
				System.err.println("Empty destination or departure for routeId=" + route_id);
				return false;
			}
		}

		// Route stops are copied out only after the route has passed the checks above.
		for (int q = 0; q < stops.length(); q++) {
			JSONObject rs = stops.getJSONObject(q);
			routeStopList.put(rs);
		}
		String routenameCh = (String) routeNames.get(route_id);
		JSONObject ro = new JSONObject();
		ro.put("routeId", route_id);
		ro.put("name", route_id);
		ro.put("departure", departuredir0);
		ro.put("destination", destinationdir0 + "@@" + routenameCh);
		ro.put("english", route_id);
		ro.put("departureen", departuredir0);
		ro.put("destinationen", destinationdir0);
		routeList.put(ro);
		return true;
	} catch (Exception e) {
		e.printStackTrace();
	}
	return false;
}

public void fetchRouteDetails(String baseurl, String routeDetailFilePath) {
	try {
		ArrayList sortList = new ArrayList();
		sortList.addAll(routeNames.keySet());
		Collections.sort(sortList, new StringComparator3(this));

		Iterator it = sortList.iterator();
		while (it.hasNext()) {
			String route_id = (String) it.next();
			String url;

			JSONObject r;
			boolean found = false;
			String date = "";
			// Seven attempts: the first has no date parameter, then the dates 1 through 6 days
			// ahead are tried.
			for (int i = 1; i < 8; i++) {
				url = baseurl + "RouteID=" + URLEncoder.encode(route_id) + date;
				r = downloadJson(url, routeDetailFilePath);
				found = parseRouteDetails(r);
				if (found) {
					break;
				}
				date = "&date=" + dateForDaysAhead(i);
			}
			if (!found) {
				System.err.println("Error Route " + route_id);
			}
		}
	} catch (Exception e) {
		e.printStackTrace();
	}
}

private String dateForDaysAhead(int days) {
	// The int product is at most 6 * 86,400,000 = 518,400,000 ms, well within int range.
	long time = new Date().getTime() + days * 86400 * 1000;
	Date date = new Date(time);
	return String.format("%04d", date.getYear() + 1900) + "-" + String.format("%02d", date.getMonth() + 1) + "-"
			+ String.format("%02d", date.getDate());
}

public boolean downloadFile(String fileURL, String saveFilePath) {
	lastUrl = fileURL;
	// Turns form-encoded spaces into %20 before the request is sent.
	fileURL = fileURL.replace("+", "%20");
	// Any URL containing "https" anywhere goes through the HTTPS variant. That variant does not
	// update lastUrl.
	if (fileURL.contains("https")) {
		return downloadHttpsFile(fileURL, saveFilePath);
	}
	boolean success = false;
	try {

		if (verbose)
			System.out.println("[" + "BUS" + "] Downloading ...." + fileURL);
		URL url = new URL(fileURL);
		HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
		httpConn.setRequestMethod("GET");
		httpConn.setRequestProperty("User-Agent", USER_AGENT);
		httpConn.setRequestProperty("api_key", nextApiKey());
		int responseCode = httpConn.getResponseCode();

		if (responseCode == HttpURLConnection.HTTP_OK) {

			InputStream inputStream = httpConn.getInputStream();

			FileOutputStream outputStream = new FileOutputStream(saveFilePath);

			int bytesRead = -1;
			byte[] buffer = new byte[8192];
			while ((bytesRead = inputStream.read(buffer)) > 0) {
				outputStream.write(buffer, 0, bytesRead);
			}

			outputStream.close();
			inputStream.close();

			success = true;
			if (verbose)
				System.out.println("File downloaded to " + saveFilePath);
		} else {
			if (verbose)
				System.out.println("No file to download. Server replied HTTP code: " + responseCode);
		}
		httpConn.disconnect();
	} catch (MalformedURLException e) {
		e.printStackTrace();
	} catch (IOException e) {
		e.printStackTrace();
	}
	return success;
}

public boolean downloadHttpsFile(String fileURL, String saveFilePath) {
	fileURL = fileURL.replace("+", "%20");
	boolean success = false;
	try {

		if (verbose)
			System.out.println("[" + "BUS" + "] Downloading ...." + fileURL);
		URL url = new URL(fileURL);
		HttpsURLConnection httpConn = (HttpsURLConnection) url.openConnection();
		httpConn.setRequestMethod("GET");
		httpConn.setRequestProperty("User-Agent", USER_AGENT);
		httpConn.setRequestProperty("api_key", nextApiKey());
		int responseCode = httpConn.getResponseCode();

		if (responseCode == HttpURLConnection.HTTP_OK) {

			InputStream inputStream = httpConn.getInputStream();

			FileOutputStream outputStream = new FileOutputStream(saveFilePath);

			int bytesRead = -1;
			byte[] buffer = new byte[8192];
			while ((bytesRead = inputStream.read(buffer)) > 0) {
				outputStream.write(buffer, 0, bytesRead);
			}

			outputStream.close();
			inputStream.close();

			success = true;
			if (verbose)
				System.out.println("File downloaded to " + saveFilePath);
		} else {
			if (verbose)
				System.out.println("No file to download. Server replied HTTP code: " + responseCode);
		}
		httpConn.disconnect();
	} catch (MalformedURLException e) {
		e.printStackTrace();
	} catch (IOException e) {
		e.printStackTrace();
	}
	return success;
}

public boolean downloadInBackground(String url, String routeStopLocationFile) {
	PreparerThread x = new PreparerThread(this, url, routeStopLocationFile);
	x.start();

	try {
		// join blocks until the thread ends and makes its field writes visible here. The return
		// value is always false, so callers read downloadSucceeded instead.
		x.join();
	} catch (InterruptedException e) {
		e.printStackTrace();
	}

	return false;
}

public ArrayList fetchListInBackground(String key) {
	// The single-thread pool runs one task and future.get waits for it, so this call is
	// synchronous. On failure it returns an empty list.
	ExecutorService service = Executors.newFixedThreadPool(1);
	Future future = service.submit(new ListLoaderTask(this, key));
	ArrayList result = new ArrayList();
	try {
		result = (ArrayList) future.get();
	} catch (Exception e) {
		e.printStackTrace();
	}
	service.shutdown();
	return result;
}

public JSONObject downloadJson(String url, String file) {
	downloadInBackground(url, file);
	// Null means either the download failed or the content was not a JSON object.
	if (!downloadSucceeded) {
		return null;
	}

	JSONObject json = null;
	try {
		String output = FileUtil.read(file, "UTF-8");
		json = new JSONObject(output);
	} catch (Exception e) {
		e.printStackTrace();
	}

	return json;
}

public JSONArray readFeatures(String url, String file) {
	downloadInBackground(url, file);
	if (!downloadSucceeded) {
		return null;
	}

	JSONArray json = null;
	try {
		String output = FileUtil.read(file, "UTF-8");
		JSONObject json2 = new JSONObject(output);
		json = json2.getJSONArray("features");
	} catch (Exception e) {
		e.printStackTrace();
	}

	return json;
}

public boolean loadStops(String url, String routeStopLocationFile) {
	boolean ret = false;
	try {
		JSONObject r = downloadJson(url, routeStopLocationFile);
		ret = parseStops(r);
	} catch (Exception e) {
		e.printStackTrace();
	}
	return ret;
}

public boolean loadRoutes(String url, String routeFilePath) {
	boolean ret = false;
	try {
		JSONObject r = downloadJson(url, routeFilePath);
		ret = parseRoutes(r);
	} catch (Exception e) {
		e.printStackTrace();
	}
	return ret;
}

public boolean buildBusData(String folder, JSONObject stopObject, JSONObject stopsPerRoute, JSONObject routesObject) {
	// This forces verbose on and resets every collection, so each call builds a fresh data set. It
	// always returns true.
	verbose = true;
	routeStopList = new JSONArray();
	stopList = new JSONArray();
	routeList = new JSONArray();
	addedStopIds = new HashSet();
	seenIds = new HashSet();
	routeNames = new HashMap();
	// Each route-detail response overwrites the same file.
	String routeFilePath = folder + "/AgencyRoute" + agencyPrefix + ".json";
	String routeStopFilePath = folder + "/RouteStop" + agencyPrefix + ".json";
	String routeStopLocationFile = folder + "/RouteStopLocation" + agencyPrefix + ".xml";

	// The order matters. Stops fill the name-to-id map, routes fill routeNames, and route details
	// depend on both.
	String url = ApiEndpoints.schemePrefix(1) + "api.wmata.com/Bus.svc/json/jStops/";
	loadStops(url, routeStopLocationFile);

	url = ApiEndpoints.schemePrefix(1) + "api.wmata.com/Bus.svc/json/jRoutes/";
	loadRoutes(url, routeFilePath);

	String baseurl = ApiEndpoints.schemePrefix(1) + "api.wmata.com/Bus.svc/json/jRouteDetails?";
	fetchRouteDetails(baseurl, routeStopFilePath);

	try {
		stopObject.put("result", stopList);
		stopsPerRoute.put("result", routeStopList);
		routesObject.put("result", routeList);

	} catch (JSONException e) {
		e.printStackTrace();
	}

	return true;
}

public ArrayList parseAgencyIds(JSONObject j) {
	ArrayList ids = new ArrayList();
	if (j == null) {
		return ids;
	}

	try {
		JSONArray metas = j.getJSONArray("data");
		for (int i = 0; i < metas.length(); i++) {
			JSONObject r = metas.getJSONObject(i);
			JSONObject agencyObj = r.getJSONObject("agency");
			String id = agencyObj.getString("id");
			ids.add(id);
		}
	} catch (Exception e) {
		e.printStackTrace();
	}
	if (verbose) {
		System.out.println(ids);
	}
	return ids;
}

public NearbyQueryInfo parseNearbyCsv(String data) {
	ArrayList nearbyList = new ArrayList();
	try {
		// Each non-empty line needs at least five comma-separated fields: lat, lon, name, address,
		// last field. One bad line makes the whole result null.
		String[] lines = data.split("\n");
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].isEmpty()) {
				continue;
			}
			String[] parts = lines[i].split(",");
			double lat = Double.parseDouble(parts[0]);
			double lon = Double.parseDouble(parts[1]);

			String name = parts[2];
			String vt = "";
			String address = parts[3];
			double rating = 0;

			NearbyInfo info = new NearbyInfo(lat, lon, name, vt, address, rating, parts[4]);
			nearbyList.add(info);
		}
		return new NearbyQueryInfo(null, nearbyList);
	} catch (Exception e) {
		e.printStackTrace();
	}

	return null;
}

public NearbyQueryInfo tryParseNearby(String data) {
	NearbyQueryInfo nearbyInfo = null;
	try {
		nearbyInfo = parseNearbyCsv(data);
		return nearbyInfo;
	} catch (Exception e) {
	}

	return nearbyInfo;
}

public HashMap fetchBusPositionsByRoute(String routeKey, ArrayList outList) {
	// The first three characters are the agency prefix, for example "wdc52" gives agency "wdc" and
	// route "52".
	String agencyId = routeKey.substring(0, 3);
	String routeid = routeKey.substring(3);

	String url = ApiEndpoints.schemePrefix(1) + "api.wmata.com/Bus.svc/json/jBusPositions" + "?RouteID=" + routeid;
	return fetchBusPositions(agencyId, routeKey, url, outList);
}
public HashMap fetchBusPositions(String agencyId, String route_key, String url, ArrayList outList) {
	downloadSucceeded = false;
	HashMap retMap = new HashMap();

	JSONArray resultJson = new JSONArray();
	try {

		JSONObject json = null;
		if (verbose)
			System.out.println("[" + "BUS" + "] Downloading ...." + url);
		URL downloadURL = new URL(url);
		HttpURLConnection httpConn = (HttpURLConnection) downloadURL.openConnection();
		httpConn.setRequestMethod("GET");
		httpConn.setRequestProperty("accept", "application/json");
		httpConn.setRequestProperty("User-Agent", USER_AGENT);
		httpConn.setRequestProperty("api_key", nextApiKey());
		int responseCode = httpConn.getResponseCode();
		if (responseCode == HttpURLConnection.HTTP_OK) {
			BufferedReader in = new BufferedReader(new InputStreamReader(httpConn.getInputStream()));
			StringBuilder response = new StringBuilder();

			String inputLine;
			while ((inputLine = in.readLine()) != null) {
				response.append(inputLine);
			}
			in.close();
			if (verbose)
				System.out.println(response.toString());
			json = new JSONObject(response.toString());
			resultJson = json.getJSONArray("BusPositions");


			for (int i = 0; i < resultJson.length(); i++) {
				JSONObject mMap = resultJson.getJSONObject(i);
				String vehid = mMap.getString("VehicleID");
				String shnid = mMap.get("DirectionNum").toString();
				double latv = mMap.getDouble("Lat");
				double lonv = mMap.getDouble("Lon");

				String stopid = findNearestStopId(route_key, shnid, latv, lonv);

				// A bus is dropped when no stop of its direction is known for the route.
				if (stopid != null) {
					HashSet busSet = (HashSet) retMap.get(stopid);
					if (busSet == null) {
						busSet = new HashSet();
						busSet.add(vehid);
						retMap.put(stopid, busSet);
					} else {
						busSet.add(vehid);
					}
					if (outList != null) {
						try {
							// Only buses with a matched stop and a numeric DirectionNum reach
							// outList.
							BusLocationInfo bi = new BusLocationInfo(vehid, latv, lonv, Integer.parseInt(shnid), "", "");
							outList.add(bi);
						} catch (Exception e) {
						}
					}
				}
			}

		} else {
			if (verbose)
				System.out.println("No file to download. Server replied HTTP code: " + responseCode);
		}
		httpConn.disconnect();
		// Set after any completed exchange, including non-200 replies. Only exceptions leave it
		// false.
		downloadSucceeded = true;
	} catch (MalformedURLException e) {
		e.printStackTrace();
	} catch (IOException e) {
		e.printStackTrace();
	} catch (JSONException e) {
		e.printStackTrace();
	}
	return retMap;
}

public String findNearestStopId(String routeId, String shnid, double lat, double lon) {
	double minDetla = 9999999999.0;
	String targetStopId = null;
	ArrayList alist = ReadStopInfo.getStopInfoByRouteId(routeId);
	Iterator it = alist.iterator();
	while (it.hasNext()) {
		StopInfo ai = (StopInfo) it.next();
		// Stops are compared by direction as strings. The result is null when no stop has that
		// direction.
		if (!ai.goBack.equals(shnid)) {
			continue;
		}
		double dd = GPSDistance.GetDistance(ai.lat(), ai.log(), lat, lon);
		if (dd < minDetla) {
			targetStopId = ai.stopId;
			minDetla = dd;
		}
	}
	return targetStopId;
}


public boolean fetchEstimateTimes(String searchKey, HashMap failRequests, Object threadLock) {
	this.pendingRequests = failRequests;
	this.lock = threadLock;
	String[] parts2 = searchKey.split("&");
	if (parts2.length != 3) {
		return false;
	}
	String route_key = parts2[0];
	String stopKey = parts2[1];

	String apikey = parts2[2];

	String agencyId = route_key.substring(0, 3);
	String routeid = route_key.substring(3);

	boolean ok = false;
	// Strips the agency prefix from the stop key, for example "wdc5004771" gives "5004771".
	String url = ApiEndpoints.schemePrefix(1) + "api.wmata.com/NextBusService.svc/json/jPredictions" +
			BusDataPreparer4.getApiVersion() + "?StopID=" + stopKey.substring(3);

	ok = fetchAndInsertEstimates(searchKey, agencyId, url, apikey);

	// The pending-request entry is touched only when both a map and a lock were given.
	if (this.pendingRequests != null && this.lock != null) {
		resetPending(searchKey);
	}
	return ok;
}

public void resetPending(String searchKey) {
	// Resets an existing count to 1 under the shared lock. Keys that are absent are not added.
	synchronized (lock) {
		Integer count = (Integer) pendingRequests.get(searchKey);
		if (count != null) {
			pendingRequests.put(searchKey, 1);
		}
	}
}

public String lastUrl = "";

public boolean fetchAndInsertEstimates(String searchKey, String agencyId, String url, String apikey) {
	lastUrl = url;
	downloadSucceeded = false;
	boolean ok = false;
	try {
		String[] parts = searchKey.split("&");
		String routeId = "";
		String stop = "";
		String stopDirKey = "";
		
		
		if (parts.length == 3) {
			
			routeId = parts[0];
			stop = parts[1];
			stopDirKey = parts[2];
			
			// Writes a placeholder for this route and direction key (time -1, no text) before
			// fetching. That entry stays in place whenever the method exits early through an
			// exception.
			EstimateTimeInfo.insertSingaporeEstimateTime(routeId, stopDirKey, null,
					null, null, -1, null);
		}
		
		ArrayList stopInfoList = ReadStopInfo.getStopInfoByRouteId(routeId);
		String golocationId = null;
		int maxSq = -1000;
		// golocationId ends up as the stop location of the highest sequenceNo among direction-0
		// stops, i.e. the last stop of direction 0. It stays null if the route has no direction-0
		// stops.
		for (Iterator ii = stopInfoList.iterator(); ii.hasNext();) {
			StopInfo si = (StopInfo) ii.next();
			if (!si.goBack.equals("0")) {
				continue;
			}
			if (si.sequenceNo > maxSq) {
				maxSq = si.sequenceNo;
				golocationId = si.stopLocationId;
			}
		}
		
		// The third key part ends in "_<direction>", for example "wdc5004771_0" gives direction
		// "0". A part without "_" throws here, and the generic catch makes the method return
		// false.
		String[] srkeys = stopDirKey.split("_");
		
		String shndid = srkeys[1];
		// Drops the three-character agency prefix so the value compares with the API RouteID, for
		// example "wdc10A" gives "10A".
		String routeNo = routeId.substring(3);

		int recv = 0;
	
		// Predictions for a stop are reused for up to 60 seconds
		Date lastFetched = (Date) lastFetchTimes.get(stop);
		JSONArray resultJson = null;
		// lastFetchTimes and predictionCache are static, so every instance shares them. They are
		// keyed by the stop key and written together, and only after an HTTP 200.
		if (lastFetched != null) {
			long diff = (new Date().getTime() - lastFetched.getTime());
			if (diff < 60000) {
				recv = 1;
				resultJson = (JSONArray) predictionCache.get(stop);
			}
		}
		if (recv == 0) {
			JSONObject json = null;
			if (verbose)
				System.out.println("[" + "BUS" + "] Downloading ...." + url);
			URL downloadURL = new URL(url);
			HttpURLConnection httpConn = (HttpURLConnection) downloadURL.openConnection();
			httpConn.setRequestMethod("GET");
			httpConn.setRequestProperty("accept", "application/json");
			httpConn.setRequestProperty("User-Agent", USER_AGENT);
			httpConn.setRequestProperty("api_key", nextApiKey());
			int responseCode = httpConn.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				InputStream inputStream = httpConn.getInputStream();
				InputStreamReader isrvggg = new InputStreamReader(inputStream);
				BufferedReader in = new BufferedReader(isrvggg);
				StringBuilder response = new StringBuilder();

				String inputLine;
				while ((inputLine = in.readLine()) != null) {
					response.append(inputLine);
				}
				in.close();
				isrvggg.close();
				inputStream.close();
				
				if (verbose)
					System.out.println(response.toString());
				json = new JSONObject(response.toString());
				resultJson = json.getJSONArray("Predictions");
				lastFetchTimes.put(stop, new Date());
				predictionCache.put(stop, resultJson);
			} else {
				if (verbose)
					System.out.println("No file to download. Server replied HTTP code: " + responseCode);
			}
			httpConn.disconnect();
		}

		StringBuilder busTimeStr = new StringBuilder();
		int firstMin = -1;
		int topN = 0;
			// If neither the cache nor the response supplied predictions, resultJson is still null
			// here. The exception it raises is swallowed by the final catch and the method returns
			// false.
			for (int m = 0; m < resultJson.length(); m++) {
				JSONObject mMap = resultJson.getJSONObject(m);
				
				String rid = mMap.getString("RouteID");
				String shndv = mMap.get("DirectionNum").toString();
				// Minutes are turned into seconds and back, so the rounded figure shown equals the
				// API value: 7 gives 420 s and then "7 mins".
				int secondsRemain = mMap.getInt("Minutes") * 60;
				// A prediction is kept when its route matches and its DirectionNum equals the
				// requested direction. As an exception, when this stop is the last direction-0
				// stop and direction "0" was requested, any direction of the route is accepted.
				if (rid.equals(routeNo) && (shndv.equals(shndid) || (stop.equals(golocationId) && shndid.equals("0")))) {
					String busId = "";
					try {
						busId = "(BusID: " + mMap.getString("VehicleID") + ")";
					} catch (Exception e) {
					}
					String minuteStr = busId;
					// A negative value shows only the bus id, with no minute figure.
					if (secondsRemain >= 0) {
						double minutes = (double) secondsRemain / 60.0;
						long rounded = Math.round(minutes);
						minuteStr = "●<b><font color=\"#0000aa\">" + rounded
								+ " mins</font></b> " + busId;
					}
					// firstMin holds the seconds of the first matching prediction. It stays -1
					// when nothing matches.
					if (topN == 0) {
						firstMin = secondsRemain;
					}
					topN++;
					if (!busTimeStr.toString().isEmpty()) {
						busTimeStr.append("<br>");
					}
					busTimeStr.append("" + minuteStr);

					// At most three matching predictions are listed, joined by "<br>".
					if (topN == 3) {
						break;
					}
				}

			}
			// The final entry is keyed by the third search-key part, the same value the
			// placeholder used, so it replaces that placeholder.
			EstimateTimeInfo.insertSingaporeEstimateTime(routeId, apikey, null,
					"", "", firstMin, busTimeStr.toString());

		ok = true;
		downloadSucceeded = true;

	} catch (MalformedURLException e) {
		e.printStackTrace();
	} catch (IOException e) {
		e.printStackTrace();
	} catch (JSONException e) {
		e.printStackTrace();
	} catch (Exception e) {
	}

	return ok;
}

public String convertSpeedCameraCsv(String filePath) {
	StringBuilder returnString = new StringBuilder();
	try {
		String[] lines = FileUtil.readLine(filePath);
		for (int i = 0; i < lines.length; i++) {
			if (i == 0) {
				continue;
			}
			String[] parts = lines[i].split(",");
			String camera_type = "speedcamera:" + parts[2];
			String lat = parts[0];
			String lon = parts[1];
			String name = parts[4];
			String desc = parts[5];
			// Output puts lon before lat and removes commas from name and description so the line
			// stays five fields.
			String out = lon + "," + lat + "," + name.replace(",", "") + "," + camera_type + ","
					+ desc.replace(",", "");
			if (!returnString.toString().isEmpty()) {
				returnString.append("\n");
			}
			returnString.append(out);

		}
	} catch (JSONException e) {
		e.printStackTrace();
	}
	return returnString.toString();
}

public void downloadSpeedCameras(String mypath, String outFile) {
	try {
		File f = new File(mypath);
		
		if (!f.exists()) {
			f.mkdirs();
		}
		String filePath = mypath + "/wdcspeedcamera.json";

		String url = ApiEndpoints.schemePrefix(1)
				+ "opendata.arcgis.com/datasets/527dd12b814943658d31f2a9b4b6e07f_16.csv";
		boolean ok = downloadFile(url, filePath);
		String all_data = convertSpeedCameraCsv(filePath);
		FileUtil.writeFile(outFile, all_data);
		f = new File(mypath);
		if (f.exists()) {
			f.delete();
		}
	} catch (Exception e) {
		e.printStackTrace();
	}
}

}
