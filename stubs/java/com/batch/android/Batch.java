/*
 * Stand-in for Batch (com.batch.android, not served): the activity lifecycle calls do nothing, no
 * push is ever received from Batch and no push token exists.
 */
package com.batch.android;

import android.app.Activity;
import android.content.Intent;

import java.util.EnumSet;

public final class Batch {

    private Batch() {
    }

    public static void onStart(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }

    public static void onDestroy(Activity activity) {
    }

    public static void onNewIntent(Activity activity, Intent intent) {
    }

    public static final class Push {

        private Push() {
        }

        public static boolean isBatchPush(Intent intent) {
            return false;
        }

        public static String getLastKnownPushToken() {
            return null;
        }

        /**
         * Does nothing: no Batch notification is ever shown.
         */
        public static void setNotificationsType(EnumSet<PushNotificationType> types) {
        }
    }
}
