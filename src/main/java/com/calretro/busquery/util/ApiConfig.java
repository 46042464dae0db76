package com.calretro.busquery.util;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeMap;

// MOTC (PTX / TDX) web API settings: base URLs, request counters, keys, tokens and timeouts
public class ApiConfig {
	public static String motcRoot = "https://tdx.transportdata.tw/api/basic";
	/**
	 * buildBaseUrl("traffic") uses this root; every other type uses motcRoot.
	 */
	public static String motcRootTraffic = "https://tdx.transportdata.tw/api/basic";
	/**
	 * Used only for "TRA" URLs; set it through setV3Path so AppSettings.traVersion stays in step.
	 */
	public static String v3Path = "v2";
	
	/**
	 * TreeMap keeps the summary keys sorted; every access is synchronized.
	 */
	private static TreeMap counts = new TreeMap();
	
	// app id / app key pairs
	public static ArrayList customKeys = new ArrayList();
	public static ArrayList hostKeys = new ArrayList();
	private static int keyIndex = 0;
	
	public static HashMap tokenCache = new HashMap();
	public static int tokenTtl = 3600;
	public static String hostTokenUrl = "";
	public static boolean hostServerMode = false;
	public static boolean bNeedSignature = false;
	public static String customRouting = "";
	
	public static int connectTimeout = 20000;
	public static int readTimeout = 20000;
	public static int retries = 3;
	
	public static String getBaseUrl() {
		return motcRoot;
	}
	
	public static String getV2BaseUrl() {
		return motcRoot + "/v2";
	}
	
	/**
	 * E.g. "TRA" with v3Path "v3" gives motcRoot + "/v3", and any other type gives the v2 base.
	 * type must not be null.
	 */
	public static String buildBaseUrl(String type) {
		if (type.equals("traffic")) {
			return motcRootTraffic + "/v2";
		} else if (type.equals("TRA")) {
			return motcRoot + "/" + v3Path;
		}
		return getV2BaseUrl();
	}
	
	public static void setV3Path(String path) {
		v3Path = path;
		AppSettings.traVersion = path;
	}
	
	public static synchronized void incrementCount(String key) {
		Integer count = (Integer) counts.get(key);
		// The first call for a key stores 1.
		counts.put(key, (count == null) ? 1 : count + 1);
	}
	
	/**
	 * E.g. counts {a=2, b=1} give "a:2,b:1"; empty counts give "".
	 */
	public static synchronized String getCountsSummary() {
		StringBuilder sb = new StringBuilder();
		for (Iterator iter = counts.keySet().iterator(); iter.hasNext();) {
			String key = (String) iter.next();
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append(key + ":" + counts.get(key));
		}
		return sb.toString();
	}
	
	public static synchronized void resetCounters() {
		counts.clear();
	}
	
	// "appId:appKey,appId:appKey,..."; a key starting with "EN" is interleaved
	private static void parseKeys(String text, ArrayList keys) {
		// Items without ":" and duplicates are dropped; custom keys build up across calls, while
		// host keys are cleared first.
		String[] items = text.split(",");
		for (int i = 0; i < items.length; i++) {
			String item = items[i].trim();
			if (item.startsWith("EN")) {
				// E.g. "ENa_:_b" becomes "a:b".
				item = deinterleave(item.substring(2));
			}
			if (item.contains(":") && !keys.contains(item)) {
				keys.add(item);
			}
		}
	}
	
	public static void parseCustomKeys(String text) {
		parseKeys(text, customKeys);
	}
	
	public static void parseHostKeys(String text) {
		hostKeys.clear();
		parseKeys(text, hostKeys);
	}
	
	public static void clearTokenCache() {
		tokenCache.clear();
	}
	
	public static void setTokenTtl(int seconds) {
		tokenTtl = seconds;
	}
	
	public static void setHostTokenUrl(String url) {
		hostTokenUrl = url;
	}
	
	public static void setHostServerMode(boolean flag) {
		hostServerMode = flag;
	}
	
	public static void setEnabled(boolean flag) {
		bNeedSignature = flag;
	}
	
	public static void setCustomRouting(String url) {
		customRouting = url;
	}
	
	// "connectTimeout,readTimeout,retries"
	public static void setTimeouts(String params) {
		try {
			String[] items = params.split(",");
			connectTimeout = Integer.parseInt(items[0].trim());
			readTimeout = Integer.parseInt(items[1].trim());
			if (items.length > 2) {
				retries = Integer.parseInt(items[2].trim());
			}
		} catch (Exception e) {
		}
	}
	
	public static void setConnectionParams(String params) {
		setTimeouts(params);
	}
	
	public static void initialize() {
		HMAC_SHA1.init();
		resetCounters();
		clearTokenCache();
	}
	
	private static synchronized String nextKey() {
		// Host keys are used only in host-server mode and only when at least one is loaded;
		// otherwise custom keys are used.
		ArrayList keys = hostServerMode && hostKeys.size() > 0 ? hostKeys : customKeys;
		if (keys.size() == 0) {
			return null;
		}
		// Round robin: with 3 keys the order is 0, 1, 2, 0. The index is shared by both lists and
		// wraps when it runs past the current list.
		if (keyIndex >= keys.size()) {
			keyIndex = 0;
		}
		return (String) keys.get(keyIndex++);
	}
	
	// signs a PTX request: x-date header plus an hmac-sha1 Authorization header
	public static void applyTrafficAuth(String url, HttpURLConnection conn, boolean bForceSignature) {
		// Unless signing is enabled or forced, and when no key is loaded, the request goes out
		// unsigned.
		if (!bNeedSignature && !bForceSignature) {
			return;
		}
		
		String key = nextKey();
		if (key == null) {
			return;
		}
		
		try {
			// parseKeys guarantees a ":"; splitting at the first one lets the app key itself
			// contain colons.
			String appId = key.substring(0, key.indexOf(':'));
			String appKey = key.substring(key.indexOf(':') + 1);
			
			// English day and month names in GMT; the signed "x-date: ..." string must match the
			// header byte for byte. A new formatter is made on each call because SimpleDateFormat
			// is not thread-safe.
			SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
			sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
			String xDate = sdf.format(new Date());
			
			// The signature is computed before any header is set, so a failure adds neither
			// header.
			String signature = HMAC_SHA1.signature("x-date: " + xDate, appKey);
			conn.setRequestProperty("x-date", xDate);
			conn.setRequestProperty("Authorization", "hmac username=\"" + appId + "\", algorithm=\"hmac-sha1\", headers=\"x-date\", signature=\"" + signature + "\"");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// keeps the characters at the even positions
	public static String deinterleave(String text) {
		// E.g. "a1b2c" gives "abc"; an empty string gives "".
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < text.length(); i += 2) {
			sb.append(text.charAt(i));
		}
		return sb.toString();
	}
	
	public static String decode(String text) {
		return deinterleave(text);
	}
}
