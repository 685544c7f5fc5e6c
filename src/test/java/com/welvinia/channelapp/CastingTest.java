/*
 * Drives the video player under a simulated cast session with the local test server. Starting a
 * session moves playback to a CastPlayer at the local position and pauses the local player, and
 * ending it moves playback back. Casting waits until a pre-roll has finished. Watched-seconds
 * pings reach the analytics endpoint without counting a seek. After every test, endSession closes
 * the players and ends any session, so nothing carries into the next test.
 */
package com.welvinia.channelapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ext.cast.CastPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.SessionManager;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Playback positions below are checked against the main looper's clock, with this audio track
 * shadow installed: 5 s of idleFor must add 5000 ms, within 200 ms.
 */
@Config(shadows = PacedAudioTrack.class)
public class CastingTest extends ChannelTestCase {
    /**
     * A 40-second clip, long enough to play past 3 s locally and then 5 s more on the cast device.
     */
    private static final Video BASEMENT = new Video.Builder().id("211").title("Episode 1: The Basement")
        .url("http://localhost:8089/media/basement.wav?seconds=40").create();

    private SessionManager sessions;

    @Before
    public void findSessions() {
        // Comes from a fresh shared CastContext, since the base class clears the shared instance
        // before each test.
        sessions = CastContext.getSharedInstance(RuntimeEnvironment.getApplication()).getSessionManager();
    }

    @After
    public void endSession() {
        // Runs after every test, pass or fail, so no player or session is left for the next test.
        VideoPlayerTest.closePlayers();
        sessions.endSession();
    }

    private static Player shownPlayer(VideoPlayerActivity activity) {
        return ((PlayerView) activity.findViewById(R.id.playerView)).getPlayer();
    }

    private static MediaQueueItem castItem(CastPlayer cast) {
        // Reads the queue item behind the first period of the cast timeline, whose uid is cast to
        // an Integer item id.
        return cast.getItem((Integer) cast.getCurrentTimeline().getUidOfPeriod(0));
    }

    @Test
    public void aSessionTakesPlaybackToTheDeviceAndBack() throws Exception {
        assertFalse("a controller with nothing set up", new GoogleCastController().isCasting());
        VideoPlayerActivity activity = VideoPlayerTest.play(BASEMENT);
        Player local = activity.getPlayer();
        // Waits for at least 3 s of local playback so the handed-over position is well above zero
        // and can be compared.
        waitFor("some playback", () -> local.getCurrentPosition() >= 3000);
        long localPosition = local.getCurrentPosition();

        sessions.startSession("Living Room");
        assertTrue(shownPlayer(activity) instanceof CastPlayer);
        CastPlayer cast = (CastPlayer) shownPlayer(activity);
        assertEquals(BASEMENT.getUrl(), castItem(cast).getMedia().getContentId());
        assertEquals(BASEMENT.getTitle(), castItem(cast).getMedia().getMetadata().getString(MediaMetadata.KEY_TITLE));
        // The cast starts where the local player was, within 200 ms, and the local player is
        // paused rather than replaced.
        assertEquals(localPosition, cast.getCurrentPosition(), 200);
        assertFalse(local.getPlayWhenReady());
        assertEquals("Casting to Living Room", ((TextView) activity.findViewById(R.id.castMessageView)).getText().toString());
        assertTrue(activity.findViewById(R.id.cast_message_overlay).isShown());

        // Advances only the main looper clock by 5 s; the cast position must grow by the same 5000
        // ms, within 200 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        long castPosition = cast.getCurrentPosition();
        assertEquals(localPosition + 5000, castPosition, 200);
        // Ending the session puts the same local player instance back in the view, resumed at the
        // cast's position.
        sessions.endSession();
        assertSame(local, shownPlayer(activity));
        assertEquals(castPosition, local.getCurrentPosition(), 200);
        assertTrue(local.getPlayWhenReady());
        assertFalse(activity.findViewById(R.id.cast_message_overlay).isShown());
    }

    @Test
    public void nothingIsCastWhileThePreRollPlays() throws Exception {
        // The session starts before playback, so the player begins with a session already open but
        // must still play the pre-roll locally.
        sessions.startSession("Kitchen");
        VideoPlayerActivity activity = VideoPlayerTest.play(new Video.Builder().id("101").title("The Cabin Tapes")
            .url("http://localhost:8089/media/cabin.wav?seconds=30")
            .preRoll("http://localhost:8089/media/preroll.wav?seconds=2").create());
        // While the 2-second pre-roll plays, the local player is shown and the cast button is
        // hidden.
        assertSame(activity.getPlayer(), shownPlayer(activity));
        assertFalse(activity.findViewById(R.id.player_cast_button).isShown());

        waitFor("the video on the device", () -> shownPlayer(activity) instanceof CastPlayer);
        // Once the pre-roll ends, the cast receives the main video URL, not the pre-roll's.
        assertEquals("http://localhost:8089/media/cabin.wav?seconds=30", castItem((CastPlayer) shownPlayer(activity)).getMedia().getContentId());
    }

    private static List<String> pings() {
        // Keeps only accepted pings (204) for video 211, the BASEMENT id, so pings from other
        // videos in the shared log are left out.
        return serverLog().stream().filter(line -> line.startsWith("POST /analytics/ping -> 204") && line.contains("\"video_id\":\"211\""))
            .collect(Collectors.toList());
    }

    private static int seconds(String ping) {
        // Pulls the digits after "value": in the logged JSON; for example, a line containing
        // "value":12, gives 12.
        return Integer.parseInt(ping.replaceAll(".*\"value\":(\\d+),.*", "$1"));
    }

    @Test
    public void watchedSecondsReachTheServerAndSeeksAreNotCounted() throws Exception {
        // The log is shared by every test in the run, so only pings after this count belong to
        // this test.
        int before = pings().size();
        long started = SystemClock.uptimeMillis();
        VideoPlayerActivity activity = VideoPlayerTest.play(BASEMENT);
        waitFor("a ping", () -> pings().size() > before);
        List<String> first = pings().subList(before, pings().size());
        assertEquals(1, first.size());
        assertTrue(first.get(0).contains("\"type\":\"seconds_watched\""));
        assertTrue(first.get(0).contains("\"was_subscriber\":false"));
        // The collector polls every 2 s and pings once 10 s have built up, in whole seconds: 12 at
        // most, when the poll before fell a few ms short of 10 s.
        assertTrue(first.get(0), seconds(first.get(0)) >= 10 && seconds(first.get(0)) <= 12);

        // Skipping 10 s ahead is not watching them: no more seconds are counted than the clock ran.
        Player player = activity.getPlayer();
        // Jumps 10 s past the current position, still inside the 40-second clip.
        player.seekTo(player.getCurrentPosition() + 10000);
        // skip(before + 1) passes over the first ping, so this waits for a later ping carrying 10
        // s or more.
        waitFor("the next full ping", () -> pings().stream().skip(before + 1).anyMatch(ping -> seconds(ping) >= 10));
        int counted = pings().stream().skip(before).mapToInt(CastingTest::seconds).sum();
        // Reported seconds must not exceed the clock time since play started; for example, 10 + 10
        // s counted needs at least 20000 ms elapsed.
        assertTrue(counted + " s counted", counted * 1000 <= SystemClock.uptimeMillis() - started);
    }
}
