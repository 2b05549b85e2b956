/*
 * Detects when the whole app enters and leaves the foreground by counting started activities, and
 * reports app-open and app-close analytics to Mixpanel. activityStarted and activityStopped must
 * be called in pairs, because they share the static counter and flags. The open branch runs only
 * on the first start of a foreground period: it loads lifetime totals from the current Parse user
 * and starts timing the close event. The close branch runs only when the last activity stops: it
 * folds the session counters into the user, saves it in the background, publishes totals and
 * per-session averages, and resets the session counters.
 */
package com.selrivik.bae;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.Date;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ActiveActivitiesTracker {
    private static final String TAG = "ActiveActivitiesTracker";
    /**
     * Set by activityStopped when the window isn't focused, and cleared by the next
     * activityStarted.
     */
    public static boolean isAppWentToBg = false;
    /**
     * Guards both branches, so App Open is tracked once per foreground period and App Close only
     * after activityStopped has cleared this flag.
     */
    public static boolean isAppInForeground = false;
    /**
     * When true at stop time, activityStopped leaves isAppInForeground set, so no App Close is
     * tracked even if the activity count reaches zero.
     */
    public static boolean isWindowFocused = false;
    public static boolean isMenuOpened = false;
    public static boolean isBackPressed = false;
    /**
     * While true, neither App Open nor App Close is tracked.
     */
    public static boolean isGettingPicture = false;
    /**
     * Per-session counters; the close branch reports them and then resets them to zero.
     */
    static int totalYesSwipesInSession = 0;
    static int totalNoSwipesInSession = 0;
    static int profilesViewedInSession = 0;
    /**
     * Lifetime totals, read from the Parse user's fields in the open branch and again in the close
     * branch.
     */
    static int totalYesSwipes = 0;
    static int totalNoSwipes = 0;
    static int totalProfilesViewed = 0;
    static int totalSessionCount = 0;
    static int totalChatsStarted = 0;
    static int totalInvitesSent = 0;
    /**
     * Distinct profiles seen this session; its size becomes profilesViewedInSession at close, and
     * null counts as zero.
     */
    static Set<String> profilesViewed = null;
    static String currentActivity = null;
    /**
     * Number of activities started but not yet stopped.
     */
    private static int sActiveActivities = 0;
    MixpanelAPI mixpanel = null;

    /**
     * Counts a started activity and, if it begins a new foreground period, identifies the user to
     * Mixpanel and tracks App Open.
     */
    public static void activityStarted(Context context) {
        if (isAppWentToBg) {
            isAppWentToBg = false;
            Log.d(TAG, "App is in foreground");
        }
        // Only the first activity of a foreground period enters here. For example, when activity B
        // starts while A is still counted, the count is 1 and no second App Open is sent.
        if (sActiveActivities == 0 && !isAppInForeground && !isGettingPicture) {
            // Requires the application context to be a BaeApplication, otherwise the cast throws
            // ClassCastException.
            BaeApplication baeApplication = ((BaeApplication) context.getApplicationContext());
            String mixpanelProjectToken = baeApplication.mixpanelToken;
            MixpanelAPI mixpanel = MixpanelAPI.getInstance(context, mixpanelProjectToken);
            MixpanelAPI.People people = mixpanel.getPeople();

            ParseUser user = ParseUser.getCurrentUser();
            StringBuilder logString = new StringBuilder();
            JSONObject props = new JSONObject();
            if (user != null) {
                mixpanel.identify(user.getObjectId());
                people.identify(user.getObjectId());
                totalYesSwipes = user.getInt("totalRightSwipes");
                totalNoSwipes = user.getInt("totalLeftSwipes");
                totalProfilesViewed = user.getInt("totalProfilesViewed");
                totalChatsStarted = user.getInt("totalChatsStarted");
                // A user with no invites list leaves totalInvitesSent at its previous value
                // instead of resetting it to zero.
                List<String> invites = user.getList("invites");
                if (invites != null) {
                    totalInvitesSent = invites.size();
                }
                totalSessionCount = user.getInt("totalSessionCount");
                logString.append("Application started with stats: ")
                        .append("totalYesSwipes: ").append(totalYesSwipes).append(", ")
                        .append("totalNoSwipes: ").append(totalNoSwipes).append(", ")
                        .append("totalProfilesViewed: ").append(totalProfilesViewed).append(", ")
                        .append("totalYesSwipesInSession: ").append(totalYesSwipesInSession).append(", ")
                        .append("totalNoSwipesInSession: ").append(totalNoSwipesInSession).append(", ")
                        .append("profilesViewedInSession: ").append(profilesViewedInSession).append(", ")
                        .append("totalChatsStarted: ").append(totalChatsStarted).append(", ")
                        .append("totalSessionCount: ").append(totalSessionCount);
                Log.d(TAG, logString.toString());
                JSONObject superProperties = new JSONObject();
                try {
                    // Stored both as a people property and as a super property, so later events
                    // also carry the open time.
                    superProperties.put("Last App Open", new Date(System.currentTimeMillis()));
                } catch (JSONException e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
                people.set(superProperties);
                mixpanel.registerSuperProperties(superProperties);
            }
            try {
                // Logged-in users report Parse's isNew flag, and anonymous sessions fall back to
                // MixpanelHelper.
                if (user != null) {
                    props.put("First Time", user.isNew());
                } else {
                    props.put("First Time", MixpanelHelper.getFirstTime());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            MixpanelHelper.trackAppOpen(context, props);
            // Starts Mixpanel's timer, so the App Close event tracked in activityStopped carries
            // the session's duration.
            mixpanel.timeEvent("App Close");
            isAppInForeground = true;
            Log.i(TAG, "Tracking App Open!");
            // Now that the app is in the foreground again, mark that it isn't collecting photos.
            isGettingPicture = false;
        }
        // Overwritten on every start, so it names the most recently started activity.
        currentActivity = context.getClass().getName();
        sActiveActivities++;
    }

    /**
     * Counts a stopped activity and, if it was the last one and the app has left the foreground,
     * tracks App Close and saves the session's stats.
     */
    public static void activityStopped(Context context) {
        if (!isWindowFocused) {
            isAppWentToBg = true;
            isAppInForeground = false;
            Log.i(TAG, "App is Going to Background");
        }
        BaeApplication baeApplication = ((BaeApplication) context.getApplicationContext());
        String mixpanelProjectToken = baeApplication.mixpanelToken;
        MixpanelAPI mixpanel = MixpanelAPI.getInstance(context, mixpanelProjectToken);
        MixpanelAPI.People people = mixpanel.getPeople();

        // Decremented before the check, so the activity being stopped no longer counts. For
        // example, with one activity left, the count goes 1 to 0 and the close branch can run.
        sActiveActivities--;
        if (sActiveActivities == 0 && !isAppInForeground && !isGettingPicture) {
            ParseUser user = ParseUser.getCurrentUser();
            JSONObject props = new JSONObject();
            try {
                if (user != null) {
                    props.put("First Time", user.isNew());
                } else {
                    props.put("First Time", MixpanelHelper.getFirstTime());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mixpanel.track("App Close", props);
            Log.i(TAG, "Tracking App Close!");
            StringBuilder logString = new StringBuilder();
            JSONObject superProperties = new JSONObject();
            try {
                superProperties.put("Swipes In Session", totalYesSwipesInSession + totalNoSwipesInSession);
                superProperties.put("No Swipes In Session", totalNoSwipesInSession);
                superProperties.put("Yes Swipes In Session", totalYesSwipesInSession);
                // The set size is the session's profile count. This is computed here rather than
                // kept up to date as profiles are viewed.
                if (profilesViewed != null) {
                    profilesViewedInSession = profilesViewed.size();
                } else {
                    profilesViewedInSession = 0;
                }
                superProperties.put("Profiles Viewed In Session", profilesViewedInSession);
                superProperties.put("Chats Started", totalChatsStarted);
                if (user != null) {
                    mixpanel.identify(user.getObjectId());
                    people.identify(user.getObjectId());
                    totalYesSwipes = user.getInt("totalRightSwipes");
                    totalNoSwipes = user.getInt("totalLeftSwipes");
                    // Read back after the increment, so the count and the averages below include
                    // the session being closed.
                    user.increment("totalSessionCount");
                    totalSessionCount = user.getInt("totalSessionCount");
                    superProperties.put("App Opens", user.getInt("totalSessionCount"));
                    user.put("totalChatsStarted", totalChatsStarted);
                    // These running totals add each session's swipes, and they are the numerators
                    // of the per-session averages.
                    user.increment("totalRightSwipesSinceFirstRecordedSession", totalYesSwipesInSession);
                    user.increment("totalLeftSwipesSinceFirstRecordedSession", totalNoSwipesInSession);
                    user.increment("totalProfilesViewed", profilesViewedInSession);
                    superProperties.put("Swipes", totalYesSwipes + totalNoSwipes);
                    superProperties.put("Yes Swipes", totalYesSwipes);
                    superProperties.put("No Swipes", totalNoSwipes);
                    superProperties.put("Profiles Viewed", user.getInt("totalProfilesViewed"));
                    int totalYesSwipesSinceFirstRecordedSession = user.getInt("totalRightSwipesSinceFirstRecordedSession");
                    int totalNoSwipesSinceFirstRecordedSession = user.getInt("totalLeftSwipesSinceFirstRecordedSession");
                    int totalProfilesViewedSinceFirstRecordedSession = user.getInt("totalProfilesViewed");
                    // Guards the divisions. For example, with 30 yes and 20 no swipes over 5
                    // sessions, Swipes Per Session is (30+20)/5 = 10.0. The double cast keeps
                    // fractions: 7 swipes over 2 sessions gives 3.5, not 3.
                    if (totalSessionCount > 0) {
                        superProperties.put("Swipes Per Session", (double) (totalYesSwipesSinceFirstRecordedSession + totalNoSwipesSinceFirstRecordedSession) / totalSessionCount);
                        superProperties.put("Yes Swipes Per Session", (double) totalYesSwipesSinceFirstRecordedSession / totalSessionCount);
                        superProperties.put("No Swipes Per Session", (double) totalNoSwipesSinceFirstRecordedSession / totalSessionCount);
                        superProperties.put("Profiles Viewed Per Session", (double) totalProfilesViewedSinceFirstRecordedSession / totalSessionCount);
                    }
                    logString.append("Application ended with stats: ")
                            .append("totalSwipes: ").append(totalYesSwipes + totalNoSwipes).append(", ")
                            .append("totalYesSwipes: ").append(totalYesSwipes).append(", ")
                            .append("totalNoSwipes: ").append(totalNoSwipes).append(", ")
                            .append("totalProfilesViewed: ").append(totalProfilesViewed).append(", ")
                            .append("totalSwipesInSession: ").append(totalYesSwipesInSession + totalNoSwipesInSession).append(", ")
                            .append("totalYesSwipesInSession: ").append(totalYesSwipesInSession).append(", ")
                            .append("totalNoSwipesInSession: ").append(totalNoSwipesInSession).append(", ")
                            .append("profilesViewedInSession: ").append(profilesViewedInSession).append(", ")
                            .append("totalSwipesSinceFirstRecordedSession: ").append(totalYesSwipesSinceFirstRecordedSession + totalNoSwipesSinceFirstRecordedSession).append(", ")
                            .append("totalYesSwipesSinceFirstRecordedSession: ").append(totalYesSwipesSinceFirstRecordedSession).append(", ")
                            .append("totalNoSwipesSinceFirstRecordedSession: ").append(totalNoSwipesSinceFirstRecordedSession).append(", ")
                            .append("totalSwipesPerSession: ").append((double) (totalYesSwipesSinceFirstRecordedSession + totalNoSwipesSinceFirstRecordedSession) / totalSessionCount).append(", ")
                            .append("totalYesSwipesPerSession: ").append((double) totalYesSwipesSinceFirstRecordedSession / totalSessionCount).append(", ")
                            .append("totalNoSwipesPerSession: ").append((double) totalNoSwipesSinceFirstRecordedSession / totalSessionCount).append(", ")
                            .append("profilesViewedPerSession: ").append((double) totalProfilesViewedSinceFirstRecordedSession / totalSessionCount).append(", ")
                            .append("totalChatsStarted: ").append(totalChatsStarted).append(", ")
                            .append("totalSessionCount: ").append(totalSessionCount);
                    Log.d(TAG, logString.toString());
                    Log.d(TAG, "About to to save stats to user object!");
                    try {
                        // The save runs asynchronously, and a failure is only logged in the
                        // callback. The Mixpanel updates below go ahead without waiting for it.
                        user.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                if (e == null) {
                                    Log.d(TAG, "Successfully saved stats to user object");
                                } else {
                                    Crashlytics.logException(e);
                                    e.printStackTrace();
                                    Log.e(TAG, "Tried to save stats to user object: " + e.getCode() + ": " + e.getMessage());
                                }
                            }
                        });
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }
                    // Registered super properties attach these stats to later events, and
                    // people.set copies them onto the user's profile.
                    mixpanel.registerSuperProperties(superProperties);
                    people.set(superProperties);
                    JSONObject superPropertiesForLogging = mixpanel.getSuperProperties();
                    if (superPropertiesForLogging != null) {
                        Log.d(TAG, "Ended Application with super properties: ");
                        Log.d(TAG, superPropertiesForLogging.toString());
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // totalYesSwipes and totalNoSwipes aren't reset since they count for all swipes ever. Same thing for totalChatsStarted
            totalYesSwipesInSession = 0;
            totalNoSwipesInSession = 0;
            if (profilesViewed != null) {
                profilesViewed.clear();
                profilesViewed = null;
            }
            profilesViewedInSession = 0;
        }
    }

    /**
     * True while at least one activity is between a start and a stop.
     */
    public static boolean isAppOpen() {
        return sActiveActivities > 0;
    }
}
