package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.StopInfo;

import java.util.Comparator;

/**
 * Sorts StopInfo ascending by sequenceNo. Ties return 0, and Collections.sort, being stable,
 * leaves tied stops in their original order.
 */
class StopSequenceOrderComparator implements Comparator
{
    final GetWillingtonBusData busData;
    
    StopSequenceOrderComparator(final GetWillingtonBusData busData) {
        this.busData = busData;
    }
    
    /**
     * Returns only -1, 0 or 1, never a difference of sequence numbers.
     */
    public int compareStops(final StopInfo stopInfo, final StopInfo stopInfo2) {
        if (stopInfo.sequenceNo > stopInfo2.sequenceNo) {
            return 1;
        }
        if (stopInfo.sequenceNo < stopInfo2.sequenceNo) {
            return -1;
        }
        return 0;
    }
    
    @Override
    public int compare(final Object o, final Object o2) {
        return this.compareStops((StopInfo)o, (StopInfo)o2);
    }
}
