/*
 * Base for screens that show one fragment. onCreate sets fragment_activity and adds the fragment
 * that createFragment builds from the starting intent.
 */
package com.welvinia.channelapp;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Hosts one fragment, made from the starting intent's extras, in single pane.
 */
abstract class SinglePaneActivity extends FragmentActivity {
    protected abstract Fragment createFragment(Intent intent);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_activity);
        // Added only on a first start. After recreation the fragment manager restores the existing
        // fragment, and adding again would stack a duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                .add(R.id.fragmentFrame, createFragment(getIntent()))
                .commit();
        }
    }
}
