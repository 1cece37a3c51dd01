package com.galmevan.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.internal.NativeProtocol;
import com.galmevan.android.BackendRule;
import com.galmevan.android.Device;
import com.galmevan.android.R;
import com.galmevan.android.billing.Purchase;
import com.galmevan.android.billing.IabHelper;
import com.galmevan.android.utils.Preferences;
import com.galmevan.android.utils.Utils;
import com.galmevan.backend.Backend;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Credits, the monthly subscription and the prices, with the app store answering unpaid unless a
 * test adds a purchase.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class CreditsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final BackendRule server = new BackendRule();
    private Backend backend;
    private Backend.Account account;
    private org.robolectric.android.controller.ActivityController<GalmeVanMainActivity> main;

    @Before
    public void signIn() throws Exception {
        backend = server.get();
        main = Device.signIn("cid", true);
        account = backend.accountForSignIn("cid");
    }


    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String dialogText() {
        return Device.texts(ShadowAlertDialog.getLatestDialog().getWindow().getDecorView());
    }

    /**
     * The store owns the purchase until the app consumes it; the next test starts without it.
     */
    private void consumeLeftover(Purchase purchase) {
        new IabHelper(app, "").consumeAsync(purchase, (p, result) -> { });
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    @Test
    public void aCreditPackIsUnpaidUntilTheStoreHasThePurchase() throws Exception {
        Activity credits = Robolectric.buildActivity(CreditsActivity.class).setup().get();
        assertEquals("0 pre-paid credits", text(credits, R.id.creditsText));

        credits.findViewById(R.id.buy500CreditsLayout).performClick();
        Device.waitFor(() -> ShadowAlertDialog.getLatestDialog() != null && dialogText().contains("Error purchasing"));
        assertEquals(0, account.credit);

        // Bought in the store: the next visit credits it and consumes it.
        Purchase purchase = new Purchase("inapp", "credits_500", "order-1", "token-1", System.currentTimeMillis(), 0,
                Utils.getAccountId(app));
        IabHelper.addTestPurchase(purchase);
        Activity again = Robolectric.buildActivity(CreditsActivity.class).setup().get();
        Device.waitFor(() -> app.getString(R.string.credits_updated).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(500, account.credit);
        assertEquals("500 pre-paid credits", text(again, R.id.creditsText));
        consumeLeftover(purchase);
    }

    @Test
    public void aSubscriptionIsRegisteredOnlyWithTheAccountsPayloadAndRemovedWhenGone() throws Exception {
        Activity shop = Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
        shop.findViewById(R.id.buy200CreditsSubscription).performClick();
        Device.waitFor(() -> ShadowAlertDialog.getLatestDialog() != null && dialogText().contains("Error"));

        Purchase foreign = new Purchase("subs", "subscription_monthly_200", "order-9", "token-9", System.currentTimeMillis(), 0, "someone-else");
        IabHelper.addTestPurchase(foreign);
        Robolectric.buildActivity(SubscriptionActivity.class).setup();
        Device.waitFor(() -> backend.paths().contains("/api/account/subscription"));
        assertNull(account.subscription);
        consumeLeftover(foreign);

        Purchase mine = new Purchase("subs", "subscription_monthly_200", "order-2", "token-2", System.currentTimeMillis(), 0,
                Utils.getAccountId(app));
        IabHelper.addTestPurchase(mine);
        Robolectric.buildActivity(SubscriptionActivity.class).setup();
        Device.waitFor(() -> account.subscription != null);
        assertEquals(200, account.subscription.getInt("credits"));
        assertTrue(Preferences.getBooleanSharedPreference(app, "subscription", false));

        // A new login keeps it: it is not registered again, and its credits show.
        int updates = java.util.Collections.frequency(backend.paths(), "/api/account/subscription/update");
        Device.loginAgain(main, backend);
        Robolectric.buildActivity(SubscriptionActivity.class).setup();
        Device.waitFor(() -> backend.idleFor(300));
        assertEquals(updates, java.util.Collections.frequency(backend.paths(), "/api/account/subscription/update"));
        assertEquals("200 subscription credits", text(Robolectric.buildActivity(CreditsActivity.class).setup().get(), R.id.subscriptionText));

        // Cancelled in the store: the backend forgets it.
        consumeLeftover(mine);
        Purchase cancelled = new Purchase("subs", "subscription_monthly_200", "order-2", "token-2", System.currentTimeMillis(), 1,
                Utils.getAccountId(app));
        IabHelper.addTestPurchase(cancelled);
        Robolectric.buildActivity(SubscriptionActivity.class).setup();
        Device.waitFor(() -> account.subscription == null);
        consumeLeftover(cancelled);
    }

    @Test
    public void thePricesShowForEachCountry() throws Exception {
        Activity prices = Robolectric.buildActivity(PricingActivity.class).setup().get();
        Spinner countries = (Spinner) Device.findByClass(prices.findViewById(android.R.id.content), Spinner.class);
        Device.waitFor(() -> countries.getCount() == 5);
        // The first country's prices arrive before the user picks another one.
        Device.waitFor(() -> prices.findViewById(R.id.pricesLayout).getVisibility() == android.view.View.VISIBLE
                && ((android.view.ViewGroup) prices.findViewById(R.id.outgoingCallText)).getChildCount() > 0);
        for (int i = 0; i < countries.getCount(); i++) {
            if (countries.getItemAtPosition(i).toString().contains("United Kingdom")) {
                countries.setSelection(i);
            }
        }
        Device.waitFor(() -> Device.texts(prices.findViewById(android.R.id.content)).contains("+447"));
        String shown = Device.texts(prices.findViewById(android.R.id.content));
        assertTrue(shown.contains("+44\n") && shown.contains("3.0"));
    }

    @Test
    public void aTweetEarnsCreditsOnceAndTheShareRowHidesUntilItsTimeToLive() throws Exception {
        Activity credits = Robolectric.buildActivity(CreditsActivity.class).setup().get();
        org.robolectric.Shadows.shadowOf(app).clearNextStartedActivities();
        // Without a Twitter account the sign-in service turns the user down.
        credits.findViewById(R.id.shareTwitterLayout).performClick();
        assertNull(org.robolectric.Shadows.shadowOf(credits).getNextStartedActivityForResult());

        // Signed in to Twitter: the composer opens with the logo, and the tweet is credited.
        TwitterCore.getInstance().getSessionManager().setActiveSession(new TwitterSession("cid_tweets"));
        credits.findViewById(R.id.shareTwitterLayout).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult[] composer = new org.robolectric.shadows.ShadowActivity.IntentForResult[1];
        Device.waitFor(() -> (composer[0] = org.robolectric.Shadows.shadowOf(credits).getNextStartedActivityForResult()) != null
                && composer[0].requestCode == 2);
        org.robolectric.Shadows.shadowOf(credits).receiveResult(composer[0].intent, Activity.RESULT_OK, null);
        Device.waitFor(() -> account.credit == 50);
        Device.waitFor(() -> credits.findViewById(R.id.shareTwitterLayout).getVisibility() == android.view.View.GONE);
        assertTrue(Preferences.getLongSharedPreference(app, "twitter_share", 0) > System.currentTimeMillis());
        TwitterCore.getInstance().getSessionManager().setActiveSession(null);
    }

    @Test
    public void aFacebookShareIsCreditedOnceSignedInAndTheShareRowHides() throws Exception {
        Activity credits = Robolectric.buildActivity(CreditsActivity.class).setup().get();
        org.robolectric.shadows.ShadowActivity shadow = org.robolectric.Shadows.shadowOf(credits);
        shadow.clearNextStartedActivities();
        // Not signed in to Facebook: its sign-in opens first.
        credits.findViewById(R.id.shareFacebookLayout).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult login = shadow.getNextStartedActivityForResult();
        assertTrue(login != null);

        // Signed in, as the sign-in service answers: the share dialog opens, and its post is credited.
        // Internet is a normal permission, granted at install.
        org.robolectric.Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET);
        AccessToken.setCurrentAccessToken(new AccessToken("fb_token", FacebookSdk.getApplicationId(), "fb_user", null, null, null, null, null, null));
        credits.findViewById(R.id.shareFacebookLayout).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult share = shadow.getNextStartedActivityForResult();
        android.os.Bundle post = new android.os.Bundle();
        post.putString("postId", "fb_post_1");
        shadow.receiveResult(share.intent, Activity.RESULT_OK, NativeProtocol.createProtocolResultIntent(share.intent, post, null));
        Device.waitFor(() -> account.credit == 50);
        Device.waitFor(() -> credits.findViewById(R.id.shareFacebookLayout).getVisibility() == android.view.View.GONE);
        assertTrue(Preferences.getLongSharedPreference(app, "facebook_share", 0) > System.currentTimeMillis());
        AccessToken.setCurrentAccessToken(null);
    }
}
