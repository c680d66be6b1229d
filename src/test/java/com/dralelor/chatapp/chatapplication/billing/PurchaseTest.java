/*
 * Drives purchases from the main screen's invite dialog and checks the outcome in UserPreferences,
 * in the ad view and in the dialog that follows. Store.setPurchase stores a token for a product id
 * before a flow begins. Set before the main screen starts, it tests restoring owned items; set
 * after, it tests buying. buy opens the dialog for a type, taps its buy button and waits, so the
 * latest dialog afterwards is the one the result produced, and text reads that dialog's message or
 * null when none is showing. The last test calls BillingHelper directly to check request-code
 * matching and a flow that ends in failure.
 */
package com.dralelor.chatapp.chatapplication.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.dralelor.chatapp.R;
import com.dralelor.chatapp.chatapplication.UserPreferences;
import com.dralelor.chatapp.chatapplication.acties.MainActivityOne;
import com.dralelor.chatapp.chatapplication.acties.MainScreenBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import billingstore.Store;

/** Remove ads, ping and gender purchases through BillingHelper, and their gates. */
public class PurchaseTest extends MainScreenBase {
    /**
     * Product ids passed to Store.setPurchase and launchPurchaseFlow. showInviteDialog takes the
     * short names ads, ping and gender instead.
     */
    static final String ADS = "com.dralelor.chatapp.ads", PING = "com.dralelor.chatapp.ping", GENDER = "com.dralelor.chatapp.gender";

    /** Opens the purchase dialog of this type and taps its buy button; returns the dialog shown then. */
    private static Dialog buy(MainActivityOne main, String type) throws Exception {
        main.showInviteDialog(type);
        ShadowDialog.getLatestDialog().findViewById(R.id.text_invite).performClick();
        // The condition is never true, so this simply lets 300 ms of work run while the purchase
        // answer arrives and its dialog appears.
        waitFor(() -> false, 300);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog) {
        TextView text = (TextView) dialog.findViewById(R.id.dialog_text);
        // Returns null for a dialog without a dialog_text view or one already dismissed, so null
        // means no message dialog was left showing.
        return text == null || !dialog.isShowing() ? null : text.getText().toString();
    }

    @Test
    public void unpaidStoreLeavesEveryPurchaseUndone() throws Exception {
        signIn();
        MainActivityOne main = startMain().get();
        for (String type : new String[]{"ads", "ping", "gender"})
            assertNull(type, text(buy(main, type)));
        // No purchase was set in the Store, so each buy left no message dialog and none of the
        // three flags below is set.
        UserPreferences prefs = new UserPreferences(app());
        assertFalse(prefs.getAds() || prefs.isPurchased() || prefs.getPGender());
        assertEquals(View.VISIBLE, main.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void paidPurchaseFlowSetsPrefsAndHidesAds() throws Exception {
        signIn();
        MainActivityOne main = startMain().get();
        Store.setPurchase(ADS, "token-ads");
        Store.setPurchase(PING, "token-ping");
        // A paid flow ends with the thanks message for both ads and ping.
        assertEquals(main.getString(R.string.thanks), text(buy(main, "ads")));
        assertEquals(main.getString(R.string.thanks), text(buy(main, "ping")));
        UserPreferences prefs = new UserPreferences(app());
        assertTrue(prefs.getAds());
        assertTrue(prefs.isPurchased());
        // Only ads and ping were bought, so the gender flag stays false.
        assertFalse(prefs.getPGender());
        assertEquals(View.GONE, main.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void ownedPurchasesAreRestoredAndNotSoldAgain() throws Exception {
        signIn();
        Store.setPurchase(ADS, "token-ads");
        Store.setPurchase(PING, "token-ping");
        Store.setPurchase(GENDER, "token-gender");
        // The purchases were set before the main screen starts, so its startup restores all three
        // flags without any buy.
        MainActivityOne main = startMain().get();
        UserPreferences prefs = new UserPreferences(app());
        assertTrue(prefs.getAds() && prefs.isPurchased() && prefs.getPGender());
        assertEquals(View.GONE, main.findViewById(R.id.adView).getVisibility());

        assertEquals(main.getString(R.string.purchase_done_already), text(buy(main, "gender")));
        main.a(1); // the boom menu's remove-ads button
        assertEquals(main.getString(R.string.purchase_done_already), text(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void purchaseBeforeBillingIsReadyIsRefused() throws Exception {
        signIn();
        Store.setPurchase(ADS, "token-ads");
        // create() without setup() leaves billing setup unanswered, so the buy tap comes while
        // billing is not ready.
        MainActivityOne main = Robolectric.buildActivity(MainActivityOne.class).create().get(); // setup has not answered yet
        main.showInviteDialog("ads");
        ShadowDialog.getLatestDialog().findViewById(R.id.text_invite).performClick();
        assertEquals(main.getString(R.string.purchase_can_not), text(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void helperEndsOnlyItsOwnFlowAndACancelIsAFailure() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BillingHelper helper = new BillingHelper(activity, "key");
        // No flow has been started, so even a matching request code is not handled.
        assertFalse("no flow started", helper.handleActivityResult(10001, Activity.RESULT_OK, new Intent()));

        // One-element arrays let the lambda store its results, because captured locals must be
        // effectively final.
        final PurchaseResult[] result = {null};
        final Purchase[] purchase = {null};
        helper.launchPurchaseFlow(activity, PING, 10001, (r, p) -> {
            result[0] = r;
            purchase[0] = p;
        }, "");
        // While the flow for request code 10001 is pending, a result for code 5 is not claimed.
        assertFalse("another request code", helper.handleActivityResult(5, Activity.RESULT_OK, new Intent()));
        // The listener is called asynchronously, so the test polls for up to 5 s. It must report a
        // failure with a null purchase.
        waitFor(() -> result[0] != null, 5000);
        assertTrue(result[0].isFailure());
        assertNull(purchase[0]);
    }
}
