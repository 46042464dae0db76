package com.calretro.busquery.prepareData;

/**
 * Its result reaches the parent only through bHttpDownloadOk, so read that flag only after join().
 */
public class LotDownloadThread extends Thread {
	final GetParkingLot parkingLot;
	private String city, route;

	public LotDownloadThread(GetParkingLot parent, String cityCode, String routeName) {
		parkingLot=parent;
		city = cityCode;
		route = routeName;
	}

	public void run() {
		parkingLot.bHttpDownloadOk = parkingLot.downloadBusInfoInside(city, route);
	}
}
