/*
 * Turns a videos XML stream into a list of Video objects. It reuses CategoryXmlParser.parseList to
 * walk the list and pass on its exceptions, and readVideo reads one video's child tags into a
 * Video.Builder.
 */
package com.welvinia.channelapp;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses {@code <videos><video>...</video></videos>}.
 */
public class VideoXmlParser {
    public List<Video> parse(InputStream in) throws XmlPullParserException, IOException {
        XmlPullParser parser = XmlUtil.parseXml(in);
        List<Video> videos = new ArrayList<>();
        // An exception from readVideo leaves parse by throwing, so no partial list is returned.
        CategoryXmlParser.parseList(parser, "videos", video -> videos.add(readVideo(video)));
        return videos;
    }

    private static Video readVideo(XmlPullParser parser) throws Exception {
        Video.Builder output = new Video.Builder();
        XmlUtil.parseXml(parser, "video", child -> {
            switch (child.getName()) {
                case "id":
                    output.id(XmlUtil.readTextTag(child));
                    break;
                case "title":
                    output.title(XmlUtil.readTextTag(child));
                    break;
                case "url":
                    output.url(XmlUtil.readTextTag(child));
                    break;
                case "preroll":
                    output.preRoll(XmlUtil.readTextTag(child));
                    break;
                case "subscriberonly":
                    // Feeds Video.getAccess, which hides the video unless the status is
                    // SUBSCRIBED.
                    output.subscriberOnly(XmlUtil.readBooleanTag(child));
                    break;
                default:
                    // Tags not listed here go to XmlUtil.skip, so a parsed Video keeps
                    // livePlayoutScheduleId at 0.
                    XmlUtil.skip(child);
            }
        });
        return output.create();
    }
}
