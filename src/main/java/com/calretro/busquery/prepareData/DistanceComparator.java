package com.calretro.busquery.prepareData;

import java.util.Comparator;

public class DistanceComparator implements Comparator {
  
  /**
   * Sorts ascending by distance. NaN is neither less nor greater, so it ties with every entry.
   */
  public int compareDistance(DistanceEntry first, DistanceEntry second) {
    if(first.distance < second.distance) {
      return(-1);
    }
    else if(first.distance > second.distance) {
      return(1);
    }
    else {
      return(0);
    }
  }
  
  @Override
  public int compare(Object object1,Object object2) {
    return(compareDistance((DistanceEntry)object1,(DistanceEntry)object2));
  }
  
}
