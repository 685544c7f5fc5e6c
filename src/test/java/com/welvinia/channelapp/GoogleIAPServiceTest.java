/*
 * Exercises subscriptions through the BillingClient, whose approvePurchases and failConnections
 * switches the tests set and the base class resets. The welcome screen lists the store's
 * subscriptions and subscribes only on an approved purchase. The service allows one open purchase
 * at a time and treats an owned product as success. A failed billing connection closes the welcome
 * screen, and the next call connects again.
 */
package com.welvinia.channelapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.android.billingclient.api.BillingClient;
import com.welvinia.channelapp.func.PromiseFuture;

import java.util.List;
import java.util.concurrent.ExecutionException;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class GoogleIAPServiceTest extends ChannelTestCase {
    /**
     * The progress bar hiding marks the end of loading, so the container is read only once its
     * buttons are there.
     */
    private static LinearLayout loadedButtons(Activity welcome) throws Exception {
        View progress = welcome.findViewById(R.id.subscriptionButtonProgressBar);
        waitFor("the subscriptions", () -> !progress.isShown());
        return welcome.findViewById(R.id.subscriptionButtonContainer);
    }

    @Test
    public void welcomeOffersTheStoresSubscriptionsAndAnUnpaidPurchaseChangesNothing() throws Exception {
        Activity welcome = Robolectric.setupActivity(WelcomeActivity.class);
        LinearLayout buttons = loadedButtons(welcome);
        // Monthly comes first, then yearly, each showing its price and any trial text.
        assertEquals(2, buttons.getChildCount());
        assertEquals("Monthly: $4.99 per month after a 7 days free trial", ((Button) buttons.getChildAt(0)).getText().toString());
        assertEquals("Yearly: $39.99 per year", ((Button) buttons.getChildAt(1)).getText().toString());
        assertTrue(welcome.findViewById(R.id.freeTrialInformation).isShown());

        // Purchases are not approved in this test, so the click must leave the screen open, show
        // no dialog and start nothing.
        buttons.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(welcome).getNextStartedActivity());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(welcome.isFinishing());
        assertEquals(SubscriptionUtil.Status.NOT_SUBSCRIBED, await(SubscriptionUtil.hasSubscription()));
    }

    @Test
    public void aPaidPurchaseSubscribesAndOpensTheChannel() throws Exception {
        // Approval is switched on before the screen loads, so the first click completes the
        // purchase.
        BillingClient.approvePurchases(true);
        Activity welcome = Robolectric.setupActivity(WelcomeActivity.class);
        loadedButtons(welcome).getChildAt(0).performClick();
        waitFor("the purchase", welcome::isFinishing);
        assertEquals(CategoryListActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        assertEquals(SubscriptionUtil.Status.SUBSCRIBED, await(SubscriptionUtil.hasSubscription()));
    }

    @Test
    public void anOwnedProductCountsAsSuccessAndOnePurchaseRunsAtATime() throws Exception {
        // purchase takes an activity; a plain one is set up here because no app screen is under
        // test.
        Activity activity = Robolectric.setupActivity(Activity.class);
        IAPService iap = IAPService.Factory.getInstance();
        IAPService.Subscription monthly = await(iap.getSubscriptions()).get(0);
        BillingClient.approvePurchases(true);
        PromiseFuture<IAPService.PurchaseResult> first = iap.purchase(activity, monthly);
        // Asked while the first is still open, the second purchase fails with an
        // IllegalStateException inside the future's ExecutionException.
        PromiseFuture<IAPService.PurchaseResult> second = iap.purchase(activity, monthly);
        assertEquals(IAPService.PurchaseResult.SUCCESS, await(first));
        try {
            second.get();
            throw new AssertionError("a second purchase while one was open");
        } catch (ExecutionException e) {
            assertTrue(e.getCause() instanceof IllegalStateException);
        }

        // A fresh service, as after a restart, finds the purchase; buying it again is "already owned".
        setStatic(IAPService.Factory.class, "initialized", false);
        // With initialized cleared, getInstance builds a new service, which must find the earlier
        // purchase through the billing client.
        iap = IAPService.Factory.getInstance();
        assertTrue(await(iap.hasSubscription()));
        // Approval is now off, so a SUCCESS result here can only come from the already-owned path.
        BillingClient.approvePurchases(false);
        assertEquals(IAPService.PurchaseResult.SUCCESS, await(iap.purchase(activity, await(iap.getSubscriptions()).get(0))));
    }

    @Test
    public void aFailedConnectionClosesWelcomeAndTheNextCallConnectsAgain() throws Exception {
        // Only the next connection attempt fails, so a later call can still connect.
        BillingClient.failConnections(1);
        Activity welcome = Robolectric.setupActivity(WelcomeActivity.class);
        waitFor("the failure dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Subscriptions unavailable", shadowOf(dialog).getTitle().toString());
        // Dismissing the dialog is what must close the welcome screen.
        dialog.dismiss();
        waitFor("the welcome screen to close", welcome::isFinishing);

        // A new getInstance call reconnects and returns the subscriptions, monthly first.
        List<IAPService.Subscription> subscriptions = await(IAPService.Factory.getInstance().getSubscriptions());
        assertEquals("povhorror.monthly", subscriptions.get(0).getID());
    }
}
