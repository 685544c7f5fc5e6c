/*
 * Posts an email and password as a form to "login" under the channel settings' auth base URL, as
 * an async task, and reads back whether the account is subscribed. signIn disables the button
 * until the request settles. It then handles refused credentials, subscribed, not subscribed, or
 * an error. A subscribed sign-in is recorded through SubscriptionUtil, and the category list
 * replaces this screen.
 */
package com.welvinia.channelapp;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.welvinia.channelapp.func.PromiseFuture;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Signs in through the channel's auth API. A subscribed account counts as subscribed from then on.
 */
public class LoginActivity extends Activity {
    private EditText mEmail;
    private EditText mPassword;
    private Button mLoginButton;
    private TextView mMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);
        mEmail = (EditText) findViewById(R.id.loginEmail);
        mPassword = (EditText) findViewById(R.id.loginPassword);
        mLoginButton = (Button) findViewById(R.id.loginButton);
        mMessage = (TextView) findViewById(R.id.loginMessage);
        mLoginButton.setOnClickListener(v -> signIn());
    }

    private void signIn() {
        final String email = mEmail.getText().toString();
        final String password = mPassword.getText().toString();
        // Disabled so that a second request cannot start while one is pending. doFinally turns it
        // back on whatever the outcome.
        mLoginButton.setEnabled(false);
        mMessage.setText("");
        // new URL(base, "login") resolves relatively: a base ending in "/api/" gives a URL ending
        // in "/api/login", while without the trailing slash "api" is replaced and the URL ends in
        // "/login".
        ChannelApplication.getChannelSettings().thenAwait(settings -> PromiseFuture.asyncTask(() ->
            postLogin(new URL(new URL(settings.getAPIAuthBaseURL()), "login"), email, password)
        )).then(subscribed -> {
            // Null means postLogin got HTTP 403, so the credentials were refused.
            if (subscribed == null) {
                mMessage.setText(R.string.loginFailed);
            } else if (subscribed) {
                SubscriptionUtil.setSignedInSubscriber(true);
                SubscriptionUtil.signUpSuccessful(this);
            } else {
                mMessage.setText(R.string.loginNoSubscription);
            }
            return (Void) null;
        }, err -> {
            mMessage.setText(R.string.loginError);
            return null;
        }).doFinally(() -> mLoginButton.setEnabled(true));
    }

    /**
     * Posts the form and reads {@code <login><subscribed>}. Null when the credentials are refused
     * (HTTP 403).
     */
    private static Boolean postLogin(URL url, String email, String password) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("User-Agent", ChannelApplication.USER_AGENT);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (Writer writer = new OutputStreamWriter(conn.getOutputStream(), "utf-8")) {
                writer.write("email=" + URLEncoder.encode(email, "utf-8")
                    + "&password=" + URLEncoder.encode(password, "utf-8"));
            }
            int responseCode = conn.getResponseCode();
            // 403 is checked before the general 400-and-up test, so refused credentials resolve to
            // null instead of failing.
            if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                return null;
            }
            if (responseCode >= 400) {
                throw new IOException("HTTP " + responseCode + " from " + url);
            }
            // A one-element array, so the lambda can write the result. It stays false when the
            // response has no <subscribed> tag.
            final boolean[] subscribed = {false};
            try (InputStream in = conn.getInputStream()) {
                XmlUtil.parseXml(XmlUtil.parseXml(in), "login", child -> {
                    if (child.getName().equals("subscribed")) {
                        subscribed[0] = XmlUtil.readBooleanTag(child);
                    } else {
                        XmlUtil.skip(child);
                    }
                });
            }
            return subscribed[0];
        } finally {
            // Runs on every path, including the early null return and thrown errors.
            conn.disconnect();
        }
    }
}
