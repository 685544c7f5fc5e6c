/*
 * Feeds small XML strings through XmlUtil, CategoryXmlParser and VideoXmlParser and checks the
 * values read back. xml turns each string into a UTF-8 stream for them. In the XmlUtil tests,
 * parseXml(parser, tag, callback) hands each child of the named root element to the callback,
 * which either reads that child with a read method or passes over it with XmlUtil.skip.
 */
package com.welvinia.channelapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

/**
 * XmlUtil's rules and the category and video parsers built on them.
 */
@RunWith(RobolectricTestRunner.class)
public class ParsingTest {
    private static ByteArrayInputStream xml(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void elementsForAnotherPlatformAreSkipped() throws Exception {
        // The element with platform="amazon" is dropped. The ones with "google", an empty platform
        // and no platform attribute are all read, so three texts come back in document order.
        XmlPullParser parser = XmlUtil.parseXml(xml(
            "<r><a platform=\"amazon\"><b/></a><a platform=\"google\">g</a><a platform=\"\">all</a><a>x</a></r>"));
        List<String> read = new ArrayList<>();
        XmlUtil.parseXml(parser, "r", child -> read.add(XmlUtil.readTextTag(child)));
        assertEquals(List.of("g", "all", "x"), read);
    }

    @Test
    public void booleanTagsAcceptOnlyTheTrueWordsAndSkipPassesWholeElements() throws Exception {
        // YES, t, 1 and y read as true, so case does not matter. " true" with a leading space,
        // "no" and an empty element read as false, so the text is not trimmed. The nested element
        // with its deeper children is skipped whole, so the final <b>y</b> still arrives as the
        // seventh value.
        XmlPullParser parser = XmlUtil.parseXml(xml(
            "<r><b>YES</b><b>t</b><b>1</b><b> true</b><b>no</b><b/><nested><x><y/></x></nested><b>y</b></r>"));
        List<Boolean> read = new ArrayList<>();
        XmlUtil.parseXml(parser, "r", child -> {
            if (child.getName().equals("nested")) {
                XmlUtil.skip(child);
            } else {
                read.add(XmlUtil.readBooleanTag(child));
            }
        });
        assertEquals(List.of(true, true, true, false, false, false, true), read);
    }

    @Test
    public void categoriesReadTheirFieldsAndDefaults() throws Exception {
        List<Category> categories = new CategoryXmlParser().parse(xml("<categories>"
            + "<category><id>5</id><title>Live</title><hlsurl>http://h/live.m3u8</hlsurl><unknown><x/></unknown></category>"
            + "<category><id>6</id><type>about</type><description>d</description><scheduleid>7</scheduleid>"
            + "<hassubcategories>true</hassubcategories></category>"
            + "<category platform=\"amazon\"><id>7</id></category>"
            + "<category><type>search</type></category><category><type>login</type></category></categories>"));
        // Of the five category elements, the one for platform amazon is dropped, which leaves
        // four.
        assertEquals(4, categories.size());
        Category live = categories.get(0);
        assertEquals("5", live.getId());
        assertEquals("http://h/live.m3u8", live.getHLSUrl());
        // Fields absent from the XML read as empty strings, 0 for scheduleid, VIDEOS for type and
        // false for hassubcategories. The unknown element with its own child does not stop the
        // parse.
        assertEquals("", live.getWebUrl());
        assertEquals("", live.getHLSPreRoll());
        assertEquals(0, live.getScheduleId());
        assertEquals(Category.Type.VIDEOS, live.getType());
        assertFalse(live.hasSubcategories());
        Category about = categories.get(1);
        assertEquals(Category.Type.ABOUT, about.getType());
        assertEquals(7, about.getScheduleId());
        assertTrue(about.hasSubcategories());
        assertEquals(Category.Type.SEARCH, categories.get(2).getType());
        assertEquals(Category.Type.LOGIN, categories.get(3).getType());
    }

    @Test
    public void subscriberOnlyVideosAreHiddenFromNonSubscribers() throws Exception {
        List<Video> videos = new VideoXmlParser().parse(xml("<videos>"
            + "<video><id>1</id><title>Free</title><url>u1</url><preroll>p1</preroll></video>"
            + "<video><id>2</id><title>Paid</title><url>u2</url><subscriberonly>true</subscriberonly></video></videos>"));
        assertEquals("p1", videos.get(0).getPreRoll());
        // The first video has no subscriberonly tag and is allowed for everyone. The second is
        // hidden from NOT_SUBSCRIBED and allowed for SUBSCRIBED.
        assertEquals(Video.Access.ALLOW, videos.get(0).getAccess(SubscriptionUtil.Status.NOT_SUBSCRIBED));
        assertEquals(Video.Access.HIDE, videos.get(1).getAccess(SubscriptionUtil.Status.NOT_SUBSCRIBED));
        assertEquals(Video.Access.ALLOW, videos.get(1).getAccess(SubscriptionUtil.Status.SUBSCRIBED));
    }
}
