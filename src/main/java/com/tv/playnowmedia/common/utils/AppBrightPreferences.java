/*
 * Wraps the private "app_bright" SharedPreferences file, which holds one open counter.
 * from(Context) builds the wrapper, and getAppOpenCount returns 0 until setAppOpenCount has stored
 * a value.
 */
package com.tv.playnowmedia.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The launcher's preferences: how many times the app has been opened.
 */
public class AppBrightPreferences {
    private final SharedPreferences preferences;

    private AppBrightPreferences(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public static AppBrightPreferences from(Context context) {
        return new AppBrightPreferences(context.getSharedPreferences("app_bright", Context.MODE_PRIVATE));
    }

    public int getAppOpenCount() {
        return preferences.getInt("appOpenCount", 0);
    }

    public void setAppOpenCount(int appOpenCount) {
        // apply() updates the in-memory copy at once, so the next read sees the new count, and
        // writes the file in the background.
        preferences.edit().putInt("appOpenCount", appOpenCount).apply();
    }
}
