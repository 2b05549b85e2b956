/*
 * Runs the main card-swiping screen. Nearby users come back from the usersNearby cloud function,
 * become BaeSwipeCard items in mBaeSwipeCards, and show through BaeSwipeAdapter in a
 * SwipeFlingAdapterView, whose exit callbacks call likeUser or dislikeUser. Swipes are rationed by
 * mSwipesLeft and a refill deadline, mRefreshTimeInMillis, both kept in SharedPreferences and on
 * the Parse user; countdownReceiver, knockOutTimer and the config check in onCreate refill them.
 * Timer threads only send broadcasts or post to the UI thread, and the toggle methods switch
 * between the searching panel, the countdown panel and the card stack. onDestroy unregisters the
 * receivers from onCreate and drops view references.
 */
package com.selrivik.bae;

import android.Manifest;
import android.app.AlarmManager;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.LruCache;
import android.view.InflateException;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.CycleInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.apptentive.android.sdk.Apptentive;
import com.batch.android.Batch;
import com.selrivik.bae.util.ImageCache;
import com.selrivik.bae.util.ImageFetcher;
import com.selrivik.bae.util.RecyclingBitmapDrawable;
import com.crashlytics.android.Crashlytics;
import com.daimajia.androidanimations.library.BaseViewAnimator;
import com.daimajia.androidanimations.library.YoYo;
import com.facebook.AccessToken;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.lorentzos.flingswipe.FlingCardListener;
import com.lorentzos.flingswipe.SwipeFlingAdapterView;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.parse.ConfigCallback;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.LogOutCallback;
import com.parse.ParseAnalytics;
import com.parse.ParseCloud;
import com.parse.ParseConfig;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseInstallation;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.squareup.leakcanary.RefWatcher;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;
import fr.castorflex.android.circularprogressbar.CircularProgressDrawable;

import io.branch.referral.Branch;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.UpdateManager;

import org.jetbrains.annotations.NotNull;

/**
 * Acts as the listener for BaeDialogFragment buttons through onDialogPositiveClick and
 * onDialogNegativeClick, and as a LocationListener whose fixes go to processLocation.
 */
public class MainActivity extends FragmentActivity implements BaeDialogFragment.BaeDialogListener, LocationListener {
    // Debug tag, for logging
    @NotNull public static String TAG = "MainActivity";
    // Custom Fonts
    public @Nullable Typeface typeFace = null;
    /**
     * Handles Parse push intents for receive, open and delete. It is registered in onCreate and
     * unregistered in onDestroy under the same mainActivityIsShutDown check, so the pair stays
     * balanced.
     */
    public @NotNull BaePushBroadcastReceiver messageReceiver = new BaePushBroadcastReceiver();
    /**
     * Publishes the local notification built by getNotification when the alarm from
     * scheduleNotification fires. It listens for the same action string that scheduleNotification
     * puts on its broadcast intent.
     */
    public @NonNull BaeLocalNotificationPublisher timerNotificationReceiver = new BaeLocalNotificationPublisher();
    /**
     * True from onResume to onPause, and set only while the activity is not shut down.
     */
    public boolean isResumed = false;
    /**
     * Set once usersNearby or filterPotentialBaes returns at least one user. onAdapterAboutToEmpty
     * refetches only after this is true, so the near-empty callback cannot start a fetch before
     * the first batch has arrived.
     */
    public boolean usersWereLoadedOnce = false;
    public boolean wasOnDestroyCalled = false;
    public boolean mIsRunning = false;
    /**
     * True while a usersNearby call started by grabUsersNearby is outstanding; its callback clears
     * it on success and on error alike.
     */
    public boolean isGrabbingUsers = false;
    /**
     * Set by setupMenu when the left menu layout and list inflate without an exception. Opening
     * the left menu while this is false runs setupMenu again.
     */
    public boolean menuIsSet = false;
    /**
     * When true, onCreate, onStart, onResume, onStop, onDestroy and grabUsersNearby skip their
     * work and only log.
     */
    public boolean mainActivityIsShutDown = false;
    /**
     * Mirrors whether the circular progress drawable is running. The toggle methods check it so
     * start() is not called twice, and animateSearchForUsers keeps chaining bounces only while it
     * is true.
     */
    public boolean progressBarIsOn = false;
    public boolean isFirstTime = false;
    /**
     * Kept in a field so the dialog callbacks can reach the card listener after onCreate;
     * onDestroy nulls it.
     */
    public @Nullable SwipeFlingAdapterView.onFlingListener flingListener = null;
    public @Nullable LocationManager mLocationManager = null;
    /**
     * Created on the first showCountdown and then reused. The one-second timer in updateDisplay
     * sends ticks only while this is non-null, and countdownReceiver pushes the remaining time and
     * refill count into it.
     */
    public BaeDialogFragment countdownDialog = null;
    /**
     * Starts as the cached config and is replaced by each successful fetch in onCreate and
     * onResume; on a failed fetch the cached copy is loaded again. It supplies the refill hours,
     * the refill swipe count and the default invite type.
     */
    protected @Nullable ParseConfig config = null;
    protected @Nullable ParseUser currentUser = null;
    private Tracker mTracker;
    MixpanelAPI mixpanel;
    /**
     * Soft references to bitmaps evicted from mMemoryCache, kept for reuse when decoding. It is a
     * synchronized set, and it is created only on Honeycomb or later, matching the guard in
     * entryRemoved.
     */
    Set<SoftReference<Bitmap>> mReusableBitmaps;
    /**
     * Static, so one cache is shared by every instance. Each onCreate replaces it, and it is
     * handed to the adapter and to every BaeSwipeCard built from fetched users.
     */
    protected static LruCache<String, BitmapDrawable> mMemoryCache;
    SwipeFlingAdapterView flingContainer_ref = null;
    /**
     * The most recently swiped card. It is kept while a tutorial is unfinished or the user has
     * fewer than three pictures, so it can be put back; otherwise the exit callbacks clear it and
     * set this to null. onDestroy clears it too.
     */
    BaeSwipeCard lastCard = null;
    private ImageFetcher mImageFetcher;
    View noUsersNearby = null;
    View countdown = null;
    ImageButton messageIcon = null;
    ImageButton cardYesButton = null;
    ImageButton cardInfoButton = null;
    ImageButton cardNoButton = null;
    ImageButton messagesButton = null;
    ImageView mainMenuButton = null;
    RelativeLayout knockOutTimerButton = null;
    RelativeLayout increaseDistance = null;
    SlidingMenu menu = null;
    SlidingMenu right_menu = null;
    @NotNull private View mTabHost;
    private static final int REQUEST_RESOLVE_ERROR = 1001;
    static private final String STATE_RESOLVING_ERROR = "resolving_error";
    static private final String DIALOG_ERROR = "dialog_error";
    private static final int FRAGMENT_COUNT = 1;
    private boolean mIsMainMenuButtonLoaded = false;
    private boolean mResolvingError = false;
    private @Nullable String mLastTag = null;
    /**
     * Menu rows in display order. The click switch in setupMenu maps positions 0 to 3 to Profile,
     * Messages, Settings and Invite, so adding or reordering rows means changing both. onCreate
     * fills it after setupMenu has built the list adapter over this same list.
     */
    @NotNull private ArrayList<RowItem> mMenuItems = new ArrayList<>();
    /**
     * Backing list of mBaeSwipeAdapter, with index 0 as the top card. Each change is followed by
     * notifyDataSetChanged so the container redraws. It is null before onCreate and after
     * onDestroy.
     */
    private @Nullable ArrayList<RowItem> mBaeSwipeCards = null;
    TextView noUsersFound = null, findingUsers = null, mutualFriends = null, nameAndAge = null;
    ImageView noUsersNearbyPic = null;
    CircularProgressBar progressBar = null;
    RelativeLayout circleWithProgressBar = null;
    ImageView shadow = null;
    /**
     * Handles for the running bounce and shadow animations. animateSearchForUsers starts new ones
     * only when these are null or finished, or when a restart is asked for.
     */
    YoYo.YoYoString userSearchAnimation = null;
    YoYo.YoYoString shadowAnimation = null;
    /**
     * Counts chained bounce restarts; at 50 the chain stops.
     */
    int bounceNumber = 0;
    private BaeSwipeAdapter mBaeSwipeAdapter = null;
    private ViewGroup.LayoutParams mDefaultButtonLayoutParams = null;
    private static final int HOME = 0;
    private @Nullable SharedPreferences mPrefs = null;
    private @Nullable SharedPreferences.Editor mPrefsEditor = null;
    /**
     * Epoch milliseconds at which swipes refill, stored in preferences under "refresh". The value
     * -1 means it is not known yet, and the tick timer in updateDisplay sends nothing in that
     * state.
     */
    private long mRefreshTimeInMillis = -1;
    /**
     * Swipes left before the refill deadline. It is stored under "swipesLeft" in preferences and
     * on the Parse user, and replaced by the server's figure after each successful like.
     */
    private int mSwipesLeft = 0;
    /**
     * Object ids the user swiped on in this activity instance; fetched batches skip them. An id is
     * added before the like or dislike call and removed if that call fails, so the user can come
     * back. It stays null when no user was logged in at onCreate.
     */
    @Nullable Set<String> swipedOn = null;
    /**
     * Result of the filtering in fetchPotentialBaes, kept when the card queue already has cards.
     */
    @Nullable List<ParseUser> backUpUsers = null;
    @Nullable BaeApplication application = null;
    /**
     * Defaults of 8 hours and 100 swipes, replaced by the hoursUntilSwipeRefresh and
     * numberOfSwipesForRefresh config keys once the config callback in onCreate runs.
     */
    private double mHoursUntilSwipeRefresh = 8;
    private int mNumberOfSwipesForRefresh = 100;
    /**
     * Consecutive usersNearby failures. It is reset to 0 on success and again once it reaches 2,
     * after which the failure path shows the searching panel with a short timeout instead of
     * retrying.
     */
    int numberOfUsersNearbyErrors = 0;
    /**
     * Set on the first updateDisplay call and never cleared, so only one one-second tick timer
     * runs per activity; onDestroy cancels that timer.
     */
    boolean updateDisplayTimerStarted = false;
    @Nullable
    Timer updateDisplayTimer = null;

    // Updates the swipe refresh countdown and restores swipes when it runs out
    BroadcastReceiver countdownReceiver = new BroadcastReceiver() {
        // Runs on the main thread for each "countdown" broadcast from the updateDisplay timer. It
        // writes the formatted time left into the countdown panel and the dialog, and refills when
        // the time reads zero: swipes return to mNumberOfSwipesForRefresh and the deadline moves
        // mHoursUntilSwipeRefresh ahead, so following ticks count down again instead of repeating
        // the refill.
        @Override
        public void onReceive(Context context, Intent intent) {
            // Formats the gap between now and mRefreshTimeInMillis. The refill check below
            // compares this exact string with "00:00:00", so it depends on Utils producing that
            // text once the deadline is reached.
            String timeLeft = Utils.getTimeLeftTillRefresh(mRefreshTimeInMillis);

            TextView timeLeftTextView = null;
            TextView moreSwipes = null;

            if (countdown != null) {
                timeLeftTextView = (TextView) countdown.findViewById(R.id.time);
                moreSwipes = (TextView) countdown.findViewById(R.id.more_swipes);
            }

            if (timeLeftTextView != null) {
                timeLeftTextView.setText(timeLeft);
            }

            if (moreSwipes != null) {
                moreSwipes.setText("Getting " +  mNumberOfSwipesForRefresh+ " more swipes in...");
            }

            // The dialog gets the same figures as the panel, so both agree whichever one is
            // visible.
            if (countdownDialog != null) {
                countdownDialog.updateTimeLeft(timeLeft);
                countdownDialog.setMoreSwipesText(mNumberOfSwipesForRefresh);
            }

            Log.i("SwipeRefreshTimer", "Time Left: " + timeLeft);
            if (timeLeft.equals("00:00:00")) {
                dismissCountdown();
                Log.i("SwipeRefreshTimer", "Time is up!");
                mSwipesLeft = mNumberOfSwipesForRefresh; // Refresh swipes left
                // Set the next refresh to happen in mHoursUntilSwipeRefresh hours
                mRefreshTimeInMillis = Utils.getXhoursFromNow(mHoursUntilSwipeRefresh);
                // Preferences and the user record are written only while mPrefsEditor exists.
                // After onDestroy nulls it, a late tick still changes the fields but persists
                // nothing.
                if (mPrefsEditor != null) {
                    mPrefsEditor.putLong("refresh", mRefreshTimeInMillis);
                    mPrefsEditor.putInt("swipesLeft", mSwipesLeft);
                    mPrefsEditor.apply();

                    // Reads the session user again before writing, so the save goes to that object
                    // rather than whatever the field last held.
                    currentUser = ParseUser.getCurrentUser();
                    if (currentUser != null) {
                        currentUser.put("swipesLeft", mSwipesLeft);
                        Log.i("SwipesLeft", "About to change current user to have " + mSwipesLeft + " swipes! (countdownReceiver)");
                        currentUser.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(@Nullable ParseException e) {
                                if (e == null) {
                                    // Staging flavors show a toast with the saved count; other
                                    // flavors stay silent on success.
                                    if (application != null && application.appFlavor.contains("staging")) {
                                        String logMessage = "Saved user from countdownReceiver! Swipes Left: " + currentUser.getInt("swipesLeft");
                                        Toast.makeText(MainActivity.this, logMessage, Toast.LENGTH_LONG).show();
                                        Log.i("SwipesLeft", logMessage);
                                    }
                                } else {
                                    // A failed save leaves the refilled count in preferences and
                                    // on the local user object; the error goes to Crashlytics and
                                    // ParseErrorHandler.
                                    Log.e("SwipesLeft", "Tried to save user eventually from config: " + e.getCode() + ": " + e.getMessage());
                                    Crashlytics.logException(e);
                                    ParseErrorHandler.handleParseError(e, MainActivity.this);
                                }
                            }
                        });
                    }
                }
            }
        }
    };

    BroadcastReceiver findingUsersTimeoutReceiver = new BroadcastReceiver() {
        // Runs for each "findUsersTimeout" broadcast from scheduleFindingUsersTimeout, and acts
        // only while the searching panel is visible. With no cards it switches the panel to its
        // no-users state, stops the spinner, makes the increase-distance row open SettingsActivity
        // and hides the card buttons. With cards still queued it leaves the searching state and
        // shows the stack.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (noUsersNearby != null && noUsersNearby.getVisibility() == View.VISIBLE) {
                Log.i("MainActivity", "about to activate no users found!");
                // mBaeSwipeCards can be null after onDestroy, so null counts as empty here.
                if (mBaeSwipeCards == null || mBaeSwipeCards.size() == 0) {
                    // These three views are looked up only when a user was present at onCreate;
                    // without them the no-users state is skipped apart from the log line.
                    if (findingUsers != null && noUsersFound != null && increaseDistance != null) {
                        // This runs on the main thread, so the runOnUiThread inside the toggle
                        // executes at once.
                        toggleSearchingForUsersNearby(false);

                        if (progressBar != null) {
                            ((CircularProgressDrawable) progressBar.getIndeterminateDrawable()).stop();
                            Log.d(TAG, "Stopping circular loading!");
                            progressBarIsOn = false;
                            progressBar.setVisibility(View.INVISIBLE);
                        }

                        // The row opens SettingsActivity without a request code, so a refetch
                        // after a change comes from the settingsUpdated broadcast, not from
                        // onActivityResult.
                        increaseDistance.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                                startActivity(intent);
                            }
                        });

                        // Alpha 0 with setClickable(false) hides the buttons but keeps their
                        // layout space, so nothing moves when toggleFindUsersNearby(false) brings
                        // them back at alpha 1.
                        if (cardNoButton != null) {
                            cardNoButton.setClickable(false);
                            cardNoButton.setAlpha(0.00f);
                        }
                        if (cardYesButton != null) {
                            cardYesButton.setClickable(false);
                            cardYesButton.setAlpha(0.00f);
                        }
                        if (cardInfoButton != null) {
                            cardInfoButton.setClickable(false);
                            cardInfoButton.setAlpha(0.00f);
                        }
                    }
                    Log.i("MainActivity", "no users found should be activated!");
                } else {
                    // Cards remain, so the no-users state would be wrong here: the searching state
                    // is dropped and the stack shown.
                    toggleSearchingForUsersNearby(false);
                    toggleFindUsersNearby(false);
                    Log.i("MainActivity", "Was about to activate no users found, but there are still profiles to view!");
                }
            }
        }
    };
    @NonNull BroadcastReceiver settingsUpdated = new BroadcastReceiver() {
        // Runs on the "settingsUpdated" broadcast. The queue is emptied before fetching, so cards
        // chosen under the old settings don't stay on the stack.
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("MainActivity", "Successfully updated settings!");
            if (application != null && application.appFlavor.contains("staging")) {
                Toast.makeText(MainActivity.this, "Settings updated!", Toast.LENGTH_SHORT).show();
            }

            // If notifications were changed in settings, make sure Batch has its notification types updated
            Utils.refreshBatchNotificationTypes();

            Log.i("usersNearby", "Calling usersNearby because settings changed!");
            clearSwipingQueue();
            grabUsersNearby(); // Since our settings have changed, we want to refresh usersNearby!
        }
    };
    @Nullable BroadcastReceiver mutualFriendsLoaded = new BroadcastReceiver() {
        // Updates the mutual-friends label found in the card container at onCreate, once Utils has
        // counted the bundle from the "loadedMutualFriends" broadcast. A count of 1 reads "1
        // mutual friend"; any other count, 0 included, takes the plural.
        @Override
        public void onReceive(Context context, @NonNull Intent intent) {
            Log.i("MainActivity", "Got broadcast for loading mutual friends!");

            Bundle mutualFriendsBundle = intent.getBundleExtra("mutualFriends");

            // Update the mutual friends, now that they have been loaded
            int num = Utils.countMutualFriends(mutualFriendsBundle);
            if (mutualFriends != null) {
                if (num == 1) {
                    mutualFriends.setText(num + " mutual friend");
                    Log.i("MainActivity", "Loading " + num + " mutual friend!");
                } else {
                    mutualFriends.setText(num + " mutual friends");
                    Log.i("MainActivity", "Loading " + num + " mutual friends!");
                }
            } else {
                Log.i("MainActivity", "Got broadcast, but mutualFriends was null!");
            }

        }
    };
    BroadcastReceiver newMessageReceiver = new BroadcastReceiver() {
        // Runs on the "newMessage" broadcast: a double buzz where the device has a vibrator, then
        // a short toast.
        @Override
        public void onReceive(Context context, Intent intent) {
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

            if (vibrator != null && vibrator.hasVibrator()) {
                // Start without a delay, vibrate for 250 ms, pause for 250 ms, vibrate for 250 ms
                long[] pattern = {0, 250, 250, 250};

                // The '-1' here means to vibrate once, as '-1' is out of bounds in the pattern array
                vibrator.vibrate(pattern, -1);
            }

            Toast.makeText(MainActivity.this, "New Message!", Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Creates the countdown dialog once and reuses that instance, makes sure the one-second tick
     * timer runs so the dialog gets filled in, then shows it through
     * displayDialog(DialogFragment), which catches IllegalStateException.
     */
    public void showCountdown() {
        if (countdownDialog == null) {
            countdownDialog = BaeDialogFragment.newInstance(BaeDialogFragment.DIALOG_COUNTDOWN);
        }
        updateDisplay();
        displayDialog(countdownDialog);
    }

    /**
     * Dismisses without clearing the field, so the next showCountdown reuses the instance and the
     * tick timer keeps feeding it.
     */
    public void dismissCountdown() {
        if (countdownDialog != null) {
            countdownDialog.dismiss();
        }
    }

    private void updateDisplay() {
        // Broadcast a countdown tick every second while the countdown dialog exists
        if (!updateDisplayTimerStarted) {
            Log.d("MainActivity","Starting updateDisplay timer!");
            // The TimerTask runs on the Timer's own thread, so it only broadcasts "countdown" and
            // leaves the view work to countdownReceiver on the main thread. It starts with no
            // delay and repeats every 1000 ms.
            updateDisplayTimer = new Timer();
            updateDisplayTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // No tick while there is no dialog or the deadline is still -1, that is before
                    // the config callback or a refill has set it.
                    if (countdownDialog != null && mRefreshTimeInMillis != -1) {
                        Intent i = new Intent();
                        i.setAction("countdown");
                        sendBroadcast(i);
                    }
                }
            },0,1000);
            updateDisplayTimerStarted = true;
        } else {
            Log.d("MainActivity","UpdateDisplay timer has already started!");
        }
    }

    /**
     * Arms a one-shot alarm that broadcasts the given notification to timerNotificationReceiver
     * after delay milliseconds of elapsed real time, waking the device if needed. delay is an int,
     * so it covers at most about 24.8 days; the caller passes about the refill hours in
     * milliseconds, e.g. 8 hours is 28,800,000.
     */
    private void scheduleNotification(Notification notification, int delay) {
        registerReceiver(timerNotificationReceiver,new IntentFilter("com.selrivik.bae.MainActivity"));
        Intent notificationIntent = new Intent("com.selrivik.bae.MainActivity");
        // The publisher reads the notification and its id from these extras.
        notificationIntent.putExtra(BaeLocalNotificationPublisher.NOTIFICATION_ID, 1);
        notificationIntent.putExtra(BaeLocalNotificationPublisher.NOTIFICATION, notification);

        // Request code 0 with FLAG_UPDATE_CURRENT means a later call updates the same
        // PendingIntent with the new extras rather than creating a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Elapsed real time matches ELAPSED_REALTIME_WAKEUP below and keeps counting in deep
        // sleep, so wall-clock changes don't move the alarm.
        long futureInMillis = SystemClock.elapsedRealtime() + delay;
        AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);

        boolean isWorking = (PendingIntent.getBroadcast(this, 0, notificationIntent, PendingIntent.FLAG_NO_CREATE) != null);

        // set replaces any earlier alarm for an equal PendingIntent, so there is one pending
        // refill notification at a time.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis, pendingIntent);
    }

    /**
     * LocationManager callback; the requests that feed it are made in initializeLocationListener.
     */
    @Override
    public void onLocationChanged(@NonNull Location location) {
        processLocation(location);
    }

    /**
     * Sends the new coordinates to the updateLocation cloud function. On success it refetches
     * nearby users when the searching panel is visible and either the card list is empty or the
     * user moved more than 5 miles from the Location stored on the user. Example: stored (40.0,
     * -74.0) and new (40.1, -74.0) are about 6.9 miles apart, so a refetch runs even with cards
     * queued.
     */
    public void processLocation(@NotNull Location location) {
        double latitude;

        // Get Longitude and Latitude of User
        HashMap<String,Object> locationJSON = new HashMap<>();
        Map<String, Object> params = new HashMap<>();

        // Update location
        try {
            latitude = location.getLatitude();
            double longitude = location.getLongitude();

            locationJSON.put("latitude",latitude);
            locationJSON.put("longitude", longitude);
            Log.i("location","location changed to (" + latitude + ", " + longitude + ")!");

            // Stays 0 when there is no user or no stored Location, so then only an empty card list
            // triggers the refetch.
            double milesApart = 0;
            params.put("location",locationJSON);
            if (currentUser != null && location != null) {
                ParseGeoPoint oldLocation;
                // The old point is the Location on the user object as currently loaded, not the
                // value this call is about to save.
                oldLocation = currentUser.getParseGeoPoint("Location");
                ParseGeoPoint newLocation = new ParseGeoPoint(location.getLatitude(), location.getLongitude());
                if (oldLocation != null && newLocation != null) {
                    milesApart = oldLocation.distanceInMilesTo(newLocation);
                }
            }

            // Copied into a final local because the anonymous callback can only capture
            // effectively final locals.
            final double milesApartTemp = milesApart;

            ParseCloud.callFunctionInBackground("updateLocation", params, new FunctionCallback<Object>() {
                public void done(Object result, @Nullable ParseException e) {
                    if (e != null) {
                        Log.e("updateLocation", e.getCode() + ": " + e.getMessage());
                        Crashlytics.logException(e);
                        ParseErrorHandler.handleParseError(e,MainActivity.this);
                    } else {
                        Log.i("updateLocation","Saved Location Properly! (onLocationChanged)");
                        if (noUsersNearby != null && noUsersNearby.getVisibility() == View.VISIBLE) {
                            // A null card list fails the first test, so then only a move of more
                            // than 5 miles refetches.
                            if ((mBaeSwipeCards != null && mBaeSwipeCards.size() == 0) || milesApartTemp > 5) {
                                Log.i("usersNearby", "Calling usersNearby location was updated in Parse (onLocationChanged)!");
                                grabUsersNearby();
                            } else {
                                Log.d("usersNearby", "not calling usersNearby from updateLocation!");
                            }
                        }
                    }
                }
            });
        } catch (NullPointerException e) {
            // A null Location or other null along the way ends the update here and is reported to
            // Crashlytics.
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * This and the two provider callbacks below are required by LocationListener and do nothing
     * here.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onProviderDisabled(String provider) {}

    /**
     * Builds the screen once: image cache, analytics, broadcast receivers, sliding menus, card
     * adapter and buttons. When a Parse user is cached it then starts the async fetches for user
     * data, settings, config and the first batch of nearby users; with no cached user it logs out
     * and hands off to BaeDispatchActivity. The fling listener at the end turns card exits into
     * like and dislike calls.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // onDestroy checks the same flag, so the receivers registered here are exactly the ones
        // unregistered there.
        if (!mainActivityIsShutDown) {
            // Set up our Set of SoftReferences to reusable Bitmaps if the device is running
            // Honeycomb or above (where support for Bitmap reuse was added).
            if (Utils.hasHoneycomb()) {
                mReusableBitmaps = Collections.synchronizedSet(new HashSet<SoftReference<Bitmap>>());
            }

            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int height = metrics.heightPixels;
            int width = metrics.widthPixels;
            height = height > width ? height : width;
            int halfHeight = height / 2;

            // The cache size comes from ImageCache's parameters at a tenth of the app's memory and
            // becomes the LruCache maximum below.
            ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this, "images");
            cacheParams.setMemCacheSizePercent(0.1f); // Set memory cache to 10% of app memory
            Log.i("Memory","Max memory: " + Runtime.getRuntime().maxMemory() / (1024.0 * 1024.0) + " MB, cacheSize: " + cacheParams.memCacheSize / 1024.0 + " MB");

            // Every removal from this cache, whether eviction or replacement, passes through
            // entryRemoved.
            mMemoryCache = new LruCache<String, BitmapDrawable>(cacheParams.memCacheSize) {
                @Override
                protected void entryRemoved(boolean evicted, String key, @NonNull BitmapDrawable oldValue,
                        BitmapDrawable newValue) {

                    if (RecyclingBitmapDrawable.class.isInstance(oldValue)) {
                        // The removed entry is a recycling drawable, so notify it
                        // that it has been removed from the memory cache
                        ((RecyclingBitmapDrawable) oldValue).setIsCached(false);
                    } else {
                        // The removed entry is a standard BitmapDrawable

                        if (Utils.hasHoneycomb()) {
                            // We're running on Honeycomb or later, so add the bitmap
                            // to a SoftReference set for possible use with inBitmap later
                            mReusableBitmaps.add(new SoftReference<>(oldValue.getBitmap()));
                        }
                    }
                }
            };

            // Reports this launch to Parse analytics, passing the launching intent along.
            ParseAnalytics.trackAppOpenedInBackground(getIntent());

            // Cached config, used until the fetch near the end of this method replaces it.
            config = ParseConfig.getCurrentConfig();

            // Google Analytics Initialization Code
            application = (BaeApplication) getApplication();
            // Google Analytics tracker used for the swipe events in the fling listener.
            mTracker = application.getDefaultTracker();
            String mixpanelProjectToken = application.mixpanelToken;
            // Mixpanel instance for this activity; it is flushed in onDestroy and times the
            // "Browse" event from onStart.
            mixpanel = MixpanelAPI.getInstance(this, mixpanelProjectToken);

            int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
            int cacheSize = maxMemory / 8;

            Log.i("MainActivity", "onCreate");
            typeFace = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Light.ttf");

            // Each filter below pairs one action string with one receiver. "countdown" and
            // "findUsersTimeout" come from this class's own timers; the Parse push actions come
            // from push delivery.
            IntentFilter messagingIntentFilter = new IntentFilter();
            messagingIntentFilter.addAction("com.parse.push.intent.RECEIVE");
            messagingIntentFilter.addAction("com.parse.push.intent.OPEN");
            messagingIntentFilter.addAction("com.parse.push.intent.DELETE");

            IntentFilter countdownIntentFilter = new IntentFilter();
            countdownIntentFilter.addAction("countdown");

            IntentFilter findingUsersTimeoutIntentFilter = new IntentFilter();
            findingUsersTimeoutIntentFilter.addAction("findUsersTimeout");

            IntentFilter timerIntentFilter = new IntentFilter();
            timerIntentFilter.addAction("com.selrivik.bae.MainActivity");

            IntentFilter settingsUpdateIntentFilter = new IntentFilter();
            settingsUpdateIntentFilter.addAction("settingsUpdated");

            IntentFilter mutualFriendsLoadedBroadcastFilter = new IntentFilter();
            mutualFriendsLoadedBroadcastFilter.addAction("loadedMutualFriends");

            IntentFilter newMessageFilter = new IntentFilter();
            newMessageFilter.addAction("newMessage");

            // All seven registrations are undone in onDestroy inside the same gated block.
            // Unregistering a receiver that was never registered throws IllegalArgumentException,
            // so the two lists must stay in step.
            registerReceiver(messageReceiver, messagingIntentFilter);
            registerReceiver(countdownReceiver, countdownIntentFilter);
            registerReceiver(findingUsersTimeoutReceiver, findingUsersTimeoutIntentFilter);
            registerReceiver(timerNotificationReceiver, timerIntentFilter);
            registerReceiver(settingsUpdated, settingsUpdateIntentFilter);
            registerReceiver(mutualFriendsLoaded, mutualFriendsLoadedBroadcastFilter);
            registerReceiver(newMessageReceiver, newMessageFilter);

            // No updates are requested here; initializeLocationListener does that after the
            // settings result or a granted location permission.
            mLocationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

            // Menus are built before the card views and before mMenuItems is filled; a failure
            // here is only printed, and opening the left menu retries.
            try {
                setupMenu();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }

            // Final so the button and fling listeners below can capture it; the field copy lets
            // other methods and onDestroy reach the same view.
            final SwipeFlingAdapterView flingContainer = (SwipeFlingAdapterView) findViewById(R.id.bae_swipe);
            flingContainer_ref = flingContainer;

            // Looked up inside the container before the adapter is set; mutualFriendsLoaded writes
            // to this view.
            mutualFriends = (TextView) flingContainer.findViewById(R.id.mutualFriends);
            nameAndAge = (TextView) flingContainer.findViewById(R.id.NameAndAge);

            ImageLoader imageLoader = ImageLoader.getInstance();

            currentUser = ParseUser.getCurrentUser();

            // The adapter is built over this same list, so adds, removes and clears on
            // mBaeSwipeCards are what the stack shows after notifyDataSetChanged.
            mBaeSwipeCards = new ArrayList<>();

            // The adapter gets the card layout, the ids of its name, mutual-friends and picture
            // views, the shared list and the image loader; the memory cache is set on it right
            // after.
            mBaeSwipeAdapter = new BaeSwipeAdapter(this, R.layout.bae_swipe_card, R.id.NameAndAge, R.id.mutualFriends, R.id.circularPic, mBaeSwipeCards, imageLoader);
            mBaeSwipeAdapter.setMemoryCache(mMemoryCache);

            // One editor is kept for the activity's life. Some writers call apply and others
            // commit, and decrementSwipes stages puts that only its final commit writes.
            mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
            mPrefsEditor = mPrefs.edit();

            // Everything tied to the user, including the swipe setup, the view lookups of the
            // searching panel and the first fetch, happens only in this branch.
            if (currentUser != null) {
                // Refreshes the user from the server; the field is replaced only on success,
                // otherwise the cached copy stays.
                currentUser.fetchInBackground(new GetCallback<ParseUser>() {
                    public void done(@NonNull ParseUser object, @Nullable ParseException e) {
                        if (e == null) {
                            currentUser = object;

                            Log.d(TAG, "Fetched User: Number of Pics: " + object.getInt("numberOfPics") + ", About: " + object.getString("about"));
                        } else {
                            Crashlytics.logException(e);
                            ParseErrorHandler.handleParseError(e, MainActivity.this);

                            Log.e(TAG,"Tried to fetch user: " + e.toString());
                        }
                    }
                });

                // Starts the card class's picture task for the signed-in user.
                new BaeSwipeCard.BaeSwipeCardPictureStreamTaskForUser().execute(currentUser);

                // The block below only builds a log line of the user's privacy entries: if the
                // first entry has no data loaded, all entries are fetched first; otherwise only
                // entries already loaded are logged.
                final StringBuilder sb = new StringBuilder();
                List<ProfilePrivacy> privacyInfos = currentUser.getList("privacyInfos");
                Settings settings = (Settings) currentUser.getParseObject("settings");
                if (privacyInfos != null) {
                    try {
                        if (privacyInfos.size() > 0) {
                            ProfilePrivacy first = privacyInfos.get(0);
                            if (first != null && first.isDataAvailable() == false) {
                                ProfilePrivacy.fetchAllIfNeededInBackground(privacyInfos, new FindCallback<ProfilePrivacy>() {
                                    public void done(@NonNull List<ProfilePrivacy> objects, @Nullable ParseException e) {
                                        if (e == null) {
                                            for (ProfilePrivacy p : objects) {
                                                sb.append(p.toString());
                                                sb.append("; ");
                                            }
                                            Log.d("MainActivity", sb.toString());
                                        } else {
                                            e.printStackTrace();
                                            Crashlytics.logException(e);
                                            ParseErrorHandler.handleParseError(e, MainActivity.this);
                                        }
                                    }
                                });
                            } else {
                                if (first != null && first.isDataAvailable() == true) {
                                    for (ProfilePrivacy p : privacyInfos) {
                                        if (p != null && p.isDataAvailable() == true) {
                                            sb.append(p.toString());
                                            sb.append("; ");
                                        }
                                    }
                                    Log.d("MainActivity", sb.toString());
                                }
                            }
                        }
                    } catch (ClassCastException e) {
                        // getList is unchecked, so an element of another type surfaces here as a
                        // ClassCastException.
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }
                }

                // Settings are only logged here; the copy used for Mixpanel is fetched again
                // further down.
                if (settings != null && settings.isDataAvailable() == true) {
                    Log.e("MainActivity","Settings: " + settings.toString());
                } else {
                    if (settings != null && settings.isDataAvailable() == false) {
                        settings.fetchIfNeededInBackground(new GetCallback<Settings>() {
                            public void done(@NonNull Settings object, @Nullable ParseException e) {
                                if (e == null) {
                                    Log.e("MainActivity","Settings (after fetching): " + object.toString());
                                } else {
                                    e.printStackTrace();
                                    Crashlytics.logException(e);
                                    ParseErrorHandler.handleParseError(e, MainActivity.this);
                                }
                            }
                        });
                    }
                }

                // A fresh set per activity instance, so the skip filter for already-swiped users
                // lasts only until the activity is recreated.
                swipedOn = new HashSet<>();

                // Refreshes the Facebook access token for this session.
                AccessToken.refreshCurrentAccessTokenAsync();

                // Save Branch Crossplatform ID
                Branch.getInstance().setIdentity(currentUser.getObjectId());

                // Provide context data to apptentive
                Apptentive.setPersonName(this, currentUser.getString("name"));
                // Email is set as the person email only when present; the custom data below passes
                // each field as read from the user.
                if (currentUser.getString("email") != null) {
                    Apptentive.setPersonEmail(this, currentUser.getEmail());
                }

                if (currentUser != null) {
                    Apptentive.addCustomPersonData(this, "objectId", currentUser.getObjectId());
                    Apptentive.addCustomPersonData(this, "fbId", currentUser.getString("fbId"));
                    Apptentive.addCustomPersonData(this, "name", currentUser.getString("name"));
                    Apptentive.addCustomPersonData(this, "email", currentUser.getString("email"));
                    Apptentive.addCustomPersonData(this, "age", currentUser.getString("age"));
                }
                
                // Device details from Utils go to Apptentive as well.
                Apptentive.setCustomDeviceData(this, Utils.getDeviceData(this));

                mMenuItems.add(new RowItem(R.drawable.profile, "Profile"));
                mMenuItems.add(new RowItem(R.drawable.messages, "Messages"));
                mMenuItems.add(new RowItem(R.drawable.settings, "Settings"));
                mMenuItems.add(new RowItem(R.drawable.invite, "Invite"));

                flingContainer.setAdapter(mBaeSwipeAdapter);
                
                // These views live in the searching panel; the toggle methods and the timeout
                // receiver reach them through the fields and skip them while they are null.
                noUsersNearby = findViewById(R.id.no_users_nearby);
                noUsersFound = (TextView) noUsersNearby.findViewById(R.id.no_users_found);
                findingUsers = (TextView) noUsersNearby.findViewById(R.id.findingUsers);
                increaseDistance = (RelativeLayout) noUsersNearby.findViewById(R.id.increaseDistance);
                noUsersNearbyPic = (ImageView) noUsersNearby.findViewById(R.id.circularPic);
                circleWithProgressBar = (RelativeLayout) noUsersNearby.findViewById(R.id.circle_container);
                shadow = (ImageView) noUsersNearby.findViewById(R.id.shadow);
                progressBar = (CircularProgressBar) findViewById(R.id.bae_circular_progress_bar);

                // While searching, the picture is a transparent circle and not clickable; the
                // toggles switch it to the default icon and make it clickable once searching ends,
                // so a tap retries grabUsersNearby.
                if (noUsersNearbyPic != null) {
                    // Default "loading" image
                    noUsersNearbyPic.setImageResource(R.drawable.transparent_circle);

                    noUsersNearbyPic.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            grabUsersNearby();
                        }
                    });

                    noUsersNearbyPic.setClickable(false);
                }

                countdown = findViewById(R.id.countdown);

                messageIcon = (ImageButton) findViewById(R.id.messagesIcon);

                // The knock-out button opens the invites info dialog; its positive click leads to
                // openInvite, and an INVITED_ENOUGH result from InviteActivity calls
                // knockOutTimer.
                if (countdown != null) {
                    knockOutTimerButton = (RelativeLayout) countdown.findViewById(R.id.knock_out_timer);

                    if (knockOutTimerButton != null) {
                        knockOutTimerButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                displayDialog(BaeDialogFragment.DIALOG_ID_BAE_INVITES_INFO);
                            }
                        });
                    }
                }

                // Starts in the searching state, so the panel and spinner show until the first
                // batch arrives.
                toggleFindUsersNearby(true);
                toggleSearchingForUsersNearby(true);

                // Identifies the user to Mixpanel; the settings and privacy fetches below add
                // super properties once they return.
                mixpanel.getPeople();
                MixpanelHelper.identify(this,currentUser);

                Settings mixpanelSettings = (Settings) currentUser.getParseObject("settings");
                if (mixpanelSettings != null) {
                    mixpanelSettings.fetchIfNeededInBackground(new GetCallback<Settings>() {
                        public void done(@NonNull Settings object, @Nullable ParseException e) {
                            if (e == null) {
                                MixpanelHelper.storeSettingsSuperProperties(MainActivity.this, object);
                            } else {
                                ParseErrorHandler.handleParseError(e, MainActivity.this);
                            }
                        }
                    });
                }

                // Privacy entries are queried by userId equal to the user's object id; the result
                // list goes to Mixpanel as super properties.
                ParseQuery<ProfilePrivacy> profilePrivacyParseQuery = ParseQuery.getQuery(ProfilePrivacy.class);
                profilePrivacyParseQuery.whereEqualTo("userId",currentUser.getObjectId());

                profilePrivacyParseQuery.findInBackground(new FindCallback<ProfilePrivacy>() {
                    public void done(@NonNull List<ProfilePrivacy> objects, @Nullable ParseException e) {
                        if (e == null) {
                            MixpanelHelper.storeProfilePrivacySuperProperties(MainActivity.this, objects);
                        } else {
                            Crashlytics.logException(e);
                            ParseErrorHandler.handleParseError(e, MainActivity.this);
                            Log.e("MainActivity","Trying to fetch profile info for Mixpanel: " + e.getCode() + ": " + e.getMessage());
                        }
                    }
                });

                // Links the installation to the user and saves it in the background; the device
                // token is only logged.
                ParseInstallation installation = ParseInstallation.getCurrentInstallation();
                if (installation != null) {
                    String deviceToken = installation.getString("deviceToken");
                    Log.d("MainActivity", "Mixpanel push init handling deviceToken: " + deviceToken);
                } else {
                    Log.d("MainActivity", "Mixpanel push init handling: installation was null");
                }

                MixpanelHelper.storeBranchSession(MainActivity.this);

                if (currentUser != null && installation != null) {
                    installation.put("user", currentUser);
                }
                if (installation != null) {
                    try {
                        installation.saveInBackground();
                    } catch (ClassCastException e) {
                        e.printStackTrace();
                    }
                }

                Log.i("MainActivity", "user is not null!");

                // Facebook-linked users get their profile info through Facebook, others through
                // the non-Facebook initializer.
                if (ParseFacebookUtils.isLinked(currentUser)) {
                    Utils.getFacebookInfoInBackground(this);
                } else {
                    Utils.initializeInfoForNonFacebookUsers(this);
                }

                // Provisional count; the config callback below sets the real figure.
                mSwipesLeft = currentUser.getInt("swipesLeft");

                // With no stored Location the first fetch is left for later. processLocation can
                // start it once a location is saved, since the searching panel is visible and the
                // card list empty at that point.
                if (currentUser.getParseGeoPoint("Location") != null) {
                    grabUsersNearby();
                    Log.d("usersNearby", "called usersNearby in onCreate");
                } else {
                    Log.e("MainActivity", "Did not call usersNearby because location was null");
                }

                // Fetch App Configuration
                Log.d("TAG","Getting the latest config...");

                // Config first, then a user fetch, then the swipe setup, so the refill hours and
                // swipe count from config are in place before any deadline is computed.
                ParseConfig.getInBackground(new ConfigCallback() {
                    public void done(ParseConfig fetchedConfig, @Nullable ParseException e) {
                        if (e == null) {
                            Log.d("ParseConfig","Yay! Config was fetched from the server.");
                            config = fetchedConfig;
                        } else {
                            Log.e("ParseConfig","Failed to fetch. Using Cached Config.");
                            config = ParseConfig.getCurrentConfig();
                            Crashlytics.logException(e);
                            ParseErrorHandler.handleParseError(e, MainActivity.this);
                        }

                        // Set up the swipe counts now that we have the config
                        if (currentUser != null) {
                            // fetchIfNeeded only contacts the server when the user's data isn't
                            // loaded, so this may read the copy already in memory.
                            currentUser.fetchIfNeededInBackground(new GetCallback<ParseUser>() {
                                public void done(ParseUser object, @Nullable ParseException e) {
                                    if (e == null) {

                                        currentUser = object;

                                        // Reset to the defaults before reading config, so a
                                        // missing key or a null config ends at 8 hours and 100
                                        // swipes.
                                        mHoursUntilSwipeRefresh = 8d;

                                        if (config != null) {
                                            mHoursUntilSwipeRefresh = config.getDouble("hoursUntilSwipeRefresh", 8d);
                                        }

                                        mNumberOfSwipesForRefresh = 100;
                                        if (config != null) {
                                            mNumberOfSwipesForRefresh = config.getInt("numberOfSwipesForRefresh", 100);
                                        }

                                        Date enabledForSwiping = null;
                                        HashMap<String, Object> params = new HashMap<>();

                                        // Branch A, no swipe count stored on this device yet.
                                        // Deadline and count come from the user's
                                        // enabledForSwiping and swipesLeft when that date exists;
                                        // without it the user starts with a full allowance and a
                                        // deadline of now. Example with default config and no
                                        // date: 100 swipes, deadline now. The result goes to
                                        // preferences, onto the user, to syncSwipesLeft and into a
                                        // background save.
                                        if (mPrefs != null && mPrefs.contains("swipesLeft") == false) {
                                            Log.d("SwipesLeft","Entering Config (A)");

                                            mRefreshTimeInMillis = Utils.getXhoursFromNow(mHoursUntilSwipeRefresh);
                                            if (currentUser != null) {
                                                enabledForSwiping = currentUser.getDate("enabledForSwiping");
                                            }
                                            if (enabledForSwiping != null) {
                                                mRefreshTimeInMillis = enabledForSwiping.getTime();

                                                mSwipesLeft = currentUser.getInt("swipesLeft");

                                                Log.d("SwipesLeft","enabledForSwiping was not null: " + enabledForSwiping.toString());
                                                Log.d("SwipesLeft","swipesLeft from user was: " + mSwipesLeft);
                                            } else {
                                                // With no date on the user, the full allowance
                                                // starts now and the same instant becomes
                                                // enabledForSwiping.
                                                mRefreshTimeInMillis = System.currentTimeMillis();
                                                mSwipesLeft = mNumberOfSwipesForRefresh;
                                                enabledForSwiping = new Date();
                                                enabledForSwiping.setTime(mRefreshTimeInMillis);
                                                Log.d("SwipesLeft","enabledForSwiping was null and is now set to: " + enabledForSwiping.toString() + ". Swipes reset to " + mSwipesLeft + " and refreshTime is the current time.");
                                            }
                                            // Preferences are written first; from here on, later
                                            // launches on this device take branch B because
                                            // "swipesLeft" is stored.
                                            if (mPrefsEditor != null) {
                                                mPrefsEditor.putLong("refresh", mRefreshTimeInMillis);
                                                mPrefsEditor.putInt("swipesLeft", mSwipesLeft);
                                                mPrefsEditor.apply();
                                            }

                                            // put only stages the fields on the local object; the
                                            // saveInBackground below writes them.
                                            currentUser.put("swipesLeft", mSwipesLeft);
                                            Log.d("SwipesLeft", "About to change current user to have " + mSwipesLeft + " swipes! (Config A)");
                                            currentUser.put("enabledForSwiping", enabledForSwiping);

                                            params.put("swipesLeft",mSwipesLeft);
                                            params.put("enabledForSwiping", enabledForSwiping);

                                            // syncSwipesLeft gets the same pair; its result string
                                            // and any error are only logged.
                                            ParseCloud.callFunctionInBackground("syncSwipesLeft", params, new FunctionCallback<String>() {
                                                public void done(String object, @Nullable ParseException e) {
                                                    if (e == null) {
                                                        Log.d("SwipesLeft", object);
                                                    } else {
                                                        Log.e("SwipesLeft", "Trying to syncSwipesLeft with cloud function: " + e.getCode() + ": " + e.getMessage());
                                                    }
                                                }
                                            });

                                            // Keep a backup of swipesLeft in the background
                                            currentUser.saveInBackground(new SaveCallback() {
                                                public void done(@Nullable ParseException e) {
                                                    if (e == null) {
                                                        String logMessage = "Saved user from config (A)! Swipes Left: " + currentUser.getInt("swipesLeft");
                                                        if (application != null && application.appFlavor.contains("staging")) {
                                                            Toast.makeText(MainActivity.this, logMessage, Toast.LENGTH_LONG).show();
                                                        }
                                                        Log.d("SwipesLeft", logMessage);
                                                    } else {
                                                        Log.e("SwipesLeft", "Tried to save user eventually from config: " + e.getCode() + ": " + e.getMessage());
                                                        Crashlytics.logException(e);
                                                    }
                                                }
                                            });
                                        } else {
                                            // Branch B, a count is already stored. The deadline
                                            // comes from preferences, or mHoursUntilSwipeRefresh
                                            // from now when missing, but the user's
                                            // enabledForSwiping overrides it, and the count always
                                            // comes from the user. If the deadline has passed,
                                            // swipes refill and a new deadline is saved on the
                                            // user. Example: deadline 10:00, now 12:00, 3 swipes
                                            // left, 8-hour config gives 100 swipes and a deadline
                                            // of 20:00.
                                            Log.d("SwipesLeft","Entering Config (B)");
                                            if (mPrefs != null) {
                                                mRefreshTimeInMillis = mPrefs.getLong("refresh", Utils.getXhoursFromNow(mHoursUntilSwipeRefresh));
                                                Log.d("SwipesLeft","refreshTimeInMillis: " + mRefreshTimeInMillis + ", prefs was not null");
                                            } else {
                                                mRefreshTimeInMillis = Utils.getXhoursFromNow(mHoursUntilSwipeRefresh);
                                                Log.d("SwipesLeft","refreshTimeInMillis: " + mRefreshTimeInMillis + ", prefs was null");
                                            }
                                            if (currentUser != null) {
                                                enabledForSwiping = currentUser.getDate("enabledForSwiping");
                                            }

                                            Date now = new Date();
                                            now.setTime(System.currentTimeMillis());

                                            if (enabledForSwiping != null) {
                                                mRefreshTimeInMillis = enabledForSwiping.getTime();
                                                Log.d("SwipesLeft", "refreshTimeInMillis: " + mRefreshTimeInMillis + ", enabledForSwipingDate was not null: " + enabledForSwiping.toString());
                                            } else {
                                                // Without a date on the user, this Date of now is
                                                // what syncSwipesLeft receives unless a refill below
                                                // moves it, while the deadline stays the one from
                                                // preferences.
                                                enabledForSwiping = new Date();
                                                Log.d("SwipesLeft","enabledForSwiping was null and is being set to: " + enabledForSwiping.toString());
                                            }

                                            mSwipesLeft = currentUser.getInt("swipesLeft");
                                            Log.d("SwipesLeft","Swipes Left from user: " + currentUser.getInt("swipesLeft"));

                                            // If we are past the refresh time, reset swipes to be equal to the defined value
                                            if (mRefreshTimeInMillis < now.getTime()) {
                                                String logMessage = "swipesLeft was " + mSwipesLeft + " but about to reset to " + mNumberOfSwipesForRefresh + " because refreshTime already passed";
                                                Log.d("SwipesLeft",logMessage);

                                                if (application != null && application.appFlavor.contains("staging")) {
                                                    Toast.makeText(MainActivity.this, logMessage, Toast.LENGTH_LONG).show();
                                                }

                                                mSwipesLeft = mNumberOfSwipesForRefresh;
                                                mRefreshTimeInMillis = Utils.getXhoursFromNow(mHoursUntilSwipeRefresh);
                                                // The same Date object is updated, so the user field
                                                // and the sync call below carry the new deadline.
                                                enabledForSwiping.setTime(mRefreshTimeInMillis);
                                                currentUser.put("swipesLeft", mSwipesLeft);
                                                Log.d("SwipesLeft", "enabledForSwiping date is changing to " + enabledForSwiping.toString());
                                                Log.d("SwipesLeft", "About to change current user to have " + mSwipesLeft + " swipes! (Config B)");
                                                currentUser.put("enabledForSwiping", enabledForSwiping);
                                                // Only a refill saves the user in this branch;
                                                // without one, only syncSwipesLeft runs.
                                                currentUser.saveInBackground(new SaveCallback() {
                                                    public void done(@Nullable ParseException e) {
                                                        if (e == null) {
                                                            String logMessage = "Saved user from config (B)! Swipes Left: " + currentUser.getInt("swipesLeft");
                                                            if (application != null && application.appFlavor.contains("staging")) {
                                                                Toast.makeText(MainActivity.this, logMessage, Toast.LENGTH_LONG).show();
                                                            }
                                                            Log.d("SwipesLeft", logMessage);
                                                        } else {
                                                            Log.e("SwipesLeft", "Tried to save user eventually from config: " + e.getCode() + ": " + e.getMessage());
                                                            Crashlytics.logException(e);
                                                        }
                                                    }
                                                });
                                            }

                                            // The sync runs in branch B whether or not a refill
                                            // happened.
                                            params.put("swipesLeft",mSwipesLeft);
                                            params.put("enabledForSwiping", enabledForSwiping);
                                            ParseCloud.callFunctionInBackground("syncSwipesLeft", params, new FunctionCallback<String>() {
                                                public void done(String object, @Nullable ParseException e) {
                                                    if (e == null) {
                                                        Log.d("SwipesLeft", object);
                                                    } else {
                                                        Log.e("SwipesLeft", "Trying to syncSwipesLeft with cloud function: " + e.getCode() + ": " + e.getMessage());
                                                    }
                                                }
                                            });


                                        }

                                        Log.i("SwipesLeft", "User has " + mSwipesLeft + " swipes left! (config)");

                                        Log.d("ParseConfig","hoursUntilSwipeRefresh = " + mHoursUntilSwipeRefresh);
                                        Log.d("ParseConfig","numberOfSwipesForRefresh = " + mNumberOfSwipesForRefresh);
                                    } else {
                                        Crashlytics.logException(e);
                                        ParseErrorHandler.handleParseError(e, MainActivity.this);
                                        Log.e("SwipesLeft", "Trying to fetch user in background after getting config: " + e.getCode() + ": " + e.getMessage());
                                    }
                                }
                            });
                        } else {
                            Log.d(TAG,"could not fetch user in background in parse config get becauser user was null!");
                        }
                    }
                });
            } else {
                // No cached user: log out and restart at BaeDispatchActivity. The views set up in
                // the user branch stay null, so later toggles leave the screen alone, and swipedOn
                // stays null.
                Log.i("MainActivity", "user is null!");
                ParseUser.logOutInBackground(new LogOutCallback() {
                    public void done(@Nullable ParseException e) {
                        if (e == null) {
                            if (currentUser == null) {
                                Log.i("MainActivity", "Successfully logged out since the user was null!");
                            } else if (AccessToken.getCurrentAccessToken() == null) {
                                Log.i("MainActivity", "Successfully logged out since the access token was null!");
                            }

                            // The Branch identity is dropped along with the Parse session.
                            Branch.getInstance().logout();

                            AccessToken.refreshCurrentAccessTokenAsync();

                            // FLAG_ACTIVITY_CLEAR_TASK needs Honeycomb, where it clears this task
                            // so back does not return here; older versions finish this activity
                            // instead.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                Intent intent = new Intent(MainActivity.this, BaeDispatchActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else {
                                Intent intent = new Intent(MainActivity.this, BaeDispatchActivity.class);
                                startActivity(intent);
                                finish();
                            }

                            // Mixpanel records the logout only after a successful log-out.
                            MixpanelHelper.trackLogout(MainActivity.this);
                        } else {
                            if (currentUser == null) {
                                Log.e("MainActivity",
                                        "Tried to logout since user was null: " + e.getCode() + ": " + e.getMessage()
                                );
                            } else if (AccessToken.getCurrentAccessToken() == null) {
                                Log.e("MainActivity",
                                        "Tried to logout since user was null: " + e.getCode() + ": " + e.getMessage()
                                );
                            }

                            Crashlytics.logException(e);
                            ParseErrorHandler.handleParseError(e, MainActivity.this);
                        }
                    }
                });
            }
            HashMap<String, Object> targets = new HashMap<>();

            DisplayImageOptions profilePictureOptions = new DisplayImageOptions.Builder()
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .showImageOnFail(R.drawable.bae_default_profile_icon_v2)
                    .showImageOnLoading(R.drawable.bae_default_profile_icon_v2)
                    .cacheOnDisk(true)
                    .cacheInMemory(false)
                    .build();

            // Tapping a card opens its info screen with request code 0. onActivityResult turns
            // result 1 into a right swipe and RESULT_OK into a left swipe, so the choice made on
            // that screen finishes the swipe here.
            flingContainer.setOnItemClickListener(new SwipeFlingAdapterView.OnItemClickListener() {
                @Override
                public void onItemClicked(int itemPosition, Object dataObject) {
                    Intent i = new Intent(MainActivity.this, BaeSwipeCardInfoActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    BaeSwipeCard chosenUserCard = (BaeSwipeCard) dataObject;
                    if (chosenUserCard != null && chosenUserCard.getUser() != null) {
                        i.putExtra("userId", chosenUserCard.getUser().getObjectId());
                        // The info screen gets the card's packaged privacy data, its pictures when
                        // there are any, and its packaged mutual friends.
                        i.putExtra("profilePrivacies", chosenUserCard.getPackagedProfilePrivacies());
                        i.putExtra("nameAndAge", chosenUserCard.getName_and_age());
                        i.putExtra("name", chosenUserCard.getUser().getString("name"));
                        if (chosenUserCard.getPictures() != null) {
                            i.putExtra("pics", chosenUserCard.getPictures());
                        }

                        if (chosenUserCard.getUser().getParseFile("profilePicture") != null) {
                            i.putExtra("profilePicture", chosenUserCard.getUser().getParseFile("profilePicture").getUrl());
                        } else {
                            // No profile file: a fixed drawable URI string is sent in its place.
                            i.putExtra("profilePicture", "drawable://2130837631");
                        }
                        if (chosenUserCard.getUser().getString("about") != null) {
                            i.putExtra("about", chosenUserCard.getUser().getString("about"));
                        } else {
                            // An empty string rather than no extra, so the info screen finds the
                            // key in both cases.
                            i.putExtra("about", "");
                        }
                        i.putExtra("matched", false);
                        i.putExtra("mutualFriends", chosenUserCard.packageMutualFriends());

                        MainActivity.this.startActivityForResult(i, 0);
                    } else {
                        Log.i("BaeSwipeCards", "This card is not a user.");
                    }

                }
            });

            cardNoButton = (ImageButton) findViewById(R.id.cardNo);
            if (cardNoButton != null) {
                // Button images are decoded subsampled for about 100 by 100 pixels instead of at
                // full resource size.
                cardNoButton.setImageBitmap(Utils.decodeSampledBitmapFromResource(getResources(), R.drawable.cross, 100, 100));

                cardNoButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Does nothing when the list is empty. selectLeft flings the top card off
                        // to the left, so the container's exit callbacks below treat it as a left
                        // swipe.
                        if (mBaeSwipeCards.size() > 0) {
                            FlingCardListener flingCardListener = flingContainer.getTopCardListener();
                            if (flingCardListener != null) {
                                flingContainer.getTopCardListener().selectLeft();
                            }
                        }

                    }
                });
            }

            cardInfoButton = (ImageButton) findViewById(R.id.cardInfo);
            if (cardInfoButton != null) {
                cardInfoButton.setImageBitmap(Utils.decodeSampledBitmapFromResource(getResources(), R.drawable.info, 100, 100));

                cardInfoButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(MainActivity.this, BaeSwipeCardInfoActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        if (mBaeSwipeCards.size() > 0) {
                            // Item 0 of the adapter is the top card; the extras match the tap
                            // handler on the container.
                            BaeSwipeCard chosenUserCard = (BaeSwipeCard) mBaeSwipeAdapter.getItem(0);
                            if (chosenUserCard != null && chosenUserCard.getUser() != null) {
                                i.putExtra("userId", chosenUserCard.getUser().getObjectId());
                                i.putExtra("profilePrivacies", chosenUserCard.getPackagedProfilePrivacies());
                                i.putExtra("nameAndAge", chosenUserCard.getName_and_age());
                                i.putExtra("name", chosenUserCard.getUser().getString("name"));
                                if (chosenUserCard.getPictures() != null) {
                                    i.putExtra("pics", chosenUserCard.getPictures());
                                }

                                if (chosenUserCard.getUser().getParseFile("profilePicture") != null) {
                                    i.putExtra("profilePicture", chosenUserCard.getUser().getParseFile("profilePicture").getUrl());
                                } else {
                                    i.putExtra("profilePicture", "drawable://2130837631");
                                }
                                if (chosenUserCard.getUser().getString("about") != null) {
                                    i.putExtra("about", chosenUserCard.getUser().getString("about"));
                                } else {
                                    i.putExtra("about", "");
                                }
                                i.putExtra("matched", false);
                                i.putExtra("mutualFriends", chosenUserCard.packageMutualFriends());

                                MainActivity.this.startActivityForResult(i, 0);
                            } else {
                                Log.e("MainActivity", "The card is null");
                            }
                        } else {
                            Log.e("MainActivity", "The array is null");
                        }
                    }
                });
            }

            cardYesButton = (ImageButton) findViewById(R.id.cardYes);
            mDefaultButtonLayoutParams = cardYesButton.getLayoutParams();

            if (cardYesButton != null) {
                cardYesButton.setImageBitmap(Utils.decodeSampledBitmapFromResource(getResources(), R.drawable.tick, 100, 100));

                cardYesButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Flings right through the card listener, so onRightCardExit handles the
                        // like and the swipe count.
                        if (mBaeSwipeCards.size() > 0) {
                            FlingCardListener flingCardListener = flingContainer.getTopCardListener();
                            if (flingCardListener != null) {
                                // selectRight may throw IllegalStateException; it is reported and
                                // the tap has no effect.
                                try {
                                    flingContainer.getTopCardListener().selectRight();
                                } catch (IllegalStateException e) {
                                    e.printStackTrace();
                                    Crashlytics.logException(e);
                                }
                            }
                        }
                    }
                });
            }

           // Card exit callbacks for the container. A card leaving becomes a tutorial dialog, a
           // not-enough-photos dialog, or a like or dislike cloud call, depending on the tutorial
           // flags in preferences, the user's numberOfPics and mSwipesLeft.
           flingListener = new SwipeFlingAdapterView.onFlingListener() {
                // Set when the matching tutorial dialog is shown; restoreLastCard reads them.
                boolean firstRightTutorialSwipe = false, firstLeftTutorialSwipe = false, secondCardShowing = false;
                // -1 after a left exit and 1 after a right exit.
                int lastDirection = 0;
                @NotNull TextView nameAndAge = (TextView) flingContainer.findViewById(R.id.NameAndAge);
                // The head card is removed only once both tutorials are stored, the user has at
                // least three pictures and a swipe is left. In every other case the list stays as
                // is and is only redrawn, so the card returns to the top. Example: a user with two
                // pictures swipes right; the card stays and onRightCardExit shows the
                // not-enough-photos dialog.
                @Override
                public void removeFirstObjectInAdapter() {
                    // this is the simplest way to delete an object from the Adapter (/AdapterView)
                    if (mPrefs != null && mPrefs.contains("swipeLeftTutorial") && mPrefs.contains("swipeRightTutorial") && currentUser.getInt("numberOfPics") >= 3 && mSwipesLeft > 0) {
                        Log.d("LIST", "removed object!");
                        if (mBaeSwipeCards.size() > 0 && mBaeSwipeCards.size() > 0) {
                            mBaeSwipeCards.remove(0);
                        }
                        mBaeSwipeAdapter.notifyDataSetChanged();
                    } else if (mPrefs != null && mPrefs.contains("swipeLeftTutorial") == false) {
                        Log.d("LIST","not removing because of first left swipe!");
                        mBaeSwipeAdapter.notifyDataSetChanged();
                    } else if (mPrefs != null && mPrefs.contains("swipeRightTutorial") == false) {
                        Log.d("LIST","not removing because of first right swipe!");
                        mBaeSwipeAdapter.notifyDataSetChanged();
                    } else if (currentUser.getInt("numberOfPics") < 3) {
                        Log.d("LIST","not removing because the user has only " + currentUser.getInt("numberOfPics") + " pics");
                        mBaeSwipeAdapter.notifyDataSetChanged();
                    } else {
                        mBaeSwipeAdapter.notifyDataSetChanged();
                    }
                    if (mBaeSwipeCards != null) {
                        Log.d("LIST", "Size: " + mBaeSwipeCards.size());
                    } else {
                        Log.d("LIST", "Size: null");
                    }
                }

                // Puts a kept card back on top, but only while a tutorial swipe or the picture
                // limit blocked the swipe.
                public void restoreLastCard(BaeSwipeCard cardToRestore) {
                    if (firstLeftTutorialSwipe || firstRightTutorialSwipe || currentUser.getInt("numberOfPics") < 3) {
                        mBaeSwipeCards.add(0, cardToRestore);
                        mBaeSwipeAdapter.notifyDataSetChanged();
                        Log.d("LIST", "restored object!");
                    }
                }

                // Lowers the local count by one and stores it. At 0 or below, the refill deadline
                // moves mHoursUntilSwipeRefresh ahead and a local notification is scheduled for
                // that moment. The staged puts are written by the commit at the end. In this class
                // it runs only when likeUser reports hadFirstMatch.
                public void decrementSwipes() {
                    mSwipesLeft--;

                    // Reads the session user again; here it only guards the notification
                    // scheduling and the connectivity lookup.
                    currentUser = ParseUser.getCurrentUser();

                    // If the user is out of swipes, set the refresh time and schedule a notification for it
                    if (mSwipesLeft <= 0) {
                        if (countdown != null && countdown.getVisibility() != View.INVISIBLE && countdown.getVisibility() == View.GONE) {
                        }

                        // Example: with 8 hours the deadline is now plus 28,800,000 ms, which is
                        // also the delay handed to scheduleNotification.
                        mRefreshTimeInMillis = Utils.getXhoursFromNow(mHoursUntilSwipeRefresh);

                        if (mPrefsEditor != null) {
                            mPrefsEditor.putLong("refresh", mRefreshTimeInMillis);
                        }

                        // The notification is scheduled only when a user is logged in.
                        if (currentUser != null) {
                            Date enabledForSwiping = new Date();
                            enabledForSwiping.setTime(mRefreshTimeInMillis);
                            Log.i("SwipesLeft", "About to change current user to have " + mSwipesLeft + " swipes! (decrementSwipes: swipes <= 0)");

                            Log.i("timerNotifications", "About to schedule timer notifications");
                            Notification notification = getNotification("Your Bae timer has run out! Click to begin swiping!");
                            // The long difference is narrowed to int; at 8 hours it is about
                            // 28,800,000 and fits easily.
                            scheduleNotification(notification,Long.valueOf(enabledForSwiping.getTime() - System.currentTimeMillis()).intValue());
                        }
                    }

                    if (mPrefsEditor != null) {
                        // Staged for the commit at the end.
                        mPrefsEditor.putInt("swipesLeft", mSwipesLeft);
                    }

                    if (currentUser != null) {
                        Log.i("SwipesLeft", "About to change current user to have " + (currentUser.getInt("swipesLeft") - 1) + " swipes! (decrementSwipes: increment(-1))");
                        ConnectivityManager cm = null;

                        try {
                            cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }

                        if (cm != null) {
                            cm.getActiveNetworkInfo();
                        }
                    }


                    // commit writes synchronously, including every put staged above.
                    if (mPrefsEditor != null) {
                        mPrefsEditor.commit();
                    }
                }

                // Handles a card leaving to the left. The left tutorial dialog comes first, then
                // the photos dialog for users with fewer than three pictures; otherwise the
                // dislike is sent with shouldDecrementSwipes true. Either way the card is then
                // released or kept in lastCard.
                @Override
                public void onLeftCardExit(@NotNull Object dataObject) {
                    lastDirection = -1;
                    // With no swipes left the card goes now, since removeFirstObjectInAdapter
                    // keeps it in that state.
                    if (mSwipesLeft <= 0 && mBaeSwipeCards.size() > 0 && mBaeSwipeCards.size() > 0) {
                        mBaeSwipeCards.remove(0); // in order to remove cards instantly when users have no swipes left
                    }

                    // Each left exit is sent to Google Analytics, including those that end in a
                    // dialog.
                    mTracker.send(new HitBuilders.EventBuilder().setCategory("ui_action").setAction("swipe").setLabel("dislike swipe").build());

                    // Shown while the left tutorial isn't stored, unless the exiting card is the
                    // kept lastCard and the right tutorial is already stored.
                    if (mPrefs != null && mPrefs.contains("swipeLeftTutorial") == false && (lastCard != dataObject || mPrefs.contains("swipeRightTutorial") == false)) {
                       firstLeftTutorialSwipe = true;
                       Log.i("MainActivity", "invoking swipeLeftTutorial");

                       displayDialog(BaeDialogFragment.DIALOG_ID_BAE_TUTORIAL_SWIPE_LEFT);
                   } else if (currentUser.getInt("numberOfPics") < 3) {
                       Log.i("MainActivity", "invoking not enough photos dialog");

                       displayDialog(BaeDialogFragment.DIALOG_ID_BAE_PREVENT_SWIPING_WITHOUT_ENOUGH_PHOTOS);
                   } else {
                       // While the right tutorial is pending, removeFirstObjectInAdapter keeps the
                       // card, so a real dislike removes it here.
                       if (mPrefs != null && mPrefs.contains("swipeRightTutorial") == false) {
                           if (mBaeSwipeCards != null && mBaeSwipeCards.size() > 0) {
                               mBaeSwipeCards.remove(0);
                           }
                           if (mBaeSwipeAdapter != null) {
                               mBaeSwipeAdapter.notifyDataSetChanged();
                           }
                       }

                       Log.d("LIST", "disliked user");

                       HashMap<String, Object> params = new HashMap<>();

                       // dataObject is cast to BaeSwipeCard; a card without a user or object id is
                       // only logged.
                       final ParseUser otherUser = ((BaeSwipeCard) dataObject).getUser();
                       if (otherUser != null && otherUser.getObjectId() != null) {
                           params.put("userId", otherUser.getObjectId());
                           params.put("shouldDecrementSwipes", true);
                           // Added before the call and removed in the error callback, so a failed
                           // dislike lets that user show up in a later batch.
                           swipedOn.add(otherUser.getObjectId());
                           ActiveActivitiesTracker.totalNoSwipesInSession++;

                           // The status string from the result map is logged and toasted on
                           // staging; Mixpanel records the swipe on success.
                           ParseCloud.callFunctionInBackground("dislikeUser", params, new FunctionCallback<HashMap<String, Object>>() {
                               public void done(@NonNull HashMap<String, Object> object, @Nullable ParseException e) {
                                   if (e == null) {
                                       String status = (String) object.get("status");
                                       Log.i("dislikeUser", status);

                                       if (application != null && application.appFlavor.contains("staging")) {
                                           Toast.makeText(MainActivity.this, status, Toast.LENGTH_SHORT).show();
                                       }

                                       MixpanelHelper.trackSwipeLeft(MainActivity.this);
                                   } else {
                                       Crashlytics.logException(e);

                                       ParseErrorHandler.handleParseError(e, MainActivity.this);

                                       Log.e("dislikeUser", "Tried to dislike user " + otherUser.getObjectId() + ": " + e.getCode() + ": " + e.getMessage());
                                       if (application != null && application.appFlavor.contains("staging")) {
                                           Toast.makeText(MainActivity.this, e.getCode() + ": " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                       }
                                       swipedOn.remove(otherUser.getObjectId());
                                   }
                               }
                           });
                       } else {
                           Log.e("dislikeUser", "This card is not a user.");
                       }
                   }
                    // Keep the last card while it may still need to be restored, otherwise release it
                    if (mPrefs.contains("swipeLeftTutorial") && mPrefs.contains("swipeRightTutorial") && currentUser.getInt("numberOfPics") >= 3) {
                        // Both tutorials are done and the user has at least three pictures, so
                        // nothing can be restored: the previously kept card and this one are both
                        // cleared.
                        if (lastCard != null) {
                            lastCard.clear();
                        }
                        lastCard = null;
                        if (dataObject != null) {
                            ((BaeSwipeCard) dataObject).clear();
                        }
                    } else {
                        // Otherwise this card becomes lastCard for restoreLastCard; e.g. a dislike
                        // while the right tutorial is pending keeps it.
                        lastCard = (BaeSwipeCard) dataObject;
                    }

                    // LeakCanary watches cards that should become unreachable.
                    if (lastCard != null) {
                        // Watch the card for memory leaks
                        BaeApplication.getRefWatcher(MainActivity.this).watch(lastCard, "Left Swiped Card");
                        BaeApplication.getRefWatcher(MainActivity.this).watch(dataObject, "Left Swiped Card (object)");
                    }
                }

                // Handles a card leaving to the right, with the same dialog order as the left
                // side. A like is sent only while mSwipesLeft is above 0; at 0 the countdown
                // dialog opens instead.
                @Override
                public void onRightCardExit(@NotNull Object dataObject) {
                    lastDirection = 1;

                    // Each right exit is tracked, as on the left.
                    mTracker.send(new HitBuilders.EventBuilder().setCategory("ui_action").setAction("swipe").setLabel("like swipe").build());

                    // Shown while the right tutorial isn't stored, unless the exiting card is the
                    // kept lastCard and the left tutorial is already stored.
                    if (mPrefs != null && mPrefs.contains("swipeRightTutorial") == false && (lastCard != dataObject || mPrefs.contains("swipeLeftTutorial") == false)) {
                        firstRightTutorialSwipe = true;
                        Log.i("MainActivity", "invoking swipeRightTutorial");

                        displayDialog(BaeDialogFragment.DIALOG_ID_BAE_TUTORIAL_SWIPE_RIGHT);
                    } else if (currentUser.getInt("numberOfPics") < 3) {
                        Log.i("MainActivity", "invoking not enough photos dialog");

                        displayDialog(BaeDialogFragment.DIALOG_ID_BAE_PREVENT_SWIPING_WITHOUT_ENOUGH_PHOTOS);
                    } else {
                        // While the left tutorial is pending the card is removed here, but only
                        // with swipes left; at 0 it stays for the countdown.
                        if (mPrefs != null && mPrefs.contains("swipeLeftTutorial") == false && mSwipesLeft > 0) {
                            if (mBaeSwipeCards != null && mBaeSwipeCards.size() > 0) {
                                mBaeSwipeCards.remove(0);
                            }
                            if (mBaeSwipeAdapter != null) {
                                mBaeSwipeAdapter.notifyDataSetChanged();
                            }
                        }

                        Log.d("LIST", "liked user");

                        HashMap<String, Object> params = new HashMap<>();

                        final ParseUser otherUser = ((BaeSwipeCard) dataObject).getUser();
                        if (otherUser != null && otherUser.getObjectId() != null) {
                            // Swipes are checked before the call; the count itself comes back from
                            // the server in the reply.
                            if (mSwipesLeft > 0) {
                                params.put("userId", otherUser.getObjectId());
                                params.put("shouldDecrementSwipes", true);

                                swipedOn.add(otherUser.getObjectId());
                                ActiveActivitiesTracker.totalYesSwipesInSession++;

                                ParseCloud.callFunctionInBackground("likeUser", params, new FunctionCallback<HashMap<String, Object>>() {
                                    public void done(@NonNull HashMap<String, Object> object, @Nullable ParseException e) {
                                        if (e == null) {
                                            String status = (String) object.get("status");
                                            Log.i("likeUser", status);

                                            if (application != null && application.appFlavor.contains("staging")) {
                                                Toast.makeText(MainActivity.this, status, Toast.LENGTH_SHORT).show();
                                            }

                                            // hadFirstMatch is cast from the result map; when
                                            // true, the local count drops by one through
                                            // decrementSwipes.
                                            boolean hadFirstMatch = (Boolean) object.get("hadFirstMatch");
                                            if (hadFirstMatch) {
                                                decrementSwipes();
                                            }

                                            // The server's count then replaces the local one; a
                                            // reply of 42 leaves 42 whatever decrementSwipes did.
                                            mSwipesLeft = (Integer) object.get("swipesLeft");

                                            MixpanelHelper.trackSwipeRight(MainActivity.this);
                                        } else {
                                            Log.e("likeUser", "Tried to like user " + otherUser.getObjectId() + ": " + e.getCode() + ": " + e.getMessage());
                                            Crashlytics.logException(e);

                                            ParseErrorHandler.handleParseError(e, MainActivity.this);

                                            e.printStackTrace();

                                            if (application != null && application.appFlavor.contains("staging")) {
                                                Toast.makeText(MainActivity.this, e.getCode() + ": " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                            }
                                            // A failed like returns the id so the user can
                                            // reappear in a later batch.
                                            swipedOn.remove(otherUser.getObjectId());
                                        }
                                    }
                                });
                            } else {
                                // Out of swipes: the countdown dialog shows instead of a like.
                                showCountdown();
                            }
                        } else {
                            Log.e("likeUser", "This card is not a user.");
                        }
                    }

                    // Keep the last card while it may still need to be restored, otherwise release it
                    if (mPrefs.contains("swipeLeftTutorial") && mPrefs.contains("swipeRightTutorial") && currentUser.getInt("numberOfPics") >= 3 && mSwipesLeft > 0) {
                        if (lastCard != null) {
                            lastCard.clear();
                        }
                        lastCard = null;
                        if (dataObject != null) {
                            ((BaeSwipeCard) dataObject).clear();
                        }
                    } else {
                        // Same release rule as the left side plus swipes left, so a like refused
                        // for lack of swipes keeps the card in lastCard.
                        lastCard = (BaeSwipeCard) dataObject;
                    }

                    if (lastCard != null) {
                        // Watch the card for memory leaks
                        BaeApplication.getRefWatcher(MainActivity.this).watch(lastCard, "Right Swiped Card");
                        BaeApplication.getRefWatcher(MainActivity.this).watch(dataObject, "Right Swiped Card (object)");
                    }
                }

                // Called when the stack runs low. With swipes left it shows the searching panel
                // and refetches 2 seconds later, but only after a first batch has loaded. The
                // TimerTask runs on its own thread, and grabUsersNearby posts its view changes to
                // the UI thread.
                @Override
                public void onAdapterAboutToEmpty(int itemsInAdapter) {
                    // Load more users after two seconds, unless the user is out of swipes
                    if (mSwipesLeft > 0) {
                        toggleFindUsersNearby(true);
                        toggleSearchingForUsersNearby(true);

                        // A new Timer per call, scheduled for an absolute time 2 seconds ahead.
                        Timer refreshTimer = new Timer();
                        Date refreshTime = new Date();
                        refreshTime.setTime(Utils.getXSecondsFromNow(2));
                        refreshTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                if (usersWereLoadedOnce == true) {
                                    Log.i("usersNearby", "Calling usersNearby to get more users because we ran out!");
                                    grabUsersNearby();
                                } else {
                                    Log.i("usersNearby", "Was about to call usersNearby to get more users, but we haven't loaded at least one batch yet!");
                                }
                            }
                        }, refreshTime);
                    } else {
                        Log.i("MainActivity", "Not going to find more users because the current user is out of swipes!");
                    }

                    Log.d("LIST", "notified");
                }

                @Override
                public void onScroll(float scrollProgressPercent) {
                }
            };

            // From here on, card exits go through the listener above.
            flingContainer.setFlingListener(flingListener);
        } else {
            Log.d("MainActivity", "Shutdown MainActivity onCreate!");
        }
	}

    /**
     * Ends the wait early: deadline now, full allowance, both stored in preferences and on the
     * user, then an immediate refetch. It runs when InviteActivity returns INVITED_ENOUGH.
     * Everything after the preference writes, the refetch included, needs mPrefsEditor, so after
     * onDestroy only the fields change.
     */
    public void knockOutTimer() {
        // Reset the refresh time to now and restore the full number of swipes
        Log.i("SwipeRefreshTimer", "Time is up!");
        mRefreshTimeInMillis = System.currentTimeMillis();

        mSwipesLeft = mNumberOfSwipesForRefresh; // Refresh swipes left

        Date enabledForSwiping = new Date();
        enabledForSwiping.setTime(mRefreshTimeInMillis);

        if (mPrefsEditor != null) {
            mPrefsEditor.putLong("refresh", mRefreshTimeInMillis);
            mPrefsEditor.putInt("swipesLeft", mSwipesLeft);
            mPrefsEditor.apply();

            // Rereads the session user so the save targets it.
            currentUser = ParseUser.getCurrentUser();
            if (currentUser != null) {
                // put stages the refill and its date on the local object; saveInBackground writes
                // them.
                currentUser.put("swipesLeft",mSwipesLeft);
                Log.i("SwipesLeft", "About to change current user to have " + mSwipesLeft + " swipes! (knockOutTimer)");
                currentUser.put("enabledForSwiping", enabledForSwiping);

                // Keep a backup of swipesLeft in the background
                currentUser.saveInBackground(new SaveCallback() {
                    public void done(@Nullable ParseException e) {
                        if (e == null) {
                            if (application != null && application.appFlavor.contains("staging")) {
                                String logMessage = "Saved user from knockOutTimer! Swipes Left: " + currentUser.getInt("swipesLeft");
                                Toast.makeText(MainActivity.this, logMessage, Toast.LENGTH_LONG).show();
                                Log.i("SwipesLeft", logMessage);
                            }
                        } else {
                            Log.e("SwipesLeft", "Tried to save user eventually from config: " + e.getCode() + ": " + e.getMessage());
                            Crashlytics.logException(e);
                            ParseErrorHandler.handleParseError(e, MainActivity.this);
                        }
                    }
                });

                // Get people nearby right away, since the timer was knocked out
                Log.i("usersNearby", "Calling usersNearby because timer was knocked out with invites!");
                grabUsersNearby();
            }
        }
    }

	/**
	 * Builds the refill notification. Tapping it opens MainActivity through a PendingIntent with
	 * request code 0 and FLAG_UPDATE_CURRENT, and auto-cancel removes it after the tap.
	 */
	@NotNull
	private Notification getNotification(String content) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setContentTitle("Time to Swipe!");
        builder.setTicker(content);
        builder.setContentText(content);

        // VISIBILITY_PUBLIC is set on API 21 exactly.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
            // Make sure notifications appear when the device is locked on Android Lollipop
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        }

        builder.setAutoCancel(true);

        // Resources.getColor(int, Theme) exists from API 23; older versions use the one-argument
        // form.
        int color = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.bae_blue, null) : getResources().getColor(R.color.bae_blue);
        builder.setColor(color);

        builder.setSmallIcon(R.drawable.bae_push_logo);

        Intent result = new Intent(this, MainActivity.class);
        PendingIntent resultingIntent = PendingIntent.getActivity(this, 0, result, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultingIntent);

        return builder.build();
    }

    // Handles the positive button of every dialog shown from this activity
    @Override
    public void onDialogPositiveClick(@NotNull BaeDialogFragment dialog) {
        Log.i("MainActivity", "detected positive dialog click!");
        Intent intent;
    	// Dispatches on the dialog's id; ids not listed fall to default and do nothing.
    	switch(dialog.dialog_id) {
            // Match deletion is left to whichever receiver listens for "delete"; this only
            // broadcasts.
            case BaeDialogFragment.DIALOG_ID_BAE_DELETE_MATCH: // Send push and unmatch
                Intent delete = new Intent();
                delete.setAction("delete");
                sendBroadcast(delete);
                break;

            case BaeDialogFragment.DIALOG_ID_BAE_DELETE_ACCOUNT:
                // Account deletion runs in the background; its result isn't checked here.
                if (currentUser != null) {
                    currentUser.deleteInBackground();
                }
                break;

			case BaeDialogFragment.DIALOG_ID_BAE_TUTORIAL_SWIPE_RIGHT:
                // The flag is stored before the programmatic swipe, so onRightCardExit finds the
                // tutorial done and sends the real like instead of opening the dialog again.
                if (mPrefsEditor != null) {
                    mPrefsEditor.putBoolean("swipeRightTutorial", true);
                    mPrefsEditor.commit();
                }

                dialog.dismiss();

                // selectRight goes through onRightCardExit like a manual swipe; an
                // IllegalStateException from it is reported.
                if (flingContainer_ref != null && flingContainer_ref.getTopCardListener() != null) {
                    try {
                        flingContainer_ref.getTopCardListener().selectRight();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }
                }

                Log.d("LIST", "user confirmed first right swipe!");
                break;

            case BaeDialogFragment.DIALOG_ID_BAE_TUTORIAL_SWIPE_LEFT:
                // Stored before selectLeft for the same reason, so onLeftCardExit sends the real
                // dislike.
                if (mPrefsEditor != null) {
                    mPrefsEditor.putBoolean("swipeLeftTutorial", true);
                    mPrefsEditor.commit();
                }

                dialog.dismiss();

                if (flingContainer_ref != null && flingContainer_ref.getTopCardListener() != null) {
                    flingContainer_ref.getTopCardListener().selectLeft();
                }

                Log.d("LIST", "user confirmed first left swipe!");
                break;

            // Leads to the invite flow; enough invites knock out the timer through
            // onActivityResult.
            case BaeDialogFragment.DIALOG_ID_BAE_INVITES_INFO:
                openInvite("Exhausted Swipes");
                break;

            case BaeDialogFragment.DIALOG_ID_BAE_PREVENT_SWIPING_WITHOUT_ENOUGH_PHOTOS:
                // Send the user to the profile activity, where they can upload more pictures
                intent = new Intent(MainActivity.this,ProfileActivity.class);
                startActivity(intent);

                break;

            // Opens SettingsActivity without a request code, so no settings result comes back for
            // this path.
            case BaeDialogFragment.DIALOG_WIDEN_DISTANCE_SETTINGS:
                intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);

                break;

            default:
                break;
        }
    	
    }

    @Override
    public void onDialogNegativeClick(@NonNull BaeDialogFragment dialog) {
    	// Cancelling a tutorial still stores it as seen, so it is not shown again, but the card is
    	// not swiped.
    	switch(dialog.dialog_id) {
    	case BaeDialogFragment.DIALOG_ID_BAE_TUTORIAL_SWIPE_RIGHT:
            Log.d("LIST", "user canceled first right swipe!");
            if (mPrefsEditor != null) {
                mPrefsEditor.putBoolean("swipeRightTutorial", true);
                mPrefsEditor.commit();
            }

            if (flingListener != null) {
                flingListener.onScroll(-1000);
            }

            break;
    	case BaeDialogFragment.DIALOG_ID_BAE_TUTORIAL_SWIPE_LEFT:
            Log.d("LIST", "user canceled first left swipe!");
            if (mPrefsEditor != null) {
                mPrefsEditor.putBoolean("swipeLeftTutorial", true);
                mPrefsEditor.commit();
            }

            if (flingListener != null) {
                flingListener.onScroll(-1000);
            }

            break;

        default:
            break;
    }
    	Log.i("MainActivity","detected negative dialog click!");
    }

    /**
     * Builds two SlidingMenus over the activity content: the left one holds the main menu list,
     * the right one the matches and chats view. Opening either closes the other and disables the
     * card container with the top card reset; closing re-enables it only when the other menu isn't
     * showing. Each call creates new menu objects and reattaches them.
     */
    public void setupMenu() {
        menu = new SlidingMenu(this);
        right_menu = new SlidingMenu(this);

        // TOUCHMODE_MARGIN opens the menu only by dragging from the screen edge, which leaves the
        // card area free for swipes.
        menu.setMode(SlidingMenu.LEFT);
        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        menu.setBehindWidthRes(R.dimen.slidingmenu_width_left);
        menu.setFadeDegree(0.35f);
        menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);

        menu.setOnOpenListener(new SlidingMenu.OnOpenListener() {
           @Override
            public void onOpen() {

                // Only one menu is open at a time.
                if (right_menu.isMenuShowing()) {
                    right_menu.toggle();
                }

                // A failed earlier build is retried on open; once built, opens are tracked in
                // Mixpanel.
                if (!menuIsSet) {
                    setupMenu();
                    Log.d("MainActivity","Trying to set up menu again!");
                } else {
                    MixpanelHelper.trackViewMenu(MainActivity.this);
                }

                // Cards can't be swiped behind an open menu, and the top card goes back to its
                // resting place.
                if (flingContainer_ref != null) {
                    flingContainer_ref.setEnabled(false);
                    try {
                        if (flingContainer_ref.getTopCardListener() != null) {
                            flingContainer_ref.getTopCardListener().resetCardViewOnStackNoClick();
                        }
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }
                }
            }
       });

       menu.setOnClosedListener(new SlidingMenu.OnClosedListener() {
           public void onClosed() {
               if (flingContainer_ref != null && right_menu.isMenuShowing() == false) {

                   flingContainer_ref.setEnabled(true);
                   try {
                       if (flingContainer_ref.getTopCardListener() != null) {
                           flingContainer_ref.getTopCardListener().resetCardViewOnStackNoClick();
                       }
                   } catch (NullPointerException e) {
                       e.printStackTrace();
                       Crashlytics.logException(e);
                   }
               }
           }
       });

       // Inflation errors are caught so the right menu and buttons below still get built;
       // menuIsSet records the outcome.
       try {
           menu.setMenu(R.layout.bae_main_menu);
           ListView menuList = (ListView) menu.findViewById(R.id.menu_list);
           // The list adapter shows mMenuItems with their icons and titles.
           menuList.setAdapter(new ImageAndTextAdapter(this, R.layout.bae_main_menu_item, R.id.menu_item_title, R.id.menu_item_icon, mMenuItems));
           menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
               @Override
               public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                   // The rows are mMenuItems in order: Profile, Messages, Settings, Invite.
                   switch (position) {
                       case 0:
                           startActivity(new Intent(MainActivity.this, ProfileActivity.class));
                           break;
                       case 1:
                           right_menu.toggle();
                           break;
                       case 2:
                           // Settings opens with Globals.SETTINGS so its result reaches
                           // onActivityResult.
                           startActivityForResult(new Intent(MainActivity.this, SettingsActivity.class), Globals.SETTINGS);
                           break;
                       case 3:
                           openInvite("Menu");
                           break;
                   }
               }
           });

           menuIsSet = true;
           Log.d("MainActivity","Menu was successfully set up!");
       } catch (IllegalStateException e) {
           e.printStackTrace();
           Crashlytics.logException(e);
           menuIsSet = false;
           Log.d("MainActivity","Menu failed to set up due to IllegalStateException!");
       } catch (InflateException e) {
           e.printStackTrace();
           Crashlytics.logException(e);
           menuIsSet = false;
           Log.d("MainActivity","Menu failed to set up due to InflateException!");
       }

        right_menu.setMode(SlidingMenu.RIGHT);
        right_menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        right_menu.setShadowWidthRes(R.dimen.shadow_width);
        right_menu.setShadowDrawable(R.drawable.drawer_shadow);
        right_menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        right_menu.setFadeDegree(0.35f);
        right_menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);

        // The right menu's content view comes from Utils, built for this activity.
        mTabHost = Utils.getMatchesAndChatsView(this);

        right_menu.setMenu(mTabHost);

        right_menu.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {
           // MatchChatList.isOpen marks the list as visible, and the "updateListView" broadcast
           // asks it to refresh.
           public void onOpened() {
               if (menu.isMenuShowing()) {
                   menu.toggle();
               }
               MatchChatList.isOpen = true;
               Intent reload = new Intent();
               reload.setAction("updateListView");
               sendBroadcast(reload);
               MixpanelHelper.trackViewMatches(MainActivity.this);

               if (flingContainer_ref != null) {
                   flingContainer_ref.setEnabled(false);
                   try {
                       if (flingContainer_ref.getTopCardListener() != null) {
                           flingContainer_ref.getTopCardListener().resetCardViewOnStackNoClick();
                       }
                   } catch (NullPointerException e) {
                       e.printStackTrace();
                       Crashlytics.logException(e);
                   }
               }
           }
       });
       
       right_menu.setOnClosedListener(new SlidingMenu.OnClosedListener() {
           public void onClosed() {
               // Closing clears isOpen; the stack is enabled again only if the left menu is also
               // closed.
               MatchChatList.isOpen = false;
               if (flingContainer_ref != null && menu.isMenuShowing() == false) {
                   flingContainer_ref.setEnabled(true);
                   try {
                       if (flingContainer_ref.getTopCardListener() != null) {
                           flingContainer_ref.getTopCardListener().resetCardViewOnStackNoClick();
                       }
                   } catch (NullPointerException e) {
                       e.printStackTrace();
                       Crashlytics.logException(e);
                   }
               }

           }
       });

        // The left menu also opens from this profile-picture button, which updateMainMenuButton
        // fills.
        mainMenuButton = (ImageView) findViewById(R.id.mainMenuIcon);
        if (mainMenuButton != null) {
            mainMenuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    menu.toggle();
                }
            });
        }
        
        messagesButton = (ImageButton) findViewById(R.id.messagesIcon);
        if (messagesButton != null) {
            messagesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    right_menu.toggle();
                }
            });
        }
    }

    /**
     * Drops the menus and their buttons; removeAllViewsInLayout detaches children without
     * requesting a layout pass.
     */
    public void clearMenu() {
        mainMenuButton = null;
        messagesButton = null;
        mTabHost = null;

        if (right_menu != null) {
            right_menu.removeAllViewsInLayout();
        }
        right_menu = null;
        if (menu != null) {
            menu.removeAllViewsInLayout();
        }
        menu = null;
    }

    /**
     * Routes results: the card info screen (code 0) becomes a programmatic swipe, settings may
     * refetch and set up location, and invites can knock out the timer. Parse's Facebook helper
     * sees every result first.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        ParseFacebookUtils.onActivityResult(requestCode, resultCode, data);

        Log.i("MainActivity", "onActivityResult");

        /* Decide which activity result is being handled */
        if (requestCode == 0) {
            // Result 1 means right and RESULT_OK (-1) means left; other codes, such as
            // RESULT_CANCELED, leave the card where it is.
            if (resultCode == 1) {
                // Produce a right swipe
                produceSwipe(false);
            } else if (resultCode == RESULT_OK) {
                // Produce a left swipe
                produceSwipe(true);
            }
        } else if (requestCode == Globals.SETTINGS) {
            // Offline, the refetch runs at once even if the settings are not saved yet; online, it
            // is left to the settingsUpdated receiver.
            if (resultCode == Globals.SETTINGS_CHANGED) {
                // If there are no cards left, run usersNearby since settings have been changed
                if (mBaeSwipeCards != null && mBaeSwipeCards.size() == 0) {
                    if (Utils.isConnectedToInternet(this) == false) {
                        Log.i("usersNearby", "Calling usersNearby because we left the settings screen (settings may not have actually changed yet in parse)!");
                        grabUsersNearby();
                    } else {
                        Log.i("usersNearby", "Waiting for settings to update before calling usersNearby!");
                    }
                }

                // Both fine and coarse location must be granted to start updates; otherwise a
                // rationale dialog or a permission request follows, whose answer arrives in
                // onRequestPermissionsResult.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    initializeLocationListener();
                } else {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        displayDialog(BaeDialogFragment.DIALOG_ID_BAE_EXPLAIN_LOCATION_PERMISSION);
                    } else {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, Globals.MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
                    }
                }
            }
        } else if (requestCode == REQUEST_RESOLVE_ERROR) {
        } else if (requestCode == Globals.INVITE_FOR_MORE_BAES) {
            // Only INVITED_ENOUGH from InviteActivity refills; other results leave the timer
            // running.
            if (resultCode == Globals.INVITED_ENOUGH) {
                knockOutTimer();
            }
        }
    }

    /**
     * Flings the top card after 0.5 seconds on the Timer's thread, left or right as asked.
     */
    public void produceSwipe(boolean isLeftSwipe) {
        // Swipe the top card after a short delay
        Date animationTime = new Date();
        // Utils turns 0.5 into an absolute time half a second ahead, which
        // Timer.schedule(TimerTask, Date) uses.
        animationTime.setTime(Utils.getXSecondsFromNow(0.5));
        Timer timer = new Timer();

        if (isLeftSwipe) {
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Log.d("MainActivity", "Running left swipe animation!");
                    try {
                        if (flingContainer_ref != null) {
                            FlingCardListener flingCardListener = flingContainer_ref.getTopCardListener();
                            if (flingCardListener != null) {
                                flingCardListener.selectLeft();
                            }
                        }
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }
                }
            }, animationTime);
        } else {
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Log.d("MainActivity", "Running right swipe animation!");
                    try {
                        if (flingContainer_ref != null) {
                            FlingCardListener flingCardListener = flingContainer_ref.getTopCardListener();
                            if (flingCardListener != null) {
                                // IllegalStateException from selectRight is only printed here.
                                try {
                                    flingCardListener.selectRight();
                                } catch (IllegalStateException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }
                }
            }, animationTime);
        }
    }

    /**
     * Opens InviteActivity with the invite type from config, "phone" when absent, and the source
     * label, for the INVITE_FOR_MORE_BAES result. Without contacts permission it shows a rationale
     * or asks for it and does not open the screen, so the user starts the invite again after
     * granting.
     */
    void openInvite(String source) {
        Intent inviteIntent = new Intent(this,InviteActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        String inviteType = "phone";
        if (config != null) {
            inviteType = config.getString("defaultInviteType", "phone");
        }

        inviteIntent.putExtra("type",inviteType);
        inviteIntent.putExtra("source", source);

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) {
                displayDialog(BaeDialogFragment.DIALOG_ID_BAE_EXPLAIN_CONTACTS_PERMISSION);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, Globals.MY_PERMISSIONS_REQUEST_READ_CONTACTS);
            }
        } else {
            startActivityForResult(inviteIntent, Globals.INVITE_FOR_MORE_BAES);
        }
    }

    /**
     * Only the first grant result is checked; for location that is fine location, the first
     * permission in the request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case Globals.MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initializeLocationListener();
                } else {
                    Toast.makeText(this, "Without permission to access location, we cannot update your location. :(", Toast.LENGTH_LONG).show();
                }
                break;
            case Globals.MY_PERMISSIONS_REQUEST_READ_CONTACTS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "You can now invite friends to Bae!", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "Without your permission, you will not be able to invite friends to Bae. :(", Toast.LENGTH_LONG).show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Asks the areThereUnreadMessages cloud function and sets the messages icon from its
     * unreadMessages count: 3 gives the new-message bubble, 0 the plain one. onStart calls it.
     */
    public void areThereUnreadMessages() {
        Map<String, Object> params = new HashMap<>();
        ParseCloud.callFunctionInBackground("areThereUnreadMessages", params, new FunctionCallback<HashMap<String, Object>>() {
            public void done(@NonNull HashMap<String, Object> object, @Nullable ParseException e) {
                if (e == null) {
                    // The count is cast from the result map to Integer.
                    int unreadMessages = (Integer) object.get("unreadMessages");
                    Log.i("MainActivity", "unreadMessages: " + object.toString());
                    if (unreadMessages > 0) {
                        toggleNewMessageStatus(true);
                    } else {
                        toggleNewMessageStatus(false);
                    }
                } else {
                    Crashlytics.logException(e);
                    ParseErrorHandler.handleParseError(e, MainActivity.this);
                    Log.e("MainActivity", "Tried to check for unread messages: " + e.getCode() + " : " + e.getMessage());
                }
            }
        });
    }

    public void toggleNewMessageStatus(boolean isNew) {
        if (messageIcon != null) {
            if (isNew) {
                messageIcon.setImageResource(R.drawable.bubble_new_message);
            } else {
                messageIcon.setImageResource(R.drawable.bubble);
            }
        }
    }

    /**
     * Bounces the searching circle and squeezes its shadow in step, each run lasting 1500 ms with
     * CycleInterpolator(10). When a bounce ends while the spinner runs and fewer than 50 restarts
     * have happened, it restarts, so at most 51 bounces run, about 76 seconds. The count resets to
     * 0 only when a bounce ends with the spinner off before reaching 50.
     */
    public void animateSearchForUsers(boolean restarting) {
        if (circleWithProgressBar != null) {
            if (userSearchAnimation == null || userSearchAnimation.isRunning() == false || restarting == true) {
                // Bounce the searching circle up and down
                userSearchAnimation = YoYo.with(new BaseViewAnimator() {
                    @Override
                    protected void prepare(View target) {
                        getAnimatorAgent().playTogether(
                                ObjectAnimator.ofFloat(target, "translationY", 20, -10, 20)
                        );
                    }
                }).duration(1500).withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        Log.d("Animation", "bounce started!");
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        Log.d("Animation", "bounce ended!");
                        if (progressBarIsOn == true && (bounceNumber < 50)) {
                            animateSearchForUsers(true);
                            bounceNumber++;
                        } else if (bounceNumber >= 50) {
                            Log.d("Animation", "bounceNumber is " + bounceNumber + ", so not starting animation again");
                        } else {
                            bounceNumber = 0;
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        Log.d("Animation", "bounce canceled!");
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                        Log.d("Animation", "bounce repeated!");
                    }
                }).interpolate(new CycleInterpolator(10)).playOn(circleWithProgressBar);
            }
        }

        // Scale the shadow along with the bounce
        if (shadow != null) {
            if (shadowAnimation == null || shadowAnimation.isRunning() == false || restarting == true) {
                shadowAnimation = YoYo.with(new BaseViewAnimator() {
                    @Override
                    protected void prepare(View target) {
                        getAnimatorAgent().playTogether(
                                ObjectAnimator.ofFloat(target, "scaleX", 1, 0.5f, 1)
                        );
                    }
                }).duration(1500).withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        Log.d("Animation", "shadow scale started!");
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        Log.d("Animation", "shadow scale ended!");
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        Log.d("Animation", "shadow scale canceled!");
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                        Log.d("Animation", "shadow scale repeated!");
                    }
                }).interpolate(new CycleInterpolator(10)).playOn(shadow);
            }
        }
    }

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {

		super.onPostCreate(savedInstanceState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Refreshes per-session state each time the screen returns: crash and update checks on
	 * staging, spinner cleanup, Crashlytics identity, the menu button picture and a config fetch.
	 */
	@Override
	public void onResume() {
		super.onResume();

        Log.i("MainActivity", "onResume");

        checkForCrashes();
        checkForUpdates();

        // Make sure there aren't extra loading animations!
        if (progressBarIsOn == false && progressBar != null) {
            // The flag says the spinner is off, so the view and drawable are forced off too and
            // one left running from before doesn't show.
            progressBarIsOn = false;
            progressBar.setVisibility(View.INVISIBLE);
            ((CircularProgressDrawable) progressBar.getIndeterminateDrawable()).stop();
            Log.d(TAG, "Making sure that circular loading doesn't start again!");
        }

        if (mainActivityIsShutDown == false) {
            mIsRunning = true;
            // The session user is reread on each resume; Crashlytics gets its id, and fbId and
            // email when present.
            currentUser = ParseUser.getCurrentUser();

            // Provide context data to crashlytics
            if (currentUser != null) {
                Crashlytics.getInstance().core.setUserIdentifier(currentUser.getObjectId());
                if (currentUser.getString("fbId") != null) {
                    Crashlytics.getInstance().core.setString("fbId",currentUser.getString("fbId"));
                }
                if (currentUser.getString("email") != null) {
                    Crashlytics.getInstance().core.setUserEmail(currentUser.getString("email"));
                }

                // Make sure that Batch notification types are up to date
                Utils.refreshBatchNotificationTypes();
            }

            updateMainMenuButton();
            
            // Fetch App Configuration
            ParseConfig.getInBackground(new ConfigCallback() {
                public void done(ParseConfig fetchedConfig, @Nullable ParseException e) {
                    if (e == null) {
                        Log.d("ParseConfig", "Yay! Config was fetched from the server.");
                        config = fetchedConfig;
                    } else {
                        Log.e("ParseConfig", "Failed to fetch. Using Cached Config.");
                        config = ParseConfig.getCurrentConfig();
                        Crashlytics.logException(e);
                        ParseErrorHandler.handleParseError(e, MainActivity.this);
                    }
                }
            });

            // Set last, after the config fetch has started.
            isResumed = true;
        } else {
            Log.d("MainActivity", "Shutdown MainActivity in onResume");
        }
    }

    /**
     * Requests updates from GPS when enabled, else from the network provider, at most once an hour
     * and only after moving 8045 meters, about 5 miles (5 × 1609). If the user has no stored
     * Location, the provider's last known fix is processed right away. Security, argument and null
     * errors are reported, not thrown.
     */
    public void initializeLocationListener() {
        // Request location updates at most every hour and after moving about five miles
        try {
            Log.d("updateLocation","Initializing location listener...");

            boolean gps_enabled = false;
            boolean network_enabled = false;

            // Provider checks can throw; a failure counts as disabled.
            try {
                gps_enabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch (Exception ex) {}

            try {
                network_enabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch (Exception ex) {}

            if (gps_enabled) {
                // Double.valueOf(60 * 60 * 1000).intValue() is 3,600,000, the minimum time between
                // updates in milliseconds.
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, Double.valueOf(60 * 60 * 1000).intValue(), (float) 8045.0, this);

                // If the user has no location yet, use the last known one
                if (currentUser != null && currentUser.getParseGeoPoint("Location") == null) {
                    Location lastKnownLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if (lastKnownLocation != null) {
                        processLocation(lastKnownLocation);
                        Log.d("updateLocation","Initializing location with last known location from gps provider: " + lastKnownLocation.toString());
                    } else {
                        Log.d("updateLocation","Last known location was null!");
                    }
                }
            } else if (network_enabled) {
                mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, Double.valueOf(60 * 60 * 1000).intValue(), (float) 8045.0, this);

                // If the user has no location yet, use the last known one
                if (currentUser != null && currentUser.getParseGeoPoint("Location") == null) {
                    Location lastKnownLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    if (lastKnownLocation != null) {
                        processLocation(lastKnownLocation);
                        Log.d("updateLocation","Initializing location with last known location from network provider: " + lastKnownLocation.toString());
                    } else {
                        Log.d("updateLocation","Last known location was null!");
                    }
                }
            }
        } catch (SecurityException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        } catch (NullPointerException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Loads the user's profile picture into the menu button through Universal Image Loader,
     * decoded as RGB_565 at two bytes per pixel and cached on disk; without a picture the button
     * keeps its current image.
     */
    public void updateMainMenuButton() {
        // Restore the displayed profile picture back to the original profile picture
        if (mainMenuButton != null && currentUser != null) {
            ImageLoader imageLoader = ImageLoader.getInstance();
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .showImageOnFail(R.drawable.bae_default_profile_icon_v2)
                    .cacheOnDisk(true)
                    .build();

            if (currentUser != null) {
                ParseFile profilePicture = currentUser.getParseFile("profilePicture");
                if (profilePicture != null) {
                    imageLoader.displayImage(profilePicture.getUrl(), mainMenuButton, options);
                }
            }

            mIsMainMenuButtonLoaded = true;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    
    /**
     * Back closes the right menu first, then the left, and leaves the activity only when neither
     * is open.
     */
    @Override
    public void onBackPressed() {
        Log.d(TAG,"onBackPressed " + ActiveActivitiesTracker.isBackPressed + getLocalClassName());
        
        if (right_menu != null && right_menu.isMenuShowing()) {
            right_menu.toggle();
        } else if (menu != null && menu.isMenuShowing()) {
            menu.toggle();
        } else {
            super.onBackPressed();
        }
    }
    
    @Override
    public void onPause() {
		super.onPause();
        mIsRunning = false;
        isResumed = false;
        
        Log.i("MainActivity", "onPause");
	}

    /**
     * Mixpanel is flushed before anything else. The gated block cancels the tick timer,
     * unregisters the seven receivers from onCreate, stops location updates, hands the activity to
     * LeakCanary and drops views, lists and preference handles so they don't stay reachable
     * through this object.
     */
    @Override
    public void onDestroy() {
        mixpanel.flush(); // Ensures that Mixpanel is up to date
        super.onDestroy();

        Log.i("MainActivity", "onDestroy");

        if (mainActivityIsShutDown == false) {
            Batch.onDestroy(this);
            wasOnDestroyCalled = true;
            if (updateDisplayTimer != null) {
                updateDisplayTimer.cancel();
            }

            // Need to always unregister broadcast receivers at some point
            unregisterReceiver(messageReceiver);
            unregisterReceiver(countdownReceiver);
            unregisterReceiver(findingUsersTimeoutReceiver);
            unregisterReceiver(timerNotificationReceiver);
            unregisterReceiver(settingsUpdated);

            unregisterReceiver(mutualFriendsLoaded);
            unregisterReceiver(newMessageReceiver);

            try {
                // mLocationManager may be null or updates may never have been requested; both
                // exceptions are reported, not thrown.
                mLocationManager.removeUpdates(this);
            } catch (SecurityException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            } catch (NullPointerException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }

            // Send this activity to the refWatcher for memory leak detection
            RefWatcher refWatcher = BaeApplication.getRefWatcher(this);
            // LeakCanary checks that the activity becomes unreachable after destroy.
            refWatcher.watch(this);

            typeFace = null;
            flingListener = null;
            mLocationManager = null;
            if (flingContainer_ref != null) {
                // Removes the card views and detaches drawable callbacks through unbindDrawables.
                flingContainer_ref.removeAllViewsInLayout();
                MainActivity.unbindDrawables(flingContainer_ref);
            }
            flingContainer_ref = null;
            if (lastCard != null) {
                lastCard.clear();
            }
            lastCard = null;
            noUsersNearby = null;
            countdown = null;
            countdownDialog = null;
            messageIcon = null;
            cardYesButton = null;
            cardInfoButton = null;
            messagesButton = null;
            cardNoButton = null;
            mainMenuButton = null;
            knockOutTimerButton = null;
            increaseDistance = null;
            if (menu != null) {
                menu.removeAllViewsInLayout();
            }
            menu = null;
            if (right_menu != null) {
                right_menu.removeAllViewsInLayout();
            }
            right_menu = null;
            mTabHost = null;
            mLastTag = null;
            if (mMenuItems != null) {
                mMenuItems.clear();
            }
            mMenuItems = null;
            if (mBaeSwipeCards != null) {
                mBaeSwipeCards.clear();
            }
            mBaeSwipeCards = null;
            if (mBaeSwipeAdapter != null) {
                mBaeSwipeAdapter.clear();
            }
            mBaeSwipeAdapter = null;
            mDefaultButtonLayoutParams = null;
            noUsersFound = null;
            findingUsers = null;
            mutualFriends = null;
            nameAndAge = null;
            noUsersNearbyPic = null;
            progressBar = null;
            mPrefs = null;
            mPrefsEditor = null;
        } else {
            Log.d("MainActivity","Shutdown MainActivity onDestroy");
        }
    }
    
    public boolean onDestroyWasCalled() {
    	return wasOnDestroyCalled;
    }


    /**
     * Walks a view tree and detaches drawable callbacks so drawables stop referencing their views;
     * an ImageView also loses its bitmap. List views go through reclaimViews, which hands back
     * their active and recycled children; other groups are walked child by child. Null does
     * nothing.
     */
    public static void unbindDrawables(@Nullable View view) {
        if (view != null) {
            if (view.getBackground() != null) {
                view.getBackground().setCallback(null);
            }
            if (view instanceof ImageView) {
                if (((ImageView) view).getDrawable() != null) {
                    ((ImageView) view).getDrawable().setCallback(null);
                    ((ImageView) view).setImageBitmap(null);
                }
            }
            if (view instanceof ViewGroup) {
                if (view instanceof AbsListView) {
                    List<View> cells = new LinkedList<View>();

                    ((AbsListView) view).reclaimViews(cells);

                    if (cells != null) {
                        for (View c : cells) {
                            MainActivity.unbindDrawables(c);
                        }
                    }
                } else {
                    for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                        unbindDrawables(((ViewGroup) view).getChildAt(i));
                    }
                }
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Batch sees the new intent before the superclass does.
        Batch.onNewIntent(this, intent);
        super.onNewIntent(intent);
    }

    /**
     * Shows a new dialog for the id under the general tag; an IllegalStateException, thrown for
     * example once state has been saved, is logged and the dialog skipped.
     */
    public void displayDialog(int id) {
        try {
            final DialogFragment dialogRef = BaeDialogFragment.newInstance(id);
            dialogRef.show(getFragmentManager(), getString(R.string.dialog_fragment_tag_general));
            Log.d("Manual_Input","dialog fragment is null: " + Boolean.toString(dialogRef == null));
        } catch (IllegalStateException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }

    }

    /**
     * Shows a given instance, which is how showCountdown reuses its dialog.
     */
    public void displayDialog(DialogFragment fragment) {
        try {
            fragment.show(getFragmentManager(), getString(R.string.dialog_fragment_tag_general));
            Log.d("Manual_Input","dialog fragment is null: " + Boolean.toString(fragment == null));
        } catch (IllegalStateException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    public void displayDialog(int id, Bundle args) {
        final DialogFragment dialogRef = BaeDialogFragment.newInstance(id, args);
        dialogRef.show(getFragmentManager(), getString(R.string.dialog_fragment_tag_general));
        Log.d("Manual_Input","dialog fragment is null: " + Boolean.toString(dialogRef == null));
    }

    /**
     * Default timeout of 30 seconds.
     */
    public void scheduleFindingUsersTimeout() {
        scheduleFindingUsersTimeout(30);
    }

    /**
     * Starts the Batch and Apptentive sessions that onStop ends, checks for unread messages,
     * starts timing "Browse" in Mixpanel and, after a new match, broadcasts "reload" once and
     * clears the flag.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Log.i("MainActivity", "onStart");

        // Start apptentive once a new activity has started
        if (mainActivityIsShutDown == false) {
            Batch.onStart(this);
            Apptentive.onStart(this);
            ActiveActivitiesTracker.activityStarted(this);

            areThereUnreadMessages();

            mixpanel.timeEvent("Browse");
            mixpanel.getPeople().showSurveyIfAvailable(this);

            if (MatchChatList.newMatchHappened) {
                Log.d("MatchChatList","reloading matches because new match occurred");
                Intent intent = new Intent();
                intent.setAction("reload");
                sendBroadcast(intent);
                MatchChatList.newMatchHappened = false;
            }
        } else {
            Log.d("MainActivity","Shutdown MainActivity onStart");
        }
    }

    /**
     * Hands opened Apptentive pushes over when focus returns and copies focus into
     * ActiveActivitiesTracker; after a back press, losing focus clears that flag and records the
     * window as focused again.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            boolean ranApptentive = Apptentive.handleOpenedPushNotification(this);
            if (ranApptentive) {
                Toast.makeText(this,"New message from the Bae Team!",Toast.LENGTH_SHORT).show();
            }
        }

        ActiveActivitiesTracker.isWindowFocused = hasFocus;

        if (ActiveActivitiesTracker.isBackPressed) {
            if (!hasFocus) {
                ActiveActivitiesTracker.isBackPressed = false;
                ActiveActivitiesTracker.isWindowFocused = true;
            }
        }
    }

    /**
     * Counterpart of onStart under the same flag: ends the SDK sessions, tracks "Browse" and tells
     * the tracker this activity stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();

        Log.i("MainActivity", "onStop");
        if (mainActivityIsShutDown == false) {
            // End apptentive since this activity has stopped
            Batch.onStop(this);
            Apptentive.onStop(this);

            MixpanelHelper.trackBrowse(this);

            ActiveActivitiesTracker.activityStopped(this);
        } else {
            Log.d("MainActivity","Shutdown MainActivity onStop");
        }
    }
    
    /**
     * Fetches nearby users through usersNearby, but only when the user has a settings pointer;
     * without one it fetches the user and on success calls itself again. On success the queue is
     * replaced with users not in swipedOn; an empty reply with no cards shows the searching panel
     * with a 5-second timeout. Failures are counted and then retried or left to the timeout.
     * Callable from any thread, since view work goes through runOnUiThread.
     */
    public void grabUsersNearby() {
        if (mainActivityIsShutDown == false) {
            isGrabbingUsers = true;
            HashMap<String, Object> params = new HashMap<>();

            // The searching state turns on only when nothing is queued, so a refetch behind
            // visible cards doesn't cover them.
            if (mBaeSwipeCards == null || mBaeSwipeCards.size() == 0) {
                toggleSearchingForUsersNearby(true);
            }

            if (application != null && application.appType.contains("debug") && application.appFlavor.contains("staging")) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(MainActivity.this, "calling grabUsersNearby", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            if (currentUser != null && currentUser.getParseObject("settings") != null) {
                ParseCloud.callFunctionInBackground("usersNearby", params, new FunctionCallback<List<ParseUser>>() {
                    public void done(@NotNull List<ParseUser> users, @Nullable final ParseException e) {
                        // Cleared before anything else, on success and on error.
                        isGrabbingUsers = false;
                        if (e == null) {
                            numberOfUsersNearbyErrors = 0; // Reset due to success of the query

                            if (application != null && application.appType.contains("debug") && application.appFlavor.contains("staging")) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        Toast.makeText(MainActivity.this, "grabUsersNearby done", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }

                            // Starts the one-second tick timer if it isn't running yet.
                            updateDisplay();

                            if (users.size() > 0) {
                                Log.i("usersNearby", users.toString());
                                
                                usersWereLoadedOnce = true;
                                // A non-empty batch replaces what was queued instead of appending
                                // to it.
                                if (mBaeSwipeCards != null) {
                                    mBaeSwipeCards.clear();
                                } else {
                                    mBaeSwipeCards = new ArrayList<>();
                                }

                                for (ParseUser user : users) {
                                    // Users already swiped in this instance are skipped; with
                                    // swipedOn null nobody is skipped here.
                                    if (swipedOn != null && swipedOn.contains(user.getObjectId())) {
                                        Log.d("usersNearby", "Already swiped on user " + user.getObjectId());
                                    } else {
                                        mBaeSwipeCards.add(new BaeSwipeCard(user, MainActivity.this, mMemoryCache));
                                        if (mBaeSwipeAdapter != null) {
                                            mBaeSwipeAdapter.notifyDataSetChanged();
                                        }
                                    }
                                }

                                // Shows the stack and hides the searching panel.
                                toggleFindUsersNearby(false);
                            } else {
                                if (mBaeSwipeCards != null && mBaeSwipeCards.size() != 0) {
                                    Log.i("usersNearby", "Was about to turn on finding users nearby, but there are baes still left to swipe on!");
                                } else {
                                    toggleFindUsersNearby(true);
                                    toggleSearchingForUsersNearby(true);

                                    scheduleFindingUsersTimeout(5); // Only schedule the no users found timer when there are no more users left

                                    Log.i("usersNearby", "No users found!");
                                }
                            }
                        } else {
                            numberOfUsersNearbyErrors++;

                            Log.e("usersNearby", e.getCode() + ", " + e.getMessage());
                            Crashlytics.logException(e);
                            ParseErrorHandler.handleParseError(e, MainActivity.this);
                            e.printStackTrace();

                            if (application != null && application.appType.contains("debug") && application.appFlavor.contains("staging")) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        Toast.makeText(MainActivity.this, "grabUsersNearby err: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }

                            // Cards still queued, or a second failure in a row: show the searching
                            // panel and let a 2-second timeout decide. Example: a connection error
                            // with no cards raises the count to 1 and retries at once; a second
                            // failure reaches 2, shows the panel, schedules the timeout and resets
                            // the count to 0.
                            if ((mBaeSwipeCards != null && mBaeSwipeCards.size() != 0) || numberOfUsersNearbyErrors >= 2) {
                                toggleFindUsersNearby(true);
                                toggleSearchingForUsersNearby(true);

                                if (numberOfUsersNearbyErrors >= 2) {
                                    Log.d("usersNearby", "Due to repetitive errors, we are about to show no users nearby!");
                                }
                                scheduleFindingUsersTimeout(2);
                            } else {
                                // Code 159 and SCRIPT_ERROR are not retried: both toggles turn
                                // off, hiding the searching panel and showing the card area.
                                if (e.getCode() == 159 || e.getCode() == ParseException.SCRIPT_ERROR) {
                                    toggleFindUsersNearby(false);
                                    toggleSearchingForUsersNearby(false);
                                } else {

                                    toggleFindUsersNearby(true);
                                    toggleSearchingForUsersNearby(true);

                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            Toast.makeText(MainActivity.this, "Experiencing issues with loading your next batch. Retrying...", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }

                                // Request limit: one retry after 15 seconds on a Timer thread.
                                // Other codes besides the two above retry immediately.
                                if (e.getCode() == ParseException.REQUEST_LIMIT_EXCEEDED) {
                                    // Wait 15 seconds and then try this again
                                    Log.d("usersNearby","waiting 15 seconds to retry due to 155 error");

                                    Timer refreshTimer = new Timer();
                                    Date wakeUpTime = new Date();
                                    wakeUpTime.setTime(Utils.getXSecondsFromNow(15));
                                    refreshTimer.schedule(new TimerTask() {
                                        @Override
                                        public void run() {
                                            Log.d("usersNearby","retrying usersNearby after 155 error");
                                            grabUsersNearby();
                                        }
                                    }, wakeUpTime);
                                } else if (e.getCode() != 159 && e.getCode() != ParseException.SCRIPT_ERROR) {
                                    Log.d("usersNearby","retrying usersNearby after " + e.getCode() + " error");
                                    grabUsersNearby();
                                } else {
                                    Log.d("usersNearby","not retrying because of " + e.getCode() + " error");
                                }
                            }

                            // Reset the error count once it reaches the threshold
                            if (numberOfUsersNearbyErrors >= 2) {
                                numberOfUsersNearbyErrors = 0;
                            }

                        }
                    }
                });
            } else if (currentUser != null) {
                currentUser.fetchInBackground(new GetCallback<ParseUser>() {
                    public void done(ParseUser object, @Nullable ParseException e) {
                        if (e == null) {
                            Log.d(TAG,"Retrying grabUsersNearby since settings was null!");
                            currentUser = object;
                            grabUsersNearby();
                        } else {
                            Crashlytics.logException(e);
                            ParseErrorHandler.handleParseError(e, MainActivity.this);
                            Log.e(TAG,"Trying to fetch currentUser to check if they have settings this time: " + e.toString());
                        }
                    }
                });
            }

            // After the fetch has started, a user out of swipes gets the tick timer so the
            // countdown can refill.
            if (mSwipesLeft <= 0) {
                Log.i("MainActivity", "Not going to find more users because the current user is out of swipes!");
                updateDisplay(); // Turn on the swipe refresh timer, since we are out of swipes
            } else {
                Log.i("MainActivity", "Not going to find more users because usersNearby is already being done!");
            }
        } else {
            Log.d("MainActivity","Shutdown MainActivity grabUsersNearby");
        }
    }

    /**
     * After the given seconds, on a Timer thread, and only if the searching panel is still
     * visible, broadcasts "findUsersTimeout" and then, on the UI thread, winds the spinner down
     * and resets the picture. Callers pass 5 after an empty reply, 2 after repeated errors, and 30
     * through the no-argument overload.
     */
    public void scheduleFindingUsersTimeout(int seconds) {
        final Timer findingUsersTimer = new Timer();
        Date wakeUpTime = new Date();
        wakeUpTime.setTime(Utils.getXSecondsFromNow(seconds));
        findingUsersTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Visibility is checked when the timer fires, so a stack shown in the meantime
                // cancels the effect.
                if (noUsersNearby != null && noUsersNearby.getVisibility() == View.VISIBLE) {
                    Intent i = new Intent();
                    i.setAction("findUsersTimeout");
                    sendBroadcast(i);
                    Log.i("MainActivity", "sent broadcast!");

                    runOnUiThread(
                        new Runnable() {
                            public void run() {
                                if (progressBar != null) {
                                    // progressiveStop winds the spinner down rather than stopping
                                    // it abruptly.
                                    progressBar.progressiveStop();
                                    progressBarIsOn = false;
                                    progressBar.setVisibility(View.INVISIBLE);
                                    Log.d(TAG, "Stopping circular loading! (progressiveStop)");
                                }

                                if (noUsersNearbyPic != null) {
                                    noUsersNearbyPic.setImageResource(R.drawable.bae_default_profile_icon_v2);
                                    noUsersNearbyPic.setClickable(true);
                                    Log.d(TAG, "Turning circular loading to default!");
                                }
                            }
                        }
                    ); // The TimerTask runs on its own thread, so update the views on the UI thread
                }
                Log.i("MainActivity", "finding users has timed out!");
            }
        }, wakeUpTime);
    }

    /**
     * True when my preferences map holds true under the other user's gender. Example: other is
     * "female" and my map has "female" set to true, so the result is true. A user without a gender
     * gives false.
     */
    public boolean fitsMyGenderPreferences(@NonNull ParseUser me, @NonNull ParseUser other) {
        // Check the other "User" object first
        String otherUserGender = other.getString("gender"); // "male"
        // Fetch the current user's preferences
        Map<String, Object> myPreferences = me.getMap("preferences");
        Log.e("MainActivity", "preferences: " + myPreferences.toString());
        if (otherUserGender != null) {
            return (Boolean) myPreferences.get(otherUserGender);
        } else {
            return false;
        }
    }

    public boolean fitsOtherUserPreferences(@NonNull ParseUser me, @NonNull ParseUser other) {
        // Check the current "User" object first
        String myGender = me.getString("gender"); // "male"
        // Fetch the other user's preferences
        Map<String, Object> theirPreferences = other.getMap("preferences");
        Log.e("MainActivity", "preferences: " + theirPreferences.toString());
        if (myGender != null) {
            return (Boolean) theirPreferences.get(myGender);
        } else {
            return false;
        }
    }

    /**
     * Switches the searching panel between "finding users", with spinner and a transparent
     * unclickable picture, and "no users found", with the increase-distance row and a default
     * clickable picture. Turning on is skipped while cards are queued. Posted with runOnUiThread,
     * since Timer threads and Parse callbacks call it; on the UI thread it runs at once.
     */
    public void toggleSearchingForUsersNearby(final boolean turnOn) {
        runOnUiThread(
            new Runnable() {
                public void run() {
                    try {
                        if (turnOn) {
                            if (mBaeSwipeCards != null && mBaeSwipeCards.size() != 0) {
                                Log.i("MainActivity", "Was about to turn on toggleSearchingForUsersNearby, but there are still profiles to view!");
                            } else if (findingUsers != null && noUsersFound != null && increaseDistance != null) {
                                findingUsers.setVisibility(View.VISIBLE);
                                noUsersFound.setVisibility(View.GONE);
                                increaseDistance.setVisibility(View.GONE);

                                if (progressBar != null) {
                                    if (progressBarIsOn == false) {
                                        ((CircularProgressDrawable) progressBar.getIndeterminateDrawable()).start();
                                        progressBarIsOn = true;
                                        progressBar.setVisibility(View.VISIBLE);
                                        Log.d(TAG, "Starting circular loading!");
                                    } else {
                                        Log.d(TAG, "Was about to start the loading again, but it's already going!");
                                    }
                                }

                                if (noUsersNearbyPic != null) {
                                    noUsersNearbyPic.setImageResource(R.drawable.transparent_circle);
                                    noUsersNearbyPic.setClickable(false);
                                    Log.d(TAG, "Turning circular loading to transparent!");
                                }
                            }
                        } else if (findingUsers != null && noUsersFound != null && increaseDistance != null) {
                            findingUsers.setVisibility(View.GONE);
                            noUsersFound.setVisibility(View.VISIBLE);
                            increaseDistance.setVisibility(View.VISIBLE);

                            if (progressBar != null) {
                                progressBarIsOn = false;
                                ((CircularProgressDrawable) progressBar.getIndeterminateDrawable()).stop();
                                progressBar.setVisibility(View.INVISIBLE);
                                Log.d(TAG, "Stopping circular loading!");
                            }

                            if (noUsersNearbyPic != null) {
                                noUsersNearbyPic.setImageResource(R.drawable.bae_default_profile_icon_v2);
                                noUsersNearbyPic.setClickable(true);
                                Log.d(TAG, "Turning circle to default!");
                            }
                        }
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }
                }
            }
        );
    }

    /**
     * Swaps the searching panel and the card stack. On: panel and spinner shown, countdown and
     * stack hidden, card buttons invisible. Off: panel hidden, spinner stopped, buttons back, and
     * the stack shown unless the countdown is visible, in which case the stack stays hidden and
     * the buttons are dimmed to 0.25 and unclickable.
     */
    public void toggleFindUsersNearby(final boolean turnOn) {
        runOnUiThread(
            new Runnable() {
                public void run() {
                    try {
                        if (turnOn) { // true

                            if (noUsersNearby != null) {
                                noUsersNearby.setVisibility(View.VISIBLE);

                                if (progressBar != null) {
                                    if (progressBarIsOn == false) {
                                        ((CircularProgressDrawable) progressBar.getIndeterminateDrawable()).start();
                                        progressBar.setVisibility(View.VISIBLE);
                                        progressBarIsOn = true;

                                        Log.d(TAG, "Starting circular loading!");
                                    } else {
                                        Log.d(TAG, "Was about to start the loading again, but it's already going!");
                                    }
                                }

                                if (noUsersNearbyPic != null) {
                                    noUsersNearbyPic.setImageResource(R.drawable.transparent_circle);
                                    noUsersNearbyPic.setClickable(false);
                                    Log.d(TAG, "Turning circle transparent!");
                                }
                            }
                            if (countdown != null) {
                                countdown.setVisibility(View.GONE);
                            }

                            if (flingContainer_ref != null) {
                                flingContainer_ref.setVisibility(View.GONE);
                            }

                            if (cardNoButton != null) {
                                cardNoButton.setClickable(false);
                                cardNoButton.setAlpha(0.0f);
                            }
                            if (cardYesButton != null) {
                                cardYesButton.setClickable(false);
                                cardYesButton.setAlpha(0.0f);
                            }
                            if (cardInfoButton != null) {
                                cardInfoButton.setClickable(false);
                                cardInfoButton.setAlpha(0.0f);
                            }
                        } else { // If false
                            if (noUsersNearby != null) {
                                noUsersNearby.setVisibility(View.GONE);

                                if (progressBar != null) {
                                    ((CircularProgressDrawable) progressBar.getIndeterminateDrawable()).stop();
                                    progressBarIsOn = false;
                                    progressBar.setVisibility(View.INVISIBLE);

                                    Log.d(TAG, "Stopping circular loading!");
                                }

                                if (noUsersNearbyPic != null) {
                                    // Default "loading" image
                                    noUsersNearbyPic.setImageResource(R.drawable.bae_default_profile_icon_v2);
                                    noUsersNearbyPic.setClickable(true);

                                    Log.d(TAG, "Turning circle back to default!");
                                }
                            }

                            if (cardNoButton != null) {
                                cardNoButton.setClickable(true);
                                cardNoButton.setAlpha(1.0f);
                            }
                            if (cardYesButton != null) {
                                cardYesButton.setClickable(true);
                                cardYesButton.setAlpha(1.0f);
                            }
                            if (cardInfoButton != null) {
                                cardInfoButton.setClickable(true);
                                cardInfoButton.setAlpha(1.0f);
                            }

                            if (flingContainer_ref != null) {
                                flingContainer_ref.setVisibility(View.VISIBLE);

                                if (countdown != null && countdown.getVisibility() == View.VISIBLE) {
                                    flingContainer_ref.setVisibility(View.GONE);

                                    if (cardNoButton != null) {
                                        cardNoButton.setClickable(false);
                                        cardNoButton.setAlpha(0.25f);
                                    }
                                    if (cardYesButton != null) {
                                        cardYesButton.setClickable(false);
                                        cardYesButton.setAlpha(0.25f);
                                    }
                                    if (cardInfoButton != null) {
                                        cardInfoButton.setClickable(false);
                                        cardInfoButton.setAlpha(0.25f);
                                    }
                                }
                            }
                        }
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }
                }
            }
        );
    }

    /**
     * Shows or hides the countdown panel. On starts the tick timer, hides the searching panel and
     * the stack and dims the buttons to 0.25; off shows the stack and restores the buttons,
     * leaving the searching panel as it was.
     */
    public void toggleCountdown(final boolean turnOn) {
        runOnUiThread(
            new Runnable() {
                public void run() {
                    try {
                        if (turnOn) { // true

                            updateDisplay();

                            if (countdown != null) {
                                countdown.setVisibility(View.VISIBLE);
                            }

                            if (noUsersNearby != null) {
                                noUsersNearby.setVisibility(View.GONE);
                            }

                            if (flingContainer_ref != null) {
                                flingContainer_ref.setVisibility(View.GONE);
                            }

                            if (cardNoButton != null) {
                                cardNoButton.setClickable(false);
                                cardNoButton.setAlpha(0.25f);
                            }
                            if (cardYesButton != null) {
                                cardYesButton.setClickable(false);
                                cardYesButton.setAlpha(0.25f);
                            }
                            if (cardInfoButton != null) {
                                cardInfoButton.setClickable(false);
                                cardInfoButton.setAlpha(0.25f);
                            }
                        } else { // If false

                            if (countdown != null) {
                                countdown.setVisibility(View.GONE);
                            }

                            if (flingContainer_ref != null) {
                                flingContainer_ref.setVisibility(View.VISIBLE);
                            }

                            if (cardNoButton != null) {
                                cardNoButton.setClickable(true);
                                cardNoButton.setAlpha(1.0f);
                            }
                            if (cardYesButton != null) {
                                cardYesButton.setClickable(true);
                                cardYesButton.setAlpha(1.0f);
                            }
                            if (cardInfoButton != null) {
                                cardInfoButton.setClickable(true);
                                cardInfoButton.setAlpha(1.0f);
                            }
                        }
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }
                }
            }
        );
    }

    /**
     * Empties the queue and redraws; an empty or null list is left alone.
     */
    public void clearSwipingQueue() {
        if (mBaeSwipeCards != null && mBaeSwipeCards.size() > 0) {
            mBaeSwipeCards.clear();

            if (mBaeSwipeAdapter != null) {
                mBaeSwipeAdapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * Runs only when the user's potentialBaesCount is above 0. The filterPotentialBaes cloud
     * function returns users, and a non-empty list marks a batch as loaded and replaces the queue
     * through processPotentialBaes.
     */
    public void filterPotentialBaes() {
        int potentialBaesCount = 0;
        if (currentUser != null) {
            potentialBaesCount = currentUser.getInt("potentialBaesCount");
        }

        if (potentialBaesCount > 0) {
            HashMap<String, Object> params = new HashMap<>();

            ParseCloud.callFunctionInBackground("filterPotentialBaes", params, new FunctionCallback<List<ParseUser>>() {
                public void done(@NotNull List<ParseUser> object, @Nullable ParseException e) {
                    if (e == null) {

                        if (object.size() > 0) {
                            Log.e("potentialBaes", "filterPotentialBaes gave " + object.size() + " users!");
                            usersWereLoadedOnce = true;
                            processPotentialBaes(object);
                        } else {
                            Log.e("potentialBaes", "filterPotentialBaes returned empty!");
                        }
                    } else {
                        Log.e("potentialBaes", "filterPotentialBaes: " + e.getCode() + ": " + e.getMessage());
                        Crashlytics.logException(e);
                        ParseErrorHandler.handleParseError(e, MainActivity.this);
                    }
                }
            });
        }
    }
    
    /**
     * Builds a fallback queue from the user's potentialBaesArray on the device: fetch the users,
     * fetch settings, then drop users outside the age range, beyond the distance or with a missing
     * location, and those where either side's gender preference fails. The survivors go to
     * backUpUsers and are shown at once only if the queue is empty.
     */
    public void fetchPotentialBaes() {
        // First, make sure the user's potential baes count is greater than zero
        int potentialBaesCount = 0;
        if (currentUser != null) {
            potentialBaesCount = currentUser.getInt("potentialBaesCount");
        }

        if (potentialBaesCount > 0) {
            // getList returns the stored pointers; fetchAllInBackground below loads their data.
            List<ParseUser> unfetchedPotentialBaes = currentUser.getList("potentialBaesArray");

            if (unfetchedPotentialBaes.size() > 0) {
                Log.i("potentialBaes", "About to fetch potentialBaes!");
                ParseQuery<ParseUser> query = ParseUser.getQuery();
                query.whereEqualTo("objectId",currentUser.getObjectId());

                query.include("potentialBaesArray");
                query.include("settings");

                // Fetch potential baes
                ParseUser.fetchAllInBackground(unfetchedPotentialBaes, new FindCallback<ParseUser>() {
                    public void done(@NonNull final List<ParseUser> potentialBaes, @Nullable ParseException e) {
                        if (e == null) {
                            // The user's settings give distance, minAge and maxAge.
                            Settings settings = (Settings) currentUser.getParseObject("settings");
                            if (settings != null) {
                                settings.fetchIfNeededInBackground(new GetCallback<Settings>() {
                                    @Override
                                    public void done(@NonNull Settings object, @Nullable ParseException e) {
                                        if (e == null) {
                                            int distance = object.getInt("distance");
                                            int minAge = object.getInt("minAge");
                                            int maxAge = object.getInt("maxAge");

                                            // Filter age
                                            Log.e("potentialBaes", "potentialBaes before age filtering: " + potentialBaes.size());
                                            for (int i = 0; i < potentialBaes.size(); i++) {
                                                int age = potentialBaes.get(i).getInt("age");
                                                // Inclusive range: with minAge 21 and maxAge 30,
                                                // ages 21 and 30 stay while 20 and 31 go.
                                                if (minAge > age || age > maxAge) {
                                                    potentialBaes.remove(i);
                                                    i--; // Decrement so that the user moved into this index is still checked
                                                }
                                            }

                                            // Filter location
                                            Log.e("potentialBaes", "potentialBaes before location filtering: " + potentialBaes.size());
                                            // The signed-in user's own Location is the reference
                                            // point.
                                            ParseGeoPoint location = currentUser.getParseGeoPoint("Location");

                                            for (int i = 0; i < potentialBaes.size(); i++) {
                                                ParseGeoPoint otherUserLocation = potentialBaes.get(i).getParseGeoPoint("Location");
                                                if (otherUserLocation != null && location != null) {
                                                    // Compared against the settings distance in miles;
                                                    // with distance 10, someone 12.3 miles away is
                                                    // dropped.
                                                    if (location.distanceInMilesTo(otherUserLocation) > distance) {
                                                        potentialBaes.remove(i);
                                                        i--;
                                                    }
                                                } else {
                                                    // A location was missing, so remove them from the potential baes list!
                                                    potentialBaes.remove(i);
                                                    i--;
                                                }
                                            }

                                            // Filter gender according to orientation
                                            Log.e("potentialBaes", "potentialBaes before orientation filtering: " + potentialBaes.size());
                                            for (int i = 0; i < potentialBaes.size(); i++) {
                                                ParseUser otherUser = potentialBaes.get(i);
                                                // Both directions must match.
                                                boolean preferencesMatch = fitsMyGenderPreferences(currentUser, otherUser) && fitsOtherUserPreferences(currentUser, otherUser);
                                                if (preferencesMatch == false) {
                                                    potentialBaes.remove(i);
                                                    i--;
                                                }
                                            }

                                            Log.e("potentialBaes", "potentialBaes after orientation filtering: " + potentialBaes.size());
                                            // backUpUsers now refers to the filtered list itself.
                                            backUpUsers = potentialBaes;

                                            // If the user already has baes ready to swipe on, then just save the back up users for next time
                                            if (mBaeSwipeCards != null && mBaeSwipeCards.size() != 0) {
                                                Log.d("potentialBaes","Prepared " + backUpUsers.size() + " back up users, but the real query worked!");
                                            } else { // Otherwise, process the back up users immediately
                                                Log.d("potentialBaes","Prepared " + backUpUsers.size() + " back up users, and we need to process them!");
                                                processPotentialBaes(backUpUsers);
                                            }
                                        } else {
                                            Log.e("potentialBaes", "fetching settings: " + e.getCode() + ": " + e.getMessage());
                                            Crashlytics.logException(e);
                                        }
                                    }
                                });

                            } else {
                                Log.d("potentialBaes", "settings was null");
                            }
                        } else {
                            Log.e("potentialBaes","fetching users: " + e.getCode() + ": " + e.getMessage());
                            Crashlytics.logException(e);
                            ParseErrorHandler.handleParseError(e, MainActivity.this);
                        }
                    }
                });
            }
        }
    }

    /**
     * Replaces the queue with cards for the given users, skipping nulls and ids in swipedOn, then
     * shows the stack. With swipedOn null, as when no user was present at onCreate, every user is
     * skipped.
     */
    public void processPotentialBaes(@NonNull List<ParseUser> users) {
        Log.i("potentialBaes", users.toString());

        if (mBaeSwipeCards != null) {
            mBaeSwipeCards.clear();
        } else {
            mBaeSwipeCards = new ArrayList<>();
        }

        for (ParseUser user : users) {
            if (swipedOn != null && (user != null && swipedOn.contains(user.getObjectId()) == false)) {
                mBaeSwipeCards.add(new BaeSwipeCard(user, MainActivity.this, mMemoryCache));
                if (mBaeSwipeAdapter != null) {
                    mBaeSwipeAdapter.notifyDataSetChanged();
                }
            } else {
                if (user != null) {
                    Log.d("potentialBaes", "Already swiped on user " + user.getObjectId());
                }
            }
        }

        // Success or failure is only logged; the stack is shown either way.
        if (mBaeSwipeCards != null && mBaeSwipeCards.size() > 0) {
            Log.i("potentialBaes","Successfully loaded in " + mBaeSwipeCards.size() + " back up users!");
        } else {
            Log.e("potentialBaes","Even the back up users didn't work here :(");
        }

        // Show the cards instead of the searching screen
        toggleFindUsersNearby(false);
    }

    /**
     * HockeyApp crash reporting runs only for staging flavors; checkForUpdates below follows the
     * same rule.
     */
    private void checkForCrashes() {
        if (application != null && application.appFlavor.contains("staging")) {
            CrashManager.register(this, "YOUR_HOCKEYAPP_APP_ID");
        }
    }

    private void checkForUpdates() {
        if (application != null && application.appFlavor.contains("staging")) {
            UpdateManager.register(this, "YOUR_HOCKEYAPP_APP_ID");
        }
    }

    /**
     * Tag of the fragment last shown through showMenuFragment; showFragment hides it when the next
     * one comes.
     */
    @Nullable
    public String getLastMenuPushed() {
        return mLastTag;
    }

    public void setLastMenuPushed(String tag) {
        mLastTag = tag;
    }

    /**
     * Shows a fragment in content_frame in place of the last one; the new tag is recorded even if
     * showFragment threw.
     */
    public void showMenuFragment(@NotNull Fragment fragment, String tag, boolean addToBackStack) {
        try {
            showFragment(R.id.content_frame, fragment, tag, getLastMenuPushed(), addToBackStack);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        setLastMenuPushed(tag);
    }

    /**
     * Hides the fragment under lastTag, then shows fragment if already added, or adds it under tag
     * with a breadcrumb title. It can push the transaction on the back stack under the same tag.
     * commit schedules the change and throws IllegalStateException once state has been saved.
     */
    protected void showFragment(int resId, @NotNull Fragment fragment, String tag, @Nullable String lastTag, boolean addToBackStack) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // Hide the previously shown fragment
        if (lastTag != null) {
            // Only a fragment still found under lastTag is hidden.
            Fragment lastFragment = fragmentManager.findFragmentByTag(lastTag);
            if (lastFragment != null) {
                transaction.hide(lastFragment);
            }
        }

        // An added fragment is shown again rather than added twice.
        if (fragment.isAdded()) {
            transaction.show(fragment);
        } else {
            transaction.add(resId, fragment, tag).setBreadCrumbShortTitle(tag);
        }

        // The back stack entry uses the new tag, so popping it reverses this hide and add.
        if (addToBackStack) {
            transaction.addToBackStack(tag);
        }

        transaction.commit();
    }
}
