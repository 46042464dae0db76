package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.googleplace.NearbyInfo;
import com.calretro.busquery.googleplace.NearbyQueryInfo;
import com.calretro.busquery.util.FileUtil;

import java.io.BufferedReader;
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
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

public class PredictionClient {
	
	/**
	 * The Unicode byte order mark character.
	 */
	public static final String byteOrderMark = "\uFEFF";
	public static int maxResults = 50;
	private static final String USER_AGENT = "Mozilla/5.0";
	public static String baseUrl = ApiEndpoints.schemePrefix(1)+"retro.umoiq.com";
	public boolean downloadSucceeded = false;
	public boolean verbose = false;
	String agencyId = "lam";
	HashMap routeCache = new HashMap();
	HashMap stopCache = new HashMap();
	HashMap<String, String> directionCache = new HashMap();
	JSONArray stationArray;
	JSONArray stopArray;
	JSONArray routeArray;
	HashSet<String> seenStops = new HashSet();
	HashSet<String> routeIdSet;
	HashSet<String> stopLocationIdSet;
	HashMap<String, String> routeDirections = new HashMap();
	HashMap hitCounts;
	Object lock;
	public String lastUrl = "";
	/**
	 * Updated only when verbose is on.
	 */
	public String lastJson = "";
	
	
	public static String formatRouteName(String destination){
		//Greektown - 67A Waverley Rd & Kingston Rd Station towards Scarborough Town Centre Station
		String regex = "(.*?) - (\\d+[a-zA-Z]*) (.*?) towards (.*)";
		Pattern pattern = Pattern.compile(regex);
		String routeName = "";
		boolean shouldContinue = true;
		Matcher m1 = pattern.matcher(destination);
	    // Example: the headsign above gives routeName "Scarborough Town Centre Station" and
	    // destination "Greektown - 67A Waverley Rd & Kingston Rd Station to Scarborough Town
	    // Centre Station".
	    if (m1.find( )) {
	    	routeName = m1.group(4);
	    	destination= m1.group(1)+" - "+m1.group(2).toUpperCase()+" "+m1.group(3)+" to "+m1.group(4);
	    	shouldContinue = false;
	    }
	    if(shouldContinue){
			// Without "towards": "X - 5b Main St" gives routeName "Main St" and destination "X -
			// 5B Main St".
			regex = "(.*?) - (\\d+[a-zA-Z]*) (.*)";
			Pattern pattern1 = Pattern.compile(regex);
			Matcher m2 = pattern1.matcher(destination);
			if(m2.find( )) {    
		    	routeName = m2.group(3);
		    	destination= m2.group(1)+" - "+m2.group(2).toUpperCase()+" "+m2.group(3);
		    }			
		}
		if(routeName.isEmpty())
			routeName = destination;
		if(routeName.isEmpty())
			routeName = "-";
	    return routeName+"@@"+destination;
	}
	
	/**
	 * Builds one stop-location line per stop found in the GTFS table. An empty set returns ""
	 * without a query.
	 */
	public static String buildStopLocations(HashSet<String> stops){
		if(stops.size()==0)
			return "";
		StringBuilder sb = new StringBuilder();
		for(String stop:stops){
			if(!sb.toString().isEmpty()){
				sb.append(",");
			}
			// Only the part before the first "_" is the database id. Quotes are doubled because
			// the id sits inside a SQL string literal.
			sb.append("'"+stop.split("_")[0].replace("'","''")+"'");
		}
		String stopIds = "("+sb.toString()+")";
		//select stop_id,stop_code,stop_name,stop_lat,stop_lon from toronto_stops where stop_id in (2271,62)
		String sql = "select stop_id,stop_code,stop_name,stop_lat,stop_lon from toronto_stops where stop_id in "+stopIds+"##gtfs";
		JSONObject resultObject = BusDataClient.queryDbJson(sql, -1); 
        JSONArray result = resultObject.getJSONArray("result");
        HashMap<String, String> stopLocationMap = new HashMap();
        // Rows are read from index 1; the entry at index 0 of result is never read.
        for(int i=1;i<result.length();i++){
			JSONObject stationObject = result.getJSONObject(i);
			JSONArray data = stationObject.getJSONArray("data");
			String stopId = data.getString(0);
			String stopCode = data.getString(1);
			String stopName = data.getString(2).replace(",","");
			String lat = data.getString(3);
			String lon = data.getString(4);
			stopName = stopName.replace(",","");
			stopName += "#"+stopCode;
			// Commas are removed from names because the line is comma-separated:
			// lon,name#code,lat,name#code,name#code.
			String locationData = lon+","+stopName+","+lat+","+stopName+","+stopName;
			stopLocationMap.put(stopId, locationData);
        }
        StringBuilder sb2 = new StringBuilder();
        for(String stop:stops){
			String locationData = stopLocationMap.get(stop.split("_")[0]);
			if(locationData!=null){
				// The line keeps the full stop string with its suffix, for example
				// "ttc2250_ar,...". Stops without a database row produce no line.
				String stopLocation = "ttc"+stop+","+locationData;
				sb2.append(stopLocation+"\n");
			}
        }
        return sb2.toString();
	}

	public static ArrayList fetchVehicleLocations(String agencyId, String routeId, String dir){
		ArrayList vehicleList = new ArrayList<BusLocationInfo>();
		String condition = null;
		String id = routeId;
		String arr[] = id.split("@");
		if(id.split("@").length==2)
		{
			id = arr[0];
			condition = arr[1];
		}
		// The first three characters are a prefix and are dropped after the "@" split. For
		// example, "ttc81_0_81@4021" gives condition "4021", id "81_0_81" and routeKey "81".
		id = id.substring(3);
		String routeKey = id.split("_")[0];
		String routeTag = id.replace("*", "").replace("am", "").replace("pm", "");
		//publicXMLFeed?command=vehicleLocations&a=sf-muni&r=KT
		String url = baseUrl + "/service/publicXMLFeed?command=vehicleLocations&a="+agencyId+"&r="+ routeKey + "&t=0";
		HttpURLConnection con;
		try {
			URL obj = new URL(url);
			con = (HttpURLConnection) obj.openConnection();
			con.setRequestMethod("GET");
			con.setRequestProperty("accept", "application/json");
			con.setRequestProperty("User-Agent", USER_AGENT);
			int responseCode = con.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) { 
				InputStream infile = con.getInputStream();
				InputStreamReader inputS = new InputStreamReader(infile);
				BufferedReader inputReader = new BufferedReader(inputS);
				String line;
				StringBuilder fileStr = new StringBuilder();
				while ((line = inputReader.readLine()) != null) {
					fileStr.append(line);
				}
				inputReader.close();
				inputS.close();
				infile.close();
				JSONObject vehicleObj = XML.toJSONObject(fileStr.toString());
		    	Object vehiclePart = null;
		    	try{
					vehiclePart = vehicleObj.getJSONObject("body").get("vehicle");
		    	}catch(Exception e){}
		    	// A reply without vehicles returns an empty list.
		    	if(vehiclePart==null)
		    		return vehicleList;
				JSONArray vList = new JSONArray();
				// XML.toJSONObject gives a single object for one repeated element and an array for
				// several, so both are normalised to a JSONArray. The same pattern recurs below.
				if (vehiclePart instanceof JSONObject) {
					JSONObject info = (JSONObject) vehiclePart;
					vList.put(info);
				}else{
					vList = (JSONArray) vehiclePart;
				}
		    	for(int i=0;i<vList.length();i++){
		    		JSONObject directionObject = vList.getJSONObject(i);
		    		
		    		// A vehicle missing lat, lon or id is dropped alone; the loop goes on.
		    		try{
			    		double lon = directionObject.getDouble("lon");
			    		double lat = directionObject.getDouble("lat");
			    		int heading = 0;
			    		String id2 = directionObject.get("id").toString();
			    		Boolean bPredictable = false;
		    			try{
				    		bPredictable = directionObject.getBoolean("predictable");
		    			}catch(Exception e){}
		    			// Vehicles not marked predictable, or without the flag, are skipped.
		    			if(!bPredictable)
		    				continue;
		    			// With a vehicle id only that vehicle is kept. Otherwise the vehicle's
		    			// dirTag must equal routeTag exactly.
		    			if(condition!=null){
		    				if(!id2.equals(condition))
		    					continue;
		    			}else{
				    		String dirTag = "";
			    			try{
					    		dirTag = directionObject.getString("dirTag");
			    			}catch(Exception e){}		    			
			    			if(dirTag.isEmpty()||!dirTag.isEmpty()&&!dirTag.equals(routeTag)){
			    	    		continue;
			    			}
		    			}
			    		try{
			    			heading = directionObject.getInt("heading");
			    		}catch(Exception e){}
			    		BusLocationInfo busInfo = new BusLocationInfo(id2, lat, lon, 0, "", heading+"");
			    		vehicleList.add(busInfo);
		    		}catch(Exception e){
		    		}
		    	}
			}
			con.disconnect();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {

			e.printStackTrace();
		}	
		return vehicleList;
	}
	
	public static void appendTripStops(String id, String routeName, String headSign, HashSet<String> stopLocationSet, StringBuilder sb){
		// Among trips with this headsign, the one with the most stops (highest nstop) is used.
		String sql = "select stop_times from toronto_stop_times where trip_id in (select trip_id from toronto_trips where trip_headsign='"+headSign.replace("'","''")+"') order by nstop desc limit 1";
		JSONObject resultObject = BusDataClient.queryDbJson(sql+"##gtfs", -1); 
        JSONArray result = resultObject.getJSONArray("result");
        JSONObject dataObject = result.getJSONObject(1);
        JSONArray dataArray = dataObject.getJSONArray("data");       
        if(dataArray.length()==0){

        	System.err.println("Cant find headSign stop: "+headSign);
        	return;
        }
		String routeKey = id.split("_")[0];
		String stopTimes = dataArray.getString(0);
		String stopArr[] = stopTimes.split("@");
		//01:35:40*1513*51290*51292*7*0,01:35:40*1513*51292*52251*8*0,01:35:40*1513*52251*2250*8*0,01:35:40*1513*2252*2253*9*0,01:35:40*
		HashSet<String> missedSet = new HashSet();
		for(int i=0;i<stopArr.length;i++){
			// The code splits stops on "@" and fields on "*", with field 2 as the stop id.
			String arr[] = stopArr[i].split("\\*");
			String stopId = arr[2];
			// The last stop gets "_ar", so the arrival end has its own id.
			if(i==stopArr.length-1)
				stopId +="_ar";
			// Stops with no known location are collected so buildStopLocations can write them
			// later.
			if(ReadBusInfoDB.stopLocationIdMap.get("ttc"+stopId)==null){
				missedSet.add(stopId);
			}
			// Example: id "81_0_81", first stop 51290 gives
			// "0,0,ttc81_0_81,ttc51290@@81,ttc51290".
			String row = "0,"+i+",ttc"+id+",ttc"+stopId+"@@"+routeKey+",ttc"+stopId;
			
			sb.append(row+"\n");
		}
		if(missedSet.size()>0)
			stopLocationSet.addAll(missedSet);
	}
	
	/**
	 * Returns the stop's sequenceNo, not its list position, or -1 when the id is absent.
	 */
	public int indexOfStop(ArrayList<StopInfo> nearbyStopIds, String id){
		for(StopInfo info:nearbyStopIds)
		{
			if(info.stopId.equals(id))
				return info.sequenceNo;
		}
		return -1;
	}
	
	public static void loadSepta(){
		PredictionClient client = new PredictionClient();
		client.verbose = true;
		ReadBusInfoDB.initialize("citydb/bussepta", "En");
		for(String routeId:(HashSet<String>)ReadBusInfoDB.allRouteIdList){
			HashMap stopLocationMap = new HashMap();
			Object lock = new Object();
			client.loadRouteEstimates(routeId, stopLocationMap, lock, "septa");
			EstimateTimeInfo.printEstimateTime();
		}
	}
	
	/**
	 * The first three characters select the agency. An unknown prefix gives an empty agency id,
	 * and an unknown route returns an empty list with no request.
	 */
	public static ArrayList fetchStopVehicles(String id){
		String id1 = id.substring(0,3);
		String agencyId = "ttc";
		if(id1.equals("ttc")){
			agencyId = "ttc";
		}else if(id1.equals("sfm")){
			agencyId = "sf-muni";
		}else if(id1.equals("los")){
			agencyId = "lametro";
		}else if(id1.equals("act")){
			agencyId = "actransit";
		}else if(id1.equals("lat")){
			agencyId = "lametro-rail";
		}else if(id1.equals("sct")){
			agencyId = "sct";
		}else if(id1.equals("sep")){
			agencyId = "septa";
		}else{
			agencyId = "";
		}
		RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(id.split("@")[0]);
		if(routeInfo==null)
			return new ArrayList<BusLocationInfo>();
		return fetchVehicleLocations(agencyId, id, routeInfo.name);
	}
	
	public static void buildBusDatabase(String dataDir) {
		ReadBusInfoDB.clear();
		ReadStopInfo.clear();
		ReadBusInfoDB.initialize(dataDir, "En");
		ArrayList<String> londonBusIds = new ArrayList();
		for(String laptId:(Set<String>)ReadBusInfoDB.londonLaptIdStopId.keySet()){
			londonBusIds.add(((String)ReadBusInfoDB.londonLaptIdStopId.get(laptId)).toLowerCase());
		}
		String sql = "<s> distinct trip_headsign,route_id,direction_id from toronto_trips##gtfs";
		JSONObject resultObject = BusDataClient.queryDbJson(sql, -1); 
        JSONArray result = resultObject.getJSONArray("result");
        HashSet<String> headSignSet = new HashSet();
        HashSet<String> stopLocationSet = new HashSet();
        StringBuilder routeSb = new StringBuilder();
        StringBuilder stopSb = new StringBuilder();
        StringBuilder nameCodeSb = new StringBuilder();
        int no = 1;
        int counter = 1;
        HashSet<String> stopIdSet = new HashSet();
        for(int i=1;i<result.length();i++){
			JSONObject stationObject = result.getJSONObject(i);
			JSONArray data = stationObject.getJSONArray("data");
			String headSign = data.getString(0);
			String routeId = data.getString(1);
			String direction = data.getString(2);
			// Only headsigns starting with a compass word are used, and each distinct headsign is
			// used once.
			if(headSign.startsWith("EAST")||headSign.startsWith("WEST")||headSign.startsWith("SOUTH")||headSign.startsWith("NORTH")){
				if(!headSignSet.contains(headSign)){
					if(!londonBusIds.contains(headSign.toLowerCase())){
						//EAST - 81 Silver Creek Towards Burnhamthorpe & Confederation
						String arr[] = headSign.split("-");
						String routeName = arr[0].trim();
						routeName = WdcDownloader.toTitleCase(routeName);
						String route = arr[1].trim();
						route =  route.split(" ")[0];					
						String routeNo = route.replaceAll("(\\d+).*","$1");
						// Example: "EAST - 81 Silver Creek ..." with direction "0" gives id
						// "81_0_81". A repeated id gets the shared counter appended, as in
						// "81_0_811".
						String id = routeNo+"_"+direction+"_"+route;
						if(stopIdSet.contains(id)){
							id += counter++;
						}
						stopIdSet.add(id);
						// The id stays in stopIdSet and the headsign is not recorded, so a later
						// identical headsign gets a counter suffix.
						if(ReadBusInfoDB.londonLaptIdStopId.containsKey(id)){
							continue;
						}
						System.out.println(no+++":"+id+" "+route+" "+routeName+"->"+headSign);
						String destName = PredictionClient.formatRouteName(headSign).split("@@")[0];
						destName = WdcDownloader.toTitleCase(destName);
						String destName2 = WdcDownloader.toTitleCase(headSign.split("-")[1].trim().split("towards")[0].trim());
						destName2+="@@#ff0000";
						String routeName2 = destName+"@@&"+routeName+" Bound,,"+destName2+",ttc"+id+","+destName2+","+destName+",,"+destName2;
						routeSb.append(routeName2+"\n");
						appendTripStops(id, routeName, headSign, stopLocationSet, stopSb);
						String headSignTitle = WdcDownloader.toTitleCase(headSign);
						headSignTitle = headSignTitle.replace("Towards","towards");
						nameCodeSb.append(id+","+headSignTitle+"\n");
						headSignSet.add(headSign);
					}
				}
			}
        }
		String stopLocationData = buildStopLocations(stopLocationSet);
		String files[] = new String[]{"route","stop","stoplocation","idmap"};
		String content[] = new String[]{routeSb.toString(),stopSb.toString(),stopLocationData,nameCodeSb.toString()};
		// New rows are appended to the existing file text, so rerunning adds rows again. A file
		// that fails to read or write is skipped without notice.
		for(int i=0;i<files.length;i++){
			try{
				String prevContent = FileUtil.read(dataDir+"/"+files[i],"UTF-8");
				FileUtil.writeFile(dataDir+"/"+files[i],prevContent+content[i]);		
			}catch(Exception e){
			}			
		}		
	}
	
	public static void main(String[] args){
		buildBusDatabase("citydb2/bustoronto");
	}
	
	public boolean loadRouteEstimates(String routeId, HashMap stopLocationMap, Object lock, String agencyId){
		return loadRouteEstimates(routeId, stopLocationMap, lock, agencyId, null, null);
	}
	
	public  boolean loadRouteEstimates(String routeId, HashMap stopLocationMap, Object eTimes, String agencyId, String headSign, HashMap headSignMap){
		// These fields are overwritten on every call, so markHit uses the map and lock of the
		// latest call on this instance.
		this.hitCounts = stopLocationMap;
		this.lock = eTimes;
		boolean bSuccess = false;
		try{
			ArrayList nearbyStopIds = ReadStopInfo.getStopInfoByRouteId(routeId);
			HashMap codeLocationIdMap = new HashMap();
			StringBuilder stopInfo = new StringBuilder();
			for(Object obj:nearbyStopIds){
				StopInfo stopInfo2 = (StopInfo)obj;
				String stopInfoArr[] = stopInfo2.stopId.split("@@");
				String stopCode = stopInfoArr[1];
				// Each stop adds "stops=<code>|<location id without its 3-character prefix>",
				// URL-encoded.
				String param = "stops="+URLEncoder.encode(stopCode+"|"+stopInfo2.stopLocationId.substring(3));
				if(!stopInfo.toString().isEmpty()){
					stopInfo.append("&");
				}
				stopInfo.append(param);
				codeLocationIdMap.put(stopInfo2.stopLocationId,stopInfo2.stopId);
			}
			String queryUrl = baseUrl+"/service/publicXMLFeed"+BusDataPreparer4.getApiVersion()+"?command=predictionsForMultiStops&a="+agencyId+"&"+stopInfo.toString();
			bSuccess = loadPredictions(routeId, queryUrl, nearbyStopIds, codeLocationIdMap,headSign, headSignMap);
			if(hitCounts!=null&&lock!=null)
				markHit(routeId);
		}catch(Exception e){e.printStackTrace();}
		return bSuccess;
	}
	
	public HashMap fetchVehicleMonitoring(String stopPrefix, String url){
		downloadSucceeded = false;
		HashMap stopDistanceMap = new HashMap();
		try{
			JSONArray infoList = new JSONArray();
			System.out.println("[BUS] Downloading ...."+url);
	        URL url2 = new URL(url);
	        HttpURLConnection con = (HttpURLConnection) url2.openConnection();
			con.setRequestMethod("GET");
			con.setRequestProperty("accept", "application/json");
			con.setRequestProperty("User-Agent", USER_AGENT);
			int responseCode = con.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				InputStream infile = con.getInputStream();
				InputStreamReader inputS = new InputStreamReader(infile);
				BufferedReader inputReader = new BufferedReader(inputS);
				String line;
				StringBuilder fileStr = new StringBuilder();
				while ((line = inputReader.readLine()) != null) {
					fileStr.append(line);
				}
				inputReader.close();
				inputS.close();
				infile.close();
				if(verbose)
					System.out.println(fileStr.toString());
				JSONObject vehicleObj = new JSONObject(fileStr.toString());
				// Read only so that a reply without ResponseTimestamp fails with JSONException
				// before anything is collected.
				vehicleObj.getJSONObject("Siri").getJSONObject("ServiceDelivery").getString("ResponseTimestamp");
				JSONArray deliveryList = vehicleObj.getJSONObject("Siri").getJSONObject("ServiceDelivery").getJSONArray("VehicleMonitoringDelivery");
				if(deliveryList.length()>0){
					JSONArray activityList = deliveryList.getJSONObject(0).getJSONArray("VehicleActivity");
					for(int i=0;i<activityList.length();i++){
						JSONObject journey = activityList.getJSONObject(i).getJSONObject("MonitoredVehicleJourney");
						journey.getString("LineRef");
						String distance = "";
						String stopRef;
						try{
							distance = journey.getJSONObject("MonitoredCall").getJSONObject("Extensions").getJSONObject("Distances").getString("PresentableDistance");
							stopRef = journey.getJSONObject("MonitoredCall").getString("StopPointRef");
						}catch(Exception e){
							stopRef = "";
						}
						// The result maps stopPrefix+StopPointRef to the set of distinct distance
						// texts. A vehicle missing either value is skipped.
						if(!stopRef.isEmpty()&&!distance.isEmpty()){
							String key = stopPrefix+stopRef;
							HashSet distanceSet = (HashSet)stopDistanceMap.get(key);
							if(distanceSet==null){
								HashSet newSet = new HashSet();
								newSet.add(distance);
								stopDistanceMap.put(key, newSet);
							}else{
								distanceSet.add(distance);
							}
						}
					}
				}
			}else{
				if(verbose)
					System.out.println("No file to download. Server replied HTTP code: " + responseCode);
			}
			con.disconnect();
			// Set whenever no exception occurred, including after a non-200 reply.
			downloadSucceeded = true;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return stopDistanceMap;
	}
	
	/**
	 * Blocks until the task finishes. On failure an empty list is returned.
	 */
	public static ArrayList fetchRouteListInThread(String filePath){
		ExecutorService executor = Executors.newFixedThreadPool(1);
		String url = filePath;
		Future fileResult = executor.submit(new RouteListTask2(url));
		ArrayList routeList = new ArrayList();
		try{
			routeList = (ArrayList)fileResult.get();
		}catch(Exception e){
			e.printStackTrace();
		}
		executor.shutdown();
		return routeList;
	}
	
	/**
	 * Resets the output arrays and dedupe sets. The route list is cached at
	 * AgencyRoute<agency>.json, and each route config overwrites RouteStop<agency>.json in turn.
	 */
	public boolean exportAgencyJsonWithRoutes(String dataDir, JSONObject stopJsonObject, JSONObject stationObject, JSONObject busJsonObject, String agencyId){

        verbose = true;
		this.agencyId = agencyId;
    	stationArray = new JSONArray();
    	stopArray = new JSONArray();
    	routeArray = new JSONArray();
    	stopLocationIdSet = new HashSet();
    	routeIdSet = new HashSet();
        String routeFilePath = dataDir+"/AgencyRoute"+this.agencyId+".json";
        String routeStopPath = dataDir+"/RouteStop"+this.agencyId+".json";
        String routeList = baseUrl+"/service/publicXMLFeed?command=routeList&a="+agencyId;
        HashMap routeList2 = fetchRouteMap(routeList,routeFilePath);
        String routeConfig = baseUrl+"/service/publicXMLFeed?command=routeConfig&terse&a="+agencyId;
        buildRouteStops(routeList2, routeConfig,routeStopPath); 
        try{
            stopJsonObject.put("result",stopArray);
            stationObject.put("result", stationArray);
            busJsonObject.put("result", routeArray);
        }catch(JSONException e){
        	e.printStackTrace();
        }
        return true;
	}
	
	public boolean exportAgencyJson(String dataDir, JSONObject stopJsonObject, JSONObject stationObject, JSONObject busJsonObject, HashMap routeDirectionMap){
		this.routeDirections = routeDirectionMap;
		return exportAgencyJsonWithRoutes(dataDir,stopJsonObject,stationObject,busJsonObject,"ttc");
	}
	
	/**
	 * Expects the "yyyy MM dd HH:mm:ss" layout, where characters 11 to 15 are "HH:mm". Shorter
	 * non-empty input throws StringIndexOutOfBoundsException.
	 */
	public String extractHourMinute(String str){
		if(!str.isEmpty()){
			String timeStr = str;
			timeStr = timeStr.substring(11,16);
			return timeStr;
		}else{
			return "";
		}
	}
	
	public void buildRouteStops(HashMap routeIdMap, String routeBasedUrl, String routePath){
        // The only catch is outside the route loop, so an exception on one route, such as a title
        // without "-", ends processing of every route after it.
        try{
        	
        	ArrayList collectRouteIds = new ArrayList();
        	collectRouteIds.addAll(routeIdMap.keySet());
        	Collections.sort(collectRouteIds, new RouteIdComparator2(this));
        	HashMap<String,String> dirTagBranchIdMap = new HashMap();
        	for(Object obj:collectRouteIds){
        		String routeTag = (String)obj;
        		String routeEncoded = URLEncoder.encode(routeTag).replace("+","%20");
        		String routeUrl = routeBasedUrl+"&r="+routeEncoded;
        		JSONObject routeObj = null;
        		String color = null;
        		// Makes up to three attempts and stops at the first non-null result. The
        		// one-second pause follows every route, whether it was fetched or not.
        		for(int i=3;i>0;i--){
            		routeObj = fetchJsonFile(routeUrl, routePath);
            		if(routeObj!=null)
            			break;
        		}
        		Thread.sleep(1000);
        		if(routeObj==null)
        			continue;
        		try{
        			color = routeObj.getJSONObject("body").getJSONObject("route").get("color").toString();
        		}catch(Exception e){}
                JSONArray routeStops = routeObj.getJSONObject("body").getJSONObject("route").getJSONArray("stop");
                // The route name is the title text after the first "-", trimmed and without
                // commas. For example, "7-Main Street" gives "Main Street".
                String routeName = routeObj.getJSONObject("body").getJSONObject("route").get("title").toString().replaceFirst("-", "##").split("##")[1].trim().replace(",", "");
            	HashMap stopIdMap = new HashMap();

                for(int i=0;i<routeStops.length();i++){
                    JSONObject stopObj = routeStops.getJSONObject(i);
                    String name = stopObj.getString("title");
                    String lat = stopObj.get("lat").toString();
                    String lon = stopObj.get("lon").toString();
                    String stopTag = stopObj.get("tag").toString();
                    String stopId = "";
		    		try{
		    			stopId = stopObj.get("stopId").toString();
		    		}catch(Exception e){
		    			stopId = "";
		    		}
		    		// a stop without its own id borrows the id of its base tag
		    		if(stopId.isEmpty()){
		    			StopEntry entry = (StopEntry)stopIdMap.get(stopTag.split("_")[0]);
		    			if(entry!=null){
		    				stopId = entry.stopId;
		    			}
		    		}
		    		stopIdMap.put(stopTag,new StopEntry(this, name,stopTag,lat,lon, stopId));
                }

                JSONArray directionArray = new JSONArray();
                Object directionObj = routeObj.getJSONObject("body").getJSONObject("route").get("direction");
                if (directionObj instanceof JSONObject) {
					JSONObject info = (JSONObject) directionObj;
					directionArray.put(info);
                }else{
                	directionArray = (JSONArray) directionObj;
                }
                HashMap<String,ArrayList<DirectionEntry>> dirTagDirectionMap = new HashMap();
                HashMap<String,String> dirTagNameMap = new HashMap();
                for (int j = 0; j < directionArray.length(); j++) {
                	JSONObject directionObj2 = directionArray.getJSONObject(j);
                	String dirTag = directionObj2.getString("tag");
                	String heading = directionObj2.getString("title");
                	String name = directionObj2.getString("name");
                	String branchId = "";
                	try{
                		branchId = directionObj2.get("branch").toString();
                	}catch(Exception e){}
                	if(branchId.isEmpty())
                		branchId = routeTag;
                	
                	JSONArray stopArray2 = directionObj2.getJSONArray("stop");
                	ArrayList<StopEntry> directionStopList = new ArrayList();
                	for(int k=0;k<stopArray2.length();k++){
                		StopEntry entry = (StopEntry)stopIdMap.get(stopArray2.getJSONObject(k).get("tag").toString());
                		if(entry==null){
	                		System.err.println("Cant find stopInfo : "+routeTag+" "+stopArray2.getJSONObject(k).get("tag").toString());
                		}else{
                			if(entry.stopId.isEmpty()){
				    			StopEntry entry2 = (StopEntry)stopIdMap.get(stopArray2.getJSONObject(k).get("tag").toString().split("_")[0]);
				    			if(entry2!=null){
				    				entry.stopId = entry2.stopId;
				    			}                	
                			}
                			directionStopList.add(entry);
                		}
                	}
                	// Several direction elements may share a tag and are grouped here. Below, the
                	// first one's title becomes from, the last later one's title becomes to, and
                	// goBack numbers them 0, 1, and so on.
                	ArrayList<DirectionEntry> directionList = dirTagDirectionMap.get(dirTag);
                	if(directionList==null){
                		ArrayList<DirectionEntry> directionEntryList = new ArrayList();
                		directionEntryList.add(new DirectionEntry(this, heading,directionStopList));
                		dirTagDirectionMap.put(dirTag, directionEntryList);
                	}else{
                		directionList.add(new DirectionEntry(this, heading,directionStopList));
                	}
                	dirTagBranchIdMap.put(dirTag, branchId);
                	dirTagNameMap.put(dirTag,name);
                }
            	ArrayList dirTagList = new ArrayList();
            	dirTagList.addAll(dirTagDirectionMap.keySet());
            	Collections.sort(dirTagList, new DirectionComparator(this));            	
            	// seqNo is the 1-based position of the dirTag in sorted order and is part of every
            	// stationId. Stop "1234" under the second dirTag of route "7" gives "1234_2@@7".
            	int seqNo = 0;
                for(Object obj2:dirTagList){
                	String dirTag = (String)obj2;
                	seqNo++;
                	ArrayList<DirectionEntry> directionList = dirTagDirectionMap.get(dirTag);
                	if(directionList!=null){
    	            	String from = "";
    	            	String to = "";
    	            	int goBack = 0;
                		Iterator iter = directionList.iterator();
                		
                		while(iter.hasNext()){
                			DirectionEntry directionEntry = (DirectionEntry)iter.next();
                			String heading = directionEntry.title.replace(",", "");
    	            		if(goBack==0)
    	            			from = heading;
    	            		else
    	            			to = heading;
    	                	
    	                	ArrayList<StopEntry> stopsList = directionEntry.stops;

                    		for(int i=0;i<stopsList.size();i++){
                    			StopEntry stopEntry = stopsList.get(i);
                    			String stopTag = stopEntry.tag;
                    			String name = stopEntry.name;
                    			String lon = stopEntry.lon;
                    			String lat = stopEntry.lat;
                    			name = name.replace(",", "");
                    			if(!stopEntry.stopId.isEmpty())
                    				name += "#"+stopEntry.stopId;

                        		JSONObject stopObj2 = new JSONObject();
                        		stopObj2.put("goBack", goBack);
                        		stopObj2.put("seqNo", i);
                        		stopObj2.put("routeId", dirTag);
                        		stopObj2.put("stationNameZh", name);
                        		String stationId = stopTag+"_"+seqNo+"@@"+routeTag;
            	        		stopObj2.put("stationId", stationId);
            	        		stopObj2.put("longitude", lon);
            	        		stopObj2.put("latitude", lat);
            	        		stopObj2.put("stopLocationId", stopTag);
            	        		stopObj2.put("stationEn", name);
                        		stationArray.put(stopObj2);
                		        // stopLocationIdSet and routeIdSet are reset only in
                		        // exportAgencyJsonWithRoutes. A stop tag or dirTag shared by
                		        // several routes is therefore exported once per export.
                		        if(!stopLocationIdSet.contains(stopTag)){
                	        		JSONObject stopObj = new JSONObject();
                	        		stopObj.put("id", stopTag);
                	        		stopObj.put("lon", lon);
                	        		stopObj.put("lat", lat);
                	        		stopObj.put("name", name);
                	        		stopObj.put("english", name);
            	        			stopArray.put(stopObj);
            	        			stopLocationIdSet.add(stopTag);
                		        }
                    		}
                    		goBack++;
                		}
                  
                        if(!routeIdSet.contains(dirTag)){
    	            		String branchId = dirTagBranchIdMap.get(dirTag);
    	                	String routeName2 = branchId +" "+routeName; 
    	                	String dirName2 = dirTagNameMap.get(dirTag)+" "+"Bound";
    	                	// The route-list title is used only for septa. Other agencies get
    	                	// "<branch> <route name>", where the branch defaults to the route tag.
    	                	String displayName = ((String)routeIdMap.get(routeTag)).trim().replace(",", "");
    	                	if(!this.agencyId.equals("septa"))
    	                		displayName = routeName2;

    	            		// routeDirections maps the dirTag to the first direction's title. The
    	            		// destination is the routeName part of formatRouteName on that title,
    	            		// followed by "@@&<name> Bound".
    	            		this.routeDirections.put(dirTag, from);
    	            		String nameInfo = PredictionClient.formatRouteName(from);
		            		String dest = nameInfo.split("@@")[0];
		            		dest = dest.trim();

		            		JSONObject busJsonObj = new JSONObject();
			        		busJsonObj.put("routeId", dirTag);
			        		if(color!=null)
			        			busJsonObj.put("name", displayName+"@@#"+color);
			        		else
			        			busJsonObj.put("name",displayName);
			        		busJsonObj.put("departure", to);
			        		busJsonObj.put("destination",dest+"@@&"+dirName2);
			        		if(color!=null)
			        			busJsonObj.put("english", displayName+"@@#"+color);
			        		else
			        			busJsonObj.put("english",displayName);
			        		busJsonObj.put("departureen", to);
			        		busJsonObj.put("destinationen",dest);
			        		
    	            		routeArray.put(busJsonObj);
			        		routeIdSet.add(dirTag);
                        }
                	}else{
                		System.err.println("Can't find directionInfo "+dirTag);
                	}
                }
            }
        }catch(Exception e){e.printStackTrace();}
	}
	
	public boolean downloadFile(String fileUrl,String savePath){
		lastUrl = fileUrl;
		// Every "+" becomes %20, since URLEncoder writes spaces as "+".
		String procUrl = fileUrl.replace("+", "%20");
		boolean bSuccess = false;
		try{
			if(verbose)
				System.out.println("[BUS] Downloading ...."+procUrl);
			URL url = new URL(procUrl);
			HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
			httpConn.setRequestMethod("GET");
			httpConn.setRequestProperty("User-Agent", USER_AGENT);
			int responseCode = httpConn.getResponseCode();
	 
	// always check HTTP response code first
			if (responseCode == HttpURLConnection.HTTP_OK) {
				InputStream inputStream = httpConn.getInputStream();
	            // opens an output stream to save into file 
	            FileOutputStream outputStream = new FileOutputStream(savePath);
	 
	            int bytesRead = -1;
	            byte[] buffer = new byte[8192];
	            // Returns true only after a 200 reply has been fully copied to savePath.
	            while ((bytesRead = inputStream.read(buffer)) > 0) {
	                outputStream.write(buffer, 0, bytesRead);
	            }

	            outputStream.close();
	            inputStream.close();
	            bSuccess = true;
	            if(verbose)
	            	System.out.println("File downloaded to "+savePath);
			} else {
				if(verbose)
	            	System.out.println("No file to download. Server replied HTTP code: " + responseCode);
			}
			httpConn.disconnect();
			
		}catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}			
		return bSuccess;
	}
	
	public boolean loadPredictions( String routeId, String queryUrl,  ArrayList nearbyStopIds,HashMap codeLocationIdMap,String headSign2, HashMap headSignMap){
		String headSign = "";
		boolean bSuccess = false;
		lastUrl = queryUrl;
		downloadSucceeded = false;
		try{
			JSONArray infoList = new JSONArray();

			if(this.verbose){
				System.out.println("[BUS] Downloading ...."+queryUrl);
			}
			
			URL url = new URL(queryUrl);
	        HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("GET");
			con.setRequestProperty("accept", "application/json");
			con.setRequestProperty("User-Agent", USER_AGENT);
			int responseCode = con.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) { 
				InputStream infile = con.getInputStream();
				InputStreamReader inputS = new InputStreamReader(infile);
				BufferedReader inputReader = new BufferedReader(inputS);
				String line;
				StringBuilder fileStr = new StringBuilder();
				while ((line = inputReader.readLine()) != null) {
					fileStr.append(line);
				}
				inputReader.close();
				inputS.close();
				infile.close();
				ArrayList<ArrivalRecord> list = new ArrayList();
				String routeLaptId = (String)ReadBusInfoDB.londonLaptIdStopId.get(routeId.substring(3));
				String serverKey = routeId.substring(0, 3);
				// Reply dirTags are compared with the route id minus its 3-character prefix and
				// with every "*", "am" and "pm" removed wherever they occur. For example,
				// "ttc81_0_81*" gives "81_0_81".
				String routeTag = routeId.substring(3).replace("*", "").replace("am", "").replace("pm", "");
				JSONObject predictObj = XML.toJSONObject(fileStr.toString());
				if(this.verbose){
					System.out.println(predictObj);
					lastJson = predictObj.toString();
				}
		    	Object prediction = null;
		    	try{
		    		prediction = predictObj.getJSONObject("body").get("predictions");
		    	}catch(Exception ee){}
    			// Returning here skips con.disconnect() and leaves downloadSucceeded false.
    			if(prediction==null)
    				return false;
    			JSONArray pList = new JSONArray();
				if (prediction instanceof JSONObject) {
					JSONObject info = (JSONObject) prediction;
					pList.put(info);
				}else{
					
					pList = (JSONArray) prediction;
				}
				for(int i=0;i<pList.length();i++){
					JSONObject predictionInfo = pList.getJSONObject(i);
					String stopLocationId = null;
					try{
						String stopTag = predictionInfo.get("stopTag").toString();
						// The reply's stopTag, prefixed with the route's first three characters,
						// matches the keys built in loadRouteEstimates. Unknown stops are skipped.
						stopLocationId = (String)codeLocationIdMap.get(serverKey+stopTag);
					}catch(Exception e){}

					if(stopLocationId==null)
					{
						continue;
					}
					Object dirObject = null;
					try{
						dirObject = predictionInfo.get("direction");
					}catch(Exception ee){}
					if(dirObject==null)
						continue;

	    			JSONArray dirList = new JSONArray();
					if (dirObject instanceof JSONObject) {
						JSONObject info = (JSONObject) dirObject;
						dirList.put(info);
					}else{
						dirList = (JSONArray) dirObject;
					}
					
					int counter = 0;
					StringBuilder info2Builder = new StringBuilder();
					String firstArrivalTime = "";
					String firstVehicle = "";
					String nextVehicles = "";
					int firstTime = -1;
					// At most three directions are read and at most three predictions in total per
					// stop, because counter is shared across directions.
					for(int j=0;j<dirList.length()&&j<3;j++){
						JSONObject directionObject = dirList.getJSONObject(j);
						String directionTitle = "";
						try{
							directionTitle = directionObject.get("title").toString();
						}catch(Exception e){}
						Object cObj = directionObject.get("prediction");
		    			JSONArray cList = new JSONArray();
						if (cObj instanceof JSONObject) {
							JSONObject info = (JSONObject) cObj;
							cList.put(info);
						}else{
							cList = (JSONArray) cObj;
						}
						for(int k=0;k<cList.length();k++){
				    		if(counter<3){
					    		JSONObject predictionObject = cList.getJSONObject(k);
					    		String seconds = "";
					    		try{
					    			seconds = predictionObject.getInt("seconds")+"";
					    		}catch(Exception e){}
	
					    		String dirTag = "";
		    	    			try{
		    	    				dirTag = predictionObject.getString("dirTag");
		    	    			}catch(Exception e){}
						    		
		    	    			// A prediction for another dirTag is kept only when the route has
		    	    			// an entry in londonLaptIdStopId and that value equals the
		    	    			// direction title, ignoring case.
		    	    			if(!dirTag.equals(routeTag))
		    	    			{
		    	    				if(routeLaptId==null)
		    	    					continue;
		    	    				if(directionTitle.isEmpty())
		    	    					continue;
		    	    				if(!routeLaptId.toLowerCase().equals(directionTitle.toLowerCase()))
		    	    					continue;
		    	    			}
	
					    		String vehicleCode = "";
					    		try{
					    			vehicleCode = predictionObject.get("vehicle").toString();
					    		}catch(Exception e){}
		    	    			// -3 marks a missing seconds value. Such a prediction still takes
		    	    			// a slot and, if it is first, sets firstTime to -3 with an empty
		    	    			// arrival time.
		    	    			int timeLeft = -3;
		    	    			String arrivalTime = "";
		    	    			if(!seconds.isEmpty())
		    	    				timeLeft = Integer.parseInt(seconds);
		    	    			
					    		if(timeLeft>=0){
		    		    			arrivalTime = timeAfterSeconds(timeLeft);
		    		    			// later arrivals are kept as vehicle@minutes entries joined by @@
		    		    			if(counter>0){
		    		    				if(!nextVehicles.isEmpty())
		    		    					nextVehicles += "@@";
		    		    				if(vehicleCode.isEmpty())
		    		    					vehicleCode = "<Unknown>";
		    		    				// Example: 300 s for vehicle 1234 and 750 s for a vehicle
		    		    				// without a code, both after the first, give
		    		    				// "1234@5@@<Unknown>@12". Minutes are rounded down.
		    		    				nextVehicles += vehicleCode+"@"+(timeLeft/60);
		    		    			}
		    	    			}
	    	    				if(counter==0){
	    	    					firstVehicle = vehicleCode;
	    	    					firstTime = timeLeft;
	    	    					firstArrivalTime = arrivalTime;
	    	    				}
	    	    				if(!info2Builder.toString().isEmpty())
	    	    				{
	    	    					info2Builder.append("<br>");
	    	    				}
	    	    				info2Builder.append("");
	    	    				counter++;
				    		}else{
				    			break;
				    		}
						}
					}
					// The value taken from codeLocationIdMap is a stopId, which is what
					// indexOfStop matches. idx is the stop's sequenceNo, and stops not on this
					// route are dropped.
					int idx = indexOfStop(nearbyStopIds, stopLocationId);
					if(idx>=0){
						ArrivalRecord arrivalInfo2 = new ArrivalRecord(stopLocationId, firstTime, firstArrivalTime, firstVehicle, info2Builder.toString(),idx);
						if(!nextVehicles.isEmpty()){
							arrivalInfo2.nextVehicles = nextVehicles;
						}
						list.add(arrivalInfo2);
					}
				}
				// Earlier estimates for the route are cleared only when at least one arrival was
				// parsed and no headsign was given, so an empty reply leaves them in place.
				if(list.size()>0){
					if(headSign2==null||headSignMap==null){
						EstimateTimeInfo.clear(routeId);
					}
				}
				Collections.sort(list, new ArrivalComparator3(this));
				HashSet set2 = new HashSet();
				HashSet set3 = new HashSet();
				for(int i=0;i<list.size();i++){
		    		ArrivalRecord arrivalInfo2 = list.get(i);
		    		String vehicle = arrivalInfo2.vehicleId;
	    			// In headsign mode only the seconds left for the vehicle equal to headSign2
	    			// are recorded per stop, and nothing is inserted into EstimateTimeInfo.
	    			if(headSign2!=null&&headSignMap!=null){
		    			if(vehicle.equals(headSign2)){
		    				headSignMap.put(arrivalInfo2.stopLocationId, arrivalInfo2.timeLeft);
		    			}
	    				continue;
	    			}
	    			if(set3.contains(arrivalInfo2.seqNo))
	    				continue;
	    			// A vehicle already inserted is accepted again only when it equals the vehicle
	    			// of the record inserted just before. Otherwise each vehicle fills one stop,
	    			// and set3 keeps each sequence number to one record.
	    			if(!(headSign.equals(vehicle)||!headSign.equals(vehicle)&&!set2.contains(vehicle)))
	    				continue;
		    		// On such a consecutive repeat the vehicle id is replaced by null, so only the
		    		// first stop of that vehicle carries its id.
		    		String firstDirection = vehicle;
		    		if(set2.contains(firstDirection))
		    			firstDirection = null;
		    		if(arrivalInfo2.nextVehicles!=null)
		    		{
		    			firstDirection+="<>"+arrivalInfo2.nextVehicles;
		    		}
		    		EstimateTimeInfo.insertLondonEstimateTime(routeId, arrivalInfo2.stopLocationId, firstDirection, arrivalInfo2.arrivalTime, arrivalInfo2.arrivalTime, arrivalInfo2.timeLeft, arrivalInfo2.info);
		    		set2.add(vehicle);
		    		set3.add(arrivalInfo2.seqNo);
		    		headSign = vehicle;
				}
				bSuccess = true;
			}else{
				if(verbose)
					System.out.println("No file to download. Server replied HTTP code: " + responseCode);
			}
			con.disconnect();
			downloadSucceeded = true;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {

			e.printStackTrace();
		}	
		return bSuccess;
	}
	
	/**
	 * On any failure, including a null fetch, the map returned is empty or holds what was
	 * collected so far.
	 */
	public HashMap fetchRouteMap(String routeListPath, String routeFileName){
		HashMap routeIdMap = new HashMap();
		try{
			JSONObject routeObj = fetchJsonFile(routeListPath, routeFileName);
            JSONArray routeList = routeObj.getJSONObject("body").getJSONArray("route");
            collectRouteTitles(routeList,routeIdMap);
        }catch(Exception e){
        	e.printStackTrace();
        }
		return routeIdMap;
       
	}
	
	/**
	 * The stop list is wrapped under the key routeConfig for adjustTravelTimesForAllStops and read
	 * back from there. Any exception returns an empty map.
	 */
	public HashMap fetchDirectionStops(String routeId, String routeConfig,HashMap stopLocationIdMap){
		HashMap directionStopIdMap = new HashMap();
		try{
			ArrayList stopInfoList = ReadStopInfo.getStopInfoByRouteId(routeId);
			HashMap directionStopList = new HashMap();
			fetchRouteConfig(routeId, routeConfig, directionStopList);
			ArrivalTimeBuilder timeBuilder = new ArrivalTimeBuilder();
			HashMap routeMap = new HashMap();
			routeMap.put(routeConfig, directionStopList);
			timeBuilder.adjustTravelTimesForAllStops(stopInfoList, "0", routeMap, stopLocationIdMap);
			HashMap directionStopIdMap2 = (HashMap)routeMap.get(routeConfig);
			
			return directionStopIdMap2;
        }catch(Exception e){
        }
		return directionStopIdMap;
       
	}
	
    /**
     * The first title per tag wins; later duplicates are only logged.
     */
    public HashMap collectRouteTitles(JSONArray arr, HashMap routeIdMap){
        if(arr==null)
            return routeIdMap;
        try{
            for(int i=0;i<arr.length();i++){
                String tag = arr.getJSONObject(i).get("tag").toString();
                String title = arr.getJSONObject(i).get("title").toString();
                if(routeIdMap.get(tag)!=null){
                	System.err.println("Duplicate RouteID:"+tag);
                	continue;
                }
                routeIdMap.put(tag, title);
            }
        }catch(Exception e){e.printStackTrace();}
        if(verbose)
        	System.out.println(routeIdMap);
        return routeIdMap;
    }
    
    public void fetchStopPredictions(String routeKey,String routeId2,String url,String routeId){
		downloadSucceeded = false;
		try{
			JSONArray infoList = new JSONArray();
			if(this.verbose){
				System.out.println("[BUS] Downloading ...."+url);				
			}
	        URL url2 = new URL(url);
	        HttpURLConnection con = (HttpURLConnection) url2.openConnection();
			con.setRequestMethod("GET");
			con.setRequestProperty("accept", "application/json");
			con.setRequestProperty("User-Agent", USER_AGENT);
			int responseCode = con.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) { // success
				InputStream infile = con.getInputStream();
				InputStreamReader inputS = new InputStreamReader(infile);
				BufferedReader inputReader = new BufferedReader(inputS);
				String line;
				StringBuilder fileStr = new StringBuilder();
				while ((line = inputReader.readLine()) != null) {
					fileStr.append(line);
				}
				inputReader.close();
				inputS.close();
				infile.close();
				String arr[] = routeKey.split("&");
				String stopLocationId = "";
				String laptId = "";
				if(arr.length==3)
				{
					stopLocationId = arr[0];
					laptId = arr[1];
					// Inserts an empty entry for the stop under arr[2] before the prediction reply
					// is parsed.
					EstimateTimeInfo.insertSingaporeEstimateTime(stopLocationId, arr[2], null, null, null, -1,null);
				}
				// routeKey must split on "&" into exactly three parts. With any other count
				// stopLocationId stays empty, substring(3) throws StringIndexOutOfBoundsException,
				// and that unchecked exception is not among the catches below, so it leaves this
				// method.
				String stopKey = stopLocationId.substring(3);
				String laptId2 = (String)ReadBusInfoDB.londonLaptIdStopId.get(stopKey);

				String tag = stopKey.replace("*", "").replace("am", "").replace("pm", "");
				JSONObject predictObj = XML.toJSONObject(fileStr.toString());
				if(this.verbose){
					System.out.println(predictObj);
				}
		    	Object prediction = null;
		    	try{
		    		prediction = predictObj.getJSONObject("body").getJSONObject("predictions").get("direction");
		    	}catch(Exception ee){}
    			if(prediction==null)
    				return;
    			JSONArray pList = new JSONArray();
				if (prediction instanceof JSONObject) {
					JSONObject info = (JSONObject) prediction;
					pList.put(info);
				}else{
					
					pList = (JSONArray) prediction;
				}
				int counter = 0;
				StringBuilder directionBuilder2 = new StringBuilder();
				String firstEstimateTime = "";
				int firstInMinute = -1;
				for(int i=0;i<pList.length()&&i<3;i++){
					JSONObject directionObject = pList.getJSONObject(i);
					String headSign = "";
					try{
						headSign = directionObject.get("title").toString();					
					}catch(Exception e){}
					
					Object cObj = directionObject.get("prediction");
	    			JSONArray cList = new JSONArray();
					if (cObj instanceof JSONObject) {
						JSONObject info = (JSONObject) cObj;
						cList.put(info);
					}else{
						cList = (JSONArray) cObj;
					}
		    		
	    			for(int j=0;j<cList.length();j++){
			    		if(counter>=3)
			    			break;
			    		JSONObject cObj2 = cList.getJSONObject(j);
			    		String seconds = "";
			    		try{
			    	    	seconds = cObj2.getInt("seconds")+"";
			    		}catch(Exception e){}

			    		String dirTag = "";
    	    			try{
    	    				dirTag = cObj2.getString("dirTag");
    	    			}catch(Exception e){}
    	    			if(!dirTag.equals(tag))
    	    			{

    	    				if(laptId2==null)
    	    					continue;
    	    				if(headSign.isEmpty())
    	    					continue;
    	    				if(!laptId2.toLowerCase().equals(headSign.toLowerCase()))
    	    					continue;
    	    			}
    	    			try{
    	    				cObj2.getString("vehicle");
    	    			}catch(Exception e){}
    	    			
			    		int left = -3;
			    		String arrTime = "";
			    		String info2 = "";
			    		if(!seconds.isEmpty())
			    			left = Integer.parseInt(seconds);
			    		// Up to 60 s shows "< 1 min". Otherwise whole minutes, rounded down, are
			    		// shown: 150 s gives "2 min", or "next2: 2 min" for the second entry.
			    		if(left>=0){
			    			arrTime = timeAfterSeconds(left);
			    			if(left<=60)
			    			{
			    				info2 = "● <font color=\"#0000aa\">&lt; <b>1 min</b></font>";
			    			}
			    			else
			    			{
			    				if(counter==0)
			    					info2 = "● <b><font color=\"#0000aa\">"+(left/60)+" min</font></b>";
		    					else
			    					info2 = "● next"+(counter+1)+": <b><font color=\"#0000aa\">"+(left/60)+" min</font></b>";
			    				
			    			}
			    			if(!arrTime.isEmpty())
			    				info2 += " (Arrival at "+arrTime+")";
			    		}
	    				if(counter==0)
	    				{
	    					firstEstimateTime = arrTime;
	    					firstInMinute = left;
	    				}
	    				if(!directionBuilder2.toString().isEmpty())
	    					directionBuilder2.append("<br>");
	    				directionBuilder2.append(info2);
	    				counter++;
	    			}
				}
				EstimateTimeInfo.insertSingaporeEstimateTime(stopLocationId, routeId, null, firstEstimateTime,firstEstimateTime, firstInMinute, directionBuilder2.toString());
				System.out.println(routeKey+"..."+directionBuilder2);
			}else{
				if(verbose)
				System.out.println("No file to download. Server replied HTTP code: " + responseCode);


			}
			con.disconnect();
			downloadSucceeded = true;

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {

			e.printStackTrace();
		}
    }
    
    public String timeAfterSeconds(int seconds){
    	long currentTime = new Date().getTime();
		// seconds*1000 is computed in int, so values above 2147483 wrap before being widened to
		// long.
		long futureTime = currentTime + seconds*1000;
		String arrivalTime = "";
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy MM dd HH:mm:ss");

		try {
		    Date resultdate = new Date(futureTime);
		    arrivalTime = extractHourMinute(sdf.format(resultdate));
		} catch (Exception ex) {
	
		}
    	return arrivalTime;
    }
    public NearbyQueryInfo fetchCameras(){
    	String predictionUrl = ApiEndpoints.schemePrefix(1)+"opendata.toronto.ca/transportation/tmc/rescucameraimages/Data/tmcearthcameras.json";
		try{
	    	JSONArray infoList = new JSONArray();
			if(this.verbose){
				System.out.println("[BUS] Downloading ...."+predictionUrl);				
			}
	        URL url = new URL(predictionUrl);
	        HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("GET");
			con.setRequestProperty("accept", "application/json");
			con.setRequestProperty("User-Agent", USER_AGENT);
			int responseCode = con.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) { // success
				InputStream infile = con.getInputStream();
				InputStreamReader inputS = new InputStreamReader(infile);
				BufferedReader inputReader = new BufferedReader(inputS);
				String line;
				StringBuilder fileStr = new StringBuilder();
				while ((line = inputReader.readLine()) != null) {
					fileStr.append(line);
				}
				inputReader.close();
				inputS.close();
				infile.close();
				con.disconnect();
				if(this.verbose){
					System.out.println(fileStr.toString());
				}
		    	// readLine drops line breaks, so the reply is one line for this pattern. The last
		    	// match wins, and each match ends at the first "]}" after its start.
		    	Pattern pattern = Pattern.compile("(\\{\"Data\":\\[.*?\\]\\})");
		    	JSONObject jsonObj = null;
		    	Matcher m = pattern.matcher(fileStr.toString());
			    while (m.find( )) {    
			    	jsonObj = new JSONObject(m.group(1));
			    }
			    // Returns null on a non-200 reply, when nothing matches, or on an error.
			    if (jsonObj != null) {
			    	return parseCameras(jsonObj);
                }
			}

				
		}catch(MalformedURLException e){
			e.printStackTrace();
		}catch(IOException e){
			e.printStackTrace();
		}catch(JSONException e){
			e.printStackTrace();
		}
		return null;    	
    	
    }
    /**
     * One missing or mistyped field in any camera aborts the whole list and returns null.
     */
    public NearbyQueryInfo parseCameras(JSONObject jsonObj){
    	ArrayList nearbyInfoList = new ArrayList();
		try{
			JSONArray cameras = jsonObj.getJSONArray("Data");
			for(int i=0;i<cameras.length();i++){
				JSONObject cameraObj = cameras.getJSONObject(i);
				
				String stopLocationId = "Camera"+cameraObj.getString("Number");
				double lat = cameraObj.getDouble("Latitude");
				double lon = cameraObj.getDouble("Longitude");
				String stopCode = "trafficcamera:"+cameraObj.getString("Number");
				String imageUrl = ApiEndpoints.schemePrefix(1)+"opendata.toronto.ca/transportation/tmc/rescucameraimages/CameraImages/loc"+cameraObj.getString("Number")+".jpg";
				String stopName = cameraObj.getString("Name");
				NearbyInfo info = new NearbyInfo(lat, lon, stopLocationId, imageUrl, stopCode, 0.0, stopName);
				nearbyInfoList.add(info);
			}
			return new NearbyQueryInfo(null, nearbyInfoList);

		}catch(JSONException e){
			e.printStackTrace();
		}
		return null;
    }

    /**
     * Runs the config task on a single thread and blocks until it ends. Failures are only printed.
     */
    public void fetchRouteConfig(String routeId, String configFile,HashMap routeDirectionMap){
    	ExecutorService executor = Executors.newFixedThreadPool(1);
		Future fileResult = executor.submit(new RouteConfigTask(this,routeId,configFile,routeDirectionMap));
		try{
			fileResult.get();
		}catch(Exception e){
			e.printStackTrace();
		}
		executor.shutdown();
    }
    /**
     * Runs the download on its own thread and blocks until it ends. The outcome is reported
     * through downloadSucceeded; the returned value is always false.
     */
    public boolean downloadInThread(String path, String savePath){
    	DownloadThread3 task = new DownloadThread3(this,path,savePath);
    	task.start();
    	try{
    		task.join();
    	}catch(InterruptedException e){e.printStackTrace();}
    	return false;
    }
    public JSONObject fetchJsonFile(String path, String savePath){

		downloadInThread(path, savePath);

		// This reads the field as it stands after the download thread has been joined. The join
		// makes that thread's writes visible here.
		if(!downloadSucceeded)
			return null;
		JSONObject jsonObj = null;
		try{
			jsonObj = XML.toJSONObject(FileUtil.read(savePath,"UTF-8"));
			if(verbose)
				System.out.println(jsonObj);
		}catch(Exception e){
			e.printStackTrace();
		} 
		return jsonObj;
    }
    public void markHit(String routeId){
    	// Writes 1 only when the route already has an entry, under the lock shared with the
    	// caller.
    	synchronized (lock){
    		Integer hit = (Integer)hitCounts.get(routeId);
    		if(hit!=null)
	    		hitCounts.put(routeId, 1);
    	}
    }
}
