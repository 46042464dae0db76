package com.calretro.busquery.dbinfo;

import com.calretro.busquery.apiai.ApiAiId;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.PrepareDataFacade;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquery.util.LogHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReadBusInfoDB {
	public static boolean bInitialized = false;
	public static boolean bReadApiAiData = true;
	public static ArrayList stopLocationList = new ArrayList();
	public static HashMap<String, StopLocation> stopLocationIdMap = new HashMap();	// used StopLocationID as Key
	public static HashMap stopLocationNameMap = new HashMap();	// used StopLocationName as Key, return StopLocationId
	public static HashSet stopLocationNameList = new HashSet();
	public static HashSet<String> allRouteIdList = new HashSet();
	public static HashMap routeInfoMap = new HashMap();
	public static HashMap<String, ArrayList<RouteInfo>> routeInfoMapByName = new HashMap();
	public static HashMap<String, String> londonLaptIdStopId = new HashMap();
	public static HashMap londonStopIdLaptId = new HashMap();
	public static HashMap stopIdStationIdMap = new HashMap();
	
	public static LogHelper logHelper = null;
	public static boolean enableLog = false;
	public static String logFolder = "";
	
	public static boolean mIsReadingDB = false;
	
	/**
	 * Empties only some of the collections that clear() empties, and returns nStatus + 1.
	 */
	public static int setFlag(int nStatus){
		stopLocationList.clear();
		stopLocationIdMap.clear();
		allRouteIdList.clear();
		routeInfoMap.clear();
		routeInfoMapByName.clear();
		londonLaptIdStopId.clear();
		stopLocationNameMap.clear();
		
		return nStatus + 1;
	}
	
	private static HashSet collectPossibleStopNames(String cityHeader, String match, HashSet noSearchHeaders) {
		HashSet results = new HashSet();
		
		match = match.toLowerCase();
		
		// The syd, nyc and default branches search every loaded stop, not only ids with this
		// header.
		boolean aulMode = cityHeader.equals("syd");
		
		String possibleId = cityHeader + match;

		// search stop locationid first
		Iterator slIter = stopLocationList.iterator();
		while(slIter.hasNext()) {
			StopLocation sl = (StopLocation)slIter.next();
			
			String fullName;
			
			// syd
			if (aulMode) {
				if (sl.locationId.startsWith(possibleId)) {
					// A prefix match on the id counts only when more than three characters were
					// typed. A name match always counts.
					if (match.length() > 3) {
						fullName = sl.name + " #" + sl.locationId.substring(3) + "@@" + sl.locationId.substring(0, 3);
						results.add(fullName);
					}
				}
				if (sl.name.toLowerCase().contains(match)) {
					fullName = sl.name + " #" + sl.locationId.substring(3) + "@@" + sl.locationId.substring(0, 3);
					results.add(fullName);
				}
			} else if (cityHeader.equals("nyc")) {
				if (sl.name.toLowerCase().contains(match)) {
					results.add(sl.name);
				} else {
					continue;
				}
			} else if (PrepareDataFacade.isShowStopLocationIdGTFSCity(cityHeader) ||
					cityHeader.equals("wil") ||
					cityHeader.equals("ire") ||
					cityHeader.equals("sin") ||
					DownloadEstimateTime.isCTAGroupCity(cityHeader) ||
					DownloadEstimateTime.isOCTGroupCity(cityHeader) ||
					cityHeader.equals("bar") ||
					cityHeader.equals("cra") ||
					cityHeader.equals("lot") ||
					cityHeader.equals("ptl") ||
					PrepareDataFacade.isShowStopLocationIdGTFSCity(cityHeader)) {	// these cities use stop code to search or match
				// The part of the location id after the three-character city header.
				String copyLocationId = sl.locationId.substring(3);
				String location_code[];
				// For bar, an id of the form "x.code" is matched only on its second segment.
				if (cityHeader.equals("bar") && (location_code = copyLocationId.split("\\.")).length > 1) {
					if (location_code[1].contains(match)) {
						fullName = sl.name + " #" + copyLocationId + "@@" + sl.locationId.substring(0, 3);
						results.add(fullName);
					} else {
						continue;
					}
				} else {
					if (PrepareDataFacade.isShowStopLocationIdGTFSCity(cityHeader) ||
							cityHeader.equals("oct") ||
							cityHeader.equals("dub") ||
							cityHeader.equals("iri")) {
						// The stop code comes from the idmap file when it has one. Otherwise the
						// local id is used.
						String stopCode = (String) ReadBusInfoDB.londonLaptIdStopId.get(copyLocationId);
						
						if (stopCode == null) {
							stopCode = copyLocationId;
						}
						
						if (stopCode != null) {
							if (stopCode.contains(match)) {
								fullName = sl.name + " #" + stopCode + "@@" + sl.locationId.substring(0, 3);
								results.add(fullName);
							}
						}
					} else {
						if (sl.locationId.contains(match)) {
							fullName = sl.name + " #" + copyLocationId + "@@" + sl.locationId.substring(0, 3);
							results.add(fullName);							
						}
					}
					
					if (sl.name.toLowerCase().contains(match)) {
						fullName = sl.name + " #" + copyLocationId + "@@" + sl.locationId.substring(0, 3);						
						results.add(fullName);
					}
				}
			} else {
				// The default branch leaves out stops whose header is in noSearchHeaders and
				// returns bare names.
				if (noSearchHeaders.contains(sl.locationId.substring(0, 3)))
					continue;

				if (sl.name.toLowerCase().contains(match)) {
					results.add(sl.name);
				} else {
					continue;
				}
			}
		}
		
		return results;
	}
	
	private static void applyRouteInfo(String routeInfo) {
	}

	private static void addCompanyNames(ArrayList names, String str) {
		try {
			// The language prefix tracks the same raw string separately for each list, and a
			// string seen before is not split again.
			String seenKey = (names == companyNamesEn ? "En:" : "Zh:") + str;
			if (seenCompanyEntries.contains(seenKey)) {
				return;
			} else {
				seenCompanyEntries.add(seenKey);
			}

			// The second replacement removes the slash from that name, so the split below keeps it
			// as one entry.
			str = str.replace("龍運巴士", "龍運");
			str = str.replace("落馬洲/皇崗過境巴士", "落馬洲皇崗過境巴士");

			String str_names[] = str.split("/");

			for (int i = 0; i < str_names.length; ++i) {
				if (names.contains(str_names[i]))
					continue;
				names.add(str_names[i]);
			}
		} catch (Exception ex) {
		}
		return;
	}
	
	private static HashMap subRouteIdsByRouteId = new HashMap();
	private static HashMap routeIdBySubRouteId = new HashMap();
	
	/**
	 * Each line is "routeId sub1 sub2 ...". Lines with fewer than two tokens are skipped.
	 */
	private static boolean readSubRouteMap(String routeMapPath, String routeMapDiffPath) {
		boolean bRet = false;
		
		try {
			String[] strsRouteMap = mergeDiffFile(routeMapPath, routeMapDiffPath);
			
			if(strsRouteMap == null) {
				return true;
			}
			
			for (int i = 0; i < strsRouteMap.length; ++i) {
				if (strsRouteMap[i].equals("-"))
					continue;
				
				if (strsRouteMap[i].isEmpty())
					continue;
				
				String routeIds[] = strsRouteMap[i].split(" ");
				
				if (routeIds.length < 2)
					continue;
				
				HashSet subRouteIdsHashSet = new HashSet();
				
				for (int j = 1; j < routeIds.length; ++j) {
					subRouteIdsHashSet.add(routeIds[j]);
					
					// A sub-route id listed under two routes maps to the one read last.
					routeIdBySubRouteId.put(routeIds[j], routeIds[0]);
				}
				
				subRouteIdsByRouteId.put(routeIds[0], subRouteIdsHashSet);
			}
			
			bRet = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return bRet;
	}
	
	private static ArrayList companyNames = new ArrayList();
	public static HashMap companyNameSetIndexMap = new HashMap();
	private static ArrayList companyNamesZh = new ArrayList();
	private static ArrayList companyNamesEn = new ArrayList();
	private static HashSet seenCompanyEntries = new HashSet();
	
	private static String colorPairs[] = {
		"009B3A", "FFFFFF",
		"00A1DE", "FFFFFF", 
		"522398", "FFFFFF", 
		"62361B", "FFFFFF", 
		
		"C60C30", "FFFFFF",
		"E27EA6", "FFFFFF", 
		"F9461C", "FFFFFF", 
		"F9E300", "000000", 
		
		"0078AD", "FFFFFF",
		"00C8FF", "FFFFFF", 
		"0A3C0A", "FFFFFF", 
		"338C26", "FFFFFF", 
		
		"36578C", "FFFFFF",
		"64D214", "FFFFFF", 
		"94C9FD", "000000", 
		"976A0E", "FFFFFF", 
		
		"991F36", "FFFFFF", 
		"996308", "FFFFFF", 
		"9978B8", "FFFFFF", 
		"9EBFE3", "000000", 
		
		"B085B3", "FFFFFF",
		"B5BA05", "000000",
		"C30C3E", "FFFFFF", 

		"C4008F", "FFFFFF", 
		"D2FF0A", "000000", 
		"DE3B21", "FFFFFF", 
		"E3BA12", "000000", 
		
		"E6B012", "FFFFFF", 
		"E87D0D", "FFFFFF", 
		"F25482", "000000", 
		"F57000", "FFFFFF",

		"F7E017", "000000", 
		"FC8306", "FFFFFF", 
		"FF00FF", "FFFFFF", 
		"FF9EC2", "000000",
		
		"FFF06E", "000000"
		};
	public static HashSet allValidRoutes = new HashSet();

	public static HashMap mergeVisitToStopIdMap = new HashMap();
	public static HashMap intercityRouteCity = new HashMap();
	
	private static boolean readRouteData(String filePath, String queryLang, String companyIdNameFilePath, ArrayList dateUnusedCompanyHeaders, String filePathRouteDiff, String filePathCompanyIdNameDiff) {
		boolean bRet = false;
		HashSet agencyIds = new HashSet();
		
		try {
			String[] routeData = mergeDiffFile(filePath, filePathRouteDiff);
			
			if(routeData == null || routeData.length == 0) {
				return true;
			}
			
			// Weekday lookups are made only when the weekday file produced entries.
			boolean bReadData = operateWeekday.size() > 0 ? true : false;
			boolean useLondonLaptId = false;
			boolean firstRecord = true;
			
			for(int i = 0; i < routeData.length; i++) {
				if (routeData[i].equals("-"))
					continue;
				
				// Fields: 0 destination, 1 origin, 2 name["##"company], 3 route id whose first
				// three characters are the city header, 4 English name["##"company], 5 long
				// name["@@"tc or "@@&"head sign], 6 comp["@@"lang], 7 name
				// source["##"x"##"agencyId]["@@"extra].
				String element[] = routeData[i].split(",");
				
				String cityRouteId = element[3];
				String cityHeader = cityRouteId.substring(0, 3);
				String name = element[2];
				String company;
				String companyEn;
				String subCompany = null;
				
				if (name.contains("##")) {
					String nameComponents[] = name.split("##");
					
					company = nameComponents[1];
					
					// For hk headers a company "X#Y" splits into company X and sub-company "#Y".
					// The English field, read later, overrides it.
					if (cityHeader.startsWith("hk")) {
						if (nameComponents[1].contains("#")) {
							String companyComponents[] = nameComponents[1].split("#");
							company = companyComponents[0];
							subCompany = "#" + companyComponents[1];
						}
					}
					
					addCompanyNames(companyNamesZh, company);					
					name = nameComponents[0];
				} else {
					company = "";
					subCompany = null;
				}
				
				String orig = element[1];
				String dest = element[0];
				String dest_tc = null;
				String dest_un = null;
				
				if (dest.contains("@@")) {
					String desComponents[] = dest.split("@@");
					
					if (desComponents.length == 2) {
						dest = desComponents[0];
						dest_tc = desComponents[1];
						
						// A leading "&" marks a head sign rather than a traditional-Chinese name.
						if (dest_tc.startsWith("&")) {
							dest_un = dest_tc.substring(1);
							dest_tc = null;
						}
					} else if (desComponents.length == 1) {
						dest = desComponents[0];
						dest_tc = "";
					}
				}
				
				if (dateUnusedCompanyHeaders != null) {
					if (dateUnusedCompanyHeaders.size() > 0) {
						boolean bFound = false;
						
						Iterator itr = dateUnusedCompanyHeaders.iterator();
						
						while (itr.hasNext()) {
							String head = (String)itr.next();
							
							if (cityRouteId.startsWith(head)) {
								bFound = true;
								noServiceRouteNames.add(name);
								if (null != dest_tc)
									noServiceRouteLongNames.put(name, dest_tc);
								break;
							}
						}
						
						if (bFound == true) {
							continue;
						}
					}
				}
				
				// A name added to the no-service set by an excluded header is taken out again when
				// a kept record with the same name follows. An excluded record that comes later
				// adds it back, so the result depends on record order.
				if (noServiceRouteNames.contains(name)) {
					noServiceRouteNames.remove(name);
					noServiceRouteLongNames.remove(name);
				}
				
				String fullName_en = element[4];
				
				if (fullName_en.contains("##")) {
					String nameComponents[] = fullName_en.split("##");
					
					companyEn = nameComponents[1];					
					
					if (cityHeader.startsWith("hk")) {
						if (nameComponents[1].contains("#")) {
							String companyComponents[] = nameComponents[1].split("#");
							companyEn = companyComponents[0];
							subCompany = "#" + companyComponents[1];
						}
					}

					addCompanyNames(companyNamesEn, companyEn);
					
					fullName_en = nameComponents[0];
				} else {
					companyEn = "";
				}
				
				// The company names are resolved for both languages. When only one side is set it
				// is copied to the other. When both are set they are swapped, so company takes the
				// English value and companyEn the value from the name field. When both are empty
				// the swap changes nothing.
				if (company.isEmpty() == false && companyEn.isEmpty() == true) {
					companyEn = company;
				} else if (company.isEmpty() == true && companyEn.isEmpty() == false) {
					company = companyEn;
				} else {
					String companyTmp = company;
					
					company = companyEn;
					companyEn = companyTmp;
				}

				String comp = element[6];
				String nameSrc2 = element[7];
				String agency_components[] = nameSrc2.split("@@");
				
				String nameSrc = agency_components[0];
				String agencyId = "";
				
				if (nameSrc.contains("##") == true) {
					String components[] = nameSrc.split("##");
					nameSrc = components[0];
					
					try {
						if (components.length >= 3) {
							agencyId = components[2];
							agencyIds.add(agencyId);
						}
					} catch (Exception ex) {
					}
				}
				
				String additionalnameSrc = "";
				
				if (agency_components.length > 1)
					additionalnameSrc = agency_components[1];

				// These cities show the name-source field as the route name.
				if (cityRouteId.startsWith("ntp") || 
					cityRouteId.startsWith("kin") ||
					cityRouteId.startsWith("len") ||
					cityRouteId.startsWith("pen")) {
					name = nameSrc;
				}

				String compLang = null;
				
				if (comp.contains("@@")) {
					String compNameComponents[] = comp.split("@@");
					
					if (compNameComponents.length == 2) {
						comp = compNameComponents[0];
						compLang = compNameComponents[1];
					}
				} 

				String fullName_longtc = element[5];
				String longtc_tc = null;
				String longtc_un = null;
				
				if (fullName_longtc.contains("@@")) {
					String companyComponents[] = fullName_longtc.split("@@");
					
					if (companyComponents.length == 2) {
						fullName_longtc = companyComponents[0];
						longtc_tc = companyComponents[1];
						
						if (longtc_tc.startsWith("&") == true) {
							longtc_un = companyComponents[1].substring(1);
							longtc_tc = null;
						}
					} else if (companyComponents.length == 1) {
						fullName_longtc = companyComponents[0];
					}
				}
				
				// This runs before the duplicate-id check, so a later record with an already
				// loaded route id still replaces the head-sign entry.
				if (headSignEnMap != null) {
					headSignEnMap.put(cityRouteId, longtc_un);
				}
				
				// The first record for a route id wins and later duplicates are ignored.
				if (routeInfoMap.get(cityRouteId) != null)
					continue;
				
				// Convert from English Ver.
				if (queryLang != null && queryLang.equals("En")) {
					if (longtc_un == null)
						longtc_un = dest_un;
					if (longtc_tc == null)
						longtc_tc = dest_tc;
					dest = fullName_longtc;
					orig = comp;
					fullName_longtc = null;
					comp = null;
					name = fullName_en;
					companyEn = company;
					fullName_en = null;
				} else {
					// Outside English mode, the values parsed from the long name are replaced by
					// the ones from the destination field.
					longtc_un = dest_un;
					longtc_tc = dest_tc;
				}
				
				if (queryLang != null && queryLang.equals("Zh_tw")) {
					comp = null;
					fullName_en = null;
					fullName_longtc = null;
				}
				
				// A "name@@sub" route name supplies the sub-company only when none was set from
				// the company field.
				String name_list[] = name.split("@@");
				
				if (subCompany == null && name_list.length == 2) {
					name = name_list[0];
					subCompany = name_list[1];
				}
				
				// an empty or bare "#" description is dropped
				String desc = (subCompany != null && (subCompany.isEmpty() || subCompany.equals("#"))) ? null : subCompany;
				
				RouteInfo info = new RouteInfo(cityRouteId, name, orig, dest, fullName_en, comp, fullName_longtc, compLang, longtc_tc, desc, additionalnameSrc, companyEn);
				routeInfoMap.put(cityRouteId, info);
				info.setNameSrc(nameSrc);
				
				if (bReadData) {
					try {
						String weekday = (String) operateWeekday.get(cityRouteId);
						if (weekday != null)
							info.setWeekday(weekday);
					} catch (Exception ex) {
					}
				}
				
				// The leading digits become shortName. "12A" gives "12" with startWithDigit true,
				// and "N8" stays "N8" with startWithDigit false.
				try {
					Matcher m = patternShortName.matcher(name);
					if (m.find()){
						info.shortName = m.group(1);
						info.startWithDigit = true;    
					} else {
						info.shortName = name;
						info.startWithDigit = false;    
					}						

					if (longtc_un != null) {
						info.headSign = longtc_un;
					}
				} catch (Exception ex) {
				}
				
				if (!agencyId.isEmpty())
					info.setAgencyId(agencyId);
				
				if (!company.isEmpty()) {
					info.setCompanyNameEn(company);
				}
				
				ArrayList sameNameRouteList = (ArrayList)routeInfoMapByName.get(name);
				
				if (sameNameRouteList == null) {
					sameNameRouteList = new ArrayList();
					sameNameRouteList.add(info);
					
					routeInfoMapByName.put(name, sameNameRouteList);
				} else {
					sameNameRouteList.add(info);
				}
				
				allRouteIdList.add(cityRouteId);
				
				// Only the first record that was stored counts. Records skipped by an excluded
				// header or a duplicate id never reach this point. "ctaL" is a four-character
				// prefix.
				if (firstRecord) {
					// the first route id decides whether the idmap file is read
					if (cityRouteId.startsWith("oc2") || cityRouteId.startsWith("psb") || cityRouteId.startsWith("clb") || cityRouteId.startsWith("inp") || cityRouteId.startsWith("mds") || 
							cityRouteId.startsWith("can") || cityRouteId.startsWith("seq") || cityRouteId.startsWith("ade") || cityRouteId.startsWith("mwk") || cityRouteId.startsWith("jta") ||
							cityRouteId.startsWith("ttg") || cityRouteId.startsWith("ttc") || cityRouteId.startsWith("hsc") || cityRouteId.startsWith("hsn") || cityRouteId.startsWith("int") ||
							cityRouteId.startsWith("kee") || cityRouteId.startsWith("ctaL") || cityRouteId.startsWith("las") || cityRouteId.startsWith("rta") || cityRouteId.startsWith("mar") ||
							cityRouteId.startsWith("hon") || 
							cityRouteId.startsWith("kic") || cityRouteId.startsWith("com") || cityRouteId.startsWith("sea") || cityRouteId.startsWith("pho") || cityRouteId.startsWith("pt2") || 
							cityRouteId.startsWith("rom") || cityRouteId.startsWith("amb") || cityRouteId.startsWith("wd2") || 
							cityRouteId.startsWith("vcv") || cityRouteId.startsWith("hkg") || 
							cityRouteId.startsWith("edb") || cityRouteId.startsWith("tpe") || cityRouteId.startsWith("sin") ||
							cityRouteId.startsWith("lon") || 
							cityRouteId.startsWith("ntp") || 
							cityRouteId.startsWith("oct") || cityRouteId.startsWith("dub") || cityRouteId.startsWith("iri") || 
							cityRouteId.startsWith("hkb"))
						useLondonLaptId = true;
					firstRecord = false;
				}
				
				// All district-bus codes share one entry, so they get one position and one colour.
				if (companyEn.isEmpty() == false) {
					if(isDistrictBus(companyEn)) {
						companyEn = "DistrictBus";	// group DistrictBus to one
					}

					if (companyNames.contains(companyEn) == false) {
						companyNames.add(companyEn);
					}
				}
			}
			
			if (useLondonLaptId) {
				readLondonLaptIdStopId(companyIdNameFilePath, filePathCompanyIdNameDiff);
			}
			
			// Colours and set indexes follow the position in this sorted list. Adding a company
			// can therefore shift the colours of the companies after it.
			if (companyNames.size() > 0)
				Collections.sort(companyNames, new StringComparator());

			if (agencyIds.size() > 0) {
				agencyIdList.addAll(agencyIds);
				Collections.sort(agencyIdList, new StringComparator());
			}
			
			// Two-digit index: 0 gives "00", 9 gives "09", 10 gives "10". From 100 up it has three
			// digits. The list is only emptied by clear(), so it covers every database read since
			// the last clear.
			for (int i = 0; i < companyNames.size(); ++i) {
				companyNameSetIndexMap.put(companyNames.get(i), i < 10 ? "0" + i : "" + i);
			}
			
			bRet = true;
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return bRet;
	}
	
	/**
	 * Fields: 0 id, 1 latitude, 2 name, 3 longitude, 4 tc name["@"area, where "_" means none], 5
	 * English name. Coordinates that fail to parse become 0.0.
	 */
	private static boolean readStopLocationData(String filePath, String queryLang, HashSet usedStopLocationId, String filePathStopLocationDiff) {
		boolean bRet = false;

		try {
			String[] locationData = mergeDiffFile(filePath, filePathStopLocationDiff);

			for (int i = 0; i < locationData.length; i++) {
				if (locationData[i].equals("-"))
					continue;
				
				String element[] = locationData[i].split(",");
				
				double longitude, latitude;
				
				String arriveArea = "";
				String name = element[2];
				String fullName_en = element[5];
				String fullName_tc = element[4];
				
				try {
					if (fullName_tc.contains("@")) {
						String nameComponents[] = fullName_tc.split("@");
						
						if (nameComponents.length == 2) {
							fullName_tc = nameComponents[0];
							
							try {
								if (nameComponents[1].equals("_") == false)
									arriveArea = nameComponents[1];
							} catch (Exception ex) {									
							}
						}
					}
				} catch (Exception ex) {									
				}
				
				if (queryLang != null && queryLang.equals("En")) {
					name = fullName_tc;
					fullName_tc = null;
				}

				if (queryLang != null && queryLang.equals("Zh_tw")) {
					fullName_tc = null;
				}

				String locationId = element[0];
				
				// A null or empty set keeps every location.
				if (usedStopLocationId != null) {
					if (usedStopLocationId.size() > 0) {
						if (usedStopLocationId.contains(locationId) == false) {
							continue;
						}
					}
				}
				
				try {
					latitude = Double.parseDouble(element[1]);
				} catch (Exception ex) {
					latitude = 0.0;
				}
				
				try {
					longitude = Double.parseDouble(element[3]);
				} catch (Exception ex) {
					longitude = 0.0;
				}
				
				StopLocation stopLocation = new StopLocation(locationId, name, fullName_tc, fullName_en, longitude, latitude, arriveArea);

				stopLocationList.add(stopLocation);
				stopLocationIdMap.put(locationId, stopLocation);
				
				// Several stops can share a name, so each name maps to a list of ids.
				ArrayList stopLocationIds = (ArrayList)stopLocationNameMap.get(name);

				if (stopLocationIds == null) {
					stopLocationIds = new ArrayList();
					stopLocationIds.add(locationId);
					stopLocationNameMap.put(name, stopLocationIds);
				} else {
					stopLocationIds.add(locationId);
				}
				
				stopLocationNameList.add(name);
			}

			bRet = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return bRet;
	}

	/**
	 * Compares strings, not numbers. "16230" and also "1623" fall between "16228" and "16254", but
	 * "16300" does not.
	 */
	private static boolean isDistrictBus(String companyCode) {
		try {
			if (companyCode.compareTo("16228") >= 0 && companyCode.compareTo("16254") <= 0)
				return true;
		} catch (Exception ex) {
		}
		
		return false;
	}
	
	public static ArrayList agencyIdList = new ArrayList();
	public static HashMap agencyIdMap = new HashMap();
	
	private static boolean readAgencyIdMap(String fileName, String filePathDiff) {
		boolean bRet = false;
		
		try {
			String[] agengyIdMap;
			
			// Unlike the other readers, this map is cleared first, so only the latest file's
			// entries remain.
			agencyIdMap.clear();
			
			agengyIdMap = mergeDiffFile(fileName, filePathDiff);
			
			if(agengyIdMap == null
			)
				return true;
			
			for (int i = 0; i < agengyIdMap.length; ++i) {
				if (agengyIdMap[i].equals("-"))
					continue;
				
				if (agengyIdMap[i].isEmpty())
					continue;
				
				// The separator is "^". Fields after the second are ignored.
				String nameComponents[] = agengyIdMap[i].split("\\^");
				
				if (nameComponents.length < 2)
					continue;
				
				agencyIdMap.put(nameComponents[0], nameComponents[1]);
			}
			
			bRet = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return bRet;
	}
	
	/**
	 * databaseFolders is "main" or "main;diff". Only the route, stop and stoplocation readers can
	 * fail the load. The other readers' results are ignored.
	 */
	static boolean loadDatabase(String databaseFolders, String queryLang, ArrayList dateUnusedCompanyHeaders) {
		long startTime = System.currentTimeMillis();
		
		allValidRoutes = new HashSet();
		
		String folders[] = databaseFolders.split(";");
		
		String folderDiff = null;
		String folder = databaseFolders;
		
		if (folders.length == 2) {
			folder = folders[0];
			folderDiff = folders[1];
		}
		
		// When the main folder is missing, its last two characters are dropped: "abc12" becomes
		// "abc".
		if(!new File(folder).exists()) {
			folder = folder.substring(0, folder.length() - 2);
		}
		
		// Weekdays must be loaded before routes, because readRouteData copies each route's
		// weekday. They are cleared again once the routes hold them.
		operateWeekday.clear();
		
		readOperateWeekday(folder + "/operateweekday", (folderDiff == null) ? null : folderDiff + "/operateweekday");
			
		if(!readRouteInfo(folder + "/route", queryLang, folder + "/idmap", 
				dateUnusedCompanyHeaders, (folderDiff == null) ? null : folderDiff + "/route", (folderDiff == null) ? null : folderDiff + "/idmap")) {
			return false;
		}
		
		operateWeekday.clear();
		
		readSubRouteMap(folder + "/subroute", folderDiff == null ? null : folderDiff + "/subroute");

		readAgencyIdMap(folder + "/agency", folderDiff == null ? null : folderDiff + "/agency");

		readTransferDiscounts(folder + "/discount", folderDiff == null ? null : folderDiff + "/discount");
		
		if (!ReadStopInfo.readStopInfo(folder + "/stop", folder + "/mergevisit", queryLang, 
				dateUnusedCompanyHeaders, (folderDiff == null) ? null : folderDiff + "/stop")) {
			return false;
		}
		
		// Stop locations are limited to ReadStopInfo.usedStopLocationId only when some company
		// headers are excluded. Otherwise every location is loaded.
		if (dateUnusedCompanyHeaders != null && dateUnusedCompanyHeaders.size() > 0) {
			if (!readStopLocation(folder + "/stoplocation", queryLang, ReadStopInfo.usedStopLocationId,  folderDiff == null ? null : folderDiff + "/stoplocation")) {
				return false;
			}
		} else {
			if (!readStopLocation(folder + "/stoplocation", queryLang, null, folderDiff == null ? null : folderDiff + "/stoplocation")) {
				return false;
			}
		}
		
		readStopIdStationIdMap(folder + "/station", folderDiff == null ? null : folderDiff + "/station");
		readStationIdStopIdMap(folder + "/stationstopid", folderDiff == null ? null : folderDiff + "/stationstopid");
		readIntercityRouteCity(folder + "/routecity", folderDiff == null ? null : folderDiff + "/routecity");
		
log("initializeDB: " + folder + " Taking " + (System.currentTimeMillis() - startTime) + " ms");

		return true;
	}

	private static void readTransferDiscounts(String fileName, String fileNameDiff) {
		try {
			String[] discountRoutes;
			
			discountRoutes = mergeDiffFile(fileName, fileNameDiff);
			
			if (discountRoutes == null)
				return;

			for (int i = 0; i < discountRoutes.length; ++i) {
				if(discountRoutes[i].equals("-"))
					continue;
				
				// Each line is "routeId@@info". Any other shape is skipped, and errors end the
				// read silently.
				String disRouteRec[] = discountRoutes[i].split("@@"); 
				
				if (disRouteRec.length == 2) {
					transferDiscountByRouteId.put(disRouteRec[0], disRouteRec[1]);
				}
			}
		} catch (Exception ex) {
		}
		
		return;
	}
	
	private static HashSet noServiceRouteNames = new HashSet();
	private static HashMap noServiceRouteLongNames = new HashMap();

	private static HashMap transferDiscountByRouteId = new HashMap();
	
	public static void clear() {
		stopLocationList.clear();
		stopLocationIdMap.clear();
		allRouteIdList.clear();
		routeInfoMap.clear();
		routeInfoMapByName.clear();
		londonLaptIdStopId.clear();
		stopLocationNameMap.clear();
		stopLocationNameList.clear();
		
		noServiceRouteNames.clear();
		noServiceRouteLongNames.clear();
		
		londonStopIdLaptId.clear();
		stopIdStationIdMap.clear();
		companyNames.clear();
		companyNamesZh.clear();
		companyNamesEn.clear();
		companyNameSetIndexMap.clear();
		seenCompanyEntries.clear();
		subRouteIdsByRouteId.clear();
		routeIdBySubRouteId.clear();		
		transferDiscountByRouteId.clear();
		allValidRoutes.clear();
		mergeVisitToStopIdMap.clear();
		intercityRouteCity.clear();
		agencyIdList.clear();
		agencyIdMap.clear();
		operateWeekday.clear();
		
		bInitialized = false;
	}
	
	public static ArrayList getCompanyNameList() {
		return companyNames;
	}

	/**
	 * Any language containing "en" in any case gets the English list, so "Zh_tw" gets the Chinese
	 * one.
	 */
	public static ArrayList getCompanyNameList(String language) {
		return language.toLowerCase().contains("en") ? companyNamesEn : companyNamesZh;
	}
	
	public static String getCompanyRouteColor(String routeId) {
		try {
			RouteInfo routeInfo = getRouteInfo(routeId);
			
			if (routeInfo == null)
				return "";
			
			String company = routeInfo.companyName;
			
			if (company == null || company.isEmpty())
				return "";
			
			if (isDistrictBus(company)) {
				company = "DistrictBus";
			}
			
			int colorIndex = companyNames.indexOf(company);
			
			if (colorIndex < 0)
				return "";
			
			// There are 36 background/text pairs, and positions wrap around. Company index 37 uses
			// pair 1, which is entries 2 and 3.
			return colorPairs[(colorIndex % (colorPairs.length / 2)) * 2];
		} catch (Exception ex) {
		}
		
		return "";
	}


	public static String getCompanyRouteTextColor(String routeId) {
		try {
			RouteInfo routeInfo = getRouteInfo(routeId);
			
			if (routeInfo == null)
				return "";
			
			String company = routeInfo.companyName;
			
			if (company == null || company.isEmpty())
				return "";
			
			if (isDistrictBus(company)) {
				company = "DistrictBus";
			}
			
			int colorIndex = companyNames.indexOf(company);
			
			if (colorIndex < 0)
				return "";
			
			return colorPairs[(colorIndex % (colorPairs.length / 2)) * 2 + 1];
		} catch (Exception ex) {
		}
		
		return "";
	}
	
	/**
	 * Returns the route ids listed for both cities, or an empty list when either city is unknown.
	 */
	public static ArrayList getIntercityRoutesByCity(String cityCode1,
			String cityCode2) {
		ArrayList resultRoute = new ArrayList();
		
		try {
			HashSet routeIds1 = (HashSet)(intercityRouteCity.get(cityCode1));
			HashSet routeIds2 = (HashSet)(intercityRouteCity.get(cityCode2));
			
			if (routeIds1 == null || routeIds2 == null)
				return resultRoute;
			
			Iterator itr = routeIds1.iterator();
			
			while (itr.hasNext()) {
				String routeId1 = (String)itr.next();
				
				if (routeIds2.contains(routeId1)) {
					resultRoute.add(routeId1);
				}
			}
		} catch (Exception ex) {
			
		}
		
		return resultRoute;
	}

	public static HashSet getNoServiceRouteName() {
		return noServiceRouteNames;
	}

	public static String getNoServiceRouteNameLongName(String routeName) {
		return (String) noServiceRouteLongNames.get(routeName);
	}
	
	public static HashSet getPossibleStopName(String cityHeader, String match, HashSet noSearchHeaders) {
		return collectPossibleStopNames(cityHeader, match, noSearchHeaders);
	}

	public static ArrayList getRouteId(String routeName) {
		ArrayList routes = (ArrayList)routeInfoMapByName.get(routeName);
		
		if (routes != null) {
			ArrayList resultRoute= new ArrayList();
			Iterator iter = routes.iterator();
			
			while(iter.hasNext()) {
				RouteInfo info = (RouteInfo)iter.next();
				resultRoute.add(info.routeId);
			}
			
			return resultRoute;
		}
		
		return null;
	}

	public static String getRouteIdFromSubRouteId(String subRouteId) {
		if (routeIdBySubRouteId == null)
			return null;
		
		return (String)routeIdBySubRouteId.get(subRouteId);
	}
	
	public static RouteInfo getRouteInfo(String name) {
		RouteInfo info = ((RouteInfo)routeInfoMap.get(name));
		return info;
	}
	
	public static HashMap getRouteInfoMap() {
		return routeInfoMap;
	}

	public static String getRouteName(String id) {
		RouteInfo info = ((RouteInfo)routeInfoMap.get(id));
		
		if(info != null)
			return info.name;
		
		return null;
	}
	
	public static String getStopLocationIdName(String locationId) {
		StopLocation sl = (StopLocation)stopLocationIdMap.get(locationId);
		
		if (sl == null) {
			return "";
		}
		
		return sl.name;
	}
	
	public static HashSet getSubRouteIdMap(String routeId) {
		if (subRouteIdsByRouteId == null)
			return null;
		
		return (HashSet)subRouteIdsByRouteId.get(routeId);
	}
	
	public static String getTransferDiscountRouteInfo(String routeId) {
		if (transferDiscountByRouteId == null)
			return null;
		
		return (String)transferDiscountByRouteId.get(routeId);
	}
	
	public static boolean initialize(String databaseFolders, String queryLanguage) {
		return initialize(databaseFolders, queryLanguage, null);
	}
	
	/**
	 * The api.ai ids come from the first folder only, and a failure there stops the database load.
	 */
	public static boolean initialize(String databaseFolders, String queryLanguage, ArrayList dateUnusedCompanyHeaders) {
		if (bReadApiAiData) {
			String folders[] = databaseFolders.split(";");
			
			String folder = folders[0];
			if(!ApiAiId.prepareApiAiId(folder)) {
				return false;
			}
		}
		
		return loadDatabase(databaseFolders, queryLanguage, dateUnusedCompanyHeaders);
	}

	public static boolean initialize(ArrayList infos, String queryLanguage) {
		return initialize(infos, queryLanguage, null);
	}
	
	/**
	 * Waits about 10 seconds (101 sleeps of 100 ms) for an earlier load to finish, then continues
	 * anyway. Only the first folder is read here and the rest go to StopLoadThread. The return
	 * value is true whatever that first read returns.
	 */
	public static synchronized boolean initialize(ArrayList infos, String queryLanguage, ArrayList dateUnusedCompanyHeaders) {
if (enableLog) {
	final String logFileName = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
	logHelper = new LogHelper(ReadBusInfoDB.logFolder + "/log_" + logFileName + ".txt");
}

log("ReadBusInfoDB initial start!");
		
		int waitTimes = 0;
		
		while (mIsReadingDB == true) {
			try {
				Thread.sleep(100);
				
				if (++waitTimes > 100)
					break;
			} catch (Exception ex) {
			}
		}
		
log("ReadBusInfoDB initial starting ( atfer mIsReadingDB)!");
		
		mIsReadingDB = true;
		
		// Both stores are emptied before reading, so lists such as companyNames start fresh for
		// this set of folders.
		clear();
		ReadStopInfo.clear();
		
		initialize((String)infos.get(0), queryLanguage, dateUnusedCompanyHeaders);
log("ReadBusInfoDB initial finish " + (String)infos.get(0));
		
        new StopLoadThread(infos, queryLanguage, dateUnusedCompanyHeaders).start();
		
		return true;
	}

	public static boolean isInitialized() {
		return bInitialized;
	}

	public static boolean isTransferDiscountRoute(String routeId) {
		if (transferDiscountByRouteId == null)
			return false;
		
		return transferDiscountByRouteId.containsKey(routeId);
	}

	public static void log(String msg) {
		if (logHelper != null) {
			logHelper.write(false, true, msg);
		}
	}

	/**
	 * Writes the sub-route map back as "routeId sub1 sub2" lines. The order follows HashMap
	 * iteration, not the file order.
	 */
	public static String makeSubRouteIdCsv() {
		StringBuilder subRouteIdCsv = new StringBuilder();
		
		try {
			Iterator itr = subRouteIdsByRouteId.keySet().iterator();
			
			while (itr.hasNext()) {
				String routeId = (String)itr.next();
				HashSet subRouteIds = (HashSet)subRouteIdsByRouteId.get(routeId);
				
				Iterator itr2 = subRouteIds.iterator();
				
				while (itr2.hasNext()) {
					routeId = routeId + " " + itr2.next();
				}
				
				if (subRouteIdCsv.toString().isEmpty() == false)
					subRouteIdCsv.append("\n");
				
				subRouteIdCsv.append(routeId);
			}
		} catch (Exception ex) {
		}
		
		return subRouteIdCsv.toString();
	}

	/**
	 * Reads a file with its diff applied. A prebuilt "<diff>_merge" file wins over merging again.
	 * With no diff path, or on any exception, only the main file is read.
	 */
	public static String[] mergeDiffFile(String mainFileName, String diffFileName) {
		try {
			if (diffFileName == null)
				return FileUtil.readLine(mainFileName);
			
			String[] array2 = FileUtil.readLine(diffFileName + "_merge");
			
			if (array2 != null)
				return array2;

			array2 = mergeDiffLines(FileUtil.readLine(mainFileName), FileUtil.readLine(diffFileName));
			
			return array2;
		} catch(Exception ex) {
			return FileUtil.readLine(mainFileName);	// fail safe mode
		}
	}

	/**
	 * Applies a diff to the main file's lines. The last diff line lists main-file indexes to drop,
	 * joined by "-". Every other diff line is a "$" field change, a "-" entry, or a record to
	 * append. Dropped and changed slots become "-" rather than being removed, so every index keeps
	 * pointing at the same main-file line and readers just skip "-".
	 */
	public static String [] mergeDiffLines(String [] s1, String [] s2) {
		if (s2 == null)
			return s1;
		
		try {
			if (s2.length < 2)
				return s1;
			// Holds every main line plus every diff line except the trailing removal list, so the
			// size is s1.length + s2.length - 1.
			String []strsCurrent = new String[s1.length + s2.length - 1];
			int i = 0;
			// Example: s1 = [a, b, c] and s2 = [x, "$0000017", "0-2"] give ["-", b with field 1
			// set to 7, "-", x, "-"], five entries.
			String removedRecord[] = s2[s2.length - 1].split("-");
			
			for (int j = 0; j < removedRecord.length; ++j) {
				if (removedRecord[j].isEmpty())
					continue;
				
				int lineIndex = Integer.parseInt(removedRecord[j]);
				
				// s1 is changed in place. If an exception is caught after this point, the s1
				// returned below already holds the removals made so far.
				s1[lineIndex] = "-";
			}
			
			// change records respect to $, $ops
			for (int j = 0; j < s2.length - 1; ++j) {
				if (s2[j].startsWith("$")) {
					try {
						int lineIndex = Integer.parseInt(s2[j].substring(1, 7));
						int opsValue = Integer.parseInt(s2[j].substring(7));
						
						String records[] = s1[lineIndex].split(",");
						
						records[1] = "" + opsValue;
						
						StringBuilder sb = new StringBuilder();
						
						for (int k = 0; k < records.length; ++k) {
							if (sb.toString().isEmpty() == false)
								sb.append(",");
							
							sb.append(records[k]);
						}
						
						s1[lineIndex] = sb.toString();
					} catch (Exception ex) {
						
					}
				}
			}
						
			for (int j = 0; j < s1.length; ++j) {
				strsCurrent[i++] = s1[j];
			}
			
			// handle added items..
			for (int j = 0; j < s2.length - 1; ++j) {
				// "$" and "-" diff entries are not records, so they are appended as "-" and keep
				// the diff's slot count.
				if (s2[j].startsWith("-")) {
					s2[j] = "-";
				} else {
					if (s2[j].startsWith("$")) {
						s2[j] = "-";
					}
				}
				
				strsCurrent[i++] = s2[j];
			}
			
			return strsCurrent;
		} catch (Exception ex) {
		}
		
		return s1;
	}

	public static boolean readIntercityRouteCity(String fileName, String fileNameDiff) {
		boolean bRet = false;
		
		try {
			String[] intercityRouteCities; 
			intercityRouteCities = mergeDiffFile(fileName, fileNameDiff);
			
			if(intercityRouteCities == null)
				return true;
			
			for (int i = 0; i < intercityRouteCities.length; ++i) {
				if (intercityRouteCities[i].equals("-"))
					continue;
				
				// Each line is "city r1,r2,..." with exactly one space. A repeated city replaces
				// its earlier set.
				String intercityRouteCity[] = intercityRouteCities[i].split(" ");
				
				if (intercityRouteCity.length != 2) {
					continue;
				}
				
				String routeIds[] = intercityRouteCity[1].split(",");
				HashSet routeIdsHashSet = new HashSet();
				
				for (int j = 0; j < routeIds.length; ++j)
					routeIdsHashSet.add(routeIds[j]);
				
				ReadBusInfoDB.intercityRouteCity.put(intercityRouteCity[0], routeIdsHashSet);
			}
			
			bRet = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return bRet;
	}
	
	public static boolean readLondonLaptIdStopId(String fileName, String fileNameDiff) {
		boolean bRet = false;
		
		try {
			String[] strsLondonLaptIds; 
			strsLondonLaptIds = mergeDiffFile(fileName, fileNameDiff);
			
			if(strsLondonLaptIds == null)
				return true;
			
			for (int i = 0; i < strsLondonLaptIds.length; ++i) {
				if (strsLondonLaptIds[i].equals("-"))
					continue;
				
				String locationData[] = strsLondonLaptIds[i].split(",");
				
				// Both directions are stored, so lookups work from either id.
				if (locationData.length == 2 && locationData[0].isEmpty() == false && locationData[1].isEmpty() == false) {
					ReadBusInfoDB.londonLaptIdStopId.put(locationData[0], locationData[1]);
					ReadBusInfoDB.londonStopIdLaptId.put(locationData[1], locationData[0]);
				}
			}
			
			bRet = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return bRet;
	}
	
	public static HashMap operateWeekday = new HashMap();
	
	public static boolean readOperateWeekday(String fileName, String fileNameDiff) {
		boolean bRet = false;
		
		try {
			String[] strsOperateWeekdays; 
			strsOperateWeekdays = mergeDiffFile(fileName, fileNameDiff);
			
			if(strsOperateWeekdays == null)
				return true;
			
			for (int i = 0; i < strsOperateWeekdays.length; ++i) {
				if (strsOperateWeekdays[i].equals("-"))
					continue;
				
				String operateWeekdays[] = strsOperateWeekdays[i].split(",");
				
				if (operateWeekdays.length == 2 && operateWeekdays[0].isEmpty() == false && operateWeekdays[1].isEmpty() == false) {
					ReadBusInfoDB.operateWeekday.put(operateWeekdays[0], operateWeekdays[1]);
				}
			}
			
			bRet = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return bRet;
	}

	public static boolean readRouteInfo(String filePath, String queryLanguage, String companyIdNameFilePath, ArrayList dateUnusedCompanyHeaders, String filePathRouteDiff, String filePathCompanyIdNameDiff) {
		return readRouteData(filePath, queryLanguage, companyIdNameFilePath, dateUnusedCompanyHeaders, filePathRouteDiff, filePathCompanyIdNameDiff);
	}
	
	public static boolean readStationIdStopIdMap(String fileName, String fileNameDiff) {
		boolean bRet = false;

		try {
			String[] strsStationIdStopId;
			strsStationIdStopId = mergeDiffFile(fileName, fileNameDiff);
			
			if(strsStationIdStopId == null) {
				return true;
			}
			
			String stationId = "";
			
			for (int i = 0; i < strsStationIdStopId.length; ++i) {
				if (strsStationIdStopId[i].equals("-"))
					continue;
				
				String stationIdStopIds[] = strsStationIdStopId[i].split(",");
				
				// A line with a single field sets the station prefix for the lines that follow.
				// Each later line "value,stop1,stop2" maps prefix+stopN to value.
				if (stationIdStopIds.length == 1) {
					stationId = stationIdStopIds[0];
					continue;
				}
				
				// This writes into the same map as readStopIdStationIdMap. It runs after that
				// reader, so its entries win on a shared key.
				for (int j = 1; j < stationIdStopIds.length; ++j) {
					ReadBusInfoDB.stopIdStationIdMap.put(stationId + stationIdStopIds[j], stationIdStopIds[0]);
				}
			}
			
			bRet = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return bRet;
	}
	
	public static boolean readStopIdStationIdMap(String fileName, String fileNameDiff) {
		boolean bRet = false;
		
		try {
			String[] strsStopIdStationId; 
			strsStopIdStationId = mergeDiffFile(fileName, fileNameDiff);
			
			if(strsStopIdStationId == null)
				return true;
			
			for (int i = 0; i < strsStopIdStationId.length; ++i) {
				if (strsStopIdStationId[i].equals("-"))
					continue;
				
				String stopIdStationId[] = strsStopIdStationId[i].split(",");
				
				if (stopIdStationId.length != 2) {
					continue;
				}
				
				ReadBusInfoDB.stopIdStationIdMap.put(stopIdStationId[0], stopIdStationId[1]);
			}
			
			bRet = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return bRet;
	}
	
	public static boolean readStopLocation(String filePath, String queryLanguage, HashSet usedStopLocationId, String filePathStopLocationDiff) {
		return readStopLocationData(filePath, queryLanguage, usedStopLocationId, filePathStopLocationDiff);
	}

	public static void setRouteInfo(String routeInfo) {
		applyRouteInfo(routeInfo);
	}
	
	public static HashMap headSignEnMap = null; 	
		
	public static Pattern patternShortName = Pattern.compile("^(\\d+).*");
}
