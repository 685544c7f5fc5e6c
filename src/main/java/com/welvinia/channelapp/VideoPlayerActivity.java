/*
 * Plays one Video passed as a Serializable intent extra. onCreate resolves the stream URL, either
 * the video's own or one fetched from getLivePlayout by schedule id, and waits for an optional
 * analytics starter. Only then does it build an ExoPlayer, with any pre-roll queued before the
 * main item. The cast controller receives this activity in setUpCasting, is told as items change
 * whether casting is allowed, and is released in onDestroy; the public getters expose the player,
 * its details and the title.
 */
package com.welvinia.channelapp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.google.android.exoplayer2.DefaultControlDispatcher;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.welvinia.channelapp.func.Action;
import com.welvinia.channelapp.func.PromiseFuture;
import com.welvinia.channelapp.func.SimplePromiseFuture;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays a video or a live stream, after its pre-roll when it has one. A scheduled stream's URL
 * comes from getLivePlayout. Playback moves to a cast device through the cast controller.
 */
public class VideoPlayerActivity extends FragmentActivity {
    private static final String EXTRA_VIDEO = "video";
    private static final String EXTRA_ENABLE_DVR = "enableDvr";

    /**
     * Created with the activity, so setUpCasting and release run even when playback never starts.
     */
    private final ICastController mCastController = new GoogleCastController();
    private PlayerView mPlayerView;
    private SimpleExoPlayer mPlayer;
    private Video mVideo;
    private boolean mEnableDvr;
    private boolean mHasPreRoll;
    private VideoDetails mVideoDetails;

    /**
     * What the player plays: the video's URL, or the URL that a schedule resolves to.
     */
    public static class VideoDetails {
        private final String mUrl;

        VideoDetails(String url) {
            mUrl = url;
        }

        public String getUrl() {
            return mUrl;
        }
    }

    /**
     * @return the intent, or null when the video has neither a URL nor a schedule.
     */
    public static Intent createIntentForVideo(Context context, Video video, boolean enableDvr) {
        // A video is playable when it has a URL or a non-zero schedule id. With neither there is
        // nothing to resolve, so callers get null instead of an intent.
        if (video.getUrl().equals("") && video.getLivePlayoutScheduleId() == 0) {
            return null;
        }
        return new Intent(context, VideoPlayerActivity.class)
            .putExtra(EXTRA_VIDEO, video)
            .putExtra(EXTRA_ENABLE_DVR, enableDvr);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_player_activity);
        mPlayerView = (PlayerView) findViewById(R.id.playerView);
        mVideo = (Video) getIntent().getSerializableExtra(EXTRA_VIDEO);
        mEnableDvr = getIntent().getBooleanExtra(EXTRA_ENABLE_DVR, false);
        // An empty pre-roll string means there is none, so the queue holds one item instead of
        // two.
        mHasPreRoll = !mVideo.getPreRoll().equals("");
        mCastController.setUpCasting(this);

        // Playback waits for both the URL and the analytics decision. isDestroyed keeps a player
        // from being built after onDestroy has already run, since nothing would release it.
        resolveVideoDetails().thenAwait(details -> analyticsStarter().then(startAnalytics -> {
            if (!isDestroyed()) {
                startPlayback(details, startAnalytics);
            }
            return (Void) null;
        })).catchError(err -> {
            Log.e("VideoPlayerActivity", "Unable to resolve the video: " + err.toString());
            Toast.makeText(getApplicationContext(), "This video can't be played right now.", Toast.LENGTH_LONG).show();
            finish();
            return null;
        });
    }

    private PromiseFuture<VideoDetails> resolveVideoDetails() {
        if (!mVideo.getUrl().equals("")) {
            return SimplePromiseFuture.resolve(new VideoDetails(mVideo.getUrl()));
        }
        // Schedule id 12 gives baseUrl + "?cmd=getLivePlayout&ScheduleID=12".
        final String url = getString(R.string.baseUrl) + "?cmd=getLivePlayout&ScheduleID=" + mVideo.getLivePlayoutScheduleId();
        return PromiseFuture.asyncTask(() -> {
            final StringBuilder playoutUrl = new StringBuilder();
            // Each <url> child of <playout> is appended, so a response without one yields an empty
            // URL.
            XmlUtil.parseXml(com.welvinia.channelapp.ottapi.Util.makeXmlRequest(url), "playout", child -> {
                if (child.getName().equals("url")) {
                    playoutUrl.append(XmlUtil.readTextTag(child));
                } else {
                    XmlUtil.skip(child);
                }
            });
            return new VideoDetails(playoutUrl.toString());
        });
    }

    private void startPlayback(VideoDetails details, Action<Player> startAnalytics) {
        mVideoDetails = details;
        mPlayer = new SimpleExoPlayer.Builder(this).build();
        List<MediaItem> items = new ArrayList<>();
        if (mHasPreRoll) {
            items.add(MediaItem.fromUri(mVideo.getPreRoll()));
        }
        // With a pre-roll the queue is [pre-roll, main], so the main item sits at window index 1;
        // without one it sits at index 0.
        items.add(MediaItem.fromUri(details.getUrl()));
        mPlayer.setMediaItems(items);
        // Casting is forbidden while the pre-roll, the first item, plays.
        mPlayer.addListener(new Player.Listener() {
            @Override
            public void onMediaItemTransition(MediaItem mediaItem, int reason) {
                mCastController.permitCasting(!isPlayingPreRoll());
            }
        });
        // Live means the id "live" or a non-zero schedule id. enableDvr keeps seeking on for such
        // streams.
        if (isLive() && !mEnableDvr) {
            // Live without DVR offers no seeking.
            mPlayerView.setControlDispatcher(new DefaultControlDispatcher(0, 0) {
                @Override
                public boolean dispatchSeekTo(Player player, int windowIndex, long positionMs) {
                    return false;
                }
            });
        }
        setPlayerControl(mPlayer);
        // The collector hears the player's state from the start, so it polls once playback runs.
        if (startAnalytics != null) {
            startAnalytics.run(mPlayer);
        }
        mPlayer.prepare();
        mPlayer.setPlayWhenReady(true);
        // Sets the starting permission directly: false while a pre-roll is at index 0, and true
        // when there is none. The listener updates it on later transitions.
        mCastController.permitCasting(!isPlayingPreRoll());
        mCastController.onPlayerCreated();
    }

    private boolean isPlayingPreRoll() {
        // True only at window 0 of a queue that has a pre-roll. mPlayer must be non-null, which
        // holds once startPlayback has run.
        return mHasPreRoll && mPlayer.getCurrentWindowIndex() == 0;
    }

    /**
     * Resolves to what starts the watch-time analytics on the local player, or to null when the
     * channel settings name no analytics endpoint or can't be had.
     */
    private PromiseFuture<Action<Player>> analyticsStarter() {
        return ChannelApplication.getChannelSettings().thenAwait(settings -> {
            final String endpoint = settings.getAnalyticsEndpoint();
            // A null or empty endpoint skips the subscription check and resolves to null, so
            // startPlayback starts no collector.
            if (Util.isNullOrEmpty(endpoint)) {
                return SimplePromiseFuture.<Action<Player>>resolve(null);
            }
            // The subscription status is read once here and handed to the collector. A malformed
            // endpoint is only logged, and playback goes on.
            return SubscriptionUtil.hasSubscription().then(status -> (Action<Player>) player -> {
                try {
                    new GideoAnalyticsCollector(new URL(endpoint), player, mVideo, status == SubscriptionUtil.Status.SUBSCRIBED);
                } catch (MalformedURLException e) {
                    Log.e("VideoPlayerActivity", "Analytics not started: " + e.toString());
                }
            });
        }).catchError(err -> {
            Log.e("VideoPlayerActivity", "Analytics not started: " + err.toString());
            return null;
        });
    }

    @Override
    protected void onDestroy() {
        mCastController.release();
        // Null when startPlayback never ran, for example after a failed resolve.
        if (mPlayer != null) {
            mPlayer.release();
        }
        super.onDestroy();
    }

    public Player getPlayer() {
        return mPlayer;
    }

    /**
     * Shows the given player, local or cast, in the player view's controls.
     */
    public void setPlayerControl(Player player) {
        mPlayerView.setPlayer(player);
    }

    public VideoDetails getVideoDetails() {
        return mVideoDetails;
    }

    public String getMediaTitle() {
        return mVideo.getTitle();
    }

    public boolean isLive() {
        return mVideo.getId().equals("live") || mVideo.getLivePlayoutScheduleId() != 0;
    }
}
