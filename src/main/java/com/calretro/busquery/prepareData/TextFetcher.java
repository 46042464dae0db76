package com.calretro.busquery.prepareData;

import com.calretro.busquery.util.ApiConfig;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Downloads from the MOTC (TDX) API with an access token: from the host server (ApiConfig host-server mode or a
 * token root), or from the TDX auth endpoint with the configured app id and key. The token is cached for
 * ApiConfig.tokenTtl seconds.
 */
public class TextFetcher {
	public static boolean ksnStopId = false;
	public static boolean checkMotcUpdateTimePeriod = false;
	public static String autoCountDownCity = "";

	static String tokenUrl = ApiEndpoints.schemePrefix(1) + "tdx.transportdata.tw/auth/realms/TDXConnect/protocol/openid-connect/token";

	public String fetchText(String url, String post, int nTry) {
		return fetch(url, post, nTry);
	}

	public String fetch(String url, String post, int nTry) {
		// Zero or negative nTry still makes one attempt.
		if (nTry <= 0) nTry = 1;
		for (int n = 0; n < nTry; n++) {
			try {
				// Counted once per attempt, failed ones included.
				ApiConfig.incrementCount("motc");
				String token = getToken();
				// With no token the request is sent without an authorization header.
				String text = request(url, post, token == null ? null : "Bearer " + token);
				// A null response or any exception moves to the next attempt; after nTry misses
				// the result is null.
				if (text != null) return text;
			} catch (Exception e) {
			}
		}
		return null;
	}

	/**
	 * Synchronized on the class, so concurrent callers wait for one token fetch instead of each
	 * requesting one.
	 */
	synchronized static String getToken() {
		Object[] cached = (Object[]) ApiConfig.tokenCache.get("tdx");
		// cached[1] is the expiry in epoch milliseconds; until then no token request is made.
		if (cached != null && System.currentTimeMillis() < (Long) cached[1]) return (String) cached[0];
		String text = null;
		// A host token URL takes precedence over host-server mode, which takes precedence over the
		// app key.
		if (!ApiConfig.hostTokenUrl.isEmpty()) {
			text = request(ApiConfig.hostTokenUrl, null, null);
		} else if (ApiConfig.hostServerMode) {
			text = BusDataClient.fetchPnameStatus();
		} else {
			// The first custom key holds "id:secret", split at its first ':'.
			String key = ApiConfig.customKeys.size() > 0 ? (String) ApiConfig.customKeys.get(0) : null;
			if (key == null) return null;
			text = request(tokenUrl, "grant_type=client_credentials&client_id=" + URLEncoder.encode(key.substring(0, key.indexOf(':')))
					+ "&client_secret=" + URLEncoder.encode(key.substring(key.indexOf(':') + 1)), null);
		}
		// Blank or failed responses return null and leave the cache unchanged.
		if (text == null || text.trim().isEmpty()) return null;
		String token = text.trim();
		// Accepts a bare token or a JSON body carrying access_token.
		if (token.startsWith("{")) token = new JSONObject(token).getString("access_token");
		// tokenTtl is in seconds: 3600 keeps the token for one hour.
		ApiConfig.tokenCache.put("tdx", new Object[] { token, System.currentTimeMillis() + ApiConfig.tokenTtl * 1000L });
		return token;
	}

	static String request(String url, String post, String authorization) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(ApiConfig.connectTimeout);
			conn.setReadTimeout(ApiConfig.readTimeout);
			if (authorization != null) conn.setRequestProperty("authorization", authorization);
			// identity asks for an uncompressed body, since the stream is read as is.
			conn.setRequestProperty("Accept-Encoding", "identity");
			// A null or empty post sends a GET; fetchAndProcess passes "" for that.
			if (post != null && !post.isEmpty()) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream os = conn.getOutputStream();
				os.write(post.getBytes("UTF-8"));
				os.close();
			}
			// Any status but 200, redirects included, returns null like a failed connection.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = is.read(buf)) > 0) bos.write(buf, 0, n);
			is.close();
			conn.disconnect();
			return new String(bos.toByteArray(), "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}
}
