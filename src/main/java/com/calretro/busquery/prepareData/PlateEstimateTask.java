package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;

class PlateEstimateTask implements Callable {

	final BusExtrasBuilder fetcher;
	ArrayList matchedBuses;
	String routeNo;
	String plateNum;

	public PlateEstimateTask(BusExtrasBuilder f, String routeNo,
			String plateNum, ArrayList matchedBus) {
		fetcher = f;
		this.routeNo = routeNo;
		this.plateNum = plateNum;
		matchedBuses = matchedBus;
	}

	@SuppressWarnings("unchecked")
	public HashMap queryEstimateTimes() {
		ArrayList buses = new ArrayList();
		fetcher.queryBusLocations(routeNo, "ALL", "ALL", true, buses);
		// Adds only the first bus with this plate to the caller's list; nothing is added when none
		// matches.
		for (BusLocationInfo b : (ArrayList<BusLocationInfo>) buses) {
			if (b.plateNum.equals(plateNum)) {
				matchedBuses.add(b);
				break;
			}
		}
		HashMap hashMap = EstimateTimeInfo.getPlateNumEstimateTime(routeNo,
				plateNum);
		// An empty map replaces null, so callers never receive null.
		if (hashMap == null)
			hashMap = new HashMap();
		return hashMap;
	}


	public Object call() {
		return queryEstimateTimes();
	}

}
