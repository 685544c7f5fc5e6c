package com.welvinia.channelapp;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * One row per category showing its title. The rows are activated when checked, so the selected
 * category stays highlighted.
 */
public class CategoryListAdapter extends ArrayAdapter<Category> {
    public CategoryListAdapter(Context context, List<Category> categories) {
        super(context, android.R.layout.simple_list_item_activated_1, categories);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) super.getView(position, convertView, parent);
        row.setText(getItem(position).getTitle());
        return row;
    }
}
