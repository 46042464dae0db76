package com.calretro.busquery.util;

/**
 * Latitude and longitude in degrees, as GPSDistance reads and returns them.
 */
public class LocationInfo {
	public double latitude;
	public double longitude;
	
	public LocationInfo(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
