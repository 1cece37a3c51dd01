/*
 * Lets the user ask for a PIN reset by email: the address typed in the field is checked against
 * Android's email pattern, the user confirms in a dialog, and then a background task sends the
 * address to GalmeVanClient.resetPin. The on-screen button and the action_login menu item both go
 * through validateEmail. The task holds the activity only weakly, shows the progress bar while the
 * request runs, and then either toasts success and finishes or toasts an error built from the
 * response.
 */
package com.galmevan.android.ui;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.galmevan.android.R;
import com.galmevan.android.GalmeVanClient;
import com.galmevan.android.utils.UI;
import com.galmevan.android.utils.Utils;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class PinResetActivity extends AppCompatActivity {

	private EditText editText;
	private ProgressBar progressBar;

	/**
	 * Null is rejected first because Pattern.matcher would throw on it; matches() then requires
	 * the whole text to fit the pattern, so an address with a trailing space fails.
	 */
	public static final boolean isValidEmail(CharSequence target) {
		if (target == null) {
			return false;
		}
		return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}


	/**
	 * Invalid text only shows a toast and sends nothing; valid text opens a confirmation dialog.
	 * Its yes button starts ResetPinTask with the captured address, and cancel closes the dialog
	 * without sending a request.
	 */
	private void validateEmail() {
		final String email = editText.getText().toString();
		if (!isValidEmail(email)) {
			UI.showLongToast(this, R.string.invalid_email);
		} else {
			UI.getAlert(this, R.string.reset_pin_dlg)
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							Utils.startAsyncTask(PinResetActivity.this, new ResetPinTask(PinResetActivity.this, email));
						}
					})
					.setNegativeButton(android.R.string.cancel, null).show();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UI.setCurrentActivity(this);
		if(!Utils.isTablet(this)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

		setContentView(R.layout.activity_pin_reset);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		UI.applyActionBar(getSupportActionBar(), true, false);

		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		editText = (EditText) findViewById(R.id.email_address);

		// Hidden until ResetPinTask.onPreExecute shows it and onPostExecute hides it again.
		progressBar.setVisibility(View.GONE);
		findViewById(R.id.pinResetButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				validateEmail();
			}
		});

		setTitle("Login");

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.pin_login, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			// The menu item uses the same validation and confirmation path as the on-screen
			// button.
			case R.id.action_login:
				validateEmail();
				return true;
		}
		return false;
	}

	/**
	 * Static, so it keeps no implicit reference to the activity; the weak reference lets a closed
	 * activity be collected while the request runs, and each callback then returns without
	 * touching views.
	 */
	private static class ResetPinTask extends AsyncTask<Void, Void, JSONObject> {

		private final String email;
		private WeakReference<PinResetActivity> pinResetActivity;

		private ResetPinTask(PinResetActivity activity, String email) {
			this.email = email;
			this.pinResetActivity = new WeakReference<PinResetActivity>(activity);
		}

		@Override
		protected void onPreExecute() {
			PinResetActivity activity = pinResetActivity.get();
			if (activity == null) {
				return;
			}
			if (activity.progressBar != null) {
				activity.progressBar.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected JSONObject doInBackground(Void... voids) {
			// Runs off the main thread with the address fixed when the task was built, so later
			// edits to the field do not change the request.
			return GalmeVanClient.getInstance().resetPin(email);
		}

		@Override
		protected void onPostExecute(JSONObject response) {
			PinResetActivity activity = pinResetActivity.get();
			if (activity == null) {
				return;
			}
			if (activity.progressBar != null) {
				activity.progressBar.setVisibility(View.GONE);
			}
			if (GalmeVanClient.isOK(response)) {
				// The toast uses the application context because the activity is finished on the
				// next line.
				UI.showLongToast(activity.getApplicationContext(), R.string.reset_pin_success);
				activity.finish();
			} else {
				// With a null response the suffix is empty, so the message is the unknown-error
				// text followed by a bare colon.
				UI.showLongToast(activity, activity.getString(R.string.unknown_error) + ":" + (response==null?"":response.optString("error")));
			}
		}
	}
}
