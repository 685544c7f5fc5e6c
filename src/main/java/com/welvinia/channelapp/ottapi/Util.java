/*
 * Builds query URLs and fetches XML responses for the ottapi package. makeXmlRequest reads the
 * entire body through XmlDownloader into memory, then hands a fresh in-memory stream to
 * XmlUtil.parseXml, so the network stream is already closed before parsing starts.
 */
package com.welvinia.channelapp.ottapi;

import com.welvinia.channelapp.XmlDownloader;
import com.welvinia.channelapp.XmlUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Util {
    /**
     * Appends the parameters, URL-encoded, as the query string.
     */
    public static String buildUrl(String endpoint, Map<String, String> params) throws UnsupportedEncodingException {
        StringBuilder url = new StringBuilder(endpoint);
        // An endpoint that already carries a query gets '&' before its first parameter; for
        // example, "a?x=1" with {y: "b c"} becomes "a?x=1&y=b+c".
        char separator = endpoint.contains("?") ? '&' : '?';
        for (Map.Entry<String, String> param : params.entrySet()) {
            url.append(separator)
                .append(URLEncoder.encode(param.getKey(), "utf-8"))
                .append('=')
                .append(URLEncoder.encode(param.getValue(), "utf-8"));
            separator = '&';
        }
        return url.toString();
    }

    /**
     * Downloads the whole response and returns a parser on its root tag.
     */
    public static XmlPullParser makeXmlRequest(String url) throws IOException, XmlPullParserException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // try-with-resources closes the network stream even if a read fails; an HTTP error status
        // has already thrown inside getStream.
        try (InputStream in = XmlDownloader.getStream(url)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
        }
        return XmlUtil.parseXml(new ByteArrayInputStream(body.toByteArray()));
    }
}
