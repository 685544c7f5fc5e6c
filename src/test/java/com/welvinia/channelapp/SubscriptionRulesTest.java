/*
 * Checks two pure rules without Robolectric: how PeriodUtil words a Joda-Time Period, and which
 * fields IAPService.Subscription.Builder demands.
 */
package com.welvinia.channelapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.joda.time.Period;
import org.junit.Test;

/**
 * PeriodUtil and IAPService.Subscription.Builder, which the welcome screen's buttons rest on.
 */
public class SubscriptionRulesTest {
    @Test
    public void periodsAreDescribedFromLargestUnitSkippingZeros() {
        // Zero units are left out and the rest are joined by commas from the largest unit down.
        // Half a second gives an empty string.
        assertEquals("1 year, 3 days", PeriodUtil.getPeriodDescription(Period.parse("P1Y0M3D")));
        assertEquals("2 weeks", PeriodUtil.getPeriodDescription(Period.parse("P2W")));
        assertEquals("1 month, 1 hour, 30 minutes", PeriodUtil.getPeriodDescription(Period.parse("P1MT1H30M")));
        assertEquals("", PeriodUtil.getPeriodDescription(Period.parse("PT0.5S")));
    }

    @Test
    public void aSubscriptionNeedsAPriceOnly() {
        try {
            IAPService.Subscription.newBuilder().setId("monthly").build();
            fail("built without a price");
        } catch (IllegalStateException expected) {
        }
        // An empty price counts as set. build returns a subscription that later setter calls on
        // the builder do not change. An unset title reads as an empty string, and an unset period
        // reads as null.
        IAPService.Subscription.Builder builder = IAPService.Subscription.newBuilder().setPrice("");
        IAPService.Subscription first = builder.build();
        builder.setPrice("$1.99").setSubscriptionPeriod(Period.months(1));
        assertEquals("", first.getPrice());
        assertEquals("", first.getTitle());
        assertEquals(null, first.getSubscriptionPeriod());
        assertEquals("$1.99", builder.build().getPrice());
    }
}
