package com.calretro.busquery.prepareData;

/**
 * Runs owner.downloadBusInfoInside off the calling thread and stores its result in
 * owner.bHttpDownloadOk.
 */
class DownloadThread5 extends Thread {
    final GetTpeNtpTrafficImageData owner;
    String url, file;

    DownloadThread5(GetTpeNtpTrafficImageData owner, String url, String file) {
        this.owner = owner;
        this.url = url;
        this.file = file;
    }

    public void run() {
        owner.bHttpDownloadOk = owner.downloadBusInfoInside(url, file);
    }
}
