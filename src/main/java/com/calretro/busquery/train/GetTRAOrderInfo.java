package com.calretro.busquery.train;

import java.util.Iterator;

import org.json.JSONObject;

public class GetTRAOrderInfo {
	/**
	 * Returns null when the client gives nothing or anything throws, so one bad station entry
	 * drops the whole result.
	 */
	public static TrainTicketInfo getTrainTicketInfo(String language) {
		try {
			JSONObject info = new TrainDataClient().getTicketInfo(language);
			if (info == null) {
				return null;
			}
			
			TrainTicketInfo ticketInfo = new TrainTicketInfo();
			ticketInfo.orderTicketUrl = info.optString("orderTicketUrl");
			ticketInfo.queryTicketUrl = info.optString("queryTicketUrl");
			ticketInfo.referUrl = info.optString("referUrl");
			
			JSONObject stations = info.optJSONObject("stationList");
			// Without a station list the map stays empty rather than null.
			if (stations != null) {
				for (Iterator iter = stations.keys(); iter.hasNext();) {
					String key = (String) iter.next();
					ticketInfo.stationList.put(key, stations.getString(key));
				}
			}
			return ticketInfo;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
}
