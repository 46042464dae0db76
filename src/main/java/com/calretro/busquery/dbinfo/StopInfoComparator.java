package com.calretro.busquery.dbinfo;

import java.util.Comparator;

public class StopInfoComparator implements Comparator {
	/**
	 * Orders by goBack text first, then by ascending sequenceNo within one direction.
	 */
	public int compareStopInfo(StopInfo a, StopInfo b) {
		if (a.goBack.equals(b.goBack)) {
			int deltaSequenceNo = a.sequenceNo - b.sequenceNo;
			if (deltaSequenceNo > 0) {
				return 1;
			} else if (deltaSequenceNo < 0) {
				return -1;
			} else {
				return 0;
			}
		} else {
			return a.goBack.compareTo(b.goBack);
		}
	}
	
	@Override
	public int compare(Object o1, Object o2) {
		return compareStopInfo((StopInfo) o1, (StopInfo) o2);
	}
	
}
