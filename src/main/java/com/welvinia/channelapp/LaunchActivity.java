package com.welvinia.channelapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.welvinia.channelapp.func.SimplePromiseFuture;

/**
 * The launch step: shows the splash while the channel settings and the subscription status load,
 * then opens the welcome screen on a subscription channel's first launch for a user without one,
 * and the category list otherwise.
 */
public class LaunchActivity extends Activity {
    private static final String PREFERENCES = "launch";
    private static final String LAUNCHED = "launched";

    /**
     * Records that the channel has been launched, so the welcome screen is not shown again.
     */
    public static void setLaunched(Activity activity) {
        activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(LAUNCHED, true).apply();
    }

    public static void launchActivity(Activity activity) {
        launchActivity(activity, null);
    }

    /**
     * Starts the launch step in place of the caller; the splash shows the version when one is given.
     */
    public static void launchActivity(Activity activity, String version) {
        Intent intent = new Intent(activity, LaunchActivity.class);
        if (version != null) {
            intent.putExtra("version", version);
        }
        activity.startActivity(intent);
        activity.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launch_activity);
        String version = getIntent().getStringExtra("version");
        if (version != null) {
            TextView versionView = (TextView) findViewById(R.id.launchVersion);
            versionView.setText(version);
            versionView.setVisibility(View.VISIBLE);
        }

        final boolean launched = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean(LAUNCHED, false);
        ChannelApplication.getChannelSettings().thenAwait(settings ->
            settings.hasSubscriptions() && !launched
                ? SubscriptionUtil.hasSubscription().then(status -> status != SubscriptionUtil.Status.SUBSCRIBED)
                : SimplePromiseFuture.resolve(false)
        ).catchError(err -> false).then(welcome -> {
            startActivity(new Intent(this, welcome ? WelcomeActivity.class : CategoryListActivity.class));
            finish();
            return (Void) null;
        });
    }
}
