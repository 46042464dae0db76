package com.calretro.busquery.train;

import com.calretro.busquery.prepareData.BusDataClient;

import java.util.concurrent.Callable;

import org.json.JSONArray;

/**
 * Never returns null; a failed download becomes an empty array.
 */
class TrainDataTask implements Callable {
	String urlString;
	String format;

	public TrainDataTask(String urlString, String format) {
		super();
		this.urlString = urlString;
		this.format = format;
	}

	public JSONArray load() {
		JSONArray jsonArray = TrainDataClient.downloadJson(urlString, format);
		// After an https failure the SSL context is reset. If allowed, one more download is tried
		// with every "https" in the URL replaced by "http".
		if (jsonArray == null && urlString.contains("https") ) {
			BusDataClient.resetDefaultSslContext();
			if (BusDataClient.allowHttpFallback ) {
				jsonArray = TrainDataClient.downloadJson(urlString.replace("https", "http"), format);
			}
		}
		if (jsonArray == null) {
			jsonArray = new JSONArray();
		}
		return jsonArray;
	}

	@Override
	public Object call() {
		return this.load();
	}

}
