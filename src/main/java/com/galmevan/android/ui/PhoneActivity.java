/*
 * A dialer screen where the user types or picks a number and calls it either by phone or through
 * Utils.callPhonnix. onCreate builds the layout and wires the contacts, call and app-call buttons
 * to DialClickListener. It also starts RecentContactsTask for the recent-contacts area, then
 * passes the launch intent to onNewIntent so a "number" extra can prefill the field. A picked
 * contact comes back through onActivityResult, where the button's request code decides whether the
 * number is only filled in or also called. The activity is registered with UI as current only
 * while resumed.
 */
package com.galmevan.android.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.galmevan.android.R;
import com.galmevan.android.utils.Events;
import com.galmevan.android.utils.Image;
import com.galmevan.android.utils.UI;
import com.galmevan.android.utils.Utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class PhoneActivity extends ReleasableActivity {
	private EditText numberText;
	private Events events;
	private static final DateFormat df = SimpleDateFormat.getDateTimeInstance(
			DateFormat.MEDIUM, DateFormat.SHORT);
	
	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		// Results that arrive while the activity is finishing are dropped.
		if (isFinishing()) {
			return;
		}
		if (resultCode == RESULT_OK && (reqCode == 1 || reqCode == 4 || reqCode == 5
				|| reqCode == 2 || reqCode == 3)) {
			if (data != null) {
				Log.d("PhoneActivity", "requestCode, resultCode, data ok");
				Cursor cursor = null;
				try {
					Uri uri = data.getData();
					cursor = getContentResolver().query(uri, null, null, null, null);
					if (cursor == null) {
						return;
					}
					// Reads the first row of the picked phone data item. The NUMBER column matches
					// the Phone content URI that DialClickListener opens the picker with.
					cursor.moveToFirst();
					Log.d("PhoneActivity", "Trying to retrieve the name and the number");
					String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
					// Request code 1 only fills the field, 4 fills it and calls by phone, and 5
					// fills it and calls through callPhonnix.
					if (reqCode == 1) {
						numberText.setText(number);
					} else if (reqCode == 4) {
						numberText.setText(number);
						Utils.callNumber(this, number);
					} else if (reqCode == 5) {
						numberText.setText(number);
						Utils.callPhonnix(this, number);
					}
				} catch (Exception e) {
					Log.e("PhoneActivity", "Contact error", e);
				}
				// The cursor is closed after the try, so it is released after success and after a
				// caught exception alike. A null cursor returns earlier with nothing to close.
				if (cursor != null) {
					if (!cursor.isClosed()) {
						cursor.close();
					}
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        UI.setCurrentActivity(this);
        
        if (!Utils.isTablet(this)) {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        
        Window window=this.getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,  
        	WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		
		// From Android O on, the status and navigation bars use the light style, so their icons
		// draw dark.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			window.getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
		}

        events = new Events(this);
        events.logEvent("Show Phone");
		setContentView(R.layout.phone_fragment);
		UI.configureTabletView(this, findViewById(R.id.phoneLayout), R.id.fragment);
		// On tablets the phone layout gets a 100dp top padding, converted to pixels, and keeps its
		// other padding values.
		if (Utils.isTablet(this)) {
			View aux = findViewById(R.id.phoneLayout);
			findViewById(R.id.phoneLayout).setPadding(aux.getPaddingLeft(), Image.convertDiptoPix(this, 100), 
					aux.getPaddingRight(), aux.getPaddingBottom());
		}
		numberText = (EditText) findViewById(R.id.fragment).findViewById(R.id.phoneText);
		Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(myToolbar);
		UI.applyActionBar(getSupportActionBar(), true, false, R.drawable.ic_action_back, R.color.transparent);
		
		findViewById(R.id.buttonContacts).setOnClickListener(new DialClickListener(1));
		findViewById(R.id.buttonCall).setOnClickListener(new DialClickListener(4));
		findViewById(R.id.buttonAppCall).setOnClickListener(new DialClickListener(5));
		Utils.startAsyncTask(this, new RecentContactsTask(this, (ViewGroup) findViewById(R.id.recentContactsLayout)));

		// Passing the launch intent through onNewIntent means a "number" extra prefills the field
		// on first launch as well as on later deliveries.
		onNewIntent(getIntent());
	}

	/**
	 * Calls the typed number by phone (4) or by app (5); without one, or for the contact button
	 * (1), the number is picked from the contacts with the same request code.
	 */
	private class DialClickListener implements View.OnClickListener {
		private final int requestCode;

		private DialClickListener(int requestCode) {
			this.requestCode = requestCode;
		}

		@Override
		public void onClick(View view) {
			String number = numberText.getText().toString().trim();
			if (requestCode == 1 || number.isEmpty()) {
				startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI), requestCode);
			} else if (requestCode == 4) {
				Utils.callNumber(PhoneActivity.this, number);
			} else {
				Utils.callPhonnix(PhoneActivity.this, number);
			}
		}
	}
	
    @Override
	public void onNewIntent(Intent intent) {
		String number = intent.getStringExtra("number");
		if (number != null) {
			// A null or empty extra leaves the current text unchanged. Otherwise the cursor is
			// placed after the last digit.
			if (number.length() > 0) {
				numberText.setText(number);
			    numberText.setSelection(number.length());
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
        // Clearing here and setting again in onResume keeps UI's current activity pointing at this
        // screen only while it is in front.
        UI.setCurrentActivity(null);
	}

	@Override
	public void onResume() {
		super.onResume();
        UI.setCurrentActivity(this);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();		

		switch (id) {
			case R.id.action_close: {
				finish();
				return true;
			}
			case android.R.id.home: {
				finish();
				return true;
			}
			default: break;
		}

		return false;
	}
}
