package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.ArchiveHelper;
import com.calretro.busquery.util.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.XML;

public class BusDataPreparer5 {
	public static boolean debug = false;
	public static boolean enabled;
	public static boolean active = false;
	public static String companyPrefix = "hkbC";
	public static String currentSourceName = null;
	static Object lock = new Object();
	
	public void copyDataFiles(String to){
		try {
			appendFile(gmbTempDir + "/route", to + "/route");
			appendFile(gmbTempDir + "/stop", to + "/stop");
			appendFile(gmbTempDir + "/stoplocation", to + "/stoplocation");
			
			String idData[] = FileUtil.readLine(gmbTempDir + "/idmap");
			StringBuilder sb = new StringBuilder();
			for(int i = 0; i < idData.length; i++){
				if(!idData[i].startsWith("gmb")){
					sb.append(idData[i] + "\n");
				}
			}
			FileUtil.writeFile(to + "/idmap", sb.toString());
		} catch (Exception e) {
		}
	}
	
	public void checkMissingStopLocations(String dataPath){
		ReadBusInfoDB.clear();
		ReadStopInfo.clear();
		ReadBusInfoDB.initialize(dataPath, "Zh_tw");
		Iterator<String> it = ReadBusInfoDB.allRouteIdList.iterator();
		while(it.hasNext()){
			String routeId = it.next();
			if(routeId.startsWith("hkbD")) continue;
			RouteInfo ri = ReadBusInfoDB.getRouteInfo(routeId);
			if(!ri.companyName.contains("城巴")) continue;
			ArrayList<StopInfo> siList = ReadStopInfo.getStopInfoByRouteId(routeId);
			for(int i = 0; i < siList.size(); i++){
				StopInfo si = siList.get(i);
				if(!ReadBusInfoDB.londonLaptIdStopId.containsKey(si.stopLocationId)){
					System.out.println("Not Found StopCode: " + ri.routeId + " " + ri.name + " " +  si.stopId + " " +  si.name());
				}
			}
		}
	}
	
	
	public void writeStopFile(String outDir){
		try {
			ReadBusInfoDB.clear();
			ReadStopInfo.clear();
			
			ReadBusInfoDB.initialize(new ArrayList<String>(Arrays.asList(outDir)), "Zh_tw");
			StringBuilder sb = new StringBuilder();
			ArrayList<String> allRoutes = new ArrayList<String>();
			allRoutes.addAll(ReadBusInfoDB.allRouteIdList);
			Collections.sort(allRoutes, new RouteNameComparator(this));
			Iterator<String> it = allRoutes.iterator();
			while(it.hasNext()){
				String routeId = it.next();
				ArrayList<StopInfo> siList = ReadStopInfo.getStopInfoByRouteId(routeId);
				String goBackList[] = {"0", "1"};
				ArrayList<String> newSiList = new ArrayList<String>();
				for(int i = 0; i < goBackList.length; i++){
					String goBack = goBackList[i];
					HashMap<String, ArrayList<Integer>> stopCountCheck = new HashMap<String, ArrayList<Integer>>();
					for(int j = 0; j < siList.size(); j++){
						StopInfo si = siList.get(j);
						if(si.goBack.equals(goBack)){
							ArrayList<Integer> tmp = stopCountCheck.get(si.stopId);
							if(tmp != null){
								tmp.add(si.sequenceNo);
							}else{
								tmp = new ArrayList<Integer>();
								tmp.add(si.sequenceNo);
								stopCountCheck.put(si.stopId, tmp);
							}
						}
					}
				
					for(int j = 0; j < siList.size(); j++){
						StopInfo si = siList.get(j);
						if(!si.goBack.equals(goBack)){
							continue;
						}
						if(stopCountCheck.get(si.stopId).size() > 1){	
							si.stopId += "_" + si.sequenceNo;
						}
						
						String s = "";
						if(routeId.startsWith("hkbD") || routeId.startsWith("hkbK") || routeId.startsWith("hkg")){
							s = si.goBack + "," + String.format("%04d", si.sequenceNo) + "," + si.routeId + "," + si.stopId + "," + si.stopLocationId;
						}else{
							s = si.goBack + "," + si.sequenceNo + "," + si.routeId + "," + si.stopId + "," + si.stopLocationId;
						}
						
						newSiList.add(s);
					}
				}
				Collections.sort(newSiList, new StopOrderComparator(this));
				for(String s : newSiList){
					String ss;

					if(routeId.startsWith("hkbD") || routeId.startsWith("hkbK") || routeId.startsWith("hkg")){
						String tmp[] = s.split(",");
						StringBuilder tmpb = new StringBuilder();
						tmpb.append(tmp[0]);
						tmpb.append(",");
						tmpb.append(Integer.parseInt(tmp[1]));
						tmpb.append(",");
						tmpb.append(tmp[2]);
						tmpb.append(",");
						tmpb.append(tmp[3]);
						tmpb.append(",");
						tmpb.append(tmp[4]);
						tmpb.append("\n");
						ss = tmpb.toString();
					}else{
						StringBuilder sbb = new StringBuilder();
						sbb.append(s);
						sbb.append("\n");
						ss = sbb.toString();
					}
					sb.append(ss);
				}
	
			}
			FileUtil.writeFile(outDir + "/stop", sb.toString());
		}catch (Exception e) {
		}
	}

	
	public String convertImageXmlToCsv(String xml){
		StringBuilder sb = new StringBuilder();
		
		try {
			JSONObject json = XML.toJSONObject(xml);
			if(debug) System.out.println(json);
			JSONArray imgArray = json.getJSONObject("image-list").getJSONArray("image");

			for(int i = 0; i < imgArray.length(); i++){
				JSONObject obj = imgArray.getJSONObject(i);
	
				String desc = obj.getString("description").replace(",", "");

				String lat = obj.get("latitude").toString();
				String lng = obj.get("longitude").toString();
				String url = obj.getString("url");
				if(!sb.toString().isEmpty()){
					sb.append("\n");
				}
				sb.append(desc + "," + url + "," + lat + "," + lng);
			}
		} catch (Exception e) {
		}
		
		return sb.toString();
	}
	
	public void downloadTrafficImages(String output){
		   final String apiUrlTc =  UrlScheme.schemePrefix(1) + "static.data.gov.hk/td/traffic-snapshot-images/code/Traffic_Camera_Locations_Tc.xml";
	       try {
	    	  JSONArray DataArray = new JSONArray();
	    	  if(debug) System.out.println("[BUS] Downloading ...." + apiUrlTc);
			
			  URL url = new URL(apiUrlTc);
			  HttpURLConnection conn = (HttpURLConnection) url.openConnection();
	
			  conn.setRequestMethod("GET");
			  conn.setRequestProperty("accept", "application/xml");
			  conn.setRequestProperty("User-Agent", "Mozilla/5.0");
	
			  if (conn.getResponseCode() == 200) {
				InputStream responseStream = conn.getInputStream();
				
				InputStreamReader isr = new InputStreamReader(responseStream);
				BufferedReader reader = new BufferedReader(isr);
				StringBuilder sb = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}
	
				reader.close();
				isr.close();
				responseStream.close();
				conn.disconnect();

				if(debug) System.out.println(sb.toString());
				FileUtil.writeFile(output, convertImageXmlToCsv(sb.toString()));
				System.out.println("Write traffic image file to " + output);
			   }
		    } catch (MalformedURLException e) {
		       e.printStackTrace();
		    } catch (IOException e) {
		       e.printStackTrace();
		    }
	       
	}
	
	public void downloadJunctions(String output){
		   final String apiUrlTc =  UrlScheme.schemePrefix(1) + "www.td.gov.hk/datagovhk_td/junctions-with-rlc/resources/junctions_with_rlc.kmz";
	       try {
			  String byteOutput = output + ".zip";
			  ArchiveHelper.downloadFile(apiUrlTc, output + ".zip");
			  ArchiveHelper.unzip(byteOutput, output + "tmp");
			  String contents = FileUtil.read(output + "tmp/doc.kml", "UTF-8");
			  int end = 0;
			  String ret = "";
			  while(true){
				int start = contents.indexOf("<Placemark", end);
				if(start < 0) break;
				
				end = contents.indexOf("</Placemark", start + 1);
				if(end < 0) break;
				end++;
				
				String data = contents.substring(start, end);
				String descEn = matchGroup(data, "<SimpleData name=\"SITE_DESC_ENG\">(.*?)</SimpleData>");
				String descTc = matchGroup(data, "<SimpleData name=\"SITE_DESC_CHI\">(.*?)</SimpleData>");
				String coord = matchGroup(data, "<coordinates>(.*?)</coordinates>");
				String ll[] = coord.split(",");
				String summary = descTc.replace(",", "") + "," + descEn.replace(",", "") + "," + ll[1] + "," + ll[0];
				if(!ret.isEmpty()){
					ret += "\n";
				}
				ret += summary;
			  }
			  
			  FileUtil.writeFile(output, ret);
		  } catch (Exception e) {
		      e.printStackTrace();
		  }
	}
	
	public String findRouteIdBySuffix(String suffix){
		Iterator<String> it = ReadBusInfoDB.allRouteIdList.iterator();
		while(it.hasNext()){
			String next = it.next();
			String comp = next.substring(3);
			if(suffix.equals(comp)){
				return next;
			}
		}
		return null;
	}
	
	public HashSet handledRouteIds = new HashSet();
	public HashSet doneKeys = new HashSet();
	public HashSet companyIds = new HashSet();
			
	public String gmbTempDir = "bushongkonggmbtmp";
	public HashMap hkgStopIdMap = new HashMap();
	public HashMap lrtFeederRouteMap = new HashMap();
	public HashSet excludedRouteIds = new HashSet();
	public String baseDir = "";
	public String workDir = "";
	
	public static boolean includeEnglishDest = true;

	public void downloadGmbData(String output){
		try {
			if(currentSourceName != null){
				System.out.println("Use stopLocation Info(lat/lon) from " + currentSourceName);
				System.out.println("If you want to re-download stoplocation info, remark the next line");
				ReadBusInfoDB.initialize(currentSourceName, "zh_tw");
			}

			System.out.println("Downloading GMB bus data");
			
			File outfile = new File(output);
			if(!outfile.exists()){
				outfile.mkdir();
			}
			
			String outputDir = "HKBusDataNew";
			outfile = new File(outputDir);
			if(!outfile.exists()){
				outfile.mkdir();
			}
			String routeCode[] = { "HKI", "KLN", "NT" };
			String routeCodeTc[] = { "港島區", "九龍區", "新界區" };
			String routeCodeEn[] = { "HongKong Island", "Kowloon", "New Territories" };
			StringBuilder idMapRet = new StringBuilder();
			StringBuilder routeRet = new StringBuilder();
			StringBuilder stopRet = new StringBuilder();

			HashMap<String, String> stopText = new HashMap<String, String>();
			HashMap<String, JSONObject> gmbData = new HashMap<String, JSONObject>();

			for (int i = 0; i < routeCode.length; i++) {
				String apiUrl =  UrlScheme.schemePrefix(1) + "data.etagmb.gov.hk/route/" + routeCode[i];
				int waitTimes = 5;
				int queryInterval = 1000;
				int retryInterval = 4000;
				String ret = downloadWithRetry(apiUrl, waitTimes, queryInterval, retryInterval);
				JSONObject json = new JSONObject(ret);
				JSONArray dataArray = json.getJSONObject("data").getJSONArray("routes");
				
				for(int j = 0; j < dataArray.length(); j++){
					String route = dataArray.getString(j);
					System.out.println("Processing route : " + routeCode[i] + " " + route + " " + (j+1) + "/" + dataArray.length());
					String gmbDetails = new BusIdMapper().downloadCachedWithRetry( UrlScheme.schemePrefix(1) + "data.etagmb.gov.hk/route/" + routeCode[i] + "/" + route, 
							"get", null, null, 3);
					try {
						JSONObject obj = new JSONObject(gmbDetails);
						JSONArray di = obj.getJSONArray("data");
						for(int k = 0; k < di.length(); k++){
							JSONObject oo = di.getJSONObject(k);
							oo.put("area", routeCodeTc[i]);
							oo.put("areaen", routeCodeEn[i]);
							String routeId = String.valueOf(oo.get("route_id").toString());
							gmbData.put(routeId + "#" + route, oo);
						}
					} catch (Exception e) {
						System.err.println(e);  
					}
				}
			}
			
			Set<String> keys = gmbData.keySet();
			ArrayList<String> sortedKeys = new ArrayList<String>();
			sortedKeys.addAll(keys);
			Collections.sort(sortedKeys, new RouteCodeComparator(this));
			
			Iterator<String> sortedIt = sortedKeys.iterator();

			while(sortedIt.hasNext()){
				String key = sortedIt.next();
				String route = key.split("#")[1];
				String routeId = key.split("#")[0];

				System.out.println("Processing " + key);

				JSONObject oo = gmbData.get(key);
				String routeTc = oo.getString("area");
				if(!routeTc.isEmpty()){
					routeTc = "@@&" + routeTc;
				}
				
				String routeEn = oo.getString("areaen");
				if(includeEnglishDest && !routeEn.isEmpty()){
					routeEn = "@@&" + routeEn;
				}else{
					routeEn = "";
				}
				
				JSONArray directionArray = oo.getJSONArray("directions");
				
				for(int k = 0; k < directionArray.length(); k++){
					JSONObject data = directionArray.getJSONObject(k);
					int seq = data.getInt("route_seq");
					String orig = data.getString("orig_tc").replace(",", "").trim();
					String dest = data.getString("dest_tc").replace(",", "").trim();
					String origDest = data.getString("orig_en").replace(",", "").trim();
					String destEn = data.getString("dest_en").replace(",", "").trim();
					if(origDest.isEmpty()) origDest = orig;
					if(destEn.isEmpty()) destEn = dest;
					
					if(k == 0){
						routeRet.append(dest + routeTc + "," + orig + "," + route + "##" + 
								"專線小巴" + "," + "hkg" + routeId + "," + route + "##" + "GMB" + "," + destEn + 
								routeEn + "," + origDest + "," + route + "##" + "專線小巴" + "\n");
						idMapRet.append("hkg" + routeId + ",hkg" + routeId + "\n");
						idMapRet.append("gmb" + route + orig + dest + ",1\n");
					}
					
					String ss =  UrlScheme.schemePrefix(1) + "data.etagmb.gov.hk/route-stop/" + routeId + "/" + seq;
					String routeStopRet = new BusIdMapper().downloadCachedWithRetry(ss, "get", null, null, 3);

					try {
						JSONObject obj = new JSONObject(routeStopRet);
						JSONArray di = obj.getJSONObject("data").getJSONArray("route_stops");
						for(int l = 0; l < di.length(); l++){
							JSONObject oi = di.getJSONObject(l);
							String stop = oi.get("stop_id").toString();
							String stopTc = oi.getString("name_tc").replace(",", "");
							String stopEn = oi.getString("name_en").replace(",", "");
							int seqNo = oi.getInt("stop_seq");
							stopRet.append((seq-1) + "," + seqNo + "," + "hkg" + routeId + ",hkg" + stop + "_" + (seq-1) + ",hkg" + stop + "\n");
							stopText.put(stop, stopTc + "@@" + stopEn);
						}
					} catch (Exception e) {
					}
				}
			}

			ArrayList<String> stopSortedList = new ArrayList<String>();
			stopSortedList.addAll(stopText.keySet());
			Collections.sort(stopSortedList, new StopTextComparator(this));
			HashMap<String, String> stopIdInfo = fetchStopIdsConcurrently(stopSortedList);

			Iterator stopIt = stopSortedList.iterator();
			StringBuilder stopLonLatRet = new StringBuilder();

			while (stopIt.hasNext()) {
				String s = (String) stopIt.next();

				// keep an empty English name as its own field
				String ii[] = stopText.get(s).split("@@", -1);
				double lat = 0;
				double lng = 0;

				String location = stopIdInfo.get(s);
				if (location != null) {
					lat = Double.parseDouble(location.split("@")[0]);
					lng = Double.parseDouble(location.split("@")[1]);
				}

				String stopTc = ii[0];
				String stopEn = ii[1];
				
				stopLonLatRet.append("hkg" + s + "," + lng + "," + stopTc + "," + lat + "," + stopEn + "," + stopTc + "\n");
				idMapRet.append("hkg" + s + ",hkg" + s + "\n");
			}

			FileUtil.writeFile(output + "/idmap", idMapRet.toString());
			FileUtil.writeFile(output + "/route", routeRet.toString());
			FileUtil.writeFile(output + "/stop", stopRet.toString());
			FileUtil.writeFile(output + "/stoplocation", stopLonLatRet.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String decodeHtmlEntities(String s) {
		Pattern p = Pattern.compile("(\\&\\#(.*?)\\;)");
		Matcher m = p.matcher(s);
		String r = s;
		while (m.find()) {
			int ks = Integer.parseInt(m.group(2));
			char t = (char) ks;
			r = r.replace(m.group(1), t + "");
		}
		if (!r.equals(s)) {
			System.out.println("Convert " + s + " -> " + r);
		}
		return r;
	}
}
