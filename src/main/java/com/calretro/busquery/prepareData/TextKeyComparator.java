package com.calretro.busquery.prepareData;

import java.util.Comparator;

class TextKeyComparator implements Comparator {

  final BusDataPreparer3 preparer;
  
  TextKeyComparator(BusDataPreparer3 preparer) {
    this.preparer = preparer;
  }
  
  /**
   * Case-sensitive ordering by UTF-16 code units, with no locale or accent handling.
   */
  public int compareValues(String first, String second) {
    return(first.compareTo(second));
  }
  
  @Override
  public int compare(Object first, Object second) {
    return(compareValues((String)first,(String)second));
  }
}
