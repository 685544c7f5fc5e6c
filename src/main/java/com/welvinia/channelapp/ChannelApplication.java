/*
 * Gives process-wide access to the application context and the cached channel settings. onCreate
 * stores the instance that getContext reads. Settings come from a memoized promise function that
 * calls the settings API with the accountID resource, using a lifetime of 1000L * 60 * 60 =
 * 3,600,000, which is one hour counted in milliseconds.
 */
package com.welvinia.channelapp;

import android.app.Application;
import android.content.Context;

import com.welvinia.channelapp.func.MemoizedPromiseFunction;
import com.welvinia.channelapp.func.PromiseFuture;
import com.welvinia.channelapp.ottapi.SettingsAPIClient;
import com.welvinia.channelapp.ottapi.SettingsResponse;

public class ChannelApplication extends Application {
    public static final String USER_AGENT = "Gideo Android channel player (com.welvinia.channelapp)";
    private static final MemoizedPromiseFunction<SettingsResponse, Void> channelSettingsPromise =
        new MemoizedPromiseFunction<>(1000L * 60 * 60, v -> {
            return SettingsAPIClient
                .getDefault()
                .getSettings(getContext().getString(R.string.accountID));
        });
    private static ChannelApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static Context getContext(){
        // Valid only after onCreate has stored instance.
        return instance.getApplicationContext();
    }

    /**
     * Get the latest version of the channel configuration settings object from
     * the OTT API.
     *
     * @return {@link PromiseFuture} containing the {@code SettingsResponse}.
     */
    public static PromiseFuture<SettingsResponse> getChannelSettings() {
        // The memoized function takes a Void argument, so null is passed.
        return channelSettingsPromise.run(null);
    }
}
