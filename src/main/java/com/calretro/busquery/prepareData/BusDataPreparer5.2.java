package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.dbinfo.StopLocation;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquery.util.FtpConfigReader;
import com.calretro.busquery.util.Util;
import java.io.File;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusDataPreparer5
{
  private static String dbUser = "db_user";
  private static String dbPassword = "DB_PASSWORD";
  private static String dbPort = "3306";
  private static String dbHost = "127.0.0.1";
  private static String dbName = "bus_db";
  public static boolean debug;
  public static boolean enabled;
  public static String mrtFareKey = "mrtfare";
  public static boolean active;
  public static HashMap routeCompanyMap = new HashMap();
  public static boolean includeEnglishDest = true;
  public HashMap companyNames = new HashMap();
  public HashMap fareMap = new HashMap();
  public HashSet handledRouteIds = new HashSet();
  public HashSet doneKeys = new HashSet();
  public String lastStopText = "";

  public static String translate(String c) {
    if (routeCompanyMap == null) return c;
    String out = (String)routeCompanyMap.get(c);
    if (out != null) {
      return out;
    }
    return c;
  }

  public static void loadWorkWeekday(HashMap map, String url) {
    System.out.println("GetWorkWeekday: " + url);
    JSONArray jArr = HttpRequester.fetchWorkweekFrequency(url);
    for (int i = 0; i < jArr.length(); i++) {
      JSONObject jObj = jArr.getJSONObject(i);
      String route = jObj.getString("r");
      String week = jObj.getString("w");
      if ((route.isEmpty()) || (week.isEmpty())) {
        continue;
      }
      map.put(route, week);
    }
  }

  public static String pickByLanguage(String locale, String c, String e) {
    if (locale.toLowerCase().contains("en"))
      return e;
    return c;
  }

  public static void checkGmbStopLocations() {
    new StopDataFetcher();
    BusDataPreparer5 b = new BusDataPreparer5();
    b.fillRouteStops("tmp/RSTOP_GMB.xml", new HashMap(), new JSONObject());
    ReadBusInfoDB.initialize("citydb/bushongkonggmb", "Zh_tw");
    Iterator stopIterator = ReadBusInfoDB.stopLocationList.iterator(); 
    while (stopIterator.hasNext()) { StopLocation stoploc = (StopLocation)stopIterator.next();
      if (!b.fareMap.containsKey(stoploc.locationId.substring(3)))
      {
        System.out.println("GBM StopCode not found in stops.txt: " + 
          stoploc.locationId.substring(3) + " " + stoploc.name);
        continue;
      }
      
      String rlatlon = (String)b.fareMap.get(stoploc.locationId.substring(3));

      double lat = Double.parseDouble(rlatlon.split(",")[0]);
      double lon = Double.parseDouble(rlatlon.split(",")[1]);

      if ((Math.abs(lat - stoploc.lat) >= 0.000030000000000000001D) || 
        (Math.abs(lon - stoploc.lon) >= 0.000030000000000000001D)) {
        System.out.println("Loc too far: " + stoploc.locationId + " " + stoploc.lat + 
          "," + stoploc.lon + " --> " + rlatlon);
      }
    }
  }

  public static void checkStopFileLocations()
  {
    StopDataFetcher r = new StopDataFetcher();
    r.downloadTo("tmp", r.stopsUrl);
    BusDataPreparer5 b = new BusDataPreparer5();
    b.loadFares("tmp/stops.txt");

    ReadBusInfoDB.initialize("citydb/bushongkonggmb", "Zh_tw");
    Iterator stopIterator = ReadBusInfoDB.stopLocationList.iterator(); 
    while (stopIterator.hasNext()) { StopLocation stoploc = (StopLocation)stopIterator.next();
      if (!b.fareMap.containsKey(stoploc.locationId.substring(3)))
      {
        System.out.println("GBM StopCode not found in stops.txt: " + 
          stoploc.locationId.substring(3) + " " + stoploc.name);
        continue;
      }
      
      String rlatlon = (String)b.fareMap.get(stoploc.locationId.substring(3));

      double lat = Double.parseDouble(rlatlon.split(",")[0]);
      double lon = Double.parseDouble(rlatlon.split(",")[1]);

      if ((Math.abs(lat - stoploc.lat) >= 0.000030000000000000001D) || 
        (Math.abs(lon - stoploc.lon) >= 0.000030000000000000001D)) {
        System.out.println("Loc too far: " + stoploc.locationId + " " + stoploc.lat + 
          "," + stoploc.lon + " --> " + rlatlon);
      }
    }
  }

  public static HashMap loadMrtStationCoords()
  {
    HashMap r = new HashMap();
    try {
      String s = FileUtil.read("hkmtr/stoplocation.json", "UTF-8");
      if (s == null) {
        String url = ApiEndpoints.schemePrefix(1) + "geodata.example/wms?Request=GetGeoJSON&Layers=mapuser/%E9%A6%99%E6%B8%AF%E5%9C%B0%E9%90%B5%E7%AB%99&sql=SELECT+%2A+FROM+this+ORDER+BY+_id_+ASC";
        s = new BusDataPreparer5().downloadWithRetry(url, 5, 1000, 4000);
        if (s != null) FileUtil.writeFile("hkmtr/stoplocation.json", s);
      }
      JSONObject json = new JSONObject(s);
      JSONArray features = json.getJSONArray("features");
      for (int i = 0; i < features.length(); i++) {
        JSONObject f = features.getJSONObject(i);
        String id = f.getJSONObject("properties").getString("Station Code");
        String aliasId = f.getJSONObject("properties").getString("Station ID");
        JSONArray coordinates = f.getJSONObject("geometry").getJSONArray("coordinates");
        double lat = coordinates.getDouble(1);
        double lon = coordinates.getDouble(0);
        r.put(id, lat + "," + lon);
        r.put(aliasId, id);
        System.out.println(id + "," + lat + "," + lon);
      }
    }
    catch (Exception e) {}
    System.out.println("total MRT station:" + r.size());
    return r;
  }

  public static String buildWeekdayHeader(String locale, String weeks)
  {
    String[] weeksName = { 
      "一", "二", 
      "三", "四", 
      "五", "六", 
      "日" };
    String[] weeksEn = { 
      "Mon", "Tue", 
      "Wed", "Thr", 
      "Fri", "Sat", 
      "Sun" };

    StringBuilder rx = new StringBuilder("<tr><th colspan=2 style=background:#90EE90;>");
    rx.append(pickByLanguage(locale, "每星期", "Weekday: "));
    int m = 0;
    for (int i = 0; i < weeks.length(); i++) {
      char ch = weeks.substring(i, i + 1).charAt(0);
      if (ch != '1') {
        continue;
      }
      if ((m > 0) && (locale.toLowerCase().contains("en"))) rx.append("/");
      rx.append(pickByLanguage(locale, weeksName[i], weeksEn[i]));
      m++;
    }
    rx.append("</th></tr>");
    return rx.toString();
  }

  public static void checkKmbIdMapping()
  {
    try
    {
      HashMap ctbMap = new HashMap();
      String[] lines = FileUtil.readLine("hkidmap.csv");
      for (String line : lines) {
        String[] row = line.split(",");
        if (row.length != 2) continue;
        ctbMap.put(row[0], row[1]);
      }
      ReadBusInfoDB.initialize("citydb/bushongkongbus", "Zh_tw");
      ArrayList source = new ArrayList();
      source.addAll(ReadBusInfoDB.londonLaptIdStopId.keySet());
      HashSet klmSet = new HashSet();
      HashSet newKlmSet = new HashSet();
      for (String k2cKey : (ArrayList<String>) source)
      {
        if (!k2cKey.startsWith("k2c"))
        {
          continue;
        }
        String kmbId = k2cKey.substring(3);
        String ctbId = (String)ReadBusInfoDB.londonLaptIdStopId.get(k2cKey);
        if ((ctbMap.get(kmbId) != null) && (!ctbId.equals(ctbMap.get(kmbId)))) {
          System.out.println("Not equal :" + kmbId + " <--> " + ctbId + " " + 
            (String)ctbMap.get(kmbId));
        }
        
        klmSet.add(kmbId);
        newKlmSet.add(ctbId);
      }
      System.out.println("Klm:" + klmSet.size());
      System.out.println("Ctb:" + newKlmSet.size());
      HashMap k2cMap = (HashMap)ReadBusInfoDB.londonLaptIdStopId.clone();

      ReadBusInfoDB.clear();
      ReadStopInfo.clear();
      ReadBusInfoDB.initialize("citydb/bushongkongkmb", "Zh_tw");

      int okcount = 0;
      int i = 0;

      Iterator routeIterator = ReadBusInfoDB.allRouteIdList
        .iterator(); while (routeIterator.hasNext()) { String kmbRouteId = (String)routeIterator.next();
        
        if (ctbMap.keySet().contains(kmbRouteId)) {
          continue;
        }
        System.out.println(i + ":Not exist idmap in hongkong_idmapping: " + kmbRouteId);
        i++;
        if (k2cMap.containsKey("k2c" + kmbRouteId)) {
          System.out.println(okcount + ":But exist in k2cmap: " + 
            (String)k2cMap.get("k2c" + kmbRouteId));
          okcount++;
        }

      }

    }
    catch (Exception e)
    {
    }
  }

  private static void installSslContext()
  {
    try
    {
      SSLContext sc = SSLContext.getInstance("TLS");
      // null trust managers: the platform's default certificate validation is used
      sc.init(null, null, new SecureRandom());
      HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private static Connection connectMysql() {
    Connection conn = null;
    try {
      Class.forName("com.mysql.jdbc.Driver").newInstance();
      String url = "jdbc:mysql://" + dbHost + ":" + dbPort + "/" + dbName + "?autoReconnect=true&useUnicode=true&characterEncoding=UTF-8";
      conn = DriverManager.getConnection(url, dbUser, dbPassword);
      conn.setAutoCommit(false);
    } catch (Exception e) {
      e.printStackTrace();
    }

    return conn;
  }

  public static String uploadToServers(String filePath)
  {
    JSONArray dbArray = FtpConfigReader.loadServerList();
    System.out.println(dbArray);
    String[] hosts = new String[dbArray.length()];
    for (int i = 0; i < dbArray.length(); i++) {
      JSONObject dbObj = dbArray.getJSONObject(i);
      String host = dbObj.getString("domain") + "/";
      hosts[i] = host;
    }
    ApiEndpoints.setHosts(hosts);

    String errorStack = "";
    for (int i = 0; i < dbArray.length(); i++) {
      ApiEndpoints.setIndex(i);
      if (hosts[i].contains("calretro3")) {
        JSONObject dbObj = dbArray.getJSONObject(i);
        String server = dbObj.getString("ftpserver");
        String u = dbObj.getString("user");
        String p = dbObj.getString("password");

        String ftpInfo = server + "," + u + "," + p;

        System.out.println("Upload " + filePath + " to server " + server);

        boolean found = false;
        for (int j = 4; (j > 0) && (!found); j--) {
          String str = FtpConfigReader.upload(ftpInfo, filePath, 
            "/public_html/DownloadBusData");
          if (str.equals("1")) {
            found = true;
            System.out.println("Upload " + filePath + 
              " to /public_html/DownloadBusData Successful.");
          } else {
            System.err.println("Upload " + filePath + " to server " + i + 
              " failed");

            System.out.println("Retry: " + (j - 1));
          }
        }
        if (!found) {
          String line = "Still can not ftp " + filePath + " to server " + i;
          System.err.println(line);
          errorStack = errorStack + line + "\n";
        }
      }
    }
    File file = new File(filePath);
    System.out.println("You can use the following cmd to import MRT fare data to db (Ex server: server3.example )");
    System.out.println("cd ~/public_html/DownloadBusData");
    System.out.println("mysql -u'db_user' -pDB_PASSWORD bus_db < " + file.getName());
    System.out.println("perl restoredb.pl hkfare3 hkfare");

    return errorStack;
  }

  public void prepareLrtData(String outputDir)
  {
    HashSet stopLocSet = loadStopLocations();
    String[] stopLocW = FileUtil.readLine("hkblrt/stop.csv");

    StringBuilder routeSb = new StringBuilder();
    StringBuilder stopSb = new StringBuilder();
    StringBuilder stoplocationSb = new StringBuilder();

    HashSet listCountEnglishStopId = new HashSet();
    HashMap listRouteNameStopId = new HashMap();
    HashMap listEnglishStopId = new HashMap();
    for (int i = 0; i < stopLocW.length; i++) {
      String k = stopLocW[i];
      String[] _arr = k.split(" ");
      String eng = "";
      for (int m = 1; m < _arr.length - 1; m++) {
        if (!eng.isEmpty()) eng = eng + " ";
        eng = eng + _arr[m];
      }
      eng = eng.replace(",", " ");

      if (eng.length() != eng.getBytes().length) {
        System.out.println("Line#" + (i + 1) + ":Not english name:" + eng);
      } else {
        String chi = _arr[(_arr.length - 1)].replace(",", "");
        chi = decodeHtmlEntities(chi);
        String stopId = "hkl" + _arr[0];
        listEnglishStopId.put(stopId, chi + "@" + eng);

        listRouteNameStopId.put(chi, stopId);
      }
    }
    HashMap weekMap = new HashMap();
    loadRouteSchedules(weekMap);

    String url = ApiEndpoints.schemePrefix(1) + "www.mtr.com.hk/ch/customer/services/schedule_index.html";

    String html = downloadWithRetry(url, 5, 1000, 4000);

    // routeColors holds route id / colour pairs
    HashMap colorMap = new HashMap();
    for (int m = 0; m < routeColors.length; m += 2) {
      colorMap.put(routeColors[m], routeColors[(m + 1)]);
    }
    int startIndex = 0;
    HashSet circularRouteIdSet = new HashSet();
    while (true)
    {
      int tt = html.indexOf("<div class=\"scheduleBox\">", startIndex);
      if (tt < 0) {
        break;
      }
      int ee = html.indexOf("</div>", tt + 1);
      String section = html.substring(tt, ee);

      Pattern pattern = Pattern.compile("<a class=\"list_btn\" title=\"(.*?)\".*?\">(.*?)</a>");
      Matcher matcher = pattern.matcher(section);
      String stopTrimedS1Id = "";
      while (matcher.find())
      {
        String id = matcher.group(1).trim();
        String mmm = (String)weekMap.get(id);
        stopTrimedS1Id = "hkl" + id;
        String txt = matcher.group(2).trim();
        txt = txt.replace("&#x7DAB;", "線");
        String src;
        String dest;
        String name;
        if (txt.contains("循環線")) {
          String txtNoCircular = txt.replace("循環線", "");
          circularRouteIdSet.add(stopTrimedS1Id);
          src = txtNoCircular.replace(id, "").trim();
          dest = txtNoCircular.replace(id, "").trim();
          String rid = id + "循環線";
          if (rid.startsWith("705")) {
            rid = rid + "(逆行)";
          } else if (rid.startsWith("706")) {
            rid = rid + "(順行)";
          }

          name = id + " Circular Route";
          id = rid;
        }
        else {
          String[] parts = txt.split("-");
          if (parts.length != 2) {
            System.err.println("Invalid route src/dest: " + txt);
            continue;
          }
          if (id.equals("761P")) {
            dest = parts[0];
            src = parts[1].trim();
          } else {
            src = parts[0].trim();
            dest = parts[1].trim();
          }
          src = src.replace(id, "").trim();
          dest = dest.replace(id, "").trim();
          name = id;
        }
        String engSrc;
        String engDest;
        if (mmm != null) {
          engSrc = mmm.split("@")[0].trim().replace(",", " ");
          engDest = mmm.split("@")[1].trim().replace(",", " ");
        } else {
          engDest = dest;
          engSrc = src;
        }
        System.out.println(stopTrimedS1Id + " " + src + " " + dest);

        String c = "";
        if (colorMap.get(stopTrimedS1Id) != null) {
          c = (String)colorMap.get(stopTrimedS1Id);
          c = "#" + c;
        }
        routeSb.append(
          dest + "," + src + "," + id + "##輕鐵" + c + "," + stopTrimedS1Id + ',' + name + 
          "##LRT2" + c + "," + engDest + "," + engSrc + "," + id + '\n');
      }

      String section2 = section.replace("\r\n", "").replace("\n", "");
      section2 = section2.replaceAll("<!--.*?-->", "");
      matcher = Pattern.compile("<tr><td>(.*?)</td>.*?</tr>").matcher(section2);
      int stopSeq = 1;
      ArrayList stopLocationArr = new ArrayList();
      while (matcher.find())
      {
        String stopName = matcher.group(1);
        stopName = stopName.replace(" ", "").replace("天恆", "天恒");
        if (stopName.contains("田景(")) stopName = "田景";

        System.out.println(stopName);

        String stopId = (String)listRouteNameStopId.get(stopName);
        if (stopId == null) {
          System.err.println("Can't find stopId: " + stopName);
        }
        else {
          stopName = ((String)listEnglishStopId.get(stopId)).split("@")[0];
          String stopEnglishNameRest = ((String)listEnglishStopId.get(stopId)).split("@")[1];
          String line = "0," + stopSeq + "," + stopTrimedS1Id + "," + stopId + 
            "_0," + stopId;
          stopSb.append(line + "\n");
          String dis;
          if (!listCountEnglishStopId.contains(stopId))
          {
            String kkk = null;
            for (Iterator locIterator = stopLocSet.iterator(); locIterator.hasNext(); ) { String k = (String)locIterator.next();

              String[] fields = k.split(",");
              if (fields[0].equals(stopName)) {
                kkk = fields[1] + "," + fields[2];
                break;
              }

            }

            String lat = "0";
            String lon = "0";
            if (kkk != null) {
              lat = kkk.split(",")[0];
              lon = kkk.split(",")[1];
            }
            else {
              System.err.println("Cant find stoplocation: " + 
                stopName);
            }

            dis = stopId + "," + lon + "," + stopName + "," + lat + 
              "," + stopEnglishNameRest + "," + 
              stopName;
            stoplocationSb.append(dis + "\n");
            listCountEnglishStopId.add(stopId);
          }
          stopLocationArr.add(stopId);

          stopSeq++;
        }
      }
      if (!circularRouteIdSet.contains(stopTrimedS1Id)) {
        for (int i2 = stopLocationArr.size() - 1; i2 >= 0; i2--) {
          String stopId = (String)stopLocationArr.get(i2);
          String line = "1," + stopSeq + "," + stopTrimedS1Id + "," + stopId + 
            "_1," + stopId;
          stopSb.append(line + "\n");
          stopSeq++;
        }
      }
      startIndex = ee + 1;
    }

    stoplocationSb.append("hklxxx,0.0,xxx,0.0,xxx,xxx\n");

    File dirFile = new File(outputDir);
    if (!dirFile.exists()) dirFile.mkdirs();

    FileUtil.writeFile(outputDir + "/stop", stopSb.toString());
    FileUtil.writeFile(outputDir + "/stoplocation", stoplocationSb.toString());
    FileUtil.writeFile(outputDir + "/route", routeSb.toString());
    System.err.println("You can download LRT Fare by calling to getLRTFare(\"" + outputDir + "\")");
  }

  public double calcSimilarity(String s1, String s2)
  {
    HashMap map1 = Util.stringCount(s1);
    HashMap map2 = Util.stringCount(s2);
    return Util.stringSimilarity(map2, map1);
  }

  public StopInfo findStopInfo(String routeId, String stopId, int stopSeq) {
    ArrayList<StopInfo> stopArr = ReadStopInfo.getStopInfoByRouteId(routeId);
    for (StopInfo info : stopArr) {
      if (stopSeq == -1) {
        if (info.stopId.equals(stopId))
          return info;
      }
      else if ((info.stopId.equals(stopId)) && 
        (Math.abs(info.sequenceNo - stopSeq) < 4))
        return info;
    }

    return null;
  }
}
