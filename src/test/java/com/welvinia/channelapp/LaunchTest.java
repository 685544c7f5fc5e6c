/*
 * Checks where the launch step goes. On a subscription channel it opens welcome on the first
 * launch and the category list once that list has been opened. Welcome without an IAP service
 * shows only a Get Started button, which leads to sign-in.
 */
package com.welvinia.channelapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.LinearLayout;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LaunchTest extends ChannelTestCase {
    private static String launchStepOpens() throws Exception {
        Activity launch = Robolectric.setupActivity(LaunchActivity.class);
        waitFor("the launch step", launch::isFinishing);
        return shadowOf(launch).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void aSubscriptionChannelWelcomesOnlyItsFirstLaunch() throws Exception {
        assertEquals(WelcomeActivity.class.getName(), launchStepOpens());
        // Opening the category list once is what makes the next launch skip welcome.
        Robolectric.setupActivity(CategoryListActivity.class);
        assertEquals(CategoryListActivity.class.getName(), launchStepOpens());
    }

    @Test
    public void welcomeWithoutAnIAPServiceOffersTheSignIn() throws Exception {
        // Marking the factory initialized while its instance stays null from the base class reset
        // gives welcome no IAP service.
        setStatic(IAPService.Factory.class, "initialized", true);
        Activity welcome = Robolectric.setupActivity(WelcomeActivity.class);
        LinearLayout buttons = welcome.findViewById(R.id.subscriptionButtonContainer);
        assertEquals(1, buttons.getChildCount());
        Button getStarted = (Button) buttons.getChildAt(0);
        assertEquals("Get Started", getStarted.getText().toString());
        assertFalse(welcome.findViewById(R.id.subscriptionButtonProgressBar).isShown());
        getStarted.performClick();
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }
}
