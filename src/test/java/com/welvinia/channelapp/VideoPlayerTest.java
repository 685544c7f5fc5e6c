/*
 * Plays Video objects in VideoPlayerActivity and checks which media ExoPlayer plays. play builds a
 * player activity, keeps its controller in the static players list and waits until the player is
 * ready. The @After method tears down every kept controller, so no player plays on into the next
 * test. PacedAudioTrack is installed as the AudioTrack shadow so playback positions advance with
 * test time, which lets a two-second pre-roll end and the player move on to the video.
 */
package com.welvinia.channelapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.android.exoplayer2.Player;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@Config(shadows = PacedAudioTrack.class)
public class VideoPlayerTest extends ChannelTestCase {
    private static final List<ActivityController<VideoPlayerActivity>> players = new ArrayList<>();

    static VideoPlayerActivity play(Video video) throws Exception {
        Intent intent = VideoPlayerActivity.createIntentForVideo(RuntimeEnvironment.getApplication(), video, false);
        players.add(Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup());
        // The last entry is the controller just added.
        VideoPlayerActivity player = players.get(players.size() - 1).get();
        waitFor("the player", () -> player.getPlayer() != null && player.getPlayer().getPlaybackState() == Player.STATE_READY);
        return player;
    }

    /**
     * Closes the players that a test opened, so that none plays on into the next test.
     */
    static void closePlayers() {
        for (ActivityController<VideoPlayerActivity> player : players) {
            // pause, stop and destroy follow lifecycle order. players is static and shared by
            // every test in the class, so it is cleared afterwards to start the next test empty.
            player.pause().stop().destroy();
        }
        players.clear();
    }

    @After
    public void closeTheTestsPlayers() {
        closePlayers();
    }

    static String playingUri(Player player) {
        // getCurrentMediaItem can return null, and a player with no current item makes this throw
        // NullPointerException.
        return player.getCurrentMediaItem().playbackProperties.uri.toString();
    }

    @Test
    public void thePreRollPlaysBeforeTheVideo() throws Exception {
        Player player = play(new Video.Builder().id("101").title("The Cabin Tapes")
            .url("http://localhost:8089/media/cabin.wav?seconds=30")
            .preRoll("http://localhost:8089/media/preroll.wav?seconds=2").create()).getPlayer();
        // The pre-roll is window 0 and plays first. The wait then holds until window 1, the video,
        // is playing.
        assertEquals("http://localhost:8089/media/preroll.wav?seconds=2", playingUri(player));
        assertTrue(player.isPlaying());
        waitFor("the video", () -> player.getCurrentWindowIndex() == 1 && player.isPlaying());
        assertEquals("http://localhost:8089/media/cabin.wav?seconds=30", playingUri(player));
    }

    @Test
    public void aScheduledCategoryPlaysItsLivePlayout() throws Exception {
        // A video built with only a live playout schedule id gets its URL from the schedule, and
        // the activity reports it as live.
        VideoPlayerActivity activity = play(new Video.Builder().id("live").title("Midnight Broadcast")
            .livePlayoutScheduleId(7).create());
        assertEquals("http://localhost:8089/media/broadcast.wav?seconds=600", activity.getVideoDetails().getUrl());
        assertEquals(activity.getVideoDetails().getUrl(), playingUri(activity.getPlayer()));
        assertTrue(activity.isLive());
        // createIntentForVideo gives null for a video built with only an id.
        assertNull(VideoPlayerActivity.createIntentForVideo(activity, new Video.Builder().id("1").create(), false));
    }
}
