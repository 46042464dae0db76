package com.calretro.busquery.train;

import java.util.Comparator;

import org.json.JSONObject;

// stop times of a train by departure time "D", or arrival time "A" where there is no departure
class ScheduleComparator implements Comparator {
	public ScheduleComparator(TrainDataClient client) {
	}
	
	private String time(JSONObject stop) {
		String time = stop.optString("D");
		// A stop with no departure sorts by its arrival; times compare as strings and must share
		// one format.
		return time.isEmpty() ? stop.optString("A") : time;
	}
	
	@Override
	public int compare(Object o1, Object o2) {
		return time((JSONObject) o1).compareTo(time((JSONObject) o2));
	}
}
