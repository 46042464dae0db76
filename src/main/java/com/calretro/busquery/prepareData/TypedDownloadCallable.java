package com.calretro.busquery.prepareData;

import java.util.concurrent.Callable;

class TypedDownloadCallable implements Callable {
    String url;
    int connectTimeout, readTimeout, type;

    TypedDownloadCallable(String url, int connectTimeout, int readTimeout, int type) {
        this.url = url;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.type = type;
    }

    @Override
    public Object call() {
        // The Future's value is fetchUrlCached's result as is, failures included.
        return BusDataClient.fetchUrlCached(url, connectTimeout, readTimeout, type);
    }
}
