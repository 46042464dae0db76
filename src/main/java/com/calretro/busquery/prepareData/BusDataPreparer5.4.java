package com.calretro.busquery.prepareData;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.FileUtil;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusDataPreparer5 {
    public static boolean enabled;
    public static boolean loaded;
    public static String mrtFareName = "mrtfare";
    public static boolean active;
    public static String currentSourceName;
    public static String DATA_ROOT_DIR = "HKBusDataXML";
    public static boolean ADD_BUS_EXTRA = true;
    public static boolean INCLUDE_EN_DEST = true;
    public static String[] extraValues;
    public HashMap companyNames = new HashMap();
    public HashMap fareMap = new HashMap();
    public HashSet handledRouteIds = new HashSet();
    public HashSet doneKeys = new HashSet();
    public HashSet downloadedRouteIds = new HashSet();
    public HashSet companyIds = new HashSet();
    public String GMB_TMP_DIR = "bushongkonggmbtmp";
    public HashMap hkgStopIdMap = new HashMap();
    public HashMap lrtFeederRouteMap = new HashMap();
    public String baseDir = "";
    public String workDir = "";
    public HashMap ctbToKmbNameMap = new HashMap();

    public void generateAll(String dataSourceName, String mode, JSONObject r1, JSONObject r2, JSONObject r3) {
        String dataRootDir = DATA_ROOT_DIR;
        File file = new File(dataRootDir);
        ctbToKmbNameMap.clear();
        if (file.exists() == false) {
            file.mkdirs();
        }

        if (active == false) {
            boolean submit = submitQuery(dataRootDir);
            if (submit == false) {
                return;
            }
            active = true;
        }

        handledRouteIds.clear();
        lrtFeederRouteMap.clear();

        String routeFile = dataRootDir + "/ROUTE_BUS.xml";
        String rstopFile = dataRootDir + "/RSTOP_BUS.xml";
        String stopFile = dataRootDir + "/STOP_BUS.xml";
        String companyFile = dataRootDir + "/COMPANY_CODE.xml";
        String stopFareFile = dataRootDir + "/stops.txt";

        loadCompanies(companyFile);
        loadFares(stopFareFile);

        if (mode.equals("HongKongGmb")) {
            downloadGmbData(GMB_TMP_DIR);
            try {
                String rawConversions = FileUtil.read(GMB_TMP_DIR + "/idmap", "UTF-8");
                String[] mappings = rawConversions.split("\n");
                for (int i = 0; i < mappings.length; ++i) {
                    String[] bits = mappings[i].split(",");
                    hkgStopIdMap.put(bits[0], bits[1]);
                }
            } catch (Exception e) {

            }
            routeFile = dataRootDir + "/ROUTE_GMB.xml";
            rstopFile = dataRootDir + "/RSTOP_GMB.xml";
            stopFile = dataRootDir + "/STOP_GMB.xml";
        } else if (mode.equals("HongKongTram")) {
            routeFile = dataRootDir + "/ROUTE_TRAM.xml";
            rstopFile = dataRootDir + "/RSTOP_TRAM.xml";
            stopFile = dataRootDir + "/STOP_TRAM.xml";
        } else if (mode.equals("HongKongFerry")) {
            routeFile = dataRootDir + "/ROUTE_FERRY.xml";
            rstopFile = dataRootDir + "/RSTOP_FERRY.xml";
            stopFile = dataRootDir + "/STOP_FERRY.xml";
        }

        fillRoutes(routeFile, r1);
        HashMap nameMappings = new HashMap();
        fillRouteStops(rstopFile, nameMappings, r2);
        fillStopResults(mode, stopFile, nameMappings, r3);

        if (ADD_BUS_EXTRA && mode.equals("HongKongBus")) {
            new BusExtrasBuilder().build(r1, r2, r3);
        }
    }

    public void fillRoutes(String routeFile, JSONObject jo) {
        JSONArray resultList = new JSONArray();
        HashMap stopIdMap = this.buildStopIndex();

        try {
            ArrayList<String[]> records = readRecords(routeFile, "ROUTE", "ROUTE_ID,COMPANY_CODE,ROUTE_NAMEC,ROUTE_NAMEE,SERVICE_MODE,SPECIAL_TYPE,LOC_START_NAMEC,LOC_START_NAMEE,LOC_END_NAMEC,LOC_END_NAMEE");
            companyIds.clear();
            ArrayList ctbRoutes = new ArrayList();
            int ctbKmbCount = 0;
            int ctbLwbCount = 0;
            for (int i = 0; i < records.size(); ++i) {
                String[] record = records.get(i);
                String routeId = record[0].replace(",", "");
                String companyCode = record[1];
                String routeNameZh = record[2].replace(",", "");
                String routeNameEn = record[3].replace(",", "");
                String serviceType = record[4].replace(",", "");
                String specialType = record[5].replace(",", "");

                String departureZh = record[6].replace(",", "");
                String departureEn = record[7].replace(",", "");
                String destinationZh = record[8].replace(",", "");
                String destinationEn = record[9].replace(",", "");

                departureEn = departureEn.replace("&apos;", "'");
                destinationEn = destinationEn.replace("&apos;", "'");

                JSONObject route = new JSONObject();
                String companyInfo = (String) companyNames.get(companyCode);
                if (companyInfo == null) {
                    System.err.println("Can't company name:" + routeId);
                    continue;
                }

                if (companyInfo.contains("KMB") && companyInfo.contains("CTB")) {
                    ctbRoutes.add(routeId);
                    companyIds.add(routeId);
                    ctbKmbCount += 1;
                }
                if (companyInfo.contains("LWB") && companyInfo.contains("CTB")) {
                    ctbRoutes.add(routeId);
                    companyIds.add(routeId);
                    ctbLwbCount += 1;
                }
                String[] companyData = companyInfo.split("@@");
                if (companyData[1].toLowerCase().equals("kmb")) {
                    handledRouteIds.add(routeId);
                    downloadedRouteIds.add(routeNameZh);
                } else if (companyData[1].toLowerCase().equals("lwb")) {
                    handledRouteIds.add(routeId);
                    doneKeys.add(routeNameZh);
                } else if (companyData[1].toLowerCase().equals("lrt feeder")) {
                    handledRouteIds.add(routeId);
                    lrtFeederRouteMap.put(routeNameZh, routeId);
                } else {
                    if (companyData[1].toLowerCase().equals("lwb") == false && companyData[1].toLowerCase().contains("lwb")) {
                        doneKeys.add(routeNameZh);
                    }
                    if (companyData[1].toLowerCase().equals("gmb")) {
                        if (hkgStopIdMap.get("hkg" + routeId) != null) {
                            handledRouteIds.add(routeId);
                            continue;
                        }
                        String k = "gmb" + routeNameZh + departureZh + destinationZh;
                        if (hkgStopIdMap.get(k) != null) {
                            handledRouteIds.add(routeId);
                            continue;
                        }
                    }
                    if (companyData[0].contains("九巴") || companyData[0].contains("龍運巴士") || companyData[0].contains("龍運")) {
                        companyData[0] = companyData[0].replace("九巴", "").replace("龍運巴士", "").replace("龍運", "").replace("/", "");
                    }
                    if (companyData[1].contains("KMB") || companyData[1].contains("LWB")) {
                        companyData[1] = companyData[1].replace("KMB", "").replace("LWB", "").replace("/", "");
                    }
                    companyData[0] = translate(companyData[0]);
                    companyData[1] = translate(companyData[1]);
                    String stopsPutout = "";
                    String stopsEnPutout = "";
                    String searchKey = routeNameZh;
                    String stopsToApply = findRangeMapping(stopIdMap, searchKey, companyData[1]);
                    if (stopsToApply != null) {
                        stopsPutout = "@@&" + stopsToApply.split("@")[0];
                        if (INCLUDE_EN_DEST) {
                            stopsEnPutout = "@@&" + stopsToApply.split("@")[1];
                        }
                    }
                    String nameSuffix = this.resolveName(companyData[1]);
                    route.put("destination", destinationZh + stopsPutout);
                    route.put("departure", departureZh);
                    route.put("name", routeNameZh + "##" + companyData[0] + nameSuffix);
                    route.put("routeId", routeId);

                    route.put("destinationen", destinationEn + stopsEnPutout);
                    route.put("departureen", departureEn);
                    route.put("english", routeNameEn + "##" + companyData[1] + nameSuffix);


                    if (companyData[1].toLowerCase().equals("nlb")) {
                        handledRouteIds.add(routeId);
                    } else {
                        resultList.put(route);
                    }
                }
            }
            jo.put("result", resultList);

            for (String s : (HashSet<String>) downloadedRouteIds) {
                if (doneKeys.contains(s)) {
                    System.err.println("LWB name and KMB name same: " + s);
                }
            }
            for (String s : (HashSet<String>) doneKeys) {
                if (downloadedRouteIds.contains(s)) {
                    System.err.println("KMB name and LWB name same: " + s);

                }
            }
            System.out.println("KMB" + downloadedRouteIds.size());
            System.out.println("LWB" + doneKeys.size());
            System.out.println("CTB+KMB:" + ctbKmbCount);
            System.out.println("CTB+LWB:" + ctbLwbCount);
            System.out.println("CTB/KMB, CTB/LWB Routes: " + ctbRoutes.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void fillRouteStops(String rstopFile, HashMap nameMappings, JSONObject jo) {
        JSONArray resultList = new JSONArray();
        try {
            ArrayList<String[]> records = readRecords(rstopFile, "RSTOP", "ROUTE_ID,ROUTE_SEQ,STOP_SEQ,STOP_ID,STOP_NAMEC,STOP_NAMEE");
            for (int i = 0; i < records.size(); ++i) {
                String[] record = records.get(i);

                String routeId = record[0];
                String busStopSequence = (Integer.parseInt(record[1]) - 1) + "";
                String seqNo = record[2];

                String stopId = record[3];

                String stationNameZh = record[4].replace(",", "");
                stationNameZh = stationNameZh.replaceAll("(.*?)\\/&lt;br&gt;(.*)", "$1@$2").replaceAll("(.*?)\\/&lt;br&gt;(.*)", "$1@$2");

                String[] zhs = stationNameZh.split("@");
                if (zhs.length > 1) {
                    zhs[0] = zhs[0].replaceAll("　", " ");
                    zhs[0] = zhs[0].replaceAll(" 近 ", " 近");
                    zhs[0] = zhs[0].replaceAll("\uf914", "樂");
                    zhs[1] = zhs[1].replaceAll("　", " ");
                    zhs[1] = zhs[1].replaceAll(" 近 ", " 近");
                    zhs[1] = zhs[1].replaceAll("\uf914", "樂");

                    String ctbKmbKey = routeId + "@" + zhs[1];
                    String prevVal = (String) ctbToKmbNameMap.get(ctbKmbKey);
                    if (prevVal != null && !prevVal.equals(zhs[0])) {
                        System.out.println("Not Same ctb2kmbName Map: " + ctbKmbKey + "-> " + prevVal + "!=" + zhs[0]);
                    } else {
                        ctbToKmbNameMap.put(ctbKmbKey, zhs[0]);
                    }
                }

                stationNameZh = record[4].replace(",", "").replaceAll("(.*?)\\/&lt;br\\/&gt;(.*)", "$2").replaceAll("(.*?)\\/&lt;br&gt;(.*)", "$2").replaceAll("　", " ").replaceAll(" 近 ", " 近").replaceAll("\uf914", "樂");
                String stationEn = record[5].replace(",", "").replace("&apos;", "'").replaceAll("(.*?)\\/&lt;br/&gt;(.*)", "$2").replaceAll("(.*?)\\/&lt;br\\/&gt;(.*)", "$2").replaceAll("(.*?)\\/&lt;br&gt;(.*)", "$2").replaceAll("　", " ").replaceAll(" 近 ", " 近");

                nameMappings.put(stopId, stationNameZh + "@@" + stationEn);

                if (!handledRouteIds.contains(routeId)) {
                    JSONObject jo2 = new JSONObject();
                    jo2.put("routeId", routeId);
                    jo2.put("goBack", busStopSequence);
                    jo2.put("stationNameZh", stationNameZh);
                    jo2.put("stationEn", stationEn);
                    jo2.put("seqNo", seqNo);
                    jo2.put("latitude", "0");
                    jo2.put("longitude", "0");
                    jo2.put("stationId", stopId + "_" + busStopSequence);
                    jo2.put("stopLocationId", stopId);
                    resultList.put(jo2);
                }
            }
            jo.put("result", resultList);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public ArrayList<String[]> readRecords(String rstopFile, String rootElement, String targetFields) {
        ArrayList<String[]> result = new ArrayList();
        ArrayList sorted = new ArrayList();
        try {
            String data = FileUtil.read(rstopFile, "UTF-8");
            if (data == null) {
                return null;
            }
            data = data.replace("\r\n", "\n");
            String[] lines = data.split("\n");

            String[] targets = targetFields.split(",");

            // trim
            for (int k = 0; k < lines.length; ++k) {
                lines[k] = lines[k].trim();
            }

            for (int j = 0; j < lines.length; ++j) {
                if ((lines[j]).equals("<" + rootElement + ">")) {
                    ++j;
                    int size = targets.length;
                    String[] toSort = new String[size];

                    while ((lines[j]).equals("</" + rootElement + ">") == false) {
                        String[] parts = splitTagAndText(lines[j]);
                        if (parts != null) {
                            for (int i = 0; i < targets.length; ++i) {
                                if ((parts[0]).equals(targets[i])) {
                                    parts[1] = parts[1].replace(",", "");
                                    toSort[i] = parts[1];
                                    break;
                                }
                            }
                        }
                        ++j;
                        if (j >= lines.length)
                            break;
                    }
                    // keep only records that have every requested field
                    boolean ok = true;
                    for (int m = 0; m < size; ++m) {
                        if (toSort[m] == null) {
                            ok = false;
                            break;
                        }
                    }
                    if (ok) {
                        String s = "";
                        for (int g = 0; g < size; ++g) {
                            if (s.isEmpty() == false) {
                                s += ",";
                            }
                            s += toSort[g];
                        }
                        sorted.add(s);
                    }
                }
            }
        } catch (Exception ex) {

        }
        Collections.sort(sorted, new RecordComparator(this));
        for (String line : (ArrayList<String>) sorted) {
            result.add(line.split(","));
        }
        return result;
    }

    public ArrayList filterUnmatchedStops(ArrayList list1, ArrayList list2, int hax) {
        ArrayList nl = new ArrayList();
        boolean[] flag = new boolean[list2.size()];
        for (int i = 0; i < flag.length; ++i) {
            flag[i] = false;
        }

        int removeCount = 0;
        nl.addAll(list1);
        for (int i = 0; i < nl.size(); ++i) {
            StopInfo stopInfo = (StopInfo) nl.get(i);
            String sn1 = getStopDisplayName(stopInfo);

            boolean removed = false;
            for (int j = 0; j < list2.size(); ++j) {
                StopInfo s2 = (StopInfo) list2.get(j);
                String sn2 = getStopDisplayName(s2);
                double sml = calcSimilarity(sn1, sn2);
                if (sml > 0.95) {
                    if (flag[j] == false) {
                        flag[j] = true;
                        removed = true;
                        break;
                    }
                }
            }
            if (removed == false) {
                System.out.println(((StopInfo) nl.get(i)).name());
                nl.remove(i);

                --i;
                ++removeCount;
                if (removeCount >= hax)
                    break;
            }
        }
        return nl;
    }

    public void fillStopResults(String dataSourceName, String stopFile, HashMap map, JSONObject jo) {
        JSONArray result = new JSONArray();
        try {
            ArrayList<String[]> records = readRecords(stopFile, "STOP", "STOP_ID");
            for (int i = 0; i < records.size(); ++i) {
                String[] record = records.get(i);
                String stopPosInfo = (String) this.fareMap.get(record[0]);
                if (stopPosInfo == null) {
                    System.out.println("Can't find stop position : " + record[0]);
                    continue;
                }
                String[] ss = stopPosInfo.split(",");
                String stopLatitude = ss[0];
                String stopLongitude = ss[1];
                String id = record[0];
                String name = (String) map.get(id);
                if (name == null) {
                    System.err.println("Can't find stopid name:" + id);
                    continue;
                }
                if ((dataSourceName.equals("HongKongGmb") && hkgStopIdMap.get("hkg" + id) != null)) {
                    continue;
                }
                String[] names = name.split("@@");

                String stationNameZh = names[0];
                String stationEn = names[1];

                stationNameZh = stationNameZh.replace("　", " ");
                stationEn = stationEn.replace("　", " ");

                JSONObject jo2 = new JSONObject();
                jo2.put("id", id);
                jo2.put("name", stationNameZh);
                jo2.put("english", stationEn);
                jo2.put("lat", stopLatitude);
                jo2.put("lon", stopLongitude);
                result.put(jo2);
            }
            jo.put("result", result);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void buildMtrRecord(String prefix, String line, String lineNameZh, String lineNameEn, ArrayList stopIds, StringBuilder stopSb, StringBuilder rsSb, HashMap stopPosMap,
            HashMap stopNameMaps) {
        HashMap colorMap = new HashMap();
        HashMap namesde = loadStopLocations("hkrstoplocation");

        // line code / colour pairs
        for (int i = 0; i < mtrLineColors.length; i += 2) {
            colorMap.put(mtrLineColors[i], mtrLineColors[i + 1]);
        }

        int seq = 1;
        for (int i = 0; i < stopIds.size(); ++i) {
            System.out.println((String) stopIds.get(i));
            String[] bits = ((String) stopIds.get(i)).split("@");
            String stopId = prefix + bits[0];
            if (namesde != null && namesde.get(bits[1]) != null) {
                stopNameMaps.put(stopId, (String) namesde.get(bits[1]));
            }

            rsSb.append("0" + "," + seq + "," + line + "," + stopId + "_0" + "," + stopId + "\n");
            ++seq;
            stopPosMap.put(stopId, bits[1] + "," + bits[2]);
        }
        for (int i = stopIds.size() - 1; i >= 0; --i) {
            String[] bits = ((String) stopIds.get(i)).split("@");
            String stopId = prefix + bits[0];
            rsSb.append("1" + "," + seq + "," + line + "," + stopId + "_1" + "," + stopId + "\n");
            ++seq;
        }

        String s1 = ((String) stopIds.get(0)).split("@")[1];
        String s1lat = ((String) stopIds.get(0)).split("@")[2];
        String s2 = ((String) stopIds.get(stopIds.size() - 1)).split("@")[1];
        String s2lat = ((String) stopIds.get(stopIds.size() - 1)).split("@")[2];

        String colorSuffix = (String) colorMap.get(line);
        if (colorSuffix == null)
            colorSuffix = "";
        else
            colorSuffix = "#" + colorSuffix;

        stopSb.append(s2 + "," + s1 + "," + lineNameZh + "##港鐵" + colorSuffix + "," + line + "," + lineNameEn + "##MTR" + colorSuffix + "," + s2lat + "," + s1lat + "," + lineNameZh + "\n");
    }

}
