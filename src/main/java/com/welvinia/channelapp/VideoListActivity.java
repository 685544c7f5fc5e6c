/*
 * Shows VideoListFragment in one pane, built from the intent's "label", "categoryId" and
 * "searchQuery" extras, with true as its last argument.
 */
package com.welvinia.channelapp;

import android.content.Intent;

import androidx.fragment.app.Fragment;

public class VideoListActivity extends SinglePaneActivity {
    @Override
    protected Fragment createFragment(Intent intent) {
        return VideoListFragment.newInstance(intent.getStringExtra("label"), intent.getStringExtra("categoryId"),
            intent.getStringExtra("searchQuery"), true);
    }
}
