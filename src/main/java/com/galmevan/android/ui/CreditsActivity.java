/*
 * Shows the user's credit balance and offers four ways to gain credits: buying one of four credit
 * packs, inviting a phone contact, and sharing to Facebook or Twitter for a reward the server must
 * confirm. At creation the billing helper is set up asynchronously. Its owned-items query then
 * hands every purchase to AddCreditTask, which reports each one to the server and consumes those
 * it credited. Sharing runs through login callbacks that retry the share, then a dialog or
 * composer step, then a background task that asks the server to verify the post and stores an
 * expiry time that hides the share button. Results from the contact picker, purchase flow,
 * composer and both login SDKs all arrive through onActivityResult, which routes them by handler
 * and request code, and the balance text is redrawn whenever any shared preference changes.
 */
package com.galmevan.android.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.twitter.sdk.android.core.SessionManager;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;
import com.galmevan.android.R;
import com.galmevan.android.GalmeVanClient;
import com.galmevan.android.billing.IabHelper;
import com.galmevan.android.billing.IabResult;
import com.galmevan.android.billing.Inventory;
import com.galmevan.android.billing.Purchase;
import com.galmevan.android.utils.AnimationUtils;
import com.galmevan.android.utils.Billing;
import com.galmevan.android.utils.Events;
import com.galmevan.android.utils.FileUtils;
import com.galmevan.android.utils.InviteUserTask;
import com.galmevan.android.utils.Preferences;
import com.galmevan.android.utils.UI;
import com.galmevan.android.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Listens to shared preference changes so the balance drawn by updateCredits stays current; the
 * listener is registered in onCreate and removed in onDestroy.
 */
public class CreditsActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Milliseconds in one day (24 × 60 × 60 × 1000 = 86,400,000). The share-check tasks add it to
     * the current time as the default expiry when the server reply carries no ttl.
     */
    private static int DAY_1 = 86400000;

    /**
     * Created in onCreate and shared by the Facebook login manager and the share dialog;
     * onActivityResult offers every result to it first.
     */
    private CallbackManager callbackManager;

    private ShareDialog shareDialog;

    private ProgressBar progressBar;

    /**
     * In-app billing helper. It stays null on an emulator and is set back to null in onDestroy,
     * and every billing callback and AddCreditTask checks for that null before using it.
     */
    private IabHelper mHelper;

    /**
     * Clicked from code by shareTwitter when no session is active; it must also receive the
     * activity results that the earlier handlers in onActivityResult let through.
     */
    private TwitterLoginButton twitterLoginButton;

    /**
     * Set when a Facebook share had to wait for login, so the login callback knows to resume it;
     * cleared once the share dialog is shown and in onDestroy.
     */
    private boolean pendingFacebookShare = false;
    private Events events;

    /**
     * Each listener is held in a final field, so one instance of it serves every purchase,
     * inventory and consume call made by this activity.
     */
    private final CreditsFacebookLoginCallback facebookLoginCallback = new CreditsFacebookLoginCallback();

    private final IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new CreditsInappPurchaseFinishedListener();

    private final IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new CreditsInAppQueryInventoryFinishedListener();

    private final IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new CreditsInAppConsumeFinishedListener();

    /**
     * UI.getAlert may return null, in which case nothing is shown and the message stays only in
     * the log.
     */
    private void alert(String message) {
        Log.d("CreditsActivity", "Showing alert dialog: " + message);
        AlertDialog.Builder alert = UI.getAlert(this, getResources().getString(R.string.credits), message, R.drawable.credits_list_white);

        if (alert != null) {
            alert.setNeutralButton("OK", null);
            alert.create().show();
        }
    }

    /**
     * Logs the message as an error and shows it in the same alert dialog with an "Error: " prefix.
     */
    private void complain(String message) {
        Log.e("CreditsActivity", "**** Phoneapp credit Error: " + message);
        alert("Error: " + message);
    }

    /**
     * This handles the phone row returned by the contact picker: the number is invited.
     */
    private void handleContactIntent(Intent data) {
        Log.d("CreditsActivity", "requestCode, resultCode, data ok");
        InviteUserTask.invitePicked(CreditsActivity.this, data, progressBar);
    }

    /**
     * Opens the system picker over phone-number rows. Request code 1 brings the chosen row back
     * through onActivityResult to handleContactIntent. Any failure to start the picker, such as no
     * app handling the pick, is logged and reported as an event but not shown to the user.
     */
    private void inviteContact() {
        try {
            Intent inviteContactIntent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
            startActivityForResult(inviteContactIntent, 1);
        } catch (Exception e) {
            Log.e("CreditsActivity", "inviteContact: invitation error", e);
            events.logError("Invite contact error", e);
        }
    }

    private void shareFacebookPage() {
        // Without a Facebook token the share is deferred: the flag is set, login starts, and
        // CreditsFacebookLoginCallback.onSuccess calls this method again, which then finds the
        // token and takes the share branch below.
        if (AccessToken.getCurrentAccessToken() == null) {
            pendingFacebookShare = true;
            // Utils.isPrivateMode picks the login route: true allows the native app with web
            // fallback, false forces web-only login. The same test picks the dialog mode below,
            // automatic or web.
            LoginManager.getInstance().setLoginBehavior((Utils.isPrivateMode(CreditsActivity.this)) ? LoginBehavior.NATIVE_WITH_FALLBACK : LoginBehavior.WEB_ONLY);
            UI.facebookLogin(CreditsActivity.this);
            return;
        }

        events.logEvent("Share Facebook");
        // Cleared before the dialog opens, so a later unrelated login success does not start a
        // second share.
        pendingFacebookShare = false;
        ShareLinkContent.Builder shareBuilder = new ShareLinkContent.Builder();
        shareBuilder.setContentUrl(Uri.parse("https://www.facebook.com/phoneapp"));
        ShareLinkContent content = shareBuilder.build();
        // The outcome of the dialog reaches ShareFacebookPageCallback through callbackManager and
        // onActivityResult.
        shareDialog.show(content, (Utils.isPrivateMode(CreditsActivity.this)) ? ShareDialog.Mode.AUTOMATIC : ShareDialog.Mode.WEB);
    }

    /**
     * Same deferral as for Facebook: with no active session the login button is clicked from code,
     * and its success callback stores the session and calls this method again. With a session,
     * LoadTwitterPictureTask fetches the image and opens the composer.
     */
    private void shareTwitter() {
        TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();
        if (session == null) {
            twitterLoginButton.performClick();
            return;
        }
        Utils.startAsyncTask(CreditsActivity.this, new LoadTwitterPictureTask(CreditsActivity.this));
    }

    private void updateCredits() {
        TextView creditsView = findViewById(R.id.creditsText);
        TextView subscriptionCreditsView = findViewById(R.id.subscriptionText);

        // Both balances are stored as longs and cast to int for the format strings; a missing key
        // shows 0.
        int credits = Preferences.getLongSharedPreference(CreditsActivity.this, "credit", 0L).intValue();
        int subscriptionCredits = Preferences.getLongSharedPreference(CreditsActivity.this, "subscription_credits", 0L).intValue();

        String creditsText = String.format(getResources().getString(R.string.pre_paid_credits), credits);
        String subscriptionText = String.format(getResources().getString(R.string.subscription_credits), subscriptionCredits);

        creditsView.setText(creditsText);
        // The subscription line is shown only while the "subscription" flag is true and is hidden
        // otherwise; the prepaid line is always shown.
        if (Preferences.getBooleanSharedPreference(CreditsActivity.this, "subscription", false)) {
            subscriptionCreditsView.setText(subscriptionText);
            creditsView.setText(creditsText);
            subscriptionCreditsView.setVisibility(View.VISIBLE);
        } else {
            creditsView.setText(creditsText);
            subscriptionCreditsView.setVisibility(View.GONE);
        }
    }

    /**
     * Handlers are tried in a fixed order, and the first one that claims the result ends the call:
     * the Facebook callback manager, then the billing helper, which owns purchase-flow code 10001.
     * Request code 2 does not return, so that result still reaches the Twitter login button. A
     * successful contact pick (code 1) returns before the button is reached.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("CreditsActivity", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        if (callbackManager != null && callbackManager.onActivityResult(requestCode, resultCode, data)) {
            return;
        }
        // Pass on the activity result to the helper for handling
        if (mHelper != null && mHelper.handleActivityResult(requestCode, resultCode, data)) {
            Log.d("CreditsActivity", "onActivityResult handled by IABUtil.");
            return;
        }

        // Code 2 comes from the composer opened by LoadTwitterPictureTask. The server check starts
        // for any result code as long as a Twitter session exists; no post id is known here, so
        // null is passed.
        if (requestCode == 2) {
            TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();
            if (session != null) {
                Utils.startAsyncTask(CreditsActivity.this, new CheckTwitterShareTask(this, null, session.getUserName()));
            }
        }

        // Only a confirmed pick is handled; a cancelled picker falls through to the Twitter button
        // and the superclass.
        if (resultCode == RESULT_OK && requestCode == 1) {
            handleContactIntent(data);
            return;
        }
        // Results not taken above reach the Twitter login button, which completes its login flow
        // when the request code is its own.
        twitterLoginButton.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UI.setCurrentActivity(this);
        // Phones are locked to portrait; tablets keep the default orientation.
        if (!Utils.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Window window = getWindow();
        // Both light bar flags are set only from API 26, the first level that has the
        // navigation-bar flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }

        events = new Events(this);
        events.logEvent("Show Credits");

        // Registered before the layout is set, so onDestroy can remove it even when the layout
        // fails and finish is called.
        Preferences.registerListener(CreditsActivity.this, CreditsActivity.this);

        // If the layout cannot be inflated, the activity finishes at once and none of the views,
        // billing or share setup below takes place.
        try {
            setContentView(R.layout.credits2);
        } catch (Throwable t) {
            finish();
            return;
        }

        UI.configureTabletView(this, findViewById(R.id.creditsScroll), R.id.creditsScroll);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_back);

        // Shared by every click handler, billing callback and background task in this class to
        // show that work is in progress.
        progressBar = findViewById(R.id.progressBar);

        findViewById(R.id.buySubscriptionLayout).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(CreditsActivity.this, SubscriptionActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.fab).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(CreditsActivity.this, PricingActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.inviteLayout).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AnimationUtils.applyFadeInAnimation(view);
                Utils.vibrate(CreditsActivity.this, 100);
                inviteContact();
            }
        });

        // The four pack buttons differ only in product id and event name. Each passes request code
        // 10001, the type "inapp" and the stored account id as the payload that
        // Billing.verifyDeveloperPayload later checks. The progress bar shown here is hidden by
        // the purchase listener, or in the catch if the launch throws, where the exception text is
        // shown in a toast.
        findViewById(R.id.buy500CreditsLayout).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AnimationUtils.applyFadeInAnimation(view);
                // Billing is never set up on an emulator, so purchases stop here before mHelper is
                // touched.
                if (Utils.isEmulator()) {
                    UI.showShortToast(CreditsActivity.this, "Not Supported on emulator");
                    return;
                }
                Utils.vibrate(getApplicationContext(), 100);
                progressBar.setVisibility(View.VISIBLE);
                try {
                    mHelper.launchPurchaseFlow(
                            CreditsActivity.this,
                            "credits_500",
                            "inapp",
                            10001,
                            mPurchaseFinishedListener,
                            Preferences.getSharedPreference(CreditsActivity.this, "account_id"));
                    events.logEvent("Credits 500");
                } catch (Exception e) {
                    events.logError("Credits 500 error", e);
                    UI.showLongToast(CreditsActivity.this, e.getMessage());
                    progressBar.setVisibility(View.GONE);
                }
            }
        });

        // Same flow as the 500-credit pack, with the product id "credits_1000".
        findViewById(R.id.buy1000CreditsLayout).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AnimationUtils.applyFadeInAnimation(view);
                if (Utils.isEmulator()) {
                    UI.showShortToast(CreditsActivity.this, "Not Supported on emulator");
                    return;
                }
                Utils.vibrate(getApplicationContext(), 100);
                progressBar.setVisibility(View.VISIBLE);
                try {
                    mHelper.launchPurchaseFlow(
                            CreditsActivity.this,
                            "credits_1000",
                            "inapp",
                            10001,
                            mPurchaseFinishedListener,
                            Preferences.getSharedPreference(CreditsActivity.this, "account_id"));
                    events.logEvent("Credits 1000");
                } catch (Exception e) {
                    events.logError("Credits 1000 error", e);
                    UI.showLongToast(CreditsActivity.this, e.getMessage());
                    progressBar.setVisibility(View.GONE);
                }
            }
        });

        // Same flow with "credits_5000"; here the progress bar is hidden before the error is
        // logged.
        findViewById(R.id.buy5000CreditsLayout).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AnimationUtils.applyFadeInAnimation(view);
                if (Utils.isEmulator()) {
                    UI.showShortToast(CreditsActivity.this, "Not Supported on emulator");
                    return;
                }
                Utils.vibrate(getApplicationContext(), 100);
                progressBar.setVisibility(View.VISIBLE);
                try {
                    mHelper.launchPurchaseFlow(
                            CreditsActivity.this,
                            "credits_5000",
                            "inapp",
                            10001,
                            mPurchaseFinishedListener,
                            Preferences.getSharedPreference(CreditsActivity.this, "account_id"));
                    events.logEvent("Credits 5000");
                } catch (Exception e) {
                    progressBar.setVisibility(View.GONE);
                    events.logError("Credits 5000 error", e);
                    UI.showLongToast(CreditsActivity.this, e.getMessage());
                }
            }
        });

        // Same flow with "credits_2000".
        findViewById(R.id.buy2000CreditsLayout).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AnimationUtils.applyFadeInAnimation(view);
                if (Utils.isEmulator()) {
                    UI.showShortToast(CreditsActivity.this, "Not Supported on emulator");
                    return;
                }
                Utils.vibrate(getApplicationContext(), 100);
                progressBar.setVisibility(View.VISIBLE);
                try {
                    mHelper.launchPurchaseFlow(
                            CreditsActivity.this,
                            "credits_2000",
                            "inapp",
                            10001,
                            mPurchaseFinishedListener,
                            Preferences.getSharedPreference(CreditsActivity.this, "account_id"));
                    events.logEvent("Credits 2000");
                } catch (Exception e) {
                    progressBar.setVisibility(View.GONE);
                    events.logError("Credits 2000 error", e);
                    UI.showLongToast(CreditsActivity.this, e.getMessage());
                }
            }
        });

        // Set up the activity
        Log.d("CreditsActivity", "Starting setup.");
        // Skipped on an emulator, leaving mHelper null; onActivityResult, onDestroy and the
        // billing listeners all handle that case.
        if (!Utils.isEmulator()) {
            progressBar.setVisibility(View.VISIBLE);
            // Create the helper, passing it our context and the public key to verify signatures with
            Log.d("CreditsActivity", "Creating IAB helper.");
            String base64EncodedPublicKey = Billing.getBase64EncodedPublicKey();
            mHelper = new IabHelper(this, base64EncodedPublicKey);
            mHelper.enableDebugLogging(true);

            // Start setup. This is asynchronous and the specified listener will be called once setup completes.
            mHelper.startSetup(new CreditsInAppSetupFinishedListener());
        }

        // Login and share callbacks are both registered on this single manager, which
        // onActivityResult feeds.
        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(this);
        // A login success resumes a share only if pendingFacebookShare is set.
        LoginManager.getInstance().registerCallback(callbackManager, facebookLoginCallback);
        shareDialog.registerCallback(callbackManager, new ShareFacebookPageCallback());

        findViewById(R.id.shareFacebookLayout).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AnimationUtils.applyFadeInAnimation(view);
                Utils.vibrate(CreditsActivity.this, 100);
                shareFacebookPage();
            }
        });

        findViewById(R.id.shareTwitterLayout).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AnimationUtils.applyFadeInAnimation(view);
                Utils.vibrate(CreditsActivity.this, 100);
                shareTwitter();
            }
        });

        // The pricing text and the prices area both open the pricing screen with a transition from
        // the tapped view; the floating button above opens the same screen without one.
        findViewById(R.id.pricingText).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AnimationUtils.applyFadeInAnimation(view);
                final Intent intent = new Intent(CreditsActivity.this, PricingActivity.class);
                AnimationUtils.openActivityFromView(CreditsActivity.this, view, intent);
            }
        });

        findViewById(R.id.pricesLayout).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AnimationUtils.applyFadeInAnimation(view);
                final Intent intent = new Intent(CreditsActivity.this, PricingActivity.class);
                AnimationUtils.openActivityFromView(CreditsActivity.this, view, intent);
            }
        });

        twitterLoginButton = findViewById(R.id.twitter_login_button);
        // Success makes the new session active and retries shareTwitter, which now finds the
        // session and goes on to the image task. Failure does nothing, so the user can simply tap
        // share again.
        twitterLoginButton.setCallback(new com.twitter.sdk.android.core.Callback<com.twitter.sdk.android.core.TwitterSession>() {
            @Override
            public void success(com.twitter.sdk.android.core.Result<com.twitter.sdk.android.core.TwitterSession> result) {
                SessionManager sessionManager = (SessionManager) TwitterCore.getInstance().getSessionManager();
                sessionManager.setActiveSession(result.data);
                shareTwitter();
            }

            @Override
            public void failure(TwitterException exception) {

            }
        });

        // Draws the balance once now; later changes come through onSharedPreferenceChanged.
        updateCredits();
    }

    @Override
    public void onDestroy() {
        // The listener is removed and the helper is disposed and set to null; any billing callback
        // or AddCreditTask that finishes later sees the null and returns early. Errors from
        // dispose are only logged.
        super.onDestroy();
        Preferences.unregisterListener(CreditsActivity.this, CreditsActivity.this);
        Log.d("CreditsActivity", "Destroying billing helper.");
        pendingFacebookShare = false;
        try {
            if (mHelper != null) {
                mHelper.dispose();
                mHelper = null;
            }
        } catch (Exception e) {
            Log.e("CreditsActivity", "Error destroying billing helper", e);
        }
    }

    /* Callback for when a credits purchase is finished */
    private class CreditsInappPurchaseFinishedListener implements IabHelper.OnIabPurchaseFinishedListener {
        /**
         * Hides the progress bar first, so every exit path below leaves it hidden.
         */
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            progressBar.setVisibility(View.GONE);
            Log.d("CreditsActivity", "Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) {
                return;
            }

            // A failed or cancelled flow is logged with its response code and shown in an alert.
            if (result.isFailure()) {
                events.logEvent("Purchase Failed", "error", result.getMessage(), "response", String.valueOf(result.getResponse()));
                complain("Error purchasing: " + result);
                return;
            }

            // Only purchase state 0 is credited here; any other state returns silently with no
            // alert. A state-0 purchase whose payload fails verification is logged and reported,
            // and nothing is sent to the server.
            if (purchase.getPurchaseState() != 0) {
                return;
            } else if (!Billing.verifyDeveloperPayload(CreditsActivity.this, purchase)) {
                events.logEvent("Purchase Auth Failed", "error", result.getMessage(), "response", String.valueOf(result.getResponse()), "sku", purchase.getSku());
                complain("Error purchasing. Authenticity verification failed.");
                return;
            }

            events.logEvent("Purchase Finished", "sku", purchase.getSku());

            // The single purchase goes to AddCreditTask, which credits it on the server and, on
            // success, consumes it.
            Utils.startAsyncTask(CreditsActivity.this, new AddCreditTask(CreditsActivity.this), purchase);
            Log.d("CreditsActivity", "Purchase successful.");
        }
    }

    private class CreditsInAppSetupFinishedListener implements IabHelper.OnIabSetupFinishedListener {
        public void onIabSetupFinished(IabResult result) {
            progressBar.setVisibility(View.GONE);
            Log.d("CreditsActivity", "Setup finished.");

            // Response 1 is logged as a cancel and closes the screen; any other failure is logged
            // and shown, and the inventory is never queried.
            if (!result.isSuccess()) {
                if (result.getResponse() == 1) {
                    events.logEvent("Credits cancel");
                    finish();
                    return;
                }
                events.logEvent("Credits Setup Failed", "error", result.getMessage(), "response", String.valueOf(result.getResponse()));
                // Oh noes, there was a problem.
                complain("Problem setting up in-app billing: " + result);
                return;
            }

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) {
                return;
            }

            Log.d("CreditsActivity", "Setup successful. Querying inventory.");
            // The query result arrives in mGotInventoryListener; an exception from starting the
            // query is only logged.
            try {
                mHelper.queryInventoryAsync(mGotInventoryListener);
            } catch (Exception e) {
                events.logError("Credits Inventory Request", e);
            }
        }
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    private class CreditsInAppQueryInventoryFinishedListener implements IabHelper.QueryInventoryFinishedListener {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            progressBar.setVisibility(View.GONE);
            Log.d("CreditsActivity", "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) {
                return;
            }

            // Is it a failure?
            if (result.isFailure()) {
                complain("Failed to query inventory: " + result);
                return;
            }

            // Every owned purchase is replayed through AddCreditTask. This means a purchase that
            // is still unconsumed, such as one whose server credit failed last time, is offered to
            // the server again on each setup.
            List<Purchase> purchasesList = inventory.getAllPurchases();
            Utils.startAsyncTask(CreditsActivity.this, new AddCreditTask(CreditsActivity.this), purchasesList.toArray(new Purchase[purchasesList.size()]));

            Log.d("CreditsActivity", "Initial inventory query finished; enabling main UI.");
        }
    }

    // Callback for when a purchase consumption is finished
    private class CreditsInAppConsumeFinishedListener implements IabHelper.OnConsumeFinishedListener {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d("CreditsActivity", "Consumption finished. Purchase: " + purchase + ", result: " + result);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) {
                return;
            }

            // Consumption is the last step for every purchase AddCreditTask listed. Success shows
            // the credits-updated toast; failure is logged with the sku and shown in an alert.
            if (result.isSuccess()) {
                Log.d("CreditsActivity", "Consumption successful. Provisioning.");
                events.logEvent("Purchase Consumed", "sku", purchase.getSku());
                UI.showShortToast(CreditsActivity.this, R.string.credits_updated);
            } else {
                events.logEvent("Purchase Consumed Failed", "error", result.getMessage(), "response", String.valueOf(result.getResponse()), "sku", purchase.getSku());
                complain("Error while consuming: " + result);
            }
            Log.d("CreditsActivity", "End consumption flow.");
        }
    }

    /**
     * Turns purchases into server credit off the main thread. Input is one or more purchases, and
     * the output list holds those that should now be consumed. A weak reference keeps the task
     * from holding a destroyed activity, and each step returns early once that activity is gone.
     */
    private static class AddCreditTask extends AsyncTask<Purchase, String, List<Purchase>> {

        private WeakReference<CreditsActivity> creditsActivity;

        public AddCreditTask(CreditsActivity activity) {
            creditsActivity = new WeakReference<CreditsActivity>(activity);
        }

        @Override
        protected void onPreExecute() {
            CreditsActivity activity = creditsActivity.get();
            if (activity == null) {
                return;
            }
            activity.progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<Purchase> doInBackground(Purchase... purchases) {
            CreditsActivity activity = creditsActivity.get();
            if (activity == null) {
                return null;
            }
            List<Purchase> purchaseList = new ArrayList<Purchase>();
            try {
                for (Purchase purchase : purchases) {
                    // Only one-time products are handled; other item types are skipped, neither
                    // credited nor consumed.
                    if (!"inapp".equals(purchase.getItemType())) {
                        continue;
                    }
                    // Check item type and provision
                    String sku = purchase.getSku();
                    // The sku chain only chooses the log line. Every sku, known or not, goes on to
                    // the same crediting steps below.
                    if ("credits_100".equals(sku)) {
                        activity.events.logEvent("Credits Add", "sku", sku);
                        Log.d("CreditsActivity", "Purchase is 100 credits.");
                    } else if ("credits_500".equals(sku)) {
                        activity.events.logEvent("Credits Add", "sku", sku);
                        Log.d("CreditsActivity", "Purchase is 500 credits.");
                    } else if ("credits_1000".equals(sku)) {
                        activity.events.logEvent("Credits Add", "sku", sku);
                        Log.d("CreditsActivity", "Purchase is 1000 credits.");
                    } else if ("credits_5000".equals(sku)) {
                        activity.events.logEvent("Credits Add", "sku", sku);
                        Log.d("CreditsActivity", "Purchase is 5000 credits.");
                    } else if ("credits_2000".equals(sku)) {
                        activity.events.logEvent("Credits Add", "sku", sku);
                        Log.d("CreditsActivity", "Purchase is 2000 credits.");
                    } else {
                        activity.events.logEvent("Credits Unknown", "sku", purchase.getSku());
                        Log.d("CreditsActivity", "Purchase unknown: " + purchase);
                    }
                    // A purchase not in state 0 is listed for consumption without any server call,
                    // which clears it from the owned items.
                    if (purchase.getPurchaseState() != 0) {
                        activity.events.logEvent("Purchase canceled", "sku", purchase.getSku());
                        purchaseList.add(purchase);
                        continue;
                    }
                    boolean result;
                    // The server is called only when the payload checks out. It receives the order
                    // id, sku and token, and its boolean reply decides whether the purchase is
                    // consumed.
                    if (Billing.verifyDeveloperPayload(activity, purchase)) {
                        result = GalmeVanClient.getInstance().addCredit(purchase.getOrderId(), purchase.getSku(), purchase.getToken());
                    } else {
                        result = false;
                        activity.events.logEvent("Credits Payload Error", "sku", purchase.getSku());
                    }
                    // Only credited purchases are consumed; a failed one stays owned and comes
                    // back here on the next inventory query. Example: of three purchases, if the
                    // second fails on the server, the list holds the first and third.
                    if (result) {
                        activity.events.logEvent("Credits Added", "sku", purchase.getSku());
                        purchaseList.add(purchase);
                    } else {
                        activity.events.logEvent("Credits Add Failed", "sku", purchase.getSku());
                    }
                }
            } catch (Exception e) {
                // An exception stops the loop. Purchases listed before it are still returned and
                // consumed, and the rest wait for a later query.
                Log.e("CreditsActivity", "Add credit error", e);
            }
            return purchaseList;
        }

        @Override
        protected void onPostExecute(List<Purchase> result) {
            CreditsActivity activity = creditsActivity.get();
            if (activity == null) {
                return;
            }
            // Have we been disposed of in the meantime? If so, quit.
            if (activity.mHelper == null) {
                // After onDestroy the helper is null and nothing is consumed; those purchases
                // remain owned for a later query.
                return;
            }

            activity.progressBar.setVisibility(View.GONE);

            // Each listed purchase is consumed separately, and the results come back one by one in
            // mConsumeFinishedListener. A null list (activity gone during the background step) or
            // an empty list consumes nothing.
            if (result != null && result.size() > 0) {
                for (Purchase purchase : result) {
                    // consume this purchase async
                    activity.mHelper.consumeAsync(purchase, activity.mConsumeFinishedListener);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each share button is hidden while its stored expiry time is still ahead of now. Example:
        // a check that stored now + 86,400,000 keeps the button gone for the next 24 hours, while
        // the default 0 always shows it.
        long now = System.currentTimeMillis();
        long twitterShare = Preferences.getLongSharedPreference(this, "twitter_share", 0L);
        boolean twitterShareActive = twitterShare > 0 && now < twitterShare;
        long facebookShare = Preferences.getLongSharedPreference(this, "facebook_share", 0L);
        boolean facebookShareActive = facebookShare > 0 && now < facebookShare;
        findViewById(R.id.shareFacebookLayout).setVisibility((facebookShareActive) ? View.GONE : View.VISIBLE);
        findViewById(R.id.shareTwitterLayout).setVisibility((twitterShareActive) ? View.GONE : View.VISIBLE);

        // The pack buttons fade in with delays growing from 500 to 1300, in the order 500, 1000,
        // 2000, 5000 credits.
        AnimationUtils.applyFadeInAnimation(this.findViewById(R.id.buy500CreditsLayout), 500);
        AnimationUtils.applyFadeInAnimation(this.findViewById(R.id.buy1000CreditsLayout), 750);
        AnimationUtils.applyFadeInAnimation(this.findViewById(R.id.buy2000CreditsLayout), 1000);
        AnimationUtils.applyFadeInAnimation(this.findViewById(R.id.buy5000CreditsLayout), 1300);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A change to any key redraws both balances, not only changes to the credit keys.
        updateCredits();
    }

    private class CreditsFacebookLoginCallback implements FacebookCallback<LoginResult> {
        /**
         * A login alone does not share; only a login started by shareFacebookPage, which set the
         * pending flag, goes on to the share. Cancel and error leave the flag set, so a later
         * login success still resumes the share.
         */
        public void onSuccess(LoginResult loginResult) {
            if (pendingFacebookShare) {
                shareFacebookPage();
            }
        }

        public void onCancel() {
        }

        public void onError(FacebookException exception) {
        }
    }

    private class ShareFacebookPageCallback implements FacebookCallback<Sharer.Result> {
        /**
         * The post id from the dialog goes to CheckFacebookShareTask, which asks the server to
         * verify it; the id is passed on without a null check.
         */
        public void onSuccess(Sharer.Result result) {
            events.logEvent("Share Facebook Success");
            String postId = result.getPostId();
            Utils.startAsyncTask(CreditsActivity.this, new CheckFacebookShareTask(CreditsActivity.this, postId));
        }

        @Override
        public void onCancel() {
            events.logEvent("Share Facebook Cancel");
            UI.showSnackLong(CreditsActivity.this, getString(R.string.operation_canceled), getString(R.string.retry), new View.OnClickListener() {
                public void onClick(View v) {
                    shareFacebookPage();
                }
            });
        }

        @Override
        public void onError(FacebookException error) {
            // An error mentioning the access token logs out and calls shareFacebookPage, which
            // then finds no token and starts a fresh login with the share pending. Other errors
            // show their localized message with a retry action.
            String message = error.getMessage();
            if (message != null && message.contains("access_token")) {
                LoginManager.getInstance().logOut();
                shareFacebookPage();
            } else {
                UI.showSnackLong(CreditsActivity.this, error.getLocalizedMessage(), getString(R.string.retry), new View.OnClickListener() {
                    public void onClick(View v) {
                        shareFacebookPage();
                    }
                });
            }
        }
    }

    /**
     * Asks the server whether the Facebook post earns credit and, on success, stores the returned
     * expiry so the share button stays hidden until then.
     */
    private static class CheckFacebookShareTask extends AsyncTask<Void, Integer, JSONObject> {

        private final String postId;
        private WeakReference<CreditsActivity> creditsActivity;

        public CheckFacebookShareTask(CreditsActivity activity, String postId) {
            this.postId = postId;
            this.creditsActivity = new WeakReference<CreditsActivity>(activity);
        }

        @Override
        protected void onPreExecute() {
            CreditsActivity activity = creditsActivity.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            // Without a token the check cannot run. Cancelling here keeps doInBackground from
            // running, so onPostExecute is not called either.
            if (AccessToken.getCurrentAccessToken() == null) {
                cancel(false);
                return;
            }
            activity.progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            CreditsActivity activity = creditsActivity.get();
            if (activity == null) {
                return null;
            }
            // The server checks the post id with the current token. An OK reply also calls
            // checkCredit on this same background thread.
            JSONObject result = GalmeVanClient.getInstance().checkFacebookPost(postId, AccessToken.getCurrentAccessToken().getToken());
            if (GalmeVanClient.isOK(result)) {
                activity.events.logEvent("Facebook Credits Success");
                GalmeVanClient.getInstance().checkCredit();
            }
            return result;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            CreditsActivity activity = creditsActivity.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            activity.progressBar.setVisibility(View.GONE);
            long now = System.currentTimeMillis();
            // The server's "ttl" is stored as an absolute time, because onResume compares it with
            // the current time. Without a ttl the button is hidden for one day (now + DAY_1). A
            // null result only hides the progress bar.
            if (GalmeVanClient.isOK(result)) {
                activity.events.logEvent("Facebook Credits OK");
                UI.showLongToast(activity, R.string.share_success);
                Preferences.setSharedPreference(activity, "facebook_share", result.optLong("ttl", now + DAY_1));
                activity.findViewById(R.id.shareFacebookLayout).setVisibility(View.GONE);
            } else if (result != null) {
                activity.events.logEvent("Facebook Credits Error", "error", result.optString("error_code"));
                UI.showSnackLong(activity, result.optString("error"), null, null);
                // A "permission_denied" error also hides the button and stores the same expiry, so
                // the share is not offered again until then. Other errors show their message and
                // leave the button visible.
                if ("permission_denied".equals(result.optString("error_code"))) {
                    activity.findViewById(R.id.shareFacebookLayout).setVisibility(View.GONE);
                    Preferences.setSharedPreference(activity, "facebook_share", result.optLong("ttl", now + DAY_1));
                }
            }
        }
    }

    /**
     * Fetches the share image, writes it to a temporary file and opens the tweet composer with
     * request code 2; onActivityResult turns that result into a CheckTwitterShareTask.
     */
    private static class LoadTwitterPictureTask extends AsyncTask<Void, Integer, byte[]> {

        private WeakReference<CreditsActivity> creditsActivity;

        public LoadTwitterPictureTask(CreditsActivity activity) {
            this.creditsActivity = new WeakReference<CreditsActivity>(activity);
        }

        @Override
        protected void onPreExecute() {
            CreditsActivity activity = creditsActivity.get();
            if (activity == null) {
                return;
            }
            activity.progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected byte[] doInBackground(Void... params) {
            CreditsActivity activity = creditsActivity.get();
            if (activity == null) {
                return null;
            }
            try {
                // A fixed default address is replaced by "twitter_share_img" from the current
                // session when that key is present.
                String shareImage = "http://www.phoneapp.example/twitter/image";
                if (GalmeVanClient.CURRENT_SESSION != null && GalmeVanClient.CURRENT_SESSION.has("twitter_share_img")) {
                    shareImage = GalmeVanClient.CURRENT_SESSION.optString("twitter_share_img", shareImage);
                }
                // An IOException yields null, and onPostExecute then falls back to a bundled
                // image.
                return GalmeVanClient.getInstance().getUrl(new URL(shareImage), null, 0);
            } catch (IOException e) {
                Log.e("CreditsActivity", "LoadTwitterPictureTask doInBackground", e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(byte[] result) {
            CreditsActivity activity = creditsActivity.get();
            if (activity == null) {
                return;
            }
            activity.progressBar.setVisibility(View.GONE);
            try {
                // The file is created in the app's external files directory. When the download is
                // null or empty, the bundled asset is written instead.
                File file = File.createTempFile("twt", ".jpg", activity.getExternalFilesDir(null));
                if (result == null || result.length <= 0) {
                    result = FileUtils.getStreamData(activity.getApplicationContext().getAssets().open("logo_yelo_square.jpg"));
                    file.deleteOnExit();
                }
                FileOutputStream fout = new FileOutputStream(file);
                fout.write(result);
                fout.close();

                // The tweet text comes from resources unless the current session supplies
                // "twitter_share_msg".
                String message = activity.getString(R.string.share_twitter_post);
                if (GalmeVanClient.CURRENT_SESSION != null && GalmeVanClient.CURRENT_SESSION.has("twitter_share_msg")) {
                    message = GalmeVanClient.CURRENT_SESSION.optString("twitter_share_msg");
                }
                Uri uri;
                // Above API 23 the file is shared through the FileProvider authority, since
                // handing a plain file URI to another app can throw there; older versions use the
                // file URI directly.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    uri = FileProvider.getUriForFile(activity.getApplicationContext(), "com.galmevan.android.provider", file);
                } else {
                    uri = Uri.parse(file.toURI().toString());
                }
                TweetComposer.Builder builder = new TweetComposer.Builder(activity).text(message).image(uri);
                builder.url(new URL("https://www.phoneapp.example"));
                // Request code 2 routes the composer's result back to onActivityResult.
                activity.startActivityForResult(builder.createIntent(), 2);
            } catch (Exception e) {
                // Any failure to write the file or start the composer is only logged, leaving the
                // user on this screen with no message.
                Log.e("CreditsActivity", "shareTwitter", e);
            }
        }
    }

    /**
     * Asks the server to confirm a tweet by post id and handle; the single caller here passes no
     * post id and the session's user name.
     */
    private static class CheckTwitterShareTask extends AsyncTask<Void, Integer, JSONObject> {

        private final Long postId;
        private final String handle;
        private WeakReference<CreditsActivity> creditsActivity;

        public CheckTwitterShareTask(CreditsActivity activity, Long postId, String handle) {
            this.postId = postId;
            this.handle = handle;
            this.creditsActivity = new WeakReference<CreditsActivity>(activity);
        }

        @Override
        protected void onPreExecute() {
            CreditsActivity activity = creditsActivity.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            UI.showLongToast(activity, R.string.share_twitter_please_wait);
            activity.progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            CreditsActivity activity = creditsActivity.get();
            if (activity == null) {
                return null;
            }
            // With no post id (null or not positive), the task waits 8 seconds on the background
            // thread before checking; an interrupt ends the wait early and the check still runs.
            if (postId == null || postId <= 0) {
                try {
                    Thread.sleep(8000);
                } catch (InterruptedException e) {
                    Log.e("CreditsActivity", "sleep error", e);
                }
            }
            JSONObject result = GalmeVanClient.getInstance().checkTwitterPost(postId, handle);
            if (GalmeVanClient.isOK(result)) {
                activity.events.logEvent("Twitter Credits Success");
                GalmeVanClient.getInstance().checkCredit();
            }
            return result;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            CreditsActivity activity = creditsActivity.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            activity.progressBar.setVisibility(View.GONE);
            long now = System.currentTimeMillis();
            // Outcomes are handled as in the Facebook check, using the "twitter_share" key and the
            // Twitter button: an OK reply stores the expiry (server ttl, or now + one day) and
            // hides the button.
            if (GalmeVanClient.isOK(result)) {
                activity.events.logEvent("Twitter Credits OK");
                UI.showLongToast(activity, R.string.share_success);
                Preferences.setSharedPreference(activity, "twitter_share", result.optLong("ttl", now + DAY_1));
                activity.findViewById(R.id.shareTwitterLayout).setVisibility(View.GONE);
            } else if (result != null) {
                activity.events.logEvent("Twitter Credits Error", "error", result.optString("error_code"));
                UI.showSnackLong(activity, result.optString("error"), null, null);
                // "permission_denied" also hides the Twitter button until the stored expiry; other
                // errors only show their message.
                if ("permission_denied".equals(result.optString("error_code"))) {
                    activity.findViewById(R.id.shareTwitterLayout).setVisibility(View.GONE);
                    Preferences.setSharedPreference(activity, "twitter_share", result.optLong("ttl", now + DAY_1));
                }
            }
        }
    }
}
