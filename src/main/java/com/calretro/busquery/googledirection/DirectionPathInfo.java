package com.calretro.busquery.googledirection;

/**
 * One step of a direction route; distance and duration stay as text, and the four coordinates are
 * the step's start and end points.
 */
public class DirectionPathInfo {
	public String distance;
	public String duration;
	public String htmlInstruction;
	public String travelMode;
	public String arrivalStopName;
	public String departureStopName;
	public String vehicleType;
	public String lineName;
	public String vehicleName;
	public double startLatitude;
	public double startLongitude;
	public double destLatitude;
	public double destLongitude;
	
	public DirectionPathInfo(String distance, String duration, String htmlInstruction, String travelMode, String arrivalStopName, String departureStopName,
			String vehicleType, String lineName, String vehicleName, double startLatitude, double startLongitude, double destLatitude, double destLongitude) {
		this.distance = distance;
		this.duration = duration;
		this.htmlInstruction = htmlInstruction;
		this.travelMode = travelMode;
		this.arrivalStopName = arrivalStopName;
		this.departureStopName = departureStopName;
		this.vehicleType = vehicleType;
		this.lineName = lineName;
		this.vehicleName = vehicleName;
		this.startLatitude = startLatitude;
		this.startLongitude = startLongitude;
		this.destLatitude = destLatitude;
		this.destLongitude = destLongitude;
	}
}
