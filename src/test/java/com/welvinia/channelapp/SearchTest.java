/*
 * Runs a search from start to finish. The search form's button is enabled only once the query has
 * text, and its click sends an ACTION_SEARCH intent carrying the query. A running
 * CategoryListActivity turns that intent into a start of the list screen for the "search"
 * category, and that list shows the matching videos in order.
 */
package com.welvinia.channelapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SearchTest extends ChannelTestCase {
    @Test
    public void aQueryFromTheFormListsTheMatchingVideos() throws Exception {
        FragmentActivity form = Robolectric.setupActivity(SearchActivity.class);
        Button search = form.findViewById(R.id.searchButton);
        EditText query = form.findViewById(R.id.searchQuery);
        assertFalse(search.isEnabled());
        query.setText("TAPE");
        assertTrue(search.isEnabled());
        search.performClick();

        Intent sent = shadowOf(form).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEARCH, sent.getAction());
        assertEquals("TAPE", sent.getStringExtra(SearchManager.QUERY));
        // The search intent reaches CategoryListActivity through newIntent on an already set-up
        // instance, which then starts the results screen. Its label quotes the query exactly as
        // typed, capitals included.
        ActivityController<CategoryListActivity> categories = Robolectric.buildActivity(CategoryListActivity.class).setup();
        categories.newIntent(sent);

        Intent results = shadowOf(categories.get()).getNextStartedActivity();
        assertEquals("search", results.getStringExtra("categoryId"));
        assertEquals("Search Results - \"TAPE\"", results.getStringExtra("label"));
        FragmentActivity list = VideoListTest.open(results);
        ListView videos = CategoryListTest.loadedList(list, R.id.videoList);
        assertEquals(List.of("The Cabin Tapes", "Episode 1: The Basement"), CategoryListTest.titles(videos));
    }
}
