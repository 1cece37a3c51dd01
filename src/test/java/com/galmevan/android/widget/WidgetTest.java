package com.galmevan.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
import com.galmevan.backend.Backend;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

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
        ActivityController<GalmeVanMainActivity> main = Device.signIn("wes", false);
        backend.addCall(backend.accountForSignIn("wes"), "+14155550100", "missed", System.currentTimeMillis() - 60000, 0, false, null);
        Device.loginAgain(main, backend);

        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(GalmeVanWidgetProvider.class, R.layout.widget_client);
        assertNotNull(shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id).findViewById(R.id.widgetLogout));

        ClientWidgetListProvider calls = new ClientWidgetListProvider(app, new Intent());
        Device.waitFor(() -> {
            calls.onDataSetChanged();
            return Device.texts(calls.getViewAt(0).apply(app, new FrameLayout(app))).contains("+14155550100");
        });
        assertEquals(1, calls.getCount());
    }
}
