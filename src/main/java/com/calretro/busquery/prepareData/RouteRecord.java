package com.calretro.busquery.prepareData;

public class RouteRecord {
  
  public RouteRecord(BusDataDownloader downloader) {
    this.downloader = downloader;
  }
  
  final BusDataDownloader downloader;
  String name;
  String address;
  /**
   * Coordinates are kept as text and are not parsed into numbers.
   */
  String latText;
  String lngText;
}
