/*
 * Opens HTTP GET streams for the app's XML requests, sending the app's User-Agent and giving up on
 * connecting or reading after 15 seconds each.
 */
package com.welvinia.channelapp;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class XmlDownloader {
    /**
     * Opens an HTTP GET. A response code of 400 or more is an IOException.
     */
    public static InputStream getStream(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestProperty("User-Agent", ChannelApplication.USER_AGENT);
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        // getResponseCode sends the request and waits for the status, so an error status is thrown
        // before the caller gets any stream.
        int responseCode = conn.getResponseCode();
        if (responseCode >= 400) {
            conn.disconnect();
            throw new IOException("HTTP " + responseCode + " for " + url);
        }
        // The caller must close this stream; on success the connection is not disconnected here.
        return conn.getInputStream();
    }
}
