/*
 * Routes app start between login and the intro flow by extending ParseLoginDispatchActivity.
 * getTargetClass names BaeIntroActivity as the destination, and getParseLoginIntent supplies the
 * login screen built by BaeLoginBuilder. The lifecycle callbacks forward to the Batch and
 * Apptentive SDKs and to ActiveActivitiesTracker, and onStart opens a Branch session with the
 * intent's data URI.
 */
package com.selrivik.bae;

import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.Log;

import com.apptentive.android.sdk.Apptentive;
import com.batch.android.Batch;
import com.parse.ui.ParseLoginDispatchActivity;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

public class BaeDispatchActivity extends ParseLoginDispatchActivity {

    public static String TAG = "BaeDispatchActivity";

    @NotNull
    @Override
    protected Class<?> getTargetClass() {
        // The activity this dispatcher opens once a Parse user is logged in.
        return BaeIntroActivity.class;
    }

    @Override
    protected Intent getParseLoginIntent() {
        // Builds the intent for BaeLoginActivity, which is shown when no user is logged in.
        BaeLoginBuilder builder = new BaeLoginBuilder(this);
        return builder.build(BaeLoginActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
        Log.d("BaeDispatchActivity", "onCreate");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("BaeDispatchActivity", "onPause");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("BaeDispatchActivity", "onResume");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Records window focus for the tracker. If focus is lost after a back press, both flags
        // are reset, with back-pressed set back to false and focus set back to true.
        ActiveActivitiesTracker.isWindowFocused = hasFocus;
        if (ActiveActivitiesTracker.isBackPressed && !ActiveActivitiesTracker.isWindowFocused) {
            ActiveActivitiesTracker.isBackPressed = false;
            ActiveActivitiesTracker.isWindowFocused = true;
        }
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed " + ActiveActivitiesTracker.isBackPressed + this.getLocalClassName());
        super.onBackPressed();
    }

    @Override
    public void onStart() {
        super.onStart();
        Batch.onStart(this);
        Apptentive.onStart( this );

        Log.d("BaeDispatchActivity", "onStart");

        // notifying the tracker that an activity is visible
        ActiveActivitiesTracker.activityStarted(this);

        // Passing the intent's data URI lets Branch read referral parameters from a link that
        // opened this activity; an init error is only logged.
        Branch branch = Branch.getInstance();
        // Branch init
        branch.initSession(new Branch.BranchReferralInitListener() {
            @Override
            public void onInitFinished(JSONObject referringParams, BranchError error) {
                if (error != null) {
                    Log.i("MyApp", error.getMessage());
                }
            }
        }, this.getIntent().getData(), this);
    }

    @Override
    protected void onStop() {
        Batch.onStop(this);
        super.onStop();
        Apptentive.onStop( this );
        Log.d("BaeDispatchActivity", "onStop");

        // notifying the tracker that an activity has been stopped
        ActiveActivitiesTracker.activityStopped(this);
    }

    @Override
    public void onNewIntent(Intent intent) {
        Batch.onNewIntent(this, intent);
        // Replacing the stored intent lets the next onStart hand the new link's data to Branch
        // instead of the launch intent's data.
        this.setIntent(intent);
        Log.d("BaeDispatchActivity", "onNewIntent");
    }

    @Override
    protected void onDestroy() {
        Batch.onDestroy(this);
        super.onDestroy();
        Log.d("BaeDispatchActivity", "onDestroy");
    }
}
