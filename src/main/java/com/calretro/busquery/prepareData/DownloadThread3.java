package com.calretro.busquery.prepareData;

/**
 * Runs owner.downloadFile off the calling thread and stores its result in owner.downloadSucceeded.
 */
class DownloadThread3 extends Thread {
    final PredictionClient owner;
    String url, savePath;

    DownloadThread3(PredictionClient owner, String url, String savePath) {
        this.owner = owner;
        this.url = url;
        this.savePath = savePath;
    }

    public void run() {
        owner.downloadSucceeded = owner.downloadFile(url, savePath);
    }
}
