/*
 * Checks that channel settings load from the local test server. A second call within the cache
 * period must return the same future and make no new getSettings request, as counted in the server
 * log.
 */
package com.welvinia.channelapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.welvinia.channelapp.func.PromiseFuture;
import com.welvinia.channelapp.ottapi.SettingsResponse;

import org.junit.Test;

public class ChannelSettingsTest extends ChannelTestCase {
    private static long settingsRequests() throws Exception {
        return serverLog().stream().filter(line -> line.contains("cmd=getSettings")).count();
    }

    @Test
    public void settingsComeFromTheServerOncePerHour() throws Exception {
        long before = settingsRequests();
        PromiseFuture<SettingsResponse> first = ChannelApplication.getChannelSettings();
        SettingsResponse settings = await(first);
        assertTrue(settings.hasSubscriptions());
        assertTrue(settings.isSearchEnabled());
        assertEquals("About POV Horror", settings.getAboutSettings().getTitle());
        assertEquals("http://localhost:8089/auth/", settings.getAPIAuthBaseURL());
        assertEquals("http://localhost:8089/analytics/", settings.getAnalyticsEndpoint());

        // The same future object comes back and the log gains exactly one request; the base class
        // clears the settings cache before each test, so the first call here always fetches.
        assertSame(first, ChannelApplication.getChannelSettings());
        assertEquals(before + 1, settingsRequests());
    }
}
