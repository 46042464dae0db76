package com.calretro.busquery.train;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.prepareData.BusDataClient;
import com.calretro.busquery.prepareData.BusDataPreparer4;
import com.calretro.busquery.prepareData.ApiEndpoints;
import com.calretro.busquery.util.AppSettings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrainDataClient {
	public static boolean debug = false;
	public static boolean verbose = false;
	public static String twoStationFormat = "&newformat=csv";
	public static String stationFormat = "&newformat=csv";
	public static String trainFormat = "&newformat=csv";
	private static int  retryCount = 0 ;
	private static int  connectTimeout = 0 ;
	private static int  readTimeout = 0 ;
	public static final String UTF8_BOM = "\uFEFF";

	private static final String USER_AGENT = 
			"Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/58.0.3029.110 Safari/537.36";

	/**
	 * Expects "retries,connectTimeoutMs,readTimeoutMs", for example "3,5000,15000". Any other
	 * field count keeps the previous values. A parse failure partway keeps the fields already
	 * assigned.
	 */
	public static void setRetryAndTimeouts(String dataServerRetryAndTimeouts) {
		if (dataServerRetryAndTimeouts == null )
			return;
		try {
			String [] loop1 = dataServerRetryAndTimeouts.split(",");
			if (loop1.length == 3) {
				retryCount = Integer.parseInt(loop1[0]);
				connectTimeout = Integer.parseInt(loop1[1]);
				readTimeout = Integer.parseInt(loop1[2]);
			}
		} catch (Exception e) {

		}
	}


	public static  void  reserved(String [] loop1) {
	}

	/**
	 * An empty version string adds no version parameter to the query.
	 */
	public static String versionParam(String type) {
		String tv= versionOf(type);
		if (! tv.isEmpty())  {
			return "&version=" + tv;
		} else  {
			return "";
		}
		
	}
	/**
	 * Returns null when every try ended without a 200 response. A body that fails to parse returns
	 * an empty array and stops retrying.
	 */
	static JSONArray downloadJson(String urlString, String format) {
		URL url; 
		InputStream is = null; 
		JSONArray jsonArray = null; 
		HttpURLConnection connHtml=null;
		HttpsURLConnection connHtmls=null;

		int nTry = retryCount;

		// A retry count of 0 means "not configured" and falls back to 4 tries.
		if (nTry == 0) {
			nTry = 4;
		} 
		int attempt = 0;
		while (nTry > 0) {
			attempt = attempt+1;
			try {
				int status;
				
				// The host is rewritten for each attempt using a 0-based index. The result
				// replaces urlString, so redirects and later tries start from the rewritten URL.
				String repl=ApiEndpoints.rewriteHost(urlString, attempt - 1);
				urlString = repl;
				boolean ttHttps=  urlString.startsWith("https");
				
				

				if (debug) {
					System.out.println("[BUS] Downloading ...." + urlString );
				}
				ReadBusInfoDB.log("Downloading..." + urlString );
				url = new URL(urlString);
				connHtml = null;
				connHtmls = null;
				int tout1 = connectTimeout;
				int tout2 = readTimeout;;
				// If either timeout is 0, both revert to the defaults of 3000 ms connect and 10000
				// ms read.
				if (tout1 == 0 || tout2 == 0 ) {
					tout1 = 3000;
					tout2 = 10000;
				}
				if (ttHttps) {
					BusDataClient.installDefaultSslContext();
					connHtmls =  (HttpsURLConnection) url.openConnection();
					connHtmls.setRequestMethod("GET");
					connHtmls.setConnectTimeout(tout1);
					connHtmls.setReadTimeout(tout2);
					connHtmls.setRequestProperty("User-Agent", USER_AGENT);
					if (BusDataClient.cookieRequired)
						connHtmls.setRequestProperty("Cookie", "humans_21909=1");
					status = connHtmls.getResponseCode();
				} else {
					connHtml =  (HttpURLConnection) url.openConnection();
					connHtml.setRequestMethod("GET");
					connHtml.setConnectTimeout(tout1);
					connHtml.setReadTimeout(tout2);
					connHtml.setRequestProperty("User-Agent", USER_AGENT);
					if (BusDataClient.cookieRequired)
						connHtml.setRequestProperty("Cookie", "humans_21909=1");
					status = connHtml.getResponseCode();

				}
				if (status == HttpURLConnection.HTTP_MOVED_TEMP
						|| status == HttpURLConnection.HTTP_MOVED_PERM  ) {
					String location;
					if (ttHttps ) 
						location = connHtmls.getHeaderField("Location");
					else
						location = connHtml.getHeaderField("Location");
					
					if (location != null ) {
						if (ttHttps ) 
							connHtmls.disconnect();
						else
							connHtml.disconnect();
						urlString = location;
						// A redirect uses up a try only when more than one remains or after the
						// fifth attempt. This stops the last try from being lost to a redirect
						// while still limiting endless redirects.
						if (nTry > 1 || attempt > 5)
							nTry--;
						continue;
					}
				} else {
					// The first 409 turns on the cookie for this and all later requests. It
					// retries without using up a try; a second 409 falls through as an ordinary
					// failure.
					if (!BusDataClient.cookieRequired && status == 409) {
						BusDataClient.cookieRequired = true;	
						if (ttHttps ) 
							connHtmls.disconnect();
						else
							connHtml.disconnect();
						continue;
					}

					if (status == HttpURLConnection.HTTP_OK) {
						if (ttHttps ) 
							is= connHtmls.getInputStream(); 
						else
							is = connHtml.getInputStream(); 
						InputStreamReader isR = new InputStreamReader(is);
						BufferedReader breader= new BufferedReader(isR);
						String line;
						StringBuilder page = new StringBuilder();
						int lino = 0;
						// readLine drops line ends, so CSV lines get "\n" added back. If the first
						// line starts with "[", the body is treated as JSON and later lines are
						// joined with nothing between them.
						while ((line = breader.readLine()) != null) {
							page.append(line);
							if (format.contains("csv")) {
								if (lino == 0 && line.startsWith("["))
									format = "json";
								else
									page.append("\n");
							}
							lino = lino+1;
						}
						breader.close();
						isR.close();
						is.close();
						if (format.contains("csv")) {
							jsonArray = parseCsv(page.toString());
						} else {
							jsonArray = new JSONArray(page.toString()); 
						}
					} else {
						if (debug) {
							System.out.println("No file to download. Server replied HTTP code: " + status);
						}

					}
				}
				if (ttHttps ) 
					connHtmls.disconnect();
				else
					connHtml.disconnect();
			}catch(MalformedURLException mue){mue.printStackTrace();
			}catch(IOException ioe){ioe.printStackTrace();
			}catch(JSONException joe){jsonArray = new JSONArray();
			}
			// Only a null result, meaning a non-200 reply or an I/O error, leads to another try.
			if (jsonArray != null)
				break;
			nTry--;
			if (debug) {
				System.err.println("Retry downloading http, nTry="+nTry);
			}

		}
		return jsonArray;
	}

	/**
	 * Case-insensitive. Only "tra" selects traVersion; every other type uses defaultVersion.
	 */
	public static String versionOf(String type) {
		String lcType = type.toLowerCase();
		if (lcType.equals("tra")) {
			return AppSettings.traVersion;
		} else {
			return AppSettings.defaultVersion;
		}
	}
	
	/**
	 * get() blocks until the task finishes. The task never returns null, and any exception here
	 * gives an empty array.
	 */
	private static JSONArray fetchWithTimeout(String url, String format) {
		JSONArray jsonArray = new JSONArray(); 
		ExecutorService executor = Executors.newFixedThreadPool(1);
		Callable<JSONArray> callable = new TrainDataTask(url,format); // this is the task
		Future<JSONArray> futureInfo = executor.submit(callable);
		try {
			jsonArray = (JSONArray) futureInfo.get();
		} catch (Exception e) {
			e.printStackTrace();
		}  
        executor.shutdown();
		return jsonArray;
	}


	/**
	 * Expects three comma-separated formats in the order twoStation, station, train. Any other
	 * count keeps the current formats.
	 */
	public static void setFormats(String dataServerFormats) {
		try  {
			String [] loop1= dataServerFormats.split(",");
			if (loop1.length == 3 ) {
				twoStationFormat = loop1[0];
				stationFormat = loop1[1];
				trainFormat = loop1[2];
			}
		} catch (Exception e) {

		}
	}

	private static String prepareUrl( String url) {
		return BusDataClient.buildUrl(url);
	}

	/**
	 * The first line holds the column names. A final line starting with "{" is a key table for
	 * "$name" substitution and is not a data row. A row with more fields than the header throws
	 * and is skipped.
	 */
	private static JSONArray parseCsv(String string) {
		if (string.startsWith("TWOSTATION"))
			return parseTwoStationCsv(string);
		String [] loop1;
		int lim;
		String cols;
		JSONArray jsonArray;
		String[] cols0;
		JSONObject keys=null;
		int lineno = 0;
		jsonArray = new JSONArray();
		try {



			loop1 = string.split("\n");
			if (loop1.length == 0) 
				return jsonArray;
			lim = loop1.length;
			if (loop1.length > 1 ) {
				//long way to find an object if one exists following to last line
				if (loop1[loop1.length-1].startsWith("{")) {
					try {
						keys = new JSONObject(loop1[loop1.length-1]);
					} catch (Exception e) {

					}
					lim = lim -1;
				}
			}

			cols0=loop1[0].split(",");
			lineno = 1;
			for (lineno=1; lineno < lim; lineno++) {
				try {
					cols = loop1[lineno];
					String []  colarray =cols.split(",");
					JSONObject jo = new JSONObject();
					int coln =0;
					for (coln =0; coln < colarray.length; coln++) {
						try {
							// If the lookup fails, the raw "$..." text is kept.
							if ( keys != null && colarray[coln].startsWith("$")) {
								// a long way to use a substitute 
								colarray[coln]=keys.getString(colarray[coln].substring(1));
							}
						} catch (Exception e) {

						}
						jo.put(cols0[coln], colarray[coln]);
					}
					jsonArray.put(jo);
				} catch (Exception e) {

				}
			}
		} catch (Exception e) {

		}
		return jsonArray;
	}

	/**
	 * Row layout: 0-2 are origin SN/D/A, 3-5 are destination SN/D/A, 6-9 are train TN/TC/D/L, 10
	 * is the Chinese name, 11 is the English name, and 12 is Da, kept only when the header
	 * mentions "Da". Rows with fewer than 10 fields are skipped.
	 */
	private static JSONArray parseTwoStationCsv(String string) {
		String [] loop1;
		int lim;
		String cols;
		JSONArray jsonArray;
		JSONObject keys=null;
		int lineno = 0;
		jsonArray = new JSONArray();
		try {
			loop1 = string.split("\n");
			if (loop1.length == 0) 
				return jsonArray;
			boolean withDa;
			withDa = loop1[0].contains("Da");
			lim = loop1.length;
			if (loop1.length > 1 ) {
				//long way to find an object if one exists following to last line
				if (loop1[loop1.length-1].startsWith("{")) {
					try {
						keys = new JSONObject(loop1[loop1.length-1]);
					} catch (Exception e) {

					}
					lim = lim -1;
				}
			}
			String tp;
			String tt;
			String ce;
			for (lineno=1; lineno < lim; lineno++) {
				try {
					cols = loop1[lineno];
					String []  colarray =cols.split(",");
					if (colarray.length < 10) {
						continue;
					}
					JSONObject jo = new JSONObject();
					JSONObject jos = new JSONObject();
					JSONObject jod = new JSONObject();
					jos.put("SN", colarray[0]);
					jos.put("D", colarray[1]);
					jos.put("A", colarray[2]);
					jo.put("OS", jos);
					jos = new JSONObject();
					jos.put("SN", colarray[3]);
					jos.put("D", colarray[4]);
					jos.put("A", colarray[5]);
					jo.put("DS", jos);
					jos = new JSONObject();
					jos.put("TN", colarray[6]);
					jos.put("TC", colarray[7]);
					jos.put("D", colarray[8]);
					jos.put("L", colarray[9]);

					jod = new JSONObject();
					tt = "";
					tp = "";
					if (colarray.length >= 11 ) 
						tt =  colarray[10];
					 if (colarray.length >= 12 ) 
						tp =  colarray[11];
					// a failed substitution keeps the raw values
					try {
						if ( keys != null && ! tt.isEmpty()&& tt.startsWith("$")) {
							tt=keys.getString(tt.substring(1));
						}	
						if ( keys != null && ! tp.isEmpty() && tp.startsWith("$")) {
							// Column 11 can end the line, so any carriage return is removed before
							// the key lookup.
							tp=keys.getString(tp.substring(1).replace("\r",""));
						}
					} catch (Exception e) {

					}
					jod.put("Zh_tw", tt);
					jod.put("En", tp);
					jos.put("N", jod);
					if (colarray.length >= 13 ) {
						ce = colarray[12];
						if (withDa) {
							jos.put("Da", ce);
						}
					}
					jo.put("DT", jos);

					jsonArray.put(jo);
				} catch (Exception e) {

				}
			}
		} catch (Exception e) {

		}
		return jsonArray;
	}

	private static JSONArray fetchJson(String url ) {
		return fetchWithTimeout(url, "json");
	}




	public  JSONArray getStationSchedule(String stationId, String date, String type)  {
		JSONArray jsonArray = new JSONArray(); 
		try {
			AppSettings.recordQuery("StationSch" + type);
			// Dates arrive as YYYY-MM-DD and are sent as YYYYMMDD.
			date = date.replace("-","");
			String format = stationFormat; 
			String token = BusDataClient.getTokenParam();

			// Uses a CSV format only when the configured format contains "csv". Otherwise an empty
			// format makes downloadJson parse the body as JSON.
			jsonArray = fetchWithTimeout(prepareUrl(ApiEndpoints.currentHost()) + BusDataClient.getPathSegmentOne()  + "/getStationSchedule"
					+ BusDataClient.getPathSegmentTwo()  + "?station" + BusDataPreparer4.getApiVersionUnderscore4() + "=" + stationId + "&date=" + date 
					+ "&type=" + type.toLowerCase() + versionParam(type) + format + token , format.contains("csv")?format:"");
			
			
			if (jsonArray == null)
				return jsonArray;
    		// St and Ed become station names when a name is known. Any missing St or Ed key makes
    		// the whole method return an empty array.
    		for (int count=0; count < jsonArray.length(); count++) {
    			JSONObject jo = jsonArray.getJSONObject(count);
    			String st=	jo.getString("St");
    			String osn=	GetTRAInfo.getStationIdName(st);
    			if (osn != null && ! osn.isEmpty())
    				jo.put("St", osn);
    			osn=	GetTRAInfo.getStationIdName(jo.getString("Ed"));
    			if (osn != null && ! osn.isEmpty())
    				jo.put("Ed", osn);
    			
    			// TC is replaced by an object {Zh_tw: class name, or "" if unknown}. On failure,
    			// the original TC value is left in place.
    			try {
					String tc = jo.getString("TC");
					tc = GetTRAInfo.getTrainClassName(tc);
					if (tc == null )
						tc = "";
					JSONObject tcd = new JSONObject();
					tcd.put("Zh_tw",tc);
					jo.put("TC", tcd);
				} catch (Exception e) {

				}
    		}

    		return  jsonArray; 

		} catch (Exception e) {
			return new JSONArray();
		}
	}


	public  JSONArray getTwoStationSchedule(String fromStationId, String toStationId, String date, String type, String forceTransfer) {
		JSONArray jsonArray = new JSONArray(); 
		{   
			
			
			AppSettings.recordQuery("TwoStationSch" + type);
			date = date.replace("-","");
			String ft="";
			// A null forceTransfer leaves out the parameter, and "any" is sent as "1".
			if (forceTransfer != null) {
				if (forceTransfer.equals("any")) {
					forceTransfer = "1";
				}
				ft="&forcetransfer="+forceTransfer;
			}
			String format = twoStationFormat; 
			String token = BusDataClient.getTokenParam();
			
			jsonArray = fetchWithTimeout(prepareUrl(ApiEndpoints.currentHost()) +  BusDataClient.getPathSegmentOne() + "/getTwoStationSchedule" + BusDataClient.getPathSegmentTwo() + "?fromstation" + BusDataPreparer4.getApiVersionUnderscore4() + "=" + fromStationId + "&tostation=" + toStationId + "&date=" + date
					+ "&type=" + type.toLowerCase() + versionParam(type) + format + token + ft ,format.contains("csv")?format:"");
			
			JSONObject keys=null;
			if (jsonArray == null) {
				return jsonArray;
			}

			// In JSON mode the key table is the last element, recognised by having a "0" key. It
			// is removed so it is not treated as a schedule row.
			if (jsonArray.length() > 0 ) {
				//long way to find an object if one exists following to last line
				keys = jsonArray.getJSONObject(jsonArray.length()-1);
				if (keys.has("0")) {
					jsonArray.remove(jsonArray.length()-1);
				} else {
					keys = null;
				}
			}


			for (int count=0; count < jsonArray.length(); count++) {
				JSONObject jo = jsonArray.getJSONObject(count);

				resolveDollarRefs(jo,keys);
				
				if (jo.has("TF")) {
					JSONObject tf = jo.getJSONObject("TF");
					resolveDollarRefs(tf,keys);
				}


			}	
		} 

		return  jsonArray; 
	}


	
	/**
	 * Station ids in OS and DS become name objects. "$" references in the DT.N names are resolved
	 * only when a key table exists; a missing key leaves both names as they were.
	 */
	public void resolveDollarRefs(JSONObject jo,JSONObject keys) {
		try {
			JSONObject ss=jo.getJSONObject("OS");
			ss.put("SN", stationNameObject(ss.getString("SN")));
			ss=jo.getJSONObject("DS");
			ss.put("SN", stationNameObject(ss.getString("SN")));
			
			if ( keys!= null) {
				ss=jo.getJSONObject("DT");
				ss = ss.getJSONObject("N");
				String ch = ss.getString("Zh_tw");
				String en = ss.getString("En");
				if ( !ch.isEmpty() && ch.startsWith("$"))
					ch = keys.getString(ch.substring(1));
				if ( !en.isEmpty() && en.startsWith("$"))
					en = keys.getString(en.substring(1));
				ss.put("Zh_tw", ch);
				ss.put("En", en);

			}
		} catch (Exception e) {

		}

	}

	
	
	
	
	
	
	/**
	 * The result is a single-element array whose object holds the stops, sorted with
	 * ScheduleComparator, under "StopTimes".
	 */
	public   JSONArray  getTrainSchedule(String trainNo, String date, String type){
		JSONArray jsonArray = new JSONArray(); 

		date = date.replace("-","");
		AppSettings.recordQuery("TrainSch"+type);
		String format = trainFormat; 
		String token = BusDataClient.getTokenParam();
		jsonArray = fetchWithTimeout(prepareUrl(ApiEndpoints.currentHost()) +  BusDataClient.getPathSegmentOne() + "/getTrainSchedule" + BusDataClient.getPathSegmentTwo() + "?trainid" + BusDataPreparer4.getApiVersionUnderscore4() + "=" + trainNo + "&date=" + date
				+ "&type=" + type.toLowerCase() + versionParam(type) + format + token , format.contains("csv")?format:"");

		if (jsonArray != null) {
			ArrayList  ts=new ArrayList();
			for (int count=0; count < jsonArray.length(); count++) {
				JSONObject jo = jsonArray.getJSONObject(count);

				jo.put("SN", stationNameObject(jo.getString("SN")));
				ts.add(jo);
			}	
			Collections.sort(ts, new ScheduleComparator(this));
			JSONArray sortedJsonArray = new JSONArray();
			for (Iterator iterator = ts.iterator(); iterator.hasNext();) {
				JSONObject ss1 = (JSONObject) iterator.next();
				sortedJsonArray.put(ss1);
			}
			JSONObject silly = new JSONObject();
			silly.put("StopTimes", sortedJsonArray);
			jsonArray = new JSONArray();
			jsonArray.put(silly);
		}

		return  jsonArray; 
}


	/**
	 * Always requests JSON. Null is returned only if an exception occurs before the fetch returns.
	 */
	public   JSONArray  getTraSeat(String date, String startStation, String endStation){
		JSONArray jsonArray = null; 

		try {
			date = date.replace("-","");
			String token = BusDataClient.getTokenParam();
			jsonArray = fetchJson(
					prepareUrl(ApiEndpoints.currentHost()) +   BusDataClient.getPathSegmentOne()   + "/getTraSeat" + BusDataClient.getPathSegmentTwo() + "?"  
						+ "date=" + date + "&startid=" + startStation
						+ "&endid=" + endStation  + token);

		} catch (Exception e) {

		}

		return  jsonArray; 
	}

	/**
	 * Both languages get the same text. An unknown id falls back to the raw name passed in.
	 */
	public  JSONObject  stationNameObject(String sname){
		String osn=	GetTRAInfo.getStationIdName(sname);
		JSONObject snd=new JSONObject();
		if (osn != null ) {
			snd.put("Zh_tw",osn);
			snd.put("En", osn);
		} else {
			snd.put("Zh_tw",sname);
			snd.put("En", sname);
		}
		return  snd; 
	}


	/**
	 * Returns the first element, or null on any failure, including an empty response.
	 */
	public JSONObject getTicketInfo(String language)  {

		JSONObject info = null; 
		try {

			String token = BusDataClient.getTokenParam();
			
			// This gets json only
			info = fetchJson(prepareUrl(ApiEndpoints.currentHost()) + BusDataClient.getPathSegmentOne()  + "/getTrainTicketInfo" + BusDataClient.getPathSegmentTwo() + "?lang=" + language + token).getJSONObject(0);

		} catch (Exception e) {

		}
		return info;
	}

}
