package com.galmevan.android.ui;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.provider.ContactsContract;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import com.galmevan.android.GalmeVanClient;
import com.galmevan.android.R;
import com.galmevan.android.ui.menu.FloatingActionBarListener;
import com.galmevan.android.utils.Credentials;
import com.galmevan.android.utils.InviteUserTask;
import com.galmevan.android.utils.Notifications;
import com.galmevan.android.utils.Preferences;
import com.galmevan.android.utils.UI;
import com.galmevan.android.utils.Utils;

/**
 * The launcher. Without a chosen mode it hands over to the mode selection; otherwise it holds the
 * tab pages, logs the stored account in and carries the toolbar, the FAB and the progress bar
 * that the pages use.
 */
public class GalmeVanMainActivity extends AppCompatActivity {

    private static final int REQUEST_INVITE_CONTACT = 1;
    private static final int REQUEST_SCAN = 2;
    private static final int REQUEST_RECORD_AUDIO = 3;

    /**
     * The pages in tab order, each with its title: the overview on the host, the host's status on
     * a client; then the call log, the voicemails, the numbers and the devices.
     */
    private Class<?>[] pages;
    private int[] pageTitles;

    private NoSlideViewPager pager;
    private ProgressBar progressBar;
    private FloatingActionButton fab;
    private ColorStateList fabColor;
    private volatile boolean loginSuccessful;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!Utils.isModeSelected(this)) {
            startActivity(new Intent(this, SelectModeActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        fab = (FloatingActionButton) findViewById(R.id.fab);
        fabColor = fab.getBackgroundTintList();
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final Fragment page = getCurrentFragment();
                if (!(page instanceof FloatingActionBarListener) || !((FloatingActionBarListener) page).onMenuPressed(v)) {
                    UI.openPhone(GalmeVanMainActivity.this, null);
                }
            }
        });

        if (Utils.isHostMode(this)) {
            pages = new Class<?>[]{GalmeVanFragment.class, CallLogFragment.class, VoicemailFragment.class,
                    NumbersFragment.class, DevicesFragment.class, InfoFragment.class};
            pageTitles = new int[]{R.string.tab_overview, R.string.tab_calls, R.string.tab_voicemail, R.string.tab_numbers,
                    R.string.tab_devices, R.string.tab_info};
        } else {
            pages = new Class<?>[]{StatusFragment.class, CallLogFragment.class, VoicemailFragment.class,
                    NumbersFragment.class, DevicesFragment.class, InfoFragment.class};
            pageTitles = new int[]{R.string.tab_status, R.string.tab_calls, R.string.tab_voicemail, R.string.tab_numbers,
                    R.string.tab_devices, R.string.tab_info};
        }
        pager = (NoSlideViewPager) findViewById(R.id.pager);
        pager.setOffscreenPageLimit(pages.length);
        pager.setAdapter(new PagesAdapter(getSupportFragmentManager()));
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(pager);

        if (savedInstanceState == null) {
            handleIntent(getIntent(), true);
        } else {
            loginSuccessful = savedInstanceState.getBoolean("login_successful", false);
            if (!loginSuccessful) {
                // A login that had not finished when the screen was made again starts anew.
                login(getIntent().getBooleanExtra("reset_on_fail", false));
            }
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("login_successful", loginSuccessful);
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UI.setCurrentActivity(this);
    }

    /**
     * Logs in on a fresh start and on a "login" request; a "fab" request recolours the FAB or
     * resets it. The shortcuts of the pages come back here to open credits, the numbers page (with
     * its verification) or the contact picker for an invite; the widget's buttons sign out or open
     * the settings.
     */
    private void handleIntent(final Intent intent, final boolean created) {
        if (intent.getBooleanExtra("logout", false)) {
            // Signing out, so no login is started.
            signOut();
            return;
        }
        if (created || intent.getBooleanExtra("login", false)) {
            login(intent.getBooleanExtra("reset_on_fail", false));
        }
        if (intent.getBooleanExtra("fab", false)) {
            if (intent.getBooleanExtra("reset", false)) {
                fab.setBackgroundTintList(fabColor);
                fab.setImageResource(R.drawable.ic_fab_phone);
            } else {
                fab.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(intent.getIntExtra("color", 0))));
                fab.setImageResource(intent.getIntExtra("image", R.drawable.ic_fab_phone));
            }
        }
        if (intent.getBooleanExtra("record_audio_permission", false)) {
            // A call needs the microphone.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO);
        }
        if (intent.getBooleanExtra("phone", false)) {
            // The dialer, with the number of the "address" extra when there is one.
            startActivity(new Intent(this, PhoneActivity.class).putExtra("number", intent.getStringExtra("address")));
        }
        if (intent.getBooleanExtra("credits", false)) {
            startActivity(new Intent(this, CreditsActivity.class));
        }
        if (intent.getBooleanExtra("show_verify", false)) {
            // The numbers page opens its verification when it resumes with this flag set.
            Preferences.setSharedPreference(this, "verify_number", true);
        }
        if (intent.getBooleanExtra("voicemail", false)) {
            // Opened from a voicemail notification: the page fetches the new voicemail, and the
            // notification goes.
            showPage(VoicemailFragment.class);
            if (getCurrentFragment() instanceof VoicemailFragment) {
                ((VoicemailFragment) getCurrentFragment()).onReload();
            }
            Notifications.cancel(intent.getIntExtra("notification_id", 0), this);
        }
        if (intent.getBooleanExtra("numbers", false)) {
            showPage(NumbersFragment.class);
        }
        if (intent.getBooleanExtra("devices", false)) {
            showPage(DevicesFragment.class);
        }
        if (intent.getBooleanExtra("verify_number", false)) {
            showPage(NumbersFragment.class);
            Preferences.setSharedPreference(this, "verify_number", true);
        }
        if (intent.getBooleanExtra("settings", false)) {
            openSettings();
        }
        if (intent.getBooleanExtra("invite_contact", false)) {
            try {
                startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI),
                        REQUEST_INVITE_CONTACT);
            } catch (ActivityNotFoundException e) {
                UI.showShortToast(this, R.string.unable_select_number);
            }
        }
    }

    private void showPage(final Class<?> page) {
        for (int i = 0; i < pages.length; i++) {
            if (pages[i] == page) {
                pager.setCurrentItem(i);
            }
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        if (requestCode == REQUEST_INVITE_CONTACT) {
            InviteUserTask.invitePicked(this, data, progressBar);
        } else if (requestCode == REQUEST_SCAN) {
            final String contents = data.getStringExtra("SCAN_RESULT");
            if (contents != null) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(contents)));
                } catch (ActivityNotFoundException e) {
                    UI.showShortToast(this, contents);
                }
            }
        }
    }

    /**
     * Scans a QR code with the device's barcode scanner and opens what it holds.
     */
    public void scan() {
        try {
            startActivityForResult(new Intent("com.google.zxing.client.android.SCAN").putExtra("SCAN_MODE", "QR_CODE_MODE"),
                    REQUEST_SCAN);
        } catch (ActivityNotFoundException e) {
            UI.showShortToast(this, R.string.no_qr_scanner);
        }
    }

    /**
     * Turns the host's message notifications on or off; the overview follows the preference.
     */
    public void toggleSMSNotification() {
        Preferences.setSharedPreference(this, "sms_notifications",
                !Preferences.getBooleanSharedPreference(this, "sms_notifications", true));
    }

    /**
     * Turns the host's call notifications on or off; the overview follows the preference.
     */
    public void toggleCallNotification() {
        Preferences.setSharedPreference(this, "call_notifications",
                !Preferences.getBooleanSharedPreference(this, "call_notifications", true));
    }

    /**
     * Logs the stored account in through GalmeVanIntentService, creating it first when this
     * device has none. Without stored credentials the user signs in again.
     */
    private void login(final boolean resetOnFail) {
        final Credentials credentials = Utils.getUserCredentials(this);
        if (credentials == null) {
            startActivity(new Intent(this, LoginWizardActivity.class));
            return;
        }
        loginSuccessful = false;
        progressBar.setVisibility(View.VISIBLE);
        final ResultReceiver receiver = new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(final int resultCode, final Bundle resultData) {
                progressBar.setVisibility(View.GONE);
                if (resultCode == 0) {
                    loginSuccessful = true;
                    // The launcher's shortcuts, which a reset removes, come back with the login.
                    Utils.addAppShorcuts(GalmeVanMainActivity.this);
                    reloadPages();
                } else if (resetOnFail) {
                    Utils.reset(GalmeVanMainActivity.this);
                }
            }
        };
        if (Utils.hasAccount(this)) {
            Utils.loginAccount(this, credentials.getAccessToken(), credentials.getType(), receiver);
        } else {
            Utils.registerAccount(this, receiver);
        }
    }

    private void reloadPages() {
        for (final Fragment page : getSupportFragmentManager().getFragments()) {
            if (page instanceof ReloadListenerFragment) {
                ((ReloadListenerFragment) page).onReload();
            }
        }
    }

    /**
     * The page on screen, once the pager has made it.
     */
    public Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + pager.getCurrentItem());
    }

    public boolean isCurrentFragment(final Fragment page) {
        return page != null && page == getCurrentFragment();
    }

    /**
     * The app icon's badge follows the missed calls and new voicemails.
     */
    public void updateBadges() {
        Utils.updateBadge(this);
    }

    @Override
    public void onBackPressed() {
        final Fragment page = getCurrentFragment();
        if (!(page instanceof BackPressListenerFragment) || !((BackPressListenerFragment) page).onBackPressed()) {
            super.onBackPressed();
        }
    }

    public boolean isLoginSuccessful() {
        return loginSuccessful;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    /**
     * Told when remote access was switched; the pages show it from the preferences again.
     */
    public void remoteAccessEnabled(final boolean enabled) {
        reloadPages();
    }

    public void onScrolledDown() {
        fab.hide();
    }

    public void onScrolledUp() {
        fab.show();
    }

    public void openSettings() {
        startActivity(new Intent(this, GalmeVanPreferencesActivity.class));
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // The search filters the call log; it opens that page first.
        ((SearchView) menu.findItem(R.id.action_search).getActionView()).setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(final String query) {
                return onQueryTextChange(query);
            }

            @Override
            public boolean onQueryTextChange(final String query) {
                showPage(CallLogFragment.class);
                final Fragment page = getCurrentFragment();
                if (page instanceof CallLogFragment) {
                    ((CallLogFragment) page).applyFilter(query);
                }
                return true;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            openSettings();
            return true;
        }
        if (item.getItemId() == R.id.action_sign_out) {
            signOut();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The logout ends with Utils.reset, which clears the account and restarts into the mode
     * selection.
     */
    private void signOut() {
        Utils.startThread(new Runnable() {
            @Override
            public void run() {
                GalmeVanClient.getInstance().logout();
            }
        });
    }

    private class PagesAdapter extends FragmentPagerAdapter {

        PagesAdapter(final FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(final int position) {
            return Fragment.instantiate(GalmeVanMainActivity.this, pages[position].getName());
        }

        @Override
        public int getCount() {
            return pages.length;
        }

        @Override
        public CharSequence getPageTitle(final int position) {
            return getString(pageTitles[position]);
        }
    }
}
