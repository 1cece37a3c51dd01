package com.galmevan.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import com.galmevan.android.R;
import com.galmevan.android.utils.UI;
import com.galmevan.android.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

/**
 * Picks the place to buy a number for: the city typed here, in the country of the extra
 * "country", is looked up with the system geocoder, and its coordinates, country, region and city
 * go back to the caller.
 */
public class AddressMapActivity extends AppCompatActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UI.setCurrentActivity(this);
        setContentView(R.layout.address_map);
        setTitle(R.string.select_place);
        findViewById(R.id.findPlace).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final String place = ((EditText) findViewById(R.id.addressCity)).getText().toString().trim();
                if (!place.isEmpty()) {
                    Utils.startAsyncTask(AddressMapActivity.this, new FindPlaceTask(AddressMapActivity.this, place));
                }
            }
        });
    }

    private static class FindPlaceTask extends AsyncTask<Void, Void, Address> {
        private final WeakReference<AddressMapActivity> activityReference;
        private final Geocoder geocoder;
        private final String place;
        private final String country;

        FindPlaceTask(final AddressMapActivity activity, final String place) {
            this.activityReference = new WeakReference<>(activity);
            this.geocoder = new Geocoder(activity, Locale.getDefault());
            this.place = place;
            this.country = activity.getIntent().getStringExtra("country");
        }

        @Override
        protected Address doInBackground(final Void... params) {
            try {
                final List<Address> found = geocoder.getFromLocationName(
                        country == null ? place : place + ", " + new Locale("", country).getDisplayCountry(Locale.ENGLISH), 1);
                return found == null || found.isEmpty() ? null : found.get(0);
            } catch (final Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(final Address address) {
            final AddressMapActivity activity = activityReference.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            if (address == null) {
                UI.showShortToast(activity, R.string.place_not_found);
                return;
            }
            final Intent result = new Intent();
            result.putExtra("lat", address.getLatitude());
            result.putExtra("lng", address.getLongitude());
            result.putExtra("country", address.getCountryCode());
            result.putExtra("region", address.getAdminArea());
            result.putExtra("city", address.getLocality() == null ? place : address.getLocality());
            activity.setResult(Activity.RESULT_OK, result);
            activity.finish();
        }
    }
}
