package com.calretro.busquery.train;

import java.util.concurrent.Callable;

import org.json.JSONObject;

class JsonObjectTask implements Callable<JSONObject> {
	String url;
	int nRetry;
	
	public JsonObjectTask(String url, int nRetry) {
		this.url = url;
		this.nRetry = nRetry;
	}
	
	@Override
	public JSONObject call() throws Exception {
		// Text that is not a JSON object throws here, and a Future reports that exception from
		// get().
		return new JSONObject(GetTRAInfo.downloadText(url, nRetry));
	}
}
