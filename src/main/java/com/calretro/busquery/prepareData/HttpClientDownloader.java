package com.calretro.busquery.prepareData;

import com.calretro.busquery.util.ApiConfig;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class HttpClientDownloader {
    public boolean debugEnabled;

    // the body at url (the caller writes it to file), tried nTry times with ApiConfig's timeouts; null when every try fails
    String downloadDataLoop(String url, String file, int nTry) {
        // An nTry of 0 or less makes no request and returns null.
        while (nTry > 0) {
            nTry--;
            try {
                if (debugEnabled) System.out.println("[BUS] Downloading ...." + url + " to " + file);
                HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
                // The timeouts are read on every try, so a change to ApiConfig applies from the
                // next try on.
                con.setConnectTimeout(ApiConfig.connectTimeout);
                con.setReadTimeout(ApiConfig.readTimeout);
                con.setRequestProperty("User-Agent", "Mozilla/5.0");
                // Any status other than 200 uses up one try, with no pause before the next.
                if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    con.disconnect();
                    continue;
                }
                InputStream in = con.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    body.write(buf, 0, n);
                }
                in.close();
                con.disconnect();
                // Decoded as UTF-8 whatever charset the server declares.
                return body.toString("UTF-8");
            } catch (Exception e) {
                if (debugEnabled) e.printStackTrace();
            }
        }
        return null;
    }
}
