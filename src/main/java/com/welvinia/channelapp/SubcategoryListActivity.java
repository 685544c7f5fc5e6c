/*
 * Shows SubcategoryListFragment in one pane for the intent's "label" and "categoryId" extras,
 * passing true as its third argument.
 */
package com.welvinia.channelapp;

import android.content.Intent;

import androidx.fragment.app.Fragment;

public class SubcategoryListActivity extends SinglePaneActivity {
    @Override
    protected Fragment createFragment(Intent intent) {
        return SubcategoryListFragment.newInstance(intent.getStringExtra("label"), intent.getStringExtra("categoryId"), true);
    }
}
