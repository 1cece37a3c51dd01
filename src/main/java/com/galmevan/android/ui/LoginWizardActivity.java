package com.galmevan.android.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.galmevan.android.R;
import com.galmevan.android.utils.Events;
import com.galmevan.android.utils.Preferences;
import com.galmevan.android.utils.UI;
import com.galmevan.android.utils.Utils;

import java.util.Map;

/**
 * The sign-in wizard. The user picks a provider, LoginActivity runs its web sign-in and returns the
 * site's cookies, and the tokens found there become the stored user credentials (prefs user_type,
 * user_token, user_token_refresh). A "token" push starts it with the tokens as the extras
 * access_token and refresh_token instead. Then the main screen opens and signs in.
 */
public class LoginWizardActivity extends AppCompatActivity {

    private static final int REQUEST_LOGIN = 1;

    /**
     * User types as Utils.getUserType names them; the server reads the same numbers.
     */
    private static final String TYPE_FACEBOOK = "1";
    private static final String TYPE_GOOGLE = "3";
    private static final String TYPE_LIVE = "4";

    private Events events;

    /**
     * The provider of the sign-in that LoginActivity is running.
     */
    private String pendingType;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UI.setCurrentActivity(this);

        if (!Utils.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        events = new Events(this);
        if (savedInstanceState != null) {
            pendingType = savedInstanceState.getString("pending_type");
        }

        setContentView(R.layout.activity_login_wizard);
        setTitle(R.string.wizard_login_title);

        findViewById(R.id.loginFacebookButton).setOnClickListener(new SignInClick("facebook", TYPE_FACEBOOK));
        findViewById(R.id.loginGoogleButton).setOnClickListener(new SignInClick("google", TYPE_GOOGLE));
        findViewById(R.id.loginLiveButton).setOnClickListener(new SignInClick("live", TYPE_LIVE));

        handleTokens(getIntent());
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleTokens(intent);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("pending_type", pendingType);
    }

    /**
     * The cookies LoginActivity returns hold the tokens under the names the server also uses in
     * its Set-Cookie headers.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_LOGIN) {
            return;
        }

        String accessToken = null;
        String refreshToken = null;
        if (resultCode == RESULT_OK && data != null) {
            @SuppressWarnings("unchecked")
            final Map<String, String> cookies = (Map<String, String>) data.getSerializableExtra("cookies");
            if (cookies != null) {
                accessToken = cookies.get("user_token");
                refreshToken = cookies.get("user_token_refresh");
            }
        }

        if (Utils.isEmpty(accessToken) || pendingType == null) {
            events.logEvent("Login Wizard Failed");
            UI.showLongToast(this, R.string.wizard_login_failed);
            return;
        }
        completeLogin(pendingType, accessToken, refreshToken);
    }

    /**
     * Tokens sent by the server in a "token" push. The push does not name the provider: the one
     * already stored is kept, otherwise it is Google, the sign-in that gives the server this
     * device's push token.
     */
    private void handleTokens(final Intent intent) {
        final String accessToken = intent == null ? null : intent.getStringExtra("access_token");
        if (Utils.isEmpty(accessToken)) {
            return;
        }
        String type = Preferences.getSharedPreference(this, "user_type");
        if (Utils.isEmpty(type)) {
            type = TYPE_GOOGLE;
        }
        completeLogin(type, accessToken, intent.getStringExtra("refresh_token"));
    }

    /**
     * Stores the credentials, selects the mode and opens the main screen, which creates the
     * account or logs in to it. A device whose mode was never chosen, such as one coming from the widget,
     * signs in as a client.
     */
    private void completeLogin(final String type, final String accessToken, final String refreshToken) {
        events.logEvent("Login Wizard", "type", Utils.getUserType(Integer.parseInt(type)));

        Preferences.setSharedPreference(this, "user_type", type);
        Preferences.setSharedPreference(this, "user_token", accessToken);
        if (Utils.isEmpty(refreshToken)) {
            Preferences.deleteSharedPreference(this, "user_token_refresh");
        } else {
            Preferences.setSharedPreference(this, "user_token_refresh", refreshToken);
        }

        // Opened from the setup wizard, it only stores the credentials; the mode screen goes on.
        if (getIntent().getBooleanExtra("setup", false)) {
            finish();
            return;
        }

        if (!Utils.isModeSelected(this)) {
            Preferences.setSharedPreference(this, "host_mode", false);
        }
        // The credentials are read only once a mode is selected.
        Preferences.setSharedPreference(this, "mode_selected", true);

        final Intent intent = new Intent(this, Utils.getMainActivityClass(this));
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    private final class SignInClick implements View.OnClickListener {
        private final String provider;
        private final String type;

        SignInClick(final String provider, final String type) {
            this.provider = provider;
            this.type = type;
        }

        /**
         * LoginActivity picks the sign-in page from a boolean extra named after the provider.
         */
        @Override
        public void onClick(final View v) {
            events.logEvent("Login Wizard Sign In", "provider", provider);
            pendingType = type;
            final Intent intent = new Intent(LoginWizardActivity.this, LoginActivity.class);
            intent.putExtra(provider, true);
            startActivityForResult(intent, REQUEST_LOGIN);
        }
    }
}
