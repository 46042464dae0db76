package com.calretro.busquery.prepareData;

/**
 * Mutable pair of a name and a distance, sorted by DistanceComparator.
 */
public class DistanceEntry {
  
  public DistanceEntry(String name, double distance) {
    this.name = name;
    this.distance = distance;
  }
  
  public String name;
  public double distance;
}
