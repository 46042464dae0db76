package com.calretro.busquery.prepareData;

import java.util.HashMap;

/**
 * A URL-to-body cache, on when the server config "urlcache" gives a cache time in seconds (0 or empty: off).
 */
public class CacheStore {
	static int cacheTime = 0;
	static HashMap<String, String> bodies = new HashMap<String, String>();
	static HashMap<String, Long> times = new HashMap<String, Long>();

	public static void configure(String cacheTimeText) {
		try {
			// Null, blank or non-numeric text turns the cache off, and every reconfigure empties
			// it.
			cacheTime = Integer.parseInt(cacheTimeText.trim());
		} catch (Exception e) {
			cacheTime = 0;
		}
		synchronized (bodies) {
			bodies.clear();
			times.clear();
		}
	}

	public static String get(String url) {
		if (cacheTime <= 0) return null;
		synchronized (bodies) {
			Long t = times.get(url);
			// The 1000L keeps the product in long arithmetic, so a large cacheTime cannot overflow
			// int. An expired entry reads as a miss but stays in the maps until the same URL is
			// put again.
			if (t == null || System.currentTimeMillis() - t > cacheTime * 1000L) return null;
			return bodies.get(url);
		}
	}

	public static void put(String url, String body) {
		if (cacheTime <= 0) return;
		synchronized (bodies) {
			bodies.put(url, body);
			times.put(url, System.currentTimeMillis());
		}
	}
}
