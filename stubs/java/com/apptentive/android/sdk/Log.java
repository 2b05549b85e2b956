/*
 * Stand-in for Apptentive's Log (com.apptentive.android.sdk): writes to the Android log under the
 * tag "Apptentive".
 */
package com.apptentive.android.sdk;

import android.text.TextUtils;

import java.util.IllegalFormatException;

public final class Log {

    private static final String TAG = "Apptentive";

    private Log() {
    }

    /**
     * Logs the message formatted with the arguments (String.format). A message without format
     * specifiers is followed by the arguments instead.
     */
    public static void e(String message, Object... args) {
        String text = message;
        if (args.length > 0) {
            if (message.indexOf('%') < 0) {
                text = message + " " + TextUtils.join(" ", args);
            } else {
                try {
                    text = String.format(message, args);
                } catch (IllegalFormatException e) {
                    text = message + " " + TextUtils.join(" ", args);
                }
            }
        }
        android.util.Log.e(TAG, text);
    }
}
