/*
 * Turns a categories XML stream into a list of Category objects. parse opens a pull parser, and
 * parseList lets XmlUtil walk the named list tag, calling a handler that here reads one category
 * and appends it. readCategory reads that category's child tags into a Category.Builder. parseList
 * is shared with VideoXmlParser and narrows XmlUtil's broad Exception to the two checked types
 * that callers declare.
 */
package com.welvinia.channelapp;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses {@code <categories><category>...</category></categories>}.
 */
public class CategoryXmlParser {
    public List<Category> parse(InputStream in) throws XmlPullParserException, IOException {
        XmlPullParser parser = XmlUtil.parseXml(in);
        List<Category> categories = new ArrayList<>();
        // Categories are appended in the order the handler is called.
        parseList(parser, "categories", category -> categories.add(readCategory(category)));
        return categories;
    }

    /**
     * XmlUtil.parseXml declares Exception; the parse errors it can raise are passed on as they are.
     */
    static void parseList(XmlPullParser parser, String tagName, XmlUtil.XmlParsingHandler handler)
            throws XmlPullParserException, IOException {
        try {
            XmlUtil.parseXml(parser, tagName, handler);
        } catch (XmlPullParserException | IOException | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static Category readCategory(XmlPullParser parser) throws Exception {
        Category.Builder output = new Category.Builder();
        XmlUtil.parseXml(parser, "category", child -> {
            switch (child.getName()) {
                case "id":
                    output.id(XmlUtil.readTextTag(child));
                    break;
                case "title":
                    output.title(XmlUtil.readTextTag(child));
                    break;
                case "description":
                    output.description(XmlUtil.readTextTag(child));
                    break;
                case "type":
                    output.type(readType(XmlUtil.readTextTag(child)));
                    break;
                case "hlsurl":
                    output.hlsUrl(XmlUtil.readTextTag(child));
                    break;
                case "hlspreroll":
                    output.hlsPreRoll(XmlUtil.readTextTag(child));
                    break;
                case "weburl":
                    output.webUrl(XmlUtil.readTextTag(child));
                    break;
                case "scheduleid":
                    // The trimmed text decides the value: empty or whitespace-only text gives 0,
                    // "42 " gives 42, and text such as "abc" makes Integer.parseInt throw
                    // NumberFormatException, which parseList passes on unchanged.
                    String scheduleId = XmlUtil.readTextTag(child).trim();
                    output.scheduleId(scheduleId.isEmpty() ? 0 : Integer.parseInt(scheduleId));
                    break;
                case "hassubcategories":
                    output.hasSubcategories(XmlUtil.readBooleanTag(child));
                    break;
                default:
                    // Any tag not listed goes to XmlUtil.skip and leaves the Category unchanged.
                    XmlUtil.skip(child);
            }
        });
        return output.create();
    }

    /**
     * Matching is exact and case-sensitive. "about", "search" and "login" map to their types, and
     * anything else, "" or "About" included, becomes VIDEOS.
     */
    private static Category.Type readType(String type) {
        switch (type) {
            case "about":
                return Category.Type.ABOUT;
            case "search":
                return Category.Type.SEARCH;
            case "login":
                return Category.Type.LOGIN;
            default:
                return Category.Type.VIDEOS;
        }
    }
}
