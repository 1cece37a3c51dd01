/*
 * Shows credit prices for incoming calls, voicemail and outgoing calls by country. onCreate fills
 * the spinner with a "Loading..." placeholder and starts LoadPricesTask, which fetches a JSON
 * object keyed by ISO country code. That task builds countries (display name to ISO code), fills
 * the spinner with the sorted names and preselects the network's country. Each selection goes
 * through onItemSelected, which maps the name to its ISO code and runs LoadPriceTask; updatePrice
 * then renders that result. Both tasks hold the activity weakly and skip their UI work once it is
 * gone.
 */
package com.galmevan.android.ui;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.util.ArrayMap;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.galmevan.android.R;
import com.galmevan.android.GalmeVanClient;
import com.galmevan.android.utils.Events;
import com.galmevan.android.utils.Preferences;
import com.galmevan.android.utils.UI;
import com.galmevan.android.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * this activity loads the credit prices for incoming and for outgoing calls
 *
 * When the user changes the country, the outgoing call rates will be shown.
 *
 */
public class PricingActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {

    private Spinner spinnerCountries;
    /**
     * Created in onCreate; LoadPricesTask also uses it from its background thread to report load
     * errors.
     */
    private Events events;

    /**
     * Map for country name -> iso code
     */
    private Map<String, String> countries;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UI.setCurrentActivity(this);
        events = new Events(this);

        setContentView(R.layout.activity_pricing);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar snackBar = Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG);
                snackBar.setAction("Action", null);
                snackBar.show();
            }
        });
        fab.setVisibility(View.GONE);

        UI.configureTabletView(this, findViewById(R.id.pricingContent), -1);

        spinnerCountries = (Spinner) findViewById(R.id.spinnerCountries);
        spinnerCountries.setOnItemSelectedListener(this);

        ArrayAdapter<String> countriesArrayAdapter = new ArrayAdapter<String>(this,
                R.layout.spinner_item_padding);
        // The single placeholder item fills the spinner until the country list arrives; selecting
        // it is ignored because countries is still null.
        countriesArrayAdapter.add("Loading...");
        countriesArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerCountries.setAdapter(countriesArrayAdapter);

        // The result of this task replaces the spinner adapter, and the selection that follows
        // drives the first price load.
        Utils.startAsyncTask(this, new LoadPricesTask(this));
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Ignores selections made before LoadPricesTask has built the name-to-ISO map, such as the
        // placeholder.
        if (countries == null) {
            return;
        }
        // The spinner holds display names, so the ISO code sent to the server comes from
        // countries; a name missing from the map passes null to the task.
        String countryName = spinnerCountries.getAdapter().getItem(position).toString();
        events.logEvent("Credits Price", "country", countryName);
        String code = countries.get(countryName);
        Utils.startAsyncTask(this, new LoadPriceTask(this), code);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Loads the price defined in the server of the incoming and outgoing calls
     */
    private static class LoadPriceTask extends AsyncTask<String, String, JSONObject> {
        /**
         * Held weakly so a pending request does not keep a closed activity alive; each callback
         * checks it again.
         */
        private final WeakReference<PricingActivity> pricingActivityWeakReference;

        @Override
        protected void onPreExecute() {
            // Hides the price rows behind the progress bar while one country's rates load;
            // onPostExecute reverses this before rendering.
            PricingActivity activity = pricingActivityWeakReference.get();
            if (activity == null) {
                return;
            }
            activity.findViewById(R.id.progressBarPrices).setVisibility(View.VISIBLE);
            activity.findViewById(R.id.pricesLayout).setVisibility(View.INVISIBLE);
        }

        private LoadPriceTask(PricingActivity pricingActivity) {
            pricingActivityWeakReference = new WeakReference<>(pricingActivity);
        }

        @Override
        protected JSONObject doInBackground(String... countryIso2) {
            try {
                Log.i("Pricing", "Loading price for " + countryIso2[0]);
                // Uses only the first argument, the ISO code passed by onItemSelected.
                return GalmeVanClient.getInstance().getPrice(countryIso2[0]);
            } catch (Exception e) {
                Log.e("Pricing", "Load prices for " + countryIso2[0], e);
                Utils.events.logError("Credits", "Load price error", e);
                // A failed request yields null, which updatePrice shows as unavailable for every
                // price.
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject price) {
            PricingActivity activity = pricingActivityWeakReference.get();
            if (activity == null) {
                return;
            }
            activity.findViewById(R.id.progressBarPrices).setVisibility(View.GONE);
            activity.findViewById(R.id.pricesLayout).setVisibility(View.VISIBLE);
            activity.updatePrice(price);
        }
    }

    /**
     * Renders one country's price object into the incoming, voicemail and outgoing views. The
     * inbound rate decides the first two views, and each element of the outbound array becomes one
     * row. A null object marks all three as unavailable. It runs on the main thread from
     * LoadPriceTask.onPostExecute.
     */
    private void updatePrice(JSONObject price) {
        TextView voicemailPrice = (TextView) findViewById(R.id.voicemailPrice);
        TextView incomingCallText = (TextView) findViewById(R.id.incomingCallText);

        LinearLayout layoutOutbound = (LinearLayout) findViewById(R.id.outgoingCallText);
        // Removes the rows of the previous country so that repeated selections do not stack rows.
        layoutOutbound.removeAllViews();

        if (price != null) {
            // optDouble falls back to -1 when inbound is missing or not numeric, which leads to
            // the unavailable branch.
            Double inboundRate = price.optDouble("inbound", -1);
            if (inboundRate >= 0) {
                // The rate is shown only when it is non-zero and the subscription preference is
                // false. For example, inbound 0.5 with no subscription formats 0.5 into
                // free_for_yelo_number, while 0 or an active subscription shows free.
                if (inboundRate != 0d &&
                        !Preferences.getBooleanSharedPreference(this, "subscription", false)) {
                    incomingCallText.setText(String.format(Locale.US,
                            getString(R.string.free_for_yelo_number), inboundRate));
                } else {
                    incomingCallText.setText(R.string.free);
                }
                incomingCallText.setTextColor(Color.BLACK);
                voicemailPrice.setTextColor(Color.BLACK);
                // Voicemail is shown as free whenever a valid inbound rate is present.
                voicemailPrice.setText(R.string.free);
            } else {
                incomingCallText.setTextColor(Color.RED);
                incomingCallText.setText(R.string.unavailable);
                voicemailPrice.setTextColor(Color.RED);
                voicemailPrice.setText(R.string.unavailable);
            }

            // Each outbound entry becomes one price_item row; for example, prefix 44 with rate
            // 0.46 shows "+44" and "0.5".
            JSONArray pricesForCountry = price.optJSONArray("outbound");
            if (pricesForCountry != null) {
                for (int i = 0; i < pricesForCountry.length(); i++) {
                    JSONObject countryPrice = pricesForCountry.optJSONObject(i);
                    View view = getLayoutInflater().inflate(R.layout.price_item, layoutOutbound, false);
                    TextView prefixView = (TextView) view.findViewById(R.id.pricePrefix);
                    TextView creditsView = (TextView) view.findViewById(R.id.priceCredits);
                    prefixView.setText("+" + countryPrice.optString("prefix"));
                    creditsView.setText(String.format(Locale.US, "%.1f", countryPrice.optDouble("rate")));
                    layoutOutbound.addView(view);
                }
            } else {
                // When the outbound array is absent, a single unavailable line replaces the rows.
                TextView textView = new TextView(this);
                textView.setText(R.string.unavailable);
                layoutOutbound.addView(textView);
            }
        } else {
            // A null result, from a failed or skipped request, marks incoming, voicemail and
            // outgoing prices as unavailable.
            incomingCallText.setTextColor(Color.RED);
            incomingCallText.setText(R.string.unavailable);
            voicemailPrice.setTextColor(Color.RED);
            voicemailPrice.setText(R.string.unavailable);
            TextView textView = new TextView(this);
            textView.setText(R.string.unavailable);
            layoutOutbound.addView(textView);
        }
    }

    /**
     * Loads the list of countries for which GalmeVan has pricing defined in the server
     */
    private static class LoadPricesTask extends AsyncTask<Void, String, JSONObject> {
        /**
         * Held weakly for the same reason as in LoadPriceTask.
         */
        private WeakReference<PricingActivity> pricingActivity;

        public LoadPricesTask(PricingActivity pricingActivity) {
            this.pricingActivity = new WeakReference<>(pricingActivity);
        }

        @Override
        protected void onPreExecute() {
            PricingActivity activity = pricingActivity.get();
            // Skips the progress display when the activity is gone or already closing.
            if (activity != null && !activity.isFinishing()) {
                activity.findViewById(R.id.progressBarPrices).setVisibility(View.VISIBLE);
                activity.findViewById(R.id.pricesLayout).setVisibility(View.INVISIBLE);
            }
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            // Returns before contacting the server when the activity has already been collected.
            PricingActivity activity = pricingActivity.get();
            if (activity == null) {
                return null;
            }

            JSONObject prices = null;
            try {
                Log.i("Pricing", "Loading prices...");
                prices = GalmeVanClient.getInstance().getPrices(false);
            } catch (Exception e) {
                Log.e("Pricing", "Load prices error", e);
                activity.events.logError("Credits", "Load prices error", e);
            }
            Log.i("Pricing", "Prices loaded");
            return prices;
        }

        @Override
        protected void onPostExecute(JSONObject prices) {
            PricingActivity activity = pricingActivity.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            activity.findViewById(R.id.progressBarPrices).setVisibility(View.GONE);
            activity.findViewById(R.id.pricesLayout).setVisibility(View.VISIBLE);

            // One pass over the server's keys collects the display names and the name-to-ISO map,
            // and remembers the name whose ISO code equals the network country. The comparison is
            // case-sensitive.
            if (prices != null) {
                String countryIso = Utils.getNetworkCountry(activity.getApplicationContext());
                String currentName = null;
                List<String> countriesNames = new ArrayList<>();
                Iterator<String> countryIsos = prices.keys();
                // Assigning a new map here is what lets onItemSelected stop ignoring selections.
                activity.countries = new ArrayMap<>();
                while (countryIsos.hasNext()) {
                    String iso = countryIsos.next();
                    String countryName = prices.optJSONObject(iso).optString("name");
                    countriesNames.add(countryName);
                    if (iso.equals(countryIso)) {
                        currentName = countryName;
                    }
                    activity.countries.put(countryName, iso);
                }
                // The names are sorted after matching, so the position of the network country has
                // to be found again below.
                Collections.sort(countriesNames);

                // Preselect the country of the current network, if listed
                int currentIndex = 0;
                // For example, keys AR and US with network country US sort to [Argentina, United
                // States], giving index 1. A country that is not listed leaves currentName null
                // and the index at 0.
                for (int i = 0; i < countriesNames.size(); i++) {
                    if (countriesNames.get(i).equals(currentName)) {
                        currentIndex = i;
                        break;
                    }
                }

                ArrayAdapter<String> countriesArrayAdapter = new ArrayAdapter<String>(activity,
                        R.layout.spinner_item_padding);
                countriesArrayAdapter.addAll(countriesNames);
                countriesArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                activity.spinnerCountries.setAdapter(countriesArrayAdapter);
                // Index 0 is already selected after setAdapter, so setSelection is called only for
                // later positions; that selection reaches onItemSelected, which loads the
                // country's price.
                if (currentIndex > 0) {
                    activity.spinnerCountries.setSelection(currentIndex, true);
                }
            }
        }
    }
}
