package com.calretro.busquery.prepareData;

import java.util.concurrent.Callable;

/**
 * Runs a single text download on an executor. call() returns whatever the chosen fetcher returns,
 * as an Object.
 */
class FetchTask implements Callable {
    String url;
    boolean useNewClient;
    
    public FetchTask(String url, boolean useNewClient) {
        this.url = url;
        this.useNewClient = useNewClient;
    }
    
    public String fetch() {
        if (useNewClient) {
            return new HostEstimateDownloader().request(url, null, "GET", null, false, 1000, 3000, 1);
        } else {
            return new TextFetcher().fetch(url, "", 1);
        }
    }
    
    @Override
    public Object call() {
        return fetch();
    }
}
