package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.RouteInfo;

import java.util.Comparator;

class RouteNameComparator implements Comparator 
{
  /**
   * Sorts route ids by their looked-up names, not by the ids themselves. Every comparison does two
   * lookups.
   */
  public int compareRouteNames( String a, String b ) 
  {
	  RouteInfo routeInfoA = ReadBusInfoDB.getRouteInfo(a);
	  RouteInfo routeInfoB = ReadBusInfoDB.getRouteInfo(b);
	  
     // A null RouteInfo or name here throws NullPointerException mid-sort.
     return routeInfoA.name.compareTo( routeInfoB.name );
  }

  @Override
  public int compare( Object a, Object b ) 
  {
    return compareRouteNames( (String) a, (String) b );
  }
};
