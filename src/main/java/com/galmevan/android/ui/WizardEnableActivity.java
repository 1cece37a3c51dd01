/*
 * Drives a call forwarding setup screen: it finds a voicemail number to forward calls to, shows
 * the dial code for each forwarding mode, and turns modes on or off through Utils.enableVoicemail
 * and Utils.disableVoicemail. On creation it either reuses a known number or runs
 * CarrierDetailsTask. That task sets the country from the carrier and chains into
 * VoicemailNumberTask, or opens a country picker when no ISO code comes back. One returned number
 * is applied at once, while several open a picker dialog. The switches never keep a tapped state
 * themselves: updateCode rebuilds them from shared preferences, and it runs again on each
 * preference change while the activity is started. Fields such as voicemailNumber, country,
 * currentMode and carrierDetails are shared by the dialogs, the click handlers and the background
 * tasks.
 */
package com.galmevan.android.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.util.ArrayMap;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.galmevan.android.R;
import com.galmevan.android.GalmeVanApplication;
import com.galmevan.android.GalmeVanClient;
import com.galmevan.android.data.NumberItem;
import com.galmevan.android.utils.AnimationUtils;
import com.galmevan.android.utils.CallForwarding;
import com.galmevan.android.utils.Countries;
import com.galmevan.android.utils.Events;
import com.galmevan.android.utils.Preferences;
import com.galmevan.android.utils.UI;
import com.galmevan.android.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class WizardEnableActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    private View advancedSettingsLayout;
    /**
     * Result of the carrier lookup when it reported OK, else null; passed to CallForwarding when
     * each activation code is built.
     */
    private JSONObject carrierDetails;
    private SwitchCompat customToggle;
    private SwitchCompat gsmToggle;
    private SwitchCompat gsmMissedToggle;
    private SwitchCompat gsmUnreachableToggle;
    private SwitchCompat gsmUnconditionalToggle;
    private TextView customCodeTextView;
    private TextView gsmCodeTextView;
    private TextView gsmMissedCallsCodeTextView;
    private TextView gsmUnreachableCodeTextView;
    private TextView gsmUnconditionalCodeTextView;
    private ProgressBar progressBar;
    /**
     * Code last loaded into or typed in a custom-code dialog; written to the activation or
     * deactivation preference when the custom mode is switched.
     */
    private String currentCustomCode;
    /**
     * Last forwarding mode acted on; while it is null, updateCode leaves the switches as they are
     * instead of reloading them from preferences.
     */
    private String currentMode;
    /**
     * Raw number that calls are forwarded to; null or empty makes updateCode show placeholders,
     * and null makes enableCallForwarding stop with a toast.
     */
    private String voicemailNumber;
    private TextView voicemailNumberTextView;
    /**
     * Country code used to request voicemail numbers and to sort local numbers first; set from the
     * network, the carrier lookup or the country picker.
     */
    private String country;
    private Events events;
    /**
     * Stays true until a voicemail number response with numbers carries an available flag that is
     * false; read each time a number is applied.
     */
    private boolean voicemailAvailable = true;
    /**
     * Help link for the unavailable dialog, replaced by the unavailable_url of the latest response
     * that held numbers.
     */
    private String voicemailUnavailableURL = "https://goo.gl/25Md9X";
    private ArrayAdapter<Object> countriesAdapter;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Any failure to inflate the layout closes the screen before any view field below is set,
        // so no later code runs against missing views.
        try {
            setContentView(R.layout.wizard_enable);
        } catch (Throwable e) {
            finish();
            return;
        }

        // The starting country comes from the network; the carrier lookup or the country picker
        // may replace it later.
        country = Utils.getNetworkCountry(this, false);

        // Phones are locked to portrait, while tablets keep free rotation.
        if (!Utils.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_back_white);

        final AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.app_bar);

        events = new Events(this);
        events.logEvent("Show Call Forwarding");

        findViewById(R.id.callForwardingView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(WizardEnableActivity.this, SetupWizardActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.helpText).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(WizardEnableActivity.this, SetupWizardActivity.class);
                startActivity(intent);
            }
        });

        voicemailNumber = null;

        customToggle = (SwitchCompat) findViewById(R.id.toggleButtonCustom);
        gsmToggle = (SwitchCompat) findViewById(R.id.toggleButtonGSM);
        gsmMissedToggle = (SwitchCompat) findViewById(R.id.toggleButtonGSMMissedCalls);
        gsmUnreachableToggle = (SwitchCompat) findViewById(R.id.toggleButtonGSMUnreachable);
        gsmUnconditionalToggle = (SwitchCompat) findViewById(R.id.toggleButtonGSMUnconditional);

        findViewById(R.id.helpButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.openUrl(WizardEnableActivity.this, "https://www.wikihow.com/Activate-Call-Forwarding", "Call Forwarding");
            }
        });
        findViewById(R.id.callForwardingInfoText).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Copies the forwarding number to the clipboard and opens a tel URI with no
                // number, so the user can paste it into the dialer and call it by hand.
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText(getString(R.string.call_forwarding), voicemailNumber);
                clipboard.setPrimaryClip(clip);
                Utils.openExternalUrl(WizardEnableActivity.this, "tel://");
                UI.showLongToast(WizardEnableActivity.this, R.string.number_copied_to_clipboard);
            }
        });

        advancedSettingsLayout = findViewById(R.id.advancedCallForwardingSettings);
        advancedSettingsLayout.setVisibility(View.GONE);

        findViewById(R.id.advancedSettingsButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // GONE means the panel is hidden, so this branch fades it in slowly and collapses
                // the app bar to make room; the other branch fades it out quickly and expands the
                // bar again.
                if (advancedSettingsLayout.getVisibility() == View.GONE) {
                    AnimationUtils.applyFadeInAnimation(advancedSettingsLayout, 1000);
                    appBarLayout.setExpanded(false, true);
                } else {
                    AnimationUtils.applyFadeOutAnimation(advancedSettingsLayout, 200, true);
                    appBarLayout.setExpanded(true, true);
                }
            }
        });

        // Defaults to gsm when no mode was saved; because it is non-null, updateCode restores the
        // switches from preferences.
        currentMode = Preferences.getSharedPreference(this, "call_forwarding_mode", "gsm");

        // SwitchCompat has already flipped its checked state when the click listener runs, so
        // isChecked gives the state the user asked for. After acting on it the switch is flipped
        // back, so its shown state changes only when updateCode reloads the cf_ preferences, for
        // example from the preference change callback.
        gsmToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (gsmToggle.isChecked()) {
                    enableCallForwarding("gsm");
                } else {
                    disableCallForwarding("gsm");
                }
                gsmToggle.setChecked(!gsmToggle.isChecked());
            }
        });

        // Same pattern as the GSM switch, applied to the missed-calls mode.
        gsmMissedToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (gsmMissedToggle.isChecked()) {
                    enableCallForwarding("gsm_missed");
                } else {
                    disableCallForwarding("gsm_missed");
                }
                gsmMissedToggle.setChecked(!gsmMissedToggle.isChecked());
            }
        });

        // Same pattern, applied to the unreachable mode.
        gsmUnreachableToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (gsmUnreachableToggle.isChecked()) {
                    enableCallForwarding("gsm_unreachable");
                } else {
                    disableCallForwarding("gsm_unreachable");
                }
                gsmUnreachableToggle.setChecked(!gsmUnreachableToggle.isChecked());
            }
        });

        // Same pattern, applied to the unconditional mode.
        gsmUnconditionalToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (gsmUnconditionalToggle.isChecked()) {
                    enableCallForwarding("gsm_unconditional");
                } else {
                    disableCallForwarding("gsm_unconditional");
                }
                gsmUnconditionalToggle.setChecked(!gsmUnconditionalToggle.isChecked());
            }
        });

        // The custom mode opens a dialog for the code first; the switch is flipped back here, and
        // the dialog's cancel paths call updateCode to redraw it.
        customToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (customToggle.isChecked()) {
                    enableCustom();
                } else {
                    disableCustom();
                }
                customToggle.setChecked(!customToggle.isChecked());
            }
        });

        gsmCodeTextView = (TextView) findViewById(R.id.textGSMCode);
        gsmMissedCallsCodeTextView = (TextView) findViewById(R.id.textGSMMissedCallsCode);
        gsmUnreachableCodeTextView = (TextView) findViewById(R.id.textGSMUnreachableCode);
        gsmUnconditionalCodeTextView = (TextView) findViewById(R.id.textGSMUnconditionalCode);
        customCodeTextView = (TextView) findViewById(R.id.textCustomCode);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        voicemailNumberTextView = (TextView) findViewById(R.id.voicemailNumberText);

        voicemailNumberTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the number fetches the voicemail numbers again, which can reopen the
                // number picker.
                Utils.startAsyncTask(WizardEnableActivity.this, new VoicemailNumberTask(WizardEnableActivity.this));
            }
        });
        findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        findViewById(R.id.buttonTest).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the locally stored numbers when there are any; otherwise it fetches them,
                // and WizardGetNumbersTask shows the same test dialog when it finishes.
                List<NumberItem> numbers = GalmeVanApplication.getInstance(WizardEnableActivity.this.getApplication()).
                        getSqlLiteOpenHelper().readNumbersFromDatabase();
                if (numbers != null && !numbers.isEmpty()) {
                    Utils.showTestVoicemailDlg(WizardEnableActivity.this, null, numbers);
                } else {
                    Utils.startAsyncTask(WizardEnableActivity.this, new WizardGetNumbersTask(getApplicationContext()));
                }
            }
        });

        // A number passed in the launching intent takes priority over the one saved by
        // updateVoicemailNumber.
        voicemailNumber = getIntent().getStringExtra("number");
        if (voicemailNumber == null) {
            voicemailNumber = Preferences.getSharedPreference(this, "current_call_forwarding_number");
        }

        boolean voicemail = Preferences.getBooleanSharedPreference(this, "voicemail", false);
        // With no number, or with the voicemail preference off, the carrier lookup runs and chains
        // into the number fetch; otherwise the known number is shown at once without any network
        // call.
        if (voicemailNumber == null || !voicemail) {
            Utils.startAsyncTask(this, new CarrierDetailsTask(this));
        } else {
            String number = Preferences.getSharedPreference(this, "voicemail_number");
            UI.makeGone(progressBar);

            if (voicemailNumber != null) {
                voicemailNumberTextView.setText(voicemailNumber);
            }

            // In this branch voicemail is true, so only a mismatch between the number in use and
            // the saved voicemail_number clears currentMode, which stops updateCode from restoring
            // the switches.
            if (!voicemail || !voicemailNumber.equals(number)) {
                currentMode = null;
            }
        }

        // Runs now with whatever number is known; the tasks call it again once they finish.
        updateCode();
    }

    /**
     * Returns silently on null or empty input. The caller's list order is kept, so spinner
     * position i maps to numbers.get(i) in the OK handler. Each row is marked private or public by
     * an exact match against the numbers stored in the database. Any error while building the
     * dialog is logged and shown as a toast.
     */
    private void showSelectNumber(final List<String> numbers) {
        if (numbers == null || numbers.isEmpty()) {
            return;
        }

        events.logEvent("Show Select Number");
        try {
            View v = getLayoutInflater().inflate(R.layout.voicemail_number_select, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(v);

            final Spinner spinner = (Spinner) v.findViewById(R.id.numberSpinner);

            final List<Map<String, String>> dataList = new ArrayList<>();

            List<NumberItem> numberItemList = GalmeVanApplication.getInstance(this).getSqlLiteOpenHelper().readNumbersFromDatabase();

            for (String s : numbers) {
                Map<String, String> map = new ArrayMap<>(2);
                map.put("text", Utils.getPrettyNumber(this, s));

                if (hasNumber(numberItemList, s)) {
                    map.put("subText", getString(R.string.private_number));
                } else {
                    map.put("subText", getString(R.string.public_number));
                }
                dataList.add(map);
            }

            SimpleAdapter adapter = new BoldTitleSpinnerAdapter(this, dataList);
            adapter.setDropDownViewResource(android.R.layout.simple_list_item_2);
            spinner.setAdapter(adapter);

            // Cancelling the dialog closes the whole screen, while the negative button opens the
            // country picker so that numbers for another country can be fetched.
            builder.setCancelable(true)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            finish();
                        }
                    })
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // The spinner position works as an index into numbers because dataList
                            // was built from that list in the same order.
                            updateVoicemailNumber(numbers.get(spinner.getSelectedItemPosition()));
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            showSelectCountry();
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();
        } catch (Throwable e) {
            Log.e("WizardEnableActivity", "showVoicemailNumbersDlg: " + e.getMessage(), e);

            UI.showShortToast(this, e.getMessage());
        }
    }

    /**
     * Compares phoneNumber by exact string equality with each stored item's number; a null or
     * empty list or number gives false, and the same number formatted differently does not match.
     */
    private boolean hasNumber(final List<NumberItem> numberItemList, final String phoneNumber) {
        if (numberItemList == null || numberItemList.isEmpty() || Utils.isEmpty(phoneNumber)) {
            return false;
        }

        for (NumberItem item : numberItemList) {
            if (phoneNumber.equals(item.getNumber())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Saves the raw number and shows its pretty form. When the last response said voicemail is
     * unavailable, the help dialog is shown instead of refreshing the codes.
     */
    private void updateVoicemailNumber(final String number) {
        voicemailNumber = number;
        Preferences.setSharedPreference(this, "current_call_forwarding_number", number);
        voicemailNumberTextView.setText(Utils.getPrettyNumber(this, voicemailNumber));
        if (!voicemailAvailable) {
            showVoicemailUnavailable();
        } else {
            updateCode();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 starts a fresh voicemail number fetch; other results are ignored.
        if (requestCode == 1) {
            Utils.startAsyncTask(this, new VoicemailNumberTask(this));
        }
    }

    /**
     * Redraws the switches and code texts from current state. Switch states come only from
     * preferences, and only while currentMode is non-null. With a number, CallForwarding builds
     * the four GSM code texts from the number, the mode name and carrierDetails, which may be
     * null. The custom code text is set only in the empty case, where all five texts show question
     * marks.
     */
    private void updateCode() {
        if (currentMode != null) {
            customToggle.setChecked(Preferences.getBooleanSharedPreference(this, "cf_custom_mode", false));
            gsmToggle.setChecked(Preferences.getBooleanSharedPreference(this, "cf_gsm_mode", false));
            gsmMissedToggle.setChecked(Preferences.getBooleanSharedPreference(this, "cf_gsm_missed_mode", false));
            gsmUnreachableToggle.setChecked(Preferences.getBooleanSharedPreference(this, "cf_gsm_unreachable_mode", false));
            // The unconditional switch is read from the cf_gsm_conditional_mode key.
            gsmUnconditionalToggle.setChecked(Preferences.getBooleanSharedPreference(this, "cf_gsm_conditional_mode", false));
        }

        if (!Utils.isEmpty(voicemailNumber)) {
            gsmCodeTextView.setText(CallForwarding.getActivateCallForwardingCode(this, this.voicemailNumber, "gsm", carrierDetails));
            gsmMissedCallsCodeTextView.setText(CallForwarding.getActivateCallForwardingCode(this, this.voicemailNumber, "gsm_missed", carrierDetails));
            gsmUnreachableCodeTextView.setText(CallForwarding.getActivateCallForwardingCode(this, this.voicemailNumber, "gsm_unreachable", carrierDetails));
            gsmUnconditionalCodeTextView.setText(CallForwarding.getActivateCallForwardingCode(this, this.voicemailNumber, "gsm_unconditional", carrierDetails));
        } else {
            gsmCodeTextView.setText("???");
            gsmUnreachableCodeTextView.setText("???");
            gsmMissedCallsCodeTextView.setText("???");
            gsmUnconditionalCodeTextView.setText("???");
            customCodeTextView.setText("???");
        }
    }

    /**
     * For the custom mode, the current custom code is stored as the deactivation code before
     * Utils.disableVoicemail runs; the other modes keep the saved one.
     */
    private void disableCallForwarding(String mode) {
        // currentMode becomes non-null here, so the next updateCode reloads the switches from
        // preferences.
        currentMode = mode;
        if ("custom".equals(mode)) {
            Preferences.setSharedPreference(getApplicationContext(), "call_forwarding_deactivation", currentCustomCode);
        }
        Preferences.setSharedPreference(getApplicationContext(), "call_forwarding_mode", currentMode);
        Utils.disableVoicemail(this, true, false, mode);

        events.logEvent("Wizard disable call forwarding", "Mode", mode);
    }

    /**
     * Asks for a deactivation code, prefilled with the saved one or #62# when none is saved, and
     * disables custom forwarding only on OK. Both cancel paths call updateCode so that the custom
     * switch shows its stored state again.
     */
    private void disableCustom() {
        View v = getLayoutInflater().inflate(R.layout.text_prompt, null);

        ((TextView) v.findViewById(R.id.textView)).setText(R.string.custom_activation_code);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(v);

        final EditText editText = (EditText) v.findViewById(R.id.edittext);
        editText.setInputType(InputType.TYPE_CLASS_PHONE);
        editText.setHint("##004#");

        currentCustomCode = Preferences.getSharedPreference(WizardEnableActivity.this, "call_forwarding_deactivation", "#62#");
        editText.setText(currentCustomCode);

        builder.setCancelable(true)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        updateCode();
                    }
                })
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        currentCustomCode = editText.getText().toString();
                        currentMode = "custom";
                        disableCallForwarding(currentMode);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // cancel() also fires the OnCancelListener, so updateCode runs twice on
                        // this path; both runs read the same state.
                        dialogInterface.cancel();
                        updateCode();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Guards run in order: the CALL_PHONE permission on Android 6 and later, a known voicemail
     * number, and at least one stored number. Each failing guard shows a message or dialog and
     * returns without changing anything. When another mode is requested while the GSM mode is
     * saved as on, a confirmation dialog enables it directly, skipping the event log and the mode
     * preference below.
     */
    private void enableCallForwarding(final String mode) {
        // The SDK check keeps requestPermissions, an API 23 call, off older versions; after
        // granting, the user has to tap the switch again.
        if (!Utils.hasPermissionGranted(this, Manifest.permission.CALL_PHONE) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 0);
            UI.showLongToast(this, R.string.accept_call_permission_try_again);
            return;
        }

        if (voicemailNumber == null) {
            UI.showLongToast(getApplicationContext(), R.string.test_voicemail_not_available);
            return;
        }

        List<NumberItem> list = GalmeVanApplication.getInstance(this).getSqlLiteOpenHelper().readNumbersFromDatabase();
        if (list == null || list.isEmpty()) {
            AlertDialog.Builder builder = UI.getAlert(this, R.string.add_number, R.string.no_numbers_dlg, R.drawable.numbers_list_white);
            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Yes opens the main screen with extras asking for the numbers list and
                    // verification, then closes this screen.
                    Intent intent = new Intent(WizardEnableActivity.this, Utils.getMainActivityClass(WizardEnableActivity.this));
                    intent.putExtra("numbers", true);
                    intent.putExtra("show_verify", true);
                    startActivity(intent);
                    finish();
                }
            });
            builder.setNegativeButton(R.string.not_now, null);
            builder.show();
            return;
        }

        if (!"gsm".equals(mode) && Preferences.getBooleanSharedPreference(this, "cf_gsm_mode", false)) {
            AlertDialog.Builder builder = UI.getAlert(this, R.string.call_forwarding, R.string.gsm_all_conditional_alert, R.drawable.call_forwarding_list_white);
            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    Utils.enableVoicemail(WizardEnableActivity.this, voicemailNumber, false, mode);
                }
            });
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.show();
            return;
        }

        events.logEvent("Wizard enable call forwarding", "Mode", mode);

        // The mode is saved before enabling; for custom, the current code becomes the activation
        // code, which enableCustom has already saved as well.
        currentMode = mode;
        Preferences.setSharedPreference(this, "call_forwarding_mode", currentMode);

        if ("custom".equals(currentMode)) {
            Preferences.setSharedPreference(this, "call_forwarding_activation", currentCustomCode);
        }
        Utils.enableVoicemail(this, voicemailNumber, false, mode);
    }

    /**
     * Prompts for an activation code, prefilled with the saved one or *62*, with the cursor placed
     * after it. OK saves the code, redraws, then calls enableCallForwarding with the custom mode,
     * which can still stop at its permission or number guards after the code is saved.
     */
    private void enableCustom() {
        View v = getLayoutInflater().inflate(R.layout.text_prompt, null);

        ((TextView) v.findViewById(R.id.textView)).setText(R.string.custom_activation_code);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(v);

        final EditText editText = (EditText) v.findViewById(R.id.edittext);
        editText.setHint("*004*");
        editText.setInputType(InputType.TYPE_CLASS_PHONE);
        currentCustomCode = Preferences.getSharedPreference(WizardEnableActivity.this, "call_forwarding_activation", "*62*");

        editText.setText(currentCustomCode);
        editText.setSelection(currentCustomCode.length());

        builder.setCancelable(true)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        updateCode();
                    }
                })
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        currentCustomCode = editText.getText().toString();
                        currentMode = "custom";

                        Preferences.setSharedPreference(WizardEnableActivity.this, "call_forwarding_activation", currentCustomCode);

                        updateCode();
                        enableCallForwarding(currentMode);
                        events.logEvent("Call Forwarding Custom");
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        updateCode();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Any preference change while the activity is started redraws the screen. When the voicemail
     * flag turns off, the numbers are fetched again. A removed key reads as false through
     * getBoolean's default, so it counts as off.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
        if ("voicemail".equals(s) && (!sharedPreferences.getBoolean(s, false))) {
            Utils.startAsyncTask(this, new VoicemailNumberTask(this));
        }
        updateCode();
    }

    /**
     * Fetches voicemail numbers for the activity's country off the main thread. It holds the
     * activity only weakly, and each stage returns early once the activity has been collected, so
     * a destroyed screen is never touched.
     */
    private static class VoicemailNumberTask extends AsyncTask<Void, Integer, JSONObject> {
        private WeakReference<WizardEnableActivity> wizardEnableActivity;

        public VoicemailNumberTask(final WizardEnableActivity callForwardingActivity) {
            wizardEnableActivity = new WeakReference<>(callForwardingActivity);
        }

        @Override
        public void onPreExecute() {
            final WizardEnableActivity activity = wizardEnableActivity.get();
            if (activity == null) {
                return;
            }

            try {
                if (activity.progressBar != null) {
                    activity.progressBar.setVisibility(View.VISIBLE);
                }
                activity.voicemailNumberTextView.setText(R.string.loading);
            } catch (Exception e) {
                activity.events.logError("Voicemail Number run PreExecute Error", e);
                Log.e("WizardEnableActivity", "Voicemail Number run PreExecute Error", e);
            }
        }

        @Override
        protected JSONObject doInBackground(Void... voids) {
            final WizardEnableActivity activity = wizardEnableActivity.get();
            if (activity == null) {
                return null;
            }
            try {
                // The country is read when the background work starts, so a picker choice made
                // before that is the one used.
                return GalmeVanClient.getInstance().getVoicemailNumbers(true, activity.country);
            } catch (Exception e) {
                Log.e("WizardEnableActivity", "Voicemail Number error", e);
                activity.events.logError("Call Forwarding", "Voicemail number error", e);
            }
            return null;
        }

        @Override
        public void onPostExecute(final JSONObject result) {
            final WizardEnableActivity activity = wizardEnableActivity.get();
            if (activity == null) {
                return;
            }

            // Cleared for every result that reaches a live activity, including a failed one.
            Preferences.setSharedPreference(activity.getApplicationContext(), "call_forwarding_ask", false);

            try {
                if (activity.progressBar != null) {
                    activity.progressBar.setVisibility(View.INVISIBLE);
                }

                List<String> numbers = GalmeVanClient.getNumbers(result);
                if (numbers != null && numbers.size() > 0) {
                    // Numbers from the current country come first
                    Collections.sort(numbers, new Comparator<String>() {
                        @Override
                        public int compare(String s, String t1) {
                            String country = Utils.getCountryCodeFromNumber(s);
                            boolean sLocal = country.equals(activity.country);
                            boolean tLocal = Utils.getCountryCodeFromNumber(t1).equals(activity.country);
                            // Example: with country FR, a number whose code reads FR sorts before
                            // one whose code reads DE, whatever their digits; two numbers on the
                            // same side fall back to plain string order.
                            if (sLocal != tLocal) {
                                return sLocal ? -1 : 1;
                            }

                            return s.compareTo(t1);
                        }
                    });

                    // Both values come only from a response with numbers; otherwise the previous
                    // values stay.
                    activity.voicemailAvailable = result.optBoolean("available", false);
                    activity.voicemailUnavailableURL = result.optString("unavailable_url", "https://goo.gl/25Md9X");

                    // A single number is applied without asking, while several open the picker
                    // with this sorted list.
                    if (numbers.size() == 1) {
                        activity.updateVoicemailNumber(numbers.get(0));
                    } else {
                        activity.showSelectNumber(numbers);
                    }

                } else {
                    UI.showLongToast(activity, R.string.test_voicemail_not_available);
                    activity.voicemailNumberTextView.setText(R.string.unavailable);
                }

                // Runs after either branch so that the codes and placeholders match the outcome.
                activity.updateCode();
            } catch (Exception e) {
                activity.events.logError("Wizard voicemail number post execute Error", e);
                Log.e("WizardEnableActivity", "PostExecute Error", e);
            }
        }
    }

    /**
     * Looks up the carrier, then decides how the country is found. An ISO code in an OK response
     * sets the country and starts the voicemail number fetch, and anything else opens the country
     * picker. Like the number task, it holds the activity only weakly.
     */
    private static class CarrierDetailsTask extends AsyncTask<Void, Integer, JSONObject> {
        private WeakReference<WizardEnableActivity> wizardEnableActivity;

        public CarrierDetailsTask(final WizardEnableActivity callForwardingActivity) {
            wizardEnableActivity = new WeakReference<>(callForwardingActivity);
        }

        @Override
        public void onPreExecute() {
            final WizardEnableActivity activity = wizardEnableActivity.get();
            if (activity == null) {
                return;
            }

            try {
                if (activity.progressBar != null) {
                    activity.progressBar.setVisibility(View.VISIBLE);
                }

                activity.voicemailNumberTextView.setText(R.string.loading);
            } catch (Exception e) {
                Log.e("WizardEnableActivity", "CarrierDetailsTask PreExecute Error", e);
            }
        }

        @Override
        protected JSONObject doInBackground(Void... voids) {
            final WizardEnableActivity activity = wizardEnableActivity.get();
            if (activity == null) {
                return null;
            }
            try {
                return GalmeVanClient.getInstance().lookupCarrier();
            } catch (Exception e) {
                Log.e("WizardEnableActivity", "CarrierDetailsTask error", e);
                activity.events.logError("Carrier Details", "Carrier Details error", e);
            }
            return null;
        }

        @Override
        public void onPostExecute(final JSONObject result) {
            final WizardEnableActivity activity = wizardEnableActivity.get();
            if (activity == null) {
                return;
            }

            try {
                if (activity.progressBar != null) {
                    activity.progressBar.setVisibility(View.INVISIBLE);
                }

                String iso = null;
                // Only an OK response is kept and saved under carrier_details; a failed one clears
                // carrierDetails, so codes are then built without carrier data.
                if (GalmeVanClient.isOK(result)) {
                    activity.carrierDetails = result;
                    iso = result.optString("iso");
                    Preferences.setSharedPreference(activity, "carrier_details", result.toString());
                } else {
                    activity.carrierDetails = null;
                }

                if (!Utils.isEmpty(iso)) {
                    // Uppercased to match the form used elsewhere for country codes, such as the
                    // picker's prefix match.
                    activity.country = iso.toUpperCase();
                    Utils.startAsyncTask(activity, new VoicemailNumberTask(activity));
                } else {
                    activity.showSelectCountry();
                }
            } catch (Exception e) {
                activity.events.logError("CarrierDetailsTask post execute Error", e);
                Log.e("WizardEnableActivity", "CarrierDetailsTask PostExecute Error", e);
            }
        }
    }


    /**
     * Lets the user choose the country for the voicemail lookup. The list is preselected at the
     * first entry starting with the current or network country code. Select takes the first two
     * characters of the chosen entry as the country and fetches numbers, while Cancel clears the
     * country and closes the screen. Errors are logged and no dialog is shown.
     */
    private void showSelectCountry() {
        try {
            View v = getLayoutInflater().inflate(R.layout.alert_country, null);

            final Spinner spinner = (Spinner) v.findViewById(R.id.spinnerCountries);

            countriesAdapter = new ArrayAdapter<>(this, R.layout.spinner_item_padding);
            countriesAdapter.addAll(Countries.getCountriesListYeloNumbers());
            spinner.setAdapter(countriesAdapter);
            String code = country;
            if (Utils.isEmpty(code)) {
                code = Utils.getNetworkCountry(this, false);
            }

            if (!Utils.isEmpty(code)) {
                code = code.toUpperCase();

                // Example: code US selects the first entry beginning with US; with no match the
                // spinner stays on its first item.
                for (int i = 0; i < countriesAdapter.getCount(); i++) {
                    String item = (String) countriesAdapter.getItem(i);
                    if (item != null && item.startsWith(code)) {
                        spinner.setSelection(i);
                        break;
                    }
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this).setView(v);

            builder.setPositiveButton(R.string.select, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String code = (String) spinner.getSelectedItem();
                    // Only the first two characters of the entry are kept as the country code, so
                    // the entry must begin with that code.
                    code = code.substring(0, 2);
                    country = code;
                    getVoicemailNumbers();
                }
            });

            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    country = null;
                    finish();
                }
            });

            builder.show();
        } catch (Throwable e) {
            Log.e("WizardEnableActivity", "getAlert: " + e.getMessage(), e);
            Utils.events.logError("Get Alert", e);
        }
    }

    private void getVoicemailNumbers() {
        Utils.startAsyncTask(this, new VoicemailNumberTask(this));
    }

    /**
     * Inner task that shows the test dialog once numbers arrive, reaching the activity's fields
     * directly rather than through a weak reference.
     */
    private class WizardGetNumbersTask extends GetNumbersTask {

        public WizardGetNumbersTask(Context context) {
            super(context);
        }

        @Override
        protected void onPreExecute() {
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onPostExecute(List<NumberItem> numberList) {
            // Skips all UI work once the screen is finishing.
            if (isFinishing()) {
                return;
            }
            progressBar.setVisibility(View.GONE);

            if (numberList != null) {
                Utils.showTestVoicemailDlg(WizardEnableActivity.this, null, numberList);
            }

            // A null list or a lost connection shows a snackbar whose retry starts a fresh task; a
            // list that arrives while the network is down gets both the dialog and the snackbar.
            if (numberList == null || !Utils.isNetworkAvailable(getApplicationContext())) {
                UI.showSnackLong(WizardEnableActivity.this, getString(R.string.no_internet), getString(R.string.retry), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Utils.startAsyncTask(WizardEnableActivity.this, new WizardGetNumbersTask(getApplicationContext()));
                    }
                });
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The preference listener is live only between onStart and onStop, so changes made while
        // stopped show up only at a later updateCode call.
        UI.setCurrentActivity(this);
        Preferences.registerListener(this, this);
    }


    @Override
    public void onStop() {
        super.onStop();
        UI.setCurrentActivity(null);
        Preferences.unregisterListener(this, this);
    }

    /**
     * Shows the unavailable notice with a help button that opens voicemailUnavailableURL; nothing
     * is shown when UI.getAlert returns null.
     */
    protected void showVoicemailUnavailable() {
        AlertDialog.Builder builder = UI.getAlert(this, R.string.voicemail_unavailable);
        if (builder != null) {
            builder.setNeutralButton(R.string.help, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    Utils.openExternalUrl(WizardEnableActivity.this, voicemailUnavailableURL, false);
                }
            });
            builder.setPositiveButton("OK", null).show();
        }
    }
}
