/*
 * Shows three monthly subscription plans and runs in-app billing for them through IabHelper.
 * Outside the emulator, onCreate sets up the helper and then queries the inventory. The inventory
 * goes to CheckSubscriptionTask, which passes it to Billing and then fetches the user's
 * subscription from the server. Each plan button launches a purchase flow unless the stored
 * subscription flag is already true. The result comes back through onActivityResult and the helper
 * to mPurchaseFinishedListener, which checks the purchase and starts UpdateSubscriptionTask to
 * send it to the server. mHelper is shared state: onDestroy disposes and nulls it, so callbacks
 * test it before doing billing work.
 */
package com.galmevan.android.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import com.galmevan.android.R;
import com.galmevan.android.GalmeVanClient;
import com.galmevan.android.billing.IabHelper;
import com.galmevan.android.billing.IabResult;
import com.galmevan.android.billing.Inventory;
import com.galmevan.android.billing.Purchase;
import com.galmevan.android.utils.AnimationUtils;
import com.galmevan.android.utils.Billing;
import com.galmevan.android.utils.Events;
import com.galmevan.android.utils.Preferences;
import com.galmevan.android.utils.UI;
import com.galmevan.android.utils.Utils;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class SubscriptionActivity extends AppCompatActivity {

    /**
     * Stays null on an emulator and is set back to null in onDestroy, so onActivityResult and the
     * billing callbacks check it before use.
     */
    private IabHelper mHelper;
    /**
     * Created in onCreate; the background tasks also log through it via their activity reference.
     */
    private Events events;
    /**
     * Shown while setup, the inventory query and the server tasks run; the static tasks reach it
     * through their weak activity reference.
     */
    private ProgressBar progressBar;

    // Listener that's called when we finish querying the items and subscriptions we own
    private final IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {

        // Hides the spinner before any check so it goes away on every outcome, then hands a
        // successful inventory to CheckSubscriptionTask.
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            progressBar.setVisibility(View.GONE);

            Log.d("SubscriptionActivity", "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null)
                return;

            // Is it a failure?
            if (result.isFailure()) {
                // A failed query shows an error dialog and starts no server check.
                complain("Failed to query inventory: " + result);
                return;
            }

            Log.d("SubscriptionActivity", "Query inventory was successful.");

            // The inventory is given along with the new task; CheckSubscriptionTask.doInBackground
            // reads it as params[0].
            Utils.startAsyncTask(SubscriptionActivity.this, new CheckSubscriptionTask(
                    SubscriptionActivity.this), inventory);

            Log.d("SubscriptionActivity", "Initial inventory query finished; enabling main UI.");
        }
    };

    /**
     * Builds the dialog from UI.getAlert with a single OK button whose null listener only
     * dismisses it.
     */
    private void alert(String message) {
        AlertDialog.Builder bld = UI.getAlert(this, message);

        bld.setNeutralButton("OK", null);

        Log.d("SubscriptionActivity", "Showing alert dialog: " + message);

        bld.create().show();
    }

    /**
     * Logs at error level and shows the same text, prefixed with "Error: ", in a dialog; the
     * billing failure paths here report through it.
     */
    private void complain(String message) {
        Log.e("SubscriptionActivity", "**** TrivialDrive Error: " + message);
        alert("Error: " + message);
    }

    // Callback for when a purchase is finished
    private final IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // Runs after the helper has accepted the result passed from onActivityResult. A failed
        // result, or a purchase that Billing.verifyDeveloperPayload rejects, ends in an error
        // dialog. Otherwise the SKU selects one of three branches that differ only in their log
        // and event text.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

            Log.d("SubscriptionActivity", "Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null)
                return;

            if (result.isFailure()) {
                complain("Error purchasing: " + result);
                return;
            }

            // The flow was launched with the account_id preference as its extra argument; checking
            // the returned purchase is left to Billing.
            if (!Billing.verifyDeveloperPayload(SubscriptionActivity.this, purchase)) {
                complain("Error purchasing. Authenticity verification failed.");
                return;
            }

            Log.d("SubscriptionActivity", "Purchase successful.");

            // Each known SKU vibrates, logs an event, starts UpdateSubscriptionTask and thanks the
            // user. The dialog appears at once, without waiting for the server. A SKU outside
            // these three gets no further action after the success log line.
            if (purchase.getSku().equals("subscription_monthly_1000")) {
                Utils.vibrate(getApplicationContext(), 100);

                events.logEvent("Subscription Purchase Finished 1000");

                Log.d("SubscriptionActivity", "Purchase is 1000 credits subscription. Update subscription.");

                Utils.startAsyncTask(SubscriptionActivity.this, new UpdateSubscriptionTask(SubscriptionActivity.this,
                        purchase));

                alert("Thank you for buying the subscription");
            } else if (purchase.getSku().equals("subscription_monthly_500")) {
                Utils.vibrate(getApplicationContext(), 100);

                events.logEvent("Subscription Purchase Finished 500");

                Log.d("SubscriptionActivity", "Purchase is 500 credits subscription. Update subscription.");

                Utils.startAsyncTask(SubscriptionActivity.this, new UpdateSubscriptionTask(SubscriptionActivity.this,
                        purchase));

                alert("Thank you for buying the subscription");
            } else if (purchase.getSku().equals("subscription_monthly_200")) {
                Utils.vibrate(getApplicationContext(), 100);

                Log.d("SubscriptionActivity", "Purchase is 200 credits subscription. Update subscription.");

                events.logEvent("Subscription Purchase Finished 200");

                Utils.startAsyncTask(SubscriptionActivity.this, new UpdateSubscriptionTask(SubscriptionActivity.this,
                        purchase));

                alert("Thank you for buying the subscription");
            }
        }
    };

    /**
     * All three purchase flows use request code 10001 and return here. The helper decides whether
     * a result belongs to it, and only results it declines reach the superclass. With mHelper null
     * the method returns without passing the result on.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("SubscriptionActivity", "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        if (mHelper == null)
            return;

        // Pass on the activity result to the helper for handling
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.d("SubscriptionActivity", "onActivityResult handled by IABUtil.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UI.setCurrentActivity(this);

        // Phones are locked to portrait; tablets keep the orientation the system chooses.
        if (!Utils.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The light-bar flags ask for dark icons on light system bars; the navigation-bar flag
        // exists only from API 26, hence the O check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        setContentView(R.layout.activity_buy_subscription);

        // Opens PricingActivity with a transition that starts from the tapped button.
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AnimationUtils.openActivityFromView(SubscriptionActivity.this, v, new Intent(SubscriptionActivity.this,
                        PricingActivity.class));
            }
        });

        // Must exist before any button listener, billing callback or task calls it.
        events = new Events(this);
        events.logEvent("Show Subscription");

        UI.configureTabletView(this, findViewById(R.id.subscriptionLayout), R.id.subscriptionLayout);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // setSupportActionBar just above makes this non-null; the up arrow is handled in
        // onOptionsItemSelected by finishing.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_back);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        // The three plan buttons share one pattern. Each refuses if the stored subscription flag
        // is true, and otherwise launches a "subs" purchase for its SKU with request code 10001
        // and the account_id preference. An exception from the launch is logged and shown as a
        // toast.
        findViewById(R.id.buy200CreditsSubscription).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The flag defaults to false, so a user with no stored value may buy.
                if (Preferences.getBooleanSharedPreference(SubscriptionActivity.this, "subscription", false)) {
                    UI.showLongToast(SubscriptionActivity.this, R.string.user_has_subscription);
                    return;
                }

                Utils.vibrate(getApplicationContext(), 100);

                try {
                    // The purchase result arrives later through onActivityResult and
                    // mPurchaseFinishedListener. The event below is logged only when the launch
                    // does not throw.
                    mHelper.launchPurchaseFlow(SubscriptionActivity.this, "subscription_monthly_200",
                            "subs", 10001, mPurchaseFinishedListener,
                            Preferences.getSharedPreference(SubscriptionActivity.this, "account_id"));
                    events.logEvent("Buy Subscription 200");
                } catch (Exception e) {
                    Log.e("SubscriptionActivity", "Error launching subscription 200 purchase", e);
                    events.logError("Buy Subscription 200", e);
                    UI.showLongToast(SubscriptionActivity.this, e.getMessage());
                }
            }
        });

        // Same flow as the 200 button, with the 500 SKU and event names.
        findViewById(R.id.buy500CreditsSubscription).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if (Preferences.getBooleanSharedPreference(SubscriptionActivity.this, "subscription", false)) {
                    UI.showLongToast(SubscriptionActivity.this, R.string.user_has_subscription);
                    return;
                }

                Utils.vibrate(getApplicationContext(), 100);

                try {
                    mHelper.launchPurchaseFlow(SubscriptionActivity.this, "subscription_monthly_500",
                            "subs", 10001, mPurchaseFinishedListener,
                            Preferences.getSharedPreference(SubscriptionActivity.this, "account_id"));
                    events.logEvent("Buy Subscription 500");
                } catch (Exception e) {
                    Log.e("SubscriptionActivity", "Error launching subscription 500 purchase", e);
                    events.logError("Buy Subscription 500", e);
                    UI.showLongToast(SubscriptionActivity.this, e.getMessage());
                }
            }
        });

        // Same flow again for the 1000 SKU.
        findViewById(R.id.buy1000CreditsSubscription).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if (Preferences.getBooleanSharedPreference(SubscriptionActivity.this, "subscription", false)) {
                    UI.showLongToast(SubscriptionActivity.this, R.string.user_has_subscription);
                    return;
                }

                Utils.vibrate(getApplicationContext(), 100);

                try {
                    mHelper.launchPurchaseFlow(SubscriptionActivity.this, "subscription_monthly_1000",
                            "subs", 10001, mPurchaseFinishedListener,
                            Preferences.getSharedPreference(SubscriptionActivity.this, "account_id"));
                    events.logEvent("Buy Subscription 1000");
                } catch (Exception e) {
                    Log.e("SubscriptionActivity", "Error launching subscription 1000 purchase", e);
                    events.logError("Buy Subscription 1000", e);
                    UI.showLongToast(SubscriptionActivity.this, e.getMessage());
                }
            }
        });

        // Switches to buying credits; finish() removes this screen from the back stack, so Back in
        // CreditsActivity does not return here.
        findViewById(R.id.buyCreditsLayout).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                startActivity(new Intent(SubscriptionActivity.this, CreditsActivity.class));
                finish();
            }
        });

        // On an emulator no helper is created, so mHelper stays null and the null checks skip all
        // billing callbacks and result handling.
        if (!Utils.isEmulator()) {
            // Billing is not set up on the emulator
            final String base64EncodedPublicKey = Billing.getBase64EncodedPublicKey();

            Log.d("SubscriptionActivity", "Creating IAB helper.");
            mHelper = new IabHelper(this, base64EncodedPublicKey);

            // enable debug logging
            mHelper.enableDebugLogging(true);

            Log.d("SubscriptionActivity", "Starting setup.");

            // The spinner stays up until setup reports back; the setup callback hides it and shows
            // it again while the inventory query runs.
            progressBar.setVisibility(View.VISIBLE);

            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

                // A response code of 1 closes the screen without a dialog. Any other failure shows
                // an error and leaves the screen open without querying inventory.
                public void onIabSetupFinished(IabResult result) {
                    Log.d("SubscriptionActivity", "Setup finished.");

                    progressBar.setVisibility(View.GONE);

                    if (!result.isSuccess()) {
                        // There was a problem.
                        if (result.getResponse() == 1) {
                            finish();
                        } else {
                            complain("Problem setting up in-app billing: " + result);
                        }
                        return;
                    }

                    // Have we been disposed of in the meantime? If so, quit.
                    if (mHelper == null)
                        return;

                    Log.d("SubscriptionActivity", "Setup successful. Querying inventory.");

                    // Chains the inventory query onto successful setup; mGotInventoryListener
                    // hides the spinner again when the query completes.
                    mHelper.queryInventoryAsync(mGotInventoryListener);

                    // Then turn on a progress bar that tells the user we're waiting.
                    progressBar.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Async task that sends a finished subscription purchase to the server.
     */
    private static class UpdateSubscriptionTask extends AsyncTask<String, Void, JSONObject> {
        /**
         * Source of the SKU, order id, token and purchase time sent to the server.
         */
        private final Purchase purchase;
        /**
         * Weak so a running task does not keep a destroyed activity alive; each step returns early
         * once the reference is cleared.
         */
        private WeakReference<SubscriptionActivity> subscriptionActivity;

        public UpdateSubscriptionTask(SubscriptionActivity subscriptionActivity, Purchase purchase) {
            this.purchase = purchase;
            this.subscriptionActivity = new WeakReference<SubscriptionActivity>(subscriptionActivity);
        }

        @Override
        protected void onPreExecute() {
            SubscriptionActivity activity = subscriptionActivity.get();
            if (activity == null)
                return;
            activity.progressBar.setVisibility(View.VISIBLE);
        }

        /**
         * Ignores its params because everything comes from purchase. It returns the server JSON,
         * or null when the activity is gone or the call throws. onPostExecute treats null as a
         * request error.
         */
        @Override
        protected JSONObject doInBackground(String... params) {
            final SubscriptionActivity activity = subscriptionActivity.get();
            if (activity == null)
                return null;
            try {
                activity.events.logEvent("Subscription Update " + purchase.getSku());
                return GalmeVanClient.getInstance().updateSubscription(purchase
                        .getSku(), purchase.getOrderId(), purchase.getToken(), purchase.getPurchaseTime(), null);
            } catch (Exception e) {
                Log.e("SubscriptionActivity", "Update Subscription Error", e);

                activity.events.logError("Update Subscription Task", e);

                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            final SubscriptionActivity activity = subscriptionActivity.get();
            if (activity == null)
                return;
            activity.progressBar.setVisibility(View.GONE);

            if (result == null) {
                activity.events.logEvent("Subscription Request Error " + purchase.getSku());
            } else {
                if (result.optJSONObject("subscription") != null) {
                    activity.events.logEvent("Subscription Update Success " + purchase.getSku());

                    UI.showShortToast(activity, R.string.subscription_updated);
                } else {
                    activity.events.logEvent("Subscription Update Error " + purchase.getSku());
                }
            }
        }
    }

    /**
     * Checks the owned purchases with the server and fetches the user's subscription.
     */
    private static class CheckSubscriptionTask extends AsyncTask<Inventory, Void, JSONObject> {

        /**
         * Weak for the same reason as in UpdateSubscriptionTask; every step first checks that the
         * activity is still there.
         */
        private WeakReference<SubscriptionActivity> subscriptionActivity;
        /**
         * Holds the exception caught in doInBackground.
         */
        private Exception e;

        public CheckSubscriptionTask(SubscriptionActivity subscriptionActivity) {
            this.subscriptionActivity = new WeakReference<SubscriptionActivity>(subscriptionActivity);
        }

        @Override
        protected void onPreExecute() {
            SubscriptionActivity activity = subscriptionActivity.get();
            if (activity == null)
                return;
            activity.progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected JSONObject doInBackground(Inventory... params) {
            SubscriptionActivity activity = subscriptionActivity.get();
            if (activity == null)
                return null;
            try {
                // Checks if the server knows the purchase
                Billing.handlePurchase(activity, params[0]);
                // Get the subscription for the user
                return GalmeVanClient.getInstance().getSubscription();
            } catch (Exception e) {
                Log.e("SubscriptionActivity", "Check subscription", e);
                this.e = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            SubscriptionActivity activity = subscriptionActivity.get();
            if (activity == null)
                return;
            try {
                activity.progressBar.setVisibility(View.GONE);
                if (result != null) {
                    String number = result.optString("number");
                    String id = result.optString("id");

                    if (id.length() > 0) {
                        int creditsLeft = number.length();
                    }
                }
            } catch (Exception e) {
                Log.e("SubscriptionActivity", "Error checking subscription result", e);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Disposes the helper and nulls it; billing callbacks that arrive afterwards see null and
        // return.
        super.onDestroy();

        Log.d("SubscriptionActivity", "Destroying billing helper.");

        if (mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the toolbar up arrow is handled; it closes the screen just as Back does.
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        // Fades the plan buttons in with rising values of 750, 1000 and 1250 from the 200 plan
        // down to the 1000 plan. Any failure here is logged and closes the screen.
        try {
            super.onResume();
            AnimationUtils.applyFadeInAnimation(findViewById(R.id.buy200CreditsSubscription), 750);
            AnimationUtils.applyFadeInAnimation(findViewById(R.id.buy500CreditsSubscription), 1000);
            AnimationUtils.applyFadeInAnimation(findViewById(R.id.buy1000CreditsSubscription), 1250);
        } catch (Exception e) {
            events.logError("subscription resume", e);
            finish();
        }

    }
}
