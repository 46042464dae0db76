package com.calretro.busquery.prepareData;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class GtfsImporter {
	public final static String byteOrderMark = "\uFEFF";
	
	static String cityNames[] = {"vienna", "paris", "sydney", "rome", "berlin", "helsingin", "ireland",
		"chicago", "milan", "perth", "madrid", "manchester", "budapest", "melbourne", "praha", "nycbronx", "nycbrook", "nycmanhattan",
		"nycqueens", "nycstaten", "nycbus", "newyork", "washington", "phonex", "washington", "rogaland", "warzhawa", "brussel", "barcelona",
		"saintpetersburg", "ottawa", "qubec", "montreal", "prahapid", "hamburger", "munich", "toulouse", "leipzig", "dublin",
		"irish",  "seattle", "austin", "houston", "dallas", "atlanta", "wellington", "vancouver", "boston", "portland", "denver", "twincities", "dubai",
		"washington", "washingtonrail", "yorkregion", "sandiego", "miami", "barcelonaamb", "dublin2", "portland2", "kingcounty", "community", 
		"toronto",  "losangel", "losangelrail", "honolulu", "maryland", "marylandrta", 
		"lasvegas", "sfregion", "labus", "larail", "newyork", "ottawa2", "kansas", "septabus", "septarail", "denveroutride", "bustang", "torontog", 
		"newyorkraill", "newyorkrailm", "saintlouis", "jacksonville", "milwaukee", "adelaide", "southqueensland", "canberra", "madison", "indianapolis",
		"columbus", "pittsburgh", "maljohor", "malktmb", "malkualabus", "malkualarail", "malmrt", "malkuantan", "malpenang", "cleveland"
		};
	public static String cityCodes[] = {"vie","par","syd","rom","ber","hel","ire",
		"cta","mil","per", "mad", "man", "bud", "mel", "pra", "nyc1", "nyc2", "nyc3",
		"nyc4", "nyc5", "nyc6", "nyc", "wdc", "pho", "wdt", 
		"rog", "war", "bru", "bar", "spb", "oct", "qbc", "mtr", "pid", "ham", "mun", "tou", "lpz", "dub",
		"iri", "sea", "aus", "hou", "dal", "atl", "wel", "vcv", "bos", "ptl", "den","twc", "dba",
		"wd2", "wt2", "yrt", "sde", "mmi", "amb", "dbn", "pt2", "kic", "com", "ttc", "los", "lat", "hon", "mar", "rta",
		"las", "sfr", "lab", "lar", "ny2", "oc2", "kan", "stb", "str", "dno", "dbt", "ttg", "nyl", "nym", "stl", "jta", "mwk", "ade",
		"seq", "can", "mds", "inp", "clb", "psb", "mjo", "mkm", "mkb", "mkr", "mmr", "mkt", "mpn", "clv"
		};
	public static Boolean cityFlags[] = { false, false, true, false, false, false, true, true, false, false,
		false, false, false, false, false, true, true, true, true, true,
		true, true, true, false, true, false, false, true, true, false,
		true, false, false, false, false, false, false, false, false, false,
		false, false, false, false, false, false, false, false, true, false,
		false, false, false, false, false, false, false, false, false, false,
		false, false, true, true, true, true, false, false, false, false,
		false, false, false, false, false, false, false, false, false, false,
		false, false, false, false, false, false, false, false, false, false,
		false, false, false, false, false, false, false, false, false, false};
	
	public static String[] selectedCityCodes = {"aus","hou","vcv","bos","den","twc","dba","wd2","yrt","sde",
		"mmi","amb","rom","pt2","pho","sea","kic","com","mtr","hon","mar","rta",
		"las","lab","lar","ny2","ttg","nyl","nym","jta","mwk","ade",
		"seq", "can", "mds", "inp", "clb", "psb", "oc2"};
	
	static Pattern csvFieldPattern = Pattern.compile("(,|\r?\n|^)([^\",\r\n]+|\"(?:[^\"]|\"\")*\")?");
	
	private static String dbUser = "transit_user";
	private static String dbPassword = "CHANGE_ME";
	private static String dbPort="3306";
	private static String dbHost="127.0.0.1";
	
	public static String capitalizeWords(String name) {
		try {
			StringBuffer result = new StringBuffer();

			Matcher m = wordPattern.matcher(name);
			while (m.find()) {
				m.appendReplacement(result, m.group(1).toUpperCase() + m.group(2).toLowerCase());
			}

			m.appendTail(result);
			name = result.toString();
		} catch (Exception ex) {
			
		}
		return name;
	}
	
	
	public static String chooseTerminalNames(String routeId, String routeName, HashMap wordCandidates) {
		ArrayList words0 = (ArrayList)wordCandidates.get(routeId+"_0");
		String name0 =routeName.toLowerCase();
		
		String term0="";
		if (words0!=null)
		for (int i=words0.size()-1;i>3;i--) {
			term0 = (String)words0.get(i);
			if (name0.contains(term0.toLowerCase())) {
				break;
			}
			term0="";
		}
		
		String term1="";
		ArrayList words1 = (ArrayList)wordCandidates.get(routeId+"_1");
		if (words1!=null)
		for (int i=words1.size()-1;i>3;i--) {
			term1 = (String)words1.get(i);
			
			if (name0.contains(term1.toLowerCase())) {
				break;
			}
			term1="";
		}
		
		if (term1.equals(term0)) {
			term1="";
		}
		
		if (term1.isEmpty() && words0!=null) {
			term1 = (String)words0.get(0);
		}
		
		if (term1.isEmpty() && words1!=null) {
			term1 = (String)words1.get(words1.size()-1);
		}
		
		if (term0.isEmpty() && words1!=null) {
			term0 = (String)words1.get(0);
		}
		
		if (term0.isEmpty() && words0!=null) {
			term0 = (String)words0.get(words0.size()-1);
		}
		return term1+"@@"+term0;
	}
	
	public static Connection openConnection() {
		Connection conn = null;
		try {
			Class.forName("com.mysql.jdbc.Driver").newInstance();
			conn = DriverManager.getConnection("jdbc:mysql://localhost/",dbUser,dbPassword);
			conn.setAutoCommit(false);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return conn;
	}
	
	public static ArrayList loadGtfsTables(Connection conn, String dbName, String dir, boolean replace) {
		ArrayList<String> tableNames = new ArrayList<String>();
		
		String tableName = "routes";
		if (dbName.contains("hongkong")) {
			if (importCsvTable(conn,dbName,tableName, dir+"/routes.txt","route_id,route_short_name,route_long_name",replace))
				tableNames.add(tableName);
		}
		else {
			if (importCsvTable(conn,dbName,tableName, dir+"/routes.txt","route_id",replace))
				tableNames.add(tableName);
		}
		
		tableName = "stop_times";
		if (importStopTimesCsv(conn,dbName,tableName,dir+"/stop_times.txt","trip_id,arrival_time","trip_id,arrival_time,stop_sequence,stop_id",replace))
			tableNames.add(tableName);
		mergeStopTimes(conn,dbName,tableName);
		
		tableName = "stops";
		if (importCsvTable(conn,dbName,tableName, dir+"/stops.txt","stop_id",replace))
			tableNames.add(tableName);
		
		tableName = "trips";
		if (importCsvTable(conn,dbName,tableName, dir+"/trips.txt","trip_id,route_id,direction_id",replace))
			tableNames.add(tableName);
		
		tableName = "calendar";
		if (importCsvTable(conn,dbName,tableName, dir+"/calendar.txt",
				"start_date,end_date,monday,tuesday,wednesday,thursday,friday,saturday,sunday",replace))
			tableNames.add(tableName);
		
		tableName = "calendar_dates";
		if (importCsvTable(conn,dbName,tableName, dir+"/calendar_dates.txt","date,exception_type",replace))
			tableNames.add(tableName);
		
		tableName = "agency";
		if (importCsvTable(conn,dbName,tableName, dir+"/agency.txt","",replace))
			tableNames.add(tableName);
		
		if (dbName.contains("hongkong")) {
			tableName = "frequencies";
			if (importCsvTable(conn,dbName,tableName, dir+"/frequencies.txt","trip_id,start_time,end_time,headway_secs",replace))
				tableNames.add(tableName);
			
			tableName = "routes_en";
			if (importCsvTable(conn,dbName,tableName, dir+"/routes_en.txt","route_id",replace))
				tableNames.add(tableName);
			
			
		}
		return tableNames;
	}
	
	public static Date addMillis(Date d, long millis) {
		long time = d.getTime();
		Date dnew = new Date(time+millis);
		return dnew;
	}
	
	private static void runCommandToFile(String command, String fileName) {
		try {
			Process p = Runtime.getRuntime().exec(command);
            BufferedReader r1 = new BufferedReader(new InputStreamReader(p.getInputStream()));
            FileOutputStream fos = new FileOutputStream(new File(fileName));
            BufferedWriter fw = new BufferedWriter(new OutputStreamWriter(fos, "UTF-8"));
            String line = null;
            while ((line = r1.readLine()) != null) {
            	  fw.write(line+"\r\n");
            }
            r1.close();
            fw.close();
            fos.close();
            
            p.waitFor();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public static void normalizeDirectionColumn(String dbName, ArrayList<String> columnNames, ArrayList<String>values) {
		if (columnNames.contains("direction_id") && columnNames.contains("x_shape_id_order")) {
			String routeId = values.get(columnNames.indexOf("route_id"));
			int idirectionColumn = columnNames.indexOf("direction_id");
			int ix_shape_id_orderColumn = columnNames.indexOf("x_shape_id_order");
			String direction = values.get(idirectionColumn);
			
			String order = values.get(ix_shape_id_orderColumn);
			
			//handle direction ids
			if (direction.equals("") && !order.equals("")) {
				Integer nOrder = null; 
				try {
					nOrder = Integer.parseInt(order);
				}catch (Exception ex) {
					
				}
				if (nOrder!=null)
					values.set(idirectionColumn, (nOrder-1)+"");
			}
		}
		
		if (dbName.contains("hongkong") && columnNames.contains("direction_id") && columnNames.contains("trip_id")) {
			String tripId = values.get(columnNames.indexOf("trip_id"));
			
			int idirectionColumn = columnNames.indexOf("direction_id");
			
			String direction = values.get(idirectionColumn);
			
			String items[] = tripId.split("-");
			if (items.length==4) {
				Integer nOrder = null; 
				try {
					nOrder = Integer.parseInt(items[1]);
				}catch (Exception ex) {
					
				}
				if (nOrder!=null)
					values.set(idirectionColumn, (nOrder-1)+"");
			}
		}
	}
	
	public static void exportCityJson(String cityCode, JSONObject jsonStops, JSONObject jsonRoutesStops, JSONObject jsonBusRoutes, boolean forBruAndroid) {
		Connection conn = openConnection();
		
		
		String dbName = "gtfs."+cityNameFromCode(cityCode);
		
		HashMap routeDestinationNames = new HashMap();
		HashMap stopInfo =new HashMap();
		HashMap sharedRouteNames = new HashMap();
		HashSet routes = loadActiveRouteIds(conn,dbName);
	
		buildStopsJson(conn,dbName,jsonStops,stopInfo);
		
		buildRouteStationJson(conn, dbName, cityCode, jsonRoutesStops,stopInfo,routeDestinationNames,sharedRouteNames,routes);
		buildRoutesJson(conn,dbName, cityCode,jsonBusRoutes,routeDestinationNames, sharedRouteNames, forBruAndroid,routes);
		//load direction trip set,
		fillDirectionTripSets(conn,dbName);
		
		try {
			conn.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	static Pattern wordPattern = Pattern.compile("([a-zA-Z])([a-zA-Z]+)",Pattern.CASE_INSENSITIVE);
	
	public static void createDatabase(Connection conn, String dbName) {
		try {
			Statement stmt = conn.createStatement();
			stmt.executeUpdate("create database if not exists "+dbName);
			stmt.close();
		}catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public static HashSet directionZeroTripIds = new HashSet();
	public static HashSet directionOneTripIds = new HashSet();
	
	public static void buildRouteStationJson(Connection conn, String dbName, String cityCode, JSONObject jsonRoutesStops,HashMap tripzoneNames, 
			HashMap nameRoutes, HashMap shareRouteNames, HashSet activeRouterIds) {
		JSONArray	jArray= new JSONArray();
		try {
			
			HashSet routeStops = loadRouteTypeKeys(conn,dbName);
			
			HashMap tripStops = new HashMap();
			
			int count = 0;
			
			ArrayList<String> routeKeyList = new ArrayList();
			routeKeyList.addAll(routeStops);
			Collections.sort(routeKeyList, new RouteKeyComparator2());
			
			for (String routeStopKey:routeKeyList) {
				String routeId = routeStopKey.split("\\*")[0];
				HashMap directionTrips = mapTripsByDirection(conn,dbName,routeId);
			
				Iterator dirs = directionTrips.keySet().iterator();
				while (dirs.hasNext()) {
					String dirGo = (String)dirs.next();
					String tripId = (String)directionTrips.get(dirGo);
					String stopList = tripStopTimes (conn,dbName,tripId);
					tripStops.put(routeStopKey+"@@@"+dirGo, stopList);
				}
				
				count++;
				if (count % 100 == 0) {
					System.out.println("Process "+count+" routes for getting stopjson");
				}
				
			}
			
			//key: routeId*routeType@@@directionId$direction, value: sequence*time*stopId@sequence*time*stopId
			ArrayList<String> tripStopIds = new ArrayList<String>();
			tripStopIds.addAll(tripStops.keySet());
			Collections.sort(tripStopIds,new TripKeyComparator());
			
			for (String tripIdGoback : tripStopIds) {
				String routeIdType = tripIdGoback.split("@@@")[0];
				String routeId = routeIdType.split("\\*")[0];
				String routeType = routeIdType.split("\\*")[1];
				String goBackTripId = tripIdGoback.split("@@@")[1];
				String goBack = goBackTripId.split("\\$")[0];
				String routeDir = goBackTripId.split("\\$")[1];
				String stopList = (String)tripStops.get(tripIdGoback);
				String stopStations[] = stopList.split("@");
				
				//create route stop jsonarrray
				ArrayList<String> routeStopsName = new ArrayList<String>();
				
				HashMap stationIds = new HashMap();
				for (int i=0;i<stopStations.length;i++) {
					String stopStationInfo[] = stopStations[i].split("\\*");
					if (stopStationInfo.length<3)
						continue;
					
					String sequence = stopStationInfo[0];
					String stopId = stopStationInfo[2];
					
					String stopInfoString = (String)tripzoneNames.get(stopId);
					if (stopInfoString==null)
						continue;
					
					//name@@lat@@lon
					String[] stopItems = stopInfoString.split("@@");
					JSONObject jsObject = new JSONObject();
					
					String uniqueStopName = stopId+"_"+goBack;
					String selectedRouteId = routeId;
					if (cityCode.equals("cta")) {
						if (routeType.equals("1")) {
							selectedRouteId = "L"+routeId;
							uniqueStopName = stopId;
						}
						else {
							uniqueStopName = stopId+"@"+routeDir+"bound";
						}
					}
					
					Integer nStation = (Integer)stationIds.get(uniqueStopName);
					if (nStation!=null) {
						nStation = (Integer)(nStation+1);
					}
					else {
						nStation = 1;
					}
					stationIds.put(uniqueStopName, nStation);
					
					if (nStation>1) {
						uniqueStopName+="_"+nStation;
					}
					
					jsObject.put("goBack", goBack);
					jsObject.put("seqNo", sequence);
					jsObject.put("routeId", selectedRouteId);
					jsObject.put("stationNameZh", stopItems[0]);
					jsObject.put("stationId",uniqueStopName);
					jsObject.put("longitude", stopItems[2]);
					jsObject.put("latitude", stopItems[1]);
					jsObject.put("stopLocationId", stopId);
					jsObject.put("stationEn", stopItems[0]);
					
					//active route list
					if (activeRouterIds.contains(routeId))
						jArray.put(jsObject);
					
					routeStopsName.add(sequence+"@@"+stopItems[0].replace(",", ""));
				}
				
				//sort names
				Collections.sort(routeStopsName,new StopSequenceComparator3());
				
				for (int m=0;m<routeStopsName.size();m++) {
					routeStopsName.set(m, routeStopsName.get(m).split("@@")[1]);
				}
				
				shareRouteNames.put(routeId+"_"+goBack, routeStopsName);
				
				//put destination name of this route...
				if (stopStations.length!=0) {
					String oldDestinations = (String)nameRoutes.get(routeId);
					if (oldDestinations==null) {
						nameRoutes.put(routeId, goBack);
					}
					else if (!oldDestinations.contains(goBack)) {
						nameRoutes.put(routeId, oldDestinations+goBack);
					}
				}
			
			} 
			
			jsonRoutesStops.put("result", jArray);
		}catch (Exception ex) {
			
			ex.printStackTrace();
		}
	}
	
	public static void buildRoutesJson(Connection conn, String dbName, String cityCode, JSONObject jsonBusRoutes, HashMap tripzoneNames, HashMap shareRouteNames, boolean forBruAndroid, HashSet activeRouteIds) {
		JSONArray jFastArray = new JSONArray();
		try {
			String tableName = dbName + "_routes";
			Statement stmt = conn.createStatement();
			ResultSet rs2 = stmt.executeQuery("select * from "+tableName);
			
			ArrayList<String> activeRouteCandidates = new ArrayList<String>();
			
			while(rs2.next()) {
				String routeId = rs2.getString("route_id");
				String routeBColor="";
				String routeTColor="";
				try {
					routeBColor = rs2.getString("route_color");
				}catch (Exception ex) {
					
				}
				try {
					routeTColor = rs2.getString("route_text_color");
				}catch (Exception ex) {
					
				}
				String routeName = rs2.getString("route_short_name").replace(",", "");
				
				if (dbName.contains("houston") || dbName.contains("dallas")){
					routeName = stripLeadingZeros(routeName);
				}
				
				String tripName = rs2.getString("route_long_name").replace(",", "");
				
				if (dbName.contains("seattle")) {
					tripName = rs2.getString("route_desc").replace(",", "");
					if (tripName.isEmpty())
						tripName = rs2.getString("route_long_name").replace(",", "");
				}
				
				tripName = tripName.replaceAll("\\((.*?) <-> (.*?)\\) - Aller", "$1 \u2192 $2");
				tripName = tripName.replaceAll("\\((.*?) <-> (.*?)\\) - Retour", "$2 \u2192 $1");
				tripName = tripName.replaceAll("\\((.*?)\\) \u2192", "$1 \u2192");
				tripName = tripName.replaceAll("\u2192 \\((.*?)\\)", "\u2192 $1");
				
				if (routeName.isEmpty()) {
					routeName = tripName;
					tripName = "";
				}
				
				routeName = capitalizeWords(routeName);
				tripName = capitalizeWords(tripName);
				
				String routeType = rs2.getString("route_type");
				String routeTypeCode = routeType;
				//map GTFS route_type codes to a mode name
				if (routeType.equals("0") || routeType.equals("900")) {
					 routeType = "Tram";
				}else if (routeType.equals("1") || routeType.equals("500")|| routeType.equals("600")) {
					routeType = "Metro";
				}
				else if (routeType.equals("2") || routeType.equals("109") ||routeType.equals("100")||routeType.equals("200")||routeType.equals("300")||routeType.equals("400")) {
					routeType = "Rail";
				}
				else if (routeType.equals("3") || routeType.equals("700") || routeType.equals("701")||routeType.equals("702")||routeType.equals("704")||routeType.equals("712")||routeType.equals("714")||routeType.equals("715")) {
					routeType = "Bus";
				}
				else if (routeType.equals("4") || routeType.equals("1000")) {
					routeType = "Ferry";
				}
				else if (routeType.equals("5")) {
					routeType = "Cabel";
				}
				else if (routeType.equals("6")) {
					routeType = "xCabel";
				}
				
				if (forBruAndroid) {
					//add route background color
					if (!routeBColor.isEmpty())
						routeType+="#"+routeBColor;
				}
				
				if (cityCode.equals("bru") && forBruAndroid) {
					if (!routeTColor.isEmpty())
						routeType+="#"+routeTColor;
				}
				String terminalNames = (String)tripzoneNames.get(routeId);
				if (terminalNames!=null) {
					terminalNames = chooseTerminalNames(routeId, tripName, shareRouteNames);
					
					String departure = terminalNames.split("@@")[0];
					String destination = terminalNames.split("@@")[1];
					
					if (tripName.isEmpty()) {
						tripName=departure+" - "+destination;
					}
					
					if (activeRouteIds.contains(routeId)) {
						JSONObject jsonRow = new JSONObject();
						
						if (cityCode.equals("cta")) {
							if (routeTypeCode.equals("1")) {
								routeId = "L"+routeId;
							}
								
							jsonRow.put("routeId", routeId);
							jsonRow.put("name", routeName+"@@#"+routeBColor);
							jsonRow.put("departure",departure );
							jsonRow.put("destination", destination+"@@"+tripName);
							
							//english
							jsonRow.put("english", routeName+"@@#"+routeBColor);
							jsonRow.put("departureen", departure);
							jsonRow.put("destinationen", destination);
						}
						else {
							jsonRow.put("routeId", routeId);
							jsonRow.put("name", routeName+"##"+routeType);
							jsonRow.put("departure",departure );
							jsonRow.put("destination", destination+"@@"+tripName);
							
							//english
							jsonRow.put("english", routeName+"##"+routeType);
							jsonRow.put("departureen", departure);
							jsonRow.put("destinationen", destination);
							
							
						}
					
						jFastArray.put(jsonRow);
					}
					else {
						activeRouteCandidates.add(routeName+" "+routeId+" : "+departure+"-"+destination);
					}
				}
			}
			rs2.close();
			stmt.close();
			jsonBusRoutes.put("result",jFastArray);
			
			//print routes that are not active
			Collections.sort(activeRouteCandidates, new RouteNameComparator3());
			for (String lineName:activeRouteCandidates) {
				System.out.println(lineName);
			}
		}catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public static void buildStopsJson(Connection conn, String dbName, JSONObject jsonStops, HashMap stopInfo) {
		JSONArray jArray = new JSONArray();
		String tableName = dbName + "_stops";
		
		try {
			Statement stmt2 = conn.createStatement();

			ResultSet rs2 = stmt2.executeQuery("select * from "+tableName);
			while (rs2.next()) {
				String stopZoneId = rs2.getString("stop_id");
				
				String stopName = rs2.getString("stop_name").replace(",", "");
				String lat = rs2.getString("stop_lat");
				String lon = rs2.getString("stop_lon");
				//add stop zone info
				JSONObject stop = new JSONObject();
				stop.put("id", stopZoneId);
				stop.put("lon", lon);
				stop.put("lat",lat);
				
				stopName = capitalizeWords(stopName);
				String finalStopName = stopName.replace("@", "-");
				stop.put("name", finalStopName);
				stop.put("english", finalStopName);
				jArray.put(stop);
				
				stopInfo.put(stopZoneId,finalStopName+"@@"+lat+"@@"+lon);
			}
			rs2.close();
			stmt2.close();
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		jsonStops.put("result",jArray);
	}
	
	public static void main(String[] args) {
		Connection conn = openConnection();
		
		processCity(conn, "clv", "GTFS2/cleveland");
		
		try {
			if (!conn.getAutoCommit())
				conn.commit();
			conn.close();
		}catch (Exception ex) {
			
		}
	}
	
	public static boolean mergeStopTimes(Connection conn, String dbName, String tableName) {
		try {
			System.out.println("Merge Stop times trip");
			Statement stmt2 = conn.createStatement();

			ResultSet rs2 = stmt2.executeQuery("select trip_id,arrival_time,stop_times,nstop from "+dbName+"_"+tableName+" where trip_id in (select trip_id from "+dbName+"_"+tableName+" group by trip_id having count(trip_id)>=2) order by trip_id,arrival_time");
			
			ArrayList deleteInserts = new ArrayList();
			
			String mergeStopTimes = "";
			String tripId="";
			String arriveTime = "";
			int nStops=0;
		
			while (rs2.next()) {
				String newTripId = rs2.getString("trip_id");
				String newArriveTime = rs2.getString("arrival_time");
				String stopTimes = rs2.getString("stop_times");
				int nNewStops = rs2.getInt("nstop");
				
				if (!tripId.equals("") && !tripId.equals(newTripId)) {
					//delete old trip times
					deleteInserts.add(new String[] {tripId, arriveTime, mergeStopTimes, String.valueOf(nStops)});
					mergeStopTimes="";
					nStops=0;
				}
				
				if (!mergeStopTimes.equals("")) {
					mergeStopTimes+="@";
				} 
				else {
					arriveTime = newArriveTime;
				}
				mergeStopTimes+=stopTimes;
				tripId = newTripId;
				nStops+=nNewStops;
			}
			
			if (!mergeStopTimes.isEmpty()) {
				deleteInserts.add(new String[] {tripId, arriveTime, mergeStopTimes, String.valueOf(nStops)});
			}
			
			rs2.close();
			
			PreparedStatement deleteStmt = conn.prepareStatement("delete from "+dbName+"_"+tableName+" where trip_id=?");
			PreparedStatement insertStmt = conn.prepareStatement("insert into "+dbName+"_"+tableName+" values (?,?,?,?)");
			for (String[] row:(ArrayList<String[]>)deleteInserts) {
				deleteStmt.setString(1, row[0]);
				deleteStmt.executeUpdate();
				insertStmt.setString(1, row[0]);
				insertStmt.setString(2, row[1]);
				insertStmt.setString(3, row[2]);
				insertStmt.setInt(4, Integer.parseInt(row[3]));
				insertStmt.executeUpdate();
			}
			deleteStmt.close();
			insertStmt.close();

			stmt2.close();
		}catch (Exception ex) {
			
		}
		return true;
	}
	
	public static boolean importStopTimesCsv(Connection conn, String dbName, String tableName, String filePath, String fieldToIndex,String croppedFields, boolean replace) {
		try {
			String indexFields[] = fieldToIndex.split(",");
			
			StringBuilder sbIndex = new StringBuilder();
			
			int nIndex=0;
			for (int i=0;i<indexFields.length;i++) {
				if (!indexFields[i].isEmpty()) {
					if (nIndex==0)
						sbIndex.append("alter table "+dbName+"_"+tableName+" ");
					if (nIndex>0) {
						sbIndex.append(",");
					}
					
					sbIndex.append("add index Index_"+i+" ("+indexFields[i]+")");
					
					nIndex++;
				}
			}
			
			Statement stmt = conn.createStatement();
			
			String sbDelete = "DROP TABLE IF EXISTS "+dbName+"_"+tableName;
		
			if (replace) {
				stmt.executeUpdate(sbDelete);
			}
			
			//build table
			FileInputStream fstream = new FileInputStream(new File(filePath));
			BufferedReader br = new BufferedReader(new InputStreamReader(fstream,"UTF-8"));
			String strLine;
			ArrayList<String> fieldNames = new ArrayList<String>();
			HashMap fieldValues = new HashMap();
			int nRow = 0;
			
			//all trip times for the same trip
			
			String lastStopTimesTripId = "";
			String stopTimes = "";
			String lastArriveTime = "";
			
			int nRecordStopTimes = 0;
			int nCachedTimes = 0;
			PreparedStatement insertStmt = null;
			
			while ((strLine=br.readLine())!=null) {
				if (strLine.startsWith(byteOrderMark)) {
					strLine = strLine.substring(1);
				}
				strLine = strLine.trim();
				if (strLine.isEmpty())
					continue;
				
				Matcher m = csvFieldPattern.matcher(strLine);
				
				fieldValues = new HashMap();
	
				boolean missingValue = false;
				int nField = 0;
				while (m.find()) {
				    String field = m.group(2);
				    if (field == null) {
				    	field="";
				    }
				    
				    String fieldValue=field.trim().replaceAll("^\"(.*?)\"$", "$1");
				    
				    if (nRow==0)
				    	fieldNames.add(fieldValue);
				    else {
				    	if (!croppedFields.isEmpty()) {
				    		if (croppedFields.contains(fieldNames.get(nField))) {
				    			if (fieldNames.get(nField).equals("arrival_time")) {
				    				//keep hours and minutes only
				    				String timeItems[] = fieldValue.split(":");
				    				
				    				if (timeItems.length>=2) {
				    					fieldValue = String.format("%02d:%02d",Integer.parseInt(timeItems[0]),Integer.parseInt(timeItems[1]));
				    				}
				    				else {
				    					fieldValue="";
				    				}
				    				if (fieldValue.isEmpty())
				    					fieldValue="-";
				    			}
				    			
				    			//for missing field
				    			if (fieldValue.equals(""))
				    				missingValue=true;
				    			
				    			fieldValues.put(fieldNames.get(nField), fieldValue);
				    		}
				    	}
				    }
				    nField++;
				}
				
				if (missingValue==true) {
					nRow++;
					continue;
				}
				
				if (nRow==0) {
					String newTableName = dbName+"_"+tableName;
					StringBuilder sb = new StringBuilder();
					sb.append("create table "+newTableName+" (trip_id varchar(128),arrival_time varchar(32),stop_times varchar(4096), nstop integer )");
					stmt.executeUpdate(sb.toString()+" ENGINE=InnoDB DEFAULT CHARSET=utf8");
					insertStmt = conn.prepareStatement("insert into "+newTableName+" values (?,?,?,?)");
					nRow++;
					
					System.out.println(fieldNames);
				}
				else {
					String arriveTime = (String)fieldValues.get("arrival_time");
					String stopSequence = (String)fieldValues.get("stop_sequence");
					String stopId = (String)fieldValues.get("stop_id");
					String tripId = (String)fieldValues.get("trip_id");
					
					if (arriveTime!=null && stopSequence!=null && stopId!=null && tripId!=null) {
						if (stopId.contains("*")) {
							System.out.println("StopId has * "+stopId);
							continue;
						}
						
						String stopTime = stopSequence+"*"+arriveTime+"*"+stopId;
						
						if (!tripId.equals(lastStopTimesTripId)) {
							//deal with last triptime,
							if (!stopTimes.equals("")) {
								//save last stoptimes.
								
								insertStmt.setString(1, lastStopTimesTripId);
								insertStmt.setString(2, lastArriveTime);
								insertStmt.setString(3, stopTimes);
								insertStmt.setInt(4, nRecordStopTimes);
								insertStmt.addBatch();
								nCachedTimes++;
								
								if (nCachedTimes==100) {
									insertStmt.executeBatch();

									nCachedTimes=0;
								}
								
							}
							lastArriveTime=arriveTime;
							stopTimes="";
							nRecordStopTimes = 0;
						}
						if (!stopTimes.isEmpty())
							stopTimes+="@";
						
						stopTimes+=stopTime;
						nRecordStopTimes++;
						
						nRow++;
						
						if (nRow % 10000==0) {
							System.out.println("Processed "+nRow);
						}
						
						lastStopTimesTripId = tripId;
					}
					else {
						System.out.println("can't find");
						nRow++;
					}
				}
			}
			
			//save trips
			if (!stopTimes.equals("") && insertStmt!=null) {
				insertStmt.setString(1, lastStopTimesTripId);
				insertStmt.setString(2, lastArriveTime);
				insertStmt.setString(3, stopTimes);
				insertStmt.setInt(4, nRecordStopTimes);
				insertStmt.addBatch();
				nCachedTimes++;
			}
			
			if (nCachedTimes>0 && insertStmt!=null) {
				insertStmt.executeBatch();
			}
			
			
			if (!sbIndex.toString().isEmpty())
				stmt.executeUpdate(sbIndex.toString());
		
			if (insertStmt!=null)
				insertStmt.close();
			stmt.close();
		
			br.close();
			// Close the input stream
			fstream.close();
			System.out.println("Insert into "+dbName+"_"+tableName+" "+(nRow-1) +" records");
			return true;
		}catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}
	public static boolean importCsvTable(Connection conn, String dbName, String tableName, String filePath, String fieldToIndex, boolean replace) {
		try {
			String indexFields[] = fieldToIndex.split(",");
			
			StringBuilder sbIndex = new StringBuilder();
			
			int nIndex=0;
			for (int i=0;i<indexFields.length;i++) {
				if (!indexFields[i].isEmpty()) {
					if (nIndex==0)
						sbIndex.append("alter table "+dbName+"_"+tableName+" ");
					if (nIndex>0) {
						sbIndex.append(",");
					}
					
					sbIndex.append("add index Index_"+i+" ("+indexFields[i]+")");
					
					nIndex++;
				}
			}
			
			ArrayList<String> fieldNames = new ArrayList<String>();
			
			Statement stmt = conn.createStatement();
			
			FileInputStream fstream = new FileInputStream(new File(filePath));
			BufferedReader br = new BufferedReader(new InputStreamReader(fstream,"UTF-8"));
			String strLine;

			int nRow = 0;
			int nField = 0;
			int nExtraFields = 0;
			
			while ((strLine=br.readLine())!=null) {
				if (strLine.startsWith(byteOrderMark)) {
					strLine = strLine.substring(1);
				}
				
				strLine = strLine.trim();
				if (strLine.isEmpty())
					continue;
				
				Matcher m = csvFieldPattern.matcher(strLine);
				ArrayList fieldValues = new ArrayList();
				
				if (strLine.startsWith(","))
					fieldValues.add("");
				
				while (m.find()) {
				    String field = m.group(2);
				    if (field == null) {
				    	field="";
				    }
				    fieldValues.add(field.trim().replaceAll("^\"(.*?)\"$", "$1"));
				}
				
				//add new index field if not exist
				if (nRow==0) {
					for (int i=0; i<indexFields.length; i++) {
						if (!indexFields[i].isEmpty() && !fieldValues.contains(indexFields[i])) {
							fieldValues.add(indexFields[i]);
							nExtraFields++;
							System.out.println("Add extra column: "+indexFields[i]);
						}
					}
					
					for (int ifd=0;ifd<fieldValues.size();ifd++) {
						fieldNames.add((String)fieldValues.get(ifd));
					}
				}
				else {
					//add extra fields.
					for (int i=0;i<nExtraFields;i++) {
						fieldValues.add("0");//initialize all extra fields.
					}
				}

				if (nRow==0) {
					StringBuilder sb = new StringBuilder();
					Iterator it=fieldValues.iterator();
					sb.append("create table "+dbName+"_"+tableName+"(");
					
					nField = 0;
					while (it.hasNext()) {
						String fieldName = (String)it.next();
						if (nField>0) {
							sb.append(",");
						}
						
						sb.append("`"+fieldName.replace("`", "``")+"` varchar(256)");
						nField++;
					}
					
					sb.append(")");
					
					String sbDelete = "DROP TABLE IF EXISTS "+dbName+"_"+tableName;
					
					if (replace) {
						stmt.executeUpdate(sbDelete);
						stmt.executeUpdate(sb.toString());
					}
				}
				else {
					if (tableName.contains("trips")) {
						normalizeDirectionColumn(dbName, fieldNames, fieldValues);
					}
					//nRow>0, create insert statements
					StringBuilder sb = new StringBuilder();
					Iterator it=fieldValues.iterator();
					sb.append("insert into "+dbName+"_"+tableName+" values(");
					
					int nValue=0;
					while (it.hasNext()) {
						it.next();
						if (nValue>0) {
							sb.append(",");
						}
						sb.append("?");
						nValue++;
					}
					
					sb.append(")");
					
					PreparedStatement insertStmt = conn.prepareStatement(sb.toString());
					for (int iv=0;iv<fieldValues.size();iv++) {
						insertStmt.setString(iv+1, (String)fieldValues.get(iv));
					}
					insertStmt.executeUpdate();
					insertStmt.close();
					
					//print rows whose field count differs from the header
					if (nValue!=nField) 
						System.out.println(strLine);
				}
				
				nRow++;
				
				if (nRow % 10000==0) {
					System.out.println("Processed "+nRow);
				}
			}
			
			if (!sbIndex.toString().isEmpty())
				stmt.executeUpdate(sbIndex.toString());
			stmt.close();
			
			br.close();
			// Close the input stream
			fstream.close();
			
			System.out.println("Insert into "+dbName+"_"+tableName+" "+(nRow-1) +" records");
			return true;
		}catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}
	
	
	
	public static String todayDateString() {
		Date today = new Date();
		return String.format("%04d", today.getYear()+1900)+String.format("%02d", today.getMonth()+1)+String.format("%02d", today.getDate());
	}
	
	public static String cityNameFromCode(String cityCode) {
		for (int i=0;i<cityCodes.length;i++) {
			if (cityCodes[i].equals(cityCode)) {
				return cityNames[i];
			}
		}
		return "";
	}
	
	
	
	public static HashSet loadRouteTypeKeys(Connection conn, String cityName) {
		HashSet routes = new HashSet();
		try {
			Statement stmt = conn.createStatement();
			ResultSet rs2 = stmt.executeQuery("select route_id,route_type from "+cityName+"_routes");
			
			while(rs2.next()) {
				String routeId = rs2.getString("route_id");
				String routeType = rs2.getString("route_type");
				routes.add(routeId+"*"+routeType);
			}
			rs2.close();
			stmt.close();
			return routes;
		}catch(Exception ex) {
			ex.printStackTrace();
			
		}
		return routes;
	}
	
	public static void processCity(Connection conn, String cityCode, String sourcePath) {
		String dbName = cityNameFromCode(cityCode);
		if (dbName.isEmpty()) {
			if (cityCode.equals("hkb")) {
				dbName="hongkong";
			}
			else {
				System.out.println("Can't find database "+cityCode);
				return ;
			}
		}
		
		String parentPath = new File(sourcePath).getParent();
		
		createDatabase(conn, "gtfs");
		
		//load csv tables and create database in server
		ArrayList tableNames =loadGtfsTables(conn, "gtfs."+dbName, sourcePath, true);
		
		String allImportedTables = "";
		
		for (String tableName:(ArrayList<String>)tableNames) {
			allImportedTables+=dbName+"_"+tableName+" ";
		}
	}
	
	public static String stripLeadingZeros(String input) {
		boolean startZero=true;
		String strippedStr = "";
		
		for (int i=0;i<input.length();i++) {
			String newCharacter = input.substring(i,i+1);
			if (newCharacter.equals("0") && startZero==true) {
				continue;
			}
			
			if (i==0) {
				strippedStr = input;
				break;
			}
			
			startZero=false;
			strippedStr+=newCharacter;
		}
		return strippedStr;
	}
	
	public static HashMap mapTripsByDirection(Connection conn, String dbName, String routeId) {
		HashMap dirTrips = new HashMap();
		
		try {
			
			Statement stmt2 = conn.createStatement();
			stmt2.execute("use gtfs");
			
			boolean bhasDirection = false;
			
			try {
			
				ResultSet rs2Trip = stmt2.executeQuery("select direction from "+dbName+"_trips limit 1");
				if (rs2Trip.next()) {
					bhasDirection = true;
				}
				rs2Trip.close();
			}
			catch (Exception ex) {
				
			}
			
			PreparedStatement routeStmt = conn.prepareStatement("select route_id,direction_id,"+dbName+"_trips.trip_id,nstop"+(bhasDirection?",direction":"")+" from "
					+dbName+"_trips  left join "+
					dbName+"_stop_times on "+dbName+"_trips.trip_id="+dbName+"_stop_times.trip_id where route_id=?"
					+" group by "+dbName+"_trips.trip_id order by direction_id,nstop desc");
			routeStmt.setString(1, routeId);
			ResultSet rs2 = routeStmt.executeQuery();
		
			HashMap maxStops = new HashMap();
			
			while (rs2.next()) {
				String directionId = rs2.getString("direction_id");
				
			
				if (directionId.isEmpty())
					directionId="0";
				
				String headsign = "";
				try {
					headsign = rs2.getString("direction");
					
				}
				catch (Exception ex) {
					
				}
				
				if (headsign.isEmpty()) {
					headsign="-";
				}
				
				int nStops = rs2.getInt("nstop");
				String tripId = rs2.getString("trip_id");
				
				Integer nMaxValue = (Integer)maxStops.get(directionId);
				
				//keep the trip with the most stops for each direction
				if (nMaxValue!=null) {
					if (nStops>nMaxValue) {
						maxStops.put(directionId, nStops);
						dirTrips.put(directionId+"$"+headsign, tripId);
					}
				} else {
					maxStops.put(directionId, nStops);
					dirTrips.put(directionId+"$"+headsign, tripId);
				}
			}
				
			rs2.close();
			stmt2.close();
			routeStmt.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			
		}
		return dirTrips;
	}
	
	public static HashSet loadActiveRouteIds(Connection conn, String dbName) {
		HashSet routes = new HashSet();
		
		String serviceTimeConditions = "";
		//get service ids
		//from yesterday to eight days later
		Date today = new Date();
		today = addMillis(today, -86400000);
		Date newDay = addMillis(today,8*86400000L);
		
		String todayDate = String.format("%04d", today.getYear()+1900)+
				String.format("%02d", today.getMonth()+1)+String.format("%02d", today.getDate());
		String newDate = String.format("%04d", newDay.getYear()+1900)+
				String.format("%02d", newDay.getMonth()+1)+String.format("%02d", newDay.getDate());
		
		try {
			Statement stmt2 = conn.createStatement();
			
			//create calendar set.
			ResultSet rs2 = stmt2.executeQuery("select service_id from "+dbName+"_calendar limit 1");
			
			if (rs2.next()) {
				serviceTimeConditions = 	"service_id"+" in (select service_id from "+dbName+"_calendar"+" where "+
			  		"((start_date<='"+todayDate+"' and end_date>='"+todayDate+"') or (start_date>='"+todayDate+"' and end_date<='"+newDate+"') or (start_date<='"+newDate+"' and end_date>='"+newDate+"'))"+
			      " and (sunday='1' or monday='1' or tuesday='1' or wednesday='1' or thursday='1' or friday='1' or saturday='1')"+")";
				
			}
			rs2.close();
			stmt2.close();
		}
		catch (Exception ex) {
			
		}
		
		//create calendar date set...
		try {
			Statement stmt2 = conn.createStatement();
			ResultSet rs2 = stmt2.executeQuery("select service_id from "+dbName+"_calendar_dates limit 1");
			
			if (rs2.next()) {
				if (!serviceTimeConditions.isEmpty()) {
					serviceTimeConditions+=" or ";
				}
				serviceTimeConditions+= "service_id   in (select service_id from "+dbName+"_calendar_dates"+" "+
						"where date>='"+todayDate+"' and date<='"+newDate+"' and "+
				      			"exception_type='1')";
				   
			}
			rs2.close();
			stmt2.close();
		}
		catch (Exception ex) {
			
		}
		
		try {
			Statement stmt2 = conn.createStatement();
			//get active route ids.
			String strQuery = "select route_id from "+dbName+"_trips where "+serviceTimeConditions+" group by route_id";
			System.out.println(strQuery);
			
			ResultSet rs2 = stmt2.executeQuery(strQuery);
			while(rs2.next()) {
				routes.add(rs2.getString("route_id"));
			}
			rs2.close();
			stmt2.close();
			
		}catch (Exception ex) {
			
		}
		
		return routes;
	}
	
	public static String tripStopTimes(Connection conn, String dbName, String tripId) {
		try {
			PreparedStatement stmt2 = conn.prepareStatement("select * from "+dbName+"_stop_times where trip_id=?");
			stmt2.setString(1, tripId);

			ResultSet rs2 = stmt2.executeQuery();
			StringBuilder sbStops = new StringBuilder();
			while(rs2.next()) {
				String stopTimes = rs2.getString("stop_times");
				
				sbStops.append(stopTimes);
			}
			rs2.close();
			stmt2.close();
			
			return sbStops.toString();
		}catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
	
	public static void fillDirectionTripSets(Connection conn, String dbName) {
		
		directionZeroTripIds = new HashSet();
		directionOneTripIds = new HashSet();
		
		try {
			Statement stmt2 = conn.createStatement();
			ResultSet rs2 = stmt2.executeQuery("select direction_id,trip_id from "+dbName+"_trips");
			while (rs2.next()) {
				String dirStr = rs2.getString("direction_id");
				String tripId = rs2.getString("trip_id");
				
				if (dirStr.equals("0")) {
					directionZeroTripIds.add(tripId);
				}
				else if (dirStr.equals("1")) {
					directionOneTripIds.add(tripId);
				}
			}
			rs2.close();
		}catch (Exception ex) {
			
		}
	}
	
	public static boolean isSelectedCity(String dbName) {
		try {
			String myDb = dbName.substring(0,3);
			
			for (int i=0;i<selectedCityCodes.length;i++) {
				if (myDb.equals(selectedCityCodes[i])) {
					return true;
				}
			}
		}catch (Exception ex) {
			
		}
		return false;
	}

}
