package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.StopInfo;

import java.util.Comparator;

class StopInfoComparator implements Comparator
{
    // Sorted by GoBack, then by SequenceNo
    public int compareStops(StopInfo stop1, StopInfo stop2)
    {
    	// Orders by goBack's natural order, then by sequenceNo ascending. A null goBack on stop1
    	// throws.
    	if (stop1.goBack.equals(stop2.goBack)) {
    		if (stop1.sequenceNo>stop2.sequenceNo) return 1;
    		if (stop1.sequenceNo<stop2.sequenceNo) return -1;
    		return 0;
    	} else {
    		return (stop1.goBack.compareTo(stop2.goBack));
    	}
    }
    public int compare(Object stop1, Object stop2)
    {
        return compareStops((StopInfo)stop1, (StopInfo)stop2);
    }
}
