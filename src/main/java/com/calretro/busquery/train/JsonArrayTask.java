package com.calretro.busquery.train;

import java.util.concurrent.Callable;

import org.json.JSONArray;

/**
 * Lets a retrying array download run as a Callable, for example on an executor.
 */
class JsonArrayTask implements Callable<JSONArray> {
	String url;
	int nRetry;
	
	public JsonArrayTask(String url, int nRetry) {
		this.url = url;
		this.nRetry = nRetry;
	}
	
	@Override
	public JSONArray call() {
		return GetTRAInfo.downloadArrayWithRetry(url, nRetry);
	}
}
