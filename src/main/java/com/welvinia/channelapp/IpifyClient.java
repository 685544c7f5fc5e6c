package com.welvinia.channelapp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * IpifyClient returns user IP address.
 */
public class IpifyClient {

    /**
     * Get the IP address.
     * @return the IP address.
     */
    public static String getIpAddress() throws IOException {
        // Only the first line of the response is returned. The result is null if the body is
        // empty.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(XmlDownloader.getStream("https://api.ipify.org")))) {
            return reader.readLine();
        }
    }
}
