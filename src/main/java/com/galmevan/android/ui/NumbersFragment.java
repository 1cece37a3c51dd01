/*
 * Shows the account's phone numbers in a list and lets the user verify, buy, edit, delete, set as
 * caller ID and manage greetings for them. The list starts from the local database when the view
 * is created and is replaced by a server fetch (FragmentGetNumbersTask) on swipe, on reload, after
 * login, after a finished SMS verification, and after actions that change numbers on the server.
 * The numbers field is shared state: the adapter and the header logic index into it, and only the
 * fetch task replaces it, followed by notifyDataSetChanged. Network actions run as AsyncTasks
 * whose onPostExecute checks that the activity is still alive before touching views. The
 * preference listener registered in onCreate is removed in onDestroy.
 */
package com.galmevan.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.galmevan.android.R;
import com.galmevan.android.GalmeVanApplication;
import com.galmevan.android.GalmeVanClient;
import com.galmevan.android.data.GreetingItem;
import com.galmevan.android.data.NumberItem;
import com.galmevan.android.ui.menu.MenuClickListener;
import com.galmevan.android.utils.AnimationUtils;
import com.galmevan.android.utils.Events;
import com.galmevan.android.utils.Image;
import com.galmevan.android.utils.NumberVerificationTask;
import com.galmevan.android.utils.Preferences;
import com.galmevan.android.utils.SMSNumberVerificationTask;
import com.galmevan.android.utils.UI;
import com.galmevan.android.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Also acts as a reload and touch target for its host, and listens to the default
 * SharedPreferences so that login and SMS verification changes refresh the list.
 */
public class NumbersFragment extends Fragment
    implements TouchListenerFragment, ReloadListenerFragment, SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Null until the first database read or fetch succeeds. It is replaced as a whole, never
     * edited in place, and adapter positions 0 to size-1 map straight to its indexes.
     */
    private List<NumberItem> numbers;
    /**
     * Positions already bound as number rows. It is cleared whenever the view is rebuilt and after
     * every successful fetch, and it never holds a position twice.
     */
    private final Collection<Integer> animationList = new ArrayList<>();
    /**
     * Non-static inner adapter that reads the numbers field directly, so any new list assigned to
     * that field becomes visible only after notifyDataSetChanged.
     */
    private final NumbersAdapter numbersAdapter = new NumbersAdapter();
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefreshLayout;
    private final ScrollingDetector scrollingDetector = new ScrollingDetector();
    /**
     * Created in onCreate and cancelled in onDestroy.
     */
    private Timer timer;
    /**
     * Reset to null each time the fragment view is inflated.
     */
    private final AtomicReference<View> currentSwipeLayout = new AtomicReference<>(null);
    /**
     * Created in onCreateView. The refresh listener, the dialogs and the tasks all log through it,
     * so they rely on the view having been created first.
     */
    private Events events;
    /**
     * Raw text last typed into either verification dialog. It is stored before parsing, so
     * reopening a dialog offers even input that was rejected.
     */
    private String lastVerificationNumber;
    /**
     * Kept so the preference listener can cancel this task's SMS dialog once the verification
     * request id is removed.
     */
    private SMSNumberVerificationTask smsNumberVerificationTask;

    /**
     * Uses request code 99, the same code as the edit screen, so a RESULT_OK from either one
     * reloads the list in onActivityResult.
     */
    private void buyNumber() {
        final Intent intent = new Intent(getActivity(), SelectNumberActivity.class);
        startActivityForResult(intent, 99);
    }

    /**
     * Inflates the layout and wires the swipe refresh and the RecyclerView. It is called from
     * onCreateView after events is set, because the refresh listener logs through events.
     */
    private View getFragmentView(LayoutInflater inflater, ViewGroup container) {
        final View view = inflater.inflate(R.layout.numbers, container, false);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(
            new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    events.logEvent("Numbers Refresh");
                    // requestUpdate will not run here, so the spinner started by the swipe gesture
                    // has to be stopped on this path.
                    if (!Utils.checkAccountToken(getActivity())) {
                        swipeRefreshLayout.setRefreshing(false);
                        return;
                    }
                    requestUpdate();
                }
            }
        );

        // A fragment can create its view more than once. Per-view state is therefore cleared here
        // so nothing carries over from a destroyed view.
        currentSwipeLayout.set(null);
        animationList.clear();
        final RecyclerView listView = (RecyclerView) view.findViewById(R.id.listView);
        listView.setLayoutManager(new LinearLayoutManager(getActivity()));
        listView.setAdapter(numbersAdapter);
        listView.setOnTouchListener(scrollingDetector);
        // The cast assumes the host activity is always GalmeVanMainActivity. Any other host
        // throws ClassCastException here.
        listView.addOnScrollListener(new MainActivityScrollDetector((GalmeVanMainActivity) getActivity()));
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        UI.configureTabletView(getActivity(), view.findViewById(R.id.listViewLayout), R.id.listView);
        return view;
    }

    /**
     * Binds one number row into a recycled holder. Every visibility, text and listener is set
     * again on each bind because the view may last have shown another number. Only
     * onBindViewHolder calls it, and only for type-1 rows, and it ignores the return value.
     */
    private View getNumberView(int position, final NumberItem item, NumbersAdapter.ViewHolder vh) {
        View view = vh.mainView;

        // Hidden first so a recycled row never keeps the icon. The default-number check below
        // shows it again when it applies.
        view.findViewById(R.id.defaultIcon).setVisibility(View.GONE);
        TextView numberText = (TextView) view.findViewById(R.id.numberText);
        TextView numberTitle = (TextView) view.findViewById(R.id.numberTitle);
        TextView numberDescription = (TextView) view.findViewById(R.id.numberDescription);
        final TextView numberExpiration = (TextView) view.findViewById(R.id.numberExpiration);
        ImageView warningIcon = (ImageView) view.findViewById(R.id.warningIcon);

        // This pretty form is both displayed and parsed below with no default region, so it must
        // carry a leading + and country code to be described.
        final String phoneNumber = Utils.getPrettyNumber(item.getNumber(), null);

        handleTitleHeader(view, position);

        // Expiry is one calendar month after the last credit update. Calendar.add clamps the day,
        // so an update on 31 January expires on the last day of February.
        if (item.isVoip() && item.getCreditUpdate() != null) {
            // Calculate one month from latest update
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(item.getCreditUpdate());
            cal.add(Calendar.MONTH, 1);

            numberExpiration.setVisibility(View.VISIBLE);
            // Days from now until expiry. Zero or less shows "expired". Renewing numbers always
            // use the OK colour. Otherwise more than 7 days is OK, 4 to 7 is a warning and 3 or
            // fewer is danger, so 5 days shows the warning colour.
            int days = Utils.getDays(System.currentTimeMillis(), cal.getTimeInMillis());
            if (days <= 0) {
                numberExpiration.setText(getResources().getString(R.string.expired));
                numberExpiration.setTextColor(getResources().getColor(R.color.expire_warning));
            } else if (item.isRenew()) {
                numberExpiration.setText(String.format(getResources().getString(R.string.auto_update_in_days), days));
                numberExpiration.setTextColor(getResources().getColor(R.color.expire_ok));
            } else {
                numberExpiration.setText(String.format(getResources().getString(R.string.expires_in_days), days));
                if (days > 7) {
                    numberExpiration.setTextColor(getResources().getColor(R.color.expire_ok));
                } else if (days > 3) {
                    numberExpiration.setTextColor(getResources().getColor(R.color.expire_warning));
                } else {
                    numberExpiration.setTextColor(getResources().getColor(R.color.expire_danger));
                }
            }
        } else {
            // Numbers that are not VoIP, or have no recorded update, show no expiry line.
            numberExpiration.setVisibility(View.GONE);
        }

        // TODO add verification required warnings?
        warningIcon.setVisibility(View.GONE);

        // If parsing fails, the exception is logged and numberDescription keeps whatever text the
        // view already had.
        try {
            PhoneNumber phone = Utils.phoneUtil.parse(phoneNumber, null);
            PhoneNumberUtil.PhoneNumberType numberType = Utils.phoneUtil.getNumberType(phone);
            // The main region for the country code goes in parentheses, so country code 1 gives
            // "(US)".
            String numberCountry = "(" + Utils.phoneUtil.getRegionCodeForCountryCode(phone.getCountryCode()) + ")";
            // The VoIP flag is checked before the line type, so a VoIP number always gets the VoIP
            // label whatever libphonenumber reports.
            if (item.isVoip()) {
                numberDescription.setText("Yelo " + numberCountry);
            } else if (numberType == PhoneNumberUtil.PhoneNumberType.MOBILE) {
                numberDescription.setText("Mobile " + numberCountry);
            } else if (numberType == PhoneNumberUtil.PhoneNumberType.FIXED_LINE) {
                numberDescription.setText("Fixed " + numberCountry);
            } else {
                numberDescription.setText("Other " + numberCountry);
            }
        } catch (Exception e) {
            Log.e("NumbersFragment", "Error parsing number " + phoneNumber);
        }

        String title = item.getTitle();
        // When a number has no title, the number itself becomes the title and the second text line
        // is hidden so it does not appear twice.
        if (title == null || title.length() <= 0) {
            numberTitle.setText(phoneNumber);
            numberText.setVisibility(View.GONE);
        } else {
            numberTitle.setText(title);
            numberText.setText(phoneNumber);
            numberText.setVisibility(View.VISIBLE);
        }

        // The default marker is shown only when the number is the default and is also a caller ID
        // or VoIP number. Otherwise the "make default" button stays visible.
        if (item.isDefaultNumber() && (item.isCallerId() || item.isVoip())) {
            view.findViewById(R.id.defaultIcon).setVisibility(View.VISIBLE);
            view.findViewById(R.id.numberDefault).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.numberDefault).setVisibility(View.VISIBLE);
        }

        // Listeners are attached again on every bind so each one captures this row's item rather
        // than one from an earlier binding.
        view.findViewById(R.id.playGreetingIcon).setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    AnimationUtils.applyFadeInAnimation(view);
                    final Intent intent = new Intent(getActivity(), PlaybackGreetingActivity.class);
                    try {
                        // Building the GreetingItem can throw UnsupportedEncodingException. In
                        // that case only a stack trace is printed and playback does not open.
                        intent.putExtra("item", new GreetingItem(getActivity(), item));
                        AnimationUtils.openActivityFromView(getActivity(), view, intent);
                    } catch (final UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
        );
        view.findViewById(R.id.numberEdit).setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnimationUtils.applyFadeInAnimation(v);
                    showEditNumber(item);
                }
            }
        );
        view.findViewById(R.id.numberImage).setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnimationUtils.applyFadeInAnimation(v);
                    showEditNumber(item);
                }
            }
        );
        view.findViewById(R.id.testIcon).setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnimationUtils.applyFadeInAnimation(v);
                    // The dialog gets a fresh read of all numbers from the database, not the
                    // in-memory list.
                    Utils.showTestVoicemailDlg(getActivity(), item.getNumber(), GalmeVanApplication.getInstance(getActivity()).getSqlLiteOpenHelper().readNumbersFromDatabase());
                }
            }
        );
        view.findViewById(R.id.recordGreeting).setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnimationUtils.applyFadeInAnimation(v);
                    final Intent intent = new Intent(getActivity(), RecordWizardActivity.class);
                    // Passes the raw stored number, not the pretty form shown in the row.
                    intent.putExtra("number", item.getNumber());
                    AnimationUtils.openActivityFromView(getActivity(), v, intent);
                }
            }
        );
        // After the user confirms, SetNumberTask asks the server to make this number the default.
        // A server reply that the number still needs verifying leads into the call verification
        // flow.
        view.findViewById(R.id.numberDefault).setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    AnimationUtils.applyFadeInAnimation(v);
                    final AlertDialog.Builder dlg = UI.getAlert(
                        getActivity(),
                        R.string.caller_id,
                        R.string.caller_id_alert,
                        R.drawable.caller_id_list_white);
                    dlg.setPositiveButton(
                        android.R.string.yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Utils.startAsyncTask(getActivity(), new SetNumberTask(NumbersFragment.this, item.getNumber()));
                            }
                        }
                    );
                    dlg.setNegativeButton(
                        android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // nothing
                            }
                        }
                    );
                    dlg.show();
                }
            }
        );
        // The whole item goes to DeleteNumberTask because its isDefaultNumber flag chooses the
        // message for a permission error.
        view.findViewById(R.id.numberDelete).setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    AnimationUtils.applyFadeInAnimation(v);
                    final AlertDialog.Builder dlg = UI.getAlert(
                        getActivity(),
                        R.string.numbers,
                        R.string.delete_item,
                        R.drawable.numbers_list_white);
                    dlg.setPositiveButton(
                        android.R.string.yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Utils.startAsyncTask(getActivity(), new DeleteNumberTask(NumbersFragment.this, item));
                            }
                        }
                    );
                    dlg.setNegativeButton(
                        android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // nothing
                            }
                        }
                    );
                    dlg.show();
                }
            }
        );
        if (item.hasGreeting()) {
            view.findViewById(R.id.playGreetingIcon).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.playGreetingIcon).setVisibility(View.GONE);
        }

        // Records each bound position once; the contains check keeps duplicates out.
        if (!animationList.contains(position)) {
            animationList.add(position);
        }
        view.setOnClickListener(new MenuClickListener(view));
        return view;
    }

    /**
     * All reloads pass through here. It does nothing while detached, and when offline it shows a
     * snackbar whose retry calls this method again. Otherwise it starts FragmentGetNumbersTask,
     * whose onPreExecute shows the spinner.
     */
    private void requestUpdate() {
        if (getActivity() == null) {
            return;
        }
        if (!Utils.isNetworkAvailable(getActivity())) {
            UI.showSnackLong(
                getActivity().getWindow().getDecorView().findViewById(android.R.id.content),
                getActivity().getString(R.string.no_internet),
                getActivity().getString(R.string.retry),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        requestUpdate();
                    }
                });
            // The spinner may already be running from a swipe, and no task will stop it on this
            // path.
            swipeRefreshLayout.setRefreshing(false);
            return;
        }
        Utils.startAsyncTask(getActivity(), new FragmentGetNumbersTask(this, getActivity()));
    }

    /**
     * Request code 99 makes a RESULT_OK from the edit screen reload the list.
     */
    private void showEditNumber(NumberItem item) {
        Intent intent = new Intent(getActivity(), EditNumberActivity.class);
        intent.putExtra("number", item);
        startActivityForResult(intent, 99);
    }

    /**
     * Opens a dialog to verify a number by call. It returns quietly if the activity is gone or
     * finishing, or if the account token check fails. Any Throwable while building the dialog
     * becomes a toast and a logged error.
     */
    private void verifyNumberForCallerId() {
        final Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (!Utils.checkAccountToken(activity)) {
            return;
        }
        try {
            LayoutInflater inflater = activity.getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.numbers_add_dlg, null);

            final EditText input = (EditText) dialogView.findViewById(R.id.editVerifyNumber);
            // The hint is an example mobile number for the network country in national format. Any
            // failure, such as a region the library does not know, falls back to the fixed hint.
            try {
                PhoneNumber example = Utils.phoneUtil.getExampleNumberForType(
                    Utils.getNetworkCountry(getActivity()),
                    PhoneNumberUtil.PhoneNumberType.MOBILE);
                final String hint = "Ex: " + Utils.phoneUtil.format(example, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
                input.setHint(hint);
            } catch (Exception e) {
                input.setHint("Ex: 92 345 678");
            }

            if (lastVerificationNumber != null) {
                input.setText(lastVerificationNumber);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            ImageView dialogImage = new ImageView(getActivity());
            dialogImage.setImageBitmap(Image.getResourceBitmap(getResources(), R.drawable.logo_yelo_small));
            dialogImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            input.setInputType(InputType.TYPE_CLASS_PHONE | InputType.TYPE_CLASS_PHONE);
            input.setRawInputType(Configuration.KEYBOARD_12KEY);

            builder.setView(dialogView);
            // The input is parsed with the network country as default region, so national input
            // without a + is accepted. Parse errors, invalid numbers (turned into
            // IllegalArgumentException) and a failing task constructor all end in the same
            // invalid-number toast.
            builder.setPositiveButton(R.string.verify,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String number = input.getText().toString();
                        lastVerificationNumber = number;
                        // The activity is fetched again because the dialog can outlive the
                        // fragment's attachment; a detached fragment drops the click after saving
                        // the text.
                        final Activity activity = getActivity();
                        if (activity == null) {
                            return;
                        }
                        try {
                            PhoneNumber inputPhone = Utils.phoneUtil.parse(number, Utils.getNetworkCountry(getContext(), false));
                            if (!Utils.phoneUtil.isValidNumber(inputPhone)) {
                                throw new IllegalArgumentException("Invalid number " + number);
                            }
                            // E.164 form is a plus sign, the country code and the digits with no
                            // spaces. That is the form the verification task receives.
                            number = Utils.phoneUtil.format(inputPhone, PhoneNumberUtil.PhoneNumberFormat.E164);
                            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                            Utils.startAsyncTask(getActivity(), new FragmentNumberVerificationTask(NumbersFragment.this, activity, number));
                        } catch (Exception e) {
                            UI.showLongToast(getActivity(), R.string.invalid_number);
                            Log.w("NumbersFragment", "Error parsing number " + number, e);
                        }
                    }
                });
            // Cancel only hides the keyboard. Errors from the input manager are logged and never
            // reach the user.
            builder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                        } catch (Exception e) {
                            Log.e("NumbersFragment", "Verify Cancel Error", e);
                        }
                    }
                });
            // Help logs an event, hides the keyboard and opens the setup wizard. The dialog closes
            // without verifying.
            builder.setNeutralButton(R.string.help,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        events.logEvent("Number Verification Help");
                        try {
                            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                            final Intent intent = new Intent(activity, SetupWizardActivity.class);
                            startActivity(intent);
                        } catch (Exception e) {
                            Log.e("NumbersFragment", "Number Verification Help", e);
                        }
                    }
                });
            builder.show();
            // Focus and the forced keyboard are requested 200 ms later, after the dialog has been
            // shown, rather than during the builder calls.
            input.postDelayed(new Runnable() {
                @Override
                public void run() {
                    input.requestFocus();
                    try {
                        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(input, InputMethodManager.SHOW_FORCED);
                    } catch (Exception e) {
                        Log.e("NumbersFragment", "Input Error", e);
                    }
                }
            }, 200);
        } catch (final Throwable e) {
            Log.e("NumbersFragment", "verifyNumberForCallerId: ", e);
            UI.showLongToast(getActivity(), "Error: " + e.getMessage());
            events.logError("Verify Number Error", e);
        }
    }

    /**
     * Shows a grey group header on position 0 and wherever the VoIP flag differs from the previous
     * item. For [VoIP, VoIP, verified], headers appear at 0 and 2. Position must be less than
     * numbers.size(); a null or empty list leaves the header untouched.
     */
    void handleTitleHeader(View view, int position) {
        if (numbers == null || numbers.isEmpty()) {
            return;
        }
        NumberItem item = numbers.get(position);
        View topGreyCard = view.findViewById(R.id.itemTitleCard);
        TextView greyHeader = (TextView) view.findViewById(R.id.itemTitleText);
        boolean showHeader = true;
        if (position > 0) {
            NumberItem prevItem = numbers.get((position - 1));
            showHeader = prevItem.isVoip() != item.isVoip();
        }
        if (showHeader) {
            topGreyCard.setVisibility(View.VISIBLE);
            greyHeader.setText(getString(item.isVoip() ? R.string.yelo_numbers : R.string.verified_numbers));
        } else {
            topGreyCard.setVisibility(View.GONE);
        }
    }

    /**
     * Request 99 comes from both the edit screen and the buy screen. RESULT_OK reloads the list,
     * any other result is ignored, and other request codes go to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 99) {
            if (resultCode == Activity.RESULT_OK) {
                onReload();
            } else {
                return; //do nothing
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The preference listener registered here stays active until onDestroy, even while the view is
     * destroyed; onSharedPreferenceChanged guards against detachment itself.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        timer = new Timer();
        PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * events must be created before getFragmentView. The cached list is read and sorted first. The
     * server is asked only when that list is null or empty, so a filled cache is shown without a
     * network call.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        events = new Events(getActivity());
        View view = getFragmentView(inflater, container);
        // Loading feedback comes from the swipe layout's spinner, so this bar starts hidden.
        progressBar.setVisibility(View.INVISIBLE);
        try {
            numbers = GalmeVanApplication.getInstance(getActivity()).getSqlLiteOpenHelper().readNumbersFromDatabase();
            Collections.sort(numbers, new GetNumbersTask.NumberItemComparator());
        } catch (Exception e) {
            Log.e("NumbersFragment", "Error loading numbers from db", e);
        }
        if (numbers == null || numbers.isEmpty()) {
            requestUpdate();
        }
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        timer.cancel();
        PreferenceManager.getDefaultSharedPreferences(getContext()).unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Always triggers requestUpdate and always returns false.
     */
    @Override
    public boolean onReload() {
        requestUpdate();
        return false;
    }

    /**
     * "verify_number" is a one-shot flag: when set, the call verification dialog opens once, and
     * the flag is then cleared whether or not it was set.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (Preferences.getBooleanSharedPreference(getActivity(), "verify_number", false)) {
            verifyNumberForCallerId();
        }
        Preferences.setSharedPreference(getActivity(), "verify_number", false);
    }

    /**
     * "login_time" reloads on any change. "sms_verify_req_id" reloads only when the key has been
     * removed, and then first cancels any open SMS dialog. Writes to other keys, such as the one
     * onResume clears, are ignored.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (getActivity() == null) {
            return; // fragment is detached. ignore shared preference change
        }
        if ("login_time".equals(key)) {
            requestUpdate();
        }
        if ("sms_verify_req_id".equals(key)) {
            if (!sharedPreferences.contains(key)) {
                // if sms verification succeeds request update
                if (smsNumberVerificationTask != null && smsNumberVerificationTask.getSmsAlertDialog() != null) {
                    smsNumberVerificationTask.getSmsAlertDialog().cancel();
                }
                requestUpdate();
            }
        }
    }

    /**
     * Same dialog flow as verifyNumberForCallerId with the SMS layout. Here, though, an exception
     * from the example-number lookup is not caught locally and goes to the outer handler, so no
     * dialog is shown.
     */
    protected void verifyNumberSMS() {
        final Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (!Utils.checkAccountToken(activity)) {
            return;
        }
        try {
            LayoutInflater inflater = activity.getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.numbers_add_sms_dlg, null);

            final EditText input = (EditText) dialogView.findViewById(R.id.editVerifyNumber);
            PhoneNumber example = Utils.phoneUtil.getExampleNumberForType(
                Utils.getNetworkCountry(getActivity()),
                PhoneNumberUtil.PhoneNumberType.MOBILE);
            // A null example, which the library returns when it has no sample for the region, gets
            // the fixed hint instead.
            if (example != null) {
                String hint = "Ex: " + Utils.phoneUtil.format(example, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
                input.setHint(hint);
            } else {
                input.setHint("Ex: 12 345 678");
            }
            if (lastVerificationNumber != null) {
                input.setText(lastVerificationNumber);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            ImageView dialogImage = new ImageView(getActivity());
            dialogImage.setImageBitmap(Image.getResourceBitmap(getResources(), R.drawable.logo_yelo_small));
            dialogImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            input.setInputType(InputType.TYPE_CLASS_PHONE | InputType.TYPE_CLASS_PHONE);
            input.setRawInputType(Configuration.KEYBOARD_12KEY);

            builder.setView(dialogView);
            builder.setPositiveButton(R.string.verify,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String number = input.getText().toString();
                        lastVerificationNumber = number;
                        final Activity activity = getActivity();
                        if (activity == null) {
                            return;
                        }
                        try {
                            PhoneNumber inputPhone = Utils.phoneUtil.parse(number, Utils.getNetworkCountry(getContext(), false));
                            if (!Utils.phoneUtil.isValidNumber(inputPhone)) {
                                throw new IllegalArgumentException("Invalid number " + number);
                            }
                            number = Utils.phoneUtil.format(inputPhone, PhoneNumberUtil.PhoneNumberFormat.E164);
                            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                            // Numbers that Utils.isMobileNumber accepts are verified by SMS. All
                            // others fall back to call verification through
                            // FragmentNumberVerificationTask.
                            if (Utils.isMobileNumber(inputPhone)) {
                                // Stored in the field so onSharedPreferenceChanged can cancel this
                                // task's dialog later.
                                smsNumberVerificationTask = new SMSNumberVerificationTask(activity, number);
                                Utils.startAsyncTask(getActivity(), smsNumberVerificationTask);
                            } else {
                                Utils.startAsyncTask(getActivity(), new FragmentNumberVerificationTask(NumbersFragment.this, activity, number));
                            }
                        } catch (Exception e) {
                            UI.showLongToast(getActivity(), R.string.invalid_number);
                            Log.w("NumbersFragment", "Error parsing number " + number, e);
                        }
                    }
                });
            builder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                        } catch (Exception e) {
                            Log.e("NumbersFragment", "Verify Cancel Error", e);
                        }
                    }
                });
            builder.setNeutralButton(R.string.help,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        events.logEvent("Number Verification Help");
                        try {
                            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                            Intent intent = new Intent(activity, SetupWizardActivity.class);
                            startActivity(intent);
                        } catch (Exception e) {
                            Log.e("NumbersFragment", "Number Verification Help", e);
                        }
                    }
                });
            builder.show();
            input.postDelayed(new Runnable() {
                @Override
                public void run() {
                    input.requestFocus();
                    try {
                        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(input, InputMethodManager.SHOW_FORCED);
                    } catch (Exception e) {
                        Log.e("NumbersFragment", "Input Error", e);
                    }
                }
            }, 200);
        } catch (final Throwable e) {
            Log.e("NumbersFragment", "verifyNumberForCallerId: ", e);
            UI.showLongToast(getActivity(), "Error: " + e.getMessage());
            events.logError("Verify Number Error", e);
        }
    }

    /**
     * Adds fragment UI handling to the fetch done by GetNumbersTask. It holds a strong reference
     * to the fragment, and onPostExecute skips all UI work once the activity is gone or finishing.
     */
    private static class FragmentGetNumbersTask extends GetNumbersTask {
        private NumbersFragment numbersFragment;

        public FragmentGetNumbersTask(NumbersFragment fragment, Context context) {
            super(context);
            this.numbersFragment = fragment;
        }

        @Override
        protected void onPreExecute() {
            // The swipe layout is null until a view has been created, so the spinner is shown only
            // when it exists.
            if (numbersFragment.swipeRefreshLayout != null) {
                numbersFragment.swipeRefreshLayout.setRefreshing(true);
            }
        }

        @Override
        protected void onPostExecute(final List<NumberItem> numbers) {
            final Activity activity = numbersFragment.getActivity();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            numbersFragment.swipeRefreshLayout.setRefreshing(false);

            // A null result leaves the current list on screen; the offline check below still runs.
            if (numbers != null) {
                try {
                    numbersFragment.animationList.clear();
                    if (GalmeVanClient.CURRENT_SESSION != null) {
                        // The session keeps the numbers as the login gave them: a JSON array of
                        // objects with their "number".
                        JSONArray session = new JSONArray();
                        // Each item becomes one object with only its "number" field, so two
                        // numbers give an array of two objects.
                        for (NumberItem number : numbers) {
                            session.put(new JSONObject().put("number", number.getNumber()));
                        }
                        GalmeVanClient.CURRENT_SESSION.put("verified_numbers", session);
                    }
                    // The field is assigned before notifyDataSetChanged because the adapter reads
                    // it during the rebind.
                    numbersFragment.numbers = numbers;
                    numbersFragment.numbersAdapter.notifyDataSetChanged();
                } catch (final Exception e) {
                    Log.e("NumbersFragment", "Numbers error", e);
                    numbersFragment.events.logError("Get Numbers", e.getMessage(), e);
                }
            }
            // The offline snackbar also appears after a result arrives. Its retry starts a new
            // fetch for the same fragment.
            if (!Utils.isNetworkAvailable(activity)) {
                UI.showSnackLong(
                    activity.getWindow().getDecorView().findViewById(android.R.id.content),
                    numbersFragment.getActivity().getString(R.string.no_internet),
                    numbersFragment.getActivity().getString(R.string.retry),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Utils.startAsyncTask(activity, new FragmentGetNumbersTask(numbersFragment, activity));
                        }
                    });
            }
        }
    }

    /**
     * Deletes one number on the server and refreshes the list on success. It holds a strong
     * reference to the fragment and uses the item's default flag to choose the permission-error
     * message.
     */
    private static class DeleteNumberTask extends AsyncTask<Void, Void, JSONObject> {
        private final NumberItem number;
        private NumbersFragment numbersFragment;

        public DeleteNumberTask(NumbersFragment fragment, NumberItem number) {
            this.number = number;
            this.numbersFragment = fragment;
        }

        @Override
        protected void onPreExecute() {
            // maybe show progress bar
            if ( numbersFragment.swipeRefreshLayout != null) {
                numbersFragment.swipeRefreshLayout.setRefreshing(true);
            }
        }

        @Override
        protected JSONObject doInBackground(Void... args) {

            // The server call gets the raw stored number. A null result means no reply and leads
            // to the retry snackbar below.
            return GalmeVanClient.getInstance().deleteNumber(number.getNumber());
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            final Activity activity = numbersFragment.getActivity();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            // maybe dismiss progress bar
            numbersFragment.swipeRefreshLayout.setRefreshing(false);
            if (json != null) {
                if (GalmeVanClient.isOK(json)) {
                    // refresh numbers
                    Utils.startAsyncTask(activity, new FragmentGetNumbersTask(numbersFragment, activity));
                } else if ("permission_denied".equals(json.optString("error_code", numbersFragment.getString(R.string.unknown)))) {
                    if (number.isDefaultNumber()) {
                        UI.showLongToast(numbersFragment.getActivity(), R.string.number_caller_id);
                    } else {
                        UI.showLongToast(activity, R.string.permission_denied);
                    }
                } else {
                    UI.showLongToast(activity, "Error: " + json.optString("error", numbersFragment.getString(R.string.unknown)));
                }
            } else {
                // Show Reload Option
                UI.showSnackLong(
                    activity,
                    activity.getString(R.string.unable_to_connect),
                    activity.getString(R.string.retry),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Retry creates a new task for the same item, since an AsyncTask can
                            // run only once.
                            Utils.startAsyncTask(activity, new DeleteNumberTask(numbersFragment, number));
                        }
                    });
            }
        }
    }

    /**
     * Makes a number the default on the server. It holds the fragment only weakly, so if the
     * fragment has been collected, the pre and post steps do nothing.
     */
    private static class SetNumberTask extends AsyncTask<Void, Void, JSONObject> {
        private final WeakReference<NumbersFragment> numbersFragmentWeakReference;
        private final String number;

        public SetNumberTask(NumbersFragment fragment, String number) {
            this.numbersFragmentWeakReference = new WeakReference<>(fragment);
            this.number = number;
        }

        @Override
        protected void onPreExecute() {
            NumbersFragment numbersFragment = numbersFragmentWeakReference.get();
            if (numbersFragment == null) {
                return;
            }
            // maybe show progress bar
            if (numbersFragment.swipeRefreshLayout != null) {
                numbersFragment.swipeRefreshLayout.setRefreshing(true);
            }
        }

        @Override
        protected JSONObject doInBackground(Void... args) {

            return GalmeVanClient.getInstance().setDefaultNumber(number);
        }

        @Override
        protected void onPostExecute(final JSONObject json) {
            final NumbersFragment numbersFragment = numbersFragmentWeakReference.get();
            if (numbersFragment == null) {
                return;
            }
            final Activity a = numbersFragment.getActivity();
            if (a == null || a.isFinishing()) {
                return;
            }
            // maybe dismiss progress bar
            numbersFragment.swipeRefreshLayout.setRefreshing(false);
            if (json != null) {
                if (GalmeVanClient.isOK(json)) {
                    // refresh numbers
                    Utils.startAsyncTask(a, new FragmentGetNumbersTask(numbersFragment, a));
                } else if ("verified_number_required".equals(json.optString("error_code", null))) {
                    // new caller id must be verified
                    try {
                        // The constructor parses the number and may throw NumberParseException;
                        // that case shows an invalid-number snackbar with no action.
                        Utils.startAsyncTask(a, new FragmentNumberVerificationTask(numbersFragment, a, this.number));
                    } catch (NumberParseException e) {
                        Log.e("NumbersFragment", "onPostExecute: invalid number?", e);
                        UI.showSnackLong(a, a.getString(R.string.invalid_number), null, null);
                    }

                } else {
                    UI.showLongToast(a, "Error: " + json.optString("error", a.getString(R.string.unknown)));
                }
            } else {
                // Show Reload Option
                UI.showSnackLong(
                        a,
                        a.getString(R.string.unable_to_connect),
                        a.getString(R.string.retry),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // numbersFragment is the strong local taken from the weak
                                // reference, so the retry task gets a fresh weak reference to the
                                // same fragment.
                                Utils.startAsyncTask(a, new SetNumberTask(numbersFragment, number));
                            }
                        });
            }
        }
    }

    /**
     * Reuses NumberVerificationTask and only decides what follows. Its constructor passes on the
     * NumberParseException thrown while the base parses the number.
     */
    public static class FragmentNumberVerificationTask extends NumberVerificationTask {
        private NumbersFragment numbersFragment;

        public FragmentNumberVerificationTask(NumbersFragment fragment, Activity activity, String number) throws NumberParseException {
            super(activity, number);
            this.numbersFragment = fragment;
        }

        @Override
        public void nextStep() {
            // refresh numbers
            Utils.startAsyncTask(getActivity(), new FragmentGetNumbersTask(numbersFragment, getActivity()));
        }
    }

    /**
     * Numbers take positions 0 to size-1, then the verify row and the buy row; with no numbers
     * only those two.
     */
    public class NumbersAdapter extends RecyclerView.Adapter<NumbersAdapter.ViewHolder> {

        /**
         * Holds the row's root view. Number rows are looked up inside it on every bind.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public final View mainView;

            public ViewHolder(View view) {
                super(view);
                mainView = view;
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Type 0 is the verify row, type 1 a number and type 2 the buy row, which comes last.
            if (position == getItemCount() - 1) {
                return 2;
            } else if ((numbers == null || numbers.isEmpty()) && position == 0) {
                return 0;
            } else if (numbers.size() == position) {
                // the row after the last number is the verify row
                return 0;
            }
            return 1;
        }

        @Override
        public long getItemId(int position) {
            // Each row's id is its position.
            return position;
        }

        @Override
        public int getItemCount() {
            // For example, 3 numbers give 5 rows, and null or empty gives 2 rows.
            return numbers == null || numbers.size() == 0 ? 2 : (numbers.size() + 2);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {

            // Only number rows are bound. The verify and buy rows are static and get their
            // listeners when created. Errors while binding one number are printed so the rest of
            // the list still binds.
            if (numbers != null && numbers.size() > position && getItemViewType(position) == 1) {
                try {

                    getNumberView(position, numbers.get(position), holder);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }


        @Override
        public NumbersAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // Type 0: a tap on the row starts call verification, and the verifyBySms child starts
            // SMS verification. Type 2: a tap opens the buy screen. Any other type inflates a
            // number row, which is filled in later by getNumberView.
            if (viewType == 0) {
                View itemView = getActivity().getLayoutInflater().inflate(R.layout.number_verify, parent, false);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        verifyNumberForCallerId();
                    }
                });
                itemView.findViewById(R.id.verifyBySms).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        verifyNumberSMS();
                    }
                });
                return new ViewHolder(itemView);
            } else if (viewType == 2) {
                View itemView = getActivity().getLayoutInflater().inflate(R.layout.number_buy, parent, false);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        buyNumber();
                    }
                });
                return new ViewHolder(itemView);
            }

            View itemView = getActivity().getLayoutInflater().inflate(R.layout.number_verified, parent, false);
            return new ViewHolder(itemView);
        }

    }

}
