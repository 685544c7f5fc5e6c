/*
 * Reads XML with Android's pull parser. parseXml(InputStream) places a parser on the root element,
 * and skip and the readers each advance it from a START_TAG. The handler-based parseXml walks the
 * direct children of the current element. It passes each child to a handler unless the child's
 * platform attribute names a platform other than the one fixed at class load.
 */
package com.welvinia.channelapp;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlUtil {
    private static final String mPlatform;
    static {
        // Evaluated once when the class loads, so the application context must already exist; the
        // boolean resource picks between the two platform names.
        mPlatform = ChannelApplication.getContext().getResources().getBoolean(R.bool.isAmazon) ?
                "amazon" : "google"; }

    public static XmlPullParser parseXml(InputStream in)
            throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(in, null);
        parser.nextTag();
        return parser;
    }

    public static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        // Depth counts open elements; e.g. from <a> over <a><b/></a>: START b gives 2, END b gives
        // 1, END a gives 0, so the parser stops on the element's own END_TAG.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    public static boolean readBooleanTag(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Consumes the element's text; matching ignores case, and any other value, including empty
        // text, reads as false.
        switch (readText(parser).toLowerCase()) {
            case "1":
            case "t":
            case "true":
            case "y":
            case "yes":
                return true;
            default:
                return false;
        }
    }

    public static String readTextTag(XmlPullParser parser) throws XmlPullParserException, IOException {
        return readTextTag(parser, parser.getName());
    }

    public static String readTextTag(XmlPullParser parser, String tagName) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, tagName);
        // readText stops on the first non-text event, so the element must hold only text for this
        // END_TAG check to pass.
        String text = readText(parser);
        parser.require(XmlPullParser.END_TAG, null, tagName);
        return text;
    }

    public static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        StringBuilder sb = new StringBuilder();
        while (parser.next() == XmlPullParser.TEXT) {
            sb.append(parser.getText());
        }
        return sb.toString();
    }

    public static void parseXml(XmlPullParser parser, final String tagName,
                                XmlParsingHandler handler) throws Exception {
        parser.require(XmlPullParser.START_TAG, null, tagName);
        // The handler must leave the parser on its child's END_TAG; next() then reaches the next
        // sibling or this element's END_TAG.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            // Elements meant for another platform are skipped.
            String platform = parser.getAttributeValue(null, "platform");
            // An absent or empty platform attribute means the element applies everywhere.
            if(platform != null && !platform.isEmpty() && !platform.equals(mPlatform)) {
                skip(parser);
            } else {
                handler.run(parser);
            }
        }
    }

    public interface XmlParsingHandler {
        void run(XmlPullParser parser) throws  Exception;
    }
}
