package com.calretro.busquery.googleplace;

import com.calretro.busquery.prepareData.BusLocationService;
import com.calretro.busquery.prepareData.BusDataClient;
import com.calretro.busquery.prepareData.ApiEndpoints;
import com.calretro.busquery.prepareData.DistanceComparator;
import com.calretro.busquery.prepareData.DistanceEntry;
import com.calretro.busquery.prepareData.StringDecoder;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquery.util.GPSDistance;
import com.calretro.busquery.util.LocationInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NearbyAPI{
	
	public boolean DEBUG = false;
	
	public static final String NEARBYATTRACTION = "NEARBYATTRACTION";
	public static final String NEARBYSCENICSPOT = "NEARBYSCENICSPOT";
	public static final String NEARBYHOTEL = "NEARBYHOTEL";
	public static final String NEARBYRESTAURANT = "NEARBYRESTAURANT";
	public static final String TWSUPERMARKET = "TWSUPERMART";
	public static final String TAIWANOIL = "TAIWANOIL";
	public static final String TAXISTAND = "TAXISTAND";
	public static final String SPEEDCAMERA = "speedcamera";
	public static final String PARKINGLOT = "parkinglot";
	public static final String BIKE = "bike";
	public static final String TOILET = "toilet";
	public static final String LUGGAGE = "luggage";
	public static final String BUSPOSITION = "BusPosition";
	
	
	public static final String MASK = "MASK";
	
	public static final String TRAFFICCAMERA = "trafficcamera";
	public static final String SPECIALTOKENPREFIX = "SPTOKEN:";
	public static final String KEYWORDPREFIX = "KEYWORD:";
	public static final String HIGHWAYCAMERA = "highwaycamera";
	
	////////////////////////////////////////////
	//keys are stored with a filler character after every real one, see dec()
	private static String[] apiKeys = {
		"API_KEY_PLACEHOLDER_1"
		,"API_KEY_PLACEHOLDER_2"
		,"API_KEY_PLACEHOLDER_3"
	};
	/**
	 * -1 means no key is pinned and each request picks a key at random.
	 */
	public static int specificApiKeyIndex = -1;
	
	public String mLanguage; 
	public NearbyQueryInfo nearbyQueryInfo;
	
	public static ArrayList speedCameraCache = null;
	public static ArrayList toiletCache = null;
	public static ArrayList parkingLotCache = null;
	public static ArrayList bikeCache = null;
	public static ArrayList luggageCache = null;
	public static ArrayList busPositionCache = null;
	public static ArrayList taxiStandCache = null;
	public static ArrayList maskCache = null;
	
	public static Date bikeCacheTime = null;
	public static String bikeCacheCity = null;
	public static Date luggageCacheTime = null;
	public static Date busPositionCacheTime = null;
	public static Date maskCacheTime = null;
	
	public static boolean apiEnableFlag = true;
	public static boolean bGetRealtimeMOTCBike = true;
	
	public static HashMap cityCenter = new HashMap();
	
	/**
	 * "En" becomes "en" and "Zh_tw" becomes "zh-TW"; other codes pass through unchanged. A null
	 * language throws NullPointerException.
	 */
	public NearbyAPI(String language){
		if(language.equals("En"))
			language = "en";
		mLanguage = language.equals("Zh_tw") ? "zh-TW" : language;
	}
	
	public NearbyAPI(String language, String cityCode){
		this.cityCode = cityCode;
		if(language.equals("En"))
			language = "en";
		mLanguage = language.equals("Zh_tw") ? "zh-TW" : language;
	}
	
	public static void setGetRealtimeMOTCBike(
			boolean getRealtimeMOTCBike) {
		bGetRealtimeMOTCBike = getRealtimeMOTCBike;
	}
	public static void enableAPI(boolean enable){
		apiEnableFlag = enable;
	}
	
	/**
	 * Each entry is "code lat lng", separated by single spaces. Malformed entries are skipped. The
	 * map is replaced before parsing, so a null list leaves it empty.
	 */
	public static void setCityCenter(String []list){
		try{
			cityCenter = new HashMap();
			for(int i = 0; i < list.length; i++){
				try{
					String items[] = list[i].split(" ");
					cityCenter.put(items[0], new LocationInfo(Double.parseDouble(items[1]), Double.parseDouble(items[2])));
				}
				catch(Exception ex){
					
				}
			}
		}catch (Exception e) {	
		}
	}

	static Object lock = new Object();
	
	
	/**
	 * Linear scan over the cache. Returns null when the cache was never loaded or is empty.
	 */
	private NearbyInfo findClosestSpeedCamera(double mylat, double mylng){
		if(speedCameraCache != null){
			double mindis = 9999999999.0;
			NearbyInfo closestInfo = null;
			Iterator<NearbyInfo> iters = speedCameraCache.iterator();
			while(iters.hasNext()){
				NearbyInfo info = iters.next();
				double distance = GPSDistance.GetDistance(mylat, mylng, info.lat, info.log);
				if(distance < mindis){
					mindis = distance;
					closestInfo = info;
				}
			}
			return closestInfo;
		}else{
			return null;
		}
	}
	
	private NearbyInfo findClosestToilet(double mylat, double mylng){
		if(toiletCache != null){
			double mindis = 9999999999.0;
			NearbyInfo closestInfo = null;
			Iterator<NearbyInfo> iters = toiletCache.iterator();
			while(iters.hasNext()){
				NearbyInfo info = iters.next();
				double distance = GPSDistance.GetDistance(mylat, mylng, info.lat, info.log);
				if(distance < mindis){
					mindis = distance;
					closestInfo = info;
				}
			}
			return closestInfo;
		}else{
			return null;
		}
	}
	
	public String cityCode = null;

	public static int busLocationUpdateInterval = 10;
	
	
	////////////////////////////////////////////////
	public JSONObject placeDetail;
	/**
	 * Runs the request on a separate thread and waits for it. If the wait is interrupted,
	 * placeDetail is returned as it stands at that moment.
	 */
	private JSONObject fetchPlaceDetail(String placeId){
		PlaceDetailThread queryThread = new PlaceDetailThread(this, mLanguage, placeId);
		queryThread.start();
		try {
			queryThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return placeDetail;
	}
	public JSONObject queryPlaceDetail(String placeId){
		return fetchPlaceDetail(placeId);
	}
	public static String[] getKeyList(){
		return apiKeys;
	}
	//////////////////////////////////////////////////
	
	private NearbyQueryInfo queryNearbyPlaces(double mylat, double mylng, String type, double near, String nextToken, int searchType, String args){
		// Same start-then-join pattern as fetchPlaceDetail; the result is read from
		// nearbyQueryInfo.
		NearbyQueryThread queryThread = new NearbyQueryThread(this, mLanguage, mylat, mylng, type, near, nextToken, searchType, args);
		queryThread.start();
		try {
			queryThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return nearbyQueryInfo;
	}
	
	/**
	 * Looks up places by keyword, then fetches details one by one. A place is kept only if it lies
	 * within near of the given position. Returns null, not an empty result, when nothing matches.
	 */
	private NearbyQueryInfo queryPlacesByKeyword(String type, int searchType, String keyword, double mylat, double mylng, double near, String nextToken){
		PlaceAPI p = new PlaceAPI(mLanguage);		
		ArrayList<PlaceInfo> plist = p.queryPlaceInfo(keyword);
		if(plist == null || plist.size() == 0){
			
			return null;
		}
		ArrayList<NearbyInfo> nearbyInfoList = new ArrayList<NearbyInfo>();
		int matchCount = 0;
		Iterator<PlaceInfo> iter = plist.iterator();
		while(iter.hasNext()){
			PlaceInfo pinfo = iter.next();
			// fetchPlaceDetail returns whatever sits in placeDetail after its thread joins, so
			// each lookup uses its own instance to keep results apart.
			NearbyAPI placeApi = new NearbyAPI(mLanguage);
			JSONObject pdetail = placeApi.queryPlaceDetail(pinfo.placeId);
			NearbyDetailInfo detail = placeApi.parseNearbyDetailInfo(type, pdetail, nextToken);
			if(detail == null){
				continue;
			}
			String photoref = "";
			if(detail.photoReference.size() > 0)
				photoref = (String) detail.photoReference.get(0);
			double dis = GPSDistance.GetDistance(mylat, mylng, detail.lat, detail.log);
			if(dis <= near){
				nearbyInfoList.add( new NearbyInfo(detail.lat, detail.log, detail.name, photoref, pinfo.placeId, detail.rating, detail.address) );
				matchCount++;
				// searchType acts as a result cap here. matchCount is at least 1 when compared, so
				// 0 or a negative value means no cap.
				if(matchCount == searchType){
					break;
				}
			}			
		}
		if(nearbyInfoList.size() == 0){
			return null;
		}else
			return new NearbyQueryInfo(null, nearbyInfoList);
	}
	
	public NearbyQueryInfo queryNearbyInfo(double lat, double lng, String type, double near, String token, int searchType){
		return queryNearbyPlaces(lat, lng, type, near, token, searchType, null);
	}
	public NearbyQueryInfo queryNearbyInfoByKeyword(String type, int searchType, String keyword, double mylat, double mylng, double near, String token){
		return queryPlacesByKeyword(type, searchType, keyword, mylat, mylng, near, token);
	}
	public NearbyQueryInfo queryNearbyInfo(double lat, double lng, String type, double near, String token, int searchType, String args){
		return queryNearbyPlaces(lat, lng, type, near, token, searchType, args);
	}
	
	public NearbyInfo findNearestSpeedCamera(double mylat, double mylng){
		return findClosestSpeedCamera(mylat, mylng);
	}
	
	public NearbyDetailInfo parseNearbyDetailInfo(String type, JSONObject sourceInfo, String token){
		return buildDetailInfo(type, sourceInfo, token);
	}
	
	/**
	 * Only a status of "OK" produces a result; any other status returns null. A missing place_id,
	 * name or geometry, or a photo without photo_reference, throws JSONException and also returns
	 * null. Optional fields fall back to "" or 0.
	 */
	private NearbyDetailInfo buildDetailInfo(String type, JSONObject sourceInfo, String token){
		NearbyDetailInfo ndetail = null;
		try {
			String status = sourceInfo.getString("status");
			if(status.equals("OK")){
				JSONObject result = sourceInfo.getJSONObject("result");
				String id = result.getString("place_id");
				String name = result.getString("name");
				String address = "";
				try{
					address = result.getString("formatted_address");
				}catch(Exception e){
					
				}
				String phoneNumber = ""; 
				try{
					phoneNumber = result.getString("formatted_phone_number");
				}catch(Exception e){
					
				}
				double rating = 0;
				try{
					rating = result.getDouble("rating");
				}catch(Exception e){
					
				}
				JSONArray photoListSource = null;
				try{
					photoListSource = result.getJSONArray("photos");
					
				}catch (Exception e) {
					
				}
				ArrayList<String> photoList = new ArrayList<String>();
				if(photoListSource != null){
					for(int i = 0; i < photoListSource.length(); i++){
						photoList.add(photoListSource.getJSONObject(i).getString("photo_reference"));
					}
				}
				
				JSONArray openHourSource = null;
				try{
					openHourSource = result.getJSONObject("opening_hours").getJSONArray("weekday_text");
				}catch (Exception e) {
					
				}
				ArrayList<String> openHourList = new ArrayList<String>();
				if(openHourSource != null){
					for(int i = 0; i < openHourSource.length(); i++){
						openHourList.add(openHourSource.getString(i));
					}
				}
				
				JSONArray reviewListSource = null;
				try{
					reviewListSource = result.getJSONArray("reviews");
				}catch (Exception e) {
					
				}
				ArrayList<String> reviewList = new ArrayList<String>();
				// Reviews are kept only when the review filter for this type and place is
				// non-empty. With no filter, reviewList stays empty even if the place has reviews.
				String reviewInfo = BusDataClient.getPlaceReview(type, id, token);
				int reviewCount = 0;
				if(reviewInfo != null && !reviewInfo.isEmpty()){
					JSONObject reviewData = new JSONObject(reviewInfo);
					int minReviewRate = reviewData.getInt("minRating");
					
					if(reviewListSource != null){
						for(int i = 0; i < reviewListSource.length(); i++){
							Integer reviewRatingNum = null;
							try{
								reviewRatingNum = reviewListSource.getJSONObject(i).getInt("rating");
							}catch(Exception ex){
							
							}
							String reviewRatingStr = "";
							if(reviewRatingNum != null){
								StringBuilder builder = new StringBuilder();
								// One star entity per rating point, so rating 4 gives four stars.
								// A rating of 0 leaves reviewRatingStr empty, with no font
								// wrapper.
								for(int k =  0; k < reviewRatingNum; k++)
									builder.append("&#9733;");
								if(!builder.toString().isEmpty()){
									reviewRatingStr = "<font color=\"#eeee00\">" + builder.toString() + "</font>";
								}
							}
							// A minRating of -1 keeps every review. Otherwise a review needs a
							// rating of at least minRating, so a review with no rating is dropped.
							if(minReviewRate == -1 || (reviewRatingNum != null && reviewRatingNum >= minReviewRate)){
								String authorUrl = "";
								String authorUrl_suffix = "";
								try{
									authorUrl = reviewListSource.getJSONObject(i).getString("author_url");
								}catch(Exception ex){
									
								}
								if(!authorUrl.isEmpty()){
									authorUrl = "<a href=\"" + authorUrl + "\">";
									authorUrl_suffix = "</a>";
								}
								String authorName = "";
								try{
									authorName = authorUrl + reviewListSource.getJSONObject(i).getString("author_name") + authorUrl_suffix;
								}catch(Exception ex){
									
								}
								// Numbering counts kept reviews only. With reviews 1 and 3 kept,
								// they are numbered "1." and "2.".
								reviewList.add((reviewCount + 1) + ". " + authorName + reviewRatingStr + "<br>" + reviewListSource.getJSONObject(i).getString("text") );
								reviewCount++;
							}
						}
					}
				}
				
				double lat = result.getJSONObject("geometry").getJSONObject("location").getDouble("lat");
				double lng = result.getJSONObject("geometry").getJSONObject("location").getDouble("lng");
				
				String website = "";
				try{
					website = result.getString("website");
				}catch(Exception e){
					
				}
				
				String url = "";
				try{
					url = result.getString("url");
				}catch(Exception e){
					
				}
								
				// The "SHOWLINK" marker is added only when the place has a url and no review was
				// kept, so the list never holds both numbered reviews and the marker.
				if(!url.isEmpty()){
					if(reviewCount == 0)
						reviewList.add("SHOWLINK");
				}
				
				ndetail= new NearbyDetailInfo(lat, lng, id, name, rating, address, phoneNumber, 
						photoList, reviewList, openHourList, website, url);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}	
		
		return ndetail;
	}
	
	/**
	 * Returns up to listSize city codes ordered by distance from the user, with "int" always last.
	 * For example, listSize 2 gives [nearest, second nearest, "int"]. An empty cityCenter gives
	 * ["int"].
	 */
	public ArrayList getNearestCity(double userLat, double userLng, int listSize){
		ArrayList<String> nearestCityList = new ArrayList<String>();
		try{
			ArrayList<DistanceEntry> distanceArray = new ArrayList<DistanceEntry>();
			Set<String> keySet = cityCenter.keySet();
			Iterator<String> iterKeys = keySet.iterator();
			while(iterKeys.hasNext()){
				String key = iterKeys.next();
				LocationInfo linfo = (LocationInfo)cityCenter.get(key);
				double dis = GPSDistance.GetDistance(userLat, userLng, linfo.latitude, linfo.longitude);
				distanceArray.add(new DistanceEntry(key, dis));
			}
			Collections.sort(distanceArray, new DistanceComparator());
			Iterator iter = distanceArray.iterator();
			int cnt = 0;
			while(iter.hasNext()){
				DistanceEntry item = (DistanceEntry) iter.next();
				// "int" is left out of the ranking so that it is added exactly once, at the end.
				if(item.name.equals("int"))
					continue;
				nearestCityList.add(item.name);
				cnt++;
				if(cnt >= listSize)
					break;
			}
			nearestCityList.add("int");
		}catch(Exception e){
			
		}
		return nearestCityList;
	}
	
	//keeps every other character of the stored key
	public static String dec(String strSrc){
		StringBuilder builder = new StringBuilder();
		for(int i = 0; i < strSrc.length(); i += 2)
		{
			builder.append(strSrc.charAt(i));
		}
		return  builder.toString();
	}
	
	/**
	 * A level above 180 selects element 0, and anything else, including unparsable or empty text,
	 * selects element 1. For example, "200" gives element 0 and "180" gives element 1. The array
	 * needs at least two entries.
	 */
	private static int selectIndexByThreshold(String intStr, int[] drawableIdList){
		int level = 0;
		if(!intStr.isEmpty()){
			try{
				level = Integer.parseInt(intStr);
			}catch(Exception e){
				
			}
		}
		int maxLevel = 180;
		int index = 1;
		if(level > maxLevel){
			index = 0;
		}
		return drawableIdList[index];
	}
	
	
	public static int getDrawable(String intStr, int[] drawableIdList){
		return selectIndexByThreshold(intStr, drawableIdList);
	}
	
	/**
	 * Every entry is passed through dec() when a URL is built, so keys given here must carry the
	 * same filler characters as the built-in ones.
	 */
	public static void setAPI(String apiKeyListStr, boolean bBase64){
		try{
			String []apiKeyList = apiKeyListStr.split(",");
			if(apiKeyList.length > 0){
				apiKeys = new String[apiKeyList.length];
				for(int i = 0; i < apiKeyList.length; i++){
					if(bBase64 == false){
						apiKeys[i] = apiKeyList[i];
					}else{
						apiKeys[i] = StringDecoder.decode(apiKeyList[i]);
					}
				}
				// Keeps a pinned index valid for the new, possibly shorter, key list by falling
				// back to random choice.
				if(specificApiKeyIndex >= apiKeyList.length)
					specificApiKeyIndex = -1;
			}
		}catch(Exception e){
			
		}
	}
	
	/**
	 * Sorts the caller's list in place by distance, then returns at most 100 entries. A non-empty
	 * city set keeps only ids with at least three ':' parts whose second part is in the set. For
	 * example, "x:tpe11156:7" matches "tpe11156". An empty set disables that filter.
	 */
	private static ArrayList filterAndSortByDistance(ArrayList nearbyList, HashSet parsedCityCodeSet, double sortCenterx, double sortCentery){
		int listSize = 100;
		ArrayList<NearbyInfo> resultList = new ArrayList<NearbyInfo>();
		//sort by distance from center
		Collections.sort(nearbyList, new NearbyDistanceComparator(sortCenterx,
                                               sortCentery));
		
		int count = 0;
		for(int i = 0; i < nearbyList.size(); i++){
			NearbyInfo nInfo = (NearbyInfo) nearbyList.get(i);
			if(parsedCityCodeSet.size() > 0){
				String []idList = nInfo.placeId.split(":");
				if(idList.length < 3 || !parsedCityCodeSet.contains(idList[1]) )
					continue;
			}
			resultList.add(nInfo);
			count++;
			if(count >= listSize){
				break;
			}
		}
		return resultList;
	}
	
	public static ArrayList filterNearbyInfoByNear(ArrayList bigNearbyList, HashSet cityCodeSet, double sortCenterx, double sortCentery){
		return filterAndSortByDistance(bigNearbyList, cityCodeSet, sortCenterx, sortCentery);
	}
	
	/**
	 * The id is matched exactly against cached placeIds. An id without ':' or a cache not yet
	 * loaded gives null.
	 */
	private NearbyDetailInfo findSpeedCameraDetail(String id){
		NearbyDetailInfo detail = null;
		try{
			String []data = id.split(":");
			if(speedCameraCache != null && data.length > 1){
				int find = -1;
				for(int i = 0; i < speedCameraCache.size(); i++){
					NearbyInfo info = (NearbyInfo)speedCameraCache.get(i);
					if(info.placeId.equals(id)){
						find = i;
						break;
					}
				}
				if(find >= 0){
					NearbyInfo info = (NearbyInfo)speedCameraCache.get(find);
					ArrayList<String> photoList = new ArrayList<String>();
					if(!info.photoReference.isEmpty())
						photoList.add(info.photoReference);
					ArrayList<String> reviewList = new ArrayList<String>();
					ArrayList<String> openHourList = new ArrayList<String>();
					detail = new NearbyDetailInfo(
							info.lat, 
							info.log, 
							info.placeId, 
							info.name, 
							info.rating, 
							info.address, 
							"", 
							photoList, 
							reviewList, 
							openHourList, 
							"", 
							"");
				}
			}
		}catch(Exception e){
			
		}
		return detail;
	}
	
	private NearbyDetailInfo findToiletDetail(String id){
		NearbyDetailInfo detail = null;
		try{
			String []data = id.split(":");
			if(toiletCache != null && data.length > 1){
				int find = -1;
				for(int i = 0; i < toiletCache.size(); i++){
					NearbyInfo info = (NearbyInfo)toiletCache.get(i);
					if(info.placeId.equals(id)){
						find = i;
						break;
					}
				}
				if(find >= 0){
					NearbyInfo info = (NearbyInfo)toiletCache.get(find);
					ArrayList<String> photoList = new ArrayList<String>();
					if(!info.photoReference.isEmpty())
						photoList.add(info.photoReference);
					ArrayList<String> reviewList = new ArrayList<String>();
					ArrayList<String> openHourList = new ArrayList<String>();
					detail = new NearbyDetailInfo(
							info.lat, 
							info.log, 
							info.placeId, 
							info.name, 
							info.rating, 
							info.address, 
							"", 
							photoList, 
							reviewList, 
							openHourList, 
							"", 
							"");
				}
			}
		}catch(Exception e){
			
		}
		return detail;
	}
	
	private NearbyDetailInfo findParkingLotDetail(String id){
		NearbyDetailInfo detail = null;
		try{
			String []data = id.split(":");
			if(parkingLotCache != null && data.length > 1){
				int find = -1;
				for(int i = 0; i < parkingLotCache.size(); i++){
					NearbyInfo info = (NearbyInfo)parkingLotCache.get(i);
					if(info.placeId.equals(id)){
						find = i;
						break;
					}
				}
				if(find >= 0){
					NearbyInfo info = (NearbyInfo)parkingLotCache.get(find);
					
					ArrayList<String> photoList = new ArrayList<String>();
					if(!info.photoReference.isEmpty())
						photoList.add(info.photoReference);
					ArrayList<String> reviewList = new ArrayList<String>();
					ArrayList<String> openHourList = new ArrayList<String>();
					// A parking lot address packs five "@@@" fields. Field 0 is the address,
					// optionally followed by "\n" and a second line that goes to the review list.
					// Fields 1 and 2 go to the review list, field 3 to open hours, and field 4 is
					// the phone number. Any other field count keeps the raw address and an empty
					// phone.
					String []addressCluster = info.address.split("@@@");
					String address = info.address;
					String phone = "";
					if(addressCluster.length == 5){
						String []addressItems = addressCluster[0].split("\n");
						if(addressItems.length == 2){
							address = addressItems[0];
							reviewList.add("地址: " + addressItems[1]);
						}else{
							address = addressCluster[0];
						}
						reviewList.add(addressCluster[1]);
						reviewList.add(addressCluster[2]);
						openHourList.add(addressCluster[3]);
						// Pads the open-hour list to three entries.
						openHourList.add("");
						openHourList.add("");
						phone = addressCluster[4];
					}					
					detail = new NearbyDetailInfo(
							info.lat, 
							info.log, 
							info.placeId, 
							info.name, 
							info.rating, 
							address, 
							phone, 
							photoList, 
							reviewList, 
							openHourList, 
							"", 
							"");
				}
			}
		}catch(Exception e){
			
		}
		return detail;
	}
	
	/**
	 * Unlike the other lookups, the id needs no ':'; only an exact placeId match is required.
	 */
	private NearbyDetailInfo findBusPositionDetail(String id){
		NearbyDetailInfo detail = null;
		try{
			if(busPositionCache != null){
				int find = -1;
				for(int i = 0; i < busPositionCache.size(); i++){
					NearbyInfo info = (NearbyInfo)busPositionCache.get(i);
					
					if(info.placeId.equals(id)){
						find = i;
						break;
					}
				}
				if(find >= 0){
					NearbyInfo info = (NearbyInfo)busPositionCache.get(find);
					ArrayList<String> photoList = new ArrayList<String>();
					ArrayList<String> reviewList = new ArrayList<String>();
					ArrayList<String> openHourList = new ArrayList<String>();
					detail = new NearbyDetailInfo(
							info.lat, 
							info.log, 
							info.placeId, 
							info.name, 
							info.rating, 
							"", 
							"", 
							photoList, 
							reviewList, 
							openHourList, 
							"", 
							"");
				}
			}
		}catch(Exception e){
			
		}
		return detail;
	}
	private NearbyDetailInfo findBikeDetail(String id){
		NearbyDetailInfo detail = null;
		try{
			String []data = id.split(":");
			if(bikeCache != null && data.length > 1){
				int find = -1;
				for(int i = 0; i < bikeCache.size(); i++){
					NearbyInfo info = (NearbyInfo)bikeCache.get(i);
					if(info.placeId.equals(id)){
						find = i;
						break;
					}
				}
				if(find >= 0){
					NearbyInfo info = (NearbyInfo)bikeCache.get(find);
					ArrayList<String> photoList = new ArrayList<String>();
					if(!info.photoReference.isEmpty())
						photoList.add(info.photoReference);
					ArrayList<String> reviewList = new ArrayList<String>();
					ArrayList<String> openHourList = new ArrayList<String>();
					detail = new NearbyDetailInfo(
							info.lat, 
							info.log, 
							info.placeId, 
							info.name, 
							info.rating, 
							info.address, 
							"", 
							photoList, 
							reviewList, 
							openHourList, 
							"", 
							"");
				}
			}
		}catch(Exception e){
			
		}
		return detail;
	}
	
	private NearbyDetailInfo findTaxiStandDetail(String id){
		NearbyDetailInfo detail = null;
		try{
			String []data = id.split(":");
			if(taxiStandCache != null && data.length > 1){
				int find = -1;
				for(int i = 0; i < taxiStandCache.size(); i++){
					NearbyInfo info = (NearbyInfo)taxiStandCache.get(i);
					if(info.placeId.equals(id)){
						find = i;
						break;
					}
				}
				if(find >= 0){
					NearbyInfo info = (NearbyInfo)taxiStandCache.get(find);
					ArrayList<String> photoList = new ArrayList<String>();
					ArrayList<String> reviewList = new ArrayList<String>();
					ArrayList<String> openHourList = new ArrayList<String>();
					detail = new NearbyDetailInfo(
							info.lat, 
							info.log, 
							info.placeId, 
							info.name, 
							info.rating, 
							info.address, 
							"", 
							photoList, 
							reviewList, 
							openHourList, 
							"", 
							"");
				}
			}
		}catch(Exception e){
			
		}
		return detail;
	}
	
	
	public NearbyDetailInfo getSpeedCameraDetail(String id){
		return findSpeedCameraDetail(id);
	}
	
	public NearbyDetailInfo getToiletDetail(String id){
		return findToiletDetail(id);
	}
	
	public NearbyDetailInfo getParkingLotDetail(String id){
		return findParkingLotDetail(id);
	}
	public NearbyDetailInfo getBusPositionDetail(String id){
		return findBusPositionDetail(id);
	}
	public NearbyDetailInfo getBikeDetail(String id){
		return findBikeDetail(id);
	}
	public NearbyDetailInfo getTaxiStandDetail(String id){
		return findTaxiStandDetail(id);
	}
	
	
	
	/**
	 * Exact, case-sensitive match. An unknown type gives "".
	 */
	public static String getNearbyTourismCsv(String type){
		try{
			for(int i = 0; i < nearbyTourismGroup.length; i++){
				if(type.equals(nearbyTourismGroup[i]))
					return nearbyTourismGroupCsv[i];
			}
		}catch(Exception e){
			
		}
		return "";
	}
	
	
	/**
	 * Only the first three characters of the id are compared against the city prefixes.
	 */
	public static boolean isTaiwanCity(String placeId){
		return (placeId.startsWith("twn") ||
			placeId.startsWith("any") ||
			placeId.startsWith("kee") ||
			placeId.startsWith("tpe") ||
			placeId.startsWith("ntp") ||
			placeId.startsWith("tao") ||
			placeId.startsWith("ksn") ||
			placeId.startsWith("tch") ||
			placeId.startsWith("yil") ||
			placeId.startsWith("kin") ||
			placeId.startsWith("tan") ||
			placeId.startsWith("int") ||
			placeId.startsWith("hsn") ||
			placeId.startsWith("hsc") ||
			placeId.startsWith("hua") ||
			placeId.startsWith("mia") ||
			placeId.startsWith("tai") ||
			placeId.startsWith("chc") ||
			placeId.startsWith("cyi") ||
			placeId.startsWith("cyc") ||
			placeId.startsWith("pin") ||
			placeId.startsWith("nan") ||
			placeId.startsWith("yun")
			
			);
	}
	/**
	 * Index i here corresponds to index i in nearbyTourismGroupCsv, so both arrays must keep the
	 * same length and order.
	 */
	public static String []nearbyTourismGroup = {
		  NEARBYATTRACTION,
		  NEARBYSCENICSPOT,
		  NEARBYHOTEL,
		  NEARBYRESTAURANT
	};
	public static String []nearbyTourismGroupCsv = {
		  "nearbyattraction",
		  "nearbyscenicspot",
		  "nearbyhotel",
		  "nearbyrestaurant"
	};
	
	/**
	 * Prefix match, so a type that starts with a group name counts. A null type is caught and
	 * gives false.
	 */
	public static boolean isTourismGroup(String type){
		try{
			for(int i = 0; i < nearbyTourismGroup.length; i++){
				if(type.startsWith(nearbyTourismGroup[i]))
					return true;
			}
		}catch(Exception e){
			
		}
		return false;
	}

	/**
	 * Lines are joined without their line breaks. The result stays "" on any failure before the
	 * whole body is read, because it is assigned only after the loop ends. Closing in finally can
	 * still throw IOException.
	 */
	String downloadUrlText(String urlString) throws IOException {
		String result = "";
		InputStream is = null;
		HttpURLConnection conn = null;
		try {
			URL url = new URL(urlString);
			conn = (HttpURLConnection)url.openConnection();
			conn.connect();
			is = conn.getInputStream();
            // Read response into a buffered stream
			if (is != null) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(is));
				StringBuffer buffer = new StringBuffer();
				String line;
				while ((line = reader.readLine()) != null) {
					buffer.append(line);
				}
				result = buffer.toString();
				reader.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(is != null)
				is.close();
			if(conn != null)
				conn.disconnect();
		}
		return result;
	}
	
	/**
	 * Each line is name,address,lat,lng, and "@@" in the address becomes a line break. Ids are
	 * "toilet:" plus the line index. A malformed line aborts the whole parse and returns null.
	 */
	final NearbyQueryInfo parseToiletCsv(String data){
		ArrayList list = new ArrayList();
		NearbyQueryInfo qinfo = null;
		try{
			String []lines = data.split("\n");
			for(int i = 0; i < lines.length; i++){
				String []items = lines[i].split(",");
				String name = items[0];
				String address = items[1].replace("@@", "\n");
				double lat = Double.parseDouble(items[2]);
				double lng = Double.parseDouble(items[3]);
				String id = "toilet:" + i;
				list.add(new NearbyInfo(lat, lng, name, "", id, 0.0, address));
			}
			qinfo = new NearbyQueryInfo(null, list);
		}catch(Exception e){
			e.printStackTrace();
		}
		// The cache is filled only by the first successful parse; later parses return fresh data
		// without replacing it. clone() copies the list but not the entries.
		if(toiletCache == null && qinfo != null)
			toiletCache = (ArrayList)qinfo.nearbyInfoList.clone();
		return qinfo;
	}
	
	private NearbyQueryInfo parseSpeedCameraJson(String data){
		ArrayList list = new ArrayList();
		NearbyQueryInfo qinfo = null;
		try{
			JSONObject root = new JSONObject(data);
			Boolean success = root.getBoolean("success");
			if(success != null && success){
				JSONArray records = root.getJSONObject("result").getJSONArray("records");
				//the first record is skipped
				for(int i = 1; i < records.length(); i++){
					JSONObject record = records.getJSONObject(i);
					String region = record.getString("CityName") + record.getString("RegionName");
					String branch = record.getString("DeptNm") + record.getString("BranchNm");
					String address = record.getString("Address");
					String limit = record.getString("limit");
					String direct = record.getString("direct");
					double lat = Double.parseDouble(record.getString("Latitude"));
					double lng = Double.parseDouble(record.getString("Longitude"));
					String id = "speedcamera:" + i;
					// An empty direction is replaced by a fixed default label before the
					// speed-limit text is appended.
					if(direct.isEmpty())
						direct = "\u96d9\u5411";
					String desc = direct + " \u901f\u9650:" + limit;
					list.add(new NearbyInfo(lat, lng, address, "", id, 0.0, desc));
				}
				qinfo = new NearbyQueryInfo(null, list);
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
		if(speedCameraCache == null && qinfo != null)
			speedCameraCache = (ArrayList)qinfo.nearbyInfoList.clone();
		return qinfo;
	}
	
	final NearbyQueryInfo parseSpeedCameraCsv(String data){
		ArrayList list = new ArrayList();
		NearbyQueryInfo qinfo = null;
		try{
			String []lines = data.split("\n");
			for(int i = 0; i < lines.length; i++){
				String []items = lines[i].split(",");
				// Lines without exactly four fields are skipped but still use up an index, so ids
				// can have gaps.
				if(items.length == 4){
					double lat = Double.parseDouble(items[2]);
					double lng = Double.parseDouble(items[3]);
					String id = "speedcamera:" + i;
					String desc = items[1];
					String name = items[0];
					list.add(new NearbyInfo(lat, lng, name, "", id, 0.0, desc));
				}
			}
			qinfo = new NearbyQueryInfo(null, list);
		}catch(JSONException e){
			e.printStackTrace();
		}
		if(speedCameraCache == null && qinfo != null)
			speedCameraCache = (ArrayList)qinfo.nearbyInfoList.clone();
		return qinfo;
	}
	
	final NearbyQueryInfo parseNearbySearchResult(String data){
		ArrayList list = new ArrayList();
		try{
			JSONObject root = new JSONObject(data);
			// Any status other than "OK", including an empty result, returns null. next_page_token
			// stays null when it is absent.
			if(!root.getString("status").equals("OK"))
				return null;
			String nextToken = null;
			try{
				nextToken = root.getString("next_page_token");
			}catch(Exception ex){
				
			}
			JSONArray results = root.getJSONArray("results");
			for(int i = 0; i < results.length(); i++){
				JSONObject item = results.getJSONObject(i);
				String name = "";
				try{
					name = item.getString("name");
				}catch(Exception ex){
					
				}
				double lat = item.getJSONObject("geometry").getJSONObject("location").getDouble("lat");
				double lng = item.getJSONObject("geometry").getJSONObject("location").getDouble("lng");
				String placeId = item.getString("place_id");
				double rating = 0.0;
				try{
					rating = item.getDouble("rating");
				}catch(Exception ex){
					
				}
				JSONArray photos = null;
				try{
					photos = item.getJSONArray("photos");
				}catch(Exception ex){
					
				}
				String photoRef = "";
				if(photos != null){
					// Only the first photo reference is used.
					for(int k = 0; k < photos.length() && k < 1; k++){
						photoRef = photos.getJSONObject(k).getString("photo_reference");
					}
				}
				String address = "";
				try{
					address = item.getString("vicinity");
				}catch(Exception ex){
					
				}
				// Falls back to formatted_address when vicinity is missing or empty.
				if(address.isEmpty()){
					try{
						address = item.getString("formatted_address");
					}catch(Exception ex){
						
					}
				}
				list.add(new NearbyInfo(lat, lng, name, photoRef, placeId, rating, address));
			}
			return new NearbyQueryInfo(nextToken, list);
		}catch(JSONException e){
			e.printStackTrace();
			return null;
		}
	}
	
	private void printQueryInfo(NearbyQueryInfo qinfo){
		System.out.println(qinfo.nextToken);
		for(int i = 0; i < qinfo.nearbyInfoList.size(); i++){
			NearbyInfo info = (NearbyInfo)qinfo.nearbyInfoList.get(i);
			System.out.println(info.name + " " + info.lat + " " + info.log + " " + info.address + " " + info.rating + " " + info.placeId);
			System.out.println(info.getPhotoUrl(128, 128));
		}
	}
	
	String buildNearbySearchUrl(String language, double mylat, double mylng, String type, double near, String nextPageToken, int searchType){
		String url = "";
		// Math.random() is below 1, so the index stays in [0, length). With 3 keys, 0.7 gives
		// index 2. A specificApiKeyIndex other than -1 overrides the random choice.
		int randomIndex = (int)(apiKeys.length * Math.random());
		int keyIndex = NearbyAPI.specificApiKeyIndex != -1 ? NearbyAPI.specificApiKeyIndex : randomIndex;
		String apiKey = dec(apiKeys[keyIndex]);
		if(type.equals(LUGGAGE)){
			// for luggage only the position is returned
			url += mylat + "," + mylng;
		}
		else if(type.equalsIgnoreCase(SPEEDCAMERA)){
			url += ApiEndpoints.schemePrefix(1) + "od.moi.gov.tw/api/v1/rest/datastore/A01010000C-000674-011";				
		}else{
			String args = "";
			// searchType 2 uses radar search, where a KEYWORD: prefix becomes a keyword and
			// anything else becomes types. searchType 0 uses nearby search with types. Any other
			// value uses text search with the type as the query.
			if(searchType == 2){
				String typeword = "";
				if(type.startsWith(KEYWORDPREFIX)){
					typeword = "keyword=" + URLEncoder.encode(type.substring(KEYWORDPREFIX.length()));
				}else{
					typeword = "types=" + type;
				}
				args = "location=" + mylat + "," + mylng
						+ "&radius=" + near + "&" + typeword + "&language=" + language + "&key=" + apiKey;
				url += ApiEndpoints.schemePrefix(1) +
						"maps.googleapis.com/maps/api/place/radarsearch/json?";
			}else{
				// When a page token is given, only pagetoken, language and key are sent; location,
				// radius and type are not repeated.
				if(nextPageToken == null){
					if(searchType == 0){
						args = "location=" + mylat + "," + mylng
								+ "&radius=" + near + "&types=" + type + "&language=" + language + "&key=" + apiKey;
						url += ApiEndpoints.schemePrefix(1) +
								"maps.googleapis.com/maps/api/place/nearbysearch/json?";
					}
					else{
						args = "location=" + mylat + "," + mylng
								+ "&radius=" + near + "&query=" + URLEncoder.encode(type) + "&language=" + language + "&key=" + apiKey;
						url += ApiEndpoints.schemePrefix(1) +
								"maps.googleapis.com/maps/api/place/textsearch/json?";
					}
					
				}
				else{
					if(searchType == 0){
						args = "pagetoken=" + URLEncoder.encode(nextPageToken) + "&language=" + language + "&key=" + apiKey;
						url += ApiEndpoints.schemePrefix(1) +
								"maps.googleapis.com/maps/api/place/nearbysearch/json?";
					}
					else{
						args = "pagetoken=" + URLEncoder.encode(nextPageToken) + "&language=" + language + "&key=" + apiKey;
						url += ApiEndpoints.schemePrefix(1) +
								"maps.googleapis.com/maps/api/place/textsearch/json?";
					}
				}
			}
			url += args;
		}
	
		return url;
	}
	
	String buildPlaceDetailUrl(String language, String placeId){
		String url = "";
		int randomIndex = (int)(apiKeys.length * Math.random());
		int keyIndex = NearbyAPI.specificApiKeyIndex != -1 ? NearbyAPI.specificApiKeyIndex : randomIndex;
		String apiKey = dec(apiKeys[keyIndex]);
		
		String args = "placeid=" + placeId + 
				"&language=" + language + "&key=" + apiKey;
		
		url = ApiEndpoints.schemePrefix(1) + 
				"maps.googleapis.com/maps/api/place/details/json?" + args; 
		return url;
	}
	
	/**
	 * Manual run harness. It reads citycenter.txt and CSV files under tmpTrafficData from the
	 * working directory and pins key 0 for the "food" queries.
	 */
	public static void main(String[] args){
		NearbyAPI capi = new NearbyAPI("Zh_tw", "xxx");
		enableAPI(false);
		capi.DEBUG = true;
		setCityCenter(FileUtil.readLine("citycenter.txt"));
		capi.queryNearbyInfo(25.145167350750384, 121.49349700185397, BUSPOSITION, 10000, "0", 0);
		capi.queryNearbyInfo(25.145167350750384, 121.49349700185397, BUSPOSITION, 10000, "0", 0);
		capi.queryNearbyInfo(25.145167350750384, 121.49349700185397, BUSPOSITION, 10000, "0", 0);
		ArrayList nearbyList = capi.queryNearbyInfo(25.145167350750384, 121.49349700185397, BUSPOSITION, 10000, "1", 0).nearbyInfoList;
		HashSet citySet = new HashSet();
		citySet.add("tpe11156");
		filterNearbyInfoByNear(nearbyList, citySet, 25.145167350750384, 121.49349700185397);
		for(int i = 0; i < nearbyList.size(); i++){
			NearbyInfo info = (NearbyInfo)nearbyList.get(i);
			System.out.println(info.name + " " + info.lat + " " + info.log + " " + info.placeId);
			NearbyDetailInfo detail = capi.getBusPositionDetail(info.placeId);
			if(detail != null)
				System.out.println(detail.lat + " " + detail.log + " " + detail.name + " " + detail.address + info.placeId + " " + detail.url + " " + detail.photoReference);
		}
		specificApiKeyIndex = 0;
		NearbyQueryInfo qinfo = capi.queryNearbyInfo(25.145167350750384, 121.49349700185397, "food", 10000, null, 0);
		for(int i = 0; i < qinfo.nearbyInfoList.size(); i++){
			NearbyInfo info = (NearbyInfo)qinfo.nearbyInfoList.get(i);
			NearbyDetailInfo dinfo = capi.parseNearbyDetailInfo("tpe", capi.queryPlaceDetail(info.placeId), "xxx");
			System.out.println(dinfo.name + " " + dinfo.address + info.placeId +  " " + dinfo.url + " " + dinfo.photoReference);
		}
		capi.cityCode = "sin";
		String csvData = "";
		try{
			csvData = FileUtil.read("tmpTrafficData/lalaluggage.csv", "UTF-8");
		}catch (Exception e) {
		}
		qinfo = capi.queryNearbyInfo(25.145167350750384, 121.49349700185397, LUGGAGE, 2000, null, 0, csvData);
		for(int i = 0; i < qinfo.nearbyInfoList.size(); i++){
			NearbyInfo info = (NearbyInfo)qinfo.nearbyInfoList.get(i);
			System.out.println(info.name + " " + info.address + " " + info.rating + " " + info.photoReference);
		}
		System.out.println("Done");
	
		try{
			csvData = FileUtil.read("tmpTrafficData/motcbike.csv", "UTF-8");
		}catch (Exception e) {
		}
		qinfo = capi.queryNearbyInfo(1.3613050646154738, 103.76454955418998, BIKE, 2000, null, 0, csvData);
		for(int i = 0; i < qinfo.nearbyInfoList.size(); i++){
			NearbyInfo info = (NearbyInfo)qinfo.nearbyInfoList.get(i);
			System.out.println(info.name + " " + info.address + " " + info.rating + " " + info.photoReference);
		}
		System.out.println("Done");
		qinfo = capi.queryNearbyInfo(25.145167350750384, 121.49349700185397, BIKE, 2000, null, 0, csvData);
		System.out.println("Done");
		try {Thread.sleep(3000);} catch (Exception e) { }
		qinfo = capi.queryNearbyInfo(25.145167350750384, 121.49349700185397, BIKE, 2000, null, 0, csvData);
		System.out.println("Done");
		NearbyDetailInfo dinfo = capi.getBikeDetail("bike:tpe0001");
		specificApiKeyIndex = 0;
		qinfo = capi.queryNearbyInfo(25.145167350750384, 121.49349700185397, "food", 10000, null, 0);
		for(int i = 0; i < qinfo.nearbyInfoList.size(); i++){
			NearbyInfo info = (NearbyInfo)qinfo.nearbyInfoList.get(i);
			dinfo = capi.parseNearbyDetailInfo("tpe", capi.queryPlaceDetail(info.placeId), "xxx");
			System.out.println(dinfo.name + " " + dinfo.address + info.placeId +  " " + dinfo.url + " " + dinfo.photoReference);
		}
	}

	/**
	 * The set is copied into a list before the route stops are fetched, so the list order follows
	 * the set's iteration order.
	 */
	public static HashMap downloadRoutePath(HashSet busIdSet) {
		ArrayList busList = new ArrayList();
		busList.addAll(busIdSet);
		BusLocationService blservice = new BusLocationService();
		HashMap hashmap = blservice.fetchRouteStops(busList);
		return hashmap;
	}
	
}
