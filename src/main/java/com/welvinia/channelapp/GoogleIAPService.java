/*
 * Wraps Play Billing subscriptions behind IAPService: it lists the configured subscription SKUs,
 * runs a purchase flow and reports whether the user holds a purchased subscription. Every billing
 * call first goes through ensureBillingConnection, which shares one connection promise and
 * connects only when none is pending or established. Billing callbacks settle promises kept in
 * fields guarded by monitor. A purchase settles later in onPurchasesUpdated, which acknowledges
 * honored purchases and, on success, overrides the memoized subscription check with true.
 * Subscription status comes from a history query followed by the local purchase cache, counting
 * only honored SKUs.
 */
package com.welvinia.channelapp;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.welvinia.channelapp.func.MemoizedPromiseFunction;
import com.welvinia.channelapp.func.PromiseFuture;
import com.welvinia.channelapp.func.SimplePromiseFuture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.joda.time.Period;

public class GoogleIAPService implements IAPService, PurchasesUpdatedListener, BillingClientStateListener, AcknowledgePurchaseResponseListener, SkuDetailsResponseListener {
    /**
     * Subscription SKUs offered for sale, loaded from a resource array when the class initialises.
     */
    private static final Set<String> activeSkus = getSkusFromResource(R.array.googleIAPActiveSkus);
    /**
     * SKUs that count as a held subscription. The static block adds every active SKU, so an active
     * SKU is always honored.
     */
    private static final Set<String> honoredSkus = getSkusFromResource(R.array.googleIAPHonoredSkus);
    /**
     * Shared SKU detail query. It is kept once resolved so later calls reuse the list, and cleared
     * on failure so the next call retries.
     */
    private SimplePromiseFuture<List<SkuDetails>> activeSkuDetailsPromise;
    /**
     * Shared connection promise. null means no connection is pending or established, and the next
     * ensureBillingConnection starts one.
     */
    private SimplePromiseFuture<Void> billingConnectionPromise;
    /**
     * The single outstanding purchase. While it is non-null a second purchase is refused, until a
     * result or failure settles and clears it.
     */
    private SimplePromiseFuture<IAPService.PurchaseResult> purchasePromise;
    /**
     * Guards the three promise fields, which both callers and billing callbacks read and replace.
     */
    private final Object monitor = new Object();
    /**
     * setListener routes purchase results to onPurchasesUpdated. enablePendingPurchases must be
     * called before build in this billing library.
     */
    private final BillingClient billingClient = BillingClient.newBuilder(ChannelApplication.getContext())
            .setListener(this).enablePendingPurchases().build();
    // Subscription status is cached for five minutes
    private final MemoizedPromiseFunction<Boolean, Void> hasSubscriptionFn = new MemoizedPromiseFunction<>(300000L,
            unused -> ensureBillingConnection().thenAwait(() -> {
                // Resolves with processPurchases over the cached subscription purchases, or fails
                // when the cache query fails.
                SimplePromiseFuture<Boolean> future = new SimplePromiseFuture<>();
                // The history query refreshes the local purchase cache before it is read
                this.billingClient.queryPurchaseHistoryAsync("subs", (historyResult, historyList) -> {
                    try {
                        // queryPurchases answers synchronously. A non-zero code becomes a failed
                        // future through the catch below.
                        Purchase.PurchasesResult purchasesResult = this.billingClient.queryPurchases("subs");
                        if (purchasesResult.getResponseCode() != 0) {
                            throw new RuntimeException("Unable to query purchases");
                        }
                        future.set(processPurchases(purchasesResult.getPurchasesList()));
                    } catch (Exception e) {
                        future.fail(e);
                    }
                });
                return future;
            }));

    static {
        // Runs after both field initialisers, so activeSkus is already loaded.
        honoredSkus.addAll(activeSkus);
    }

    private static Set<String> getSkusFromResource(int resourceId) {
        // Duplicate entries in the array collapse into one set element.
        return new HashSet<>(Arrays.asList(ChannelApplication.getContext().getResources().getStringArray(resourceId)));
    }

    @Override // com.welvinia.channelapp.IAPService
    public boolean isConfigured() {
        // True when either resource array has an entry, since honoredSkus includes the active set.
        return !honoredSkus.isEmpty();
    }

    @Override // com.welvinia.channelapp.IAPService
    public PromiseFuture<List<IAPService.Subscription>> getSubscriptions() {
        // Each SkuDetails is wrapped in a SkuSubscription, which parses its period strings once.
        return getActiveSkuDetails()
                .then(list -> Collections.unmodifiableList(Util.mapList(list, SkuSubscription::new)));
    }

    private PromiseFuture<List<SkuDetails>> getActiveSkuDetails() {
        // With no SKUs configured, resolves to an empty list without touching billing.
        if (!isConfigured()) {
            return SimplePromiseFuture.resolve(Collections.emptyList());
        }
        synchronized (this.monitor) {
            SimplePromiseFuture<List<SkuDetails>> activeSkuDetailsPromise = this.activeSkuDetailsPromise;
            if (activeSkuDetailsPromise == null) {
                activeSkuDetailsPromise = new SimplePromiseFuture<>();
                this.activeSkuDetailsPromise = activeSkuDetailsPromise;
                // The detail query runs only after a connection is made. Its answer arrives in
                // onSkuDetailsResponse, with this service as the listener.
                ensureBillingConnection()
                        .thenVoid(() -> this.billingClient.querySkuDetailsAsync(SkuDetailsParams.newBuilder()
                                .setSkusList(new ArrayList<>(activeSkus)).setType("subs").build(), this))
                        .catchError(error -> {
                            // A connection failure fails the pending query and clears it, so the
                            // next call starts over.
                            SimplePromiseFuture<List<SkuDetails>> pendingPromise = this.activeSkuDetailsPromise;
                            synchronized (this.monitor) {
                                this.activeSkuDetailsPromise = null;
                            }
                            if (pendingPromise != null) {
                                pendingPromise.fail(error);
                            }
                            return null;
                        });
            }
            return activeSkuDetailsPromise.getSecured();
        }
    }

    @Override // com.android.billingclient.api.SkuDetailsResponseListener
    public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> list) {
        synchronized (this.monitor) {
            // A response that arrives with no pending query is ignored.
            if (this.activeSkuDetailsPromise != null) {
                if (result.getResponseCode() != 0) {
                    this.activeSkuDetailsPromise.fail(new RuntimeException("Unable to get subscriptions"));
                    this.activeSkuDetailsPromise = null;
                } else {
                    this.activeSkuDetailsPromise.set(Collections.unmodifiableList(list));
                }
            }
        }
    }

    /**
     * Settles the outstanding purchase from the given future at most once. A missing or already
     * finished promise is left alone, and the field is cleared so a new purchase can begin.
     */
    private void settlePurchasePromise(PromiseFuture<IAPService.PurchaseResult> future) {
        synchronized (this.monitor) {
            SimplePromiseFuture<IAPService.PurchaseResult> purchasePromise = this.purchasePromise;
            if (purchasePromise != null && !purchasePromise.isDone()) {
                this.purchasePromise.adopt(future);
                this.purchasePromise = null;
            }
        }
    }

    @Override // com.welvinia.channelapp.IAPService
    public PromiseFuture<IAPService.PurchaseResult> purchase(Activity activity, IAPService.Subscription subscription) {
        SkuDetails details;
        try {
            // Only subscriptions produced by getSubscriptions carry SkuDetails; other
            // implementations are rejected.
            details = ((SkuSubscription) subscription).skuDetails;
        } catch (ClassCastException e) {
            return SimplePromiseFuture.reject(new IllegalArgumentException("subscription must be a SkuSubscription"));
        }
        synchronized (this.monitor) {
            // One purchase at a time; a second call is rejected until the first settles.
            if (this.purchasePromise != null) {
                return SimplePromiseFuture.reject(new IllegalStateException("There is already an outstanding purchase request."));
            }
            SimplePromiseFuture<IAPService.PurchaseResult> future = this.purchasePromise = new SimplePromiseFuture<>();
            ensureBillingConnection().thenVoid(() -> {
                BillingResult result = this.billingClient.launchBillingFlow(activity,
                        BillingFlowParams.newBuilder().setSkuDetails(details).build());
                // launchBillingFlow returns at once. A non-OK code fails the purchase here, while
                // a launched flow settles later in onPurchasesUpdated.
                if (result.getResponseCode() != 0) {
                    Log.e("GOOGLEIAP", "Unable to launch billing flow: " + result.getDebugMessage());
                    settlePurchasePromise(SimplePromiseFuture.reject(new RuntimeException("Unable to launch billing flow")));
                }
            }).catchError(error -> {
                // A connection failure fails the pending purchase and frees the slot for the next
                // one.
                SimplePromiseFuture<IAPService.PurchaseResult> pendingPromise = this.purchasePromise;
                synchronized (this.monitor) {
                    this.purchasePromise = null;
                }
                if (pendingPromise != null) {
                    pendingPromise.fail(error);
                }
                return null;
            });
            return future.getSecured();
        }
    }

    // Acknowledges honored purchases and reports whether any of them is in the purchased state
    private boolean processPurchases(Collection<Purchase> purchases) {
        boolean hasPurchased = false;
        for (Purchase purchase : purchases) {
            if (!honoredSkus.contains(purchase.getSku())) {
                continue;
            }
            // The acknowledgement starts without waiting. Its outcome only reaches
            // onAcknowledgePurchaseResponse.
            if (!purchase.isAcknowledged()) {
                String purchaseToken = purchase.getPurchaseToken();
                ensureBillingConnection()
                        .thenVoid(() -> this.billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchaseToken).build(), this));
            }
            // State 1 is the purchased state, so a purchase in any other state, such as pending,
            // is not counted.
            if (purchase.getPurchaseState() == 1) {
                hasPurchased = true;
            }
        }
        return hasPurchased;
    }

    @Override // com.welvinia.channelapp.IAPService
    public PromiseFuture<Boolean> hasSubscription() {
        // Every call passes the same null argument, so all callers share one memoized result and
        // its cache period.
        return this.hasSubscriptionFn.run(null);
    }

    /**
     * Calls startConnection only when no promise exists, and concurrent callers share that
     * promise. onBillingSetupFinished or onBillingServiceDisconnected later settles or clears it.
     */
    private PromiseFuture<Void> ensureBillingConnection() {
        synchronized (this.monitor) {
            SimplePromiseFuture<Void> billingConnectionPromise = this.billingConnectionPromise;
            if (billingConnectionPromise == null) {
                billingConnectionPromise = new SimplePromiseFuture<>();
                this.billingConnectionPromise = billingConnectionPromise;
                this.billingClient.startConnection(this);
            }
            return billingConnectionPromise.getSecured();
        }
    }

    private void forcePurchased() {
        // Hands hasSubscriptionFn a resolved true for the same null argument that hasSubscription
        // uses, so a fresh purchase shows without a new query.
        this.hasSubscriptionFn.supplant(null, SimplePromiseFuture.resolve(true));
    }

    @Override // com.android.billingclient.api.PurchasesUpdatedListener
    public void onPurchasesUpdated(BillingResult result, List<Purchase> list) {
        // Code 1 resolves CANCELED, code 7 counts as SUCCESS and marks the user subscribed, code 0
        // depends on the purchase list, and any other code resolves FAILURE. Failures resolve
        // rather than reject the purchase promise.
        int responseCode = result.getResponseCode();
        if (responseCode != 0) {
            if (responseCode != 1) {
                // 7: item already owned
                if (responseCode != 7) {
                    Log.e("GOOGLEIAP", "Purchase flow failed: " + result.getDebugMessage());
                    settlePurchasePromise(SimplePromiseFuture.resolve(IAPService.PurchaseResult.FAILURE));
                } else {
                    forcePurchased();
                    settlePurchasePromise(SimplePromiseFuture.resolve(IAPService.PurchaseResult.SUCCESS));
                }
            } else {
                settlePurchasePromise(SimplePromiseFuture.resolve(IAPService.PurchaseResult.CANCELED));
            }
        } else {
            // An OK result with a null list, or with no honored purchase in the purchased state,
            // still resolves FAILURE.
            boolean purchased = false;
            if (list != null) {
                purchased = processPurchases(list);
            }
            if (purchased) {
                forcePurchased();
            }
            settlePurchasePromise(SimplePromiseFuture.resolve(purchased ? IAPService.PurchaseResult.SUCCESS
                    : IAPService.PurchaseResult.FAILURE));
        }
    }

    @Override // com.android.billingclient.api.BillingClientStateListener
    public void onBillingSetupFinished(BillingResult result) {
        synchronized (this.monitor) {
            if (this.billingConnectionPromise != null) {
                // Success leaves the promise resolved so later calls reuse the connection. Failure
                // clears it so the next call reconnects.
                if (result.getResponseCode() == 0) {
                    if (!this.billingConnectionPromise.isDone()) {
                        this.billingConnectionPromise.set(null);
                    }
                } else {
                    Log.e("GOOGLEIAP", "Billing setup failed: " + result.getDebugMessage());
                    if (!this.billingConnectionPromise.isDone()) {
                        this.billingConnectionPromise.fail(new RuntimeException("Billing setup failed"));
                    }
                    this.billingConnectionPromise = null;
                }
            }
        }
    }

    @Override // com.android.billingclient.api.BillingClientStateListener
    public void onBillingServiceDisconnected() {
        synchronized (this.monitor) {
            SimplePromiseFuture<Void> billingConnectionPromise = this.billingConnectionPromise;
            // A disconnect fails any connection still pending and always clears the field. The
            // next billing call then reconnects, even after an earlier successful setup.
            if (billingConnectionPromise != null && !billingConnectionPromise.isDone()) {
                this.billingConnectionPromise.fail(new RuntimeException("Billing service disconnected"));
            }
            this.billingConnectionPromise = null;
        }
    }

    @Override // com.android.billingclient.api.AcknowledgePurchaseResponseListener
    public void onAcknowledgePurchaseResponse(BillingResult result) {
        // Only logged. Neither hasSubscription nor purchase waits for or depends on
        // acknowledgement.
        if (result.getResponseCode() != 0) {
            Log.e("GOOGLEIAP", "Failed to acknowledge purchase: " + result.getDebugMessage());
        }
    }

    private static class SkuSubscription implements IAPService.Subscription {
        private final Period freeTrialPeriod;
        private final SkuDetails skuDetails;
        private final Period subscriptionPeriod;

        /**
         * Missing or empty period strings become null. Others are parsed as ISO-8601 periods: P1M
         * is one month and P7D is seven days.
         */
        private static Period parsePeriod(String str) {
            if (str == null || str.length() == 0) {
                return null;
            }
            return Period.parse(str);
        }

        /**
         * Both periods are parsed once here, and the getters return the stored values.
         */
        public SkuSubscription(SkuDetails skuDetails) {
            this.skuDetails = skuDetails;
            this.subscriptionPeriod = parsePeriod(skuDetails.getSubscriptionPeriod());
            this.freeTrialPeriod = parsePeriod(skuDetails.getFreeTrialPeriod());
        }

        @Override // com.welvinia.channelapp.IAPService.Subscription
        public String getID() {
            return this.skuDetails.getSku();
        }

        @Override // com.welvinia.channelapp.IAPService.Subscription
        public String getTitle() {
            return this.skuDetails.getTitle();
        }

        @Override // com.welvinia.channelapp.IAPService.Subscription
        public String getDescription() {
            return this.skuDetails.getDescription();
        }

        @Override // com.welvinia.channelapp.IAPService.Subscription
        public String getPrice() {
            return this.skuDetails.getPrice();
        }

        @Override // com.welvinia.channelapp.IAPService.Subscription
        public Period getSubscriptionPeriod() {
            return this.subscriptionPeriod;
        }

        @Override // com.welvinia.channelapp.IAPService.Subscription
        public Period getFreeTrialPeriod() {
            return this.freeTrialPeriod;
        }

        public SkuDetails getSkuDetails() {
            return this.skuDetails;
        }
    }

    @Override // com.welvinia.channelapp.IAPService
    public boolean handlesMultipleSubscriptions() {
        // Tells callers that only one subscription is handled.
        return false;
    }
}
