package com.welvinia.channelapp;

/**
 * Information about the user's ad ID preference and device ID in a single
 * object. Returned by {@link IAdIdProvider}.
 */
public class AdvertisingIdInfo {
    private final String id;
    /**
     * Immutable: both fields are set once in the constructor and never change.
     */
    private final boolean doNotTrack;

    public AdvertisingIdInfo(String id, boolean doNotTrack) {
        this.id = id;
        this.doNotTrack = doNotTrack;
    }

    public String getId() {
        return this.id;
    }

    public boolean getDoNotTrack() {
        return doNotTrack;
    }
}
