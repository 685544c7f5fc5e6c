/*
 * Drives LoginActivity through its email and password fields and checks what each sign-in leads
 * to: the message shown, whether the screen finishes and starts CategoryListActivity, and the
 * status that SubscriptionUtil.hasSubscription gives afterwards. Both tests go through signIn, and
 * message reads the result text from the same screen. The second test then opens a video list to
 * show that a subscribed sign-in changes which videos are listed.
 */
package com.welvinia.channelapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginTest extends ChannelTestCase {
    /**
     * Fills both fields and clicks, then requires the button to be disabled right after the click.
     * waitFor then gets the button being enabled again as the end of the sign-in, so the next
     * signIn or assertion sees the finished result rather than a request still in flight.
     */
    private static void signIn(Activity login, String email, String password) throws Exception {
        ((EditText) login.findViewById(R.id.loginEmail)).setText(email);
        ((EditText) login.findViewById(R.id.loginPassword)).setText(password);
        Button button = login.findViewById(R.id.loginButton);
        button.performClick();
        assertFalse(button.isEnabled());
        waitFor("the sign-in", button::isEnabled);
    }

    private static String message(Activity login) {
        return ((TextView) login.findViewById(R.id.loginMessage)).getText().toString();
    }

    @Test
    public void wrongCredentialsAndAccountsWithoutSubscriptionStay() throws Exception {
        Activity login = Robolectric.setupActivity(LoginActivity.class);
        signIn(login, "viewer@example.com", "wrong");
        assertEquals("Wrong email or password.", message(login));
        signIn(login, "lurker@example.com", "whisper");
        assertEquals("This account has no subscription.", message(login));
        // Neither failed sign-in may close the screen or start another activity, and the status
        // stays NOT_SUBSCRIBED.
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals(SubscriptionUtil.Status.NOT_SUBSCRIBED, await(SubscriptionUtil.hasSubscription()));
    }

    @Test
    public void aSubscribedAccountUnlocksSubscriberVideos() throws Exception {
        Activity login = Robolectric.setupActivity(LoginActivity.class);
        signIn(login, "viewer@example.com", "scream");
        assertTrue(login.isFinishing());
        assertEquals(CategoryListActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals(SubscriptionUtil.Status.SUBSCRIBED, await(SubscriptionUtil.hasSubscription()));

        // VideoListTest opens this same category without a subscription and sees only The Cabin
        // Tapes, so Night Shift appearing here comes from this sign-in.
        FragmentActivity videos = VideoListTest.open(VideoListTest.listIntent(VideoListActivity.class, "Found Footage", "10", ""));
        assertEquals(List.of("The Cabin Tapes", "Night Shift"),
            CategoryListTest.titles(CategoryListTest.loadedList(videos, R.id.videoList)));
    }
}
