package com.calretro.busquery.prepareData;

import com.calretro.busquery.util.ApiConfig;
import com.calretro.busquery.util.FileUtil;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

//MRT data preparation

public class MetroRouteDataBuilder {
	// Unicode byte order mark
	public static final String BYTE_ORDER_MARK = "\uFEFF";

	/** User-Agent header sent with downloads */
	private static final String USER_AGENT = "Mozilla/5.0";

	public String outputDir ="tmp";
	//verbose mode
	public boolean verbose = false;
	
	public boolean downloadSucceeded = false;

	/**
	 * Fills three fresh JSON objects that are then dropped, so only the files written under tmp
	 * and the console output remain.
	 */
	public static void runDefault(String[] args) {
		MetroRouteDataBuilder prepareMetro = new MetroRouteDataBuilder();
		prepareMetro.verbose = true;
		prepareMetro.buildMetroData("tmp", new JSONObject(), new JSONObject(), new JSONObject() );
	}


	/**
	 * Each entry is "code name@@#colour". The whole entry becomes the route key used through the
	 * build. Returns null when no entry matches.
	 */
	public String findRouteColor(String colorLineNo) {
		String[] routeColors= new String[]{
			"BL 板南線@@#398AFC","BR 文湖線@@#CC9900","G 松山新店線@@#009900",
			"O 中和新蘆線@@#FFCC66","R 淡水信義線@@#FD5B56","Y 環狀線@@#ffdb00"
		};
		for(int i=0; i<routeColors.length; i++ ){
			// This is a substring test, so the first entry containing the input wins.
			if(routeColors[i].contains(colorLineNo)){
				return routeColors[i];
			}
		}
		return null;
	}

    // Travel times (minutes) from the given station to the stations of the given line
    @SuppressWarnings("unchecked")
  	public HashMap fetchTravelTimes(String ticketType,  String label){
    	// Keys are "<end label> <end name>", the same shape as the Chinese station names built in
    	// parseLineStations, so lookups by stationNameZh match. Values are minutes as strings.
    	HashMap travelTimes = new HashMap();
    	// Any failure returns whatever was collected so far, possibly nothing. Callers then fall
    	// back to a zero travel time.
    	try{
    	    String sid;
    			// Labels are "desc-SID". A label without a hyphen throws here, and the method
    			// returns an empty map.
    			sid = label.split("-")[1];
    		String url = ApiEndpoints.schemePrefix(1)+"web.metro.taipei/apis/metrostationapi/ticketroutetimesinglestationinfo";
    		String parm = "{\"StartSID\":\"" +  sid +"\",\"Lang\":\"tw\"}";
    		String fileName = "tmp/"+ label +".info";
    			String content = BusDataClient.fetchHkData(url, "post", parm, null, 1);
    			FileUtil.writeFile(fileName, content);
    			JSONArray jas = new JSONArray(content);
    			for (int i=0; i<jas.length() ; i++) {
    				JSONObject jo = jas.getJSONObject(i);
                    jo.getString("StartStationName");
                    String endlabel = jo.getString("EndStationName");
    				String endLine = jo.getString("EndLine");
    				String[] keys = jo.getString("EndStationLabel").split(" ");
    				for(int ii=0;ii<keys.length;ii++){
    					String value = jo.get("TravelTime").toString();
    					// Only destinations on the requested line code are kept.
    					if(endLine.equals(ticketType)){
    						travelTimes.put(keys[ii]+" "+endlabel, value);
    					}
    				}

    			}
		
    	}catch(Exception e){
    	}
		return travelTimes;
		
		
	}
	
	// Parse line stations: route key -> (label-SID -> label name)
	@SuppressWarnings("unchecked")
	public HashMap parseLineStations(String responseStr, HashMap routeNames){
		// Maps colour route key to (desc-SID -> "desc name"). Lines with no colour entry are
		// skipped, and a parse error returns the lines read so far.
		HashMap routeStations= new HashMap();
		try{
			JSONArray jas = new JSONArray(responseStr);
			for (int i=0; i<jas.length() ; i++) {
				JSONObject jo = jas.getJSONObject(i);
				//"LineName":"Y 環狀線"
				String lineName = jo.getString("LineName");
				String metroKey = findRouteColor(lineName);
				if(metroKey==null){
					System.err.println("Cant find routeColor");
					continue;
				}
				JSONArray stations = jo.getJSONArray("LineStations");
				HashMap stationList = new HashMap();
				for(int ii=0;ii<stations.length();ii++){
					JSONObject jso = stations.getJSONObject(ii);
					String sid = jso.getString("SID");
					String desc = jso.getString("StationLabel");
					String label= jso.getString("StationName");
					// buildRouteJson splits this key on "-". Part 0 looks up the position table,
					// and part 1 is the SID for detail requests.
					stationList.put(desc + "-"+sid, desc+ " "+label);
				}
				
				routeStations.put(metroKey, stationList);
				
				if (verbose) {
					System.out.println(metroKey+"\n" + stationList);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}	
		return routeStations;
	}

	/**
	 * Results go into the three given objects under "result". If any step throws, none of them is
	 * set.
	 */
	public void buildMetroData(String oDir, JSONObject routeStops, JSONObject stations, JSONObject routes ) {
		String url = "";
		String output = ""; 
		
		try{
			url = ApiConfig.getV2BaseUrl()+"/Rail/Metro/Line/TRTC?$top=30000&$format=JSON";	
			output = oDir+"/linetmr.json";
			fetchFile(url, output, "GET");
			String jsonStr = FileUtil.read(output, "UTF-8");
			//Line names (TRTC)
			HashMap lineMapping = new HashMap();
			// NTMC names are added after TRTC, so a repeated key keeps the NTMC value.
			parseLineNames(jsonStr,lineMapping);
			//Line names (NTMC)
			url = ApiConfig.getV2BaseUrl()+"/Rail/Metro/Line/NTMC?$top=30000&$format=JSON";	
			output = oDir+"/linetmrY.json";
			fetchFile(url, output, "GET");
			String jsonStrY = FileUtil.read(output, "UTF-8");
			parseLineNames(jsonStrY,lineMapping);
			
			url = ApiConfig.getV2BaseUrl()+"/Rail/Metro/Station/TRTC?$top=30000&$format=JSON";	
			output = oDir+"/stopLocationtmr.json";
			fetchFile(url, output, "GET");
			String stationLookup = FileUtil.read(output, "UTF-8");
			HashMap latLogKeyMapping = new HashMap();
			//Build position mapping: StationID -> lat@lon@zh_tw@en
			parseStationPositions(latLogKeyMapping, stationLookup);
			
			
			url = ApiConfig.getV2BaseUrl()+"/Rail/Metro/Station/NTMC?$top=30000&$format=JSON";	
			output = oDir+"/stopLocationtmry.json";
			fetchFile(url, output, "GET");
			String stationLookupY = FileUtil.read(output, "UTF-8");
			parseStationPositions(latLogKeyMapping, stationLookupY);
			
			
			String filePath = oDir+"/StopTPEMRT.json";
			
			
			url = ApiEndpoints.schemePrefix(1)+"web.metro.taipei/apis/metrostationapi/menuline";
			String parm = "{\"LineID\":\"0\",\"Lang\":\"tw\"}";
			String content = BusDataClient.fetchHkData(url, "post", parm, null, 1);
			
			
			HashMap metroStations = parseLineStations(content, lineMapping);
			
			buildRouteJson(lineMapping, metroStations,  latLogKeyMapping, url, filePath, "GET", routeStops, stations, routes);

		}catch(Exception e){
			e.printStackTrace();
		}
		
	}

	//Station coordinates
    @SuppressWarnings("unchecked")
  	public void parseStationPositions(HashMap newMap, String jsonStr){
	// Nothing is caught here, so malformed JSON propagates to buildMetroData and stops the build.
	JSONArray jas = new JSONArray(jsonStr);
	for (int i=0; i<jas.length() ; i++) {
		JSONObject jo = jas.getJSONObject(i);
		String key = jo.getString("StationID");
		JSONObject locationObj = jo.getJSONObject("StationPosition");
		String lat=  locationObj.get("PositionLat").toString();
		String lon=  locationObj.get("PositionLon").toString();
		JSONObject tw = jo.getJSONObject("StationName");
		String zh_tw = tw.get("Zh_tw").toString();
		String en = tw.get("En").toString();		
		// Readers split on "@" and take fields 0, 1 and 3, so an "@" inside a name shifts them.
		String gpsStr = lat+"@"+lon+"@"+zh_tw+"@"+en;
		newMap.put(key,gpsStr);
	}
    	
    }
  
    //Build route stops, stations and routes JSON

    @SuppressWarnings("unchecked")
	public void buildRouteJson(HashMap routeNames, HashMap routeStations, HashMap stationPos, String inputUrl, String urlRc, String rcMethod, JSONObject routeStopsOut, JSONObject stationsOut, JSONObject routesOut ){
    	JSONArray routeStopsToReturn = new JSONArray();    	
    	JSONArray stationsToReturn = new JSONArray();
    	JSONArray routesToReturn =  new JSONArray();
    	try{
    		// Sort keys
            ArrayList<String> routeKeys = new ArrayList();
            routeKeys.addAll(routeStations.keySet());
            // Sorting by the code prefix fixes the order of routes in the output.
            Collections.sort(routeKeys, new LineColorComparator());

			for (String routeKey : routeKeys) {
				HashMap stations = (HashMap) routeStations.get(routeKey);
			
				//Sort based on label
	            ArrayList<String> stationKeys = new ArrayList();
	            stationKeys.addAll(stations.keySet());
	            Collections.sort(stationKeys, new StationKeyComparator());
	            // The line code, e.g. "BL" from "BL 板南線@@#398AFC", is matched against EndLine in
	            // the travel-time replies.
	            String stationNoAlpha =  routeKey.split(" ")[0];
				// e.g. "BL 板南線@@#398AFC" becomes "BL板南線", matching the lineId+Zh_tw key written by
				// parseLineNames.
				String routeId = routeKey.replace(" ", "").replaceAll("@@.*","");    			
				
				//English route name with the line colour appended
				String routeNameEn = routeNames.get(routeId) + "@@"+ routeKey.split("@@")[1];

				// Go-direction times are measured from the first sorted station. An empty station
				// list throws here and aborts every route.
				HashMap earliestTraveTimes = fetchTravelTimes(stationNoAlpha, stationKeys.get(0));
				

				if (verbose) {
					System.out.println(earliestTraveTimes);
				}
				// Return-direction times are measured from the last sorted station.
				HashMap lastTraveTimes = fetchTravelTimes(stationNoAlpha, stationKeys.get(stationKeys.size()-1));
				if (verbose) {
					System.out.println(lastTraveTimes);
				}
				String departureEn = "";
				String departure = "";
				String destinationEn = "";
				String destination = "";

				//For up line
				for(int j=0;j<stationKeys.size();j++){
					String stationKey =  stationKeys.get(j);
					String[] labels = stationKey.split("-");
					String gpsStr = (String)stationPos.get(labels[0]);
					String latitude;
					String longitude;
					if(gpsStr==null){
						// Station missing from the position table: fetch its coordinates
						System.out.println("Downloading stop latlog: "+ stationKey);
						String url=   ApiEndpoints.schemePrefix(1)+"web.metro.taipei/apis/metrostationapi/stationdetail";
						String parm = "{\"SID\":\"" + labels[1] +"\",\"Lang\":\"tw\"}";
						// Detail replies are cached under tmp, not oDir.
						String filePath = "tmp/"+stationKey+".detail";
						String content = BusDataClient.fetchHkData(url, "post", parm, null, 1);
						FileUtil.writeFile(filePath, content);
						JSONObject jo = new JSONObject(content);
						JSONObject ji = jo.getJSONObject("stationInfo");
						JSONObject coordinate = ji.getJSONObject("StationCoordinates");
						latitude = coordinate.getString("Latitude");
						longitude = coordinate.getString("Longitude");
						System.out.println("Got latlog: "+ latitude + " " +longitude); 
					}else{
						latitude = gpsStr.split("@")[0];
						longitude = gpsStr.split("@")[1];
					}
					String stationNameZh = (String)stations.get(stationKey);
					// Without a position entry, the English field reuses the Chinese name.
					String stationNameEn = gpsStr==null ? stationNameZh : stationNameZh.split(" ")[0] + " " + gpsStr.split("@")[3];
					if(j==0){
						departureEn = stationNameEn;
						departure = stationNameZh;
					}
					if(j==stationKeys.size()-1){
						destinationEn = stationNameEn;
						destination = stationNameZh;
					}

					JSONObject routeStop = new JSONObject();
					routeStop.put("routeId", routeId);
					routeStop.put("goBack", 0 );
					routeStop.put("stationNameZh", stationNameZh);
					String time = (String)earliestTraveTimes.get(stationNameZh);
					routeStop.put("stationEn", stationNameEn );
					routeStop.put("seqNo", j);
					routeStop.put("latitude", latitude );
					routeStop.put("longitude", longitude );
					routeStop.put("stationId", stationKey+"_0");
					// travel time in seconds
					if(time!=null){
						// Minutes are converted to seconds: "3" becomes "desc-SID@@180". A
						// non-integer value throws and aborts the whole build.
						routeStop.put("stopLocationId", stationKey+"@@"+Integer.parseInt(time)*60);

					}else{
						// Stations with no matching time get 0.
						routeStop.put("stopLocationId", stationKey+"@@"+"0");
					}
					routeStopsToReturn.put(routeStop);
					//Reverse direction
					routeStop = new JSONObject();
					routeStop.put("routeId", routeId);
					routeStop.put("goBack", 1 );
					routeStop.put("stationNameZh", stationNameZh);
					routeStop.put("stationEn", stationNameEn );
					// The return sequence continues after the go sequence in reverse order: with 5
					// stations, j=0 gets 9 and j=4 gets 5.
					routeStop.put("seqNo", stationKeys.size()*2-j-1);
					routeStop.put("latitude", latitude );
					routeStop.put("longitude", longitude );
					time = (String)lastTraveTimes.get(stationNameZh);
					routeStop.put("stationEn", stationNameEn );
					routeStop.put("stationId", stationKey+"_"+1);
					if(time!=null){
						routeStop.put("stopLocationId", stationKey+"@@"+Integer.parseInt(time)*60);

					}else{
						routeStop.put("stopLocationId", stationKey+"@@"+"0");
					}
					routeStopsToReturn.put(routeStop);
					JSONObject busStation = new JSONObject();
					busStation.put("id", stationKey);
					busStation.put("english", stationNameEn);
					busStation.put("name", stationNameZh );
					busStation.put("lon", longitude );
					busStation.put("lat", latitude );
					stationsToReturn.put(busStation);				
				}
				JSONObject routeObj = new JSONObject();
				routeObj.put("routeId", routeId);
				routeObj.put("name", routeKey);
			
				
				routeObj.put("departure", departure );
				routeObj.put("destination",destination);
				routeObj.put("english", routeNameEn);
				routeObj.put("departureen",departureEn);
				routeObj.put("destinationen", destinationEn );
				
				routesToReturn.put(routeObj);

			}
			
			// These are reached only after every route has been built.
			routeStopsOut.put("result", routeStopsToReturn);
			stationsOut.put("result", stationsToReturn);
			routesOut.put("result", routesToReturn);
		
		}catch(Exception e){
			e.printStackTrace();
		}
    }
    



    /**
     * Download a file using a URL 
     * @param url the url of the file
     * @param output the output of the destination
     * @param method the http request method
     * @return true if download okay
     */
    public boolean downloadFile(String url, String output, String method) {
        boolean ok = false;
    	try {
    		if(verbose){
    			System.out.println("[BUS] Downloading ...."+url);
    		}
    		URL obj = new URL(url);
    		HttpURLConnection con = (HttpURLConnection) obj.openConnection();

    		con.setRequestMethod(method);

    		//add request header
    		con.setRequestProperty("User-Agent", USER_AGENT);

    		int responseCode = con.getResponseCode();

    		// Only HTTP 200 writes a file. Any other code leaves the target untouched and returns
    		// false.
    		if(responseCode == HttpURLConnection.HTTP_OK){
    			InputStream inputStream = con.getInputStream();
    			
    			// opens an output stream to save into file
    			FileOutputStream outputStream = new FileOutputStream(output);
    			
    			int bytesRead = -1;
    			byte[] buffer = new byte[8192];
    			// read returns -1 at end of stream, which ends the loop.
    			while ((bytesRead = inputStream.read(buffer)) > 0) {
    				outputStream.write(buffer, 0, bytesRead);
    			}
    			
    			outputStream.close();
    			inputStream.close();
    			ok = true;
    			if(verbose)
    			System.out.println("File downloaded to "+output);
    		} else {
    			if(verbose)
    			System.out.println("No file to download. Server replied HTTP code: " + responseCode);
    		}
    		con.disconnect();
    	} catch (MalformedURLException e) {
    		e.printStackTrace();
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
    	return ok;
    }

    
  @SuppressWarnings("unchecked")
	public void parseLineNames(String str,HashMap map){
	JSONArray jas = new JSONArray(str);
	for (int i=0; i<jas.length() ; i++) {
		JSONObject jo = jas.getJSONObject(i);
		String lineId = jo.get("LineID").toString();
		JSONObject name = jo.getJSONObject("LineName");
		String colorTw = name.getString("Zh_tw");
		String lineEn = name.getString("En");
		// The key is lineId+Zh_tw, the form of routeId built in buildRouteJson. The value is
		// lineId, a space and the English name.
		map.put(lineId+colorTw, lineId+" "+lineEn );
	}
    	
    }
    
    public boolean fetchFile(String url, String filePath, String method){
    	// API URLs go through BusDataPreparer3, and its result is returned.
    	if (url.startsWith(ApiConfig.getV2BaseUrl())) {
			BusDataPreparer3 client = new BusDataPreparer3();
			client.debugEnabled = verbose;
			return client.runAndWait(url, filePath);
    	} else {
	    	DownloadThread4 stationsThread = new DownloadThread4(this, url, filePath, method);
	        stationsThread.start();
	        try {
				// Joining makes the download synchronous. This branch returns false regardless,
				// and the outcome is left in downloadSucceeded.
				stationsThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
	
	        return false;
    	}
    }

}
