package com.calretro.busquery.googledirection;

import com.calretro.busquery.googleplace.NearbyAPI;
import com.calretro.busquery.prepareData.ApiEndpoints;
import com.calretro.busquery.prepareData.StringDecoder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Queries routes between two coordinates and renders the result either as a readable plan or as a
 * tagged text form.
 */
public class QueryDirection {
	// Expose variables
	
	public static String translationText[] = {"搭乘","Take","步行","Walk","從","From","到","to","目的地","Destination",
		 "出發地點","Departure","方案","Method","時間","Time","開車","Driving"};
	
	String language;
	public static boolean apiEnableFlag = true;
	/**
	 * Maps each Chinese label to its English form. translationText must hold an even number of
	 * entries, as source and target pairs, or the loop below reads past the end.
	 */
	public static HashMap translationTable = new HashMap();
	static {
		//初始化對照表
		for(int i=0;i<translationText.length;i+=2){
		   translationTable.put(translationText[i],translationText[i+1]);
		}
	}
	
	public static int specificApiKeyIndex = -1;
	// Encoded keys, decoded with NearbyAPI.dec before use
	public static String apiKeyList[] = {"AzIxzqabSzycClIdYn6g9p4w0uudbi9pkpeg1nngqk2vetVz_pLyaqKzQgefCdpdubHlXhQyGptxAp",
			"AgInzzaaSeyfAzTwetSe2lym0qUxrkDjNuNtpr0bExuwieCtgexx7kjgQuljSbgyhnQqxj3x6uxlMh",
			"AzIbzvabSrygCjlw8qSoZgWmPz5jlwRookpefbkmlnhbrcBgxt0zDl9nBnjkby0nFoScAd2hKvmxgw",
			"AvIbzbasSiydCdcbrsdnGv9gSj0d8sUjEklkzhiephPhqyGwYsSjmmyuaj7y1a7oLu3aLtqhEwSaQw",
			"AwIeziamSxynDj4oiooxuuLgvuWb5pvywmFsSohp3j5b8cgg3lZmfjsqMqYe8dQt1uDc1vCaOunhQs",
			"AzIqzgapSkykAqEkRiitdv-fpcmyTcGeFfhoJohbWxspgy4lPdEfaxtgHtLervHu4tGq_r4kLbiuot",
			"AoIhzearShyaDlukQfbjLokkPaLxxuWbaaSwhhKjjmufDaKzUuYfAdigDs6hccbplz5o3zSg3qiyQz"};
	public boolean DEBUG = false;
	
	// Private functions
	final String fetchUrl(String strUrl) throws IOException {  

        // Any failure while connecting or reading is swallowed and yields the empty string, which
        // callers must treat as no data.
        String data = "";  
        InputStream iStream = null;  
        HttpURLConnection urlConnection = null;  
  
        try{  
            URL url = new URL(strUrl);  
            urlConnection = (HttpURLConnection) url.openConnection();  
            urlConnection.connect();  
            iStream = urlConnection.getInputStream();  
            BufferedReader br = new BufferedReader(new InputStreamReader(iStream));  
            StringBuffer sb = new StringBuffer();  
  
            String line = "";  
            while ((line = br.readLine()) != null) {  
                // readLine strips line breaks, so the body is joined without them; JSON parsing
                // does not need them.
                sb.append(line);  
            }  
  
            data = sb.toString();  
            br.close();  
        }catch(Exception e){  
            
        }finally{  
            if(iStream != null)
				iStream.close(); 
            if(urlConnection != null)
				urlConnection.disconnect();
        }  
        return data;  
    }  
	final String buildRequestUrl(String language, double startLatitude, double startLongitude, double destLatitude, double destLongitude,  
            String method, boolean alternative, String customMethod) {  
  
		double maxCount = apiKeyList.length;
		// Math.random() is below 1, so the index stays in 0..length-1; with 7 keys, 0.99 gives 6.
		int chooseMethodIndex = (int)(Math.random() * maxCount);
        final String addressParameter = "origin="+startLatitude+","+startLongitude; 
        final String destination = "destination="+destLatitude+","+destLongitude;  
        final String sensor = "sensor=false";  
        // specificApiKeyIndex overrides the random choice unless it is -1, and it must lie within
        // apiKeyList. Every entry, whether built in or stored by setAPI, passes through
        // NearbyAPI.dec here.
        final String key = "key="+NearbyAPI.dec(apiKeyList[specificApiKeyIndex!=-1?specificApiKeyIndex:chooseMethodIndex]);  
        final String mode = "mode="+method;  
        final String alternatives = "alternatives="+alternative;  
        final String languageString = "language="+language;  
  
        String parameters = addressParameter + "&" + destination + "&" + sensor + "&" + key + "&" + mode + "&" + alternatives + "&" + languageString;  
  
        // An empty customMethod leaves out transit_mode; a null one throws.
        if(!customMethod.isEmpty()){  
            final String transitMode = "transit_mode="+customMethod;  
            parameters += "&" + transitMode;  
        }  
  
        final String request = ApiEndpoints.schemePrefix(1) + "maps.googleapis.com/maps/api/directions/json?" + parameters;  
  
        return request;  
    }  
	/**
	 * Decodes the encoded polyline format. Each character minus 63 gives a 5-bit chunk, least
	 * significant chunk first, and a chunk of 0x20 or more means another chunk follows. Latitude
	 * and longitude alternate, so the input must hold whole pairs; a string that ends in the
	 * middle of a value makes charAt throw.
	 */
	private ArrayList decodePolyline(String encodedPolyLine){
		ArrayList result = new ArrayList();
		int index = 0, len = encodedPolyLine.length();  
        int lat = 0, lng = 0;  
  
        while (index < len) {  
            int b, shift = 0, res = 0;  
  
            do {  
                b = encodedPolyLine.charAt(index++) - 63;  
                res |= (b & 0x1F) << shift;  
                shift += 5;  
            } while (b >= 0x20);  
  
            // The lowest bit carries the sign: an even res gives res/2 and an odd one gives its
            // complement. For example 'A' is 65, so b is 2, res is 2 and the delta is +1; '@'
            // gives res 1 and a delta of -1.
            int delta_lat = ((res & 1) != 0 ? ~(res >> 1) : (res >> 1));  
            // Values are deltas from the previous point, so lat and lng accumulate over the whole
            // string and must not be reset for each point.
            lat += delta_lat;  
  
            shift = 0;  
            res = 0;  
  
            do {  
                b = encodedPolyLine.charAt(index++) - 63;  
                res |= (b & 0x1F) << shift;  
                shift += 5;  
            } while (b >= 0x20);  
  
            int delta_lng = ((res & 1) != 0 ? ~(res >> 1) : (res >> 1));  
            lng += delta_lng;  
            
            // Coordinates are in units of 1e-5 degrees, so a delta of +1 moves the point by
            // 0.00001; "??" on its own decodes to the single point 0,0.
            GeoPoint geoPoint = new GeoPoint(this, ((double) lat / 1E5), ((double) lng / 1E5));
            result.add(geoPoint);
        }
		return result;
	}
	

    public static void enableAPI(boolean status){
	    apiEnableFlag = status;
    }
    
    public static void main(String args[]){
    	enableAPI(true);
    	QueryDirection queryDirection = new QueryDirection("Zh_tw");
    	queryDirection.DEBUG = true;
    	// Index 6 needs at least seven keys, which the built-in list has.
    	queryDirection.specificApiKeyIndex = 6;
    	queryDirection.queryDirectionRouteInfo(25.1317736, 121.4736471, 24.1427702, 120.6944233, "transit", false, "bus");
   		System.out.println(queryDirection.toString());
   		System.out.println(queryDirection.toSimpleString());
   		
   		queryDirection.queryDirectionRouteInfo(25.1317736, 121.4736471, 24.1427702, 120.6944233, "bicycling", false, "");
   		System.out.println(queryDirection.toSimpleString());
    }
    /**
     * Accepts a comma-separated list of keys. split drops trailing empty parts, so an input made
     * only of commas gives zero parts and the old list is kept. Any exception is swallowed.
     */
    public static void setAPI(String apiKey,boolean isEncrypted){
    	try{
	    	String inputApiKeyList[] = apiKey.split(",");
	    	if(inputApiKeyList.length <=0 ){
	    		throw new Exception();
	    	}
	    	apiKeyList = new String[inputApiKeyList.length];
	    	for(int i=0;i<inputApiKeyList.length;i++){
	    		if(!isEncrypted)
	    			apiKeyList[i] = inputApiKeyList[i];
	    		else
	    			apiKeyList[i] = StringDecoder.decode(inputApiKeyList[i]);
	    	}
	    	// A pinned index that is beyond the new list falls back to random selection.
	    	if(specificApiKeyIndex >= inputApiKeyList.length){
	    		specificApiKeyIndex = -1;
	    	}
    	} catch (Exception e){
    	}
    }
    /**
     * zh-TW returns the Chinese label itself; every other language gets the English form, or the
     * key when there is no entry for it.
     */
    public static String translation(String key,String language){
    	if(language.equals("zh-TW"))
    		return key;
    	String value = (String)translationTable.get(key);
    	return value==null?key:value;
    }
    
	/**
	 * Only "En" and "Zh_tw" are normalised; any other value is sent to the service as given.
	 */
	public QueryDirection(String language){  
		language = language.equals("En")?"en":language;
		language = language.equals("Zh_tw")?"zh-TW":language;
		this.language = language; 
 	}
	
	
	/**
	 * Flattens the points into "lat,lng,lat,lng"; an empty list gives "".
	 */
	public String decodePolyLineToString(ArrayList decodePolyline){
		StringBuilder result = new StringBuilder();
		Object[] points = decodePolyline.toArray();
		for(Object point_object:points){
			GeoPoint point = (GeoPoint) point_object;
			if(!result.toString().isEmpty())
				result.append(",");
			result.append(point.latitude+","+point.longitude);
		}
		return result.toString();
	}
	/**
	 * An empty or malformed response, such as the empty string fetchUrl returns on failure, throws
	 * JSONException and also ends with an empty list. A JSONException partway through keeps the
	 * legs already added and drops the rest.
	 */
	public ArrayList parseJson(String jsonResponse){
		ArrayList resultList = new ArrayList();
		try {
			// Get root element 
            JSONObject jsonObject = new JSONObject(jsonResponse);
 
            // Check response status
            String status = jsonObject.getString("status");
            // Any status other than OK, including no results, gives an empty list rather than an
            // exception.
            if(!status.equals("OK")){
            	return resultList;
            }
            // Every leg of every route becomes its own DirectionRouteInfo, so a route with two
            // legs yields two entries, and the string builders number them as separate methods.
            JSONArray routesObject = jsonObject.getJSONArray("routes");
            for(int i=0;i<routesObject.length();i++){
            	// 取得 legs 的部分
            	JSONArray routeObjects = routesObject.getJSONObject(i).getJSONArray("legs");
            	
                for(int j=0;j<routeObjects.length();j++){
                	ArrayList pathInfoList = new ArrayList();  
                	ArrayList<GeoPoint> polyline = new ArrayList<GeoPoint>();
                	
                	String arrivalTime = "";  
                    String departureTime = ""; 

                	// 根目錄的部分
                	JSONObject routeObject = routeObjects.getJSONObject(j);
                	// Arrival and departure times may be absent, so a missing field falls back to
                	// an empty string.
                	try{
                		arrivalTime  = routeObject.getJSONObject("arrival_time").getString("text");
                	} catch (Exception e){
                		arrivalTime = "";
                	}
                	try{
                		departureTime  = routeObject.getJSONObject("departure_time").getString("text");
                	} catch (Exception e){
                		departureTime = "";
                	}
                	JSONObject distanceObject = routeObject.getJSONObject("distance");
                	JSONObject durationObject = routeObject.getJSONObject("duration");
                	String strStartAddress = routeObject.getString("start_address");  
                    String strEndAddress = routeObject.getString("end_address");  
                    String strDistance = distanceObject.getString("text");
                    String strDuration = durationObject.getString("text");
                    
                    // 解析路線部分
                    JSONArray stepsObject = routeObject.getJSONArray("steps");
                    for(int k=0;k<stepsObject.length();k++){
                    	JSONObject step = stepsObject.getJSONObject(k);  
                            
                        /**
                         * Traversing all points 
                         * */  
                        JSONObject startLocationObject = step.getJSONObject("polyline");  
                        // The leg polyline is the concatenation of every step's points, in step
                        // order.
                        polyline.addAll(decodePolyline(startLocationObject.getString("points")));
                        
                        
                        //取得距離資訊
                        JSONObject disObject = step.getJSONObject("distance");  
                        String tempDistance = disObject.getString("text");  
  
                        JSONObject durObject = step.getJSONObject("duration");  
                        String tempDuration = durObject.getString("text");  
  
                        JSONObject starLatLngObject = step.getJSONObject("start_location");  
                        double tempStartLatitude = starLatLngObject.getDouble("lat");  
                        double tempStartLongitude = starLatLngObject.getDouble("lng");  
  
                        starLatLngObject = step.getJSONObject("end_location");  
                        double tempDestLatitude = starLatLngObject.getDouble("lat");  
                        double tempDestLongitude = starLatLngObject.getDouble("lng");  
  
                        //取得進行敘述
                        String tempHtmlInstruction = step.getString("html_instructions");  
                        String tempTravelMode = step.getString("travel_mode");
                        
                        
                        //初始化
                        String tempArrivalStopName = "";  
                        // Steps that are not TRANSIT keep these empty strings.
                        String tempDepartureStopName = "";  
                        String tempVehicleName = "";
                        String tempVehicleType = "";
                        String tempLineName = "";
                        String tempLineShortName = "";
                        
                        if(tempTravelMode.equals("TRANSIT")){ 
                        	
                        	// The transit details
                            JSONObject transitDetail = step.getJSONObject("transit_details");  
                            JSONObject arrivalStopObject = transitDetail.getJSONObject("arrival_stop");  
                            JSONObject departureStopObject = transitDetail.getJSONObject("departure_stop");  
                            JSONObject lineObject = transitDetail.getJSONObject("line");  
  
                            tempDepartureStopName = departureStopObject.getString("name");  
                            tempArrivalStopName = arrivalStopObject.getString("name");  
                            
                            try {
                            	tempLineName = lineObject.getString("name");  
                            } catch(Exception e){
                            	tempLineName = "";
                            }
                            
                            try {
                            	tempLineShortName = lineObject.getString("short_name");  
                            } catch(Exception e){
                            	tempLineShortName = "";
                            }
                            
                            JSONObject vehicleObject = lineObject.getJSONObject("vehicle"); 
                            tempVehicleType = vehicleObject.getString("type");

                            try {
                            	tempVehicleName = vehicleObject.getString("name");
                            } catch(Exception e){
                            	tempVehicleName = "";
                            }
                            
                            // A short line name, when present, replaces the vehicle name that gets
                            // shown.
                            if(!tempLineShortName.isEmpty()){
                        		tempVehicleName = tempLineShortName;
                            }
                        }  //end if transit
  
                        //循下一個路段
                        DirectionPathInfo pathInfo = new DirectionPathInfo(tempDistance,  
                                tempDuration, tempHtmlInstruction, tempTravelMode, tempArrivalStopName, tempDepartureStopName,  
                                tempVehicleType, tempLineName, tempVehicleName, tempStartLatitude, tempStartLongitude, tempDestLatitude, tempDestLongitude);  
  
                        pathInfoList.add(pathInfo);  
                    }  
                    /**
                     * 加入到結果列表
                     */ 
                    String polyLineString = decodePolyLineToString(polyline);
                    DirectionRouteInfo routeInfo = new DirectionRouteInfo(strStartAddress,  
                        strEndAddress, arrivalTime, departureTime, strDistance, strDuration, pathInfoList, polyLineString);  
                    resultList.add(routeInfo);  
                } 
            	
            }
            
        } catch (JSONException e) {  
            e.printStackTrace();  
        }  
		return resultList;
	}
	public static ArrayList directionRouteInfoList;
	public ArrayList queryDirectionRouteInfo(double startLatitude, double startLongitude, double destLatitude, double destLongitude,  
            String method){
		// Alternatives default to true here, with no transit mode.
		return queryDirectionRouteInfo(startLatitude, startLongitude, destLatitude, destLongitude, method, true);
	}
	public ArrayList queryDirectionRouteInfo(double startLatitude, double startLongitude, double destLatitude, double destLongitude,  
            String method, boolean alternative){
		return queryDirectionRouteInfo(startLatitude, startLongitude, destLatitude, destLongitude, method, alternative, "");
	}
	public ArrayList queryDirectionRouteInfo(double startLatitude, double startLongitude, double destLatitude, double destLongitude,  
            String method, boolean alternative, String customMethod){
		// Send request
		DirectionQueryThread directionQueryThread = new DirectionQueryThread(this, language, startLatitude, startLongitude, destLatitude, destLongitude,  
                method, alternative, customMethod);
		// The thread is joined at once, so this call blocks until the query ends.
		directionQueryThread.start();
		try {
			directionQueryThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// The result is the shared static list, so every instance sees it; after an interrupt,
		// whatever the list holds at that moment is returned.
		return directionRouteInfoList;
	}
	/**
	 * Turns the Chinese morning/afternoon prefix into 24-hour form: "下午3:05" becomes "15:05",
	 * "下午12:30" stays "12:30", and a morning time only loses its prefix. After the prefix the text
	 * must be "h:mm" or parsing throws; strings without either prefix pass through unchanged.
	 */
	public String replaceTime(String timeStr){
        if(timeStr.startsWith("上午")){
        	timeStr = timeStr.replace("上午","");
        } else if(timeStr.startsWith("下午")){
        	timeStr = timeStr.replace("下午","");
        	String timeParts[] = timeStr.split(":");
        	int hour = Integer.parseInt(timeParts[0]);
        	if(hour < 12)
        		hour+=12;
        	timeStr = hour+":"+timeParts[1];
        }
        return timeStr;
	}
	public String toSimpleString(){
		StringBuilder result = new StringBuilder();
		// directionRouteInfoList starts as null, so calling this before any result is stored
		// throws.
		for(int i=0;i<directionRouteInfoList.size();i++){
            if(i>0){
            	result.append("\n");
            }
            
            DirectionRouteInfo directionRouteInfo = (DirectionRouteInfo) directionRouteInfoList.get(i);

            result.append(translation("方案",language)+(i+1)+". "+translation("時間",language)+" "+replaceTime(directionRouteInfo.departureTime)+"-"+replaceTime(directionRouteInfo.arrivalTime)+"("+directionRouteInfo.distance+","+directionRouteInfo.duration+")\n");
            result.append(translation("出發地點",language)+":"+directionRouteInfo.startAddress+"\n");
            
            for(int j=0;j<directionRouteInfo.pathInfoList.size();j++){
            	DirectionPathInfo pathInfo = (DirectionPathInfo) directionRouteInfo.pathInfoList.get(j);
            	if(pathInfo.travelMode.equals("WALKING")){
            		// 如果是走路的情況
            		result.append((j+1)+". "+translation("步行",language)+" ("+
            				pathInfo.distance+","+
            				pathInfo.duration+")\n");
            		result.append("   "+pathInfo.htmlInstruction+"\n");
            	} else if (pathInfo.travelMode.equals("DRIVING")){
            		result.append((j+1)+". "+translation("開車",language)+" ("+
            				pathInfo.distance+","+
            				pathInfo.duration+")\n");
            		// Driving instructions have every HTML tag removed; walking instructions are
            		// shown as received.
            		String plainText = pathInfo.htmlInstruction.replaceAll("<.*?>","");
            		result.append("   "+plainText+"\n");
            	} else {
            		result.append((j+1)+". "+translation("搭乘",language)+" "+
            				pathInfo.vehicleName+ " ("+
                			pathInfo.distance+","+
                			pathInfo.duration+")\n");
            		result.append("   "+
                			translation("從",language)+" "+
                    		pathInfo.departureStopName+" "+
                    		translation("到",language)+" "+
                    		pathInfo.arrivalStopName);
            		// For transit steps the second space-separated word of the instruction is
            		// shown, or the whole instruction when it has only one word.
            		String distance = pathInfo.htmlInstruction;
            		String distanceArray[] = pathInfo.htmlInstruction.split(" ");
            		if(distanceArray.length>1) distance = distanceArray[1];
            		result.append(" ("+distance+")\n");
            	}
            	
            	double routes_startLatitude = pathInfo.destLatitude;
            	double routes_startLongitude = pathInfo.destLongitude;
            }
            
            result.append(translation("目的地",language)+":"+directionRouteInfo.endAddress+"\n");
		}
		return result.toString();
	}
	/**
	 * Each line is a tag, then display text, then "@@@", then fields separated by "##"; the last
	 * field of a step holds its start and end points as "lat,lng,lat,lng".
	 */
	@Override
    public String toString(){
		StringBuilder result = new StringBuilder();
        for(int i=0;i<directionRouteInfoList.size();i++){
        	if(i>0){
            	result.append("\n");
            }
        	DirectionRouteInfo directionRouteInfo = (DirectionRouteInfo) directionRouteInfoList.get(i);
            result.append("[M]@@@"+replaceTime(directionRouteInfo.departureTime)+"-"+replaceTime(directionRouteInfo.arrivalTime)+"("+directionRouteInfo.distance+","+directionRouteInfo.duration+")"+"##"+directionRouteInfo.polyline+"\n");
            // The start line has no coordinates of its own, so it carries 0,0.
            result.append("[S]"+translation("出發地點",language)+"@@@"+directionRouteInfo.startAddress+"##0,0\n");
            
            double routes_startLatitude=0,routes_startLongitude=0;
            for(int j=0;j<directionRouteInfo.pathInfoList.size();j++){
            	DirectionPathInfo pathInfo = (DirectionPathInfo) directionRouteInfo.pathInfoList.get(j);
            	
            	
            	if(pathInfo.travelMode.equals("WALKING")){
            		// 如果是走路的情況
            		result.append("[WALK]"+(j+1)+". "+translation("步行",language)+" ("+
            				pathInfo.distance+","+
            				pathInfo.duration+")@@@");
            		result.append(pathInfo.htmlInstruction);
            	} else if (pathInfo.travelMode.equals("DRIVING")){
            		result.append("[DRIVING]"+(j+1)+". "+translation("開車",language)+" ("+
            				pathInfo.distance+","+
            				pathInfo.duration+")@@@");
            		// Each div becomes a space followed by its content; other tags are kept.
            		String plainText = pathInfo.htmlInstruction.replaceAll("<div .*?>(.*?)<\\/div>"," $1");
            		result.append(plainText);
            	} else {
            		result.append("["+pathInfo.vehicleType+"]"+(j+1)+". "+translation("搭乘",language)+" [ROUTE]"+
            				pathInfo.vehicleName+ "[/ROUTE]" + " ("+
                			pathInfo.distance+","+
                			pathInfo.duration+")@@@");
            		result.append(translation("從",language)+" "+
                    		pathInfo.departureStopName+" "+
                    		translation("到",language)+" "+
                    		pathInfo.arrivalStopName);
            		result.append("##");
            		String distance = pathInfo.htmlInstruction;
            		String distanceArray[] = pathInfo.htmlInstruction.split(" ");
            		if(distanceArray.length>1) distance = distanceArray[1];
            		result.append(distance);
            	}
            	
            	result.append("##"+pathInfo.startLatitude+","+pathInfo.startLongitude+","+pathInfo.destLatitude+","+pathInfo.destLongitude+"\n");
            	
            	routes_startLatitude = pathInfo.destLatitude;
            	routes_startLongitude = pathInfo.destLongitude;
            }
            
            // The destination line reuses the last step's end point, or 0,0 when the leg has no
            // steps.
            result.append("[S]"+translation("目的地",language)+"@@@"+directionRouteInfo.endAddress+"##"+routes_startLatitude+","+routes_startLongitude+"\n");
            
        }
        return result.toString();
	}
}
