package com.calretro.busquery.prepareData;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

class PostRequestCallable implements Callable {
    String url;
    int connectTimeout, readTimeout;
    String body, contentType;

    PostRequestCallable(String url, int connectTimeout, int readTimeout, String body, String contentType) {
        this.url = url;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.body = body;
        this.contentType = contentType;
    }

    @Override
    public Object call() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        connection.setRequestProperty("Content-Type", contentType);
        OutputStream out = connection.getOutputStream();
        // The body is always encoded as UTF-8, whatever charset contentType names.
        out.write(body.getBytes("UTF-8"));
        out.close();
        // Any status other than 200, including other 2xx codes such as 201 or 204, returns null
        // instead of throwing, so callers must treat null as failure.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            return null;
        }
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            reply.write(buf, 0, n);
        }
        in.close();
        // The reply is decoded as UTF-8 regardless of any charset the response declares.
        return reply.toString("UTF-8");
    }
}
