package com.calretro.busquery.prepareData;

import com.calretro.busquery.googleplace.NearbyInfo;
import com.calretro.busquery.googleplace.NearbyQueryInfo;
import com.calretro.busquery.util.FileUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.XML;

import uk.me.jstott.jcoord.LatLng;

/**
 * Fetches parking-lot descriptions and live counts from several city open-data feeds, writes a
 * combined 12-column CSV, and builds NearbyQueryInfo lists whose keys all start with
 * "parkinglot:".
 */
public class GetParkingLot 
{        
	/**
	 * TWD97 transverse mercator parameters
	 */
	double semiMajorAxis = 6378137; // Equatorial radius (earth) in meters
	double semiMinorAxis = 6356752.314245; // polar radius (earth) in meters
	/**
	 * In radians: 2.111848394913139 * 180 / PI = 121.0 degrees, matching the degree conversion at
	 * the end of twd97ToLatLng.
	 */
	double centralMeridian = 2.111848394913139;
	double scaleFactor = 0.9999;
	/**
	 * Subtracted from X before projecting back, so an X of 250000 lands on the central meridian.
	 */
	int falseEasting = 250000;
	

	public static final String UTF8_BOM = "\uFEFF";
    public boolean bHttpDownloadOk = false;
    public boolean DEBUG = false;
    
    private static final String USER_AGENT = "Mozilla/5.0";
    
    /**
     * String.replace is literal, not a regex, so "*", "+" and "-" need no escaping; "aa+" and
     * "bb-" both map to ".".
     */
    private static String restoreSeparators(String input) {
    	return input.replace("xx*", ".").replace("yy*","/").replace("aa+", ".").replace("bb-", ".").replace("zz*", "/");
    }
    
    // converts TWD97 X/Y coordinates to latitude/longitude in degrees
    private LatLng twd97ToLatLng(double X, double Y) {
		double a = semiMajorAxis;
		double b = semiMinorAxis;
		// eccentricity
		double e = Math.pow((1- (Math.pow(b,2) / (Math.pow(a,2) ))),0.5);
		// False northing is zero, so Y is measured from the equator and only divided by the scale
		// factor.
		double lat0 = 0.0;
	
		
		double x = X - falseEasting;
		double y = (Y - lat0)/scaleFactor;
		// M is the rectifying latitude of the footpoint in radians; PHI1 below expands it into the
		// footpoint latitude with a sine series in a1.
		double M = y / (a*(1 - Math.pow(e, 2)/4 - Math.pow(e, 4)*3/64 - Math.pow(e, 6)*5/256));
		
		double a1 = (1 - Math.pow((1- Math.pow(e, 2)),0.5))/(1 + Math.pow((1- Math.pow(e, 2)),0.5));
		double C1 = 3*a1/2 - 27*Math.pow(a1,3)/32;
		double C2 = 21*Math.pow(a1,2)/16 - 55*Math.pow(a1,4)/32;
		double C3 = 151*Math.pow(a1,3)/96;
		double C4 = 1097*Math.pow(a1,4)/512;
		
		double PHI1 = M + C1*Math.sin(2*M) + C2*Math.sin(4*M) + C3*Math.sin(6*M)+ C4*Math.sin(8*M);
		
		// Second eccentricity squared, (a*e/b)^2, about 0.00674 for these axes.
		double e2 = Math.pow((a*e/b),2);
		double C11 = Math.pow(Math.cos(PHI1)*e2,2);
		double T1 = Math.pow(Math.tan(PHI1),2);
		double R1 = a * (1 - Math.pow(e,2))/ Math.pow((1- Math.pow(e,2)*Math.pow(Math.sin(PHI1),2)),1.5);
		double N1 = a/ Math.pow((1- Math.pow(e,2)*Math.pow(Math.sin(PHI1),2)),0.5);
		
		// The Q terms are series in powers of D, so accuracy falls off with distance from the
		// central meridian.
		double D = x / (scaleFactor * N1);
		
		double Q1 = N1*Math.tan(PHI1)/R1;
		double Q2 = Math.pow(D,2)/2;
		double Q3 = (5 + 3*T1 + 10*C11 - 4*Math.pow(C11,2) - 9*e2)*Math.pow(D,4)/24;
		double Q4 = (61 + 90*T1 + 298*C11 + 45*Math.pow(T1,2) - 3*Math.pow(C11,2) - 252*e2)*Math.pow(D,6)/720;
		double lat1 = PHI1 - Q1*(Q2 - Q3 + Q4);
		
		double Q5 = D;
		double Q6 = (1+2*T1+C11)*Math.pow(D,3)/6;
		double Q7 = (5 - 2*C11 + 28*T1 - 3*Math.pow(C11,2) + 8*e2+ 24*Math.pow(T1,2))*Math.pow(D,5)/120;
		double lon1 = centralMeridian + (Q5 - Q6 + Q7)/Math.cos(PHI1);
		
		// Both angles are radians up to here; LatLng receives degrees.
		return new LatLng(lat1*180/Math.PI,lon1*180/Math.PI);
	}
    
    private static void doNothing(String s, int loopTimes) 
    {
    }
    
    public static void getParkingLotTpe() {
    	File f = new File("parkinglottpe");
		if (!f.exists()) { 
			f.mkdirs();
		}
		
    	new GetParkingLot().getTpeParkingLot("tmp","parkinglottpe/parkinglottpe.csv");
    }
   
    
    /**
     * Writes parkinglottpe/parkinglottpe.csv, then fetches the XML feed with debug output on.
     */
    public static void main(String args[]) {
    	getParkingLotTpe();
    	GetParkingLot o = new GetParkingLot();
    	o.DEBUG = true;
    	o.parseKsnParkingLot();
    }
    
    public static void setRouteInfo(String s) {
    	GetParkingLot.doNothing(s, 2);
    }
    public boolean downloadBusInfo(final String url, final String localFile)
    {
        Thread thread = new LotDownloadThread(this, url, localFile);
        thread.start();
        try {
			thread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} // wait until the thread finishes
        return false;
    }
    
    /**
     * Returns true only for HTTP 200 with the whole body written to localFile; any other status, a
     * bad URL or an I/O error gives false, and the file may then be missing or partly written.
     */
    public boolean downloadBusInfoInside(final String url, final String localFile) {
    	// Every "+" becomes an encoded space before the URL is opened, so a literal plus cannot be
    	// sent.
    	String inUrl = url.replace("+","%20"); 
    	boolean bDownOk = false;
    	  try 
  			   {
  				   
  			   if (DEBUG) {
  				   System.out.println("[BUS] Downloading ...." + inUrl);
  			   }
  			  
  			   URL url2 = new URL(inUrl);
               HttpURLConnection conn = (HttpURLConnection) url2.openConnection();
               
               // optional default is GET
               conn.setRequestMethod("GET");
               
               //add request header
               conn.setRequestProperty("User-Agent", USER_AGENT);

               int responseCode = conn.getResponseCode();
			   if (responseCode == HttpURLConnection.HTTP_OK) 
			   {
			      InputStream in = conn.getInputStream();
			      FileOutputStream out = new FileOutputStream(localFile);
			      byte[] buf = new byte[8192];
			      int len;
			      // read returns -1 at end of stream and never 0 with a non-empty buffer, so the
			      // loop stops only at the end.
			      while ((len = in.read(buf)) > 0) {
			         out.write(buf, 0, len);
			      }
			      out.close();
			      in.close();
			      bDownOk = true;
			      if (DEBUG) {
			    	  System.out.println("File downloaded to " + localFile);
			      }
			   }
			   else if (DEBUG) {
			      System.out.println("No file to download. Server replied HTTP code: " + responseCode);
			   }		
			   conn.disconnect();
			   
  			   } catch (MalformedURLException mue) {
  				   mue.printStackTrace();
  			   }
  			   catch (IOException ioe) {
  				   ioe.printStackTrace();
  			   }  
    	return bDownOk;
    }
    	/**
    	 * Same request as downloadBusInfoInside but keeps the body in memory; null means a non-200
    	 * status or any exception, and callers test for it before parsing.
    	 */
    	public byte[] downloadBusInfoInsideBuffer(final String url) {
    	String inUrl = url.replace("+","%20"); 
    	byte []fileNotFound = null;
    	  try 
  			   {
  			   if (DEBUG) {
  				   System.out.println("[BUS] Downloading ...." + inUrl);
  			   }
  			   URL url2 = new URL(inUrl);
               HttpURLConnection conn = (HttpURLConnection) url2.openConnection();
               
               // optional default is GET
               conn.setRequestMethod("GET");
               
               //add request header
               conn.setRequestProperty("User-Agent", USER_AGENT);
               int responseCode = conn.getResponseCode();
			   if (responseCode == HttpURLConnection.HTTP_OK) 
			   {
			      
			      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			      InputStream in = conn.getInputStream();
			      byte[] buf = new byte[8192];
			      int len;
			      while ((len = in.read(buf)) > 0) 
			         buffer.write(buf, 0, len);
			      in.close();
			      fileNotFound= buffer.toByteArray();
			      buffer.close();
			      
			      if (DEBUG) {
			    	  System.out.println("File downloaded  " + fileNotFound.length);
			      }
			   }
			   else if (DEBUG) {
			      System.out.println("No file to download. Server replied HTTP code: " + responseCode);
			   }		
			   conn.disconnect();
			   
  			   } catch (MalformedURLException mue) {
  				   mue.printStackTrace();
  			   }
  			   catch (IOException ioe) {
  				   ioe.printStackTrace();
  			   } 
  			catch (Exception e) {
 				   
 			   }
    	return fileNotFound;
    }
    
    /**
     * Adds "car@motor" entries to hm for parseParkingLotTpe; this feed has no motorcycle count, so
     * the motor part is always the no-info text. A failure leaves hm with only the rows added
     * before it.
     */
    public void getAvailableLotNtp(HashMap hm) {
    	try 
    	{
    	byte[] jsonContent = downloadBusInfoInsideBuffer(
    			ApiEndpoints.schemePrefix(1)+"data.ntpc.gov.tw/od/data/api/E09B35A5-A738-48CC-B0F5-570B67AD9C78?$format=json");
    	 if (jsonContent != null) 
    	 {
    		 String json = new String (jsonContent,"UTF-8");
    		 JSONArray km = new JSONArray(json);
    		 for (int i = 0; i < km.length(); i++)
    		 {
    			 JSONObject ks = km.getJSONObject(i);
    			 // Same "parkinglot:ntp" prefix that parseNtpParkingLot writes, so the lookup in
    			 // parseParkingLotTpe matches.
    			 String id = "parkinglot:ntp" + ks.getString("ID");
    			
    			String carAvailable = "";
    			try {
    				carAvailable = ks.getString("AVAILABLECAR");
    				
    			}catch (Exception e) {
    	    		
				}
    			// A missing, empty or negative count is shown as the no-info text rather than a
    			// number.
    			if (carAvailable.isEmpty() || carAvailable.startsWith("-"))
    				carAvailable = "<無空位資訊>";
   			 hm.put(id, carAvailable+"@"+"<無空位資訊>");
    			 
    		 }
    	 }
    	}
    	catch (Exception e) 
    	{
    		e.printStackTrace();
    		
    	}
    	return;
    }
    
     /**
      * Never returns null; on failure the map is empty or holds the rows parsed before the error.
      */
     public HashMap getAvailableLotTpe() {
    	 
    	 HashMap hm = new HashMap<String, String>();
    	 JSONArray km;
    	 try {
    	 byte[] jsonContent = downloadBusInfoInsideBuffer(ApiEndpoints.schemePrefix(1)+"tcgbusfs.blob.core.windows.net/blobtcmsv/TCMSV_allavailable.gz");
    	 
    	 if (jsonContent != null) {
    		 
    		// This availability file is decoded as BIG5, unlike the description file, which
    		// parseTpeParkingLot reads as UTF-8.
    		String json = gunzipIt(jsonContent, "BIG5");
    		JSONObject km0 = new JSONObject(json);
    		km = km0.getJSONObject("data").getJSONArray("park");
    		for (int i = 0; i < km.length(); i++)
    		 {
    			 JSONObject ks = km.getJSONObject(i);
    			 String id = "parkinglot:" + ks.getString("id");
    			 
    			String carAvailable = "";
    			String motorAvailable = "";
    			try {
    				carAvailable = ks.getString("availablecar");
    				
    			}catch (Exception e) {
    	    		
				}
    			 
    			try
    			{
    				motorAvailable = ks.getString("availablemotor");
     			}catch (Exception e) {
    	    		
				}
    			if (carAvailable.isEmpty() || carAvailable.startsWith("-"))
    				carAvailable = "<無空位資訊>";
    			if (motorAvailable.isEmpty() || motorAvailable.startsWith("-"))
    				motorAvailable = "<無空位資訊>";
    			 // Neither part may contain "@", or parseParkingLotTpe falls back to no-info for
    			 // both.
    			 hm.put(id, carAvailable+"@"+motorAvailable);
    			 
    		 }
     }
    	 }
    	 catch (Exception e) {
    		e.printStackTrace(); 
    	 }
    		 return hm;
    	 
     }
    	 
	    /**
	     * The Taipei description must download and parse to non-empty text, or nothing is written
	     * and false is returned; the New Taipei rows are optional and appended after it.
	     */
	    public boolean getTpeParkingLot(String fileDir, String fileName) 
	    {
	    	// The downloaded body is still gzip data despite the .json name; parseTpeParkingLot
	    	// unpacks it.
	    	String tpeKsnPath  = fileDir+"/parkinglotTpe.json";
	    	
	    	if (!downloadBusInfoInside(
	    			ApiEndpoints.schemePrefix(1)+"tcgbusfs.blob.core.windows.net/blobtcmsv/TCMSV_alldesc.gz", 
	    			tpeKsnPath))
	    		return false;
	    	
	    	
	    	String header = this.parseTpeParkingLot(tpeKsnPath);
	    	if (header.isEmpty())
	    		return false;
	    	
	    	String ntpContent = "";
	    	byte[] jsonContent = downloadBusInfoInsideBuffer(
	    			ApiEndpoints.schemePrefix(1)+"data.ntpc.gov.tw/od/data/api/B1464EF0-9C7C-4A6F-ABF7-6BDF32847E68?$format=json");
	    	 if (jsonContent != null) {
	    		 ntpContent = this.parseNtpParkingLot(jsonContent);
	    		 if (!ntpContent.isEmpty())
	    			 header = header+"\n"+ntpContent;
	    	 }
	    	 
	    	com.calretro.busquery.util.FileUtil.writeFile(fileName, header);
	    	
	    	return true;
	    }
	     
	    
	    /**
	     * Returns "" when the bytes are not valid gzip, so callers then fail at JSON parsing and
	     * land in their own catch.
	     */
	    public String gunzipIt(byte []jsonContent, String charsetName) {
	     
	    	byte[] buffer = new byte[8192];
	     String jsonStr = "";
	    	
	    	try{
	     
	    		GZIPInputStream gzis = new GZIPInputStream(new ByteArrayInputStream(jsonContent));
	     
	    		ByteArrayOutputStream out = new ByteArrayOutputStream();
	    	
	    		int len;
	    		while ((len = gzis.read(buffer)) > 0) {
	    			out.write(buffer, 0, len);
	    		}
	    		 jsonStr = new String(out.toByteArray(), charsetName);
	    		gzis.close();
	    		out.close();
	     
	    	}catch(IOException e){
	    		e.printStackTrace();
	    	}    
	    	return jsonStr;
	    }
	     
	    /**
	     * Errors are printed and swallowed; the output file may be missing or truncated, and the
	     * caller only finds out when reading it.
	     */
	    public void gunzipIt(String inputFilePath, String outputFilePath){
	     
	    	byte[] buffer = new byte[1024];
	    	
	    	try{
	     
	    		GZIPInputStream gzis = new GZIPInputStream(new FileInputStream(inputFilePath));
	     
	    		FileOutputStream out = new FileOutputStream(outputFilePath);
	     
	    		int len;
	    		while ((len = gzis.read(buffer)) > 0) {
	    			out.write(buffer, 0, len);
	    		}
	    		
	    		gzis.close();
	    		out.close();
	     
	    		System.out.println("Done");
	     
	    	}catch(IOException e){
	    		e.printStackTrace();
	    	}
	     
	    }
	   
	    /**
	     * Live counts come from the same feed, so no availability map is used. Returns null when
	     * the download fails or XML_Head/infos/info is absent.
	     */
	    public NearbyQueryInfo parseKsnParkingLot()
	    {
	    	ArrayList<NearbyInfo> stopList = new ArrayList<NearbyInfo>();
	    	
	    	try 
		    {
	    		 byte[] jsonContent = downloadBusInfoInsideBuffer(ApiEndpoints.schemePrefix(1)+"61.57.57.91/xml/parkinfoXml.xml");
	    		 		    	
	    		  if (jsonContent == null)
	    			  return null;
	    			 
			    	 String xmlstr = new String(jsonContent, "UTF-8");
			    	 
			  	     // With a single info element XML.toJSONObject yields an object rather than an
			  	     // array, getJSONArray below throws, and the method returns null.
			  	     JSONObject km = XML.toJSONObject(xmlstr);
			  	     if (DEBUG)
				    	 System.out.println(km);
			  	     
			  	     JSONObject ks = km.getJSONObject("XML_Head");
				 	
				 	 JSONObject infos = ks.getJSONObject("infos");
				 	 

					 JSONArray ja = infos.getJSONArray("info");
	    			
	    			 for (int i = 0; i < ja.length(); i++)
	    	    	 {	
	    	    		JSONObject mKs = ja.getJSONObject(i);
	    	    		// get().toString() also accepts ids the converter turned into numbers.
	    	    		String key = mKs.get("id").toString();
	    	    		if (key.isEmpty())
	    	    			continue;
	    	    		key = "parkinglot:ksn"+key;
	    	    		// name, areaname, chargeway and location are required; a row without one
	    	    		// throws and drops the whole result.
	    	    		String name  = replaceChar(mKs.getString("name"));
	    	    		if (name.isEmpty()) name = "-";
	    	    		
	    	    		String area = replaceChar(mKs.getString("areaname"));
	    	    		if (area.isEmpty()) area = "-";
	    	    		name = area+name;
	    	    		String payEx = replaceChar(mKs.getString("chargeway"));
	    	    		if (payEx.isEmpty()) payEx = "-";
	    	    		String addr = replaceChar(mKs.getString("location"));
	    	    		if (addr.isEmpty()) addr = "-";
	    	    		
	    	    		String serviceTime = "";
	    	    		try 
	    	    		{
	    	    		serviceTime  = replaceChar(mKs.getString("businesshours"));
	    	    		}catch (Exception e) {
	    	    			serviceTime = "-";
	    			    }
	    	    		
	    	    		if (serviceTime.isEmpty()) serviceTime = "-";
	    	    		double lng = mKs.getDouble("lng");
    	    		 	double lat = mKs.getDouble("lat");
    	    		 	Integer totalCar = 0;
    	    		 	String availableCar ="";
    	    		 	try {
    	    		 	totalCar = mKs.getInt("volumn");
    	    		 	}
    	    		 	catch (Exception e) {
    	    		 		
    	    		 	}
    	    		 	
    	    		 	try {
    	    		 	availableCar = mKs.get("leftspace").toString();
    	    		 	}
    	    		 	catch (Exception e) {
    	    		 		
    	    		 	}
    	    		 	
    	    		 	String tel ="";
    	    		 	try {
    	    		 	tel = mKs.getString("telephone");
    	    		 	}
    	    		 	catch (Exception e) {
    	    		 		tel = "-";
    	    		 	}
    	    		 	
    	    		 	if (tel.isEmpty()) tel = "-";
    	    		 	
    	    		 	if (availableCar.isEmpty() || availableCar.startsWith("-"))
    	    		 		availableCar ="<無空位資訊>";
    	    		 	
    	    		 	String expInfo = "汽車: "+availableCar+"/"+totalCar;
	    	    		String gutter = "@@@";
	    	    		// Detail layout shared by all parsers: address, summary, pay info, service
	    	    		// time, phone, joined by "@@@"; this feed has no summary, so "-" keeps the
	    	    		// positions.
	    	    		expInfo += "\n"+addr+gutter+"-"+gutter+payEx+gutter+serviceTime+gutter+tel;
	    	    		NearbyInfo nInfo = new NearbyInfo(lat,lng,name,"",key,0,expInfo);
		    	    		
		    	    		stopList.add(nInfo);
	    	    	 }
	    	    	
	    		  return new NearbyQueryInfo(null, stopList);
		    }
		    	
		    catch (Exception e) 
		    {
		    	e.printStackTrace();
		    }
	    	
	    	return null;
	    }
	        
	   
	   /**
	    * One 12-column line per lot, in the order parseParkingLotTpe reads; an exception mid-array
	    * returns the rows built so far.
	    */
	   public String parseNtpParkingLot(byte []jsonContent) 
	   {
		   StringBuilder sb = new StringBuilder();
	    	try 
		    {
	    		 
	    		 
	    		 	String json = new String (jsonContent,"UTF-8");
	    		    JSONArray km = new JSONArray(json);
	    		    sb = new StringBuilder();
	    		 
	    		    for (int i = 0; i < km.length(); i++)
	    			 {
	    	    		JSONObject mKs = km.getJSONObject(i);
	    	    		String key = mKs.get("ID").toString();
	    	    		
	    	    		if (key.isEmpty())
	    	    			continue;
	    	    		
	    	    		key = "parkinglot:ntp"+key;
	    	    		String name  = replaceChar(mKs.getString("NAME"));
	    	    		if (name.isEmpty()) name = "-";
	    	    		
	    	    		String area = replaceChar(mKs.getString("AREA"));
	    	    		if (area.isEmpty()) area = "-";
	    	    		name = area+name;
	    	    		
	    	    		String summary = replaceChar(mKs.getString("SUMMARY"));
	    	    		if (summary.isEmpty()) summary = "-";
	    	    		
	    	    		String payEx = replaceChar(mKs.getString("PAYEX"));
	    	    		if (payEx.isEmpty()) payEx = "-";
	    	    		
	    	    		String address = replaceChar(mKs.getString("ADDRESS"));
	    	    		if (address.isEmpty()) address = "-";
	    	    		
	    	    		
	    	    		String serviceTime = replaceChar(mKs.getString("SERVICETIME"));
	    	    		if (serviceTime.isEmpty()) serviceTime = "-";
	    	    		// This feed gives TWD97 metres, converted to degrees before writing.
	    	    		double twd97x = mKs.getDouble("TW97X");
	    	    		double twd97y = mKs.getDouble("TW97Y");
	    	    		LatLng latlng = twd97ToLatLng(twd97x, twd97y);
	    	    		
	    	    		double lat = latlng.getLat();
	    	    		double lng = latlng.getLng();
	    	    		
	    	    		Integer totalCar =0;
	    	    		Integer totalBike =0;
	    	    		Integer totalMotor =0;
	    	    		try {
	    	    		totalCar = mKs.getInt("TOTALCAR");
	    	    		}catch (Exception e) {
						}
	    	    		
	    	    		try {
	    	    		totalMotor = mKs.getInt("TOTALMOTOR");
	    	    		}catch (Exception e) {
	    	    		}
	    	    		try {
	    	    		totalBike = mKs.getInt("TOTALBIKE");
	    	    		}catch (Exception e) {
	    	    		}
	    	    		// Commas are stripped here and by replaceChar so each line splits into
	    	    		// exactly 12 fields; empty values become "-" because String.split drops
	    	    		// trailing empty fields.
	    	    		String tel = mKs.getString("TEL").replace(",", "");
	    	    		
	    	    		if (tel.isEmpty()) 
	    	    			tel = "-";
	    	    		
	    	    		if (!sb.toString().isEmpty())
	    	    			sb.append("\n");
	    	    		
	    	    		String str = key + "," + name + "," +summary
	    	    				+ "," + payEx + "," + totalCar
	    	    			+"," + totalMotor 
	    	    				+"," + totalBike+ "," + lat+","+lng+","+
	    	    				address+ ","+serviceTime+","+tel;
	    	    		
	    	    		sb.append(str);
	    	    		
	    	    		// Only reported; the malformed line stays in the output.
	    	    		if (str.split(",").length != 12)
	    	    		{
	    	    			System.err.println("Error "+str);
	    	    		}
		    		 }
	    	    	
	    			}
	    	    	
	    		  catch (Exception e) 
			    {
	    			  e.printStackTrace();
			    	
	    		  }
	    	return sb.toString();
	   }
	   
	   /**
	    * content is the CSV written by getTpeParkingLot; availability for both cities is refetched
	    * on every call. A line with fewer than 12 fields or a non-numeric lat/lng throws, and the
	    * whole call returns null.
	    */
	   public NearbyQueryInfo parseParkingLotTpe(String content)
	   {
		   ArrayList<NearbyInfo> stopList = new ArrayList<NearbyInfo>();
		   try
		   {
			   HashMap hm = getAvailableLotTpe();
			   getAvailableLotNtp(hm);
			   String[] lines = content.split("\n");
			   for (int i = 0; i < lines.length; i++)
			   {
				   if (lines[i].isEmpty())
					   continue;
				   // key,name,summary,payex,totalcar,totalmotor,totalbike,lat,lng,address,servicetime,tel
				   String[] fields = lines[i].split(",");
				   double lat = Double.parseDouble(fields[7]);
				   double lng = Double.parseDouble(fields[8]);
				   String name = fields[1];
				   String key = fields[0];
				   String available = (String) hm.get(key);
				   String[] parts;
				   String carAvailable;
				   String motorAvailable;
				   // Anything but exactly one "@" gives no-info for both counts.
				   if (available != null && (parts = available.split("@")).length == 2) {
					   carAvailable = parts[0];
					   motorAvailable = parts[1];
				   } else {
					   motorAvailable = "<無空位資訊>";
					   carAvailable = "<無空位資訊>";
				   }
				   String expInfo;
				   // Motorcycle counts are shown only for non-"ntp" keys whose total motor count,
				   // field 5, is nonzero.
				   if (!key.contains("ntp") && !fields[5].equals("0"))
					   expInfo = "汽車: "+carAvailable+"/"+fields[4]+" ,機車: "+motorAvailable+"/"+fields[5];
				   else
					   expInfo = "汽車: "+carAvailable+"/"+fields[4];
				   String gutter = "@@@";
				   expInfo += "\n"+fields[9]+gutter+fields[2]+gutter+fields[3]+gutter+fields[10]+gutter+fields[11];
				   stopList.add(new NearbyInfo(lat,lng,name,"",key,0,expInfo));
			   }
			   return new NearbyQueryInfo(null, stopList);
		   }
		   catch (Exception e)
		   {
			   e.printStackTrace();
		   }
		   return null;
	   }
	   
	   /**
	    * wgsX is read as longitude and wgsY as latitude, with no TWD97 conversion; this feed has
	    * no service time or phone, so those detail slots are "-".
	    */
	   public NearbyQueryInfo parseTaoParkingLot()
	   {
		   ArrayList<NearbyInfo> stopList = new ArrayList<NearbyInfo>();
		   try
		   {
			   byte[] jsonContent = downloadBusInfoInsideBuffer(ApiEndpoints.schemePrefix(1)
					   +"data.tycg.gov.tw/api/v1/rest/datastore/0daad6e6-0632-44f5-bd25-5e1de1e9146f?format=json");
			   if (jsonContent == null)
				   return null;
			   String json = new String(jsonContent, "UTF-8");
			   JSONArray km = new JSONObject(json).getJSONObject("result").getJSONArray("records");
			   for (int i = 0; i < km.length(); i++)
			   {
				   JSONObject mKs = km.getJSONObject(i);
				   String key = mKs.get("parkId").toString();
				   if (key.isEmpty())
					   continue;
				   key = "parkinglot:tao"+key;
				   String name = replaceChar(mKs.getString("parkName"));
				   if (name.isEmpty()) name = "-";
				   String summary = replaceChar(mKs.getString("introduction"));
				   if (summary.isEmpty()) summary = "-";
				   String payEx = replaceChar(mKs.getString("payGuide"));
				   if (payEx.isEmpty()) payEx = "-";
				   String address = replaceChar(mKs.getString("address"));
				   if (address.isEmpty()) address = "-";
				   double lng = mKs.getDouble("wgsX");
				   double lat = mKs.getDouble("wgsY");
				   Integer totalCar = 0;
				   String availableCar = "";
				   try {
				   totalCar = mKs.getInt("totalSpace");
				   }
				   catch (Exception e) {
				   }
				   try {
				   availableCar = mKs.get("surplusSpace").toString();
				   }
				   catch (Exception e) {
				   }
				   if (availableCar.isEmpty() || availableCar.startsWith("-"))
					   availableCar = "<無空位資訊>";
				   String expInfo = "汽車: "+availableCar+"/"+totalCar;
				   String gutter = "@@@";
				   expInfo += "\n"+address+gutter+summary+gutter+payEx+gutter+"-"+gutter+"-";
				   stopList.add(new NearbyInfo(lat,lng,name,"",key,0,expInfo));
			   }
			   return new NearbyQueryInfo(null, stopList);
		   }
		   catch (Exception e)
		   {
			   e.printStackTrace();
		   }
		   return null;
	   }
	    
	    /**
	     * Lots without tw97x or tw97y are skipped; any other missing required key stops the loop
	     * and keeps earlier rows. Returns "" if unpacking or the top-level JSON fails, which
	     * getTpeParkingLot treats as failure.
	     */
	    public String parseTpeParkingLot(String fileName) 
	    {
	    	StringBuilder sb = new StringBuilder();
	    	try 
		    {
	    		 
	    		    // unzip to a temporary file and read it back
	    		 	String outputFilePath = fileName + "un";
	    		 	// The unpacked file sits beside the input with "un" appended, e.g.
	    		 	// tmp/parkinglotTpe.json becomes tmp/parkinglotTpe.jsonun, and is overwritten
	    		 	// on each run.
	    		 	gunzipIt(fileName,outputFilePath);
	    		 
	    		    String json = FileUtil.read(outputFilePath, "UTF-8");
	    		  
	    		    JSONObject km0 = new JSONObject(json);
	    		    JSONArray km = km0.getJSONObject("data").getJSONArray("park");
	    		 
	    		    sb = new StringBuilder();
	    		 
	    		    for (int i = 0; i < km.length(); i++)
	    			 {
	    	    		JSONObject mKs = km.getJSONObject(i);
	    	    		String key = mKs.get("id").toString();
	    	    		
	    	    		if (key.isEmpty())
	    	    			continue;
	    	    		key = "parkinglot:"+key;
	    	    		String name  = replaceChar(mKs.getString("name"));
	    	    		if (name.isEmpty()) name = "-";
	    	    		
	    	    		String area = replaceChar(mKs.getString("area"));
	    	    		if (area.isEmpty()) area = "-";
	    	    		// Unlike the other sources, area and name are joined with a space.
	    	    		name = area+" "+name;
	    	    		
	    	    		String summary = replaceChar(mKs.getString("summary"));
	    	    		if (summary.isEmpty()) summary = "-";
	    	    		
	    	    		String payEx = replaceChar(mKs.getString("payex"));
	    	    		if (payEx.isEmpty()) payEx = "-";
	    	    		
	    	    		String address = replaceChar(mKs.getString("address"));
	    	    		if (address.isEmpty()) address = "-";
	    	    		
	    	    		String serviceTime = "";
	    	    		try {
	    	    		 serviceTime = replaceChar(mKs.getString("servicetime"));
	    	    		}
	    	    		catch (Exception e) {
	    	    			
	    	    		}
	    	    		if (serviceTime.isEmpty()) serviceTime = "-";
	    	    		
	    	    		Double twd97x = null;
	    	    		Double twd97y = null;
	    	    		try {
	    	    		 twd97x = mKs.getDouble("tw97x");
	    	    		}
	    	    		catch (Exception e) {
	    	    			
	    	    		}
	    	    		try {
	    	    		 twd97y = mKs.getDouble("tw97y");
	    	    		}
	    	    		catch (Exception e) {
	    	    			
	    	    		}
	    	    		if (twd97y == null || twd97x == null)
	    	    			continue;
	    	    		LatLng latlng = twd97ToLatLng(twd97x, twd97y);
	    	    		
	    	    		Double lat = latlng.getLat();
	    	    		Double lng = latlng.getLng();
	    	    		
	    	    		Integer totalCar =0;
	    	    		Integer totalBike =0;
	    	    		Integer totalMotor =0;
	    	    		try {
	    	    		totalCar = mKs.getInt("totalcar");
	    	    		}catch (Exception e) {
						}
	    	    		
	    	    		try {
	    	    		totalMotor = mKs.getInt("totalmotor");
	    	    		}catch (Exception e) {
	    	    		}
	    	    		try {
	    	    		totalBike = mKs.getInt("totalbike");
	    	    		}catch (Exception e) {
	    	    		}
	    	    		String tel = mKs.getString("tel").replace(",", "");
	    	    		
	    	    		if (tel.isEmpty()) 
	    	    			tel = "-";
	    	    		
	    	    		if (!sb.toString().isEmpty())
	    	    			sb.append("\n");
	    	    		
	    	    		String str = key + "," + name + "," +summary
	    	    				+ "," + payEx + "," + totalCar
	    	    			+"," + totalMotor 
	    	    				+"," + totalBike+ "," + lat+","+lng+","+
	    	    				address+ ","+serviceTime+","+tel;
	    	    		
	    	    		sb.append(str);
	    	    		
	    	    		if (str.split(",").length != 12)
	    	    		{
	    	    			System.err.println("Error "+str);
	    	    		}
		    		 }
	    	
	    		  }
	    	catch (Exception e) 
		    {
	    		e.printStackTrace();
	    	
	    	}
		    
	    	return sb.toString();
	    }
	    
	    /**
	     * Removes commas and turns line breaks into spaces so a value cannot add CSV columns or
	     * lines; "\r\n" goes first so it becomes one space, not two.
	     */
	    public String replaceChar(String str) 
	    {
	    	String str2 = str.replace(",", "");
	    	str2 = str2.replace("\r\n", " ");
	    	str2 = str2.replace("\n", " ");
	    	return str2;
	    }

}
