package com.calretro.busquery.prepareData;

class RetryDownloadThread extends Thread {
    final BusDataPreparer owner;
    String url, path;

    RetryDownloadThread(BusDataPreparer owner, String url, String path) {
        this.owner = owner;
        this.url = url;
        this.path = path;
    }

    public void run() {
        // run() cannot return a value, so the download result is left in owner.downloadSucceeded.
        owner.downloadSucceeded = owner.downloadToFileFast(url, path);
    }
}
