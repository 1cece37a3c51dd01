/*
 * Shows the app's settings screen by inflating either a host-mode or a client-mode preference
 * layout into a fragment that fills the activity. While it exists, the fragment listens to the
 * default shared preferences. On each resume, and when certain keys change, it recomputes which
 * entries are enabled, using those preferences and account settings read from GalmeVanClient.
 * Changes to the notification toggles and to the caller ID choice are sent to the account through
 * background work, while the PIN, cache and overlay entries act as buttons. A background task
 * fetches the verified numbers and fills the caller ID list when it returns, if the screen is
 * still open.
 */
package com.galmevan.android.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import com.galmevan.android.R;
import com.galmevan.android.GalmeVanClient;
import com.galmevan.android.utils.SettingsUpdateTask;
import com.galmevan.android.utils.UI;
import com.galmevan.android.utils.Utils;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Hosting activity. All settings behaviour lives in MainFragment, which onCreate attaches.
 */
@TargetApi(19)
public class GalmeVanPreferencesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // On API 26 and above, the status and navigation bars get dark icons, which suit a light
        // background.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
        	getWindow().getDecorView().setSystemUiVisibility(
        			View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }
    	// Phones are held to portrait, while tablets keep free rotation.
    	if(!Utils.isTablet(this))
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        super.onCreate(savedInstanceState);
		UI.setCurrentActivity(this);

        // An event is logged each time the activity is created, so a rotation on a tablet, which
        // recreates it, logs it again.
        Utils.events.logEvent("Show Preferences");

        // Using replace rather than add keeps a single settings fragment in the content view, even
        // when the activity is created again.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new MainFragment()).commit();
    }

    /**
     * Settings fragment. It shows the preference tree and also listens to the shared preferences
     * it edits; it registers in onCreate and unregisters in onDestroy.
     */
    public static class MainFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

        /**
         * Host mode gets the main layout and any other mode gets the client layout. Both calls in
         * onCreate depend on this returning the same resource each time.
         */
        private int getPreferences() {
            return Utils.isHostMode(getActivity()) ? R.xml.main_preferences : R.xml.client_preferences;
        }

        /**
         * Recomputes the visibility and enabled state of dependent entries. Every lookup is
         * null-checked because the two layouts hold different entries, and the missed-calls entry
         * may already have been removed.
         */
        private void updatePreferences(SharedPreferences sharedPreferences) {
            Preference missedCallsPreference = findPreference("missed_calls_only");
            if (missedCallsPreference != null) {
                // Outside private mode the missed-calls entry is taken off the screen. After that,
                // findPreference returns null for it, so the later missed-calls check does
                // nothing.
                PreferenceScreen prefScreen = (PreferenceScreen) findPreference("preferenceScreen");
                if (!Utils.isPrivateMode(getActivity()))
                    prefScreen.removePreference(missedCallsPreference);
            }

            // The email notification entries follow the account-side setting, which is treated as
            // enabled when the account does not have it.
            boolean isVoicemailEmailsEnabled = GalmeVanClient.getBooleanAccountSetting("voicemail_emails", true);
            Preference voicemailEmailsPreference = findPreference("voicemail_notifications");
            if (voicemailEmailsPreference != null)
                voicemailEmailsPreference.setEnabled(isVoicemailEmailsEnabled);

            boolean isCallActivityEmailsEnabled = GalmeVanClient.getBooleanAccountSetting("call_activity_emails", true);
            Preference callActivityEmailsPreference = findPreference("call_activity_notifications");
            if (callActivityEmailsPreference != null)
                callActivityEmailsPreference.setEnabled(isCallActivityEmailsEnabled);

            // missed calls only mode setting update value
            boolean isCallPopupActivated = sharedPreferences.getBoolean("call_notifications", true);
            Preference missedCallsOnlyPreference = findPreference("missed_calls_only");
            if (missedCallsOnlyPreference != null)
                missedCallsOnlyPreference.setEnabled(isCallPopupActivated);


            // The four activation and deactivation entries can be edited only in "custom"
            // forwarding mode. With the default "gsm", or any other value, they are greyed out.
            String callForwardingMode = sharedPreferences.getString("call_forwarding_mode", "gsm");

            Preference activateCallForwardingPreference = findPreference("call_forwarding_activation");
            if (activateCallForwardingPreference != null)
                activateCallForwardingPreference.setEnabled("custom".equals(callForwardingMode));

            Preference deactivateCallForwardingPreference = findPreference("call_forwarding_deactivation");
            if (deactivateCallForwardingPreference != null)
                deactivateCallForwardingPreference.setEnabled("custom".equals(callForwardingMode));

            Preference activateVoicemailPreference = findPreference("voicemail_activation");
            if (activateVoicemailPreference != null)
                activateVoicemailPreference.setEnabled("custom".equals(callForwardingMode));

            Preference deactivateVoicemailPreference = findPreference("voicemail_deactivation");
            if (deactivateVoicemailPreference != null)
                deactivateVoicemailPreference.setEnabled("custom".equals(callForwardingMode));

            // The SMS body and limit entries matter only while SMS forwarding is on, and it is off
            // by default.
            Preference forwardSmsBodyPreference = findPreference("forward_sms_body");
            if (forwardSmsBodyPreference != null)
                forwardSmsBodyPreference.setEnabled(sharedPreferences.getBoolean("forward_sms", false));

            Preference forwardSmsMaxPreference = findPreference("forward_sms_max");
            if (forwardSmsMaxPreference != null)
                forwardSmsMaxPreference.setEnabled(sharedPreferences.getBoolean("forward_sms", false));

            // auto_forward defaults to on, so the auto-disable entry starts out enabled.
            Preference autoDisableCallForwardingPreference = findPreference("auto_disable_call_forwarding");
            if (autoDisableCallForwardingPreference != null)
                autoDisableCallForwardingPreference.setEnabled(sharedPreferences.getBoolean("auto_forward", true));

            // Fills the caller ID list from the cached session. entryValues starts empty, so an
            // absent or empty verified list leaves no choices. Each verified number serves as both
            // the label and the stored value.
            ListPreference callerIdPreference = (ListPreference) findPreference("default_number");
            try {
                CharSequence[] entryValues = new CharSequence[0];
                if (GalmeVanClient.CURRENT_SESSION != null) {
                    JSONArray numbers = GalmeVanClient.CURRENT_SESSION.optJSONArray("verified_numbers");
                    if (numbers != null && numbers.length() > 0) {
                        entryValues = new CharSequence[numbers.length()];
                        for (int i = 0; i < numbers.length(); ++i)
                            entryValues[i] = numbers.optJSONObject(i).optString("number");

                        callerIdPreference.setEntries(entryValues);
                        callerIdPreference.setEntryValues(entryValues);
                    } else {
                        callerIdPreference.setEntries(new CharSequence[0]);
                        callerIdPreference.setEntryValues(new CharSequence[0]);
                    }
                }

                callerIdPreference.setEntries(entryValues);
                callerIdPreference.setEntryValues(entryValues);

                // Example: with verified numbers A and B and session number B, B is selected. With
                // session number C, the current selection stays as it is. With no verified numbers
                // and session number C, the list becomes just C, and C is selected. If setValue
                // changes the stored default_number, onSharedPreferenceChanged receives that key.
                String defaultNumber = GalmeVanClient.CURRENT_SESSION.optString("number");
                if (defaultNumber != null && defaultNumber.length() > 0) {
                    if (entryValues.length > 0) {
                        if (Arrays.asList(entryValues).contains(defaultNumber))
                            callerIdPreference.setValue(defaultNumber);
                    } else {
                        String[] arr = new String[]{defaultNumber};
                        callerIdPreference.setEntries(arr);
                        callerIdPreference.setEntryValues(arr);
                        callerIdPreference.setValue(defaultNumber);
                    }
                }
            } catch (Exception e) {
                // If building the list fails, the failure is logged, and the enabled states set
                // earlier in this method stay as they are.
                Log.w("Pref", "caller id error", e);
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // With readAgain set to true, XML defaults are written for keys that are not stored
            // yet, and existing values are kept. This happens before the screen is inflated.
            PreferenceManager.setDefaultValues(getActivity(), getPreferences(), true);
            addPreferencesFromResource(getPreferences());

            // Registration is on the default preferences. onDestroy unregisters through the
            // screen's shared preferences, which by default is the same store.
            PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(this);

            // Starts the verified-numbers fetch. The task fills the caller ID list when it
            // finishes.
            Utils.startAsyncTask(getActivity(), new GetNumbersTask(this));

            // The PIN and cache entries must exist in both layouts, because their lookups are used
            // without a null check.
            Preference preference = findPreference("pin");
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    startActivity(new Intent(getActivity(), PinUpdateActivity.class));
                    return true;
                }
            });

            preference = findPreference("cache");
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The toast appears right after deleteCache returns.
                    GalmeVanClient.getInstance().deleteCache();
					UI.showShortToast(getActivity(), R.string.deleted);
                    return true;
                }
            });
			// Only layouts that contain the overlay entry get this handler.
			preference = findPreference("overlay");
			if (preference != null) {
				preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@TargetApi(23)
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// On API 23 and above, the system overlay-permission page for this package
						// opens only if the permission is not yet granted. In every other case the
						// click does nothing but is still reported as handled.
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							if (!Settings.canDrawOverlays(getActivity())) {
								Intent overlayIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
										Uri.parse("package:" + getActivity().getPackageName()));
								getActivity().startActivity(overlayIntent);
							}
						}
						return true;
					}
				});
			}
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Pairs with the registration in onCreate, so the destroyed fragment stops receiving
            // callbacks.
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onResume() {
            super.onResume();
            // Enabled states are recomputed every time the screen comes back, so account or
            // session changes made elsewhere show up.
            updatePreferences(PreferenceManager.getDefaultSharedPreferences(getActivity()));
        }

        @Override
        public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
            // Brings an edit-text or checkbox widget in line with the stored value. Entries of
            // other types, and keys not on this screen, are left untouched.
            Preference preference = findPreference(key);
            if (preference instanceof EditTextPreference) {
                ((EditTextPreference) preference).setText(sharedPreferences.getString(key, ""));
            } else if (preference instanceof CheckBoxPreference) {
                ((CheckBoxPreference) preference).setChecked(sharedPreferences.getBoolean(key, false));
            }


            // Keys that gate other entries trigger a full recompute.
            if ("call_forwarding_mode".equals(key)) {
                updatePreferences(sharedPreferences);
            }

            if ("auto_forward".equals(key)) {
                updatePreferences(sharedPreferences);
            }

            // A request is sent only when the new toggle differs from the account's
            // voicemail_emails. For example, false against true sends {"voicemail_emails": false},
            // while true against true returns at once.
            if ("voicemail_notifications".equals(key)) {
                boolean enabled = sharedPreferences.getBoolean(key, true);
                boolean accountEnabled = GalmeVanClient.getBooleanAccountSetting("voicemail_emails", true);
                if (enabled == accountEnabled) {
                    Log.i("GalmeVanPreferences", "onSharedPreferenceChanged: voicemail notifications not changed");
                    return;
                }
                try {
                    JSONObject settings = new JSONObject();
                    settings.put("voicemail_emails", enabled);

                    Utils.startAsyncTask(getActivity(), new SettingsUpdateTask(getActivity(), null), settings);
                } catch (Exception e) {
                    Log.e("GalmeVanPreferences", "Unexpected exception", e);
                }
            } else if ("call_activity_notifications".equals(key)) {
                // Same rule, this time compared against call_activity_emails.
                boolean enabled = sharedPreferences.getBoolean(key, true);
                boolean accountEnabled = GalmeVanClient.getBooleanAccountSetting("call_activity_emails", true);
                if (enabled == accountEnabled) {
                    Log.i("GalmeVanPreferences", "onSharedPreferenceChanged: call activity notifications not changed");
                    return;
                }
                try {
                    JSONObject settings = new JSONObject();
                    settings.put("call_activity_emails", enabled);

                    Utils.startAsyncTask(getActivity(), new SettingsUpdateTask(getActivity(), null), settings);
                } catch (Exception e) {
                    Log.e("GalmeVanPreferences", "Unexpected exception", e);
                }
            } else if ("always_online".equals(key)){
                Intent intent = new Intent();
                String packageName = getActivity().getPackageName();
                // Checking the box asks directly about this package. Unchecking it opens the
                // system list of battery optimizations. Below API 23 the intent has no action, so
                // startActivity fails and the error is logged.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!sharedPreferences.getBoolean(key, false))
                        intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS); //open optimization settings page only if preference disabled
                    else {
                        intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                        intent.setData(Uri.parse("package:" + packageName));
                    }
                }
                // A failure to open the settings page is reported both to the event log and to the
                // system log, and the preference keeps its new value.
                try {
                    getActivity().startActivity(intent);
                }catch(Exception e){
                    Utils.events.logError("Always Online Pref", e);
                    Log.w("GalmeVanPreferences", "onSharedPreferenceChanged: ", e);
                }
            }

            if ("call_notifications".equals(key)) {
                updatePreferences(sharedPreferences);
            }

            if ("show_notification".equals(key)) {
                updatePreferences(sharedPreferences);
                // The status notification follows the setting at once.
                Utils.startGalmeVanService(getActivity());
            }

            if ("forward_sms".equals(key)) {
                updatePreferences(sharedPreferences);
            }

            if ("default_number".equals(key)) {
                // The caller ID change is sent on a separate thread. A missing or empty value
                // sends nothing. Otherwise the toast shows either the success text or the error
                // taken from the response.
                Utils.startThread(new Runnable() {
                    @Override
                    public void run() {
                        String value = sharedPreferences.getString(key, null);
                        if (value != null && !value.isEmpty()) {
                            JSONObject response = GalmeVanClient.getInstance().setDefaultNumber(value);
                            UI.showShortToast(getActivity(), GalmeVanClient.isOK(response)
                                    ? getActivity().getString(R.string.caller_id_updated)
                                    : UI.getErrorMessage(getActivity(), response));
                        }
                    }
                });
            }
        }
    }

    /**
     * Declared static, so it holds only the fragment it is given and not the enclosing activity.
     */
    private static class GetNumbersTask extends AsyncTask<Void, Void, JSONArray> {

        private final PreferenceFragment fragment;

        GetNumbersTask(PreferenceFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected JSONArray doInBackground(Void... p) {
            // Runs off the main thread. A null or empty result clears the caller ID list in
            // onPostExecute.
            return GalmeVanClient.getInstance().getVerifiedNumbers();
        }

        @Override
        protected void onPostExecute(JSONArray numbers) {
            // By the time the fetch returns, the fragment may have left its activity, or the
            // activity may be finishing. In either case the result is dropped.
            Activity activity = fragment == null ? null : fragment.getActivity();
            if (activity != null && !activity.isFinishing()) {
                ListPreference callerIdPreference = (ListPreference) fragment.findPreference("default_number");
                // Unlike updatePreferences, this neither selects a value nor falls back to the
                // session number when the list is empty.
                if (numbers != null && numbers.length() > 0) {
                    CharSequence[] entryValues = new CharSequence[numbers.length()];
                    for (int i = 0; i < numbers.length(); ++i)
                        entryValues[i] = numbers.optJSONObject(i).optString("number");

                    callerIdPreference.setEntries(entryValues);
                    callerIdPreference.setEntryValues(entryValues);
                } else {
                    callerIdPreference.setEntries(new CharSequence[0]);
                    callerIdPreference.setEntryValues(new CharSequence[0]);
                }
            }
        }
    }
}
