/*
 * Switches video playback between the activity's local player and a Cast receiver, and keeps the
 * cast button and casting overlay in step. setUpCasting attaches one activity, gets the shared
 * CastContext, inflates the button and message views, registers for session events and creates a
 * single CastPlayer. detach drops only the activity and the current player, so a later
 * setUpCasting reuses the context and the CastPlayer, while release tears all of it down.
 * syncCastingState combines session availability with the activity's permission and passes the
 * chosen player to transferPlayerState, which carries playback state across and hands control to
 * the activity. Session callbacks only update the overlay text.
 */
package com.welvinia.channelapp;

import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.mediarouter.app.MediaRouteButton;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.ext.cast.CastPlayer;
import com.google.android.exoplayer2.ext.cast.SessionAvailabilityListener;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;

import org.json.JSONException;
import org.json.JSONObject;

class GoogleCastController implements ICastController, SessionAvailabilityListener, SessionManagerListener<CastSession> {
    /**
     * The attached activity, or null while detached. setUpCasting does nothing while one is
     * attached, and most methods do nothing without one.
     */
    private VideoPlayerActivity activity;
    /**
     * Shared cast context. detach keeps it and only reset clears it.
     */
    private CastContext castContext;
    /**
     * The player currently driving playback, either the activity's local player or castPlayer. It
     * is null until the first transfer and after detach.
     */
    private Player player;
    private CastPlayer castPlayer = null;
    /**
     * Set by the activity through permitCasting and kept across detach, so setUpCasting applies it
     * again. Casting happens only when this flag and wantsToBeCasting are both true.
     */
    private boolean castingPermitted = true;
    /**
     * Follows the session availability that CastPlayer reports, or its state when the local player
     * is created.
     */
    private boolean wantsToBeCasting = false;

    public GoogleCastController() {
    }

    @Override
    public void setUpCasting(VideoPlayerActivity videoPlayerActivity) {
        // Only one activity can be attached. A second call before detach or release changes
        // nothing.
        if (this.activity != null) {
            return;
        }
        this.activity = videoPlayerActivity;
        // Recorded before the lookup. On a reattach after detach the context still exists, so the
        // session listener is not registered a second time.
        boolean hadCastContext = this.castContext != null;
        if (this.castContext == null) {
            try {
                this.castContext = CastContext.getSharedInstance(videoPlayerActivity.getApplicationContext());
            } catch (Exception e) {
                // Without a cast context no button, overlay or CastPlayer is set up, but the
                // activity stays attached.
                Log.w("CAST", "Cast not supported on this platform: " + e.toString());
                return;
            }
        }
        // The cast button goes into the activity's additional controls row and the message into
        // the player overlay. Each is inflated without being attached and then added.
        LinearLayout linearLayout = (LinearLayout) videoPlayerActivity.findViewById(R.id.additionalControls);
        linearLayout.addView(videoPlayerActivity.getLayoutInflater().inflate(R.layout.cast_button, linearLayout, false));
        FrameLayout frameLayout = (FrameLayout) videoPlayerActivity.findViewById(R.id.exo_overlay);
        frameLayout.addView(videoPlayerActivity.getLayoutInflater().inflate(R.layout.cast_message, frameLayout, false));
        // Runs after the button and the message are inflated so its visibility applies. On first
        // setup the CastPlayer does not exist yet, so no player switch happens here; on a later
        // attach the switch shows the message overlay.
        permitCasting(this.castingPermitted);
        // The listener is only registered once per cast context
        if (!hadCastContext) {
            this.castContext.getSessionManager().addSessionManagerListener(this, CastSession.class);
        }
        // Needs the castMessageView inflated above. Shows the device name when a session
        // already exists.
        castSessionChanged(this.castContext.getSessionManager().getCurrentCastSession());
        // Binds the route button inflated above to the cast framework so it can start cast
        // sessions.
        CastButtonFactory.setUpMediaRouteButton(videoPlayerActivity.getApplicationContext(), (MediaRouteButton) videoPlayerActivity.findViewById(R.id.player_cast_button));
        // Created once per context. On a reattach the existing CastPlayer keeps sending its
        // availability callbacks to this controller.
        if (this.castPlayer == null) {
            this.castPlayer = new CastPlayer(this.castContext);
            this.castPlayer.setSessionAvailabilityListener(this);
        }
    }

    /**
     * Returns every field to its initial state and unregisters the session listener, so the next
     * setUpCasting does a fresh shared-context lookup.
     */
    private void reset() {
        this.castingPermitted = true;
        this.wantsToBeCasting = false;
        this.castPlayer = null;
        this.player = null;
        if (this.castContext != null) {
            this.castContext.getSessionManager().removeSessionManagerListener(this, CastSession.class);
        }
        this.castContext = null;
    }

    @Override
    public void release() {
        // Availability callbacks to this controller are cut off before the CastPlayer is released.
        // detach and reset then clear the references and the listener.
        if (this.castPlayer != null) {
            this.castPlayer.setSessionAvailabilityListener(null);
            this.castPlayer.release();
        }
        detach();
        reset();
    }

    @Override
    public void detach() {
        // Keeps castContext, castPlayer and both flags, so reattaching resumes with the same cast
        // state.
        this.activity = null;
        this.player = null;
    }

    @Override
    public boolean canCast() {
        // Casting is offered only while an activity is attached and the castAppId string resource
        // is non-empty.
        return this.activity != null && this.activity.getString(R.string.castAppId).length() != 0;
    }

    @Override
    public void onPlayerCreated() {
        // Skipped when setup failed or has not run. Otherwise the new local player is matched to
        // the current session: with a session available and casting permitted the receiver is
        // chosen, and otherwise the local player is.
        if (this.castPlayer == null) {
            return;
        }
        setWantsToBeCasting(this.castPlayer.isCastSessionAvailable());
    }

    private void syncCastingState() {
        if (this.activity == null || this.castPlayer == null) {
            return;
        }
        // The CastPlayer is chosen only when a session is wanted and casting is permitted. For
        // example, wantsToBeCasting true with castingPermitted false selects activity.getPlayer().
        // The transfer is a no-op when the choice is already the current player.
        transferPlayerState((!this.wantsToBeCasting || !this.castingPermitted) ? this.activity.getPlayer() : this.castPlayer);
    }

    private void setWantsToBeCasting(boolean wantsToBeCasting) {
        this.wantsToBeCasting = wantsToBeCasting;
        syncCastingState();
    }

    @Override
    public boolean wantsToBeCasting() {
        return this.wantsToBeCasting;
    }

    @Override
    public void permitCasting(boolean castingPermitted) {
        // The flag is stored even while detached so setUpCasting can apply it later. Before
        // cast_button is inflated the lookup returns null, and then no player switch happens
        // either.
        this.castingPermitted = castingPermitted;
        if (this.activity == null) {
            return;
        }
        View castButton = this.activity.findViewById(R.id.player_cast_button);
        if (castButton == null) {
            return;
        }
        // Hiding the button and switching players go together, so revoking permission moves
        // playback back to the local player.
        castButton.setVisibility(castingPermitted ? View.VISIBLE : View.GONE);
        syncCastingState();
    }

    @Override
    public boolean isCasting() {
        // True when the CastPlayer is the player in control, not merely when a session exists.
        return this.castPlayer != null && this.player == this.castPlayer;
    }

    /**
     * Reads back the smUrl value that transferPlayerState stores in each loaded item's custom
     * data. This tells whether the receiver already plays the activity's video. Returns null when
     * no such value can be read.
     */
    private String getCurrentCastItemUrl() {
        Timeline.Period period = new Timeline.Period();
        int currentPeriodIndex = this.castPlayer.getCurrentPeriodIndex();
        // An unset index or one past the timeline, for example on an empty timeline, yields null.
        if (currentPeriodIndex != C.INDEX_UNSET && currentPeriodIndex < this.castPlayer.getCurrentTimeline().getPeriodCount()) {
            this.castPlayer.getCurrentTimeline().getPeriod(currentPeriodIndex, period);
            MediaQueueItem item;
            try {
                // The period id is used as the queue item id. A non-Integer id or an unknown item
                // yields null.
                item = this.castPlayer.getItem((Integer) period.id);
                if (item == null) {
                    return null;
                }
            } catch (ClassCastException unused) {
                return null;
            }
            JSONObject customData = item.getMedia().getCustomData();
            if (customData != null) {
                // An item whose custom data lacks smUrl gives null.
                return customData.optString("smUrl", null);
            }
        }
        return null;
    }

    /**
     * Moves playback from the current player to the given one. It captures position, window and
     * play-when-ready from the old player and pauses it. It then seeks or loads on the new player
     * and updates the overlay and the activity's controls. Does nothing if the target is null or
     * already current.
     */
    private void transferPlayerState(Player player) {
        long position;
        boolean playWhenReady;
        int currentWindowIndex;
        Player previousPlayer = this.player;
        if (previousPlayer != player && player != null) {
            if (previousPlayer != null) {
                // An ended player carries no position over.
                if (previousPlayer.getPlaybackState() != Player.STATE_ENDED) {
                    position = this.player.getCurrentPosition();
                    currentWindowIndex = this.player.getCurrentWindowIndex();
                    playWhenReady = this.player.getPlayWhenReady();
                } else {
                    // An unset window index means no state is carried, so the target gets no seek
                    // or load.
                    position = C.TIME_UNSET;
                    playWhenReady = false;
                    currentWindowIndex = C.INDEX_UNSET;
                }
                // The old player stops playing once control moves away from it.
                this.player.setPlayWhenReady(false);
            } else {
                // First switch after setup or detach: there is no earlier player state to carry.
                position = C.TIME_UNSET;
                playWhenReady = false;
                currentWindowIndex = C.INDEX_UNSET;
            }
            this.player = player;
            if (currentWindowIndex != C.INDEX_UNSET) {
                if (player == this.castPlayer) {
                    // A null cast item URL never equals the activity's URL, so an empty or
                    // unrecognised receiver queue always gets a fresh load.
                    VideoPlayerActivity.VideoDetails videoDetails = this.activity.getVideoDetails();
                    if (videoDetails.getUrl().equals(getCurrentCastItemUrl())) {
                        // Same item is already on the receiver; only seek if meaningfully into the video
                        if (position != C.TIME_UNSET && position >= 10000) {
                            // With position 4000 ms the receiver keeps its own position; with
                            // 25000 ms it seeks to 25 s.
                            player.seekTo(position);
                        }
                    } else {
                        // Builds a generic media item titled from the activity. smUrl in the
                        // custom data lets getCurrentCastItemUrl recognise the item later. The
                        // stream type follows isLive and the content type is derived from the URL.
                        MediaMetadata mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_GENERIC);
                        mediaMetadata.putString(MediaMetadata.KEY_TITLE, this.activity.getMediaTitle());
                        JSONObject customData = new JSONObject();
                        try {
                            customData.put("smUrl", videoDetails.getUrl());
                        } catch (JSONException e) {
                            Log.e("GoogleCastController", "JSON exception: " + e.toString());
                        }
                        MediaInfo mediaInfo = new MediaInfo.Builder(videoDetails.getUrl()).setStreamType(this.activity.isLive() ? MediaInfo.STREAM_TYPE_LIVE : MediaInfo.STREAM_TYPE_BUFFERED).setContentType(Util.getContentTypeByUrl(videoDetails.getUrl())).setMetadata(mediaMetadata).setCustomData(customData).build();
                        MediaQueueItem queueItem = new MediaQueueItem.Builder(mediaInfo).build();
                        // The receiver starts at the position taken from the old player.
                        this.castPlayer.loadItem(queueItem, position);
                    }
                } else {
                    // Moving back to a local player restores both the position and the earlier
                    // play-when-ready flag.
                    player.seekTo(position);
                    player.setPlayWhenReady(playWhenReady);
                }
            }
            // Runs on every actual switch, including one with no state to carry, so the overlay
            // and the activity's controls follow the new player.
            this.activity.findViewById(R.id.cast_message_overlay).setVisibility(isCasting() ? View.VISIBLE : View.GONE);
            this.activity.setPlayerControl(this.player);
        }
    }

    @Override
    public void onCastSessionAvailable() {
        // Availability reported by CastPlayer is what drives player switching. The session manager
        // callbacks below only change the overlay text.
        setWantsToBeCasting(true);
    }

    @Override
    public void onCastSessionUnavailable() {
        setWantsToBeCasting(false);
    }

    /**
     * Shows castingMessage formatted with the device's friendly name, or castingMessageNull when
     * there is no session, device or name. Skipped while detached.
     */
    private void castSessionChanged(CastSession castSession) {
        CastDevice castDevice;
        if (this.activity == null) {
            return;
        }
        if (castSession == null) {
            castDevice = null;
        } else {
            castDevice = castSession.getCastDevice();
        }
        String friendlyName = castDevice != null ? castDevice.getFriendlyName() : null;
        ((TextView) this.activity.findViewById(R.id.castMessageView)).setText(friendlyName != null ? this.activity.getString(R.string.castingMessage, friendlyName) : this.activity.getString(R.string.castingMessageNull));
    }

    @Override
    public void onSessionStarting(CastSession castSession) {
        castSessionChanged(castSession);
    }

    @Override
    public void onSessionStarted(CastSession castSession, String sessionId) {
        castSessionChanged(castSession);
    }

    @Override
    public void onSessionStartFailed(CastSession castSession, int error) {
        // Failed, ended, resume-failed and suspended sessions all clear the name and leave the
        // generic message.
        castSessionChanged(null);
    }

    /**
     * Nothing changes here; the text updates when onSessionEnded arrives.
     */
    @Override
    public void onSessionEnding(CastSession castSession) {
    }

    @Override
    public void onSessionEnded(CastSession castSession, int error) {
        castSessionChanged(null);
    }

    @Override
    public void onSessionResuming(CastSession castSession, String sessionId) {
        castSessionChanged(castSession);
    }

    @Override
    public void onSessionResumed(CastSession castSession, boolean wasSuspended) {
        castSessionChanged(castSession);
    }

    @Override
    public void onSessionResumeFailed(CastSession castSession, int error) {
        castSessionChanged(null);
    }

    @Override
    public void onSessionSuspended(CastSession castSession, int reason) {
        castSessionChanged(null);
    }
}
