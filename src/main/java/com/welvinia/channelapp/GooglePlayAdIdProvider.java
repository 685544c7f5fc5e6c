/*
 * Fetches the Google Play advertising ID and the limit-ad-tracking flag, and delivers them as an
 * AdvertisingIdInfo through a PromiseFuture.
 */
package com.welvinia.channelapp;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.welvinia.channelapp.func.PromiseFuture;

public class GooglePlayAdIdProvider implements IAdIdProvider {
    private final Context context;

    public GooglePlayAdIdProvider(Context context) {
        this.context = context;
    }

    @Override
    public PromiseFuture<AdvertisingIdInfo> getAdIdInfo() {
        return PromiseFuture.asyncTask(() -> {
            // getAdvertisingIdInfo is a blocking call that may not run on the main thread, hence
            // the asyncTask wrapper.
            AdvertisingIdClient.Info advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(this.context);
            return new AdvertisingIdInfo(advertisingIdInfo.getId(), advertisingIdInfo.isLimitAdTrackingEnabled());
        });
    }
}
