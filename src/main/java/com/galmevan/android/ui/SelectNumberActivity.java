/*
 * Shows phone numbers available to buy for a chosen country and lets the user buy one. A spinner
 * of countries drives LoadNumbersTask, whose results fill BuyNumbersAdapter inside a
 * pull-to-refresh list. A map screen (request code 1) can narrow the search to a region and city,
 * and selectCountry then moves the spinner without setting off a second, country-wide load.
 * Tapping a row confirms the price and runs BuyNumberTask. On success the activity finishes with
 * RESULT_OK. When the purchase result carries an address error code, the address screen opens
 * (request code 0), and the number kept in pendingNumber can be bought again from a snackbar.
 */
package com.galmevan.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.galmevan.android.R;
import com.galmevan.android.GalmeVanClient;
import com.galmevan.android.utils.AnimationUtils;
import com.galmevan.android.utils.Countries;
import com.galmevan.android.utils.UI;
import com.galmevan.android.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class SelectNumberActivity extends AppCompatActivity implements  AdapterView.OnItemSelectedListener  {

    private Spinner spinnerCountries;
    /**
     * The number from the last confirmed purchase attempt. It is kept so the buy can be retried
     * after an address is added, and it is cleared on success.
     */
    private JSONObject pendingNumber;
    /**
     * Location returned by the map screen. Zero means no location yet, so openMap then sends only
     * the country.
     */
    private Double lastLat = 0.0,lastLng = 0.0;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ArrayAdapter<Object> countriesAdapter;
    private BuyNumbersAdapter numbersAdapter;
    /**
     * Spinner position set by selectCountry whose selection report must be ignored. -1 means none
     * is pending.
     */
    private int programmaticSelection = -1;

    /**
     * Reports whether any spinner entry begins with the filter in upper case. Empty or null
     * filters return false. For example, a filter "de" matches an entry starting "DE".
     */
    private boolean findCountry(String filter){
        boolean result = false;

        if(Utils.isEmpty(filter)) {
            return result;
        }

        for(int cont = 0; cont < countriesAdapter.getCount();cont++){
            String countryName = countriesAdapter.getItem(cont).toString();
            if(countryName.startsWith(filter.toUpperCase())){
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Returns the first entry that starts with the given text, compared as given without
     * upper-casing, or -1 when nothing matches or the argument is null.
     */
    private int getCountryPosition(String country){
        if(country==null) {return -1;}

        int index = -1;
        try {
            for (int cont = 0; cont < countriesAdapter.getCount(); cont++) {
                String countryName = countriesAdapter.getItem(cont).toString();
                if (countryName.startsWith(country)) {
                    index = cont;
                    break;
                }
            }

        }
        catch (Exception e){
            Log.e("SelectNumber","getCountryPosition: ",e);
        }
        return index;
    }

    /**
     * Keeps only the text before the first space of the selected entry. For example, an entry "XX
     * Name" yields "XX". This code is what gets passed to the loaders and the address screens.
     */
    private String getCountrySelected(){
        return spinnerCountries.getSelectedItem().toString().split(" ")[0];
    }

    private void openMap(){
        Intent intent = new Intent(this,AddressMapActivity.class);
        intent.putExtra("country",getCountrySelected());
        // Only the longitude is tested. Any earlier map result with a non-zero longitude sends
        // both coordinates so the map can reopen there.
        if(lastLng != 0.0) {
            intent.putExtra("lat",lastLat);
            intent.putExtra("lng",lastLng);
        }

        startActivityForResult(intent,1);
    }

    private void selectCountry(String country){

        if(Utils.isEmpty(country)){ return; }

        for(int cont = 0; cont < countriesAdapter.getCount();cont++){
            String countryName = countriesAdapter.getItem(cont).toString();
            if(countryName.startsWith(country.toUpperCase())){
                // A programmatic change is remembered so that its later selection report does
                // not start a country-wide reload. The caller loads numbers for the narrower
                // location itself.
                if(cont != spinnerCountries.getSelectedItemPosition()) {
                    programmaticSelection = cont;
                }
                // The listener is put back straight away, so the selection report can still arrive
                // later. That is why programmaticSelection is set above.
                spinnerCountries.setOnItemSelectedListener(null);
                spinnerCountries.setSelection(cont);
                spinnerCountries.setOnItemSelectedListener(this);
                break;
            }
        }

    }


    private void buyNumber(final JSONObject number){

        // The price is read as an int for the format, so a missing or non-numeric "price" shows as
        // 0 here.
        String msg = String.format(Locale.US,getString(R.string.buy_number_confirm),number.optInt("price"));
        AlertDialog.Builder adb = UI.getAlert(this,msg);

        adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                Utils.startAsyncTask(SelectNumberActivity.this,new BuyNumberTask(SelectNumberActivity.this,number.optString("number")));
                // Set after the task starts. The task's result is delivered on the UI thread
                // later, so this assignment happens before a success can clear it.
                pendingNumber = number;
            }
        }).setNegativeButton(android.R.string.cancel, null);

        adb.show();
    }

    /**
     * A static class holding only a weak reference, so a purchase still in flight does not keep a
     * closed activity alive. onPostExecute returns early when the activity is gone or finishing.
     */
    private static class BuyNumberTask extends AsyncTask<Object,Object,JSONObject> {

        private WeakReference<SelectNumberActivity> activity;
        private final String number;

        public BuyNumberTask(SelectNumberActivity activity,String number){
            this.activity = new WeakReference<>(activity);
            this.number = number;
        }

        @Override
        protected void onPreExecute() {
            activity.get().swipeRefreshLayout.setRefreshing(true);
        }

        @Override
        protected JSONObject doInBackground(Object... params) {
            return GalmeVanClient.getInstance().buyNumber(number);
        }

        @Override
        protected void onPostExecute(JSONObject response){
            final SelectNumberActivity selectNumberActivity = activity.get();
            if(selectNumberActivity == null  || selectNumberActivity.isFinishing()){
                return;
            }

            selectNumberActivity.swipeRefreshLayout.setRefreshing(false);

            // Results are tried in order: success, then the two address codes, the document code,
            // the insufficient-credits code, and finally any other error, whose "error" text is
            // shown as a toast. A null response gets a generic unknown-error toast.
            if(GalmeVanClient.isOK(response)){
                selectNumberActivity.pendingNumber = null;
                selectNumberActivity.setResult(Activity.RESULT_OK);
                selectNumberActivity.finish();
            }
            else if(response != null){
                int twilioErrorCode = response.optInt("twilio_error_code",0);
                if(twilioErrorCode == 21615 || twilioErrorCode == 21613){
                    AlertDialog.Builder adb = UI.getAlert(selectNumberActivity, R.string.address_required, R.string.address_required_dlg, -1);
                    adb.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(selectNumberActivity, AddressActivity.class);
                            intent.putExtra("country", selectNumberActivity.getCountrySelected());
                            // Request code 0 brings the result back to onActivityResult. After the
                            // address is added, a snackbar there offers to retry pendingNumber.
                            selectNumberActivity.startActivityForResult(intent, 0);
                        }
                    });
                    adb.setNegativeButton(android.R.string.cancel, null);
                    adb.show();
                }
                else if(twilioErrorCode == 21650){
                    AlertDialog.Builder adb = UI.getAlert(selectNumberActivity, R.string.document_required, R.string.document_required_dlg, -1);
                    adb.setPositiveButton(android.R.string.ok, null);
                    adb.show();
                }
                else if("insufficient_credits".equals(response.optString("error_code"))){
                    UI.showSnackLong(selectNumberActivity,selectNumberActivity.getString(R.string.insuficient_credits), selectNumberActivity.getString(R.string.credits), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(selectNumberActivity,CreditsActivity.class);
                            AnimationUtils.openActivityFromView(selectNumberActivity,view,intent);
                        }
                    });
                }
                else {
                    UI.showLongToast(selectNumberActivity,response.optString("error"));
                }
            }
            else {
                UI.showLongToast(selectNumberActivity,selectNumberActivity.getString(R.string.unknown_error));
            }
        }
    }

    /**
     * A non-static inner class, because buyNumber and getLayoutInflater belong to the activity.
     * Items are the number objects from the last successful load.
     */
    private class BuyNumbersAdapter extends RecyclerView.Adapter<BuyNumbersAdapter.ViewHolder>{

        private final List<JSONObject> items = new ArrayList<>();

        public class ViewHolder extends RecyclerView.ViewHolder{
            public final View mainView;
            public ViewHolder(View itemView){
                super(itemView);
                mainView = itemView;

            }
        }

        private void getNumberView(int position, final JSONObject jsonObject, ViewHolder holder) {

            View mainView = holder.mainView;

            String region = jsonObject.optString("region");
            // Only a missing price key falls back to 200. The text is shown as is, apart from the
            // unit suffix below.
            String price = jsonObject.optString("price","200");

            TextView numberText = (TextView) mainView.findViewById(R.id.numberText);
            TextView regionText = (TextView) mainView.findViewById(R.id.regionText);
            TextView priceText = (TextView) mainView.findViewById(R.id.priceText);

            numberText.setText(Utils.getPrettyNumber(jsonObject.optString("number"),null));

            // Rows are recycled, so visibility is set in both branches. Otherwise a row reused
            // from one with no region could keep a hidden or stale state.
            if(region.isEmpty()){
                regionText.setVisibility(View.GONE);
            }
            else {
                regionText.setVisibility(View.VISIBLE);
            }

            regionText.setText(region);
            priceText.setText(price + " Credits / MONTH");

            mainView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    buyNumber(jsonObject);
                }
            });
        }

        @Override
        public int getItemCount() {

            int size = items.size();

            // one placeholder row is shown when there are no numbers
            if(size <= 0){
                return 1;
            }

            return size;
        }

        /**
         * The placeholder gets id 0 and real rows get position + 1, so the two kinds never share
         * an id.
         */
        @Override
        public long getItemId(int position) {
            if(items.size() == 0){
                return 0;
            }

            return position + 1;
        }

        @Override
        public int getItemViewType(int position) {
            // Type 0 is the empty placeholder and type 1 is a number row. onCreateViewHolder picks
            // the layout from this.
            return items.size() == 0 ? 0 : 1;
        }

        public void setItems(List<JSONObject> newItems){
            items.clear();
            items.addAll(newItems);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // The placeholder position is past the end of the empty list, so nothing is bound for
            // it.
            if(items.size() > position){
                getNumberView(position,items.get(position),holder);
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if(viewType == 0){
                View v = getLayoutInflater().inflate(R.layout.numbers_empty, parent, false);
                return new ViewHolder(v);
            }

            View v = getLayoutInflater().inflate(R.layout.number_buy_item, parent, false);
            return new ViewHolder(v);
        }
    }

    /**
     * Region and city stay null when the shorter constructors are used, so a refresh or spinner
     * change asks for the whole country.
     */
    private class LoadNumbersTask extends AsyncTask<Object,Object,List<JSONObject>> {

        private final String country;
        private String region;
        private String city;

        public LoadNumbersTask(String country){
            this.country = country;
        }

        public LoadNumbersTask(String country,String region){
            this(country);
            this.region = region;
        }

        public LoadNumbersTask(String country,String region,String city){
            this(country,region);
            this.city = city;
        }

        @Override
        protected void onPreExecute() {
            swipeRefreshLayout.setRefreshing(true);
        }


        @Override
        protected List<JSONObject> doInBackground(Object... params) {
            return GalmeVanClient.getInstance().getAvailableNumbers(country,region,city);
        }

        @Override
        protected void onPostExecute(List<JSONObject> response){
            swipeRefreshLayout.setRefreshing(false);

            // A null result leaves the previous list on screen. The refresh indicator is stopped
            // either way.
            if(response != null){
                numbersAdapter.setItems(response);
                numbersAdapter.notifyDataSetChanged();
            }
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);

        // Request 0 is the address screen opened after a purchase failed with an address code.
        if(requestCode == 0 && resultCode == Activity.RESULT_OK){
            UI.showSnackLong(this,getString(R.string.address_added), getString(R.string.buy), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(pendingNumber!=null) {buyNumber(pendingNumber);}
                }
            });
        }

        // Request 1 is the map screen. Its coordinates are stored first, so a later openMap
        // reopens at this place even when the country is rejected below.
        if(requestCode == 1 && resultCode == Activity.RESULT_OK){
            double lat = data.getDoubleExtra("lat",0.0);
            double lng = data.getDoubleExtra("lng",0.0);
            lastLat = lat;
            lastLng = lng;

            String country = data.getStringExtra("country");
            String city = data.getStringExtra("city");
            String region = data.getStringExtra("region");

            // A country with no spinner entry leaves the spinner and the list unchanged and offers
            // to reopen the map.
            if(!findCountry(country)){
                UI.showSnackLong(this,getString(R.string.invalid_country), getString(R.string.retry), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openMap();
                    }
                });

                return;
            }

            selectCountry(country);

            // A country-wide load is skipped here on purpose, because selectCountry suppresses the
            // spinner's own report. If either coordinate is zero, nothing reloads.
            if(lat != 0.0 && lng != 0.0) {
                Utils.startAsyncTask(this,new LoadNumbersTask(country,region,city));
            }
        }
    }

    public void onBackPressed() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UI.setCurrentActivity(this);
        setContentView(R.layout.activity_select_number);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        findViewById(R.id.fab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SelectNumberActivity.this,CreditsActivity.class);
                AnimationUtils.openActivityFromView(SelectNumberActivity.this,view,intent);
            }
        });

        findViewById(R.id.map).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMap();
            }
        });

        spinnerCountries = (Spinner) findViewById(R.id.spinnerCountries);
        countriesAdapter = new ArrayAdapter<>(this
                ,R.layout.spinner_item_padding);

        countriesAdapter.addAll(Countries.getCountriesListYeloNumbers());
        spinnerCountries.setAdapter(countriesAdapter);

        // The extra takes priority over the network country. If neither matches an entry, the
        // spinner stays at its first item while the load below still uses this value.
        String selectedCountry = getIntent().getStringExtra("country");
        if(selectedCountry==null) {selectedCountry = Utils.getNetworkCountry(this);}

        int index = getCountryPosition(selectedCountry);
        if(index!=-1) {
            spinnerCountries.setSelection(index);
        }

        // The listener is attached after the initial setSelection, so that call itself does not go
        // through onItemSelected.
        spinnerCountries.setOnItemSelectedListener(this);
        countriesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);


        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Utils.events.logEvent("Buy Numbers Refresh");
                Utils.startAsyncTask(SelectNumberActivity.this,new LoadNumbersTask(getCountrySelected()));
            }
        });

        RecyclerView listView = (RecyclerView) findViewById(R.id.listView);
        listView.setLayoutManager(new LinearLayoutManager(this));
        numbersAdapter = new BuyNumbersAdapter();
        listView.setAdapter(numbersAdapter);

        // The first load uses the requested country text directly, not the spinner entry's code.
        Utils.startAsyncTask(this,new LoadNumbersTask(selectedCountry));
        UI.configureTabletView(this,swipeRefreshLayout,0);

        pendingNumber = null;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
        // Only the report matching the recorded position is skipped. The marker is reset in both
        // branches, so a later user pick of the same country reloads as normal.
        if(position == programmaticSelection){
            programmaticSelection = -1;
            return;
        }
        programmaticSelection = -1;
        Utils.startAsyncTask(this,new LoadNumbersTask(getCountrySelected()));

    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }
}
