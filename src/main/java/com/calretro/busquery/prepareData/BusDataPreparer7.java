package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.dbinfo.StopLocation;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquery.util.GPSDistance;
import com.calretro.busquery.util.LocationInfo;
import com.calretro.busquery.util.ZipArchiver;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class BusDataPreparer7 {
	public static LocationInfo[] cityCenters;
	public static String basePath = CityConfig.dbPath;
	
	/**
	 * Returns the index of the nearest active, non-excluded city center, or -1. Needs cityCenters
	 * filled by computeCityCenters.
	 */
	public static int findNearestCity(double lat, double lng){
		int ret = -1;
		double shortestDistance = 9.999999999E09;
		for(int i=0;i<cityCenters.length;i++){
			// These codes, and the groups tested through DownloadEstimateTime, are never
			// candidates, so a stop can never be assigned to them even when it lies closest to
			// their center.
			if( CityConfig.cityCodes[i].equals("int") || CityConfig.cityCodes[i].equals("trp") ||
				CityConfig.cityCodes[i].equals("lon") || CityConfig.cityCodes[i].equals("sin") ||
				CityConfig.cityCodes[i].equals("tmr") || CityConfig.cityCodes[i].equals("tam") ||
				CityConfig.cityCodes[i].equals("nyc") || CityConfig.cityCodes[i].equals("los") ||
				DownloadEstimateTime.isCTAGroupCity(CityConfig.cityCodes[i]) || 
				CityConfig.cityCodes[i].equals("cra") || CityConfig.cityCodes[i].equals("lot") ||
				CityConfig.cityCodes[i].equals("smr") || CityConfig.cityCodes[i].equals("ttc") ||
				CityConfig.cityCodes[i].equals("kmr") || CityConfig.cityCodes[i].equals("tcr") ||
				CityConfig.cityCodes[i].equals("alr") || CityConfig.cityCodes[i].equals("sfm") ||
				CityConfig.cityCodes[i].equals("pen") || CityConfig.cityCodes[i].equals("kin") ||
				CityConfig.cityCodes[i].equals("len") || CityConfig.cityCodes[i].equals("sfm") ||
				CityConfig.cityCodes[i].equals("lat") || CityConfig.cityCodes[i].equals("act") ||
				CityConfig.cityCodes[i].equals("sct") || CityConfig.cityCodes[i].equals("sep") ||
				CityConfig.cityCodes[i].equals("ire") || CityConfig.cityCodes[i].equals("wil") ||
				CityConfig.cityCodes[i].equals("ptl") || CityConfig.cityCodes[i].equals("wdc") ||
				CityConfig.cityCodes[i].equals("wdt") || CityConfig.cityCodes[i].equals("bar") ||
				CityConfig.cityCodes[i].equals("htp") || CityConfig.cityCodes[i].equals("klr") ||
				CityConfig.cityCodes[i].equals("dlr") || DownloadEstimateTime.isOCTGroupCity(CityConfig.cityCodes[i]) ||
				DownloadEstimateTime.isSupportedGFTSCity(CityConfig.cityCodes[i]) ||
				DownloadEstimateTime.isNYCGroupCity(CityConfig.cityCodes[i]) ||
				CityConfig.cityCodes[i].equals("hkr") || CityConfig.cityCodes[i].equals("hkl") ||
				CityConfig.cityCodes[i].equals("hkm") || CityConfig.cityCodes[i].equals("hkb") ||
				CityConfig.cityCodes[i].equals("hkg") || CityConfig.cityCodes[i].equals("hkt") ||
				CityConfig.cityCodes[i].equals("hkf"))
				continue;
			
			if( isInCityList(i) ){
				double dis = GPSDistance.GetDistance(lat, lng, cityCenters[i].latitude, cityCenters[i].longitude);
				if( dis < shortestDistance ){
					shortestDistance = dis;
					ret = i;
				}
			}
		}
		// The nearest allowed center must be under 30000 in GetDistance's units. Otherwise the
		// stop belongs to no city and -1 is returned.
		if( shortestDistance < 30000.0 )
			return ret;
		else
			return -1;
	}
	public static int findTokenIndex(String token){
		for(int i=0;i<CityConfig.cityTokens.length;i++){
			if( token.equals( CityConfig.cityTokens[i] ) )
				return i;
		}
		return -1;
	}
	public static int findNearestInList(ArrayList cityList, double lat, double lng){
		int ret = -1;
		double shortestDistance = 9.999999999E09;
		for(int i=0;i<cityList.size();i++){
			// cityList holds Integer indices into cityCenters. The method returns that index, not
			// a position in cityList.
			LocationInfo locInfo = cityCenters[ (Integer)cityList.get(i) ];
			double dis = GPSDistance.GetDistance(lat, lng, locInfo.latitude, locInfo.longitude);
			if( dis < shortestDistance ){
				shortestDistance = dis;
				ret = (Integer)cityList.get(i);
			}
		}
		if( shortestDistance < 30000.0 )
			return ret;
		else
			return -1;
	}
	
	public static void computeCityCenters(){
		// Entries for inactive cities stay null. So does an entry whose database load threw,
		// because the exception is swallowed.
		cityCenters = new LocationInfo[ CityConfig.cityFolders.length ];
		for(int i=0;i<CityConfig.cityFolders.length;i++){
			try{
				if( !isInCityList(i) )
					continue;
				
				// Clearing before and after each city keeps one city's stops out of the next
				// city's center.
				ReadBusInfoDB.clear();
				ReadStopInfo.clear();
				System.out.println("Process center for  " + CityConfig.cityFolders[i]);
				ReadBusInfoDB.initialize(basePath + "/" + CityConfig.cityFolders[i], null);
				ArrayList stopLocations = ReadBusInfoDB.stopLocationList;
				ArrayList locations = new ArrayList();
				for(int j=0;j<stopLocations.size();j++)
					locations.add( new LocationInfo( ((StopLocation)stopLocations.get(j)).lat, ((StopLocation)stopLocations.get(j)).lon ) );
				cityCenters[i] = GPSDistance.GetCentralGeoCoordinate( locations );
					
			}catch(Exception ex){
			}
			ReadBusInfoDB.clear();
			ReadStopInfo.clear();
		}
	}
	
	public static void zipFolder(String folder, String zipFile){
		System.out.println("Zipping ..." + folder );
		ZipArchiver zf = new ZipArchiver();
		try{
			zf.zipDirectory(folder, zipFile);
		}catch(IOException ex){
			System.err.println(ex);
		}
	}
	
	public static void main(String[] args) {
		// exportCityRoutes writes citydb5/busintercity/routecity before the intercity export reads
		// that folder. exportIntercityData needs cityCenters filled for findNearestCity.
		exportCityRoutes("citydb5/busintercity");
		
		computeCityCenters();
		
		// The timestamp is written as routetag in every exported folder.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss");
		exportIntercityData("citydb5", sdf.format(new Date()) );
	}
	
	public static boolean isInCityList(int index){
		for(int i=0;i<CityConfig.activeCityIndices.length;i++){
			if( index == CityConfig.activeCityIndices[i] )
				return true;
		}
		return false;
	}
	
	public static int findCityCodeIndex(String cityCode){
		for(int i=0;i<CityConfig.cityCodes.length;i++){
			if( cityCode.equals( CityConfig.cityCodes[i] ))
				return i;
		}
		return -1;
	}
	public static void writeRouteCounts(String fold, String time){
		try{
			String[] routeLines = FileUtil.readLine( fold + "/route" );
			String[] stopLocationLines = FileUtil.readLine( fold + "/stoplocation" );
			String[] stopLines = FileUtil.readLine( fold + "/stop" );
			
			int routeCount = routeLines.length;
			int stopLocationCount = stopLocationLines.length;
			int stopCount = stopLines.length;
		
			// Writes "routes-stopLocations-stops" line counts. For example, 12 route lines, 340
			// stoplocation lines and 410 stop lines give "12-340-410".
			FileUtil.writeFile(fold + "/routecount.txt", routeCount + "-" + stopLocationCount + "-" + stopCount);
			
			FileUtil.writeFile( fold + "/routetag" , time );
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static ArrayList exportIntercityData(String baseDir, String time){
		HashMap<String, HashSet> routeMap = new HashMap();		
		ArrayList folders = new ArrayList();
		folders.add(baseDir + "/" + "busintercity");
		folders.add(baseDir + "/" + "bustaoyuandb");

		ReadBusInfoDB.clear();
		ReadBusInfoDB.headSignEnMap = new HashMap();
		ReadBusInfoDB.initialize(folders, null);
		// Polls every 100 ms until the reader reports it is initialized. There is no timeout, so a
		// load that never finishes blocks here.
		while( ReadBusInfoDB.bInitialized == false  ){
			try{
				Thread.sleep(100);
			}catch(Exception ex){}
		}
		
		// Iterates over a clone of the map rather than the shared static field.
		HashMap stopInfoMap = (HashMap) ReadStopInfo.stopInfoByRouteId.clone();		
		ArrayList processedCities = new ArrayList();
		
		ArrayList routeIdList = new ArrayList();
		routeIdList.addAll( stopInfoMap.keySet() );
		Collections.sort(routeIdList, new RouteIdComparator3() );
		for(String routeId : (ArrayList<String>)routeIdList){
			ArrayList alStopInfo = (ArrayList)stopInfoMap.get(routeId);			
			for(int i=0;i<alStopInfo.size();i++){
				int ctIndex = findNearestCity( ((StopInfo)alStopInfo.get(i)).lat(), ((StopInfo)alStopInfo.get(i)).log() );
				
				// Only stops whose ids start with "tao" and whose names contain one of the listed
				// substrings are counted, and they are counted for ntp. All other "tao" stops are
				// dropped, whatever city is nearest. The stop id must be at least 3 characters
				// long, or substring throws.
				if( ((StopInfo)alStopInfo.get(i)).stopId.substring(0,3).equals("tao") ){
					String name = ((StopInfo)alStopInfo.get(i)).name();
					if( name.contains("永寧捷運") || name.contains("捷運永寧") ||
						name.contains("捷運迴龍") || name.contains("捷運新莊站") ||
						name.contains("林口長庚" ) || name.contains("醒吾") ||
						name.contains("捷運丹鳳") || name.contains("迴龍捷運")){
						ctIndex = findCityCodeIndex("ntp");
					}
					else
						continue; //other Taoyuan stops are skipped
				}
				else{
					// For stops without the "tao" prefix, a name match overrides the nearest-city
					// result and assigns ntp or kee. With no match, the distance-based result
					// stands.
					if( ((StopInfo)alStopInfo.get(i)).name().contains("瑞芳") ||
							((StopInfo)alStopInfo.get(i)).name().contains("金瓜石") ||
							((StopInfo)alStopInfo.get(i)).name().contains("福隆") ||
							((StopInfo)alStopInfo.get(i)).name().contains("九份")){
						ctIndex = findCityCodeIndex("ntp");
					}
					else if( ((StopInfo)alStopInfo.get(i)).name().contains("海大祥豐校門") ||
							((StopInfo)alStopInfo.get(i)).name().contains("海科館") ||
							((StopInfo)alStopInfo.get(i)).name().contains("四腳亭") ||
							((StopInfo)alStopInfo.get(i)).name().contains("暖暖") ||
							((StopInfo)alStopInfo.get(i)).name().contains("基隆") ||
							((StopInfo)alStopInfo.get(i)).name().contains("深澳") ||
							((StopInfo)alStopInfo.get(i)).name().contains("建基煤礦")){
						ctIndex = findCityCodeIndex("kee");
					}
				}
				
				if( ctIndex != -1 ){
					// Maps route id to the set of city tokens its stops fall in. Repeated tokens
					// collapse in the set.
					HashSet cityRoute = (HashSet)routeMap.get( routeId );
					if( cityRoute == null ){
						HashSet newCity = new HashSet(); 						
						newCity.add( CityConfig.cityTokens[ctIndex] );
						routeMap.put( routeId, newCity );
					}
					else
						cityRoute.add( CityConfig.cityTokens[ctIndex] );					
				}
			}
		}
		
		// Inverts routeMap from route to city tokens into city index to route ids. Each intercity
		// folder is then built from one entry.
		HashMap<Integer,HashSet> cityRouteMap = new HashMap();
		ArrayList aRoutes = new ArrayList();
		aRoutes.addAll( routeMap.keySet() );
		Collections.sort(aRoutes, new RouteNameComparator() );
		for(String routeId : (ArrayList<String>)aRoutes){		
			RouteInfo route = ReadBusInfoDB.getRouteInfo( routeId );
			System.out.println( route.name + " : " + route.departure + "-" + route.destination );
			
			HashSet cityRoute = routeMap.get( routeId );
			ArrayList routeCities = new ArrayList();
			routeCities.addAll( cityRoute );			
			Collections.sort(routeCities, new CityTokenComparator() );
			for(String city:(ArrayList<String>)routeCities){
				int ctIndex = findTokenIndex(city);
				if( ctIndex >= 0 ){
					System.out.print( CityConfig.cityFolders[ctIndex] + " " );
					
					HashSet<String> ctRouteList = cityRouteMap.get(ctIndex);
					if( ctRouteList == null ){
						HashSet<String> ctRouteList2 = new HashSet<String>();
						ctRouteList2.add( routeId );
						cityRouteMap.put(ctIndex, ctRouteList2);
					}
					else
						ctRouteList.add( routeId );
				}
				else
					System.err.println("ERROR ACCESS TOKEN " + city );
			}
			
			System.out.println();
		}
		
		String intercityPath = baseDir + "/" + "busintercity";
		String idMap = "";
		try{
			 idMap = FileUtil.read(intercityPath + "/idmap", "UTF-8");		
		}
		catch(Exception ex){}
		
		//Export intercity data
		ArrayList cities = new ArrayList();
		cities.addAll(cityRouteMap.keySet());
		Collections.sort(cities, new IntegerComparator());
		for(Integer ctIndex : (ArrayList<Integer>)cities){
			// The output goes under basePath, not baseDir: one "inter"+folder directory per city
			// that has at least one route.
			String folderPath = basePath + "/" + "inter" + CityConfig.cityFolders[ctIndex];
			System.out.println( "Processing new intercity folder " + folderPath );
			
			HashSet<String> cityRouteList = cityRouteMap.get(ctIndex);
			
			HashSet stopLocationsIds = new HashSet();
			StringBuilder strBuilder = new StringBuilder();
			StringBuilder strBuilder2 = new StringBuilder();
			
			ArrayList aCityRouteList = new ArrayList();
			aCityRouteList.addAll( cityRouteList );
			Collections.sort(aCityRouteList, new IntercityRouteComparator());
			for( String routeId : (ArrayList<String>)aCityRouteList ){
				ArrayList alStopInfo = ReadStopInfo.getStopInfoByRouteId(routeId);
				for(StopInfo sp : (ArrayList<StopInfo>)alStopInfo){
					//goBack,sequenceNo,routeId,stopId,stopLocationId
					
					if( !strBuilder2.toString().isEmpty() )
						strBuilder2.append("\n");					
					// One line per stop: goBack,sequenceNo,routeId,stopId,stopLocationId. Lines
					// are joined with "\n" and there is no trailing newline.
					strBuilder2.append(sp.goBack + "," + sp.sequenceNo + "," + sp.routeId + "," + sp.stopId + "," + sp.stopLocationId);
					
					stopLocationsIds.add( sp.stopLocationId );
				}
				
				String headSignEn = (String)ReadBusInfoDB.headSignEnMap.get(routeId);
				if( headSignEn != null )
					headSignEn = "@@&" + headSignEn;
				else
					headSignEn = "";
				
				RouteInfo ri = ReadBusInfoDB.getRouteInfo( routeId );
				String companyName = ri.companyName;
				if( !companyName.isEmpty() )
					companyName = "##" + companyName;
				
				if( !strBuilder.toString().isEmpty() )
					strBuilder.append("\n");
				String headSign = ri.headSign;
				if( headSign != null )
					headSign = "@@&" + headSign;
				else
					headSign = "";
				
				// Fields:
				// destination[@@&headSign],departure,name,routeId,nameEng[##company],destinationEng[@@&headSignEn],departureEng,name.
				// The route name appears in both the third and the eighth field.
				strBuilder.append(ri.destination + headSign + "," + ri.departure + "," + ri.name + "," + ri.routeId + "," +
									ri.nameEng + companyName + "," + ri.destinationEng + headSignEn  + "," + ri.departureEng + "," + ri.name );								
			}
			
			StringBuilder strBuilder3 = new StringBuilder();
			ArrayList aStopLocationIds = new ArrayList();
			aStopLocationIds.addAll(stopLocationsIds);
			Collections.sort(aStopLocationIds, new StopLocationIdComparator() );
			for( String slId : (ArrayList<String>)aStopLocationIds ){
				//locationId,lon,name,lat,nameEng@bearing,nameSrc
				StopLocation sl = (StopLocation)ReadBusInfoDB.stopLocationIdMap.get( slId );
				if( !strBuilder3.toString().isEmpty() )
					strBuilder3.append("\n");
				// An empty bearing is written as "_" so the text after "@" is never blank.
				strBuilder3.append(sl.locationId + "," + sl.lon + "," + sl.name + "," + sl.lat + "," + sl.nameEng + "@" + (sl.bearing.isEmpty()?"_":sl.bearing) + "," + sl.nameSrc);
			}
			
			//RouteCity stuff
			StringBuilder strBuilder4 = new StringBuilder();
			for( String cityCode : (Set<String>)ReadBusInfoDB.intercityRouteCity.keySet() ){
				HashSet<String> cityRoutes = (HashSet)ReadBusInfoDB.intercityRouteCity.get(cityCode);
				StringBuilder sb = new StringBuilder();
				for(String route : cityRoutes){	
					// Only routes exported for this city are listed. A city code left with none
					// gets no line, and if no line remains the routecity file is not written.
					if( !aCityRouteList.contains(route) )
						continue; //skip routes not exported for the current city
					
					if( !sb.toString().isEmpty() )
						sb.append(",");
					sb.append(route);
				}
				if( !sb.toString().isEmpty() ){
					if( !strBuilder4.toString().isEmpty() )
						strBuilder4.append("\n");
					strBuilder4.append(cityCode + " " + sb.toString());
				}
			}
	
			File path = new File(folderPath);
			if( path.exists() == false )
				path.mkdirs();
			
			FileUtil.writeFile( folderPath + "/stoplocation", strBuilder3.toString() );
			FileUtil.writeFile( folderPath + "/stop", strBuilder2.toString() );			
			FileUtil.writeFile( folderPath + "/route", strBuilder.toString() );
			// If reading idmap failed, idMap stays empty and no idmap file is copied.
			if( idMap != null && idMap.isEmpty() == false )
				FileUtil.writeFile( folderPath + "/idmap", idMap );
			if( !strBuilder4.toString().isEmpty() )
				FileUtil.writeFile( folderPath + "/routecity", strBuilder4.toString() );
	
			writeRouteCounts(folderPath, time);							
			BusDataPreparer5.writeOperateWeekdays(folderPath);
			
			zipFolder(folderPath, folderPath + ".zip");
			
			// Returns "inter"+folder names in ascending city-index order.
			processedCities.add( "inter" + CityConfig.cityFolders[ctIndex] );
		}
		
		ReadBusInfoDB.clear();
		ReadStopInfo.clear();
		
		return processedCities;
	}
	
	public static void exportCityRoutes(String baseDir){
		HashMap<String,HashSet> cityRouteMap = new HashMap();
		
		computeCityCenters();
		
		String[] cityCodesToProcess = { "ntp", "tan", "hsn", "hsc", "chc", "yil", "hua", "cyi", "ksn", "tch", "kee", "tao", "tpe", "tai", "pin", "mia", "nan", "yun", "cyc"};
		ArrayList<String> allowedCityCodes = new ArrayList(Arrays.asList( cityCodesToProcess ));
		// Only cities that are both active and in cityCodesToProcess can be picked by distance.
		ArrayList keepCities = new ArrayList();
		for(int i=0;i<CityConfig.activeCityIndices.length;i++){
			int index = CityConfig.activeCityIndices[i];
			if( allowedCityCodes.contains(CityConfig.cityCodes[index]) )				
				keepCities.add(index);
		}
		
		ArrayList folders = new ArrayList();
		folders.add(baseDir);		
		
		ReadBusInfoDB.clear();
		ReadStopInfo.clear();
		ReadBusInfoDB.initialize(folders, null);
		while( ReadBusInfoDB.bInitialized == false  ){
			try{
				Thread.sleep(100);
			}catch(Exception ex){}
		}
		
		HashMap stopInfoMap = (HashMap) ReadStopInfo.stopInfoByRouteId.clone();		
		
		
		//Iterates through stops to find out the routes belongs to the city
		ArrayList processedCities = new ArrayList();
		
		ArrayList routeIdList = new ArrayList();
		routeIdList.addAll( stopInfoMap.keySet() );
		Collections.sort(routeIdList, new StopRouteComparator() );
		for(String routeId : (ArrayList<String>)routeIdList){
			ArrayList alStopInfo = (ArrayList)stopInfoMap.get(routeId);			
			for(int i=0;i<alStopInfo.size();i++){
				int ctIndex = findNearestInList( keepCities, ((StopInfo)alStopInfo.get(i)).lat(), ((StopInfo)alStopInfo.get(i)).log() );
				
				// Same name overrides as in exportIntercityData. There is no "tao" prefix filter
				// here, so every stop is assigned either by name or to the nearest kept city.
				String name = ((StopInfo)alStopInfo.get(i)).name();
				if( name.contains("永寧捷運") || name.contains("捷運永寧") ||
					name.contains("捷運迴龍") || name.contains("捷運新莊站") ||
					name.contains("林口長庚" ) || name.contains("醒吾") ||
					name.contains("捷運丹鳳") || name.contains("迴龍捷運") ||
					((StopInfo)alStopInfo.get(i)).name().contains("瑞芳") ||
					((StopInfo)alStopInfo.get(i)).name().contains("金瓜石") ||
					((StopInfo)alStopInfo.get(i)).name().contains("福隆") ||
					((StopInfo)alStopInfo.get(i)).name().contains("九份")){
					ctIndex = findCityCodeIndex("ntp");
				}
				else if( ((StopInfo)alStopInfo.get(i)).name().contains("四腳亭") ||
						 ((StopInfo)alStopInfo.get(i)).name().contains("暖暖") ||
						 ((StopInfo)alStopInfo.get(i)).name().contains("基隆")){
					ctIndex = findCityCodeIndex("kee");
				}
								
				if( ctIndex != -1 ){
					String cCode = CityConfig.cityCodes[ctIndex];
					HashSet cityRoute = (HashSet)cityRouteMap.get( cCode );
					if( cityRoute == null ){
						HashSet newCity = new HashSet(); 						
						newCity.add( routeId );					
						cityRouteMap.put( cCode, newCity );
					}
					else
						cityRoute.add( routeId );					
				}
			}
		}
		
		ArrayList allCities = new ArrayList();
		allCities.addAll( cityRouteMap.keySet() );
		Collections.sort(allCities, new CityCodeComparator() );
		
		StringBuilder strBuilder = new StringBuilder();
		
		//Merge hsc into hsn and cyc into cyi
		HashSet hscRoute = cityRouteMap.get("hsc");
		if( hscRoute != null && hscRoute.size() > 0 ){
			HashSet oHsc = cityRouteMap.get("hsn");
			oHsc.addAll( hscRoute );
			
			cityRouteMap.remove("hsc");
			allCities.remove("hsc");
		}
		HashSet cycRoute = cityRouteMap.get("cyc");
		if( cycRoute != null && cycRoute.size() > 0 ){
			HashSet oHsc = cityRouteMap.get("cyi");
			oHsc.addAll( cycRoute );
			
			cityRouteMap.remove("cyc");
			allCities.remove("cyc");
		}
		
		for(String city : (ArrayList<String>)allCities){								
			HashSet<String> cityRouteList = cityRouteMap.get(city);
			
			ArrayList aRouteList = new ArrayList();
			aRouteList.addAll( cityRouteList );
			Collections.sort(aRouteList, new RouteCodeComparator() );
			
			if( !strBuilder.toString().isEmpty() )
				strBuilder.append("\n");
			// Each line reads "code route1,route2," with a comma after every route, including the
			// last.
			strBuilder.append(city + " ");
			for( String route : (ArrayList<String>)aRouteList )
				strBuilder.append(route+",");			
		}
							
		File path = new File(baseDir);
		if( path.exists() == false )
			path.mkdirs();			
		FileUtil.writeFile( baseDir + "/routecity", strBuilder.toString() );		
		
		ReadBusInfoDB.clear();
		ReadStopInfo.clear();
	}
}
