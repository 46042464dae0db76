package com.calretro.busquery.prepareData;

public class PreparerThread extends Thread {
    final WdcDownloader owner;
    private String query;
    private String source;

    public PreparerThread(WdcDownloader downloader, String name, String arg) {
        super();
        owner = downloader;
        query = name;
        source = arg;
    }

    @Override
    public void run() {
        // The outcome is stored in the owner's downloadSucceeded flag, not returned; read it after
        // join().
        owner.downloadSucceeded = owner.downloadFile(query, source);
    }
}
