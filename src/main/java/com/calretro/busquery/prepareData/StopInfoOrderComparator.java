package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.StopInfo;

import java.util.Comparator;

@SuppressWarnings("rawtypes")
class StopInfoOrderComparator implements Comparator
{

	public StopInfoOrderComparator()
	{
		super();
	}

	/**
	 * Sorts by goBack first, then by ascending sequenceNo. Stops 3 and 10 compare numerically, not
	 * as text.
	 */
	public int compareStops(StopInfo arg0, StopInfo arg1)
	{
		if ( arg0.goBack.compareTo(arg1.goBack) < 0 ) return -1;
		if ( arg0.goBack.compareTo(arg1.goBack) > 0 ) return 1;
		
		if ( arg0.sequenceNo < arg1.sequenceNo ) return -1;
		if ( arg0.sequenceNo > arg1.sequenceNo ) return 1;
		
		// Zero only when both goBack and sequenceNo match.
		return 0;
	}

	public int compare(Object arg0, Object arg1)
	{
		return compareStops((StopInfo)arg0, (StopInfo)arg1);
	}

}
