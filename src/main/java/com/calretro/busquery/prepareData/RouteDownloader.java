package com.calretro.busquery.prepareData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.calretro.busquery.util.ApiConfig;

public class RouteDownloader {
	public static final String byteOrderMark="\uFEFF";	// Byte Order Mark
	private static final String userAgent="Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/96.0.4664.110 Safari/537.36";
	// Keys starting with "EN" are stored encoded
	public static String[] apiKeys= {
			"EN5xbh3tccet3k5e9n7r8j5c1j1w1m0o0f0n1hcdfe6w2k4b8m7t2ocy8c0zfqaebzebcf3n9t4l0h7u8r9lck8i9vdh7objct6seuawcn4jcn1xab"
	};
	public static boolean debugEnabled=false;
	public static int keyIndex=0;
	public static boolean rotateKeys=false;

	/**
	 * Picks a random key unless rotateKeys is set. With rotation, keys are used in order and the
	 * counter wraps to 0 at the array length. apiKeys must not be empty, or apiKeys[0] throws.
	 */
	private static String nextApiKey() {
		int keyIndex;
		int keyLen = apiKeys.length;
		keyIndex = (int)(Math.random()*keyLen);
		if (rotateKeys) {
			keyIndex = RouteDownloader.keyIndex;
			RouteDownloader.keyIndex++;
			if (RouteDownloader.keyIndex==keyLen) RouteDownloader.keyIndex=0;
		}

		// The shared counter can point past the end after updateApiKeys shrinks the array.
		if (keyIndex>=keyLen) keyIndex=0;
		if (debugEnabled) {
			System.out.println("UseAPIKEY: "+keyIndex);
		}
		String apiKey=apiKeys[keyIndex];
		// Drops the two-letter "EN" prefix and then deinterleaves the rest.
		return apiKey.startsWith("EN") ? ApiConfig.deinterleave(apiKey.substring(2)) : apiKey;
	}

	/**
	 * Appends the keys after the first comma-separated field to the key list,
	 * or replaces the whole list when the first field is "REPLACE".
	 */
	public static void updateApiKeys(String msg) {
		// "REPLACE,a,b" gives {a,b}. Any other first field appends, e.g. "X,a" gives the old keys
		// plus a. "REPLACE" alone leaves no keys. A null message is swallowed and the keys stay
		// unchanged.
		try {
			String[] msgCols = msg.split(",");
			boolean doReplace = msgCols[0].equals("REPLACE");
			String[] tmpKeys = new String[apiKeys.length+msgCols.length-1], postKeys = new String[msgCols.length-1];
			int i=0, j=0;
			for(i=0; i<apiKeys.length; i++) {
				tmpKeys[j++] = apiKeys[i];
			}
			for (i=1; i< msgCols.length; i++) {
				tmpKeys[j] = msgCols[i];
				postKeys[i-1] = msgCols[i];
				j++;
			}

			if (doReplace) {
				apiKeys = postKeys;
			} else {
				apiKeys = tmpKeys;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * With rotation on and keyIndex at 0, iteration i tests key i. A null result means a non-200
	 * reply or an I/O or JSON error.
	 */
	public static void checkApiKeys(String[] args) {
		RouteDownloader rd = new RouteDownloader();
		debugEnabled = true;
		rotateKeys = true;
		ArrayList nlist = new ArrayList();
		ArrayList result;
		for (int i=0; i<apiKeys.length; i++) {
			result = rd.fetchWalkingRoute(25.1449966, 121.4933894, 25.14506, 121.49262);
			if (result!=null) {
				for (Double v: (ArrayList<Double>) result) {
					System.out.println(v);
				}
			} else {
				nlist.add(i);
			}
		}
		System.out.println("BadKey: "+nlist);
	}
	public boolean downloaded=false;
	String defaultCityCode="cta";
	public String label="";
	public ArrayList fetchWalkingRoute(double latStart, double lngStart, double latEnd, double lngEnd) {
		ArrayList RouteInfo=null;
		try {
			URL url;
			// The service takes each point as longitude first, then latitude.
			String fetchURL=ApiEndpoints.schemePrefix(1)+"api.openrouteservice.org/v2/directions/foot-walking?api_key="+nextApiKey()+"&start="+lngStart+","+latStart+"&end="+lngEnd+","+latEnd;	// API key
			String json;
			JSONObject contents;
			JSONArray segments = new JSONArray();

			// Prints only the part before '?' so the key stays out of the log.
			if (debugEnabled) System.out.println("[BUS] "+"Downloading ...."+fetchURL.substring(0, fetchURL.indexOf('?')));
			url = new URL(fetchURL);
			HttpsURLConnection httpExchg = (HttpsURLConnection) url.openConnection();
			httpExchg.setRequestMethod("GET");
			httpExchg.setRequestProperty("accept", "application/json, application/geo+json, application/gpx+xml, img/png; charset=utf-8");// Header information
			httpExchg.setRequestProperty("User-Agent", userAgent);
			httpExchg.setReadTimeout(8000);
			int nResponse=httpExchg.getResponseCode();
            if (nResponse==HttpsURLConnection.HTTP_OK) { /* Server responded "200 OK" */
            	InputStream fileIn = httpExchg.getInputStream();
            	ByteArrayOutputStream fileBuffer = new ByteArrayOutputStream();

            	/* Read the file and save into RAM */
            	byte[] bytesRead = new byte[8192];
            	int nBytes;
            	while ((nBytes=fileIn.read(bytesRead))>0) {
            		fileBuffer.write(bytesRead, 0, nBytes);	/* Read to RAM */
            	}
            	byte[] cbody = fileBuffer.toByteArray();	/* Save into byte array buffer */
            	json = new String(cbody, "UTF-8");		/* Use UTF-8 to create a String */
            	fileBuffer.close();						/* Close the byte buffer */
            	fileIn.close();

            	contents = new JSONObject(json);
        		RouteInfo=parseRoute(contents);
            } else {
				if (debugEnabled) System.out.println("No file to download. Server replied HTTP code: " + nResponse);
			}
            httpExchg.disconnect();
    		// Set after any completed exchange, including non-200 replies. It stays unset if an
    		// exception is thrown.
    		downloaded=true;
		} catch (MalformedURLException e2) {
			e2.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return RouteInfo;
	}
	/**
	 * Layout is [distance, minutes, lat0, lng0, lat1, lng1, ...]. Example: duration 570 s gives
	 * (30+570)/60 = 10.0 minutes. A parse failure returns whatever was added so far, never null.
	 */
	public ArrayList parseRoute(JSONObject o1) {
		ArrayList RouteInfo = new ArrayList();
		Double tmpDist=0.0, tmpDura=0.0;
		try {
			JSONObject contents = o1.getJSONArray("features").getJSONObject(0);
			contents = contents.getJSONObject("properties");
			tmpDist = contents.getJSONObject("summary").getDouble("distance");
			// Duration plus 30 seconds, converted to minutes
			tmpDura = (30 + contents.getJSONObject("summary").getDouble("duration"))/60.0;
			RouteInfo.add(tmpDist);
			RouteInfo.add(tmpDura);
	    	JSONArray coords = o1.getJSONArray("features").getJSONObject(0).
	    		getJSONObject("geometry").getJSONArray("coordinates");
	    	double nodeLat=0.0, nodeLng=0.0;
	    	for (int i=0; i<coords.length(); i++) {
	    		// GeoJSON stores each point as [lng, lat], so the pair is swapped here.
	    		nodeLat=coords.getJSONArray(i).getDouble(1);
	    		nodeLng=coords.getJSONArray(i).getDouble(0);
	    		RouteInfo.add(nodeLat);
	    		RouteInfo.add(nodeLng);
	    	}
		} catch (Exception e) {
		}
		return RouteInfo;
	}
}
