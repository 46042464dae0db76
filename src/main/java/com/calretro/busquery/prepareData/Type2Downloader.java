package com.calretro.busquery.prepareData;

/**
 * Downloads from the app's host: builds the host URLs and fetches them, with the app name (pname) and the
 * estimate-time server (config "estimatetimeserver") as settings.
 */
public class Type2Downloader {
	public static String appName = null;
	public static String dbs = "";
	/* host of the estimate-time server, in the host-list form ("host:port" + "yy*"); empty: the current host */
	public static String hb = "";

	public static void setHbFromText(String text) {
		// Null becomes empty, which the field comment reads as the current host.
		hb = text == null ? "" : text.trim();
	}

	public static void setPNameValue(String value) {
		appName = value;
	}

	public static String prepareUrl(String url) {
		return BusDataClient.resolveUrl(url);
	}

	/**
	 * Same result as prepareUrl; both end in BusDataClient.resolveUrl.
	 */
	public static String buildUrl(String url) {
		return prepareUrl(url);
	}

	/**
	 * Fixed 8000 ms for both the connect and the read timeout.
	 */
	public static String download(String url, int type) {
		return BusDataClient.fetchUrlCached(url, 8000, 8000, type);
	}

	/**
	 * One timeout value serves for both connect and read.
	 */
	public static String downloadWithOptions(String url, int type, int timeout) {
		return BusDataClient.fetchUrlCached(url, timeout, timeout, type);
	}

	public static String downloadTextWithTimeouts(String url, int type, int timeout) {
		return downloadWithOptions(url, type, timeout);
	}

	/**
	 * Both downloadText overloads always use type 2.
	 */
	public static String downloadText(String url, int timeout) {
		return BusDataClient.fetchUrlCached(url, timeout, timeout, 2);
	}

	public static String downloadText(String url, int connectTimeout, int readTimeout) {
		return BusDataClient.fetchUrlCached(url, connectTimeout, readTimeout, 2);
	}
}
