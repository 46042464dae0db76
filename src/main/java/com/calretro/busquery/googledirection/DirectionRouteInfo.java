package com.calretro.busquery.googledirection;

import java.util.ArrayList;

/**
 * One route alternative; pathInfoList holds its steps and is kept by reference, not copied.
 */
public class DirectionRouteInfo {
	public String startAddress;
	public String endAddress;
	public String arrivalTime;
	public String departureTime;
	public String distance;
	public String duration;
	public ArrayList pathInfoList;
	public String polyline;
	
	public DirectionRouteInfo(String startAddress, String endAddress, String arrivalTime, String departureTime, String distance, String duration,
			ArrayList pathInfoList, String polyline) {
		this.startAddress = startAddress;
		this.endAddress = endAddress;
		this.arrivalTime = arrivalTime;
		this.departureTime = departureTime;
		this.distance = distance;
		this.duration = duration;
		this.pathInfoList = pathInfoList;
		this.polyline = polyline;
	}
}
