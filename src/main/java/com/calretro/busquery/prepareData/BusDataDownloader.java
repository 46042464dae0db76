package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.dbinfo.StopLocation;
import com.calretro.busquery.util.FileUtil;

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
import java.security.MessageDigest;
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

public class BusDataDownloader {
	private static final String USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/58.0.3029.110 Safari/537.36";
	public static final String BOM = "\ufeff";

	public static boolean debug=false;
	public static boolean useLocalFile=false;
	public static int defaultLimit = 50;
	/**
	 * keyIndex is used only when rotateKeys is set, and it wraps to 0 after the last key.
	 */
	public static int keyIndex=0;
	public static boolean rotateKeys=false;
	public static String[] apiKeys={"YOUR_API_KEY"};

	// pairs of (wrong destination, replacement); "service@destination" limits a fix to one service
	public static String[] stopNameFixes={"Royal Infirmry","Royal Infirmary",
			"Kings Buildngs","Kings Buildings","19@Leith Street","King's Road","44@Wallyford","Whitecraig","X7@Edinburgh","West End"};

	public static String dataDir="edbBusData";
	/**
	 * The caches are static, so all instances share them. Entries count as fresh for 5000 ms.
	 */
	static HashMap cacheTimes=new HashMap();
	static HashMap cacheData=new HashMap();
	static HashMap fetchTimes=new HashMap();
	static HashMap fetchCache=new HashMap();
	static boolean useCache=true;
	static HashMap vehicleRoutes=new HashMap();

	static String urlParts[]={
		"ENhitrtrpisg:r/w/utlflehaapdpf.hciowmt/taapiil/wwketbasaiwtreg/vveexhqiecalsedsy_roynz_greoourtfeo.dpnhlpr?prdoeuitaei_oiwdp=u",
		"ENhzttthpysf:x/y/utpfaeyatpjpe.ecboxmi/panpkix/dwxedbzsyiktreh/hswtqozpp_vtqinmxewsz.tpihcpe?esotkotpo_diwdc=r",
		"ENhotztfpwsi:c/a/htrfdejadpjpq.hcnolmj/raqpqin/qwqejbzseittyec/hrroxuftner.kpghopw?vsyeqrdvpincbey_fnsasmxek=l",
		"ENhutxtbptst:e/j/atdfmepayprpp.xcbobmq/uaypoie/owkekbpszipteer/pskedrxvbifccejst.opghvpj",
		"ENhbtwtwphsh:m/g/xltojtnhoiianntaipkix.cclotmd/zdeevplawrttxuhroeoBmooaartdnsx/mwoenbdshivtdeg?usntaobplsy=l"
		};
	/**
	 * These are created by the export methods. The load and save methods append to them and need
	 * them to exist.
	 */
	JSONArray stationsJson,stopsJson,routesJson;
	HashSet routeIds,stopIds;
	HashMap callbackMap;
	Object callbackLock;
	public boolean downloadOk=false;
	String agencyCode="edb";
	HashMap routeNameCache=new HashMap();
	HashMap stopNameCache=new HashMap();
	HashMap stopTimeCache=new HashMap();
	HashSet processedIds=new HashSet();
	HashMap vehicleCache=new HashMap();
	HashMap stationCache=new HashMap();
	public String lastUrl="";

	/**
	 * A signed byte becomes two lowercase hex digits. Negative values are shifted by 256, so -1
	 * gives "ff" and 10 gives "0a".
	 */
	public static String toHex(byte b) {
		int i=b;
		String[] hexDigits={"0","1","2","3","4","5","6","7","8","9","a","b","c","d","e","f"};
		if (b<0) {
			i=b+256;
		}
		int i1=i/16;
		int i2=i%16;
		return hexDigits[i1]+hexDigits[i2];
	}

	/**
	 * All vehicles come from one feed cached under "vehicle1" for 5000 ms. With a routeId, only
	 * that route's buses are kept. Without one, each bus is matched to a route by name and
	 * destination. Returns null for an empty feed or a network or JSON error, and an empty list
	 * for an unknown routeId.
	 */
	public static ArrayList fetchVehicles(String routeId, HashMap stopLookup) {
		String baseUrl = ApiEndpoints.schemePrefix(1)+"tfe-opendata.com/api/v1/vehicle_locations";
		ArrayList list = new ArrayList();

		try {
			JSONArray jsons;
			boolean download;
			StringBuilder sb = new StringBuilder();
			String key="vehicle1";
			Date decacheTime=(Date) fetchTimes.get(key);
			if (useLocalFile) {
				String fileContent=FileUtil.read("edbvehicle.json","UTF-8");
				jsons = new JSONArray(fileContent);
				download=true;
			} else if (useCache && decacheTime != null && new Date().getTime()-decacheTime.getTime() < 5000) {
				ReadBusInfoDB.log("Use Cache: " + key);
				jsons = (JSONArray) fetchCache.get(key);
				download=false;
			} else {
				jsons=null;
				download=true;
			}
			if (download) {
				URL url;
				url = new URL(baseUrl);
				if (debug) {System.out.println("Downloading " + baseUrl);}
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("GET");
				conn.setRequestProperty("accept", "application/json");
				conn.setRequestProperty("User-Agent", USER_AGENT);
				int responseCode = conn.getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_OK) {
					InputStream is = conn.getInputStream();
					InputStreamReader isr = new InputStreamReader(is);
					BufferedReader in = new BufferedReader(isr);
					String inputLine;
					while ((inputLine = in.readLine()) != null) {
						sb.append(inputLine);
					}
					in.close();
					isr.close();
					is.close();
					if (debug) {
						FileUtil.writeFile("edbvehicle.json", sb.toString());
					}

				} else {
					System.out.println("No file to download. Server replied HTTP code: " + responseCode);
				}
				conn.disconnect();

				JSONObject json = new JSONObject(sb.toString());
				jsons = json.getJSONArray("vehicles");
				// The timestamp is stored only after the reply parsed, so a failed download is
				// retried on the next call.
				fetchTimes.put(key,new Date());
				fetchCache.put(key, jsons);
			}
			String stopId;
			RouteInfo routeInfo=null;
			String routeService=null;
			if (routeId!=null) {
				routeInfo=ReadBusInfoDB.getRouteInfo(routeId);
				if (routeInfo == null) return list;
				routeService = routeInfo.name;
			}

			if (jsons.length()>0) {
				String vehicleId="";
				for (int i = 0; i < jsons.length(); i++){
					try {
						JSONObject json = jsons.getJSONObject(i);
						vehicleId = json.getString("vehicle_id");
						String serviceName = json.getString("service_name");
						double lat = json.getDouble("latitude");
						double lon = json.getDouble("longitude");
						Double heading= json.getDouble("heading");
						stopId= json.getString("next_stop_id");
						String destination = json.getString("destination");
						destination = fixDestination(serviceName, destination);
						String destRoute=null;
						if (routeId != null) {
							if (!serviceName.equals(routeService)) {
								continue;
							}
							String destInStrRef = destination.toLowerCase();
							String destInStopRef=routeInfo.destination.toLowerCase();
							if (!destInStrRef.contains(destInStopRef) && !destInStopRef.toLowerCase().contains(destInStrRef) ) {
								// The stop key is the route's 3-character prefix plus the next
								// stop id. This is the same form as stopLocationId, which
								// findAlternateRoute compares against.
								destRoute=findAlternateRoute(routeId, routeService, destination, routeId.substring(0, 3) + stopId);
								// A vehicle whose destination belongs to another route of the same
								// service is dropped. It is kept only when the alternate-route
								// search points back at this routeId.
								if (destRoute==null || !destRoute.equals(routeId)) {
									continue;
								}
							}
							if (destRoute==null) {
								destRoute=routeId;
							}
						} else {
							destRoute=findRouteIdByName(serviceName,destination);
						}

						BusLocationInfo busloc = new BusLocationInfo(vehicleId,lat,lon,0,"",""+heading.intValue());
						busloc.routeId=destRoute;
						list.add(busloc);
						if (stopLookup !=null) {
							// The lookup key is the prefix, the stop id and "_0". For example,
							// "edb" and "36232" give "edb36232_0".
							String locSearchId = destRoute.substring(0, 3)+stopId+"_"+0;
							HashSet busvehicles=(HashSet) stopLookup.get(locSearchId);
							if (busvehicles == null){
								busvehicles = new HashSet();
								busvehicles.add(vehicleId);
								stopLookup.put(locSearchId, busvehicles);
							} else {
								busvehicles.add(vehicleId);
							}
						}
						if (!vehicleId.isEmpty()) {
							if (routeId != null) {
								// Vehicle-to-route entries are recorded only when a routeId was
								// asked for.
								vehicleRoutes.put(vehicleId, routeId);
							}
						}
					} catch (Exception e) {
					}
				}
				return list;
			} else {
				// null rather than an empty list, so fetchLocations can try the other source.
				return null;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * transId is the part after the first "_" of whichever boundMap key is iterated last, or "0"
	 * if the map is empty. A key without "_" throws, and the empty timeMap is returned.
	 */
	public static HashMap loadRouteVehicles(String rtAtCode, String direction,
			HashMap vehicleMap, ArrayList trainStops) {
		HashMap timeMap = new HashMap();

		String transId;
		try {
			ArrayList stops = ReadStopInfo.getStopInfoByRouteId(rtAtCode);
			HashMap boundMap=new HashMap();
			PrepareDataHelper.downloadEDBRouteVehicle(rtAtCode+"@"+direction, boundMap, trainStops);
			transId="0";
			Iterator it = boundMap.keySet().iterator();
			while (it.hasNext()) {
				String key = (String) it.next();
				String transIds[] = key.split("_");
				transId = transIds[1];
			}

			ArrivalTimeBuilder timeBuilder = new ArrivalTimeBuilder();
			HashMap dirMap=new HashMap();
			dirMap.put(direction,boundMap);
			timeBuilder.adjustTravelTimesForAllStops(stops, transId, dirMap, vehicleMap);
			// The adjusted map is read back from dirMap instead of reusing boundMap.
			boundMap = (HashMap) dirMap.get(direction);

			return boundMap;
		} catch (Exception e) {
		}
		return timeMap;
	}
	public static void runKeyTest() {
		BusDataDownloader dload = new BusDataDownloader();
		BusDataDownloader.debug=true;
		BusDataDownloader.rotateKeys=true;
		// With rotateKeys on, each pass signs with the next key in turn, so every key is tried
		// once.
		for(int i=0;i<apiKeys.length;i++) {
			System.out.println("Test Key "+i);
			boolean downloadOk=dload.queryStopTimes("edb62&cta14508&cta2970@Northbound", new HashMap(), new Object());
			if (!downloadOk) {
				System.err.println("Error: "+i);
			}
		}

	}
	/**
	 * New keys are appended after the existing ones. Null input leaves apiKeys unchanged.
	 */
	public static void addKeys(String keys) {
		try {
			String[] newKeys = keys.split(",");
			String[] foundKeys = new String[apiKeys.length+newKeys.length];
			int i2=0;
			for(int i=0;i<apiKeys.length;i++) {
				foundKeys[i2++]=apiKeys[i];
			}
			for(int i=0;i<newKeys.length;i++) {
				foundKeys[i2++]=newKeys[i];
			}
			apiKeys=foundKeys;
		} catch(Exception e) {

		}
	}
	public static void main(String[] args) {
		BusDataDownloader dload = new BusDataDownloader();
		BusDataDownloader.debug=true;
		ReadBusInfoDB.initialize("citydb2/busedinburgh", "En");
		dload.queryEdinburghStopTimesOld("edbN30", new HashMap(), new Object());
		EstimateTimeInfo.printEstimateTime();
		DownloadEstimateTime.downloadSourceTypeEdinburgh=2;
		HashMap trainStops=new HashMap();
		HashMap returnMap=new HashMap();

		PrepareDataHelper.downloadEDBRouteVehicle("edb1_0@3",returnMap,null);
		System.out.println(returnMap);
		HashMap vehicles1Map=PrepareDataHelper.downloadEDBRouteVehicle("edb11_1",null,null);
		ArrayList fetchedMap= fetchLocationsAsync(null, null);
		System.out.println(fetchedMap);
		System.out.println(vehicles1Map);
	}
	// MD5 of a key and the current London hour, as the stop times service expects
	private static String buildSignature() {
		String timeOfDay;
		double dapiKeys = apiKeys.length;
		int iRand = (int) (Math.random() * dapiKeys);
		if (rotateKeys) {
			iRand=keyIndex++;
			if (keyIndex==apiKeys.length) {
				keyIndex=0;
			}
		}
		// This pulls an index that is already past the end back to the first key.
		if (iRand >= apiKeys.length) iRand=0;
		String key = apiKeys[iRand];

		String hashString=null;
		// Ten digits, to the hour in London time, so the signature changes every hour.
		SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMddHH");
		Date dte2 = new Date();
		sdf2.setTimeZone(TimeZone.getTimeZone("Europe/London"));
		timeOfDay = sdf2.format(dte2);

		try {
			String code = key + timeOfDay;
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] codeDigest = md.digest(code.getBytes());
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < codeDigest.length; i++) {
				sb.append(toHex(codeDigest[i]));
			}
			hashString = sb.toString();
		} catch (Exception e) {

		}
		return hashString;
	}


	/**
	 * Stage 1: the given route wins if its destination and newDest contain one another. Comparison
	 * is in lower case, with apostrophes and dots dropped and hyphens read as spaces. Stage 2: the
	 * first route of the service whose destination matches. Stage 3: a stop-based search. Returns
	 * null when nothing matches, or when any lookup throws.
	 */
	public static String findAlternateRoute(String routeId, String service,String newDest, String stopKey) {
		try {
			String lolt=newDest.replace("-", " ");
			RouteInfo rinfo = ReadBusInfoDB.getRouteInfo(routeId);
			if (rinfo!=null) {
				if (rinfo.destination
						.toLowerCase().replace("'", "").replace(".", "")
						.contains(lolt.toLowerCase().replace("'", "").replace(".", "")) || lolt.toLowerCase().replace("'", "").replace(".","").contains(rinfo.destination.toLowerCase().replace("'", "").replace(".","")))
					return routeId;
			}

			ArrayList rinfoList = ReadBusInfoDB.getRouteId(service);
			for(Iterator iter=rinfoList.iterator();iter.hasNext();) {
				RouteInfo rinfo2=ReadBusInfoDB.getRouteInfo((String) iter.next());
				if (rinfo2.destination
						.toLowerCase().replace("'", "").replace(".", "").replace("-", " ")
						.contains(lolt.toLowerCase().replace("'", "").replace(".", "")) ||
						lolt.toLowerCase().replace("'", "").replace(".","").contains(
								rinfo2.destination.replace("'", "").replace(".", "").replace("-", " ").toLowerCase()))
				{
					return rinfo2.routeId;
				}
			}
			String lolt2=lolt.toLowerCase().replace("'", "").replace(".", "").replace("-", " ");

			// pick the route serving this stop whose matching stop leaves the fewest stops to the end
			int lowestMatch=9999;
			String best=null;
			for(Iterator iter=rinfoList.iterator();iter.hasNext();) {
				String rId=(String) iter.next();
				ArrayList stops=ReadStopInfo.getStopInfoByRouteId(rId);
				boolean foundStop=false;

				for(Iterator iter2=stops.iterator();iter2.hasNext();) {
					StopInfo sinfo = (StopInfo) iter2.next();
					if (sinfo.stopLocationId.equals(stopKey)) {
						foundStop=true;
						break;
					}
				}
				if (foundStop) {
					int loltStartPoint=-1;
					for(int i1=0;i1<stops.size();i1++) {
						// Stops in the first quarter of the route are never tested, so a
						// destination matching a stop near the start does not count. With 20
						// stops, the search begins at index 5. A match at index 15 leaves 5 stops,
						// and the route with the fewest stops left wins.
						if (i1 < stops.size()/4) continue;
						StopInfo sinfo = (StopInfo) stops.get(i1);
						if (sinfo.name().toLowerCase().replace("'","").replace(".","").replace("-", " ").contains(lolt2) ||
								lolt2.contains(sinfo.name().toLowerCase().replace("'","").replace(".","").replace("-", " ")))	{
							loltStartPoint=i1;
							break;
						}
					}
					if (loltStartPoint!=-1) {
						int stopsLeft=stops.size()-loltStartPoint;
						if (stopsLeft<lowestMatch) {
							lowestMatch=stopsLeft;
							best=rId;
						}
					}
				}
			}
			if (best!=null) {
				return best;
			}

		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * In source mode 2, the all-vehicle feed is tried first, with the per-route feed as a fallback
	 * when allowed. In that mode the result is never null.
	 */
	public static ArrayList fetchLocations(String routeName,HashMap stopLookup) {
		if (DownloadEstimateTime.downloadSourceTypeEdinburgh==2) {
			ArrayList list=null;
			list = fetchVehicles(routeName,stopLookup);
			if (list==null && DownloadEstimateTime.bRetryEdinburghAnotherSource)
				list = fetchRouteVehicles(routeName,stopLookup);
			if (list==null) return new ArrayList();
			return list;
		}
		return fetchRouteVehicles(routeName,stopLookup);
	}
	public static ArrayList fetchRouteVehicles(String routeId, HashMap stopLookup) {
		String baseUrl;
		if (routeId==null) return new ArrayList();
		String routeNumber = routeId.substring(0, 3);
		String routeSuffix = routeId.substring(3);
		RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(routeId);
		String routeName=routeInfo.name;

		ArrayList stops=ReadStopInfo.getStopInfoByRouteId(routeId);
		String sortedIds="";
		try {
			// Stop ids are a prefix, a code, "_" and a direction, and this strips both ends to get
			// the code. Both end stops need a lapt id, or an empty list is returned.
			String id1 = ((StopInfo) stops.get(0)).stopId.substring(3).split("_")[0];
			String laptId1 = (String) ReadBusInfoDB.londonLaptIdStopId.get(id1);
			String id2 = ((StopInfo) stops.get(stops.size()-1)).stopId.substring(3).split("_")[0];
			String laptId2 = (String) ReadBusInfoDB.londonLaptIdStopId.get(id2);
			if (laptId1==null || laptId2==null) return new ArrayList();
			// The query has the form "<service>:<firstLaptId>-<lastLaptId>".
			sortedIds=routeInfo.name+":"+laptId1+"-"+laptId2;
		} catch (Exception e) {
		}
		baseUrl=StringDecoder.decode(urlParts[0])+sortedIds;
		JSONArray jsons;
		ArrayList list = new ArrayList();
		try {

			StringBuilder sb = new StringBuilder();
			// Cached per route for 5000 ms, separately from the all-vehicle feed.
			String key="vehicle2"+routeId;
			Date decacheTime=(Date) fetchTimes.get(key);
			boolean download;

			if (useLocalFile) {
				String fileContent = FileUtil.read("edbvehicle.json","UTF-8");
				jsons = new JSONArray(fileContent);
				download=true;
			} else if (useCache && decacheTime!=null && new Date().getTime()-decacheTime.getTime() < 5000) {
				ReadBusInfoDB.log("Use Cache: vehicle2");
				jsons = (JSONArray) fetchCache.get(key);
				download=false;
			} else {
				jsons=null;
				download=true;
			}
			if (download) {
				URL url;
				url = new URL(baseUrl);
				if (debug) {System.out.println("Downloading " + baseUrl);}
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("GET");
				conn.setRequestProperty("accept", "application/json");
				conn.setRequestProperty("User-Agent", USER_AGENT);
				int responseCode = conn.getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_OK) {
					InputStream is = conn.getInputStream();
					InputStreamReader isr = new InputStreamReader(is);
					BufferedReader in = new BufferedReader(isr);
					String inputLine;
					while ((inputLine = in.readLine()) != null) {
						sb.append(inputLine);
					}
					in.close();
					isr.close();
					is.close();
					if (debug) {
						FileUtil.writeFile("edbvehicle.json", sb.toString());
					}

				} else {
					System.out.println("No file to download. Server replied HTTP code: " + responseCode);
				}
				conn.disconnect();

				JSONObject json = new JSONObject(sb.toString());
				jsons = json.getJSONArray("vehicles");
				fetchTimes.put(key,new Date());
				fetchCache.put(key, jsons);
			}
			String stopId;
			if (jsons.length()>0) {
				String vehicleId="";
				for (int i = 0; i < jsons.length(); i++){
					try {
						JSONObject json = jsons.getJSONObject(i);

						vehicleId = json.getString("vehicle_id");
						// These values are read only so that a vehicle lacking them throws and is
						// skipped.
						json.getString("service_name");
						double lat = json.getDouble("latitude");
						double lon = json.getDouble("longitude");
						Double heading= json.getDouble("heading");
						stopId= json.getString("next_stop_id");
						json.getString("destination");

						BusLocationInfo busloc = new BusLocationInfo(vehicleId,lat,lon,0,"",""+heading.intValue());
						busloc.routeId=routeId;
						list.add(busloc);
						String locSearchId = routeNumber+stopId+"_"+0;
						if (stopLookup !=null) {
							HashSet busvehicles=(HashSet) stopLookup.get(locSearchId);
							if (busvehicles == null){
								busvehicles = new HashSet();
								busvehicles.add(vehicleId);
								stopLookup.put(locSearchId, busvehicles);
							} else {
								busvehicles.add(vehicleId);
							}
						}
						if (!vehicleId.isEmpty()) {
							vehicleRoutes.put(vehicleId, routeId);
						}
					} catch (Exception e) {
					}
				}
				return list;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Never null. On an error this returns whatever was collected so far.
		return list;
	}
	/**
	 * This blocks until RouteListTask finishes. Any failure gives an empty list.
	 */
	public static ArrayList fetchLocationsAsync(String routeId, HashMap vehicleLocationMap) {
		int THREADS=1;
		ExecutorService thpool= Executors.newFixedThreadPool(THREADS);
		Future future= thpool.submit(new RouteListTask(routeId, vehicleLocationMap));
		ArrayList locList=new ArrayList();
		try {
			locList = (ArrayList) future.get();
		} catch (Exception e) {
			e.printStackTrace();
		}
		thpool.shutdown();
		return locList;
	}

	/**
	 * Mode 0 uses signed stop times, 1 the lapt-id source, and 2 live bus times with an optional
	 * retry. Any other mode returns false. A fresh instance keeps callback and downloadOk state
	 * per call.
	 */
	public static boolean queryArrivals(String timingPK, HashMap callbackMap, Object callbackLock) {
		boolean downloadOk=false;
		BusDataDownloader dload = new BusDataDownloader();
		if (DownloadEstimateTime.downloadSourceTypeEdinburgh==0) {
			downloadOk=dload.queryStopTimes(timingPK, callbackMap, callbackLock);
		} else if (DownloadEstimateTime.downloadSourceTypeEdinburgh==1) {
			downloadOk=dload.queryLondonStopTimes(timingPK, callbackMap, callbackLock);
		} else if (DownloadEstimateTime.downloadSourceTypeEdinburgh==2) {
			downloadOk=dload.queryEdinburghStopTimesOld(timingPK, callbackMap, callbackLock);
			if (!downloadOk && DownloadEstimateTime.bRetryEdinburghAnotherSource) {
				downloadOk=dload.queryLondonStopTimes(timingPK, callbackMap, callbackLock);
			}
		} else {
			downloadOk=false;
		}
		return downloadOk;
	}

	public static void setStopNameFixes(String sfixes) {
		try {
			stopNameFixes=sfixes.split(",");
		} catch (Exception e) {

		}
	}
	/**
	 * stopNameFixes is read as (match, replacement) pairs. A match of the form
	 * "service@destination" applies only when serviceName equals the part before "@". Matching
	 * ignores case, and the replacement is returned as stored. With the defaults, ("44",
	 * "Wallyford") gives "Whitecraig", while ("22", "Leith Street") is returned unchanged.
	 */
	public static String fixDestination(String serviceName, String destination) {
		int i=0;
		while(i<stopNameFixes.length) {
			String scrs = stopNameFixes[i];
			if (scrs.contains("@")) {
				String srcs[] = scrs.split("@");
				if (srcs[0].equals(serviceName)) {
					scrs=srcs[1];
				} else {
					i=i+2;
					continue;
				}
			}
			if (scrs.toLowerCase().equals(destination.toLowerCase())) {
				// The table must have an even length. A match on a final unpaired entry reads past
				// the end and throws.
				return stopNameFixes[i+1];
			}
			i=i+2;
		}
		return destination;
	}
	public static String findRouteIdByName(String routeName, String destination) {
		try {
			String destl=destination.toLowerCase();
			for(Iterator iter=ReadBusInfoDB.allRouteIdList.iterator();iter.hasNext();) {
				String rId = (String) iter.next();
				RouteInfo rinfo = ReadBusInfoDB.getRouteInfo(rId);
				if (!rinfo.name.equals(routeName)) continue;
				if (rinfo.destination.toLowerCase().contains(destl) || destl.contains(rinfo.destination.toLowerCase())) {
					return rinfo.routeId;
				}
			}
		} catch (Exception e) {
		}
		return null;
	}
	/**
	 * Stops lacking "sms" or "id" are skipped and do not advance seqNo, so sequence numbers run
	 * from 1 without gaps. stopIds keeps each stop once in stopsJson across all routes. Returns
	 * the first kept stop's name, or "" if none was kept.
	 */
	public String saveRouteStops(String routeId, int dir, JSONArray sstops, HashMap stopCodes) {
		int orderNo=0;
		String stopId=null;
		String firstStopName="";
		try {
			for (int i1 = 0; i1 < sstops.length(); i1++) {
				JSONObject jsonStop = sstops.getJSONObject(i1);
				String stopName = jsonStop.getString("name").replace(",", "");
				String lat = jsonStop.get("latitude").toString();
				String lon = jsonStop.get("longitude").toString();
				try {
					stopId = jsonStop.getString("sms");
					stopCodes.put(stopId, jsonStop.getString("id"));
				} catch(Exception e1) {
					System.err.println("No stopid in route:" + routeId + " " + stopName);
					continue;
				}

				orderNo++;
				if (orderNo==1) {
					firstStopName=stopName;
				}
				JSONObject stopRouteObj = new JSONObject();
				stopRouteObj.put("goBack",dir);
				stopRouteObj.put("seqNo",orderNo);
				stopRouteObj.put("routeId",routeId);
				stopRouteObj.put("stationNameZh",stopName);
				stopRouteObj.put("stationId",stopId+"_"+dir);
				stopRouteObj.put("longitude",lon);
				stopRouteObj.put("latitude",lat);
				stopRouteObj.put("stopLocationId",stopId);
				stopRouteObj.put("stationEn",stopName);
				stationsJson.put(stopRouteObj);
				if (!stopIds.contains(stopId))  {
					JSONObject stopObj = new JSONObject();
					stopObj.put("id",stopId);
					stopObj.put("lon",lon);
					stopObj.put("lat",lat);
					stopObj.put("name",stopName);
					stopObj.put("english",stopName);
					stopsJson.put(stopObj);
					stopIds.add(stopId);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return firstStopName;
	}
	public HashMap loadStops(String url, String out, HashMap stopCodes){
		HashMap stopsMap=new HashMap();
		try {
			downloadInThread(url, out);
			// downloadInThread never returns true, so success is judged only by the downloadOk
			// field it leaves behind.
			if (!downloadOk) return null;
			String fileContent=FileUtil.read(out,"UTF-8");
			JSONObject json2 = new JSONObject(fileContent);

			JSONArray stopsJson = json2.getJSONArray("stops");
			for (int i = 0; i < stopsJson.length(); i++) {
				JSONObject json = stopsJson.getJSONObject(i);
				String caId = json.get("atco_code").toString();
				String id = json.get("stop_id").toString();
				String name = json.getString("name").replace(",", "");
				double lat = json.getDouble("latitude");
				double lon = json.getDouble("longitude");
				StopLocation stopLocation = new StopLocation(id,name,name,name,lat,lon);
				stopsMap.put(id, stopLocation);
				stopCodes.put(id,caId);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return stopsMap;
	}
	/**
	 * Output goes into stationsJson, stopsJson and routesJson, which must already exist. The
	 * returned map is always empty, and null means the download failed.
	 */
	public HashMap loadServices(String url,String out, HashMap stopMap,HashMap rtNameMap,HashMap stopCodes) {
		HashMap routeMap=new HashMap();
		try {
			downloadInThread(url,out);
			if (!downloadOk) return null;
			String fileContent=FileUtil.read(out,"UTF-8");
			JSONObject json2 = new JSONObject(fileContent);

			JSONArray services = json2.getJSONArray("services");
			HashSet patternCollected=new HashSet();
			for (int ii = 0; ii < services.length(); ii++) {
				JSONObject serviceJson = services.getJSONObject(ii);
				String serviceName = serviceJson.getString("name");
				String RouteTypeRsp = serviceJson.getString("description");
				String serType = serviceJson.getString("service_type").replace(",", "");
				// The lazy group is removed everywhere it matches. Every run up to and including a
				// colon goes, so "a:b:c" becomes "c".
				String longName = RouteTypeRsp.replaceAll("(.*?:)", "");
				String dest,dept;
				if (!longName.contains("-")) {
					System.err.println("LongName not contain dest/dept: "+longName);
					dest=longName;
					dept=dest;
				} else {
					// The split is on "-". Text before the first hyphen becomes dest and the next
					// piece becomes dept, so "A - B-C" gives dest "A" and dept "B".
					dest = longName.split("-")[0].trim();
					dept = longName.split("-")[1].trim();
				}
				JSONArray routeArray = serviceJson.getJSONArray("routes");
				HashMap destMap=new HashMap();
				if (routeArray.length()!=2) {
					// without exactly two directions, departures come from the route patterns
					JSONObject jsonPattern = fetchRoutePattern(serviceName);
					if (jsonPattern!=null) collectPatternStops(jsonPattern, stopMap, stopCodes);
					patternCollected.add(serviceName);
					JSONArray patterns = jsonPattern!=null ? jsonPattern.getJSONArray("patterns") : new JSONArray();
					for (int patItr=0;patItr<patterns.length();patItr++) {
						JSONObject pattern = patterns.getJSONObject(patItr);
						String poin = pattern.getString("origin");
						String pdst	= pattern.getString("destination");
						JSONArray pstops = pattern.getJSONArray("stops");
						String patStopId= pstops.getJSONObject(0).get("stopCode").toString();
						destMap.put(pdst+patStopId,poin);
					}

					System.out.println("DestMap: "+destMap);
				}

				if (routeArray.length()==2) {
					String dest1="",dest2="";
					for (int ii1 = 0; ii1 < routeArray.length(); ii1++) {
						JSONObject destObj = routeArray.getJSONObject(ii1);
						if (ii1==0) {
							dest1=destObj.getString("destination");
						} else {
							dest2=destObj.getString("destination");
						}
					}
					// With exactly two routes, each destination stands for the other's departure.
					// If both destinations are equal, only one key remains.
					destMap.put(dest1,dest2);
					destMap.put(dest2,dest1);
				}
				int routeDirection=0;
				for (int ii1 = 0; ii1 < routeArray.length(); ii1++) {
					JSONObject destObj = routeArray.getJSONObject(ii1);
					String destname = destObj.getString("destination");
					String deptname="";
					// This holds the number of routes, not a direction. Only the value 2 enables
					// the destMap lookup.
					int direction=routeArray.length();

					if (direction==2) {
						deptname=(String) destMap.get(destname);

						if (deptname==null) {
							// This is a fallback when the other route's destination is unknown.
							// The departure is taken from whichever half of the description shares
							// a prefix with this destination.
							if (destname.startsWith(dept)||dept.startsWith(destname)) {
								deptname=dest;
							} else if (destname.startsWith(dest)||dest.startsWith(destname)) {
								deptname=dept;
							} else {
								deptname="";
							}
						}
					} else {
						deptname="";
					}
					JSONArray stops = destObj.getJSONArray("stops");
					// Route ids are the service name, "_" and a counter over routeArray, so the
					// first route is "name_0" even when some are skipped.
					String rId = serviceName +"_"+routeDirection;
					int orderNo=0;
					for (int ii2 = 0; ii2 < stops.length(); ii2++) {
						String stopId = stops.getString(ii2);
						StopLocation stopLoc = (StopLocation) stopMap.get(stopId);

						// A missing stop triggers at most one pattern fetch per service. A stop
						// still missing after that is skipped and does not advance seqNo.
						if (stopLoc==null) {
							if (!patternCollected.contains(serviceName)) {
								JSONObject jsonPattern = fetchRoutePattern(serviceName);
								collectPatternStops(jsonPattern, stopMap, stopCodes);
								patternCollected.add(serviceName);
								stopLoc = (StopLocation) stopMap.get(stopId);
							}
							if (stopLoc==null) {
								System.err.println("Can't find stoplocation: "+stopId);
								continue;
							}
						}

						// Only the stop at index 0 can supply a departure here. If that stop was
						// skipped, the departure stays empty for this route.
						if (deptname.isEmpty() && ii2==0) {
							deptname=(String) destMap.get(destname+stopId);
							if (deptname==null) {
								// This keeps the text before the first "(". "Princes Street (PS)"
								// gives "Princes Street " with the trailing space, and a departure
								// equal to the destination is blanked.
								deptname=stopLoc.name.replaceAll("(.*?)\\(.*","$1");
								if (destname.equals(deptname)) deptname="";
							}
						}
						JSONObject stationRouteObj = new JSONObject();
						// goBack and the "_0" suffix are fixed because each direction already has
						// its own rId.
						stationRouteObj.put("goBack",0);
						stationRouteObj.put("seqNo",orderNo+1);
						stationRouteObj.put("routeId",rId);
						stationRouteObj.put("stationNameZh",stopLoc.name);
						stationRouteObj.put("stationId",stopId+"_"+0);
						stationRouteObj.put("longitude",stopLoc.lon);
						stationRouteObj.put("latitude",stopLoc.lat);
						stationRouteObj.put("stopLocationId",stopId);
						stationRouteObj.put("stationEn",stopLoc.name);
						stationsJson.put(stationRouteObj);
						if (!stopIds.contains(stopId))  {
							JSONObject stopObj = new JSONObject();
							stopObj.put("id",stopId);
							stopObj.put("lon",stopLoc.lon);
							stopObj.put("lat",stopLoc.lat);
							stopObj.put("name",stopLoc.name);
							stopObj.put("english",stopLoc.name);
							stopsJson.put(stopObj);
							stopIds.add(stopId);
						}
						orderNo++;
					}
					routeDirection++;


					String extraServiceInfo = (String) rtNameMap.get(serviceName);
					String extraName="";
					if (extraServiceInfo!=null) {
						// rtNameMap values must contain "@@", and only the part after it is kept.
						// A value without "@@" throws, and the outer catch then abandons all
						// remaining services.
						extraName=extraServiceInfo.split("@@")[0];
						extraName="@@"+extraServiceInfo.split("@@")[1];
					}
					JSONObject stationRouteObj = new JSONObject();
					stationRouteObj.put("routeId",rId);
					stationRouteObj.put("name",serviceName+extraName+"##"+serType);
					stationRouteObj.put("departure",deptname);
					stationRouteObj.put("destination",destname+"@@"+longName);
					stationRouteObj.put("english",serviceName+extraName+"##"+serType);
					stationRouteObj.put("departureen",deptname);
					stationRouteObj.put("destinationen",destname);
					routesJson.put(stationRouteObj);
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return routeMap;
	}
	public HashMap loadRouteNames(JSONArray rts,HashMap rtNameMap) {
		if (rts==null) return rtNameMap;
		try {
			for (int ii = 0; ii < rts.length(); ii++) {
				String mnemonic = rts.getJSONObject(ii).getString("ref");
				String rref = rts.getJSONObject(ii).getString("mnemo");
				String rname = rts.getJSONObject(ii).getString("name");

				// The first entry for a ref wins, and later duplicates are only reported.
				if (rtNameMap.get(mnemonic) != null) {
					System.err.println("Duplicate RouteID:" + mnemonic );
					continue;
				}
				rtNameMap.put(mnemonic,rref+"@@"+rname);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (debug) System.out.println(rtNameMap);

		return rtNameMap;
	}

	/**
	 * A negative or missing arrival time is stored as 0. If the task throws, nothing is stored for
	 * this stop.
	 */
	public void loadStopArrival(String routeKey, final String stopId,HashMap resultMap, String stopLocationId) {
		final String passStationTime = routeKey+"&"+stopId.split("_")[0]+"&"+stopId+"&"+stopLocationId;
		int stopIdArrivalTime=0;
		ExecutorService aTimeTaskPool= Executors.newFixedThreadPool(1);
		Future future= aTimeTaskPool.submit(new ArrivalTimeTask(this,passStationTime,stopId));
		try {
			int arrivalTime = (Integer) future.get();
			if (arrivalTime < 0) {
				if (debug) System.out.println("Cant find stopidarrivaltime for "+stopId);
			} else {
				stopIdArrivalTime=arrivalTime;
			}
			resultMap.put(stopId, stopIdArrivalTime);
		} catch (Exception e) {
			e.printStackTrace();
		}
		aTimeTaskPool.shutdown();
	}

	public void loadTimetables(HashMap rtNameMap, String out, HashMap stopCodes) {
		try {
			ArrayList keys = new ArrayList();
			keys.addAll(rtNameMap.keySet());
			ArrivalKeyComparator comparator = new ArrivalKeyComparator(this);

			Collections.sort(keys, comparator);
			for (Iterator iter = keys.iterator(); iter.hasNext();) {

				String rtAtCode = (String) iter.next();
				String rtNameInfo	 = (String) rtNameMap.get(rtAtCode);
				rtNameInfo=rtNameInfo.replace(",", "").trim();
				String[] rtNameInfos = rtNameInfo.split("@@");
				String routeName = rtNameInfos[0];
				// Any missing field, or a failed download that leaves rtInfo null, skips the
				// route.
				JSONObject rtInfo = readJsonObject(StringDecoder.decode(urlParts[2]) + routeName, out);

				String routeNameFromServer;
				String color;
				JSONArray routes;
				try {
					routeNameFromServer = rtInfo.getString("description");
					// text_color is read only so that services lacking it are skipped.
					rtInfo.getString("text_color");
					color = rtInfo.getString("color");
					routes = rtInfo.getJSONArray("routes");
				} catch (Exception e1) {
					continue;
				}
				try {
					for (int ii = 0; ii < routes.length(); ii++) {
						JSONObject routeObj = routes.getJSONObject(ii);
						// ":" becomes "!" so that later code can split the service off the route
						// key.
						String rId = routeObj.getString("id").replace(":","!");
						String destName = routeObj.getString("destination");
						String originName = saveRouteStops(rId,0, routeObj.getJSONArray("stops"),stopCodes);
						JSONObject stationRouteObj = new JSONObject();
						stationRouteObj.put("routeId",rId);
						stationRouteObj.put("name",routeName+"@@"+color);
						stationRouteObj.put("departure",originName);
						stationRouteObj.put("destination",destName+"@@"+routeNameFromServer);
						stationRouteObj.put("english",routeName+"@@"+color);
						stationRouteObj.put("departureen",originName);
						stationRouteObj.put("destinationen",destName);
						routesJson.put(stationRouteObj);
						routeIds.add(rId);
					}
				} catch (Exception e1) {
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The first sighting of a stop code wins in both maps. jsonPattern must not be null.
	 */
	public void collectPatternStops(JSONObject jsonPattern, HashMap stopMap, HashMap stopCodes) {
		JSONArray patterns = jsonPattern.getJSONArray("patterns");
		for (int patItr=0;patItr<patterns.length();patItr++) {
			JSONObject pattern = patterns.getJSONObject(patItr);
			JSONArray pstops = pattern.getJSONArray("stops");
			for (int ii2 = 0; ii2 < pstops.length(); ii2++) {
				JSONObject stoploc = pstops.getJSONObject(ii2);
				String stopId2 = stoploc.get("stopCode").toString();
				String id2 = stoploc.get("id").toString();
				double lat = stoploc.getJSONObject("coordinate").getDouble("latitude");
				double lon = stoploc.getJSONObject("coordinate").getDouble("longitude");
				String nameDescription = stoploc.get("name").toString();
				if (!stopMap.containsKey(stopId2)) {
					stopMap.put(stopId2,new StopLocation(stopId2,nameDescription,nameDescription,nameDescription,lat,lon));
				}
				if (!stopCodes.containsKey(stopId2)) {
					stopCodes.put(stopId2, id2);
				}
			}
		}
	}

	public boolean downloadHttps(String url,String fileName) {
		// "+" from form encoding is sent as "%20". Only a 200 reply writes the file and returns
		// true.
		url = url.replace("+", "%20");
		boolean fileDownloaded=false;
		try {
			int BUFFER_SIZE = 8192;
			if (debug) System.out.println("[BUS] Downloading ...." + url);
			URL urlObj = new URL(url);
			HttpsURLConnection conn = (HttpsURLConnection) urlObj.openConnection();
			conn.setRequestMethod("GET");
			conn.setRequestProperty("User-Agent", USER_AGENT);
			int responseCode = conn.getResponseCode();

			if (responseCode == HttpURLConnection.HTTP_OK) {
				InputStream inputStream = conn.getInputStream();
				FileOutputStream outputStream = new FileOutputStream(fileName);

				int bytesRead = -1;
				byte[] buffer = new byte[BUFFER_SIZE];
				while ((bytesRead = inputStream.read(buffer)) > 0) {
					outputStream.write(buffer, 0, bytesRead);
				}
				outputStream.close();
				inputStream.close();
				fileDownloaded=true;
				if (debug)
					System.out.println("File downloaded to " + fileName);
			} else {
				if (debug)
					System.out.println("No file to download. Server replied HTTP code: " + responseCode);
			}
			conn.disconnect();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return fileDownloaded;
	}

	public boolean fetchStopTimes(String timingPK, String routePrefix, String url, String smsKey) {
		boolean fetched=false;
		downloadOk=false;

		try {
			JSONArray timings;
			String[] cmds = timingPK.split("&");
			String routeKey;
			String cacheKey;

			if (cmds.length == 3) {
				routeKey=cmds[0];
				cacheKey = cmds[1];
				// A 3-part key first clears any stored estimate for this route and stop, so a
				// failed fetch leaves no stale text.
				EstimateTimeInfo.insertSingaporeEstimateTime(routeKey, cmds[2], null, null, null, -1, null);
			} else {
				cacheKey = "";
				routeKey = "";
			}
			Date lastCacheTime=(Date)cacheTimes.get(cacheKey);
			// Stop times are cached for 5000 ms per stop key. The timestamp is stored only when
			// timings were obtained.
			if (useCache && lastCacheTime!=null && new Date().getTime()-lastCacheTime.getTime() < 5000) {
				ReadBusInfoDB.log("Use Cache: " + cacheKey);
				timings = (JSONArray) cacheData.get(cacheKey);
			} else {
				if (debug) System.out.println("[BUS] Downloading ...." + url);
				URL urlObj = new URL(url);
				HttpURLConnection conn = (HttpURLConnection) urlObj.openConnection();
				conn.setRequestMethod("GET");
				conn.setRequestProperty("accept", "application/json");
				conn.setRequestProperty("User-Agent", USER_AGENT);
				int responseCode = conn.getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_OK) {
					InputStream is = conn.getInputStream();
					InputStreamReader isr = new InputStreamReader(is);
					BufferedReader in = new BufferedReader(isr);
					String inputLine;
					StringBuilder sb = new StringBuilder();
					while ((inputLine = in.readLine()) != null) {
						sb.append(inputLine);
					}
					in.close();
					isr.close();
					is.close();
					JSONObject json = new JSONObject(sb.toString());
					timings = json.getJSONArray("busTimes");
				} else {
					if (debug) System.out.println("No file to download. Server replied HTTP code: " + responseCode);
					timings = null;
				}
				conn.disconnect();
				if (timings!=null) {
					cacheTimes.put(cacheKey,new Date());
					cacheData.put(cacheKey,timings);
				}
			}
			if (timings!=null) {
				String lastStopName="";
				try {
					RouteInfo cinfo = ReadBusInfoDB.getRouteInfo(routeKey);
					lastStopName=cinfo.destination.trim().replace("'","").toLowerCase();
				} catch (Exception e) {
				}
				ArrayList stops=ReadStopInfo.getStopInfoByRouteId(routeKey);
				// The route must have at least one stop. Its last stop's location id, minus the
				// prefix, is the terminus the feed must report.
				StopInfo sinfo=(StopInfo) stops.get(stops.size()-1);
				// Route keys look like a 3-character prefix, then the service, then "!" and the
				// rest. This works because loadTimetables turns ":" in route ids into "!". For
				// example, "abcX5!2" yields "X5".
				String mnemoService=routeKey.substring(3).split("!")[0];
				for(int i=0;i<timings.length();i++) {
					JSONObject serviceArray = timings.getJSONObject(i);
					if (!serviceArray.getString("mnemoService").equals(mnemoService)) continue;
					JSONArray stop1Array	= serviceArray.getJSONArray("timeDatas");
					if (stop1Array!=null) {
						StringBuilder sb=new StringBuilder();
						String firstBusTimeEst="";
						int busDisplayCount=1;
						String firstVehicle=null;
						int firstMinutes=-1;
						// Only the first three entries are examined. Entries rejected by the
						// terminus check still use up one of the three.
						for (int i1 = 0; i1 < stop1Array.length() && i1<3; i1++) {

							JSONObject stop1Item = stop1Array.getJSONObject(i1);
							String busTime = stop1Item.getString("time");
							String subject=stop1Item.getString("nameDest");
							String terminus = stop1Item.getString("terminus");
							String n1=subject.replace("'", "").toLowerCase();
							// keep only buses ending at this route's last stop or destination
							if (!(terminus.equals(sinfo.stopLocationId.substring(3))
									|| !n1.isEmpty() && !lastStopName.isEmpty() && n1.equals(lastStopName))) {
								continue;
							}
							// The feed gives whole minutes, and this converts them to seconds.
							// Anything up to 60 seconds is shown as "<1 min".
							int mintoGo = stop1Item.getInt("minutes")*60;
							String vehicle="";
							try {
								vehicle = stop1Item.getString("busId");
								if (!vehicle.isEmpty()) {
									vehicle = "Veh:"+vehicle+", ";
								}
							} catch (Exception e1) {
							}
							String emphasizeStart="";
							String emphasizeEnd="";
							if (busDisplayCount==1) {
								emphasizeStart="<big><big>";
								emphasizeEnd="</big></big>";
							}

							String minutesDisplay="";
							if (mintoGo>=0) {
								String subjectLine="";
								if (busDisplayCount==1) {
									subjectLine="To "+subject+"<br>";
								}
								if (mintoGo<=60) {
									minutesDisplay=subjectLine+"\u25cf <b><font color=\"#0000aa\">"+emphasizeStart+"&lt;1"+emphasizeEnd+" min</font></b>";
								} else if (busDisplayCount!=1) {
									minutesDisplay=subjectLine+"\u25cf next"+busDisplayCount+": <b><font color=\"#0000aa\">"+(mintoGo/60)+" min</font></b>";
								} else {
									minutesDisplay=subjectLine+"\u25cf <b><font color=\"#0000aa\">"+emphasizeStart+(mintoGo/60)+emphasizeEnd+" min</font></b>";
								}
								if (!busTime.isEmpty()) {
									minutesDisplay+=" ("+vehicle+"Arrival at "+busTime+")";
								}
								busDisplayCount++;
							}
							if (busDisplayCount==2) {
								firstMinutes=mintoGo;
								firstBusTimeEst=busTime;
								firstVehicle=vehicle;
							}
							if (!sb.toString().isEmpty()) {
								sb.append("<br>");
							}
							sb.append(minutesDisplay);
						}
						EstimateTimeInfo.insertSingaporeEstimateTime(routeKey, smsKey, firstVehicle, firstBusTimeEst, firstBusTimeEst, firstMinutes, sb.toString());
						System.out.println(timingPK+"..."+sb);

					}
					break;
				}
				fetched=true;
			}
			// downloadOk is set even when the server replied with an error. fetched tells whether
			// timings arrived.
			downloadOk=true;
			return fetched;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return fetched;
	}

	public boolean buildEstimates(String routeKey,String smsKey, JSONArray timings, boolean checkDestination, String vehicleId) {
		if (timings==null) {
			return false;
		}
		RouteInfo cinfo = ReadBusInfoDB.getRouteInfo(routeKey);
		if (cinfo==null) return false;
		String routNumber=cinfo.name;
		String startStopId=smsKey.split("_")[0];
		ReadStopInfo.getStopInfoByRouteId(routeKey);
		StringBuilder sb=new StringBuilder();
		StringBuilder sb2=new StringBuilder();

		ArrayList filtered= new ArrayList();
		for (int ii1 = 0; ii1 < timings.length(); ii1++) {
			JSONObject serviceObj = timings.getJSONObject(ii1);
			String serviceName ="";
			if (serviceObj.has("service_name")) {
				serviceName = serviceObj.getString("service_name");
			} else if  (serviceObj.has("routeName")) {
				serviceName = serviceObj.getString("routeName");
			}

			if (!serviceName.equals(routNumber)) continue;
			JSONArray timeDatas = serviceObj.getJSONArray("departures");
			if (timeDatas!=null) {

				for(int i2=0;i2<timeDatas.length();i2++) {
					JSONObject busTime = timeDatas.getJSONObject(i2);
					String lastDest = busTime.getString("destination");
					lastDest = fixDestination(serviceName,lastDest);
					if (checkDestination) {
						String bestRouteId=findAlternateRoute(routeKey, serviceName, lastDest, startStopId);

						if (bestRouteId==null || !bestRouteId.equals(routeKey)) continue;
					}
					filtered.add(busTime);
				}
			}
		}
		Collections.sort(filtered,new MinutesComparator(this));
		int displayAim=1;
		String firstVehicle=null;
		int firstMinutes=-1;
		int i1=0;
		String firstBusTimeEst="";
		boolean foundBus=false;
		while(i1<filtered.size() && displayAim<4) {
			JSONObject busTime = (JSONObject) filtered.get(i1);
			String lastDest = busTime.getString("destination");
			lastDest = fixDestination(routNumber,lastDest);
			String vehicle = busTime.get("vehicle_id").toString();
			if (vehicle==null || vehicle.equals("null")) {
				vehicle="";
			}
			String time;
			// When a vehicleId is given, every other vehicle is passed over. It counts toward
			// neither the three-bus limit nor foundBus.
			if (vehicleId!=null && !vehicleId.equals(vehicle)) {
				time=firstBusTimeEst;
			} else {
				time = formatTime(busTime.getString("departure_time_iso"));
				int mintoGo = busTime.getInt("minutes")*60;
				String vehicleInfo="";
				if (!vehicle.isEmpty()) {
					vehicleInfo="Vehicle: "+vehicle+" ";
				}
				String emphasizeStart="";
				String emphasizeEnd="";
				if (displayAim==1) {
					emphasizeStart="<big><big>";
					emphasizeEnd="</big></big>";
				}

				String minutesDisplay;
				String minutesDisplay2;
				if (mintoGo>=0) {
					String subjectLine="";
					if (displayAim==1) {
						subjectLine="To "+lastDest+"<br>";
					}
					if (mintoGo<=60) {
						minutesDisplay=subjectLine+"\u25cf <b><font color=\"#0000aa\">"+emphasizeStart+"&lt;1"+emphasizeEnd+" min</font></b>";
						minutesDisplay2="";
					} else if (displayAim==1) {
						minutesDisplay=subjectLine+"\u25cf <b><font color=\"#0000aa\">"+emphasizeStart+Math.round(mintoGo/60.0)+emphasizeEnd+" min</font></b>";
						minutesDisplay2="";
					} else {
						double minutes=mintoGo/60.0;
						int roundedMinutes=(int) Math.round(minutes);
						minutesDisplay=subjectLine+"\u25cf <b><font color=\"#0000aa\">"+Math.round(minutes)+" min</font></b>";
						minutesDisplay2="<font color=\"#007700\">\u25cf</font><b><font color=\"#000077\"> "+roundedMinutes+"min</font></b>";
					}
					if (!time.isEmpty() && !vehicleInfo.isEmpty()) {
						minutesDisplay+=" ("+vehicleInfo+")";
					}
					displayAim++;
				} else {
					minutesDisplay="";
					minutesDisplay2="";
				}
				if (displayAim==2) {
					firstVehicle=vehicle;
					firstMinutes=mintoGo;
				} else {
					time=firstBusTimeEst;
				}

				if (!minutesDisplay.isEmpty()) {
					if (!sb.toString().isEmpty()) {
						sb.append("<br>");
					}
					sb.append(minutesDisplay);
				}
				if (!minutesDisplay2.isEmpty()) {
					if (!sb2.toString().isEmpty()) {
						sb2.append("&emsp;");
					}
					sb2.append(minutesDisplay2);
				}
				foundBus=true;
			}
			i1++;
			firstBusTimeEst=time;
		}
		if (foundBus) {
			EstimateTimeInfo.insertSingaporeEstimateTime(routeKey, smsKey, firstVehicle, firstBusTimeEst, firstBusTimeEst, firstMinutes, sb.toString()+"<!-- "+sb2+" -->");
			if (debug)
				System.out.println(routeKey+" "+cinfo.destination+" "+smsKey+"..."+sb);
			return true;
		}
		return false;
	}
	public boolean queryStopTimes(String timingPK,HashMap callbackMap, Object callbackLock) {
		this.callbackMap=callbackMap;
		this.callbackLock=callbackLock;

		String[] cmds = timingPK.split("&");
		// Keys with fewer than three parts return false without marking the callback done.
		if (cmds.length<3) return false;
		String routeKey=cmds[0];
		String stopKey=cmds[1];
		String smsKey=cmds[2];
		String mnemoPrefix3=routeKey.substring(0, 3);
		String suffix5=routeKey.substring(3);
		// The stop code is the stop key minus its 3-character prefix. "+" from form encoding
		// becomes "%20" in the query.
		String url = ApiEndpoints.schemePrefix(0)+"ws.mybustracker"+BusDataPreparer4.getApiVersion()+".co.uk/"+"?module=json&key="+buildSignature()+"&function=getBusTimes&stopId="+URLEncoder.encode(stopKey.substring(3)).replace("+","%20");

		boolean ok=fetchStopTimes(timingPK, mnemoPrefix3, url, smsKey);
		if (this.callbackMap!=null && this.callbackLock !=null) {
			markCallbackDone(timingPK);
		}
		return ok;

	}

	public boolean exportAgencyData(String inputDir, JSONObject stops, JSONObject stations,JSONObject routes, HashMap stopCodes) {
		debug=true;

		// The output arrays and id sets are reset so that repeated exports do not accumulate.
		// Setting debug here turns it on for every instance.
		this.stationsJson = new JSONArray();
		this.stopsJson = new JSONArray();
		this.routesJson = new JSONArray();
		stopIds = new HashSet();
		routeIds = new HashSet();
		String outRoute=inputDir+"/AgencyRoute"+agencyCode+".json";
		String outRouteStop=inputDir+"/RouteStop"+agencyCode+".json";
		String url=StringDecoder.decode(urlParts[3]);

		HashMap saTimingsMap = loadServiceDescriptions(url,outRoute);
		loadTimetables(saTimingsMap,outRouteStop,stopCodes);
		try {
			stops.put("result",stopsJson);
			stations.put("result",stationsJson);
			routes.put("result",routesJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return true;
	}


	public String saveLondonStops(String routeKey, int dir, JSONArray sstops, HashMap stopCodes) {
		int orderNo=0;
		String stopId=null;
		String firstStopName="";
		try {
			for (int i1 = 0; i1 < sstops.length(); i1++) {
				JSONObject jsonStop = sstops.getJSONObject(i1);
				String stopName = jsonStop.getString("name").replace(",", "");
				String lat = jsonStop.getJSONObject("coordinate").get("latitude").toString();
				String lon = jsonStop.getJSONObject("coordinate").get("longitude").toString();
				try {
					stopId = jsonStop.getString("stopCode");
					stopCodes.put(stopId, jsonStop.getString("id"));
				} catch(Exception e1) {
					System.err.println("No stopid in route:" + routeKey + " " + stopName);
					continue;
				}

				orderNo++;
				if (orderNo==1) {
					firstStopName=stopName;
				}
				JSONObject stopRouteObj = new JSONObject();
				stopRouteObj.put("goBack",dir);
				stopRouteObj.put("seqNo",orderNo);
				stopRouteObj.put("routeId",routeKey);
				stopRouteObj.put("stationNameZh",stopName);
				stopRouteObj.put("stationId",stopId+"_"+dir);
				stopRouteObj.put("longitude",lon);
				stopRouteObj.put("latitude",lat);
				stopRouteObj.put("stopLocationId",stopId);
				stopRouteObj.put("stationEn",stopName);
				stationsJson.put(stopRouteObj);
				if (!stopIds.contains(stopId))  {
					JSONObject stopObj = new JSONObject();
					stopObj.put("id",stopId);
					stopObj.put("lon",lon);
					stopObj.put("lat",lat);
					stopObj.put("name",stopName);
					stopObj.put("english",stopName);
					stopsJson.put(stopObj);
					stopIds.add(stopId);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return firstStopName;
	}

	public HashMap loadServiceIds(JSONArray rts, HashMap rtIdMap) {
		if (rts==null) return rtIdMap;
		try {
			for (int ii = 0; ii < rts.length(); ii++) {
				String name = rts.getJSONObject(ii).getString("name");
				String description = rts.getJSONObject(ii).getString("description");

				// The first entry for a name wins.
				if (rtIdMap.get(name) != null) {
					System.err.println("Duplicate RouteID:" + name );
					continue;
				}
				rtIdMap.put(name,name+"@@"+description);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (debug) System.out.println(rtIdMap);

		return rtIdMap;
	}

	/**
	 * Returns null when the download or the parse fails.
	 */
	public JSONObject fetchRoutePattern(String gIneoRefLine) {
		try {
			String jsonData = ApiEndpoints.schemePrefix(1)+StringDecoder.decode("ENlfottjhximawnmabptim.hcvosmr/prcohuxtoebPwaltatlelrgnjsq?krjoduvtiea_dnnatmeei=x")+gIneoRefLine;
			String out="tmp/routePattern"+gIneoRefLine;
			System.out.println("Download routePattern for "+gIneoRefLine);

			downloadInThread(jsonData, out);
			if (!downloadOk) return null;
			String fileContent=FileUtil.read(out,"UTF-8");
			return new JSONObject(fileContent);
		} catch (Exception e) {
			return null;
		}
	}

	public void loadServiceDestinations(HashMap rtDescMap, String outRouteStop, HashMap stopCodes) {
		try {
			ArrayList keys = new ArrayList();
			keys.addAll(rtDescMap.keySet());
			RouteKeyComparator comparator = new RouteKeyComparator(this);
			Collections.sort(keys, comparator);
			for (Iterator iter = keys.iterator(); iter.hasNext();) {
				String key = (String) iter.next();
				String rtInfo = (String) rtDescMap.get(key);
				// Values must have at least three "@@" parts, as loadRouteDescriptions builds
				// them. Commas are removed first.
				String[] routes = rtInfo.replace(",", "").trim().split("@@");
				key = routes[0];
				String desc = routes[2];

				String jsonData = ApiEndpoints.schemePrefix(1)+StringDecoder.decode("ENlnostqhsilatnkaxpqis.fcaoo.gugkv/vrwoxuktzepPtavtitnelrqncsq?yryoiuntoeg_anhadmcem=l")+key;
				System.out.println("Processing: "+jsonData);
				String fileContent = BusDataClient.fetchHkDataWithOptions(jsonData, "get", null, "x", true, 3);
				if (fileContent==null) {
					System.err.println("Cant download");
					continue;
				}
				// The raw reply is saved before parsing, so it is kept even when it fails to
				// parse.
				FileUtil.writeFile(dataDir+"/servicename"+key, fileContent);

				JSONObject jsonObj;
				try {
					jsonObj = new JSONObject(fileContent);
				} catch (Exception e1) {
					System.err.println("Cant parse json: ");
					continue;
				}
				try {
					JSONObject routeObj = jsonObj.getJSONObject("route");
					String description = routeObj.getString("description");
					routeObj.getString("textColor");
					String color = routeObj.getString("color");
					JSONArray patterns = jsonObj.getJSONArray("patterns");
					for (int itr = 0; itr< patterns.length(); itr++) {
						JSONObject pattern = patterns.getJSONObject(itr);
						// Each pattern becomes its own route, "key_0", "key_1" and so on.
						String rId= key+"_"+itr;
						String destName = pattern.getString("destination");
						String originName = pattern.getString("origin");
						saveLondonStops(rId,0, pattern.getJSONArray("stops"),stopCodes);
						JSONObject routeStopObj = new JSONObject();
						routeStopObj.put("routeId",rId);
						routeStopObj.put("name",key+"@@"+color+"##"+desc);
						routeStopObj.put("departure",originName);
						routeStopObj.put("destination",destName+"@@"+description);
						routeStopObj.put("english",key+"@@"+color+"##"+desc);
						routeStopObj.put("departureen",originName);
						routeStopObj.put("destinationen",destName);
						routesJson.put(routeStopObj);
						routeIds.add(rId);
					}
				} catch (Exception e1) {
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean downloadFile(String url, String fileName) {
		lastUrl=url;
		// Any URL containing "https" anywhere is handed to downloadHttps. lastUrl is recorded even
		// if the download fails.
		if (url.contains("https")) {
			return downloadHttps(url, fileName);
		}
		String encodedUrl = url.replace("+", "%20");
		boolean fileDownloaded=false;
		try {
			int BUFFER_SIZE = 8192;
			if (debug) System.out.println("[BUS] Downloading ...." + encodedUrl);
			URL urlObj = new URL(encodedUrl);
			HttpURLConnection conn = (HttpURLConnection) urlObj.openConnection();
			conn.setRequestMethod("GET");
			conn.setRequestProperty("User-Agent", USER_AGENT);
			int responseCode = conn.getResponseCode();

			if (responseCode == HttpURLConnection.HTTP_OK) {
				InputStream inputStream = conn.getInputStream();
				FileOutputStream outputStream = new FileOutputStream(fileName);

				int bytesRead = -1;
				byte[] buffer = new byte[BUFFER_SIZE];
				while ((bytesRead = inputStream.read(buffer)) > 0) {
					outputStream.write(buffer, 0, bytesRead);
				}
				outputStream.close();
				inputStream.close();
				fileDownloaded=true;
				if (debug)
					System.out.println("File downloaded to " + fileName);
			} else {
				if (debug)
					System.out.println("No file to download. Server replied HTTP code: " + responseCode);
			}
			conn.disconnect();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return fileDownloaded;
	}

	public boolean buildLondonEstimates(String routeKey, String smsKey, JSONArray timings, boolean checkDestination, String vehicleId) {
		if (timings==null) {
			return false;
		}
		RouteInfo cinfo = ReadBusInfoDB.getRouteInfo(routeKey);
		if (cinfo==null) return false;
		String routNumber=cinfo.name;
		cinfo.destination.toLowerCase();
		String startStopId=smsKey.split("_")[0];
		ReadStopInfo.getStopInfoByRouteId(routeKey);
		boolean foundBus=false;
		for (int ii1 = 0; ii1 < timings.length(); ii1++) {
			JSONObject serviceObj = timings.getJSONObject(ii1);
			String serviceName = serviceObj.getString("routeName");
			if (!serviceName.equals(routNumber)) continue;
			JSONArray timeDatas = serviceObj.getJSONArray("departures");
			if (timeDatas==null) continue;
			StringBuilder sb=new StringBuilder();
			StringBuilder sb2=new StringBuilder();
			int firstMinutes=-1;
			String firstVehicle=null;
			String firstBusTimeEst="";
			int displayAim=1;
			for (int i2 = 0; i2 < timeDatas.length() && displayAim<4; i2++) {
				JSONObject busTime = timeDatas.getJSONObject(i2);
				String destination = busTime.getString("destination");
				destination.toLowerCase();
				String lastDest = fixDestination(serviceName, destination);
				String vehicle = busTime.get("vehicleId").toString();
				if (vehicle==null || vehicle.equals("null")) {
					vehicle="";
				}
				// The vehicle filter runs before counting, so skipped vehicles never take a
				// display slot.
				if (vehicleId!=null && !vehicleId.equals(vehicle)) continue;
				vehicleRoutes.get(vehicle);
				if (checkDestination) {
					String bestRouteId=findAlternateRoute(routeKey, serviceName, lastDest, startStopId);
					if (bestRouteId==null || !bestRouteId.equals(routeKey)) continue;
				}
				// minutesUntil returns seconds, or -1 once the time has passed, so a departed bus
				// is never shown.
				int mintoGo = minutesUntil(busTime.getString("departureTime"));
				// The first five characters of ineoUTCTime are shown as "HH:mm".
				String time = busTime.getString("ineoUTCTime").substring(0, 5);
				String vehicleInfo = !vehicle.isEmpty() ? "Vehicle: "+vehicle+" " : "";
				String emphasizeStart="";
				String emphasizeEnd="";
				if (displayAim==1) {
					emphasizeStart="<big><big>";
					emphasizeEnd="</big></big>";
				}
				if (mintoGo>=0) {
					String subjectLine="";
					if (displayAim==1) {
						subjectLine="To "+lastDest+"<br>";
					}
					String minutesDisplay;
					String minutesDisplay2;
					if (mintoGo<=60) {
						minutesDisplay=subjectLine+"\u25cf <b><font color=\"#0000aa\">"+emphasizeStart+"&lt;1"+emphasizeEnd+" min</font></b>";
						minutesDisplay2="";
					} else if (displayAim!=1) {
						double minutes=mintoGo/60.0;
						int roundedMinutes=(int) Math.round(minutes);
						minutesDisplay=subjectLine+"\u25cf <b><font color=\"#0000aa\">"+Math.round(minutes)+" min</font></b>";
						minutesDisplay2="<font color=\"#007700\">\u25cf</font><b><font color=\"#000077\"> "+roundedMinutes+"min</font></b>";
					} else {
						minutesDisplay=subjectLine+"\u25cf <b><font color=\"#0000aa\">"+emphasizeStart+Math.round(mintoGo/60.0)+emphasizeEnd+" min</font></b>";
						minutesDisplay2="";
					}
					if (!time.isEmpty()) {
						minutesDisplay+=" ("+vehicleInfo+"at "+time+")";
					}
					if (++displayAim==2) {
						firstBusTimeEst=time;
						firstMinutes=mintoGo;
						firstVehicle=vehicle;
					}
					if (!minutesDisplay.isEmpty()) {
						if (!sb.toString().isEmpty()) {
							sb.append("<br>");
						}
						sb.append(minutesDisplay);
					}
					if (!minutesDisplay2.isEmpty()) {
						if (!sb2.toString().isEmpty()) {
							sb2.append("&emsp;");
						}
						sb2.append(minutesDisplay2);
					}
					foundBus=true;
				}
			}
			// The first service entry that yields any bus stores the estimate and ends the method.
			// Later entries with the same name are ignored.
			if (foundBus) {
				EstimateTimeInfo.insertSingaporeEstimateTime(routeKey, smsKey, firstVehicle, firstBusTimeEst, firstBusTimeEst, firstMinutes, sb.toString()+"<!-- "+sb2+" -->");
				if (debug)
					System.out.println(routeKey+" "+cinfo.destination+" "+smsKey+"..."+sb);
				return true;
			}
		}
		return false;
	}

	public boolean queryLondonStopTimes(String timingPK, HashMap callbackMap, Object callbackLock) {
		this.callbackMap=callbackMap;
		this.callbackLock=callbackLock;

		String[] cmds = timingPK.split("&");
		if (cmds.length<3) return false;
		String routeKey=cmds[0];
		String stopKey=cmds[1];
		String smsKey=cmds[2];
		String mnemoPrefix3=routeKey.substring(0, 3);
		String suffix5=routeKey.substring(3);
		String laptId=(String) ReadBusInfoDB.londonLaptIdStopId.get(stopKey.substring(3));
		// The stop code without its prefix must map to a lapt id. Otherwise this returns false
		// without marking the callback done.
		if (laptId==null) return false;
		boolean ok = queryEdinburghTimes(timingPK, mnemoPrefix3, StringDecoder.decode(urlParts[4])+laptId, smsKey);
		if (this.callbackMap!=null && this.callbackLock !=null) {
			markCallbackDone(timingPK);
		}
		return ok;
	}

	public boolean exportLondonData(String gExportDir, JSONObject stops, JSONObject stations,
			JSONObject routes, HashMap stopCodes) {
		debug=true;
		// Raw route replies are written under dataDir, so it must exist first.
		File ffext = new File(dataDir);
		if (!ffext.exists()) ffext.mkdirs();
		stationsJson = new JSONArray();
		stopsJson = new JSONArray();
		routesJson=new JSONArray();
		stopIds = new HashSet();
		routeIds = new HashSet();
		String outRoute=gExportDir+"/AgencyRoute"+agencyCode+".json";
		String outRouteStop=gExportDir+"/RouteStop"+agencyCode+".json";
		String jsonData = ApiEndpoints.schemePrefix(1)+StringDecoder.decode("ENleoetshhibabnqabpliv.tcyod.oulkz/wrzoiuytbepsa/eawltlz");
		HashMap rtInfo=loadRoutesJson(jsonData,outRoute);
		loadServiceDestinations(rtInfo,outRouteStop,stopCodes);

		try {
			stops.put("result",stopsJson);
			stations.put("result",stationsJson);
			routes.put("result",routesJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Inputs shorter than 10 characters give "". "1234567890" gives "67890", while "123456789"
	 * gives "".
	 */
	public String lastFiveChars(String in) {
		String out = "";
		if (in.length()<10) {
			return out;
		}
		return in.substring(in.length()-5);
	}

	public HashMap loadRouteDescriptions(JSONArray rts,HashMap rtDescMap) {
		if (rts==null) return rtDescMap;
		try {
			for (int ii = 0; ii < rts.length(); ii++) {
				String agency = rts.getJSONObject(ii).getString("name");
				String rname = rts.getJSONObject(ii).getString("description");
				String group = rts.getJSONObject(ii).getString("group");

				// The value is name, description and group joined by "@@"; loadServiceDestinations
				// reads all three.
				if (rtDescMap.get(agency) != null) {
					System.err.println("Duplicate RouteID:" + agency );
					continue;
				}
				rtDescMap.put(agency,agency+"@@"+rname+"@@"+group);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (debug) System.out.println(rtDescMap);

		return rtDescMap;
	}
	// runs the download on its own thread; the result is left in downloadOk
	public boolean downloadInThread(String url, String to) {
		RouteLoadThread rt = new RouteLoadThread(this,url,to);
		rt.start();
		try {
			rt.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean queryEdinburghTimes(String timingPK, String routePrefix, String url, String smsKey) {
		boolean buildEstimateOk=false;
		downloadOk=false;
		try {
			JSONArray timings=null;
			String[] parts = timingPK.split("&");
			String routeKey;
			String cacheKey;
			if (parts.length >= 3) {
				routeKey = parts[0];
				cacheKey = parts[1];
				EstimateTimeInfo.insertSingaporeEstimateTime(routeKey, parts[2], null, null, null, -1, null);
			} else {
				cacheKey = "";
				routeKey = "";
			}
			String vehicleId=null;
			// A fourth key part restricts the estimate to that vehicle.
			if (parts.length >= 4) {
				vehicleId = parts[3];
			}
			// The "EDB2:" prefix keeps this source's entries apart in the cacheTimes and cacheData
			// maps shared by every instance.
			String key ="EDB2:"+cacheKey;
			StringBuilder sb = new StringBuilder();
			JSONArray cached;
			boolean ok;
			Date decacheTime = (Date) cacheTimes.get(key);

			if (useLocalFile) {
				String fileContent=FileUtil.read("edbstoptimes.json","UTF-8");
				cached = new JSONArray(fileContent);
				ok=true;
			} else if (!useCache || decacheTime == null || new Date().getTime()-decacheTime.getTime() >= 5000) {
				cached = null;
				ok = false;
			} else {
				ReadBusInfoDB.log("Use Cache: " + key);
				cached = (JSONArray) cacheData.get(key);
				ok = true;
			}
			if (!ok) {
				if (debug) System.out.println("[BUS] Downloading ...." + url);
				URL urlObj = new URL(url);
				HttpURLConnection conn = (HttpURLConnection) urlObj.openConnection();
				conn.setRequestMethod("GET");
				conn.setRequestProperty("accept", "application/json");
				conn.setRequestProperty("User-Agent", USER_AGENT);
				int responseCode = conn.getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_OK) {
					InputStream is = conn.getInputStream();
					InputStreamReader isr = new InputStreamReader(is);
					BufferedReader in = new BufferedReader(isr);
					String inputLine;
					while ((inputLine = in.readLine()) != null) {
						sb.append(inputLine);
					}
					in.close();
					isr.close();
					is.close();
					// A bare "[]" body means no services. Any other body must be an object, and
					// one without "services" falls back to the cached array.
					if (sb.toString().equals("[]")) {
						timings=new JSONArray();
					} else {
						JSONObject json = new JSONObject(sb.toString());
						if (json.has("services")) {
							timings = json.getJSONArray("services");
						} else {
							timings = cached;
						}
					}
					if (debug) {
						FileUtil.writeFile("edbstoptimes.json", timings.toString());
					}
				} else {
					if (debug) System.out.println("No file to download. Server replied HTTP code: " + responseCode);
				}
				conn.disconnect();
				if (timings!=null) {
					cacheTimes.put(key, new Date());
					cacheData.put(key, timings);
				}
			} else {
				timings = cached;
			}
			boolean checkDestination=true;

			buildEstimateOk=buildEstimates(routeKey,smsKey,timings,checkDestination,vehicleId);
			downloadOk=true;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return buildEstimateOk;
	}
	public boolean queryEdinburghStopTimesOld(String timingPK, HashMap callbackMap, Object callbackLock) {
		boolean downloadOk = false;
		this.callbackMap=callbackMap;
		this.callbackLock=callbackLock;

		String[] cmds = timingPK.split("&");
		if (cmds.length<3) return downloadOk;
		String routeKey=cmds[0];
		String stopKey=cmds[1];
		String smsKey=cmds[2];
		String mnemoPrefix3=routeKey.substring(0, 3);
		String suffix5=routeKey.substring(3);
		String url = ApiEndpoints.schemePrefix(1)+"tfe-opendata.com/api/v1/live_bus_times/"+smsKey.substring(3).split("_")[0];

		downloadOk = queryEdinburghTimesAlt(timingPK,mnemoPrefix3,url,smsKey);

		if (this.callbackMap!=null && this.callbackLock !=null) {
			markCallbackDone(timingPK);
		}
		return downloadOk;
	}

	public boolean exportEdinburghData(String inputDir, JSONObject stops, JSONObject stations,
			JSONObject routes, HashMap stopCodes) {
		debug=true;
		this.stationsJson = new JSONArray();
		this.stopsJson = new JSONArray();
		this.routesJson = new JSONArray();
		stopIds = new HashSet();
		routeIds = new HashSet();

		String outRoute=inputDir+"/AgencyRoute"+agencyCode+".json";
		String outRouteStop=inputDir+"/Stop"+agencyCode+".json";
		String outAgency=inputDir+"/Agency"+agencyCode+".json";
		String url2=StringDecoder.decode(urlParts[3]);
		// Colours and stops must be loaded before services, which take both maps as input.
		HashMap rtColorMap = loadAgencyColors(url2,outAgency);

		String url1=ApiEndpoints.schemePrefix(1)+"tfe-opendata.com/api/v1/stops";
		HashMap stopsMap=loadStops(url1,outRouteStop,stopCodes);

		String url=ApiEndpoints.schemePrefix(1)+"tfe-opendata.com/api/v1/services";
		loadServices(url,outRoute, stopsMap,rtColorMap,stopCodes);
		try {
			stops.put("result",stopsJson);
			stations.put("result",stationsJson);
			routes.put("result",routesJson);
			System.err.println("Remember to run BusUtil/GetEdinburghBusShape.java to get edinburgh bus shape");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Unlike the other loaders, a repeated name overwrites the earlier value.
	 */
	public HashMap loadRouteColors(JSONArray rts,HashMap rtAgencyMap) {
		if (rts==null) return rtAgencyMap;
		try {
			for (int ii = 0; ii < rts.length(); ii++) {
				JSONObject rtJson = rts.getJSONObject(ii);
				String agency = rtJson.getString("name");
				String textColor = rtJson.getString("text_color");
				String color = rtJson.getString("color");
				rtAgencyMap.put(agency,textColor+"@@"+color);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (debug) System.out.println(rtAgencyMap);

		return rtAgencyMap;
	}

	public JSONArray readJsonArray(String url, String file) {
		downloadInThread(url, file);
		if (!downloadOk) return null;
		JSONArray jsonArray = null;
		try {
			String fileContent=FileUtil.read(file, "UTF-8");
			jsonArray = new JSONArray(fileContent);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return jsonArray;
	}

	/**
	 * Only entries already present in callbackMap are flipped to 1. A key the caller never
	 * registered is never added.
	 */
	public void markCallbackDone(String timingPK) {
		synchronized(callbackLock) {
			Integer okDownload = (Integer) callbackMap.get(timingPK);
			if (okDownload != null) {
				callbackMap.put(timingPK, 1);
			}
		}
		return;
	}

	public boolean queryEdinburghTimesAlt(String timingPK, String routePrefix, String url,
			String smsKey) {
		boolean buildEstimateOk=false;
		downloadOk=false;
		try {
			JSONArray bustimes=null;
			String[] parts = timingPK.split("&");
			String routeKey;
			String cacheKey;
			if (parts.length >= 3) {
				routeKey = parts[0];
				cacheKey = parts[1];
				EstimateTimeInfo.insertSingaporeEstimateTime(routeKey, parts[2], null, null, null, -1, null);
			} else {
				cacheKey = "";
				routeKey = "";
			}
			String vehicleId=null;
			if (parts.length >= 4) {
				vehicleId = parts[3];
			}
			Date lastCacheTime=(Date)cacheTimes.get(cacheKey);

			StringBuilder sb = new StringBuilder();
			JSONArray timings;
			boolean ok;
			if (useLocalFile) {
				String fileContent=FileUtil.read("edbstoptimes.json","UTF-8");
				timings = new JSONArray(fileContent);
				ok=true;
			} else if (!useCache || lastCacheTime==null || new Date().getTime()-lastCacheTime.getTime() >= 5000) {
				timings = null;
				ok = false;
			} else {
				ReadBusInfoDB.log("Use Cache: " + cacheKey);
				timings = (JSONArray) cacheData.get(cacheKey);
				ok = true;
			}
			if (!ok) {
				if (debug) System.out.println("[BUS] Downloading ...." + url);
				URL urlObj = new URL(url);
				HttpURLConnection conn = (HttpURLConnection) urlObj.openConnection();
				conn.setRequestMethod("GET");
				conn.setRequestProperty("accept", "application/json");
				conn.setRequestProperty("User-Agent", USER_AGENT);
				int responseCode = conn.getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_OK) {
					InputStream is = conn.getInputStream();
					InputStreamReader isr = new InputStreamReader(is);
					BufferedReader in = new BufferedReader(isr);
					String inputLine;
					while ((inputLine = in.readLine()) != null) {
						sb.append(inputLine);
					}
					in.close();
					isr.close();
					is.close();
					bustimes = new JSONArray(sb.toString());
					if (debug) {
						FileUtil.writeFile("edbstoptimes.json", bustimes.toString());
					}
				} else {
					if (debug) System.out.println("No file to download. Server replied HTTP code: " + responseCode);
				}
				conn.disconnect();
				if (bustimes!=null) {
					cacheTimes.put(cacheKey, new Date());
					cacheData.put(cacheKey, bustimes);
				}
				timings = bustimes;
			}
			if (debug) System.out.println(timings);
			boolean checkDestination=true;
			buildEstimateOk=buildLondonEstimates(routeKey,smsKey,timings,checkDestination,vehicleId);
			downloadOk=true;
		} catch (Exception e) {}
		return buildEstimateOk;
	}
	public JSONObject readJsonObject(String url, String file) {
		downloadInThread(url, file);
		if (!downloadOk) return null;
		JSONObject jsonObj = null;
		try {
			String fileContent=FileUtil.read(file, "UTF-8");
			jsonObj = new JSONObject(fileContent);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return jsonObj;
	}
	// converts an ISO time with a +hh offset to London "HH:mm"
	public String formatTime(String str){
		String res="";
		try {
			SimpleDateFormat sdf0 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			sdf0.setTimeZone(TimeZone.getTimeZone("GMT"));
			String subStop=str.substring(0,19);
			subStop=subStop.replace("T", " ");
			Date date1 = sdf0.parse(subStop);
			// Characters 0 to 18 are read as GMT wall time, and characters 19 to 21 as a signed
			// hour offset that is then removed; offset minutes are ignored. For example, "+01"
			// subtracts one hour before London "HH:mm" is taken. A malformed value gives "".
			sdf0.setTimeZone(TimeZone.getTimeZone("Europe/London"));
			int gmtHours = Integer.parseInt(str.substring(19,22));
			res=sdf0.format(Long.valueOf(date1.getTime()-gmtHours*3600*1000));
			res=res.substring(11,16);
		}catch(Exception e){}
		return res;
	}
	public HashMap loadServiceColors(String url,String file) {
		HashMap routeMap = new HashMap();
		try {
			JSONObject jsonObj = readJsonObject(url, file);
			JSONArray services = jsonObj.getJSONArray("services");
			loadRouteNames(services, routeMap);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return routeMap;
	}
	// seconds from now until the given ISO time, or -1 if it has passed
	public int minutesUntil(String time50) {
		int diff=-1;
		try {
			SimpleDateFormat sdf0 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			sdf0.setTimeZone(TimeZone.getTimeZone("GMT"));
			Date date2 = new Date();

			String subStop=time50.substring(0,19);
			subStop=subStop.replace("T", " ");
			Date date1 = sdf0.parse(subStop);
			long cstTime = date1.getTime();

			// Only the signed hour offset is used, and a parse failure also gives -1.
			int gmtHours = Integer.parseInt(time50.substring(19,22));

			long refTime = date2.getTime();
			diff = (int) ((cstTime-gmtHours*3600*1000) - refTime) / 1000;
			if (diff<0) {
				return -1;
			}
		} catch (Exception e2) {
		}
		return diff;
	}

	public HashMap loadServiceDescriptions(String url, String file) {
		HashMap routeMap = new HashMap();
		try {
			JSONObject jsonObj = readJsonObject(url, file);
			JSONArray services = jsonObj.getJSONArray("services");
			loadServiceIds(services, routeMap);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return routeMap;
	}
	public HashMap loadRoutesJson(String url, String file) {
		HashMap routeMap = new HashMap();
		try {
			String fileContent=BusDataClient.fetchHkData(url, "get", null,"1", 3);
			FileUtil.writeFile(dataDir+"/routes.json", fileContent);

			JSONObject jsonObj = new JSONObject(fileContent);
			JSONArray rts = jsonObj.getJSONArray("routes");
			loadRouteDescriptions(rts,routeMap);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return routeMap;
	}
	public HashMap loadAgencyColors(String url, String file) {
		HashMap routeMap = new HashMap();
		try {
			JSONObject jsonObj = readJsonObject(url, file);
			JSONArray services = jsonObj.getJSONArray("services");
			loadRouteColors(services, routeMap);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return routeMap;
	}
	/**
	 * Returns seconds as a string, in the default time zone. A negative gap gives "0", an hour
	 * apart gives "3600", and unparsable input gives "".
	 */
	public String minutesBetween(String startTime2, String endTime2) {
		String out="";
		try {
			SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMdd HH:mm");
			Date startTime = sdf2.parse(startTime2);
			Date endTime = sdf2.parse(endTime2);
			long refTime = startTime.getTime();
			int diff = (int) (endTime.getTime() - refTime) / 1000;
			if (diff<0) diff=0;
			out=diff+"";
		} catch (Exception e2) {
		}
		return out;
	}
}
