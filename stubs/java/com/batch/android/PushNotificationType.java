/*
 * Stand-in for Batch (com.batch.android, not served): the kinds of alert a push notification may
 * make.
 */
package com.batch.android;

public enum PushNotificationType {
    NONE,
    SOUND,
    VIBRATE,
    LIGHTS,
    ALERT
}
