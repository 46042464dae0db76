package com.calretro.busquery.googleplace;

import com.calretro.busquery.prepareData.ApiEndpoints;

import java.io.Serializable;

/**
 * Data object consisting a place basic information
 * 
 *
 */
public class NearbyInfo implements Serializable {
	
	/**
	 * Changing this value stops instances serialized under the old value from deserializing.
	 */
	private static final long serialVersionUID = 1L;
	
	/** 
	 * Longitude and Latitude present where the place is
	 */
	public double lat, log;
	
	/**
	 * Name of the place
	 */
	public String name;
	
	/**
	 * Photo reference assigned for each place to search for photo
	 */
	public String photoReference;
	
	/**
	 * ID representing the place
	 */
	public String placeId;
	
	/**
	 * Ratings of the place
	 */
	public double rating;
	
	/**
	 * Address of the place
	 */
	public String address;

	/**
	 * Constructor
	 */
	public NearbyInfo (double lat, double log, String name, 
				String photoReference, String placeId, double rating, String address) {
		
		this.lat = lat;
		this.log = log;
		this.name= name;
		this.photoReference = photoReference;
		this.placeId = placeId;
		this.rating = rating;
		this.address = address;
	}
	
	/**
	 * Obtain the URL to access the photo
	 * @param maxwidth maximum width of the photo
	 * @param maxheight maximum height of the photo
	 * @return URL for access a photo
	 */
	public String getPhotoUrl (int maxwidth, int maxheight) {

		// Returns "" when the Nearby API is disabled. Callers must check for it before using the
		// result as a URL.
		if (NearbyAPI.apiEnableFlag == false)
			return "";
		
		double indexTemp = NearbyAPI.getKeyList().length;
		// Picks a key uniformly at random. For example, 4 keys and 0.5 give index 2. The key list
		// must not be empty.
		int index = (int) ((Math.random()) * indexTemp);
		
		String key = NearbyAPI.getKeyList()[index];
		//Decrypt the google API key
		key = NearbyAPI.dec(key);
		
		String url = "";
		
		url = ApiEndpoints.schemePrefix(1) +
			  "maps.googleapis.com/maps/api/place/photo?" + 
			  "maxwidth=" + maxwidth + "&maxheight=" + maxheight + 
			  "&photoreference=" + photoReference + "&key=" + key;

		return url;
	}

}
