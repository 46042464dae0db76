package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;

class ScheduledFeedThread extends Thread {

  public ScheduledFeedThread(FeedPreparer feedPreparer, String feedUrls, int intervalSeconds) {
    super();
    this.feedPreparer = feedPreparer;
    this.intervalSeconds = intervalSeconds;
    this.feedUrls = feedUrls;
  }
  
  @Override
  public void run() {
    // Flags are reset on start so that a stop left over from an earlier run does not end this one
    // at once.
    feedPreparer.stopRequested = false;
    ReadBusInfoDB.log("Scheduled DownloadFeedThread is started!");
    FeedPreparer.threadTerminated = false;
    feedPreparer.finished = false;
    while(!feedPreparer.stopRequested) {
      
      String[] feedList = feedUrls.split("\\;");
      for(String feedIdx:feedList) {
        feedPreparer.loadTripUpdateFeed(feedIdx+"123");      
        feedPreparer.loadVehicleFeed(feedIdx+"123");
      }
      try {
        int intervalMilli = intervalSeconds * 1000;
        // There is a 10 s floor, so 5 gives 10000 ms. Values above 2147483 s overflow to a
        // negative number and are also clamped to 10000.
        if(intervalMilli < 10000) {
          intervalMilli = 10000;
        }
        int elapsedMilli = 0;
        while(elapsedMilli < intervalMilli && !feedPreparer.stopRequested) {
          // Short naps let a stop request or the finished flag take effect within about 250 ms.
          Thread.sleep(250);
          elapsedMilli+=250;
          if(feedPreparer.finished) {
            ReadBusInfoDB.log("ResetGTFSURL");
            feedPreparer.finished = false;
            break;
          }
        }        
      }
      catch(InterruptedException inex) {
        // An interruption only cuts the wait short; the loop ends solely through stopRequested.
        inex.printStackTrace();
      }
      
    }
    FeedPreparer.threadTerminated = true;
    ReadBusInfoDB.log("Scheduled DownloadFeedThread is terminated!");
  }
  
  int intervalSeconds;
  String feedUrls;
  final FeedPreparer feedPreparer;

}
