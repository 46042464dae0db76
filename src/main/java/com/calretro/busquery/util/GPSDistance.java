package com.calretro.busquery.util;

import java.util.ArrayList;

public class GPSDistance {
	/**
	 * WGS84 equatorial radius.
	 */
	private static final double EARTH_RADIUS = 6378137.0;	// metres
	
	// distance in metres between two points
	public static double GetDistance(double lat1, double lon1, double lat2, double lon2) {
		double radLat1 = Math.toRadians(lat1);
		double radLat2 = Math.toRadians(lat2);
		double a = radLat1 - radLat2;
		double b = Math.toRadians(lon1) - Math.toRadians(lon2);
		
		double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2) +
				Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));
		
		return s * EARTH_RADIUS;
	}
	
	/**
	 * Averages unit vectors, so points at longitude 179 and -179 centre on 180, not 0. An empty
	 * list gives NaN coordinates.
	 */
	public static LocationInfo GetCentralGeoCoordinate(ArrayList geoCoordinates) {
		double x = 0;
		double y = 0;
		double z = 0;
		
		for (int i = 0; i < geoCoordinates.size(); i++) {
			LocationInfo location = (LocationInfo) geoCoordinates.get(i);
			double latitude = Math.toRadians(location.latitude);
			double longitude = Math.toRadians(location.longitude);
			
			x += Math.cos(latitude) * Math.cos(longitude);
			y += Math.cos(latitude) * Math.sin(longitude);
			z += Math.sin(latitude);
		}
		
		int total = geoCoordinates.size();
		x = x / total;
		y = y / total;
		z = z / total;
		
		double centralLongitude = Math.atan2(y, x);
		double centralSquareRoot = Math.sqrt(x * x + y * y);
		double centralLatitude = Math.atan2(z, centralSquareRoot);
		
		return new LocationInfo(Math.toDegrees(centralLatitude), Math.toDegrees(centralLongitude));
	}
}
