package com.calretro.busquery.prepareData;

import java.util.HashMap;

/**
 * The second Washington feed ("wdt"): its stops are WMATA bus stops, so the estimates come from WMATA's
 * NextBusService predictions, as for "wdc".
 */
public class WdtBusLoader {
	public boolean fetchStopEstimates(String key, HashMap progressMap, Object lock) {
		// key, progressMap and lock pass through unchanged to a new WdcDownloader.
		return new WdcDownloader().fetchEstimateTimes(key, progressMap, lock);
	}
}
