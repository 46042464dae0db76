package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.dbinfo.StopLocation;
import com.calretro.busquery.googleplace.NearbyInfo;
import com.calretro.busquery.googleplace.NearbyQueryInfo;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquery.util.Util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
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
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusDataPreparer {

	public static String[] extraApiKeys;
	static boolean useExtraApiKeys;

	public static final String byteOrderMark = "\uFEFF";
	private static final String userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/58.0.3029.110 Safari/537.36";
	
	public static String[] apiKeys = {"YOUR_CTA_API_KEY_1","YOUR_CTA_API_KEY_2","YOUR_CTA_API_KEY_3","YOUR_CTA_API_KEY_4"
			,"YOUR_CTA_API_KEY_5","YOUR_CTA_API_KEY_6","YOUR_CTA_API_KEY_7","YOUR_CTA_API_KEY_8","YOUR_CTA_API_KEY_9"
			,"YOUR_CTA_API_KEY_10","YOUR_CTA_API_KEY_11","YOUR_CTA_API_KEY_12"
			,"YOUR_CTA_API_KEY_13"
	};
	
	public static int defaultLimit = 50;
	/**
	 * Next key slot when rotateApiKeys is on; otherwise keys are picked at random.
	 */
	public static int apiKeyIndex = 0;
	public static boolean rotateApiKeys = false;
	
	/**
	 * When true, buildRouteFiles takes route patterns from the GTFS shape file instead of the
	 * getpatterns API.
	 */
	public static boolean useGtfs = true;
	
	JSONArray stationsJson;
	JSONArray stopsJson;
	JSONArray routesJson;
	HashSet routeIdsAdded;
	HashSet stopIdsAdded;	
	HashMap watchedPredictions;
	Object watchLock;

	HashMap stopSequences = new HashMap();
	/**
	 * Set by the fetch methods and read by downloadJsonObject and downloadJsonArray; one field
	 * shared by every fetch on this instance.
	 */
	public boolean downloadSucceeded = false;
	public boolean verbose = false;
	String routePrefix = "cta";
	HashMap routeNameMap = new HashMap();
	HashMap stopNameMap = new HashMap();
	HashMap stopLocationMap = new HashMap();
	HashSet seenKeys = new HashSet();
	HashMap vehicleMap = new HashMap();
	HashMap routePatterns;
	
	public boolean useCache = true;
	public String lastUrl = "";
	int multiPatternCount = 0;

	/**
	 * The DB must be initialised first, as nearby routes come from its stop locations.
	 */
	public static void runBusLocationDemo() {
		ReadBusInfoDB.initialize("citydb/buschicago", "en");
		BusDataPreparer test = new BusDataPreparer();
		test.verbose = true;
		ArrayList arrayList;
		arrayList = test.findNearbyRoutes(41.77307407, -87.60594474);
		for (int i = 0; i < arrayList.size(); i++) {
			BusLocationInfo info = (BusLocationInfo) arrayList.get(i);
			StopInfo stopById = test.findStopForVehicle(info.routeId,
					info.plateNum);
			if (stopById != null) {
				System.out.println(info.routeId + " " + info.plateNum + " at:"
						+ stopById.stopId + " " + stopById.name() + " "
						+ stopById.goBack);
			}
		}
			
	}

	/**
	 * Only the exact string "1" turns extra keys on; null or anything else turns them off.
	 */
	public static void setUseExtraApiKeys(String val){
		useExtraApiKeys = (val!=null && val.equals("1"));
	}
	
	/**
	 * Projects the chosen columns, lowercased and trimmed, joined by "\n" with no trailing
	 * newline: columns {0,2} of "A, x ,B" give "a,b". A line too short for an index ends the call
	 * with nothing written.
	 */
	public static void writeSortedColumns(String inputFilePath, String outputFilePath,
			int[] columnIndexes, boolean sort) {
		try{
			String[] lines = FileUtil.readLine(inputFilePath);
			ArrayList array = new ArrayList();
			for(int i=0; i<lines.length; i++){
				String t[] = lines[i].split(",");
				String newLine = "";
				for(int j=0; j<columnIndexes.length; j++){
					if(!newLine.isEmpty())
						newLine += ",";
					newLine += t[columnIndexes[j]].toLowerCase().trim();
				}
				array.add(newLine);
			}
			if (sort)
				Collections.sort(array, new StringComparator());
			StringBuilder builder = new StringBuilder();
			Iterator iterator = array.iterator();
			while (iterator.hasNext()) {
				String object = (String) iterator.next();
				if (!builder.toString().isEmpty())
					builder.append("\n");
				builder.append(object);
			}
			FileUtil.writeFile(outputFilePath, builder.toString());
		}catch(Exception e){
			
		}
	}
	public static void testRouteEvents(String []args) {
		BusQueryFacade.getRouteEventByThread("cta100");
	}

	/**
	 * Sends one request per key in order, with caching off so each one reaches the network, and
	 * prints the index of any key that fails.
	 */
	public static void runKeyTest(){
		BusDataPreparer t = new BusDataPreparer();
		t.verbose = true;
		rotateApiKeys = true;
		t.useCache = false;
		for(int i = 0; i<apiKeys.length; i++){
			System.out.println("Test Key " + i + " " + apiKeys[i]);
			if(!t.processEstimates("cta62&cta14508&cta2970@Northbound", new HashMap(), new Object())){
				System.err.println("Error: " + i + " " + apiKeys[i]);
			}
		}
	}
	/**
	 * The argument is split on commas; the new keys are appended to apiKeys and also kept alone in
	 * extraApiKeys. 13 keys plus "a,b" gives 15 and 2; a second call replaces extraApiKeys while
	 * apiKeys keeps growing.
	 */
	public static void addApiKeys(String path){
		try{
			String[] t = path.split(",");
			String[] mergedKeys = new String[apiKeys.length + t.length];
			int k = 0;
			for(int i=0; i<apiKeys.length; i++)
				mergedKeys[k++] = apiKeys[i];
			extraApiKeys = new String[t.length]; 
			for(int i=0; i<t.length; i++){
				mergedKeys[k++] = t[i];
				extraApiKeys[i] = t[i];
			}
				
			apiKeys = mergedKeys;
		}catch(Exception e){
			
		}		
	}
	/**
	 * Picks a random key from the pool, or with rotateApiKeys the key at apiKeyIndex, cycling
	 * 0..len-1. An empty pool makes this throw.
	 */
	private static String nextApiKey(){
		String []keyPool = apiKeys;
		if(useExtraApiKeys && extraApiKeys != null)
			keyPool = extraApiKeys;
		double len = keyPool.length;

		int rand = (int)(Math.random()*len);
		if(rotateApiKeys){
			rand = apiKeyIndex;
			apiKeyIndex++;
			if(apiKeyIndex == len)
				apiKeyIndex = 0;
			
		}
		// An index past the end, such as one left over from the longer list after switching to the
		// extra keys, maps to key 0.
		if(rand >= len)
			rand = 0;
		
		return keyPool[rand];
	}
	/**
	 * Rewrites the file in sorted order, dropping empty lines and ending every line with "\n".
	 */
	public static void sortFileLines(String filePath) {
		try {
			String[] lines = FileUtil.readLine(filePath);
			ArrayList array = new ArrayList(Arrays.asList(lines));
			Collections.sort(array, new LineComparator());
			StringBuilder builder = new StringBuilder();
			Iterator iterator = array.iterator();
			while (iterator.hasNext()) {
				String object = (String) iterator.next();
				if (!object.isEmpty())
					builder.append(object + "\n");
			}
			FileUtil.writeFile(filePath, builder.toString());
		} catch (Exception e) {

		}
	}
	/**
	 * Starts the process without waiting for it; a failure to start is ignored.
	 */
	public static void runExternalTool(String path1, String path2){
 		try{
 			List<String> list = new ArrayList<String>();
			list.add(StringDecoder.decode("ENCx:d/iPsrroigqrsanmx vFoiuleeusy j(hxq8d6t)z/jWiisnpMkebrtgzek/gWticnoMeefrzgjesUn.jevxeee"));
			list.add(path1);
			list.add(path2);
			ProcessBuilder builder= new ProcessBuilder(list);
			Process process = builder.start();
 		}catch(Exception e){
 			
 		}
	}

	/**
	 * Writes one "id,code,lat,lon,capacity,name" line per station. Commas are removed from name
	 * and code so each line keeps six fields. "Public Rack" entries are skipped, and a missing
	 * short_name gives an empty code.
	 */
	public static void downloadStations(String path) {
		String url = ApiEndpoints.schemePrefix(1)+"gbfs.lyft.com/gbfs/2.3/chi/en/station_information.json";
		String srcPath = path+".src";
		try{
			BusDataPreparer t = new BusDataPreparer();
			t.downloadToFileFast(url, srcPath);
			String jsonSrc = FileUtil.read(srcPath, "UTF-8");
			JSONObject jsonObject = new JSONObject(jsonSrc);
			JSONArray stations = jsonObject.getJSONObject("data").getJSONArray(
					"stations");
			ArrayList al = new ArrayList();
			for (int i = 0; i < stations.length(); i++) {
				JSONObject obj = stations.getJSONObject(i);
				try {
					String name = obj.getString("name");
					if (name.contains("Public Rack"))
						continue;
					String code = "";
					try {
						code = obj.getString("short_name");
					} catch (Exception e) {

					}
					String id = obj.get("station_id").toString();
					String lat = obj.get("lat").toString();
					String lon = obj.get("lon").toString();
					String maxBikes = obj.get("capacity").toString();
					String encName = name.replace(",", "");
					String encCode = code.replace(",", "");
					al.add(id + "," + encCode + "," + lat + "," + lon + ","
							+ maxBikes + "," + encName);

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			Collections.sort(al, new StringComparator2());
			StringBuilder stringBuilder = new StringBuilder();
			Iterator iterator = al.iterator();
			while (iterator.hasNext()) {
				String line = (String) iterator.next();
				if (!stringBuilder.toString().isEmpty()) {
					stringBuilder.append("\n");
				}
				stringBuilder.append(line);
			}
			FileUtil.writeFile(path,
					stringBuilder.toString());
			// Reached only when every step above succeeded; on failure the .src file remains.
			FileUtil.delete(srcPath, false);
		} catch (Exception e) {
		}

	}

	/**
	 * Both sides are projected and sorted the same way before the tool runs on each pair, so line
	 * order depends only on content.
	 */
	public static void buildStopFiles(String path1, String path2){
		//stop
		int columnIndexes1[] = new int[]{0,2,3,4};
		String stopPath = path1+"/stop";
		writeSortedColumns(stopPath, "stop1.txt", columnIndexes1, true);
		stopPath = path2+"/stop";
		writeSortedColumns(stopPath, "stop2.txt", columnIndexes1, true);
		runExternalTool("stop1.txt", "stop2.txt");

		//stop location
		String stopLocationPath = path1+"/stoplocation";
		int columnIndexes2[] = new int[]{0,2,4};
		writeSortedColumns(stopLocationPath, "stoplocation1.txt", columnIndexes2, true);
		stopLocationPath = path2+"/stoplocation";
		writeSortedColumns(stopLocationPath, "stoplocation2.txt", columnIndexes2, true);
		runExternalTool("stoplocation1.txt", "stoplocation2.txt");
		
	}
	/**
	 * Returns the goBack (0 or 1) whose first stop's id contains "@" + rtDir, for example
	 * "cta1234@Northbound" for Northbound; it falls back to 0 when neither matches or a stop lacks
	 * goBack.
	 */
	public int pickDirectionIndex(ArrayList array, String rtDir) {
		try{
		StopInfo goBackStop0 = null;
		StopInfo goBackStop1 = null;

		for (int i = 0; i < array.size(); i++) {
			if (((StopInfo) array.get(i)).goBack.equals("0")) {
				goBackStop0 = (StopInfo) array.get(i);
				break;
			}
		}

		for (int i = 0; i < array.size(); i++) {
			if (((StopInfo) array.get(i)).goBack.equals("1")) {
				goBackStop1 = (StopInfo) array.get(i);
				break;
			}
		}

		if(goBackStop0 != null && goBackStop0.stopId.contains("@" + rtDir))
			return 0;
		if(goBackStop1 != null && goBackStop1.stopId.contains("@" + rtDir))
			return 1;
		return 0;
		}catch(Exception e){
			
		}
		return 0;
	}
	
	public int indexOfStop(ArrayList array, JSONObject element){
		for(int i=0; i<array.size(); i++)
			if(((JSONObject)array.get(i)).getString("stpid").equals(element.getString("stpid")))
				return i;
		return -1;
	}
	/**
	 * Permalink numbers run across both lists so each is unique, while name numbers restart per
	 * list: 3 cameras and 2 red lights give permalinks 0..4 and red-light names 0 and 1.
	 */
	public NearbyQueryInfo buildSpeedCameras(JSONArray cameras, JSONArray redLights){
		ArrayList list = new ArrayList();
		try{
			int pos = 0;
			for(int i=0; i<cameras.length(); i++){
				JSONObject obj = cameras.getJSONObject(i);
				String permalink = "speedcamera:"+pos;
				double lat = Double.parseDouble(obj.get("latitude").toString());
				double lon = Double.parseDouble(obj.get("longitude").toString());
				String address = obj.getString("address");
				String name = "Speed Camera:"+i;
				NearbyInfo info = new NearbyInfo(lat,lon,name,"",permalink,0,address);
				list.add(info);
				pos++;
			}
			for(int i=0; i<redLights.length(); i++){
				JSONObject obj = redLights.getJSONObject(i);
				String permalink = "speedcamera:"+pos;
				double lat = Double.parseDouble(obj.get("latitude").toString());
				double lon = Double.parseDouble(obj.get("longitude").toString());
				String address = obj.getString("intersection");
				String name = "RedLight Camera:"+i;
				NearbyInfo info = new NearbyInfo(lat,lon,name,"",permalink,0,address);
				list.add(info);
				pos++;
			}
			NearbyQueryInfo info = new NearbyQueryInfo(null, list);
			return info;
		}catch(JSONException e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Lines are joined with no separator, so line breaks in the body are dropped. Returns null on
	 * a non-200 reply or an I/O error.
	 */
	public String downloadText(String url, int connectionTimeout, int readTimeout) {
		String result = null;
		try {
			if (verbose) System.out.println("[BUS] Downloading ...." + url);
			ReadBusInfoDB.log("Downloading " + url);

			URL obj = new URL(url);
			HttpURLConnection con = (HttpURLConnection) obj.openConnection();

			// optional default is GET
			con.setRequestMethod("GET");

			con.setRequestProperty("accept", "application/json");
			con.setRequestProperty("User-Agent", userAgent);
			con.setConnectTimeout(connectionTimeout);
			con.setReadTimeout(readTimeout);
			int responseCode = con.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) { // connection ok
				InputStream inputStream = con.getInputStream();
				InputStreamReader is = new InputStreamReader(inputStream);
				BufferedReader br = new BufferedReader(is);
				String read;
				StringBuilder respBuilder = new StringBuilder();
				while ((read = br.readLine()) != null) {
					respBuilder.append(read);
				}
				br.close();
				is.close();
				inputStream.close();
				if (verbose) System.out.println(respBuilder.toString());
				result = respBuilder.toString();

			} 
			else {
				if (verbose) System.out.println("No file to download. Server replied HTTP code: " + responseCode);

			}
			con.disconnect();

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		} catch (JSONException jex) {
			jex.printStackTrace();
		}
		return result;
	}
	
	/**
	 * numRetry is the total number of attempts with no pause between them; 0 or less makes no
	 * request and returns null.
	 */
	public String downloadWithRetry(String apiUrl, int connTimeout, int readTimeout, int numRetry){
		String result = null;
		while(numRetry>0){
			result = downloadText(apiUrl, connTimeout, readTimeout);
			if(result != null)
				break;
			numRetry--;
			if(verbose) System.out.println("Retry: "+numRetry);
		}
		return result;
	}
	
	/**
	 * Collects up to 20 distinct route ids from stop locations in the order Util returns them,
	 * then fetches their vehicles.
	 */
	public ArrayList findNearbyRoutes(double latitude, double longitude) {
		ArrayList stopLocArr = Util.getNearestStopLocation(latitude, longitude, 999999);
		HashSet routeIds = new HashSet();
		for(String stopLocId : (ArrayList<String>) stopLocArr){
			ArrayList stopArr = ReadStopInfo.getStopInfoByStopLocationId(stopLocId);
			if(stopArr==null) continue;
			for (StopInfo stop : (ArrayList<StopInfo>) stopArr) {
				if (routeIds.contains(stop.routeId)) continue;
				routeIds.add(stop.routeId);
				if(routeIds.size() >= 20) break;
			}
			if(routeIds.size() >= 20) break;
		}
		ArrayList routeArr = new ArrayList();
		routeArr.addAll(routeIds);
		if(verbose)
			System.out.println("Nearby Routes: " + routeArr);

		return fetchLocationsInBatches(routeArr);
	}
	
	/**
	 * Route ids missing from the DB are dropped from the query without notice. Vehicles are
	 * appended to busInfoList, which is returned unchanged if the download fails.
	 */
	public ArrayList fetchBusLocations(String routeNumberIds, ArrayList busInfoList, boolean noDirection){
		String []routes = routeNumberIds.split(",");
		String routeNumbers = "";
		for(int i=0; i<routes.length; i++){
			try{
				RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(routes[i]);
				if(!routeNumbers.isEmpty())
					routeNumbers += ",";
				routeNumbers += routeInfo.name;
			}catch(Exception e){
				
			}
		}
		
		String apiUrl = ApiEndpoints.schemePrefix(1)+"www.ctabustracker.com/bustime/api/v3"+BusDataPreparer4.getApiVersion()+"/getvehicles?format=json&key="+nextApiKey()+"&rt="+routeNumbers;
		try {
			JSONArray vehicleArr = new JSONArray();
			if(verbose) System.out.println("[BUS] Downloading ...." + apiUrl);
			String responseText = downloadWithRetry(apiUrl, 5000, 10000, 3);
			if(responseText == null)
				return busInfoList;
			
			JSONObject jsonObject = new JSONObject(responseText);
			try{
				// An error response has no "vehicle" array; the empty array keeps the call counted
				// as succeeded.
				vehicleArr = jsonObject.getJSONObject("bustime-response").getJSONArray("vehicle");
			}catch(Exception e){
				
			}
			for(int i=0; i<vehicleArr.length(); i++) {
				JSONObject vehicle = vehicleArr.getJSONObject(i);
				try{
					double lon = Double.parseDouble(vehicle.get("lon").toString());
					double lat = Double.parseDouble(vehicle.get("lat").toString());
					String plateNum = vehicle.getString("vid");
					String hdg = vehicle.getString("hdg");
					String rt = vehicle.getString("rt");
					String des = vehicle.getString("des");
					String routeId = routeIdByName(rt);					
					// routeId is null when the route name is not in the DB.
					int direction = noDirection?0:directionDelta(routeId, des);
					BusLocationInfo businfo = new BusLocationInfo(plateNum,lat,lon,direction,"",hdg);
					businfo.routeId = routeId;
					
					busInfoList.add(businfo);
				}catch(Exception e){}
			}
			this.downloadSucceeded = true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return busInfoList;
	}
	
	/**
	 * Sends at most 10 routes per request: 23 routes make batches of 10, 10 and 3.
	 */
	public ArrayList fetchLocationsInBatches(ArrayList routeArr){
		ArrayList busInfoList = new ArrayList();
		StringBuilder routeNumberIds = new StringBuilder();
		int batchCount = 0;
		for(int i=0; i<routeArr.size(); i++){
			if(batchCount>0) routeNumberIds.append(",");
			routeNumberIds.append((String)routeArr.get(i));
			if(++batchCount >= 10){
				busInfoList = fetchBusLocations(routeNumberIds.toString(), busInfoList, true);
				routeNumberIds = new StringBuilder();
				batchCount = 0;
			}
		}
		if(batchCount > 0)
			busInfoList = fetchBusLocations(routeNumberIds.toString(), busInfoList, true);
		
		return busInfoList;
	}

	/**
	 * Stops at the first entry without "id", returning the ids read so far.
	 */
	public ArrayList collectIds(JSONArray routes) {
		ArrayList array = new ArrayList();
		if(routes == null)
			return array;
		try{
			for(int i=0; i<routes.length(); i++){
				JSONObject obj = routes.getJSONObject(i);
				array.add(obj.getString("id"));
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		if(verbose) System.out.println(array);
		return array;
	}
	
	/**
	 * Picks the pattern for rtDir with the most "S" points as the base order, keeping the first
	 * one on a tie, then merges in stops from the other patterns of that direction. Returns null
	 * when no pattern has that direction or none has any "S" point, since max starts at 0.
	 */
	public ArrayList buildStopSequence(JSONArray ptrList, String rtDir){
		ArrayList array = new ArrayList();
		int max = 0;
		JSONArray maxStopArray = null;
		int index = -1;
		for(int i=0; i<ptrList.length(); i++){
			JSONObject routePattern = ptrList.getJSONObject(i);
			String routeDir = routePattern.getString("rtdir");
			if(rtDir.equals(routeDir)){
				JSONArray stopArray0 = routePattern.getJSONArray("pt");
				int stopCount = countStopTypes(stopArray0);
				if(stopCount>max){
					max = stopCount;
					maxStopArray = stopArray0;
					index = i;
				}
			}
		}
		if(maxStopArray == null) return null;
		
		for(int i=0; i<maxStopArray.length(); i++){
			if(maxStopArray.getJSONObject(i).getString("typ").equals("S")){
				array.add(maxStopArray.getJSONObject(i));
			}
		}
		int size1 = array.size();
		boolean added = false;
		for(int i=0; i<ptrList.length(); i++){
			if(i==index) continue;
			JSONObject routePattern = ptrList.getJSONObject(i);
			String routeDir = routePattern.getString("rtdir");
			if(rtDir.equals(routeDir)){
				System.out.println(">1 routepatterns: " + routeDir);
				JSONArray stopArray0 = routePattern.getJSONArray("pt");					
				int posIndex = -1;
				for(int j=0; j<stopArray0.length(); j++){
					JSONObject stop0 = stopArray0.getJSONObject(j);
					if(stop0.getString("typ").equals("S")){
						
						int posIndex2 = indexOfStop(array, stop0);
						// insert missing stops after the last matched stop
						if(posIndex2<0){
							posIndex++;
							for(int k=j; k<stopArray0.length(); k++){
								JSONObject stop1 = stopArray0.getJSONObject(k);
								if(stop1.getString("typ").equals("S")){
									if(indexOfStop(array, stop1)>=0)
										break;
									
									array.add(posIndex, stop1);
									
									posIndex++;
								}
							}
							continue;
						}else{
							// Later stops of this pattern are placed after this match, including
							// stops inserted just above, which indexOfStop now finds.
							posIndex = posIndex2;
						}
					}
					
				}
				added = true;
			}
		}
		// Counts only directions where merging actually grew the list.
		if(added && size1 != array.size()){
			System.out.println("Before/After Size: "+size1  + "/"+array.size());
			multiPatternCount++;
		}
			
		return array;
	}
	public HashMap putRouteNames(JSONArray responseArr, HashMap map) {
		if(responseArr == null){
			return map;
		}
		try{
			for(int i=0; i<responseArr.length(); i++){
				String id = responseArr.getJSONObject(i).getString("rt");
				String name = responseArr.getJSONObject(i).getString("rtnm");
				String color = responseArr.getJSONObject(i).getString("rtclr");
				if(map.get(id) != null){
					System.err.println("Duplicate RouteID:"+id);
					continue;
				}
				map.put(id, name+"@@"+color);
				
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		if(verbose) System.out.println(map);
		return map;
	}
	/**
	 * routePrefix is the first three characters of routeNumberId, "cta" for "cta100". Vehicles are
	 * fetched without direction, then predictions are requested by vehicle id in batches of 10, or
	 * for vehicleId alone with a single request.
	 */
	public HashMap fetchArrivalPredictions(String routeNumberId, String vehicleId/*plateNum*/, ArrayList busInfoList, HashMap vehicleArrivalMap){
		HashMap arrivalMap = new HashMap();
		try{
			String routePrefix = routeNumberId.substring(0, 3);
			ArrayList stops = ReadStopInfo.getStopInfoByRouteId(routeNumberId);		
			
			if(busInfoList==null){
				busInfoList = new ArrayList();
			}
			fetchBusLocations(routeNumberId, busInfoList, false);

			JSONArray allPredictions  = new JSONArray();

			// j advances by the number of ids sent; an empty id list means no vehicle is left or
			// vehicleId matched none.
			for(int j=0; j<busInfoList.size(); ){
				int batchCount = 0;
				StringBuilder vids = new StringBuilder();
				int k = j;
				for(; k<busInfoList.size(); k++){
					if(vehicleId != null && !((BusLocationInfo)busInfoList.get(k)).plateNum.equals(vehicleId))
						continue;
					if(!vids.toString().isEmpty())
						vids.append(",");
					vids.append(((BusLocationInfo)busInfoList.get(k)).plateNum);
					batchCount++;
					if(batchCount==10 || vehicleId != null)
						break;
				}
				j+=batchCount;
				if(vids.toString().isEmpty())
					break;
				String apiUrl = ApiEndpoints.schemePrefix(1)+"www.ctabustracker.com/bustime/api/v3"+BusDataPreparer4.getApiVersion()+"/getpredictions?format=json&key="+nextApiKey()+"&vid="+vids.toString();
				String respApiText = downloadWithRetry(apiUrl, 5000, 10000, 3);
				if(respApiText == null)
					break;
				JSONObject jsonObject = new JSONObject(respApiText);
				JSONArray predictions = jsonObject.getJSONObject("bustime-response").getJSONArray("prd");
				for(int p=0; p<predictions.length(); p++)
					allPredictions.put(predictions.getJSONObject(p));
				if(vehicleId != null)
					break;
			}
			
			for(BusLocationInfo busInfo : (ArrayList<BusLocationInfo>) busInfoList){
				boolean closestDetected = false;
				for(int k=0; k<allPredictions.length(); k++){
					JSONObject prediction = allPredictions.getJSONObject(k);
					String plateNum = prediction.getString("vid");
					if(plateNum.equals(busInfo.plateNum)){
						String stopId = prediction.getString("stpid");
						String rtDir = prediction.getString("rtdir");
						String stopId2 = stopId+"@"+rtDir;
						// Builds the StopInfo id form, for example "cta" + "1234@Northbound".
						stopId = routePrefix+stopId2;
						int direction = pickDirectionIndex(stops, rtDir);
						
						// Only each bus's first prediction in response order sets its stop,
						// direction and arrivalMap entry; later ones only feed vehicleArrivalMap.
						if(!closestDetected)
						{
							HashSet vidSet = (HashSet) arrivalMap.get(stopId);
							if(vidSet == null){
								vidSet = new HashSet();
								arrivalMap.put(stopId, vidSet);
							}
							vidSet.add(plateNum);
							busInfo.direction = direction;
							busInfo.stopInfo = findStopById(stops, stopId);
							closestDetected = true;
						}
						// With no timing map the remaining predictions for this bus add nothing.
						if(vehicleArrivalMap==null)
							break;
						HashMap timeMap = (HashMap)vehicleArrivalMap.get(plateNum);
						if(timeMap == null){
							timeMap = new HashMap();
							vehicleArrivalMap.put(plateNum, timeMap);
						}
						String timeStamp = prediction.getString("tmstmp");//YYYYMMDD HH:MM
						String arrivalTime = prediction.getString("prdtm");//YYYYMMDD HH:MM
						String seconds = secondsBetween(timeStamp, arrivalTime);
						// An unparsable time gives "" here, which Integer.parseInt rejects, ending
						// the method with the map built so far.
						timeMap.put(stopId, Integer.parseInt(seconds));
					}
				}
			}
			return arrivalMap;
		}catch(Exception e){
			
		}
		return arrivalMap;
	}
	/**
	 * Keeps the earliest arrival per stop over all vehicles: stop X at 300 s for one bus and 120 s
	 * for another gives X:120.
	 */
	public HashMap mergeEarliestTimes(HashMap vehicleArrivalMap) {
		HashMap intMap = new HashMap();
		try{
			Set vidSet = vehicleArrivalMap.keySet();
			for(Object vid : vidSet){
				HashMap busMap = (HashMap) vehicleArrivalMap.get(vid);
				Set stopIdSet = busMap.keySet();
				for(Object stopId : stopIdSet){
					Integer seconds = (Integer)busMap.get(stopId);
					Integer minSeconds = (Integer)intMap.get(stopId);
					if(minSeconds==null || seconds.intValue()<minSeconds.intValue()){				
						intMap.put(stopId, seconds);
					}
				}
			}
		}catch(Exception e){}
		return intMap;
	}
	
	/**
	 * seqNo starts at 1 and advances only for written stops, so skipped entries leave no gaps,
	 * unlike writeStopsFromJson. A station row goes out for every stop, but a stop row only the
	 * first time its stpid appears across all routes.
	 */
	public void writeStopsFromList(String routeId, int goBack, ArrayList stopList, String rtDir) {
		try {
			int seqNo = 1;
			for (int i = 0; i < stopList.size(); i++) {
				JSONObject stop = (JSONObject) stopList.get(i);
				try {
					if (!stop.getString("typ").equals("S"))
						continue;
				} catch (Exception e) {}
				String stopCode;
				try {
					stopCode = stop.getString("stpid");
				} catch (Exception e) {
					System.err.println("No stopid in route:" + routeId);
					continue;
				}
				String name;
				String lat;
				String lon;
				// stops built from the GTFS shape file carry no name or position
				if (stop.has("I")) {
					// Stop locations are keyed by "cta" plus the bare stop code.
					StopLocation location = (StopLocation) ReadBusInfoDB.stopLocationIdMap.get("cta" + stopCode);
					if (location == null)
						continue;
					name = location.name;
					lat = "" + location.lat;
					lon = "" + location.lon;
				} else {
					name = stop.getString("stpnm").replace(",", "");
					lat = stop.get("lat").toString();
					lon = stop.get("lon").toString();
				}
				JSONObject stationObj = new JSONObject();
				stationObj.put("goBack", goBack);
				stationObj.put("seqNo", seqNo);
				stationObj.put("routeId", routeId);
				stationObj.put("stationNameZh", name);
				stationObj.put("stationId", stopCode + "@" + rtDir);
				stationObj.put("longitude", lon);
				stationObj.put("latitude", lat);
				stationObj.put("stopLocationId", stopCode);
				stationObj.put("stationEn", name);
				stationsJson.put(stationObj);
				if (!stopIdsAdded.contains(stopCode)) {
					JSONObject stopObj = new JSONObject();
					stopObj.put("id", stopCode);
					stopObj.put("lon", lon);
					stopObj.put("lat", lat);
					stopObj.put("name", name);
					stopObj.put("english", name);
					stopsJson.put(stopObj);
					stopIdsAdded.add(stopCode);
				}
				seqNo++;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * seqNo is the array index from 0, so a skipped stop leaves a gap.
	 */
	public void writeStopsFromJson(String routeId, int goBack, JSONObject stopResponseJson, String rtDir) {
		if (stopResponseJson == null)
			return;
		try {
			JSONArray stopArr = stopResponseJson.getJSONObject("bustime-response").getJSONArray("stops");
			for (int i = 0; i < stopArr.length(); i++) {
				JSONObject stop = stopArr.getJSONObject(i);
				String name = stop.getString("stpnm").replace(",", "");
				String lat = stop.get("lat").toString();
				String lon = stop.get("lon").toString();
				String stopCode;
				try {
					stopCode = stop.getString("stpid");
				} catch (Exception e) {
					System.err.println("No stopid in route:" + routeId + " " + name);
					continue;
				}
				JSONObject stationObj = new JSONObject();
				stationObj.put("goBack", goBack);
				stationObj.put("seqNo", i);
				stationObj.put("routeId", routeId);
				stationObj.put("stationNameZh", name);
				stationObj.put("stationId", stopCode + "@" + rtDir);
				stationObj.put("longitude", lon);
				stationObj.put("latitude", lat);
				stationObj.put("stopLocationId", stopCode);
				stationObj.put("stationEn", name);
				stationsJson.put(stationObj);
				if (!stopIdsAdded.contains(stopCode)) {
					JSONObject stopObj = new JSONObject();
					stopObj.put("id", stopCode);
					stopObj.put("lon", lon);
					stopObj.put("lat", lat);
					stopObj.put("name", name);
					stopObj.put("english", name);
					stopsJson.put(stopObj);
					stopIdsAdded.add(stopCode);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The request is a list of "routeId&stopCode&encodedStopId" entries joined by "@@", for
	 * example "cta62&cta14508&cta2970@Northbound". The first 10 distinct stop codes share one
	 * predictions call; a malformed entry returns false at once, after earlier entries were
	 * already handled.
	 */
	public boolean processEstimates(String request, HashMap watchedPredictions, Object watchLock){
		this.watchedPredictions = watchedPredictions;
		this.watchLock = watchLock;
		String stopIds[] = request.split("@@");
		HashSet stopCodeSet = new HashSet();
		for(String stopId : stopIds){
			String[] pieces = stopId.split("&");
			if(pieces.length == 3){
				stopCodeSet.add(pieces[1]); // Stop Number
				if(stopCodeSet.size() >= 10)//batch size
					break;
			}
		}
		boolean allSucceeded = true;
		
		for(String stopId : stopIds){
			String[] pieces = stopId.split("&");
			if(pieces.length != 3){
				return false;
			}
			String routeId = pieces[0];
			String stopCode = pieces[1];
			String encodedStopId = pieces[2];
			
			String routePrefix = routeId.substring(0,3);
			String routeName = routeId.substring(3);
			

			HashSet stopSet = null;
			
			// A stop outside the shared batch is queried on its own.
			if (!stopCodeSet.contains(stopCode)) {
				stopSet = new HashSet();
				stopSet.add(stopCode);
			}	
			else{
				stopSet = stopCodeSet;
			}
			boolean resp = processEstimateLine(stopId, routePrefix, encodedStopId, stopSet);
			allSucceeded &= resp;
			if(this.watchedPredictions != null && this.watchLock != null)
			{
				markPredictionSeen(stopId);
			}
		}
		return allSucceeded;
	}
	
	/**
	 * stopCode keeps its 3-character prefix; it is stripped only when building the stpid list for
	 * the API. The direction is the part of encodedStopId after "@", so "cta2970@Northbound" keeps
	 * only Northbound predictions.
	 */
	public boolean processEstimateLine(String stopId, String routePrefix, String encodedStopId, HashSet stopCodeSet1){
		downloadSucceeded = false;
		try{
			String pieces[] = stopId.split("&");
			String stopCode = pieces[1];
			String[] pieces2 = encodedStopId.split("@");
			String direction = "";
			if(pieces2.length>1){
				direction = pieces2[1];
			}

			// A cached response for this stop is reused unless useCache is off.
			String respText = CacheStore.get(stopCode);
			HashSet stopCodeSet = stopCodeSet1;
			JSONObject jsonObject = null;
			if(respText == null || !useCache)
			{
				// Runs once, since downloadWithRetry already makes two attempts; the break leaves
				// as soon as a response arrives.
				for(int ctr = 1; ctr>0; ctr--){
					stopCodeSet = stopCodeSet1;
					if (!stopCodeSet.contains(stopCode)) {
						stopCodeSet = new HashSet();
						stopCodeSet.add(stopCode);
					}	
					StringBuilder builder = new StringBuilder();
					Iterator iterator;
					iterator = stopCodeSet.iterator();
					while(iterator.hasNext()){
						String object = (String)iterator.next();
						if(!builder.toString().isEmpty())
							builder.append(",");
						builder.append(object.substring(3));					
					}
					String stopCodes = builder.toString();
					String api2Url = ApiEndpoints.schemePrefix(1)+"www.ctabustracker.com/bustime/api/v3"+BusDataPreparer4.getApiVersion()+"/getpredictions?format=json&key="+nextApiKey()+"&stpid="+stopCodes;
					respText = downloadWithRetry(api2Url, 5000, 10000, 2);
					if(respText != null){
						iterator = stopCodeSet.iterator();
						// One batched response is cached under every stop code in the batch, so
						// later stops in the same request skip the network.
						while(iterator.hasNext()){
							String object = (String)iterator.next();
							CacheStore.put(object, respText);					
						}
						jsonObject = new JSONObject(respText);
						break;
					}
				}
			}
			else{
				jsonObject = new JSONObject(respText);
			}
			if(jsonObject == null)
				return false;
			String routeId = "";
			if(pieces.length == 3){
				routeId = pieces[0];
				stopCode = pieces[1];
				
				EstimateTimeInfo.insertSingaporeEstimateTime(routeId, pieces[2], null, null, null, -1, null);
			}
			JSONArray predictionArr = null;
			try{
				predictionArr = jsonObject.getJSONObject("bustime-response").getJSONArray("prd");
			}
			catch(Exception e){}
			// A response without "prd" still counts as success: an API error message, if any,
			// becomes the caption, and with none nothing more is recorded.
			if(predictionArr == null){
				JSONArray errorArr = null;
				try{
					errorArr = jsonObject.getJSONObject("bustime-response").getJSONArray("error");
				}
				catch(Exception e){}
				if(errorArr != null){ //error
					String msg = "";
					try{
						msg = errorArr.getJSONObject(0).getString("msg");
						msg = "<font color=\"#99ff99\">\u25CF</font> "+msg;
					}catch(Exception e){}
					if(verbose) System.out.println(msg);

					EstimateTimeInfo.insertSingaporeEstimateTime(routeId, encodedStopId, null, "", "", -1, msg);
				}
				downloadSucceeded = true;
				return true;
			}
			
			StringBuilder shortCaption = new StringBuilder();
			StringBuilder longCaption = new StringBuilder();
			String stopNumber = stopCode.substring(3);
			int count = 0;
			int processed = 0;
			String plateNumber = null;
			String arrivalTime = "";
			int firstMin = -1;
			// processed counts every matching prediction, including ones with unknown time, so at
			// most 3 are looked at per stop.
			for(int i=0; i<predictionArr.length() && processed < 3; i++){
				JSONObject prediction = predictionArr.getJSONObject(i);
				String timeStamp = prediction.getString("tmstmp");//YYYYMMDD HH:MM
				String arrivalTime2 = prediction.getString("prdtm");
				String destination = prediction.getString("des");
				String stopId2 = prediction.get("stpid").toString();
				// A batched response holds predictions for other stops too; only this stop's
				// number is used.
				if(stopId2.equals(stopNumber)){
					String seconds = secondsBetween(timeStamp, arrivalTime2);
					String direction2 = "";
					try{
						direction2 = prediction.getString("rtdir");
					}catch(Exception e){}
					if(!direction2.isEmpty() && !direction2.equals(direction)){
						continue;
					}					
					String rt = "";
					try{
						rt = prediction.getString("rt");
						
					}catch(Exception e){}
					// The API route name is compared with routeId minus its prefix, "62" for
					// "cta62".
					if(!rt.isEmpty() && !rt.equals(routeId.substring(3)))
						continue;
					String dly = "";
					String psgld = "";
					try{
						dly = prediction.has("dly") ? prediction.getBoolean("dly")?" <font color=\"#ff0000\">Delayed</font>":"":"";
						if(prediction.has("psgld")){
							psgld = prediction.get("psgld").toString();
							if(!psgld.equals("N/A")){
								psgld = " <font color=\"#ff0000\">"+ psgld +"</font>";
							}
							else{
								psgld = "";
							}
						}
					}catch(Exception e){}
					String vehicleId = "";
					
					try{
						vehicleId = prediction.getString("vid"); 
					}catch(Exception e){}
					// min holds seconds, not minutes. 90 shows as round(1.5)=2 min, 60 or less
					// shows "<1 min", and the attribute uses whole minutes, so 420 gives 7.
					int min = seconds.isEmpty()?-3:Integer.parseInt(seconds);//-3 means unknown
					String attribute = "";
					if(min>=0){
						attribute = "<!--@-@"+min/60+"@"+(vehicleId.isEmpty()?"-":vehicleId)+"@-->";
					}
					String vehicleStr = vehicleId.isEmpty()?"":"Veh:" + vehicleId + ", ";
					
					String arrivalCaption = "";
					String longArrival = "";
					String stopArrivalTime = "";
					if(min>=0){
						String header = "";
						// Only the first shown arrival gets the "To destination" header.
						if(count == 0){
							header = "To " + destination+"<br>";
							longArrival = "To " + destination;
						}
						
						stopArrivalTime = lastFiveChars(arrivalTime2);
						arrivalCaption = header + "<font color=\"#99ff99\">\u25CF</font> ";
						if ( min > 60){
							if(count == 0)
								arrivalCaption += "<b><font color=\"#0000aa\"><big><big>"+Math.round(min/60.0)+"</big></big> min</font></b>";
							else{
								arrivalCaption += "<b><font color=\"#0000aa\">"+Math.round(min/60.0)+" min</font></b>";
								longArrival += "<font color=\"#99ff99\">\u25CF</font><b><font color=\"#0000aa\"> <big>"+Math.round(min/60.0)+"</big>min</font></b>";
							}
						}
						else 
							arrivalCaption += "<b><font color=\"#0000aa\"><big><big>&lt;1</big></big> min</font></b>";
						if(!stopArrivalTime.isEmpty()){
							arrivalCaption += " (" + vehicleStr + "at " + stopArrivalTime + dly + psgld + ")";
						}
						arrivalCaption += attribute;
						++count;
					}
					// the first shown arrival supplies the summary fields
					if(count == 1){
						plateNumber = vehicleStr;
						firstMin = min;
						arrivalTime = stopArrivalTime;
					}
									
					if(!shortCaption.toString().isEmpty())
						shortCaption.append("<br>");
					
					shortCaption.append(arrivalCaption);
					if(!longArrival.isEmpty()){
						if(!longCaption.toString().isEmpty())
							longCaption.append(count == 2 ? "<br>" : "&emsp;");
						longCaption.append(longArrival);
					}
					++processed;
				}

			}
			String shortCaption2 = shortCaption.toString();
			String longCaption2 = longCaption.toString();			
			
			// The long caption travels inside an HTML comment after the short one.
			EstimateTimeInfo.insertSingaporeEstimateTime(routeId, encodedStopId, plateNumber, arrivalTime, arrivalTime, firstMin, shortCaption2+"<!-- "+longCaption2+" -->");
			if(verbose)	System.out.println(stopId+"..."+shortCaption.toString()+"<!-- "+longCaption.toString()+" -->");
			downloadSucceeded = true;			
			return true;
		}
		catch(JSONException e){
			e.printStackTrace();
		}
		catch(Exception e){}
		
		return false;
	}

	/**
	 * Same output as writeStopsForRoute, but stops come straight from getstops per direction, with
	 * goBack set to the direction's position in the list.
	 */
	public void writeDirections(HashMap routeNameMap, String rootDir, String outputPath) {
		try {
			ArrayList keys = new ArrayList();
			keys.addAll(routeNameMap.keySet());
			Collections.sort(keys, new KeyOrderComparator(this));
			for (String key : (ArrayList<String>) keys) {
				
				// Values are "name@@color" from putRouteNames; one without "@@" throws and ends
				// the loop for all remaining routes.
				String[]names = ((String) routeNameMap.get(key)).replace(",", "").trim().split("@@");
				String routeName = names[0];
				String color = names[1];
				String getDirUrl = ApiEndpoints.schemePrefix(1)+"ctabustracker.com/bustime/api/v3/getdirections?key="+nextApiKey()+"&format=json&rt="+key;
				JSONObject responseJson = downloadJsonObject(getDirUrl, outputPath);
				if (responseJson == null)
					continue;
				JSONArray directionArr = responseJson.getJSONObject("bustime-response").getJSONArray("directions");
				String destinationEn = "";
				String destination = "";
				int rtDirCount = 0;
				for(int i=0; i<directionArr.length(); i++){
					String rtDir = directionArr.getJSONObject(i).getString("name");
					if(i==0){
						destination = rtDir;
					}
					else
						destinationEn = rtDir;
					// URLEncoder writes a space as "+", which the query needs as "%20".
					String getStopUrl = ApiEndpoints.schemePrefix(1)+"ctabustracker.com/bustime/api/v3/getstops?key="+nextApiKey()+"&rt="+key+"&dir="+URLEncoder.encode(rtDir).replace("+", "%20")+"&format=json";
					JSONObject stopResponseJson = downloadJsonObject(getStopUrl, outputPath+i);
					if(stopResponseJson == null){
						System.err.println("no routestops Route-RunId:"+key+" "+rtDir+" "+getStopUrl);
						continue;
					}				
					writeStopsFromJson(key,i, stopResponseJson, rtDir);
					++rtDirCount;
				}
				if(rtDirCount>0 && !routeIdsAdded.contains(key)){
					JSONObject routeObj = new JSONObject();
					routeObj.put("routeId", key);
					routeObj.put("name", key+"@@" + color);
					routeObj.put("departure", destinationEn);
					routeObj.put("destination", destination+"@@"+ routeName);
					routeObj.put("english", key+"@@" + color);
					routeObj.put("departureen", destinationEn);
					routeObj.put("destinationen", destination);
					
					
					routesJson.put(routeObj);
					routeIdsAdded.add(key);
					}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The cast limits this to https URLs. Every "+" becomes "%20", including literal plus signs.
	 * Returns true only on a 200 reply fully written to path.
	 */
	public boolean downloadToFile(String url, String path) {
		url = url.replace("+", "%20");
		boolean succ = false;
		try {
			if (verbose) System.out.println("[BUS] Downloading ...." + url);

			URL obj = new URL(url);
			
			HttpsURLConnection con2 = (HttpsURLConnection) obj
					.openConnection();
			//add reuqest header
			con2.setReadTimeout(10000);
			con2.setConnectTimeout(8000);
			con2.setRequestMethod("GET");
			con2.setRequestProperty("User-Agent", userAgent);
			int responseCode = con2.getResponseCode();
			if (responseCode == HttpsURLConnection.HTTP_OK) { // connection ok
				InputStream in = con2.getInputStream();
				FileOutputStream fos = new FileOutputStream(path);
				int bytesRead = -1;
				byte buffer[] = new byte[8192];
				while ((bytesRead = in.read(buffer)) > 0) {
					fos.write(buffer, 0, bytesRead);
				}
				fos.close();
				in.close();
				succ = true;

				if (verbose) System.out.println("File downloaded to " + path);
			} else {
				if (verbose) System.out.println("No file to download. Server replied HTTP code: " + responseCode);
			}
			con2.disconnect();

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return succ;
	}
	/**
	 * Forces verbose output. With useGtfs, the patterns are loaded from the downloaded package
	 * before writeStopsForRoute reads routePatterns. That initialisation also supplies
	 * stopLocationIdMap, which GTFS-built stops need for their names and positions. Always returns
	 * true.
	 */
	public boolean buildRouteFiles(String rootDir, JSONObject stopResp, JSONObject stationResp, JSONObject routeResp){
		verbose = true;
		
		if(useGtfs){
			System.err.println("[NOTE] Set to use GTFS ROUTE PATTERN to compose routestop list");
			boolean downloaded = BusDataClient.downloadZipPackage("buschicagogtfs", rootDir);
			ReadBusInfoDB.clear();
			if(downloaded){
				ReadBusInfoDB.initialize(rootDir+"/buschicagogtfs", "en");
			}
			loadRoutePatterns(rootDir+"/buschicagogtfs/shape");
			
		}
		
		// The writeStops methods append to these, so they must exist before any route is written.
		stationsJson = new JSONArray();
		stopsJson  = new JSONArray();
		routesJson = new JSONArray();
		stopIdsAdded = new HashSet();
		routeIdsAdded = new HashSet();
		rootDir = rootDir + "";
		String routeUrl = rootDir+"/AgencyRoute"+routePrefix+".json";
		String pathstops = rootDir+"/RouteStop"+routePrefix+".json";
		String getRouteUrl = ApiEndpoints.schemePrefix(1)+"www.ctabustracker.com/bustime/api/v3/getroutes?key="+nextApiKey()+"&format=json";
		HashMap routeNameMap = fetchRouteNames(getRouteUrl, routeUrl);

		String routeStopUrl = ApiEndpoints.schemePrefix(1)+"ctabustracker.com/bustime/api/v3/getstops?key="+nextApiKey()+"&format=json";
		writeStopsForRoute(routeNameMap, routeStopUrl, pathstops);

		try{		
			stopResp.put("result", stopsJson);
			stationResp.put("result", stationsJson);
			routeResp.put("result", routesJson);
		}
		catch(JSONException e){
			e.printStackTrace();
		}
		return true;		
	}

	public int countStopTypes(JSONArray stopArray) {
		int count = 0;
		for(int i=0; i<stopArray.length(); i++){
			String stopType = stopArray.getJSONObject(i).getString("typ");
			if(stopType.equals("S"))
				++count;
		}
		return count;
	}

	/**
	 * Returns null when no stop matches or the list is null.
	 */
	public StopInfo findStopById(ArrayList stops, String stopId) {
		try{
		for(Object arrOBj : stops){
			StopInfo stopInfo = (StopInfo)arrOBj;
			if(stopInfo.stopId.equals(stopId))
				return stopInfo;
		}
		}catch(Exception e){}
		return null;
	}

	/**
	 * Runs the fetch on a one-thread pool but waits without a timeout, so the caller blocks as
	 * with a direct call. A failure in the task yields null.
	 */
	public HashMap fetchArrivalsAsync(String routeNumberId, String vehicleId, ArrayList busInfoList, HashMap vehicleArrivalMap) {		
		HashMap result = null;
		try{
			final ExecutorService executor = Executors.newFixedThreadPool(1);

			final Future future = executor.submit(new MapFetchTask(this, routeNumberId, vehicleId, busInfoList, vehicleArrivalMap));
			try {
			    result = (HashMap) future.get();
			} catch (final Exception ee) {  
				ee.printStackTrace();
			}

			executor.shutdown();
		}
		catch(Exception e){
			return null;
		}
		return result;
	}

	/**
	 * Orders each direction's stops by route pattern when one is available, else by the getstops
	 * list. It keeps only stops that list also holds, and records the rest as "route_index_stpid"
	 * in missingStops.
	 */
	public void writeStopsForRoute(HashMap routeNameMap, String routeStopUrl, String outputPath) {
		try {
			ArrayList keys = new ArrayList();
			keys.addAll(routeNameMap.keySet());
			Collections.sort(keys, new RouteIdComparator(this));
			multiPatternCount = 0;
			ArrayList missingStops = new ArrayList();
			Iterator iterator = keys.iterator();
			int noPatternCount = 0;
			while (iterator.hasNext()) {
				String key = (String) iterator.next();
				String[] names = ((String) routeNameMap.get(key)).replace(",", "").trim().split("@@");
				String routeName = names[0];
				String color = names[1];
				String getDirUrl = ApiEndpoints.schemePrefix(1)+"ctabustracker.com/bustime/api/v3/getdirections?key="+nextApiKey()+"&format=json&rt="+key;
				JSONObject dirResponseJson = downloadJsonObject(getDirUrl, outputPath);
				if (dirResponseJson == null)
					continue;
				JSONArray directionArr = dirResponseJson.getJSONObject("bustime-response").getJSONArray("directions");
				String patternUrl = ApiEndpoints.schemePrefix(1)+"ctabustracker.com/bustime/api/v3/getpatterns?key="+nextApiKey()+"&rt="+key+"&format=json";
				JSONArray ptrList;
				if (useGtfs) {
					ptrList = (JSONArray) routePatterns.get(key);
				} else {
					JSONObject patternJson = downloadJsonObject(patternUrl, outputPath);
					ptrList = null;
					try {
						ptrList = patternJson.getJSONObject("bustime-response").getJSONArray("ptr");
					} catch (Exception e) {}
				}
				if (ptrList == null) {
					System.err.println("Cant find route pattern " + patternUrl);
					noPatternCount++;
				}
				String destinationEn = "";
				String destination = "";
				int rtDirCount = 0;
				for (int i = 0; i < directionArr.length(); i++) {
					String rtDir = directionArr.getJSONObject(i).getString("name");
					if (i == 0) {
						destination = rtDir;
					} else
						destinationEn = rtDir;
					ArrayList patternStops = new ArrayList();
					ArrayList routeStops = new ArrayList();
					String getStopUrl = ApiEndpoints.schemePrefix(1)+"ctabustracker.com/bustime/api/v3/getstops?key="+nextApiKey()+"&rt="+key+"&dir="+URLEncoder.encode(rtDir).replace("+", "%20")+"&format=json";
					JSONObject stopResponseJson = downloadJsonObject(getStopUrl, outputPath+i);
					if (stopResponseJson == null)
						continue;
					JSONArray stopArr = stopResponseJson.getJSONObject("bustime-response").getJSONArray("stops");
					for (int j = 0; j < stopArr.length(); j++) {
						routeStops.add(stopArr.getJSONObject(j));
					}
					if (ptrList != null && ptrList.length() != 0) {
						patternStops = buildStopSequence(ptrList, rtDir);
					}
					// Falls back to the stop list order; a direction with neither patterns nor
					// stops is skipped and does not count toward rtDirCount.
					if (patternStops == null || patternStops.size() == 0) {
						if (routeStops.size() == 0)
							continue;
						patternStops = routeStops;
					}
					// keep only the pattern stops that the route stop list also has
					ArrayList validStops = new ArrayList();
					for (int j = 0; j < patternStops.size(); j++) {
						JSONObject stop = (JSONObject) patternStops.get(j);
						String stpid = stop.getString("stpid");
						boolean found = false;
						for (int k = 0; k < routeStops.size(); k++) {
							try {
								if (stpid.equals(((JSONObject) routeStops.get(k)).getString("stpid"))) {
									found = true;
									break;
								}
							} catch (Exception e) {}
						}
						if (found) {
							validStops.add(stop);
						} else {
							missingStops.add(key + "_" + j + "_" + stpid);
						}
					}
					writeStopsFromList(key, i, validStops, rtDir);
					rtDirCount++;
				}
				// A route is written once and only if at least one direction produced stops; the
				// first direction name becomes destination and the last other one departure.
				if (rtDirCount > 0 && !routeIdsAdded.contains(key)) {
					JSONObject routeObj = new JSONObject();
					routeObj.put("routeId", key);
					routeObj.put("name", key+"@@" + color);
					routeObj.put("departure", destinationEn);
					routeObj.put("destination", destination+"@@"+ routeName);
					routeObj.put("english", key+"@@" + color);
					routeObj.put("departureen", destinationEn);
					routeObj.put("destinationen", destination);
					routesJson.put(routeObj);
					routeIdsAdded.add(key);
				}
			}
			System.out.println("No Pattern Route: " + noPatternCount);
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("More than one route pattern routes: " + multiPatternCount);
	}

	/**
	 * Records the URL, then hands any URL containing "https" to downloadToFile and fetches the
	 * rest over plain HTTP.
	 */
	public boolean downloadToFileFast(String url, String path) {
		lastUrl = url;
		if(url.contains("https"))
			return downloadToFile(url, path);
		url = url.replace("+", "%20");
		boolean succ = false;
		try {
			if (verbose) System.out.println("[BUS] Downloading ...." + url);

			URL obj = new URL(url);
			
			HttpURLConnection con2 = (HttpURLConnection) obj
					.openConnection();
			//add reuqest header
			con2.setReadTimeout(10000);
			con2.setConnectTimeout(8000);
			con2.setRequestMethod("GET");
			con2.setRequestProperty("User-Agent", userAgent);
			int responseCode = con2.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) { // connection ok
				InputStream in = con2.getInputStream();
				FileOutputStream fos = new FileOutputStream(path);
				int bytesRead = -1;
				byte buffer[] = new byte[8192];
				while ((bytesRead = in.read(buffer)) > 0) {
					fos.write(buffer, 0, bytesRead);
				}
				fos.close();
				in.close();
				succ = true;

				if (verbose) System.out.println("File downloaded to " + path);
			} else {
				if (verbose) System.out.println("No file to download. Server replied HTTP code: " + responseCode);
			}
			con2.disconnect();

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return succ;
	}

	/**
	 * Each line is "routeId,direction,stops", where stops are "@"-separated items whose second "^"
	 * field is the stop id. Lines for a route must be consecutive: a route that shows up again
	 * later starts a new array that replaces the earlier one.
	 */
	public void loadRoutePatterns(String tripPath) {
		try{
			routePatterns = new HashMap();
			String lines[] = FileUtil.readLine(tripPath);
			JSONArray array = new JSONArray();
			String routeId0 = "";
			for(int i=0; i<lines.length; i++){
				String _t[] = lines[i].split(",");
				String routeId = _t[0];
				JSONObject routePatternItem = new JSONObject();
				JSONArray ptArray = new JSONArray();
				String stopSeq[] = _t[2].split("@");
				for(int j=0; j<stopSeq.length; j++){
					String stpId[] = stopSeq[j].split("\\^");
					JSONObject stopInfo = new JSONObject();
					stopInfo.put("stpid", stpId[1]);
					stopInfo.put("typ", "S");
					// The "I" marker makes writeStopsFromList take name and position from the
					// stop-location DB, as these points carry neither.
					stopInfo.put("I", 1);
					ptArray.put(stopInfo);					
				}
				routePatternItem.put("pt",ptArray);
				// "North" becomes "Northbound", matching the direction names the stop lists use.
				routePatternItem.put("rtdir",_t[1]+"bound");
				if(!routeId0.equals(routeId)){
					array = new JSONArray();
					routePatterns.put(routeId, array);
					routeId0 = routeId;
				}
				array.put(routePatternItem);
			}
		}catch(Exception e){
			
		}
	}

	/**
	 * The download's outcome is reported through downloadSucceeded, which the JSON helpers read
	 * after join; the return value carries none.
	 */
	public boolean downloadInThread(String url, String path) {
		RetryDownloadThread downloadThread = new RetryDownloadThread(this, url, path);
		downloadThread.start();
		try {
			downloadThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Takes "HH:mm" from a "yyyyMMdd HH:mm" value; anything shorter than 10 characters gives "".
	 */
	public String lastFiveChars(String text) {
		return text.length()<10?"":text.substring(text.length()-5);
	}

	public JSONArray downloadJsonArray(String url, String path) {
		downloadInThread(url,  path);
		if(!downloadSucceeded)
			return null;
		JSONArray jsonObject = null;
		try {
			String jsonSrc = FileUtil.read(path, "UTF-8");
			jsonObject = new JSONArray(jsonSrc);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return jsonObject;
	}
	
	/**
	 * Returns null when the download failed or the file does not parse.
	 */
	public JSONObject downloadJsonObject(String url, String path) {
		downloadInThread(url,  path);
		if(!downloadSucceeded)
			return null;
		JSONObject jsonObject = null;
		try {
			String jsonSrc = FileUtil.read(path, "UTF-8");
			jsonObject = new JSONObject(jsonSrc);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return jsonObject;
	}

	/**
	 * Marks only stops already being watched; others are not added.
	 */
	public void markPredictionSeen(String stopId){
		synchronized(watchLock)
		{
			if(watchedPredictions.get(stopId) != null)
				watchedPredictions.put(stopId, 1);
		}
		
	}
	/**
	 * Strips the 3-character prefix, or 4 for ids starting "ctaL", so "cta100" asks for route 100.
	 * Short timeouts keep a slow alert service from holding up the caller.
	 */
	public String fetchServiceAlerts(String requestStop) {
		String result = "";
		try{
			String stopId = requestStop.substring(3);
			if(requestStop.startsWith("ctaL"))
				stopId = requestStop.substring(4);
			String url = ApiEndpoints.schemePrefix(1)+"www.transitchicago.com/api/1.0/alerts.aspx?routeid="+stopId+"&outputType=JSON";

			if (verbose) System.out.println("[BUS] Downloading ...." + url);

			URL obj = new URL(url);
			HttpURLConnection con = (HttpURLConnection) obj.openConnection();
			con.setRequestMethod("GET");
			con.setConnectTimeout(1000);
			con.setReadTimeout(3000);
			con.setRequestProperty("accept", "application/json");
			con.setRequestProperty("User-Agent", userAgent);
			con.setRequestProperty("Accept-Encoding", "gzip");
			int responseCode = con.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) { // connection ok
				InputStream inputStream = con.getInputStream();
				String contentEncoding = con.getContentEncoding();
				GZIPInputStream gzinput = null;
				// If the gzip header cannot be read, the raw stream is read instead.
				if (contentEncoding != null && "gzip".equals(contentEncoding)) {
					try{
						gzinput = new GZIPInputStream(inputStream);
					}
					catch(Exception e){
						gzinput = null;
						
					}
				}
				 ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			     
			        // Buffer to hold chunks of data
			        byte[] chunk = new byte[8192];
			        int bytesRead;
			        
			        // Read all data from the input stream
			        if(gzinput != null)
			        while ((bytesRead = gzinput.read(chunk)) > 0) {
			            buffer.write(chunk, 0, bytesRead);
			        }
			        else
			        	while ((bytesRead = inputStream.read(chunk)) > 0) {
				            buffer.write(chunk, 0, bytesRead);
				        }
			        byte[] responsesBytes = buffer.toByteArray();
			        
			        // Convert byte array to UTF-8 String
			        String respText = new String(responsesBytes, "UTF-8");
			        buffer.close();
				
				if(gzinput != null)
					gzinput.close();
				inputStream.close();
				JSONObject jsonObject = new JSONObject(respText);
				String alertStr = "";
				try{
					JSONArray alertArr = jsonObject.getJSONObject("CTAAlerts").getJSONArray("Alert");
					for(int i=0; i<alertArr.length(); i++){
						JSONObject alertJson = alertArr.getJSONObject(i);
						
						String headline = alertJson.getString("Headline");
						String alertUrl = "";
						try{
							alertUrl = alertJson.getJSONObject("AlertURL").getString("#cdata-section");
							
						}catch(Exception e){}
						String shortDescription = "";
						try{shortDescription = alertJson.getString("ShortDescription");}catch(Exception e){}
						if (i > 0)
							alertStr += "<br>";
						// Each alert keeps its link and description in two HTML comments, the
						// exact shape formatAlerts rewrites.
						alertStr += "<font color=\"#000000\">\u25CF</font> <big>" + headline + "</big><!--"+alertUrl+"--><!--"+shortDescription+"-->";
					}
					// Header and footer are added only when at least one alert was read.
					if(!alertStr.isEmpty()){
						result = alertStr;
						result = "<font color=blue><big><big><b>Service Alerts</b></big></big></font><br>"+result;
						result += "<br>(Click Here for Details)";
					}
				}
				catch(Exception e){
					// keep the alerts read before the failure
					result = alertStr;
				}
			}
			con.disconnect();
		}catch(Exception e){
			e.printStackTrace();
		}
		return result;
	}

	public HashMap fetchRouteNames(String routeUrl, String outputPath) {
		HashMap routeNameMap = new HashMap();
		try{
			JSONObject responseJson = downloadJsonObject(routeUrl, outputPath);

			JSONArray responseArr = responseJson.getJSONObject("bustime-response").getJSONArray("routes");
			putRouteNames(responseArr, routeNameMap);
		}catch(Exception e){
				e.printStackTrace();
			}
		return routeNameMap;
	}

	/**
	 * Line breaks are removed first because "." in the pattern does not match them; each headline
	 * becomes a link to its URL with the description on the next line.
	 */
	public String formatAlerts(String code){
		return code.replace("\r\n", "").replace("\n", "").replaceAll("\u25CF</font> <big>(.*?)</big><!--(.*?)--><!--(.*?)-->", "\u25CF</font> <big><a href=\"$2\">$1</a></big><br>$3");
	}
	
	/**
	 * Maps each stop id to its seq from the first pattern that has it; points without stpid are
	 * skipped.
	 */
	public void loadStopSequences(String routeRunId, String outputPath){
		String apiUrl = ApiEndpoints.schemePrefix(1)+"www.ctabustracker.com/bustime/api/v3/getpatterns?rt="+routeRunId+"&key="+nextApiKey()+"&format=json";
		JSONObject respObj = downloadJsonObject(apiUrl, outputPath);
		try {
			JSONArray ptr = respObj.getJSONObject("bustime-response").getJSONArray("ptr");
			for(int i = 0; i<ptr.length(); i++){
				JSONObject jsobj = ptr.getJSONObject(i);
				JSONArray pt = jsobj.getJSONArray("pt");
				for(int j=0; j<pt.length(); j++){
					JSONObject ptJson = pt.getJSONObject(j);
					int seq = ptJson.getInt("seq");
					String stpid = null;
					try{stpid=ptJson.getString("stpid");}catch(Exception e){}
					if(stpid==null)
						continue;
					if(stopSequences.get(stpid) != null){
						System.err.println("duplicate Stop Seq:"+routeRunId+" "+stpid+" " + seq);
						continue;
					}
					stopSequences.put(stpid, seq);
					
				}
			}
			
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Blocks until the task ends; any failure yields "".
	 */
	public String fetchServiceAlertsAsync(String requestStop) {
		final ExecutorService executor = Executors.newFixedThreadPool(1);
		String result = "";
		final Future future = executor.submit(new StopFetchTask(this, requestStop));
		try {
		    result = (String) future.get();
		} catch (final Exception ee) {  
		}

		executor.shutdown();
		return result;
		
	}

	/**
	 * Times have minute resolution, so results are multiples of 60: 14:30 to 14:37 gives "420". A
	 * negative gap becomes 0, and a parse failure gives "".
	 */
	public String secondsBetween(String startTime, String arrivalTime) {
		String seconds = "";
		try{
			SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd HH:mm");
			Date dtIn = fmt.parse(startTime);
			Date dtOut = fmt.parse(arrivalTime);
			long diff = dtOut.getTime() - dtIn.getTime();
			int timeDelta = (int) diff / 1000;
			seconds = "" + (timeDelta<0?0:timeDelta);
			
		}catch(Exception e){		}
		return seconds;
	}

	public int directionDelta(String routeId, String des) {		
		return 0;
	}

	/**
	 * Returns the first route with that name, or null.
	 */
	public String routeIdByName(String routeName) {
		ArrayList arr = (ArrayList)ReadBusInfoDB.routeInfoMapByName.get(routeName);
		if(arr != null && arr.size()>0)
			return ((RouteInfo)arr.get(0)).routeId;
		return null;
	}

	/**
	 * Uses this instance's routePrefix, not the prefix of routeId, and returns the first predicted
	 * stop found on the route's stop list.
	 */
	public StopInfo findStopForVehicle(String routeId, String vehicle) {
		try{
			ArrayList stops = ReadStopInfo.getStopInfoByRouteId(routeId);		
			String apiUrl = ApiEndpoints.schemePrefix(1)+"www.ctabustracker.com/bustime/api/v3"+BusDataPreparer4.getApiVersion()+"/getpredictions?format=json&key="+nextApiKey()+"&vid="+vehicle;
			
			String responseText = downloadWithRetry(apiUrl, 5000, 10000, 3);
			if(responseText == null)
				return null;
			
			JSONObject jsonObject = new JSONObject(responseText);
			
			JSONArray allPredictions = jsonObject.getJSONObject("bustime-response").getJSONArray("prd");
			
			for(int k=0; k<allPredictions.length(); k++){
				JSONObject prediction = allPredictions.getJSONObject(k);
				String plateNum = prediction.getString("vid");
				if(plateNum.equals(vehicle)){
					String stopId = prediction.getString("stpid");
					String rtDir = prediction.getString("rtdir");
					String stopId2 = stopId+"@"+rtDir;
					stopId = routePrefix+stopId2;
					StopInfo stopInfo = findStopById(stops, stopId);
					if(stopInfo != null)
						return stopInfo;
				}
			}
						
		}catch(Exception e){}
		return null;
	}
	
	/**
	 * Both datasets pass through the same file; the first is parsed before the second download
	 * overwrites it.
	 */
	public NearbyQueryInfo fetchCameraInfo(String rootDir){
		NearbyQueryInfo queryInfo = null;
		
		try {
			File dir = new File(rootDir);
			if(!dir.exists()){
				dir.mkdirs();
			}
			String apiUrl = ApiEndpoints.schemePrefix(1)+"data.cityofchicago.org/resource/5qvk-gt8i.json";
			String path = rootDir+"/cameracta.json";
			JSONArray cameras = downloadJsonArray(apiUrl, path);
			
			
			apiUrl = ApiEndpoints.schemePrefix(1)+"data.cityofchicago.org/resource/x3ag-h7gt.json";
			
			JSONArray redLights = downloadJsonArray(apiUrl, path);
			queryInfo = buildSpeedCameras(cameras, redLights);
			
			dir = new File(rootDir);
			if(dir.exists())
				dir.delete();
		} catch (Exception e) {
		}
		
		return queryInfo;
	}
}
