/*
 * Shows a status card for the account and for a remote host device as one row in a RecyclerView
 * with swipe-to-refresh. The inner adapter binds that row's views into the fragment's fields and
 * wires its click and toggle handlers. updateView then fills those fields from account helpers,
 * from the shared GalmeVanClient.STATUS and CURRENT_SESSION objects, and from a saved status file
 * when STATUS is still null. It runs on resume, reload, swipe refresh, five preference keys and
 * after binding, and returns early until the row is bound and the user is logged in. The toggles
 * send a wifi command to the host or push account settings through SettingsUpdateTask.
 */
package com.galmevan.android.ui;

import android.app.Activity;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galmevan.android.R;
import com.galmevan.android.GalmeVanClient;
import com.galmevan.android.utils.AnimationUtils;
import com.galmevan.android.utils.Events;
import com.galmevan.android.utils.FileUtils;
import com.galmevan.android.utils.SettingsUpdateTask;
import com.galmevan.android.utils.UI;
import com.galmevan.android.utils.Utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Yelo status view
 */
public class StatusFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener, ReloadListenerFragment {

    /**
     * Medium date and time format in the default locale, shared by every instance. It is used only
     * by updateStatus to print the host status time.
     */
    private static final DateFormat df = SimpleDateFormat
            .getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);

    private RecyclerView list;
    private LinearLayoutManager mLayoutManager;

    private TextView verifyTextView;

    private TextView batteryTextView;

    /**
     * The bound status row, null until getSingleView runs. updateView checks it first, so calls
     * that arrive before binding do nothing.
     */
    private ViewGroup view;

    private TextView creditTextView;

    private TextView wifiTextView;

    private TextView mobileTextView;

    private TextView deviceTextView;

    private TextView lastUpdateTextView;

    private SwitchCompat wifiToggleButton;

    private Events events;

    private View verifyLayout;

    private View facebookLayout;

    private SwitchCompat callRecordingToggleButton;

    private SwitchCompat facebookToggleButton;

    /**
     * Adapter for the single status row built from R.layout.status. getSingleView copies the row's
     * child views into the outer fragment's fields so that updateView can reach them outside the
     * adapter.
     */
    private class GalmeVanStatusSingleView extends SingleViewAdapter {

        public GalmeVanStatusSingleView(Activity activity) {
            super(activity, R.layout.status);
        }

        @Override
        protected void getSingleView(ViewHolder holder) {

            view = (ViewGroup) holder.mainView;

            verifyTextView = (TextView) view.findViewById(R.id.verifyText);
            creditTextView = (TextView) view.findViewById(R.id.creditText);
            batteryTextView = (TextView) view.findViewById(R.id.batteryText);
            deviceTextView = (TextView) view.findViewById(R.id.deviceText);
            wifiTextView = (TextView) view.findViewById(R.id.wifiStatusText);
            mobileTextView = (TextView) view.findViewById(R.id.mobileText);
            lastUpdateTextView = (TextView) view.findViewById(R.id.lastUpdateText);
            LinearLayout subscriptionLayout = (LinearLayout) view.findViewById(R.id.subscriptionLayout);
            subscriptionLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The row can outlive its activity, so each handler first checks getActivity
                    // and returns when it is null.
                    if(getActivity() == null){
                        return;
                    }
                    Utils.vibrate(getActivity(), 50);
                    events.logEvent("Subscription");
                    Intent intent = new Intent(getActivity(), SubscriptionActivity.class);
                    StatusFragment.this.startActivity(intent);
                }

            });
            view.findViewById(R.id.refreshStatusLayout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(getActivity() == null){
                        return;
                    }
                    Utils.vibrate(getActivity(), 50);
                    GalmeVanClient.getInstance().requestStatus();
                    UI.showShortToast(getActivity(), R.string.requesting_status);
                }
            });

            view.findViewById(R.id.voicemailRecordLayout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(getActivity() == null){
                        return;
                    }
                    Utils.vibrate(getActivity(), 50);
                    Intent intent = new Intent(getActivity(), RecordWizardActivity.class);
                    StatusFragment.this.startActivity(intent);
                }
            });

            // The listener is attached only when the layout contains this switch.
            wifiToggleButton = (SwitchCompat) view.findViewById(R.id.toggleButtonWifi);
            if(wifiToggleButton != null) {
                wifiToggleButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        if(getActivity() == null){
                            return;
                        }
                        Utils.vibrate(getActivity(), 50);
                        SwitchCompat button = (SwitchCompat)view;
                        if(!Utils.isNetworkAvailable(getActivity())){
                            Utils.playError(getActivity());
                            UI.showShortToast(getActivity(), R.string.no_internet);
                            // A SwitchCompat flips its checked state before onClick runs. Without
                            // a network, setting the opposite value puts the switch back where it
                            // was.
                            button.setChecked(!button.isChecked());
                            return;
                        }
                        try {
                            // The command carries request_id "enable_wifi", action "wifi" and the
                            // switch's new state. It is sent on a separate thread, and options is
                            // final so that the Runnable can capture it.
                            final JSONObject options = new JSONObject();
                            options.put("request_id", "enable_wifi");
                            options.put("action", "wifi");
                            options.put("enable", button.isChecked());

                            Utils.startThread(new Runnable() {
                                public void run() {
                                    GalmeVanClient.getInstance().sendMessage("wifi", options);
                                }
                            });
                            events.logEvent("Enable Wifi", "enable", button.isChecked());
                        } catch (Exception e) {
                            Log.e("YeloStatus", "Send enable remote access error", e);
                        }
                        // updateStatus sets this switch from the wifi.connected value in STATUS.
                        // So this refresh shows the last reported connection state until a newer
                        // status arrives, whenever STATUS holds a wifi section.
                        updateView();
                    }
                });
            }

            verifyLayout = view.findViewById(R.id.verifyNumberLayout);
            verifyLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(getActivity() == null){
                        return;
                    }
                    Utils.vibrate(getActivity(), 50);
                    // Without a valid account token the tap does nothing.
                    if (!Utils.checkAccountToken(getActivity())) {
                        // no need to force re-login here
                        return;
                    }
                    events.logEvent("Verify Number Activity");
                    // Opens the main activity with the "numbers" extra. The credit row below uses
                    // the class that Utils.getMainActivityClass returns, with the "credits" extra
                    // and an animation started from the tapped view.
                    Intent intent = new Intent(getActivity(), GalmeVanMainActivity.class);
                    intent.putExtra("numbers", true);
                    StatusFragment.this.startActivity(intent);
                }
            });
            view.findViewById(R.id.creditLayout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(getActivity() == null){
                        return;
                    }
                    Utils.vibrate(getActivity(), 50);
                    Intent intent = new Intent(getActivity(), Utils.getMainActivityClass(getActivity()));
                    intent.putExtra("credits", true);
                    AnimationUtils.openActivityFromView(getActivity(), v, intent);
                }

            });

            facebookLayout = view.findViewById(R.id.facebookLayout);
            facebookToggleButton = (SwitchCompat) view.findViewById(R.id.toggleButtonFacebook);
            // This is a checked-change listener, not a click listener, so it also fires when
            // updateView calls setChecked. The comparison with the stored setting keeps a refresh
            // from sending an update.
            facebookToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                    // The default of true here matches the default that updateView uses when the
                    // session has no settings. So the default state never counts as a change.
                    if(getActivity() == null
                            || isChecked == GalmeVanClient.getBooleanAccountSetting("facebook_notifications", true)){
                        return;
                    }
                    Utils.vibrate(getActivity(), 50);

                    AnimationUtils.applyFadeInAnimation(buttonView);

                    if (!Utils.checkAccountToken(getActivity())) {
                        // no need to force re-login here
                        return;
                    }

                    if (!Utils.isNetworkAvailable(getActivity())) {

                        // When offline, the switch keeps its new position and a snackbar offers
                        // Retry. Retry sends the same setting without checking the network again.
                        UI.showSnackLong(getActivity().getWindow().getDecorView()
                                        .findViewById(android.R.id.content),
                                getActivity().getString(R.string.no_internet),
                                getActivity().getString(R.string.retry),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // proceed to cloud
                                        try {
                                            JSONObject settings = new JSONObject();
                                            settings.put("facebook_notifications", isChecked);
                                            Utils.startAsyncTask(getActivity(),
                                                    new SettingsUpdateTask(getActivity(), facebookToggleButton),
                                                    settings);
                                        } catch (Exception e) {
                                            Log.e("YeloStatus", "Unexpected exception", e);
                                        }
                                    }
                                }
                        );
                        return;
                    }


                    // proceed to cloud
                    try {
                        JSONObject settings = new JSONObject();
                        settings.put("facebook_notifications", isChecked);
                        // SettingsUpdateTask gets the switch along with a settings object holding
                        // only the facebook_notifications key.
                        Utils.startAsyncTask(getActivity(), new SettingsUpdateTask(getActivity(), facebookToggleButton), settings);
                    } catch (Exception e) {
                        Log.e("YeloStatus", "Unexpected exception", e);
                    }
                }
            });

            callRecordingToggleButton = (SwitchCompat) view.findViewById(R.id.toggleButtonCallRecording);
            // Unlike the Facebook listener, this one runs the vibration and token check before
            // comparing with the stored setting. So they also run when updateView changes the
            // switch to a different value.
            callRecordingToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                    if(getActivity() == null){
                        return;
                    }
                    Utils.vibrate(getActivity(), 50);

                    if (!Utils.checkAccountToken(getActivity())) {
                        // no need to force re-login here
                        buttonView.setChecked(!isChecked);
                        return;
                    }

                    // Recording is changed only when the new state differs from the stored
                    // call_recording setting, which defaults to false. Programmatic changes that
                    // match the setting therefore go no further.
                    if (isChecked != GalmeVanClient
                            .getBooleanAccountSetting("call_recording",
                                    false)) {

                        AnimationUtils.applyFadeInAnimation(buttonView);

                        if (!Utils.activateCallRecording(getActivity(), isChecked, callRecordingToggleButton)) {
                            // When activateCallRecording reports failure, the switch returns to
                            // its previous state, which fires this listener once more.
                            callRecordingToggleButton.setChecked(!isChecked);
                        }
                    }
                }
            });

            // Casting here ties this adapter to GalmeVanMainActivity. Any other host activity
            // throws ClassCastException.
            GalmeVanMainActivity activity = (GalmeVanMainActivity) getActivity();
            // The first fill waits for a successful login. Later calls from onResume, onReload or
            // preference changes fill the row once the user is logged in.
            if(activity == null || !activity.isLoginSuccessful()){
                return;
            }
            updateView();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.recycler, container, false);

        // Events is created before the adapter so that every row handler and the refresh listener
        // can log through it.
        events = new Events(getActivity());

        list = (RecyclerView) view.findViewById(R.id.listView);

        mLayoutManager = new LinearLayoutManager(getActivity());
        list.setLayoutManager(mLayoutManager);

        // The row is bound only when the RecyclerView lays it out. Until then the view fields stay
        // null, and updateView returns early.
        SingleViewAdapter adapter = new GalmeVanStatusSingleView(getActivity());
        list.setAdapter(adapter);

        final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                events.logEvent("Status Refresh");

                // Swipe refresh only redraws from cached data and does not ask the host for a new
                // status. It stops the spinner right away because updateView works synchronously.
                updateView();
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // This registration pairs with the unregister call in onDestroyView, so changes after the
        // view is destroyed are not delivered here.
        preferences.registerOnSharedPreferenceChangeListener(this);

        // add padding for tablet view
        UI.configureTabletView(getActivity(), view.findViewById(R.id.listViewLayout), R.id.listView);

        return view;
    }

    @Override
    public void onDestroyView() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        preferences.unregisterOnSharedPreferenceChangeListener(this);

        super.onDestroyView();
    }

    @Override
    public boolean onReload() {
        // Redraws from cached data first, then asks the client for a fresh host status. That new
        // status comes back through the client rather than through this method.
        updateView();
        GalmeVanClient.getInstance().requestStatus();
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateView();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if(getActivity() == null){
            return;
        }
        // Only these five keys trigger a redraw. Each key matches at most one check, so one change
        // causes at most one updateView call.
        if ("last_message_time".equals(key)) {
            updateView();
        }
        if ("login_time".equals(key)) {
            updateView();
        }
        if ("credit".equals(key)) {
            updateView();
        }
        if ("subscription_credits".equals(key)) {
            updateView();
        }
        if ("new_voicemail".equals(key)) {
            updateView();
        }
    }

    /**
     * Fills the row from cached account data, GalmeVanClient.STATUS and the session settings. It
     * does nothing without a bound view, an activity, an account token and a successful login.
     */
    private void updateView() {
        GalmeVanMainActivity activity = (GalmeVanMainActivity) getActivity();
        if(view == null || activity == null || Utils.getAccountToken(activity) == null || !activity.isLoginSuccessful()){
            // user not logged in
            return;
        }

        // Verification and credit text are filled in their own try block. A failure there is
        // logged and reported through events, and the status block below still runs.
        try {

            if (Utils.isNumberVerified(getActivity())) {
                verifyTextView.setText(R.string.number_verified);
            } else {
                verifyTextView.setText(R.string.verify_number_pager);
            }

            String creditFormat = getActivity().getResources().getString(R.string.you_have_credits);
            if (creditTextView != null) {
                // The you_have_credits string is a format pattern that receives the available
                // credits.
                creditTextView.setText(String.format(creditFormat, Utils.getAvailableCredits(getActivity())));
            }

        } catch (Exception e) {
            Log.e("YeloStatus", "Yelo Status Fragment Update Error", e);

            events.logError("Yelo Status Fragment Update Error", e.getMessage(), e);
        }

        try {
            // STATUS is shared static state. When it is null, the last saved status string is read
            // from the file "last_host_status" and parsed once, and the result is kept in STATUS
            // so later calls skip the file. With no saved file, STATUS stays null and updateStatus
            // returns without changes.
            if (GalmeVanClient.STATUS == null) {
                // initial 'old/saved' status load
                String statusMessage = (String) FileUtils.deserializeObject(getActivity(), "last_host_status");
                if (statusMessage != null) {
                    JSONTokener tokener = new JSONTokener(statusMessage);
                    GalmeVanClient.STATUS = (JSONObject) tokener.nextValue();
                }
            }

            updateStatus(GalmeVanClient.STATUS);

            int visibility;
            // The host rows are hidden when there is no host and shown otherwise.
            if (!Utils.hasHost()) {
                visibility = View.GONE;
            } else {
                visibility = View.VISIBLE;
            }

            view.findViewById(R.id.wifiLayout).setVisibility(visibility);
            view.findViewById(R.id.mobileDataLayout).setVisibility(visibility);
            view.findViewById(R.id.wifiLayout).setVisibility(visibility);
            view.findViewById(R.id.deviceLayout).setVisibility(visibility);
            view.findViewById(R.id.batteryLayout).setVisibility(visibility);

            // These defaults, false for recording and true for Facebook, apply when there is no
            // session or it has no settings. They match the defaults the toggle listeners compare
            // against, so redrawing with them causes no update.
            boolean callRecording = false;
            boolean facebookNotifications = true; // on by default

            if (GalmeVanClient.CURRENT_SESSION != null
                    && GalmeVanClient.CURRENT_SESSION.has("settings")) {
                // If "settings" is not a JSON object, optJSONObject returns null and the next line
                // throws. The outer catch then logs it and skips the rest of this update.
                JSONObject settings = GalmeVanClient.CURRENT_SESSION.optJSONObject("settings");
                callRecording = settings.optBoolean("call_recording", false);
                facebookNotifications = settings.optBoolean("facebook_notifications", true);
            }

            callRecordingToggleButton.setChecked(callRecording);
            facebookToggleButton.setChecked(facebookNotifications);

            // The Facebook row is shown only when the account has a Facebook link.
            if(Utils.hasFacebookAccount()){
                facebookLayout.setVisibility(View.VISIBLE);
            } else {
                facebookLayout.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            Log.e("YeloStatus", "error updating status", e);
        }
    }

    /**
     * Copies a host status object into the row. A null status changes nothing, and each section
     * (battery, build, wifi, mobile) is written only when its key is present. Missing sections
     * keep the text they had before.
     */
    private void updateStatus(JSONObject status) {
        if (status == null) {
            return;
        }

        // The time is read as milliseconds since the epoch, because it is passed to new
        // Date(long). A missing time or a time of 0 leaves the last-update text unchanged.
        long time = status.optLong("time", 0);
        if (time > 0) {
            lastUpdateTextView.setText(String.format(getString(R.string.last_update), df.format(new Date(time))));
        }
        JSONObject battery = status.optJSONObject("battery");
        if (battery != null) {
            boolean charging = battery.optBoolean("charging");
            // A missing level reads as 0. For example, level 85 while charging shows "85% "
            // followed by the charging string, and "85%" when not charging.
            int level = battery.optInt("level");
            if (charging) {
                String chargingString = getActivity().getResources().getString(R.string.charging);
                batteryTextView.setText(level + "% " + chargingString);
            } else {
                batteryTextView.setText(level + "%");
            }
        }

        JSONObject build = status.optJSONObject("build");
        if (build != null) {
            // optString returns an empty string for a missing key. So a status with only a model
            // shows " / " followed by the model.
            deviceTextView.setText(build.optString("brand") + " / " + build.optString("model"));
        }

        JSONObject wifi = status.optJSONObject("wifi");
        if (wifi != null) {
            boolean connected = wifi.optBoolean("connected");
            // The wifi switch only has a click listener, so setting it here updates the display
            // without sending a command to the host.
            wifiToggleButton.setChecked(connected);

            if (!connected) {
                wifiTextView.setText(R.string.not_connected);
            } else {
                wifiTextView.setText(getString(R.string.connected) + ", IP: " + wifi.optString("ip"));
            }

        }

        JSONObject mobile = status.optJSONObject("mobile");
        if (mobile != null) {
            // Mobile data shows only whether it is connected. Unlike wifi, no IP address is added.
            boolean connected = mobile.optBoolean("connected");

            if (!connected) {
                mobileTextView.setText(R.string.not_connected);
            } else {
                mobileTextView.setText(getString(R.string.connected));
            }

        }
    }
}
