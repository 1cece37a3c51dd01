package com.galmevan.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galmevan.android.BackendRule;
import com.galmevan.android.Device;
import com.galmevan.android.R;
import com.galmevan.backend.Backend;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.DateFormat;
import java.util.Date;

/**
 * The devices page of a client whose account also has a host phone and a tablet.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class DevicesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final BackendRule server = new BackendRule();
    private Backend backend;
    private ActivityController<GalmeVanMainActivity> main;
    private Backend.Account account;
    private Backend.Device tablet;

    @Before
    public void signIn() throws Exception {
        backend = server.get();
        main = Device.signIn("dee", false);
        account = backend.accountForSignIn("dee");
        Backend.Device phone = backend.addDevice(account, "host-phone", true);
        phone.name = "Home phone";
        phone.type = "android";
        tablet = backend.addDevice(account, "tablet", false);
        tablet.name = "Kitchen tablet";
        tablet.type = "ios";
        tablet.model = "iPad";
        tablet.lastActivity = 1700000000000L;
        main.newIntent(new Intent(app, GalmeVanMainActivity.class).putExtra("devices", true));
        ((DevicesFragment) main.get().getCurrentFragment()).onReload();
        Device.waitFor(() -> page().contains("Kitchen tablet"));
    }


    private String page() {
        return Device.texts(main.get().getCurrentFragment().getView().findViewById(R.id.listView));
    }

    private View row(String text) {
        RecyclerView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Device.texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private RecyclerView list() {
        return (RecyclerView) main.get().getCurrentFragment().getView().findViewById(R.id.listView);
    }

    private TextView snackbarAction() {
        return (TextView) main.get().findViewById(android.support.design.R.id.snackbar_action);
    }

    private void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void theDevicesShowAndThisOneIsRenamed() throws Exception {
        assertTrue(page().contains("Home phone"));
        assertTrue(page().contains("127.0.0.1"));
        // Grouped by kind, one header each: this device and the phone, then the tablet.
        String kinds = "";
        for (int i = 0; i < list().getChildCount(); i++) {
            View header = list().getChildAt(i).findViewById(R.id.itemTitleCard);
            kinds += header.getVisibility() == View.VISIBLE ? Device.texts(header) : "";
        }
        assertEquals("android\nios\n", kinds);
        assertTrue(Device.texts(row("Kitchen tablet")).contains("iPad\nLast IP: , "
                + DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(tablet.lastActivity))));
        Backend.Device mine = account.devices.values().iterator().next();

        row(mine.name == null || mine.name.isEmpty() ? "127.0.0.1" : mine.name).performClick();
        AlertDialog rename = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.edittext)).setText("Office laptop");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.waitFor(() -> "Office laptop".equals(mine.name));
        Device.waitFor(() -> page().contains("Office laptop"));
    }

    @Test
    public void anotherDeviceIsLoggedOutBlockedAndUnblocked() throws Exception {
        View row = row("Kitchen tablet");
        row.performClick();
        row.findViewById(R.id.deviceClose).performClick();
        confirm();
        Device.waitFor(() -> tablet.registration == null && !backend.takePushes(tablet).isEmpty());

        row("Kitchen tablet").findViewById(R.id.deviceBlock).performClick();
        confirm();
        Device.waitFor(() -> tablet.blocked);
        row("Kitchen tablet").findViewById(R.id.deviceBlock).performClick();
        confirm();
        Device.waitFor(() -> !tablet.blocked);
    }

    @Test
    public void aFailedLoadOrBlockOffersRetry() throws Exception {
        // The backend can't be reached: the spinner stops and the retry loads the list.
        SwipeRefreshLayout spinner = (SwipeRefreshLayout) main.get().getCurrentFragment().getView().findViewById(R.id.swipeRefreshLayout);
        System.setProperty("galmevan.server", "http://127.0.0.1:9");
        Device.pullToRefresh(spinner);
        Device.waitFor(() -> snackbarAction() != null);
        assertFalse(spinner.isRefreshing());
        System.setProperty("galmevan.server", backend.url());
        tablet.name = "Hall tablet";
        snackbarAction().performClick();
        Device.waitFor(() -> page().contains("Hall tablet") && !spinner.isRefreshing());

        account.devices.remove("tablet");
        View row = row("Hall tablet");
        row.performClick();
        row.findViewById(R.id.deviceBlock).performClick();
        confirm();
        Device.waitFor(() -> snackbarAction() != null);
        assertEquals(app.getString(R.string.retry), snackbarAction().getText().toString());
        account.devices.put("tablet", tablet);
        snackbarAction().performClick();
        Device.waitFor(() -> tablet.blocked);
    }
}
