package com.calretro.busquery.prepareData;

import java.util.HashMap;
import java.util.concurrent.Callable;

/**
 * Runs FeedPreparer.getTripDirections for one key as a Callable. The map is stored by reference,
 * not copied.
 */
class MapLoadTask implements Callable {

  String key;
  HashMap valueMap;
    final FeedPreparer feedPreparer;
  
  public MapLoadTask(FeedPreparer feedPreparer, String key, HashMap valueMap) {
    this.feedPreparer = feedPreparer;
    this.key = key;
    this.valueMap = valueMap;
  }
  
  public HashMap loadMap() {
    return(FeedPreparer.getTripDirections(key,valueMap));
  }
  
  @Override
  public Object call() {
    return(loadMap());
  }
}
