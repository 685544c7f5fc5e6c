package com.welvinia.channelapp;

import android.app.Activity;
import android.util.Log;

import com.welvinia.channelapp.func.PromiseFuture;

import java.util.List;

import org.joda.time.Period;

/**
 * Used to select the available In-App Purchasing provider.
 */
public interface IAPService {
    /**
     * Is In-App billing configured for use by the channel app?
     */
    boolean isConfigured();

    /**
     * Can this API handle multiple subscriptions?
     */
    boolean handlesMultipleSubscriptions();

    /**
     * Is the user subscribed?
     * Result value is true if user is subscribed, false otherwise.
     */
    PromiseFuture<Boolean> hasSubscription();

    /**
     * Get all the subscriptions.
     */
    PromiseFuture<List<Subscription>> getSubscriptions();

    /**
     * The result for a purchase request.
     */
    enum PurchaseResult {
        /**
         * Purchase was successful.
         */
        SUCCESS,

        /**
         * Purchase was unsuccessful.
         */
        FAILURE,

        /**
         * User canceled the purchase.
         */
        CANCELED
    }

    /**
     * Purchase a subscription.
     * <p>
     * @param subscription the subscription the user wants to purchase.
     * @param activity the activity to use when launching the purchase dialog.
     */
    PromiseFuture<PurchaseResult> purchase(Activity activity, Subscription subscription);

    /**
     * Represents a subscription the user can buy.
     * <p>
     * @see {@link Builder}
     */
    interface Subscription {
        /**
         * Get the subscription ID.
         *
         * @return ID
         */
        String getID();

        /**
         * Get the subscription title.
         *
         * @return title
         */
        String getTitle();

        /**
         * Get the subscription description.
         *
         * @return description
         */
        String getDescription();

        /**
         * Get the subscription price.
         * This should be a properly formatted string including any currency
         * symbols, e.g., "$1.99".
         *
         * @return the price
         */
        String getPrice();

        /**
         * Get the period until the next subscription billing.
         * This is optional, may be null
         *
         * @return the subscription period
         */
        Period getSubscriptionPeriod();

        /**
         * Get the free trial period, if any
         * This is optional, may be null
         *
         * @return the free trial period
         */
        Period getFreeTrialPeriod();

        /**
         * Get a general all-purpose builder for creating subscriptions.
         * This is convenient for building subscriptions on-the-fly.  However,
         * you can also implement a dedicated class instead of using this
         * builder.
         * <p>
         * @return the builder
         */
        static Builder newBuilder() {
            // Each call returns a new, independent builder. No state is shared between builders.
            return new Builder();
        }

        /**
         * A convenience subscription builder.
         */
        class Builder {
            /**
             * id, title and description default to empty strings, so build() gives non-null values
             * when they are never set. The setters can still store null.
             */
            private String id = "";
            private String title = "";
            private String description = "";
            /**
             * price starts null so that build() can tell whether setPrice was ever called.
             */
            private String price;
            /**
             * Both periods stay null unless set, which matches the optional getters that may
             * return null.
             */
            private Period subPeriod;
            private Period freeTrialPeriod;

            /**
             * Fields are written only by build(), and there are no setters, so a built
             * subscription cannot be changed through the Subscription interface.
             */
            private static class BuiltSubscription implements Subscription {
                private String id;
                private String title;
                private String description;
                private String price;
                private Period subPeriod;
                private Period freeTrialPeriod;

                @Override
                public String getID() {
                    return id;
                }

                @Override
                public String getTitle() {
                    return title;
                }

                @Override
                public String getDescription() {
                    return description;
                }

                @Override
                public String getPrice() {
                    return price;
                }

                @Override
                public Period getSubscriptionPeriod() {
                    return subPeriod;
                }

                @Override
                public Period getFreeTrialPeriod() {
                    return freeTrialPeriod;
                }
            }

            /**
             * Build the subscription.
             * @throws IllegalStateException if any options needed to create a
             * subscription have not been set.
             */
            public Subscription build() {
                // Price is the only required value. Any non-null string passes this check,
                // including an empty one.
                if (this.price == null) {
                    throw new IllegalStateException("Price is not set");
                }

                // Values are copied at build time. Later setter calls on the same builder do not
                // affect subscriptions already built, so one builder can produce several variants.
                BuiltSubscription buildSubscription = new BuiltSubscription();
                buildSubscription.id = this.id;
                buildSubscription.title = this.title;
                buildSubscription.description = this.description;
                buildSubscription.price = this.price;
                buildSubscription.subPeriod = this.subPeriod;
                buildSubscription.freeTrialPeriod = this.freeTrialPeriod;
                return buildSubscription;
            }

            /**
             * Set the ID for the subscription (optional)
             */
            public Builder setId(String id) {
                this.id = id;
                return this;
            }

            /**
             * Set the title for the subscription (optional)
             */
            public Builder setTitle(String title) {
                this.title = title;
                return this;
            }

            /**
             * Set the description for the subscription (optional)
             */
            public Builder setDescription(String description) {
                this.description = description;
                return this;
            }

            /**
             * Set the price of the subscription (required)
             * This should be a properly formatted string including any currency
             * symbols, e.g., "$1.99".
             */
            public Builder setPrice(String price) {
                this.price = price;
                return this;
            }

            /**
             * Set the period until the next subscription billing (optional)
             */
            public Builder setSubscriptionPeriod(Period subPeriod) {
                this.subPeriod = subPeriod;
                return this;
            }

            /**
             * Set the free trial period (optional)
             */
            public Builder setFreeTrialPeriod(Period freeTrialPeriod) {
                this.freeTrialPeriod = freeTrialPeriod;
                return this;
            }
        } // class Builder
    } // interface Subscription

    /**
     * Create and cache an IAPService
     */
    class Factory {
        /**
         * instance stays null when no class is configured or creation fails. initialized records
         * that the attempt was made, whatever its outcome.
         */
        private static IAPService instance;
        private static boolean initialized;
        private static final Object monitor = new Object();
        private Factory() {
            // No instances
        }

        /**
         * Get the in-app purchasing service.
         * This will create the service and cache it for subsequent calls.
         *
         * @return the service or null if none has been created.
         */
        public static IAPService getInstance() {
            // The outer check skips locking once creation has been tried. The inner check under
            // monitor lets only one thread perform the lookup.
            if (!initialized) {
                synchronized (monitor) {
                    if (!initialized) {
                        String serviceClass =
                            ChannelApplication
                            .getContext()
                            .getString(R.string.iapService);
                        // An empty iapService resource means no provider, and getInstance then
                        // returns null.
                        if (!serviceClass.isEmpty()) {
                            try {
                                // The named class needs a public no-argument constructor and must
                                // implement IAPService. Any failure is logged and leaves instance
                                // null.
                                instance = (IAPService)Class.forName(serviceClass).newInstance();
                            } catch (Exception e) {
                                Log.e("IAP", "Unable to create IAP service class: " + e.toString());
                            }
                        }
                        // This is set even after a failure, so creation is never retried and later
                        // calls keep returning null.
                        initialized = true;
                    }
                }
            }
            return instance;
        }
    }
}
