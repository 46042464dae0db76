package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.dbinfo.StopLocation;
import com.calretro.busquery.util.FileUtil;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BusDataPreparer5 {

	public static String currentSourceName;
	public static String dataDirectory = "HKBusDataXML";
	public static HashMap routeCompanyMap = new HashMap();
	public static boolean debugMode = true;
	public static boolean addBusExtras = true;
	public HashMap companyNames = new HashMap();
	public HashSet doneKeys = new HashSet();
	public String lastFareText = "";
	public HashMap ctbToKmbNameMap = new HashMap();


	public ArrayList<String> parseStopNames(String content){
		ArrayList<String> stopList=new ArrayList<String>();
		content=content.replace("\r\n","\n");
		content=content.replace("\n","");

		Pattern pattern = Pattern.compile("<table class=\"table-d table-topline pulldownTable\">(.*?)</table>");
		Matcher matcher = pattern.matcher(content);
		while(matcher.find()){
			pattern=Pattern.compile("<tr>(.*?)</tr>");
			Matcher rowMatcher=pattern.matcher(matcher.group(1));
			while(rowMatcher.find()){
				pattern=Pattern.compile("<td>(.*?)</td>.*?<td>.*?</td>.*?<td>.*?</td>");
				Matcher m=pattern.matcher(rowMatcher.group(1));
				String stopName=null;
				if(m.find()){
					stopName=m.group(1).trim();
				}else{
					pattern=Pattern.compile("<th.*?>(.*?)</th>.*?<th.*?>.*?</th>.*?<th.*?>.*?</th>");
					m=pattern.matcher(rowMatcher.group(1));
					if(m.find()){
						stopName=m.group(1).trim().replace("&#32171;","\u7dab");
					}else{
						continue;
					}
				}
				stopList.add(stopName);
			}
		}
		return stopList;
	}

	/**
	 * Reads fPath/stoplocation.txt.
	 * @param fPath
	 * @return key: first column, value: "third column,second column"
	 */
	public HashMap loadStopLocations(String fPath) {
		HashMap map = new HashMap();
		String[] lines = FileUtil.readLine(fPath + "/stoplocation.txt");
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].isEmpty())
				continue;
			String[] datas = lines[i].split(",");
			if (datas.length != 3)
				continue;
			map.put(datas[0], datas[2].trim() + "," + datas[1].trim());
		}
		return map;
	}

	public void buildMtrData(String fPath) {
		try {
			HashMap stationCoordsMap = loadMrtStationCoords();
			String mtrUrl=ApiEndpoints.schemePrefix(1)+"www.mtr.com.hk/ch/customer/services/system_map.html";
			String content_ch=downloadWithRetry(mtrUrl, 5, 1000, 4000);
			FileUtil.writeFile("mtrzh.html", content_ch);
			ArrayList< String> stopNames_ch=parseStopNames(content_ch);

			mtrUrl=ApiEndpoints.schemePrefix(1)+"www.mtr.com.hk/en/customer/services/system_map.html";
			String content_en=downloadWithRetry(mtrUrl, 5, 1000, 4000);
			FileUtil.writeFile("mtren.html", content_en);
			ArrayList< String> stopNames_en=parseStopNames(content_en);

			System.out.println(stopNames_ch.size()+" "+stopNames_ch);
			System.out.println(stopNames_en.size()+" "+stopNames_en);

			System.err.println("Please update hkmtr/route-stop.csv manually if updated!!!!");
			String fdata[] = FileUtil.readLine("hkmtr/route-stop.csv");

			StringBuilder routeBuilder=new StringBuilder();
			ArrayList<String> stopLineList = new ArrayList<String>();
			StringBuilder stopBuilder=new StringBuilder();
			HashMap<String, String> outStopLineMap = new HashMap<String, String>();
			HashMap<String, String> stopCoordsMap = new HashMap<String, String>();
			String lineCode="";
			String lineName="";
			String prevStopFirstLineName="";

			for (int i = 0; i < fdata.length; i++) {
				String[] cols = fdata[i].split(" ");
				String txt="";
				for(int j=1;j<cols.length;j++){
					txt+=j>1?" ":"";
					txt+=cols[j];
				}
				if (!(cols[0].startsWith("Line:"))) {
					String stopCode=cols[0];

					// Misspelled station name in the source file
					if(txt.equals("Price Edward")){
						txt=txt.replace("Price Edward","Prince Edward");
					}
					String mappedName=mapLineName(stopNames_ch, stopNames_en, txt);
					stopLineList.add(stopCode+"@"+mappedName+"@"+txt);
				} else {
					if(stopLineList.size()>0){
						buildMtrRecord("hkr", lineCode, lineName, prevStopFirstLineName, stopLineList, routeBuilder, stopBuilder, outStopLineMap, stopCoordsMap);
					}

					stopLineList.clear();
					lineCode = "hkr" + cols[0].substring(5);
					lineName = mapLineName(stopNames_ch, stopNames_en, txt);
					System.out.println("Line: "+lineCode+" "+lineName+" "+txt);
					prevStopFirstLineName=txt;
				}
			}
			if(stopLineList.size()>0){
				buildMtrRecord("hkr", lineCode, lineName, prevStopFirstLineName, stopLineList, routeBuilder, stopBuilder, outStopLineMap, stopCoordsMap);
			}

			// Stop locations: own coordinates first, then the station coordinate table
			StringBuilder locationBuilder=new StringBuilder();
			ArrayList<String> stopIds=new ArrayList<String>();
			stopIds.addAll(outStopLineMap.keySet());
			Collections.sort(stopIds, new MtrStopComparator(this));
			for (String stopId : stopIds) {
				String[] names = outStopLineMap.get(stopId).split(",");
				String name = names[0];
				String name_en = names[1];
				String coords = stopCoordsMap.get(stopId);
				double lat;
				double lon;
				if (coords != null) {
					String[] parts = coords.split(",");
					lat = Double.parseDouble(parts[0].trim());
					lon = Double.parseDouble(parts[1].trim());
				} else {
					String stationCoords = (String) stationCoordsMap.get(stopId.substring(3));
					if (stationCoords != null) {
						lat = Double.parseDouble(stationCoords.split(",")[0]);
						lon = Double.parseDouble(stationCoords.split(",")[1]);
					} else {
						System.out.println("Can't find location: " + name + " " + name_en + " " + stopId);
						lat = 0.0;
						lon = 0.0;
					}
				}
				String value = stopId + "," + lon + "," + name + "," + lat + "," + name_en + "," + name;
				locationBuilder.append(value + "\n");
			}

			// 处理路线
			File dir = new File(fPath);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			FileUtil.writeFile(fPath + "/stop", stopBuilder.toString());
			FileUtil.writeFile(fPath + "/stoplocation", locationBuilder.toString());
			FileUtil.writeFile(fPath + "/route", routeBuilder.toString());

			System.out.println("If you want to get new MRT fare data, please call getMTRFare(\""+fPath+"\")");
		}
		catch (Exception e) {
		}
	}

	public void buildMtrFareSql(String dataDBFile)
	{
		try {
			ReadBusInfoDB.initialize(dataDBFile, "Zh_tw");
			String citycode = "";
			for (String routeId : ReadBusInfoDB.allRouteIdList) {
				citycode = routeId.substring(0, 3);
				break;
			}
			String url = ApiEndpoints.schemePrefix(1) + "opendata.mtr.com.hk/data/mtr_lines_and_stations.csv";
			String content = downloadWithRetry(url, 5, 1000, 4000);
			FileUtil.writeFile("hkmtr/mtrlinesstations.csv", content);
			String[] fdata = content.replace("\r\n", "\n").split("\n");
			HashMap<String, String> stationMap = new HashMap<String, String>();
			String[] cols = fdata[0].split(",");
			for (int i = 1; i < fdata.length; i++) {
				String[] datas = fdata[i].split(",");
				if (datas.length == cols.length) {
					for (int j = 0; j < datas.length; j++) {
						datas[j] = datas[j].replace("\"", "");
					}
					stationMap.put(citycode + datas[2], datas[3]);
				} else {
					System.err.println("Error csv columns: " + fdata[i]);
					continue;
				}
			}
			url = ApiEndpoints.schemePrefix(1) + "opendata.mtr.com.hk/data/mtr_lines_fares.csv";
			content = downloadWithRetry(url, 5, 1000, 4000);
			FileUtil.writeFile("hkmtr/mtrfare.csv", content);
			fdata = content.replace("\r\n", "\n").split("\n");
			HashMap<String, String> fareMap = new HashMap<String, String>();
			cols = fdata[0].split(",");
			for (int i = 1; i < fdata.length; i++) {
				String[] datas = fdata[i].split(",");
				if (datas.length == cols.length) {
					for (int j = 0; j < datas.length; j++) {
						datas[j] = datas[j].replace("\"", "");
					}
					fareMap.put(datas[1] + "-" + datas[3], datas[7] + "@" + datas[11] + "@" + datas[12]);
				} else {
					System.err.println("Error csv columns: " + fdata[i]);
					continue;
				}
			}
			StringBuilder out_sb = new StringBuilder();
			out_sb.append("/*!40101 SET NAMES utf8 */;\n");
			out_sb.append("delete from hkfare3 where citycode='" + sqlText(citycode) + "';\n");
			int total = 0;
			for (String srcStopId : ReadBusInfoDB.stopLocationIdMap.keySet()) {
				StopLocation stopLocation = ReadBusInfoDB.stopLocationIdMap.get(srcStopId);
				String src = stopLocation.name;
				String src_code = stationMap.get(stopLocation.locationId);
				if (src_code == null) {
					continue;
				}
				for (String routeId : ReadBusInfoDB.allRouteIdList) {
					ArrayList<StopInfo> stopInfoList = ReadStopInfo.getStopInfoByRouteId(routeId);
					for (int i = 0; i < stopInfoList.size(); i++) {
						StopInfo si = stopInfoList.get(i);
						if (si.goBack.equals("0")) {
							String dst = si.name();
							String dstrouteid = si.stopId;
							String dst_code = stationMap.get(si.stopLocationId);
							if (dst_code == null) {
								continue;
							}
							String fare = fareMap.get(src_code + "-" + dst_code);
							if (fare == null) {
								continue;
							}
							String[] fares = fare.split("@");
							String sql = "insert into hkfare3 (citycode,src,dstrouteid,dststopid,dst,normal,easy,discount,traveltime) values ('" + sqlText(citycode) + "','" + sqlText(src) + "','" + sqlText(routeId) + "','" + sqlText(dstrouteid) + "','" + sqlText(dst) + "',";
							sql += "'" + sqlText(fares[0]) + "','" + sqlText(fares[1]) + "','" + sqlText(fares[2]) + "',''";
							sql += ");";
							out_sb.append(sql + "\n");
							total++;
						}
					}
				}
			}
			System.out.println("Total got fare info size: " + total);
			String faredbPath="hkmtr/fare.sql";
			FileUtil.writeFile(faredbPath, out_sb.toString());
			System.out.println("SQL write to "+faredbPath);
			Scanner scanner=new Scanner(System.in);
			System.out.println("Upload fare data to server?(y/n)");
			String s=scanner.nextLine();
			if(s.startsWith("y")){
				uploadToServers(faredbPath);
			}
		} catch (Exception e) {
		}
	}

	public void buildLrtFareSql(String dataDBFile)
	{
		try {
			ReadBusInfoDB.initialize(dataDBFile, "Zh_tw");
			String citycode = "";
			for (String routeId : ReadBusInfoDB.allRouteIdList) {
				citycode = routeId.substring(0, 3);
				break;
			}
			String url = ApiEndpoints.schemePrefix(1) + "opendata.mtr.com.hk/data/light_rail_fares.csv";
			String content = downloadWithRetry(url, 5, 1000, 4000);
			FileUtil.writeFile("hkmtr/lrtrailfare.csv", content);
			String[] fdata = content.replace("\r\n", "\n").split("\n");
			HashMap<String, String> fareMap = new HashMap<String, String>();
			String[] cols = fdata[0].split(",");
			for (int i = 1; i < fdata.length; i++) {
				String[] datas = fdata[i].split(",");
				if (datas.length == cols.length) {
					for (int j = 0; j < datas.length; j++) {
						datas[j] = datas[j].replace("\"", "");
					}
					fareMap.put(datas[0] + "-" + datas[1], datas[8] + "@" + datas[9] + "@" + datas[10]);
				} else {
					System.err.println("Error csv columns: " + fdata[i]);
					continue;
				}
			}
			StringBuilder out_sb = new StringBuilder();
			out_sb.append("/*!40101 SET NAMES utf8 */;\n");
			out_sb.append("delete from hkfare3 where citycode='" + sqlText(citycode) + "';\n");
			int total = 0;
			for (String srcStopId : ReadBusInfoDB.stopLocationIdMap.keySet()) {
				StopLocation stopLocation = ReadBusInfoDB.stopLocationIdMap.get(srcStopId);
				String src = stopLocation.name;
				String src_code = stopLocation.locationId.substring(3);
				if (src_code == null) {
					continue;
				}
				for (String routeId : ReadBusInfoDB.allRouteIdList) {
					ArrayList<StopInfo> stopInfoList = ReadStopInfo.getStopInfoByRouteId(routeId);
					for (int i = 0; i < stopInfoList.size(); i++) {
						StopInfo si = stopInfoList.get(i);
						if (si.goBack.equals("0")) {
							String dst = si.name();
							String dstrouteid = si.stopId;
							String dst_code = si.stopLocationId.substring(3);
							String fare = fareMap.get(src_code + "-" + dst_code);
							if (fare == null) {
								continue;
							}
							String[] fares = fare.split("@");
							String sql = "insert into hkfare3 (citycode,src,dstrouteid,dststopid,dst,normal,easy,discount,traveltime) values ('" + sqlText(citycode) + "','" + sqlText(src) + "','" + sqlText(routeId) + "','" + sqlText(dstrouteid) + "','" + sqlText(dst) + "',";
							sql += "'" + sqlText(fares[0]) + "','" + sqlText(fares[1]) + "','" + sqlText(fares[2]) + "',''";
							sql += ");";
							out_sb.append(sql + "\n");
							total++;
						}
					}
				}
			}
			System.out.println("Total got fare info size: " + total);
			String faredbPath="hkmtr/lrtfare.sql";
			FileUtil.writeFile(faredbPath, out_sb.toString());
			System.out.println("SQL write to "+faredbPath);
			Scanner scanner=new Scanner(System.in);
			System.out.println("Upload fare data to server?(y/n)");
			String s=scanner.nextLine();
			if(s.startsWith("y")){
				uploadToServers(faredbPath);
			}
		} catch (Exception e) {
		}
	}

	private static String sqlText(String value) {
		return String.valueOf(value).replace("\\", "\\\\").replace("'", "''");
	}

	public void buildBusRouteData(String fPath) {
		try {
			String url = ApiEndpoints.schemePrefix(1) + "opendata.mtr.com.hk/data/mtr_bus_routes.csv";
			String[] lines = downloadWithRetry(url, 5, 1000, 4000).replace("\r\n", "\n").split("\n");
			StringBuilder out_sb = new StringBuilder();
			HashSet<String> circularRoutes=new HashSet();
			String[] cols = lines[0].split(",");
			for (int i = 1; i < lines.length; i++) {
				String[] datas = lines[i].split(",");
				if (datas.length == cols.length - 1) {
					for (int j = 0; j < datas.length; j++) {
						datas[j] = datas[j].replace("\"", "");
					}
					String route = "hkm" + datas[0];
					String routeName = datas[0];
					String routeName_full_ch = datas[2].replace(",", "");
					String routeDesc_ch = datas[1].replace(",", "");
					boolean circular=false;
					if(routeName_full_ch.contains("Circular")){
						circular=true;
						circularRoutes.add(route);
					}
					String src = circular?"":routeDesc_ch.split("至")[0].replace(",", "").replace(" ", "");
					String dst = routeDesc_ch.split("至")[1].replace(",", "").replace(" ", "") + "@@" + routeDesc_ch;
					String src_en = circular?"":routeName_full_ch.split(" to ")[0].replace(",", "");
					String dst_en = routeName_full_ch.split(" to ")[1].replace(",", "") + "@@" + routeName_full_ch;
					String fare = resolveName("LRT");
					String sql = dst + "," + src + "," + routeName + "##港鐵巴士" + fare
							+ "," + route + "," + routeName + "##LRT" + fare
							+ "," + dst_en + "," + src_en + "," + routeName + "##港鐵巴士" + fare + "\n";
					out_sb.append(sql);
				} else {
					System.out.println("Columns not equal with first line: " + lines[i]);
					continue;
				}
			}
			System.out.println("CircularRoutes: "+circularRoutes);

			url = ApiEndpoints.schemePrefix(1) + "opendata.mtr.com.hk/data/mtr_bus_stops.csv";
			String[] lines_stop = downloadWithRetry(url, 5, 1000, 4000).replace("\r\n", "\n").split("\n");
			StringBuilder out_sb_stop = new StringBuilder();
			StringBuilder out_sb_stop_location = new StringBuilder();
			HashSet<String> values=new HashSet<>();
			String[] cols_stop = lines_stop[0].split(",");
			int lastRouteStop=0;
			for (int i = 1; i < lines_stop.length; i++) {
				String[] datas = BusDataPreparer4.splitCsvLine(lines_stop[i]);
				if (cols_stop.length != datas.length) {
					System.err.println("not equal columns: " + lines_stop[i]);
					continue;
				}

				for (int j = 0; j < datas.length; j++) {
					datas[j] = datas[j].trim();
				}

				String stop_name_enFull = datas[7].replace(",", " ");
				if(stop_name_enFull.length()!=stop_name_enFull.getBytes().length){
					System.err.println("Line#"+(i+1)+":"+"Not english name:"+stop_name_enFull);
					continue;
				}
				String stop_name = datas[6].replace(",", "").replace(" (", "(");
				String stopLocationId = "hkm" + datas[3];
				String lat = datas[4];
				String lon = datas[5];
				String route = "hkm" + datas[0];
				String goBack = datas[1].equals("O") ? "0" : datas[1].equals("I") ? "1" : "0";
				int stopId = Integer.parseInt(datas[2].replace(".00", ""));
				// Inbound stop numbers continue after the outbound ones
				if(goBack.equals("0")){
					lastRouteStop=stopId;
				}
				if(goBack.equals("1")){
					stopId+=lastRouteStop;
				}
				String value = goBack + "," + stopId + "," + route + "," + stopLocationId+"_"+goBack+ "," + stopLocationId;
				out_sb_stop.append(value + "\n");
				if(values.contains(stopLocationId)){
					continue;
				}else{
					values.add(stopLocationId);
				}
				value = stopLocationId + "," + lon + "," + stop_name + "," + lat + "," + stop_name_enFull + "," + stop_name;
				out_sb_stop_location.append(value + "\n");
			}

			File dir = new File(fPath);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			FileUtil.writeFile(fPath + "/stop", out_sb_stop.toString());
			FileUtil.writeFile(fPath + "/stoplocation", out_sb_stop_location.toString());
			FileUtil.writeFile(fPath + "/route", out_sb.toString());
		} catch (Exception e) {
		}
	}
}
