package com.calretro.busquery.prepareData;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

class HostEstimateDownloader {
    // body of a plain HTTP request, tried nTry times; null when every try fails.
    // headers: a Map of request headers, or null. The boolean is not used (every caller passes false).
    String request(String url, String body, String method, Object headers, boolean unused, int connectTimeout, int readTimeout, int nTry) {
        // An nTry of 0 or less makes no request and returns null.
        while (nTry > 0) {
            nTry--;
            // Any exception, a timeout included, uses up one try; tries follow one another with no
            // pause.
            try {
                HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
                con.setRequestMethod(method);
                con.setConnectTimeout(connectTimeout);
                con.setReadTimeout(readTimeout);
                // Set before the caller's headers, so a "User-Agent" entry in headers replaces it.
                con.setRequestProperty("User-Agent", "Mozilla/5.0");
                if (headers != null) {
                    for (Iterator it = ((Map) headers).entrySet().iterator(); it.hasNext(); ) {
                        Map.Entry e = (Map.Entry) it.next();
                        con.setRequestProperty((String) e.getKey(), (String) e.getValue());
                    }
                }
                // A null or empty body sends no request body at all.
                if (body != null && !body.isEmpty()) {
                    con.setDoOutput(true);
                    OutputStream out = con.getOutputStream();
                    out.write(body.getBytes("UTF-8"));
                    out.close();
                }
                // Any status other than 200 counts as a failed try.
                if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    con.disconnect();
                    continue;
                }
                InputStream in = con.getInputStream();
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    reply.write(buf, 0, n);
                }
                in.close();
                con.disconnect();
                // Decoded as UTF-8 whatever charset the server declares.
                return reply.toString("UTF-8");
            } catch (Exception e) {
            }
        }
        return null;
    }
}
