/*
 * Sets a new four-digit PIN and, when the stored "has_pin" flag is true, also requires the current
 * PIN. Digits go into two PinEntryView widgets; listeners on their inner EditTexts move focus and
 * show or hide the keyboard. The button, the menu item and the Enter key all end in validatePin,
 * which checks lengths and starts UpdatePinTask. On success the task records has_pin and finishes;
 * on pin_mismatch it reveals the old-PIN field and sets hasPin so the next submit includes it.
 * Back deletes digits one at a time before it leaves the screen.
 */
package com.galmevan.android.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.galmevan.android.R;
import com.galmevan.android.GalmeVanClient;
import com.galmevan.android.utils.Preferences;
import com.galmevan.android.utils.UI;
import com.galmevan.android.utils.Utils;

import java.lang.ref.WeakReference;

import me.philio.pinentry.PinEntryView;

import org.json.JSONObject;

public class PinUpdateActivity extends AppCompatActivity {

	private PinEntryView pinEntryView;
	private PinEntryView oldPinEntryView;
	private EditText pinEditText;
	private EditText oldPinEditText;
	private ProgressBar progressBar;
	/**
	 * Loaded from "has_pin" at the end of onCreate and set to true after a pin_mismatch reply; it
	 * decides whether the old PIN is required and sent.
	 */
	private Boolean hasPin;

	/**
	 * Each required PIN must be exactly four characters, so "123" only shows the invalid_pin toast
	 * and sends nothing. oldPin stays null when hasPin is false, and updatePin then receives null
	 * for it.
	 */
	private void validatePin() {
		final String pin = pinEntryView.getText().toString();
		if (pin.length()!=4) {
			UI.showLongToast(this, R.string.invalid_pin);
			return;
		}
		String oldPin = null;
		if(hasPin) {
			oldPin = oldPinEntryView.getText().toString();
			if (oldPin.length() != 4) {
				UI.showLongToast(this, R.string.invalid_pin);
				return;
			}
		}
		// The soft keyboard is closed before the request starts, using whichever view currently
		// has focus.
		View view = this.getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
		Utils.startAsyncTask(PinUpdateActivity.this, new UpdatePinTask(PinUpdateActivity.this, pin, oldPin));
	}

	/**
	 * Back acts as delete. With "12" in the new-PIN field it leaves "1". In an empty old-PIN field
	 * it moves focus back to the new-PIN field. In any other case, such as an empty new-PIN field,
	 * the activity finishes.
	 */
	@Override
	public void onBackPressed() {
		View currentFocus = getCurrentFocus();
		if(currentFocus instanceof EditText) {
			EditText editText = (EditText) currentFocus;
			if(pinEditText.equals(editText)) {
				String text = pinEditText.getText().toString();
				if(text.length()>0) {
					pinEditText.setText(text.substring(0, text.length()-1));
					return;
				}
			}
			if(oldPinEditText.equals(editText)) {
				String text = oldPinEditText.getText().toString();
				if (text.length() > 0) {
					oldPinEditText.setText(text.substring(0, text.length() - 1));
					return;
				} else {
					pinEditText.requestFocus();
					return;
				}
			}
		}
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UI.setCurrentActivity(this);
		if(!Utils.isTablet(this)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

		setContentView(R.layout.activity_pin_update);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		UI.applyActionBar(getSupportActionBar(), true, false,
				R.drawable.ic_action_back,
				R.color.transparent);

		pinEntryView = (PinEntryView) findViewById(R.id.pin_text);
		oldPinEntryView = (PinEntryView) findViewById(R.id.old_pin_text);

		findViewById(R.id.pinUpdateButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				validatePin();
			}
		});
		// Enter in the new PIN moves on to the old PIN when one is required, and otherwise submits
		// at once.
		pinEntryView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN &&
						keyCode == KeyEvent.KEYCODE_ENTER) {
					if(hasPin) {
						oldPinEntryView.requestFocus();
					} else {
						validatePin();
					}
					return true;
				}
				return false;
			}});
		// Enter in the old-PIN field always submits, because it is the last field.
		oldPinEntryView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN &&
						keyCode == KeyEvent.KEYCODE_ENTER) {
					validatePin();
					return true;
				}
				return false;
		}});
		// the input field of each PinEntryView sits after its four digit views
		pinEditText = (EditText) pinEntryView.getChildAt(4);
		oldPinEditText = (EditText) oldPinEntryView.getChildAt(4);
		pinEditText.requestFocus();
		// After a 500 ms delay the soft keyboard is toggled with SHOW_FORCED so it opens on the
		// focused new-PIN field.
		pinEditText.postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
			}
		}, 500);
		pinEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Length 4 with start 3 means the fourth digit was just typed at the end; typing
				// 1, 2, 3 and 4 reaches this on the last key. Focus then jumps to the old-PIN
				// field, but only when an old PIN is required.
				if(hasPin && s.length() == 4 && start == 3) {
					oldPinEditText.requestFocus();
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		oldPinEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Once the old PIN reaches four digits, the keyboard is hidden so the user can tap
				// the update button.
				if(s.length() == 4 && start == 3) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(oldPinEditText.getWindowToken(), 0);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		// Read after all listeners are attached; when no PIN is stored, the whole old-PIN block is
		// hidden.
		hasPin = Preferences.getBooleanSharedPreference(this, "has_pin", false);
		if(!hasPin) {
			findViewById(R.id.old_pin_layout).setVisibility(View.GONE);
		}
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		progressBar.setVisibility(View.GONE);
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
			case R.id.action_login:
				validatePin();
				return true;
		}
		return false;
	}

	/**
	 * Same weak-reference pattern as ResetPinTask, so a closed activity is not held by the running
	 * request.
	 */
	private static class UpdatePinTask extends AsyncTask<Void, Void, JSONObject> {

		private final String pin;
		private final String oldPin;
		private WeakReference<PinUpdateActivity> pinUpdateActivity;

		private UpdatePinTask(PinUpdateActivity activity, String pin, String oldPin) {
			this.pin = pin;
			this.oldPin = oldPin;
			this.pinUpdateActivity = new WeakReference<PinUpdateActivity>(activity);
		}

		@Override
		protected void onPreExecute() {
			PinUpdateActivity activity = pinUpdateActivity.get();
			if (activity == null) {
				return;
			}
			if (activity.progressBar != null) {
				activity.progressBar.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected JSONObject doInBackground(Void... voids) {
			// oldPin is null when no PIN was stored, and the server reply decides whether one was
			// actually needed.
			return GalmeVanClient.getInstance().updatePin(pin, oldPin);
		}

		@Override
		protected void onPostExecute(JSONObject response) {
			final PinUpdateActivity pinUpdateActivity = this.pinUpdateActivity.get();
			if (pinUpdateActivity == null) {
				return;
			}
			if (pinUpdateActivity.progressBar != null) {
				pinUpdateActivity.progressBar.setVisibility(View.GONE);
			}
			if (GalmeVanClient.isOK(response)) {
				UI.showLongToast(pinUpdateActivity.getApplicationContext(), R.string.pin_updated);
				// Records that a PIN now exists, so the next visit asks for the old PIN as well.
				Preferences.setSharedPreference(pinUpdateActivity.getApplicationContext(), "has_pin", true);
				pinUpdateActivity.finish();
			} else {
				// opt returns an Object, and comparing from the literal side copes with a missing
				// or non-string code. On a mismatch the old-PIN field is shown, the snackbar
				// offers the reset screen, and hasPin becomes true so the next validatePin
				// requires and sends the old PIN.
				if(response != null && "pin_mismatch".equals(response.opt("error_code"))) {
					pinUpdateActivity.findViewById(R.id.old_pin_layout).setVisibility(View.VISIBLE);
					UI.showSnackLong(pinUpdateActivity, pinUpdateActivity.getString(R.string.pin_not_match),
							pinUpdateActivity.getString(R.string.reset_pin), new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									pinUpdateActivity.startActivity(new Intent(pinUpdateActivity, PinResetActivity.class));
								}
							});
					pinUpdateActivity.hasPin = true;
				} else
				if (response != null && "invalid_pin".equals(response.opt("error_code"))) {
					UI.showSnackLong(pinUpdateActivity, pinUpdateActivity.getString(R.string.invalid_pin),
						pinUpdateActivity.getString(R.string.reset_pin), new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								pinUpdateActivity.startActivity(new Intent(pinUpdateActivity, PinResetActivity.class));
							}
						});
				} else {
					// A null response or any other error code ends here with a generic toast.
					UI.showLongToast(pinUpdateActivity, R.string.unknown_error);
				}
			}
		}
	}
}
