/*
 * Provides advertising ID information asynchronously, plus a factory that lazily builds one shared
 * provider. The factory reads a class name from the adIdProvider string resource, creates it
 * reflectively with the application Context, caches it, and falls back to DefaultAdIdProvider when
 * creation fails.
 */
package com.welvinia.channelapp;

import android.content.Context;
import android.util.Log;

import com.welvinia.channelapp.func.PromiseFuture;

import java.lang.reflect.Constructor;

/**
 * Provider for advertising ID information.
 */
public interface IAdIdProvider {
    /**
     * Request advertising ID information.
     */
    PromiseFuture<AdvertisingIdInfo> getAdIdInfo();

    /**
     * Create and cache the ad ID provider.
     */
    class Factory {
        private static IAdIdProvider provider;
        private Factory() {}

        /**
         * Get the IAdIdProvider.
         * <p>
         * @return the provider.
         */
        public static IAdIdProvider getProvider() {
            if (provider == null) {
                Context context = ChannelApplication.getContext();
                try {
                    // The named class must declare a constructor taking exactly one Context; a
                    // missing class or constructor, a constructor exception, or a class that is
                    // not an IAdIdProvider all end in the catch below.
                    Constructor<?> ctor = Class.forName(context.getString(R.string.adIdProvider))
                        .getDeclaredConstructor(Context.class);
                    provider = (IAdIdProvider)ctor.newInstance(context);
                } catch (Exception e) {
                    Log.e("IAdIdProvider.Factory", "Unable to construct ad ID provider: " + e.toString());
                    provider = new DefaultAdIdProvider(context);
                }
            }
            return provider;
        }
    }
}
