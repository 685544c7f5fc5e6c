/*
 * Opens a full-screen WebView on a URL passed through the launch intent: goToLink packs the URL as
 * the "url" extra, and onCreate reads that same key back and loads it.
 */
package com.welvinia.channelapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows a web link category's page.
 */
public class WebLinkActivity extends Activity {
    public static void goToLink(Activity activity, String url) {
        activity.startActivity(new Intent(activity, WebLinkActivity.class).putExtra("url", url));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        // Links inside the page stay in this view.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        // The extra key must match the one goToLink writes.
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
