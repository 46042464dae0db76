package com.calretro.busquery.dbinfo;

import java.io.Serializable;

/**
 * A stop on a route; name, coordinates and bearing are looked up in
 * ReadBusInfoDB.stopLocationIdMap on every call, so they follow the map's current contents.
 */
public class StopInfo implements Serializable {
	public String routeId;
	public String stopId;
	public String stopLocationId;
	public String goBack;
	public int sequenceNo;
	public int estimateTime;
	public String platform;
	public String plateNum;
	public String transferPlatform;
	public String nameEng;
	public String extraInfo;
	public int visit = 0;
	
	public StopInfo(String routeId, String stopId, String stopLocationId, String goBack, int sequenceNo, int estimateTime, String platform, String plateNum) {
		this.routeId = routeId;
		this.stopId = stopId;
		this.stopLocationId = stopLocationId;
		this.goBack = goBack;
		this.sequenceNo = sequenceNo;
		this.estimateTime = estimateTime;
		this.platform = platform;
		this.plateNum = plateNum;
	}
	
	/**
	 * A missing location gives stopId as the name, 0 for both coordinates and an empty nameSrc and
	 * bearing.
	 */
	private StopLocation location() {
		return (StopLocation) ReadBusInfoDB.stopLocationIdMap.get(stopLocationId);
	}
	
	public String name() {
		StopLocation sl = location();
		return (sl == null) ? stopId : sl.name;
	}
	
	public double lat() {
		StopLocation sl = location();
		return (sl == null) ? 0 : sl.lat;
	}
	
	public double log() {
		StopLocation sl = location();
		return (sl == null) ? 0 : sl.lon;
	}
	
	public String nameSrc() {
		StopLocation sl = location();
		return (sl == null || sl.nameSrc == null) ? "" : sl.nameSrc;
	}
	
	public String bearing() {
		StopLocation sl = location();
		return (sl == null) ? "" : sl.bearing;
	}
	
	public String routeName() {
		return ReadBusInfoDB.getRouteName(routeId);
	}
	
	public void setVisit(int visit) {
		this.visit = visit;
	}
}
