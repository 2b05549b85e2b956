/*
 * Shows and edits the signed-in user's match settings (search distance, age range, wanted genders,
 * notification and vibration toggles) and offers account actions: logout, account deletion,
 * contact and the legal pages. onCreate builds the views, attaches a left-edge swipe-to-close and
 * fills the controls from SharedPreferences. onResume then loads a Settings object, and
 * initializeSettingsUIListeners binds each control to the shared userSettings field so that edits
 * write straight into it. Leaving by back, the back view or a completed swipe calls saveSettings,
 * which saves to the server, calls the syncSettings cloud function, copies the values into
 * SharedPreferences and finishes with SETTINGS_CHANGED. Confirmation and picker dialogs report
 * their buttons back through onDialogPositiveClick and onDialogNegativeClick, keyed by dialog id.
 */
package com.selrivik.bae;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.apptentive.android.sdk.Apptentive;
import com.batch.android.Batch;
import com.selrivik.bae.view.BaeTextView;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.kyleduo.switchbutton.SwitchButton;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.parse.DeleteCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.LogOutCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.r0adkll.slidr.Slidr;
import com.r0adkll.slidr.model.SlidrConfig;
import com.r0adkll.slidr.model.SlidrInterface;
import com.r0adkll.slidr.model.SlidrListener;
import com.r0adkll.slidr.model.SlidrPosition;

import io.branch.referral.Branch;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

/**
 * Implements BaeDialogFragment.BaeDialogListener so that each dialog this screen shows reports its
 * button clicks back to the two onDialog methods below.
 */
public class SettingsActivity extends Activity implements BaeDialogFragment.BaeDialogListener {
    /**
     * The settings object that every control edits and every save path writes. It is replaced
     * whenever a load or fetch finishes, and the listeners read this field when an event fires
     * rather than holding one instance, so they always write to the latest object.
     */
    @Nullable
    public Settings userSettings = null;
    @Nullable
    public Typeface typeFace = null;

    /**
     * Labels for the current distance and age range. onDestroy clears them, which is why each
     * write checks them for null first.
     */
    @Nullable
    public TextView distance = null;
    @Nullable
    public TextView ageRange = null;
    /**
     * Age slider created in code with bounds 18 to 66 and added to the ageSeekBar container. Its
     * top value, 66, is displayed as 65+.
     */
    @Nullable
    RangeSeekBar<Integer> seekBarRef = null;
    @NotNull
    public static String TAG = "SettingsActivity";
    public Context mContext;
    /**
     * Toggles looked up in onCreate. Their checked state is set first from SharedPreferences and
     * later from userSettings. Only initializeSettingsUIListeners gives them listeners that write
     * back.
     */
    SwitchButton matchNotificationsPref = null;
    SwitchButton messageNotificationsPref = null;
    SwitchButton timerNotificationsPref = null;
    SwitchButton inAppVibrationsPref = null;

    SwitchButton menPref = null;
    SwitchButton womenPref = null;
    private Tracker mTracker;

    MixpanelAPI mixpanel = null;
    /**
     * Each flag is set to true by the matching control listener whenever that value is written,
     * including writes made while values are loaded.
     */
    boolean changedDistance = false;
    boolean changedAge = false;
    boolean changedGender = false;
    boolean changedMatchNotfications = false;
    boolean changedMessageNotifications = false;
    boolean changedTimerNotifications = false;
    boolean changedInAppVibrations = false;

    /**
     * Rows that open the gender and gender-preference pickers, and the labels inside them that
     * show the current choice.
     */
    RelativeLayout myGender = null;
    RelativeLayout genderPreferences = null;
    BaeTextView myGenderTextView = null;
    BaeTextView genderPreferenceTextView = null;

    /**
     * Default SharedPreferences and a single editor taken from it in onCreate.
     * saveSettingsToSharedPreferences reuses that same editor on every save.
     */
    private SharedPreferences prefs = null;
    @Nullable
    private SharedPreferences.Editor prefsEditor = null;
    private SlidrInterface slidrInterface = null;


    /**
     * Builds the screen in a fixed order: swipe config, analytics handles, views and click
     * listeners, then the SharedPreferences values. The controls therefore show the last saved
     * values before onResume loads fresh settings.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);

        BaeApplication application = (BaeApplication) getApplication();
        String mixpanelProjectToken = application.mixpanelToken;


        // A drag from the left edge that travels a quarter of the screen, or a fling past the 2400
        // velocity threshold, closes the activity. Of the four listener callbacks, only the closed
        // one does anything.
        SlidrConfig config = new SlidrConfig.Builder()
                .primaryColor(getResources().getColor(R.color.bae_background))
                .secondaryColor(getResources().getColor(R.color.bae_blue))
                .position(SlidrPosition.LEFT)
                .sensitivity(1f)
                .scrimColor(Color.BLACK)
                .scrimStartAlpha(0.8f)
                .scrimEndAlpha(0f)
                .velocityThreshold(2400)
                .distanceThreshold(0.25f)
                .edge(true)
                .edgeSize(0.18f) // The % of the screen that counts as the edge
                .listener(new SlidrListener() {
                    @Override
                    public void onSlideStateChanged(int state) {
                        // Unimplemented in this case
                    }

                    @Override
                    public void onSlideChange(float percent) {
                        // Unimplemented in this case

                    }

                    @Override
                    public void onSlideOpened() {
                        // Unimplemented in this case
                    }

                    @Override
                    public void onSlideClosed() {
                        // A completed swipe saves before leaving, so swiping away behaves the same
                        // as the back button.
                        saveSettings();
                    }
                })
                .build();

        // Attaching wraps this activity's content in the sliding layout. unlock makes sure the
        // gesture is enabled.
        slidrInterface = Slidr.attach(this, config);
        slidrInterface.unlock();

        // The tracker is the application's shared default, and the Mixpanel token also comes from
        // the application object.
        mTracker = application.getDefaultTracker();

        mixpanel = MixpanelAPI.getInstance(this, mixpanelProjectToken);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();

        distance = (TextView) findViewById(R.id.distanceValue);
        ageRange = (TextView) findViewById(R.id.agesValue);
        mContext = this;
        // Bounds 18 to 66 with a starting selection of 18 to 35, matching the age defaults
        // initFromPreferences falls back to. Notify-while-dragging keeps the label updating live
        // during a drag.
        seekBarRef = new RangeSeekBar<Integer>(18, 66, this);
        seekBarRef.setNotifyWhileDragging(true);
        seekBarRef.setSelectedMinValue(18);
        seekBarRef.setSelectedMaxValue(35);
        ViewGroup layout = (ViewGroup) findViewById(R.id.ageSeekBar);
        layout.addView(seekBarRef);

        // The back view saves and leaves through the same path as the hardware back button.
        BaeTextView backButton = (BaeTextView) findViewById(R.id.settings_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveSettings();
            }
        });

        menPref = (SwitchButton) findViewById(R.id.switch_button_men);
        womenPref = (SwitchButton) findViewById(R.id.switch_button_women);
        matchNotificationsPref = (SwitchButton) findViewById(R.id.switch_button_notifications);
        messageNotificationsPref = (SwitchButton) findViewById(R.id.switch_button_message_notifications);
        timerNotificationsPref = (SwitchButton) findViewById(R.id.switch_button_timer_notifications);
        inAppVibrationsPref = (SwitchButton) findViewById(R.id.switch_button_in_app_vibrations);


        LinearLayout logoutButton = (LinearLayout) findViewById(R.id.logout);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB)
            @Override
            public void onClick(View v) {
                displayDialog(BaeDialogFragment.DIALOG_ID_BAE_LOGOUT);
            }
        });

        myGender = (RelativeLayout) findViewById(R.id.my_gender);
        genderPreferences = (RelativeLayout) findViewById(R.id.gender_preference);
        myGenderTextView = (BaeTextView) myGender.findViewById(R.id.myGenderTextView);
        genderPreferenceTextView = (BaeTextView) genderPreferences.findViewById(R.id.genderPreferenceTextView);



        // Assumes a signed-in user. Only the values male and female change the label; any other
        // value leaves the layout's text in place.
        String gender = ParseUser.getCurrentUser().getString("gender");

        if (gender != null) {
            switch (gender) {
                case "male":
                    myGenderTextView.setText("Man");
                    break;
                case "female":
                    myGenderTextView.setText("Woman");
                    break;
            }
        }

        myGender.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayDialog(BaeDialogFragment.DIALOG_GENDER_PICKER);
            }
        });
        genderPreferences.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayDialog(BaeDialogFragment.DIALOG_GENDER_PREFERENCE_PICKER);
            }
        });

        // Fills the preference label from the user's settings pointer. It is shown at once if the
        // data is already loaded, otherwise it is fetched first. If neither likes flag is set, the
        // label keeps its layout text.
        Settings s = (Settings) ParseUser.getCurrentUser().getParseObject("settings");
        if (s != null) {
            if (s.isDataAvailable()) {
                boolean likesMen = s.getLikesMale();
                boolean likesWomen = s.getLikesFemale();
                if (likesMen && likesWomen) {
                    genderPreferenceTextView.setText("Both");
                } else if (likesWomen) {
                    genderPreferenceTextView.setText("Women");
                } else if (likesMen) {
                    genderPreferenceTextView.setText("Men");
                }
            } else {
                s.fetchInBackground(new GetCallback<Settings>() {
                    @Override
                    public void done(Settings object, ParseException e) {
                        if (e == null) {
                            boolean likesMen = object.getLikesMale();
                            boolean likesWomen = object.getLikesFemale();
                            if (likesMen && likesWomen) {
                                genderPreferenceTextView.setText("Both");
                            } else if (likesWomen) {
                                genderPreferenceTextView.setText("Women");
                            } else if (likesMen) {
                                genderPreferenceTextView.setText("Men");
                            }
                        } else {
                            Crashlytics.logException(e);
                            ParseErrorHandler.handleParseError(e, SettingsActivity.this);
                            // On a failed fetch the label is left unchanged and a toast asks the
                            // user to retry.
                            Toast.makeText(SettingsActivity.this, "Error with loading settings. Please try again.", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }

        LinearLayout contactUsButton = (LinearLayout) findViewById(R.id.contactUs);
        contactUsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Sends the user's id and profile fields with the conversation so support sees who
                // wrote. With no user, the map stays empty.
                ParseUser currentUser = ParseUser.getCurrentUser();
                Map<String, String> customData = new HashMap<String, String>();

                if (currentUser != null) {
                    customData.put("objectId", currentUser.getObjectId());
                    customData.put("fbId", currentUser.getString("fbId"));
                    customData.put("name", currentUser.getString("name"));
                    customData.put("email", currentUser.getString("email"));
                    customData.put("age", currentUser.getString("age"));
                }

                // When the in-app message center can't be shown, this falls back to an email
                // chooser whose subject carries the user's object id.
                if (Apptentive.canShowMessageCenter(SettingsActivity.this)) {
                    Apptentive.showMessageCenter(SettingsActivity.this, customData);
                } else {
                    Intent emailIntent = new Intent();
                    emailIntent.setAction(Intent.ACTION_SEND);
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"", "help@support-mail.example"});
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Message from User " + ParseUser.getCurrentUser().getObjectId());
                    emailIntent.setType("message/rfc822");
                    startActivity(Intent.createChooser(emailIntent, "Choose an Email client!"));

                }
            }
        });

        LinearLayout termsOfServiceButton = (LinearLayout) findViewById(R.id.termsOfService);
        termsOfServiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both legal rows open a fixed page in the browser. They differ only in the
                // page_id query value.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.legal-pages.example/?page_id=52"));
                startActivity(browserIntent);
            }
        });

        LinearLayout privacyPolicyButton = (LinearLayout) findViewById(R.id.privacyPolicy);
        privacyPolicyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.legal-pages.example/?page_id=42"));
                startActivity(browserIntent);
            }
        });

        LinearLayout removeAccountButton = (LinearLayout) findViewById(R.id.removeAccount);
        removeAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletion happens only after the confirmation dialog's positive button, handled
                // in onDialogPositiveClick.
                displayDialog(BaeDialogFragment.DIALOG_ID_BAE_DELETE_ACCOUNT);
            }
        });

        // Fills the controls with the last saved values so the screen is complete before the
        // server load in onResume replaces them.
        if (prefs != null) {
            initFromPreferences(prefs);
        }
    }

    /**
     * Saves the settings and the user together, with the settings pointer set on the user. This
     * needs a network connection, a signed-in user and loaded settings; if any condition fails it
     * does nothing and saveSettings carries on. On success it broadcasts, sets SETTINGS_CHANGED
     * and finishes. On failure it hands off to saveSettingsEventuallyAndClose.
     */
    public void syncSettingsToParse() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni != null && ni.isConnected() && ParseUser.getCurrentUser() != null && userSettings != null) {
            final ParseUser currentUser = ParseUser.getCurrentUser();
            // The pointer is set before saving so the user is stored linked to this settings
            // object.
            currentUser.put("settings", userSettings);
            ParseObject.saveAllInBackground(Arrays.asList(new ParseObject[]{userSettings, currentUser}), new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        sendSettingsUpdatedBroadcast();
                        Log.i(SettingsActivity.TAG, "Successfully saved pinned settings! (syncSettingsToParse)");
                        setResult(Globals.SETTINGS_CHANGED);
                        finish();
                    } else {
                        Crashlytics.logException(e);
                        ParseErrorHandler.handleParseError(e, SettingsActivity.this);
                        Log.e(SettingsActivity.TAG, "Tried to save pinned settings to Parse: (syncSettingsToParse)" + e.getCode() + ": " + e.getMessage());
                        // A failed save falls back to the queued save, which also finishes, so
                        // this path still leaves the screen.
                        saveSettingsEventuallyAndClose();
                    }
                }
            });
        }
    }

    /**
     * Queues the settings save with saveEventually, which the Parse SDK retries when a connection
     * returns. It then closes at once without waiting. The broadcast is sent only from the
     * callback, once the queued save succeeds.
     */
    public void saveSettingsEventuallyAndClose() {
        if (userSettings != null) {
            userSettings.saveEventually(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        Log.i(SettingsActivity.TAG, "Successfully saved settings eventually (syncSettingsToParse)!");
                        sendSettingsUpdatedBroadcast();
                    } else {
                        Crashlytics.logException(e);
                        ParseErrorHandler.handleParseError(e, SettingsActivity.this);
                        Log.e(SettingsActivity.TAG, "Tried to save settings eventually (syncSettingsToParse): " + e.getCode() + ": " + e.getMessage());
                    }
                }
            });
        }
        // The result and finish happen immediately, so the caller receives SETTINGS_CHANGED even
        // while the save is still pending.
        setResult(Globals.SETTINGS_CHANGED);
        finish();
    }

    /**
     * Runs the settings query first so the controls fill quickly. It then shows the user's
     * settings pointer straight away if its data is loaded, and fetches it from the server to show
     * the newest copy. Every path ends in setupSettings, so the UI can be bound several times in a
     * row, and the callback that finishes last decides what is shown.
     */
    public void refreshSettingsFromParse() {
        getSettingsFromLocalDatastore();
        if (ParseUser.getCurrentUser() != null) {
            Settings settings = (Settings) ParseUser.getCurrentUser().getParseObject("settings");

            Log.i(SettingsActivity.TAG, "We got settings from current user successfully! (refreshSettingsFromParse)");

            if (settings != null) {
                // Data that is already loaded is shown at once; the fetch below still runs to pull
                // the server copy.
                if (settings.isDataAvailable()) {
                    setupSettings(settings);
                }
                settings.fetchInBackground(new GetCallback<Settings>() {
                    @Override
                    public void done(Settings fetchedSettings, ParseException e2) {
                        if (e2 == null) {
                            Log.i(SettingsActivity.TAG, "User settings were fetched successfully! (refreshSettingsFromParse)");
                            // We received the user's settings from Parse successfully
                            if (fetchedSettings != null) {
                                setupSettings(fetchedSettings);
                            } else {
                                Log.e(SettingsActivity.TAG, "userSettings was null in refreshSettingsFromParse");
                                // A null fetched object falls back to the settings query once
                                // more.
                                getSettingsFromLocalDatastore();
                            }
                        } else {
                            Crashlytics.logException(e2);
                            ParseErrorHandler.handleParseError(e2, SettingsActivity.this);
                            Log.e(SettingsActivity.TAG, "Tried to fetch settings in background (refreshSettingsFromParse): " + e2.getCode() + ": " + e2.getMessage());
                        }
                    }
                });
            }
        } else {
            Log.e(SettingsActivity.TAG, "Current user was null in refreshSettingsFromParse");
            getSettingsFromLocalDatastore();
        }
    }

    /**
     * Queries for a Settings row whose userId equals the current user's id. A found row becomes
     * userSettings. If no row is found or the query fails, it falls back to the user's settings
     * pointer. Default settings are built when there is no user, or when the pointer is null after
     * a failed query. Precondition: a signed-in user, because the user's id is read before the
     * query runs.
     */
    public void getSettingsFromLocalDatastore() {
        ParseQuery<Settings> settingsParseQuery = ParseQuery.getQuery(Settings.class);
        settingsParseQuery.whereEqualTo("userId", ParseUser.getCurrentUser().getObjectId());
        settingsParseQuery.getFirstInBackground(new GetCallback<Settings>() {
            @Override
            public void done(Settings settings, ParseException e) {
                if (e == null) {
                    Log.i(SettingsActivity.TAG, "Pinned user settings were retrieved successfully! (getSettingsFromLocal" +
                            " Datastore)");

                    // We have settings pinned on this device, so jump into setting up settings
                    if (settings != null) {
                        userSettings = settings;
                        setupSettings(userSettings);
                    }
                    // We don't have any settings on this device pinned, extract it from current user
                    else {
                        if (ParseUser.getCurrentUser() != null) {
                            userSettings = (Settings) ParseUser.getCurrentUser().getParseObject("settings");
                            setupSettings(userSettings);
                        } else {
                            // we're not logged in, so there should be no settings records
                            // (this shouldn't ever happen, as this activity requires being logged in)
                            createDefaultSettings();
                        }
                    }
                } else {
                    // Query failed: log the error and fall back to the current user's settings
                    Crashlytics.logException(e);
                    ParseErrorHandler.handleParseError(e, SettingsActivity.this);
                    Log.e(SettingsActivity.TAG, "Tried to find settings from local datastore: " + e.getCode() + ": " + e.getMessage());
                    e.printStackTrace();

                    if (ParseUser.getCurrentUser() != null) {
                        userSettings = (Settings) ParseUser.getCurrentUser().getParseObject("settings");
                        // use the settings attached to the current user if there are any
                        if (userSettings != null) {
                            Log.i(SettingsActivity.TAG, "Successfully pinned settings for the first time! (getSettingsFromLocalDatastore)");
                            setupSettings(userSettings);
                        }
                        else {
                            Log.e(SettingsActivity.TAG, "userSettings was null in getSettingsFromLocalDatastore");
                            createDefaultSettings();
                        }
                    } else {
                        // we're not logged in, so there should be no settings records
                        // (this shouldn't ever happen, as this activity requires being logged in)
                        createDefaultSettings();
                    }
                }
            }
        });
    }

    /**
     * Makes the given object the current settings and binds the UI from it straight away if its
     * data is loaded. It then fetches the object from the server and binds again with the fetched
     * copy. Binding twice is harmless for the listeners, because each setOn...Listener call
     * replaces the previous one.
     */
    public void setupSettings(@NotNull Settings settings) {
        userSettings = settings;

        if (userSettings != null) {
            if (userSettings.isDataAvailable()) {
                initializeSettingsUIListeners(userSettings);
            }
        }

        // Making sure that if we need to fetch these settings, do so. Otherwise, just set up
        // everything we already have
        userSettings.fetchInBackground(new GetCallback<Settings>() {
            @Override
            public void done(Settings parseObject, ParseException e) {
                if (e == null) {
                    Log.i(SettingsActivity.TAG, "Successfully set up settings! (setupSettings)");
                    if (parseObject != null) {
                        // A null result keeps the object already held, and that object is still
                        // bound below.
                        userSettings = parseObject;
                    } else {
                        Log.d(SettingsActivity.TAG, "Settings fetched from local datastore were null");
                    }

                    initializeSettingsUIListeners(userSettings);
                } else {
                    Crashlytics.logException(e);
                    ParseErrorHandler.handleParseError(e, SettingsActivity.this);
                    Log.e(SettingsActivity.TAG, "Tried to setup settings after fetching from background if needed " + e.getCode() + ": " + e.getMessage());
                    e.printStackTrace();
                    // After a failed fetch, the controls are still bound to the object already
                    // held, as long as a user is signed in.
                    if (ParseUser.getCurrentUser() != null) {
                        initializeSettingsUIListeners(userSettings);
                    }
                }
            }
        });
    }

    /**
     * Fetches the settings only if they are not loaded yet. It then sets each control from them
     * and attaches listeners that write edits back into userSettings and raise the matching
     * changed flag. On the first bind the switches are set before they have listeners, so loading
     * raises no flag and shows no dialog.
     */
    public void initializeSettingsUIListeners(@NotNull Settings settings) {
        userSettings = settings;

        // Need to fetch this again, because we need to make sure it's not null!
        userSettings.fetchIfNeededInBackground(new GetCallback<Settings>() {
            @Override
            public void done(Settings fetchedSettings, ParseException e) {
                if (e == null) {
                    if (fetchedSettings != null) {
                        userSettings = fetchedSettings;
                    }

                    // The distance bar is looked up on each bind rather than kept in a field, and
                    // its listener is replaced each time.
                    SeekBar distanceSeek = (SeekBar) findViewById(R.id.distanceSeekBar);
                    distanceSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {

                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {

                        }

                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // SeekBar progress starts at 0 while distance starts at 1 mile, so the
                            // stored value is progress + 1. Progress 49 is saved as 50 mi. The
                            // setProgress call below subtracts 1 on the way back.
                            int val = progress + 1;
                            if (distance != null) {
                                distance.setText(val + " mi.");
                            }

                            userSettings.setDistance(val);
                            changedDistance = true;

                        }
                    });
                    // The listener is already attached at this point. If the progress moves,
                    // onProgressChanged runs with fromUser false; it stores the same distance back
                    // and sets changedDistance.
                    distanceSeek.setProgress(userSettings.getDistance() - 1);
                    if (distance != null) {
                        distance.setText(userSettings.getDistance() + " mi.");
                    }
                    // A local final copy lets the anonymous listener use the age bar. The field is
                    // null after onDestroy, and the null check here handles that.
                    final RangeSeekBar<Integer> seekBar = seekBarRef;
                    if (seekBar != null) {
                        // Set the range listener.
                        seekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
                            @Override
                            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, @NotNull Integer maxValue) {

                                Log.i(TAG, "User selected new range values: MIN=" + minValue + ", MAX=" + maxValue);

                                int min = minValue;
                                // Keeps the low end below the top bound. A min of 66 is stored and
                                // shown as 65, so dragging both thumbs to the end gives 65-65+
                                // instead of 66-65+.
                                if (min == seekBar.getAbsoluteMaxValue()) {
                                    min = seekBar.getAbsoluteMaxValue() - 1;
                                }
                                if (ageRange != null) {
                                    // Values below 66 show as a plain range, for example 25-40.
                                    // The top value 66 shows as 65+, for example 25-65+.
                                    if (maxValue < seekBar.getAbsoluteMaxValue()) {
                                        ageRange.setText(min + "-" + maxValue);
                                    } else if (maxValue.equals(seekBar.getAbsoluteMaxValue())) {
                                        ageRange.setText(min + "-65+");

                                    }
                                }

                                // The stored maximum stays 66 even when the label reads 65+.
                                userSettings.setMinAge(min);
                                userSettings.setMaxAge(maxValue);
                                changedAge = true;

                            }
                        });

                    }

                    // Plain label first. The block below overwrites it with the 65+ form when the
                    // stored maximum is 66.
                    if (ageRange != null) {
                        ageRange.setText(userSettings.getMinAge() + "-" + userSettings.getMaxAge());
                    }

                    if (seekBar != null) {
                        if (ageRange != null) {
                            seekBar.setSelectedMinValue(userSettings.getMinAge());
                            if (userSettings.getMaxAge() < seekBar.getAbsoluteMaxValue()) {
                                ageRange.setText(userSettings.getMinAge() + "-" + userSettings.getMaxAge());
                            } else if (userSettings.getMaxAge() == seekBar.getAbsoluteMaxValue()) {
                                ageRange.setText(userSettings.getMinAge() + "-" + "65+");
                            }
                            seekBar.setSelectedMaxValue(userSettings.getMaxAge());
                        }
                    }

                    // The whole switch block sits in one try. If a switch is null, as after
                    // onDestroy clears the fields, the first failure is logged and the remaining
                    // switches and listeners are skipped.
                    try {
                        menPref.setChecked(userSettings.getLikesMale());
                        womenPref.setChecked(userSettings.getLikesFemale());
                        matchNotificationsPref.setChecked(userSettings.getWantsMatchNotifications());
                        messageNotificationsPref.setChecked(userSettings.getWantsMessageNotifications());
                        timerNotificationsPref.setChecked(userSettings.getWantsTimerNotifications());
                        inAppVibrationsPref.setChecked(userSettings.getWantsInAppVibrations());
                        // The gender switches write only the likes flags. The preference label is
                        // updated elsewhere, by onCreate and changeGenderPreferences.
                        menPref.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                userSettings.setLikesMale(isChecked);
                                changedGender = true;

                            }

                        });

                        womenPref.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                userSettings.setLikesFemale(isChecked);
                                changedGender = true;

                            }

                        });

                        // Turning match notifications off opens a confirmation dialog, but the
                        // setting is written immediately. A negative click on that dialog checks
                        // the switch again, which runs this listener with true.
                        matchNotificationsPref.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                // Showing the dialog after the activity state is saved raises
                                // IllegalStateException. That is logged here, and the setting is
                                // still recorded below.
                                try {
                                    if (!isChecked) {
                                        displayDialog(BaeDialogFragment.DIALOG_ID_BAE_TUTORIAL_MATCH_NOTIFICATIONS_OFF);
                                    }
                                } catch (IllegalStateException e) {
                                    e.printStackTrace();
                                    Crashlytics.logException(e);
                                }

                                userSettings.setWantsMatchNotifications(isChecked);
                                changedMatchNotfications = true;

                            }

                        });
                        // Same write-then-confirm pattern as match notifications, with its own
                        // dialog id.
                        messageNotificationsPref.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                try {
                                    if (!isChecked) {
                                        displayDialog(BaeDialogFragment.DIALOG_ID_BAE_TUTORIAL_MESSAGE_NOTIFICATIONS_OFF);
                                    }
                                } catch (IllegalStateException e) {
                                    e.printStackTrace();
                                    Crashlytics.logException(e);
                                }

                                userSettings.setWantsMessageNotifications(isChecked);
                                changedMessageNotifications = true;

                            }

                        });
                        timerNotificationsPref.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                // If turned off, ask if sure
                                try {
                                    if (!isChecked) {
                                        displayDialog(BaeDialogFragment.DIALOG_ID_BAE_TUTORIAL_TIMER_NOTIFICATIONS_OFF);
                                    }
                                } catch (IllegalStateException e) {
                                    e.printStackTrace();
                                    Crashlytics.logException(e);
                                }
                                userSettings.setWantsTimerNotifications(isChecked);
                                changedTimerNotifications = true;

                            }

                        });

                        inAppVibrationsPref.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                // no warning if turned off
                                userSettings.setWantsInAppVibrations(isChecked);
                                changedInAppVibrations = true;

                            }

                        });
                    } catch (NullPointerException e1) {
                        Crashlytics.logException(e1);
                        e1.printStackTrace();
                    }
                    Log.i(SettingsActivity.TAG, "Successfully fetched settings in background (initializeSettingsUIListeners)");
                } else {
                    // A failed fetch leaves the controls with whatever values and listeners they
                    // already had.
                    ParseErrorHandler.handleParseError(e, SettingsActivity.this);
                    Crashlytics.logException(e);
                    Log.e(SettingsActivity.TAG, "Tried to fetch settings if needed in background (initializeSettingsUIListeners): " + e.getCode() + ": " + e.getMessage());
                }
            }
        });
    }

    /**
     * Creates a BaeDialogFragment for the given id and shows it under one shared tag. The button
     * result arrives later in onDialogPositiveClick or onDialogNegativeClick. show commits a
     * fragment transaction, which can throw IllegalStateException after state is saved; the
     * notification listeners catch it.
     */
    public void displayDialog(int id) {
        DialogFragment fragment = BaeDialogFragment.newInstance(id);
        fragment.show(getFragmentManager(), getString(R.string.dialog_fragment_tag_general));
        // Log whether the fragment is null
        Log.d("Manual_Input", "dialog fragment is null: " + Boolean.toString(fragment == null));

    }

    /**
     * Dispatches on the dialog's id. Ids not listed, such as the notification tutorials, need
     * nothing on a positive click, because the switch has already written the setting off.
     */
    @Override
    public void onDialogPositiveClick(@NotNull BaeDialogFragment dialog) {
        Log.i(SettingsActivity.TAG, "detected positive dialog click!");
        // User touched the dialog's positive button
        switch (dialog.dialog_id) {
            case BaeDialogFragment.DIALOG_ID_BAE_LOGOUT:
                logout();
                break;
            // Deletion is queued with deleteEventually, and the deleted-account dialog is shown
            // right away without waiting; its positive button then logs out. The removal analytics
            // event is sent in the callback whatever the outcome, while the Mixpanel deletion is
            // tracked only on success.
            case BaeDialogFragment.DIALOG_ID_BAE_DELETE_ACCOUNT:
                try {
                    ParseUser.getCurrentUser().deleteEventually(new DeleteCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e == null) {
                                Log.i(SettingsActivity.TAG, "account was deleted successfully!");
                                MixpanelHelper.trackDeleteAccount(SettingsActivity.this);
                            } else {
                                Crashlytics.logException(e);
                                ParseErrorHandler.handleParseError(e, SettingsActivity.this);
                                Log.e(SettingsActivity.TAG, "Tried to delete account: " + e.getCode() + ": " + e.getMessage());
                                e.printStackTrace();
                            }
                            mTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("Account")
                                    .setAction("Remove")
                                    .build());
                        }
                    });
                } catch (IllegalArgumentException e) {
                    // A missing current user surfaces here as NullPointerException and is only
                    // logged. The follow-up dialog still appears.
                    e.printStackTrace();
                    Crashlytics.logException(e);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }

                displayDialog(BaeDialogFragment.DIALOG_ID_BAE_DELETED_ACCOUNT);
                break;
            case BaeDialogFragment.DIALOG_ID_BAE_DELETED_ACCOUNT:
                logout();
                break;
            // Saves the current user as it stands and, once saved, refreshes the label from its
            // gender field. Cancelling the picker instead reverts the user in
            // onDialogNegativeClick.
            case BaeDialogFragment.DIALOG_GENDER_PICKER:
                // Change gender settings here

                ParseUser.getCurrentUser().saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e == null) {
                            String gender = ParseUser.getCurrentUser().getString("gender");
                            switch (gender) {
                                case "male":
                                    myGenderTextView.setText("Man");
                                    break;
                                case "female":
                                    myGenderTextView.setText("Woman");
                                    break;
                            }
                        } else {
                            Crashlytics.logException(e);
                            ParseErrorHandler.handleParseError(e, SettingsActivity.this);
                            Log.e(TAG, "Attempted to change gender: " + e.getCode() + ": " + e.getMessage());
                        }
                    }
                });
                break;
            case BaeDialogFragment.DIALOG_GENDER_PREFERENCE_PICKER:
                // Change user preference information
                changeGenderPreferences(dialog.gender_preference_choice);
                break;
        }
    }

    /**
     * Undoes what a dialog stood for. For the tutorials it rechecks the notification switch the
     * user had turned off; for the two pickers it reverts unsaved edits on the current user.
     */
    @Override
    public void onDialogNegativeClick(BaeDialogFragment dialog) {
        Log.i(SettingsActivity.TAG, "detected negative dialog click!");
        // User touched the dialog's negative button
        switch (dialog.dialog_id) {
            case BaeDialogFragment.DIALOG_ID_BAE_TUTORIAL_MATCH_NOTIFICATIONS_OFF:
                // Checking the switch runs its listener with true, which writes the setting back
                // on and shows no dialog.
                matchNotificationsPref.setChecked(true);
                break;
            case BaeDialogFragment.DIALOG_ID_BAE_TUTORIAL_MESSAGE_NOTIFICATIONS_OFF:
                messageNotificationsPref.setChecked(true);
                break;
            case BaeDialogFragment.DIALOG_ID_BAE_TUTORIAL_TIMER_NOTIFICATIONS_OFF:
                timerNotificationsPref.setChecked(true);
                break;
            case BaeDialogFragment.DIALOG_GENDER_PICKER:
                if (ParseUser.getCurrentUser() != null) {
                    ParseUser.getCurrentUser().revert();
                }
                break;
            case BaeDialogFragment.DIALOG_GENDER_PREFERENCE_PICKER:
                if (ParseUser.getCurrentUser() != null) {
                    ParseUser.getCurrentUser().revert();
                }
                break;
        }
    }

    /**
     * Logs out in the background. Only on success does it log out of Branch, record the event and
     * start the dispatch activity; on failure the user stays on this screen.
     */
    public void logout() {
        ParseUser.logOutInBackground(new LogOutCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    Log.i(SettingsActivity.TAG, "Successfully logged out!");
                    Branch branch = Branch.getInstance();
                    branch.logout(); // Logout of Branch!
                    MixpanelHelper.trackLogout(SettingsActivity.this);
                    // On API 11 and up, NEW_TASK with CLEAR_TASK clears the whole back stack, so
                    // this activity goes away without finish. Older versions lack CLEAR_TASK, so
                    // this screen is finished explicitly instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        Intent intent = new Intent(SettingsActivity.this, BaeDispatchActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(SettingsActivity.this, BaeDispatchActivity.class);
                        startActivity(intent);
                        Log.d(TAG, "Trying to logout!");
                        finish();
                    }
                } else {
                    Crashlytics.logException(e);
                    ParseErrorHandler.handleParseError(e, SettingsActivity.this);
                    Log.e(SettingsActivity.TAG, "Attempted to log out: " + e.getCode() + ": " + e.getMessage());

                }
            }
        });

    }

    /**
     * Records a screen view, then loads settings. With a connection and a signed-in user they come
     * from the server through refreshSettingsFromParse; otherwise from the settings query alone.
     * This runs on every resume, so returning to the screen loads the settings again.
     */
    @Override
    public void onResume() {
        super.onResume();
        String name = "Settings_Screen";
        Log.i(SettingsActivity.TAG, "Setting screen name: " + name);
        mTracker.setScreenName(name);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni != null && ni.isConnected() && ParseUser.getCurrentUser() != null) {
            refreshSettingsFromParse();
        } else {
            getSettingsFromLocalDatastore();
        }
    }

    /**
     * Sets the controls from the values saveSettingsToSharedPreferences last wrote, with defaults
     * for missing keys: distance 400, ages 18 to 35, neither gender, and all notifications and
     * vibrations on. It only sets views and changes no Settings object.
     */
    public void initFromPreferences(@NotNull SharedPreferences preferences) {
        Log.d(TAG, "initializing settings from preferences!");

        SeekBar distanceSeek = (SeekBar) findViewById(R.id.distanceSeekBar);
        int distanceNum = preferences.getInt("distance", 400);
        // Same off-by-one as the distance listener: a stored 400 becomes progress 399.
        distanceSeek.setProgress(distanceNum - 1);
        if (distance != null) {
            distance.setText(distanceNum + " mi.");
        }

        RangeSeekBar<Integer> seekBar = seekBarRef;
        int minAge = preferences.getInt("minAge", 18);
        int maxAge = preferences.getInt("maxAge", 35);

        if (ageRange != null) {
            ageRange.setText(minAge + "-" + maxAge);
        }

        if (seekBar != null) {
            if (ageRange != null) {
                seekBar.setSelectedMinValue(minAge);
                // 66 is shown as 65+, as in the slider listener. For example, stored ages 30 and
                // 66 give 30-65+.
                if (maxAge < seekBar.getAbsoluteMaxValue()) {
                    ageRange.setText(minAge + "-" + maxAge);
                } else if (maxAge == seekBar.getAbsoluteMaxValue()) {
                    ageRange.setText(minAge + "-" + "65+");
                }
                seekBar.setSelectedMaxValue(maxAge);
            }
        }

        // A null switch stops the rest of this block, and the failure is only logged.
        try {
            menPref.setChecked(prefs.getBoolean("male", false));
            womenPref.setChecked(prefs.getBoolean("female", false));
            matchNotificationsPref.setChecked(prefs.getBoolean("notifications", true));
            messageNotificationsPref.setChecked(prefs.getBoolean("messageNotifications", true));
            timerNotificationsPref.setChecked(prefs.getBoolean("timerNotifications", true));
            inAppVibrationsPref.setChecked(prefs.getBoolean("inAppVibrations", true));
        } catch (NullPointerException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    /**
     * Builds a new, unsaved Settings with distance 50, ages 18 to 35, and all notifications and
     * vibrations on, then binds it through setupSettings. The gender preference is the opposite of
     * the user's gender: male gives women only, any other non-null gender gives men only, and with
     * no gender neither flag is set.
     */
    public void createDefaultSettings() {
        userSettings = new Settings();

        userSettings.setDistance(50);
        if (ParseUser.getCurrentUser() != null && ParseUser.getCurrentUser().get("gender") != null) {
            if (ParseUser.getCurrentUser().get("gender").equals("male")) {
                userSettings.setLikesFemale(true);
                userSettings.setLikesMale(false);
            } else {
                userSettings.setLikesFemale(false);
                userSettings.setLikesMale(true);
            }
        }

        userSettings.setMinAge(18);
        userSettings.setMaxAge(35);
        userSettings.setWantsMatchNotifications(true);
        userSettings.setWantsMessageNotifications(true);
        userSettings.setWantsTimerNotifications(true);
        userSettings.setWantsInAppVibrations(true);

        Log.i(SettingsActivity.TAG, "User settings were pinned successfully! (new default" +
                " settings)");
        if (userSettings.getObjectId() != null) {
            userSettings.put("parseObjectId",
                    userSettings.getObjectId());
        }

        setupSettings(userSettings);

    }

    /**
     * Copies window focus into ActiveActivitiesTracker. One exception: losing focus right after a
     * back press clears the back flag and keeps the shared focus flag true.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        ActiveActivitiesTracker.isWindowFocused = hasFocus;

        if (ActiveActivitiesTracker.isBackPressed && !hasFocus) {
            ActiveActivitiesTracker.isBackPressed = false;
            ActiveActivitiesTracker.isWindowFocused = true;
        }
    }

    /**
     * Paired with onStop: the same three receivers get the start and the stop calls.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Batch.onStart(this);
        ActiveActivitiesTracker.activityStarted(this);
        Apptentive.onStart(this);
    }

    @Override
    protected void onStop() {
        Batch.onStop(this);
        super.onStop();
        ActiveActivitiesTracker.activityStopped(this);
        Apptentive.onStop(this);
    }

    /**
     * The single save-and-leave path, used by the back button, the back view and the swipe. It
     * first tries the immediate server save. Then, whenever settings are loaded, it calls the
     * syncSettings cloud function, copies the values to SharedPreferences and queues an eventual
     * save that also finishes the activity. With no settings, it shows an error toast and finishes
     * without saving.
     */
    public void saveSettings() {
        try {
            if (userSettings != null) {
                syncSettingsToParse();
            } else {
                Log.e(SettingsActivity.TAG, "No settings to save! (saveSettings)");
                Toast.makeText(SettingsActivity.this, "Error saving settings!", Toast
                        .LENGTH_SHORT).show();
                finish();
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }

        // Runs right after syncSettingsToParse returns and before its background save completes,
        // so the batch save and the steps below are all sent on the same exit.
        HashMap<String, Object> params = new HashMap<String, Object>();
        // Only loaded settings are sent, because the getters below read the object's fetched data.
        // The keys match the SharedPreferences keys.
        if (userSettings != null && userSettings.isDataAvailable()) {

            params.put("distance", userSettings.getDistance());
            params.put("minAge", userSettings.getMinAge());
            params.put("maxAge", userSettings.getMaxAge());
            params.put("male", userSettings.getLikesMale());
            params.put("female", userSettings.getLikesFemale());
            params.put("notifications", userSettings.getWantsMatchNotifications());
            params.put("messageNotifications", userSettings.getWantsMessageNotifications());
            params.put("timerNotifications", userSettings.getWantsTimerNotifications());
            params.put("inAppVibrations", userSettings.getWantsInAppVibrations());

            ParseCloud.callFunctionInBackground("syncSettings", params, new FunctionCallback<String>() {
                @Override
                public void done(String response, ParseException e) {
                    if (e == null) {
                        Log.d(TAG, response);
                    } else {
                        Log.e(TAG, "Trying to use syncSettings cloud function" + e.getCode() + ": " + e.getMessage());
                        Crashlytics.logException(e);
                        ParseErrorHandler.handleParseError(e, SettingsActivity.this);
                    }
                }
            });

            // The local copy is written first, so initFromPreferences shows these values next time
            // even while the server saves are still pending.
            saveSettingsToSharedPreferences(userSettings);
            saveSettingsEventuallyAndClose();
        }

    }

    /**
     * Writes each setting under the key initFromPreferences reads back. apply updates the
     * in-memory preferences at once and writes to disk asynchronously.
     */
    public void saveSettingsToSharedPreferences(@NotNull Settings settings) {
        if (prefsEditor != null) {
            prefsEditor.putInt("distance", settings.getDistance());
            prefsEditor.putInt("minAge", settings.getMinAge());
            prefsEditor.putInt("maxAge", settings.getMaxAge());
            prefsEditor.putBoolean("male", settings.getLikesMale());
            prefsEditor.putBoolean("female", settings.getLikesFemale());
            prefsEditor.putBoolean("notifications", settings.getWantsMatchNotifications
                    ());
            prefsEditor.putBoolean("messageNotifications", settings.getWantsMessageNotifications());
            prefsEditor.putBoolean("timerNotifications", settings.getWantsTimerNotifications());
            prefsEditor.putBoolean("inAppVibrations", settings.getWantsInAppVibrations());
            prefsEditor.apply();
            Log.d(TAG, "Settings saved to sharedPreferences!");
        }
    }

    /**
     * Sends an implicit broadcast with action settingsUpdated and no extras. It is sent only after
     * a successful server save, for any receivers of that action.
     */
    public void sendSettingsUpdatedBroadcast() {
        Intent intent = new Intent();
        intent.setAction("settingsUpdated");
        sendBroadcast(intent);
    }

    public void readFromSettings() {

    }

    /**
     * Replaces the default back behaviour. super is not called, so the activity closes only
     * through the finish calls in the save path. The back flag is set first so
     * onWindowFocusChanged can tell that this focus loss came from back.
     */
    @Override
    public void onBackPressed() {
        ActiveActivitiesTracker.isBackPressed = true;
        Log.d(TAG, "onBackPressed " + ActiveActivitiesTracker.isBackPressed + getLocalClassName());
        saveSettings();
    }

    /**
     * Reports the final settings to analytics, hands this activity to the ref watcher, and then
     * drops view references; callbacks that finish later check these fields for null.
     */
    @Override
    public void onDestroy() {
        Batch.onDestroy(this);
        super.onDestroy();
        BaeApplication.getRefWatcher(this).watch(this);
        JSONObject properties = new JSONObject();
        try {
            if (userSettings != null) {
                MixpanelHelper.storeSettingsSuperProperties(this, userSettings);
                MixpanelHelper.trackSettingsSaved(this, userSettings);
                Log.d(TAG, "Successfully tracked Settings Saved and updated people/super properties!");
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }

        mContext = null;
        typeFace = null;
        distance = null;
        ageRange = null;
        seekBarRef = null;
        matchNotificationsPref = null;
        messageNotificationsPref = null;
        timerNotificationsPref = null;
        inAppVibrationsPref = null;
        menPref = null;
        womenPref = null;
    }

    /**
     * Applies a picker choice. It takes the settings from the user's pointer, keeps the current
     * userSettings if the pointer is null, or builds defaults if neither exists; it then sets the
     * two likes flags and the label for the choice. Defaults here use distance 400, the same as
     * the SharedPreferences fallback, not the 50 used by createDefaultSettings. A null user or a
     * choice of -1 shows an error toast and changes nothing.
     */
    public void changeGenderPreferences(int userGenderPreference) {

        final ParseUser currentUser = ParseUser.getCurrentUser();
        if (currentUser != null && userGenderPreference != -1) {
            ParseObject userSettingsObj = currentUser.getParseObject("settings");
            if (userSettingsObj != null) {
                userSettings = (Settings) userSettingsObj;
            } else if (userSettings == null) {
                userSettings = new Settings();
                userSettings.setDistance(400);
                userSettings.setMinAge(18);
                userSettings.setMaxAge(35);
                userSettings.setWantsMatchNotifications(true);
                userSettings.setWantsInAppVibrations(true);
                userSettings.setWantsMessageNotifications(true);
                userSettings.setWantsTimerNotifications(true);

            }

            // A choice outside the three constants leaves both flags as they were, but the
            // settings are still saved.
            switch (userGenderPreference) {
                case Globals.PREFERENCE_MEN:
                    userSettings.setLikesMale(true);
                    userSettings.setLikesFemale(false);
                    if (genderPreferenceTextView != null) {
                        genderPreferenceTextView.setText("Men");
                    }
                    break;
                case Globals.PREFERENCE_WOMEN:
                    userSettings.setLikesMale(false);
                    userSettings.setLikesFemale(true);
                    if (genderPreferenceTextView != null) {
                        genderPreferenceTextView.setText("Women");
                    }
                    break;
                case Globals.PREFERENCE_BOTH_GENDERS:
                    userSettings.setLikesMale(true);
                    userSettings.setLikesFemale(true);
                    if (genderPreferenceTextView != null) {
                        genderPreferenceTextView.setText("Both");
                    }
                    break;
            }
            // userId is the field that getSettingsFromLocalDatastore queries on.
            userSettings.put("userId", currentUser.getObjectId());
            // The settings are saved first. Only after that succeeds are they linked to the user
            // and the user saved, so the user is never saved before its settings are.
            userSettings.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        currentUser.put("settings", userSettings);
                        currentUser.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                if (e != null) {
                                    Crashlytics.logException(e);
                                    ParseErrorHandler.handleParseError(e, SettingsActivity.this);
                                    Toast.makeText(SettingsActivity.this, "Error with saving user. Please try again.", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    } else {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                        ParseErrorHandler.handleParseError(e, SettingsActivity.this);
                        Toast.makeText(SettingsActivity.this, "Error with saving settings. Please try again.", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            Toast.makeText(this, "Error with saving user. Please try again.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Forwards new intents to Batch before the normal handling.
        Batch.onNewIntent(this, intent);
        super.onNewIntent(intent);
    }

    /**
     * Inflates menu_settings. The action_settings item is consumed with no action in
     * onOptionsItemSelected, and other items go to the default handling.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NotNull MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
