package com.calretro.busquery.prepareData;

import com.calretro.busquery.googleplace.NearbyAPI;
import com.calretro.busquery.util.ApiConfig;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquery.util.LocationInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataPreparer
{
	public final static String BOM = "\uFEFF";
	private final static String USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/69.0.3497.100 Safari/537.36";
	public boolean verbose = false;
	public String message = "";
	public HashMap cache = new HashMap();
	public Object lock = new Object();
	public String host = "";
	public String baseUrl = "";
	//-- congestion level threshold per city code
	public String cityCodeLengths = "tan:3,kee:4,tpe:5,ntp:3,tao:5,tch:3,ksn:3";

	public static void writeTrafficCsv(String argv, String fileName)
	{
		// Each call builds its own instance, so verbose output is enabled only for this run.
		DataPreparer data = new DataPreparer();
		data.verbose = true;
		//-- parse argv
		String[] _cityCodes = argv.split(",");
		String csv = "";
		for (int i = 0; i < _cityCodes.length; i++)
		{
			String _cctvCsv = "";
			System.out.println("Process " + _cityCodes[i]);
			_cctvCsv = data.fetchCctvCsv(_cityCodes[i]);
			// Cities that returned nothing are skipped, so the joined CSV has no blank lines.
			if (_cctvCsv.isEmpty())
				continue;
			//--
			if (!csv.isEmpty())
				csv += "\n";
			csv += _cctvCsv;
		}
		//-- write to a file
		FileUtil.writeFile(fileName, GetTpeNtpTrafficImageData.sortCSV(csv));
		System.out.println("Traffic data in taiwan are written to " + fileName);
	}

	public static void main(String[] argv)
	{
		//-- test
		DataPreparer data = new DataPreparer();
		String csv = data.fetchTaichungScenicSpots("ScenicSpot", new HashSet());
		System.out.println(csv);
	}
	public static void buildBusRouteIds()
	{
		try
		{
			//-- 縣市 英文代碼 對照
			String[] cityCodes =
			{ "kin", "hua", "ila", "nwt", "tao", "tpe", "yun", "cyi", "cyq", "tnn", "pif", "thb" };
			String[] _cityCodes =
			{ "kin", "hua", "yil", "ntp", "tao", "tpe", "yun", "cyi", "cyc", "tan", "pin", "int" };
			//-- apiConfig
			ApiConfig.initialize();
			//--
			HashMap cityCodeTable = new HashMap();
			//-- build city code mapping
			for (int i = 0; i < cityCodes.length; i++)
				cityCodeTable.put(cityCodes[i], _cityCodes[i]);
			//-- read twn.json
			String oneLineJson = FileUtil.read("twn.json", "UTF-8");
			//-- 
			JSONArray routeJsons = new JSONArray(oneLineJson);
			String builds = "";
			//-- 台灣好行
			for (int i = 0; i < routeJsons.length(); i++)
			{
				//--
				if (i == 31)
					System.out.println(i);
				JSONObject routeJson = routeJsons.getJSONObject(i);
				String _cityCode = "";
				if (routeJson.has("CityCode"))
					_cityCode = routeJson.getString("CityCode");
				else
					_cityCode = routeJson.getString("RouteUID").substring(0, 3);
				String cityCode = (String) cityCodeTable.get(_cityCode.toLowerCase());
				// Codes with no mapping are reported and the route is left out of the list.
				if (cityCode == null)
				{
					System.err.println("Can't find cityCode mapping: " + _cityCode);
					continue;
				}
				//-- 如果有規類，取規類代碼 
				String routeId = "";
				int cutLength = BusDataPreparer3.getGroupCode(cityCode);
				// -1 means no grouping applies, and RouteID is used as is.
				if (cutLength != -1)
				{
					JSONArray subRouteJsons = routeJson.getJSONArray("SubRoutes");
					HashSet group = new HashSet();
					for (int i2 = 0; i2 < subRouteJsons.length(); i2++)
					{
						JSONObject subRouteJson = subRouteJsons.getJSONObject(i2);
						String _routeId = subRouteJson.getString("SubRouteID");
						// SubRouteIDs are cut to cutLength characters, so "12345" with 3 becomes
						// "123".
						if (_routeId.length() > cutLength)
							_routeId = _routeId.substring(0, cutLength);
						//-- the last sub route decides the route id
						routeId = _routeId;
						if (!group.contains(_routeId))
							group.add(_routeId);
					}
				}
				else
					routeId = routeJson.getString("RouteID");
				//
				System.out.println(i + " " + cityCode + routeId);
				// Each entry is the mapped city code directly followed by the route id, and
				// entries are separated by spaces.
				builds += ((builds.isEmpty()) ? "" : " ") + cityCode + routeId;
			}
			System.out.println("@@@台灣好行 " + builds);
		}
		catch (Exception e)
		{
		}
	}
	private static void installDefaultSslContext()
	{
		try
		{
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, null, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	public static void exportNearbyTourismCsv(String dataDir)
	{
		System.err.println("Remember to exec the following command on server\nperl getnearbyattractiontw.pl ");
		DataPreparer data = new DataPreparer();
		data.verbose = true;
		//-- parse argv
		String argv = "Activity,ScenicSpot,Hotel,Restaurant";
		String[] cityCodes = argv.split(",");
		//--
		String csv;
		// The loop runs over nearbyTourismGroup but indexes cityCodes, which has four entries. The
		// group must have at most four entries, in the same order as these categories.
		for (int i = 0; i < NearbyAPI.nearbyTourismGroup.length; i++)
		{
			System.out.println("Process " + cityCodes[i]);
			String fileName = NearbyAPI.getNearbyTourismCsv(NearbyAPI.nearbyTourismGroup[i]) + ".csv";
			csv = data.fetchTourismCsv(cityCodes[i]);
			//-- write to a file
			csv = GetTpeNtpTrafficImageData.sortCSV(csv);
			fileName = dataDir + "/" + fileName;
			FileUtil.writeFile(fileName, csv);
			System.out.println(cityCodes[i] + " data in taiwan are written to " + fileName);
		}
	}
	public String fetchCctvCsv(String cityCode)
	{
		String _cityCode = CityNameTable.englishName(cityCode);
		if (_cityCode != null && !_cityCode.isEmpty())
			cityCode = _cityCode;
		// $top=30000 caps the number of records per request. Freeway and Highway are not under
		// /City/.
		String url = ApiConfig.buildBaseUrl("traffic") + "/Road/Traffic/CCTV/City/" + cityCode + "?$top=" + 30000 + "&$format=JSON";
		if (cityCode.equals("Freeway") || cityCode.equals("Highway"))
			url = ApiConfig.buildBaseUrl("traffic") + "/Road/Traffic/CCTV/" + cityCode + "?$top=" + 30000 + "&$format=JSON";
		//-- download TDX API
		String jsonStr = download(url, "GET", 1, true);
		if (jsonStr == null)
			return "";
		JSONArray cctvJsons = null;
		try
		{
			JSONObject json = new JSONObject(jsonStr);
			cctvJsons = json.getJSONArray("CCTVs");
		}
		catch (Exception e)
		{
		}
		if (cctvJsons == null)
			return "";
		String trafficCsv = cctvToCsv(cctvJsons);
		return trafficCsv;
	}
	public String download(String url, String requestMethod, int nTry, boolean ignoreError)
	{
		boolean isHttps = url.toLowerCase().contains("https");
		//-- matching hosts are fetched by TextFetcher
		if (url.toLowerCase().contains(ApiConfig.deinterleave("t2d@xc.!terfavnys7p2o2r4t6")))
		{
			try
			{
				// If TextFetcher throws, the request falls through to the HttpURLConnection loop
				// below with the same nTry.
				return new TextFetcher().fetch(url, "", nTry);
			}
			catch (Exception e)
			{
			}
		}
		String text = null;
		// When nTry is 0 or less, no attempt is made and null is returned. A non-200 reply or an
		// exception counts as a failed attempt.
		while (nTry > 0)
		{
			try
			{
				if (verbose)
					System.out.println("[BUS] Downloading ...." + url);
				URL _url = new URL(url);
				HttpURLConnection https = null;
				if (isHttps)
					https = (HttpsURLConnection) _url.openConnection();
				else
					https = (HttpURLConnection) _url.openConnection();
				//
				https.setRequestMethod(requestMethod);
				https.setConnectTimeout(10000);
				https.setReadTimeout(10000);
				https.setRequestProperty("User-Agent", USER_AGENT);
				ApiConfig.applyTrafficAuth(url, https, false);
				if (isHttps)
				{
					//-- reset the default SSL socket factory
					installDefaultSslContext();
				}
				//
				int HttpResult = https.getResponseCode();
				if (HttpResult == HttpURLConnection.HTTP_OK)
				{
					InputStream is = https.getInputStream();
					InputStreamReader isReader = new InputStreamReader(is);
					BufferedReader breader = new BufferedReader(isReader);
					StringBuilder sb = new StringBuilder();
					String line;
					// readLine drops line breaks, so the returned text has no newlines. The reader
					// uses the platform default charset.
					while ((line = breader.readLine()) != null)
						sb.append(line);
					breader.close();
					isReader.close();
					is.close();
					text = sb.toString();
				}
				else if (verbose)
					System.out.println("No file to download. Server replied HTTP code: " + HttpResult);
				https.disconnect();
			}
			catch (MalformedURLException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
				System.err.println(url);
			}
			catch (Exception e)
			{
			}
			if (text != null)
				break;
			//--
			nTry -= 1;
			if (verbose)
				System.err.println("Retry downloading http, nTry=" + nTry);
		}
		return text;
	}
	public String fetchTainanAttractions(String argv, HashSet objNames)
	{
		String url = ApiEndpoints.schemePrefix(1) + "www.twtainan.net/data/attractions_zh-tw.json";
		String idPrefix = "C1";
		if (argv.equals("Restaurant"))
		{
			url = ApiEndpoints.schemePrefix(1) + "www.twtainan.net/data/shops_zh-tw.json";
			idPrefix = "C3";
		}
		String jsonStr = download(url, "GET", 1, true);
		if (jsonStr == null)
			return "";
		// extract json info from html file
		int iStart = jsonStr.indexOf("[");
		if (iStart < 0)
			return "";
		//--
		jsonStr = jsonStr.substring(iStart);
		//--
		JSONArray jsons = new JSONArray(jsonStr);
		String csv = "";
		for (int i = 0; i < jsons.length(); i++)
		{
			//--
			JSONObject json = jsons.getJSONObject(i);
			String name = json.getString("name").replace(",", "");
			String id = idPrefix + "_" + json.get("id").toString().replace(",", "");
			//--
			String lat = json.get("lat").toString();
			String lon = json.get("long").toString();
			if (lat == null || lon == null)
				continue;
			// JSONObject.NULL turns into the text "null", so a missing coordinate shows up as that
			// string.
			if (lat.equals("null") || lon.equals("null"))
				continue;
			lat = truncateCoordinate(lat);
			lon = truncateCoordinate(lon);
			//--
			if (objNames.contains(name))
			{
				System.out.println("Exist id=" + id + " " + name);
				continue;
			}
			//-- add
			String line = id + "," + name + "," + "-" + "," + lat + "," + lon;
			//--
			if (!csv.isEmpty())
				csv += "\n";
			csv += line;
			objNames.add(name);
		}
		System.out.println("Add " + objNames.size());
		return csv;
	}
	public String cctvToCsv(JSONArray cctvJsons)
	{
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < cctvJsons.length(); i++)
		{
			JSONObject cctv = cctvJsons.getJSONObject(i);
			String cctvId = cctv.getString("CCTVID");
			String videoStreamURL = "";
			//--
			try
			{
				videoStreamURL = cctv.getString("VideoStreamURL");
			}
			catch (Exception e)
			{
			}
			if (videoStreamURL.isEmpty())
			{
				System.err.println("Cant find VideoStreamURL: " + cctvId);
				continue;
			}
			//-- replace leading/tailing \r\n 
			String _videoStreamURL = videoStreamURL.replace("\n", "").replace("\r", "").trim();
			//--
			String infoName = "";
			//-- get infoName by key first
			try
			{
				infoName = cctv.getString("SurveillanceDescription").replace(",", "").replace("\n", "").replace("\r", "").trim();
			}
			catch (Exception e)
			{
			}
			//-- if empty, get infoName again by key
			if (infoName.isEmpty())
			{
				try
				{
					infoName = cctv.getString("RoadName").replace(",", "").replace("\n", "").replace("\r", "");
				}
				catch (Exception e)
				{
				}
			}
			//-- if not empty
			if (!infoName.isEmpty())
				cctvId = infoName;
			if (cctvId.isEmpty())
				continue;
			if (_videoStreamURL.isEmpty())
				continue;
			double lat = cctv.getDouble("PositionLat");
			double lon = cctv.getDouble("PositionLon");
			// Commas are replaced by "@@" so that each line keeps exactly four columns: name, url,
			// lat, lon.
			if (_videoStreamURL.contains(","))
				_videoStreamURL = _videoStreamURL.replace(",", "@@");
			String line = cctvId + "," + _videoStreamURL + "," + lat + "," + lon;
			if (!builder.toString().isEmpty())
				builder.append("\n");
			builder.append(line);
		}
		//-- 
		System.out.println("Traffic Live: " + cctvJsons.length());
		return builder.toString();
	}
	public ArrayList fetchCongestedRoadShapes()
	{
		ArrayList shapes = new ArrayList();
		String[] cityCodes = "NHB,NFB".split(",");
		try
		{
			HashMap cities = new HashMap();
			for (int i = 0; i < cityCodes.length; i++)
				collectCongestedSectionIds(cityCodes[i], cities);
			//-- getSectionShapes by sectionIds
			Set keys = cities.keySet();
			Iterator iter = keys.iterator();
			while (iter.hasNext())
			{
				String cityCode = (String) iter.next();
				HashSet sectionIds = (HashSet) cities.get(cityCode);
				appendSectionShapes(cityCode, sectionIds, shapes);
			}
		}
		catch (Exception e)
		{
		}
		return shapes;
	}
	public void collectCongestedSectionIds(String cityCode, HashMap cities)
	{
		String _cityCode = CityNameTable.englishName(cityCode);
		if (_cityCode == null || _cityCode.isEmpty())
			_cityCode = cityCode;
		String url = ApiConfig.buildBaseUrl("traffic") + "/Road/Traffic/Live/City/" + _cityCode + "?$top=" + 30000 + "&$format=JSON";
		String filter = "";
		// Freeway uses congestion level 4 and above, Highway level 3 and above. Other cities use
		// cityCodeLengths, and a city missing from that table is skipped.
		if (_cityCode.equals("NFB"))
		{
			url = ApiConfig.buildBaseUrl("traffic") + "/Road/Traffic/Live/Freeway?$top=" + 30000 + "&$format=JSON";
			filter = "&$filter=CongestionLevel%20ge%20'4'";
		}
		else if (_cityCode.equals("NHB"))
		{
			url = ApiConfig.buildBaseUrl("traffic") + "/Road/Traffic/Live/Highway?$top=" + 30000 + "&$format=JSON";
			filter = "&$filter=CongestionLevel%20ge%20'3'";
		}
		else
		{
			String congestionLevel = lookupCongestionLevel(cityCode);
			if (congestionLevel == null)
				return;
			filter = "&$filter=CongestionLevel%20ge%20" + "'" + congestionLevel + "'";
		}
		//-- append $select
		filter += "&$select=SectionID";
		//-- download
		url += filter;
		String jsonStr = download(url, "GET", 1, false);
		if (jsonStr == null)
			return;
		JSONArray trafficJsons = null;
		try
		{
			JSONObject json = new JSONObject(jsonStr);
			trafficJsons = json.getJSONArray("LiveTraffics");
		}
		catch (Exception e)
		{
		}
		if (trafficJsons == null)
			return;
		HashSet congestedIds = new HashSet();
		for (int i = 0; i < trafficJsons.length(); i++)
		{
			JSONObject json = trafficJsons.getJSONObject(i);
			String sectionId = json.getString("SectionID");
			congestedIds.add(sectionId);
		}
		// Only cities with at least one congested section are stored, so appendSectionShapes never
		// receives an empty set.
		if (congestedIds.size() > 0)
			cities.put(cityCode, congestedIds);
	}
	public void appendSectionShapes(String cityCode, HashSet sectionIds, ArrayList shapes)
	{
		String _cityCode = CityNameTable.englishName(cityCode);
		if (_cityCode != null && !_cityCode.isEmpty())
			cityCode = _cityCode;
		//-- construct filter OR tokens
		String ORFilter = "";
		Iterator iter = sectionIds.iterator();
		while (iter.hasNext())
		{
			String sectionId = (String) iter.next();
			if (!ORFilter.isEmpty())
				ORFilter += " OR ";
			ORFilter += "SectionID eq " + "'" + sectionId + "'";
		}
		// All ids go into a single OData filter joined with OR, URL-encoded as one value. For
		// example, two ids give "SectionID eq 'A' OR SectionID eq 'B'".
		ORFilter = URLEncoder.encode(ORFilter);
		//--
		//get congested Sections by City
		String filter = "&$filter=" + ORFilter;
		String url = ApiConfig.buildBaseUrl("traffic") + "/Road/Traffic/SectionShape/City/" + cityCode + "?$top=" + 30000 + "&$format=JSON";
		// Freeway and Highway shapes use their own paths instead of the City one.
		if (cityCode.equals("NFB"))
			url = ApiConfig.buildBaseUrl("traffic") + "/Road/Traffic/SectionShape/Freeway?$top=" + 30000 + "&$format=JSON";
		if (cityCode.equals("NHB"))
			url = ApiConfig.buildBaseUrl("traffic") + "/Road/Traffic/SectionShape/Highway?$top=" + 30000 + "&$format=JSON";
		//-- 
		url += filter;
		if (verbose)
			System.out.println(url);
		String jsonStr = download(url, "GET", 1, false);
		if (jsonStr == null)
			return;
		JSONArray shapesJsons = null;
		try
		{
			JSONObject json = new JSONObject(jsonStr);
			shapesJsons = json.getJSONArray("SectionShapes");
		}
		catch (Exception e)
		{
		}
		if (shapesJsons == null)
			return;
		//-- copy to shape
		for (int i = 0; i < shapesJsons.length(); i++)
		{
			JSONObject shapeJson = shapesJsons.getJSONObject(i);
			try
			{
				String geo = shapeJson.getString("Geometry");
				// Geometry is WKT text such as "LINESTRING(121.50 25.03,121.51 25.04)". Stripping
				// the prefixes and every ")" leaves "121.50 25.03,121.51 25.04", which splits into
				// points. Each point is lon then lat. A MULTI geometry ends up as one merged
				// shape.
				geo = geo.replace("LINESTRING(", "").replace("MULTI(", "");
				geo = geo.replace(")", "");
				//parse geometry
				String[] geometry = geo.split(",");
				//--
				ArrayList shape = new ArrayList();
				for (int i2 = 0; i2 < geometry.length; i2++)
				{
					String[] lonLat = geometry[i2].split(" ");
					if (lonLat.length != 2)
						continue;
					double lat = Double.parseDouble(lonLat[1].trim());
					double lon = Double.parseDouble(lonLat[0].trim());
					shape.add(new LocationInfo(lat, lon));
				}
				// A parse error anywhere in the geometry drops the whole shape through the catch
				// below. Shapes with no valid point are not added.
				if (shape.size() > 0)
					shapes.add(shape);
			}
			catch (Exception e)
			{
			}
		}
	}
	public String lookupCongestionLevel(String cityCode)
	{
		try
		{
			String[] ltoks = cityCodeLengths.split(",");
			for (int i = 0; i < ltoks.length; i++)
			{
				String[] s = ltoks[i].split(":");
				// Entries are "code:level". The match is exact and case-sensitive, and null means
				// there is no entry or the table is malformed.
				if (s[0].equals(cityCode))
					return s[1];
			}
		}
		catch (Exception e)
		{
		}
		return null;
	}
	public String fetchTaichungScenicSpots(String argv, HashSet objNames)
	{
		String url = ApiEndpoints.schemePrefix(1) + "opendata.tycg.gov.tw/api/v1/dataset.api_access?rid=bd906b29-9006-40ed-8bd7-67597c2577fc&format=json";
		String jsonStr = download(url, "GET", 1, true);
		if (jsonStr == null)
			return "";
		JSONArray jsons = new JSONArray(jsonStr);
		String csv = "";
		for (int i = 0; i < jsons.length(); i++)
		{
			JSONObject json = jsons.getJSONObject(i);
			String name = json.getString("Name").replace(",", "");
			// Py is the latitude and Px the longitude here. Ids get the fixed prefix "C1_tao".
			String id = "C1_tao" + json.get("InfoId").toString().replace(",", "");
			//-- 
			String lat = json.get("Py").toString();
			String lon = json.get("Px").toString();
			if (lat == null || lon == null)
				continue;
			if (lat.equals("null") || lon.equals("null"))
				continue;
			lat = truncateCoordinate(lat);
			lon = truncateCoordinate(lon);
			//--
			if (objNames.contains(name))
			{
				System.out.println("Exist id=" + id + " " + name);
				continue;
			}
			//-- add 
			String line = id + "," + name + "," + "-" + "," + lat + "," + lon;
			//--
			if (!csv.isEmpty())
				csv += "\n";
			csv += line;
			objNames.add(name);
		}
		System.out.println("Add " + objNames.size());
		return csv;
	}
	public String truncateCoordinate(String lat)
	{
		int idx = lat.indexOf(".");
		if (lat.substring(idx).length() > 6)
		{
			//-- keep at most six decimal places
			lat = lat.substring(0, idx) + lat.substring(idx, idx + 7);
		}
		return lat;
	}
	public String fetchTourismCsv(String argv)
	{
		String url = ApiConfig.getV2BaseUrl() + "/Tourism/" + argv + "?$top=" + 30000 + "&$format=JSON";
		//-- download TDX API
		String jsonStr = download(url, "GET", 1, true);
		if (jsonStr == null)
			return "";
		JSONArray jsons = null;
		try
		{
			jsons = new JSONArray(jsonStr);
		}
		catch (Exception e)
		{
		}
		if (jsons == null)
			return "";
		HashSet objNames = new HashSet();
		HashMap zoneIds = new HashMap();
		int zoneSN = 0;
		String csv = "";
		int n = 0;
		for (int i = 0; i < jsons.length(); i++)
		{
			//-- 
			JSONObject json = jsons.getJSONObject(i);
			// ids with three parts get their middle part replaced by a zone serial number
			String id = json.getString(argv + "ID").replace(",", "");
			String[] s = id.split("_");
			if (s.length == 3)
			{
				String _zoneId = s[1];
				Integer zoneSN2 = (Integer) zoneIds.get(_zoneId);
				if (zoneSN2 != null)
					id = s[0] + "_" + zoneSN2 + s[2];
				else
				{
					zoneSN += 1;
					id = s[0] + "_" + zoneSN + s[2];
					zoneIds.put(_zoneId, zoneSN);
				}
			}
			//--
			String name = json.getString(argv + "Name").replace(",", "");
			String infoName = "DescriptionDetail";
			// DescriptionDetail is preferred, and Description is the fallback.
			if (!json.has(infoName))
			{
				infoName = "Description";
				if (json.has(infoName))
					infoName = json.getString(infoName).replace(",", " ");
			}
			else
				infoName = json.getString(infoName).replace(",", " ");
			//---
			JSONObject p = json.getJSONObject("Position");
			double lat = p.getDouble("PositionLat");
			double lon = p.getDouble("PositionLon");
			String _lat = truncateCoordinate(lat + "");
			String _lon = truncateCoordinate(lon + "");
			String addr = "";
			if (json.has("Address"))
				addr = json.getString("Address").replace(",", "");
			String phone = "";
			if (json.has("Phone"))
				phone = json.getString("Phone").replace(",", "");
			//--
			String line = id + "," + name + "," + "-" + "," + _lat + "," + _lon;
			//--
			if (!csv.isEmpty())
				csv += "\n";
			csv += line;
			objNames.add(name);
			n += 1;
		}
		//-- append Tainan data
		if (argv.equals("ScenicSpot") || argv.equals("Restaurant"))
		{
			String _csv = fetchTainanAttractions(argv, objNames);
			if (!_csv.isEmpty())
			{
				if (!csv.isEmpty())
					csv += "\n";
				csv += _csv;
			}
		}
		//-- append scenic spots from the city open data portal
		if (argv.equals("ScenicSpot"))
		{
			String _csv = fetchTaichungScenicSpots(argv, objNames);
			if (!_csv.isEmpty())
			{
				if (!csv.isEmpty())
					csv += "\n";
				csv += _csv;
			}
		}
		//
		System.out.println(argv + " " + n + " records");
		return csv;
	}
}
