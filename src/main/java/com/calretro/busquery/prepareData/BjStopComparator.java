package com.calretro.busquery.prepareData;

import java.util.Comparator;

/**
 * Natural String order, case-sensitive: "B" sorts before "a".
 */
@SuppressWarnings("rawtypes")
class BjStopComparator implements Comparator
{   final BusDataPreparer5 owner;
    BjStopComparator(BusDataPreparer5 in0)
    {   super();
        owner = in0;
    }
    
    public int compareStrings(String arg0, String arg1)
    {   
        return arg0.compareTo(arg1);
    }

    /**
     * Throws ClassCastException for non-Strings and NullPointerException for nulls.
     */
    public int compare(Object arg0, Object arg1)
    {
        return compareStrings((String)arg0, (String)arg1);
    }

}
