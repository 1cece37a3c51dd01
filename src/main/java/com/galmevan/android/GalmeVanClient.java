/*
 * Wraps the app's HTTP API in one process-wide object. Each public call reads the stored account
 * token, builds a form-encoded, JSON or query-string request, and passes it down the
 * getJSON/getUrl overload chain. That chain ends in one HttpURLConnection routine, which sets
 * timeouts, follows redirects, retries I/O failures and saves token cookies. Replies come back as
 * JSONObject, and isOK plus handleResponse turn server error codes into side effects such as a
 * pause, a login prompt or a local reset. A gzip file cache in the app cache directory, keyed by
 * an MD5 of the URL, backs the price, rate, stats and contact reads, and two in-memory maps hold
 * rates and looked-up names. setContext has to run before any other call, because nearly every
 * method goes through getContext().
 */
package com.galmevan.android;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.support.v4.util.ArrayMap;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.galmevan.android.data.ContactStats;
import com.galmevan.android.data.NumberItem;
import com.galmevan.android.gcm.GCMBroadcastReceiver;
import com.galmevan.android.gcm.GCMHandlerManagerFactory;
import com.galmevan.android.twilio.TwilioPhone;
import com.galmevan.android.utils.CloseUtils;
import com.galmevan.android.utils.Credentials;
import com.galmevan.android.utils.Events;
import com.galmevan.android.utils.FileUtils;
import com.galmevan.android.utils.Preferences;
import com.galmevan.android.utils.SignatureUtils;
import com.galmevan.android.utils.SimpleMD5;
import com.galmevan.android.utils.UI;
import com.galmevan.android.utils.UrlDataListener;
import com.galmevan.android.utils.Utils;
import com.galmevan.android.widget.GalmeVanWidgetProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GalmeVanClient {

    /**
     * Holds the application context given to setContext. It is null until setContext runs, so
     * getContext() throws NullPointerException before then. Once the system clears the soft
     * reference, getContext() returns null.
     */
    private static SoftReference<Context> contextSoftReference;
    private static final DateFormat DATE_FORMAT = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.MEDIUM,
            SimpleDateFormat.MEDIUM);

    static {
        contextSoftReference = null;
    }

    /**
     * Session JSON read by getBooleanAccountSetting. updateSettings replaces its "settings" entry
     * with the server's copy after an OK reply.
     */
    public static JSONObject CURRENT_SESSION;
    public static JSONObject STATUS;
    /**
     * Time in milliseconds of the last message from a host. shouldSendStatus treats zero or less
     * as meaning no host message has been recorded.
     */
    public static long LAST_HOST_MESSAGE;
    public static long LAST_STATUS_MESSAGE;

    private static final GalmeVanClient INSTANCE;

    static {
        // Built during class initialisation, so the constructor copies Utils.events as it stands
        // at that moment.
        INSTANCE = new GalmeVanClient();
    }

    private boolean loggedIn;
    /**
     * Source of the random 100 to 599 ms pause that getUrl waits before each retry.
     */
    private Random random = new Random();
    /**
     * Per-process memory cache from number to rate. getNumberRate stores only positive rates, so a
     * number whose rate came back as -1 or 0 is asked for again on each call.
     */
    private final Map<String, Integer> cachedNumberRates;
    /**
     * Maps a number to a caller name. lookupNumber fills it with non-empty names only, and nothing
     * here ever removes an entry.
     */
    private final Map<String, String> LOOKUPS;
    private final Events events;

    static {
        CURRENT_SESSION = null;
        STATUS = null;
        LAST_HOST_MESSAGE = 0L;
        LAST_STATUS_MESSAGE = 0L;
    }

    public GalmeVanClient() {
        cachedNumberRates = new ArrayMap<>();
        this.LOOKUPS = new HashMap();
        // Copies the reference once. If Utils.events is reassigned later, this instance keeps the
        // old object, while the static isOK reads Utils.events directly each time.
        this.events = Utils.events;
    }

    private boolean cacheExists(final String url) {
        try {
            final File cacheDir = getContext().getCacheDir();
            // Checks only that the cache file exists, not how old it is. The file is named by the
            // MD5 of the full URL string, and getContacts uses this check to decide whether to
            // read the local copy at all.
            return new File(cacheDir, SimpleMD5.MD5(url)).exists();
        } catch (final Exception e) {
            Log.e("GalmeVanClient", "cacheExists: ", e);
        }
        return false;
    }

    public static Boolean getBooleanAccountSetting(final String name,
                                                   final Boolean defaultValue) {
        // Falls back to defaultValue when there is no session or it has no settings object.
        // Otherwise optBoolean still returns defaultValue when the key is missing or cannot be
        // read as a boolean.
        if (CURRENT_SESSION == null || !CURRENT_SESSION.has("settings")) {
            return defaultValue;
        }
        return CURRENT_SESSION.optJSONObject("settings").optBoolean(name,
                defaultValue);
    }

    public static Context getContext() {
        // Throws NullPointerException if setContext has not run yet, and returns null after the
        // soft reference is cleared. Most callers in this class dereference the result at once.
        return contextSoftReference.get();
    }

    /**
     * Returns the instance created at class load. The constructor is public, so other instances
     * can exist, but this method always hands out the same one.
     */
    public static GalmeVanClient getInstance() {
        return INSTANCE;
    }

    public static List<String> getNumbers(
            final JSONObject voicemailInfo) throws JSONException {
        // Always returns a list, empty for null input, so callers can iterate without a null
        // check.
        final List<String> numbers = new ArrayList<>();
        if (voicemailInfo == null) {
            return numbers;
        }
        Log.i("GalmeVanClient", "Twilio voicemail number available " + voicemailInfo.toString());
        final JSONArray jsonNumbers = voicemailInfo.optJSONArray("numbers");
        // A non-empty "numbers" array wins, and the single "number" field is used only when the
        // array is absent or empty. For {"numbers":["n1","n2"],"number":"n3"} the result is [n1,
        // n2]; for {"number":"n3"} it is [n3]; for {} it is empty.
        if (jsonNumbers != null && jsonNumbers.length() != 0) {
            for (int i = 0; i < jsonNumbers.length(); ++i) {
                // getString throws JSONException for an element it cannot return as a string, and
                // that exception leaves this method, which declares it.
                numbers.add(jsonNumbers.getString(i));
            }
        } else {
            final String singleNumber = voicemailInfo.optString("number", null);
            if (singleNumber != null) {
                numbers.add(singleNumber);
            }
        }
        return numbers;
    }

    private static String intToIp(final int i) {
        // The address comes with its first octet in the low byte, so the bytes are read from low
        // to high. Each & 0xFF also drops the sign bits that the arithmetic shift copies in.
        // Example: 0x0100A8C0 yields 192.168.0.1.
        return (i & 0xFF) + "." + (i >> 8 & 0xFF) + "." + (i >> 16 & 0xFF) + "."
                + (i >> 24 & 0xFF);
    }

    public static boolean isOK(final JSONObject jsonObject) {
        // A null reply counts as failure, so callers can pass getJSON results in directly without
        // their own null check.
        if (jsonObject == null) {
            return false;
        }
        try {
            Log.w("GalmeVanClient", "JSON response:" + jsonObject.toString());
            final String status = jsonObject.optString("status", "");
            // The status match ignores case, unlike checkCredit and the voicemail calls, which
            // compare with "OK" exactly.
            if ("OK".equalsIgnoreCase(status)) {
                return true;
            }
            final Object errorCode = jsonObject.opt("error_code");
            // An expired token only removes the stored "account_token" preference here. The method
            // still returns false, and other error codes are left to handleResponse.
            if ("token_expired".equals(errorCode)) {
                Preferences.deleteSharedPreference(getContext(),
                        "account_token");
            }
        } catch (final Exception e) {
            // Exceptions are logged and reported as not OK instead of being thrown to the caller.
            Utils.events.logError("isOK", e);
        }
        return false;
    }

    /**
     * Forwards the clientId argument into the registration slot of sendChannel, which becomes the
     * form field client_id. The channelType and name arguments are passed on as-is, and messageId
     * is always null.
     */
    private JSONObject sendChannelExtra(final JSONObject json, final String channelType,
                                        final String name, final String clientId) {
        return this.sendChannel(json, channelType, name, clientId, null);
    }

    public static void setContext(final Context applicationContext) {
        // Keeps the application context rather than the given one, so passing an Activity does not
        // leave that Activity referenced.
        GalmeVanClient.contextSoftReference = new SoftReference<>(applicationContext.getApplicationContext());
    }

    private boolean shouldSendStatus() {
        // check whether the service is paused
        if (GCMHandlerManagerFactory.getHandlerManager(getContext()).getHandler().isPaused()) {
            Log.w("GalmeVanClient", "Should not send status, app is paused");
            return false;
        }

        // Status is sent when no host message was ever recorded, or when the last one is at most
        // 1,800,000 ms (30 minutes) old. With LAST_HOST_MESSAGE 10 minutes back the result is
        // true; 40 minutes back it is false.
        final long currentTime = System.currentTimeMillis();
        if (GalmeVanClient.LAST_HOST_MESSAGE <= 0L) {
            // I don't have messages from host
            return true;
        }
        if (currentTime - GalmeVanClient.LAST_HOST_MESSAGE <= 1800000L) {
            // host responded recently
            return true;
        }
        return false;
    }

    public JSONObject addBlockedNumber(final String number) {
        try {
            final String accessToken = Utils.getAccountToken(getContext());

            if (accessToken == null) {
                Log.e("GalmeVanClient", "Error sending channel timeout: Invalid Access Token");
                return null;
            }

            // The token and number are URL-encoded into a form body. Passing (Locale) null makes
            // String.format apply no locale-specific formatting.
            final String data = String.format((Locale) null, "debug=1&token=%s&number=%s", URLEncoder.encode(accessToken, "UTF-8"),
                    URLEncoder.encode(number, "UTF-8"));
            // Returns the raw reply, OK or not, without going through handleResponse. Null means
            // there was no token, the request failed or an exception occurred.
            return this.getJSON(new URL("https://api.callservice.example/api/blocked/numbers/add"), data);

        } catch (final Exception e) {
            Log.e("GalmeVanClient", "Add blocked list Error: " + e.getMessage(), e);
        }
        return null;
    }


    public boolean addCredit(final String orderId, final String sku, final String android_id) {

        // Returns false at once when there is no token. All four arguments must be non-null,
        // because URLEncoder.encode throws on null and the catch then returns false.
        final String accountToken = Utils.getAccountToken(getContext());
        if (accountToken == null) {
            return false;
        }
        try {

            final String data = String.format((Locale) null,
                    "token=%s&order=%s&sku=%s&guid=%s",
                    URLEncoder.encode(accountToken, "UTF-8"), URLEncoder.encode(orderId, "UTF-8"),
                    URLEncoder.encode(sku, "UTF-8"), URLEncoder.encode(android_id, "UTF-8"));

            final JSONObject response = this.getJSON(new URL("https://api.callservice.example/api/account/credits"), data);
            if (response == null) {
                return false;
            }
            // Success needs both an OK status and a positive credit. An OK reply with credit 0 or
            // no credit field still returns false and leaves the stored preferences as they were.
            if (isOK(response)) {
                final int credit = response.optInt("credit", 0);
                if (credit > 0) {
                    Preferences.setSharedPreference(getContext(), "credit", credit);
                    // optLong yields 0 when the reply has no expiration, and that 0 is what gets
                    // stored.
                    Preferences.setSharedPreference(getContext(), "credit_expiration", response.optLong("credit_expiration"));
                    return true;
                }
            }


        } catch (final Exception e) {
            this.events.logError("Add Credit", e);
            Log.e("GalmeVanClient", "Add Credit Error: ", e);
        }
        return false;
    }

    public JSONObject buyNumber(final String number) {
        Log.i("GalmeVanClient", "buy number");
        try {
            final String accountToken = Utils.getAccountToken(getContext());
            if (accountToken == null) {
                return null;
            }

            // The only parameters are %s arguments, so formatting without an explicit locale gives
            // the same text as the (Locale) null calls elsewhere.
            final String data = String.format("token=%s&number=%s", URLEncoder.encode(accountToken, "UTF-8"),
                    URLEncoder.encode(number, "UTF-8"));
            // The reply is returned as-is, so the caller has to check its status.
            return this.getJSON(new URL("https://api.callservice.example/api/twilio/number/buy"), data);

        } catch (final Exception e) {
            this.events.logError("Buy Number", e);
            Log.e("GalmeVanClient", "Buy Number", e);
        }
        return null;
    }

    public void checkCache() {
        this.events.logEvent("Check Cache");
        // Files last modified more than 2,592,000,000 ms (30 days) before now are deleted. A file
        // written 31 days ago is removed; one written 29 days ago stays.
        final long currentTime = System.currentTimeMillis();
        final File cacheDir = getContext().getCacheDir();
        try {
            final File[] files = cacheDir.listFiles();
            int deletedFiles = 0;
            // listFiles returns null when the directory cannot be read, so a null array and an
            // empty one both skip the loop.
            if (files != null && files.length > 0) {
                for (int length = files.length,
                     i = 0; i < length; ++i) {
                    final File file = files[i];
                    final long lastModified = file.lastModified();
                    if (lastModified < currentTime - 2592000000L) {
                        file.delete();
                        ++deletedFiles;
                    }
                }
                // An event is logged only when at least one file was deleted.
                if (deletedFiles > 0) {
                    this.events.logEvent("Deleted Cache Files", "files",
                            deletedFiles);
                }
            }
        } catch (final Exception e) {
            this.events.logError("Invalidate Cache", e);
            Log.w("GalmeVanClient", "Invalidate Cache error", e);
        }
    }

    public int checkCredit() {
        Log.i("GalmeVanClient", "Checking credit");
        // There are three kinds of result. It returns -1 when there is no token or no reply, and 0
        // on an exception or a non-OK status. Otherwise it returns the sum of plain and
        // subscription credit.
        int credit = 0;
        int subscriptionCredit = 0;
        try {
            final String accountToken = Utils.getAccountToken(getContext());
            if (accountToken == null) {
                Log.e("GalmeVanClient", "Error checking credit: Invalid credentials");
                return -1;
            }

            final String url = String.format((Locale) null,
                    "https://api.callservice.example/api/account/credit?token=%s",
                    new Object[]{URLEncoder.encode(accountToken, "UTF-8")});
            final JSONObject response = this.getJSON(new URL(url));
            if (response == null) {
                return -1;
            }
            final Object status = response.opt("status");
            // Compares with "OK" exactly, so a lower-case status counts as failure here even
            // though isOK would accept it.
            if ("OK".equals(status)) {
                Log.i("GalmeVanClient", "credit retrieves: " + response.toString(4));
                credit = response.optInt("credit", 0);
                subscriptionCredit = response.optInt("subscription", 0);
                // Both balances are saved before they are summed. A reply with credit 120 and
                // subscription 30 stores 120 and 30 and returns 150.
                Preferences.setSharedPreference(getContext(), "credit", credit);
                Preferences.setSharedPreference(getContext(), "subscription_credits", subscriptionCredit);
            }
        } catch (final Exception e) {
            Log.e("GalmeVanClient", "Check credit: " + e.getMessage(), e);
            return 0;
        }
        return credit + subscriptionCredit;
    }

    public JSONObject checkFacebookPost(final String postId, final String accessToken) {
        this.events.logEvent("Facebook Credits");
        final String accountToken = Utils.getAccountToken(getContext());
        if (accountToken == null) {
            return null;
        }
        try {
            // A null post id is sent as an empty value. The Facebook access token is encoded
            // through Utils.urlEncode as given.
            final String post = (postId == null) ? "" : postId;
            String data = "token=" + Utils.urlEncode(accountToken) + "&post=" + Utils.urlEncode(post);
            data = data + "&access_token=" + Utils.urlEncode(accessToken);
            // Returns the raw reply. No status check or handleResponse runs here.
            return this.getJSON(new URL("https://api.callservice.example/api/account/credits/facebook"), data);
        } catch (final Exception e) {
            this.events.logError("Facebook credits", e);
            Log.e("GalmeVanClient", "Facebook credits Error: ", e);
            return null;
        }
    }

    public boolean checkFacebookToken(final String token) {
        try {
            // Calls the Graph API /me endpoint directly with the user's token. A null reply makes
            // optString throw NullPointerException, which the catch turns into false.
            final String facebookId = this.getJSON(new URL("https://graph.facebook.com/me?access_token=" + URLEncoder.encode(token, "UTF-8"))).optString("id");
            // optString returns an empty string when there is no id, so only a non-empty id counts
            // as a valid token.
            return facebookId != null && facebookId.length() > 0;
        } catch (final Exception e) {
            Log.e("GalmeVanClient", "Error checking facebook token", e);
            return false;
        }
    }

    public JSONObject checkTwitterPost(Long tweetId, String screenName) {
        this.events.logEvent("Twitter Credits");
        final String accountToken = Utils.getAccountToken(getContext());
        if (accountToken == null) {
            return null;
        }
        try {
            // Null arguments become a post id of 0 and an empty handle, so the form always carries
            // both fields.
            final Long post = (tweetId == null) ? Long.valueOf(0) : tweetId;
            final String handle = (screenName == null) ? "" : screenName;
            String data = "token=" + Utils.urlEncode(accountToken) + "&post=" + post;
            data += ("&handle=" + Utils.urlEncode(handle));
            return this.getJSON(new URL("https://api.callservice.example/api/account/credits/twitter"), data);
        } catch (final Exception e) {
            this.events.logError("Facebook credits", e);
            Log.e("GalmeVanClient", "Facebook credits Error: ", e);
            return null;
        }
    }

    public JSONObject createAccount() {
        // start is used only by the finally block, which logs the elapsed time on every exit path,
        // including the exception path.
        final long start = System.currentTimeMillis();
        try {
            final TelephonyManager telephonyManager = (TelephonyManager) getContext().getSystemService("phone");
            // The SIM country may be null. It is then sent empty; otherwise it is upper-cased.
            final String countryIso = telephonyManager.getSimCountryIso();
            final String version = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
            final String application = Utils.getApplicationName(getContext());
            // A missing application name or missing credentials abort by exception. The catch logs
            // the exception, reports it through events and returns null.
            if (application == null) {
                throw new IllegalStateException("Invalid application name");
            }
            final Credentials credentials = Utils.getUserCredentials(getContext());
            if (credentials == null) {
                throw new IllegalStateException();
            }
            final String url = String.format("%s/api/account/create", "https://api.callservice.example");
            String data = String.format("protocol=1&version=%s&application=%s&country=%s&type=%s&client_id=%s&host=true", version, application,
                    (countryIso == null) ? "" : countryIso.toUpperCase(), credentials.getType(), Utils.getDeviceId(getContext()));
            // An auth code, when present, is sent instead of the access token; the two are never
            // sent together.
            if (!Utils.isEmpty(credentials.getAuthCode())) {
                data = data + "&auth_code=" + URLEncoder.encode(credentials.getAuthCode(), "UTF-8");
            } else {
                data = data + "&access_token=" + URLEncoder.encode(credentials.getAccessToken(), "UTF-8");
            }
            Log.d("GalmeVanClient", "calling registration url " + url);
            // Goes through the shared instance from getInstance() rather than this.
            return getInstance().getJSON(new URL(url), data);
        } catch (final Exception e) {
            Log.e("GalmeVanClient", "Create Account response Error: ", e);
            this.events.logError("Create Account Error", e);
            return null;
        } finally {
            final long end = System.currentTimeMillis();
            Log.i("GalmeVanClient", "Total upload time: " + (end - start));
        }
    }

    public boolean deleteAccount() {
        this.events.logEvent("Delete Account");
        final String token = Utils.getAccountToken(getContext());
        // With no token there is nothing to delete on the server, and this case counts as success.
        if (token == null) {
            return true;
        }
        try {
            // The Facebook login session is logged out only when private mode is off and
            // auto_login is false. The login behaviour is set to WEB_ONLY just before logOut.
            if (!Utils.isPrivateMode(getContext()) && !Preferences.getBooleanSharedPreference(getContext(), "auto_login", false)) {
                LoginManager.getInstance().setLoginBehavior(LoginBehavior.WEB_ONLY);
                LoginManager.getInstance().logOut();
            }

            final String data = String.format((Locale) null, "token=%s", URLEncoder.encode(token, "UTF-8"));
            final JSONObject json = this.getJSON(new URL("https://api.callservice.example/api/account/delete"), data);
            // A missing reply returns false and skips the local teardown below, so the account
            // stays set up on the device.
            if (json == null) {
                return false;
            }
            // The local state is torn down whether or not the reply is OK. A non-OK reply first
            // goes through handleResponse, which may itself reset data or start the login screen.
            if (isOK(json)) {
                Log.d("GalmeVanClient", "Account Deletion successfull");
            } else {
                this.handleResponse(json);
            }
            // The order is: disconnect the phone, clean the message handler, then reset stored
            // data. True is returned only after all three.
            TwilioPhone.getInstance(getContext()).disconnect();
            GCMHandlerManagerFactory.getHandlerManager(getContext()).getHandler().clean();
            Utils.reset(getContext());
            return true;
        } catch (final Exception e) {
            Log.e("GalmeVanClient", "Logout error", e);
            this.events.logError("Logout Error", e);
            // On an exception only the widgets are refreshed. No reset happens and false is
            // returned.
            GalmeVanWidgetProvider.updateWidgets(getContext());
        }
        return false;
    }

    public JSONObject deleteBlockedNumber(final String number) {
        try {
            final String accessToken = Utils.getAccountToken(getContext());

            if (accessToken == null) {
                Log.e("GalmeVanClient", "Error sending channel timeout: Invalid Access Token");
                return null;
            }

            // Same body shape as addBlockedNumber, sent to the delete endpoint. The reply is not
            // checked here.
            final String data = String.format((Locale) null, "debug=1&token=%s&number=%s", URLEncoder.encode(accessToken, "UTF-8"),
                    URLEncoder.encode(number, "UTF-8"));
            return this.getJSON(new URL("https://api.callservice.example/api/blocked/numbers/delete"), data);

        } catch (final Exception e) {
            Log.e("GalmeVanClient", "Delete blocked list Error: " + e.getMessage(), e);
        }
        return null;
    }

    public void deleteCache() {
        this.events.logEvent("Delete Cache");
        final File cacheDir = getContext().getCacheDir();
        try {
            final File[] files = cacheDir.listFiles();
            // Unlike checkCache, this removes every file directly in the cache directory
            // regardless of age, including all MD5-named URL cache entries.
            if (files == null || files.length <= 0) {
                return;
            }
            // listFiles does not recurse, and File.delete does not remove a directory that still
            // has files in it.
            for (File file : files) {
                file.delete();
            }
        } catch (final Exception e) {
            this.events.logError("Delete Cache", e);
            Log.w("GalmeVanClient", "Delete Cache error", e);
        }
    }

    public JSONObject deleteCall(final String callSid) {
        Log.i("GalmeVanClient", "Deleting call " + callSid);
        final String accountToken = Utils.getAccountToken(getContext());
        if (accountToken == null) {
            return null;
        }
        // The event is logged only after the token check has passed.
        this.events.logEvent("Delete Call");
        try {
            final String url = String.format((Locale) null,
                    "https://api.callservice.example/api/account/call/delete", new Object[]{callSid});
            final String data = "token=" + URLEncoder.encode(accountToken, "UTF-8") + "&call_id=" + URLEncoder.encode(callSid, "UTF-8");
            final JSONObject json = this.getJSON(new URL(url), data);
            // A non-OK reply is handed to handleResponse but is still returned to the caller.
            if (!isOK(json)) {
                this.handleResponse(json);
            }
            return json;
        } catch (final Exception e) {
            this.events.logError("Delete Call", e);
            Log.e("GalmeVanClient", "Delete call Error: ", e);
            return null;
        }
    }

    public synchronized JSONObject deleteNumber(final String number) {
        Log.i("GalmeVanClient", "Setting default number: " + number);
        try {
            final String accessToken = Utils.getAccountToken(getContext());
            if (accessToken == null) {
                return null;
            }
            // This method is synchronized on the instance, as are the other number and
            // call-control methods, so those requests run one at a time per instance.
            final String data = String.format((Locale) null, "debug=1&token=%s&number=%s", URLEncoder.encode(accessToken, "UTF-8"),
                    URLEncoder.encode(number, "UTF-8"));
            return this.getJSON(new URL("https://api.callservice.example/api/account/number/delete"), data);

        } catch (final Exception e) {
            this.events.logError("Delete number Message", e);
            Log.e("GalmeVanClient", "Delete number error: " + number, e);
        }
        return null;
    }

    public Boolean disableVoicemail() {
        Log.i("GalmeVanClient", "disable voicemail");
        try {
            final String accessToken = Utils.getAccountToken(getContext());

            if (accessToken == null) {
                Log.e("GalmeVanClient", "Error disable voicemail: Invalid user credentials");
                // Every path here returns true or false, never null: false for no token, no reply,
                // a non-OK status or an exception.
                return false;
            }

            final String data = String.format((Locale) null, "token=%s", URLEncoder.encode(accessToken, "UTF-8"));
            final JSONObject response = this.getJSON(new URL("https://api.callservice.example/api/account/voicemail/disable"), data);
            if (response == null) {
                return false;
            }

            final Object status = response.opt("status");
            // Exact "OK" match, as in checkCredit. A lower-case status counts as failure.
            if ("OK".equals(status)) {
                Log.i("GalmeVanClient", "Twilio voicemail disabled " + response.toString());
                return true;
            }

        } catch (final Exception e) {
            Log.e("GalmeVanClient", "Send Channel Message Error: " + e.getMessage(), e);
        }
        return false;
    }

    public Boolean enableVoicemail() {
        Log.i("GalmeVanClient", "enable voicemail");
        try {
            final String accessToken = Utils.getAccountToken(getContext());

            if (accessToken == null) {
                Log.e("GalmeVanClient", "Error disable voicemail: Invalid user credentials");
                return false;
            }

            // Same flow as disableVoicemail against the enable endpoint. It returns true only for
            // an exact "OK" status.
            final String data = String.format((Locale) null, "token=%s", URLEncoder.encode(accessToken, "UTF-8"));
            final JSONObject response = this.getJSON(new URL("https://api.callservice.example/api/account/voicemail/enable"), data);
            if (response == null) {
                return false;
            }

            final Object status = response.opt("status");
            if ("OK".equals(status)) {
                Log.i("GalmeVanClient", "Twilio voicemail disabled " + response.toString());
                return true;
            }

        } catch (final Exception e) {
            Log.e("GalmeVanClient", "Send Channel Message Error: " + e.getMessage(), e);
        }
        return false;
    }

    public synchronized List<JSONObject> getAvailableNumbers(final String isoCountry,
                                                             final String isoRegion, final String twilioCity) {
        Log.i("GalmeVanClient", "get available number");
        try {
            final String accessToken = Utils.getAccountToken(getContext());

            if (accessToken == null) {
                return null;
            }

            final List<JSONObject> numbers = new ArrayList<>();
            // The country code is inserted without URL encoding. City and region are encoded and
            // appended only when non-empty. Example: country US, region CA and no city give
            // "...&country=US&region=CA".
            String url = String.format((Locale) null,
                    "https://api.callservice.example/api/twilio/numbers?debug=1&token=%s&country=%s",
                    URLEncoder.encode(accessToken, "UTF-8"), isoCountry);
            if (!Utils.isEmpty(twilioCity)) {
                url = url + ("&city=" + URLEncoder.encode(twilioCity, "UTF-8"));
            }
            if (!Utils.isEmpty(isoRegion)) {
                url = url + ("&region=" + URLEncoder.encode(isoRegion, "UTF-8"));
            }
            final JSONObject response = this.getJSON(new URL(url));
            if (response == null) {
                return null;
            }
            // An OK reply always yields a list, empty when "numbers" is absent. A non-OK reply or
            // a failure yields null, so callers can tell no results apart from an error.
            if (isOK(response)) {
                final JSONArray jsonNumbers = response.optJSONArray("numbers");
                if (jsonNumbers != null) {
                    for (int i = 0; i < jsonNumbers.length(); ++i) {
                        // getJSONObject throws on an element that is not an object. The catch then
                        // discards the whole list and returns null.
                        numbers.add(jsonNumbers.getJSONObject(i));
                    }
                }
                return numbers;
            }
        } catch (final Exception e) {
            this.events.logError("Available Numbers", e);
            Log.e("GalmeVanClient", "Available Numbers: ", e);
        }
        return null;
    }

    public JSONObject getBlockedNumbers() {
        try {
            final String accessToken = Utils.getAccountToken(getContext());

            if (accessToken == null) {
                Log.e("GalmeVanClient", "Error sending channel timeout: Invalid Access Token");
                return null;
            }

            // A GET with the token in the query string. The reply is returned unchecked.
            final String url = "https://api.callservice.example/api/blocked/numbers/list?token=" + URLEncoder.encode(accessToken, "UTF-8");
            return this.getJSON(new URL(url));


        } catch (final Exception e) {
            Log.e("GalmeVanClient", "Get Blocked list Error: " + e.getMessage(), e);
        }
        return null;
    }

    public byte[] getCachedData(final String url, final long period) throws IOException {
        final File cacheDir = getContext().getCacheDir();
        FileInputStream fileStream = null;
        File file = null;
        try {
            final long currentTime = System.currentTimeMillis();
            // The cache file name is the MD5 of the full URL, so URLs that differ only in their
            // token or parameter order get separate entries.
            file = new File(cacheDir, SimpleMD5.MD5(url));
            // An entry counts only while its age is below period. With a period of 86,400,000 ms,
            // a file written 25 hours ago is skipped and null is returned. The file stays in place
            // for putCachedData to overwrite.
            if (file.exists() && currentTime - file.lastModified() < period) {
                fileStream = new FileInputStream(file);
                final GZIPInputStream zStream = new GZIPInputStream(fileStream);
                Log.i("GalmeVanClient", "loaded cached url " + url);
                // The file holds gzip data written by putCachedData. getStreamData is handed the
                // gzip stream, so it reads the decompressed bytes.
                return FileUtils.getStreamData(zStream);
            }
        } catch (final Exception e) {
            // Any read or decompression error deletes the entry, so a corrupt file is fetched
            // again next time instead of failing again.
            if (file != null) {
                file.delete();
            }
            this.events.logError("Cached URL", e);
            this.invalidateCache(url);
            Log.e("GalmeVanClient", "Cache error", e);
            return null;
        } finally {
            // Only the file stream is closed. That releases the file handle that the gzip stream
            // reads from.
            CloseUtils.closeQuietly(fileStream);
        }
        return null;
    }

    public JSONObject getCachedJSON(final String url, final long period) throws IOException,
            JSONException {
        // Returns null when neither the cache nor the network gives any data, because
        // getJSON(byte[]) maps null to null.
        return this.getJSON(this.getCachedUrl(url, period));
    }

    public byte[] getCachedUrl(final String url, final long period) throws IOException {
        // Works as a read-through cache. A hit returns the stored bytes; a miss or an empty entry
        // fetches with a GET (null body, try 0) and stores the result only if it is non-empty.
        byte[] data = this.getCachedData(url, period);
        if (data == null || data.length <= 0) {
            // getUrl returns null for error statuses, so those are never cached. Any 200 body is
            // cached, including one whose JSON status is not OK, and it is served until its period
            // runs out.
            data = this.getUrl(new URL(url), null, 0);
            if (data != null && data.length > 0) {
                this.putCachedData(url, data);
            }
        }
        return data;
    }

    public JSONObject getCallsBefore(final long minCallId, final int limit) {
        final String accessToken = Utils.getAccountToken(getContext());
        if (accessToken == null) {
            return null;
        }
        try {
            // limit is joined into the format string itself instead of being passed as an
            // argument. Being an int, it adds only digits and possibly a minus sign, so it cannot
            // disturb the %s and %d placeholders.
            final String url = String.format(
                    (Locale) null,
                    "https://api.callservice.example/api/account/calls?limit=" + limit
                            + "&token=%s&before=%d",
                    URLEncoder.encode(accessToken, "UTF-8"), minCallId);
            // Non-OK replies go through handleResponse and are still returned, so callers must
            // check the status.
            final JSONObject response = this.getJSON(new URL(url));
            if (response == null) {
                return null;
            }
            if (!isOK(response)) {
                this.handleResponse(response);
            }
            return response;
        } catch (final Exception e) {
            this.events.logError("Calls Before", e);
            Log.e("GalmeVanClient", "Calls Before Error: ", e);
        }
        return null;
    }

    public JSONObject getCallsSince(final long maxCallId, final int limit) {
        final String accessToken = Utils.getAccountToken(getContext());
        if (accessToken == null) {
            return null;
        }
        try {
            // Mirrors getCallsBefore with since= in place of before=, asking for calls after
            // maxCallId instead of before minCallId.
            final String url = String.format(
                    (Locale) null,
                    "https://api.callservice.example/api/account/calls?limit=" + limit
                            + "&token=%s&since=%d",
                    URLEncoder.encode(accessToken, "UTF-8"), maxCallId);
            final JSONObject response = this.getJSON(new URL(url));
            if (response == null) {
                return null;
            }
            if (!isOK(response)) {
                this.handleResponse(response);
            }
            return response;
        } catch (final Exception e) {
            this.events.logError("Calls Since", e);
            Log.e("GalmeVanClient", "Calls Since Error: ", e);
        }
        return null;
    }

    public JSONObject getContacts(final boolean localCache) {
        final long start = System.currentTimeMillis();
        try {
            // The URL carries the token, so the cache entry belongs to that token. If
            // getAccountToken returns null, URLEncoder.encode throws and the method returns null.
            final String url = String.format(
                    (Locale) null,
                    "%s/api/contacts/list?token=%s",
                    "https://api.callservice.example",
                    URLEncoder.encode(Utils.getAccountToken(getContext()), "UTF-8"));
            // With localCache, an existing entry is read with a 311,040,000,000 ms (3600 day)
            // period, so its age practically never forces a refetch. When no entry exists, null is
            // returned without any request.
            if (localCache) {
                if (this.cacheExists(url)) {
                    return this.getCachedJSON(url, 311040000000L);
                }
                return null;
            }
            Log.d("GalmeVanClient", "calling contacts url " + url);
            // Otherwise a cached copy younger than 2,592,000,000 ms (30 days) is reused before the
            // network is asked.
            return getInstance().getCachedJSON(url, 2592000000L);
        } catch (final Exception e) {
            Log.e("GalmeVanClient", "JSON response Error: ", e);
        } finally {
            final long end = System.currentTimeMillis();
            Log.i("GalmeVanClient", "Total upload time: " + (end - start));
        }
        return null;
    }

    public JSONObject getJSON(final URL url) throws IOException {
        // A null body makes the request a GET.
        return this.getJSON(url, null);
    }

    public JSONObject getNumberFromHandle(final String handle) {
        Log.i("GalmeVanClient", "get number from twilio handle " + handle);
        try {
            final String accessToken = Utils.getAccountToken(getContext());
            if (accessToken == null) {
                return null;
            }
            // The handle and token are encoded into the query. The reply is returned unchecked.
            final String url = "https://api.callservice.example/api/twilio/number?handle="
                    + URLEncoder.encode(handle, "UTF-8") + "&token="
                    + URLEncoder.encode(accessToken, "UTF-8");
            return this.getJSON(new URL(url));
        } catch (final Exception e) {
            this.events.logError("Twilio Token", e);
            Log.e("GalmeVanClient", "Twilio token error", e);
            return null;
        }
    }

    public Integer getNumberRate(final String number) {
        this.events.logEvent("Number Rate");
        final String accountToken = Utils.getAccountToken(getContext());
        if (accountToken == null) {
            return null;
        }
        // The memory cache is consulted only after the token check, so without a token even a
        // cached rate gives null.
        final Integer cachedRate = this.cachedNumberRates.get(number);
        if (cachedRate != null) {
            return cachedRate;
        }
        try {
            final String url = "https://api.callservice.example/api/price?number="
                    + URLEncoder.encode(number, "UTF-8");
            // Below the memory map sits the one-day file cache. A rate missing from memory can
            // still come from disk if it was stored within the last 86,400,000 ms.
            final JSONObject response = this.getCachedJSON(url,
                    86400000L);
            if (response == null) {
                return null;
            }
            if (isOK(response)) {
                // A reply with no rate gives -1. That value, like 0, is returned but not stored;
                // only rates above zero are kept for later calls.
                final Integer rate = response.optInt("rate", -1);
                if (rate > 0) {
                    this.cachedNumberRates.put(number, rate);
                }
                return rate;
            }
            // A non-OK reply triggers handleResponse, and the method then returns null.
            this.handleResponse(response);
        } catch (final Exception e) {
            this.events.logError("Number Rate", e);
            Log.e("GalmeVanClient", "Number Rate Error: ", e);
        }
        return null;
    }

    public JSONObject getPrice(final String countryCode) {
        Log.i("GalmeVanClient", "Getting prices");
        try {
            final String token = Utils.getAccountToken(getContext());
            if (token == null) {
                return null;
            }
            // The country code is upper-cased but not URL-encoded. A null countryCode throws in
            // toUpperCase, and the method returns null.
            final String url = "https://api.callservice.example/api/price/country?country=" + countryCode.toUpperCase()
                    + "&token="
                    + URLEncoder.encode(token, "UTF-8");
            // Cached for one day per full URL, which means per country and per token.
            return this.getCachedJSON(url, 86400000L);
        } catch (final Exception e) {
            this.events.logError("Get Verified Number", e);
            Log.e("GalmeVanClient", "Get Verified Number: ", e);
        }
        return null;
    }

    public JSONObject getPrices(final boolean allCountries) {
        Log.i("GalmeVanClient", "Getting prices");
        try {
            final String token = Utils.getAccountToken(getContext());
            if (token == null) {
                return null;
            }
            // The boolean is written into the query as true or false, so the two variants have
            // separate cache entries.
            final String url = "https://api.callservice.example/api/price/countries?prices=" + allCountries
                    + "&token="
                    + URLEncoder.encode(token, "UTF-8");
            final JSONObject json = this.getCachedJSON(url, 86400000L);
            if (json == null) {
                return null;
            }
            if (isOK(json)) {
                Log.i("GalmeVanClient", "verified numbers " + json.toString());
                // Returns only the "countries" object of an OK reply. Any other case gives null.
                return json.optJSONObject("countries");
            }
        } catch (final Exception e) {
            this.events.logError("Get Verified Number", e);
            Log.e("GalmeVanClient", "Get Verified Number: ", e);
        }
        return null;
    }

    public ContactStats getStats(final String number) {
        this.events.logEvent("Contact Stats");
        final String accessToken = Utils.getAccountToken(getContext());
        if (accessToken == null) {
            return null;
        }
        try {
            final JSONObject json = this.getCachedJSON(
                    "https://api.callservice.example/api/account/contact/stats?token="
                            + URLEncoder.encode(accessToken, "UTF-8") + "&number="
                            + URLEncoder.encode(number, "UTF-8"), 86400000L);
            // isOK also covers a null reply, so a missing cache entry with a failed fetch returns
            // null as well.
            if (!isOK(json)) {
                return null;
            }
            // Each optInt yields 0 for a missing field, so absent counters read as zero instead of
            // causing a failure.
            final ContactStats contactStats = new ContactStats();
            contactStats.setVoicemails(json.optInt("voicemails"));
            contactStats.setVoicemailsDuration(json.optInt("voicemails_duration"));
            contactStats.setIncomingCalls(json.optInt("call_in"));
            contactStats.setOutgoingCalls(json.optInt("call_out"));
            contactStats.setMissedCalls(json.optInt("call_missed"));
            contactStats.setIncomingDuration(json.optInt("call_in_duration"));
            contactStats.setOutgoingDuration(json.optInt("call_out_duration"));
            contactStats.setYeloIncomingCalls(json.optInt("yelo_in"));
            contactStats.setYeloOutgoingCalls(json.optInt("yelo_out"));
            contactStats.setYeloMissedCalls(json.optInt("yelo_missed"));
            contactStats.setYeloIncomingDuration(json.optInt("yelo_in_duration"));
            contactStats.setYeloOutgoingDuration(json.optInt("yelo_out_duration"));
            return contactStats;
        } catch (final Exception e) {
            this.events.logError("Cntact stats", e);
            Log.e("GalmeVanClient", "Contact stats: ", e);
        }
        return null;
    }

    public JSONObject getSubscription() {
        final String accessToken = Utils.getAccountToken(getContext());
        if (accessToken == null) {
            return null;
        }
        try {
            final String url = String.format((Locale) null, "https://api.callservice.example/api/account/subscription?debug=1&token=%s", URLEncoder.encode(accessToken, "UTF-8"));
            final JSONObject response = this.getJSON(new URL(url));
            if (response == null) {
                return null;
            }
            // Only an OK reply with a "subscription" object sets the local subscription flag.
            // Nothing in this method clears it.
            if (isOK(response)) {
                final JSONObject subscription = response.optJSONObject("subscription");
                if (subscription != null) {
                    Utils.setSubscription(getContext(), true);
                    return subscription;
                }
            }
        } catch (final Exception e) {
            this.events.logError("Get Subscription", e);
            Log.e("GalmeVanClient", "Get Subscription Error: ", e);
        }
        return null;
    }

    public JSONObject getTokensFromAuthCode(final String authCode) {
        this.events.logEvent("Google Auth Code");
        try {
            // Works without a stored account token. The auth code is placed into the form body as
            // given.
            final String data = String.format((Locale) null, "auth_code=%s", authCode);
            return this.getJSON(new URL("https://api.callservice.example/oauth2/google_auth_code"), data);
        } catch (final Exception e) {
            Log.e("GalmeVanClient", "Google auth code error", e);
            return null;
        }
    }

    public JSONObject getTwilioCall(final String callSid) {
        this.events.logEvent("Twilio Call");
        final String accountToken = Utils.getAccountToken(getContext());
        if (accountToken == null) {
            return null;
        }
        try {
            // The call SID becomes the last path segment and the token a query parameter. The
            // reply is returned unchecked.
            final String url = "https://api.callservice.example/api/twilio/call/" + callSid
                    + "?token=" + URLEncoder.encode(accountToken, "UTF-8");
            return this.getJSON(new URL(url));
        } catch (final Exception e) {
            this.events.logError("Twilio Call", e);
            Log.e("GalmeVanClient", "Twilio Call Error: ", e);
            return null;
        }
    }

    public byte[] getUrl(final URL url) throws IOException {
        // A GET with no listener. It returns null for error statuses rather than throwing.
        return this.getUrl(url, null);
    }

    public JSONObject getUsers() {
        Log.i("GalmeVanClient", "get users");
        JSONObject response = null;
        try {
            final String accessToken = Utils.getAccountToken(getContext());

            if (accessToken == null) {
                Log.e("GalmeVanClient", "Error getting users: Invalid user credentials");
                return null;
            }

            final String url = String.format((Locale) null, "https://api.callservice.example/api/account/users?token=%s",
                    URLEncoder.encode(accessToken, "UTF-8"));

            // Any exception leaves response as null, so null covers both the no-token case and a
            // failure.
            response = this.getJSON(new URL(url));

        } catch (final Exception e) {
            Log.e("GalmeVanClient", "Upload Message Error: " + e.getMessage(), e);
        }
        return response;
    }

    public JSONArray getVerifiedNumbers() {
        Log.i("GalmeVanClient", "Getting verified numbers");
        try {
            final String token = Utils.getAccountToken(getContext());
            if (token == null) {
                return null;
            }
            final String url = String.format((Locale) null,
                    "https://api.callservice.example/api/account/verified_numbers?token=%s",
                    URLEncoder.encode(token, "UTF-8"));
            final JSONObject json = this.getJSON(new URL(url));
            if (json == null) {
                return null;
            }
            if (isOK(json)) {
                Log.i("GalmeVanClient", "verified numbers " + json.toString());
                // Returns the "numbers" array of an OK reply, or null when that array is absent or
                // the reply is not OK.
                return json.optJSONArray("numbers");
            }
        } catch (final Exception e) {
            this.events.logError("Get Verified Number", e);
            Log.e("GalmeVanClient", "Get Verified Number: ", e);
        }
        return null;
    }

    public JSONObject getVoicemailNumbers(boolean create, String country) {
        Log.i("GalmeVanClient", "get voicemail number");
        try {
            final String accessToken = Utils.getAccountToken(getContext());

            if (accessToken == null) {
                Log.e("GalmeVanClient", "Error getting voicemail number: Invalid user credentials");
                return null;
            }

            if (country == null) {
                // Without a country argument, the network country from Utils is used. If that is
                // also null, URLEncoder.encode throws and the method returns null.
                country = Utils.getNetworkCountry(getContext(), false);
            }

            // create is sent as the literal text true or false.
            final String url = String.format((Locale) null, "https://api.callservice.example/api/account/voicemail?token=%s&country=%s&create=%s",
                    URLEncoder.encode(accessToken, "UTF-8"), URLEncoder.encode(country, "UTF-8"),
                    create ? "true" : "false");

            JSONObject voicemail = this.getJSON(new URL(url));

            if (voicemail == null) {
                return null;
            }

            // Non-OK replies go through handleResponse but are still returned. The result can be
            // passed to getNumbers, which also accepts null.
            if (!isOK(voicemail)) {
                this.handleResponse(voicemail);
            }

            return voicemail;

        } catch (final Exception e) {
            Log.e("GalmeVanClient", "Voicemail Number Message Error: " + e.getMessage(), e);
        }
        return null;
    }


    public void handleResponse(final JSONObject response) {
        // Acts only on a non-null, non-OK reply, so passing an OK reply or null does nothing.
        // Error codes not listed below are ignored.
        if ( response != null && !isOK(response)) {
            final String errorCode = response.optString("error_code");
            // account_not_found, reset and permission_denied clear local data with Utils.reset.
            // token_not_found and invalid_credentials open the login screen instead.
            if ("account_not_found".equals(errorCode)) {
                this.events.logEvent("Twilio Phone Account Not Found");
                Utils.reset(getContext());
            } else if ("token_not_found".equals(errorCode)) {
                this.events.logEvent("Twilio Phone Token Not Found");
                UI.startLogin(getContext(), true, true);
            } else if ("invalid_credentials".equals(errorCode)) {
                this.events.logEvent("Twilio Phone Invalid Credential");
                UI.startLogin(getContext(), true, true);
            } else if ("reset".equals(errorCode)) {
                this.events.logEvent("Twilio Phone Account Reset");
                Utils.reset(getContext());
            } else if ("permission_denied".equals(errorCode)) {
                this.events.logEvent("Twilio Phone Permission Denied");
                Utils.reset(getContext());
            } else if ("rate_limit".equals(errorCode)) {
                this.events.logEvent("Twilio Phone Rate Limit");
                // For rate_limit the server's "timeout" value wins. Without it, the pause ends one
                // hour (3,600,000 ms) from now: at now = 1,000,000 ms with no timeout field,
                // setPauseTimeout receives 4,600,000.
                final long later = System.currentTimeMillis() + 3600000L;
                GCMHandlerManagerFactory.getHandlerManager(getContext()).getHandler()
                        .setPauseTimeout(response.optLong("timeout", later));
            } else if ("invalid_version".equals(errorCode)) {
                // invalid_version shows a toast, resets local data, then opens the app's store
                // listing through a market: URI built from the package name.
                UI.showLongToast(getContext(), R.string.invalid_version);
                this.events.logEvent("Twilio Phone Invalid Version");
                Utils.reset(getContext());

                final Intent intent = new Intent("android.intent.action.VIEW");
                intent.setData(Uri.parse("market://details?id=" + getContext().getPackageName()));
                // FLAG_ACTIVITY_NEW_TASK is needed because an application context, not an
                // Activity, starts this activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
            }
        }
    }

    public synchronized JSONObject hangupCall(final String callSid, final String mode) {
        Log.i("GalmeVanClient", "Putting call on hold: " + callSid);
        try {
            final String accessToken = Utils.getAccountToken(getContext());
            if (accessToken == null) {
                return null;
            }
            // callSid must be non-null. URLEncoder.encode throws on null, and the catch then
            // returns null.
            String data = String.format(
                    (Locale) null,
                    "token=%s&callSid=%s",
                    URLEncoder.encode(accessToken, "UTF-8"),
                    URLEncoder.encode(callSid, "UTF-8"));
            // Empty or null mode means no mode parameter is sent.
            if (!Utils.isEmpty(mode)) {
                data += ("&mode=" + mode);
            }
            return this.getJSON(new URL("https://api.callservice.example/api/twilio/call/hangup"),
                    data);
        } catch (final Exception e) {
            this.events.logError("Call hold Error", e);
            Log.e("GalmeVanClient", "Call old error", e);
            return null;
        }
    }

    public synchronized JSONObject holdCall(final String callSid) {
        Log.i("GalmeVanClient", "Putting call on hold: " + callSid);
        try {
            final String accessToken = Utils.getAccountToken(getContext());
            if (accessToken == null) {
                return null;
            }
            // Same form as hangupCall but with no mode, sent to the hold endpoint.
            final String data = String.format((Locale) null, "token=%s&callSid=%s",
                    URLEncoder.encode(accessToken, "UTF-8"), URLEncoder.encode(callSid, "UTF-8"));
            return this.getJSON(new URL("https://api.callservice.example/api/twilio/call/hold"), data);
        } catch (final Exception e) {
            this.events.logError("Call hold Error", e);
            Log.e("GalmeVanClient", "Call old error", e);
            return null;
        }
    }

    public void invalidateCache(final String url) throws IOException {
        final File cacheDir = getContext().getCacheDir();
        try {
            // Deletes the entry for exactly this URL string. A URL with a different token or a
            // different parameter order names another file.
            final File file = new File(cacheDir, SimpleMD5.MD5(url));
            // A missing file is not an error: delete simply returns false, and the result is not
            // read.
            file.delete();
        } catch (final Exception e) {
            this.events.logError("Invalidate Cache", e);
            Log.w("GalmeVanClient", "Invalidate Cache error", e);
        }
    }

    public JSONObject inviteUser(final String phoneNumber) {
        final String accountToken = Utils.getAccountToken(getContext());
        // A null phone number returns null before any request is made, the same as a missing
        // token.
        if (phoneNumber == null || accountToken == null) {
            return null;
        }
        try {
            final String data = String.format((Locale) null,
                    "token=%s&number=%s", URLEncoder.encode(accountToken, "UTF-8"),
                    URLEncoder.encode(phoneNumber, "UTF-8"));
            return this.getJSON(new URL("https://api.callservice.example/api/invite"), data);
        } catch (final Exception e) {
            this.events.logError("Invite User", e);
            Log.e("GalmeVanClient", "Invite User Error: ", e);
        }
        return null;
    }

    public JSONObject linkAccount(final String email, final int linkService,
                                  final boolean link) {
        final long start = System.currentTimeMillis();
        try {
            // link picks the link or unlink endpoint, and the same form fields go to both.
            final String operation = link ? "link" : "unlink";
            Log.d("GalmeVanClient", operation + " user " + email + ", " + linkService);
            final String url = String.format((Locale) null,
                    "%s/api/account/user/%s", "https://api.callservice.example",
                    operation);
            // The email argument is sent as link_access_token and linkService as the numeric
            // link_type. A null account token makes encode throw, and null is returned.
            final String data = String.format((Locale) null,
                    "token=%s&link_access_token=%s&link_type=%d",
                    URLEncoder.encode(Utils.getAccountToken(getContext()), "UTF-8"),
                    URLEncoder.encode(email, "UTF-8"), linkService);
            Log.d("GalmeVanClient", "calling link url " + url);
            return getInstance().getJSON(new URL(url), data);
        } catch (final Exception e) {
            Log.e("GalmeVanClient", "JSON response Error: ", e);
        } finally {
            final long end = System.currentTimeMillis();
            Log.i("GalmeVanClient", "Total upload time: " + (end - start));
        }
        return null;
    }

    public JSONObject login() {
        final Credentials credentials = Utils.getUserCredentials(getContext());
        if (credentials == null) {
            Log.w("GalmeVanClient", "unable to retrieve credentials");
            return null;
        }
        final long time = System.currentTimeMillis();
        // Calls made less than 1000 ms after the stored login_time are dropped with null.
        final long lastRun = Preferences.getLongSharedPreference(getContext(), "login_time", 0L);
        if (lastRun > 0L && time - lastRun < 1000L) {
            return null;
        }
        try {
            String updateHost = "false";
            String countryIso = "";
            final String registrationId = Preferences.getSharedPreference(getContext(), "registration_id");
            // Without a push registration id no login is attempted. GCM registration is started
            // instead, and null is returned.
            if (registrationId != null && registrationId.length() > 0) {
                // The SIM country is sent and host is set to "true" only in host mode. Otherwise
                // country stays empty and host stays "false".
                if (Utils.isHostMode(getContext())) {
                    final TelephonyManager telephonyManager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
                    countryIso = telephonyManager.getSimCountryIso();
                    updateHost = "true";
                }
                final String accessToken = Utils.getAccountToken(getContext());
                final TimeZone tz = TimeZone.getDefault();
                final PackageInfo packageInfo = Utils.getPackageInfo(getContext());
                final String application = Utils.getApplicationName(getContext());
                final String clientName = Preferences.getSharedPreference(getContext(), "client_name", "My Android");
                final String signature = SignatureUtils.getAppSignature(getContext());
                final String url = String.format("%s/api/account/login", "https://api.callservice.example");
                final JSONObject data = new JSONObject();
                // The account token is included only when one exists, so a login without a stored
                // token sends the credentials alone.
                if (!Utils.isEmpty(accessToken)) {
                    data.put("token", accessToken);
                }
                data.put("protocol", "2");
                data.put("application", application);
                data.put("version", "0.943");
                data.put("version_id", packageInfo.versionName);
                data.put("type", credentials.getType());
                data.put("host", updateHost);
                data.put("country", countryIso);
                data.put("tz", tz.getID());
                data.put("signature", signature);
                final JSONObject device = new JSONObject();
                device.put("type", "android");
                device.put("id", Utils.getDeviceId(getContext()));
                device.put("registration", registrationId);
                device.put("device", Build.DEVICE);
                device.put("brand", Build.BRAND);
                device.put("manufacturer", Build.MANUFACTURER);
                device.put("model", Build.MODEL);
                device.put("name", clientName);
                data.put("device", device);
                // Credential type "5" sends the access token and refresh token fields as number
                // and pin. Other types send the auth code when present, or else the access token.
                if ("5".equals(credentials.getType())) {
                    data.put("number", credentials.getAccessToken());
                    data.put("pin", credentials.getRefreshToken());
                } else if (!Utils.isEmpty(credentials.getAuthCode())) {
                    data.put("auth_code", credentials.getAuthCode());
                } else {
                    data.put("access_token", credentials.getAccessToken());
                }
                Log.d("GalmeVanClient", "calling login " + url);
                // The body is JSON, indented one space per level by toString(1). This call gets a
                // 10,000 ms timeout instead of the 5000 ms default for JSON.
                return getJSON(new URL(url), data.toString(1).getBytes("UTF-8"), 0, "application/json;charset=utf-8", null, 10000);
            } else {
                Utils.registerGCM(getContext());
            }
        } catch (final Exception e) {
            Log.e("GalmeVanClient", "login: error", e);
            this.events.logError("Login error", e);
        }
        return null;
    }

    public boolean logout() {
        this.events.logEvent("Logout");
        // Read before the try block so the finally block can put it into the disconnect intent.
        final String registrationId = Preferences.getSharedPreference(getContext(), "registration_id");
        try {
            final String token = Utils.getAccountToken(getContext());
            // Even this early return runs the finally block, so the local teardown happens when
            // there is no token too.
            if (token == null) {
                return true;
            }
            if (!Utils.isPrivateMode(getContext()) && !Preferences.getBooleanSharedPreference(getContext(), "auto_login", false)) {
                LoginManager.getInstance().setLoginBehavior(LoginBehavior.WEB_ONLY);
                LoginManager.getInstance().logOut();
            }

            // A null registration id makes URLEncoder.encode throw. The catch then returns false,
            // and the finally block still tears down local state.
            final String data = String.format((Locale) null, "token=%s&registration=%s&client_id=%s", URLEncoder.encode(token, "UTF-8"),
                    URLEncoder.encode(registrationId, "UTF-8"), Utils.getDeviceId(getContext()));
            final JSONObject json = this.getJSON(new URL("https://api.callservice.example/api/account/logout"), data);
            if (json == null) {
                return false;
            }
            // An OK reply only logs. A non-OK one marks the client as logged out and passes the
            // reply to handleResponse. Both cases return true.
            if (isOK(json)) {
                Log.d("GalmeVanClient", "Logout successfull");
            } else {
                this.setLoggedIn(false);
                this.handleResponse(json);
            }
            return true;
        } catch (final Exception e) {
            Log.e("GalmeVanClient", "Logout error", e);
            this.events.logError("Logout Error", e);
            return false;
        } finally {
            // The teardown order is: clear the file cache, schedule the disconnect, clean the
            // handler, reset stored data, then refresh the widgets.
            this.deleteCache();
            final Context context = getContext();
            final Intent intent = new Intent(context, GalmeVanService.class);
            intent.putExtra("disconnect", true);
            intent.putExtra("reg", registrationId);

            final AlarmManager alarmManager = (AlarmManager) context.getSystemService("alarm");
            // FLAG_UPDATE_CURRENT makes a repeated logout replace the extras of the pending
            // disconnect intent instead of keeping the old registration id.
            final PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // The service receives the intent 100 ms later through an RTC_WAKEUP alarm, which also
            // wakes the device if it is asleep.
            final long later = System.currentTimeMillis() + 100L;
            alarmManager.set(AlarmManager.RTC_WAKEUP, later, pendingIntent);
            GCMHandlerManagerFactory.getHandlerManager(context).getHandler().clean();
            Utils.reset(context);
            GalmeVanWidgetProvider.updateWidgets(context);
        }
    }

    public JSONObject lookupCarrier() {
        try {
            final String accessToken = Utils.getAccountToken(getContext());
            if (accessToken == null) {
                return null;
            }
            final TelephonyManager telephonyManager = (TelephonyManager) getContext().getSystemService("phone");
            if (telephonyManager == null) {
                return null;
            }
            // getSimOperator gives the SIM's MCC+MNC string, which is placed in the path. An empty
            // value leaves the path ending after carrier/.
            final String mccmnc = telephonyManager.getSimOperator();
            Log.i("GalmeVanClient", "lookup carrier data from network operator " + mccmnc);
            final String url = "https://api.callservice.example/api/lookup/carrier/" + mccmnc + "?token="
                    + URLEncoder.encode(accessToken, "UTF-8");
            return this.getJSON(new URL(url));
        } catch (final Exception e) {
            this.events.logError("lookup carrier Number", e);
            Log.e("GalmeVanClient", "lookup carrier Number", e);
            return null;
        }
    }

    public String lookupNumber(final String number) {
        Log.i("GalmeVanClient", "lookup number");
        try {
            final String accessToken = Utils.getAccountToken(getContext());
            if (accessToken == null) {
                return null;
            }
            // The memory cache is checked only after the token check. Cached names never expire.
            final String cachedName = this.LOOKUPS.get(number);
            if (!Utils.isEmpty(cachedName)) {
                return cachedName;
            }
            // number becomes part of the path as given.
            final String url = "https://api.callservice.example/api/lookup/" + number + "?token="
                    + URLEncoder.encode(accessToken, "UTF-8");
            final JSONObject response = this.getJSON(new URL(url));
            if (response == null) {
                return null;
            }
            // optString returns an empty string when no name comes back. That empty value is
            // returned but not cached, so the next call asks the server again.
            final String responseName = response.optString("name");
            if (!Utils.isEmpty(responseName)) {
                this.LOOKUPS.put(number, responseName);
            }
            return responseName;
        } catch (final Exception e) {
            this.events.logError("lookup Number", e);
            Log.e("GalmeVanClient", "lookup Number", e);
            return null;
        }
    }

    public void putCachedData(final String url, final byte[] data) {
        final File cacheDir = getContext().getCacheDir();
        FileOutputStream fileStream = null;
        GZIPOutputStream zStream = null;
        try {
            // Overwrites any existing entry for this URL. The file's new modification time
            // restarts the age that getCachedData and checkCache measure.
            final File file = new File(cacheDir, SimpleMD5.MD5(url));
            fileStream = new FileOutputStream(file);
            zStream = new GZIPOutputStream(fileStream);
            zStream.write(data);
        } catch (final Exception e) {
            this.events.logError("PutCache", e);
            Log.e("GalmeVanClient", "putCachedUrl ", e);
        } finally {
            // The gzip stream is closed first so its trailer is written before the file stream
            // closes. Errors are logged, not thrown; a partly written file later fails to
            // decompress in getCachedData and is deleted there.
            CloseUtils.closeQuietly(zStream);
            CloseUtils.closeQuietly(fileStream);
        }
    }

    public void removeSubscription(final String orderId) {
        final String accessToken = Utils.getAccountToken(getContext());
        if (accessToken == null) {
            return;
        }
        try {
            final String data = String.format(
                    (Locale) null,
                    "debug=1&token=%s&subscription_order=%s",
                    URLEncoder.encode(accessToken, "UTF-8"),
                    URLEncoder.encode(orderId, "UTF-8"));
            final JSONObject response = this.getJSON(new URL("https://api.callservice.example/api/account/subscription/remove"),
                    data);
            if (response == null) {
                return;
            }
            // Only an OK reply clears the local subscription flag. Failures leave the flag as it
            // was and report nothing to the caller.
            if (isOK(response)) {
                Utils.setSubscription(getContext(), false);
            }
        } catch (final Exception e) {
            this.events.logError("Remove Subscription", e);
            Log.e("GalmeVanClient", "Subscription Error: ", e);
        }
    }

    public void requestStatus() {
        Log.i("GalmeVanClient", "Requesting phone status");
        // Skips the request when neither Utils.hasHost nor Utils.hasHostDevices reports a host.
        if (!Utils.hasHost() && !Utils.hasHostDevices(getContext())) {
            Log.i("GalmeVanClient", "Account doesn't have host devices");
            return;
        }
        try {
            final JSONObject message = new JSONObject();
            message.put("request_id", "status");
            message.put("action", "status");
            message.put("wallpaper", false);
            // sendMessage blocks on the network and is synchronized, so it runs on a separate
            // thread and this method returns at once. The boolean result is discarded.
            Utils.startThread(new Runnable() {
                @Override
                public void run() {
                    GalmeVanClient.this.sendMessage("status_request", message);
                }
            });

        } catch (final Exception e) {
            Log.e("GalmeVanClient", "Request Status error", e);
        }
    }

    public synchronized JSONObject resetPin(final String email) {
        Log.i("GalmeVanClient", "Reset pin: " + email);
        try {
            final String accessToken = Utils.getAccountToken(getContext());
            if (accessToken == null) {
                return null;
            }
            // The email and token are encoded, and the raw reply is returned.
            final String data = String.format((Locale) null, "token=%s&email=%s", URLEncoder.encode(accessToken, "UTF-8"),
                    URLEncoder.encode(email, "UTF-8"));
            return this.getJSON(new URL("https://api.callservice.example/api/account/pin/reset"), data);

        } catch (final Exception e) {
            this.events.logError("Update Pin Error", e);
            Log.e("GalmeVanClient", "Update Pin error", e);
        }
        return null;
    }

    public synchronized JSONObject resumeCall(final String callSid) {
        Log.i("GalmeVanClient", "Resuming call: " + callSid);
        try {
            final String accessToken = Utils.getAccountToken(getContext());
            if (accessToken == null) {
                return null;
            }
            // Same form as holdCall, sent to the resume endpoint.
            final String data = String.format((Locale) null, "token=%s&callSid=%s", URLEncoder.encode(accessToken, "UTF-8"),
                    URLEncoder.encode(callSid, "UTF-8"));
            return this.getJSON(new URL("https://api.callservice.example/api/twilio/call/resume"), data);

        } catch (final Exception e) {
            this.events.logError("Call hold Error", e);
            Log.e("GalmeVanClient", "Call old error", e);
            return null;
        }
    }

    public JSONObject retrieveChannelMessage(final String payloadKey) {
        Log.i("GalmeVanClient", "Retrieving channel key: " + payloadKey);

        final String token = Utils.getAccountToken(getContext());
        if (token == null) {
            return null;
        }

        try {
            // payloadKey becomes a path segment as given. The encoded device id is sent as
            // client_id.
            final String url = String.format((Locale) null,
                    "https://api.callservice.example/api/channel/retrieve/%s?token=%s&client_id=%s", payloadKey,
                    URLEncoder.encode(token, "UTF-8"), URLEncoder.encode(Utils.getDeviceId(getContext()), "UTF-8"));

            return this.getJSON(new URL(url));
        } catch (final Exception e) {
            Log.e("GalmeVanClient", "Retrieve channel error", e);
        }
        return null;
    }

    public JSONObject retrieveTwilioToken(final int expirationMinutes) {
        Log.i("GalmeVanClient", "get Twilio token");
        try {
            final String token = Utils.getAccountToken(getContext());
            if (token == null) {
                return null;
            }
            // expirationMinutes is sent as the ttl value next to the token. The reply is returned
            // unchecked.
            return this.getJSON(new URL("https://api.callservice.example/api/twilio/token?&ttl=" + expirationMinutes + "&token="
                    + URLEncoder.encode(token, "UTF-8")));

        } catch (final Exception e) {
            this.events.logError("Twilio Token", e);
            Log.e("GalmeVanClient", "Twilio token error", e);
            return null;
        }
    }

    public JSONObject saveAddress(final String sid, final String name, final String postalCode, final String city, final String region, final String country,
                                  final String street) {
        final long start = System.currentTimeMillis();
        try {
            // A null sid is sent as an empty id. Every other string must be non-null, or encode
            // throws and null is returned. The form order differs from the parameter order: street
            // is sent before city even though it is the last argument.
            final String data = String.format(
                    (Locale) null,
                    "token=%s&id=%s&name=%s&street=%s&city=%s&region=%s&postalCode=%s&country=%s",
                    URLEncoder.encode(Utils.getAccountToken(getContext()), "UTF-8"),
                    URLEncoder.encode((sid == null) ? "" : sid, "UTF-8"),
                    URLEncoder.encode(name, "UTF-8"),
                    URLEncoder.encode(street, "UTF-8"),
                    URLEncoder.encode(city, "UTF-8"),
                    URLEncoder.encode(region, "UTF-8"),
                    URLEncoder.encode(postalCode, "UTF-8"),
                    URLEncoder.encode(country, "UTF-8"));
            final String url = "https://api.callservice.example/api/twilio/address";
            Log.d("GalmeVanClient", "calling add/update address " + url);
            return getInstance().getJSON(new URL(url), data);
        } catch (final Exception e) {
            Log.e("GalmeVanClient", "JSON response Error: ", e);
        } finally {
            final long end = System.currentTimeMillis();
            Log.i("GalmeVanClient", "Total upload time: " + (end - start));
        }
        return null;
    }

    public JSONObject sendCallFeedback(final String callSid, final Integer score,
                                       final String issue) {
        final String accessToken = Utils.getAccountToken(getContext());
        if (accessToken == null) {
            return null;
        }
        try {
            final String issueText = (issue == null) ? "" : issue;
            final String url = "https://api.callservice.example/api/twilio/feedback/" + callSid;
            // The issue text is sent only for scores below 5. Score 3 with issue "echo" sends
            // issue=echo, while score 5 sends an empty issue. A null score throws when it is
            // compared, so null is returned.
            final String data = String.format((Locale) null,
                    "token=%s&score=%d&issue=%s", URLEncoder.encode(accessToken, "UTF-8"),
                    score, URLEncoder.encode((score >= 5) ? "" : issueText, "UTF-8"));
            return this.getJSON(new URL(url), data);
        } catch (final Exception e) {
            this.events.logError("Call Feedback", e);
            Log.e("GalmeVanClient", "Call Feedback Error: ", e);
        }
        return null;
    }

    public JSONObject sendChannel(final JSONObject json) {
        // Leaves channel type, name and client id null. The private sendChannel sends them as
        // blank form fields.
        return this.sendChannelExtra(json, null, null, null);
    }

    public JSONObject sendDeviceStatus(final String requestId, final boolean wallpaper) {

        // Nothing is sent while the handler is paused, or when the last host message is more than
        // 30 minutes old.
        if (!shouldSendStatus()) {
            Log.i("GalmeVanClient", "send status not allowed");
            return null;
        }
        try {
            final JSONObject json = new JSONObject();
            json.put("request_id", requestId);
            json.put("status", "OK");
            json.put("type", "status");
            json.put("device_id", Utils.getDeviceId(getContext()));
            json.put("subscription", Utils.hasSubscription(getContext()));
            json.put("alarm", Utils.isAlarmPlaying(getContext()));
            // The country key is left out when Utils reports no network country.
            final String countryCode = Utils.getNetworkCountry(getContext());
            if (countryCode != null) {
                json.put("country", countryCode);
            }
            final PackageInfo packageInfo = Utils.getPackageInfo(getContext());
            if (packageInfo != null) {
                final JSONObject jsonApp = new JSONObject();
                jsonApp.put("install", packageInfo.firstInstallTime);
                jsonApp.put("update", packageInfo.lastUpdateTime);
                jsonApp.put("version_code", packageInfo.versionCode);
                jsonApp.put("version_name", packageInfo.versionName);
                jsonApp.put("package", packageInfo.packageName);
                json.put("info", jsonApp);
            }
            json.put("voicemail", Preferences.getBooleanSharedPreference(getContext(), "voicemail", false));
            json.put("sms_notifications", Preferences.getBooleanSharedPreference(getContext(), "sms_notifications", true));
            json.put("call_notifications", Preferences.getBooleanSharedPreference(getContext(), "call_notifications", true));
            final boolean forwarding = Preferences.getBooleanSharedPreference(getContext(), "call_forwarding", false);
            json.put("call_forwarding", forwarding);
            // Forwarding details are added only when call_forwarding is on.
            if (forwarding) {
                json.put("call_forwarding_number", Preferences.getSharedPreference(getContext(), "call_forwarding_number", null));
                json.put("voip", Preferences.getBooleanSharedPreference(getContext(), "is_provisioned_number", false));
                json.put("forward_sms", Preferences.getBooleanSharedPreference(getContext(), "forward_sms", false));
                json.put("forward_sms_body", Preferences.getBooleanSharedPreference(getContext(), "forward_sms_body", false));
                json.put("forward_sms_max", Preferences.getSharedPreference(getContext(), "forward_sms_max"));
            }
            // The remote access timeout preference is sent as a string, "0" when it is unset.
            json.put("timeout", Preferences.getSharedPreference(getContext(), "remote_access_timeout", "0"));

            final JSONObject buildJson = new JSONObject();
            buildJson.put("device", Build.DEVICE);
            buildJson.put("brand", Build.BRAND);
            buildJson.put("manufacturer", Build.MANUFACTURER);
            buildJson.put("model", Build.MODEL);
            json.put("build", buildJson);

            final ConnectivityManager connectionManager = (ConnectivityManager) getContext().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

            // getNetworkInfo can return null for a network type; that section is then left out.
            NetworkInfo info = connectionManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (info != null) {
                final JSONObject jsonNetwork = new JSONObject();
                jsonNetwork.put("available", info.isAvailable());
                jsonNetwork.put("state", info.getState().name());
                jsonNetwork.put("connected", info.isConnectedOrConnecting());
                // state is written twice, and the later toString() value is the one kept.
                jsonNetwork.put("state", info.getState().toString());
                jsonNetwork.put("detailed_state", info.getDetailedState().toString());
                json.put("mobile", jsonNetwork);
            }

            info = connectionManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (info != null) {
                final JSONObject jsonNetwork = new JSONObject();
                jsonNetwork.put("available", info.isAvailable());
                jsonNetwork.put("state", info.getState().name());
                jsonNetwork.put("connected", info.isConnectedOrConnecting());
                jsonNetwork.put("state", info.getState().toString());
                jsonNetwork.put("detailed_state", info.getDetailedState().toString());
                json.put("wifi", jsonNetwork);
                // The IP address is read only while wifi is connected. A failure there is logged,
                // and the rest of the status is still sent.
                if (info.isConnected()) {
                    try {
                        final WifiManager wifiManager = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                        final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                        if (wifiInfo != null) {
                            jsonNetwork.put("ip", intToIp(wifiInfo.getIpAddress()));
                        }
                    } catch (final Exception e) {
                        Log.e("GalmeVanClient", "IP Error", e);
                    }
                }
            }
            // A negative battery level leaves the battery section out.
            if (BatteryLifeBroadcastReceiver.batteryLevel >= 0) {
                final JSONObject jsonBattery = new JSONObject();
                jsonBattery.put("level", BatteryLifeBroadcastReceiver.batteryLevel);
                jsonBattery.put("charging", BatteryLifeBroadcastReceiver.batteryCharging);
                jsonBattery.put("last_update", BatteryLifeBroadcastReceiver.lastUpdate);
                json.put("battery", jsonBattery);
            }
            // A wallpaper is attached only when requested. The drawable is cast to BitmapDrawable,
            // and any other drawable type throws, which sends an error message instead of the
            // status.
            if (wallpaper) {
                final WallpaperManager wallpaperManager = WallpaperManager.getInstance(getContext());
                final Drawable wallpaperDrawable = wallpaperManager.getDrawable();
                if (wallpaperDrawable != null) {
                    final BitmapDrawable bitmapDrawable = (BitmapDrawable) wallpaperDrawable;
                    final byte[] wallpaperBytes = Utils.getWallpaperData(bitmapDrawable.getBitmap());
                    // NO_WRAP keeps the image string on one line inside the JSON.
                    json.put("wallpaper", Base64.encodeToString(wallpaperBytes, Base64.NO_WRAP));
                }

            }
            // Sent over the push channel with no client id. The result is the channel reply
            // whatever its status, or null when no reply came.
            return this.sendChannel(json);
        } catch (final Exception e2) {
            Log.e("GalmeVanClient", "Battery error", e2);
            // Any exception becomes a KO message carrying requestId, so the requester still gets
            // an answer.
            this.sendError(e2.getMessage(), requestId);
            return null;
        }
    }

    public void sendError(final String message, final String requestId) {
        this.events.logEvent("Send Error", "error", message);
        final JSONObject json = new JSONObject();
        try {
            // request_id is added only when it is non-empty.
            if (requestId != null && requestId.length() > 0) {
                json.put("request_id", requestId);
            }
            // The status KO marks the failure. The result of sendChannel is ignored.
            json.put("status", "KO");
            json.put("error", message);
            this.sendChannel(json);
        } catch (final Exception e) {
            Log.e("GalmeVanClient", "Error sending exception", e);
        }
    }

    /**
     * Synchronized, so host messages from this instance go out one at a time. It stamps version
     * and time into the caller's JSONObject. Only the token and the message are URL-encoded;
     * key is inserted raw.
     */
    public synchronized boolean sendMessage(final String key, final JSONObject message) {
        boolean result = false;
        Log.i("GalmeVanClient", "Sending GCM message: " + message);
        try {
            final String accessToken = Utils.getAccountToken(getContext());
            if (accessToken == null) {
                Log.w("GalmeVanClient", "Invalid token");
                return result;
            }
            // These puts change the caller's object, so a message object reused across calls keeps
            // the latest version and time.
            message.put("version", "1");
            message.put("time", System.currentTimeMillis());
            // timeout=500 is a form field for the server. The HTTP timeout is still the 5000 ms
            // default.
            final String data = String.format((Locale) null,
                    "debug=1&token=%s&message=%s&key=%s&timeout=500",
                    URLEncoder.encode(accessToken, "UTF-8"),
                    URLEncoder.encode(message.toString(1), "UTF-8"), key);
            final JSONObject json = this.getJSON(new URL("https://api.callservice.example/api/channel/send/host"), data);
            // Returns true only for an OK reply. Non-OK replies skip handleResponse here, unlike
            // on the channel path.
            if (json != null) {
                if (isOK(json)) {
                    result = true;
                    Log.i("GalmeVanClient", "GCM Message sent sucessfully: " + message);
                }
            }
            return result;
        } catch (final Exception e) {
            this.events.logError("Send Message", e);
            Log.e("GalmeVanClient", "GCMError: ", e);
        }
        return result;
    }

    public boolean sendToFacebook(final String link, final int id) {
        // Resolves the string resource id to text and delegates. The account setting check happens
        // in the two-string overload.
        return this.sendToFacebook(link, getContext().getString(id));
    }

    public boolean sendToFacebookMessenger(final String body) {
        this.events.logEvent("Facebook Messenger");
        try {
            // A stored facebook_access_token is needed. Without it nothing is sent and false is
            // returned.
            final String accessToken = Preferences.getSharedPreference(getContext(), "facebook_access_token");
            if (accessToken != null) {
                // link is sent empty and messenger=true; these are the two differences from
                // sendToFacebook. No account setting check runs here.
                final String data = String.format((Locale) null,
                        "token=%s&access_token=%s&message=%s&link=&messenger=true",
                        URLEncoder.encode(Utils.getAccountToken(getContext()), "UTF-8"),
                        URLEncoder.encode(accessToken, "UTF-8"), URLEncoder.encode(body, "UTF-8"));
                final JSONObject json = this.getJSON(new URL("https://api.callservice.example/api/notification/facebook"),
                        data);
                if (json == null) {
                    return false;
                }
                if (isOK(json)) {
                    Log.d("GalmeVanClient", "Facebook messenger message sent sucessfully: " + body);
                    return true;
                }
            } else {
                Log.i("GalmeVanClient", "access token not available");
            }
        } catch (final Exception e) {
            Log.e("GalmeVanClient", "Facebook messenger message error", e);
        }
        return false;
    }

    public synchronized JSONObject setDefaultNumber(final String number) {
        Log.i("GalmeVanClient", "Setting default number: " + number);
        try {
            final String accessToken = Utils.getAccountToken(getContext());
            if (accessToken == null) {
                return null;
            }
            final String data = String.format((Locale) null, "debug=1&token=%s&number=%s",
                    URLEncoder.encode(accessToken, "UTF-8"), URLEncoder.encode(number, "UTF-8"));
            final JSONObject response = this.getJSON(new URL("https://api.callservice.example/api/account/number"), data);
            if (response == null) {
                return null;
            }

            // After an OK reply, the local database row with an equal number is flagged as
            // default. A database error is only logged, and the reply is still returned.
            if (isOK(response)) {
                try {
                    List<NumberItem> numberItems = GalmeVanApplication.getInstance(getContext()).getSqlLiteOpenHelper().readNumbersFromDatabase();
                    for (NumberItem item : numberItems) {
                        // Stops at the first match. item.getNumber() must be non-null, or equals
                        // throws and the inner catch absorbs the exception.
                        if (item.getNumber().equals(number)) {
                            item.setDefaultNumber(true);
                            GalmeVanApplication.getInstance(getContext()).getSqlLiteOpenHelper().updateNumberToDatabase(item);
                            break;
                        }
                    }
                    Log.i("GalmeVanClient", "Caller ID changed successfully");
                } catch (Exception e) {
                    Log.e("GalmeVanClient", "setDefaultNumber: Error updating number", e);
                }
            }

            return response;

        } catch (final Exception e) {
            this.events.logError("Caller Id", e);
            Log.e("GalmeVanClient", "Caller Id error: " + number, e);
        }
        return null;
    }

    public void setLoggedIn(final boolean b) {
        this.loggedIn = b;
    }

    public boolean testVoicemail(final String number) {
        Log.d("GalmeVanClient", "Testing Voicemail");
        this.events.logEvent("Test Voicemail");
        try {
            final String accessToken = Utils.getAccountToken(getContext());

            if (accessToken == null) {
                Log.e("GalmeVanClient", "Error testing voicemail: Invalid user credentials");
                return false;
            }

            // Returns false without a request while Utils.isServiceOn is false.
            if (!Utils.isServiceOn()) {
                return false;
            }

            final String data = String.format("token=%s&number=%s", URLEncoder.encode(accessToken, "UTF-8"), URLEncoder.encode(number, "UTF-8"));
            // isOK handles a null reply, so a network failure also gives false.
            return isOK(this.getJSON(new URL("https://api.callservice.example/api/twilio/voicemail/test"), data));

        } catch (final Exception e) {
            Log.e("GalmeVanClient", "Error testing voicemail", e);
        }
        return false;
    }

    /**
     * Falls back to the stored registration id when none is passed. Only an OK reply records the
     * new version and registration id and clears the pending-update flag. Returns the server's
     * answer, or null when nothing was sent or the call failed.
     */
    public JSONObject updateClientRegistration(final String registration) {
        final long start = System.currentTimeMillis();
        try {
            final String accessToken = Utils.getAccountToken(getContext());

            if (accessToken == null) {
                return null;
            }

            String gcmRegistration = registration;
            if (gcmRegistration == null || gcmRegistration.isEmpty()) {
                gcmRegistration = Preferences.getSharedPreference(getContext(), "registration_id");
                if (gcmRegistration == null || gcmRegistration.isEmpty()) {
                    Log.w("GalmeVanClient", "Invalid registration, id");
                    return null;
                }
            }
            final String clientName = Preferences.getSharedPreference(getContext(), "client_name", "My Android");
            final String url = String.format("%s/api/account/device/update", "https://api.callservice.example");
            final PackageInfo packageInfo = Utils.getPackageInfo(getContext());
            // client_id is the device id as given. The version "0.943" sent here is the value
            // stored in client_version on success. If Utils.getPackageInfo returns null, reading
            // versionName throws and null is returned.
            final String data = String.format("registration=%s&token=%s&client_id=%s&name=%s&version=%s&version_id=%s",
                    URLEncoder.encode(gcmRegistration, "UTF-8"),
                    URLEncoder.encode(accessToken, "UTF-8"), Utils.getDeviceId(getContext()), URLEncoder.encode(clientName, "UTF-8"),
                    "0.943", packageInfo.versionName);
            Log.d("GalmeVanClient", "calling registration update url " + url);
            final JSONObject response = this.getJSON(new URL(url), data);
            if (isOK(response)) {
                Preferences.setSharedPreference(getContext(), "client_version", "0.943");
                Preferences.setSharedPreference(getContext(), "registration_id_update", false);
                Preferences.setSharedPreference(getContext(), "registration_id", gcmRegistration);
            }
            return response;

        } catch (final Exception e) {
            Log.e("GalmeVanClient", "JSON response Error: ", e);
            this.events.logError("Update Client Error", e);
        } finally {
            final long end = System.currentTimeMillis();
            Log.i("GalmeVanClient", "Total upload time: " + (end - start));
        }
        return null;
    }

    public synchronized JSONObject updateNumber(final String number, final String description,
                                                final String language, final Boolean autoUpdate) {
        Log.i("GalmeVanClient", "Updating number: " + number);
        try {
            final String accessToken = Utils.getAccountToken(getContext());
            if (accessToken == null) {
                return null;
            }
            // Utils.trimString caps the description at 256 before encoding, and language goes in
            // as given. auto_update is appended only when it is non-null.
            String data = String.format(Locale.US, "debug=1&token=%s&number=%s&title=%s&language=%s",
                    URLEncoder.encode(accessToken, "UTF-8"), URLEncoder.encode(number, "UTF-8"),
                    URLEncoder.encode(Utils.trimString(description, 256), "UTF-8"), language);
            if (autoUpdate != null) {
                data += ("&auto_update=" + autoUpdate);
            }
            final JSONObject response = this.getJSON(new URL("https://api.callservice.example/api/account/number/update"), data);
            if (response == null) {
                return null;
            }

            // On an OK reply, the first local row with the same number gets the new title.
            // Database errors are only logged.
            if (isOK(response)) {
                try {
                    List<NumberItem> numberItems = GalmeVanApplication.getInstance(getContext()).getSqlLiteOpenHelper().readNumbersFromDatabase();
                    for (NumberItem item : numberItems) {
                        if (item.getNumber().equals(number)) {
                            item.setTitle(description);
                            GalmeVanApplication.getInstance(getContext()).getSqlLiteOpenHelper().updateNumberToDatabase(item);
                            break;
                        }
                    }
                    Log.i("GalmeVanClient", "Number updated successfully");
                } catch (Exception e) {
                    Log.e("GalmeVanClient", "updateNumber: Error updating number", e);
                }
            }

            return response;
        } catch (final Exception e) {
            this.events.logError("Update Number", e);
            Log.e("GalmeVanClient", "Update Number error: " + number, e);
        }
        return null;
    }

    public synchronized JSONObject updatePin(final String pin, final String oldPin) {
        Log.i("GalmeVanClient", "Updating pin");
        try {
            final String accessToken = Utils.getAccountToken(getContext());
            if (accessToken == null) {
                return null;
            }
            String data;
            // old_pin is sent only when it is non-empty. Both pins go into the form as given.
            if (oldPin != null && !oldPin.isEmpty()) {
                data = String.format((Locale) null, "token=%s&pin=%s&old_pin=%s",
                        URLEncoder.encode(accessToken, "UTF-8"), pin, oldPin);
            } else {
                data = String.format((Locale) null, "token=%s&pin=%s", URLEncoder.encode(accessToken, "UTF-8"), pin);
            }
            return this.getJSON(new URL("https://api.callservice.example/api/account/pin"), data);

        } catch (final Exception e) {
            this.events.logError("Update Pin Error", e);
            Log.e("GalmeVanClient", "Update Pin error", e);
        }
        return null;
    }

    public JSONObject updateSettings(final JSONObject settings) {
        final String accessToken = Utils.getAccountToken(getContext());
        if (accessToken == null) {
            return null;
        }
        try {
            final String url = String.format((Locale) null,
                    "https://api.callservice.example/api/account/settings?token=%s",
                    URLEncoder.encode(accessToken, "UTF-8"));
            // Sends the settings as a raw JSON body, with the token in the query. A null settings
            // object throws, and null is returned.
            final JSONObject response = this.getJSON(new URL(url),
                    settings.toString().getBytes("UTF-8"), 0, "application/json", null);
            // A null reply fails isOK and is passed to handleResponse, which ignores null, so null
            // is returned.
            if (!isOK(response)) {
                this.handleResponse(response);
            } else if (GalmeVanClient.CURRENT_SESSION != null
                    && response.has("settings")) {
                // On OK the server's settings replace the session copy, so later
                // getBooleanAccountSetting calls read the updated values.
                GalmeVanClient.CURRENT_SESSION.put("settings",
                        response.get("settings"));
            }
            return response;
        } catch (final Exception e) {
            this.events.logError("Update Settings", e);
            Log.e("GalmeVanClient", "Update Settings Error: " + settings, e);
        }
        return null;
    }

    public JSONObject updateSubscription(final String productId, final String orderId, final String token,
                                         final long time, final String account) {
        final String accessToken = Utils.getAccountToken(getContext());
        if (accessToken == null) {
            return null;
        }
        try {
            // time goes in through %d with no locale, so it is plain digits. A null account is
            // sent empty; the other strings must be non-null.
            final String data = String.format(
                    (Locale) null,
                    "debug=1&token=%s&subscription_type=%s&subscription_order=%s&subscription_token=%s&subscription_time=%d&subscription_number=%s&subscription_source=google_play",
                    URLEncoder.encode(accessToken, "UTF-8"),
                    URLEncoder.encode(productId, "UTF-8"),
                    URLEncoder.encode(orderId, "UTF-8"),
                    URLEncoder.encode(token, "UTF-8"), time,
                    URLEncoder.encode((account == null) ? "" : account, "UTF-8"));
            final JSONObject response = this.getJSON(new URL(
                            "https://api.callservice.example/api/account/subscription/update"),
                    data);
            // Only an OK reply sets the local subscription flag. The reply is returned either way.
            if (isOK(response)) {
                Utils.setSubscription(getContext(), true);
            }
            return response;
        } catch (final Exception e) {
            this.events.logError("Update Subscription", e);
            Log.e("GalmeVanClient", "Subscription Error: ", e);
        }
        return null;
    }

    public JSONObject uploadContacts(final JSONArray contacts) {
        Log.i("GalmeVanClient", "uploadContacts");
        JSONObject response = null;
        try {
            final String accessToken = Utils.getAccountToken(getContext());

            if (accessToken == null) {
                Log.e("GalmeVanClient", "Error uploading contacts: Invalid user credentials");
                return null;
            }

            final String url = String.format((Locale) null, "https://api.callservice.example/api/contacts/upload?token=%s",
                    URLEncoder.encode(accessToken, "UTF-8"));

            // The whole array is posted as one JSON body. The reply is returned whether it is OK
            // or not.
            response = this.getJSON(new URL(url),
                    contacts.toString().getBytes("UTF-8"), 0, "application/json", null);
            if (response == null) {
                return null;
            }
            if (isOK(response)) {
                Log.i("GalmeVanClient", "Contacts uploaded " + response.toString());
            }


        } catch (final Exception e) {
            Log.e("GalmeVanClient", "Upload Message Error: " + e.getMessage(), e);
        }
        return response;
    }

    public JSONObject verifyNumber(String number) {
        Log.i("GalmeVanClient", "Verifying number");
        this.events.logEvent("Start Number Verification");
        try {
            final String accessToken = Utils.getAccountToken(getContext());
            if (accessToken == null) {
                Log.e("GalmeVanClient", "Error setting voicemail read: Invalid Access Token");
                return null;
            }
            // The number is converted to international form before sending.
            number = Utils.getInternationalNumber(getContext(), number);

            // request_id is the current time in milliseconds, so each call carries a new id. The
            // id is not stored here.
            final String url = String.format(
                    (Locale) null,
                    "%s/api/twilio/verify?token=%s&number=%s&request_id=%d",
                    "https://api.callservice.example",
                    URLEncoder.encode(accessToken, "UTF-8"),
                    URLEncoder.encode(number, "UTF-8"),
                    System.currentTimeMillis());
            return this.getJSON(new URL(url));
        } catch (final Exception e) {
            Log.e("GalmeVanClient", "Verification code error: " + e.getMessage(), e);
        }
        return null;
    }

    public JSONObject verifyNumberSMS(String number, String requestId) {
        Log.i("GalmeVanClient", "Verifying SMS number");
        this.events.logEvent("Start SMS Verification");
        try {
            final String accessToken = Utils.getAccountToken(getContext());
            if (accessToken == null) {
                Log.e("GalmeVanClient", "Error setting voicemail read: Invalid Access Token");
                return null;
            }
            number = Utils.getInternationalNumber(getContext(), number);

            // Unlike verifyNumber, the caller supplies request_id. verifySMSCode also sends a
            // request id along with the code.
            final String url = String.format(
                    (Locale) null,
                    "%s/api/account/verify/sms?token=%s&number=%s&request_id=%s",
                    "https://api.callservice.example",
                    URLEncoder.encode(accessToken, "UTF-8"),
                    URLEncoder.encode(number, "UTF-8"),
                    requestId );
            return this.getJSON(new URL(url));
        } catch (final Exception e) {
            Log.e("GalmeVanClient", "Verification code error: " + e.getMessage(), e);
        }
        return null;
    }

    public JSONObject verifySMSCode(String code, String requestId) {
        Log.i("GalmeVanClient", "Verifying SMS code");
        this.events.logEvent("SMS Code Verification");
        try {
            final String accessToken = Utils.getAccountToken(getContext());
            if (accessToken == null) {
                Log.e("GalmeVanClient", "Error setting voicemail read: Invalid Access Token");
                return null;
            }
            // POSTs the code to the same path that verifyNumberSMS reaches with a GET.
            final String data = String.format((Locale) null,
                    "token=%s&code=%s&request_id=%s",
                    URLEncoder.encode(accessToken, "UTF-8"),
                    URLEncoder.encode(code, "UTF-8"),
                    URLEncoder.encode(requestId, "UTF-8")
                    );
            return this.getJSON(new URL("https://api.callservice.example/api/account/verify/sms"), data);
        } catch (final Exception e) {
            Log.e("GalmeVanClient", "Verification code error: " + e.getMessage(), e);
        }
        return null;
    }

    /**
     * Non-async method to retrieve JSON from Server
     *
     * ONLY TO BE CALLED IN BACKGROUND THREADS
     */

    public JSONObject getJSON(final URL url, final String post) throws IOException {
        // tries starts at 0. The six-argument getUrl counts redirects and retries up from this
        // value.
        return this.getJSON(url, post, 0);
    }

    public byte[] getUrl(final URL url, final String post) throws IOException {
        return this.getUrl(url, post, 0);
    }

    /**
     * The clientId argument ends up as the client_id form field through sendChannelExtra.
     */
    public JSONObject sendChannel(final JSONObject json, final String clientId) {
        return this.sendChannelExtra(json, null, null, clientId);
    }

    public boolean sendToFacebook(final String link, final String body) {
        // The account setting facebook_notifications, default true, can switch this off. Then
        // false is returned before any event is logged.
        if (!getBooleanAccountSetting("facebook_notifications", true)) {
            return false;
        }
        this.events.logEvent("Facebook Notification");
        try {
            final String accessToken = Preferences.getSharedPreference(getContext(), "facebook_access_token");
            if (accessToken != null) {
                // All four values are encoded. A null link or body makes encode throw, and false
                // is returned.
                final String data = String.format((Locale) null, "token=%s&access_token=%s&message=%s&link=%s",
                        URLEncoder.encode(Utils.getAccountToken(getContext()), "UTF-8"),
                        URLEncoder.encode(accessToken, "UTF-8"), URLEncoder.encode(body, "UTF-8"), URLEncoder.encode(link, "UTF-8"));
                final JSONObject json = this.getJSON(new URL("https://api.callservice.example/api/notification/facebook"),
                        data);
                if (json == null) {
                    return false;
                }
                if (isOK(json)) {
                    Log.d("GalmeVanClient", "Facebook notification sent sucessfully: " + body);
                    return true;
                }
            } else {
                Log.i("GalmeVanClient", "access token not available");
            }
        } catch (final Exception e) {
            Log.e("GalmeVanClient", "Facebook notification error", e);
        }
        return false;
    }

    /**
     * Sends JSON Message through Push notification channel
     * <p/>
     * ONLY TO BE CALLED IN BACKGROUND THREADS
     */

    private JSONObject sendChannel(final JSONObject extra, final String channelType, final String name, final String clientId, final String messageId) {
        final String accessToken = Utils.getAccountToken(getContext());
        // An empty token is rejected just like a null one.
        if (accessToken == null || accessToken.length() <= 0) {
            Log.e("GalmeVanClient", "Error sending channel message: Invalid Token");
            return null;
        }

        JSONObject json = null;
        try {
            final String string = (messageId == null) ? "" : messageId;
            Log.i("GalmeVanClient", "Sending to channel: " + extra);
            // The version and time are stamped into the caller's object before it is serialized.
            extra.put("version", "1");
            extra.put("time", System.currentTimeMillis());
            // channel_type, name and client_id are sent as given or as empty text, and message_id
            // is empty when null.
            final String data = String.format(
                    (Locale) null,
                    "debug=1&token=%s&message=%s&channel_type=%s&name=%s&client_id=%s&message_id=%s",
                    URLEncoder.encode(accessToken, "UTF-8"),
                    URLEncoder.encode(extra.toString(1), "UTF-8"), (channelType == null) ? ""
                            : channelType, (name == null) ? "" : name,
                    (clientId == null) ? "" : clientId, string);
            json = this.getJSON(new URL("https://api.callservice.example/api/channel/send"), data);
            if (json == null) {
                return null;
            }
            // An OK reply returns early, but the finally block below still runs for it.
            if (isOK(json)) {
                Log.i("GalmeVanClient", "Channel Message sent sucessfully: " + extra);
                return json;
            }
        } catch (final Exception e) {
            Log.e("GalmeVanClient", "Send Channel Message Error: " + e.getMessage(), e);
        } finally {
            // handleResponse runs on every non-null reply and returns at once for an OK one, so
            // only error codes cause side effects.
            if (json != null) {
                this.handleResponse(json);

                // A timeout flag resets wifi only when the last push message is more than 2
                // minutes (120,000 ms) old. A message 90 seconds back leaves wifi alone.
                if ( json.optBoolean("timeout", false) ) {
                    // restart wifi
                    if ( System.currentTimeMillis() - GCMBroadcastReceiver.LAST_MESSAGE > 2 * 60 * 1000L ) {
                        Utils.resetWifi(getContext());
                    }
                }
            }
        }
        // A non-OK reply is returned too, so a non-null result does not mean the send succeeded.
        return json;
    }

    /**
     * Non-async method to retrieve JSON from Server
     * <p/>
     * ONLY TO BE CALLED IN BACKGROUND THREADS
     */
    public JSONObject getJSON(final URL url, final String post, final int tries) throws IOException {
        // The String body becomes UTF-8 bytes and null stays null, which later makes the request a
        // GET.
        return this.getJSON(url, (post == null) ? null : post.getBytes("UTF-8"), tries, null);
    }

    /**
     * The address setting: a set system property galmevan.server (such as http://127.0.0.1:8123)
     * replaces the scheme, host and port of a request URL and keeps its path and query; unset,
     * every URL stays as written.
     */
    private static URL toServer(final URL url) throws MalformedURLException {
        final String server = System.getProperty("galmevan.server");
        if (server == null || server.isEmpty()) {
            return url;
        }
        return new URL(server + url.getFile());
    }

    // ONLY TO BE CALLED IN BACKGROUND THREADS

    public byte[] getUrl(final URL url, final String post, final int tries) throws IOException {
        return this.getUrl(url, post, tries, null);
    }

    // ONLY TO BE CALLED IN BACKGROUND THREADS

    private byte[] getUrl(final URL url, final String post, final int tries, final UrlDataListener listener) throws IOException {
        // Converts the String body to UTF-8 bytes and passes the listener on.
        return this.getUrl(url, (post == null) ? null : post.getBytes("UTF-8"),
                tries, listener);
    }

    public JSONObject getJSON(final URL url, final byte[] post, final int tries,
                              final UrlDataListener listener) {
        // Form encoding is the default content type for JSON calls that send a body.
        return this.getJSON(url, post, tries, "application/x-www-form-urlencoded; charset=UTF-8", listener);
    }

    /**
     * Non-async method to retrieve URL Data from Server
     * <p/>
     * ONLY TO BE CALLED IN BACKGROUND THREADS
     */

    private byte[] getUrl(final URL url, final byte[] post, final int tries,
                          final UrlDataListener listener) {
        // Plain URL fetches also default to form encoding.
        return this.getUrl(url, post, tries, "application/x-www-form-urlencoded; charset=UTF-8", listener);
    }

    /**
     * Non-async method to retrieve JSON Data from Server
     * <p/>
     * ONLY TO BE CALLED IN BACKGROUND THREADS
     */

    public JSONObject getJSON(final URL url, final byte[] post, final int tries,
                              final String contentType, final UrlDataListener listener) {
        // JSON requests default to a 5000 ms connect and read timeout.
        return this.getJSON(url, post, tries, contentType, listener, 5000);
    }

    /**
     * Non-async method to retrieve URL Data from Server
     * <p/>
     * ONLY TO BE CALLED IN BACKGROUND THREADS
     */

    private byte[] getUrl(final URL url, final byte[] post, final int tries,
                          final String contentType, final UrlDataListener listener) {
        // Plain URL fetches default to 3000 ms.
        return this.getUrl(url, post, tries, contentType, listener, 3000);
    }

    /**
     * Non-async method to retrieve JSON Data from Server
     * <p/>
     * ONLY TO BE CALLED IN BACKGROUND THREADS
     */

    public JSONObject getJSON(final URL url, final byte[] post, final int tries,
                              final String contentType, final UrlDataListener listener, final int timeout) {
        try {
            final byte[] response = this.getUrl(url, post, tries, contentType, listener, timeout);
            // The full response body is logged at verbose level.
            Log.v("GalmeVanClient",
                    "JSON response:\n"
                            + ((response == null) ? "null" : new String(response, "UTF-8")));
            // A null or empty body gives null. Malformed JSON, or a body that is not an object,
            // throws, and the catch turns that into null.
            return this.getJSON(response);
        } catch (final Exception e) {
            Log.e("GalmeVanClient", "Error loading json: " + url, e);
            return null;
        }
    }

    // ONLY TO BE CALLED IN BACKGROUND THREADS

    private byte[] getUrl(final URL url, final byte[] uploadData, final int trial,
                          final String contentType, final UrlDataListener listener, final int timeout) {
        final Map<String, String> headers = null;
        InputStream inputStream = null;

        try {
            Log.d("getUrl", "loading url " + url.toString());
            // isAPI is decided from the URL as written, before toServer swaps the host. The
            // refresh header and cookie handling therefore still apply when the server property
            // redirects requests.
            final boolean isAPI = url.toString().startsWith("https://api.callservice.example");

            final HttpURLConnection connection = (HttpURLConnection) toServer(url).openConnection();

            // Timeouts below 500 ms are ignored and the connection keeps its defaults. The callers
            // here pass 3000, 5000 or 10000.
            if (timeout >= 500) {
                connection.setConnectTimeout(timeout);
                connection.setReadTimeout(timeout);
            }

            final Activity activity = UI.getCurrentActivity();
            // The stored user_token_refresh value is sent only to the API host, and only while
            // UI.getCurrentActivity() returns an activity, since the preference is read through
            // it.
            if (activity != null && isAPI) {
                final String userTokenRefresh = Preferences.getSharedPreference(activity, "user_token_refresh");
                if (userTokenRefresh != null) {
                    connection.addRequestProperty("user_token_refresh", userTokenRefresh);
                }
            }

            if (headers != null && !headers.isEmpty()) {
                for (final String value : headers.keySet()) {
                    connection.setRequestProperty(headers.get(value), value);
                }
            }

            // A non-null body makes this a POST even when it is empty. Only a non-empty body is
            // written to the output stream.
            if (uploadData != null) {
                connection.setRequestMethod("POST");
                if (contentType != null) {
                    connection.setRequestProperty("Content-Type", contentType);
                } else {
                    connection.setRequestProperty("Content-Type",
                            "application/x-www-form-urlencoded; charset=UTF-8");
                }
                if (uploadData.length > 0) {
                    connection.setDoOutput(true);
                    final OutputStream outputStream = connection.getOutputStream();
                    outputStream.write(uploadData);
                    outputStream.close();
                    Log.d("GalmeVanClient", "getUrl data: " + uploadData.length + " bytes");
                }
            }

            // HttpURLConnection follows redirects within the same protocol on its own. A 301 or
            // 302 that still arrives, such as one that switches between http and https, is handled
            // below.
            connection.setInstanceFollowRedirects(true);

            connection.connect();

            final int responseCode = connection.getResponseCode();
            Log.d("getUrl", "Response code " + responseCode + ", " + url.toString());
            // Server errors (500 and up), 400, 401 and 404 give null at once, with no retry.
            if (responseCode >= 500) {
                return null;
            }
            if (responseCode == 400 || responseCode == 401 || responseCode == 404) {
                return null;
            }
            if (responseCode == 301 || responseCode == 302) {
                // Each redirect adds one to trial, and a redirect that arrives at trial 3 or more
                // stops. A request starting at 0 therefore follows at most three redirects.
                if (trial > 2) {
                    Log.e("GalmeVanClient", "too many redirects");
                    return null;
                }
                final String location = connection.getHeaderField("Location");
                if (location != null && location.length() > 0) {
                    final URL redirectUrl = new URL(location);
                    // The redirect goes through the four-argument overload. It is re-sent with the
                    // same body and listener, but with the form content type and the 3000 ms
                    // timeout rather than this call's values.
                    return this.getUrl(redirectUrl, uploadData, trial + 1, listener);
                }
                return null;
            } else {
                if (responseCode != 200) {
                    // Any other status, such as 403 or 204, throws SocketException. That is an
                    // IOException, so it falls into the retry branch below rather than returning
                    // null at once.
                    throw new SocketException(connection.getResponseMessage());
                }
                byte[] data = null;
                inputStream = connection.getInputStream();
                if (listener != null) {
                    // With a listener, the body is copied in 2048-byte chunks. After each chunk,
                    // onData gets the total length (-1 when unknown) and the number of bytes
                    // loaded so far.
                    final int total = connection.getContentLength();
                    // content length is -1 when the server does not send it
                    final ByteArrayOutputStream output = new ByteArrayOutputStream(total > 0 ? total : 2048);
                    final byte[] buffer = new byte[2048];
                    int read;
                    int loaded = 0;
                    // read returns -1 at the end of the stream, which ends the loop.
                    while ((read = inputStream.read(buffer)) > 0) {
                        output.write(buffer, 0, read);
                        loaded += read;
                        listener.onData(total, loaded);
                    }
                    inputStream.close();
                    data = output.toByteArray();
                    output.close();
                } else {
                    data = FileUtils.getStreamData(inputStream);
                }

                // Bodies from non-API hosts are returned without any cookie handling.
                if (!isAPI) {
                    return data;
                }

                // check for cookies
                final Map<String, List<String>> headerFields = connection.getHeaderFields();
                if (headerFields != null) {
                    try {
                        // CookieHandler.getDefault() returns null when no handler is installed.
                        // The resulting exception is swallowed, so the body is still returned.
                        CookieHandler.getDefault().put(url.toURI(), headerFields);
                    } catch (final Exception e2) {
                    }

                    // The user_token_refresh and user_token cookie values are saved to
                    // preferences, and the next API request reads the refresh value back for its
                    // header. As above, this needs a current activity.
                    final List<String> cookies = headerFields.get("Set-Cookie");
                    final Activity activity2 = UI.getCurrentActivity();
                    if (activity2 != null && cookies != null && cookies.size() > 0) {
                        for (final String cookie : cookies) {
                            // Reads only the name=value part before the first ';' of each
                            // Set-Cookie header, split at its first '=' only, so a value may
                            // contain '='.
                            final String[] split = cookie.split(";")[0].split("=", 2);
                            if (split.length > 1) {
                                if (split[0].equals("user_token_refresh")) {
                                    Preferences.setSharedPreference(activity2,
                                            "user_token_refresh", split[1]);
                                }
                                if (split[0].equals("user_token")) {
                                    Preferences.setSharedPreference(activity2,
                                            "user_token", split[1]);
                                }
                            }
                        }
                    }
                }
                return data;
            }
        } catch (final IOException e4) {
            // Retry path for I/O errors. At trial 0, 1 and 2 it sleeps 100 to 599 ms and tries
            // again, so a request can run up to four times before null is returned.
            if (trial > 2) {
                Log.e("GalmeVanClient", "io exception", e4);
                return null;
            }
            Log.e("GalmeVanClient", "Socket Error: ", e4);
            Log.w("GalmeVanClient", "Retrying url: " + url);
            try {
                Thread.sleep(100 + this.random.nextInt(500));
            } catch (final InterruptedException ex) {
                // An interrupt during the pause gives up with null, with no further retry.
                return null;
            }
            // Like a redirect, a retry uses the four-argument overload, so it gets the form
            // content type and the 3000 ms timeout.
            return this.getUrl(url, uploadData, trial + 1, listener);
        } catch (final Exception e3) {
            // Exceptions that are not I/O errors are logged and give null without a retry.
            Log.e("GalmeVanClient", "JSON response Error: ", e3);
        }
        return null;
    }

    /**
     * Converts URL data to JSON Data
     */
    public JSONObject getJSON(final byte[] bytes)
            throws JSONException
    {
        // Decodes with the platform default charset, which is UTF-8 on Android. Null or empty
        // input gives null.
        if (bytes != null && bytes.length > 0) {
            // nextValue parses only the first JSON value. A top-level array or string fails the
            // cast with ClassCastException, which this method does not catch.
            return (JSONObject)new JSONTokener(new String(bytes)).nextValue();
        }
        return null;
    }
}
