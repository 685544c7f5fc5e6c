/*
 * Provides an advertising id that is a random UUID, created on first use and then reused from
 * private preferences. doNotTrack is always false, and the result is returned as an
 * already-resolved promise.
 */
package com.welvinia.channelapp;

import android.content.Context;
import android.content.SharedPreferences;

import com.welvinia.channelapp.func.PromiseFuture;
import com.welvinia.channelapp.func.SimplePromiseFuture;

import java.util.UUID;

/**
 * A default implementation of {@link IAdIdProvider} that simply returns
 * a local UUID.
 */
public class DefaultAdIdProvider implements IAdIdProvider {
    private final Context context;

    public DefaultAdIdProvider(Context context) {
        this.context = context;
    }

    @Override
    public PromiseFuture<AdvertisingIdInfo> getAdIdInfo() {
        SharedPreferences prefs = this.context.getSharedPreferences("IAdvertisingIdInfo", Context.MODE_PRIVATE);

        String adId = prefs.getString("adId", null);
        // The first call generates and stores the id; apply saves it asynchronously, while later
        // calls read it back.
        if (adId == null) {
            adId = UUID.randomUUID().toString();
            prefs.edit().putString("adId", adId).apply();
        }

        return SimplePromiseFuture.resolve(new AdvertisingIdInfo(adId, false));
    }
}
