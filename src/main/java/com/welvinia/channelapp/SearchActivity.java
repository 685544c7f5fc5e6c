/*
 * Shows the search screen by using the search_activity layout as its content; it adds no logic of
 * its own.
 */
package com.welvinia.channelapp;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

/**
 * Activity containing the search form.
 */
public class SearchActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_activity);
    }
}
