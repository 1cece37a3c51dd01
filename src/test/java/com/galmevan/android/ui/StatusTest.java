package com.galmevan.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.support.v7.widget.SwitchCompat;
import android.widget.TextView;

import com.galmevan.android.BackendRule;
import com.galmevan.android.Device;
import com.galmevan.android.GalmeVanClient;
import com.galmevan.android.R;
import com.galmevan.backend.Backend;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Map;

/**
 * The host-status page of a client whose account has a host phone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class StatusTest {

    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final BackendRule server = new BackendRule();
    private Backend backend;
    private ActivityController<GalmeVanMainActivity> main;
    private Backend.Device host;

    @Before
    public void signIn() throws Exception {
        backend = server.get();
        main = Device.signIn("joe", false);
        host = backend.addDevice(backend.accountForSignIn("joe"), "host-phone", true);
        Device.loginAgain(main, backend);
    }


    private String text(int id) {
        return ((TextView) main.get().findViewById(id)).getText().toString();
    }

    /**
     * The next request to the host under the key; the status requests that each login sends go
     * before it.
     */
    private JSONObject nextRequestToTheHost(String key) throws Exception {
        String[] message = new String[1];
        Device.waitFor(() -> {
            for (Map<String, String> push : backend.takePushes(host)) {
                if (key.equals(push.get("key"))) {
                    message[0] = push.get("message");
                }
            }
            return message[0] != null;
        });
        return new JSONObject(message[0]);
    }

    @Test
    public void refreshAsksTheHostAndThePageShowsTheStatusItSends() throws Exception {
        nextRequestToTheHost("status_request"); // sent by the page when the login is done
        main.get().findViewById(R.id.refreshStatusLayout).performClick();
        assertEquals("status", nextRequestToTheHost("status_request").getString("action"));

        // The host's answer, as the push service delivers it.
        JSONObject status = new JSONObject("{type:'status', time:1700000000000, battery:{level:80, charging:true},"
                + " build:{brand:'Acme', model:'P1'}, wifi:{connected:true, ip:'10.0.0.2'}, mobile:{connected:false}}");
        Device.push(status.toString());
        Device.waitFor(() -> text(R.id.batteryText).equals("80% charging"));
        assertEquals("Acme / P1", text(R.id.deviceText));
        assertEquals("Connected, IP: 10.0.0.2", text(R.id.wifiStatusText));
        assertEquals("Not connected", text(R.id.mobileText));
        assertTrue(text(R.id.lastUpdateText).startsWith("Last update: "));

        // A new process shows the status that the host sent last, from the saved file.
        GalmeVanClient.STATUS = null;
        main.recreate();
        Device.loginAgain(main, backend);
        assertEquals("80% charging", text(R.id.batteryText));

        SwitchCompat wifi = (SwitchCompat) main.get().findViewById(R.id.toggleButtonWifi);
        assertTrue(wifi.isChecked());
        wifi.performClick();
        JSONObject request = nextRequestToTheHost("wifi");
        assertEquals("wifi", request.getString("action"));
        assertFalse(request.getBoolean("enable"));
    }

    @Test
    public void showingThePageSendsNoSettings() throws Exception {
        assertTrue(((SwitchCompat) main.get().findViewById(R.id.toggleButtonFacebook)).isChecked());
        assertFalse(backend.paths().contains("/api/account/settings"));
    }
}
