package com.calretro.busquery.prepareData;

/**
 * Downloads url to path on its own thread. The result lands in busData.bHttpDownloadOk, so join
 * this thread before reading that flag.
 */
class HttpDownloadThread extends Thread
{
    final GetWillingtonBusData busData;
    private String url;
    private String path;
    
    public HttpDownloadThread(final GetWillingtonBusData busData, final String url, final String path) {
        this.busData = busData;
        this.url = url;
        this.path = path;
    }
    
    @Override
    public void run() {
        this.busData.bHttpDownloadOk = this.busData.downloadFileToPath(this.url, this.path);
    }
}
