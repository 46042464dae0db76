package com.calretro.busquery.prepareData;

// TDX (MOTC) download, the same request as TextFetcher.fetch
class MotcDownloader {
    /**
     * Each call makes a new TextFetcher, so no state carries between calls.
     */
    String download(String url, String post, int nTry) {
        return new TextFetcher().fetch(url, post, nTry);
    }
}
