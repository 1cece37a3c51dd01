/*
 * Lets the user choose between client mode and host mode, records the choice in shared
 * preferences, and routes to the matching login. Each visit starts by clearing any earlier mode
 * and account keys. Each click handler stores "host_mode" and then calls showTermsOfService. If
 * the terms have not been accepted yet, login waits for onActivityResult with request code 0.
 * Otherwise it runs at once, either opening the login wizard or fetching credentials on a
 * background thread and restarting the app. While alive, the activity listens to the default
 * preferences and finishes itself once "account_id" changes.
 */
package com.galmevan.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;

import com.galmevan.android.R;
import com.galmevan.android.GalmeVanClient;
import com.galmevan.android.utils.AnimationUtils;
import com.galmevan.android.utils.Events;
import com.galmevan.android.utils.Preferences;
import com.galmevan.android.utils.UI;
import com.galmevan.android.utils.Utils;

public class SelectModeActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    private Events events;

    /**
     * Client mode only needs the wizard. Finishing here removes this screen from the back stack.
     */
    private void loginClientMode(){
        Intent intent = new Intent(this,LoginWizardActivity.class);
        startActivity(intent);
        finish();
    }


    /**
     * The toast appears right away, but the credentials call runs off the UI thread. The app
     * restarts and this screen finishes only when that call returns non-null. On null the user
     * stays here with no further message. On an exception the error is logged.
     */
    private void loginHostMode(){

        UI.showLongToast(this,R.string.initializing_please_wait);

        Utils.startThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if(Utils.getUserCredentials(SelectModeActivity.this,true)!=null) {
                        Utils.restartApplication(getApplicationContext());
                        finish();
                    }
                }
                catch (Exception e){
                    events.logError("Credentials Error",e);
                    Log.e("Select","error getting credentials",e);
                }
            }
        });
    }

    /**
     * Returns true when it has launched the terms screen, and the caller must then skip its own
     * login. Login resumes in onActivityResult with request code 0. The "tos" flag defaults to
     * false, so a fresh install always sees the terms once.
     */
    private boolean showTermsOfService(){
        boolean show = !Preferences.getBooleanSharedPreference(this,"tos",false);

        if(show){
            Intent intent = new Intent(this, TermsOfServiceActivity.class);
            startActivityForResult(intent, 0);
        }

        return show;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode==0){
            if(resultCode == Activity.RESULT_OK){
                Preferences.setSharedPreference(this,"tos",true);
                Preferences.setSharedPreference(this,"mode_selected",true);
                // The click handler wrote "host_mode" before the terms screen opened, so this
                // reads back the user's pick. The true default is used only if that key is
                // missing.
                boolean hostMode = Preferences.getBooleanSharedPreference(this,"host_mode",true);

                if(hostMode){
                    loginHostMode();
                }
                else {loginClientMode();}
            }
            else {
                // Declining the terms removes the mode and all account and token keys, which
                // returns the screen to the state onCreate sets up.
                Preferences.deleteSharedPreference(this,"host_mode","mode_selected","account_type","account_name","user_type","user_token","user_token_refresh");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(!Utils.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        events = new Events(this);
        // Removes the same keys as the declined-terms path, so a selection left over from an
        // earlier visit cannot carry into this one.
        Preferences.deleteSharedPreference(this,"mode_selected","host_mode","account_name","account_type","user_type","user_token","user_token_refresh");

        if(getSupportActionBar()!=null){
            getSupportActionBar().hide();
        }

        GalmeVanClient.STATUS = null;
        setContentView(R.layout.mode_select);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Registered here and unregistered in onDestroy. This lets the activity close when
        // onSharedPreferenceChanged sees "account_id".
        prefs.registerOnSharedPreferenceChangeListener(this);

        findViewById(R.id.aboutLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                events.logEvent("About");
                Intent intent = new Intent(SelectModeActivity.this,InfoActivity.class);
                AnimationUtils.openActivityFromView(SelectModeActivity.this,v,intent);
            }
        });

        findViewById(R.id.clientModeLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                events.logEvent("Client Mode");
                Preferences.setSharedPreference(getApplicationContext(),"host_mode",false);

                if(!showTermsOfService()) {loginClientMode();}
            }
        });

        findViewById(R.id.hostModeLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                // A missing telephony service counts as no phone, so host mode is refused and the
                // alert is shown instead.
                int phoneType = manager == null ? TelephonyManager.PHONE_TYPE_NONE : manager.getPhoneType();

                if(phoneType != TelephonyManager.PHONE_TYPE_NONE) {
                    Preferences.setSharedPreference(getApplicationContext(), "host_mode", true);
                    events.logEvent("Host Mode");

                    if(!showTermsOfService()) {
                        Preferences.setSharedPreference(SelectModeActivity.this,"mode_selected",true);
                        loginHostMode();
                    }
                }
                else {
                    events.logEvent("Phone Not detected");
                    AlertDialog.Builder adb = UI.getAlert(SelectModeActivity.this,R.string.host_mode_phone_not_detected);

                    if(adb!=null) {
                        adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
                    }
                }
            }
        });

        // On non-tablets the setup wizard opens on top of this screen until the "setup_screen"
        // flag reads true.
        if (!Utils.isTablet(this) && !Preferences.getBooleanSharedPreference(this, "setup_screen", false)) {
            Intent setupIntent = new Intent(this,SetupWizardActivity.class);
            startActivity(setupIntent);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only this key matters. Any write to it in the default preferences ends this screen.
        if ("account_id".equals(key)) {
            finish();
        }
    }
}
