package com.calretro.busquery.googleplace;

import com.calretro.busquery.util.GPSDistance;

import java.util.Comparator;

class NearbyDistanceComparator implements Comparator {
	double centerLat;
	double centerLng;
	
	public NearbyDistanceComparator(double lat, double lng) {
		centerLat = lat;
		centerLng = lng;
	}
	
	/**
	 * Nearest to the center first; distances are compared as doubles, so even tiny differences
	 * order the places.
	 */
	public int compareDistance(NearbyInfo a, NearbyInfo b) {
		return Double.compare(GPSDistance.GetDistance(centerLat, centerLng, a.lat, a.log),
				GPSDistance.GetDistance(centerLat, centerLng, b.lat, b.log));
	}
	
	@Override
	public int compare(Object o1, Object o2) {
		return compareDistance((NearbyInfo) o1, (NearbyInfo) o2);
	}
}
