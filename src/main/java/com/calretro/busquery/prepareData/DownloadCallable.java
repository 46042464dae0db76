package com.calretro.busquery.prepareData;

import java.util.concurrent.Callable;

class DownloadCallable implements Callable {
    String url;
    int connectTimeout, readTimeout;
    boolean gzip;

    DownloadCallable(String url, int connectTimeout, int readTimeout, boolean gzip) {
        this.url = url;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.gzip = gzip;
    }

    @Override
    public Object call() {
        // Runs one fetch on an executor thread; gzip is passed on as the int flag 1 or 0.
        return BusDataClient.fetchUrlCached(url, connectTimeout, readTimeout, gzip ? 1 : 0);
    }
}
