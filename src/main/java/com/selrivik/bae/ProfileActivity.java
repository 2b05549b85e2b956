package com.selrivik.bae;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.apptentive.android.sdk.Apptentive;
import com.batch.android.Batch;
import com.crashlytics.android.Crashlytics;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.List;

/**
 * The signed-in user's own profile. It gathers the profile the way EditProfileActivity reads it
 * ("about", "nameAndAge" and one bundle per profile field) and opens that screen, where photos
 * and fields are edited. Whatever the result, this screen then closes.
 */
public class ProfileActivity extends Activity {
    public static final String TAG = "ProfileActivity";

    /**
     * Puts each field under its type as a string, e.g. "0" for the current city, as a bundle
     * holding "info" (the value) and "showAsPublic".
     */
    public static void packageProfileInfos(List<ProfilePrivacy> profilePrivacies, Bundle profile) {
        for (ProfilePrivacy privacy : profilePrivacies) {
            Bundle privacyBundle = new Bundle();
            privacyBundle.putBoolean("showAsPublic", privacy.getShowAsPublic());
            privacyBundle.putString("info", privacy.getName());

            profile.putBundle("" + privacy.getType(), privacyBundle);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ParseUser currentUser = ParseUser.getCurrentUser();
        if (currentUser == null) {
            Log.e(TAG, "No signed-in user to show a profile for");
            finish();
            return;
        }

        // A recreated screen has already opened the editor and only waits for its result.
        if (savedInstanceState != null) {
            return;
        }

        final Bundle profile = new Bundle();
        String about = currentUser.getString("about");
        profile.putString("about", about != null ? about : "");
        profile.putString("nameAndAge", currentUser.getString("name") + ", " + currentUser.getInt("age"));

        ParseQuery<ProfilePrivacy> profilePrivacyQuery = ParseQuery.getQuery(ProfilePrivacy.class);
        profilePrivacyQuery.whereEqualTo("userId", currentUser.getObjectId());
        profilePrivacyQuery.findInBackground(new FindCallback<ProfilePrivacy>() {
            @Override
            public void done(List<ProfilePrivacy> profilePrivacies, ParseException e) {
                if (e == null) {
                    packageProfileInfos(profilePrivacies, profile);
                } else {
                    // The editor still opens, with the fields left empty.
                    Log.e(TAG, "Tried to get profile infos: " + e.getCode() + ": " + e.getMessage());
                    Crashlytics.logException(e);
                    ParseErrorHandler.handleParseError(e, ProfileActivity.this);
                }

                if (!isFinishing()) {
                    Intent intent = new Intent(ProfileActivity.this, EditProfileActivity.class);
                    intent.putExtra("profile", profile);
                    startActivityForResult(intent, Globals.EDIT_PROFILE);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Globals.EDIT_PROFILE) {
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Batch.onStart(this);
        Apptentive.onStart(this);
        ActiveActivitiesTracker.activityStarted(this);
    }

    @Override
    protected void onStop() {
        Batch.onStop(this);
        super.onStop();
        Apptentive.onStop(this);
        ActiveActivitiesTracker.activityStopped(this);
    }
}
