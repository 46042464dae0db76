package com.calretro.busquery.googleplace;

public class PlaceInfo {
	public String placeName;
	public String placeId;
	public String shortName;
	public double lat;
	public double log;
	
	public PlaceInfo(String placeName, String placeId) {
		this.placeName = placeName;
		this.placeId = placeId;
	}
	
	/**
	 * shortName and the coordinates stay null and 0 until this is called.
	 */
	public void setPlaceLocation(String name, double lat, double log) {
		this.shortName = name;
		this.lat = lat;
		this.log = log;
	}
}
