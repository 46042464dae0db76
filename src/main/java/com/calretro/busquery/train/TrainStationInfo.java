package com.calretro.busquery.train;

import java.util.ArrayList;

public class TrainStationInfo {
	public String name;
	public String nameEng;
	public String id;
	/**
	 * The constructor does not set countryCode; it starts as an empty string, never null.
	 */
	public String countryCode = "";
	public double lat;
	public double log;
	public ArrayList facility;
	
	public TrainStationInfo(String name, String nameEng, String id, double lat, double log, ArrayList facility) {
		this.name = name;
		this.nameEng = nameEng;
		this.id = id;
		this.lat = lat;
		this.log = log;
		this.facility = facility;
	}
}
