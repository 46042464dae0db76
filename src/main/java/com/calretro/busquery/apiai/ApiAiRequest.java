package com.calretro.busquery.apiai;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

// natural-language query to the api.ai agent
public class ApiAiRequest {
	public static String queryUrl = "https://api.api.ai/v1/query?v=20150910";
	public static String language = "zh-TW";
	
	/**
	 * Sends all queries in one JSON body and returns the reply as UTF-8 text; any failure, an HTTP
	 * error status included, returns an empty string.
	 */
	public static String httpPost(ArrayList<String> queryList, String sessionKey) {
		try {
			JSONObject request = new JSONObject();
			request.put("query", new JSONArray(queryList));
			request.put("lang", language);
			request.put("sessionId", sessionKey);
			
			HttpURLConnection conn = (HttpURLConnection) new URL(queryUrl).openConnection();
			conn.setRequestMethod("POST");
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			// The token is read at call time, so ApiAiId.prepareApiAiId must run before the first
			// query.
			conn.setRequestProperty("Authorization", "Bearer " + ApiAiId.clientAccessToken);
			
			OutputStream os = conn.getOutputStream();
			os.write(request.toString().getBytes("UTF-8"));
			os.close();
			
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int len;
			while ((len = is.read(buf)) > 0) {
				bos.write(buf, 0, len);
			}
			is.close();
			conn.disconnect();
			
			return new String(bos.toByteArray(), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return "";
	}
}
