package com.calretro.busquery.prepareData;

import java.util.concurrent.Callable;

/**
 * Lets BusDataClient.downloadFileToPath run on an executor, returning its result as a Boolean.
 */
class FileDownloadCallable implements Callable {
    String url, outputFile;
    int timeout;

    FileDownloadCallable(String url, String outputFile, int timeout) {
        this.url = url;
        this.outputFile = outputFile;
        this.timeout = timeout;
    }

    @Override
    public Object call() {
        return Boolean.valueOf(BusDataClient.downloadFileToPath(url, outputFile, timeout));
    }
}
