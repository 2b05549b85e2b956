/*
 * Stand-in for Apptentive's static API (com.apptentive.android.sdk; the only served version has
 * another API): no person or device data is sent, no Apptentive push exists and the message
 * center is never available, so callers use their own fallback.
 */
package com.apptentive.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.Map;

public final class Apptentive {

    private Apptentive() {
    }

    public static void onStart(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }

    public static void setPersonName(Context context, String name) {
    }

    public static void setPersonEmail(Context context, String email) {
    }

    public static void addCustomPersonData(Context context, String key, String value) {
    }

    public static void setCustomDeviceData(Context context, Map<String, String> customDeviceData) {
    }

    public static boolean handleOpenedPushNotification(Activity activity) {
        return false;
    }

    public static boolean canShowMessageCenter(Context context) {
        return false;
    }

    public static void showMessageCenter(Activity activity, Map<String, String> customData) {
        // Only writes an error to the Android log, where the Apptentive SDK would open its message
        // center screen.
        Log.e("The message center is not available");
    }

    public static void setPendingPushNotification(Context context, Intent intent) {
    }

    public static boolean isApptentivePushNotification(Intent intent) {
        return false;
    }
}
