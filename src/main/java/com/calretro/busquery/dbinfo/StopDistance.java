package com.calretro.busquery.dbinfo;

/**
 * Pairs a stop-location index with its distance; neither value is checked.
 */
public class StopDistance {
	public int stopLocationIndex;
	public double distance;
	
	public StopDistance(int stopLocationIndex, double distance) {
		this.stopLocationIndex = stopLocationIndex;
		this.distance = distance;
	}
}
