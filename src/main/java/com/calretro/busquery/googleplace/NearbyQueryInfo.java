package com.calretro.busquery.googleplace;

import java.util.ArrayList;

public class NearbyQueryInfo {
	public String nextToken;
	public String lastToken;
	public int iType;
	public ArrayList<NearbyInfo> nearbyInfoList;
	
	/**
	 * lastToken and iType keep null and 0 until set elsewhere; the list is stored by reference.
	 */
	public NearbyQueryInfo(String nextToken, ArrayList<NearbyInfo> nearbyInfoList) {
		this.nextToken = nextToken;
		this.nearbyInfoList = nearbyInfoList;
	}
	
	public ArrayList<NearbyInfo> getNearbyInfoList() {
		return nearbyInfoList;
	}
}
