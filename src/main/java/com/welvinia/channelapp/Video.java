package com.welvinia.channelapp;

import java.io.Serializable;

/**
 * A video from the getVideos API, or a live stream made from a category. Serializable, so it
 * rides in the player's Intent. Text fields that were never set read as "".
 */
public class Video implements Serializable {
    public enum Access {ALLOW, HIDE}

    private String mId = "";
    private String mTitle = "";
    private String mUrl = "";
    private String mPreRoll = "";
    private boolean mSubscriberOnly;
    private int mLivePlayoutScheduleId;

    private Video() {
    }

    public Video(Video source) {
        mId = source.mId;
        mTitle = source.mTitle;
        mUrl = source.mUrl;
        mPreRoll = source.mPreRoll;
        mSubscriberOnly = source.mSubscriberOnly;
        mLivePlayoutScheduleId = source.mLivePlayoutScheduleId;
    }

    public String getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getPreRoll() {
        return mPreRoll;
    }

    public int getLivePlayoutScheduleId() {
        return mLivePlayoutScheduleId;
    }

    /**
     * A subscriber-only video is hidden unless the status is SUBSCRIBED.
     */
    public Access getAccess(SubscriptionUtil.Status status) {
        return mSubscriberOnly && status != SubscriptionUtil.Status.SUBSCRIBED ? Access.HIDE : Access.ALLOW;
    }

    /**
     * Follows SettingsResponse.Builder: setters change a hidden working instance and create
     * returns a copy.
     */
    public static class Builder {
        private final Video instance = new Video();

        public Video create() {
            return new Video(instance);
        }

        public Builder id(String value) {
            instance.mId = value;
            return this;
        }

        public Builder title(String value) {
            instance.mTitle = value;
            return this;
        }

        public Builder url(String value) {
            instance.mUrl = value;
            return this;
        }

        public Builder preRoll(String value) {
            instance.mPreRoll = value;
            return this;
        }

        public Builder subscriberOnly(boolean value) {
            instance.mSubscriberOnly = value;
            return this;
        }

        public Builder livePlayoutScheduleId(int value) {
            instance.mLivePlayoutScheduleId = value;
            return this;
        }
    }
}
