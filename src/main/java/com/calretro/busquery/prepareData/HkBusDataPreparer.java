package com.calretro.busquery.prepareData;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the "stop", "route" and "stoplocation" files for the KMB open-data routes, and loads
 * fares into the mrtfare table.
 */
public class HkBusDataPreparer extends BusDataPreparer5 {
    private static final String BUS_DATA_DIR = "HKBusDataNew";
    public static String CITY_CODE_PREFIX = "hkbC";
    public static boolean debug = false;
    public static boolean enabled = false;
    public static boolean handleLiantiao = false;
    public static boolean includeEnglishDest = true;
    public static String[] extraArgs;

    public String statusMessage = "";

    public static String mrtFareKey = "mrtfare";

    public void buildBusData(String dataDir, boolean removeDuplicates) {
        HashMap fareMap;
        try {
            fareMap = buildStopIndex();
            File dataDirFile = new File(dataDir);
            if (!dataDirFile.exists()) {
                dataDirFile.mkdir();
            }
            File busDataDirFile = new File(BUS_DATA_DIR);
            if (!busDataDirFile.exists()) {
                busDataDirFile.mkdir();
            }
            // These sets are cleared so that a repeated build starts with no state left over from
            // an earlier run. doneKeys later decides which route numbers are labelled LWB.
            downloadedRouteIds.clear();
            doneKeys.clear();

            HongKongDownloader downloader = new HongKongDownloader();
            // When enabled is true, every download is skipped and the files already in
            // BUS_DATA_DIR are read as they are.
            if (!enabled) {
                downloader.downloadCompanyCodes(BUS_DATA_DIR);
                downloader.downloadBusRoutes(BUS_DATA_DIR);
            }
            loadCompanies(BUS_DATA_DIR+"/" + "COMPANY_CODE.xml");
            fillRoutes(BUS_DATA_DIR+"/" + "ROUTE_BUS.xml", new JSONObject());

            //from kmb
            String url = ApiEndpoints.schemePrefix(1)+"data.etabus.gov.hk/v1/transport/kmb/route-stop";
            String fileName = BUS_DATA_DIR+"/routestop.json";
            // A failed download ends the whole build before any output file is written.
            if (!enabled&&!downloadFile2(url, fileName)) {
                System.err.println("Error downloading " + url);
                return;
            }
            url = ApiEndpoints.schemePrefix(1)+"data.etabus.gov.hk/v1/transport/kmb/route";
            fileName = BUS_DATA_DIR+"/route.json";
            if (!enabled&&!downloadFile2(url, fileName)) {
                System.err.println("Error downloading " + url);
                return;

            }
            url = ApiEndpoints.schemePrefix(1)+"data.etabus.gov.hk/v1/transport/kmb/stop";
            fileName = BUS_DATA_DIR+"/stop.json";
            if (!enabled&&!downloadFile2(url, fileName)) {
                System.err.println("Error downloading " + url);
                return;
            }

            String routeData = FileUtil.read(BUS_DATA_DIR+"/route.json", "UTF-8");
            JSONObject ob = new JSONObject(routeData);
            JSONArray routeObs = ob.getJSONArray("data");
            HashMap stopLoopRoutes = new HashMap();
            for (int i = 0; i < routeObs.length(); i++) {
                JSONObject rOb = routeObs.getJSONObject(i);
                String routeName = rOb.getString("route");
                String serviceType = rOb.getString("service_type");
                String direction = rOb.getString("bound");
                String s;
                // The API bound "I" maps to direction 1 and "O" maps to 0. Any other value is only
                // logged and kept as it is, so that route is stored under its raw bound, and oKey
                // stays empty.
                if (direction.equals("I")) {
                    direction = "1";
                } else if (direction.equals("O")) {
                    direction = "0";
                } else {
                    System.err.print("Err bound " + direction);
                }
                // Each value has the form "origTc@OrigEn@@destTc@DestEn", so it can later be split
                // on "@@" and then on "@".
                s = rOb.getString("orig_tc") + "@" + WdcDownloader.toTitleCase(rOb.getString("orig_en"));
                String nKey = rOb.getString("dest_tc") + "@" + WdcDownloader.toTitleCase(rOb.getString("dest_en"));
                String nValue = s+"@@"+nKey;
                String oKey = "";
                if (direction.equals("0")) {
                    oKey = routeName+"_"+serviceType+"_1";
                } else if (direction.equals("1")) {
                    oKey = routeName+"_"+serviceType+"_0";
                }
                // when the opposite bound holds the same ends reversed, keep a single entry under _01
                String oV = nKey + "@@" + s;
                // The opposite bound matches only when it was stored earlier with the same two
                // ends swapped. The merge happens when the second of the two bounds arrives.
                String oValue = (String)stopLoopRoutes.get(oKey);
                if (oValue != null&&oValue.equals(oV)) {
                    // The merged entry always keeps the outbound (0) text. When the current bound
                    // is inbound, that text is the one stored earlier under _0.
                    String newValue = direction.equals("0") ? nValue : (String)stopLoopRoutes.get(routeName+"_"+serviceType+"_0");
                    if (newValue==null){
                        System.err.println("Error newvalue: "+routeName+"_"+serviceType);
                    }
                    stopLoopRoutes.put(routeName+"_"+serviceType+"_01",newValue);
                    stopLoopRoutes.remove(oKey);
                } else {
                    stopLoopRoutes.put(routeName+"_"+serviceType+"_"+direction,nValue);
                }
            }

            
            HashMap routeStopMap;
            String stopLoopRouteStopData = FileUtil.read(BUS_DATA_DIR+"/routestop.json", "UTF-8");
            ob = new JSONObject(stopLoopRouteStopData);
            JSONArray routeStopObs = ob.getJSONArray("data");
            routeStopMap = new HashMap();
            for (int i = 0; i < routeStopObs.length(); i++) {
                JSONObject rOb = routeStopObs.getJSONObject(i);
                String oPre = rOb.getString("bound");
                String pre;
                if (oPre.equals("O")) {
                    pre = "0";
                } else if (oPre.equals("I")) {
                    pre = "1";
                } else {
                    pre = "";
                }
                // Rows whose bound is neither "O" nor "I" are skipped.
                if (pre.isEmpty()) {
                    System.err.println("no directon: "+rOb.getString("route")+" "+oPre);
                    continue;
                }
                String service_type = rOb.getString("service_type");
                String key = rOb.getString("route")+"_"+service_type;
                String s = key+"_"+pre;
                // A route whose two bounds were merged exists only under "_01". Its stops are then
                // grouped there, still separated by their own direction.
                if (stopLoopRoutes.get(s)==null){
                    s = key+"_01";
                    if (stopLoopRoutes.get(s)==null){
                        System.err.println("Can't find route "+s);
                        continue;
                    }
                }
                String sequence = rOb.getString("seq");
                // The sequence is padded to four digits, for example 7 becomes "0007", so that
                // plain string order matches number order up to 9999.
                String posKey =String.format("%04d",Integer.parseInt(sequence));
                String posValue = posKey+"_"+rOb.getString("stop");
                // The nested map goes from route key to direction to a list of "seq_stopId"
                // strings.
                HashMap subMap = (HashMap)routeStopMap.get(s);
                if (subMap==null){
                    HashMap newMap = new HashMap();
                    ArrayList al = new ArrayList();
                    al.add(posValue);
                    newMap.put(pre,al);
                    routeStopMap.put(s,newMap);
                }
                else{
                    ArrayList al = (ArrayList)subMap.get(pre);
                    if (al==null){
                        al = new ArrayList();
                        al.add(posValue);
                        subMap.put(pre,al);
                    }
                    else{
                        al.add(posValue);
                    }
                }
            }
            String line;
            try {
                StringBuilder stopData = new StringBuilder();
                Set set = routeStopMap.keySet();
                ArrayList list = new ArrayList();
                list.addAll(set);
                Collections.sort(list, new HkBusStopComparator(this));
                String routeName;
                Iterator routeIt = list.iterator();
                while(routeIt.hasNext()) {
                    routeName = (String)routeIt.next();
                    HashMap t = (HashMap)routeStopMap.get(routeName);
                    // No order is imposed on the directions. Only the stops within each direction
                    // are sorted.
                    Set tSet = t.keySet();
                    Iterator it = tSet.iterator();
                    while (it.hasNext()){
                        String direction = (String)it.next();
                        ArrayList al = (ArrayList)t.get(direction);
                        Collections.sort(al,new AscStringComparatorB(this));
                        //direction,seq,routeId,stopId_direction,stopId
                        for (String str:(ArrayList<String>)al){
                            String[] parts = str.split("_");
                            // Parsing the number drops the padding again, so "0007" is written as
                            // 7.
                            int sequence = Integer.parseInt(parts[0]);
                            line = direction+","+sequence+","+"hkbK"+routeName+","+"hkbK"+parts[1]+"_"+direction+","+"hkbK"+parts[1];
                            stopData.append(line+"\n");
                        }
                    }
                }
                FileUtil.writeFile(dataDir+"/stop",stopData.toString());
                Set routeSet = stopLoopRoutes.keySet();
                ArrayList routeList = new ArrayList();
                routeList.addAll(routeSet);
                Collections.sort(routeList, new HkBusLabelComparator(this));
                StringBuilder routeContent = new StringBuilder();
                Iterator routeIt1 = routeList.iterator();
                while(routeIt1.hasNext()) {
                    routeName = (String)routeIt1.next();
                    String v = (String)stopLoopRoutes.get(routeName);
                    // The first half holds the origin and the second half the destination. Each
                    // half splits into Chinese and English.
                    String[] vParts = v.split("@@");
                    String[] p1 = vParts[0].split("@");
                    String[] p2 = vParts[1].split("@");
                    // Commas are removed because every output line is comma-separated.
                    String nt = p1[0].replace(",", "");
                    String en = p1[1].replace(",", "");
                    String nt2 = p2[0].replace(",", "");
                    String en2 = p2[1].replace(",", "");
                    // The route number is the text before the first "_", for example "1A" from
                    // "1A_1_01".
                    String routeNo = routeName.split("_")[0];
                    String lang = "九巴";
                    String companySuffix = "KMB";
                    if (this.doneKeys.contains(routeNo)) {
                        lang = "龍運巴士";
                        companySuffix = "LWB";
                    }
                    String companyName = resolveName(companySuffix);
                    String nName = "";
                    String eName = "";
                    // A fare range found for the route is appended to the destination after "@@&".
                    // The Chinese part comes before "@" and the English part after it.
                    String range = findRangeMapping(fareMap, routeNo, companySuffix);
                    if (range != null) {
                        nName = "@@&" + range.split("@")[0];
                        if (!includeEnglishDest)
                            eName = "";
                        else {
                            eName = "@@&" + range.split("@")[1];
                        }
                    }
                    // Columns: destination Chinese with suffix, origin Chinese, label, route id,
                    // label with company code, destination English with suffix, origin English,
                    // label.
                    line = nt2 + nName+","+nt+","+routeNo+"##"+lang+companyName+","+"hkbK"+routeName+","+routeNo+"##"+companySuffix+companyName+","+en2+eName+","+en+","+routeNo+"##"+lang+companyName;
                    routeContent.append(line+"\n");
                }
                FileUtil.writeFile(dataDir+"/route",routeContent.toString());
                //处理stoplocation
                String stopInfo  = FileUtil.read(BUS_DATA_DIR+"/stop.json", "UTF-8");
                ob = new JSONObject(stopInfo);
                JSONArray ar = ob.getJSONArray("data");
                ArrayList stopLocationList = new ArrayList();
                for (int i = 0; i < ar.length(); i++) {
                    JSONObject sOb = ar.getJSONObject(i);
                    String sn = sOb.getString("name_tc").replace(",","");
                    String en = sOb.getString("name_en").replace(",","");
                    String title = WdcDownloader.toTitleCase(en);
                    String stopId = sOb.getString("stop");
                    String latitude = sOb.getString("lat");
                    String longtitude = sOb.getString("long");
                    // Longitude comes before latitude in this line, and the Chinese name fills
                    // both the third and the last column.
                    line = "hkbK"+stopId+","+longtitude+","+sn+","+latitude+","+title+","+sn;
                    stopLocationList.add(line);
                }
                Collections.sort(stopLocationList,new HkBusIdComparator(this));
                StringBuilder stopLocationContent = new StringBuilder();
                for (String stopKey:(ArrayList<String>)stopLocationList){
                    stopLocationContent.append(stopKey+"\n");
                }
                FileUtil.writeFile(dataDir+"/stoplocation",stopLocationContent.toString());
                // Deduplication runs only after all three files have been written.
                if (removeDuplicates) {
                    removeDuplicateRoutes(dataDir);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
    }

    /**
     * Loads fares from a CSV that has a header row. The columns are route, 1-based direction,
     * from-sequence, to-sequence and single-journey fare.
     */
    public void importCsvFares(Connection conn, String cityCode, String csvFileName) {
        try {
            FileInputStream fis;
            InputStreamReader isr;
            BufferedReader br;
            String s;
            int line = 0;
            File f = new File(csvFileName);
            fis = new FileInputStream(f);
            isr = new InputStreamReader(fis, "UTF-8");
            br = new BufferedReader(isr);
            // Every existing fare of this city is deleted before the first CSV line is read.
            PreparedStatement deleteStat = conn.prepareStatement("delete from mrtfare where cityCode=?");
            deleteStat.setString(1, cityCode);
            deleteStat.executeUpdate();
            deleteStat.close();
            PreparedStatement stat = conn.prepareStatement("insert into mrtfare (citycode,src,dstrouteid,dststopid,dst,normal,easy,discount,traintype,traveltime) values(?,?,?,?,?,?,?,?,?,?)");
            while ((s = br.readLine()) != null) {
                line++;
                if (line == 1) continue;
                // A leading byte-order mark is removed so that the first column parses cleanly.
                if (s.startsWith("\uFEFF"))
                    s = s.substring(1);
                String[] parts = s.split(",");
                String routeId = cityCode+parts[0];
                // The CSV direction is 1-based, so 1 becomes 0 and 2 becomes 1.
                int goBack = Integer.parseInt(parts[1])-1;
                int posFrom = Integer.parseInt(parts[2]);
                int posTo = Integer.parseInt(parts[3]);
                String singleJourney = parts[4];
                String src = null;
                String dst = null;
                String dstId = null;
                String easy = "";
                String discount = "";
                // Rows whose start or end stop can't be matched are skipped without a message.
                StopInfo si = findStopBySequence(routeId, goBack + "", posFrom);
                if (si == null)
                    continue;
                StopInfo dsi = findStopBySequence(routeId, goBack + "", posTo);
                if (dsi == null)
                    continue;
                src = si.name();
                dstId = dsi.stopId;
                dst = dsi.name();
                String trainType = "";
                String travelTime = "";
                stat.setString(1, cityCode);
                stat.setString(2, src);
                stat.setString(3, routeId);
                stat.setString(4, dstId);
                stat.setString(5, dst);
                stat.setString(6, singleJourney);
                stat.setString(7, easy);
                stat.setString(8, discount);
                stat.setString(9, trainType);
                stat.setString(10, travelTime);
                stat.executeUpdate();
                // Progress counts every line read, including the header and skipped rows.
                if (line % 10000 == 0) {
                    System.out.println(line);
                }
            }
            br.close();
            fis.close();
            isr.close();
            stat.close();
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Inbound (goBack "1") sequence numbers are renumbered to start at 1. For example, stored 15,
     * 16, 17 become 1, 2, 3. Outbound numbers are compared exactly as stored.
     */
    public StopInfo findStopBySequence(String routeId, String goBack, int seq) {
        ArrayList list = ReadStopInfo.getStopInfoByRouteId(routeId);
        // 10000 acts as the starting minimum. If the route has no inbound stops it stays 10000,
        // and no inbound match is possible anyway.
        int s = 10000;
        for (StopInfo si : (ArrayList<StopInfo>) list) {
            if (si.goBack.equals("1")) {
                if (si.sequenceNo < s) {
                    s = si.sequenceNo;
                }
            }
        }

        for (StopInfo si : (ArrayList<StopInfo>) list) {
            if (!si.goBack.equals(goBack))
                continue;
            int seq2 = si.sequenceNo;
            if (si.goBack.equals("1")) {
                seq2 = si.sequenceNo - s + 1;
            }
            if (seq == seq2)
                return si;
        }
        return null;
    }

    public StopInfo findStopByCode(String routeId, String goBack, String stopCode) {
        ArrayList list = ReadStopInfo.getStopInfoByRouteId(routeId);
        for (StopInfo si : (ArrayList<StopInfo>) list) {
            if (!si.goBack.equals(goBack))
                continue;
            // The first three characters are dropped and the code is the text before "_". For
            // example, "abcS12_1" gives "S12".
            String[] ps = si.stopId.substring(3).split("_");
            if (ps[0].equals(stopCode))
                return si;
        }
        return null;
    }

    /**
     * Returns an empty set when the file can't be read. Duplicate lines collapse into one entry.
     */
    public HashSet readStopLocations() {
        HashSet set = new HashSet();
        try {
            String[] lines = FileUtil.readLine("hkblrt/stoplocation.csv");
            for (int i = 0; i < lines.length; i++) {
                set.add(lines[i]);
            }
        } catch (Exception ex) {

        }
        return set;
    }

    /**
     * The first CSV maps a route code to its fare. The second lists code, start stop and end stop
     * rows. Any exception ends the import with no message.
     */
    public void importRouteFares(Connection conn, String csvFileName, String feesCsvName) {
        try {
            PreparedStatement stat = conn.prepareStatement("insert into mrtfare (citycode,src,dstrouteid,dststopid,dst,normal,easy,discount,traintype,traveltime) values(?,?,?,?,?,?,?,?,?,?)");
            String[] routeFaresLines = FileUtil.read(csvFileName, "UTF-8").split("\n");
            HashMap context = new HashMap();
            for (int i = 1; i < routeFaresLines.length; i++) {
                String[] parts = routeFaresLines[i].replace("\"", "").split(",");
                // The trim also removes a trailing "\r", because this file is split on "\n" only.
                context.put(parts[0].trim(), parts[1].trim());
            }
            String feeRules = FileUtil.read(feesCsvName, "UTF-8");
            feeRules = feeRules.replace("\r\n", "\n");
            String[] feeRuleLines = feeRules.split("\n");
            int count = 0;
            for (int i = 1; i < feeRuleLines.length; i++) {
                String[] parts = feeRuleLines[i].replace("\"", "").split(",");
                String fullCode = parts[0].trim();
                String start = parts[2];
                String dst = parts[3];
                // Fee rules with no matching fare are skipped.
                String fees = (String)context.get(fullCode);
                if (fees == null) {
                    continue;
                }
                String acceptedRouteId = null;
                // The code has the form "route-direction", and the direction is 1-based like the
                // fare CSV.
                String[] fullCodeparts = fullCode.split("-");
                String wholeRouteId = fullCodeparts[0];
                String dir = Integer.parseInt(fullCodeparts[1]) - 1 + "";
                acceptedRouteId = findRouteIdBySuffix(wholeRouteId);

                if (acceptedRouteId == null) {
                    continue;
                }
                // The city code is the first three characters of the resolved route id.
                String cityCode = acceptedRouteId.substring(0, 3);
                StopInfo si = findStopByCode(acceptedRouteId, dir, start);
                if (si == null)
                    continue;

                StopInfo dsi = findStopByCode(acceptedRouteId, dir, dst);
                if (dsi == null)
                    continue;
                String trainType = "";
                String normal = fees;
                String easy = "";
                String discount = "";

                String travelTime = "";

                String src = si.name();
                String dstId = dsi.stopId;
                String dstName = dsi.name();
                stat.setString(1, cityCode);
                stat.setString(2, src);
                stat.setString(3, acceptedRouteId);
                stat.setString(4, dstId);
                stat.setString(5, dstName);
                stat.setString(6, normal);
                stat.setString(7, easy);
                stat.setString(8, discount);
                stat.setString(9, trainType);
                stat.setString(10, travelTime);
                stat.executeUpdate();
                count++;
                if (count % 10000 == 0) {
                    System.out.println(count);
                }
            }
            stat.close();
            return;
        } catch (Exception e) {
        }
    }

}
