package com.galmevan.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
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
