/*
 * Opens the video and subcategory list screens straight from an intent and checks what they show.
 * listIntent builds an intent with label, categoryId and searchQuery extras, and open starts
 * whatever activity that intent names. LoginTest and SearchTest use both as well.
 * CategoryListTest.loadedList, titles and select read the lists and click on them.
 */
package com.welvinia.channelapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class VideoListTest extends ChannelTestCase {
    static Intent listIntent(Class<?> screen, String label, String categoryId, String searchQuery) {
        return new Intent(RuntimeEnvironment.getApplication(), screen)
            .putExtra("label", label).putExtra("categoryId", categoryId).putExtra("searchQuery", searchQuery);
    }

    @SuppressWarnings("unchecked")
    static FragmentActivity open(Intent intent) throws Exception {
        // The class comes from the intent's component, so an intent that names no component throws
        // NullPointerException here.
        Class<? extends FragmentActivity> screen =
            (Class<? extends FragmentActivity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    @Test
    public void subcategoriesListTheirChildrenAndAnEmptyOneSaysSo() throws Exception {
        FragmentActivity series = open(listIntent(SubcategoryListActivity.class, "Series", "20", null));
        ListView list = CategoryListTest.loadedList(series, R.id.videoList);
        assertEquals(List.of("Season One", "Season Two"), CategoryListTest.titles(list));

        // Selecting Season Two yields the intent for its own list, with categoryId 22. That list
        // has nothing to show, so the screen shows the empty label and hides both the list and the
        // progress bar.
        Intent seasonTwo = CategoryListTest.select(series, list, "Season Two");
        assertEquals("22", seasonTwo.getStringExtra("categoryId"));
        FragmentActivity empty = open(seasonTwo);
        View emptyLabel = empty.findViewById(R.id.emptyCategoryLabel);
        waitFor("the empty label", emptyLabel::isShown);
        assertFalse(empty.findViewById(R.id.videoList).isShown());
        assertFalse(empty.findViewById(R.id.progressBar).isShown());
    }

    @Test
    public void subscriberOnlyVideosAreHiddenAndAClickOpensThePlayer() throws Exception {
        FragmentActivity videos = open(listIntent(VideoListActivity.class, "Found Footage", "10", ""));
        ListView list = CategoryListTest.loadedList(videos, R.id.videoList);
        // Without a subscription, Found Footage lists only The Cabin Tapes.
        assertEquals(List.of("The Cabin Tapes"), CategoryListTest.titles(list));

        Intent player = CategoryListTest.select(videos, list, "The Cabin Tapes");
        assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
        // The clicked Video travels to VideoPlayerActivity as a Serializable extra named video.
        Video video = (Video) player.getSerializableExtra("video");
        assertEquals("http://localhost:8089/media/cabin.wav?seconds=30", video.getUrl());
        // serverLog holds the server's request lines. This one shows the list came from the
        // getVideos command for category 10.
        assertTrue(serverLog().stream().anyMatch(line -> line.startsWith("GET /api/legacy/?cmd=getVideos&CategoryID=10 ")));
    }
}
