package com.calretro.busquery.dbinfo;

/**
 * Stop position and names; bearing stays empty unless the seven-argument constructor sets it, and
 * distance starts at 0.
 */
public class StopLocation {
	public String locationId;
	public String name;
	public String nameEng;
	public String nameSrc;
	public double lat;
	public double lon;
	public String bearing = "";
	public double distance = 0;
	
	public StopLocation(String locationId, String name, String nameEng, String nameSrc, double lat, double lon) {
		this.locationId = locationId;
		this.name = name;
		this.nameEng = nameEng;
		this.nameSrc = nameSrc;
		this.lat = lat;
		this.lon = lon;
	}
	
	public StopLocation(String locationId, String name, String nameEng, String nameSrc, double lat, double lon, String bearing) {
		this(locationId, name, nameEng, nameSrc, lat, lon);
		this.bearing = bearing;
	}
}
