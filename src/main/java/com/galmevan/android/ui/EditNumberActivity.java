/*
 * Edits one number item that arrives as the Intent extra "number": its title, a language code
 * picked from a spinner, and for VoIP numbers an auto-renew switch. Floating action buttons open
 * playback, recording, forwarding and the test dialog, or delete the number. Saving starts
 * UpdateNumberTask and a confirmed delete starts DeleteNumberTask. Each task shows the progress
 * bar, calls GalmeVanClient off the UI thread, and on success returns RESULT_OK and finishes. A
 * null response offers a snackbar retry, and other failures toast the server's "error" text.
 * Spinner positions map to language codes through the list built in setupLanguageSpinner, with
 * position 0 meaning disabled.
 */
package com.galmevan.android.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import com.galmevan.android.R;
import com.galmevan.android.GalmeVanApplication;
import com.galmevan.android.GalmeVanClient;
import com.galmevan.android.data.GreetingItem;
import com.galmevan.android.data.NumberItem;
import com.galmevan.android.ui.menu.FloatingActionButtonMenu;
import com.galmevan.android.utils.AnimationUtils;
import com.galmevan.android.utils.UI;
import com.galmevan.android.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class EditNumberActivity extends AppCompatActivity {
    /**
     * Set in onCreate from the Intent. The activity finishes at once when it is missing, so the
     * listeners and tasks below only run with a non-null item.
     */
    private NumberItem number;
    private ProgressBar progressBar;
    /**
     * Built in onCreate from the buttons that stay visible for this number. onBackPressed closes
     * it before leaving the screen.
     */
    private FloatingActionButtonMenu floatingActionButtonMenu;
    /**
     * Its checked state is only read for VoIP numbers; the layout holding it is hidden for other
     * numbers.
     */
    private SwitchCompat autoUpdateButton;
    private Spinner languageSpinner;

    /**
     * Removes the number on the server. The task keeps its own reference to the item so the retry
     * action can build an identical new task, since an AsyncTask instance can be executed only
     * once.
     */
    private class DeleteNumberTask extends AsyncTask<Void, Void, JSONObject> {
        private final NumberItem number;

        public DeleteNumberTask(final NumberItem number) {
            super();
            this.number = number;
        }

        @Override
        protected void onPreExecute() {
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected JSONObject doInBackground(final Void... unused) {
            // Runs on a worker thread and touches no views, only the number string.
            return GalmeVanClient.getInstance().deleteNumber(number.getNumber());
        }

        @Override
        protected void onPostExecute(final JSONObject result) {
            // The bar is hidden before branching, so every outcome clears it.
            progressBar.setVisibility(View.GONE);

            if (GalmeVanClient.isOK(result)) {
                setResult(RESULT_OK);
                finish();
            } else {
                // A null response is treated as a connection failure. The snackbar's retry action
                // starts a fresh DeleteNumberTask for the same item.
                if (result == null) {
                    UI.showSnackLong(EditNumberActivity.this, getString(R.string.unable_to_connect),
                            getString(R.string.retry), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Utils.startAsyncTask(EditNumberActivity.this, new DeleteNumberTask(number),
                                            new Void[0]);
                                }
                            });
                } else {
                    // For the default number, a fixed caller-ID message replaces whatever error
                    // the server sent.
                    if (number.isDefaultNumber()) {
                        UI.showLongToast(EditNumberActivity.this, R.string.number_caller_id);
                    } else {
                        // optString falls back to the localized "unknown" text when the response
                        // has no "error" key.
                        String error = result.optString("error", getString(R.string.unknown));
                        UI.showLongToast(EditNumberActivity.this, "Error: " + error);
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The first back press only collapses an open action menu; the next one leaves the
        // activity.
        if (floatingActionButtonMenu.isFloatingActionButtonMenuVisible()) {
            floatingActionButtonMenu.hideFloatingButtonActionMenu();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Sends the edited title, the language code and, for VoIP numbers, the auto-renew flag to the
     * server, then handles the result the same way as DeleteNumberTask.
     */
    private class UpdateNumberTask extends AsyncTask<Void, Void, JSONObject> {
        private final String title;
        private final String language;
        /**
         * Boxed so that null can mean "not sent" for non-VoIP numbers. It is captured when the
         * task is built, and a retry builds a new task that reads the switch again at that moment.
         */
        private final Boolean autoUpdate;

        public UpdateNumberTask(final String title, final String language) {
            super();
            this.title = title;
            this.language = language;
            // Auto-renewal only applies to VoIP numbers
            this.autoUpdate = (number.isVoip()) ? Boolean.valueOf(autoUpdateButton.isChecked()) : null;
        }

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected JSONObject doInBackground(final Void... unused) {
            // The analytics event records "none" when the language is null or empty. getLanguage()
            // already returns "none" for the disabled entry.
            Utils.events.logEvent("Update Number",
                    "language", language == null || language.isEmpty() ? "none" : language);
            // The title is passed exactly as typed and may be an empty string.
            return GalmeVanClient.getInstance().updateNumber(number.getNumber(), title, language, autoUpdate);
        }

        @Override
        protected void onPostExecute(final JSONObject result) {
            progressBar.setVisibility(View.GONE);

            // Success closes the screen with RESULT_OK. A null response offers a retry with the
            // same title and language, and any other failure toasts the server's error text.
            if (GalmeVanClient.isOK(result)) {
                setResult(RESULT_OK);
                finish();
            } else {
                if (result == null) {
                    UI.showSnackLong(EditNumberActivity.this, getString(R.string.unable_to_connect),
                            getString(R.string.retry), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Utils.startAsyncTask(EditNumberActivity.this,
                                            new UpdateNumberTask(title, language), new Void[0]);
                                }
                            });
                } else {
                    String error = result.optString("error", getString(R.string.unknown));
                    UI.showLongToast(EditNumberActivity.this, "Error: " + error);
                }
            }
        }
    }

    /**
     * Turns the spinner selection into the code stored under "subText". For example, position 1
     * gives "af-ZA". Position 0, or an item the adapter cannot supply, gives "none" rather than
     * the empty code held by the disabled entry.
     */
    private String getLanguage() {
        int languageIndex = languageSpinner.getSelectedItemPosition();
        if (languageIndex > 0) {
            SpinnerAdapter listAdapter = languageSpinner.getAdapter();
            @SuppressWarnings("unchecked")
            Map<String, String> item = (Map<String, String>) listAdapter.getItem(languageIndex);
            return (item != null) ? item.get("subText") : "none";
        } else {
            return "none";
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this activity with UI before any view work, so the UI helpers called below act
        // on this screen.
        UI.setCurrentActivity(this);

        // Phones are locked to portrait; tablets keep following the device rotation.
        if (!Utils.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Any Throwable from inflating the layout ends the activity before any view lookup that
        // would depend on it.
        try {
            setContentView(R.layout.number);
        } catch (Throwable e) {
            finish();
            return;
        }

        View listView = findViewById(R.id.listView);
        UI.configureTabletView(this, listView, 0);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // Without a number item there is nothing to edit, so the activity closes before wiring any
        // listener that reads it.
        number = (NumberItem) getIntent().getSerializableExtra("number");

        if (number == null) {
            finish();
            return;
        }

        Toolbar toolbar2 = (Toolbar) findViewById(R.id.toolbar);
        toolbar2.setTitle(Utils.getPrettyNumber(this, number.getNumber()));

        final EditText editText = (EditText) findViewById(R.id.edittext);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);

        if (number.getTitle() != null) {
            editText.setText(number.getTitle());
            // Puts the cursor after the existing title so typing appends to it.
            editText.setSelection(number.getTitle().length());
        }

        final View playButton = findViewById(R.id.playActionButton);
        final View deleteButton = findViewById(R.id.deleteNumberActionButton);
        final View recordButton = findViewById(R.id.recordActionButton);
        final View testButton = findViewById(R.id.testActionButton);
        final View forwardButton = findViewById(R.id.forwardButton);
        // Copied into an ArrayList because the list returned by Arrays.asList is fixed-size and
        // would reject the remove calls below.
        final List<View> fabs = new ArrayList<>(Arrays.asList(deleteButton,
                recordButton, playButton, testButton, forwardButton));
        final View autoUpdateLayout = findViewById(R.id.autoUpdateLayout);
        autoUpdateButton = (SwitchCompat) findViewById(R.id.autoUpdateButton);

        // Non-VoIP numbers lose the forward button and the auto-renew row. For VoIP numbers the
        // switch starts from the item's renew flag.
        if (!number.isVoip()) {
            fabs.remove(forwardButton);
            forwardButton.setVisibility(View.GONE);
            autoUpdateLayout.setVisibility(View.GONE);
        } else {
            autoUpdateButton.setChecked(number.isRenew());
        }

        // Without a greeting there is nothing to play, so the play button is hidden and dropped
        // from the menu.
        if (!number.hasGreeting()) {
            playButton.setVisibility(View.GONE);
            fabs.remove(playButton);
        }

        setTitle(Utils.getPrettyNumber(this, number.getNumber()));

        // Built only after the removals above, so the menu manages only the buttons that remain
        // visible.
        floatingActionButtonMenu = new FloatingActionButtonMenu(this, "contact",
                fabs.toArray(new View[0]));

        languageSpinner = (Spinner) findViewById(R.id.languageSpinner);

        View callForwardingLayout = findViewById(R.id.callForwardingLayout);

        // The call-forwarding row appears only for VoIP numbers when the app is in host mode. It
        // opens the same wizard as the forward button.
        callForwardingLayout.setVisibility(
                number.isVoip() && Utils.isHostMode(this) ? View.VISIBLE : View.GONE);

        callForwardingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(EditNumberActivity.this, WizardEnableActivity.class);
                intent.putExtra("number", number.getNumber());
                AnimationUtils.openActivityFromView(EditNumberActivity.this, v, intent);
            }
        });

        // Must run after languageSpinner and number are assigned, because it fills the spinner and
        // selects the item's current language.
        setupLanguageSpinner();

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                AnimationUtils.applyFadeInAnimation(view);
                final Intent intent = new Intent(EditNumberActivity.this, PlaybackGreetingActivity.class);

                try {
                    // If building the GreetingItem throws, the stack trace is printed and playback
                    // is not opened.
                    intent.putExtra("item", new GreetingItem(EditNumberActivity.this, number));
                    AnimationUtils.openActivityFromView(EditNumberActivity.this, view, intent);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        });

        testButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                AnimationUtils.applyFadeInAnimation(view);
                // The test dialog is given the list of numbers read from the local database along
                // with this number.
                Utils.showTestVoicemailDlg(EditNumberActivity.this, number.getNumber(),
                        GalmeVanApplication.getInstance(getApplication()).getSqlLiteOpenHelper()
                                .readNumbersFromDatabase());
                floatingActionButtonMenu.hideFloatingButtonActionMenu();
            }
        });

        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                AnimationUtils.applyFadeInAnimation(view);
                final Intent intent = new Intent(EditNumberActivity.this, RecordWizardActivity.class);
                intent.putExtra("number", number.getNumber());
                AnimationUtils.openActivityFromView(EditNumberActivity.this, view, intent);
                floatingActionButtonMenu.hideFloatingButtonActionMenu();
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                AnimationUtils.applyFadeInAnimation(view);
                // The menu is collapsed before the confirmation dialog appears. Only the positive
                // button starts the delete; cancel just dismisses the dialog.
                floatingActionButtonMenu.hideFloatingButtonActionMenu();
                UI.getAlert(EditNumberActivity.this, R.string.numbers, R.string.delete_item
                        , R.drawable.numbers_list_white).
                        setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                Utils.startAsyncTask(EditNumberActivity.this,
                                        new DeleteNumberTask(number), new Void[0]);
                            }
                        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {

                    }
                })
                        .show();
            }
        });


        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                final Intent intent = new Intent(EditNumberActivity.this, WizardEnableActivity.class);
                intent.putExtra("number", number.getNumber());
                AnimationUtils.openActivityFromView(EditNumberActivity.this, view, intent);
            }
        });

        // The title and language are read at click time, so the saved values are whatever is on
        // screen when Save is pressed.
        findViewById(R.id.saveNumber).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                floatingActionButtonMenu.hideFloatingButtonActionMenu();
                Utils.startAsyncTask(EditNumberActivity.this,
                        new UpdateNumberTask(editText.getText().toString(), getLanguage()), new Void[0]);
            }
        });

        // The bar stays hidden until one of the tasks shows it.
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home/up item closes the screen. Any other item returns false so it is not
        // treated as handled here.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return false;
    }

    /** Spinner position of the given language code, or 0 (disabled) if it is not listed. */
    private int getLanguagePosition(final String language) {
        // A null or empty code maps straight to position 0, so the disabled entry's empty code is
        // never matched by the loop.
        if (language == null || language.isEmpty()) {
            return 0;
        }

        final SpinnerAdapter spinnerAdapter = languageSpinner.getAdapter();
        @SuppressWarnings("unchecked") Map<String, String> item;

        // Returns the first entry whose code matches. For example, "fr-FR" gives 21 in the list
        // built below. An unknown code, or the "none" that getLanguage() returns for the disabled
        // entry, gives 0.
        for (int i = 0; i < spinnerAdapter.getCount(); i++) {
            item = (Map<String, String>) spinnerAdapter.getItem(i);

            if (language.equals(item.get("subText"))) {
                return i;
            }
        }

        return 0;
    }

    private void setupLanguageSpinner() {
        // Order matters: positions are what getLanguage() and getLanguagePosition(String) translate, and
        // position 0 must stay the disabled entry for both.
        final List<Map<String, String>> entries = new ArrayList<>();
        Map<String, String> entry;

        // Each entry has two keys: "text", the label shown on the first line, and "subText", the
        // code shown on the second line and sent to the server.
        entry = new ArrayMap<>(2);
        entry.put("text", getString(R.string.disabled));
        entry.put("subText", "");
        entries.add(entry);

        // The selection is restored by code rather than by stored position, so inserting entries
        // only shifts positions and does not change saved languages.
        entry = new ArrayMap<>(2);
        entry.put("text", "Afrikaans (Suid-Afrika)");
        entry.put("subText", "af-ZA");
        entries.add(entry);

        entry = new ArrayMap<>(2);
        entry.put("text", "Български (България)");
        entry.put("subText", "bg-BG");
        entries.add(entry);

        entry = new ArrayMap<>(2);
        entry.put("text", "Čeština (Česká republika)");
        entry.put("subText", "cs-CZ");
        entries.add(entry);

        entry = new ArrayMap<>(2);
        entry.put("text", "Deutsch (Deutschland)\t");
        entry.put("subText", "de-DE");
        entries.add(entry);

        entry = new ArrayMap<>(2);
        entry.put("text", "English (Australia)");
        entry.put("subText", "en-AU");
        entries.add(entry);

        entry = new ArrayMap<>(2);
        entry.put("text", "English (Canada)");
        entry.put("subText", "en-CA");
        entries.add(entry);

        entry = new ArrayMap<>(2);
        entry.put("text", "English (South Africa)");
        entry.put("subText", "en-ZA");
        entries.add(entry);

        entry = new ArrayMap<>(2);
        entry.put("text", "English (UK)");
        entry.put("subText", "en-UK");
        entries.add(entry);

        entry = new ArrayMap<>(2);
        entry.put("text", "English (India)");
        entry.put("subText", "en-IN");
        entries.add(entry);

        entry = new ArrayMap<>(2);
        entry.put("text", "English (New Zealand)");
        entry.put("subText", "en-NZ");
        entries.add(entry);

        entry = new ArrayMap<>(2);
        entry.put("text", "English (Ireland)");
        entry.put("subText", "en-IE");
        entries.add(entry);

        entry = new ArrayMap<>(2);
        entry.put("text", "English (US)");
        entry.put("subText", "en-US");
        entries.add(entry);

        entry = new ArrayMap<>(2);
        entry.put("text", "Español (Chile)");
        entry.put("subText", "es-CL");
        entries.add(entry);

        entry = new ArrayMap<>(2);
        entry.put("text", "Español (España)");
        entry.put("subText", "es-ES");
        entries.add(entry);

        entry = new ArrayMap<>(2);
        entry.put("text", "Català (Espanya)");
        entry.put("subText", "ca-ES");
        entries.add(entry);

        entry = new ArrayMap<>(2);
        entry.put("text", "Español (México)");
        entry.put("subText", "es-MX");
        entries.add(entry);

        entry = new ArrayMap<>(2);
        entry.put("text", "Español (Chile)");
        entry.put("subText", "es-CH");
        entries.add(entry);

        entry = new ArrayMap<>(2);
        entry.put("text", "Español (Peru)");
        entry.put("subText", "es-PE");
        entries.add(entry);

        entry = new ArrayMap<>(2);
        entry.put("text", "Español (Puerto Rico)");
        entry.put("subText", "es-PR");
        entries.add(entry);

        entry = new ArrayMap<>(2);
        entry.put("text", "Français (Canada)");
        entry.put("subText", "fr-CA");
        entries.add(entry);

        entry = new ArrayMap<>(2);
        entry.put("text", "Français (France)");
        entry.put("subText", "fr-FR");
        entries.add(entry);

        entry = new ArrayMap<>(2);
        entry.put("text", "Ελληνικά (Ελλάδα)");
        entry.put("subText", "el-GR");
        entries.add(entry);

        entry = new ArrayMap<>(2);
        entry.put("text", "Magyar (Magyarország)");
        entry.put("subText", "hu-HU");
        entries.add(entry);

        entry = new ArrayMap<>(2);
        entry.put("text", "Íslenska (Ísland)");
        entry.put("subText", "is-IS");
        entries.add(entry);

        entry = new ArrayMap<>(2);
        entry.put("text", "Italiano (Italia)");
        entry.put("subText", "it-IT");
        entries.add(entry);

        entry = new ArrayMap<>(2);
        entry.put("text", "日本語（日本）");
        entry.put("subText", "jp-JP");
        entries.add(entry);

        entry = new ArrayMap<>(2);
        entry.put("text", "한국어 (대한민국)");
        entry.put("subText", "kr-KR");
        entries.add(entry);

        entry = new ArrayMap<>(2);
        entry.put("text", "Latviešu (latviešu)");
        entry.put("subText", "lv-LV");
        entries.add(entry);

        entry = new ArrayMap<>(2);
        entry.put("text", "Lietuvių (Lietuva)");
        entry.put("subText", "lt-LT");
        entries.add(entry);

        entry = new ArrayMap<>(2);
        entry.put("text", "Nederlands (Nederland)");
        entry.put("subText", "nl-NL");
        entries.add(entry);

        entry = new ArrayMap<>(2);
        entry.put("text", "Norsk bokmål (Norge)");
        entry.put("subText", "nb-NO");
        entries.add(entry);

        entry = new ArrayMap<>(2);
        entry.put("text", "Polski (Polska)");
        entry.put("subText", "pl-PL");
        entries.add(entry);

        entry = new ArrayMap<>(2);
        entry.put("text", "Português (Portugal)");
        entry.put("subText", "pt-PT");
        entries.add(entry);

        entry = new ArrayMap<>(2);
        entry.put("text", "Português (Brasil)");
        entry.put("subText", "pt-BR");
        entries.add(entry);

        entry = new ArrayMap<>(2);
        entry.put("text", "Русский (Россия)");
        entry.put("subText", "ru-RU");
        entries.add(entry);

        entry = new ArrayMap<>(2);
        entry.put("text", "Română (România)");
        entry.put("subText", "ro-RO");
        entries.add(entry);

        entry = new ArrayMap<>(2);
        entry.put("text", "Slovak (Slovakia)");
        entry.put("subText", "sk-SK");
        entries.add(entry);

        entry = new ArrayMap<>(2);
        entry.put("text", "Suomi (Suomi)");
        entry.put("subText", "fi-FI");
        entries.add(entry);

        entry = new ArrayMap<>(2);
        entry.put("text", "Svenska (Sverige)");
        entry.put("subText", "sv-SE");
        entries.add(entry);

        entry = new ArrayMap<>(2);
        entry.put("text", "IsiZulu (Ningizimu Afrika)");
        entry.put("subText", "zu-ZA");
        entries.add(entry);

        // Binds "text" to text1 and "subText" to text2 of the platform's two-line list item, so
        // each row shows the label above its code.
        final SimpleAdapter simpleAdapter = new SimpleAdapter(this, entries, android.R.layout.simple_list_item_2,
                new String[]{"text", "subText"},
                new int[]{android.R.id.text1, android.R.id.text2});
        // The open dropdown uses the same two-line layout as the closed spinner.
        simpleAdapter.setDropDownViewResource(android.R.layout.simple_list_item_2);
        languageSpinner.setAdapter(simpleAdapter);
        // Runs after setAdapter, because getLanguagePosition(String) reads its items from the spinner's
        // adapter.
        languageSpinner.setSelection(getLanguagePosition(number.getLanguage()));
    }
}
