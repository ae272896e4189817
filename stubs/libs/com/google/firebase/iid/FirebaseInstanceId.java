// Stand-in for Firebase instance id: a random token per install, kept in the application's SharedPreferences.
package com.google.firebase.iid;

import android.app.AppGlobals;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

/**
 * The token lives until deleteInstanceId(). The application comes from AppGlobals, which the framework (and
 * Robolectric) fill before any app code runs, as no caller hands over a Context.
 */
public final class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private static final String KEY_TOKEN = "token";

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized String getToken() {
        SharedPreferences prefs = prefs();
        String token = prefs.getString(KEY_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_TOKEN, token).apply();
        }
        return token;
    }

    public Task<InstanceIdResult> getInstanceId() {
        return new Task<>(new InstanceIdResult(getToken()));
    }

    /** The next getToken() makes a new token. */
    public synchronized void deleteInstanceId() {
        prefs().edit().remove(KEY_TOKEN).apply();
    }

    private static SharedPreferences prefs() {
        return AppGlobals.getInitialApplication().getSharedPreferences("firebase_instance_id", Context.MODE_PRIVATE);
    }
}
