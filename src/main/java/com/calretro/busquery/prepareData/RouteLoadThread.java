package com.calretro.busquery.prepareData;

public class RouteLoadThread extends Thread {

  public RouteLoadThread(BusDataDownloader downloader, String routeId, String direction) {
    super();
    this.downloader = downloader;
    this.routeId = routeId;
    this.direction = direction;
  }
  
  @Override
  public void run() {
    // Threads that share one downloader all write downloadOk, so the last one to finish decides
    // its value.
    downloader.downloadOk = downloader.downloadFile(routeId, direction);
  }
  
  private String routeId;
  private String direction;
  final BusDataDownloader downloader;
  
}
