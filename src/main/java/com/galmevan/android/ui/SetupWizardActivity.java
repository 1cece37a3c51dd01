package com.galmevan.android.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.galmevan.android.R;
import com.galmevan.android.utils.Preferences;
import com.galmevan.android.utils.UI;
import com.galmevan.android.utils.Utils;

/**
 * The setup guide: how host and client devices work together and how call forwarding brings
 * missed calls to the app; a new host signs in here. SelectModeActivity opens it over the mode
 * screen until it has been shown once (pref setup_screen); the number and forwarding screens open
 * it as help.
 */
public class SetupWizardActivity extends AppCompatActivity {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UI.setCurrentActivity(this);

        if (!Utils.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_setup_wizard);
        setTitle(R.string.wizard_setup_title);

        // Shown once on first start; it stays reachable as help.
        Preferences.setSharedPreference(this, "setup_screen", true);

        // A new host signs in here, before choosing Host on the mode screen.
        findViewById(R.id.setupSignInButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                startActivity(new Intent(SetupWizardActivity.this, LoginWizardActivity.class).putExtra("setup", true));
            }
        });

        findViewById(R.id.setupDoneButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                finish();
            }
        });
    }
}
