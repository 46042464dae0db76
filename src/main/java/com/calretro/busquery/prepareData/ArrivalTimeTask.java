package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;

import java.util.concurrent.Callable;

class ArrivalTimeTask implements Callable {

  public ArrivalTimeTask(BusDataDownloader downloader, String routeKey, String direction) {
    this.downloader = downloader;
    this.routeKey = routeKey;
    this.direction = direction;
  }
  
  String routeKey;
  String direction;
  final BusDataDownloader downloader;
  
  /**
   * Returns -1 when the stored arrival value is missing or is not a whole number.
   */
  public Integer getArrivalMinutes() {
    BusDataDownloader.queryArrivals(routeKey,null,null);
    // Only the part of the route key before the first '&' selects the entry.
    String tmpValue = EstimateTimeInfo.getArrivalTime(routeKey.split("&")[0],direction);
    int minutes = -1;
    try {
      minutes = Integer.parseInt(tmpValue);
    }
    catch(Exception ex) {
      
    }
    
    return(minutes);
  }
  
  @Override
  public Object call() {
    return(getArrivalMinutes());
  }
}
