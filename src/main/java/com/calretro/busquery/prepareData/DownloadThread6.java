package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;

import java.util.HashSet;

/**
 * Registers the codes with CacheLoader before starting the download, so registration always comes
 * first.
 */
class DownloadThread6 extends Thread {
	final DownloadEstimateTime dget;
	HashSet  codes;

	String type;

	public DownloadThread6(DownloadEstimateTime dget, HashSet codes, String type) {
		super();
		this.dget = dget;
		this.codes = codes;
		this.type = type;
	}

	@Override
	public void run() {
		ReadBusInfoDB.log("Download now...."+ codes);
		CacheLoader.registerCodes(codes);
		// The type and the flag are passed through unchanged to multiThreadDownload.
		dget.multiThreadDownload(codes, type, true);
	}
}
