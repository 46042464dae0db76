package com.calretro.busquery.prepareData;

import java.util.Comparator;

import org.json.JSONObject;

class MinutesComparator implements Comparator {

  final BusDataDownloader downloader;
  
  MinutesComparator(BusDataDownloader downloader) {
    this.downloader = downloader;
  }
  
  /**
   * Sorts ascending by the integer "minutes" field; org.json's getInt throws JSONException when
   * that field is missing or not numeric.
   */
  public int compareMinutes(JSONObject first, JSONObject second) {
    int minutes1 = first.getInt("minutes");
    int minutes2 = second.getInt("minutes");

    if (minutes1 < minutes2) {
      return(-1);
    }
    else if (minutes1 > minutes2) {
      return(1);
    }
    else {
      return(0);
    }
  }
  
  @Override
  public int compare(Object object1,Object object2) {
    return(compareMinutes((JSONObject)object1,(JSONObject)object2));
  }

}
