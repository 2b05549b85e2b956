package com.selrivik.bae;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mixpanel.android.mpmetrics.InstallReferrerReceiver;

import io.branch.referral.InstallListener;

/**
 * Simple BroadcastReceiver that can encapsulate other BroadcastReceivers.
 * We are using it here to call the Mixpanel InstallReferrerReceiver and the
 * Branch InstallListener BroadcastReceivers.
 */
public class ManyInstallTrackersReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Mixpanel Install Tracking
        InstallReferrerReceiver mixpanelReferrerTracking = new InstallReferrerReceiver();
        // Each tracker gets a new receiver and the same intent. Mixpanel runs first, so an
        // exception from it would stop Branch from running.
        mixpanelReferrerTracking.onReceive(context, intent);

        // Branch Install Tracking
        InstallListener branchReferrerTracking = new InstallListener();
        branchReferrerTracking.onReceive(context, intent);
    }
}
