package com.galmevan.android.ui;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.galmevan.android.GalmeVanClient;
import com.galmevan.android.R;
import com.galmevan.android.utils.UI;
import com.galmevan.android.utils.Utils;

import org.json.JSONObject;

import java.lang.ref.WeakReference;

/**
 * The address that buying a number in some countries needs: saved with the account for the
 * country in the extra "country", then RESULT_OK.
 */
public class AddressActivity extends AppCompatActivity {

    private ProgressBar progressBar;

    private String text(final int id) {
        return ((EditText) findViewById(id)).getText().toString().trim();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UI.setCurrentActivity(this);
        setContentView(R.layout.address);
        setTitle(R.string.address_required);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        findViewById(R.id.saveAddress).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (text(R.id.addressName).isEmpty() || text(R.id.addressStreet).isEmpty() || text(R.id.addressCity).isEmpty()
                        || text(R.id.addressPostalCode).isEmpty()) {
                    UI.showShortToast(AddressActivity.this, R.string.address_incomplete);
                    return;
                }
                Utils.startAsyncTask(AddressActivity.this, new SaveAddressTask(AddressActivity.this));
            }
        });
    }

    private static class SaveAddressTask extends AsyncTask<Void, Void, JSONObject> {
        private final WeakReference<AddressActivity> activityReference;
        private final String name, street, city, region, postalCode, country;

        SaveAddressTask(final AddressActivity activity) {
            activityReference = new WeakReference<>(activity);
            name = activity.text(R.id.addressName);
            street = activity.text(R.id.addressStreet);
            city = activity.text(R.id.addressCity);
            region = activity.text(R.id.addressRegion);
            postalCode = activity.text(R.id.addressPostalCode);
            country = activity.getIntent().getStringExtra("country");
            activity.progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected JSONObject doInBackground(final Void... params) {
            return GalmeVanClient.getInstance().saveAddress(null, name, postalCode, city, region, country, street);
        }

        @Override
        protected void onPostExecute(final JSONObject result) {
            final AddressActivity activity = activityReference.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            activity.progressBar.setVisibility(View.GONE);
            if (GalmeVanClient.isOK(result)) {
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
            } else {
                UI.showLongToast(activity, UI.getErrorMessage(activity, result));
            }
        }
    }
}
