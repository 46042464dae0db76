package com.calretro.busquery.prepareData;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * Lets one line load run on an executor. The result is whatever CacheLoader.loadLine returns for
 * busLineName.
 */
class LoadTask implements Callable {
	final BusLocationService loader;
	String busLineName;

	public LoadTask(BusLocationService loader, String busLineName) {
		super();
		this.loader = loader;
		this.busLineName = busLineName;
	}

	public ArrayList load() {
		return CacheLoader.loadLine(busLineName);
	}

	@Override
	public Object call() {
		return this.load();
	}

}
