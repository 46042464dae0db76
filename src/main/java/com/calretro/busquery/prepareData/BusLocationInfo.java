package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.StopInfo;

/**
 * A bus position: plate number, location, direction, speed and azimuth, with the route, stop and trip it serves.
 */
public class BusLocationInfo {
	public String plateNum;
	public double lat;
	public double log;
	public int direction;
	public String speed;
	public String azimuth;
	public String routeId;
	public String stopId;
	public String tripId;
	public StopInfo stopInfo;
	public Boolean bHasDirection;

	/**
	 * routeId, stopId, tripId, stopInfo and bHasDirection stay null here; callers set them
	 * afterwards when needed.
	 */
	public BusLocationInfo(String plateNum, double lat, double log, int direction, String speed, String azimuth) {
		this.plateNum = plateNum;
		this.lat = lat;
		this.log = log;
		this.direction = direction;
		this.speed = speed;
		this.azimuth = azimuth;
	}
}
