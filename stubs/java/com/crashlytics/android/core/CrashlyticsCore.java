/*
 * Stand-in for Crashlytics (com.crashlytics.sdk.android, not served): the user details and log
 * lines of a report go to the Android log only.
 */
package com.crashlytics.android.core;

import android.util.Log;

public class CrashlyticsCore {

    private static final String TAG = "Crashlytics";

    public void setUserIdentifier(String identifier) {
        Log.d(TAG, "user identifier: " + identifier);
    }

    public void setString(String key, String value) {
        Log.d(TAG, key + ": " + value);
    }

    public void setUserEmail(String email) {
        Log.d(TAG, "user e-mail: " + email);
    }

    public void log(int priority, String tag, String msg) {
        Log.println(Math.max(priority, Log.VERBOSE), tag, msg);
    }
}
