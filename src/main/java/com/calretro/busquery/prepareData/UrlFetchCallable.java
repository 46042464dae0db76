package com.calretro.busquery.prepareData;

import java.util.concurrent.Callable;

/**
 * Executor task that downloads the text at the url held in busInfo. Returns whatever
 * Type2Downloader yields, passing 1 and 5000 through unchanged.
 */
class UrlFetchCallable implements Callable
{
    String busInfo;
    
    public UrlFetchCallable(final String busInfo) {
        this.busInfo = busInfo;
    }
    
    public String fetchText() {
        return Type2Downloader.downloadTextWithTimeouts(this.busInfo, 1, 5000);
    }
    
    @Override
    public Object call() {
        return this.fetchText();
    }
}
