/*
 * Lists the account's verified phone numbers and lets the user verify another number, play or
 * record a number's greeting, make a number the default, or delete it. onCreate fills the number
 * field with the device line number and starts GetNumbersTask, which fetches the list off the UI
 * thread and rebuilds numbersLayout with one row per number. Row actions run client calls on
 * background threads, and on success they run GetNumbersTask again to refresh the list.
 * verifyNumber normalizes the typed number and starts NumberVerificationTask, which either reports
 * the number as already verified or shows the returned verification code. One MediaPlayer plays
 * one greeting at a time, and currentPlaying marks the row icon in use.
 */
package com.galmevan.android.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.galmevan.android.R;
import com.galmevan.android.GalmeVanClient;
import com.galmevan.android.utils.Events;
import com.galmevan.android.utils.Preferences;
import com.galmevan.android.utils.UI;
import com.galmevan.android.utils.Utils;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class NumberVerificationActivity extends AppCompatActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {
	private TextView verificationNumber;
	private TextView verificationCode;
	private ProgressBar progressBar;
	private LinearLayout numbersLayout;
	private MediaPlayer mediaPlayer;
	private ImageView currentPlaying;
    private Events events;
	
	/**
	 * Returns the SIM line number, or null when telephony is unavailable or the call throws, for
	 * example without phone-state permission. Passing null to setText leaves the field empty.
	 */
	@SuppressLint("HardwareIds")
    private String getDevicePhoneNumber() {
    	try {
			TelephonyManager tMgr =(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			if (tMgr == null) {
				return null;
			}
			return tMgr.getLine1Number();
    	} catch (Exception e) {
    		// ignore
    	}
		return null;
    }
	
	/**
	 * Any existing player is stopped first, so only one greeting plays at a time. The icon shows a
	 * stop image and the progress bar stays visible until completion restores both.
	 */
	private void playGreeting(final ImageView image, String number) {
		Utils.vibrate(getApplicationContext(), 50);
		try {
			if (mediaPlayer != null) {
				stopPlay();
			}
		} catch (Exception e) {
			Log.e("NumberVerification", "Error play release", e);
		}
		try {
			mediaPlayer = new MediaPlayer();
			// The greeting is streamed from the service with the number and account token
			// URL-encoded as query values; the account id is appended as is.
			mediaPlayer.setDataSource(this, Uri.parse(
					"https://api.service.example/api/voicemail/greeting?number=" +
							URLEncoder.encode(number, "UTF-8") +
							"&token=" + URLEncoder.encode(Utils.getAccountToken(this), "UTF-8") + 
							"&accountKey=" + Utils.getAccountId(this)));
			// The network source is prepared asynchronously and starts once buffered.
			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer player) {
					player.start();
				}
			});
			mediaPlayer.prepareAsync();
			image.setImageResource(R.drawable.stop);
			progressBar.setVisibility(View.VISIBLE);
			// currentPlaying lets a row's click listener recognize a second tap on the same icon
			// as a stop request.
			currentPlaying = image;
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer player) {
					image.setImageResource(R.drawable.play_action);
					progressBar.setVisibility(View.GONE);
					currentPlaying = null;
				}
			});
		} catch (Exception e) {
			Log.e("NumberVerification", "Error play", e);
		}
	}
	
	/**
	 * When no player exists this only vibrates. Otherwise it frees the player and resets the
	 * active icon and the progress bar.
	 */
	private void stopPlay() {
		Utils.vibrate(getApplicationContext(), 50);
		try {
			if (mediaPlayer != null) {
				try {
					mediaPlayer.stop();
				} catch (IllegalStateException e) {
					// still preparing; release below is enough
				}
				// release runs whether or not stop succeeded, and the field is cleared so that
				// playGreeting builds a fresh player next time.
				mediaPlayer.release();
				mediaPlayer = null;
				if (currentPlaying != null) {
					currentPlaying.setImageResource(R.drawable.play_action);
					currentPlaying = null;
				}
				progressBar.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			Log.e("NumberVerification", "Stop player error", e);
		}
	}
	
	/**
	 * Holds the activity weakly so a running request does not keep a closed activity alive. Each
	 * UI callback returns early once the activity is gone.
	 */
	private static class GetNumbersTask extends AsyncTask<Void, Void, JSONArray> {
		private WeakReference<NumberVerificationActivity> numberVerificationActivity;
		
		public GetNumbersTask(NumberVerificationActivity activity) {
			this.numberVerificationActivity = new WeakReference<NumberVerificationActivity>(activity);
		}

		@Override
        protected void onPreExecute() {
			final NumberVerificationActivity numberVerificationActivity = this.numberVerificationActivity.get();
			if (numberVerificationActivity == null) {
				return;
			}
			
        	if (numberVerificationActivity.progressBar != null) {
        		numberVerificationActivity.progressBar.setVisibility(View.VISIBLE);
        	}
        }
		
		@Override
		protected JSONArray doInBackground(Void... params) {
			// Runs on a worker thread. A null result is displayed the same way as an empty list.
			return GalmeVanClient.getInstance().getVerifiedNumbers();
        }
		
		@Override
        protected void onPostExecute(final JSONArray numbers) {
			final NumberVerificationActivity numberVerificationActivity = this.numberVerificationActivity.get();
			if (numberVerificationActivity == null) {
				return;
			}
			if (numberVerificationActivity.isFinishing()) {
				return;
			}
			
			if (numberVerificationActivity.progressBar != null) {
				numberVerificationActivity.progressBar.setVisibility(View.GONE);
			}
			// The rows are rebuilt from scratch on every run, so a refresh after set-default or
			// delete replaces the old rows rather than adding to them.
			numberVerificationActivity.numbersLayout.removeAllViews();
			if (numbers == null || numbers.length() <= 0) {
				final View noNumbers = numberVerificationActivity.getLayoutInflater().inflate(
					R.layout.no_numbers,
					numberVerificationActivity.numbersLayout,
					false);
				numberVerificationActivity.numbersLayout.addView(noNumbers);
			} else {
				for (int i=0; i < numbers.length(); i++) {
					final JSONObject number = numbers.optJSONObject(i);
					final View numberView = numberVerificationActivity.getLayoutInflater().inflate(
							R.layout.number_verified,
							numberVerificationActivity.numbersLayout,
							false);
					final View slidingMenu = numberView.findViewById(R.id.slidingMenuLayout);
					// Each row's action menu starts hidden, and a tap on the row toggles it.
					slidingMenu.setVisibility(View.GONE);
					numberView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (slidingMenu.getVisibility() == View.GONE) {
								slidingMenu.setVisibility(View.VISIBLE);
							} else {
								slidingMenu.setVisibility(View.GONE);
							}
						}
					});
					// The default marker is hidden first and shown only for the number flagged
					// "default". That row's make-default action is hidden instead.
					numberView.findViewById(R.id.defaultIcon).setVisibility(View.INVISIBLE);
					((TextView) numberView.findViewById(R.id.numberText)).setText(number.optString("number"));
					if (number.optBoolean("default")) {
						numberView.findViewById(R.id.defaultIcon).setVisibility(View.VISIBLE);
						numberView.findViewById(R.id.numberDefault).setVisibility(View.GONE);
					} else {
						numberView.findViewById(R.id.numberDefault).setVisibility(View.VISIBLE);
					}
					numberView.findViewById(R.id.playGreetingIcon).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// A tap on the icon that is playing stops it. A tap on another row's
							// icon starts that greeting, and playGreeting stops the previous one.
							if (numberVerificationActivity.currentPlaying == v) {
								numberVerificationActivity.stopPlay();
								return;
							}
							numberVerificationActivity.playGreeting((ImageView) v, number.optString("number"));
						}
					});
					numberView.findViewById(R.id.recordGreeting).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(numberVerificationActivity, RecordActivity.class);
							intent.putExtra("number", number.optString("number"));
							numberVerificationActivity.startActivity(intent);
						}
					});
					numberView.findViewById(R.id.numberDefault).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The client call is a network request, so it runs on its own thread.
							// The list reloads on the UI thread only when isOK accepts the reply.
							Utils.startThread(new Runnable() {
								
								@Override
								public void run() {
									JSONObject ret = GalmeVanClient.getInstance().setDefaultNumber(number.optString("number"));
									if (GalmeVanClient.isOK(ret)) {
										numberVerificationActivity.runOnUiThread(new Runnable() {
											
											@Override
											public void run() {
												Utils.startAsyncTask(numberVerificationActivity, 
														new GetNumbersTask(numberVerificationActivity));
											}
										});
									}
								}
							});
						}
					});
					numberView.findViewById(R.id.numberDelete).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Utils.startThread(new Runnable() {
								
								@Override
								public void run() {
									// For delete, any non-null reply triggers the reload.
									JSONObject ret = GalmeVanClient.getInstance().deleteNumber(number.optString("number"));
									if (ret != null) {
										numberVerificationActivity.runOnUiThread(new Runnable() {
											
											@Override
											public void run() {
												Utils.startAsyncTask(numberVerificationActivity, 
														new GetNumbersTask(numberVerificationActivity));
											}
										});
									}
								}
							});
						}
					});
					
					// The play icon appears only when the entry has a "greeting" key, while
					// recording is offered on every row.
					if (number.has("greeting")) {
						numberView.findViewById(R.id.playGreetingIcon).setVisibility(View.VISIBLE);
					} else {
						numberView.findViewById(R.id.playGreetingIcon).setVisibility(View.GONE);
					}
					numberVerificationActivity.numbersLayout.addView(numberView);
				}
			}
        }
	}
	
	private static class NumberVerificationTask extends AsyncTask<Void, Void, JSONObject> {
		private final String number;
		private final WeakReference<NumberVerificationActivity> numberVerificationActivity;
		
		/**
		 * The number is converted to international form when the task is constructed, so a
		 * NumberParseException reaches verifyNumber before anything runs.
		 */
		public NumberVerificationTask(NumberVerificationActivity activity, String number) throws NumberParseException {
			this.number = Utils.getInternationalNumber(activity, number, false, true);
			this.numberVerificationActivity = new WeakReference<NumberVerificationActivity>(activity);
		}
		
		@Override
        protected void onPreExecute() {
			final NumberVerificationActivity numberVerificationActivity = this.numberVerificationActivity.get();
			if (numberVerificationActivity == null) {
				return;
			}
        	if (numberVerificationActivity.progressBar != null) {
        		numberVerificationActivity.progressBar.setVisibility(View.VISIBLE);
        	}
        }
		
		@Override
		protected JSONObject doInBackground(Void... params) {
			return GalmeVanClient.getInstance().verifyNumber(number);
        }
		
		@Override
        protected void onPostExecute(
			final JSONObject verify) {
			
			final NumberVerificationActivity numberVerificationActivity = this.numberVerificationActivity.get();
			if (numberVerificationActivity == null) {
				return;
			}
			if (numberVerificationActivity.isFinishing()) {
				return;
			}
			
			if (numberVerificationActivity.progressBar != null) {
				numberVerificationActivity.progressBar.setVisibility(View.GONE);
			}
			if (verify == null) {
				return;
			}
			String code = null;
			// A status of "OK" with verification_status "success" (case-insensitive) means the
			// number is already verified. The number is then saved as the "phone_number"
			// preference and the list refreshes instead of showing a code.
			if ("OK".equals(verify.opt("status"))) {
				if ("success".equalsIgnoreCase(verify.optString("verification_status"))) {
					Utils.events.logEvent("Number Already Verified");
					final NumberVerificationActivity activity = this.numberVerificationActivity.get();
					Preferences.setSharedPreference(activity, "phone_number", this.number);
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Utils.startAsyncTask(activity, new GetNumbersTask(activity));
							UI.showLongToast(activity, R.string.number_already_verified);
						}
					});
					return;
				}
				code = verify.optString("verification_code");
				Log.i("NumberVerification", "Verification code retrieved");
			} else {
				Utils.events.logEvent("Number Verification Error");
				final NumberVerificationActivity activity = this.numberVerificationActivity.get();
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						String error = verify.optString("message", null);
						if (error == null) {
							error = verify.optString("error", null);
						}
						UI.showLongToast(activity, error);
					}
				});
			}
			// Only a non-empty code swaps the entry form for the code panel. An OK reply without a
			// code leaves the form in place.
			if (code != null && code.length() > 0) {
				numberVerificationActivity.findViewById(R.id.numberVerificationLayout).setVisibility(View.GONE);
				numberVerificationActivity.verificationCode.setText(code);
				numberVerificationActivity.findViewById(R.id.verificationCodeLayout).setVisibility(View.VISIBLE);
			}
        }
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        UI.setCurrentActivity(this);
        events = new Events(this);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.number_verification);
		UI.applyActionBar(getSupportActionBar(), false, false);
		setTitle(R.string.numbers);
		if (getActionBar() != null) {
			getActionBar().setIcon(R.drawable.ic_logo_yelo_actionbar);
			getActionBar().setDisplayUseLogoEnabled(true);
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setDisplayShowTitleEnabled(true);
		}
		numbersLayout = (LinearLayout) findViewById(R.id.numbersLayout);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		progressBar.setVisibility(View.GONE);
		verificationNumber = (EditText) findViewById(R.id.editVerifyNumber);
		verificationNumber.setText(getDevicePhoneNumber());
		verificationCode = (TextView) findViewById(R.id.textViewCode);
		findViewById(R.id.verificationCodeLayout).setVisibility(View.GONE);
		
		findViewById(R.id.verifyImage).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				verifyNumber();
			}
		});
		
		// Registered here and unregistered in onDestroy, so the default preferences stop
		// referencing the activity once it is destroyed.
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
		
		Utils.startAsyncTask(this, new GetNumbersTask(this));
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.verify, menu);
		return true;
	}
	
	@Override
	public void onDestroy() {
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		// Releases any player still held so the native media resources are freed with the
		// activity.
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();

		switch (id) {
			case R.id.action_verify_number: {
				verifyNumber();
				return true;
			}
			case R.id.action_close: {
                events.logEvent("Number Verification Cancel");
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
	/**
	 * Numbers of five characters or fewer are rejected before any parsing. For example, "12345"
	 * gets the invalid-number toast, while "123456" moves on to normalization.
	 */
	private void verifyNumber() {
		String number = verificationNumber.getText().toString();
		if (number.length() <= 5) {
			UI.showShortToast(this, R.string.invalid_number);
			return;
		}
		Utils.vibrate(this, 50);
        events.logEvent("Number Verification Start");
		try {
			Utils.startAsyncTask(this, new NumberVerificationTask(this, number));
		} catch (NumberParseException e) {
			UI.showShortToast(this, R.string.invalid_number);
		}
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		if (key.equals("phone_number")) {
			
		}
	}
}
