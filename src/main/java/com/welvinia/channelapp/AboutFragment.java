/*
 * Builds a fragment whose title and text travel in its arguments Bundle. onCreateView then
 * inflates about_fragment and copies both strings into its two text views.
 */
package com.welvinia.channelapp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * Shows an about category's title and text.
 */
public class AboutFragment extends Fragment {
    public static AboutFragment newInstance(String title, String description) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("description", description);
        AboutFragment fragment = new AboutFragment();
        // Because the strings live in the arguments rather than in fields, the system can recreate
        // the fragment with them after a configuration change.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.about_fragment, container, false);
        ((TextView) view.findViewById(R.id.aboutTitle)).setText(requireArguments().getString("title"));
        ((TextView) view.findViewById(R.id.aboutDescription)).setText(requireArguments().getString("description"));
        return view;
    }
}
