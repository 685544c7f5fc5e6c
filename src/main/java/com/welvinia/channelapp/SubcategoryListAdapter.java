package com.welvinia.channelapp;

import android.content.Context;

import java.util.List;

/**
 * A category's children, in the same rows as the category list.
 */
public class SubcategoryListAdapter extends CategoryListAdapter {
    public SubcategoryListAdapter(Context context, List<Category> subcategories) {
        super(context, subcategories);
    }
}
