/*
 * Welcome screen that offers a way to subscribe, chosen by what the in-app purchase service
 * supports. With no configured service it shows one button for the sign-up flow outside in-app
 * purchase. A service that handles multiple subscriptions gets one button that purchases with no
 * specific subscription. Otherwise the available subscriptions are fetched and one button is added
 * for each. Purchases go through iapPurchase, which reports success to SubscriptionUtil and shows
 * a dialog on failure.
 */
package com.welvinia.channelapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class WelcomeActivity extends Activity {
    /**
     * May be null; onCreate treats null the same as an unconfigured service.
     */
    final IAPService iap = IAPService.Factory.getInstance();

    /**
     * Maps subscription period strings, ISO 8601 durations where P1M is one month and P1Y one
     * year, to the word used in button text; any other period looks up to null.
     */
    private static final Map<String, String> periodDescriptions = createPeriodDescriptions();
    private static Map<String, String> createPeriodDescriptions() {
        final Map<String, String> map = new HashMap<>();
        map.put("P1M", "month");
        map.put("P1Y", "year");
        return Collections.unmodifiableMap(map);
    }

    /**
     * Sizes buttons to their content with a 5 dp top margin converted to pixels for this screen;
     * at density 2.0 that is 10 px, and any fraction is cut off by the int cast.
     */
    private LinearLayout.LayoutParams makeButtonLayoutParams() {
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        final int spDp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                5, getResources().getDisplayMetrics());
        params.setMargins(0, spDp, 0, 0);
        return params;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.welcome_activity);

        final LinearLayout subscriptionButtonContainer = (LinearLayout) findViewById(R.id.subscriptionButtonContainer);
        final ProgressBar subscriptionButtonProgressBar = (ProgressBar) findViewById(R.id.subscriptionButtonProgressBar);

        // A missing or unconfigured service falls back to the sign-up flow outside in-app
        // purchase.
        if(iap == null || !iap.isConfigured()) {
            setUpSingleButton(v -> SubscriptionUtil.startNonIAPSignUp(this));
        } else if(iap.handlesMultipleSubscriptions()) {
            // This single button passes no specific subscription to iapPurchase.
            setUpSingleButton(v -> iapPurchase(null));
            subscriptionButtonProgressBar.setVisibility(View.GONE);
        } else {
            iap.getSubscriptions().then(skus -> {
                // An empty list throws here instead of leaving the screen with no subscribe
                // button.
                if (skus.size() == 0) throw new RuntimeException("There are no active skus that can be subscribed.");

                final LinearLayout.LayoutParams buttonParams = makeButtonLayoutParams();

                for (final IAPService.Subscription subscription : skus) {
                    // Subscriptions without a period get no button.
                    if(subscription.getSubscriptionPeriod() == null) continue;
                    final Button subscriptionButton = new Button(WelcomeActivity.this);
                    subscriptionButton.setLayoutParams(buttonParams);
                    // The text format depends on the free trial: the trial variant adds a period
                    // description from PeriodUtil after the title, price and period word.
                    subscriptionButton.setText(
                            subscription.getFreeTrialPeriod() == null
                                    ? getString(R.string.iapSubscriptionSummary,
                                    subscription.getTitle(),
                                    subscription.getPrice(),
                                    periodDescriptions.get(subscription.getSubscriptionPeriod().toString()))
                                    : getString(R.string.iapSubscriptionSummaryWithTrial,
                                    subscription.getTitle(),
                                    subscription.getPrice(),
                                    periodDescriptions.get(subscription.getSubscriptionPeriod().toString()),
                                    PeriodUtil.getPeriodDescription(subscription.getFreeTrialPeriod())));
                    subscriptionButton.setOnClickListener(v -> iapPurchase(subscription));
                    subscriptionButtonContainer.addView(subscriptionButton);
                    // The free-trial notice becomes visible if at least one listed subscription
                    // has a trial.
                    if (subscription.getFreeTrialPeriod() != null) {
                        findViewById(R.id.freeTrialInformation).setVisibility(View.VISIBLE);
                    }
                }
                subscriptionButtonProgressBar.setVisibility(View.GONE);
                return null;
            }).catchError(err -> {
                // Dismissing the dialog finishes the activity, since without the subscription list
                // there is nothing to offer.
                new AlertDialog.Builder(WelcomeActivity.this)
                        .setTitle(R.string.iapGetSubscriptionsFailureTitle)
                        .setMessage(R.string.iapGetSubscriptionsFailureText)
                        .setNeutralButton("OK", null)
                        .setOnDismissListener(d -> finish())
                        .show();
                return null;
            });
        }
    }

    /**
     * Serves both branches that need one generic button; it looks up the container itself and
     * hides the progress bar after adding the button.
     */
    private void setUpSingleButton(View.OnClickListener onClickListener) {
        final LinearLayout subscriptionButtonContainer = (LinearLayout) findViewById(R.id.subscriptionButtonContainer);
        final Button getStartedButton = new Button(this);
        getStartedButton.setLayoutParams(makeButtonLayoutParams());
        getStartedButton.setText(R.string.getStartedButton);
        getStartedButton.setOnClickListener(onClickListener);
        subscriptionButtonContainer.addView(getStartedButton);
        findViewById(R.id.subscriptionButtonProgressBar).setVisibility(View.GONE);
    }

    private void iapPurchase(IAPService.Subscription subscription) {
        // Only SUCCESS completes sign-up; FAILURE throws from the callback, and any other result
        // leaves the screen as it is.
        iap.purchase(this, subscription).then(result -> {
            switch (result) {
                case SUCCESS:
                    SubscriptionUtil.signUpSuccessful(this);
                    break;
                case FAILURE:
                    throw new RuntimeException("Purchase failed");
                default:
                    break;
            }
            return (Void) null;
        }).catchError(err -> {
            // Unlike the subscription-list error, this dialog leaves the activity open, so the
            // buttons stay available.
            new AlertDialog.Builder(WelcomeActivity.this)
                    .setTitle(R.string.iapPurchaseFailureTitle)
                    .setMessage(R.string.iapPurchaseFailureMessage)
                    .setNeutralButton("OK", null)
                    .show();
            return null;
        });
    }
}
