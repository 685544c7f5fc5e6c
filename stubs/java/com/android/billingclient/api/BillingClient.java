// Stand-in for Google Play Billing's BillingClient (billing 3.x calls): Google Play can't be had
// here, and a billing service is not rebuilt. It answers unpaid: the products come from
// stubs/data/billing-products.tsv (on the class path), no purchase is found, and a purchase flow
// ends cancelled, unless a test's own call (approvePurchases) lets flows end paid. A product that
// is owned answers ITEM_ALREADY_OWNED. Results reach the listeners on the main looper after the
// calling method has returned, as the real client's do.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    // The store account's purchases, shared by every client as the store's are.
    private static final List<Purchase> ownedPurchases = new ArrayList<>();
    private static boolean approvePurchases;
    private static int connectionFailures;

    /**
     * For tests: while true, a purchase flow ends paid with a new purchase of the product.
     */
    public static synchronized void approvePurchases(boolean approve) {
        approvePurchases = approve;
    }

    /**
     * For tests: the next count connections fail with BILLING_UNAVAILABLE.
     */
    public static synchronized void failConnections(int count) {
        connectionFailures = count;
    }

    /**
     * For tests: forgets every purchase and test setting.
     */
    public static synchronized void reset() {
        ownedPurchases.clear();
        approvePurchases = false;
        connectionFailures = 0;
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean connected;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /**
     * The context is ignored here, while the library's client uses it to reach the Play Store's
     * billing service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Builds with no checks, unlike the library's builder, which throws when no listener is
         * set or pending purchases were not enabled; enablePendingPurchases above does nothing
         * here.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private static BillingResult result(int responseCode, String debugMessage) {
        return new BillingResult(responseCode, debugMessage);
    }

    private static BillingResult disconnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected");
    }

    /**
     * The connection never drops on its own here, since onBillingServiceDisconnected is never
     * called; the library's client reports a lost service through it.
     */
    public void startConnection(BillingClientStateListener listener) {
        handler.post(() -> {
            synchronized (BillingClient.class) {
                connected = connectionFailures == 0;
                if (!connected) {
                    connectionFailures--;
                }
            }
            listener.onBillingSetupFinished(connected ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.BILLING_UNAVAILABLE, "Billing is unavailable"));
        });
    }

    /**
     * The SKU type in the params is not looked at, so products of every type in the file can
     * match, where the library asks for one type only.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        handler.post(() -> {
            if (!connected) {
                listener.onSkuDetailsResponse(disconnected(), null);
                return;
            }
            List<SkuDetails> details = new ArrayList<>();
            for (SkuDetails product : readProducts()) {
                if (params.getSkusList().contains(product.getSku())) {
                    details.add(product);
                }
            }
            listener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), details);
        });
    }

    /**
     * skuType is ignored here and in queryPurchases: every owned purchase is given whatever type
     * is asked for, where the library keeps in-app products and subscriptions apart.
     */
    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener) {
        handler.post(() -> {
            if (!connected) {
                listener.onPurchaseHistoryResponse(disconnected(), null);
                return;
            }
            List<PurchaseHistoryRecord> records = new ArrayList<>();
            for (Purchase purchase : ownedPurchases()) {
                records.add(new PurchaseHistoryRecord(purchase.getSku(), purchase.getPurchaseToken()));
            }
            listener.onPurchaseHistoryResponse(result(BillingResponseCode.OK, ""), records);
        });
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!connected) {
            return new Purchase.PurchasesResult(disconnected(), null);
        }
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK, ""), ownedPurchases());
    }

    /**
     * The activity is ignored and no purchase screen is shown; the outcome rests only on ownership
     * and approvePurchases.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!connected) {
            return disconnected();
        }
        String sku = params.getSkuDetails().getSku();
        handler.post(() -> {
            Purchase purchase = null;
            BillingResult flowResult;
            synchronized (BillingClient.class) {
                if (findOwned(sku, null) != null) {
                    flowResult = result(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned");
                } else if (approvePurchases) {
                    purchase = new Purchase(sku, UUID.randomUUID().toString(), Purchase.PurchaseState.PURCHASED);
                    ownedPurchases.add(purchase);
                    flowResult = result(BillingResponseCode.OK, "");
                } else {
                    flowResult = result(BillingResponseCode.USER_CANCELED, "The purchase was not paid");
                }
            }
            List<Purchase> purchases = null;
            if (purchase != null) {
                purchases = new ArrayList<>();
                purchases.add(purchase);
            }
            purchasesUpdatedListener.onPurchasesUpdated(flowResult, purchases);
        });
        return result(BillingResponseCode.OK, "");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        handler.post(() -> {
            Purchase purchase;
            synchronized (BillingClient.class) {
                purchase = findOwned(null, params.getPurchaseToken());
                if (purchase != null) {
                    purchase.acknowledge();
                }
            }
            listener.onAcknowledgePurchaseResponse(purchase != null ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.ITEM_NOT_OWNED, "No such purchase"));
        });
    }

    private static synchronized List<Purchase> ownedPurchases() {
        return new ArrayList<>(ownedPurchases);
    }

    private static Purchase findOwned(String sku, String purchaseToken) {
        for (Purchase purchase : ownedPurchases) {
            if (purchase.getSku().equals(sku) || purchase.getPurchaseToken().equals(purchaseToken)) {
                return purchase;
            }
        }
        return null;
    }

    /**
     * Tab-separated lines: SKU, title, description, price, ISO billing period, ISO free trial
     * (may be empty). Lines starting with # are comments.
     */
    private static List<SkuDetails> readProducts() {
        List<SkuDetails> products = new ArrayList<>();
        InputStream in = BillingClient.class.getResourceAsStream("/billing-products.tsv");
        if (in == null) {
            return products;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                if (line.trim().isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] f = line.split("\t", -1);
                products.add(new SkuDetails(f[0], f[1], f[2], f[3], f[4], f.length > 5 ? f[5] : ""));
            }
        } catch (IOException e) {
            throw new IllegalStateException("Unable to read billing-products.tsv", e);
        }
        return products;
    }
}
