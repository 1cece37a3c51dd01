package com.galmevan.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.FrameLayout;

import com.galmevan.android.BackendRule;
import com.galmevan.android.Device;
import com.galmevan.android.R;
import com.galmevan.android.ui.GalmeVanMainActivity;
import com.galmevan.android.ui.GalmeVanPreferencesActivity;
import com.galmevan.backend.Backend;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The home-screen widget of a signed-in client: its buttons and the account's calls.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class WidgetTest {

    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final BackendRule server = new BackendRule();
    private Backend backend;

    @Before
    public void startBackend() throws Exception {
        backend = server.get();
    }


    @Test
    public void theWidgetShowsTheAccountsCallsWithItsButtons() throws Exception {
        // Before a mode is chosen, a widget offers the mode selection.
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int first = widgets.createWidget(GalmeVanWidgetProvider.class, R.layout.widget_client);
        assertNotNull(widgets.getViewFor(first).findViewById(R.id.widgetModeSelectLayout));

        ActivityController<GalmeVanMainActivity> main = Device.signIn("wes", false);
        int id = widgets.createWidget(GalmeVanWidgetProvider.class, R.layout.widget_client);

        // A new call: refresh lists it.
        backend.addCall(backend.accountForSignIn("wes"), "+14155550100", "missed", System.currentTimeMillis() - 60000, 0, false, null);
        Device.loginAgain(main, backend);
        ClientWidgetListProvider calls = new ClientWidgetListProvider(app, new Intent());
        Device.waitFor(() -> {
            widgets.getViewFor(id).findViewById(R.id.widgetRefresh).performClick();
            return Device.texts(calls.getViewAt(0).apply(app, new FrameLayout(app))).contains("+14155550100");
        });
        assertEquals(1, calls.getCount());

        // Settings and sign-out go through the main screen; after the sign-out the widgets offer
        // the mode selection again.
        shadowOf(app).clearNextStartedActivities();
        widgets.getViewFor(id).findViewById(R.id.widgetSettings).performClick();
        main.newIntent(shadowOf(app).getNextStartedActivity());
        assertEquals(GalmeVanPreferencesActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        widgets.getViewFor(id).findViewById(R.id.widgetLogout).performClick();
        main.newIntent(shadowOf(app).getNextStartedActivity());
        Device.waitFor(() -> widgets.getViewFor(id).findViewById(R.id.widgetModeSelectLayout) != null);
        assertNull(backend.accountForSignIn("wes").devices.values().iterator().next().registration);
    }
}
