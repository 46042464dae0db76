package com.calretro.busquery.prepareData;

/**
 * Runs one download on its own thread. The outcome is written into the fetcher's downloadOk flag,
 * so read it only after the thread has finished.
 */
public class CacheRefreshThread extends Thread {

    private String routeId, stopId;
    final BusDataPreparer6 fetcher;

    public CacheRefreshThread(BusDataPreparer6 fetcher, String rid, String sid) {
        super();
        this.fetcher = fetcher;
        routeId = rid;
        stopId = sid;
    }

    @Override
    public void run() {
        fetcher.downloadOk = fetcher.downloadFile(routeId,stopId);
    }
}
