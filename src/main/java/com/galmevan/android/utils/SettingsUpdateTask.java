package com.galmevan.android.utils;

import android.app.Activity;
import android.os.AsyncTask;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;

import com.galmevan.android.GalmeVanClient;

import org.json.JSONObject;

import java.lang.ref.WeakReference;

/**
 * Sends account settings (params[0]) to the server. When the update fails, the user is told and
 * the switch that made the change, if any, is set back to the value the account still has.
 */
public class SettingsUpdateTask extends AsyncTask<JSONObject, Void, JSONObject> {

    private final WeakReference<Activity> activityReference;
    private final WeakReference<SwitchCompat> switchReference;
    private JSONObject settings;

    /**
     * @param switchButton the switch that changed the setting, or null
     */
    public SettingsUpdateTask(final Activity activity, final SwitchCompat switchButton) {
        this.activityReference = new WeakReference<Activity>(activity);
        this.switchReference = new WeakReference<SwitchCompat>(switchButton);
    }

    @Override
    protected JSONObject doInBackground(final JSONObject... params) {
        settings = params[0];
        return GalmeVanClient.getInstance().updateSettings(settings);
    }

    @Override
    protected void onPostExecute(final JSONObject result) {
        if (GalmeVanClient.isOK(result)) {
            return;
        }
        Log.w("SettingsUpdateTask", "Settings not updated: " + result);

        // The switch listeners compare with the account setting, so this setChecked does not
        // send another update.
        SwitchCompat switchButton = switchReference.get();
        if (switchButton != null && settings != null && settings.length() == 1) {
            String name = settings.keys().next();
            switchButton.setChecked(GalmeVanClient.getBooleanAccountSetting(name, !settings.optBoolean(name)));
        }

        Activity activity = activityReference.get();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        UI.showSnackLong(activity, UI.getErrorMessage(activity, result), null, null);
    }
}
