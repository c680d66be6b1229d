/*
 * Puts billingstore's Store behind a billing-helper interface. Setup and inventory answers are
 * posted to the main thread. A purchase calls Store.buy at once, turns its answer into an activity
 * result code and feeds that to handleActivityResult on the next main-loop turn. Between
 * launchPurchaseFlow and that result the helper holds one pending request code and listener, and a
 * second launch before the first ends replaces both. Every callback runs on the main looper, never
 * inside the method that triggered it.
 */
package com.dralelor.chatapp.chatapplication.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Map;

import billingstore.Store;

/**
 * In-app purchases through the store's billing service: setup, the products owned, and the
 * purchase flow, whose answer comes back through handleActivityResult. Answers arrive on the main thread.
 */
public class BillingHelper {
    private static final String TAG = "BillingHelper";

    public interface SetupListener {
        void onSetupFinished(PurchaseResult result);
    }

    public interface PurchaseListener {
        void onInventoryLoaded(PurchaseResult result, Inventory inventory);
    }

    public interface PurchaseResultListener {
        void onPurchaseFinished(PurchaseResult result, Purchase purchase);
    }

    Context context;
    String publicKey;
    boolean debugLogging = false;
    int requestCode;
    /**
     * Non-null only while a purchase flow is pending; handleActivityResult clears it before
     * calling it, so each flow is answered once.
     */
    PurchaseResultListener purchaseResultListener;
    Handler mainHandler = new Handler(Looper.getMainLooper());

    public BillingHelper(Context context, String publicKey) {
        // The application context, so the helper keeps no activity alive past its life.
        this.context = context.getApplicationContext();
        this.publicKey = publicKey;
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    void logDebug(String message) {
        if (debugLogging) Log.d(TAG, message);
    }

    public void startSetup(final SetupListener listener) {
        logDebug("Starting setup for " + context.getPackageName());
        // Posted rather than called directly, so the listener always runs after startSetup has
        // returned.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSetupFinished(new PurchaseResult(PurchaseResult.RESPONSE_OK, "Setup successful."));
            }
        });
    }

    public void queryInventory(final PurchaseListener listener) {
        final Inventory inventory = new Inventory();
        // The inventory is built now, on the calling thread, so a purchase made before the posted
        // callback runs is not in it.
        for (Map.Entry<String, String> owned : Store.owned().entrySet()) {
            inventory.addPurchase(new Purchase(owned.getKey(), owned.getValue()));
        }
        logDebug("Inventory: " + inventory.getAllPurchases().size() + " purchases");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onInventoryLoaded(new PurchaseResult(PurchaseResult.RESPONSE_OK, "Inventory loaded."), inventory);
            }
        });
    }

    /** Asks the store for sku; its answer comes back through handleActivityResult with this request code. */
    public void launchPurchaseFlow(Activity activity, String sku, final int requestCode,
                                   PurchaseResultListener listener, String payload) {
        logDebug("Launching purchase flow for " + sku + " from " + activity.getLocalClassName() + ", payload: " + payload);
        this.requestCode = requestCode;
        purchaseResultListener = listener;
        final Intent answer = Store.buy(sku);
        // Any code other than Store.RESPONSE_OK, including a missing extra read as -1, becomes
        // RESULT_CANCELED.
        final int resultCode = answer.getIntExtra(Store.RESPONSE_CODE, -1) == Store.RESPONSE_OK
                ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Delivering on the next main-loop turn lets launchPurchaseFlow return before its
                // listener hears the answer.
                handleActivityResult(requestCode, resultCode, answer);
            }
        });
    }

    /** Ends the purchase flow started with requestCode; false when it is not this helper's result. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A result for another request code is left to the caller; a missing listener means the
        // flow has already ended, so a second delivery of the same result returns false.
        if (requestCode != this.requestCode || purchaseResultListener == null) return false;
        PurchaseResultListener listener = purchaseResultListener;
        purchaseResultListener = null;
        // A null data reads as response -1, so the failure branch runs and data is not read
        // further.
        int response = data == null ? -1 : data.getIntExtra(Store.RESPONSE_CODE, -1);
        logDebug("Purchase flow ended: result code " + resultCode + ", response " + response);
        if (resultCode == Activity.RESULT_OK && response == Store.RESPONSE_OK) {
            Purchase purchase = new Purchase(data.getStringExtra(Store.PURCHASE_SKU), data.getStringExtra(Store.PURCHASE_TOKEN));
            listener.onPurchaseFinished(new PurchaseResult(response, "Purchase successful."), purchase);
        } else {
            // A cancelled result whose intent still says OK is reported as -1, so isSuccess never
            // holds alongside a null purchase. Example: RESULT_CANCELED with response 0 gives
            // PurchaseResult(-1, "Purchase not completed.").
            listener.onPurchaseFinished(new PurchaseResult(response == Store.RESPONSE_OK ? -1 : response, "Purchase not completed."), null);
        }
        return true;
    }
}
