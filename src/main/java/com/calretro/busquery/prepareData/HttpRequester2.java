package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The next bus of Taoyuan, Taichung, Kaohsiung and Kinmen routes: the next scheduled time at each stop, from the
 * host's route schedule (getBusSchedule2), kept per route and put into EstimateTimeInfo as the stops' next bus.
 */
public class HttpRequester2 {
	/* config "intusehostmonsterschedule": intercity routes take their schedule from the host */
	public static boolean useHostSchedule = false;
	/**
	 * routeId to next-bus map, shared across instances and guarded by its own lock.
	 */
	static HashMap nextBusCache = new HashMap();

	public static void loadCachedNextBus(String routeId) {
		HashMap nextBus;
		synchronized (nextBusCache) {
			nextBus = (HashMap) nextBusCache.get(routeId);
		}
		// A route never fetched passes null here.
		EstimateTimeInfo.fillNextBusTime(routeId, nextBus);
	}

	public HashMap fetchNextBusTime(String routeId, String stopId, Object progressMap, Object lock, boolean fromHomeScreen, boolean fill, Object arg7, Object arg8) {
		JSONArray schedules = BusDataClient.fetchSchedulesForRoutes(new String[] { routeId });
		// With no schedule, nothing is cached or filled.
		if (schedules == null) return null;
		// The lowest sequence number among stops whose goBack is "1", e.g. 12 for stops 12, 13 and
		// 14; 1 when there are none.
		int startSeq = Integer.MAX_VALUE;
		ArrayList stops = ReadStopInfo.getStopInfoByRouteId(routeId);
		for (Object o : stops) {
			StopInfo si = (StopInfo) o;
			if (si.goBack.equals("1") && si.sequenceNo < startSeq) startSeq = si.sequenceNo;
		}
		if (startSeq == Integer.MAX_VALUE) startSeq = 1;
		HashMap nextBus = BusDataClient.mapArrivalsFromSchedule(routeId, stops, schedules, startSeq, new HashMap());
		synchronized (nextBusCache) {
			// Cached even when fill is false, so loadCachedNextBus can fill it later.
			nextBusCache.put(routeId, nextBus);
		}
		if (fill) EstimateTimeInfo.fillNextBusTime(routeId, nextBus);
		return nextBus;
	}
}
