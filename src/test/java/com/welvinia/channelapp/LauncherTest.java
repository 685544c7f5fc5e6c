/*
 * Checks the launcher screen: after 200 ms of looper time it finishes and starts the launch step.
 * It adds the version extra on a phone but not on a television, and each launch raises the stored
 * app-open count by one.
 */
package com.welvinia.channelapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;

import com.tv.playnowmedia.common.utils.AppBrightPreferences;
import com.tv.playnowmedia.ui.launcher.LauncherActivity;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

public class LauncherTest extends ChannelTestCase {
    /**
     * Starts the launcher and returns where it went after its 200 ms.
     */
    private static Intent launch() {
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        // Advances the looper by the launcher's 200 ms delay; the finish and the started screen
        // are asserted right after.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(launcher.isFinishing());
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(LaunchActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void aPhoneGoesOnToTheLaunchStepWithTheVersionAndCountsOpens() {
        assertEquals("2.2.9", launch().getStringExtra("version"));
        // The count is read from the app's preferences, so it carries over between the two
        // launches in this test.
        assertEquals(1, AppBrightPreferences.from(RuntimeEnvironment.getApplication()).getAppOpenCount());
        launch();
        assertEquals(2, AppBrightPreferences.from(RuntimeEnvironment.getApplication()).getAppOpenCount());
    }

    @Test
    @Config(qualifiers = "television")
    public void aTelevisionGoesOnWithoutTheVersion() {
        UiModeManager uiMode = (UiModeManager) RuntimeEnvironment.getApplication().getSystemService(Context.UI_MODE_SERVICE);
        // The television qualifier is not relied on alone; the UI mode manager is also switched to
        // television mode before launching.
        shadowOf(uiMode).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        assertNull(launch().getStringExtra("version"));
    }
}
