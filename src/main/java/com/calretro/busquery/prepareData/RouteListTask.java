package com.calretro.busquery.prepareData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;

class RouteListTask implements Callable {

  String key;
  HashMap stopMap;
  
  public RouteListTask(String key, HashMap stopMap) {
    this.key = key;
    this.stopMap = stopMap;
  }
  
  /**
   * Delegates to the static BusDataDownloader.fetchLocations and passes stopMap as the same shared
   * reference.
   */
  public ArrayList loadRoutes() {
    return(BusDataDownloader.fetchLocations(key,stopMap));
  }
  
  @Override
  public Object call() {
    return(loadRoutes());
  }

}
