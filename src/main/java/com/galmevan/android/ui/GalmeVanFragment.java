/*
 * Builds the main overview screen: a RecyclerView whose adapter supplies one settings layout,
 * whose rows and switches open other activities, toggle voicemail forwarding, notification and
 * recording options, and push account settings to the server. The inner adapter binds that layout,
 * stores its views in the fragment's fields and attaches click and check listeners. updateView
 * then copies state from shared preferences and the cached session JSON into those views. It runs
 * after binding, on resume, on swipe-to-refresh, on reload and on each shared-preference change
 * while the fragment is resumed. Because the preference listener is registered in onResume and
 * removed in onPause, changes made while paused are picked up by the updateView call in onResume.
 */
package com.galmevan.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.galmevan.android.R;
import com.galmevan.android.GalmeVanClient;
import com.galmevan.android.phone.ContactsManager;
import com.galmevan.android.phone.ContactsManagerFactory;
import com.galmevan.android.utils.AnimationUtils;
import com.galmevan.android.utils.Events;
import com.galmevan.android.utils.Preferences;
import com.galmevan.android.utils.SettingsUpdateTask;
import com.galmevan.android.utils.UI;
import com.galmevan.android.utils.Utils;

import org.json.JSONObject;

/**
 * Main fragment used in activity
 */
public class GalmeVanFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener,
        ReloadListenerFragment {

    /**
     * Created in onCreateView; its getSingleView callback fills singleView and the switch fields
     * below, so those stay null until the list binds the adapter's view.
     */
    private GalmeVanSingleView singleViewAdapter;

    private RecyclerView list;
    private LinearLayoutManager mLayoutManager;
    private Events events;
    /**
     * Inflated root kept only so onDestroyView can clear its drawables.
     */
    private View currentView;
    /**
     * Root of the bound settings layout; updateView returns early while this is null.
     */
    private ViewGroup singleView;
    private SwipeRefreshLayout swipeRefreshLayout;

    private SwitchCompat callForwardingToggleButton;
    private SwitchCompat facebookToggleButton;
    private SwitchCompat smsNotificationToggleButton;
    private SwitchCompat callNotificationToggleButton;
    private SwitchCompat callRecordingToggleButton;
    private SwitchCompat syncContactsToggleButton;
    private ContactsManager contactsManager;
    private View facebookLayout;
    private View verifyLayout;
    private TextView creditTextView;

    public GalmeVanFragment() {
    }

    /**
     * Adapter subclass whose work is binding the overview layout and connecting its rows to this
     * fragment's fields and actions.
     */
    private class GalmeVanSingleView extends SingleViewAdapter {

        public GalmeVanSingleView(Activity activity) {
            super(activity, R.layout.overview_pager);
        }

        /**
         * Binds the overview layout: caches views into the outer fields, attaches listeners, and
         * calls updateView twice. The first call comes before the Facebook, call-recording and
         * sync-contacts listeners exist, so setting those switches there notifies nothing. The
         * second call runs with the listeners attached, and because CompoundButton only notifies
         * on an actual state change, they fire only if the data now differs from what the first
         * call set.
         */
        @Override
        protected void getSingleView(ViewHolder holder) {

            // work with single view
            singleView = (ViewGroup) holder.mainView;

            creditTextView = (TextView) singleView.findViewById(R.id.creditText);

            // rate us
            singleView.findViewById(R.id.rateUsLayout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.openMarket(getActivity());
                }
            });

            // call forwarding
            singleView.findViewById(R.id.callForwardingLayout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Click handlers can run after the fragment has detached, when getActivity()
                    // returns null; handlers with this check stop here rather than passing null to
                    // Utils.
                    if (getActivity() == null)
                        return;

                    Utils.vibrate(getActivity(), 100);

                    // Utils.checkAccountToken gates actions that need an account; when it returns
                    // false the click does nothing further here.
                    if (!Utils.checkAccountToken(getActivity()))
                        return;

                    openWizardCallForwarding();
                }
            });
            // findViewById returns null when the layout has no such id, so this switch and the
            // ones below get listeners only when present.
            callForwardingToggleButton = (SwitchCompat) singleView
                    .findViewById(R.id.toggleButtonCallForwarding);
            if(callForwardingToggleButton != null) {
                callForwardingToggleButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        if (getActivity() == null)
                            return;

                        Utils.vibrate(getActivity(), 100);
                        AnimationUtils.applyFadeInAnimation(v);

                        if (!Utils.checkAccountToken(getActivity()))
                            return;

                        // Both values are read before any change is requested, so the branch below
                        // acts on the forwarding state as it was at the click.
                        final Boolean voicemailActive = Preferences.getBooleanSharedPreference(getActivity(), "voicemail", false);
                        final String voicemailNumber = Preferences.getSharedPreference(getActivity(), "voicemail_number");
                        // With a stored forwarding number the switch toggles forwarding directly:
                        // active turns it off, inactive turns it on with that number. Without a
                        // number the user goes through the setup wizard instead.
                        if (voicemailNumber != null) {
                            if (voicemailActive) {
                                Utils.disableVoicemail(getActivity(), true, false, null);
                            } else {
                                Utils.enableVoicemail(getActivity(), voicemailNumber, false, null);
                            }
                        }else{
                            openWizardCallForwarding();
                        }

                        // The switch is set back to the pre-click preference value instead of
                        // staying at the user's toggle; it shows a new state only when updateView
                        // later reads a changed "voicemail" preference, for example through
                        // onSharedPreferenceChanged while resumed.
                        callForwardingToggleButton.setChecked(voicemailActive);
                    }
                });
            }

            // get all the toggle buttons
            facebookLayout = singleView.findViewById(R.id.facebookLayout);
            syncContactsToggleButton = (SwitchCompat) singleView.findViewById(R.id.toggleButtonSyncContacts);
            facebookToggleButton = (SwitchCompat) singleView.findViewById(R.id.toggleButtonFacebook);
            callRecordingToggleButton = (SwitchCompat) singleView.findViewById(R.id.toggleButtonCallRecording);
            smsNotificationToggleButton = (SwitchCompat) singleView
                    .findViewById(R.id.toggleButtonSMSToEmail);

            if(smsNotificationToggleButton != null) {
                smsNotificationToggleButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getActivity() == null)
                            return;

                        // The toggle itself is delegated to the host activity, which must be a
                        // GalmeVanMainActivity or the cast fails; the switch is later set from the
                        // "sms_notifications" preference by updateView.
                        Utils.vibrate(getActivity(), 50);
                        ((GalmeVanMainActivity) getActivity()).toggleSMSNotification();
                        AnimationUtils.applyFadeInAnimation(v);
                    }
                });
            }

            callNotificationToggleButton = (SwitchCompat) singleView
                    .findViewById(R.id.toggleButtonCallToEmail);
            if(callNotificationToggleButton != null) {
                callNotificationToggleButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getActivity() == null)
                            return;

                        // Same pattern as the SMS switch, delegating to the activity and refreshed
                        // from "call_notifications".
                        Utils.vibrate(getActivity(), 50);
                        ((GalmeVanMainActivity) getActivity()).toggleCallNotification();
                        AnimationUtils.applyFadeInAnimation(v);
                    }
                });
            }

            // contact me qr code
            singleView.findViewById(R.id.qrCodeLayout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity() == null)
                            return;

                        Utils.vibrate(getActivity(), 50);

                        // Scanning needs a network connection; offline, the user gets an error
                        // sound and a toast and no scan starts.
                        if (!Utils.isNetworkAvailable(getActivity())) {
                            Utils.playError(getActivity());
                            UI.showShortToast(getActivity(), R.string.no_internet);
                            return;
                        }

                        ((GalmeVanMainActivity) getActivity()).scan();
                }
            });

            // open credits tab
            singleView.findViewById(R.id.creditLayout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity() == null)
                            return;

                        Utils.vibrate(getActivity(), 50);

                        if (!Utils.checkAccountToken(getActivity()))
                            return;

                        // The credits, verify-number and invite rows all open the main activity
                        // class with boolean extras ("credits"; "numbers" with "show_verify";
                        // "invite_contact") selecting which section it shows.
                        Intent intent = new Intent(getActivity(), Utils.getMainActivityClass(getActivity()));
                        intent.putExtra("credits", true);
                        GalmeVanFragment.this.startActivity(intent);
                }
            });

            // open settings activity
            singleView.findViewById(R.id.settingsLayout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity() == null)
                            return;

                        Utils.vibrate(getActivity(), 50);

                        ((GalmeVanMainActivity) getActivity()).openSettings();
                }
            });

            // open record voicemail activity
            singleView.findViewById(R.id.voicemailRecordLayout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity() == null)
                            return;

                        Utils.vibrate(getActivity(), 50);

                        // Logs the event, then opens RecordWizardActivity with an animation that
                        // starts from the tapped row.
                        events.logEvent("Voicemail Record Activity");
                        Intent intent = new Intent(getActivity(), RecordWizardActivity.class);

                        AnimationUtils.openActivityFromView(getActivity(), v, intent);
                }
            });

            // open subscription
            View v = singleView.findViewById(R.id.subscriptionLayout);
            // The subscription row is hidden at every bind, so its click listener below is
            // attached but unreachable unless other code makes the row visible.
            v.setVisibility(View.GONE);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity() == null)
                            return;

                        Utils.vibrate(getActivity(), 50);

                        events.logEvent("Subscription");
                        Intent intent = new Intent(getActivity(), SubscriptionActivity.class);

                        AnimationUtils.openActivityFromView(getActivity(), v, intent);
                }
            });

            verifyLayout = singleView.findViewById(R.id.verifyNumberLayout);
            verifyLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity() == null)
                            return;

                        Utils.vibrate(getActivity(), 50);

                        if (!Utils.checkAccountToken(getActivity()))
                            return;

                        events.logEvent("Verify Number Activity");
                        Intent intent = new Intent(getActivity(), Utils.getMainActivityClass(getActivity()));
                        intent.putExtra("numbers", true);
                        intent.putExtra("show_verify", true);
                        GalmeVanFragment.this.startActivity(intent);
                }
            });

            // invite contact
            singleView.findViewById(R.id.inviteLayout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    events.logEvent("Invite Contact");
                    Intent intent = new Intent(getActivity(), Utils.getMainActivityClass(getActivity()));
                    intent.putExtra("invite_contact", true);
                    GalmeVanFragment.this.startActivity(intent);
                }
            });

            // update view
            updateView();

            // Facebook notification changes are sent to the server as a JSON settings object
            // through SettingsUpdateTask, started by Utils.startAsyncTask.
            if (facebookToggleButton != null) {
                facebookToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {

                        if (getActivity() == null)
                            return;

                        AnimationUtils.applyFadeInAnimation(buttonView);

                        if (!Utils.checkAccountToken(getActivity())) {
                            return;
                        }

                        // Offline, nothing is sent now; a long snackbar offers a retry that builds
                        // the same {"facebook_notifications": isChecked} object and starts the
                        // task when tapped, without checking the network again. The switch keeps
                        // the user's new position meanwhile.
                        if (!Utils.isNetworkAvailable(getActivity())) {

                            UI.showSnackLong(getActivity().getWindow().getDecorView().findViewById(android.R.id.content),
                                    getActivity().getString(R.string.no_internet), getActivity().getString(R.string.retry),
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Utils.vibrate(getActivity(), 50);
                                            try {
                                                JSONObject jsonSettings = new JSONObject();
                                                jsonSettings.put("facebook_notifications", isChecked);
                                                Utils.startAsyncTask(getActivity(),
                                                        new SettingsUpdateTask(getActivity(), facebookToggleButton),
                                                        new JSONObject[]{jsonSettings});
                                            } catch (Exception e) {
                                                Log.e("GalmeVanFragment", "Unexpected exception", e);
                                            }
                                        }
                                    });

                            return;
                        }

                        // Only a value that differs from the account's current setting starts a
                        // request, so setChecked calls from updateView that match the session data
                        // send nothing. Example: the setting is false and the user turns the
                        // switch on; true != false, so a task with {"facebook_notifications":
                        // true} starts.
                        final boolean current = GalmeVanClient.getBooleanAccountSetting("facebook_notifications", false);
                        if (isChecked != current) {
                            Utils.vibrate(getActivity(), 50);

                            try {
                                JSONObject jsonSettings = new JSONObject();
                                jsonSettings.put("facebook_notifications", isChecked);
                                Utils.startAsyncTask(getActivity(), new SettingsUpdateTask(getActivity(), facebookToggleButton),
                                        new JSONObject[]{jsonSettings});
                            } catch (Exception e) {
                                Log.e("GalmeVanFragment", "Unexpected exception", e);
                            }
                        }
                    }
                });
            }

            if(callRecordingToggleButton != null) {
                callRecordingToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {

                        if (getActivity() == null)
                            return;

                        // Without an account token the switch is flipped back to its prior
                        // position, so it keeps showing the stored value.
                        if (!Utils.checkAccountToken(getActivity())) {
                            buttonView.setChecked(!isChecked);
                            return;
                        }

                        final boolean current = GalmeVanClient.getBooleanAccountSetting("call_recording", false);
                        if (isChecked != current) {
                            Utils.vibrate(getActivity(), 50);

                            AnimationUtils.applyFadeInAnimation(buttonView);
                            // Utils.activateCallRecording receives the switch and the requested
                            // state; when it returns false the switch is reverted to the previous
                            // position here.
                            if (!Utils.activateCallRecording(getActivity(), isChecked, callRecordingToggleButton)) {
                                callRecordingToggleButton.setChecked(!isChecked);
                            }
                        }
                    }
                });
            }

            if(syncContactsToggleButton != null) {
                syncContactsToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {

                        if (getActivity() == null)
                            return;

                        Utils.vibrate(getActivity(), 50);

                        // Sync contacts is a local preference only: no server request and no
                        // comparison with a current value, so the value is written on every change
                        // event, including one caused by updateView's setChecked.
                        Preferences.setSharedPreference(GalmeVanFragment.this.getContext(), "sync_contacts", isChecked);
                    }
                });
            }

            updateView();
        }
    }

    /**
     * Opens the forwarding setup wizard when Utils.checkNumbers passes; otherwise asks whether to
     * verify a number first, and "yes" opens the main activity's numbers section with the verify
     * screen shown. When UI.getAlert returns null no dialog is shown and the method just returns.
     */
    private void openWizardCallForwarding() {
        if (Utils.checkNumbers(getActivity())) {
            Intent intent = new Intent(getActivity(), WizardEnableActivity.class);
            AnimationUtils.openActivityFromView(getActivity(), null, intent);
        } else {
            AlertDialog.Builder alert = UI.getAlert(getActivity(), R.string.verify_number_voicemail);
            if (alert == null) {
                return;
            }

            alert.setPositiveButton(android.R.string.yes,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (getActivity() == null)
                                return;

                            Intent intent = new Intent(getActivity(), Utils.getMainActivityClass(getActivity()));
                            intent.putExtra("numbers", true);
                            intent.putExtra("show_verify", true);
                            startActivity(intent);
                        }
                    });

            // "Not now" only dismisses the dialog.
            alert.setNegativeButton(R.string.not_now, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
            alert.show();
        }
    }

    /**
     * Updates the toggle buttons and credit text of the single view
     */
    private void updateView() {
        // The refresh is skipped while detached, without an account token, or before the host
        // activity reports a successful login; the views then keep whatever state they had.
        if (getActivity() == null)
            return;

        GalmeVanMainActivity activity = (GalmeVanMainActivity) getActivity();

        final String accountToken = Utils.getAccountToken(activity);
        if (accountToken == null || !activity.isLoginSuccessful()) {
            return;
        }

        //
        // update UI with toggle buttons
        //

        try {
            // do not update UI if not there
            if(singleView == null)
                return;

            // fail silently if the UI elements are not ready yet
            if (facebookToggleButton == null) {
                // facebookToggleButton serves as the readiness check for all switches; the others
                // used below are assumed bound once it is. Any exception in this block, including
                // one from a missing view, is logged and reported through Events instead of
                // propagating.
                Log.w("GalmeVanFragment", "UI elements not ready");
                return;
            }

            // The forwarding switch is shown only when Utils.wasCallForwardingActivated returns
            // true; otherwise it is removed from the layout and only the row's click, which opens
            // the wizard, remains.
            if (Utils.wasCallForwardingActivated(getActivity())) {
                callForwardingToggleButton.setVisibility(View.VISIBLE);
            } else {
                callForwardingToggleButton.setVisibility(View.GONE);
            }

            // you_have_credits is a format string; the count from Utils.getAvailableCredits fills
            // its placeholder through String.format.
            String creditMsg = getActivity().getResources().getString(R.string.you_have_credits);
            if (creditTextView != null) {
                creditTextView.setText(String.format(creditMsg, Utils.getAvailableCredits(getActivity())));
            }

            // Local preferences supply the defaults here: sync contacts and voicemail default to
            // off, SMS and call notifications to on.
            syncContactsToggleButton.setChecked(Preferences.getBooleanSharedPreference(getActivity(),
                    "sync_contacts", false));
            smsNotificationToggleButton.setChecked(Preferences.getBooleanSharedPreference(getActivity(),
                    "sms_notifications", true));
            callNotificationToggleButton.setChecked(Preferences.getBooleanSharedPreference(getActivity(),
                    "call_notifications", true));
            callForwardingToggleButton.setChecked(Preferences.getBooleanSharedPreference(getActivity(), "voicemail", false));

            boolean hasPlan = false;
            if (GalmeVanClient.CURRENT_SESSION != null) {
                hasPlan = GalmeVanClient.CURRENT_SESSION.has("subscription");
            }

            boolean callRecording = false;
            boolean voicemailOnly = false;
            boolean showFacebookNotifications = true;

            // Call recording and Facebook state come from the cached session JSON, not from
            // preferences. With no session or no "settings" object the Facebook switch shows on;
            // with a "settings" object lacking the key it shows off; call recording is off in both
            // cases.
            if (GalmeVanClient.CURRENT_SESSION != null && GalmeVanClient.CURRENT_SESSION.has("settings")) {
                JSONObject jsonSettings = GalmeVanClient.CURRENT_SESSION.optJSONObject("settings");

                callRecording = jsonSettings.optBoolean("call_recording", false);
                voicemailOnly = jsonSettings.optBoolean("voicemail_only", false);
                showFacebookNotifications = jsonSettings.optBoolean("facebook_notifications", false);
            }

            callRecordingToggleButton.setChecked(callRecording);
            facebookToggleButton.setChecked(showFacebookNotifications);

            // The Facebook row is visible only when Utils.hasFacebookAccount() is true, though the
            // switch state above is set either way.
            if (Utils.hasFacebookAccount()) {
                facebookLayout.setVisibility(View.VISIBLE);
            } else {
                facebookLayout.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            Log.e("GalmeVanFragment", "Yelo Fragment Update Error", ex);
            events.logError("Yelo Fragment Update Error", ex.getMessage(), ex);
        }
    }

    /**
     * Returns singleView
     *
     * @return singleView
     */
    public ViewGroup getSingleView() {
        return singleView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflates only the list container and creates the adapter; the overview rows appear when
        // the RecyclerView binds the adapter's view.
        final View view = inflater.inflate(R.layout.recycler, container, false);

        contactsManager = ContactsManagerFactory.getContactsManager(getActivity());
        singleViewAdapter = new GalmeVanSingleView(getActivity());
        events = new Events(getActivity());
        list = (RecyclerView) view.findViewById(R.id.listView);
        mLayoutManager = new LinearLayoutManager(getActivity());
        list.setLayoutManager(mLayoutManager);
        list.setAdapter(singleViewAdapter);
        // Scroll events go to a detector built on the host activity, which must be a
        // GalmeVanMainActivity.
        list.addOnScrollListener(new MainActivityScrollDetector((GalmeVanMainActivity) getActivity()));

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                events.logEvent("Yelo Refresh");
                updateView();
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        UI.configureTabletView(getActivity(), view.findViewById(R.id.listViewLayout), R.id.listView);
        currentView = view;

        return view;
    }

    @Override
    public void onDestroyView() {
        // Drawables of the whole inflated tree are cleared when the view is destroyed; the cached
        // row and switch fields are left as they are.
        super.onDestroyView();

        if (currentView != null) {
            UI.nullViewDrawablesRecursive(currentView);
            currentView = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here pairs with the registration in onResume, so preference changes
        // refresh the view only while the fragment is resumed.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public boolean onReload() {
        // update view
        updateView();
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering before updateView means a preference written during the refresh also
        // triggers a further refresh through onSharedPreferenceChanged.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(this);
        updateView();
    }

    @Override
    public synchronized void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        if (getActivity() == null)
            return;

        updateView();
    }
}
