// Stand-in for Google Play Billing (billing 3.x), which can't be had here; see BillingClient.
package com.android.billingclient.api;

/**
 * A product from the stand-in's product list (stubs/data/billing-products.tsv).
 */
public class SkuDetails {
    private final String sku;
    private final String title;
    private final String description;
    private final String price;
    private final String subscriptionPeriod;
    private final String freeTrialPeriod;

    /**
     * Built from the product-list fields here; the library's SkuDetails is built from a JSON
     * string.
     */
    SkuDetails(String sku, String title, String description, String price, String subscriptionPeriod, String freeTrialPeriod) {
        this.sku = sku;
        this.title = title;
        this.description = description;
        this.price = price;
        this.subscriptionPeriod = subscriptionPeriod;
        this.freeTrialPeriod = freeTrialPeriod;
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getPrice() {
        return price;
    }

    public String getSubscriptionPeriod() {
        return subscriptionPeriod;
    }

    public String getFreeTrialPeriod() {
        return freeTrialPeriod;
    }
}
