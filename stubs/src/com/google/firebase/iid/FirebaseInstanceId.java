/*
 * Stand-in for Firebase instance ids (com.google.firebase.iid.FirebaseInstanceId), used because
 * Firebase can't be had here. The push token is a random UUID made once on the device and kept in a
 * private SharedPreferences file of the application; only while no application exists yet is it kept
 * in memory alone.
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final String PREFERENCES = "firebase_instance_id";
    private static final String KEY_TOKEN = "token";

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private String memoryToken;

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** The push token of this device, made on first use. */
    public synchronized String getToken() {
        Context context = applicationContext();
        if (context == null) {
            if (memoryToken == null) {
                memoryToken = UUID.randomUUID().toString();
            }
            return memoryToken;
        }
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String token = preferences.getString(KEY_TOKEN, null);
        if (token == null) {
            token = memoryToken != null ? memoryToken : UUID.randomUUID().toString();
            preferences.edit().putString(KEY_TOKEN, token).apply();
        }
        memoryToken = token;
        return token;
    }

    /** A task that completes with the push token. */
    public Task<InstanceIdResult> getInstanceId() {
        return new Task<>(new InstanceIdResult(getToken()));
    }

    /**
     * The running application, as the real SDK finds it at start-up. getInstance() takes no context,
     * so this asks the framework's ActivityThread (a hidden class, hence reflection); null if none.
     */
    private static Context applicationContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }
}
