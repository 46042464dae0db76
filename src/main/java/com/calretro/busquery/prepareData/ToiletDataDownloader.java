package com.calretro.busquery.prepareData;

import com.calretro.busquery.googleplace.NearbyInfo;
import com.calretro.busquery.util.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ToiletDataDownloader {
  public ToiletDataDownloader() {
    super();
  }

  public static void main(String[] args) {
    File countFile = new File("toiletData");
    // Ensures the output directory exists before writeCsv writes toilet.csv into it.
    if (!countFile.exists()) {
      countFile.mkdirs();
    }
    ToiletDataDownloader td =
      new ToiletDataDownloader();
    String fileName = "toiletData/toilet.csv";
    td.writeCsv(fileName);
  }
  
  private static final String userAgent = "Mozilla/5.0";

  /**
   * Duplicate filters for one parseToilets call, keyed by coordinates and by raw address, and
   * cleared at the start of each call.
   */
  HashSet latLonSet = new HashSet();
  HashSet unitNameSet = new HashSet();

  // Installs a process-wide SSL socket factory that uses the default certificate checks.
  private static void installDefaultSslContext() {
    try {
      SSLContext sc = SSLContext.getInstance("TLS");
      sc.init(null, null, new SecureRandom());
      HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static String city = null;

  public static void logRecords(String busStopID) {
    buildDefaultRecords(busStopID);
  }

  public static void setCity(String cityName) {
    city = cityName;
  }

  /**
   * Only https URLs work here, because the cast fails with an uncaught ClassCastException
   * otherwise. Lines are joined without newlines. The result is an empty string on a non-200
   * reply, or partial text on an I/O error.
   */
  private static String downloadHttps(String url) {
    StringBuilder stringBuilder = new StringBuilder();

    try {
      System.out.println("[BUS] Downloading ...." + url);

      URL fileUrl = new URL(url);

      // Replaces the process-wide default on every call, so it affects every HttpsURLConnection
      // opened later.
      installDefaultSslContext();

      HttpsURLConnection httpsURLConnection = (HttpsURLConnection) fileUrl.openConnection();
      httpsURLConnection.setRequestMethod("GET");
      httpsURLConnection.setRequestProperty("User-Agent", userAgent);

      int responseCode = httpsURLConnection.getResponseCode();

      if (responseCode == HttpsURLConnection.HTTP_OK) {
        InputStream inputStream = httpsURLConnection.getInputStream();
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
        String readLine = "";

        while ((readLine = bufferedReader.readLine()) != null) {
          stringBuilder.append(readLine);
        }

        bufferedReader.close();
        inputStreamReader.close();
        inputStream.close();
      } else {
        System.out.println("No file to download. Server replied HTTP code: " + responseCode);
      }

      httpsURLConnection.disconnect();

    } catch (MalformedURLException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }

    return stringBuilder.toString();
  }

  private static void buildDefaultRecords(String busStop) {
    StringBuilder sbReturn = null;

    try {
      // The status is set only when a city is set and differs from the stop. A null stop then
      // throws, and the catch drops the exception.
      if (city != null && !(busStop.equals(city))) {
        CacheLoader.setStatus("0");

        sbReturn = new StringBuilder();

        sbReturn.append(
          "公共廁所查詢" +
          "," +
          "目前提供的縣市如下" +
          "@@" +
          "基隆/台北/新北/桃園/竹南/苗栗/宜蘭/高雄/屏東/南投/花蓮" +
          "," +
          "0.0" +
          "," +
          "0.0"
        );

        for (int i = 0; i < 2; i++) {
          if (!(sbReturn.toString().isEmpty())) {
            sbReturn.append("\n");
          }
          sbReturn.append(busStop);
        }
      } else {
        sbReturn = new StringBuilder();

        sbReturn.append(
          "公共廁所查詢" +
          "," +
          "目前提供的縣市如下" +
          "@@" +
          "花蓮" +
          "," +
          "0.5" +
          "," +
          "0.3"
        );

        for (int i = 0; i < 2; i++) {
          if (!(sbReturn.toString().isEmpty())) {
            sbReturn.append("\n");
          }
          sbReturn.append(busStop);
        }
      }
    } catch (Exception e) {

    }
  }

  /**
   * Accepts http and https alike because it casts to HttpURLConnection. Failures yield an empty or
   * partial string.
   */
  public String downloadText(String Url) {
    StringBuilder stringBuilder = new StringBuilder();
    try {
      System.out.println("[BUS] Downloading ...." + Url);
      URL fileUrl = new URL(Url);
      HttpURLConnection httpsURLConnection = (HttpURLConnection) fileUrl.openConnection();
      httpsURLConnection.setRequestMethod("GET");
      httpsURLConnection.setRequestProperty("User-Agent", userAgent);
      int responseCode = httpsURLConnection.getResponseCode();
      if (responseCode == HttpsURLConnection.HTTP_OK) {
        InputStream inputStream = httpsURLConnection.getInputStream();
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
        String readLine = "";
        while ((readLine =bufferedReader.readLine()) != null) {
          stringBuilder.append(readLine);
        }
        bufferedReader.close();
        inputStreamReader.close();
        inputStream.close();
      } else {
        System.out.println("No file to download. Server replied HTTP code: " + responseCode);
      }
      httpsURLConnection.disconnect();
    } catch (MalformedURLException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return (stringBuilder.toString());
  }

  /**
   * The first line is a fixed header. Each record follows on its own line as name,address,lat,log,
   * with no trailing newline.
   */
  public String formatNearby(ArrayList<NearbyInfo>list) {
    StringBuilder stringBuilder;
    stringBuilder = new StringBuilder();
    {
      stringBuilder.append("公共廁所查詢"+","+"目前提供的縣市如下"+"@@"+"基隆/台北/新北/桃園/竹南/苗栗/宜蘭/高雄/屏東/南投/花蓮"+","+"0.0"+","+"0.0");
      for (int i = 0; i < list.size(); i++) {
      	NearbyInfo nbi = list.get(i);
      	String formatStation;
        // Commas are stripped so the four fields stay aligned; for example, the name "A,B" becomes
        // "AB".
        formatStation = nbi.name.replace(",","")+","+nbi.address.replace(",","")+","
          +nbi.lat+","+nbi.log;
        if (!(stringBuilder.toString().isEmpty()))
          stringBuilder.append("\n");
        stringBuilder.append(formatStation);
      }
    }
    return(stringBuilder.toString());
  }

  public ArrayList<NearbyInfo>parseToilets(JSONArray jsonArray) {
    latLonSet.clear();
    unitNameSet.clear();
    ArrayList<NearbyInfo> arrayListNearbyInfo = new ArrayList<NearbyInfo>();
    try {
      // A JSONException, such as one from a non-object element, ends the loop and returns the
      // records parsed so far.
      for (int i = 0; i < jsonArray.length(); i++) {
        JSONObject jsonObject = jsonArray.getJSONObject(i);
        // Each field tries the Chinese key, then the lowercase key, then the capitalized key; the
        // first non-empty value wins.
        String station = "";
        try {
        	station = jsonObject.getString("單位名稱");
        }
      	catch (Exception ex)
      	{
      	}
      	if (station.isEmpty())
        try {
        	station = jsonObject.getString("name");
        }
      	catch (Exception ex)
      	{
      	}
		if (station.isEmpty())
        try {
        	station = jsonObject.getString("Name");
        }
      	catch (Exception ex)
      	{
      	}
        
        String address = "";
        try {
        	address = jsonObject.getString("地址");
        }
      	catch (Exception ex)
      	{
      	}
      	if (address.isEmpty())
        try {
        	address = jsonObject.getString("address");
        }
      	catch (Exception ex)
      	{
      	}
		if (address.isEmpty())
        try {
        	address = jsonObject.getString("Address");
        }
      	catch (Exception ex)
      	{
      	}
        
        Double longitude = null;
        try {
        	longitude = Double.parseDouble(jsonObject.getString("經度"));
        }
      	catch (Exception ex)
      	{
      	}
      	if (longitude == null)
        try {
        	longitude = Double.parseDouble(jsonObject.getString("wgs84aX"));
        }
      	catch (Exception ex)
      	{
      	}
      	if (longitude == null)
        try {
        	longitude = Double.parseDouble(jsonObject.getString("Longitude"));
        }
      	catch (Exception ex)
      	{
      	}
        // Missing coordinates become 0.0, so all such records share the key "0.00.0" and only the
        // first one is kept.
        if (longitude == null)
        	longitude = 0.0;

        Double latitude = null;
        try {
        	latitude = Double.parseDouble(jsonObject.getString("緯度"));
        }
      	catch (Exception ex)
      	{
      	}
      	if (latitude == null)
        try {
        	latitude = Double.parseDouble(jsonObject.getString("wgs84aY"));
        }
      	catch (Exception ex)
      	{
      	}
      	if (latitude == null)
        try {
        	latitude = Double.parseDouble(jsonObject.getString("Latitude"));
        }
      	catch (Exception ex)
      	{
      	}
        if (latitude == null)
        	latitude = 0.0;
        // Example: latitude 25.03 and longitude 121.5 give the key "25.03121.5".
        String latlonKey = ""+latitude+longitude;
        
        if (latLonSet.contains(latlonKey))
        	continue;
        
        // The raw address is checked before the facility prefix is added. After one empty address,
        // every later empty address is skipped.
        if (unitNameSet.contains(address))
        	continue;
        
        // Both sets change only after both checks pass, so a skipped record reserves neither key.
        latLonSet.add(latlonKey);
        unitNameSet.add(address);
        
        
        String accessible = "";
        try {
        	if (!jsonObject.getString("場所提供行動不便者使用廁所").isEmpty())
        		accessible = "v行動不便者 ";
        }
      	catch (Exception ex)
      	{
      	}
      	
        String caring = "";
        try {
        	if (!jsonObject.getString("貼心公廁").isEmpty())
        		caring = "v貼心公廁 ";
        }
      	catch (Exception ex)
      	{
      	}
      	
        String family = "";
        try {
        	if (!jsonObject.getString("親子廁間").isEmpty())
        		family = "v親子廁間 ";
        }
      	catch (Exception ex)
      	{
      	}
      	
        String facility = accessible+caring+family;
        // Facility tags lead the address and are split off by "@@", for example "v貼心公廁 @@"
        // followed by the address.
        if (!facility.isEmpty())
        	address = facility+"@@"+address;
        
        
        // Uses the index in the merged array, so skipped records leave gaps in the numbering.
        String code = "toilet:"+i;
        
        // add record
        NearbyInfo nbi = new NearbyInfo(latitude,longitude,station,"",code,0.0,
          address);
        
        arrayListNearbyInfo.add(nbi);
      }
    } catch (JSONException jsonExceptione) {
      jsonExceptione.printStackTrace();
    }
    return(arrayListNearbyInfo);
  }

  public JSONArray fetchAllSources() {
    JSONArray jsonArrayStation = new JSONArray();
    try
    {
	    // Sources are appended in order. A bad first reply is logged, and the other sources still
	    // load.
	    String source1 = 
	    	ApiEndpoints.schemePrefix(1)+"data.taipei/opendata/datalist/apiAccess?"+
	      "scope=resourceAquire&rid=008ed7cf-2340-4bc4-89b0-e258a5573be2";
	    String input1 = downloadHttps(source1);
	    JSONArray js1 = null;
	    try{
	      JSONObject jo1 = new JSONObject(input1);
	      js1 = jo1.getJSONObject("result").getJSONArray("results");
	    }catch (Exception ex){ ex.printStackTrace(); }
	    if (js1 != null)
	      for (int i = 0; i < js1.length(); i++)
	        jsonArrayStation.put(js1.getJSONObject(i));
	    
	    String source2 =
	    	ApiEndpoints.schemePrefix(1)+"data.ntpc.gov.tw/od/data/api/5B5E62AB-77FB-4F61-A224-DB11EE6C945A?"+
	      "%24top=1000&"+
	      "%24format=json&"+
	      "%24skip=";
	    JSONArray js2 = fetchPaged(source2);
	    if (js2 != null)
	      for (int i = 0; i < js2.length(); i++)
	        jsonArrayStation.put(js2.getJSONObject(i));

	    String source3 =
	    	ApiEndpoints.schemePrefix(1) +
	    	"opendata.epa.gov.tw/ws/Data/OTH00307/?"+
	      "%24top=1000&"+
	      "%24format=json&"+
	      "%24skip=";
	    JSONArray js3 = fetchPaged(source3);
	    if (js3 != null)
	      for (int i = 0; i < js3.length(); i++)
	        jsonArrayStation.put(js3.getJSONObject(i));

    }
    catch (Exception ex)
    {
      // An error here, such as a non-object element, skips the remaining sources but keeps what
      // was already merged.
      ex.printStackTrace();
      
    }
    return jsonArrayStation;
  }

  /**
   * The link must end in the skip parameter. Offsets go 0, 1000, 2000 to match the page size of
   * 1000.
   */
  public JSONArray fetchPaged(String link) {
    JSONArray jsonArrayStation = new JSONArray();
    try {
      int page = 0;
      String input = null;
      while (true) {
        // An empty body from downloadHttps fails to parse, which ends paging quietly and keeps the
        // pages already gathered.
        input = downloadHttps(link + page);
        JSONArray joPage = new JSONArray(input);
        for (int i = 0; i < joPage.length(); i++)
          jsonArrayStation.put(joPage.getJSONObject(i));
        // A short page ends the loop. With exactly 2000 records, a third request returns an empty
        // page and stops it.
        if (joPage.length() < 1000)
          break;
        page += 1000;
      }
    } catch (Exception ex) {
      
    }
    return jsonArrayStation;
  }

  public void writeCsv(String fileName) {
    StringBuilder stringBuilder = null;

    // The CSV is written even when no source answers; it then holds only the header line.
    JSONArray js = fetchAllSources();
    ArrayList<NearbyInfo>list = parseToilets(js);
    stringBuilder = new StringBuilder(formatNearby(list));

    FileUtil.writeFile(fileName, stringBuilder.toString());

  }
}
