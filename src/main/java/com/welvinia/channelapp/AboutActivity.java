/*
 * Shows AboutFragment in one pane, with the intent's "label" extra as its title and its
 * "description" extra as its text.
 */
package com.welvinia.channelapp;

import android.content.Intent;

import androidx.fragment.app.Fragment;

public class AboutActivity extends SinglePaneActivity {
    @Override
    protected Fragment createFragment(Intent intent) {
        return AboutFragment.newInstance(intent.getStringExtra("label"), intent.getStringExtra("description"));
    }
}
