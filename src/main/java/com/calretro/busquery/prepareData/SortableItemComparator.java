package com.calretro.busquery.prepareData;

import java.util.Comparator;

// Sorts by count, ascending
class SortableItemComparator implements Comparator
{
    /**
     * Equal counts return 0, so a stable sort keeps their earlier order.
     */
    public int compareItems(NameCountPair o1, NameCountPair o2){
    	if (o1.count>o2.count) return 1;
    	if (o1.count<o2.count)  return -1;
    	return 0;
    }
    public int compare(Object o1, Object o2){
        return compareItems((NameCountPair)o1, (NameCountPair)o2);
    }
}
