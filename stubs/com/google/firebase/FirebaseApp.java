/*
 * Stand-in for Firebase core: the default app, holding the application context the other Firebase
 * stand-ins work in, and the ids they make locally, kept in the app's preferences.
 */
package com.google.firebase;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseApp {
    private static FirebaseApp sDefault;
    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        Context app = context.getApplicationContext();
        if (sDefault != null && sDefault.context == app) {
            throw new IllegalStateException("FirebaseApp [DEFAULT] already exists");
        }
        sDefault = new FirebaseApp(app);
        return sDefault;
    }

    public static synchronized FirebaseApp getInstance() {
        if (sDefault == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized");
        }
        return sDefault;
    }

    public Context getApplicationContext() {
        return context;
    }

    /** The id stored under key in this app's data, made with UUID the first time it is asked for. */
    public synchronized String localId(String key) {
        SharedPreferences prefs = context.getSharedPreferences("firebase_stand_in", Context.MODE_PRIVATE);
        String id = prefs.getString(key, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(key, id).apply();
        }
        return id;
    }
}
