/*
 * Holds one category's fields in an object that outside code cannot change. Category.Builder fills
 * a private working instance field by field, and create() returns a copy, so later builder calls
 * leave categories already created untouched. Unset text fields stay "", the type defaults to
 * VIDEOS and the schedule id to 0.
 */
package com.welvinia.channelapp;

/**
 * A channel category from the getCategories API. Text fields that were never set read as "", so
 * callers can compare them with equals("").
 */
public class Category {
    public enum Type {VIDEOS, ABOUT, SEARCH, LOGIN}

    /**
     * Every text field starts as "" rather than null. The builder setters store whatever they are
     * given.
     */
    private String mId = "";
    private String mTitle = "";
    private String mDescription = "";
    private Type mType = Type.VIDEOS;
    private String mHLSUrl = "";
    private String mHLSPreRoll = "";
    private String mWebUrl = "";
    /**
     * Stays 0 unless set; CategoryXmlParser also stores 0 for an empty <scheduleid> tag.
     */
    private int mScheduleId;
    private boolean mHasSubcategories;

    /**
     * Private, so outside code gets a Category only through the Builder or the copy constructor.
     */
    private Category() {
    }

    /**
     * Copies every field one by one. Each field is a String, an enum, an int or a boolean, so the
     * copy shares nothing mutable with its source.
     */
    public Category(Category source) {
        mId = source.mId;
        mTitle = source.mTitle;
        mDescription = source.mDescription;
        mType = source.mType;
        mHLSUrl = source.mHLSUrl;
        mHLSPreRoll = source.mHLSPreRoll;
        mWebUrl = source.mWebUrl;
        mScheduleId = source.mScheduleId;
        mHasSubcategories = source.mHasSubcategories;
    }

    public String getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public Type getType() {
        return mType;
    }

    public String getHLSUrl() {
        return mHLSUrl;
    }

    public String getHLSPreRoll() {
        return mHLSPreRoll;
    }

    public String getWebUrl() {
        return mWebUrl;
    }

    public int getScheduleId() {
        return mScheduleId;
    }

    public boolean hasSubcategories() {
        return mHasSubcategories;
    }

    /**
     * Follows SettingsResponse.Builder: setters change a hidden working instance and create
     * returns a copy.
     */
    public static class Builder {
        private final Category instance = new Category();

        public Category create() {
            // Returns a fresh copy on each call, so one builder can make several categories, each
            // a snapshot of the values set so far.
            return new Category(instance);
        }

        public Builder id(String value) {
            instance.mId = value;
            return this;
        }

        public Builder title(String value) {
            instance.mTitle = value;
            return this;
        }

        public Builder description(String value) {
            instance.mDescription = value;
            return this;
        }

        public Builder type(Type value) {
            instance.mType = value;
            return this;
        }

        public Builder hlsUrl(String value) {
            instance.mHLSUrl = value;
            return this;
        }

        public Builder hlsPreRoll(String value) {
            instance.mHLSPreRoll = value;
            return this;
        }

        public Builder webUrl(String value) {
            instance.mWebUrl = value;
            return this;
        }

        public Builder scheduleId(int value) {
            instance.mScheduleId = value;
            return this;
        }

        public Builder hasSubcategories(boolean value) {
            instance.mHasSubcategories = value;
            return this;
        }
    }
}
