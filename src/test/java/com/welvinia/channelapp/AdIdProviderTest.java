/*
 * Checks both ad-id providers. The factory returns the Google Play provider here, and its ID is 36
 * characters long, is not do-not-track and repeats across calls. The default provider's ID matches
 * between two instances built on the same application context.
 */
package com.welvinia.channelapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AdIdProviderTest extends ChannelTestCase {
    @Test
    public void theGooglePlayProviderAnswersOffTheMainThread() throws Exception {
        IAdIdProvider provider = IAdIdProvider.Factory.getProvider();
        assertTrue(provider instanceof GooglePlayAdIdProvider);
        AdvertisingIdInfo info = await(provider.getAdIdInfo());
        assertEquals(36, info.getId().length());
        assertFalse(info.getDoNotTrack());
        assertEquals(info.getId(), await(provider.getAdIdInfo()).getId());
    }

    @Test
    public void theDefaultIdStaysTheSameAcrossCallsAndInstances() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Two separate instances are used so the match cannot come from one object's own state.
        String id = await(new DefaultAdIdProvider(context).getAdIdInfo()).getId();
        assertNotNull(id);
        assertEquals(id, await(new DefaultAdIdProvider(context).getAdIdInfo()).getId());
    }
}
