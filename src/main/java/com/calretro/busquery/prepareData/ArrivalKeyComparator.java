package com.calretro.busquery.prepareData;

import java.util.Comparator;

class ArrivalKeyComparator implements Comparator {

  final BusDataDownloader downloader;
  
  ArrivalKeyComparator(BusDataDownloader downloader) {
    this.downloader = downloader;
  }
  
  /**
   * Plain String order by UTF-16 code units, so "10" sorts before "9"; a null argument throws.
   */
  public int compareValues(String first, String second) {
    return(first.compareTo(second));
  }

  @Override
  public int compare(Object first, Object second) {
    return(compareValues((String)first,(String)second));
  }
}
