package com.calretro.busquery.prepareData;

import com.calretro.busquery.util.ApiConfig;
import com.calretro.busquery.util.FileUtil;

import java.io.File;

class FileDownloadThread extends Thread {

  public FileDownloadThread(BusDataPreparer3 preparer, String url, String filePath) {
    super();
    this.preparer = preparer;
    this.url = url;
    this.filePath = filePath;
  }
  
  @Override
  public void run() {
    // Deletes any earlier file first so an old copy does not outlive this run.
    File f = new File(filePath);
    if(f.exists()) {
      f.delete();
    }
    HttpClientDownloader hcd = new HttpClientDownloader();
    hcd.debugEnabled = preparer.debugEnabled;
    ApiConfig.setConnectionParams("20000,20000,3");
    String bytesFromURL = hcd.downloadDataLoop(url, filePath, 3);
    // A null result counts as failure. The flag on the shared preparer holds the result of
    // whichever thread finished last.
    if(bytesFromURL != null) {
      FileUtil.writeFile(filePath, bytesFromURL);
      preparer.appendHeadsign = true;
    }
    else {
      preparer.appendHeadsign = false;
    }
  }
  
  final BusDataPreparer3 preparer;
  private String url;
  private String filePath;

}
