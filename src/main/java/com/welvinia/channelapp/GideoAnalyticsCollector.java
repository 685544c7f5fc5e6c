/*
 * Reports seconds of video watched to an HTTP ping endpoint while a player plays. The constructor
 * registers the collector as a player listener. While the player is ready and set to play, a
 * runnable is re-posted every 2 seconds to sample the position, and once 10 s or more has built up
 * past lastPingedPosition, sendPing posts a JSON event through a background task. Seeks,
 * discontinuities, ads and state changes flush or reset the baseline so that jumps are not counted
 * as watched time. The positionKnown, lastSeenPosition and lastPingedPosition fields are shared by
 * the runnable and the listener callbacks.
 */
package com.welvinia.channelapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.google.android.exoplayer2.Player;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class GideoAnalyticsCollector implements Player.EventListener {
    /**
     * A Handler built without a Looper binds to the constructing thread's looper, so the pings run
     * on that thread.
     */
    private final Handler handler = new Handler();
    private final Runnable pingPosition;
    private final String userId;
    private final String platform;
    private final String channelId;
    private final URL endpoint;
    private final Player player;
    private final Video video;
    private final boolean hasSubscription;
    private boolean positionKnown = false;
    private long lastSeenPosition;
    private long lastPingedPosition;

    public GideoAnalyticsCollector(URL endpoint, Player player, Video video, boolean hasSubscription)
        throws MalformedURLException {
        Context context = ChannelApplication.getContext();
        SharedPreferences analyticsPrefs = context.getSharedPreferences("analytics", Context.MODE_PRIVATE);
        // The user id is generated once and then reused from preferences on every later run.
        if (analyticsPrefs.contains("userId")) {
            this.userId = analyticsPrefs.getString("userId", null);
        } else {
            this.userId = UUID.randomUUID().toString();
            analyticsPrefs.edit().putString("userId", this.userId).apply();
        }

        Resources resources = context.getResources();
        this.platform = resources.getBoolean(R.bool.isAmazon) ? "android_amazon" : "android_google";
        this.channelId = resources.getString(R.string.accountID);

        // Resolved relative to the given endpoint: a base path ending in /api/ gives /api/ping,
        // while /api without the slash gives /ping.
        this.endpoint = new URL(endpoint, "ping");
        this.player = player;
        this.video = video;
        this.hasSubscription = hasSubscription;

        this.pingPosition = () -> {
            long pos = player.getCurrentPosition();
            // During an ad, the content time gathered so far is flushed and the position is marked
            // unknown, so ad playback is never counted.
            if (player.isPlayingAd()) {
                sendPing();
                this.positionKnown = false;
            } else {
                // For example, with lastPinged 5000 and pos 15200, the gap of 10200 ms is at least
                // 10000, so 10 s is sent. A backward or unknown position resets the baseline
                // instead.
                if (this.positionKnown && this.lastPingedPosition <= pos) {
                    this.lastSeenPosition = pos;
                    if (pos - this.lastPingedPosition >= 10 * 1000) {
                        sendPing();
                    }
                } else {
                    this.lastPingedPosition = pos;
                    this.lastSeenPosition = pos;
                    this.positionKnown = true;
                }
            }
            // Re-posting from inside the runnable is what makes sampling periodic.
            syncPingerState();
        };

        player.addListener(this);
    }

    private void sendPing() {
        synchronized (this) {
            if (this.positionKnown) {
                // Integer division drops the remainder, which carries over: a gap of 2900 ms sends
                // 2 s and moves the baseline forward by 2000, leaving 900 ms for the next ping.
                long seconds = (this.lastSeenPosition - this.lastPingedPosition) / 1000;
                if (seconds >= 1) {
                    Log.v("analytics", "Pinging " + seconds + " second(s) watched");
                    JSONObject ping = new JSONObject();
                    try {
                        ping.put("type", "seconds_watched");
                        ping.put("value", seconds);
                        ping.put("platform", this.platform);
                        ping.put("channel_id", this.channelId);
                        ping.put("video_id", this.video.getId());
                        ping.put("video_title", this.video.getTitle());
                        ping.put("was_subscriber", this.hasSubscription);
                        ping.put("user_id", this.userId);
                    } catch (JSONException ex) {
                        Log.e("analytics", "Unexpected JSON exception: " + ex.toString());
                    }
                    new SendPingTask(this.endpoint).execute(ping);
                    this.lastPingedPosition += seconds * 1000;
                }
            }
        }
    }

    private void syncPingerState() {
        if (this.player.getPlayWhenReady() && this.player.getPlaybackState() == Player.STATE_READY) {
            this.handler.postDelayed(this.pingPosition, 2000);
        } else {
            this.handler.removeCallbacks(this.pingPosition);
        }
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // Flushes before the state change so that time watched up to a pause or stop is counted.
        sendPing();
        syncPingerState();
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
        sendPing();
        // After a jump, the next sample sets a fresh baseline instead of counting the distance
        // jumped.
        this.positionKnown = false;
    }

    @Override
    public void onSeekProcessed() {
        // Both positions move to the seek target, so the jumped span is not counted.
        this.lastSeenPosition = this.lastPingedPosition = this.player.getCurrentPosition();
        this.positionKnown = true;
    }

    private static class SendPingTask extends AsyncTask<JSONObject, Void, Void> {
        private final URL endpoint;

        public SendPingTask(URL endpoint) {
            this.endpoint = endpoint;
        }

        @Override
        protected Void doInBackground(JSONObject... parts) {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection)this.endpoint.openConnection();
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");

                // Try-with-resources closes the writer, ending the request body, before the
                // response is read.
                try (Writer writer = new OutputStreamWriter(conn.getOutputStream(), "utf-8")) {
                    writer.write(parts[0].toString());
                }

                // Only the response code is read and logged; the response body is not read.
                int responseCode = conn.getResponseCode();
                Log.v("analytics", "Ping response code: " + responseCode);
            } catch (IOException ex) {
                Log.e("analytics", "Unexpected IO exception: " + ex.toString());
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            return null;
        }
    }
}
