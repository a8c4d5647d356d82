/*
 * Turns a map of event params into a Bundle and passes it, with the event name, to Firebase
 * Analytics. One process-wide instance holds the application context taken from the first
 * getInstance call, and logEvent uses that context.
 */
package com.pridatra.unity.notification;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Map;

/**
 * Logs the library's events to Firebase Analytics.
 */
public class FirebaseEvent {

    private static FirebaseEvent sInstance;

    private final Context mContext;

    private FirebaseEvent(Context context) {
        mContext = context;
    }

    public static synchronized FirebaseEvent getInstance(Context context) {
        if (sInstance == null) {
            // Only the application context is kept, so an Activity passed in is not held by the
            // static instance for the life of the process.
            sInstance = new FirebaseEvent(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Integer params go into the event as ints, all others as strings.
     */
    public void logEvent(String name, Map<String, Object> params) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, Object> param : params.entrySet()) {
            if (param.getValue() instanceof Integer) {
                bundle.putInt(param.getKey(), (Integer) param.getValue());
            } else {
                // Values must be Integer or String: any other type fails this cast with
                // ClassCastException, while a null value passes it and is stored as null.
                bundle.putString(param.getKey(), (String) param.getValue());
            }
        }
        FirebaseAnalytics.getInstance(mContext).logEvent(name, bundle);
    }
}
