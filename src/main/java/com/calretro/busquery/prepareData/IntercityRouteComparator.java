package com.calretro.busquery.prepareData;

import java.util.Comparator;

class IntercityRouteComparator implements Comparator{
	 public int compareAscending(String city0, String city1)
	    {
	      // Plain String natural order on route ids. Non-String elements throw ClassCastException.
	      return city0.compareTo(city1);
	    }

	    @Override
	    public int compare(Object routeId0, Object routeId1)
	    {
	    	return compareAscending( (String)routeId0, (String)routeId1 );
	    }
}
