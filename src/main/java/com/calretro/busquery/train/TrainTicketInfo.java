package com.calretro.busquery.train;

import java.util.HashMap;

/**
 * Filled with optString, so a URL missing from the response is empty, not null.
 */
public class TrainTicketInfo {
	public String orderTicketUrl;
	public String queryTicketUrl;
	public String referUrl;
	// booking form option value -> station text
	public HashMap<String, String> stationList = new HashMap<String, String>();
}
