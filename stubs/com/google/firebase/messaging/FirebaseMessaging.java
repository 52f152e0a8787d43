/*
 * Stand-in for Firebase Cloud Messaging: the registration token is made locally with UUID, once per
 * app data, and the auto-init setting is kept there too.
 */
package com.google.firebase.messaging;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;

public class FirebaseMessaging {
    private final FirebaseApp app;

    private FirebaseMessaging(FirebaseApp app) {
        this.app = app;
    }

    public static FirebaseMessaging getInstance() {
        return new FirebaseMessaging(FirebaseApp.getInstance());
    }

    public Task<String> getToken() {
        TaskCompletionSource<String> source = new TaskCompletionSource<>();
        source.setResult(app.localId("messaging_token"));
        return source.getTask();
    }

    public void setAutoInitEnabled(boolean enabled) {
        app.getApplicationContext().getSharedPreferences("firebase_stand_in", Context.MODE_PRIVATE)
                .edit().putBoolean("auto_init", enabled).apply();
    }
}
