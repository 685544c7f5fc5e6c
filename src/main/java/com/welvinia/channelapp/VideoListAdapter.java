/*
 * Adapts a list of Video objects to simple_list_item_1 rows. getView lets ArrayAdapter create or
 * reuse the row TextView, then replaces its text with the video's title instead of the item's
 * toString().
 */
package com.welvinia.channelapp;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * One row per video showing its title.
 */
public class VideoListAdapter extends ArrayAdapter<Video> {
    public VideoListAdapter(Context context, List<Video> videos) {
        super(context, android.R.layout.simple_list_item_1, videos);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) super.getView(position, convertView, parent);
        row.setText(getItem(position).getTitle());
        return row;
    }
}
