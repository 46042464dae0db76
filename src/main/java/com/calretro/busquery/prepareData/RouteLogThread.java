package com.calretro.busquery.prepareData;

import java.net.URLEncoder;

/**
 * Sends one log request off the caller's thread. All failures are swallowed, so logging never
 * affects the caller.
 */
class RouteLogThread extends Thread {
	int type;
	String cityCode, serial, routeId, stopId;
	
	public RouteLogThread(int type, String cityCode, String serial, String routeId, String stopId) {
		super();
		this.type = type;
		this.cityCode = cityCode;
		this.serial = serial;
		this.routeId = routeId;
		this.stopId = stopId;
	}
	public void run() {
		try {
			String tokAdd = BusDataClient.getTokenParam();
			// Only routeId and stopId are URL-encoded. The other values are inserted as they are,
			// and a null routeId or stopId throws and ends the thread.
			String dpar=
				"type="+this.type+
				"&citycode=" + this.cityCode +
				"&serial="+this.serial+
				"&routeid="+URLEncoder.encode(this.routeId)+
				"&stopid="+URLEncoder.encode(this.stopId) + tokAdd;
			String outLog=BusDataClient.fetchText(
					BusDataClient.resolveUrl(ApiEndpoints.currentHost()+BusDataClient.getPathSegmentOne() +"zz*routelog"+ BusDataClient.getPathSegmentTwo()+"?"+dpar));
			if (BusDataClient.debugEnabled) System.out.println("WriteLogThread return: "+outLog);
		} catch (Exception e) {
			
		}
	}

}
