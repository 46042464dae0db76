package com.calretro.busquery.googleplace;

/**
 * A place id with its name and coordinates, none of them checked.
 */
public class PlaceLocation {
	public String placeId;
	public String name;
	public double lat;
	public double log;
	
	public PlaceLocation(String placeId, String name, double lat, double log) {
		this.placeId = placeId;
		this.name = name;
		this.lat = lat;
		this.log = log;
	}
}
