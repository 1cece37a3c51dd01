/*
 * Reconciles the store inventory with the locally remembered subscription flag and tells the
 * backend client when that flag would change. handlePurchase takes the first of three subscription
 * SKUs, checked from 1000 down to 200, whose developer payload matches the stored account id. It
 * counts that subscription as active only if its purchase state is 0. The public key is assembled
 * from six literal fragments.
 */
package com.galmevan.android.utils;

import android.content.Context;
import android.util.Log;

import com.galmevan.android.GalmeVanClient;
import com.galmevan.android.billing.Inventory;
import com.galmevan.android.billing.Purchase;

public class Billing {

    public static void handlePurchase(Context context, Inventory inventory) {
        // Check if user has running subscription
        final String TAG = "Billing";
        String verifiedSubscription = null;

        Purchase subscription = null;

        // Because of the assignment inside each condition, subscription holds the last purchase
        // looked up even when verification fails. After the else branch, it is the 200 SKU's
        // purchase or null.
        if ((subscription = inventory.getPurchase("subscription_monthly_1000")) != null &&
            verifyDeveloperPayload(context, subscription)) {
            Log.d(TAG,"1000 Monthly Subscription found: " + subscription);
            verifiedSubscription = "subscription_monthly_1000";
            Log.d(TAG,"Subscription state " + subscription.getPurchaseState());
        } else if ((subscription = inventory.getPurchase("subscription_monthly_500")) != null &&
            verifyDeveloperPayload(context, subscription)) {
            verifiedSubscription = "subscription_monthly_500";
            Log.d(TAG,"500 Monthly Subscription found: " + subscription);
            Log.d(TAG,"Subscription state " + subscription.getPurchaseState());
        } else if ((subscription = inventory.getPurchase("subscription_monthly_200")) != null &&
            verifyDeveloperPayload(context, subscription)) {
            verifiedSubscription = "subscription_monthly_200";
            Log.d(TAG,"200 Monthly Subscription found: " + subscription);
            Log.d(TAG,"Subscription state " + subscription.getPurchaseState());
        } else {
            Log.d(TAG,"Subscriptions not found");
        }


        // subscription is non-null whenever verifiedSubscription is set, because a SKU is recorded
        // only after a non-null match.
        boolean hasSubscription = verifiedSubscription != null && subscription.getPurchaseState() == 0;
        boolean oldHasSubscription = Preferences.getBooleanSharedPreference(context, "subscription", false);

        // Only changes of state lead to backend calls. This method reads the stored flag but never
        // writes it.
        if (hasSubscription == oldHasSubscription) {
            Log.d(TAG,"Subscription status not changed");
            return;
        }

        Log.d(TAG,"Subscription state changed");

        if (hasSubscription) {
            // Register subscription with backend
            Log.d(TAG,"Updating Subscription " + subscription);
            GalmeVanClient.getInstance().updateSubscription(
                subscription.getSku(), subscription.getOrderId(), subscription.getToken(),
                subscription.getPurchaseTime(), null);
        } else {
            // Remove previous subscription
            if (subscription != null) {
                Log.d(TAG,"Removing Subscription " + subscription);
                // Removal uses the order id of whatever purchase is left in subscription, for
                // example a verified purchase whose state is not 0, or an unverified 200 SKU
                // purchase.
                GalmeVanClient.getInstance().removeSubscription(subscription.getOrderId());
            }
        }
    }

    /**
     * True only when the purchase's payload equals the account_id preference; a null payload never
     * matches.
     */
    public static boolean verifyDeveloperPayload(Context context, Purchase p) {
        String payload = p.getDeveloperPayload();
        String accountId = Preferences.getSharedPreference(context, "account_id", "");
        return accountId.equals(payload);
    }

    public static String getBase64EncodedPublicKey() {
        // Base64 encoded public key: key type (RSA) + key size (2048 bit) + public key value

        String PUBLIC_KEY_PART1 = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEApw1+E+Gc8f36QTm1NhPl72PJW";
        String PUBLIC_KEY_PART2 = "IPhFxbswoo382PCHZNuGtQXDda51l+ptQ5z+J19q89Y7jvxwPpIyz0mh9IY1plxSjW0U";
        String PUBLIC_KEY_PART3 = "cDWdsa08J56COhHSninbK6xe5bQloyZwXcFOZ2MMNNyLhFFTyTuXGhciLERC3ko0EbIGio";
        String PUBLIC_KEY_PART4 = "exS5nqN376F6rVez/ToMqgnd82bPdA1Bn+Vq6eMqnkbD+9XNLMkZizaByuN6rSGNdK4SMd";
        String PUBLIC_KEY_PART5 = "7asQIDdpjwCfb/YJ8KwtvR1AGbDug+zlxgcXA1MF1YiH4VDgNRsxdIdxIElVYgzpGrHITU";
        String PUBLIC_KEY_PART6 = "20NL2AkhdQU8Ibn1W08w/trVa0K/a8WNsbUXsmQIDAQAB";

        // The fragments must stay in this order, since the result is simply their concatenation.
        return (PUBLIC_KEY_PART1 + PUBLIC_KEY_PART2 + PUBLIC_KEY_PART3 + PUBLIC_KEY_PART4 +
            PUBLIC_KEY_PART5 + PUBLIC_KEY_PART6);
    }
}
