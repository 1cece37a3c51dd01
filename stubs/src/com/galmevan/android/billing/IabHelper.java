/*
 * Stand-in for the in-app billing helper (com.galmevan.android.billing.IabHelper), used because the
 * app store's billing service can't be had here. It answers "unpaid": setup succeeds, the inventory
 * holds no purchase, and every purchase flow ends with response 1 (user canceled). No key or setting
 * changes that; the only way to own a purchase is a test's own call to addTestPurchase. Results are
 * delivered on the main looper, as the real helper delivers them on the UI thread.
 */
package com.galmevan.android.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class IabHelper {

    private static final String TAG = "IabHelper";

    /** Purchases added by tests; they stay owned until consumed. */
    private static final List<Purchase> TEST_PURCHASES = new ArrayList<Purchase>();

    private boolean debugLogging;
    private volatile boolean disposed;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * The key is not used: the stand-in has no signed store data to verify.
     */
    public IabHelper(final Context context, final String base64PublicKey) {
    }

    /**
     * For tests only: makes the store report this purchase as owned in later inventory queries,
     * until it is consumed.
     */
    public static void addTestPurchase(final Purchase purchase) {
        synchronized (TEST_PURCHASES) {
            TEST_PURCHASES.add(purchase);
        }
    }

    public void enableDebugLogging(final boolean enable) {
        debugLogging = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        logDebug("startSetup");
        post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        logDebug("queryInventoryAsync");
        final Inventory inventory = new Inventory();
        synchronized (TEST_PURCHASES) {
            for (Purchase purchase : TEST_PURCHASES) {
                inventory.addPurchase(purchase);
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), inventory);
            }
        });
    }

    /**
     * There is no store to pay in, so the flow always ends unpaid: response 1, no purchase.
     */
    public void launchPurchaseFlow(final Activity activity, final String sku, final String itemType, final int requestCode,
                                   final OnIabPurchaseFinishedListener listener, final String extraData) {
        logDebug("launchPurchaseFlow " + sku + " (" + itemType + ")");
        post(new Runnable() {
            @Override
            public void run() {
                listener.onIabPurchaseFinished(new IabResult(1, "User canceled."), null);
            }
        });
    }

    /** No store activity is ever started, so no result belongs to the helper. */
    public boolean handleActivityResult(final int requestCode, final int resultCode, final Intent data) {
        return false;
    }

    /**
     * Consumes an owned purchase (response 0); a purchase that is not owned gives response 8.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        logDebug("consumeAsync " + purchase.getSku());
        final boolean owned;
        synchronized (TEST_PURCHASES) {
            owned = TEST_PURCHASES.remove(purchase);
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (owned) {
                    listener.onConsumeFinished(purchase, new IabResult(0, "Successful consume of sku " + purchase.getSku()));
                } else {
                    listener.onConsumeFinished(purchase, new IabResult(8, "Item not owned: " + purchase.getSku()));
                }
            }
        });
    }

    /** After dispose no pending result is delivered. */
    public void dispose() {
        logDebug("dispose");
        disposed = true;
    }

    private void post(final Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!disposed) {
                    runnable.run();
                }
            }
        });
    }

    private void logDebug(final String message) {
        if (debugLogging) {
            Log.d(TAG, message);
        }
    }
}
