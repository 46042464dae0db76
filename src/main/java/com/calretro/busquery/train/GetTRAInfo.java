package com.calretro.busquery.train;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.ApiEndpoints;
import com.calretro.busquery.prepareData.BusDataPreparer4;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.BusDataClient;
import com.calretro.busquery.prepareData.TextFetcher;
import com.calretro.busquery.util.ApiConfig;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquery.util.Util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetTRAInfo{
    public final static String UTF8_BOM = "\uFEFF";

    private static final String USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/58.0.3029.110 Safari/537.36";
    
    public static ArrayList allStation = new ArrayList();
    public static HashMap stationIdNameMap = new HashMap();
    
    public static HashMap stationIdReservationCodeMap = new HashMap();
    public static HashMap ReservationCodeStationIdMap = new HashMap();
    public static HashMap stationTranslation = new HashMap();
    
    public static HashMap trainClassInfo = new HashMap(); 
    public static ArrayList trainClassName = new ArrayList(Arrays.asList(  "莒光","自強","復興","區間","電車","電聯","太魯閣","普快","普通","普悠瑪"));

    public static HashMap trainStationInfo = new HashMap();
 
    public static String SystemSqlDBFile = "tradb";
    public static String tmpFolder = "tmp/";
    public static String TrailType = "TRA";
    public static boolean DEBUG = false;
    public static boolean bHttpDownloadOk = false;
    public static String cityCode = "tra";
    public static boolean badSeatStatus = false;
    public static boolean badDelayStatus = false;

    public static String traVersion = "";
    public static String thsrVersion = "";
    
    public static String airVersion = "";
    
    public static HashMap countryCodeMap = new HashMap();
    public static HashMap countryNameMap = new HashMap();
    public static SynonymProcess airportNation = null;

    public static boolean badTrainPosition = false;
    public static boolean badStationInfo = false;
    public static boolean badDownload = false;
    
    public static boolean bDownloadDelayEnable = true;
    public static boolean bDownloadSeatInfoEnable = true;
    private static String trainBasicInfoFormat = "csv";  //可選擇用csv或json格式下載
    
    private static String seatStatusVersion = "0810";  //"0810" 時改用當日各車次座位狀態
    
    public static HashMap stationInfoCache = new HashMap();

    public static boolean bDownloadDelayInfoFromHostServer = false;
    public static boolean bDownloadSeatStatusFromHostServer = false;
    public static boolean bDownloadTraDelayOrSeatStatusGz = true; //是否採用gz壓縮下載
    
 
    private static ArrayList seatStatusNames = new ArrayList(Arrays.asList(  "Available","Limited","Full"));
    private static ArrayList seatStatusCodes = new ArrayList(Arrays.asList(  "O","L","X"));

    private static String buildUrl(String path) {
        return "http" + "://" +  path.replace("xx*", ".").replace("yy*", "/").replace("aa+", ".").replace("bb-", ".").replace("zz*", "/");
    }

    private static JSONArray fetchFares(String trainType, String fromStation, String toStation) {
        JSONArray resultArray = new JSONArray();
        if(trainType.contains("AIR")) {
            return resultArray;
        }

        ApiConfig.incrementCount("TicketInfo");

        String url;
        if (DownloadEstimateTime.downloadSourceTypeTrain == 1) {
            String tokenParam = BusDataClient.getTokenParam();
            url = BusDataClient.buildUrl(ApiEndpoints.currentHost()) + BusDataClient.getPathSegmentOne() + "/getTwoStationFare" + BusDataClient.getPathSegmentTwo() + "?fromstation=" + fromStation + "&tostation=" + toStation + "&type=" + trainType.toLowerCase()  + TrainDataClient.versionParam(trainType) + tokenParam;           
        } else {
            if(trainType.equals("TRA")) {
                url =   ApiConfig.buildBaseUrl(trainType) + "/Rail/TRA/ODFare/" +  fromStation + "/to/" +  toStation +  "?$top=30&$format=JSON";
            } else {
                url =  ApiConfig.buildBaseUrl(trainType) + "/Rail/THSR/ODFare/" + fromStation + "/to/" +  toStation  +  "?$top=30&$format=JSON";
            }
        }
    
        JSONArray jsonArray = fetchJsonArrayInThread(url, 1);
        if(jsonArray!= null  && jsonArray.length() > 0 ) {
            try{
                resultArray =  jsonArray.getJSONObject(0).getJSONArray("Fares");
            } catch(Exception e) {
            }
        }
        return resultArray;
    } 

 
    private static JSONObject fetchNearestStation(double lat, double lon) {
 
        try{
            String tokenParam = BusDataClient.getTokenParam();
            String url = BusDataClient.buildUrl(ApiEndpoints.currentHost()) + BusDataClient.getPathSegmentOne() + "/getnearesttrainstation" + BusDataClient.getPathSegmentTwo() + "?lat=" + lat + "&lon=" + lon +  tokenParam;           
            String postContent = BusDataClient.fetchUrl(url, 3000,3000);
            if( postContent != null) {
                JSONObject jsonObject =  new JSONObject(postContent);
                return jsonObject;
            }
        }catch(Exception e) {
        }

        return null;
    }

    private static void writeCacheFiles(String cacheFileName, JSONArray jsonArray, String trainClassInfoStr) {
        if(cacheFileName == null) return;
        try{
            String versionFile =  cacheFileName + "_" +  TrailType + TrainDataClient.versionOf(TrailType) + ".version";
            String stationFile = cacheFileName + "_" +  TrailType + TrainDataClient.versionOf(TrailType) + ".station";
            String trainClassFile = cacheFileName +  "_" +  TrailType + TrainDataClient.versionOf(TrailType) + ".class";
            
            boolean bUpdate = false;
            if(TrailType.equals("TRA")) {
                if(!traVersion.isEmpty()) {
                    FileUtil.writeFile(versionFile, traVersion); 
                    bUpdate = true;
                }
            }
            if(TrailType.equals("THSR")) {
                if(!thsrVersion.isEmpty()) {
                    FileUtil.writeFile(versionFile, thsrVersion);
                    bUpdate = true;
                }
            }
            if(TrailType.contains("AIR")) {
                if(!airVersion.isEmpty()) {
                    FileUtil.writeFile(versionFile, airVersion);
                    bUpdate = true;
                }
            }
            if(bUpdate) {
                FileUtil.writeFile(stationFile, jsonArray.toString());
                FileUtil.writeFile(trainClassFile, trainClassInfoStr);
            }
        }catch(Exception e) {
        }    
    }    

    private static boolean fillTrainClassMapFromCsv(String srcLangType, String type) {
        boolean bProcOk = false;
        try{
            trainClassInfo.clear(); 
            String[] infoArray = type.split("\n");
            for(int i=1;i<infoArray.length;i++){
                String[] sBuf = infoArray[i].split(",");
                String id = sBuf[0];
                String icao = sBuf[1];
                String name = (srcLangType.toLowerCase().equals("en"))? sBuf[3]:sBuf[2];
        
                trainClassInfo.put(id, name);
                if(!icao.isEmpty()){
                    trainClassInfo.put(icao, name);
                }
            }
            bProcOk = true;    
        }catch (Exception e) {
            e.printStackTrace();
        }
        return  bProcOk;
    }   

    //先把trainClassInfo的資料放入hashmap;
    private static boolean fillTrainClassMapFromJson(String srcLangType, JSONArray jsonTrainClass ) {
        boolean bPocOk = false;
        try{
            trainClassInfo.clear(); 

            int i;
            String id, name, icao;
            JSONArray jsonArray = new JSONArray();
            JSONObject jsonObject;
 
            for(i=0;i< jsonTrainClass.length();i++){
                jsonObject = jsonTrainClass.getJSONObject(i);
                id = jsonObject.getString("TrainTypeID");
                try{
                    icao = jsonObject.getString("ICAO");
                } catch(Exception e) {
                    icao = "";
                }
                if(TrailType.contains("AIR")) {
                    if(srcLangType.toLowerCase().equals("en")) {
                        name = jsonObject.getJSONObject("TrainTypeName").getString("En");
                    } else {
                        name = jsonObject.getJSONObject("TrainTypeName").getString("Zh_tw");
                    }
                } else {
                    name = jsonObject.getJSONObject("TrainTypeName").getString("Zh_tw");
                }
                name = name.replace(",", "");
          
                trainClassInfo.put(id, name);
                if(!icao.isEmpty()){
                    trainClassInfo.put(icao, name);
                }
            }
            bPocOk = true;    
        }catch (Exception e) {
            e.printStackTrace();
        }      
        return bPocOk;
    }

    private static boolean parseStationJson(JSONArray jsonArray, String srcLangType) {
        int i=0, j=0;
 
        String key = "", translation = "", name = "";
        JSONObject trainObject;
        int duplicateCount = 0;
 
        trainStationInfo.clear();
        allStation.clear();
        stationTranslation.clear();
        stationIdNameMap.clear();
        stationIdReservationCodeMap.clear();
        ReservationCodeStationIdMap.clear();
        
        HashMap countryTimetable = new HashMap();

        try {
            String stationIdTag = "StationID";
            String reseverCodeTag  = "ReservationCode";
            String stationNameTag  = "StationName";
            String stationNameEnTag  = "StationNameEn";
            String positonLatTag = "PositionLat";
            String positionLonTag = "PositionLon";
            String facilityTag = "facility";
            boolean hasTagForShort = false;
            for(i=0;i<jsonArray.length();i++){
                trainObject = jsonArray.getJSONObject(i);
                
                if(trainObject.has("S")) {
                    stationIdTag = "S";
                    reseverCodeTag = "R";
                    stationNameTag = "SN";
                    stationNameEnTag = "SE";
                    positonLatTag = "PL";
                    positionLonTag = "PN";
                    facilityTag = "f";
                    hasTagForShort = true;
                } else {
                    hasTagForShort = false;
                }
                
                String id =  trainObject.getString(stationIdTag);

                if(trainObject.has(reseverCodeTag)) {
                    String reserveCode = null;
                    try{
                        reserveCode =  trainObject.getString(reseverCodeTag);
                    } catch(Exception e) {
                    }
                    if(reserveCode != null ) {
                        stationIdReservationCodeMap.put(id, reserveCode);  
                        ReservationCodeStationIdMap.put(reserveCode, id);               
                    }
                }
                
                if(hasTagForShort) {
                    name = trainObject.getString(stationNameTag);         
                } else {            
                    name = trainObject.getJSONObject(stationNameTag).getString("Zh_tw");
                }
                name = name.replace(",", " ");
                
                translation = "";
                if(hasTagForShort) {
                    try{
                        translation = trainObject.getString(stationNameEnTag);
                    } catch(Exception e) {
                    }
                } else {    
                    try{
                        translation = trainObject.getJSONObject(stationNameTag).getString("En");
                    } catch(Exception e) {
                    }
                }
                if(!translation.isEmpty()){
                    translation = translation.replace(",", "");
                    if(translation.equals("Banciao")) translation = "Banqiao";
                    if(allStation.contains(translation)) {
                        //  英文站名重複時加上序號
                        translation += duplicateCount;
                        duplicateCount ++;

                    }
                    stationTranslation.put(name, translation);
                }
                

                double lat=0.0, lon=0.0;
                
              
                if(hasTagForShort) {
                    try{
                        lat = trainObject.getDouble(positonLatTag);
                        lon = trainObject.getDouble(positionLonTag);
                    } catch(Exception e) {
                    }
                } else {
                    try{
                        lat = trainObject.getJSONObject("StationPosition").getDouble(positonLatTag);
                        lon = trainObject.getJSONObject("StationPosition").getDouble(positionLonTag);
                    } catch(Exception e) {
                    }
                }

                ArrayList facility = new ArrayList();
                JSONObject facilityObj;
                String countryCode = "";
                String countryName = "";
                try {
                    if(trainObject.has(facilityTag)) {
                        JSONArray facilityArray = trainObject.getJSONArray(facilityTag);
                        int facilityNo = 1;
                        for(j=0;j<facilityArray.length();j++) {
                            facilityObj = facilityArray.getJSONObject(j);
                            if(facilityObj.has("name")) {
                                String facilityName = facilityObj.getString("name");
                                if(facilityName.isEmpty()) {
                                    if(srcLangType.toLowerCase().contains("en")) {
                                        facilityName = "StationFacility " + facilityNo;
                                        facilityNo ++;
                                    } else {
                                        facilityName = "車站設施 " + facilityNo;
                                        facilityNo ++;
                                    }                               
                                }
                                String link = facilityObj.getString("url");
                                facility.add(new Facility(facilityName, link));
                            }
                            if (facilityObj.has("na")) {
                                //國家代碼, 國家名稱用於機場國家同義詞
                                countryCode = facilityObj.getString("na");
                                countryName = countryCode;
                                
                                String mappedCountryName = (String) countryCodeMap.get(countryCode);
                                if(mappedCountryName != null) {
                                    String[] sBuf =  mappedCountryName.split("@");
                                    if(sBuf.length ==2 ) {
                                        if(srcLangType.toLowerCase().equals("en")) {
                                            countryName = sBuf[1];
                                        } else {
                                            countryName = sBuf[0];
                                        };
                                    }    
                                }    
                                    
                                facility.add(new Facility("na", countryCode));
                            }
                        }
                    }
                    if(!countryName.isEmpty()) {
                        //添加到機場國際辭典
                        ArrayList airportList = (ArrayList) countryTimetable.get(countryName);
                        if(airportList == null) {
                            airportList = new ArrayList();
                            if(srcLangType.equals("Zh_tw")) {
                                airportList.add(name);
                            } else {
                                airportList.add(translation);
                            }
                            countryTimetable.put(countryName, airportList);
                        } else {
                            if(srcLangType.equals("Zh_tw")) {
                                airportList.add(name);
                            } else {
                                airportList.add(translation);
                            }
                        }
                    }
                } catch(Exception e) {
                }
                TrainStationInfo tinfo = new TrainStationInfo(name, translation, id, lat, lon, facility);
                if(!countryCode.isEmpty())
                    tinfo.countryCode = countryCode;
                {
                    if(srcLangType.equals("Zh_tw")) {
                        trainStationInfo.put(name, tinfo);
                        allStation.add(name);
                        stationIdNameMap.put(id, name);
                    } else if(!translation.isEmpty()){
                        trainStationInfo.put(translation, tinfo);
                        allStation.add(translation);
                        stationIdNameMap.put(id, translation);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return  false;
        }
 
        try{
            if(countryTimetable.size()>0){
                HashMap countryTimetable2 = new HashMap();
                ArrayList mykeys = new ArrayList();
                Iterator iter = countryTimetable.keySet().iterator();
                while (iter.hasNext()) {
                    String temp = (String)iter.next();
                    mykeys.add(temp);
                }

                Collections.sort(mykeys, new CountryNameComparator());
                ArrayList countrysearchlist = mykeys;
                iter = countrysearchlist.iterator();
                i=1;
                while (iter.hasNext()) {
                    String temp = (String)iter.next();
                    ArrayList timetable = (ArrayList) countryTimetable.get(temp);
                    key = String.format("%02d", i)+ temp;
                    countryTimetable2.put(key, timetable);
                    i++;
                }

                airportNation = new SynonymProcess(countryTimetable2);
            }    
        }catch(Exception e) {
        }
  
        return true;
    }  

    static String downloadText(String targetUrl, int nRetryDownload) {
        String responseTxt = null;
        int timeOut = 8000;
        badDownload = false;
        int nTry = 0;
        int serverIndex = 0;

        if(nRetryDownload <=0) {
            nRetryDownload = 4;
        }
        nTry = nRetryDownload;
        while (nTry>0){
            String urlTargetDef = targetUrl;
            HttpURLConnection connection = null;
            try{
                urlTargetDef = ApiEndpoints.rewriteHost(urlTargetDef, serverIndex);

                if(GetTRAInfo.DEBUG)System.out.println("[BUS] Downloading ...." + urlTargetDef);
                if(serverIndex > 0) ReadBusInfoDB.log("Downloading from retry good server: " + urlTargetDef);
                connection = (HttpURLConnection) new URL(urlTargetDef).openConnection();

                connection.setRequestMethod("GET");
                connection.setConnectTimeout(timeOut);
                connection.setReadTimeout(timeOut);
                // 使用瀏覽器的 User-Agent
                connection.setRequestProperty("User-Agent", USER_AGENT);
                
                if(BusDataClient.cookieRequired) {
                    connection.setRequestProperty("Cookie", "humans_21909=1");
                }

                int status = connection.getResponseCode();

                if (status == HttpURLConnection.HTTP_MOVED_TEMP
                        || status == HttpURLConnection.HTTP_MOVED_PERM) {
                   String newUrl = connection.getHeaderField("Location");
                   if(newUrl != null) {
                       connection.disconnect(); 
                       if(nTry>1 || serverIndex>=5)nTry --;
                       serverIndex ++;
                       targetUrl = newUrl;
                       continue;
                   } 
                } else {
                    if(!BusDataClient.cookieRequired && status == 409) {
                        BusDataClient.cookieRequired = true;    
                        connection.disconnect(); 
                        serverIndex ++;
                        targetUrl = urlTargetDef;
                        continue;
                    }
                    if(status == HttpURLConnection.HTTP_OK) {
                        InputStream fis = connection.getInputStream();
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();

                        // constantly read the stream and write the pieces to the baos variable, which should store all the bytes
                        int dataLength = 0;
                        byte[] bytesIn = new byte[8192];
                        while ((dataLength = fis.read(bytesIn)) > 0) {
                            baos.write(bytesIn, 0, dataLength);
                        }

                        // after you're done reading the stream, close it.
                        // then let's turn the result into a byte array and turn it into a string to be returned
                        byte [] testit = baos.toByteArray();
                        responseTxt = new String(testit, "UTF-8");
                        baos.close();
                        fis.close();
                    } else {
                        if(GetTRAInfo.DEBUG)System.out.println("No file to download. Server replied HTTP code: " + status);
                    }                      
                }
                connection.disconnect(); 
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                JSONArray jsonArray = new JSONArray();
            } 
            
            if(responseTxt != null){
                break;
            }    
            nTry --;
            serverIndex ++;
            targetUrl = urlTargetDef;
            if(GetTRAInfo.DEBUG) System.err.println("Retry downloading http, nTry=" + nTry );
        }
        if(responseTxt == null){
            responseTxt = "";
            badDownload = true;
        }

        return  responseTxt;
    }
   
    private static String computeTrainTimeInfo(String srcLangType, String trainNo, String time) {
        String timeInfo = null;
        java.text.SimpleDateFormat sdf;
        JSONArray delays;
        try{
            sdf = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  
            sdf.setTimeZone(TimeZone.getTimeZone("Asia/Taipei")); 

            if(time != null && !time.isEmpty()) {
                Date oDate = new Date();
                
                String datePattern = "yyyy-MM-dd HH:mm:ss";
                SimpleDateFormat sdf1 = new SimpleDateFormat(datePattern);  
                sdf1.setTimeZone(TimeZone.getTimeZone("Asia/Taipei"));   
                String trainTime = sdf1.format(oDate);
                String trainScheduleTime =  time + ":00";
                String stationTime = trainTime.substring(0, 10) + " " + trainScheduleTime;
                Date startTime =   sdf.parse(stationTime);
                long startTimeTick = startTime.getTime();
                long now = new Date().getTime();
                int timeDelta = (int) ((startTimeTick - now) / 1000L);
                timeDelta = timeDelta / 60;
                timeInfo = trainScheduleTime.substring(0,5) + "@" + timeDelta + "@0";
            } else {
                //  沒時刻只要取得狀態：誤點或正常行車
                timeInfo = null;    
            }
            if(!TrailType.toLowerCase().equals("tra")) {
                return timeInfo;
            }    
            if(badStationInfo) {
                return timeInfo;
            }
            delays = downloadDelayInfo(trainNo, null);
        } catch(Exception e) {
            badTrainPosition = true;      
            return timeInfo;
        }  
        try{
            for(int i=0;i<delays.length();i++){
                JSONObject trainObject = delays.getJSONObject(i);
                String trainNumber = trainObject.getString("TrainNo");              
                if(trainNumber.equals(trainNo)){
                    if(time == null || time.isEmpty()) {
                        //  沒時刻只要取得狀態：誤點分鐘數
                        timeInfo = "" + trainObject.getInt("DelayTime");
                        break;
                    }
                    String  updateTime = trainObject.getString("UpdateTime");
                    updateTime = updateTime.substring(0,19).replace("T", " ");
                    String trainScheduleTime =  time + ":00";
                    String stationTime = updateTime.substring(0, 10) + " " + trainScheduleTime;
                    Date startTime =   sdf.parse(stationTime);
                    long startTimeTick = startTime.getTime();
                    long now = new Date().getTime();
                    int timeDelta = (int) ((startTimeTick - now) / 1000L);
                    timeDelta = timeDelta / 60;
                    int delayTime = trainObject.getInt("DelayTime");
                    timeInfo = trainScheduleTime.substring(0,5) + "@" + timeDelta + "@" + delayTime;
                    break;                              
                }
            } 
        } catch(Exception e) {
        }
        return timeInfo;
    }
     
    private static JSONArray parseCsvToJsonArray(String csvStr) {
        JSONArray resultArray = new JSONArray();
        try{
            JSONObject jsonObject;
            String str="";
            String[] lines =  csvStr.split("\n");
            for(int i=1;i<lines.length;i++){
                if(lines[i].isEmpty()) continue;

                String[] sBuf = lines[i].split(",");
                if(sBuf.length<6) continue;
                
                sBuf[5] = sBuf[5].replace("@", ",");
                str = "{\"S\":\"" + sBuf[0] + "\",\"SN\":\"" + sBuf[1] + "\",\"SE\":\"" + sBuf[2] + "\",\"PL\":" + sBuf[3] + ",\"PN\":" + sBuf[4] + ",\"f\":" + sBuf[5] + "}";
                jsonObject = new JSONObject(str);
                resultArray.put(jsonObject);        
            }    
        }catch(Exception e){
        }
        return  resultArray;    
    }

    private static boolean loadBasicInfo(String srcLangType, String cacheFileName) {
        boolean bStationInfoOk = false, bNeedUpdateFromInternet = true;
        boolean bStationOk = true;

        JSONArray jsonArrayStation = null;
        JSONArray jsonTrainClass = null;
        String url = "";
        if(cacheFileName != null && cacheFileName.contains("FILE")) {
            bNeedUpdateFromInternet = false;
        } else {
            bNeedUpdateFromInternet = needsBasicInfoUpdate(cacheFileName);
        }

        for (;;) {
            if (bNeedUpdateFromInternet) {
                if(TrailType.equals("IND")) {
                    parseStationCsv(srcLangType);
                    bStationOk = true;
                    bStationInfoOk = true;
                    break;
                }
                
                //  fetch station information
                url = ApiConfig.buildBaseUrl(TrailType) +"/Rail/" + TrailType +  "/Station?$top=10000&$format=JSON" ;
                if ( DownloadEstimateTime.downloadSourceTypeTrain == 1) {
                    String tokenParam = BusDataClient.getTokenParam();
                    url =  BusDataClient.buildUrl(ApiEndpoints.currentHost()) + BusDataClient.getPathSegmentOne() + "/gettrainbasicinfo" + BusDataClient.getPathSegmentTwo() + "?type=" + TrailType.toLowerCase()+ (trainBasicInfoFormat.equals("csv") ? "&format=csv":"")  + tokenParam;    
                }
                jsonArrayStation = downloadJsonArray(url);
                if(jsonArrayStation!=null && jsonArrayStation.length() !=0){
                    bStationOk= true;
                } else {
                    bStationOk = false;
                }
                parseStationJson(jsonArrayStation, srcLangType);

                //  車種代碼
                url = ApiConfig.buildBaseUrl(TrailType) +"/Rail/" + TrailType +  "/TrainType?$top=10000&$format=JSON" ;
                if ( DownloadEstimateTime.downloadSourceTypeTrain == 1) {
                    if(TrailType.contains("AIR")) {
                        url = BusDataClient.buildUrl(ApiEndpoints.currentHost()) + "train/airline_air.csv";
                    } else if(TrailType.equals("TRA")) {
                        url = BusDataClient.buildUrl(ApiEndpoints.currentHost())+ "train/trainClassification" + TrainDataClient.versionOf(TrailType) + ".json";
                    } else {
                        url = BusDataClient.buildUrl(ApiEndpoints.currentHost())+ "train/trainClassification" + TrainDataClient.versionOf(TrailType) + ".json";
                    }    
                }
                String trainClassInfoStr = "";
                if(TrailType.contains("AIR")) {
                    trainClassInfoStr = downloadText(url, 1);
                    fillTrainClassMapFromCsv(srcLangType, trainClassInfoStr);
                } else {
                    jsonTrainClass = downloadJsonArray(url);
                    if(jsonTrainClass == null || jsonTrainClass.length()==0)  { 
                        bStationOk = false;
                    }
                    trainClassInfoStr = jsonTrainClass.toString();
                    parseTrainClassJSONToHashMap(srcLangType, jsonTrainClass);
                }    
                //  write out to the cachefile
                if(jsonArrayStation!= null && jsonArrayStation.length() > 0 && trainClassInfoStr != null && !trainClassInfoStr.isEmpty()) {
                    writeCacheFiles(cacheFileName, jsonArrayStation, trainClassInfoStr);    
                }
                bStationInfoOk = bStationOk;
                break;    
            } else {
                //  from file cache
                try{
                    String stationBasicCacheJsonObj;
                    //  車種代碼
                    String trainClassInfoStr= null;
                    String stationFileName = cacheFileName + "_" +  TrailType + TrainDataClient.versionOf(TrailType) + ".station";
                    
                    if(cacheFileName.contains("FILE")) {
                        String fileNameInSdCard = cacheFileName.replace("FILE", "");
                        stationFileName = fileNameInSdCard + "/" + TrailType + "station.json";
                    }    

                    stationBasicCacheJsonObj = FileUtil.read(stationFileName, "UTF-8");
                    if(stationBasicCacheJsonObj != null && !stationBasicCacheJsonObj.isEmpty()) {
                        jsonArrayStation = new JSONArray(stationBasicCacheJsonObj);
                        parseStationJson(jsonArrayStation, srcLangType);
                    }

                    String trainClassFileName = cacheFileName + "_" +  TrailType  + TrainDataClient.versionOf(TrailType) + ".class";
                    if(cacheFileName.contains("FILE")) {
                        String fileNameInSdCard = cacheFileName.replace("FILE", "");
                        trainClassFileName = fileNameInSdCard + "/trainClassification" + TrainDataClient.versionOf(TrailType) + ".json";
                    }    
                    trainClassInfoStr = FileUtil.read(trainClassFileName, "UTF-8");
                    if(trainClassInfoStr != null && !trainClassInfoStr.isEmpty()) {
                        if(TrailType.contains("AIR")) {
                            fillTrainClassMapFromCsv(srcLangType, trainClassInfoStr);
                        } else {
                            jsonTrainClass = new JSONArray(trainClassInfoStr);
                            parseTrainClassJSONToHashMap(srcLangType, jsonTrainClass);
                        }
                    } 
                    bStationInfoOk = true;    
    
                }catch(Exception e){
                }    
                
                if(bStationInfoOk) {
                    break;
                }    

            }    
            bNeedUpdateFromInternet = true;
        }   
        return bStationInfoOk;
    }   

    //  當日各車次各站的座位狀態
    private static HashMap parseSeatStatusByStation(String stationId, String trainNo) {
 
        JSONObject jSeatObj;
        JSONArray jSeatArray ;
        
        HashMap seatStatusHashMap = new HashMap();
        if(badSeatStatus ) return seatStatusHashMap;
        if(!bDownloadSeatInfoEnable ) return seatStatusHashMap;
        
        String springUrl = ApiConfig.buildBaseUrl("THSR") + "/Rail/THSR/AvailableSeatStatus/Train/Leg/Today?$top=10000&$format=JSON";

        try{
           
            boolean useHostServer = GetTRAInfo.bDownloadSeatStatusFromHostServer;
            if(useHostServer) {
                String response = "";
                ReadBusInfoDB.log("Download Seat Status from Server");
                if (bDownloadTraDelayOrSeatStatusGz) response = BusDataClient.fetchSeatStatus();
                else response = BusDataClient.fetchServerData("hsrseat", "");
                jSeatObj = new JSONObject(response);
            } else {
                jSeatObj = fetchJsonObjectInThread(springUrl, 1);
            }    
        } catch(Exception e) {
            jSeatObj = null;
        }

        if(jSeatObj == null){
            badSeatStatus = true;
            return seatStatusHashMap;
        }

        if(badDownload) {
            badSeatStatus = true;
            return seatStatusHashMap;
        }    

        try{

            jSeatArray = jSeatObj.getJSONArray("AvailableSeats");
            
            for(int i=0;i<jSeatArray.length(); i++){
                JSONObject seatStatus = jSeatArray.getJSONObject(i);
                String trainId = seatStatus.getString("TrainNo");
                //把車號與座位狀態放到hashmap去
                
                JSONArray theStationSeat = seatStatus.getJSONArray("StopStations");
                JSONObject seatObject = null; 
                String busiCodeStr = "";
                String stanCodeStr = "";
                for(int j= 0; j< theStationSeat.length();j++) {
                    seatObject = theStationSeat.getJSONObject(j);
                    String stationIdData = seatObject.getString("StationID");
                    if(stationIdData.equals(stationId)) {
                        try{
                            stanCodeStr = seatObject.getString("StandardSeatStatus");
                        } catch(Exception e) {
                        }    
                        try{
                            busiCodeStr = seatObject.getString("BusinessSeatStatus");
                        } catch(Exception e) {
                        }                    
                        break;
                    }
                } 
                int s1 = seatStatusCodes.indexOf(stanCodeStr);
                int s2 = seatStatusCodes.indexOf(busiCodeStr);
                if(s1 !=-1 || s2!= -1) {
                    seatStatusHashMap.put(trainId, s1 + "@" + s2);
                }    
            }    
            
        } catch(Exception e) {
            e.printStackTrace();
        }    
        return seatStatusHashMap;
    }    


    private static JSONArray downloadJsonArray(String urlStr) {
        return fetchJsonArrayInThread(urlStr, 0);
    }    

    static JSONArray downloadArrayWithRetry(String targetUrl, int nRetry) {
        String responseTxt = null;
        int timeOut = 8000;
        int nTry = 0;
        JSONArray jsonArray = null;
        int serverIndex = 0;
        
        if(nRetry <=0) {
            nRetry = 3;
        }
        nTry = nRetry;

        //  API 主機改用 TextFetcher 下載, 出錯時改走一般 HTTP 下載
        boolean bUseTextFetcher = false;
        try{
            if( targetUrl.startsWith( ApiConfig.getBaseUrl())){
                TextFetcher textFetcher = new TextFetcher();
                responseTxt = textFetcher.fetchText(targetUrl, "", nRetry);
                bUseTextFetcher = true;
            }
        } catch(Exception e) {
        }
        if(bUseTextFetcher) {
            if(responseTxt != null) {
                try{
                    jsonArray = new JSONArray(responseTxt);
                }catch(Exception e) {
                }    
            }
            return  jsonArray;
        }    
        
        badDownload = false;
        boolean bOutPutFormatCsv = false;
        if(targetUrl.contains("format=csv")) bOutPutFormatCsv = true;
        
        while (nTry>0){
            String urlTargetDef = targetUrl;
            HttpURLConnection connection = null;
            try{
                urlTargetDef = ApiEndpoints.rewriteHost(urlTargetDef, serverIndex);

                if(GetTRAInfo.DEBUG)System.out.println("[BUS] Downloading ...." + urlTargetDef);
                if(serverIndex > 0) ReadBusInfoDB.log("Downloading from retry good server: " + urlTargetDef);
                connection = (HttpURLConnection) new URL(urlTargetDef).openConnection();

         
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(timeOut);
                connection.setReadTimeout(timeOut);
                // 使用瀏覽器的 User-Agent
                connection.setRequestProperty("User-Agent", USER_AGENT);
               
                if(BusDataClient.cookieRequired) {
                    connection.setRequestProperty("Cookie", "humans_21909=1");
                }

                int status = connection.getResponseCode();

                if (status == HttpURLConnection.HTTP_MOVED_TEMP
                        || status == HttpURLConnection.HTTP_MOVED_PERM) {
                   String newUrl = connection.getHeaderField("Location");
                   if(newUrl != null) {
                       connection.disconnect(); 
                       if(nTry>1 || serverIndex>=5)nTry --;
                       serverIndex ++;
                       targetUrl = newUrl;
                       continue;
                   } 
                } else {
                    if(!BusDataClient.cookieRequired && status == 409) {        
                        BusDataClient.cookieRequired = true;        
                        connection.disconnect(); 
                        serverIndex ++;
                        targetUrl = urlTargetDef;
                        continue;        
                    }        

                    if(status == HttpURLConnection.HTTP_OK) {
                        InputStream fis = connection.getInputStream();
                        //  逐行讀取
                        InputStreamReader isr = new InputStreamReader(fis);
                        BufferedReader reader = new BufferedReader(isr);
                        StringBuilder sb = new StringBuilder();

                        String line;
                        while ((line = reader.readLine()) != null) {
                            sb.append(line);
                            if(bOutPutFormatCsv)  sb.append("\n");
                        }                 
                        reader.close();
                        isr.close();
                        fis.close();

                        if(bOutPutFormatCsv) {
                            jsonArray = parseCsvToJsonArray(sb.toString());
                        } else {
                            jsonArray = new JSONArray(sb.toString());
                        }    
                    } else {
                        if(GetTRAInfo.DEBUG)System.out.println("No file to download. Server replied HTTP code: " + status);
                    }                      
                }
                connection.disconnect(); 
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                jsonArray = new JSONArray();
            } 
            
            if(jsonArray != null){

                break;
            }    
            nTry--;
            serverIndex ++;
            targetUrl = urlTargetDef;
            if(GetTRAInfo.DEBUG) System.err.println("Retry downloading http, nTry=" + nTry );
        }    
     
        if(jsonArray == null){

            badDownload = true;
            jsonArray = new JSONArray();

        } 
        
        return  jsonArray;
    }

    public static boolean  checkDateDataExist(String inType1, String trainDate, boolean completeCheck) {
        return false;
    }

    private static HashMap parseSeatStatus(String trainOrRoute, String stationId) {
        JSONObject jSeatObj = null;  
        JSONArray jSeatArray;  
        HashMap seatStatusHashMap = new HashMap();
        if(badSeatStatus ) return seatStatusHashMap;
        if(!bDownloadSeatInfoEnable ) return seatStatusHashMap;
        if(seatStatusVersion.equals("0810")) {
            return parseSeatStatusByStation(stationId, trainOrRoute);
        } else {
    
            String seatStatusUrl = ApiConfig.buildBaseUrl("THSR") + "/Rail/THSR/AvailableSeatStatusList/" + trainOrRoute + "?$top=10000&$format=JSON";
    
            try{
                jSeatObj = fetchJsonObjectInThread(seatStatusUrl, 1);
            } catch(Exception e) {
                jSeatObj = null;
            }
    
            if(jSeatObj == null){
                badSeatStatus = true;
                return seatStatusHashMap;
            }
    
            if(badDownload) {
                badSeatStatus = true;
                return seatStatusHashMap;
            }    
    
            try {

                jSeatArray = jSeatObj.getJSONArray("AvailableSeats");
    
                for(int i=0;i<jSeatArray.length(); i++){
                    JSONObject seatStatus = jSeatArray.getJSONObject(i);
                    String trainId = seatStatus.getString("TrainNo");
                    //把車號與座位狀態放到hashmap去
    
                    JSONArray theStationSeat = seatStatus.getJSONArray("StopStations");
                    JSONObject seatObject = null; 
                    String busiCodeStr = "";
                    String stanCodeStr = "";
                    for(int j= 0; j< theStationSeat.length();j++) {
                        seatObject = theStationSeat.getJSONObject(j);
                        String stationIdData = seatObject.getString("StationID");
                        if(stationIdData.equals(stationId)) {
                            try{
                                stanCodeStr = seatObject.getString("StandardSeatStatus");
                            } catch(Exception e) {
                            }    
                            try{
                                busiCodeStr = seatObject.getString("BusinessSeatStatus");
                            } catch(Exception e) {
                            }                    
                            break;
                        }
                    } 
                    int s1 = seatStatusNames.indexOf(stanCodeStr);
                    int s2 = seatStatusNames.indexOf(busiCodeStr);
                    if(s1 !=-1 || s2!= -1) {
                        seatStatusHashMap.put(trainId, s1 + "@" + s2);
                    }    
                }    
    
            } catch (Exception e) {
                e.printStackTrace();
            }
    
        }    
        return seatStatusHashMap;
    }   

    private static JSONArray fetchJsonArrayInThread(String url, int nRetry){
        ExecutorService executor = Executors.newFixedThreadPool(1);
 
        Future <JSONArray>handler = executor.submit(new JsonArrayTask(url, nRetry));
        JSONArray respJson = new JSONArray();
        try {
            respJson = handler.get();
        }catch(Exception e) {
            e.printStackTrace();
        }
        executor.shutdown();
        return respJson;
    } 

    private static void parseStationCsv(String type) {
        try{
            String id, name, translation = "";
            trainStationInfo.clear();
            allStation.clear();
            stationTranslation.clear();
            stationIdNameMap.clear();
            
            String[] infoArray = type.split("\n");
            for(int i=0;i<infoArray.length;i++){
                String[] sBuf = infoArray[i].split(",");
                name = sBuf[1];
                id = sBuf[0];
                translation = name;
                TrainStationInfo tinfo = new TrainStationInfo(name, translation, id, 0.0, 0.0, new ArrayList());
                trainStationInfo.put(name, tinfo);
                allStation.add(name);
                stationIdNameMap.put(id, name);
                stationTranslation.put(name, translation);
            }    
        }catch(Exception e){
        }    
    }

    //若都沒給就回傳全部
    //若給指定車號或車站就只回傳符合的資料
    public static JSONArray downloadDelayInfo(String trainType, String stationId){
        if(TrailType.contains("AIR")) {
            JSONArray resultArray = new JSONArray();
            return resultArray;
        }    
        if(badDelayStatus) {
            JSONArray resultArray = new JSONArray();
            return resultArray;
        }    
        if(bDownloadDelayEnable == false) {
            JSONArray resultArray = new JSONArray();
            return resultArray;
        }    
       
        ApiConfig.incrementCount("DelayInfo");

        // dump delay info
        String filter1 = "TrainNo eq '" + trainType + "'";
        String filter2 = "StationID eq '" + stationId + "'";       
        String queryStr="";
        // use filter to limit the download size.
        if(trainType != null) queryStr += filter1 ;
        
        if(stationId != null) {
            if( !queryStr.isEmpty()) queryStr += " and ";
            queryStr += filter2;
        }    
        queryStr =  URLEncoder.encode(queryStr);
        if(!queryStr.isEmpty()) queryStr ="&$filter=" + queryStr;
        JSONArray jsonArrayDelay = new JSONArray();
        
        boolean useHostServer = GetTRAInfo.bDownloadDelayInfoFromHostServer;

        if(useHostServer) {
            JSONArray liveBoards;
            try{
                ReadBusInfoDB.log("Download Delay Info from Server");
                String resp = "";
                if (bDownloadTraDelayOrSeatStatusGz) resp = BusDataClient.fetchDelayInfo();
                else resp = BusDataClient.fetchServerData("tradelay", "");

                JSONObject jsonObj = new JSONObject(resp);
                liveBoards = jsonObj.getJSONArray("TrainLiveBoards");
                if(liveBoards !=null) {
                    for (int j = 0; j < liveBoards.length(); j++) {
                        JSONObject liveObj = liveBoards.getJSONObject(j);
                        String stationIdValue = liveObj.getString("StationID");
                        String trainNoValue = liveObj.getString("TrainNo"); 
                        if((stationId == null || (stationIdValue.equals(stationId))) &&
                                (trainType == null || (trainNoValue.equals(trainType)))) {    
                            jsonArrayDelay.put(liveObj);
                        }   
                    }
                    return jsonArrayDelay;
                }     
    
            } catch(Exception e) {
                
            }
            return jsonArrayDelay;
        }    
        
        if(jsonArrayDelay.length()>0) return jsonArrayDelay;
        if(ApiConfig.v3Path.equals("v3")) {
            JSONObject jsonObj;
            try {
                String targetUrl = ApiConfig.buildBaseUrl(TrailType) +"/Rail/" + TrailType + "/TrainLiveBoard/?$top=10000&$format=JSON" + queryStr;
    
                jsonObj = fetchJsonObjectInThread(targetUrl, 1);
                if(jsonObj !=null) {
                    try{
                        jsonArrayDelay =jsonObj.getJSONArray("TrainLiveBoards");
                    }catch(Exception e){
                    }
                }
                if(jsonArrayDelay ==null) {
                    jsonArrayDelay = new JSONArray();
                }
                if(badDownload) {
                        badDelayStatus = true;
                }    
            } catch(Exception e){
            }
        } else {
            String targetUrl = ApiConfig.buildBaseUrl(TrailType) + "/Rail/" + TrailType + "/LiveTrainDelay/?$top=10000&$format=JSON" + queryStr;
            jsonArrayDelay = fetchJsonArrayInThread(targetUrl, 1);
        }            
        if(jsonArrayDelay == null) {
            badDelayStatus = true;
        }


        return jsonArrayDelay;  
    }

    //  dump timetables
    public static JSONArray downloadStationDateTraInfo(String stationId, String trainDate){
        String url = ApiConfig.buildBaseUrl(TrailType)+"/Rail/"  +  TrailType + "/DailyTimetable/Station/" + stationId + "/" + trainDate + "?$top=10000&$format=JSON";        
        return downloadJsonArray(url);
    }
    
    public static JSONArray downloadStationDateTraInfo(String stationId, String trainDate, String zipFile, String zipFolder, String dbFileName, boolean bUseTdxDownload) {
        JSONArray jsonArray = new JSONArray();
        TrainDataClient traClient;
        if( DownloadEstimateTime.downloadSourceTypeTrain == 1) {
            traClient = new TrainDataClient();
            return traClient.getStationSchedule(stationId, trainDate, TrailType);
        }    
    
        if (jsonArray.length() == 0) {
            jsonArray = downloadStationDateTraInfo(stationId, trainDate);
            if (jsonArray== null || jsonArray.length() == 0) {
                traClient = new TrainDataClient();
                return traClient.getStationSchedule(stationId, trainDate, TrailType);
            }
        }
        return jsonArray;
    }    

    //  車站即時誤點資料
    public static JSONArray downloadStationDelayInfo(String stationId){
        JSONArray StationDelayJsonArray = new JSONArray();

        try{
            if(!TrailType.equals("TRA")) {
                return StationDelayJsonArray;
            }    

            ApiConfig.incrementCount("StationStatus");
            
            JSONArray resultArray = new JSONArray();
            JSONObject jsonObj;

            String postResp = BusDataClient.fetchStationStatus();
            if(postResp == null) {
                return resultArray;
            }
            
            jsonObj = new JSONObject(postResp);
            StationDelayJsonArray =jsonObj.getJSONArray("StationLiveBoards");
    
            if(StationDelayJsonArray == null ) {
                return resultArray;
            }    
            //若都沒給就回傳全部
            //若給指定車站就只回傳該站資料
            for(int i=0;i<StationDelayJsonArray.length(); i++){
                JSONObject trainObject = StationDelayJsonArray.getJSONObject(i);
                String stationIdData = trainObject.getString("StationID");
                if(stationId == null || stationIdData.equals(stationId))
                    resultArray.put(trainObject);
            }    
            StationDelayJsonArray = resultArray;
        
        }catch(Exception e){
            StationDelayJsonArray = new JSONArray();
        }    

        return StationDelayJsonArray;
    }

    //  票價
    public static JSONArray downloadTicketInfo(String TrailType , String fromStation, String toStation) {
        return fetchFares(TrailType, fromStation, toStation);
    }

    //  dump timetables
    public static JSONArray downloadTrainIdDateTraInfo(String trainId, String trainDate){
        String targetUrl = ApiConfig.buildBaseUrl(TrailType)+"/Rail/"  +  TrailType + "/DailyTimetable/TrainDate/"  + trainDate ;            
        String filter2 = "TrainNo eq '" + trainId + "'";
        String queryStr="";
        // use filter to limit the download size.
        queryStr += filter2;
        queryStr =  URLEncoder.encode(queryStr);
        queryStr ="?$filter=" + queryStr;
        targetUrl += queryStr + "&$top=10000&$format=JSON";
        return  downloadJsonArray(targetUrl);

    }

    public static JSONArray downloadTrainIdDateTraInfo(String trainId, String trainDate, String zipFile, String zipFolder, String dbFileName, boolean bUseTdxDownload) {
        JSONArray jsonArray = new JSONArray();
        TrainDataClient traClient;
        if( DownloadEstimateTime.downloadSourceTypeTrain == 1) {
            traClient = new TrainDataClient();
            return traClient.getTrainSchedule(trainId, trainDate, TrailType);
        }        
        if (jsonArray.length() == 0) {
            jsonArray = downloadTrainIdDateTraInfo(trainId, trainDate);
            if (jsonArray== null || jsonArray.length() == 0) {
                traClient = new TrainDataClient();
                return traClient.getTrainSchedule(trainId, trainDate, TrailType);
            }
        }
        return jsonArray;
    }    

    //  dump timetables
    public static JSONArray downloadTwoStationDateTraInfo(String fromStation, String toStation, String trainDate){
        String apiVS = BusDataPreparer4.getApiVersion();
        String targetUrl = ApiConfig.buildBaseUrl(TrailType)+"/Rail/"  +  TrailType + "/DailyTimetable" + apiVS + "/OD/" + fromStation + "/to/" + toStation + "/" + trainDate  + "?$top=10000&$format=JSON";
        
        return downloadJsonArray(targetUrl);
    }

    public static JSONArray downloadTwoStationDateTraInfo(String fromStation, String toStation, String trainDate, String zipFile, String zipFolder, String dbFileName, String lang) {
        JSONArray jsonArray = new JSONArray();
        TrainDataClient traClient;
        if( DownloadEstimateTime.downloadSourceTypeTrain == 1) {
            traClient = new TrainDataClient();
            return traClient.getTwoStationSchedule(fromStation, toStation, trainDate, TrailType, lang);
        }    
        if (jsonArray.length() == 0) {
            jsonArray = downloadTwoStationDateTraInfo(fromStation, toStation, trainDate);
            if (jsonArray== null || jsonArray.length() == 0) {
                traClient = new TrainDataClient();
                return traClient.getTwoStationSchedule(fromStation, toStation, trainDate, TrailType, lang);            
            }
        }
        return jsonArray;
    }  

    private static JSONObject fetchTrainPosition(String trainType){
        // 指定車號目前位置
        JSONObject jsonObj;
        try {
            if(!TrailType.toLowerCase().equals("tra")) {
                return null;
            }    
            if(badTrainPosition) {
                return null;
            }    

            boolean useHostServer = GetTRAInfo.bDownloadDelayInfoFromHostServer;
            if(useHostServer) {
                JSONArray liveBoards;
                try{
                    ReadBusInfoDB.log("Download Delay Info from Server for Trainno:" + trainType);
                    String resp = "";
                    if (bDownloadTraDelayOrSeatStatusGz) resp = BusDataClient.fetchDelayInfo();
                    else resp = BusDataClient.fetchServerData("tradelay", "");

                    jsonObj = new JSONObject(resp);
                    liveBoards = jsonObj.getJSONArray("TrainLiveBoards");
                    if(liveBoards !=null) {
                        for (int j = 0; j < liveBoards.length(); j++) {
                            JSONObject liveObj = liveBoards.getJSONObject(j);
                            String delayTrainNo = liveObj.getString("TrainNo"); 
                            if(delayTrainNo.equals(trainType)) {
                                return liveObj;
                            } 
                        }    
                        return null;
                    }     
        
                } catch(Exception e) {
                    
                }
                return null;
            }    
            String targetUrl = ApiConfig.buildBaseUrl(TrailType)+"/Rail/"  +  TrailType + "/TrainLiveBoard/TrainNo/" + trainType+ "?$top=10000&$format=JSON";
    
            jsonObj = fetchJsonObjectInThread(targetUrl, 1);
 
            if(badDownload) {
                badTrainPosition = true;
            }     
           
            JSONArray jsonArray = jsonObj.getJSONArray("TrainLiveBoards");
            if(jsonArray!= null && jsonArray.length() > 0 ) {
                return jsonArray.getJSONObject(0);
            }    
        } catch(Exception e) {
            badTrainPosition = true;    
        }        
        return null;
    }

    private static JSONObject fetchJsonObjectInThread(String url, int nRetry){
        ExecutorService executor = Executors.newFixedThreadPool(1);
        Future <JSONObject>handler = executor.submit(new JsonObjectTask(url, nRetry));
        JSONObject respJson = new JSONObject();
        try {
            respJson = handler.get();
        }catch(Exception e) {
            e.printStackTrace();
        }
        executor.shutdown();
        return respJson;
    } 

    private static boolean needsBasicInfoUpdate(String cacheFileName){
 
        boolean bNeedUpdate = true;
        if(cacheFileName == null) return true;
        try{
            String versionFile = cacheFileName + "_" +  TrailType + TrainDataClient.versionOf(TrailType) + ".version";
            String[] versionStr = FileUtil.readLine(versionFile);
            if(versionStr != null && versionStr.length>=1) {
                if(TrailType.equals("TRA")) {
                    if(!traVersion.isEmpty() && versionStr[0].equals(traVersion)) {
                        bNeedUpdate = false;
                    }
                }    
                if(TrailType.equals("THSR")) {
                    if(!thsrVersion.isEmpty() && versionStr[0].equals(thsrVersion)) {
                        bNeedUpdate = false;
                    }
                }    
                if(TrailType.contains("AIR")) {
                    if(!airVersion.isEmpty() && versionStr[0].equals(airVersion)) {
                        bNeedUpdate = false;
                    }
                }                  
            }    
        }catch(Exception e) {
        }        
        return bNeedUpdate;
    }           

    public static String getAirporCountryCode(String stationName) {
        try{
            TrainStationInfo tinfo = (TrainStationInfo)  trainStationInfo.get(stationName);

            if(tinfo != null) {
                if(tinfo.facility != null && tinfo.facility.size()>0 ) {
                    Facility facility = (Facility) tinfo.facility.get(0);
                    if(facility.name.equals("na")) {
                        return facility.url;
                    }    
                }
            }    
        }catch(Exception e) {
        }    
        return null;
    } 

    public static String getAirportCountry(String srcLangType, String stationName) {
        try{
            String countryName = "";
            TrainStationInfo tinfo = (TrainStationInfo)  trainStationInfo.get(stationName);

            if(tinfo != null) {
                if(tinfo.facility != null && tinfo.facility.size() > 0) {
                    Facility facility = (Facility) tinfo.facility.get(0);
                    if(facility.name.equals("na")) {
                        String countryCode = facility.url;
                        String mappedCountryName = (String) countryCodeMap.get(countryCode);
                        if(mappedCountryName != null) {
                            String[] sBuf =  mappedCountryName.split("@");
                            if(srcLangType.toLowerCase().equals("en")) {
                                countryName = sBuf[1];
                            } else {
                                countryName = sBuf[0];
                            };
                        }   
                        
                        if(countryName.toLowerCase().equals("other") || countryName.equals("其它")) {
                            countryName = "";
                        }
                    }    
                }
            }    
         
            return countryName;
        }catch(Exception e) {
        }    
        return "";
    }

    public static SynonymProcess getAirportNationSynonym() {
        return airportNation;
    }    
 
 
    public static ArrayList getAllTrainStation(){
        return allStation;
    }
 
    public static HashMap getAvailableTRASeat(String trainDate, String startStationId, String endStationId) {
        HashMap traAvailables =  new HashMap();
        try{
            JSONArray jsonArray = new JSONArray();
            TrainDataClient traClient = new TrainDataClient();

            String reservationCode = (String) stationIdReservationCodeMap.get(startStationId);
            if(reservationCode == null)
                return traAvailables;

            String reservationCode2 = (String) stationIdReservationCodeMap.get(endStationId);
            if(reservationCode2 == null)
                return traAvailables;
            
            jsonArray = traClient.getTraSeat(trainDate, reservationCode, reservationCode2);
     
            if(jsonArray == null) {
                return traAvailables;
            }    
            
            for(int i=0;i<jsonArray.length(); i++){
            
                try{
                    traAvailables.put(jsonArray.getJSONObject(i).getString("l"), jsonArray.getJSONObject(i).get("s").toString());
                } catch(Exception e) {
                    
                } 
            }

        }catch(Exception e) {
            e.printStackTrace();
        }
 
        return traAvailables;

    }    
     
    
 
    public static void getBasicTrainInfo(String srcLangType) {
        getBasicTrainInfo(srcLangType, null);
    }    

    public static boolean getBasicTrainInfo(String srcLangType, String trailBasicCacheFile) {
        return loadBasicInfo(srcLangType, trailBasicCacheFile);
    }    
   
    public static String getCountryCodeFromName(String countryName) {
        if(countryNameMap!= null)
            return (String) countryNameMap.get(countryName);
        
        return null;
    }    

    public static JSONObject getNearestStation(double lat, double lon) {
        return fetchNearestStation(lat, lon);
    }    


    public static HashMap getSeatStatus(String trainOrRoute, String stationId) {
        return parseSeatStatus(trainOrRoute, stationId);
    }    

 
    //  取得目前有效且涵蓋該站的警示
    public static String getStationAlert(String stationId) {
        String concateStr = "";

        try{
            if(!TrailType.toLowerCase().equals("tra")) {
                return concateStr;
            }  
            java.util.Date oDate = new java.util.Date();
            String datePattern = "yyyy-MM-dd HH:mm:ss";
            SimpleDateFormat sdf = new SimpleDateFormat(datePattern);  
            sdf.setTimeZone(TimeZone.getTimeZone("Asia/Taipei"));   
            String currentTime = sdf.format(oDate) + "+08:00";
            currentTime = currentTime.replace(" ", "T");
    
            JSONObject jsonObj;
            String postResp = BusDataClient.fetchTrafficAlert();
            jsonObj = new JSONObject(postResp);
    
            JSONArray alertArray;
            alertArray = jsonObj.getJSONArray("Alerts");
           
            for(int i=0;i<alertArray.length(); i++){
                JSONObject alert = alertArray.getJSONObject(i);
    
                String startTime =  alert.getString("StartTime");
                String endTime =  alert.getString("EndTime");
    
                if(currentTime.compareTo(startTime) < 0 || currentTime.compareTo(endTime) > 0) {
                    continue;
                }    
                
                JSONObject jsonScope = alert.getJSONObject("Scope");
                JSONArray jStations = jsonScope.getJSONArray("Stations");
                boolean foundStationId = false;
                for(int j =0; j< jStations.length(); j++) {
                    JSONObject aStation = jStations.getJSONObject(j);
                    String stopId = aStation.get("StationID").toString();
                    if(stationId.equals(stopId)) {
                        foundStationId = true;
                        break;
                    }
                }    
                if( foundStationId) {
                    String title = alert.getString("Title"); 
                    String descript = alert.getString("Description"); 
                    if(!concateStr.isEmpty()) concateStr += "@@";
                    concateStr += title + "^^" + descript;
                }     
            }    
        }catch(Exception e){   
            return concateStr;
        }
        
 
        return concateStr;
    }

    public static String getStationCountryCode(String stationName) {
        TrainStationInfo tinfo = (TrainStationInfo)  trainStationInfo.get(stationName);
        if(tinfo == null) {
            return "";
        }    
        return tinfo.countryCode;
    }    


    public static void getStationCurrentTimeTable(String srcLangType, String trainType, String stationNumberId, int NoTrainTime, ArrayList forwardTimetable, ArrayList reverseTimeTable) {
        //  尋找某時間後的時刻表
        try {
            java.util.Date oDate = new java.util.Date();
            String trainDate;
 
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            sdf.setTimeZone(TimeZone.getTimeZone("Asia/Taipei")); 
            trainDate = sdf.format(oDate);

            sdf = new SimpleDateFormat("HH:mm");  
            sdf.setTimeZone(TimeZone.getTimeZone("Asia/Taipei")); 
            String trainScheduleTime = sdf.format(oDate);
            JSONObject trainObject;

            //  讀取車站誤點資料
            JSONArray delayArray = downloadStationDelayInfo(stationNumberId);
            HashMap trainNoDelaymMap = new HashMap();
            for(int i=0;i<delayArray.length();i++){
                JSONObject delayObj = delayArray.getJSONObject(i);
                trainNoDelaymMap.put(delayObj.getString("TrainNo"), delayObj.getInt("DelayTime"));
            }    

            String stationName = getStationIdName(stationNumberId);
            
            // dump timetable and select start
            JSONArray trainArray = downloadStationDateTraInfo(stationNumberId, trainDate, "tmp.zip","tmp","test10.db", true);
        
            // find the next few train 
            ArrayList length0Timetable = new ArrayList();
            ArrayList length1Timetable = new ArrayList();
            
            for (int i=0;i<trainArray.length(); i++) {
                trainObject = trainArray.getJSONObject(i);
                String trainNodirection = trainObject.get("D").toString();
                String runTime  = trainObject.getString("DT");
                String trainNumber = trainObject.getString("TN");

                // 修正高鐵的方向
                if(trainType.toLowerCase().equals("thsr")) {
                    trainNodirection = (1 - Integer.parseInt(trainNodirection)) + "";
                }
                //  check delay 
                Integer delayInt = (Integer) trainNoDelaymMap.get(trainNumber);
                if(delayInt == null) delayInt = 0;
                if(delayInt>0) {
                    runTime = BusDataPreparer4.offsetTime(runTime, delayInt);
                }    
                if(runTime.compareTo(trainScheduleTime) >= 0 ) {
                    if(trainNodirection.equals("0")) { 
                        length0Timetable.add(trainObject);
                    }else if(trainNodirection.equals("1")) {
                        length1Timetable.add(trainObject);
                    }    
                }

            }    

            Collections.sort(length0Timetable,  new ForwardTimeComparator());
            Collections.sort(length1Timetable, new ReverseTimeComparator());
            
            ArrayList timetable1234 = new ArrayList();
            timetable1234.add(length0Timetable);
            timetable1234.add(length1Timetable);
            
            for( int k=0; k<2; k++) {
                ArrayList timeTable = (ArrayList) timetable1234.get(k);
                if(k == 0) {
                    forwardTimetable.add(new StopInfo(trainType+"HEADER:"+k, stationName, "", k +"", 0,  -98,  "", ""));    
                } else {
                    reverseTimeTable.add(new StopInfo(trainType+"HEADER:"+k, stationName, "", k +"", 0,  -98,  "", ""));
                }   
                for(int n=0; n<timeTable.size() && n< NoTrainTime; n++) {
                    trainObject = (JSONObject) timeTable.get(n);
                    String trainTypeName =  trainObject.getJSONObject("TC").getString("Zh_tw");
                    String trainTypeShort;

                    if(trainTypeName.contains("區間快")) trainTypeShort = translation(srcLangType, "區間快", "FastLocal");
                    else if(trainTypeName.contains("普悠瑪")) trainTypeShort = translation(srcLangType, "普悠瑪", "Puyuma");
                    else if(trainTypeName.contains("太魯閣")) trainTypeShort = translation(srcLangType, "太魯閣",  "Taroko");
                    else if(trainTypeName.contains("區間")) trainTypeShort = translation(srcLangType, "區間", "Local");
                    else if(trainTypeName.contains("自強")) trainTypeShort = translation(srcLangType, "自強", "TzeChiang" );
                    else if(trainTypeName.contains("莒光")) trainTypeShort = translation(srcLangType, "莒光", "ChuKuang");
                    else if(trainType.toLowerCase().contains("air") || trainTypeName.length()<2) trainTypeShort = trainTypeName;
                    else trainTypeShort = trainTypeName.substring(0, 2);

                    String trainNumber = trainObject.getString("TN");
                    String lastStationId = trainObject.getString("Ed");
                    String direction = trainObject.getString("D");
                    String runTime  = trainObject.getString("DT");
                    Integer delayInt = (Integer) trainNoDelaymMap.get(trainNumber);
                    if(delayInt == null) delayInt = 0;
         
                    if(trainType.toLowerCase().equals("thsr")) 
                        direction = (1 - Integer.parseInt(direction)) + "";
                
                    if(k==0) {
                        StopInfo stopInfo0 = new StopInfo(trainType + trainNumber + "@"+ trainTypeShort, stationName + "@" + trainTypeName, lastStationId, direction, 0,  -98,  runTime, (delayInt != 0?delayInt + "":""));    
                        forwardTimetable.add(stopInfo0);
                    } else {
                        StopInfo stopInfo1 = new StopInfo(trainType + trainNumber + "@"+ trainTypeShort, stationName + "@" + trainTypeName, lastStationId, direction, 0,  -98,  runTime, (delayInt != 0?delayInt + "":""));  
                        reverseTimeTable.add(stopInfo1);
                    }      
                }     
            }    
        } catch( Exception e){
        }
 
    }

    public static String getStationIdName(String stationId){
        String stationName = (String) stationIdNameMap.get(stationId);
        if(stationName == null)
            stationName = "";
        return stationName;
    }    

    public static String getStationInfo(String trainType,  String trainNo, String time){
 
        String timeInfo = computeTrainTimeInfo(trainType, trainNo, time);
 
        return timeInfo;
    }

    public static String getStationTranslation(String zhTwname){

        String translation = (String) stationTranslation.get(zhTwname);
        if(translation == null){
            translation = zhTwname;
        }    
        return translation;
    }    

    public static String getTrainClassName(String type){
        String className = (String)  trainClassInfo.get(type);
        return  className;
     }

    public static JSONObject getTrainPosition(String trainType) {
        return fetchTrainPosition(trainType);
    }    

    public static String getTrainStationId(String stationName) {
        TrainStationInfo tinfo = (TrainStationInfo)  trainStationInfo.get(stationName);
        if(tinfo == null) {
            return null;
        }    
        return tinfo.id;
    }    


    public static TrainStationInfo getTrainStationInfo(String stationName) {
        TrainStationInfo tinfo = (TrainStationInfo)  trainStationInfo.get(stationName);
        return tinfo;
    }                
        
    //  先查快取, 沒有再向伺服器下載車站資料
    public static JSONObject getTrainStationInfo(String lang, String stationno){
        JSONObject respJsonObject = null;
        String resp = null;
        JSONArray jsonArray = null;

        try{
            String key = lang + "_" + stationno;
            JSONObject cache = (JSONObject) stationInfoCache.get(key);
            if(cache != null) {
                return cache;
            }    
    
            String tokenParam = BusDataClient.getTokenParam();
            String apiUrl = BusDataClient.buildUrl(ApiEndpoints.currentHost()) + BusDataClient.getPathSegmentOne() + "/gettrainbasicinfo" +BusDataClient.getPathSegmentTwo()  + "?type="+lang.toLowerCase() + "&stationid="+ stationno + tokenParam;            
  
            try{
                resp = BusDataClient.downloadText(apiUrl);
                jsonArray = new JSONArray(resp);            
    
                if(jsonArray!=null){
                    if(jsonArray.length()>0){
                        respJsonObject = jsonArray.getJSONObject(0);
                        stationInfoCache.put(key, respJsonObject);
                    }    
                }
            }catch(Exception e){
            }
        }catch(Exception e) {     
        }
        return respJsonObject;
    }
   
   

    public static void main(String[] args) {
        GetTRAInfo.DEBUG = true;
        TrainDataClient.debug = true;
        
        ApiEndpoints.setCustomHosts(("server2.example,server3.example,server4.example").split(","));
        getBasicTrainInfo("En");

        bDownloadDelayInfoFromHostServer = true;

        ArrayList length0TimeTable = new ArrayList();
        ArrayList length1TimeTable = new ArrayList();
        getStationCurrentTimeTable("Zh_tw", "TRA", "1000", 3, length0TimeTable, length1TimeTable);
        for(StopInfo s:(ArrayList<StopInfo>) length0TimeTable) {
            System.out.println(s.routeId + " " + s.stopId + " " + s.goBack + " " + s.platform + " " + s.plateNum);
        }    
        for(StopInfo s:(ArrayList<StopInfo>) length1TimeTable) {
            System.out.println(s.routeId + " " + s.stopId + " " + s.goBack + " " + s.platform + " " + s.plateNum);
        }    

        ApiEndpoints.setHosts(new String[]{"server4xx*exampleyy*"});
        ApiEndpoints.setIndex(0);

        JSONArray ja = GetTRAInfo.downloadTwoStationDateTraInfo("1000", "1030", "2024-03-24", "tmp.zip", "tmp", "test10.db", null);
        System.out.println(ja.toString());
    }
    


    public static boolean parseTrainClassJSONToHashMap(String srcLangType, JSONArray jsonTrainClass ) {
        return  fillTrainClassMapFromJson(srcLangType, jsonTrainClass);
    }  
    
    public static void setBasicInfoVersion(String trainType, String version) {
        if(trainType.toLowerCase().equals("tra")) {
            traVersion = version;
        }else if(trainType.toLowerCase().equals("thsr")) {
            thsrVersion = version;
        }else if(trainType.toLowerCase().contains("air")) {
            String[] sBuf = version.split(",");
            for(int j=0; j< sBuf.length; j++) {
                String[] verInfo = sBuf[j].split(":");
                if(verInfo.length>1) {
                    if(verInfo[0].equals(trainType)) {
                        airVersion = verInfo[1];
                    }
                }    
            }    
            
        }
    }    

    public static void setCountryCodeMap(String[] cdBuf) {
        try{
            countryCodeMap.clear(); 
            for(int i=0;i<cdBuf.length;i++){
                String[] sBuf = cdBuf[i].split(",");
                String cCode = sBuf[0];
                String cNameEn = Util.toCap(sBuf[1]);
                String cNametw = Util.toCap(sBuf[2]);
                countryCodeMap.put(cCode, cNametw + "@" + cNameEn);
                countryNameMap.put(cNametw, cCode);
                countryNameMap.put(cNameEn, cCode);    
            } 
        }catch(Exception e){
        }    
    }
    
    public static void setDownloadDelayInfoServer(String value) {
        try{
            String[] sBuf = value.split(",");
            String boolStr = sBuf[0];
            if(boolStr != null && boolStr.equals("1")) {
                bDownloadDelayInfoFromHostServer = true;
            } else {
                bDownloadDelayInfoFromHostServer = false;
            }
            if(sBuf.length>1) {
                boolStr = sBuf[1];
                if(boolStr != null && boolStr.equals("1")) {
                    bDownloadSeatStatusFromHostServer = true;
                } else {
                    bDownloadSeatStatusFromHostServer = false;
                }
            }
        }catch(Exception e){
        }
    }    

    public static void setSeatStatusVersion(String value) {
        seatStatusVersion = value;
    }    

    public static void setTrainBasicInfoFormat(String value){
        trainBasicInfoFormat = value;
    }


    public static void setUseCsv(String value) {
        TrainDataClient.setFormats(value);
    }    
 
 
    public static String translation (String srcLang, String tognString, String engString) {
        return  srcLang.toLowerCase().contains("en")? engString : tognString;
    }     
}
