package com.galmevan.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;

import com.galmevan.android.GalmeVanIntentService;
import com.galmevan.android.R;
import com.galmevan.android.Start;
import com.galmevan.android.utils.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class StartFlowTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private Activity launch() throws Exception {
        return Start.open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    @Test
    public void firstLaunchOpensTheModeSelectionWithTheSetupWizardOverIt() throws Exception {
        Activity activity = launch();

        assertTrue(activity instanceof SelectModeActivity);
        assertTrue(activity.findViewById(R.id.aboutLayout).isShown());
        assertTrue(activity.findViewById(R.id.clientModeLayout).isShown());
        assertTrue(activity.findViewById(R.id.hostModeLayout).isShown());
        assertEquals(SetupWizardActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aboutShowsTheCardsAndACancelledClientChoiceClearsTheMode() throws Exception {
        Activity select = launch();
        shadowOf(select).clearNextStartedActivities();

        select.findViewById(R.id.aboutLayout).performClick();
        Intent about = shadowOf(select).getNextStartedActivity();
        Activity info = Robolectric.buildActivity(InfoActivity.class, about).setup().get();
        RecyclerView cards = (RecyclerView) info.findViewById(R.id.listView);
        assertEquals(9, cards.getAdapter().getItemCount());

        select.findViewById(R.id.clientModeLayout).performClick();
        assertFalse(Preferences.getBooleanSharedPreference(app, "host_mode", true));
        Intent terms = shadowOf(select).getNextStartedActivity();
        assertEquals(TermsOfServiceActivity.class.getName(), terms.getComponent().getClassName());

        Activity tos = Robolectric.buildActivity(TermsOfServiceActivity.class, terms).setup().get();
        assertEquals(View.GONE, tos.findViewById(R.id.buttonsLayout).getVisibility());
        WebView page = (WebView) tos.findViewById(R.id.webView);
        // The browser's part: the page finishes loading.
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        tos.findViewById(R.id.buttonCancel).performClick();
        assertTrue(tos.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(tos).getResultCode());

        shadowOf(select).receiveResult(terms, Activity.RESULT_CANCELED, null);
        assertNull(Preferences.getSharedPreference(app, "host_mode"));
        assertFalse(Preferences.getBooleanSharedPreference(app, "tos", false));
        assertFalse(select.isFinishing());
    }

    @Test
    public void withAModeAndAnAccountTheLauncherOpensTheMainScreenAndLogsIn() throws Exception {
        Preferences.setSharedPreference(app, "mode_selected", true);
        Preferences.setSharedPreference(app, "host_mode", false);
        Preferences.setSharedPreference(app, "account_id", "a1");
        Preferences.setSharedPreference(app, "user_type", "3");
        Preferences.setSharedPreference(app, "user_token", "t");

        Activity activity = launch();
        ShadowLooper.idleMainLooper();

        assertTrue(activity instanceof GalmeVanMainActivity);
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertEquals(app.getString(R.string.app_name), toolbar.getTitle().toString());
        NoSlideViewPager pager = (NoSlideViewPager) activity.findViewById(R.id.pager);
        assertEquals(app.getString(R.string.tab_status), pager.getAdapter().getPageTitle(0).toString());
        assertNotNull(pager.findViewById(R.id.listView));
        assertTrue(activity.findViewById(R.id.fab) instanceof FloatingActionButton);
        assertTrue(activity.findViewById(R.id.fab).isShown());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_settings));
        assertEquals(GalmeVanPreferencesActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        Intent login = shadowOf(app).getNextStartedService();
        assertEquals(GalmeVanIntentService.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("login", false));
        assertFalse(((GalmeVanMainActivity) activity).isLoginSuccessful());
    }
}
