package com.calretro.busquery.googledirection;

/**
 * A plain latitude and longitude pair; the values are not checked.
 */
class GeoPoint {
	public double latitude;
	public double longitude;
	
	public GeoPoint(QueryDirection instance, double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
