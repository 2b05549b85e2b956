/*
 * Runs the sign-up intro as an AppIntro2 slide pager, whose slides write the user's answers into
 * this activity's package-visible fields. These answers include gender, preference, name,
 * birthday, and optional school and job. Slides advance only through moveForward and moveBackward,
 * which also fire runtime permission requests tied to slide positions; on the first slide, going
 * back logs the user out and returns to BaeDispatchActivity. onAccountKitDone turns the collected
 * fields into Parse writes in order: the Settings object is saved, then an optional cloud function
 * runs, then the user is saved with the settings attached. Only a successful final save opens
 * MainActivity, and a shared loading dialog is shown around these calls.
 */
package com.selrivik.bae;

import android.app.DialogFragment;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.github.paolorotolo.appintro.AppIntro2;
import com.parse.FunctionCallback;
import com.parse.LogOutCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BaeIntroActivity extends AppIntro2 implements BaeDialogFragment.BaeDialogListener, LocationListener {

    public final static String TAG = "BaeIntroActivity";
    private static final int PERMISSIONS_REQUEST_ALL_PERMISSIONS = 1;
    /**
     * Set in init from ParseUser.getCurrentUser and read by the slides through their host; both
     * save methods do nothing while it is null.
     */
    public ParseUser currentUser = null;
    /**
     * Created once by startLoadingSpinner and reused for every later show and dismiss.
     */
    public BaeDialogFragment baeProgressBar = null;

    int userGender = -1; // -1 for no selection, 1 for male, 2 for female
    int userGenderPreference = -1; // -1 for no selection, 1 for male, 2 for female, 3 for both
    int userAge = -1;
    String userFirstName = null;
    String userHeight = null;
    String accountKitUserId = null;
    String accountKitUserEmail = null;
    String educationLevelChoice = null;
    String school = null;
    String occupation = null;
    String customEmailAddress = null;
    Date userBirthday = null;
    /**
     * Either created with defaults or taken from the user's stored settings in onAccountKitDone.
     * It is kept across calls, so a retry after a failed save reuses the same object.
     */
    Settings userSettings = null;
    /**
     * Name of a user field that onCustomEmailCaptureDone sets to true along with the email.
     */
    String verificationString = null;

    /**
     * finish() removes this activity from the back stack, so back from MainActivity does not
     * return to the intro.
     */
    public void enterMainActivity() {
        Log.d("BaeIntroActivity", "About to enter MainActivity from BaeIntroActivity!");
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    public void enterDispatchActivity() {
        Log.d("BaeIntroActivity", "About to enter DispatchActivity from BaeIntroActivity!");
        Intent intent = new Intent(this, BaeDispatchActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        moveBackward();
    }

    @Override
    public void init(Bundle savedInstanceState) {
        // Extras carry an "accountKitUserWasNotFound" flag; the Account Kit id and email are read
        // only when that flag is true.
        final Bundle extras = getIntent().getExtras();
        boolean accountKitUserWasNotFound = false;
        enterMainActivity();

        if (extras != null) {
            accountKitUserWasNotFound = extras.getBoolean("accountKitUserWasNotFound");

            if (accountKitUserWasNotFound) {
                accountKitUserId = extras.getString("accountKitUserId");
                accountKitUserEmail = extras.getString("accountKitUserEmail");
            }
        }

        currentUser = ParseUser.getCurrentUser();
        // With no logged-in user and no Account Kit sign-up pending, the activity closes. The
        // setup below still runs in this call because finish() does not return.
        if (currentUser == null && accountKitUserWasNotFound == false) {
            finish();
        }

        setProgressButtonEnabled(true);
        setIndicatorColor(R.color.bae_blue, R.color.grey);
        // Locks swiping to the next page so slides advance only through moveForward;
        // onSlideChanged and onNextPressed reapply the lock after each move.
        setNextPageSwipeLock(true);
        setVibrate(true);
        setVibrateIntensity(30);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards results to ParseFacebookUtils so that a Facebook login started from a slide can
        // complete.
        ParseFacebookUtils.onActivityResult(requestCode, resultCode, data);
    }

    public void startLoadingSpinner() {
        if (baeProgressBar == null) {
            baeProgressBar = BaeDialogFragment.newInstance(BaeDialogFragment.DIALOG_LOADING_SCREEN_NEW);
        }

        displayDialog(baeProgressBar);
    }

    public void stopLoadingSpinner() {
        // dismiss() throws IllegalStateException when called after the activity's state has been
        // saved, such as when a save callback arrives while the app is in the background. The
        // exception is logged instead of crashing the app.
        if (baeProgressBar != null) {
            try {
                baeProgressBar.dismiss();
            } catch(IllegalStateException e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            }
        }
    }

    public void onCustomEmailCaptureDone() {
        if (currentUser != null) {
            startLoadingSpinner();

            // Writes the email and sets the field named by verificationString to true in one save.
            // On failure the user stays on the current slide and can retry.
            currentUser.setEmail(customEmailAddress);
            currentUser.put(verificationString, true);

            currentUser.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    stopLoadingSpinner();

                    if (e == null) {
                        enterMainActivity();
                    } else {
                        Crashlytics.logException(e);
                        ParseErrorHandler.handleParseError(e, BaeIntroActivity.this);
                        Toast.makeText(BaeIntroActivity.this, "Error with saving user. Please try again.", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    public void onAccountKitDone() {
        if (currentUser != null) {
            startLoadingSpinner();

            // Name, birthday, age and height are written even when unset, so a skipped slide
            // stores null or -1. swipesLeft is set to 100.
            currentUser.put("name", userFirstName);
            currentUser.put("birthday", userBirthday);
            currentUser.put("age", userAge);
            currentUser.put("height", userHeight);
            currentUser.put("verifiedByNewLoginFlow", true);
            currentUser.put("swipesLeft", 100);

            // An unset gender (-1) matches neither case and leaves the user's gender field as it
            // was.
            switch (userGender) {
                case Globals.GENDER_MAN:
                    currentUser.put("gender", "male");
                    break;
                case Globals.GENDER_WOMAN:
                    currentUser.put("gender", "female");
                    break;
                default:
                    break;
            }

            // A stored settings object is reused. With none stored and none from an earlier
            // attempt, a new one gets defaults: distance 400, ages 18 to 35 and all notifications
            // on. Otherwise the object from the earlier attempt is kept.
            ParseObject userSettingsObj = currentUser.getParseObject("settings");
            if (userSettingsObj == null && userSettings == null) {
                userSettings = new Settings();
                userSettings.setDistance(400);
                userSettings.setMinAge(18);
                userSettings.setMaxAge(35);
                userSettings.setWantsMatchNotifications(true);
                userSettings.setWantsInAppVibrations(true);
                userSettings.setWantsMessageNotifications(true);
                userSettings.setWantsTimerNotifications(true);
            } else if (userSettingsObj != null) {
                userSettings = (Settings) userSettingsObj;
            }

            // For example, preference 2 (Women) gives likesMale false and likesFemale true; an
            // unset -1 leaves both flags as they were.
            switch (userGenderPreference) {
                case Globals.PREFERENCE_MEN:
                    userSettings.setLikesMale(true);
                    userSettings.setLikesFemale(false);
                    break;
                case Globals.PREFERENCE_WOMEN:
                    userSettings.setLikesMale(false);
                    userSettings.setLikesFemale(true);
                    break;
                case Globals.PREFERENCE_BOTH_GENDERS:
                    userSettings.setLikesMale(true);
                    userSettings.setLikesFemale(true);
                    break;
                default:
                    break;
            }

            // The user's "settings" pointer is set only after this save succeeds, so a failed
            // settings save leaves nothing from this attempt stored on the user.
            userSettings.put("userId", currentUser.getObjectId());
            userSettings.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        // The cloud call runs only if at least one optional field is non-empty,
                        // and only non-empty fields go into params. For example, school "Elm
                        // High", educationLevelChoice null and occupation "" send just {school:
                        // "Elm High"}.
                        if (((school != null && school.length() > 0) || (educationLevelChoice != null && educationLevelChoice.length() > 0) || (occupation != null && occupation.length() > 0))) {
                            HashMap<String, Object> params = new HashMap<String, Object>();

                            if (school != null && school.length() > 0) {
                                params.put("school", school);
                            }

                            if (educationLevelChoice != null && educationLevelChoice.length() > 0) {
                                params.put("educationLevel", educationLevelChoice);
                            }

                            if (occupation != null && occupation.length() > 0) {
                                params.put("occupation", occupation);
                            }

                            Toast.makeText(BaeIntroActivity.this, "Saving optional info...", Toast.LENGTH_SHORT).show();

                            // The user save waits for generateOptionalInfo to succeed. If that
                            // call fails, the spinner stops and nothing more is saved, so a retry
                            // repeats the whole chain.
                            ParseCloud.callFunctionInBackground("generateOptionalInfo", params, new FunctionCallback<HashMap<String, Object>>() {
                                @Override
                                public void done(HashMap<String, Object> object, ParseException e) {
                                    if (e == null) {
                                        Toast.makeText(BaeIntroActivity.this, "Saved optional info! About to log you in...", Toast.LENGTH_SHORT).show();
                                        currentUser.put("settings", userSettings);
                                        currentUser.saveInBackground(new SaveCallback() {
                                            @Override
                                            public void done(ParseException e) {
                                                stopLoadingSpinner();

                                                if (e == null) {
                                                    enterMainActivity();
                                                } else {
                                                    Crashlytics.logException(e);
                                                    ParseErrorHandler.handleParseError(e, BaeIntroActivity.this);
                                                    Toast.makeText(BaeIntroActivity.this, "Error with saving user. Please try again.", Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                                    } else {
                                        e.printStackTrace();
                                        Crashlytics.logException(e);
                                        ParseErrorHandler.handleParseError(e, BaeIntroActivity.this);
                                        stopLoadingSpinner();
                                        Toast.makeText(BaeIntroActivity.this, "Error with saving optional info. Please try again.", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        } else {
                            // With no optional info, the settings pointer is attached and the user
                            // is saved directly, with the same success and failure handling as
                            // above.
                            currentUser.put("settings", userSettings);

                            currentUser.saveInBackground(new SaveCallback() {
                                @Override
                                public void done(ParseException e) {
                                    stopLoadingSpinner();

                                    if (e == null) {
                                        enterMainActivity();
                                    } else {
                                        Crashlytics.logException(e);
                                        ParseErrorHandler.handleParseError(e, BaeIntroActivity.this);
                                        Toast.makeText(BaeIntroActivity.this, "Error with saving user. Please try again.", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    } else {
                        Crashlytics.logException(e);
                        ParseErrorHandler.handleParseError(e, BaeIntroActivity.this);
                        stopLoadingSpinner();
                        Toast.makeText(BaeIntroActivity.this, "Error with saving user. Please try again.", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    @Override public void onDonePressed() { }

    /**
     * Swiping is relocked after every page change, so each slide again needs its own button to
     * advance.
     */
    @Override public void onSlideChanged() {
        setNextPageSwipeLock(true);
    }

    @Override public void onNextPressed() {
        setNextPageSwipeLock(true);
    }

    /**
     * Steps the pager back one slide. If current item + 1 equals the first permission entry's
     * position, Android 6.0 and later request that entry's permissions and drop the entry without
     * moving. Older versions, which grant permissions at install, just move back. For example, at
     * item 2 with the first entry at position 3, the first call requests permissions and stays on
     * item 2; a second call checks the following entry, if any, and otherwise moves to item 1.
     */
    public void moveBackward() {
        if (isVibrateOn) {
            mVibrator.vibrate(vibrateIntensity);
        }

        boolean atPostion = false;
        int arrayPosition = 0;

        // only the first pending permission entry is checked
        int i = 0;
        if (i < permissionsArray.size()) {
            if (pager.getCurrentItem() + 1 == permissionsArray.get(i).getPosition())
                atPostion = true;
            else
                atPostion = false;
            arrayPosition = i;
        }

        // On the first slide there is no page to go back to, so the user is logged out and sent to
        // the dispatcher, which then finds no logged-in user.
        if (pager.getCurrentItem() > 0) {

            if (atPostion) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(permissionsArray.get(arrayPosition).getPermission(), PERMISSIONS_REQUEST_ALL_PERMISSIONS);
                    permissionsArray.remove(arrayPosition);
                } else {
                    pager.setCurrentItem(pager.getCurrentItem() - 1);
                    onSlideChanged();
                }
            } else {
                pager.setCurrentItem(pager.getCurrentItem() - 1);
                onSlideChanged();
            }
        } else {
            if (currentUser != null) {
                ParseUser.logOutInBackground(new LogOutCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e == null) {
                            enterDispatchActivity();
                        } else {
                            Crashlytics.logException(e);
                            e.printStackTrace();
                            ParseErrorHandler.handleParseError(e, BaeIntroActivity.this);
                        }
                    }
                });
            } else {
                enterDispatchActivity();
            }
        }
    }

    /**
     * Called by slides, such as the dating-preference slide, once their input is valid, and uses
     * the same first-entry permission check as moveBackward. When that check fires on Android 6.0
     * and later, the pager stays put and the entry is removed, so a later call can advance.
     */
    public void moveForward() {
        if (isVibrateOn) {
            mVibrator.vibrate(vibrateIntensity);
        }

        boolean atPostion = false;
        int arrayPosition = 0;
        // only the first pending permission entry is checked
        int i = 0;
        if (i < permissionsArray.size()) {
            if (pager.getCurrentItem() + 1 == permissionsArray.get(i).getPosition())
                atPostion = true;
            else
                atPostion = false;
            arrayPosition = i;
        }


        if (atPostion) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(permissionsArray.get(arrayPosition).getPermission(), PERMISSIONS_REQUEST_ALL_PERMISSIONS);
                permissionsArray.remove(arrayPosition);
            } else {
                pager.setCurrentItem(pager.getCurrentItem() + 1);
                onNextPressed();
            }
        } else {
            pager.setCurrentItem(pager.getCurrentItem() + 1);
            onNextPressed();
        }
    }

    /**
     * show() can throw IllegalStateException after the activity's state is saved; in that case the
     * exception is logged and the dialog is not shown.
     */
    public void displayDialog(DialogFragment fragment) {
        try {
            fragment.show(getFragmentManager(), getString(R.string.dialog_fragment_tag_general));
            Log.d("Manual_Input", "dialog fragment is null: " + Boolean.toString(fragment == null));
        } catch (IllegalStateException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    @Override
    public void onDialogPositiveClick(@NotNull BaeDialogFragment dialog) {
        Log.i(TAG, "detected positive dialog click!");
        // User touched the dialog's positive button
    }

    @Override
    public void onDialogNegativeClick(@NotNull BaeDialogFragment dialog) {
        Log.i(TAG, "detected negative dialog click!");
        // User touched the dialog's negative button
        int dialog_id = dialog.dialog_id;
    }

    @Override
    public void onLocationChanged(Location location) {
    }

    /**
     * Sends the location to the updateLocation cloud function as {location: {latitude,
     * longitude}}. A failure is only logged and reported, with no retry.
     */
    public void processLocation(@NotNull Location location) {
        HashMap<String, Object> locationJSON = new HashMap<String, Object>();
        Map<String, Object> params = new HashMap<String, Object>();

        try {
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            locationJSON.put("latitude", latitude);
            locationJSON.put("longitude", longitude);
            Log.i(TAG, "location changed to (" + latitude + ", " + longitude + ")!");
            params.put("location", locationJSON);
            if (currentUser != null && location != null) {
                ParseGeoPoint oldLocation = currentUser.getParseGeoPoint("Location");
                ParseGeoPoint newLocation = new ParseGeoPoint(location.getLatitude(), location.getLongitude());
                if (oldLocation != null && newLocation != null) {
                    oldLocation.distanceInMilesTo(newLocation);
                }
            }
            ParseCloud.callFunctionInBackground("updateLocation", params, new FunctionCallback<Object>() {
                @Override
                public void done(Object o, @Nullable ParseException e) {
                    if (e != null) {
                        Log.e(TAG, e.getCode() + ": " + e.getMessage());
                        Crashlytics.logException(e);
                        ParseErrorHandler.handleParseError(e, BaeIntroActivity.this);
                    }
                    else
                        Log.i(TAG, "Saved Location Properly! (onLocationChanged)");
                }
            });
        } catch (NullPointerException e) {
            // A null location throws on getLatitude and ends here, so nothing is sent.
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
    @Override
    public void onProviderEnabled(String provider) {
    }
    @Override
    public void onProviderDisabled(String provider) {
    }
}
