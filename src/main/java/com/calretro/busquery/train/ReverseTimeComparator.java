package com.calretro.busquery.train;

import java.util.Comparator;

import org.json.JSONObject;

// trains of direction 1 by departure time "DT"
class ReverseTimeComparator implements Comparator {
	@Override
	public int compare(Object o1, Object o2) {
		// Same ascending order as ForwardTimeComparator; the direction does not change the sort.
		return ((JSONObject) o1).optString("DT").compareTo(((JSONObject) o2).optString("DT"));
	}
}
