/*
 * Static helper that sends this app's analytics to Mixpanel. It copies a Parse user's profile,
 * settings, privacy choices and Branch referral data into Mixpanel people properties and super
 * properties, and records named events such as login, swipes and app open. Every public method
 * first checks the token stored by init; until init runs, each one logs an error and does nothing,
 * except getFirstTime, which answers true. A MixpanelAPI instance is fetched on each call from the
 * context and that token. trackLoginOrRegister writes the "firstTime" flag that getFirstTime reads
 * back, so the first login on a device flips getFirstTime to false.
 */
package com.selrivik.bae;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.util.Log;

import com.batch.android.Batch;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.parse.ParseUser;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MixpanelHelper {
    static boolean initialized = false;
    static String mixpanelToken = null;
    static boolean loginOrRegisterOccurred = false;

    /**
     * Default shared preferences captured by init; null until then, which makes getFirstTime fall
     * back to true.
     */
    private static SharedPreferences prefs = null;
    /**
     * Editor opened once in init and reused by trackLoginOrRegister to clear the first-time flag.
     */
    @Nullable private static SharedPreferences.Editor prefsEditor = null;

    /**
     * Must run before any other method here: it stores the token that gates every Mixpanel call
     * and opens the preferences used for the first-time flag. Calling it again replaces the token
     * and both preference handles.
     */
    public static void init(Context context, String token){
        mixpanelToken = token;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefsEditor = prefs.edit();
    }

    /**
     * Answers whether no login or registration has been recorded on this device yet. Only
     * trackLoginOrRegister writes the "firstTime" key, and it writes false, so a fresh install or
     * a call made before init yields true.
     */
    public static boolean getFirstTime(){
        if (prefs != null) {
            return prefs.getBoolean("firstTime", true);
        }

        return true;
    }

    /**
     * Identifies the user to Mixpanel, and should only be used when trackLoginOrRegister is not
     */
    public static void identify(Context context, ParseUser currentUser){
        // Both the event stream and the people profile are keyed to the Parse object id, so later
        // events and profile updates land on the same user. A null user leaves the current
        // identity unchanged.
        if (mixpanelToken != null) {
            MixpanelAPI mixpanel = MixpanelAPI.getInstance(context, mixpanelToken);
            MixpanelAPI.People people = mixpanel.getPeople();
            if (currentUser != null) {
                mixpanel.identify(currentUser.getObjectId());
                people.identify(currentUser.getObjectId());
            }
        } else {
            Log.e("MixpanelHelper", "Mixpanel Token was null. Please ensure that the MixpanelHelper gets initialized!");
        }
    }

    /**
     * Pushes the Parse user's fields to Mixpanel twice over: as people-profile values and as super
     * properties attached to later events. Values fixed at sign-up go through setOnce and
     * registerSuperPropertiesOnce, so an existing value is kept. Changing values such as match
     * count are overwritten on each call.
     */
    public static void storeUserSuperProperties(Context context, ParseUser currentUser){
        if (mixpanelToken != null) {
            MixpanelAPI mixpanel = MixpanelAPI.getInstance(context, mixpanelToken);
            MixpanelAPI.People people = mixpanel.getPeople();
            if (currentUser != null) {
                JSONObject userProperties = new JSONObject();
                JSONObject userPropertiesSetOnce = new JSONObject();
                // The write-once values sit in their own try block, so a JSON failure here still
                // lets the changing values below be built and sent. Any value put before the
                // failing put is kept.
                try {
                    userPropertiesSetOnce.put("Registration Date", currentUser.getCreatedAt());
                    userPropertiesSetOnce.put("$created", currentUser.getCreatedAt());
                    // First-match values need both the flag and the date. A user with
                    // hadFirstMatch true and a firstMatchDate gets the value
                    // Utils.hoursBetweenDates returns for the creation and first-match dates. A
                    // flag without a date adds neither key.
                    if (currentUser.getBoolean("hadFirstMatch") && currentUser.getDate("firstMatchDate") != null) {
                        userPropertiesSetOnce.put("Time to First Match", Utils.hoursBetweenDates(currentUser.getCreatedAt(), currentUser.getDate("firstMatchDate")));
                        userPropertiesSetOnce.put("firstMatch", currentUser.getDate("firstMatchDate"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }

                try {
                    // Stamped with the current time on every call, so each call refreshes the
                    // last-open value on the profile and on later events.
                    userProperties.put("Last App Open", new Date(System.currentTimeMillis()));
                    userProperties.put("Match Count", currentUser.getInt("matchesCount"));
                    userProperties.put("$first_name", currentUser.getString("name"));
                    userProperties.put("$name", currentUser.getString("name"));
                    userProperties.put("age", currentUser.getInt("age"));
                    userProperties.put("gender", currentUser.getString("gender"));
                    userProperties.put("fbId", currentUser.getString("fbId"));
                    userProperties.put("$email", currentUser.getEmail());
                    userProperties.put("Profile Photos", currentUser.getInt("numberOfPics"));
                    userProperties.put("Attractiveness Rate", currentUser.getDouble("attractivenessRate"));
                    // With org.json, putting a null value removes the key, so a user with no
                    // lastMatchDate simply has no lastMatch entry.
                    userProperties.put("lastMatch", currentUser.getDate("lastMatchDate"));
                    userProperties.put("Messages Sent", currentUser.getInt("numberOfMessagesSent"));

                    // Only the count of invites is sent. When the user has no invites list, the
                    // key is left out rather than sent as zero.
                    List<String> invites = currentUser.getList("invites");
                    if (invites != null) {
                        userProperties.put("Invites Sent",invites.size());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }

                // Profile values are set before the same objects are registered as super
                // properties. The once-variants keep any value already on the profile or already
                // registered.
                people.set(userProperties);
                people.setOnce(userPropertiesSetOnce);
                mixpanel.registerSuperProperties(userProperties);
                mixpanel.registerSuperPropertiesOnce(userPropertiesSetOnce);
            }
        } else {
            Log.e("MixpanelHelper", "Mixpanel Token was null. Please ensure that the MixpanelHelper gets initialized!");
        }
    }

    public static void storeUserActivitySuperProperties(Context context, JSONObject properties){
        if (mixpanelToken != null) {
            MixpanelAPI mixpanel = MixpanelAPI.getInstance(context, mixpanelToken);
            mixpanel.getPeople();
        } else {
            Log.e("MixpanelHelper", "Mixpanel Token was null. Please ensure that the MixpanelHelper gets initialized!");
        }
    }

    /**
     * Copies the referral that first brought this install in, read from Branch's first referring
     * parameters. It writes to the profile with setOnce and to later events with
     * registerSuperPropertiesOnce, so a later call cannot replace the original referral. Nothing
     * is written unless the install came through a Branch link.
     */
    public static void storeBranchSuperProperties(Context context){
        if (mixpanelToken != null) {
            final MixpanelAPI mixpanel = MixpanelAPI.getInstance(context, mixpanelToken);
            final MixpanelAPI.People people = mixpanel.getPeople();

            // Referral Date, Campaign, Channel
            final JSONObject sessionParams = Branch.getInstance().getFirstReferringParams();
            Log.d("MainActivity", "Batch Profile: " + Batch.Push.getLastKnownPushToken());

            // Record the referral info when the install came from a Branch link.
            if (sessionParams.optBoolean("+clicked_branch_link")) {
                Log.i("Branch", "User was invited by a Branch link!");

                JSONObject branchInfoProperties = new JSONObject();

                Date referralDate = null;
                // optLong gives 0 when the timestamp is missing, and in that case the date stays
                // null. Otherwise the value is taken as milliseconds since the epoch.
                if (sessionParams.optLong("+click_timestamp") != 0) {
                    referralDate = new Date(sessionParams.optLong("+click_timestamp"));
                }

                // optString yields an empty string for a missing key. The checks below skip empty
                // values, so no blank campaign or channel is stored.
                String referralCampaign = sessionParams.optString("~campaign");
                String referralChannel = sessionParams.optString("~channel");

                people.setOnce("Referral Date", referralDate);
                if (!referralCampaign.equals(""))
                    people.setOnce("Referral Campaign", referralCampaign);
                if (!referralChannel.equals(""))
                    people.setOnce("Referral Channel", referralChannel);

                // Only the exact, case-sensitive campaign name "Invite" marks the user as invited.
                // Example: campaign "Invite" with no channel sets Referral Campaign and Invited
                // User but no Referral Channel.
                if (referralCampaign.equals("Invite")) {
                    people.setOnce("Invited User", true);

                    try {
                        branchInfoProperties.put("Invited User", true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }

                }

                // The same values are then registered as once-only super properties; the date is
                // added only when a timestamp was present.
                try {
                    if (referralDate != null) {
                        branchInfoProperties.putOpt("Referral Date", referralDate);
                    }
                    if (!referralCampaign.equals(""))
                        branchInfoProperties.putOpt("Referral Campaign", referralCampaign);
                    if (!referralChannel.equals(""))
                        branchInfoProperties.putOpt("Referral Channel", referralChannel);

                    mixpanel.registerSuperPropertiesOnce(branchInfoProperties);
                } catch (JSONException e) {
                    Crashlytics.logException(e);
                    e.printStackTrace();
                }

            }
        } else {
            Log.e("MixpanelHelper", "Mixpanel Token was null. Please ensure that the MixpanelHelper gets initialized!");
        }
    }

    /**
     * Mirrors the user's saved settings onto the profile and onto later events. It does nothing
     * when settings is null or isDataAvailable is false. A JSON failure part-way sends nothing,
     * because the set and register calls sit inside the try.
     */
    public static void storeSettingsSuperProperties(Context context, Settings settings){
        if (mixpanelToken != null) {
            MixpanelAPI mixpanel = MixpanelAPI.getInstance(context, mixpanelToken);
            MixpanelAPI.People people = mixpanel.getPeople();

            if (settings != null && settings.isDataAvailable()) {
                JSONObject settingsPeopleProperties = new JSONObject();

                try {
                    settingsPeopleProperties.put("Minimum Age", settings.getMinAge());
                    settingsPeopleProperties.put("Maximum Age", settings.getMaxAge());
                    settingsPeopleProperties.put("Distance Preference", settings.getDistance());

                    // Gender preference is sent as a JSON array built from the two flags. Both
                    // true gives ["male","female"], only female gives ["female"], and neither
                    // gives an empty array.
                    ArrayList<String> genderPreferences = new ArrayList<String>();
                    if (settings.getLikesMale()) {
                        genderPreferences.add("male");
                    }
                    if (settings.getLikesFemale()) {
                        genderPreferences.add("female");
                    }

                    settingsPeopleProperties.put("Gender Preference", new JSONArray(genderPreferences));
                    settingsPeopleProperties.put("Match Notifications", settings.getWantsMatchNotifications());
                    settingsPeopleProperties.put("Message Notifications", settings.getWantsMessageNotifications());
                    settingsPeopleProperties.put("Timer Notifications", settings.getWantsTimerNotifications());
                    settingsPeopleProperties.put("In-App Vibrations", settings.getWantsInAppVibrations());

                    people.set(settingsPeopleProperties);
                    mixpanel.registerSuperProperties(settingsPeopleProperties);

                    Log.d("MainActivity", "Successfully updated people/super properties with properties from user's settings!");
                } catch (JSONException e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
            }
        } else {
            Log.e("MixpanelHelper", "Mixpanel Token was null. Please ensure that the MixpanelHelper gets initialized!");
        }
    }

    /**
     * Stores the names of the user's privacy entries as one list property, skipping null entries
     * and any whose isDataAvailable is false. An empty list, or one whose entries are all skipped,
     * still sends an empty list; a null list sends nothing.
     */
    public static void storeProfilePrivacySuperProperties(Context context, List<ProfilePrivacy> profilePrivacies){
        if (mixpanelToken != null) {
            MixpanelAPI mixpanel = MixpanelAPI.getInstance(context, mixpanelToken);
            MixpanelAPI.People people = mixpanel.getPeople();

            if (profilePrivacies != null) {
                ArrayList<String> privacyInfos = new ArrayList<String>();

                for (ProfilePrivacy profileInfo : profilePrivacies) {
                    if (profileInfo != null && profileInfo.isDataAvailable()) {
                        privacyInfos.add(profileInfo.getString("name"));
                    }
                }

                JSONObject privacyInfoJSON = new JSONObject();

                try {
                    privacyInfoJSON.put("Privacy Infos", privacyInfos);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }

                // These calls sit outside the try, so they still run if the put above failed; in
                // that case an empty object is sent.
                people.set(privacyInfoJSON);
                mixpanel.registerSuperProperties(privacyInfoJSON);

                Log.d("MainActivity", "Successfully updated people/super properties with properties from privacy infos!");
            }
        } else {
            Log.e("MixpanelHelper", "Mixpanel Token was null. Please ensure that the MixpanelHelper gets initialized!");
        }
    }

    /**
     * Starts a Branch session and, once Branch reports the referring parameters, tracks a
     * "Referral Clicked" event carrying all of them if the session came from a link click. The
     * listener may run after this method returns, so the Mixpanel instance is held in a final
     * local for it to use.
     */
    public static void storeBranchSession(Context context){
        if (mixpanelToken != null) {
            final MixpanelAPI mixpanel = MixpanelAPI.getInstance(context, mixpanelToken);
            mixpanel.getPeople();

            Branch branch = Branch.getInstance();
            branch.initSession(new Branch.BranchReferralInitListener() {
                @Override
                public void onInitFinished(@NonNull JSONObject referringParams, @android.support.annotation.Nullable BranchError error) {
                    // A session error skips both the log line and the event.
                    if (error == null) {
                        String paramsString = "";
                        try {
                            // The indent of one is only for readability in the log. If formatting
                            // fails, the log shows an empty string and tracking still goes ahead.
                            paramsString = referringParams.toString(1);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        Log.i("Branch", "init session: " + paramsString);
                        if (referringParams.optBoolean("+clicked_branch_link")) {
                            Log.i("Branch", "User clicked on a Branch link!");
                            mixpanel.track("Referral Clicked", referringParams);
                        }
                    }
                }
            });
        } else {
            Log.e("MixpanelHelper", "Mixpanel Token was null. Please ensure that the MixpanelHelper gets initialized!");
        }
    }

    /**
     * Call on login or sign-up in place of identify. For a new user it also sends a Google
     * Analytics Account/SignUp event. It identifies the user, tracks "Register" or "Login" with
     * Source "Facebook", and records First Time on the profile. A null user does nothing, not even
     * the preferences write.
     */
    public static void trackLoginOrRegister(Context context, Tracker mTracker, ParseUser currentUser){
        if (mixpanelToken != null) {
            MixpanelAPI mixpanel = MixpanelAPI.getInstance(context, mixpanelToken);
            MixpanelAPI.People people = mixpanel.getPeople();

            if (currentUser != null) {

                // isNew decides the branch. A new Parse user yields Register with First Time true;
                // a returning one yields Login with First Time false.
                if (currentUser.isNew()) {
                    // User signed up
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Account")
                            .setAction("SignUp")
                            .setLabel("Facebook")
                            .build());

                    // Identifying before tracking attributes the Register event to the Parse
                    // object id rather than the anonymous distinct id.
                    mixpanel.identify(currentUser.getObjectId());
                    people.identify(currentUser.getObjectId());

                    JSONObject signUpProps = new JSONObject();
                    boolean isFirstTime = true;

                    try {
                        signUpProps.put("Source", "Facebook");
                        signUpProps.put("First Time", isFirstTime);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }

                    people.set("First Time", isFirstTime);

                    mixpanel.track("Register", signUpProps);
                } else {
                    // User logged in
                    Log.d("MainActivity", "Mixpanel Distinct Id: " + mixpanel.getDistinctId());
                    // The ids are logged before and after identify to show the switch from the
                    // previous distinct id to the Parse object id.
                    Log.d("MainActivity", "Mixpanel People Distinct Id: " + people.getDistinctId());

                    mixpanel.identify(currentUser.getObjectId());

                    Log.d("MainActivity", "Mixpanel Distinct Id (After Identifying): " + mixpanel.getDistinctId());

                    people.identify(currentUser.getObjectId());

                    Log.d("MainActivity", "Mixpanel People Distinct Id (After Identifying): " + people.getDistinctId());

                    boolean isFirstTime = false;
                    JSONObject loginProps = new JSONObject();
                    try {
                        loginProps.put("Source", "Facebook");
                        loginProps.put("First Time", isFirstTime);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }

                    people.set("First Time", isFirstTime);

                    mixpanel.track("Login", loginProps);
                }

                // Both branches end here by clearing the "firstTime" flag, so getFirstTime returns
                // false from then on. apply writes the change in the background.
                if (prefsEditor != null) {
                    prefsEditor.putBoolean("firstTime", false);
                    prefsEditor.apply();
                }
            }
        } else {
            Log.e("MixpanelHelper", "Mixpanel Token was null. Please ensure that the MixpanelHelper gets initialized!");
        }
    }

    /**
     * Tracks a bare "Logout" event with no properties, like the other single-event methods below.
     */
    public static void trackLogout(Context context){
        if (mixpanelToken != null) {
            MixpanelAPI.getInstance(context, mixpanelToken).track("Logout");
        } else {
            Log.e("MixpanelHelper", "Mixpanel Token was null. Please ensure that the MixpanelHelper gets initialized!");
        }
    }

    public static void trackDeleteAccount(Context context){
        if (mixpanelToken != null) {
            MixpanelAPI.getInstance(context, mixpanelToken).track("Delete Account");
        } else {
            Log.e("MixpanelHelper", "Mixpanel Token was null. Please ensure that the MixpanelHelper gets initialized!");
        }
    }

    public static void trackBrowse(Context context){
        if (mixpanelToken != null) {
            MixpanelAPI.getInstance(context, mixpanelToken).track("Browse");
        } else {
            Log.e("MixpanelHelper", "Mixpanel Token was null. Please ensure that the MixpanelHelper gets initialized!");
        }
    }

    /**
     * Left and right swipes share the event name "Swipe" and are told apart only by the "type"
     * property: "right" here and "left" in trackSwipeLeft.
     */
    public static void trackSwipeRight(Context context){
        if (mixpanelToken != null) {
            MixpanelAPI mixpanel = MixpanelAPI.getInstance(context, mixpanelToken);
            try {
                JSONObject params = new JSONObject();
                params.put("type", "right");
                mixpanel.track("Swipe", params);
            } catch (JSONException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        } else {
            Log.e("MixpanelHelper", "Mixpanel Token was null. Please ensure that the MixpanelHelper gets initialized!");
        }
    }

    public static void trackSwipeLeft(Context context){
        if (mixpanelToken != null) {
            MixpanelAPI mixpanel = MixpanelAPI.getInstance(context, mixpanelToken);
            try {
                JSONObject params = new JSONObject();
                params.put("type", "left");
                mixpanel.track("Swipe", params);
            } catch (JSONException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        } else {
            Log.e("MixpanelHelper", "Mixpanel Token was null. Please ensure that the MixpanelHelper gets initialized!");
        }
    }

    public static void trackViewMenu(Context context){
        if (mixpanelToken != null) {
            MixpanelAPI.getInstance(context, mixpanelToken).track("View Menu");
        } else {
            Log.e("MixpanelHelper", "Mixpanel Token was null. Please ensure that the MixpanelHelper gets initialized!");
        }
    }

    public static void trackViewMatches(Context context){
        if (mixpanelToken != null) {
            MixpanelAPI.getInstance(context, mixpanelToken).track("View Matches");
        } else {
            Log.e("MixpanelHelper", "Mixpanel Token was null. Please ensure that the MixpanelHelper gets initialized!");
        }
    }

    /**
     * The caller's params are passed to track as the event properties.
     */
    public static void trackInviteFriend(Context context, JSONObject params){
        if (mixpanelToken != null) {
            MixpanelAPI.getInstance(context, mixpanelToken).track("Invite Friend", params);
        } else {
            Log.e("MixpanelHelper", "Mixpanel Token was null. Please ensure that the MixpanelHelper gets initialized!");
        }
    }

    public static void trackEditedProfile(Context context){
        if (mixpanelToken != null) {
            MixpanelAPI.getInstance(context, mixpanelToken).track("Edited Profile");
        } else {
            Log.e("MixpanelHelper", "Mixpanel Token was null. Please ensure that the MixpanelHelper gets initialized!");
        }
    }

    public static void trackChatStarted(Context context){
        if (mixpanelToken != null) {
            MixpanelAPI.getInstance(context, mixpanelToken).track("Chat Started");
        } else {
            Log.e("MixpanelHelper", "Mixpanel Token was null. Please ensure that the MixpanelHelper gets initialized!");
        }
    }

    public static void trackPushOpen(Context context, JSONObject params){
        if (mixpanelToken != null) {
            MixpanelAPI.getInstance(context, mixpanelToken).track("Push Open", params);
        } else {
            Log.e("MixpanelHelper", "Mixpanel Token was null. Please ensure that the MixpanelHelper gets initialized!");
        }
    }

    /**
     * App open and close events carry the caller's params and also write an info line to the log.
     */
    public static void trackAppOpen(Context context, JSONObject params){
        if (mixpanelToken != null) {
            MixpanelAPI.getInstance(context, mixpanelToken).track("App Open", params);
            Log.i("MixpanelHelper", "Tracking App Open!");
        } else {
            Log.e("MixpanelHelper", "Mixpanel Token was null. Please ensure that the MixpanelHelper gets initialized!");
        }
    }

    public static void trackAppClose(Context context, JSONObject params){
        if (mixpanelToken != null) {
            MixpanelAPI.getInstance(context, mixpanelToken).track("App Close", params);
            Log.i("MixpanelHelper", "Tracking App Close!");
        } else {
            Log.e("MixpanelHelper", "Mixpanel Token was null. Please ensure that the MixpanelHelper gets initialized!");
        }
    }

    /**
     * Tracks "Settings Saved" with the settings under camelCase keys such as minAge and male,
     * which differ from the names storeSettingsSuperProperties uses. The two gender flags go as
     * separate booleans rather than an array. No event is sent when settings is null, when
     * isDataAvailable is false, or when any put fails, since track is the last step in the try.
     */
    public static void trackSettingsSaved(Context context, Settings userSettings){
        if (mixpanelToken != null) {
            MixpanelAPI mixpanel = MixpanelAPI.getInstance(context, mixpanelToken);

            JSONObject properties = new JSONObject();
            if (userSettings != null) {
                try {
                    if (userSettings.isDataAvailable()) {
                        properties.put("minAge", userSettings.getMinAge());
                        properties.put("maxAge", userSettings.getMaxAge());
                        properties.put("distance", userSettings.getDistance());
                        properties.put("male", userSettings.getLikesMale());
                        properties.put("female", userSettings.getLikesFemale());
                        properties.put("matchNotifications", userSettings.getWantsMatchNotifications());
                        properties.put("messageNotifications", userSettings.getWantsMessageNotifications());
                        properties.put("timerNotifications", userSettings.getWantsTimerNotifications());
                        properties.put("inAppVibrations", userSettings.getWantsInAppVibrations());

                        mixpanel.track("Settings Saved", properties);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
            }
        } else {
            Log.e("MixpanelHelper", "Mixpanel Token was null. Please ensure that the MixpanelHelper gets initialized!");
        }
    }
}
