package com.calretro.busquery.dbinfo;

import java.util.Comparator;

class StopSequenceComparator implements Comparator {
	public int compareSequence(StopInfo a, StopInfo b) {
		// Ascending sequenceNo only; goBack is not compared.
		return a.sequenceNo - b.sequenceNo;
	}
	
	@Override
	public int compare(Object o1, Object o2) {
		return compareSequence((StopInfo) o1, (StopInfo) o2);
	}
	
}
