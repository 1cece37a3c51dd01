package com.galmevan.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galmevan.android.ui.GalmeVanMainActivity;
import com.galmevan.android.utils.Preferences;
import com.galmevan.backend.Backend;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;

/**
 * Plays the system's part in tests: the intent services that the app starts handle their intents,
 * and the main looper runs while the app's own threads work.
 */
public final class Device {

    public interface Condition {
        boolean met() throws Exception;
    }

    private Device() {
    }

    /**
     * A content provider of the system's (contacts, messages, call log) that a test plays: it
     * answers nothing and keeps nothing unless the test's subclass does.
     */
    public abstract static class Store extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Runs the app's started intent services, in order, until none is left; other services stay
     * recorded only.
     */
    public static void runServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent() == null) {
                continue; // another package's service, such as the one libraries ask for an advertising id
            }
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(type)) {
                Object service = Robolectric.buildService(type.asSubclass(IntentService.class), intent).create().get();
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            }
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * A device whose sign-in is stored opens the app from the launcher: it creates the account,
     * registers for push and logs in; the push registration comes back as a "login" intent.
     */
    public static ActivityController<GalmeVanMainActivity> signIn(String signInToken, boolean host) throws Exception {
        newProcess();
        Application app = RuntimeEnvironment.getApplication();
        Preferences.setSharedPreference(app, "mode_selected", true);
        Preferences.setSharedPreference(app, "host_mode", host);
        Preferences.setSharedPreference(app, "user_type", "3");
        Preferences.setSharedPreference(app, "user_token", signInToken);
        return signedIn(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    public static ActivityController<GalmeVanMainActivity> signedIn(Intent launch) throws Exception {
        ActivityController<GalmeVanMainActivity> main = Robolectric.buildActivity(GalmeVanMainActivity.class, launch).setup();
        runServices();
        Intent login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (!login.getBooleanExtra("login", false)) {
            throw new AssertionError("no login after the push registration: " + login);
        }
        main.newIntent(login);
        waitFor(() -> main.get().isLoginSuccessful());
        return main;
    }

    /**
     * Each test runs the app as a new process would: the app's singletons start empty.
     */
    private static void newProcess() throws Exception {
        String[][] singletons = {{"voicemail.VoicemailManagerFactory", "manager"}, {"gcm.GCMHandlerManagerFactory", "handlerManager"},
                {"phone.ContactsManagerImpl", "INSTANCE"}, {"phone.call.CallLogManagerImpl", "INSTANCE"},
                {"GalmeVanClient", "CURRENT_SESSION"}, {"GalmeVanClient", "STATUS"}, {"BatteryLifeBroadcastReceiver", "lastLevel"}};
        for (String[] singleton : singletons) {
            java.lang.reflect.Field field = Class.forName("com.galmevan.android." + singleton[0]).getDeclaredField(singleton[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        com.galmevan.android.BatteryLifeBroadcastReceiver.lastTwilioCheck = 0;
        com.galmevan.android.twilio.TwilioCallActivity.current = new java.lang.ref.WeakReference<>(null);
        for (String fieldName : new String[]{"currentCalls", "lastCalls", "cachedHandles", "twilioHandles"}) {
            java.lang.reflect.Field field = com.galmevan.android.twilio.TwilioPhone.class.getDeclaredField(fieldName);
            field.setAccessible(true);
            Object kept = field.get(null);
            if (kept instanceof java.util.Map) {
                ((java.util.Map<?, ?>) kept).clear();
            } else {
                ((java.util.Collection<?>) kept).clear();
            }
        }
    }

    /**
     * The main screen logs in again, a little after the last login, and gets the new session. It
     * waits until the pages' requests with the old token are answered, as a user would not log in
     * again in the middle of them.
     */
    public static void loginAgain(ActivityController<GalmeVanMainActivity> main, Backend backend) throws Exception {
        waitFor(() -> backend.idleFor(300));
        Application app = RuntimeEnvironment.getApplication();
        Preferences.setSharedPreference(app, "login_time", System.currentTimeMillis() - 5000);
        main.newIntent(new Intent(app, GalmeVanMainActivity.class).putExtra("login", true));
        waitFor(() -> main.get().isLoginSuccessful());
    }

    /**
     * The push service hands a message's data to the app.
     */
    public static void push(java.util.Map<String, String> data) {
        Robolectric.buildService(com.galmevan.android.gcm.GCMBroadcastReceiver.class).create().get()
                .onMessageReceived(new com.google.firebase.messaging.RemoteMessage(data));
    }

    /**
     * A push that carries a message of the backend's.
     */
    public static void push(String message) {
        push(java.util.Collections.singletonMap("message", message));
    }

    /**
     * The push service hands the device the pushes that the backend queued for it.
     */
    public static void deliverPushes(Backend backend, Backend.Device device) {
        for (java.util.Map<String, String> data : backend.takePushes(device)) {
            push(data);
        }
    }

    /**
     * The texts shown in a view and its children, one per line.
     */
    public static String texts(View view) {
        StringBuilder texts = new StringBuilder();
        if (view instanceof TextView) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }

    /**
     * The user pulls the list down to refresh it.
     */
    public static void pullToRefresh(View view) throws Exception {
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(view)).onRefresh();
    }

    /**
     * The first view of the class in the tree, or null.
     */
    public static View findByClass(View view, Class<? extends View> type) {
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findByClass(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Runs services and the main looper until the condition holds, for ten seconds at most.
     */
    public static void waitFor(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.met()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            runServices();
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }
}
