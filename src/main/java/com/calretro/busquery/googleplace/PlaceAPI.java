package com.calretro.busquery.googleplace;

import com.calretro.busquery.prepareData.ApiEndpoints;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Perform HTTP search on Google Map API of autocompletion 
 * with single thread.
 * 
 *
 */
public class PlaceAPI {

	public boolean DEBUG = false;
	public String mLanguage;
	
	public ArrayList placeInfoList;
	public PlaceLocation placeLocation;
	
	/**
	 * Constructor
	 */
	public PlaceAPI (String language) {
		
		// Only the exact strings "En" and "Zh_tw" are mapped. Any other value is sent to Google
		// unchanged, and a null language throws here.
		if (language.equals("En"))
			language = "en";
		if (language.equals("Zh_tw"))
			language = "zh-TW";
			
		mLanguage = language;
	}
	
	/**
	 * Obtain JSON content from Google search server
	 * @param urlString URL to query
	 * @return Search result in String type which needs to be modified into JSON object
	 * @throws IOException
	 */
	final String fetchContent(String urlString) throws IOException {
		String response = "";
	    URL url = null;
	    HttpURLConnection urlConnection = null;
	    InputStream iStream = null;
	    
	    // Any failure inside this block leaves response as "", so callers get an empty string
	    // instead of an exception. Only the close() in finally can still throw IOException.
	    try {
	    	url = new URL(urlString);

	    	// Creating an http connection to communicate with url
	    	urlConnection = (HttpURLConnection) url.openConnection();

	    	// Connecting to url
	    	urlConnection.connect();

	    	// Reading data from url
	    	iStream = urlConnection.getInputStream();

	    	if(iStream != null) {
	    		StringBuffer sb = new StringBuffer();
	    		String line = "";

	    		BufferedReader br = new BufferedReader(new InputStreamReader(iStream));

	    		// readLine drops line breaks, so the joined response has no newlines. This does
	    		// not affect JSON parsing.
	    		while( ( line = br.readLine()) != null){                    
	    			sb.append(line);
	    		}

	    		response = sb.toString();

	    		br.close();
	    	}
    	} catch (Exception e){

    	} finally{
    		if(iStream != null) {
    			iStream.close();
    		}
    		
    		if(urlConnection != null) {
    			urlConnection.disconnect();
    		}
    	}
    	
	    return response;
	}

	/**
	 * Build the URL to query the details of a place
	 * @param mLanguage A string indicating the query language
	 * @param placeId A place ID obtained by autocompletion searching result 
	 * @return URL for search 
	 */
	final String buildDetailsUrl (String mLanguage, String placeId) {
		double indexTemp = NearbyAPI.getKeyList().length;
		// Same random key choice as elsewhere, so the index stays below the key count.
		int index = (int)((Math.random())*indexTemp);
		
		//Obtain a Google API key
		String key = NearbyAPI.getKeyList()[index];
		//Decrypt the google API key
		key = NearbyAPI.dec(key);
		
		String component = "placeid=" + placeId + "&language=" + mLanguage +
						   "&key=" + key;
		
		String httpUrl = ApiEndpoints.schemePrefix(1) +
						 "maps.googleapis.com/maps/api/place/details/json?" +
						 component;
		return httpUrl;
	}
	
	/**
	 * Build the URL to search for google autocompletion searching result
	 * @param mLanguage A string indicating the query language
	 * @param keyword Query text used for search
	 * @param country A 2-char string indicating the country code to limit the address of the place
	 * @return URL for search 
	 */
	final String buildAutocompleteUrl (String mLanguage, String keyword, 
							   String country) {
		String component = "";
		double indexTemp = NearbyAPI.getKeyList().length;
		int index = (int)((Math.random())*indexTemp);
		
		//Obtain a Google API key
		String key = NearbyAPI.getKeyList()[index];
		//Decrypt the google API key
		key = NearbyAPI.dec(key);
		
		
		// A null country restricts results to Taiwan. "any" in any letter case removes the country
		// filter. Any other value is passed through as the country code.
		if (country == null) {
			component = "input=" + URLEncoder.encode(keyword) +
						   "&language=" + mLanguage +
						   "&components=country:tw" +
						   "&key=" + key;
		}
		else if (!country.equalsIgnoreCase("any")){
			component = "input=" + URLEncoder.encode(keyword) +
						   "&language=" + mLanguage +
						   "&components=country:" + country +
						   "&key=" + key;
		}
		else {
			component = "input=" + URLEncoder.encode(keyword) +
						   "&language=" + mLanguage +
						   "&key=" + key;
		}
		
		String httpUrl = ApiEndpoints.schemePrefix(1) +
						 "maps.googleapis.com/maps/api/place/autocomplete/json?" +
						 component;
		return httpUrl;
		
	}
	
	/**
	 * Main entry for test
	 * @param args command line arguments
	 */
	public static void main(String[] args) {
		PlaceAPI api = new PlaceAPI("Zh_tw");
		
		// Queries the keyword restricted to Hong Kong, then resolves each result's coordinates
		// with a separate details request.
		ArrayList list = api.queryPlaceInfo("\u9285", "HK");
		
		for (Iterator iter = list.iterator();iter.hasNext();) {
			PlaceInfo obj = (PlaceInfo)iter.next();
			PlaceLocation loc = api.queryPlaceLocation(obj.placeId);
			
			if (loc != null) {
				obj.setPlaceLocation(loc.name, loc.lat, loc.log);
			}
		}
		
		api.printPlaceInfo(list);
	}
	
	/**
	 * Parse the input JSON-format string into a JSON object
	 * to obtain a list of place basic information
	 * @param data JSON object containing search result
	 * @return A {@link PlaceInfo} List containing searched result
	 */
	public ArrayList parseJson (String data) {
		JSONArray jPlaces;
		JSONObject jData;
		ArrayList placeList = new ArrayList();
		
		try {
			// An empty string, which fetchContent returns on failure, gives an empty list. Null
			// data is not caught and throws.
			if (data.isEmpty())
				return placeList;
			
				jData = new JSONObject(data);
				String status = jData.getString("status");
				// Any status other than "OK" yields an empty list rather than an error.
				if (status.equals("OK")) {
					jPlaces = jData.getJSONArray("predictions");
			 
					// Looping through the place list
					for(int i = 0; i < jPlaces.length(); i++){
						JSONObject jPlace	   = jPlaces.getJSONObject(i);
						String placeName 	   = jPlace.getString("description");
						
						String shortName 	   = "";
						JSONArray c = jPlace.getJSONArray("terms");
						// Joins all terms except the last, in reverse order. For example, terms
						// [A, B, C] give "BA". With a single term the loop does not run, and the
						// full description is kept.
						for (int j = c.length() - 2;j >= 0; j--) {
							String temp = c.getJSONObject(j).getString("value");
							
							shortName += temp;
						}
						
						if (!shortName.isEmpty())
							placeName = shortName;
						
						String placeId = jPlace.getString("place_id");
						PlaceInfo newPlace = new PlaceInfo (placeName, placeId);
						
						placeList.add(newPlace);
					}
				}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return placeList;

    }
	
	/**
	 * Parse the input JSON-format string into a place infromation
	 * including coordinates
	 * @param data JSON object containing search result
	 * @return A {@link PlaceLocation} Object containing searched result
	 */
	public PlaceLocation parsePlaceLocationJson (String data) {
		
		// Stays null when the status is not "OK" or the JSON cannot be parsed, including empty
		// input.
		PlaceLocation placeLocObj = null;
		
		try {
			JSONObject jdata = new JSONObject(data);
			String status = jdata.getString("status");
			if (status.equals("OK")) {
				JSONObject jgeo = jdata.getJSONObject("result").getJSONObject("geometry");

				JSONObject jloc = jgeo.getJSONObject("location");
				String name = jdata.getJSONObject("result").getString("name");
				String placeId = jdata.getJSONObject("result").getString("place_id");
				double lat = jloc.getDouble("lat");
				double log = jloc.getDouble("lng");
				
				placeLocObj = new PlaceLocation (placeId, name, lat, log);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return placeLocObj;

    }
	
	/**
	 * Print the data into formatted string in console
	 * @param placeInfoList A {@link PlaceInfo} List containing searched result
	 */
	public void printPlaceInfo (ArrayList placeInfoList) {
		for (Iterator iter = placeInfoList.iterator(); iter.hasNext();) {
			PlaceInfo ll = (PlaceInfo) iter.next();
			
			System.out.println (ll.placeName + " " + ll.shortName + " " + 
								ll.placeId + " " + ll.lat + " " + ll.log);
		}
	}
	
	/**
	 * Method for query API for place information in all
	 * @param keyword Query text used for search
	 * @return A {@link PlaceInfo} List containing searched result
	 */
	public ArrayList queryPlaceInfo (String keyword) {
		
		// Passing null as the country limits results to Taiwan.
		return queryPlaceInfo(keyword, null);
	}
	
	/**
	 * Method for query API for counry-specific place information
	 * @param keyword Query text used for search
	 * @param cCode A 2-char string indicating the country code to limit the address of the place
	 * @return A {@link PlaceInfo} List containing searched result
	 */
	public ArrayList queryPlaceInfo (String keyword, String cCode) {
		// Runs the request on a separate thread but joins it immediately, so the call blocks. The
		// result is read from the placeInfoList field afterwards.
		PlaceInfoTask t = new PlaceInfoTask(this, mLanguage, keyword, cCode);
		t.start();
		try {
			t.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		// If the join is interrupted, this returns whatever placeInfoList held at that moment,
		// possibly the previous query's result.
		return placeInfoList;
	}
	
	/**
	 * Method for query API for the location of a place
	 * @param placeId a string indicating the unique identifier of this place 
	 * @return A {@link PlaceLocation} Indicating the information of this place
	 */
	public PlaceLocation queryPlaceLocation (String placeId) {
		PlaceLocationTask t = new PlaceLocationTask (this, mLanguage, placeId);

		t.start();
		
		try {
			t.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		// If the join is interrupted, this may return the placeLocation from an earlier query. It
		// is null when the lookup failed.
		return placeLocation;
	}
}
