/*
 * Checks the category list screen against the channel data from the local test server. It covers
 * the row order, with Search first and Login last. It covers the landscape dual-pane layout, which
 * shows a category's videos or the About text beside the list. It also covers the screen each kind
 * of category starts in single-pane mode. The helpers wait for the list's adapter, read row titles
 * through the adapter's views and click rows by title.
 */
package com.welvinia.channelapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

public class CategoryListTest extends ChannelTestCase {
    /**
     * Waits for both an adapter and visibility, so a later count or click sees the loaded rows.
     */
    static ListView loadedList(Activity activity, int listId) throws InterruptedException {
        ListView list = activity.findViewById(listId);
        waitFor("the list", () -> list.getAdapter() != null && list.isShown());
        return list;
    }

    static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Builds each row view without a recycled view and reads it as a TextView, so rows
            // must be plain text views.
            titles.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
        }
        return titles;
    }

    /**
     * Clicks the row with the title and returns the intent of the screen it started.
     */
    static Intent select(Activity activity, ListView list, String title) {
        // A title missing from the list gives position -1.
        list.performItemClick(null, titles(list).indexOf(title), 0);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void theChannelsCategoriesListWithSearchFirstAndLoginLast() throws Exception {
        FragmentActivity activity = Robolectric.setupActivity(CategoryListActivity.class);
        // Search leads, the channel's categories follow, and About and Login close the list.
        assertEquals(List.of("Search", "Found Footage", "Series", "Live", "Midnight Broadcast", "Forum", "Shop",
            "About", "Login"), titles(loadedList(activity, R.id.categoryList)));
    }

    /**
     * The landscape qualifier selects the dual-pane layout, where a video list frame sits beside
     * the category list.
     */
    @Test
    @Config(qualifiers = "land")
    public void dualPaneShowsTheFirstPlainCategoryBesideTheList() throws Exception {
        FragmentActivity activity = Robolectric.setupActivity(CategoryListActivity.class);
        ListView list = loadedList(activity, R.id.categoryList);
        waitFor("the video list", () -> activity.getSupportFragmentManager().findFragmentById(R.id.videoListFrame) != null);
        Fragment videos = activity.getSupportFragmentManager().findFragmentById(R.id.videoListFrame);
        assertTrue(videos instanceof VideoListFragment);
        // Position 1 is expected because position 0 is Search, so the first plain category is the
        // one selected.
        assertEquals(1, list.getCheckedItemPosition());
        assertEquals("Found Footage", ((TextView) videos.getView().findViewById(R.id.categoryLabel)).getText().toString());
        // In dual pane, showing the category starts no new screen.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Clicking About replaces the frame's fragment in place; idling the looper lets that
        // fragment transaction run before the frame is read.
        list.performItemClick(null, titles(list).indexOf("About"), 0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Fragment about = activity.getSupportFragmentManager().findFragmentById(R.id.videoListFrame);
        assertEquals("POV Horror brings you found footage and first-person horror.",
            ((TextView) about.getView().findViewById(R.id.aboutDescription)).getText().toString());
    }

    @Test
    public void eachKindOfCategoryOpensItsScreen() throws Exception {
        FragmentActivity activity = Robolectric.setupActivity(CategoryListActivity.class);
        ListView list = loadedList(activity, R.id.categoryList);

        // Live opens the player directly, with the video id, URL and pre-roll taken from the
        // category.
        Intent live = select(activity, list, "Live");
        assertEquals(VideoPlayerActivity.class.getName(), live.getComponent().getClassName());
        Video liveVideo = (Video) live.getSerializableExtra("video");
        assertEquals("live", liveVideo.getId());
        assertEquals("http://localhost:8089/media/live.wav?seconds=600", liveVideo.getUrl());
        assertEquals("http://localhost:8089/media/live-preroll.wav?seconds=2", liveVideo.getPreRoll());

        Video scheduled = (Video) select(activity, list, "Midnight Broadcast").getSerializableExtra("video");
        // A scheduled category carries a playout schedule id, 7 in the server data, and an empty
        // URL.
        assertEquals(7, scheduled.getLivePlayoutScheduleId());
        assertEquals("", scheduled.getUrl());

        // Forum and Shop are both web links, and each passes its address as the url extra that
        // WebLinkActivity loads.
        assertEquals("https://forum.example.com/povhorror", select(activity, list, "Forum").getStringExtra("url"));
        Intent shop = select(activity, list, "Shop");
        assertEquals(WebLinkActivity.class.getName(), shop.getComponent().getClassName());
        assertEquals("https://shop.example.com/povhorror", shop.getStringExtra("url"));

        assertEquals(LoginActivity.class.getName(), select(activity, list, "Login").getComponent().getClassName());

        Intent about = select(activity, list, "About");
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        assertEquals("POV Horror brings you found footage and first-person horror.", about.getStringExtra("description"));

        // Series opens the subcategory list, with its category id passed as a string extra.
        Intent series = select(activity, list, "Series");
        assertEquals(SubcategoryListActivity.class.getName(), series.getComponent().getClassName());
        assertEquals("20", series.getStringExtra("categoryId"));

        // A plain category opens the video list with an empty search query, not a null one.
        Intent plain = select(activity, list, "Found Footage");
        assertEquals(VideoListActivity.class.getName(), plain.getComponent().getClassName());
        assertEquals("10", plain.getStringExtra("categoryId"));
        assertEquals("", plain.getStringExtra("searchQuery"));
    }
}
