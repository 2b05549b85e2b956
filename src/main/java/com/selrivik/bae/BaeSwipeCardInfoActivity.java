/*
 * Shows another user's profile on a slide-to-close screen and returns a like, dislike or back
 * result to the activity that started it. onCreate reads the intent extras (userId, name, about, a
 * privacy bundle, a mutual-friends bundle and a "matched" flag), fills the text views, and starts
 * a background fetch of the current and viewed users to work out the distance between them. Mutual
 * friends reach unwrapMutualFriends by three paths: already present in the extras, loaded through
 * Utils.loadMutualFriends when the bundle has no "0" entry, or from a "loadedMutualFriends"
 * broadcast. onResume builds the picture pager once and registers that broadcast receiver, and
 * onDestroy unregisters it and nulls the view fields. Flagging opens a dialog whose positive click
 * calls the "reportUser" cloud function for the viewed user.
 */
package com.selrivik.bae;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.LruCache;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.apptentive.android.sdk.Apptentive;
import com.batch.android.Batch;
import com.selrivik.bae.view.BaeTextView;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseUser;
import com.r0adkll.slidr.Slidr;
import com.r0adkll.slidr.model.SlidrConfig;
import com.r0adkll.slidr.model.SlidrInterface;
import com.r0adkll.slidr.model.SlidrListener;
import com.r0adkll.slidr.model.SlidrPosition;
import com.squareup.leakcanary.RefWatcher;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class BaeSwipeCardInfoActivity extends FragmentActivity implements BaeDialogFragment.BaeDialogListener {

    /**
     * Log tag used by nearly every log call in this activity.
     */
    public static final String TAG = "BaeSwipeCardActivity";

    /**
     * Analytics tracker taken from the application in onCreate; onResume uses it to send a
     * screen-view hit.
     */
    private Tracker mTracker;

    /**
     * Profile text views looked up in onCreate; onDestroy sets them back to null, which is why the
     * later callbacks test them before use.
     */
    @Nullable
    private TextView name, nameAndAge, description, currentCity, occupation, school, hometown, distance, active, mutualFacebookFriendsTitle;
    /**
     * Row containers whose visibility follows the privacy settings (city, occupation, school,
     * hometown) or whether there is content (description, mutual friends).
     */
    @Nullable
    private RelativeLayout cityLayout, occupationLayout, schoolLayout, hometownLayout, descriptionLayout, mutualFriendsLayout;

    /**
     * Mutual friends in display order, with entries that carry an id first; unwrapMutualFriends
     * clears and refills this list on each call.
     */
    @Nullable
    protected ArrayList<RowItem> mutualFriends = null;
    /**
     * Created only when unwrapMutualFriends finds at least one mutual friend, so it stays null for
     * an empty list.
     */
    @Nullable
    protected MutualFriendAdapter adapter = null;
    /**
     * Receives the "loadedMutualFriends" broadcast and passes its "mutualFriends" bundle extra to
     * unwrapMutualFriends.
     */
    @Nullable
    protected BroadcastReceiver mutualFriendsLoaded = null;
    /**
     * Wraps MainActivity.mMemoryCache as it is when onCreate runs; the picture adapter gets the
     * cache only through this weak reference.
     */
    @Nullable
    protected WeakReference<LruCache> cacheRef = null;
    /**
     * Id of the profile being shown, read from the extras; stays null when there are no extras or
     * the key is absent.
     */
    @Nullable
    protected String userId = null;

    /**
     * Picture pager adapter, built at most once in onResume and kept across later resumes.
     */
    @Nullable ProfilePictureFragmentAdapter mAdapter = null;
    @Nullable ViewPager mPager = null;
    @Nullable PageIndicator mIndicator = null;
    /**
     * Starts as an unfetched pointer made from userId, is replaced by the fetched object in the
     * fetch callback, and supplies the id sent by the report call.
     */
    @Nullable private ParseUser user = null;
    /**
     * Handle returned by Slidr.attach for this activity's slide gesture.
     */
    private SlidrInterface slidrInterface = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast to BaeApplication is needed to reach getDefaultTracker below.
        BaeApplication application = (BaeApplication) getApplication();

        // Slide-to-close configuration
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
                    // All four slide callbacks are empty, so slide progress has no effect beyond
                    // what Slidr does itself.
                    @Override
                    public void onSlideStateChanged(int state) {

                    }

                    @Override
                    public void onSlideChange(float percent) {

                    }

                    @Override
                    public void onSlideOpened() {

                    }

                    @Override
                    public void onSlideClosed() {

                    }

                })
                .build();
        // Attaching with the config above turns on the left-edge slide gesture; unlock makes sure
        // it is active from the start.
        slidrInterface = Slidr.attach(this, config);
        slidrInterface.unlock();

        // Obtain the shared Tracker instance.
        mTracker = application.getDefaultTracker();

        // The layout has to be set before any of the findViewById lookups below, or they would
        // return null.
        setContentView(R.layout.bae_swipe_card_info);

        // Created here, registered in onResume and unregistered in onDestroy; it relies on the
        // broadcast carrying a bundle under "mutualFriends".
        mutualFriendsLoaded = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, @NonNull Intent intent) {
                Bundle mutualFriendsBundle = intent.getBundleExtra("mutualFriends");
                unwrapMutualFriends(mutualFriendsBundle);
            }
        };

        // If MainActivity.mMemoryCache is null at this point, the reference simply holds null.
        cacheRef = new WeakReference<LruCache>(MainActivity.mMemoryCache);

        name = (TextView) findViewById(R.id.profileNameTextView);
        nameAndAge = (TextView) findViewById(R.id.bae_swipe_name_and_age);
        description = (TextView) findViewById(R.id.description);
        currentCity = (TextView) findViewById(R.id.locationtext);
        occupation = (TextView) findViewById(R.id.occupationtext);
        school = (TextView) findViewById(R.id.schooltext);
        hometown = (TextView) findViewById(R.id.hometowntext);
        distance = (TextView) findViewById(R.id.profileDistance);
        active = (TextView) findViewById(R.id.profileActiveness);
        mutualFacebookFriendsTitle = (TextView) findViewById(R.id.mutualFacebookFriendsTitle);

        cityLayout = (RelativeLayout)  findViewById(R.id.currentLocation);
        occupationLayout = (RelativeLayout)  findViewById(R.id.occupation);
        schoolLayout = (RelativeLayout)  findViewById(R.id.school);
        hometownLayout = (RelativeLayout)  findViewById(R.id.hometown);
        descriptionLayout = (RelativeLayout) findViewById(R.id.description_layout);
        mutualFriendsLayout = (RelativeLayout) findViewById(R.id.mutual_friends_layout);

        //Get the bundle
        Bundle extras = getIntent().getExtras();

        /* Add ID of person being viewed */
        if(extras != null) {
            // A missing "userId" key yields null, and that null is still added to the shared
            // viewed-profiles set, which is created on first use.
            userId = extras.getString("userId");
            if (ActiveActivitiesTracker.profilesViewed == null) {
                ActiveActivitiesTracker.profilesViewed = new HashSet<>();
            }
            ActiveActivitiesTracker.profilesViewed.add(userId);
        }


        if (userId != null) {
            // createWithoutData gives an object that holds only the id, so the fetch below has
            // something to fill in.
            user = ParseUser.createWithoutData(ParseUser.class, userId);
        }

        // The list holds the current user and the viewed user, and either entry may be null.
        ArrayList<ParseUser> users = new ArrayList<>();
        if (ParseUser.getCurrentUser() != null && ParseUser.getCurrentUser().getParseGeoPoint("Location") != null) {
            Log.i(TAG, "Location before fetch: " + ParseUser.getCurrentUser().getParseGeoPoint("Location").getLatitude() + ParseUser.getCurrentUser().getParseGeoPoint("Location").getLongitude());
        }
        users.add(ParseUser.getCurrentUser());
        users.add(user);
        // The callback runs later on the main thread, possibly after onDestroy has cleared the
        // views, so each view is tested for null before it is used.
        ParseUser.fetchAllIfNeededInBackground(users, new FindCallback<ParseUser>() {
            @Override
            public void done(@NotNull List<ParseUser> parseUsers, @org.jetbrains.annotations.Nullable ParseException e) {
                if (e == null) {
                    ParseUser me = null;
                    for (ParseUser parseUser : parseUsers) {
                        // The entry whose id matches the viewed user replaces the pointer in user;
                        // any other non-null entry is taken as the current user and is used only
                        // for the log line.
                        if (parseUser != null && user != null && parseUser.hasSameId(user)) {
                            user = parseUser;
                        } else if (parseUser != null) {
                            me = parseUser;
                        }
                    }
                    if (me != null) {
                        Log.i(TAG, "Me: " + me.getEmail());
                    }
                    if (user != null) {
                        Log.i(TAG, "Other User: " + user.getEmail());
                    }

                    // The distance uses ParseUser.getCurrentUser() again instead of the fetched
                    // entry held in me.
                    ParseGeoPoint myLocation = null;
                    ParseGeoPoint theirLocation = null;
                    if (ParseUser.getCurrentUser() != null) {
                        myLocation = ParseUser.getCurrentUser().getParseGeoPoint("Location");
                    }
                    if (user != null) {
                        theirLocation = user.getParseGeoPoint("Location");
                    }

                    // Stays 0.0 when either location is missing, which then displays as "Distance:
                    // < 1 mile".
                    Double distanceInMiles = 0.0;
                    if (myLocation != null && theirLocation != null) {
                        distanceInMiles = myLocation.distanceInMilesTo(theirLocation);
                        Log.i(TAG, "My location: (" + myLocation.getLatitude() + ", " + myLocation.getLongitude() + "), Other user's location: (" + theirLocation.getLatitude() + ", " + theirLocation.getLongitude() + ")");
                    }
                    Log.i(TAG, "Distance between is: " + distanceInMiles);

                    //Do some distance transformations
                    try {
                        if (distance != null) {
                            // For example, 0.4 shows "< 1 mile", 1.7 shows "1 mile", 2.5 rounds
                            // with Math.round to 3 and shows "3 miles", and 12.4 shows "12 miles".
                            if (distanceInMiles < 1) {
                                distance.setText("Distance: < " + 1 + " mile");
                            } else if (distanceInMiles >= 1 && distanceInMiles < 2){
                                distance.setText("Distance: " + 1 + " mile");
                            } else {
                                Double distanceRoundedMiles = (double) Math.round(distanceInMiles);
                                Integer distanceIntMiles = distanceRoundedMiles.intValue();
                                distance.setText("Distance: " + distanceIntMiles + " miles");
                            }
                        }
                    } catch(NullPointerException npe) {
                        npe.printStackTrace();
                        Crashlytics.logException(npe);
                    }
                    //Do some recent activity stuff
                    try {
                        if (active != null) {
                            // The activity line is always cleared, so the layout's placeholder
                            // text is never left showing.
                            active.setText("");
                        }
                    } catch (NullPointerException npe) {
                        npe.printStackTrace();
                        Crashlytics.logException(npe);
                    }
                } else {
                    // Failures are logged with the Parse error code, sent to Crashlytics and
                    // handed to ParseErrorHandler together with this activity.
                    Log.e(TAG, e.getCode() + ": " + e.getMessage());
                    Crashlytics.logException(e);
                    ParseErrorHandler.handleParseError(e, BaeSwipeCardInfoActivity.this);
                }
            }
        });

        // The name, name-and-age and about texts come straight from the extras, and a missing key
        // sets empty text.
        if(extras != null) {
            if(name != null) {
                name.setText(extras.getString("name"));
            }

            if(nameAndAge != null) {
                nameAndAge.setText(extras.getString("nameAndAge"));
            }

            if(description != null) {
                description.setText(extras.getString("about"));
            }
        }
        // The description row is made visible only when it has text; otherwise it keeps the
        // visibility set in the layout file.
        if (description != null && descriptionLayout != null) {
            if (description.getText().toString().length() > 0) {
                descriptionLayout.setVisibility(View.VISIBLE);
            }
        }

        if(extras != null) {
            // The privacy bundle holds one sub-bundle per profile type, keyed by the type number
            // as a string.
            Bundle profilePrivacies = extras.getBundle("profilePrivacies");

            if (profilePrivacies != null) {
                Log.d("unwrapProfileInfos", profilePrivacies.toString());
                unwrapProfileInfos(profilePrivacies);
            }

            // Friend entries sit under the keys "0", "1", "2" and so on, so a missing "0" means
            // the list has not been loaded yet.
            Bundle mutualFriendsBundle = extras.getBundle("mutualFriends");
            //If the mutual friends bundle exists, but we haven't actually loaded any mutual friends, we'll have to load 'em here
            if (mutualFriendsBundle != null && mutualFriendsBundle.getBundle("0") == null) {
                //Load in mutual friends
                Utils.loadMutualFriends(userId, new FunctionCallback<List<HashMap<String, Object>>>() {
                    // On success the raw result is repacked by Utils.packageMutualFriends into the
                    // same keyed bundle shape before unwrapping.
                    @Override
                    public void done(List<HashMap<String, Object>> mf, @org.jetbrains.annotations.Nullable ParseException e) {
                        if (e == null) {
                            unwrapMutualFriends(Utils.packageMutualFriends(mf));
                        } else {
                            Log.e(TAG, "Tried to load mutual friends with " + userId + ": " + e.getCode() + ": " + e.getMessage());
                            Crashlytics.logException(e);
                            ParseErrorHandler.handleParseError(e, BaeSwipeCardInfoActivity.this);
                        }
                    }
                });
            } else if (mutualFriendsBundle != null) {
                // Friends that were already loaded are shown right away with no network call.
                unwrapMutualFriends(mutualFriendsBundle);
            }
        }

        //If matched, hide the like and dislike buttons
        boolean isMatched = getIntent().getBooleanExtra("matched", false);

        //Like and Dislike button
        ImageButton dislike = (ImageButton)findViewById(R.id.bae_swipe_dislike);
        ImageButton like = (ImageButton)findViewById(R.id.bae_swipe_like);
        BaeTextView backButton = (BaeTextView) findViewById(R.id.bae_swipe_back_button);

        // Dislike returns RESULT_OK (-1), like returns 1 (the value of RESULT_FIRST_USER) and back
        // returns RESULT_CANCELED (0), so the caller can tell the three apart only by these codes.
        if (!isMatched) {
            dislike.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setResult(RESULT_OK);
                    finish();
                }
            });

            like.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setResult(1);
                    finish();
                }
            });
        } else {
            //Hide buttons
            like.setVisibility(View.GONE);
            // A matched profile shows no like or dislike button, leaving back as the only way to
            // return a result.
            dislike.setVisibility(View.GONE);
        }

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        // The flag row only opens the confirmation dialog; the report itself is sent from
        // onDialogPositiveClick.
        RelativeLayout flag = (RelativeLayout)findViewById(R.id.flag);
        flag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.displayDialog(BaeSwipeCardInfoActivity.this, BaeDialogFragment.DIALOG_ID_BAE_FLAG_USER);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        /*
            Google analytics

            Set screen name.
         */
        String name = "Other_User_Profile_Screen";
        Log.i(TAG, "Setting screen name: " + name);
        // A screen-view hit is sent on every resume, not once per activity.
        mTracker.setScreenName(name);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        Bundle extras = getIntent().getExtras();


        // The adapter is built only once, and only when extras exist, so a rotation-free resume
        // reuses it.
        if(mAdapter == null) {
            if(extras != null) {
                mAdapter = new ProfilePictureFragmentAdapter(getSupportFragmentManager(), extras.getString("userId"), cacheRef);
            }
        }

        if(extras != null) {
            // The picture list from the extras is handed to the adapter again on each resume.
            ArrayList<String> temp = getIntent().getExtras().getStringArrayList("pics");
            if(temp != null) {
                mAdapter.setUris(temp);
            }
        }

        // The pager is looked up once and then kept in the field.
        if(mPager == null) {
            mPager = (ViewPager) findViewById(R.id.bae_swipe_pic_pager);
        }

        if(mAdapter != null && mPager != null) {
            mPager.setAdapter(mAdapter);
        }

        // The indicator is looked up on each resume but attached only when the pager has an
        // adapter.
        mIndicator = (CirclePageIndicator)findViewById(R.id.profile_pic_indicator);
        if(mPager != null && mPager.getAdapter() != null){
            mIndicator.setViewPager(mPager);
        }

        //SwipeCard -> This is a listener for when we get the mutual friends
        registerReceiver(mutualFriendsLoaded, new IntentFilter("loadedMutualFriends"));
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        //Keeps track of whether the event just happened on this activity
        ActiveActivitiesTracker.isWindowFocused = hasFocus;
        // When back was pressed and this window then loses focus, the back flag is reset and focus
        // is recorded as true in the shared tracker state.
        if(ActiveActivitiesTracker.isBackPressed && !hasFocus) {
            ActiveActivitiesTracker.isBackPressed = false;
            ActiveActivitiesTracker.isWindowFocused = true;
        }
    }

    @Override
    public void onBackPressed() {
        // The flag is set before super.onBackPressed because that call finishes the activity.
        ActiveActivitiesTracker.isBackPressed = true;
        Log.d(TAG, "onBackPressed " + ActiveActivitiesTracker.isBackPressed + getLocalClassName());
        super.onBackPressed();
    }

    @Override
    protected void onStart() {
        // Batch, Apptentive and the activity tracker are each told that this activity started,
        // matching the stop calls in onStop.
        super.onStart();

        // Onstart event
        Batch.onStart(this);
        Apptentive.onStart(this);
        ActiveActivitiesTracker.activityStarted(this);
    }

    @Override
    protected void onStop() {
        // Onstop event
        Batch.onStop(this);
        super.onStop();
        Apptentive.onStop(this);
        ActiveActivitiesTracker.activityStopped(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // OnNewIntent event
        Batch.onNewIntent(this, intent);
        super.onNewIntent(intent);
    }

    @Override
    protected void onDestroy() {
        // OnDestroy event
        Batch.onDestroy(this);
        super.onDestroy();

        // This needs the receiver to have been registered in onResume; Android throws
        // IllegalArgumentException when unregistering a receiver that is not registered.
        unregisterReceiver(mutualFriendsLoaded);

        // LeakCanary
        RefWatcher watcher = BaeApplication.getRefWatcher(this);
        // LeakCanary watches the destroyed activity and reports it if it stays reachable
        // afterwards.
        watcher.watch(this);

        //kill layouts and fields
        MainActivity.unbindDrawables(name);
        MainActivity.unbindDrawables(nameAndAge);
        MainActivity.unbindDrawables(description);
        MainActivity.unbindDrawables(currentCity);
        MainActivity.unbindDrawables(occupation);
        MainActivity.unbindDrawables(school);
        MainActivity.unbindDrawables(hometown);
        MainActivity.unbindDrawables(distance);
        MainActivity.unbindDrawables(active);

        MainActivity.unbindDrawables(cityLayout);
        MainActivity.unbindDrawables(occupationLayout);
        MainActivity.unbindDrawables(schoolLayout);
        MainActivity.unbindDrawables(hometownLayout);
        MainActivity.unbindDrawables(descriptionLayout);
        MainActivity.unbindDrawables(mutualFriendsLayout);

        if(mPager != null) {
            // The pager and the indicator are watched as well, because they can outlive the
            // activity through their adapters.
            watcher.watch(mPager);
        }

        if (mIndicator != null) {
            watcher.watch(mIndicator);
        }

        // Clearing these fields makes any late fetch or load callback see null and skip its view
        // updates.
        name = null;
        nameAndAge = null;
        description = null;
        currentCity = null;
        occupation = null;
        school = null;
        hometown = null;
        distance = null;
        active = null;

        cityLayout = null;
        occupationLayout = null;
        schoolLayout = null;
        hometownLayout = null;
        descriptionLayout = null;
        mutualFriendsLayout = null;

        mPager = null;
        mIndicator = null;

        mAdapter = null;
        user = null;
        mutualFacebookFriendsTitle = null;

        if(mutualFriends != null) {
            // The list is emptied before it is dropped, and the adapter holding it is cleared too.
            mutualFriends.clear();
            mutualFriends = null;
        }

        if(adapter != null) {
            adapter.clear();
            adapter = null;
        }

        mutualFriendsLoaded = null;
    }

    /**
     * Reads entries from "0" upward and stops at the first missing key, so with keys "0" and "2"
     * only entry "0" is read. Entries with an "id" string go before entries without one: for "0"
     * (id), "1" (no id), "2" (id) the order is 0, 2, 1 and the title shows "(3)". It sets up a
     * horizontal RecyclerView with a new adapter only when the count is above zero.
     */
    protected void unwrapMutualFriends(@NotNull Bundle mutualFriendsBundle) {
        if (mutualFriends == null) {
            mutualFriends = new ArrayList<>();
        } else {
            mutualFriends.clear();
        }


        ArrayList<RowItem> friendsOnBae = new ArrayList<>();
        ArrayList<RowItem> friendsNotOnBae = new ArrayList<>();
        //Loop through and unwrap mutual friends; friends on Bae come first
        for(int i = 0;;++i) {
            try {
                Bundle mutualFriend = mutualFriendsBundle.getBundle(Integer.toString(i));
                if (mutualFriend != null) {
                    if (mutualFriend.getString("id") != null) {
                        friendsOnBae.add(new MutualFriend(mutualFriend));
                    } else {
                        friendsNotOnBae.add(new MutualFriend(mutualFriend));
                    }
                } else {
                    break;
                }
            } catch (NullPointerException npe) {
                // A NullPointerException, such as one thrown while building a MutualFriend, ends
                // the loop but keeps the friends already read.
                npe.printStackTrace();
                break;
            }
        }

        // Adding the two lists in turn keeps the id-first order and the bundle order within each
        // group.
        mutualFriends.addAll(friendsOnBae);
        mutualFriends.addAll(friendsNotOnBae);

        Log.i(TAG, "Unwrapped " + mutualFriends.size() + " mutual friends");
        // The title shows the count in brackets, for example "(3)".
        if (mutualFacebookFriendsTitle != null) {
            if (mutualFriends.size() == 1) {
                mutualFacebookFriendsTitle.setText("Mutual Friends on Facebook (" + mutualFriends.size() + ")");
            } else {
                mutualFacebookFriendsTitle.setText("Mutual Friends on Facebook (" + mutualFriends.size() + ")");
            }
        }

        // With zero friends the list and its row are left untouched here and are never hidden.
        if (mutualFriends.size() > 0) {
            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            RecyclerView myList = (RecyclerView) findViewById(R.id.mutualFriendsList);
            myList.setLayoutManager(layoutManager);

            // Each call makes a new adapter around the same mutualFriends list, which was refilled
            // above.
            adapter = new MutualFriendAdapter(this, R.layout.mutual_friend_template, R.id.name, R.id.profile_pic,
                    mutualFriends, ImageLoader.getInstance());

            myList.setAdapter(adapter);

            if (mutualFriendsLayout != null) {
                mutualFriendsLayout.setVisibility(View.VISIBLE);
            }

            // The adapter is notified after its list has been filled and the row has been shown.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * This function takes in a bundle of profile infos and fills them in accordingly and hides the
     * ones that should be hidden
     */
    protected void unwrapProfileInfos(@NotNull Bundle profilePrivacies) {
        // Types missing from the bundle are skipped, and a missing "showAsPublic" reads as false,
        // which hides that row. Types with no case in the two switches below have no effect.
        for (int type : Globals.PROFILE_TYPES) {
            Bundle profileInfo = profilePrivacies.getBundle(type + "");
            if (profileInfo != null) {
                //Pull the information
                boolean isPublic = profileInfo.getBoolean("showAsPublic");
                String value = profileInfo.getString("info");

                //Change the activity accordingly
                showOrHideProfileInfo(type, isPublic);
                populateInfoCategory(type, value);
            }
        }
    }

    /**
     * Maps the city, occupation, school and hometown types to their row layouts; any other type
     * does nothing.
     */
    protected void showOrHideProfileInfo(int type, boolean shouldShow) {
        switch(type) {
            case Globals.PROFILE_CURRENTCITY:
                if (cityLayout != null) {
                    setCategoryVisibility(cityLayout, shouldShow);
                }
                break;
            case Globals.PROFILE_OCCUPATION:
                if (occupationLayout != null) {
                    setCategoryVisibility(occupationLayout, shouldShow);
                }
                break;
            case Globals.PROFILE_SCHOOL:
                if (schoolLayout != null) {
                    setCategoryVisibility(schoolLayout, shouldShow);
                }
                break;
            case Globals.PROFILE_HOMETOWN:
                if (hometownLayout != null) {
                    setCategoryVisibility(hometownLayout, shouldShow);
                }
                break;
        }
    }


    /**
     * Sets a category's visibility.
     */
    protected void setCategoryVisibility(@NotNull View categoryLayout, boolean isVisible) {
        if (isVisible) {
            categoryLayout.setVisibility(View.VISIBLE);
        } else {
            // GONE rather than INVISIBLE, so a hidden row also takes up no space.
            categoryLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Populates the info field of the given category type
     */
    protected void populateInfoCategory(int type, String value) {
        // Uses the same four types as showOrHideProfileInfo; a null value is shown as empty text,
        // because TextView treats null as an empty string.
        switch(type) {
            case Globals.PROFILE_CURRENTCITY:
                if (currentCity != null) {
                    currentCity.setText(value);
                }
                break;
            case Globals.PROFILE_OCCUPATION:
                if (occupation != null) {
                    occupation.setText(value);
                }
                break;
            case Globals.PROFILE_SCHOOL:
                if (school != null) {
                    school.setText(value);
                }
                break;
            case Globals.PROFILE_HOMETOWN:
                if (hometown != null) {
                    hometown.setText(value);
                }
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_bae_swipe_card_info, menu);
        // Returning true lets the options menu be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NotNull MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without any action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDialogPositiveClick(@NonNull BaeDialogFragment dialog) {
        // Only the flag dialog is handled. The report is sent only when user is not null, and it
        // uses the id of the pointer or of the fetched object, whichever the fetch callback left
        // in place.
        switch(dialog.dialog_id) {
            case BaeDialogFragment.DIALOG_ID_BAE_FLAG_USER:
                HashMap<String, Object> params = new HashMap<>();
                if (user != null) {
                    params.put("userId", user.getObjectId());
                    ParseCloud.callFunctionInBackground("reportUser", params, new FunctionCallback<Object>() {
                        @Override
                        public void done(Object o, @org.jetbrains.annotations.Nullable ParseException e) {
                            if (e == null) {
                                // The success toast is shown only after the cloud function reports
                                // no error.
                                Toast.makeText(BaeSwipeCardInfoActivity.this, "You have successfully flagged this user!", Toast.LENGTH_SHORT).show();
                            } else {
                                Log.e(TAG, e.getCode() + ": " + e.getMessage());
                                Crashlytics.logException(e);
                                ParseErrorHandler.handleParseError(e, BaeSwipeCardInfoActivity.this);
                            }
                        }
                    });
                }
                break;
        }

    }

    /**
     * Cancelling the flag dialog does nothing, so no report is sent.
     */
    @Override
    public void onDialogNegativeClick(BaeDialogFragment dialog) {
    }
}
