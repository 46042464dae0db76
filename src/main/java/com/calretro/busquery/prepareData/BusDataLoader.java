package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.dbinfo.StopLocation;
import com.calretro.busquery.googleplace.NearbyInfo;
import com.calretro.busquery.googleplace.NearbyQueryInfo;
import com.calretro.busquery.util.ArchiveHelper;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquery.util.GPSDistance;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads bus, parking, taxi and camera data from the service at baseUrl and turns it into JSON
 * files, schedule maps, display text and nearby lists. Most network and parse errors are swallowed
 * and reported as null, empty text or false.
 */
public class BusDataLoader {

	public static final String BOM = "\ufeff";

	private final static String userAgent = "Mozilla/5.0";
	
	public static String[] accountKeys = new String[] {"YOUR_ACCOUNT_KEY"};

	public static String baseUrl = ApiEndpoints.schemePrefix(1) + "datamall2.mytransport.sg";
	public static boolean debug = false;
	public static boolean rotateKeys = false;
	
	public static int keyIndex = 0;
	/**
	 * Must not exceed the number of records the server returns per page, since a shorter page ends
	 * paging in downloadPagedJson.
	 */
	public static int pageSize = 500;
	
	/**
	 * Static, so all loaders share it; keyed by stop location id.
	 */
	static HashMap arrivalCacheTimes = new HashMap();
	static HashMap arrivalCache = new HashMap();
	
	public static String language = "";
	
	public boolean downloadOk = false;
	
	String stopPrefix = "sin"; 
	
	HashMap stopNames = new HashMap();
	HashMap roadNames = new HashMap();
	HashMap stopLatitudes = new HashMap();
	HashMap stopLongitudes = new HashMap();
	HashMap usageCounts;
	Object lock;
		
	HashMap chineseNames = new HashMap();
	
	public String lastUrl = "";
	
	/**
	 * Synchronized because keyIndex is shared static state. With rotateKeys off, each request uses
	 * a random key; with it on, keys are used in order and wrap back to 0.
	 */
	synchronized public static String nextAccountKey()
	{
		int size = accountKeys.length;
		int rand = (int)(Math.random() * size);
		if(rand >= size)
			rand = 0;
		
		if(rotateKeys)
		{
			rand = keyIndex;
			
			keyIndex ++;
			if(keyIndex == size)
			{
				keyIndex = 0;
			}
		}
		
		return accountKeys[rand];
	}


	/**
	 * Returns one CSV line per rack site, "sin<n>,description,lat,lon,count,type", numbered by
	 * position from 1. On any failure, returns whatever lines were built before it.
	 */
	public static String bikeParkingText(double lat, double lon, Double radius) {

		StringBuilder temp = new StringBuilder();
		
		String url = baseUrl + "/ltaodataservice/BicycleParkingv2?Lat=" + lat + "&Long=" + lon;
		// Dist is sent only when a radius is given.
		if(radius != null) { 
			url += "&Dist=" + radius;
		}
		
		try {
			
			String text = downloadText(url, 3);
			JSONObject jsonObject = new JSONObject(text);
			JSONArray jsonArray = jsonObject.getJSONArray("value");

			System.out.println("Sg Bike No: " + jsonArray.length());
			
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jo = jsonArray.getJSONObject(i);
				String stopid = "sin" + (i + 1);
				
				double latitude = jo.getDouble("Latitude");
				double longitude = jo.getDouble("Longitude");
				String description = jo.getString("Description");
				String rackType = jo.getString("RackType");
				String rackCount = jo.get("RackCount").toString();
				
				// Commas are removed from text fields because the line is comma-separated.
				String line = stopid+","+description.replace(",", "")
						+","+latitude+","+longitude
						+","+rackCount+","+rackType.replace(",", "");
				
				if(!temp.toString().isEmpty())
				{
					temp.append("\n");
				}
					
				temp.append(line);
			}

		} catch (Exception ex) {
		}

		return temp.toString();
	}
	
	public static String downloadHttps(String url, int maxTry) {

		String ret = null;
		int retry = 0;
		// Exceptions and non-200 replies count as failed tries. A maxTry of 0 or less returns null
		// without any request.
		while(retry < maxTry) {
			retry ++;
			
			try {

				if(BusDataLoader.debug) {
					System.out.println("[BUS] Downloading ...." + url);
				}
				
				URL obj = new URL(url);
				HttpsURLConnection con = (HttpsURLConnection) obj.openConnection();

				// optional default is GET
				con.setRequestMethod("GET");

				// add request header
				con.setRequestProperty("accept", "application/json");
				con.setRequestProperty("AccountKey", nextAccountKey());
				con.setRequestProperty("User-Agent", userAgent);
				
				int responseCode = con.getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_OK) { // success

					InputStream is = con.getInputStream();
					InputStreamReader isr = new InputStreamReader(is);
					BufferedReader br = new BufferedReader(isr);
					
					StringBuilder response = new StringBuilder();
					String inputLine;

					while ((inputLine = br.readLine()) != null) {
						response.append(inputLine);
					}
					br.close();
					isr.close();
					is.close();
					
					ret = response.toString();
				}
				
				con.disconnect();
			} catch (Exception ex) {
			}
			
			if(ret != null) {
				break;
			}
			
			if(BusDataLoader.debug) {
				System.out.println("Retry: " + retry);
			}
		}
		return ret;
	}

	public static void setBaseUrl(String url) {
		baseUrl = url;
	}
		
	public static void main(String[] args) {
		
		ReadBusInfoDB.initialize("citydb/bussingapore", "Zh_tw");
		HashSet allRouteList = ReadBusInfoDB.allRouteIdList;
		
		BusDataLoader loader = new BusDataLoader();
		loader.debug = true;

		ArrayList<StopInfo> stops = ReadStopInfo.getStopInfoByRouteId("sin10");
		for(StopInfo stop : stops)
		{
			String key = stop.routeId+"&"+ stop.stopLocationId+"&" + stop.stopId;
			loader.getArrivalText(key, new HashMap(), new Object());
		}
		
		EstimateTimeInfo.printEstimateTime();
		
		HashMap plateMap = getPlateNumsByStop("sin10");
		System.out.println(plateMap);
		
		for(int i=0;i<300;i++) {
			String estimateText = loader.getArrivalText("sin10", new HashMap(), new Object());
			System.out.println(estimateText);
			EstimateTimeInfo.printEstimateTime();
			
			if (estimateText == null) {
				System.err.println("Error");
			}
		}
		
		new BusDataLoader();
		debug = true;
		loader.getTrafficImages();
	}
	
	/**
	 * URLs starting with https go to downloadHttps. Both make up to `times` requests and return
	 * null if none answers 200. Body lines are joined without separators.
	 */
	static public String downloadText(String url, int times) {
		
		if(url.toLowerCase().startsWith("https"))
		{
			return downloadHttps(url, times);
		}
		
		String ret = null;

		int retry = 0;
		while(retry < times) {
			retry ++;
			
			try {

				if(BusDataLoader.debug) {
					System.out.println("[BUS] Downloading ...." + url);
				}
				
				URL obj = new URL(url);
				HttpURLConnection con = (HttpURLConnection) obj.openConnection();

				// optional default is GET
				con.setRequestMethod("GET");

				// add request header
				con.setRequestProperty("accept", "application/json");
				con.setRequestProperty("AccountKey", nextAccountKey());
				con.setRequestProperty("User-Agent", userAgent);
				
				int responseCode = con.getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_OK) { // success

					InputStream is = con.getInputStream();
					InputStreamReader isr = new InputStreamReader(is);
					BufferedReader br = new BufferedReader(isr);
					
					StringBuilder response = new StringBuilder();
					String inputLine;

					while ((inputLine = br.readLine()) != null) {
						response.append(inputLine);
					}
					br.close();
					isr.close();
					is.close();
					
					ret = response.toString();
				}
				
				con.disconnect();
			} catch (Exception ex) {
			}
			
			if(ret != null) {
				break;
			}
			
			if(BusDataLoader.debug) {
				System.out.println("Retry: " + retry);
			}
		}
		return ret;
	}

	static public void setLanguage(String lang) {
		language = lang;
	}
	
	static public void setAccountKeys(String keyText) {
		try 
		{
			// Keys are split on commas with no trimming, so "a, b" keeps a leading space on the
			// second key. A split yielding no tokens, e.g. ",,", leaves the previous keys in
			// place.
			String[] tokens = keyText.split(",");
			if(tokens.length > 0)
			{
				accountKeys = new String[tokens.length];
				for(int i=0;i<tokens.length;i++)
				{
					accountKeys[i] = tokens[i];
				}
			}			
		} 
		catch(Exception ex) {
		}
	}
	
	static public void fetchAllRouteEstimates() {

		File tmpDir = new File("tmp");
		if(!tmpDir.exists()) {
			tmpDir.mkdirs();
		}
		
		ArrayList<String> dbFiles = new ArrayList();
		dbFiles.add("citydb/bussingapore");
		ReadBusInfoDB.initialize(dbFiles, "Zh_tw");
		HashSet allRouteList = ReadBusInfoDB.allRouteIdList;
		
		ArrayList<String> failedList = new ArrayList();
		for(Object ro : allRouteList)
		{
			String routeId = (String)ro;
			RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(routeId);
			System.out.println(routeInfo.name+" " + routeId);

			ArrayList<StopInfo> stops = ReadStopInfo.getStopInfoByRouteId(routeId);
			for(StopInfo stop : stops)
			{
				BusDataLoader loader = new BusDataLoader();
				loader.debug = true;
				
				routeId = routeInfo.routeId+"&"+ stop.stopLocationId+"&" + stop.stopId;
				
				loader.getArrivalText(routeId, new HashMap(), new Object());
				
				EstimateTimeInfo.printEstimateTime();
			}
			
			EstimateTimeInfo.clear(routeId);
		}
		
		System.out.println("Falied Route: " + failedList);
	  }

	static public void testKeys() {
		BusDataLoader loader = new BusDataLoader();
		loader.debug = true;
		loader.rotateKeys = true;
		
		for(int i=0;i<loader.accountKeys.length;i++) {
			System.out.println("Try " + i);
			String res = loader.getArrivalText("sin11&sin80009&sin80009_0_1", new HashMap(), new Object());
			if(res == null)
				System.err.println("Error: " + i);
		}
	}
	
	static public void printTimeZones() {
		ArrayList<String> list = new ArrayList<String>();
		
		String ids[] = TimeZone.getAvailableIDs();
		for(int i=0;i<ids.length;i++) {
			list.add(ids[i]);
		}
		
		Collections.sort(list, new PlainStringComparatorD());
		System.out.println(list);
		
		SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss'Z'" );
		sdf.setTimeZone(TimeZone.getTimeZone("Asia/Singapore"));
		try {
			String date1 = "2016-04-05T10:41:03Z";
			Date d1=sdf.parse(date1);
			Date d2 = new Date();
			System.out.println("D1TimeZoneOffset:"+d1.getTimezoneOffset()+", d2="+d2.getTimezoneOffset());
			
			long difference = d1.getTime() - d2.getTime();
			long diffSeconds = difference/1000;
		} catch(Exception e) {
		}
	}
	
	static public HashMap getPlateNumsByStop(String routeId)
	{
		HashMap map = new HashMap();

		try {
			ArrayList<StopInfo> stops = ReadStopInfo.getStopInfoByRouteId(routeId);
			// The scan below compares each stop with the one before it, so it depends on this sort
			// order.
			Collections.sort(stops, new StopInfoOrderComparator());
			
			String xbacks[] = new String[]{"0","1"};
			for(int x=0;x<2;x++) {
				String xb = xbacks[x];
				
				boolean foundZero = false;
				for(int i=0;i<stops.size();i++)
				{
					StopInfo stopInfo = stops.get(i);
					// A direction in which any stop has estimate -99 is skipped entirely.
					if(stopInfo.goBack.equals(xb) && stopInfo.estimateTime == -99)
					{
						foundZero = true;
						break;
					}
				}
				
				if(!foundZero)
				{
					// estimate time of the previous stop in this direction
					int min = 100000;
					for(int i=0;i<stops.size();i++)
					{
						StopInfo stopInfo = stops.get(i);
						if(!stopInfo.goBack.equals(xb))
							continue;
						
						if(stopInfo.estimateTime < 0)
							continue;
						
						String plateNum = stopInfo.plateNum;
						if(plateNum != null && !plateNum.isEmpty())
						{
							// Only the part before "<>" is used, and a stop counts only if that
							// part contains "@". The value kept is the text before the first "@".
							String[] tokens = plateNum.split("<>");
							String ticket = tokens[0];
							plateNum = ticket;
							
							String[] tokens2 = plateNum.split("@");
							if(tokens2.length > 1 && stopInfo.estimateTime < min)
							{
								HashSet set = new HashSet();
								set.add(tokens2[0]);
								
								map.put(stopInfo.stopId, set);
							}
						}
						
						// min follows the previous non-negative estimate, not the smallest so far,
						// so a stop is recorded when its estimate is lower than the stop just
						// before it in this direction. With estimates 5, 9, 3 the stops with 5 and
						// 3 qualify (5 < 100000, 3 < 9).
						min = stopInfo.estimateTime;
					}					
				}
			}
		} catch (Exception e) {
			
		}

		return map;
	}
	
	static public boolean writeBikeParkingFile(String path)
	{
		try
		{
			double lat = 1.3613050646154738;
			double lon = 103.76454955418998;
			double radius = 2;
			String text = bikeParkingText(lat, lon, radius);
			// bikeParkingText reports every failure as empty text, so empty means nothing is
			// written and false is returned.
			if(text.isEmpty())
				return false;
			FileUtil.writeFile(path, text);
			return true;
		} catch(Exception e)
		{
		}
		return false;
	}
	
	public String trafficIncidentsText(double clat, double clon, double radius)
	{
		StringBuilder temp = new StringBuilder();
		
		String url = baseUrl + "/ltaodataservice/TrafficIncidents";
		
		try {
			
			String text = downloadText(url, 3);
			JSONObject jsonObject = new JSONObject(text);
			JSONArray jsonArray = jsonObject.getJSONArray("value");

			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jo = jsonArray.getJSONObject(i);
				
				double lat = jo.getDouble("Latitude");
				double lon = jo.getDouble("Longitude");
				String msg = jo.getString("Message");
				
				// Drops a leading "(n/m)" prefix, so "(12/3)Accident on X" becomes "Accident on
				// X".
				msg = msg.replaceAll("^\\(\\d+\\/\\d+\\)", "");
				
				double distance = GPSDistance.GetDistance(clat, clon, lat, lon);
				if(distance < radius)
				{
					// Incidents in range are joined with seven spaces; none in range gives "".
					if(!temp.toString().isEmpty())
					{
						temp.append("       ");
					}
					
					temp.append(msg);
				}				
			}
			
		} catch (Exception e) {
		}
		
		return temp.toString();
	}
		
    /**
     * key_list must be route&stopLocation&stop, e.g. "sin11&sin80009&sin80009_0_1"; other shapes
     * return null. The route id needs at least three characters.
     */
    public String getArrivalText(String key_list, HashMap counts, Object lock)
    {
    	this.usageCounts = counts;
    	this.lock = lock;

		String[] tokens = key_list.split("&");
		
		if(tokens.length != 3)
			return null;
		
		String routeId = tokens[0];
		String xid = tokens[1];
		String stopId = tokens[2];
		
		String db = routeId.substring(0,3);
		String rid = routeId.substring(3);
		
		String ret = "";
		
		String estimateText = fetchArrivals(key_list, db, stopId);
		
		ret = estimateText;
		
		// Usage is marked only when both a count map and a lock are supplied.
		if(usageCounts != null && lock != null)
		{
			markUsed(key_list);
		}
		
		return ret;
    }
    
    public HashMap buildScheduleMap(String routeJsonPath, String stopJsonPath)
	{
		HashMap map = new HashMap();

		HashMap sundayMap = new HashMap();
		
		try
		{
			String jsonString = FileUtil.read(routeJsonPath, "UTF-8");
			JSONArray jsonArray = new JSONArray(jsonString);
			
			HashSet routes = new HashSet();
			
			for(int t=0;t<jsonArray.length();t++)
			{
				JSONObject jsonObject = jsonArray.getJSONObject(t);
				String routeId = jsonObject.getString("ServiceNo");
				routes.add(routeId);
				
				// API directions 1 and 2 become "0" and "1", the same goBack values used for stop
				// locations.
				String direction = (jsonObject.getInt("Direction") - 1)+"";
				
				String amPeak = jsonObject.getString("AM_Peak_Freq");
				String amOffPeak = jsonObject.getString("AM_Offpeak_Freq");
				// When only one of the two morning frequencies is given, it is used for both. If
				// both are empty, both stay empty and those slots are dropped later.
				if(amPeak.isEmpty() && !amOffPeak.isEmpty())
				{
					amPeak = amOffPeak;
				} else if(!amPeak.isEmpty() && amOffPeak.isEmpty()) {
					amOffPeak = amPeak;
				}
				
				String pmPeak = jsonObject.getString("PM_Peak_Freq");
				String pmOffPeak = jsonObject.getString("PM_Offpeak_Freq");
				if(pmPeak.isEmpty() && !pmOffPeak.isEmpty()) {
					pmPeak = pmOffPeak;
				} else if(!pmPeak.isEmpty() && pmOffPeak.isEmpty()) {
					pmOffPeak = pmPeak;
				}
				
				// Field order matches the four slots in buildTimeSlots: 06:30-08:30, 08:31-16:59,
				// 17:00-19:00 and 19:01-24:00.
				String freqStr = amPeak + "@" + amOffPeak + "@" + pmPeak + "@" + pmOffPeak;
				
				sundayMap.put(routeId+"@"+direction, freqStr);
			}
			
			jsonString = FileUtil.read(stopJsonPath, "UTF-8");
			jsonArray = new JSONArray(jsonString);
			for(int t=0;t<jsonArray.length();t++)
			{
				JSONObject jsonObject = jsonArray.getJSONObject(t);
				
				String routeId = jsonObject.getString("ServiceNo");
				
				String direction = (jsonObject.getInt("Direction")-1)+"";
				int stopSequence = jsonObject.getInt("StopSequence");

				String month_first = "";
				try
				{
					month_first = jsonObject.getString("WD_FirstBus");
				}catch(Exception ex2){}
				
				String month_last = "";
				try
				{
					month_last = jsonObject.getString("WD_LastBus");
				}catch(Exception ex2){}
				
				// A last time earlier than the first time runs past midnight, so its hour is
				// raised by 24 ("0030" becomes "2430") to keep string comparisons in order. Empty
				// values pass through unchanged.
				if(month_last.compareTo(month_first) < 0)
				{
					month_last = shiftHour24(month_last);
				}
				
				String sat_first = "";
				try
				{
					sat_first = jsonObject.getString("SAT_FirstBus");
				}catch(Exception ex2){}
				
				String sat_last = "";
				try
				{
					sat_last = jsonObject.getString("SAT_LastBus");
				}catch(Exception ex2){}
				
				if(sat_last.compareTo(sat_first) < 0)
				{
					sat_last = shiftHour24(sat_last);
				}
				
				String sun_first = "";
				try
				{
					sun_first = jsonObject.getString("SUN_FirstBus");
				}catch(Exception ex2){}
				
				String sun_last = "";
				try
				{
					sun_last = jsonObject.getString("SUN_LastBus");
				}catch(Exception ex2){}
				
				if(sun_last.compareTo(sun_first) < 0)
				{
					sun_last = shiftHour24(sun_last);
				}
				
				
				String stopId = jsonObject.getString("BusStopCode");
				String key = routeId+"@"+direction;
				
				
				// One entry per stop for each day type: 12345 holds the WD times, 0 the SUN times
				// and 6 the SAT times. Times that are not four characters are dropped inside
				// addScheduleEntry.
				addScheduleEntry(map, "SCHSTART@"+routeId+"@"+direction+"@12345", stopSequence, month_first, stopId);
				addScheduleEntry(map, "SCHSTART@"+routeId+"@"+direction+"@0", stopSequence, sun_first, stopId);
				addScheduleEntry(map, "SCHSTART@"+routeId+"@"+direction+"@6", stopSequence, sat_first, stopId);
				
				// Timetable slots are built once per route and direction, from the row whose
				// StopSequence is 1.
				if(stopSequence == 1)
				{
					String freqStr = (String)sundayMap.get(routeId+"@"+direction);
					
					if(freqStr != null)
					{
						ArrayList lineList = buildTimeSlots(month_first, month_last, freqStr);
						if(lineList != null && lineList.size() > 0) {
							map.put(key+"@"+"12345", lineList);
						}
						
						lineList = buildTimeSlots(sat_first, sat_last, freqStr);
						if(lineList != null && lineList.size() > 0) {
							map.put(key+"@"+"6", lineList);
						}
						
						lineList = buildTimeSlots(sun_first, sun_last, freqStr);
						if(lineList != null && lineList.size() > 0) {
							map.put(key+"@"+"0", lineList);
						}
					}
				}				
			}
			
		} catch(IOException e)
		{
			e.printStackTrace();
		} catch(JSONException e)
		{
			e.printStackTrace();
		}
		return map;
	}
	
	public void buildStopsJson(String stopJsonPath, JSONObject json)
	{
		try
		{
			// roadNames is not cleared here, so entries from earlier calls remain.
			stopNames.clear();
			stopLatitudes.clear();
			stopLongitudes.clear();
			
			String jsonString = FileUtil.read(stopJsonPath, "UTF-8");
			JSONArray jsonArray = new JSONArray(jsonString);
			
			JSONArray resultArray = new JSONArray();
			for(int t=0;t<jsonArray.length();t++)
			{	
				JSONObject jsonObject = jsonArray.getJSONObject(t);
				
				String name = jsonObject.getString("Description").replace(",", "");
				String name0 = "";
				try
				{
					name0 = jsonObject.getString("RoadName");
				}catch(Exception ex2){}
				name0 = name0.replace(",", "");
				double lat = jsonObject.getDouble("Latitude");
				double lon = jsonObject.getDouble("Longitude");
				String code = jsonObject.getString("BusStopCode");

				// Chinese names are keyed by the lowercased English description. Without a match
				// the English name is used.
				String name2 = (String)chineseNames.get(name.toLowerCase());
				if(name2 == null) {
					name2 = name;
				}
				name2 = name2.replace(",", "");
				
				JSONObject stopObj = new JSONObject();
				stopObj.put("id", code);
				stopObj.put("lon", BusDataPreparer3.formatNumber(lon));
				stopObj.put("lat", BusDataPreparer3.formatNumber(lat));
				stopObj.put("name", name2);
				stopObj.put("english", name);
				
				stopNames.put(code, name);
				// Only stops with a road name are added, so getRoadNamesText lists just those.
				if(!name0.isEmpty())
					roadNames.put(code, name0);
								
				stopLatitudes.put(code, lat);
				stopLongitudes.put(code, lon);
				
				resultArray.put(stopObj);
			}
			
			json.put("result", resultArray);
			
		} catch(IOException e)
		{
			e.printStackTrace();
		} catch(JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	public void addScheduleEntry(HashMap map, String key, int stopSequence, String stopTime, String stopId)
	{
		if(stopTime.length() != 4)
		{
			return;
		}
		
		stopTime = formatTime(stopTime);
		
		String entry = stopSequence+"*"+stopTime+"*"+stopId;
		
		// Entries keep input order, as "sequence*HH:MM*stopId", e.g. "3*06:12*80009".
		ArrayList stopList = (ArrayList)map.get(key);
		if(stopList == null) {
			stopList = new ArrayList();
			stopList.add(entry);
			
			map.put(key, stopList);
		} else {
			stopList.add(entry);
		}
	}
	
	public boolean downloadPagedJson(String urlWithoutPage, String jsonFile, String valueKey)
	{
		lastUrl = urlWithoutPage;
		boolean ret = false;
		try
		{
			JSONArray resultJson = new JSONArray();
			
			int offset = 0;
			while(true) {
				String url;
				if(valueKey != null) {
					url = urlWithoutPage;
					
					// $skip is appended with "?" or "&" depending on whether the URL already has a
					// query, e.g. ".../BusStops?$skip=500".
					if(url.contains("?")) {
						url = url + "&$skip=" + offset;	
					} else {
						url = url + "?$skip=" + offset;	
					}
				} else {
					url = urlWithoutPage;
				}
						
				boolean finished = false;
				
				if(debug) {
					System.out.println("[BUS] Downloading ...." + url);
				}
				
				URL obj = new URL(url);
				HttpURLConnection con = (HttpURLConnection) obj.openConnection();

				// optional default is GET
				con.setRequestMethod("GET");

				// add request header
				con.setRequestProperty("accept", "application/json");
				con.setRequestProperty("AccountKey", nextAccountKey());
				con.setRequestProperty("User-Agent", userAgent);
				
				int responseCode = con.getResponseCode();

				if (responseCode == HttpURLConnection.HTTP_OK) { // success
					
					InputStream is = con.getInputStream();
					InputStreamReader isr = new InputStreamReader(is);
					BufferedReader br = new BufferedReader(isr);
					
					StringBuilder response = new StringBuilder();
					String inputLine;

					while ((inputLine = br.readLine()) != null) {
						response.append(inputLine);
					}
					br.close();
					isr.close();
					is.close();

					if(valueKey != null) {
						JSONObject jsonObject = new JSONObject(response.toString());	
						
						JSONArray jsonArray = jsonObject.getJSONArray(valueKey);
						// A page shorter than pageSize ends the loop. When the total is an exact
						// multiple of pageSize, one more request returns an empty page, which ends
						// it.
						if(jsonArray.length() < pageSize) {
							finished = true;
						}
						
						for(int i=0;i<jsonArray.length();i++)
						{
							resultJson.put(jsonArray.get(i));
						}
					} else {
						// Without a value key the raw response is written as it is, and only one
						// request is made.
						FileUtil.writeFile(jsonFile, response.toString());		
						finished = true;
					}					
										
					if(debug) {
						System.out.println("File downloaded to " + jsonFile);
					}
					
					offset += pageSize;
				} else {
					if(debug) {
						System.err.println("No file to download. Server replied HTTP code: " + responseCode);
					}
					con.disconnect();
					// Any non-200 page aborts the whole download. Nothing is written for paged
					// data and false is returned.
					throw new IOException("Server replied HTTP code: " + responseCode);
				}
				con.disconnect();
				
				if(finished) {
					break;
				}
			}
			
			if(valueKey != null) {
				// Paged results are written once, after the last page, as one JSON array of all
				// records.
				FileUtil.writeFile(jsonFile, resultJson.toString());
			}
			
			ret = true;
		} catch(MalformedURLException ex)
		{
			ex.printStackTrace();
		} catch(IOException ex)
		{
			ex.printStackTrace();
		} catch(JSONException ex) {
			ex.printStackTrace();
		}
		
		return ret;
	}
	
	public boolean refreshData(String dataDir, JSONObject stops_json, JSONObject stoplocs_json, JSONObject routes_json)
	{
		debug = true;
		
		String stopJsonPath = dataDir+"/Stop"+stopPrefix+".json";
		String stopLocJsonPath = dataDir+"/RouteService"+stopPrefix+".json";
		String routeJsonPath = dataDir+"/Route"+stopPrefix+".json";
		String chineseNameJson = dataDir+"/ChineseName"+stopPrefix+".json";
		
		String url2 = ApiEndpoints.schemePrefix(1) + "data.gov.sg/api/action/datastore_search?resource_id=e597c192-92a4-4436-b4c0-6c4b2980db59&limit=30000";
		// Chinese names load first because buildStopsJson and buildStopLocationsJson look them up.
		// If that download fails, the map stays empty, English names are used, and the refresh
		// continues.
		chineseNames.clear();
		downloadInThread(url2, chineseNameJson, null);
		if(downloadOk) {
			loadChineseNames(chineseNameJson);
		}
		
		String url = baseUrl + "/ltaodataservice/BusStops";
		// The return value of downloadInThread is not used; success is read from downloadOk.
		downloadInThread(url, stopJsonPath, "value");
		if(!downloadOk)
		{
			return false;
		}
		
		url = baseUrl + "/ltaodataservice/BusRoutes";
		downloadInThread(url, routeJsonPath, "value");
		if(!downloadOk)
		{
			return false;
		}
		
		url = baseUrl + "/ltaodataservice/BusServices";
		// BusServices is saved to RouteService*.json and BusRoutes to Route*.json, and the
		// builders below take them in that pairing.
		downloadInThread(url, stopLocJsonPath, "value");		
		if(!downloadOk)
		{
			return false;
		}
		
		// Stops must be built first: routes and stop locations look up the names and coordinates
		// this fills.
		buildStopsJson(stopJsonPath, stops_json);
		buildRoutesJson(stopLocJsonPath, routes_json);		
		buildStopLocationsJson(routeJsonPath, stoplocs_json);	
		
		return true;
	}
	
	public String getRoadNamesText()
	{
		StringBuilder temp = new StringBuilder();
		
		try
		{
			ArrayList<String> keys = new ArrayList<String>();
			keys.addAll(roadNames.keySet());
			
			Collections.sort(keys, new CbKeyComparator(this));
			
			for(String key : keys)
			{
				String name = (String)roadNames.get(key);
				
				if(!temp.toString().isEmpty())
				{
					temp.append("\n");
				}
								
				// Each line is the stop prefix, code and road name, e.g. "sin80009,Some Road", in
				// CbKeyComparator order.
				String line = stopPrefix+key+","+name;
				temp.append(line);
			}
		} catch( Exception ex) {
		}
		
		return temp.toString();
	}
	
	public void buildRoutesJson(String routeJsonPath, JSONObject json)
	{
		try
		{
			String jsonString = FileUtil.read(routeJsonPath, "UTF-8");
			JSONArray jsonArray = new JSONArray(jsonString);
			
			JSONArray resultArray = new JSONArray();
			HashSet stopIdList = new HashSet();
			
			for(int t=0;t<jsonArray.length();t++)
			{	
				JSONObject jsonObject = jsonArray.getJSONObject(t);
				String id = jsonObject.getString("ServiceNo");
				
				// Only the first row per ServiceNo is kept.
				if(stopIdList.contains(id))
					continue;
				
				stopIdList.add(id);
				
				String operator = "";
				try
				{
					operator = jsonObject.getString("Operator");
				}catch(Exception ex2){}
					
				// The operator is appended to the English name as "##operator".
				if(!operator.isEmpty())
					operator = "##" + operator;
				
				String loopdesc = "";
				String en_loopdesc = "";
				try
				{
					loopdesc = jsonObject.getString("LoopDesc");
					if(!loopdesc.isEmpty()) 
					{
						// The loop text is added to the destination and copied to the English
						// destination only when includeEnglishDest is set.
						loopdesc = "@@&Loop at " + loopdesc;
					}
					
					if(BusDataPreparer5.includeEnglishDest)
						en_loopdesc = loopdesc;
					
				}catch(Exception ex2){}
				
				
				String destCode = jsonObject.getString("DestinationCode");
				String destination = (String)stopNames.get(destCode);
				
				String departCode = jsonObject.getString("OriginCode");
				String departure = (String)stopNames.get(departCode);

				// If either end's stop name is unknown, both ends are left blank.
				if(destination == null || departure == null) {
					System.out.println("Invalid route destination or departure" + id );
					
					destination = "";
					departure = "";
				}
				
				JSONObject routeObj = new JSONObject();
				routeObj.put("routeId", id);
				routeObj.put("name", id);
				routeObj.put("departure", departure);
				routeObj.put("destination", destination+loopdesc);
				routeObj.put("english", id+operator);
				
				routeObj.put("departureen", departure);
				routeObj.put("destinationen", destination+en_loopdesc);
				
				resultArray.put(routeObj);
			}
			
			json.put("result", resultArray);
			
		} catch(IOException e)
		{
			e.printStackTrace();
		} catch(JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Blocks until the download thread finishes. An interrupt only prints the trace.
	 */
	public boolean downloadInThread(final String url, final String json, final String valueKey)
	{
		RouteFetchThread thread = new RouteFetchThread(this, url, json, valueKey);
		thread.start();
		
		try {
			thread.join();
		} catch (InterruptedException e)
		{
			e.printStackTrace();
		}

		return false;
	}
		
	public NearbyQueryInfo getTrafficImages()
	{
		NearbyQueryInfo nearbyList = null;
		
		String url = baseUrl + "/ltaodataservice/Traffic-Imagesv2";

		try {
			
			String text = downloadText(url, 3);
			nearbyList = parseCameras(text);
		} catch (Exception e) {
		}
		
		
		return nearbyList;
	}
	
	public ArrayList buildTimeSlots(String stime, String etime, String freqStr)
	{
		ArrayList timeList = new ArrayList();
		
		stime = formatTime(stime);
		etime = formatTime(etime);
		
		// A missing first or last time yields null. buildScheduleMap skips null and empty lists
		// alike.
		if(stime.isEmpty() || etime.isEmpty())
		{
			return null;
		}
		
		String monFriStartTime = "06:30";
		String monFriEndTime = "08:30";
		String morningStartTime = "08:31";
		String morningEndTime = "16:59";
		String afternoonStartTime = "17:00";
		String afternoonEndTime = "19:00";
		String nightStartTime = "19:01";
		String nightEndTime = "24:00";

		// The limit -1 keeps empty trailing fields, so a string with three "@" always yields four
		// entries, one per slot.
		String[] freqs = freqStr.split("@", -1);
		
		String[] timeList0 = new String[]{
				monFriStartTime, 
				morningStartTime, 
				afternoonStartTime, 
				nightStartTime};
		
		String[] timeList1 = new String[]{
				monFriEndTime, 
				morningEndTime, 
				afternoonEndTime, 
				nightEndTime};
		
		int sp = 0;
		// Picks the first slot to emit: the last slot whose start is not after stime, by string
		// comparison of zero-padded HH:MM. A start of 07:00 gives slot 0 and 09:00 gives slot 1.
		// Anything before 06:30 also gives slot 0.
		for(int i=0; i<timeList0.length;i++)
		{
			if(stime.compareTo(timeList0[i]) < 0) {
				break;
			}
			sp = i;
		}
		
		// last slot that starts before the end time
		int ep = -1;
		// Scans from the top so the last slot whose start is at or before etime wins. An end of
		// 23:45, or a shifted 25:30, gives slot 3. An end before 06:30 leaves ep at -1 and no
		// lines are produced.
		for(int i=timeList1.length-1; i>=0;i--)
		{
			if(etime.compareTo(timeList0[i]) >= 0) {
				ep = i;
				break;
			}
		}
		
		// Each line is start@end@minFreq@maxFreq, with the first and last slot clipped to the
		// given times. Example: 05:30 to 23:45 with "8-12@10@@15" gives 05:30@08:30@8@12, then
		// 08:31@16:59@10@10, nothing for the empty third field, and 19:01@23:45@15@15.
		for(int i=sp; i<=ep; i++)
		{
			String stime2 = timeList0[i];
			
			if(i == sp) {
				stime2 = stime;
			}
			
			String etime2 = timeList1[i];
			
			if(i == ep) {
				etime2 = etime;
			}
			
			String freq = freqs[i];

			String maxFreq = "";
			String minFreq = "";
			
			int minf = -1;
			int maxf = -1;
			String[] tokens1 = freq.split("-");
			if(tokens1.length > 0)
			{
				if(tokens1.length > 1)
				{
					minFreq = tokens1[0];
					maxFreq = tokens1[1];
					minf = parseFreq(minFreq);
					maxf = parseFreq(maxFreq);
				} else {
					minFreq = tokens1[0];
					maxFreq = tokens1[0];
					minf = parseFreq(minFreq);
					maxf = parseFreq(maxFreq);
				}
				
			}
			
			if(minf != -1 && maxf != -1 && !stime2.isEmpty() && !etime2.isEmpty())
			{
				String line = stime2+"@"+etime2+"@"+minf+"@"+maxf;
				timeList.add(line);
			}
		}

		return timeList;
	}
	
	public void buildStopLocationsJson(String routesJsonPath, JSONObject json)
	{
		try
		{
			String jsonString = FileUtil.read(routesJsonPath, "UTF-8");
			JSONArray jsonArray = new JSONArray(jsonString);
			
			HashMap seqMap = new HashMap();
			
			JSONArray resultArray = new JSONArray();
			
			HashMap maxSequenceMap = new HashMap();
			
			for(int t=0;t<jsonArray.length();t++)
			{	
				JSONObject jsonObject = jsonArray.getJSONObject(t);
				
				String routeId = jsonObject.getString("ServiceNo");
				String stopId = jsonObject.getString("BusStopCode");
				String stname = (String)stopNames.get(stopId);
				if(stname == null)
				{
					System.out.println("Invlaue stop :" + routeId + " " + stopId);
					continue;
				}
				
				String xstname = (String)chineseNames.get(stname.toLowerCase());
				if(xstname == null) {
					xstname = stname;
				}
				
				int stopSeq = jsonObject.getInt("StopSequence");
				int goBack = (jsonObject.getInt("Direction")) - 1;
				
				Double lat0 = (Double)stopLatitudes.get(stopId);
				Double lon0 = (Double)stopLongitudes.get(stopId);
				
				if(lat0 == null || lon0 == null) {
					System.out.println("Invlaue lat/log :" + routeId + " " + stopId);
					continue;
				}
				
				double lat = (double)lat0;
				double lon = (double)lon0;
				
				JSONObject locObj = new JSONObject();
				locObj.put("goBack", goBack);
				locObj.put("seqNo", stopSeq);
				locObj.put("routeId", routeId);
				locObj.put("stationNameZh", xstname);
				
				String indexKey = routeId+stopId+goBack;
				Integer index = (Integer)seqMap.get(indexKey);
				if(index == null)
				{
					index = 0;
				}
				
				// Index counts how often this stop appears in the same route and direction. A loop
				// route visiting stop 80009 twice in direction 0 gets station ids 80009_0_1 and
				// 80009_0_2, the same stop_direction_visit form that fetchArrivals splits.
				index = index + 1;
				seqMap.put(indexKey, index);
				
				locObj.put("stationId", stopId+"_"+goBack+"_"+index);
				locObj.put("longitude", BusDataPreparer3.formatNumber(lon));
				locObj.put("latitude", BusDataPreparer3.formatNumber(lat));
				locObj.put("stopLocationId", stopId);
				locObj.put("stationEn", stname);
				
				resultArray.put(locObj);
				
				// Tracks the largest StopSequence per route across both directions. Rows skipped
				// above for a missing name or coordinates do not count.
				Integer old = (Integer)maxSequenceMap.get(routeId);
				if(old == null) {
					old = stopSeq;
				} else {
					if(stopSeq > old) {
						old = stopSeq;
					} else {
						continue;
					}
				}
				
				maxSequenceMap.put(routeId, old);
			}
			
			//fix sequence for go back route
			for(int t=0;t<resultArray.length();t++)
			{
				JSONObject jsonObject = resultArray.getJSONObject(t);
				
				int goBack = jsonObject.getInt("goBack");
				int stopSeq = jsonObject.getInt("seqNo");
				String routeId = jsonObject.getString("routeId");
				
				Integer old = (Integer)maxSequenceMap.get(routeId);
				if(old == null || goBack == 0) 
					continue;
				
				// Direction 1 stops are moved past the route's largest sequence so both directions
				// share one ordering. With a largest StopSequence of 30, direction 1 stop 1
				// becomes 31. Direction 0 keeps its numbers.
				int newSeq = stopSeq + old;
				
				jsonObject.put("seqNo", newSeq);
			}
			
			json.put("result", resultArray);
			
		} catch(IOException e)
		{
			e.printStackTrace();
		} catch(JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	public NearbyQueryInfo getCarParks()
	{
		NearbyQueryInfo nearbyList = null;
		
		String url = baseUrl + "/ltaodataservice/CarParkAvailabilityv2";

		try {
			
			String text = downloadText(url, 3);
			nearbyList = parseCarParks(text);
		} catch (Exception e) {
		}
		
		return nearbyList;
	}
	
	private int parseFreq(String s)
	{
		try {
			return Integer.parseInt(s.trim());
		} catch(NumberFormatException e) {
			return -1;
		}
	}
	
	/**
	 * Inputs of any length other than four are returned unchanged, so an empty string stays empty.
	 */
	public String formatTime(String time)
	{
		//0655 -> 06:55
		if(time.length() != 4)
			return time;
		return time.substring(0, 2)+":"+time.substring(2, 4); 
	}
	
	public String fetchArrivals(String routeId, String db, String xstop)
	{
		downloadOk = false;
		
		String ret = "";
		
		String oncode = "";
		String ofcode = "";
		String servicenum = "";
		String xVNum = "1";

		String stopCode = "";
		try {
			
			String txt = null;

			String[] tokens = routeId.split("&");
			if(tokens.length == 3)
			{
				String rid = tokens[0];
				stopCode = tokens[1];
				String xskey = tokens[2];
				
				// Dropping the three-character prefix turns "sin10" into the service number "10"
				// to compare with ServiceNo.
				servicenum = rid.substring(3);
				// The stop key has the form stop_direction_visit, e.g. "sin80009_0_1" gives
				// direction "0" and visit number "1". Without three parts the visit number stays
				// "1".
				String[] tokens2 = xskey.split("_");
				if(tokens2.length == 3) {
					xVNum = tokens2[2];
				}
				
				// Records an entry with no code, times or text and minutes -1 before fetching. The
				// real values are written only after a matching service is parsed.
				EstimateTimeInfo.insertSingaporeEstimateTime(rid, xskey, null, null, null, -1, null);
				
				String goBack = xskey.split("_")[1];
				ArrayList<StopInfo> stopList = ReadStopInfo.getStopInfoByRouteId(rid);
				// oncode and ofcode are the first and last stop codes of this direction with the
				// three-character prefix removed, e.g. "sin80009_0_1" gives "80009". They pick out
				// the right direction of the service below.
				for(StopInfo stop : stopList)
				{
					if(stop.goBack.equals(goBack)) {
						String stopId = stop.stopId.split("_")[0];
						oncode = stopId.substring(3);
						break;
					}
				}
				
				String lastStopId = "";
				for(StopInfo stop : stopList)
				{
					if(stop.goBack.equals(goBack)) {
						lastStopId = stop.stopId;
					}
				}
				ofcode = lastStopId.split("_")[0].substring(3);
			}
			
	        boolean inMemory = false;
	        // Arrival responses are cached per stop location for 5 seconds in static maps shared
	        // by all loaders. Every route queried at that stop reuses one download.
	        Date time = (Date)arrivalCacheTimes.get(stopCode);
	        if(time != null) {
	        	Date now = new Date();
	        	
	        	long diff = now.getTime() - time.getTime();
	        	if(diff < 1000*5)
				{
	        		ReadBusInfoDB.log("Use Cache: " + stopCode);
	        		txt = (String)arrivalCache.get(stopCode);
	        		inMemory = true;
	        		
	        		if(BusDataLoader.debug) {
	        			System.out.println("***UseCache");
	        		}
				}
	        }
			
	        if(!inMemory)
			{
		        String url = baseUrl + "/ltaodataservice/v3/BusArrival"+BusDataPreparer4.getApiVersion()+"?BusStopCode="+stopCode.substring(3);
		        
		        txt = downloadText(url, 3);
		        
				// Time and text are stored even when the download returned null, so that null is
				// also reused for up to 5 seconds.
				arrivalCacheTimes.put(stopCode, new Date());
				arrivalCache.put(stopCode, txt);
			}
			
			if(BusDataLoader.debug) {
				System.out.println(txt);
			}
			
			ReadBusInfoDB.log(routeId + " " + xstop + "\n" + txt);
			
			if(txt == null) {
				return null;
			}

			JSONObject jsonObject = new JSONObject(txt);

			JSONArray jsonArray = jsonObject.getJSONArray("Services");
						
			for (int i = 0; i < jsonArray.length(); i++) {

				JSONObject jo = jsonArray.getJSONObject(i);
				
				String routeNum = jo.getString("ServiceNo");
				if(!routeNum.equals(servicenum)) {
					continue;
				}
				
				{
					JSONArray nextBusArray = new JSONArray();
					
					JSONObject nbs = null;
					
					try {
						nbs = jo.getJSONObject("NextBus");
					} catch (Exception ex2) {

					}
					
					if(nbs != null) {
						// check direction match
						try {
							// The service is skipped only when neither origin nor destination
							// matches this direction. A match on either end is enough, and a
							// missing field keeps it. Only NextBus is checked; NextBus2 and
							// NextBus3 are taken as they are.
							if(!nbs.getString("OriginCode").equals(oncode) &&
									!nbs.getString("DestinationCode").equals(ofcode))
							{
								continue;
							}
						} catch (Exception ex2) {

						}
						
						nextBusArray.put(nbs);	
					}
					
				    nbs = null;			
					try {
						nbs = jo.getJSONObject("NextBus2");
					} catch (Exception ex2) {

					}
					
					if(nbs != null) {
						nextBusArray.put(nbs);
					}
					
					nbs = null;
					try {
						nbs = jo.getJSONObject("NextBus3");
					} catch (Exception ex2) {

					}
					
					if(nbs != null) {
						nextBusArray.put(nbs);
					}
					
					String firstArrivalTime = "";
					String sgCode = "";
					String firstArrivalSocialTime = "";
					String arriveMinuteList = "";
					
					int minutes = -1;
					
					int vp = 0;
					
					for (int nbsIndex = 0; nbsIndex < nextBusArray.length(); nbsIndex++) {

						nbs = nextBusArray.getJSONObject(nbsIndex);
						
						String xCodeParam = "";
						String type = "SD";
						try {
							String str1 = nbs.get("Latitude").toString();
							double latitude = Double.parseDouble(str1);
							str1 = nbs.get("Longitude").toString();
							double longitude = Double.parseDouble(str1);
							
							// A position of 0,0 is treated as no position.
							if(latitude != 0 && longitude != 0)
							{
								xCodeParam = latitude + "," + longitude;
							}
							
							//Type
							try {
								type = nbs.getString("Type");
							} catch (Exception ex2) {

							}
						} catch(Exception ex) {
							xCodeParam = "";
						}
			
						String os1 = nbs.get("VisitNumber").toString();
						
						// Buses whose VisitNumber differs from the stop key's visit number are
						// skipped without using up one of the three places.
						if(!os1.equals(xVNum)) {
							continue;
						}
						
						String xm1 = nbs.getString("EstimatedArrival");
						int duration1 = minutesUntil(xm1);
						String xt1 = formatArrivalTime(xm1);
						
						String xsb = "";
						String xe = "";
						// Only the first shown bus gets the enlarged font and has its code,
						// minutes and times recorded as the headline values.
						if(vp == 0)
						{
							xsb = "<big><big>";
							xe = "</big></big>";
						}
													
						String seat = "";
						String str1 = "";
						String destName = "";
						int cap = 0;
						int pict1 = 0;

						String encoded = null;
						try {
							
							seat = nbs.getString("Load");
						
							cap = 0;
							// Load codes map to cap 0, 1 or 2, which pick green, amber or red. Any
							// other code counts as 0.
							if(seat.equals("SDA")) {
								cap = 1;
							}else if(seat.equals("LSD")) {
								cap = 2;
							}
							
							str1 = nbs.getString("Feature");
							pict1 = 0;
							if(str1.equals("WAB")) {
								pict1 = 1;
							}
							
							// Example: cap 1, type "SD" and feature WAB give "1SD1". The first bus
							// may get "@lat,lon" appended below.
							encoded = cap + type + pict1;
							
							try {
								String destCode = nbs.getString("DestinationCode");
								StopLocation stopLocation = (StopLocation)ReadBusInfoDB.stopLocationIdMap.get("sin"+destCode);
								if(stopLocation != null)
								{
									destName = stopLocation.name;
								}
							} catch (Exception ex2) {
							}
							
						} catch (Exception ex2) {

						}
						
						String wab = pict1 == 1?"&#9855;":"";
						
						String pictName = "";
						if(!type.isEmpty()) {
							pictName = "<font color=\"#4C9AFB\">("+type+")</font>";	
						}
						
						String toText = "To";
						String minText = "min";
						
						// Any language setting not containing "en", including the empty default,
						// gets the non-English labels.
						if(!language.toLowerCase().contains("en"))
						{
							toText = "\u5f80";
							minText = "\u5206";
						}
						
						if(vp == 0)
						{
							if(!xCodeParam.isEmpty())
							{
								encoded = encoded + "@" + xCodeParam;
							}
							
							String col1 = "#99ff99";
							if(cap == 1) {
								col1 = "#ffc200";
							} else if(cap == 2) {
								col1 = "#dc1000";
							}
							
							if(!destName.isEmpty()) {
								ret = ret + toText+" <b>"+destName+"</b><br>";
							}
							
							if(duration1 >= 0) {
								// Seconds become minutes with rounding: 150 seconds shows as 3,
								// since 150/60.0 = 2.5 rounds up.
								ret = ret + "<font color=\"" + col1 + "\">" + "\u25cf" 
										+ "</font>"+ " <font" + " color=\""+("#0000ff")+"\">" 
										+ "<b>" + xsb + Math.round((double)duration1/60.0) + xe + "</b> "+minText+"</font>" 
										+ wab + pictName;
							}
							
							firstArrivalTime = xt1;
							sgCode = encoded;
							minutes = duration1;
							firstArrivalSocialTime = xt1;
						}
						
						try {
							// Later buses are listed only when both Load and Feature were read.
							// Each adds "SG" + cap + feature flag + "@" + minutes, joined by "@@",
							// e.g. "SG10@7@@SG00@15".
							if(vp > 0 && !seat.isEmpty() && !str1.isEmpty()) {
								xt1.isEmpty();
								String col1 = "#99ff99";
								if(cap == 1) {
									col1 = "#ffc200";
								} else if(cap == 2) {
									col1 = "#dc1000";
								}
								
								if(duration1 >= 0) {
									if(!ret.isEmpty())
									{
										ret = ret + "<br>";
									}
									
									ret = ret + "<font color=\"" + col1 + "\">" + "\u25cf" 
											+ "</font>"+ " <font" + " color=\""+("#0000ff")+"\">" 
											+ "<b>" + Math.round((double)duration1/60.0) 
											+ "</b> "+minText+"</font>" 
											+ wab + pictName;
								}
								
								if(!arriveMinuteList.isEmpty())
								{
									arriveMinuteList = arriveMinuteList + "@@";
								}
								
								// Here the int division happens before rounding, so 150 seconds
								// gives 2, not 3.
								arriveMinuteList = arriveMinuteList + "SG"+cap + pict1 
										+ "@" + Math.round(duration1/60);
							}
						}
						catch(Exception e) {
						}
						
						vp = vp + 1;
						
						// At most three buses are shown per service.
						if(vp >= 3)
							break;
					}
					
					if(!arriveMinuteList.isEmpty()) {
						sgCode = sgCode + "<>"+arriveMinuteList;
					}
					
					EstimateTimeInfo.insertSingaporeEstimateTime(db+routeNum, xstop, 
							sgCode, firstArrivalTime, firstArrivalSocialTime, minutes, ret);	
				}
			}
			
			// Becomes true only when the whole response was parsed. A service number absent from
			// the response still counts as success, with empty text.
			downloadOk = true;
		} catch (Exception e) {
		}
				
		return ret;
	}
	
	public NearbyQueryInfo getTaxiStands()
	{
		NearbyQueryInfo nearbyList = null;
		
		String url = baseUrl + "/ltaodataservice/TaxiStands";

		try {
			
			String text = downloadText(url, 3);
			nearbyList = parseTaxiStands(text);
		} catch (Exception e) {
		}
		
		return nearbyList;
	}
	
	public String shiftHour24(String time)
	{
		//0130 -> 2530
		if(time.length() != 4)
			return time;
		
		String hh = time.substring(0,2);
		// Example: "0130" becomes "2530". A non-numeric hour throws NumberFormatException to the
		// caller.
		hh = String.format("%02d", Integer.parseInt(hh)+24);
		return hh+time.substring(2);
	}
	
	public HashMap downloadRouteSchedules(String dataDir)
    {
		String stopLocJsonPath = dataDir+"/RouteService"+stopPrefix+".json";
		String routeJsonPath = dataDir+"/Route"+stopPrefix+".json";
				
		String url = baseUrl + "/ltaodataservice/BusRoutes";
		downloadInThread(url, routeJsonPath, "value");
		if(!downloadOk)
		{
			return null;
		}
		
		url = baseUrl + "/ltaodataservice/BusServices";
		downloadInThread(url, stopLocJsonPath, "value");		
		if(!downloadOk)
		{
			return null;
		}
		
		
		HashMap scheduleMap = buildScheduleMap(stopLocJsonPath, routeJsonPath);
	    
	    return scheduleMap;
    }
	
	public void loadChineseNames(String jsonPath)
	{
		try
		{
			String jsonString = FileUtil.read(jsonPath, "UTF-8");
			JSONObject jsonObject = new JSONObject(jsonString);
			JSONArray jsonArray = jsonObject.getJSONObject("result").getJSONArray("records");
			
			for(int t=0;t<jsonArray.length();t++)
			{	
				JSONObject jsonObject2 = jsonArray.getJSONObject(t);
				
				String key = jsonObject2.getString("bldg_name");
				String value = jsonObject2.getString("building_chinese_name");
				
				// Keys are lowercased to match the lookups; a later duplicate name overwrites an
				// earlier one.
				chineseNames.put(key.toLowerCase(), value);
			}
			
		} catch(IOException e)
		{
			e.printStackTrace();
		} catch(JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	public String formatArrivalTime(String xm1)
	{
		if(!xm1.isEmpty()) {	
			// Characters 11-12 hold the hour and 14-15 the minute, so "2016-04-05T10:41:03+08:00"
			// gives "10:41". A non-empty string shorter than 16 characters throws
			// StringIndexOutOfBoundsException.
			String hhmm = xm1.substring(11, 13);	
			int h = Integer.parseInt(hhmm);
			if(h >= 24)
				h = h - 24; 
			
			String mmmm = xm1.substring(14, 16);
			int min = Integer.parseInt(mmmm);
			
			return String.format("%02d", h) + ":" + String.format("%02d", min);
		}
		
		return "";
	}
	
	/**
	 * Returns seconds, not minutes, until the given time: 0 if already past, and -1 for strings of
	 * 19 characters or fewer or ones that fail to parse.
	 */
	public int minutesUntil(String xm1)
	{
		if(!(xm1.length() > 19)) {
			return -1;
		}
		
		// Anything after the seconds is dropped and the clock time is read in the Asia/Singapore
		// zone. "2016-04-05T10:41:03+08:00" is parsed as "2016-04-05T10:41:03Z" there, the quoted
		// Z being a literal.
		xm1 = xm1.substring(0, 19)+"Z";
		
		int duration1 = -1;

		SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss'Z'" );
		sdf.setTimeZone(TimeZone.getTimeZone("Asia/Singapore"));
		Date d1 = null;
		try {
			d1=sdf.parse(xm1);
			Date d2 = new Date();
			long difference = d1.getTime() - d2.getTime();
			long diffSeconds = difference/1000;
			if(diffSeconds < 0) {
				diffSeconds = 0;
			}
			
			duration1 = (int)diffSeconds; 
		} catch(Exception e) {
		}
		
		return duration1;
	}

	/**
	 * Only keys already in the map are set to 1; absent keys are not added. Access is synchronized
	 * on the caller's lock.
	 */
	public void markUsed(String key) {

		synchronized (lock) {
			Integer usage = (Integer)usageCounts.get(key);
			if(usage != null) {
				usageCounts.put(key, 1);
			}
		}
	}

	public NearbyQueryInfo parseCameras(String text) {
		ArrayList<NearbyInfo> nearbyList = new ArrayList<NearbyInfo>();
		
		try {

			JSONObject jsonObject = new JSONObject(text);
			JSONArray jsonArray = jsonObject.getJSONArray("value");
			for (int i = 0; i < jsonArray.length(); i++) {

				JSONObject jo = jsonArray.getJSONObject(i);

				String cameraID = jo.getString("CameraID");
				String name = "Camera" + cameraID;
				double latitude = jo.getDouble("Latitude");
				double longitude = jo.getDouble("Longitude");

				String linkId = "trafficcamera" + ":" + cameraID;
				String imageLink = jo.getString("ImageLink");
				String additionInfo = "";
				String[] parts = imageLink.split("/");
				if (parts.length > 1) {
					String fileName = parts[parts.length - 1];
					// date and time taken from fixed positions of the image file name
					if (fileName.length() > 26) {
						String year = fileName.substring(10, 14);
						String day = fileName.substring(14, 16);
						String month = fileName.substring(16, 18);
						String time = fileName.substring(18, 20);
						String min = fileName.substring(20, 22);
						additionInfo = year + "/" + day + "/" + month + " " + time + ":" + min;
					}
				}

				NearbyInfo info = new NearbyInfo(latitude, longitude, name, imageLink, linkId, 0, additionInfo);

				nearbyList.add(info);
			}

			return new NearbyQueryInfo(null, nearbyList);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public NearbyQueryInfo parseTaxiStands(String text) {
		ArrayList<NearbyInfo> nearbyList = new ArrayList<NearbyInfo>();
		
		try {
			JSONObject jsonObject = new JSONObject(text);
			JSONArray jsonArray = jsonObject.getJSONArray("value");
			
			for(int i=0;i<jsonArray.length();i++)
			{
				JSONObject jo = jsonArray.getJSONObject(i);
				
				String code = jo.get("TaxiCode").toString();
				String name = jo.getString("Name");
				double latitude = jo.getDouble("Latitude");
				double longitude = jo.getDouble("Longitude");
				
				String linkId = "TAXISTAND"+":"+code;
				NearbyInfo info = new NearbyInfo(latitude, longitude,
						name, "", linkId, 0, "");
				
				nearbyList.add(info);
			}
			
			return new NearbyQueryInfo(null, nearbyList);
			
		} catch(JSONException e)
		{
			e.printStackTrace();
		}
		
		return null;
	}

	public NearbyQueryInfo parseCarParks(String text) {
		ArrayList<NearbyInfo> nearbyList = new ArrayList<NearbyInfo>();
		
		try {
			JSONObject jsonObject = new JSONObject(text);
			JSONArray jsonArray = jsonObject.getJSONArray("value");
			
			for(int i=0;i<jsonArray.length();i++)
			{
				JSONObject jo = jsonArray.getJSONObject(i);
				
				String carParkID = jo.get("CarParkID").toString();
				
				String area = jo.getString("Area");
				String development = jo.getString("Development");
				
				String name = area+" - "+development;
				
				// "latitude longitude"
				String locations = jo.getString("Location");
			    String[] tokens = locations.split(" ");
			    // Entries without two coordinates are skipped.
			    if(tokens.length < 2)
			    {
			    	continue;
			    }
			    
			    double latitude =  Double.parseDouble(tokens[0]);
				double longitude =  Double.parseDouble(tokens[1]);
				
				String linkId = "parkinglot"+":"+carParkID;
				String additionInfo = "Lots: " + jo.get("AvailableLots").toString();
				NearbyInfo info = new NearbyInfo(latitude, longitude,
						name, "", linkId, 0, additionInfo);
				
				nearbyList.add(info);
			}
			
			return new NearbyQueryInfo(null, nearbyList);
			
		} catch(JSONException e)
		{
			e.printStackTrace();
		}
		
		return null;
	}

	public NearbyQueryInfo parseSpeedCameras(String kmlPath)
	{
		ArrayList<NearbyInfo> nearbyList = new ArrayList<NearbyInfo>();
		try
		{
			FileInputStream fileStream = new FileInputStream(kmlPath);
			InputStreamReader isr = new InputStreamReader(fileStream);
			BufferedReader br = new BufferedReader(isr);
			
			StringBuilder response = new StringBuilder();
			String inputLine;

			while ((inputLine = br.readLine()) != null) {
				response.append(inputLine);
			}
			br.close();
			isr.close();
			fileStream.close();
			
			String text = response.toString();
			
			// Reluctant groups match each Placemark separately. Lines were joined without breaks,
			// which matters because "." does not match a line break.
			Pattern pattern = Pattern.compile("<Placemark id=\"(.*?)\">(.*?)<\\/Placemark>");
			// Fields must appear in this order within a placemark; a placemark without a match is
			// skipped.
			Pattern pattern2 = Pattern.compile(
					"<td>NAME<\\/td><td>(.*?)<\\/td>.*?"
					+"<td>ADDRESSSTREETNAME<\\/td><td>(.*?)<\\/td>.*?"
					+"<td>LATITUDE<\\/td><td>(.*?)<\\/td>.*?"
					+"<td>LONGITUDE<\\/td><td>(.*?)<\\/td>.*?"
					+"<td>DESCRIPTION<\\/td><td>(.*?)<\\/td>");
			
			text = text.replace("\n", "");
			Matcher matcher = pattern.matcher(text);
			while(matcher.find())
			{
				String id = "speedcamera:"+matcher.group(1);
				String desc = matcher.group(2);
				
				if(debug) {
					System.out.println(desc);
				}
				
				Matcher matcher2 = pattern2.matcher(desc);
				if(matcher2.find())
				{
					double latitude = Double.parseDouble(matcher2.group(3));
					double longitude = Double.parseDouble(matcher2.group(4));
					String name = matcher2.group(1);
					String addr = matcher2.group(2);
					
					NearbyInfo info = new NearbyInfo(latitude, longitude, name, "", id, 0, addr);
					nearbyList.add(info);
				}
			}
			
			return new NearbyQueryInfo(null, nearbyList);
		} catch(FileNotFoundException e)
		{
			e.printStackTrace();
		} catch(IOException e)
		{
			e.printStackTrace();
		}
		
		return null;
	}
	
	public NearbyQueryInfo getSpeedCameras(String dir)
	{
		NearbyQueryInfo nearbyList = null;
		
		try
		{
			File dir0 = new File(dir);
			
			if(!dir0.exists())
			{
				dir0.mkdirs();
			}
			
			String zipFile = dir+"/camera.zip";
						
			String url = ApiEndpoints.schemePrefix(1) + "geo.data.gov.sg/spf-dtrls/2016/12/30/kml/spf-dtrls.zip";
			
			// Any download or unzip failure returns null.
			boolean ok = ArchiveHelper.downloadFile(url, zipFile);
			if(!ok)
				return null;
			
			String extractDir = dir + "/camera";
			ok = ArchiveHelper.unzip(zipFile, extractDir);
			if(!ok)
				return null;
			
			String kmlFile = extractDir+"/SPF_DTRLS.kml";
			nearbyList = parseSpeedCameras(kmlFile);
			
			File dir1 = new File(dir);
			
			if(dir1.exists())
			{
				dir1.delete();
			}
		} catch(Exception ex)
		{
		}
		
		return nearbyList;
	}
}
