/*
 * Stand-in for Apptentive's Log (com.apptentive.android.sdk): writes to the Android log under the
 * tag "Apptentive".
 */
package com.apptentive.android.sdk;

import android.text.TextUtils;

public final class Log {

    private static final String TAG = "Apptentive";

    private Log() {
    }

    /**
     * Logs the message followed by the arguments.
     */
    public static void e(String message, Object... args) {
        String text = message;
        if (args.length > 0) {
            text = message + " " + TextUtils.join(" ", args);
        }
        android.util.Log.e(TAG, text);
    }
}
