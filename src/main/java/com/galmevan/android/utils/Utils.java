/*
 * Static helpers shared across the app: a bounded thread pool for background work, phone-number
 * parsing and formatting with per-number caches, call, SMS and call-forwarding requests turned
 * into intents for GalmeVanIntentService or GalmeVanService, and alarm, sound and vibration
 * playback. Shared state lives in static fields and in Preferences, so methods called from
 * different screens see the same country, ringtone, media player and pool. init must run first,
 * because it sets the events logger that error paths use and builds the pool behind startThread.
 * Number helpers resolve a country through getNetworkCountry, parse with libphonenumber and cache
 * the result keyed by number plus country.
 */
package com.galmevan.android.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.pm.Signature;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.SwitchCompat;
import android.telecom.TelecomManager;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.internal.telephony.ITelephony;
import com.android.internal.telephony.MccTable;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.Phonenumber;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.galmevan.android.R;
import com.galmevan.android.GalmeVanApplication;
import com.galmevan.android.GalmeVanClient;
import com.galmevan.android.GalmeVanIntentService;
import com.galmevan.android.GalmeVanService;
import com.galmevan.android.data.DeviceItem;
import com.galmevan.android.data.NumberItem;
import com.galmevan.android.gcm.GCMHandlerManagerFactory;
import com.galmevan.android.gcm.RegistrationIntentService;
import com.galmevan.android.phone.ContactDetails;
import com.galmevan.android.phone.ContactsManager;
import com.galmevan.android.phone.ContactsManagerFactory;
import com.galmevan.android.phone.GalmeVanStateListener;
import com.galmevan.android.sync.SyncUtils;
import com.galmevan.android.twilio.TwilioPhone;
import com.galmevan.android.ui.BoldTitleSpinnerAdapter;
import com.galmevan.android.ui.WebActivity;
import com.galmevan.android.ui.WizardEnableActivity;
import com.galmevan.android.ui.GalmeVanMainActivity;
import com.galmevan.android.voicemail.provider.VoicemailProviderHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.security.auth.x500.X500Principal;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONArray;
import org.json.JSONObject;

public class Utils {


	/**
	 * Numbers rejected by isInvalidNumber. They are matched by exact string equality, so the same
	 * number written without the leading plus or with spaces is not caught.
	 */
	private static final List<String> INVALID_NUMBERS = Arrays.asList("+7378742833", "+2562533", "+8656696", "+266696687");

	/**
	 * Counter behind getNewIntentId. It starts at zero, so the first id handed out is 1, and ids
	 * are unique only for the life of the process.
	 */
	private static final AtomicInteger PENDING_NOTIFICATION_ID = new AtomicInteger();

	/**
	 * Shared libphonenumber instance used by every parse and format call here.
	 */
	public final static PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

	/**
	 * Caches for getPrettyNumber and getInternationalNumber, keyed by the raw number concatenated
	 * with the country. The same digits parsed for two countries are cached separately, and a null
	 * country becomes the text "null" in the key. Only non-empty results are stored, and entries
	 * are never removed.
	 */
	private static final Map<String, String> PRETTY_NUMBERS = new HashMap<String, String>();
	private static final Map<String, String> INTERNATIONAL = new HashMap<String, String>();

	/**
	 * Last country resolved from the telephony service by getNetworkCountry. When a later lookup
	 * throws, this previous value is what gets returned.
	 */
	private static String COUNTRY = null;

	/**
	 * Alarm ringtone started by playAlarm. While it is non-null, toogleAlarm treats the alarm as
	 * on, even if the sound has since ended.
	 */
	private static Ringtone ringtone;

	/**
	 * Event and error logger taken from the application in init. Methods that log through it need
	 * init to have run first.
	 */
	public static Events events;

	/**
	 * Single player for short asset sounds. playSound stops and releases the previous one before
	 * creating the next, so two sounds never overlap.
	 */
	private static MediaPlayer mediaPlayer;


	/**
	 * Pool used by startThread. initThreads replaces it, first shutting the old pool down so that
	 * tasks already running there still finish.
	 */
	private static ThreadPoolExecutor threadPool;

	/**
	 * Rejections counted since the pool was last built. The rejection handler uses it to choose
	 * between a one-off thread and rebuilding the pool.
	 */
	private static int threadsRejected = 0;


	/**
	 * Must run before any other method here: it sets the events logger used in error paths and
	 * builds the pool that startThread submits to.
	 */
	public static void init(final GalmeVanApplication application) {

		events = application.getEvents();

		initThreads();

		// This switches on redirect following for every HttpURLConnection in the process. The
		// http.maxRedirects property caps a redirect chain at 5 hops.
		HttpURLConnection.setFollowRedirects(true);
		System.setProperty("http.maxRedirects", "5");

	}

	/**
	 * Builds a fresh pool and resets the rejection count. It is also called from the rejection
	 * handler, so the pool can be rebuilt while tasks are being submitted.
	 */
	private static void initThreads() {

		Log.w("YeloUtils", "Initializing thread pool");

		threadsRejected = 0;

		if (threadPool != null) {
			threadPool.shutdown();
		}

		// The pool has 2 core threads, 8 maximum and a SynchronousQueue that holds nothing. A task
		// goes straight to an idle or new thread, and a ninth concurrent task has nowhere to wait,
		// so it is rejected. Threads above the core two are let go after 1 second idle.
		threadPool = new ThreadPoolExecutor(
				2,                                          // executor's base thread pool size
				8,                                          // executor's maximum thread pool size
				1,                                          // number of time units to keep excess idle threads alive
				TimeUnit.SECONDS,
				new SynchronousQueue<Runnable>(),	        // create a synchronous queue to hold unexecuted tasks
				new RejectedExecutionHandler() {            // set rejected execution policy

					@Override
					public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {

						Log.w("YeloUtils","ThreaPool rejected thread, runing on new thread");

						// Post-increment decides the outcome. The first rejection (count 0) runs
						// the task on its own thread and leaves the pool alone. Any later
						// rejection before a rebuild (count 1 or more) shuts this pool down,
						// builds a new one with the count back at 0 and submits the task there,
						// where a fresh thread can take it.
						if (threadsRejected++ > 0) {
							Log.w("YeloUtils", "Thread rejected");
							initThreads();
							startThread(r, true);
						} else {
							startThread(r, false);
						}

					}

				});

	}

	/**
	 * Runs a runnable on a threads pool or in a new thread
	 *
	 * @param runnable Runnable to be executed on treads pool
	 */

	@SuppressWarnings("unused")
	public static boolean startThread(Runnable runnable) {
		// Always asks for the pool; the rejection handler decides whether the task ends up on a
		// standalone thread instead. Returns false only when wrapping or submission throws.
		return startThread(runnable, true);
	}

	/**
	 * Wraps the task in RunnableLooper unless it already is one, then either starts a plain Thread
	 * or submits it to the pool. The catches cover wrapping, thread creation and submission. An
	 * exception the task throws later while running on the pool stays inside the Future that
	 * submit returns, which is not kept here.
	 */
	@SuppressWarnings("unused")
	private static boolean startThread(Runnable runnable, boolean pool) {

		try {


			if (!(runnable instanceof RunnableLooper)) {
				runnable = new RunnableLooper(runnable);
			}

			if (!pool) {
				Log.d("YeloUtils", "Starting new thread");
				new Thread(runnable).start();
				return true;
			}

			// getActiveCount is an approximate count of threads busy with tasks, read before this
			// submission.
			Log.d("YeloUtils", "Adding thread to pool. current pool size: " + threadPool.getActiveCount());

			threadPool.submit(runnable);

			return true;

		} catch (OutOfMemoryError ome) {

			Log.e("YeloUtils", "Thread OutOfMemory Error", ome);

			events.logError("Thread OutOfMemory Error", ome);

		} catch (Throwable ex) {

			Log.e("YeloUtils", "Thread Error", ex);

			events.logError("Thread Error", ex);

		}

		// Reached only after one of the catches above has logged the failure.
		return false;

	}


	/**
	 * Returns the main activity class whatever context is passed.
	 */
	public static Class<GalmeVanMainActivity> getMainActivityClass(Context context) {
		return GalmeVanMainActivity.class;
	}

	/**
	 * Exact membership test against INVALID_NUMBERS. Callers must pass the number in the same form
	 * as the list, with a leading plus.
	 */
	public static boolean isInvalidNumber(String number) {
		return INVALID_NUMBERS.contains(number);
	}

	/**
	 * Replaces all dynamic launcher shortcuts with two, Phone and Voicemails. Each opens the main
	 * activity with a boolean extra (phone or voicemail) that selects the screen. Shortcuts exist
	 * only on API 25 and later, so older releases do nothing. On API 25 and later,
	 * shortcuts_version is set to 3 even when the shortcut service is missing.
	 */
	@TargetApi(25)
	public static void addAppShorcuts(Context context) {

		long shortcutsVersion = Preferences.getLongSharedPreference(context, "shortcuts_version", 0L);


		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
			ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);

			if (shortcutManager != null) {

				shortcutManager.removeAllDynamicShortcuts();

				Intent intent = new Intent(Intent.ACTION_VIEW, null, context.getApplicationContext(), getMainActivityClass(context));
				intent.putExtra("phone", true);

				// The ids "phone" and "voicemails" identify these shortcuts to the launcher; reset
				// removes all dynamic shortcuts on logout.
				ShortcutInfo phonesShortcut = new ShortcutInfo.Builder(context.getApplicationContext(), "phone")
						.setShortLabel(context.getString(R.string.phone))
						.setIcon(Icon.createWithResource(context, R.drawable.calls_list))
						.setIntent(intent)
						.build();


				Intent intent2 = new Intent(Intent.ACTION_VIEW, null, context.getApplicationContext(), getMainActivityClass(context));
				intent2.putExtra("voicemail", true);

				ShortcutInfo vmShortcutInfo = new ShortcutInfo.Builder(context.getApplicationContext(), "voicemails")
						.setShortLabel(context.getString(R.string.voicemails))
						.setIcon(Icon.createWithResource(context, R.drawable.voicemail_list))
						.setIntent(intent2)
						.build();
				shortcutManager.setDynamicShortcuts(Arrays.asList(phonesShortcut, vmShortcutInfo));
			}


			Preferences.setSharedPreference(context, "shortcuts_version", 3L);

		}
	}

	/**
	 * Asks GalmeVanIntentService to log in with the given access token and account type. A result,
	 * if the service sends one, comes back through the optional ResultReceiver under the extra
	 * "rr". A null context makes this a no-op, and nothing is logged.
	 */
	public static void loginAccount(Context context, String session, String type,
			ResultReceiver resultReceiver) {

		if (context == null) {
			return;
		}

		events.logEvent("Login Account");

		Intent intent = new Intent(context, GalmeVanIntentService.class);
		intent.putExtra("login", true);
		intent.putExtra("type", type);
		intent.putExtra("access_token", session);

		if (resultReceiver != null) {
			intent.putExtra("rr", resultReceiver);
		}

		context.startService(intent);

	}

	/**
	 * Same flow as loginAccount, but the service is asked to create a new account and no
	 * credentials are sent.
	 */
	public static void registerAccount(Context context, ResultReceiver resultReceiver) {

		if (context == null) {
			return;
		}

		events.logEvent("Register Account");

		Intent intent = new Intent(context, GalmeVanIntentService.class);
		intent.putExtra("create_account", true);

		if (resultReceiver != null) {
			intent.putExtra("rr", resultReceiver);
		}

		context.startService(intent);

	}

	public static void strictMode() {
	}


	/**
	 * Reads the app name from the manifest meta-data key com.galmevan.application.name. Returns
	 * null when the key or the meta-data is absent, or when the package lookup fails.
	 */
	public static String getApplicationName(Context context) {

		String applicationName = null;

		try {

			ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = app.metaData;
			if (bundle != null) {
				applicationName = bundle.getString("com.galmevan.application.name");
			}

		} catch (PackageManager.NameNotFoundException e) {
			Log.e("YeloUtils", "getApplicationName error", e);
		}

		return applicationName;

	}

	/**
	 * Reports whether the stored client_session_timeout, a wall-clock time in milliseconds, has
	 * passed. A negative stored value means there is no timeout and returns false. When nothing is
	 * stored, the default is the current time itself, so 0 <= 0 and the session counts as timed
	 * out. For example, a value 1,000 ms ahead of now returns false, and one 1 ms behind now
	 * returns true.
	 */
	public static boolean isClientSessionTimeout(Context context) {

		// Check if user needs to log again on the server
		long currentTime = System.currentTimeMillis();
		long loginTimeout = Preferences.getLongSharedPreference(context, "client_session_timeout", currentTime);

		if (loginTimeout < 0) {
			return false;
		}

		// login timeout reach
		if ((loginTimeout - currentTime) <= 0) {
			return true;
		}

		return false;

	}

	/**
	 * Subject name carried by certificates from the default Android debug keystore; isDebug
	 * compares signing certificates against it.
	 */
	private static final X500Principal DEBUG_DN = new X500Principal("CN=Android Debug,O=Android,C=US");

	/**
	 * Returns true when any signing certificate of the installed package has the debug subject
	 * name, stopping at the first match. Errors in the package lookup or in certificate parsing
	 * are logged and give false.
	 */
	public static boolean isDebug(final Context context) {
		boolean ret = false;
		if (context == null) {
			return false;
		}
		try {
			final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			final CertificateFactory cf = CertificateFactory.getInstance("X.509");
			for (final Signature signature : packageInfo.signatures) {
				final InputStream stream = new ByteArrayInputStream(signature.toByteArray());
				final X509Certificate cert = (X509Certificate) cf.generateCertificate(stream);
				ret = cert.getSubjectX500Principal().equals(DEBUG_DN);
				CloseUtils.closeQuietly(stream);
				if (ret) {
					break;
				}
			}
		} catch (final PackageManager.NameNotFoundException | CertificateException e) {
			Log.e("YeloUtils", "isDebug: ", e);
		}

		return ret;
	}

	/**
	 * Opens the dialer with the number filled in. ACTION_DIAL needs no call permission, because
	 * the user still has to press call. NEW_TASK lets a non-activity context start it.
	 * Uri.fromParts escapes the number as the scheme-specific part, so characters such as # stay
	 * part of the number.
	 */
	public static void sendDialCommand(Context context, String number) {

		if (context == null) {
			return;
		}

		Intent callIntent = new Intent(Intent.ACTION_DIAL);
		callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Uri uri = Uri.fromParts("tel", number, "#");
		callIntent.setData(uri);

		context.startActivity(callIntent);

	}

	/**
	 * Logs the user out, wipes local state and relaunches the app. Each risky cleanup step has its
	 * own try, so one failure does not stop the rest.
	 */
	@SuppressWarnings("ResultOfMethodCallIgnored")
	public static void reset(Context context) {

		if (context == null) {
			return;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
			ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
			if (shortcutManager != null) {
				shortcutManager.removeAllDynamicShortcuts();
			}
		}

		try {
			// The open helper is closed before the database named yelo is deleted, so no open
			// connection is left on the removed file.
			GalmeVanApplication.getInstance(context).getSqlLiteOpenHelper().close();
			context.deleteDatabase("yelo");

		} catch (Exception e) {
			Log.e("YeloUtils", "Error deleting database", e);
		}

		// Clears the unread count shown on the launcher icon.
		ShortcutBadger.removeCount(context);


		try {
			VoicemailProviderHelpers.createPackageScopedVoicemailProvider(context).deleteAll();
		}catch (Exception e) {
			events.logError("Voicemails Clear", e);
			Log.e("YeloUtils", "Voicemails clear error", e);
		}

		try {
			TwilioPhone.getInstance(context).disconnect();
		}catch (Exception e) {
			events.logError("Twilio Logout", e);
			Log.e("YeloUtils", "Twilio logout error", e);
		}

		try {
			SyncUtils.deleteSyncAccount(context);
		} catch (Exception e) {
			events.logError("Sync error", e);
			Log.e("YeloUtils", "logout Sync error", e);
		}

		context.stopService(new Intent(context, GalmeVanService.class));

		// Only these keys are deleted. Settings outside the list, such as vibration, play_sounds,
		// device_id and phone_number, survive the reset.
		Preferences.deleteSharedPreference(context, "account_token", "account_id", "account_type",
				"account_name", "credit", "subscription_credits", "credit_expiration",
				"facebook_access_token", "evernote_token", "host_mode", "mode_selected",
				"last_message_time", "last_voicemail", "new_voicemail",
				"session_login", "user_session", "user_token", "user_token_refresh",
				"user_type", "user_full_name", "login_time",
				"is_provisioned_number", "missed_calls_count", "subscription", "contacts_last_update",
				"voicemail_number", "current_call_forwarding_number", "contacts_hash", "facebook_share",
				"twitter_share", "private_mode", "current_page", "use_transcription_field",
				"shortcuts_version", "roaming_detected", "has_pin", "carrier_details",
				"auto_login");


		// Deletes only files directly in the cache directory; subdirectories and their contents
		// stay in place.
		for (final File file : context.getCacheDir().listFiles()) {
			if (file.isFile()) {
				file.delete();
			}
		}

		// Finishes whatever activity UI tracks as current, so the relaunch below starts from a
		// fresh screen.
		Activity currentActivity = UI.getCurrentActivity();

		if (currentActivity != null) {
			currentActivity.finish();
		}

		// Clearing the cached client status stops getNetworkCountry from returning the
		// server-supplied country.
		GalmeVanClient.STATUS = null;
		restartApplication(context);

	}

	/**
	 * Starts the app's launcher activity with CLEAR_TOP, so if that activity is already in the
	 * task, the activities above it are removed.
	 */
	public static void restartApplication(Context context) {

		PackageManager pm = context.getPackageManager();
		Intent intent = pm.getLaunchIntentForPackage(context.getPackageName());
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);

	}

	/**
	 * Turns Wi-Fi off on the calling thread. A pool thread then waits 2 seconds, turns Wi-Fi back
	 * on, waits another 10 seconds and reports the device status to the server. Failures in either
	 * half are only logged.
	 */
	public static void resetWifi(final Context context) {

		try {

			events.logEvent("Reset Wifi");

			final WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			wifi.setWifiEnabled(false);

			Utils.startThread(new Runnable() {

				@Override
				public void run() {

					try {

						Thread.sleep(2000);

						wifi.setWifiEnabled(true);

						Thread.sleep(10000);

						GalmeVanClient.getInstance().sendDeviceStatus(null, false);

					} catch (Exception e) {
						Log.e("YeloUtils", "Error reseting wifi", e);
					}
				}
			});

		} catch (Exception e) {
			Log.e("YeloUtils", "Error reseting wifi", e);
		}
	}

	/**
	 * Default overload: credentials are returned only after a mode has been selected.
	 */
	public static Credentials getUserCredentials(Context context) {
		return getUserCredentials(context, false);
	}

	/**
	 * This method returns credentials object for registered users
	 *
	 * @param context        application context
	 * @param verifyRegister return the credentials even when no mode has been selected
	 * @return Credentials credentials object (session token, user type and refresh token)
	 **/
	public static Credentials getUserCredentials(final Context context, boolean verifyRegister) {
		//Check if user is already registered and has mode selected
		if (context == null) {
			return null;
		}

		if (!(isModeSelected(context) || verifyRegister)) {
			return null;
		}

		// Credentials exist only when a non-empty user_type is stored. The token and refresh token
		// are copied as stored and may each be null.
		String userType = Preferences.getSharedPreference(context, "user_type");
		Credentials cred = null;

		if (userType != null && userType.length() > 0) {
			cred = new Credentials();
			String userToken = Preferences.getSharedPreference(context, "user_token");
			String refreshToken = Preferences.getSharedPreference(context, "user_token_refresh");
			cred.setAccessToken(userToken);
			cred.setType(userType);
			cred.setRefreshToken(refreshToken);

		}
		return cred;
	}

	/**
	 * Prefers the application context, which outlives any activity, and falls back to the given
	 * context when there is none.
	 */
	public static Context getApplicationContext(final Context context) {
		Context appContext = context.getApplicationContext();
		if (appContext != null) {
			return appContext;
		} else {
			return context;
		}
	}

	/**
	 * Reads the host flag from the session the client last loaded. Gives false when no session is
	 * loaded or the flag is missing.
	 */
	public static boolean hasHost() {

		if (GalmeVanClient.CURRENT_SESSION != null) {
			return GalmeVanClient.CURRENT_SESSION.optBoolean("host", false);
		}

		return false;

	}

	/**
	 * True when any device read from the local database is marked as host. An empty or null list,
	 * or a database error, gives false.
	 */
	public static boolean hasHostDevices(Context context) {

		try {
			List<DeviceItem> deviceItems = GalmeVanApplication.getInstance(context).getSqlLiteOpenHelper()
					.readDevicesFromDatabase();

			if (deviceItems != null && !deviceItems.isEmpty()) {

				for (DeviceItem device : deviceItems) {
					if (device.isHost()) {
						return true;
					}
				}

			}

		} catch (Exception e) {
			Log.e("YeloUtils", "Has devices error", e);
			events.logError("HasDevice", e);
		}

		return false;

	}

	/**
	 * Check a user session information inside {@link Preferences}
	 *
	 * @param context Application context
	 * @return true if user is correctly registered and false if user is not registered
	 **/
	public static boolean hasAccount(final Context context) {
		// Only presence is checked, so any stored account_id, even an empty string, counts as an
		// account.
		String accountId = Preferences.getSharedPreference(context, "account_id");
		return accountId != null;
	}

	/**
	 * Shortcut that never finishes the caller and leaves the voicemail mode unset.
	 */
	public static boolean disableVoicemail(Context context, boolean force) {
		return disableVoicemail(context, force, false, null);
	}

	/**
	 * Dispatches an operation to remove call forwarding using provider methods
	 *
	 * @param context    The context used to open the voicemail provider.
	 * @param forceLogin Force voicemail login
	 * @return true if the operation was dispatched or confirmation was requested.
	 */
	public static boolean disableVoicemail(Context context, final boolean forceLogin, final boolean finishWhenDone, final String voicemailMode) {

		Log.d("YeloUtils", "Removing Voicemail");

		try {

			// Both mobile network availability and the recorded service state are required.
			// Otherwise the no-operator toast is shown and false is returned.
			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

			if (connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isAvailable() && isServiceOn()) {

				// Without an activity no dialog can be shown. The request is sent at once, and
				// notification id 15, shared with enableVoicemail, opens WizardEnableActivity.
				if (!isActivity(context)) {

					events.logEvent("Disable Call Forwarding", "force",
							String.valueOf(forceLogin));
					Intent intent = new Intent(context, GalmeVanIntentService.class);
					intent.putExtra("voicemail", false);

					if (voicemailMode != null) {
						intent.putExtra("voicemail_mode", voicemailMode);
					}

					intent.putExtra("force", forceLogin);
					context.startService(intent);

					Notifications
							.showNotification(15, context, R.string.call_forwarding_disabled,
									new Intent(context, WizardEnableActivity.class));

					return true;

				}

				// From an activity nothing is sent yet: a dialog asks first, and true is returned
				// as soon as it is shown. Only the positive button dispatches the request,
				// finishing the activity when finishWhenDone is set. The neutral button starts a
				// test call and the negative one opens settings.
				final Activity activity = (Activity) context;

				UI.getAlert(activity, R.string.call_forwarding, R.string.remove_call_forwarding, R.drawable.call_forwarding_list_white)
						.setPositiveButton(R.string.disable_call_forwarding, new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int whichButton) {

								Utils.playSonar(activity);

								UI.showLongToast(activity, R.string.call_forwarding_deactivating);

								events.logEvent("Disable Call Forwarding", "force",
										String.valueOf(forceLogin));
								Intent intent = new Intent(activity, GalmeVanIntentService.class);
								intent.putExtra("voicemail", false);

								if (voicemailMode != null) {
									intent.putExtra("voicemail_mode", voicemailMode);
								}

								intent.putExtra("force", forceLogin);
								activity.startService(intent);

								if (finishWhenDone) {
									activity.finish();
								}

							}
						})

						.setNeutralButton(R.string.test_voicemail,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										showTestVoicemailDlg(activity, null, null);
									}
								})

						.setNegativeButton(R.string.settings, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {

								Intent intent = new Intent(activity, getMainActivityClass(activity));
								intent.putExtra("settings", true);
								activity.startActivity(intent);

							}
						}).show();

				return true;

			} else {
				events.logEvent("Network unavailable");
				Log.e("YeloUtils", "Network connection not available");
				UI.showLongToast(context, R.string.no_operator);
				return false;
			}

		} catch (Exception e) {
			Log.e("YeloUtils", "Error removing call forwarding", e);
		}

		return false;
	}

	public static boolean removeCallForwarding(final Context context) {
		return removeCallForwarding(context, false);
	}

	/**
	 * Requests removal of call forwarding through GalmeVanIntentService with no dialog. The
	 * request is dispatched, and true returned, only when the service state is in service or not
	 * yet known.
	 */
	public static boolean removeCallForwarding(final Context context, final boolean forceLogin) {

		Log.d("YeloUtils","removing call forwarding");

		try {

			if (Utils.isServiceOn()) {

				events.logEvent("Remove Call Forwarding", "force",
						String.valueOf(forceLogin));
				Intent intent = new Intent(context, GalmeVanIntentService.class);
				intent.putExtra("call_forwarding", false);
				intent.putExtra("force", forceLogin);
				context.startService(intent);

				return true;

			}

		} catch (Exception e) {
			Log.e("YeloUtils", "Error removing call forwarding", e);
		}

		return false;
	}

	/**
	 * From API 28 the call is ended with TelecomManager.endCall. Any failure on either path,
	 * including reflection errors or a missing permission, is caught as Throwable and logged, so
	 * the call may stay up with no error reaching the caller.
	 */
	public static void hangupCall(Context context) {

		if (context == null) {
			return;
		}

		TelecomManager telecomManager;

		try {

			telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);

			if (telecomManager != null) {

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
					telecomManager.endCall();
				} else {
					// Older releases only expose endCall through the hidden ITelephony interface
					TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
					Class c = Class.forName(telephonyManager.getClass().getName());
					Method m = c.getDeclaredMethod("getITelephony");
					m.setAccessible(true);
					ITelephony telephonyService = (ITelephony) m.invoke(telephonyManager);
					telephonyService.endCall();
				}

			}

		} catch (Throwable t) {
			Log.w("YeloUtils","hangupCall" + t.getMessage(),t);
			events.logError("hangupCall", t);
		}

	}

	/**
	 * With READ_PHONE_STATE granted, the id is derived from the Android id and the telephony
	 * device id. Otherwise, or if that path throws, a random UUID created once and kept under
	 * device_id is used. The value a device gets therefore depends on whether the permission was
	 * granted at the time of the call.
	 */
	@SuppressLint("MissingPermission")
	public static String getDeviceId(Context context) {

		String newDeviceId, deviceId = null, androidId = null;

		try {

			if (hasPermissionGranted(context, Manifest.permission.READ_PHONE_STATE)) {
				TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				deviceId = telephonyManager.getDeviceId();

				androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
				// The Android id hash fills the high 64 bits, sign-extended from int. The device
				// id hash fills the upper half of the low 64 bits, leaving the last 32 bits zero.
				// If either id is null, hashCode throws and the stored id is used instead.
				return new UUID(androidId.hashCode(), ((long) deviceId.hashCode() << 32)).toString();
			}


		} catch (Exception e) {

			events.logError("Device ID", e);
			Log.e("YeloUtils", "getDeviceId: " + e.getMessage(), e);

		}

		newDeviceId = Preferences.getSharedPreference(context, "device_id");

		if (newDeviceId == null) {
			newDeviceId = UUID.randomUUID().toString();
			Preferences.setSharedPreference(context, "device_id", newDeviceId);
		}

		return newDeviceId;

	}

	/**
	 * @param date         Date in miliseconds
	 * @param referenceDay Reference date in miliseconds
	 * @return Returns the difference in days
	 */
	public static int getDays(long date, long referenceDay) {
		// Each time is truncated to whole days since the epoch before subtracting, so this counts
		// UTC midnights crossed, not 24-hour spans. For example, a date of 82,800,000 ms (23:00 on
		// day 0) and a reference of 90,000,000 ms (01:00 on day 1) give 1 - 0 = 1, although they
		// are two hours apart. A reference before the date gives a negative result.
		return (int) (TimeUnit.DAYS.convert(referenceDay, TimeUnit.MILLISECONDS) - TimeUnit.DAYS.convert(date, TimeUnit.MILLISECONDS));
	}

	/**
	 * Null becomes an empty string. A longer string is cut so that the result, ellipsis included,
	 * is exactly maxLenght characters: "abcdefghij" with 8 gives "abcde...".
	 */
	public static String trimString(String originalString, int maxLenght) {

		if (originalString == null) {
			return "";
		}

		if (originalString.length() > maxLenght) {
			return originalString.substring(0, maxLenght - 3) + "...";
		}

		return originalString;

	}

	public static String getNetworkCountry(Context context) {
		return getNetworkCountry(context, false);
	}

	/**
	 * Parses with no default region, so only numbers written with a leading + and a country code
	 * parse. Other numbers are logged and give null. For example, +12125550100 gives "US".
	 */
	public static String getCountryCodeFromNumber(String number) {

		try {

			Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(number, null);
			return phoneUtil.getRegionCodeForNumber(phoneNumber);

		} catch (NumberParseException e) {
			Log.e("YeloUtils", "getCountryCodeFromNumber: " + number, e);
		}

		return null;

	}

	/**
	 * Lenient variant: uses the SIM country and returns the input unchanged if anything throws.
	 */
	public static String getInternationalNumber(Context context, final String number) {
		try {
			return getInternationalNumber(context, number, false);
		} catch (Exception ex) {
			return number;
		}
	}

	/**
	 * countryCheck picks the country source in getNetworkCountry: true uses the network the phone
	 * is attached to, false uses the SIM. A null or empty number, or a null context, gives null.
	 */
	public static String getInternationalNumber(final Context context, final String number, boolean countryCheck) throws NumberParseException {

		if (number == null || number.length() == 0 || context == null) {
			return null;
		}

		return getInternationalNumber(number, getNetworkCountry(context, countryCheck));

	}

	/**
	 * Same as the overload above, with strict passed through, but the context is not checked for
	 * null.
	 */
	public static String getInternationalNumber(final Context context, final String number, boolean countryCheck, boolean strict) throws NumberParseException {

		if (number == null || number.length() == 0) {
			return null;
		}

		return getInternationalNumber(number, getNetworkCountry(context, countryCheck), strict);

	}

	private static String getInternationalNumber(String number, String country) throws NumberParseException {
		return getInternationalNumber(number, country, false);
	}

	/**
	 * Core of the number conversion. The order is: cache hit, then a number starting with a letter
	 * returned unchanged, then a leading minus mapped to "Unknown", then parse and format as
	 * E.164. For example, "(212) 555-0100" with country "US" becomes "+12125550100" and is cached
	 * under "(212) 555-0100US". With strict set, a NumberParseException is rethrown; without it, a
	 * failure returns the input unchanged and nothing is cached.
	 */
	private static String getInternationalNumber(String number, String country, boolean strict) throws NumberParseException {

		if (number == null || number.length() == 0) {
			return null;
		}

		String key = number + country;
		String internationalNumber = INTERNATIONAL.get(key);

		if (!isEmpty(internationalNumber)) {
			return internationalNumber;
		}

		char firstChar = number.charAt(0);

		if (Character.isLetter(firstChar)) {
			return number;
		}

		if (firstChar == '-') {
			return "Unknown";
		}

		try {

			// The country applies only to numbers without a leading +. A number with + and a
			// country code parses the same under any country.
			Phonenumber.PhoneNumber numberProto = phoneUtil.parse(number, country);

			if (!phoneUtil.isValidNumber(numberProto) && strict) {
				throw new IllegalArgumentException("Invalid number " + numberProto);
			}

			String formatedNumber = phoneUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.E164);

			if (!isEmpty(formatedNumber)) {

				INTERNATIONAL.put(key, formatedNumber);
				return formatedNumber;

			}

		} catch (NumberParseException e) {
			Log.w("YeloUtils", "Error parsing number " + number, e);
			if (strict) {
				throw e;
			}

		} catch (Throwable ex) {
			Log.w("YeloUtils", "Error parsing number " + number, ex);
		}

		return number;

	}

	public static String getPrettyNumber(Context context, String number) {
		return getPrettyNumber(context, number, false);
	}

	public static String getPrettyNumber(Context context, String number, boolean countryCheck) {

		if (number == null || number.length() == 0) {
			return null;
		}

		return getPrettyNumber(number, getNetworkCountry(context, countryCheck));

	}

	/**
	 * Display variant of getInternationalNumber, with the same checks and caching. It uses
	 * INTERNATIONAL format with spacing, such as "+1 212-555-0100", and any failure returns the
	 * input.
	 */
	public static String getPrettyNumber(String number, String country) {

		if (number == null || number.length() == 0) {
			return null;
		}

		String key = number + country;
		String prettyNumber = PRETTY_NUMBERS.get(key);

		if (!isEmpty(prettyNumber)) {
			return prettyNumber;
		}

		char firstChar = number.charAt(0);

		if (Character.isLetter(firstChar)) {
			return number;
		}

		if (firstChar == '-') {
			return "Unknown";
		}

		try {

			Phonenumber.PhoneNumber numberProto = phoneUtil.parse(number, country);
			prettyNumber = phoneUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);

			if (!isEmpty(prettyNumber)) {

				PRETTY_NUMBERS.put(key, prettyNumber);
				return prettyNumber;

			}

		} catch (Exception e) {
			Log.w("YeloUtils", "Error parsing number " + number, e);

		}

		return number;

	}

	/**
	 * Resolves the two-letter country used as the default region for parsing. Outside host mode, a
	 * country in the client's last STATUS wins. Otherwise the telephony service gives the network
	 * country (countryCheck) or the SIM country, upper-cased. If that is empty, the country comes
	 * from the configuration's mobile country code through MccTable. The result is stored in
	 * COUNTRY, so a lookup that throws returns the previously resolved country, or null if there
	 * is none.
	 */
	public static String getNetworkCountry(Context context, boolean countryCheck) {

		if (!isHostMode(context)) {
			if (GalmeVanClient.STATUS != null) {
				String country = GalmeVanClient.STATUS.optString("country",
						null);

				if (country != null) {
					return country;
				}

			}
		}

		try {

			TelephonyManager mobile = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

			if (countryCheck) {
				COUNTRY = mobile.getNetworkCountryIso().toUpperCase();
			} else {
				COUNTRY = mobile.getSimCountryIso().toUpperCase();
			}

			if (COUNTRY == null || COUNTRY.isEmpty()) {
				COUNTRY = MccTable.countryCodeForMcc(context.getResources().getConfiguration().mcc);
				if (COUNTRY != null) {
					COUNTRY = COUNTRY.toUpperCase();
				}
			}

		} catch (Exception e) {
			Log.e("YeloUtils", "Country network error", e);
			events.logError("Country Network Error", e);
		}

		return COUNTRY;

	}

	/**
	 * True while no service state has been recorded yet, so an unknown state does not block
	 * requests. Otherwise only STATE_IN_SERVICE counts.
	 */
	public static boolean isServiceOn() {
		return GalmeVanStateListener.CURRENT_SERVICE_STATE == null || GalmeVanStateListener.CURRENT_SERVICE_STATE.getState() == ServiceState.STATE_IN_SERVICE;
	}

	/**
	 * Only the exact MOBILE type counts. Numbers libphonenumber classes as FIXED_LINE_OR_MOBILE,
	 * as it does US numbers, return false.
	 */
	public static boolean isMobileNumber(Phonenumber.PhoneNumber numberProto) {
		return PhoneNumberUtil.PhoneNumberType.MOBILE == phoneUtil.getNumberType(numberProto);
	}

	/**
	 * Parses with no default region, so a number without a leading + fails, is logged and returns
	 * false.
	 */
	public static boolean isMobileNumber(String number) {

		PhoneNumberUtil.PhoneNumberType numberType = null;

		try {
			Phonenumber.PhoneNumber numberProto = phoneUtil.parse(number, null);
			numberType = phoneUtil.getNumberType(numberProto);

		} catch (NumberParseException e) {
			Log.w("YeloUtils", "Invalid invitation number " + number, e);
		}

		return PhoneNumberUtil.PhoneNumberType.MOBILE.equals(numberType);


	}

	/**
	 * False for both INVISIBLE and GONE.
	 */
	public static boolean isVisible(View view) {
		return !(view.getVisibility() != View.VISIBLE);
	}

	public static void setSubscription(Context context, boolean active) {
		Preferences.setSharedPreference(context, "subscription", active);
	}

	/**
	 * Any failure, including a missing telephony service, is treated as not roaming.
	 */
	public static boolean isRoaming(Context context) {
		try {
			return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).isNetworkRoaming();
		} catch (Throwable e) {
			Log.e("YeloUtils", "Roaming error", e);
		}
		return false;
	}

	public static boolean hasPermissionGranted(Context context, String permission) {
		if (context == null) {
			return false;
		}
		return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
	}

	public static void openMarket(Context context) {

		if (context == null) {
			return;
		}

		try {

			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse("market://details?id=" + context.getPackageName()));
			context.startActivity(i);

		} catch (Exception ex) {
			Log.e("YeloUtils", "openMarket: " + ex.getMessage(), ex);
		}

	}



	/**
	 * Places the call directly. ACTION_CALL needs the CALL_PHONE permission; without it, the
	 * SecurityException is logged and a not-allowed toast is shown.
	 */
	public static void sendCallCommand(final Context context, final String number) {

		if (context == null) {
			return;
		}

		Intent intent = new Intent(Intent.ACTION_CALL);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Uri uri = Uri.fromParts("tel", number, "#");
		intent.setData(uri);

		try {
			context.startActivity(intent);
		} catch (SecurityException se) {
			events.logError("sendCallCommand", se);
			UI.showLongToast(context, R.string.action_not_allowed);
		}

	}

	/**
	 * A missing response gives "(not available)", and a response without error_code gives
	 * "missing".
	 */
	public static String getErroCode(final JSONObject response) {

		if (response == null) {
			return "(not available)";
		}

		return response.optString("error_code", "missing");

	}

	/**
	 * Examples: 45 gives "45s". 60 gives "60s", because minutes start only above 60. 90 gives "1m
	 * 30s" and 119 gives "1m 59s". From 120 on only minutes are shown, so 150 gives "2m". Null,
	 * zero or negative input gives an empty string.
	 */
	public static String getDurationText(final Integer seconds) {
		String durationText = "";
		if (seconds != null && seconds > 0) {
			if (seconds >= 120) {
				durationText = String.format(Locale.US, "%dm", seconds / 60);
			} else if (seconds > 60) {
				durationText = String.format(Locale.US, "%dm %02ds", seconds / 60, seconds % 60);
			} else {
				durationText = String.format(Locale.US, "%ds", seconds);
			}
		}
		return durationText;
	}

	/**
	 * Atomic, so concurrent callers never get the same id.
	 */
	public static int getNewIntentId() {
		return PENDING_NOTIFICATION_ID.incrementAndGet();
	}

	/**
	 * Falls back from the alarm sound to the notification sound, then to the ringtone. The stream
	 * raised to full volume follows the choice: STREAM_RING for the alarm and ringtone cases,
	 * STREAM_NOTIFICATION for the notification sound. The raised volume is a device setting that
	 * stopAlarm does not restore. Notification 12 opens the main activity with the alarm extra.
	 */
	private static void playAlarm(final Context context) {

		if (context == null) {
			return;
		}

		Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
		int alarmStreamType = AudioManager.STREAM_RING;

		// Fall back to the notification sound, then to the ringtone
		if (alert == null) {

			alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			if (alert == null) {
				alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
			} else {
				alarmStreamType = AudioManager.STREAM_NOTIFICATION;
			}

		}

		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		int maxVolume = audioManager.getStreamMaxVolume(alarmStreamType);
		audioManager.setStreamVolume(alarmStreamType, maxVolume, 0);

		// The ringtone is built from the application context and kept in the static field, so
		// stopAlarm and isAlarmPlaying can reach it from any screen.
		ringtone = RingtoneManager.getRingtone(getApplicationContext(context), alert);
		ringtone.play();

		Intent showTaskIntent = new Intent(context, getMainActivityClass(context));
		showTaskIntent.putExtra("alarm", true);

		Notifications.showNotification(context, Notifications.getNotification(context, R.string.alarm_playing, showTaskIntent),
				12
		);

	}

	/**
	 * Clears the field as well as stopping the sound, so the next toogleAlarm starts the alarm
	 * again. Notification 12 is cancelled even when nothing was playing.
	 */
	public static void stopAlarm(final Context context) {

		if (ringtone != null) {
			ringtone.stop();
			ringtone = null;
		}

		Notifications.cancel(12, context);

	}

	/**
	 * Decides from the stored ringtone, not from whether it is still sounding. Returns true after
	 * starting and false after stopping.
	 */
	public static boolean toogleAlarm(Context context) {

		if (ringtone == null) {
			playAlarm(context);
			return true;
		} else {
			stopAlarm(context);
		}

		return false;
	}

	public static boolean isAlarmPlaying(Context context) {
		return ringtone != null && ringtone.isPlaying();
	}

	/**
	 * Does nothing when the vibration preference is off (it defaults to on). The duration is in
	 * milliseconds, and vibrator errors are logged, not thrown.
	 */
	public static void vibrate(Context context, int time) {

		if (!Preferences.getBooleanSharedPreference(context, "vibration", true)) {
			return;
		}

		if (context != null) {

			try {
				((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(time);
			} catch (Exception e) {
				Log.e("YeloUtils", "Vibration error", e);
				events.logError("Vibration Error", e);
			}

		}

	}

	private static void playSound(final Context context, final String auditFileName) {
		playSound(context, auditFileName, 0.05f);
	}

	/**
	 * Honors the play_sounds preference, which defaults to on. Plays an asset file on the shared
	 * player at the given volume, 0.0 to 1.0 per channel, and prepare runs synchronously on the
	 * calling thread. AssetManager.openFd works only for assets stored uncompressed in the APK.
	 * Any failure is logged and no sound plays.
	 */
	private static void playSound(final Context context, final String auditFileName, float volume) {

		if (!Preferences.getBooleanSharedPreference(context, "play_sounds", true)) {
			return;
		}

		Log.i("YeloUtils", "playing Sound: " + auditFileName);

		try {

			if (mediaPlayer != null) {
				mediaPlayer.stop();
				mediaPlayer.release();
			}

			mediaPlayer = new MediaPlayer();
			AssetFileDescriptor file = context.getAssets().openFd(auditFileName);
			mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			// The player is safe to use once setDataSource returns, so the asset descriptor can be
			// closed before prepare.
			file.close();
			mediaPlayer.prepare();
			mediaPlayer.setVolume(volume, volume);
			mediaPlayer.start();

		} catch (Exception e) {
			Log.e("YeloUtils", "Error playing file " + auditFileName, e);
		}

	}

	public static void playError(Context context) {
		playSound(context, "error.mp3");
	}

	public static void playSonar(Context context) {
		playSound(context, "sonar.mp3");
	}

	public static void playPhonnix(Context context) {
		playSound(context, "beep1.mp3");
	}

	/**
	 * Start and end tones play at 0.02, quieter than the 0.05 default.
	 */
	public static void playStart(Context context) {
		playSound(context, "start.mp3", 0.02f);
	}

	public static void playEnd(Context context) {
		playSound(context, "end.mp3", 0.02f);
	}



	/**
	 * An empty array, which a cancelled permission request delivers, counts as denied, as does any
	 * single denied entry.
	 */
	public static boolean checkPermissions(final int[] grantResults) {

		// Verify that each required permission has been granted, otherwise return false.
		if (grantResults == null || grantResults.length == 0) {
			return false;
		}

		for (int result : grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}

		return true;

	}

	/**
	 * Check if a number is a valid phone number for the current network country
	 *
	 * @param context application context
	 * @param number to verify
	 * @return boolean true if the phone number is valid.
	 */
	public static boolean isValid(Context context, String number) {

		if (isEmpty(number)){
			return false;
		}

		// The region is the SIM-based country from getNetworkCountry, so a national number is
		// judged by that country's numbering plan. A number with + and a country code is judged on
		// its own. Parse errors give false.
		try {
			Phonenumber.PhoneNumber numberProto = phoneUtil.parse(number, getNetworkCountry(context));
			if (phoneUtil.isValidNumber(numberProto)) {
				return true;
			}
		} catch (Exception e) {
			Log.w("YeloUtils", "Error parsing number " + number, e);
		}

		return false;

	}

	/**
	 * In host mode the system SMS app is opened for the address and null is returned. Otherwise
	 * the in-app dialog, which sends through the client, is returned.
	 */
	public static AlertDialog composeSms(final Activity activity, final String address) {

		if (isHostMode(activity)) {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("sms:" + address));
				activity.startActivity(intent);
			} catch (Exception e) {
				events.logError("Compose SMS", e.getMessage(), e);
				UI.showShortToast(activity, R.string.sms_error);
			}

			return null;

		} else {
			return showSmsDialog(activity, address);
		}

	}

	/**
	 * Builds the SMS dialog with a contact header. The draft is saved to sms_text on every
	 * non-empty change and restored the next time the dialog opens. Sending or cancelling deletes
	 * it, but dismissing the dialog another way keeps it. Emptying the field keeps the last
	 * non-empty draft stored.
	 */
	public static AlertDialog showSmsDialog(final Activity activity, final String address) {

		ContactsManager contactsManager = ContactsManagerFactory.getContactsManager(activity);
		ContactDetails contactDetails = contactsManager.getContactDetails(activity, address);

		final EditText text = new EditText(activity);
		text.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String text = s.toString();
				if (text.length() > 0) {
					Preferences.setSharedPreference(activity, "sms_text", text);
				}
			}
		});

		String smsText = Preferences.getSharedPreference(activity, "sms_text");

		if (smsText != null) {
			text.append(smsText);
		}

		text.setMinLines(3);

		LayoutInflater inflater = activity.getLayoutInflater();
		View header = inflater.inflate(R.layout.sms_title, null);

		ImageView imgContact = (ImageView) header.findViewById(R.id.imageContact);
		Bitmap bitmap = contactsManager.getContactBitmap(activity, address, true, true, 128);
		if (bitmap != null) {
			imgContact.setImageBitmap(bitmap);
		}

		TextView textName = (TextView) header.findViewById(R.id.textName);
		textName.setText(contactDetails.getName());

		TextView textNumber = (TextView) header.findViewById(R.id.textNumber);
		textNumber.setText(address);

		return new AlertDialog.Builder(activity)
				.setTitle(activity.getString(R.string.send_sms) + " " + contactDetails.getName() + "(" + address + ")")
				.setCustomTitle(header)
				.setView(text)
				.setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {

						// The draft is cleared before the empty check, so pressing send on a blank
						// message also discards the saved text.
						String msg = text.getText().toString().trim();

						Preferences.deleteSharedPreference(activity, "sms_text");

						if (msg.length() <= 0) {
							return;
						}

						try {

							// request_id and action are both send_sms. The client receives the
							// message under the "sms" type on a pool thread, off the dialog's UI
							// thread.
							final JSONObject messageParams = new JSONObject();
							messageParams.put("request_id", "send_sms");
							messageParams.put("action", "send_sms");
							messageParams.put("text", msg);
							messageParams.put("address", address);

							startThread(new Runnable() {

								@Override
								public void run() {
									GalmeVanClient.getInstance().sendMessage("sms", messageParams);
								}
							});

						} catch (Exception e) {
							Log.e("YeloUtils", "Inbox error", e);
						}

					}
				})

				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Preferences.deleteSharedPreference(activity, "sms_text");
					}
				}).show();

	}

	/**
	 * Schedules GalmeVanService with the notification extra set, using request code 2.
	 */
	public static void startGalmeVanService(Context context) {
		try {

			Intent intent = new Intent(context, GalmeVanService.class);
			intent.putExtra("notification", true);

			AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			PendingIntent p = PendingIntent.getService(context, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			// Starts the service through an alarm 100 ms from now rather than directly; each kind of
			// start has its own request code, so only a pending one of the same kind is replaced.
			alarm.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 100, p);

		} catch (Exception ex) {
			events.logError("Start GalmeVan Service", ex);
			Log.e("YeloUtils", "startGalmeVanService", ex);
		}
	}

	/**
	 * Schedules the caller's intent the same way, with request code 0. PendingIntent matching
	 * ignores extras, so a second call with an intent for the same component and action within 100
	 * ms replaces the pending one, and the later extras win.
	 */
	public static void startGalmeVanService(Context context, Intent intent) {
		try {

			AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			PendingIntent p = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			alarm.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 100, p);

		} catch (Exception ex) {
			events.logError("Start GalmeVan Service", ex);
			Log.e("YeloUtils", "startGalmeVanService", ex);
		}
	}

	/**
	 * Same scheduling, with request code 4 and the notification_cancel extra.
	 */
	public static void hideGalmeVanService(Context context) {

		try {

			Intent intent = new Intent(context, GalmeVanService.class);
			intent.putExtra("notification_cancel", true);

			AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			PendingIntent p = PendingIntent.getService(context, 4, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			alarm.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 100, p);

		} catch (Exception ex) {
			events.logError("Start GalmeVan Service", ex);
			Log.e("YeloUtils", "startGalmeVanService", ex);
		}
	}

	/**
	 * Opens the phone screen of the main activity with the number as the address extra. It is
	 * synchronized on the Utils class, like callNumber and callPhonnix.
	 */
	public static synchronized void showPhone(Context context, String number) {

		if (context == null) {
			return;
		}

		Intent showTaskIntent = new Intent(context, getMainActivityClass(context));
		showTaskIntent.putExtra("phone", true);
		showTaskIntent.putExtra("address", number);
		context.startActivity(showTaskIntent);

	}

	/**
	 * Open a link with the default handler for the URI.
	 **/
	public static void openExternalUrl(Context context, String uri) {
		openExternalUrl(context, uri, false);
	}

	/**
	 * Hands the URI to whatever app handles it; fullscreen only adds a force_fullscreen extra for
	 * handlers that read it. Missing handlers and malformed URIs are logged.
	 */
	public static void openExternalUrl(final Context context, String uri, boolean fullscreen) {

		if (context == null) {
			return;
		}

		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(uri));
		if (fullscreen) {
			i.putExtra("force_fullscreen", true);
		}
		try {
			context.startActivity(i);
		} catch (Exception e) {
			Log.e("YeloUtils", "openExternalUrl: " + uri, e);
			events.logError("openExternalUrl", e);
		}

	}

	/**
	 * Multiplies by the display density and truncates: 24 dp at density 2.0 gives 48 px, and 15 dp
	 * at 1.5 gives 22 px.
	 */
	public static int convertDpToPixel(Context context, int dp) {
		Resources r = context.getResources();
		return (int) (dp * r.getDisplayMetrics().density);
	}

	/**
	 * Opens the URL inside the app's WebActivity with a title, not in an external browser.
	 * NEW_TASK lets a non-activity context start it.
	 */
	public static void openUrl(Context context, String url, String title) {

		if (context == null) {
			return;
		}

		Intent webIntent = new Intent(context, WebActivity.class);
		webIntent.putExtra("url", url);
		webIntent.putExtra("title", title);
		webIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(webIntent);

	}

	/**
	 * Scales the bitmap to 1024 px wide, keeping the aspect ratio, so 4000 x 3000 becomes 1024 x
	 * 768 and smaller images are enlarged. It then compresses to JPEG from quality 50, stepping
	 * down by 5 until the data is at most 102400 bytes. At most ten attempts run, the last at
	 * quality 5, and that result is returned even if it is still larger.
	 */
	public static byte[] getWallpaperData(Bitmap bitmap) {

		int defaultResize = 1024;
		int jpegQuality = 50;
		byte[] data = null;

		int newHeight = (defaultResize * bitmap.getHeight()) / bitmap.getWidth();
		Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, defaultResize, newHeight, false);

		// Lower the JPEG quality until the image fits in 100 KB
		do {

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			resizedBitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, baos);
			data = baos.toByteArray();

			jpegQuality -= 5;

		} while (data != null && data.length > 102400 && jpegQuality > 0);

		return data;

	}

	/**
	 * Offline, it shows a long snackbar whose retry repeats this call with the same arguments, and
	 * returns false. Turning recording on asks for confirmation first: cancel unchecks the switch,
	 * and OK sends the setting through SettingsUpdateTask. Turning it off sends the setting at
	 * once. True means a dialog was shown or the update was started, not that the server accepted
	 * it.
	 */
	public static boolean activateCallRecording(final Activity activity, final boolean isChecked, final SwitchCompat switchButton) {

		if (!isNetworkAvailable(activity)) {
			UI.showSnackLong(activity, activity.getString(R.string.no_internet), activity.getString(R.string.retry),
					new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Utils.activateCallRecording(activity, isChecked, switchButton);
						}
					});
			return false;
		}

		if (isChecked) {

			AlertDialog.Builder alert = UI.getAlert(activity, activity.getString(R.string.call_recording),
					activity.getResources().getString(R.string.call_recording_alert),
					R.drawable.calls_recording_list_white);

			if (alert != null) {

				alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						events.logEvent("Call Rec Cancel");
						switchButton.setChecked(false);
					}
				});

				alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						events.logEvent("Call Rec On");
						try {
							JSONObject settings = new JSONObject();
							settings.put("call_recording", isChecked);
							startAsyncTask(activity, new SettingsUpdateTask(activity, switchButton),
									new JSONObject[]{settings});
						} catch (Exception e) {
							Log.e("YeloUtils", "Unexpected exception", e);
						}
					}
				});

				alert.show();

			}

			events.logEvent("Call Rec Alert");

		} else {

			events.logEvent("Call Rec Off");

			try {
				JSONObject settings = new JSONObject();
				settings.put("call_recording", isChecked);
				startAsyncTask(activity, new SettingsUpdateTask(activity, switchButton), new JSONObject[]{settings});
			} catch (Exception e) {
				Log.e("YeloUtils", "Unexpected exception", e);
			}

		}

		return true;

	}

	/**
	 * Places an outgoing call through the service after several gates: network connectivity, a
	 * verified phone_number, a valid number and an optional caller-id prompt. It is synchronized
	 * on the Utils class, so callers of this, callPhonnix and showPhone run one at a time.
	 */
	public static synchronized void callNumber(final Context context, final String address) {

		if (context == null) {
			return;
		}

		if (!isNetworkAvailable(context)) {
			if (!(context instanceof Activity)) {
				UI.showShortToast(context, R.string.no_internet);
			} else {
				UI.showSnack(((Activity) context).getWindow().getDecorView().findViewById(android.R.id.content),
						context.getString(R.string.no_internet), context.getString(R.string.retry),
						new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								Utils.callNumber(context, address);
							}
						}, 5000);
			}
			return;
		}

		String phoneNumber = Preferences.getSharedPreference(context, "phone_number", null);

		if (phoneNumber != null && phoneNumber.length() > 0) {

			String internationalNumber;

			try {
				events.logEvent("Call Number", "roaming", isRoaming(context), "wifi", isWifiConnected(context));
				// Strict conversion makes a parse failure land here, and the raw address is used
				// instead. isValid below then decides whether the call goes ahead.
				internationalNumber = getInternationalNumber(context, address, false, true);
			} catch (Exception e) {
				Log.e("PhoneFragment", "Invalid number", e);
				internationalNumber = address;
			}

			if (internationalNumber != null && isValid(context, internationalNumber)) {

				List<NumberItem> numbers = GalmeVanApplication.getInstance(context).getSqlLiteOpenHelper()
						.readNumbersFromDatabase();

				// A default number usable as caller id
				boolean callerIdConfigured = false;

				if (numbers != null && !numbers.isEmpty()) {
					for (NumberItem item : numbers) {
						if (item.isDefaultNumber() && (item.isCallerId() || item.isVoip())) {
							callerIdConfigured = true;
							break;
						}
					}
				}

				// The prompt appears only when select_caller_id is on (it defaults to on), at
				// least one number is stored, the context is an activity and no default number is
				// a caller id or VoIP number. Yes opens the numbers screen without calling, Never
				// turns the prompt off and calls, and Not now just calls. Those two buttons pass
				// the address as typed to TwilioPhone, not the converted number.
				if (Preferences.getBooleanSharedPreference(context, "select_caller_id", true) && numbers != null
						&& numbers.size() > 0 && context instanceof Activity && !callerIdConfigured) {

					AlertDialog.Builder alert = UI.getAlert((Activity) context, R.string.configure_caller_id);

					alert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							Intent intent = new Intent(context, GalmeVanMainActivity.class);
							intent.putExtra("numbers", true);
							context.startActivity(intent);
							Preferences.setSharedPreference(context, "numbers_demo", false);
						}
					});

					alert.setNeutralButton(R.string.never, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							Preferences.setSharedPreference(context, "select_caller_id", false);
							TwilioPhone.getInstance(context).call(address);
						}
					});

					alert.setNegativeButton(R.string.not_now, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							TwilioPhone.getInstance(context).call(address);
						}
					});

					alert.show();

				} else {

					// Otherwise the converted number goes to GalmeVanService with number_call set.
					Intent intent = new Intent(context, GalmeVanService.class);
					intent.putExtra("number_call", true);
					intent.putExtra("number", internationalNumber);
					context.startService(intent);

				}

				return;

			}

			UI.showShortToast(context, R.string.invalid_number);
			return;

		}

		// No verified phone number: an activity gets a dialog leading to the verification screen,
		// and any other context gets a toast.
		events.logEvent("Number not verified");
		Log.i("PhoneFragment", "Number not verified");

		if (context instanceof Activity) {

			final Activity activity = (Activity) context;

			UI.getAlert(activity, R.string.numbers, R.string.verify_number_explain, R.drawable.numbers_list_white)
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							Intent intent = new Intent(activity, getMainActivityClass(activity));
							intent.putExtra("numbers", true);
							intent.putExtra("show_verify", true);
							activity.startActivity(intent);
						}
					}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}).show();

		} else {
			UI.showLongToast(context, R.string.verify_number_explain_toast);
		}

	}

	/**
	 * Same gates as callNumber, without the caller-id prompt, and it needs an activity for its
	 * snackbar and dialog. If conversion throws, internationalNumber keeps the raw input. A valid
	 * number goes to GalmeVanService as yelo_number, with yelo_call set.
	 */
	public static synchronized void callPhonnix(final Activity activity, final String number) {

		if (activity == null) {
			return;
		}

		if (!isNetworkAvailable(activity)) {
			UI.showSnack(activity.getWindow().getDecorView().findViewById(android.R.id.content),
					activity.getString(R.string.no_internet), activity.getString(R.string.retry),
					new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Utils.callPhonnix(activity, number);
						}
					}, 5000);
			return;
		}

		String phoneNumber = Preferences.getSharedPreference(activity, "phone_number", null);

		if (phoneNumber != null && phoneNumber.length() > 0) {

			String internationalNumber = number;

			try {
				events.logEvent("Call Yelo", "roaming", isRoaming(activity), "wifi", isWifiConnected(activity));
				internationalNumber = getInternationalNumber(activity, number, false, true);
			} catch (Exception e) {
				Log.e("PhoneFragment", "Invalid number", e);
			}

			if (internationalNumber != null && isValid(activity, internationalNumber)) {
				Intent intent = new Intent(activity, GalmeVanService.class);
				intent.putExtra("yelo_call", true);
				intent.putExtra("yelo_number", internationalNumber);
				activity.startService(intent);
				return;
			}

			UI.showShortToast(activity, R.string.invalid_number);
			return;

		}

		events.logEvent("Number not verified");
		Log.i("PhoneFragment", "Number not verified");

		UI.getAlert(activity, R.string.numbers, R.string.verify_number_explain, R.drawable.numbers_list_white)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						Intent intent = new Intent(activity, getMainActivityClass(activity));
						intent.putExtra("numbers", true);
						intent.putExtra("show_verify", true);
						activity.startActivity(intent);
					}
				}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).show();

	}

	/**
	 * Returns false and shows a Login snackbar when no account_token is stored. Otherwise returns
	 * true, without checking the token with the server.
	 */
	public static boolean checkAccountToken(final Activity activity) {

		if (getAccountToken(activity) == null) {
			UI.showSnackLong(activity, activity.getString(R.string.not_authenticated), "Login",
					new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							UI.startLogin(activity, true, false);
						}
					});
			return false;
		}

		return true;

	}

	/**
	 * True when the loaded session lists verified numbers. Otherwise it falls back to any number
	 * in the local database, and a database error gives false.
	 */
	public static boolean checkNumbers(Context context) {

		JSONObject session = GalmeVanClient.CURRENT_SESSION;
		JSONArray verifiedNumbers = session == null ? null : session.optJSONArray("verified_numbers");

		if (verifiedNumbers != null && verifiedNumbers.length() > 0) {
			return true;
		}

		try {
			List<NumberItem> numbers = GalmeVanApplication.getInstance(context).getSqlLiteOpenHelper()
					.readNumbersFromDatabase();
			return numbers != null && numbers.size() > 0;
		} catch (Exception e) {
			Log.e("YeloUtils", "checkNumbers: " + e.getMessage(), e);
			events.logError("CheckNumbers", e);
			return false;
		}

	}

	public static boolean enableVoicemail(Context context, String voicemailNumber, boolean force) {
		// No mode: GalmeVanIntentService uses the one the user chose ("call_forwarding_mode").
		return enableVoicemail(context, voicemailNumber, false, null, force);
	}

	public static boolean enableVoicemail(Context context, String voicemailNumber, boolean finishWhenDone, String voicemailMode) {
		return enableVoicemail(context, voicemailNumber, finishWhenDone, voicemailMode, false);
	}

	/**
	 * Requires a non-null context and voicemail number, then a verified phone_number. With the
	 * mobile network and service up, the request goes to GalmeVanIntentService at once, with no
	 * confirmation dialog. A non-activity gets notification 15, replacing a disable notification
	 * with the same id; an activity is finished only when finishWhenDone is set. Returns true only
	 * when the request was dispatched.
	 */
	public static boolean enableVoicemail(Context context, String voicemailNumber, final boolean finishWhenDone,
			String voicemailMode, boolean force) {

		if (context == null) {
			return false;
		}

		if (voicemailNumber == null) {
			return false;
		}

		events.logEvent("Enable Voicemail");

		String phoneNumber = Preferences.getSharedPreference(context, "phone_number", null);

		if (phoneNumber != null && phoneNumber.length() > 0) {

			try {

				ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

				if (connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isAvailable() && isServiceOn()) {

					playSonar(context);
					UI.showLongToast(context, R.string.voicemail_activate);

					Intent intent = new Intent(context, GalmeVanIntentService.class);
					intent.putExtra("voicemail", true);
					intent.putExtra("force", force);
					intent.putExtra("voicemail_number", voicemailNumber);
					intent.putExtra("voicemail_mode", voicemailMode);
					context.startService(intent);

					if (!isActivity(context)) {
						Notifications.showNotification(15, context, R.string.call_forwarding_enabled,
								new Intent(context, WizardEnableActivity.class));
					} else if (finishWhenDone) {
						((Activity) context).finish();
					}

					return true;

				}

				events.logEvent("Network unavailable");
				Log.e("YeloUtils", "Network connection not available");
				UI.showLongToast(context, R.string.no_operator);
				return false;

			} catch (Exception e) {
				Log.e("YeloUtils", "enable voicemail error", e);
				return false;
			}

		}

		events.logEvent("Number not verified");
		Log.i("YeloUtils", "Number not verified");

		if (!isActivity(context)) {
			UI.showLongToast(context, R.string.verify_number_explain);
		} else {

			final Activity activity = (Activity) context;

			// When getAlert returns null, no dialog appears and false is still returned.
			AlertDialog.Builder alert = UI.getAlert(activity, R.string.add_number, R.string.verify_number_explain,
					R.drawable.numbers_list_white);

			if (alert != null) {
				alert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						Intent intent = new Intent(activity, GalmeVanMainActivity.class);
						intent.putExtra("verify_number", true);
						activity.startActivity(intent);
						if (finishWhenDone) {
							activity.finish();
						}
					}
				}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						if (finishWhenDone) {
							activity.finish();
						}
					}
				}).show();
			}

		}

		return false;

	}

	/**
	 * Does not switch Wi-Fi itself; GalmeVanService receives the wifi extra with the requested
	 * state.
	 */
	public static void enableWifi(Context context, boolean enable) {

		if (context == null) {
			return;
		}

		try {
			events.logEvent("Enable Wifi Host");
			Intent intent = new Intent(context, GalmeVanService.class);
			intent.putExtra("wifi", enable);
			context.startService(intent);
		} catch (Exception e) {
			Log.e("YeloUtils", "Error enabling wifi", e);
		}

	}

	public static String getAccountId(Context context) {
		return Preferences.getSharedPreference(context, "account_id");
	}

	public static String getAccountToken(Context context) {
		return Preferences.getSharedPreference(context, "account_token");
	}

	/**
	 * Sum of purchased and subscription credits. Each stored long is truncated to int before
	 * adding.
	 */
	public static int getAvailableCredits(Context context) {
		return Preferences.getLongSharedPreference(context, "credit", 0L).intValue()
				+ Preferences.getLongSharedPreference(context, "subscription_credits", 0L).intValue();
	}

	/**
	 * Returns the first session user whose type is 1, the value getUserType labels Facebook. Gives
	 * null when there is no session or no such user.
	 */
	public static JSONObject getFacebookUser() {

		JSONObject session = GalmeVanClient.CURRENT_SESSION;

		if (session == null) {
			return null;
		}

		JSONArray users = session.optJSONArray("users");

		if (users != null) {
			for (int i = 0; i < users.length(); i++) {
				JSONObject user = users.optJSONObject(i);
				if (user != null && user.optInt("type") == 1) {
					return user;
				}
			}
		}

		return null;

	}

	/**
	 * Same search as getFacebookUser, but only reports whether a match exists.
	 */
	public static boolean hasFacebookAccount() {

		JSONObject session = GalmeVanClient.CURRENT_SESSION;

		if (session == null) {
			return false;
		}

		JSONArray users = session.optJSONArray("users");

		if (users != null) {
			for (int i = 0; i < users.length(); i++) {
				JSONObject user = users.optJSONObject(i);
				if (user != null && user.optInt("type") == 1) {
					return true;
				}
			}
		}

		return false;

	}

	/**
	 * Never returns null. If the package lookup fails, a placeholder with versionName "unknown"
	 * and versionCode -1 is returned.
	 */
	public static PackageInfo getPackageInfo(Context context) {

		PackageInfo packageInfo;

		try {
			packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			packageInfo = new PackageInfo();
			packageInfo.versionName = "unknown";
			packageInfo.versionCode = -1;
		}

		return packageInfo;

	}

	public static boolean hasSubscription(Context context) {
		return Preferences.getBooleanSharedPreference(context, "subscription", false);
	}

	public static boolean isActivity(Context context) {
		return context instanceof Activity;
	}

	/**
	 * Null and the empty string count as empty; whitespace does not.
	 */
	public static boolean isEmpty(String value) {
		if (value == null) {
			return true;
		}
		return value.isEmpty();
	}

	/**
	 * Matches build fingerprints of stock emulator images by these fixed prefixes and substrings.
	 */
	public static boolean isEmulator() {
		return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("sdk_google")
				|| Build.FINGERPRINT.contains("sdk_gphone");
	}

	/**
	 * Defaults differ per flag: host_mode and private_mode default to true, mode_selected to
	 * false. A fresh install therefore counts as host mode with no mode chosen.
	 */
	public static Boolean isHostMode(Context context) {
		return Preferences.getBooleanSharedPreference(context, "host_mode", true);
	}

	public static boolean isICS() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
	}

	public static boolean isJellyBeanMR2() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
	}

	public static Boolean isModeSelected(Context context) {
		return Preferences.getBooleanSharedPreference(context, "mode_selected", false);
	}

	/**
	 * A thrown exception is logged and treated as connected, so callers go ahead rather than block
	 * on a failed check.
	 */
	public static boolean isNetworkAvailable(Context context) {

		try {
			NetworkInfo activeNetworkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
					.getActiveNetworkInfo();
			return activeNetworkInfo != null && activeNetworkInfo.isConnected();
		} catch (Exception e) {
			events.logError("isNetworkAvailable", e);
			return true;
		}

	}

	/**
	 * Any stored phone_number counts, even an empty one. callNumber and enableVoicemail also
	 * require it to be non-empty.
	 */
	public static boolean isNumberVerified(Context context) {
		return Preferences.getSharedPreference(context, "phone_number", null) != null;
	}

	public static boolean isPaused(Context context) {
		return GCMHandlerManagerFactory.getHandlerManager(context).getHandler().isPaused();
	}

	public static Boolean isPrivateMode(Context context) {
		return Preferences.getBooleanSharedPreference(context, "private_mode", true);
	}

	/**
	 * True for the large and xlarge size classes, which compare at or above
	 * SCREENLAYOUT_SIZE_LARGE within the screen-layout mask.
	 */
	public static boolean isTablet(Context context) {
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
				>= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * A network id of -1 means Wi-Fi is not associated with any configured network.
	 */
	public static boolean isWifiConnected(Context context) {
		WifiInfo connectionInfo = ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE))
				.getConnectionInfo();
		return connectionInfo != null && connectionInfo.getNetworkId() != -1;
	}

	/**
	 * Opens a fixed video link fullscreen in whatever app handles it and logs the event.
	 */
	public static void openYoutubeVideo(Activity activity) {
		events.logEvent("Watch Youtube");
		openExternalUrl(activity, "https://www.youtube.com/watch?v=ydzWE5QxFKQ", true);
	}

	public static void registerGCM(Context context) {
		registerGCM(context, true);
	}

	/**
	 * Starts RegistrationIntentService each time it is called.
	 */
	public static void registerGCM(Context context, boolean force) {
		Log.i("YeloUtils", "Registering to GCM");
		context.startService(new Intent(context, RegistrationIntentService.class));
	}

	/**
	 * Builds a spinner of the user's non-VoIP numbers, reading them from the database when none
	 * are passed. On confirmation, it asks the client to place a test voicemail call to the chosen
	 * number. finalNumbers and spinnerItems are filled in the same order, so a spinner position
	 * indexes finalNumbers directly.
	 */
	public static void showTestVoicemailDlg(final Activity activity, String number, List<NumberItem> numbers) {

		if (numbers == null || numbers.isEmpty()) {
			numbers = GalmeVanApplication.getInstance(activity).getSqlLiteOpenHelper().readNumbersFromDatabase();
		}

		List<Map<String, String>> spinnerItems = new ArrayList<>();
		final List<String> finalNumbers = new ArrayList<>();
		String selectedNumber = null;

		if (numbers != null) {

			boolean numberFound = false;

			for (NumberItem item : numbers) {

				if (item.isVoip()) {
					continue;
				}

				finalNumbers.add(item.getNumber());

				Map<String, String> map = new ArrayMap<>(2);
				map.put("text", getPrettyNumber(activity, item.getNumber()));

				if (!isEmpty(item.getTitle())) {
					map.put("subText", item.getTitle());
				} else {
					map.put("subText", getCountryCodeFromNumber(item.getNumber()));
				}

				spinnerItems.add(map);

				// Preselect the requested number, otherwise the default one
				if (item.getNumber().equals(number)) {
					selectedNumber = item.getNumber();
					numberFound = true;
					continue;
				}

				// A default number seen before the match is overwritten by the match, and defaults
				// after a match are ignored. With no match, the last default number in the list
				// wins.
				if (!numberFound && item.isDefaultNumber()) {
					selectedNumber = item.getNumber();
				}

			}

		}

		View view = activity.getLayoutInflater().inflate(R.layout.test_number_dlg, null);
		final Spinner spinnerNumbers = (Spinner) view.findViewById(R.id.testNumber);

		SimpleAdapter adapter = new BoldTitleSpinnerAdapter(activity, spinnerItems);
		adapter.setDropDownViewResource(android.R.layout.simple_list_item_2);
		spinnerNumbers.setAdapter(adapter);

		int selectedIndex = finalNumbers.indexOf(selectedNumber);

		// Index 0 is what the spinner shows anyway, and -1 (nothing chosen) must not be applied,
		// so only positive indexes are set.
		if (selectedIndex > 0) {
			spinnerNumbers.setSelection(selectedIndex, true);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setView(view);

		builder.setPositiveButton(R.string.test_voicemail, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {

				int position = spinnerNumbers.getSelectedItemPosition();
				String testNumber = null;

				try {

					if (position < 0) {
						throw new IllegalArgumentException("Invalid position: " + position);
					}

					testNumber = finalNumbers.get(position);

					// Formatted to E.164 using the SIM country. A parse failure, like an empty
					// spinner, ends in the invalid-number toast.
					Phonenumber.PhoneNumber numberProto = phoneUtil.parse(testNumber, getNetworkCountry(activity, false));
					final String e164Number = phoneUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.E164);

					// The test call runs on a pool thread, and its outcome is reported by toast.
					startThread(new Runnable() {
						@Override
						public void run() {
							if (!GalmeVanClient.getInstance().testVoicemail(e164Number)) {
								UI.showLongToast(activity, R.string.test_voicemail_call_failed);
							} else {
								UI.showLongToast(activity, R.string.test_voicemail_call);
							}
						}
					});

				} catch (Exception e) {
					UI.showLongToast(activity, R.string.invalid_number);
					Log.w("YeloUtils", "Error parsing number " + testNumber, e);
				}

			}
		});

		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});

		builder.show();

	}

	/**
	 * From API 11 the task runs on the shared thread-pool executor, so several tasks can run in
	 * parallel instead of one after another on the default serial executor. Any failure, such as
	 * executing a task that has already started, is logged and shown as an unknown-error toast.
	 */
	@SafeVarargs
	@TargetApi(11)
	public static <T> void startAsyncTask(Context context, AsyncTask<T, ?, ?> task, T... params) {

		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
			} else {
				task.execute(params);
			}
		} catch (Throwable e) {
			Log.e("YeloUtils", "startAsyncTask: ", e);
			events.logError("StartAsync Thread", e);
			UI.showShortToast(context, R.string.unknown_error);
		}

	}

	/**
	 * The launcher badge shows new voicemails plus missed calls, cast to int. Errors from
	 * ShortcutBadger are logged, not thrown.
	 */
	public static void updateBadge(Context context) {

		long count = Preferences.getLongSharedPreference(context, "new_voicemail", 0L)
				+ Preferences.getLongSharedPreference(context, "missed_calls_count", 0L);

		try {
			ShortcutBadger.applyCount(context, (int) count);
		} catch (Throwable e) {
			Log.e("YeloUtils", "updateBadge: error", e);
			events.logError("Update Badge", e);
		}

	}

	/**
	 * Sends the push registration id to GalmeVanIntentService. With a null id, only the
	 * update_regid flag is sent.
	 */
	public static void updateRegistration(Context context, String registrationId) {

		if (context == null) {
			return;
		}

		Intent intent = new Intent(context, GalmeVanIntentService.class);
		intent.putExtra("update_regid", true);

		if (registrationId != null) {
			intent.putExtra("reg_id", registrationId);
		}

		context.startService(intent);

	}

	/**
	 * Form-encodes as UTF-8, so spaces become +, and "a b&c" gives "a+b%26c". Null gives an empty
	 * string.
	 */
	public static String urlEncode(String value) {
		return urlEncode(value, "");
	}

	private static String urlEncode(String value, String defaultValue) {

		if (value == null) {
			return defaultValue;
		}

		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.e("YeloUtils", "Url encoding error");
			return null;
		}

	}

	/**
	 * True if any of the five call-forwarding mode flags is set.
	 */
	public static boolean wasCallForwardingActivated(Context context) {

		if (context == null) {
			return false;
		}

		return Preferences.getBooleanSharedPreference(context, "cf_gsm_unreachable_mode", false)
				|| Preferences.getBooleanSharedPreference(context, "cf_gsm_missed_mode", false)
				|| Preferences.getBooleanSharedPreference(context, "cf_custom_mode", false)
				|| Preferences.getBooleanSharedPreference(context, "cf_gsm_conditional_mode", false)
				|| Preferences.getBooleanSharedPreference(context, "cf_gsm_mode", false);

	}

	/**
	 * Maps the numeric user type from session data to a provider label. 1 is the type
	 * getFacebookUser looks for, and unmapped values give "Unknown".
	 */
	public static String getUserType(int type) {
		switch (type) {
			case 1:
				return "Facebook";
			case 2:
				return "Twitter";
			case 3:
				return "Google";
			case 4:
				return "Live";
			default:
				return "Unknown";
		}
	}

}
