package com.galmevan.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.galmevan.android.BackendRule;
import com.galmevan.android.Device;
import com.galmevan.android.GalmeVanClient;
import com.galmevan.android.R;
import com.galmevan.android.Start;
import com.galmevan.android.utils.Preferences;
import com.galmevan.android.gcm.GCMBroadcastReceiver;
import com.galmevan.android.utils.Utils;
import com.galmevan.backend.Backend;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class SignInTest {

    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final BackendRule server = new BackendRule();
    private Backend backend;
    private ActivityController<GalmeVanMainActivity> main;

    @Before
    public void startBackend() throws Exception {
        backend = server.get();
    }


    private Intent nextActivity(Activity from) {
        return shadowOf(from).getNextStartedActivity();
    }

    /**
     * Accepts the terms that the mode screen opened, as the user would.
     */
    private void acceptTerms(Activity select) {
        Intent terms = nextActivity(select);
        Activity tos = Robolectric.buildActivity(TermsOfServiceActivity.class, terms).setup().get();
        WebView page = (WebView) tos.findViewById(R.id.webView);
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        tos.findViewById(R.id.buttonAgree).performClick();
        shadowOf(select).receiveResult(terms, shadowOf(tos).getResultCode(), null);
    }

    /**
     * Google sign-in in the wizard: the browser's part, the sign-in page setting its cookies and
     * coming back with a code, is played here.
     */
    private void webSignIn(Activity wizard, String signInToken) {
        wizard.findViewById(R.id.loginGoogleButton).performClick();
        Intent intent = nextActivity(wizard);
        Activity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        CookieManager.getInstance().setCookie("https://www.service.example", "user_token=" + signInToken);
        CookieManager.getInstance().setCookie("https://www.service.example", "user_token_refresh=refresh-" + signInToken);
        WebView page = (WebView) login.findViewById(R.id.webView);
        shadowOf(page).getWebViewClient().onPageFinished(page, "https://www.service.example/google_oauth2?code=1");
        assertTrue(login.isFinishing());
        shadowOf(wizard).receiveResult(intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
    }

    @Test
    public void aClientSignsInOnTheWebAndReachesTheMainScreenLoggedIn() throws Exception {
        Activity select = Start.open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        shadowOf(select).clearNextStartedActivities();
        select.findViewById(R.id.clientModeLayout).performClick();
        acceptTerms(select);

        Activity wizard = Robolectric.buildActivity(LoginWizardActivity.class, nextActivity(select)).setup().get();
        webSignIn(wizard, "ann");
        assertEquals("3", Preferences.getSharedPreference(app, "user_type"));
        assertEquals("ann", Preferences.getSharedPreference(app, "user_token"));
        assertEquals("refresh-ann", Preferences.getSharedPreference(app, "user_token_refresh"));

        ActivityController<GalmeVanMainActivity> screen = Robolectric.buildActivity(GalmeVanMainActivity.class, nextActivity(wizard)).setup();
        Device.runServices();
        backend.accountForSignIn("ann").credit = 25;
        screen.newIntent(shadowOf(app).getNextStartedActivity());
        Device.waitFor(() -> screen.get().isLoginSuccessful());

        assertFalse(Utils.isHostMode(app));
        assertFalse(Utils.isClientSessionTimeout(app));
        assertEquals(backend.accountForSignIn("ann").id, Utils.getAccountId(app));
        assertEquals(25, Utils.getAvailableCredits(app));
        assertFalse(backend.accountForSignIn("ann").devices.values().iterator().next().host);
    }

    @Test
    public void aNewHostSignsInInTheSetupWizardAndTheAppRestartsLoggedInAsHost() throws Exception {
        Activity select = Start.open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        Activity setup = Robolectric.buildActivity(SetupWizardActivity.class, nextActivity(select)).setup().get();
        assertTrue(Preferences.getBooleanSharedPreference(app, "setup_screen", false));
        setup.findViewById(R.id.setupSignInButton).performClick();
        Activity wizard = Robolectric.buildActivity(LoginWizardActivity.class, nextActivity(setup)).setup().get();
        webSignIn(wizard, "bob");
        assertTrue(wizard.isFinishing());
        assertNull(nextActivity(wizard));

        select.findViewById(R.id.hostModeLayout).performClick();
        acceptTerms(select);
        Device.waitFor(() -> select.isFinishing());

        Device.signedIn(shadowOf(app).getNextStartedActivity());
        assertTrue(Utils.isHostMode(app));
        assertTrue(backend.accountForSignIn("bob").devices.values().iterator().next().host);
        assertEquals(backend.accountForSignIn("bob").id, Utils.getAccountId(app));
    }

    private GalmeVanMainActivity signIn(String signInToken) throws Exception {
        main = Device.signIn(signInToken, false);
        return main.get();
    }

    /**
     * Asks the main screen to log in again, a little later than the last login.
     */
    private void loginAgain(boolean resetOnFail) throws Exception {
        Preferences.setSharedPreference(app, "login_time", System.currentTimeMillis() - 5000);
        Intent login = new Intent(app, GalmeVanMainActivity.class).putExtra("login", true).putExtra("reset_on_fail", resetOnFail);
        main.newIntent(login);
        Device.runServices();
    }

    private Activity restartedScreen() throws Exception {
        Intent[] restart = new Intent[1];
        Device.waitFor(() -> (restart[0] = shadowOf(app).getNextStartedActivity()) != null
                && restart[0].hasCategory(Intent.CATEGORY_LAUNCHER));
        return Start.open(restart[0]);
    }

    @Test
    public void aNewPushTokenReachesTheBackend() throws Exception {
        signIn("cat");
        Backend.Device device = backend.accountForSignIn("cat").devices.values().iterator().next();
        assertEquals(Preferences.getSharedPreference(app, "registration_id"), device.registration);

        // The push service hands the app a new token.
        Robolectric.buildService(GCMBroadcastReceiver.class).create().get().onNewToken("token-2");
        Device.runServices();
        assertEquals("token-2", device.registration);
        assertEquals("token-2", Preferences.getSharedPreference(app, "registration_id"));
        assertTrue(GalmeVanClient.isOK(GalmeVanClient.getInstance().updateClientRegistration("token-3")));
        assertEquals("token-3", device.registration);
    }

    @Test
    public void signingOutEndsTheSessionClearsTheAccountAndReturnsToTheModeSelection() throws Exception {
        GalmeVanMainActivity screen = signIn("dan");
        Backend.Device device = backend.accountForSignIn("dan").devices.values().iterator().next();

        assertTrue(shadowOf(screen).clickMenuItem(R.id.action_sign_out));

        assertTrue(restartedScreen() instanceof SelectModeActivity);
        assertNull(Utils.getAccountId(app));
        assertNull(Utils.getAccountToken(app));
        assertNull(Preferences.getSharedPreference(app, "user_token"));
        assertFalse(Utils.isModeSelected(app));
        assertNull(device.registration);
    }

    @Test
    public void withoutANetworkTheSignInOffersARetry() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Preferences.setSharedPreference(app, "mode_selected", true);
        Preferences.setSharedPreference(app, "user_type", "3");
        Preferences.setSharedPreference(app, "user_token", "fay");
        GalmeVanMainActivity screen = (GalmeVanMainActivity) Start.open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        Device.runServices();

        View retry = screen.findViewById(android.support.design.R.id.snackbar_action);
        assertEquals(app.getString(R.string.retry), ((TextView) retry).getText().toString());
        assertEquals(app.getString(R.string.no_internet),
                ((TextView) screen.findViewById(android.support.design.R.id.snackbar_text)).getText().toString());
        assertNull(backend.accountForSignIn("fay"));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        retry.performClick();
        Device.runServices();
        assertEquals(backend.accountForSignIn("fay").id, Utils.getAccountId(app));
    }

    @Test
    public void aRefusedLoginIsShownAndSendsTheUserBackToSignIn() throws Exception {
        GalmeVanMainActivity screen = signIn("gus");
        backend.refuseSignIn("gus", "This sign-in was turned down");

        loginAgain(false);
        assertFalse(screen.isLoginSuccessful());
        assertEquals("Error: This sign-in was turned down", ShadowToast.getTextOfLatestToast());
        Intent signInAgain = shadowOf(app).getNextStartedActivity();
        assertTrue(signInAgain.getBooleanExtra("login", false));
        assertTrue(signInAgain.getBooleanExtra("reset_on_fail", false));

        // Failing again, the account is reset and the user starts over at the mode selection.
        loginAgain(true);
        assertTrue(restartedScreen() instanceof SelectModeActivity);
        assertNull(Utils.getAccountId(app));
    }

    @Test
    public void anEndedAccountTokenIsDroppedAndAnUnknownOneSendsTheUserToSignIn() throws Exception {
        GalmeVanMainActivity screen = signIn("hal");
        String ended = Utils.getAccountToken(app);
        loginAgain(false);
        Device.waitFor(() -> screen.isLoginSuccessful());
        assertFalse(ended.equals(Utils.getAccountToken(app)));

        // token_expired: the stored token is dropped (by the login or a page's request), and a login
        // gets a fresh one.
        Preferences.setSharedPreference(app, "account_token", ended);
        loginAgain(false);
        assertFalse(ended.equals(Utils.getAccountToken(app)));
        loginAgain(false);
        Device.waitFor(() -> screen.isLoginSuccessful());

        // token_not_found: the user is sent to sign in again.
        Preferences.setSharedPreference(app, "account_token", "unknown");
        loginAgain(false);
        Intent signInAgain = shadowOf(app).getNextStartedActivity();
        assertTrue(signInAgain.getBooleanExtra("login", false));
        assertTrue(signInAgain.getBooleanExtra("reset_on_fail", false));
    }
}
