/*
 * Holds the settings from a getSettings reply as a read-only value object, with a nested
 * AboutSettings for the about block. Both types are built the same way: a Builder owns one private
 * mutable instance, its fluent setters write that instance's fields directly, and create() passes
 * it to the public copy constructor so each result is a separate object. Since neither value class
 * has setters, fields change only on a Builder's instance before create. Unset fields keep Java
 * defaults: false for booleans and null for strings and AboutSettings.
 */
package com.welvinia.channelapp.ottapi;

public class SettingsResponse {
    /**
     * Each field matches one tag of the settings reply; the nested Builder can write these private
     * fields directly.
     */
    private boolean mHasSubscriptions;
    private String mInChannelUpgradeCode;
    private String mWebTVDomain;
    private String mVastURL;
    /**
     * Null when the reply had no about element.
     */
    private AboutSettings mAboutSettings;
    private boolean mHasPrivacyPolicy;
    private boolean mHasTermsOfUse;
    private boolean mSearchEnabled;
    private boolean mShowVideoViews;
    private boolean mShowVideoDate;
    private String mDisqusShortname;
    private boolean mChangePlaybackRate;
    private String mAnalyticsEndpoint;
    private String mAPIOTTBaseURL;
    private String mAPIAuthBaseURL;
    private String mAPIStoreBaseURL;
    private boolean mAllowDonations;
    private String mDonateButtonText;
    private String mDonateMessage;
    private String mDonateTerms;
    private String mDonateStripeKey;

    /**
     * Private, so only the nested Builder makes empty instances; other code gets objects from
     * create() or by copying.
     */
    private SettingsResponse() {
    }

    /**
     * Field-by-field copy used by Builder.create; a new field must be added here too or copies
     * lose it. AboutSettings is shared by reference rather than copied, and it too exposes only
     * getters.
     */
    public SettingsResponse(SettingsResponse source) {
        mHasSubscriptions = source.mHasSubscriptions;
        mInChannelUpgradeCode = source.mInChannelUpgradeCode;
        mWebTVDomain = source.mWebTVDomain;
        mVastURL = source.mVastURL;
        mAboutSettings = source.mAboutSettings;
        mHasPrivacyPolicy = source.mHasPrivacyPolicy;
        mHasTermsOfUse = source.mHasTermsOfUse;
        mSearchEnabled = source.mSearchEnabled;
        mShowVideoViews = source.mShowVideoViews;
        mShowVideoDate = source.mShowVideoDate;
        mDisqusShortname = source.mDisqusShortname;
        mChangePlaybackRate = source.mChangePlaybackRate;
        mAnalyticsEndpoint = source.mAnalyticsEndpoint;
        mAPIOTTBaseURL = source.mAPIOTTBaseURL;
        mAPIAuthBaseURL = source.mAPIAuthBaseURL;
        mAPIStoreBaseURL = source.mAPIStoreBaseURL;
        mAllowDonations = source.mAllowDonations;
        mDonateButtonText = source.mDonateButtonText;
        mDonateMessage = source.mDonateMessage;
        mDonateTerms = source.mDonateTerms;
        mDonateStripeKey = source.mDonateStripeKey;
    }

    /**
     * Defaults to false when the tag is absent, so false also covers a missing tag.
     */
    public boolean hasSubscriptions() {
        return mHasSubscriptions;
    }

    /**
     * Taken from the id attribute of the inchannelupgrade tag; null when the tag or the attribute
     * is missing.
     */
    public String getInChannelUpgradeCode() {
        return mInChannelUpgradeCode;
    }

    public String getWebTVDomain() {
        return mWebTVDomain;
    }

    public String getVastURL() {
        return mVastURL;
    }

    public AboutSettings getAboutSettings() {
        return mAboutSettings;
    }

    public boolean hasPrivacyPolicy() {
        return mHasPrivacyPolicy;
    }

    public boolean hasTermsOfUse() {
        return mHasTermsOfUse;
    }

    public boolean isSearchEnabled() {
        return mSearchEnabled;
    }

    public boolean showVideoViews() {
        return mShowVideoViews;
    }

    public boolean showVideoDate() {
        return mShowVideoDate;
    }

    public String getDisqusShortname() {
        return mDisqusShortname;
    }

    public boolean canChangePlaybackRate() {
        return mChangePlaybackRate;
    }

    public String getAnalyticsEndpoint() {
        return mAnalyticsEndpoint;
    }

    public String getAPIOTTBaseURL() {
        return mAPIOTTBaseURL;
    }

    public String getAPIAuthBaseURL() {
        return mAPIAuthBaseURL;
    }

    public String getAPIStoreBaseURL() {
        return mAPIStoreBaseURL;
    }

    /**
     * The donation flag and the four donate values are read from separate tags, so true here does
     * not mean the texts or the key were set.
     */
    public boolean allowDonations() {
        return mAllowDonations;
    }

    public String getDonateButtonText() {
        return mDonateButtonText;
    }

    public String getDonateMessage() {
        return mDonateMessage;
    }

    public String getDonateTerms() {
        return mDonateTerms;
    }

    public String getDonateStripeKey() {
        return mDonateStripeKey;
    }

    /**
     * Same pattern as the outer class: private empty constructor, public copy constructor and a
     * Builder that copies on create.
     */
    public static class AboutSettings {
        /**
         * Set only through Builder.id; the parser in SettingsAPIClient never calls it, so parsed
         * values have a null ID.
         */
        private String mID;
        private String mTitle;
        private String mSubtitle;
        private String mDescription;
        private String mImage;

        private AboutSettings() {
        }

        /**
         * Copies all five fields, so each object from Builder.create is independent of the
         * builder.
         */
        public AboutSettings(AboutSettings source) {
            mID = source.mID;
            mTitle = source.mTitle;
            mSubtitle = source.mSubtitle;
            mDescription = source.mDescription;
            mImage = source.mImage;
        }

        public String getID() {
            return mID;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getSubtitle() {
            return mSubtitle;
        }

        public String getDescription() {
            return mDescription;
        }

        public String getImage() {
            return mImage;
        }

        public static class Builder {
            /**
             * The one mutable object this builder writes into; it is never handed out directly.
             */
            private final AboutSettings instance;

            public Builder() {
                instance = new AboutSettings();
            }

            /**
             * Returns a copy, so setters called after create affect only later results. Example:
             * title("A").create() then title("B").create() gives two objects titled A and B.
             */
            public AboutSettings create() {
                return new AboutSettings(instance);
            }

            public Builder id(String value) {
                instance.mID = value;
                return this;
            }

            public Builder title(String value) {
                instance.mTitle = value;
                return this;
            }

            public Builder subtitle(String value) {
                instance.mSubtitle = value;
                return this;
            }

            public Builder description(String value) {
                instance.mDescription = value;
                return this;
            }

            public Builder image(String value) {
                instance.mImage = value;
                return this;
            }
        }
    }

    /**
     * Setters may be called in any order and repeated, with the last value winning, and create may
     * be called more than once.
     */
    public static class Builder {
        private final SettingsResponse instance;

        public Builder() {
            instance = new SettingsResponse();
        }

        /**
         * Copies through the copy constructor, so later builder calls do not change the returned
         * response.
         */
        public SettingsResponse create() {
            return new SettingsResponse(instance);
        }

        public Builder hasSubscriptions(boolean value) {
            instance.mHasSubscriptions = value;
            return this;
        }

        public Builder inChannelUpgradeCode(String value) {
            instance.mInChannelUpgradeCode = value;
            return this;
        }

        public Builder webTVDomain(String value) {
            instance.mWebTVDomain = value;
            return this;
        }

        public Builder vastURL(String value) {
            instance.mVastURL = value;
            return this;
        }

        /**
         * Stores the reference as given, null included.
         */
        public Builder aboutSettings(AboutSettings value) {
            instance.mAboutSettings = value;
            return this;
        }

        public Builder hasPrivacyPolicy(boolean value) {
            instance.mHasPrivacyPolicy = value;
            return this;
        }

        public Builder hasTermsOfUse(boolean value) {
            instance.mHasTermsOfUse = value;
            return this;
        }

        public Builder searchEnabled(boolean value) {
            instance.mSearchEnabled = value;
            return this;
        }

        public Builder showVideoViews(boolean value) {
            instance.mShowVideoViews = value;
            return this;
        }

        public Builder showVideoDate(boolean value) {
            instance.mShowVideoDate = value;
            return this;
        }

        public Builder disqusShortname(String value) {
            instance.mDisqusShortname = value;
            return this;
        }

        public Builder changePlaybackRate(boolean value) {
            instance.mChangePlaybackRate = value;
            return this;
        }

        public Builder analyticsEndpoint(String value) {
            instance.mAnalyticsEndpoint = value;
            return this;
        }

        public Builder apiOttBaseUrl(String value) {
            instance.mAPIOTTBaseURL = value;
            return this;
        }

        public Builder apiAuthBaseUrl(String value) {
            instance.mAPIAuthBaseURL = value;
            return this;
        }

        public Builder apiStoreBaseUrl(String value) {
            instance.mAPIStoreBaseURL = value;
            return this;
        }

        public Builder allowDonations(boolean value) {
            instance.mAllowDonations = value;
            return this;
        }

        public Builder donateButtonText(String value) {
            instance.mDonateButtonText = value;
            return this;
        }

        public Builder donateMessage(String value) {
            instance.mDonateMessage = value;
            return this;
        }

        public Builder donateTerms(String value) {
            instance.mDonateTerms = value;
            return this;
        }

        /**
         * Read back by getDonateStripeKey; SettingsAPIClient fills it from the stripekey tag.
         */
        public Builder donateStripeKey(String value) {
            instance.mDonateStripeKey = value;
            return this;
        }
    }
}
