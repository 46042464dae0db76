package com.calretro.busquery.googleplace;

import com.calretro.busquery.prepareData.ApiEndpoints;

import java.util.ArrayList;

/**
 * Data object consisting a place detailed information
 * 
 *
 */
public class NearbyDetailInfo {
	
	/** 
	 * Longitude and Latitude present where the place is
	 */
	public double lat, log;
	
	/**
	 * ID representing the place
	 */
	public String placeId;
	
	/**
	 * Name of the place
	 */
	public String name;
	
	/**
	 * Ratings of the place
	 */
	public double rating;
	
	/**
	 * Address of the place
	 */
	public String address;
	
	/**
	 * Phone number
	 */
	public String tel;
	
	/**
	 * Photo references of the photo uploaded to the place
	 */
	public ArrayList photoReference;
	
	/**
	 * Reviews of the place
	 */
	public ArrayList reviews;
	
	/**
	 * Each day's open hour
	 */
	public ArrayList openHours;
	
	/**
	 * Website for this place
	 */
	public String webSite;
	
	/**
	 * URL of the place
	 */
	public String url;
	

	/**
	 * Constructor
	 */
	public NearbyDetailInfo (double lat, double log, String placeId, 
							String name, double rating, String address,
							String tel, ArrayList photoReference, ArrayList reviews,
							ArrayList openHours, String webSite, String url) {		
		this.placeId = placeId;
		this.name= name;
		this.rating = rating;
		this.address = address;
		this.tel = tel;
		this.photoReference = photoReference;
		this.reviews = reviews;
		this.openHours = openHours;
		this.lat = lat;
		this.log = log;
		this.webSite = webSite;
		this.url = url;
	}
	
	/**
	 * Build the URL to access the photo
	 * @param maxwidth maximum width of the photo
	 * @param maxheight maximum height of the photo
	 * @param photoReference photo reference for building photo URL
	 * @return URL for access a photo
	 */
	private String buildPhotoUrl (int maxwidth, int maxheight, String photoReference) {

		// When the Nearby API is disabled, callers get an empty string instead of a URL and must
		// handle "" before loading a photo.
		if (NearbyAPI.apiEnableFlag == false)
			return "";
		
		double indexTemp = NearbyAPI.getKeyList().length;
		// Math.random() is in [0,1), so index is always from 0 to length-1. For example, 4 keys
		// and 0.99 give 3.96, which becomes 3. The key list must not be empty.
		int index = (int) ((Math.random()) * indexTemp);
		
		String key = NearbyAPI.getKeyList()[index];
		//Decrypt the google API key
		key = NearbyAPI.dec(key);
		
		String url = "";
		
		// The photo reference is inserted into the query exactly as passed.
		url = ApiEndpoints.schemePrefix(1) +
			  "maps.googleapis.com/maps/api/place/photo?" + 
			  "maxwidth=" + maxwidth + "&maxheight=" + maxheight + 
			  "&photoreference=" + photoReference + "&key=" + key;

		return url;
	}
	
	/**
	 * Obtain a photo URL of a specific photo
	 * @param maxwidth maximum width of the photo
	 * @param maxheight maximum height of the photo
	 * @param photoReference photo reference for building photo URL
	 * @return URL for access a photo
	 */
	public String getPhotoUrl (int maxwidth, int maxheight, String photoReference) {
		// This only delegates, so it has the same empty-string result when the API is disabled.
		return buildPhotoUrl(maxwidth, maxheight, photoReference);
	}
	

}
