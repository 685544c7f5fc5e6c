package com.welvinia.channelapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.welvinia.channelapp.func.PromiseFuture;
import com.welvinia.channelapp.func.SimplePromiseFuture;

/**
 * The user's subscription, from the IAP service or from a sign-in in LoginActivity.
 */
public class SubscriptionUtil {
    public enum Status {SUBSCRIBED, NOT_SUBSCRIBED}

    private static SharedPreferences getPreferences() {
        return ChannelApplication.getContext().getSharedPreferences("subscription", Context.MODE_PRIVATE);
    }

    /**
     * Records whether the signed-in account has a subscription.
     */
    static void setSignedInSubscriber(boolean subscribed) {
        getPreferences().edit().putBoolean("signedInSubscriber", subscribed).apply();
    }

    /**
     * SUBSCRIBED when a sign-in found a subscription or the configured IAP service reports one. An
     * IAP service that can't answer counts as no subscription.
     */
    public static PromiseFuture<Status> hasSubscription() {
        if (getPreferences().getBoolean("signedInSubscriber", false)) {
            return SimplePromiseFuture.resolve(Status.SUBSCRIBED);
        }
        IAPService iap = IAPService.Factory.getInstance();
        if (iap == null || !iap.isConfigured()) {
            return SimplePromiseFuture.resolve(Status.NOT_SUBSCRIBED);
        }
        return iap.hasSubscription().then(
            subscribed -> subscribed ? Status.SUBSCRIBED : Status.NOT_SUBSCRIBED,
            err -> Status.NOT_SUBSCRIBED);
    }

    public static void startNonIAPSignUp(Activity activity) {
        activity.startActivity(new Intent(activity, LoginActivity.class));
    }

    public static void signUpSuccessful(Activity activity) {
        activity.startActivity(new Intent(activity, CategoryListActivity.class));
        activity.finish();
    }
}
