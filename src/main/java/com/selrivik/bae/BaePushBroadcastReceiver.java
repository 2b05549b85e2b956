/*
 * Intercepts incoming pushes and decides, per push, whether Parse should post a system
 * notification or whether the app should react in-app through broadcasts. onReceive lets Batch and
 * Mixpanel pushes pass without Parse handling. For Parse pushes it first loads an optional large
 * icon, then hands control to Parse's receiver, which calls onPushReceive. onPushReceive reads the
 * JSON in "com.parse.Data" and branches on the runtime class of the context. It deduplicates by
 * parsePushId using static sets and flags that are shared by every receiver instance in the
 * process. onPushOpen records opens for Mixpanel, getLargeIcon returns the preloaded bitmap, and
 * getNotification tints the result.
 */
package com.selrivik.bae;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;

import com.apptentive.android.sdk.Apptentive;
import com.batch.android.Batch;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParsePushBroadcastReceiver;
import com.parse.ParseUser;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class BaePushBroadcastReceiver extends ParsePushBroadcastReceiver {


    /**
     * Holds the parsePushIds that already produced a system notification (pushes) or an in-app
     * reaction (inAppNotifications). Both sets are created lazily in onPushReceive. Being static,
     * they persist across receiver instances for the life of the process.
     */
    public static Set<String> pushes = null;
    public static Set<String> inAppNotifications = null;


    /**
     * in_app_notification is set true in both activity-context branches and reset in the
     * background branch. might_notify_in_app_chat is raised for message pushes seen through
     * MainActivity and suppresses the system notification in the background branch. That branch,
     * or a matching chat, clears it.
     */
    protected static boolean in_app_notification = false;
    protected static boolean might_notify_in_app_chat = false;

    /**
     * Compared against the push's matchId in the chat branch; only a non-null match can trigger
     * the dismissal there.
     */
    protected Match match = null;

    /**
     * Set by the image-loader callbacks in onReceive and returned from getLargeIcon. Because it is
     * an instance field, the icon belongs to the receiver instance handling this broadcast.
     */
    Bitmap largeIcon = null;
    boolean largeIconLoaded = false;

    Notification notification = null;

    boolean pushHappened = false;

    MixpanelAPI mixpanel = null;


    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Batch and Mixpanel pushes are only logged here. Parse's onReceive is not called for
        // them, so Parse never builds a notification for them.
        if (Batch.Push.isBatchPush(intent)) {
            Log.i("PushNotifications", "Intercepted a batch push!");
        } else if (intent.getExtras().containsKey("mp_message")) { // if it's a mixpanel notification
            Log.i("PushNotifications", "Intercepted a mixpanel push!");
            intent.getExtras().getString("mp_message");
        } else {
            Log.i("PushNotifications", "Received a push from Parse!");

            // The large icon is loaded before super.onReceive so that getLargeIcon already has the
            // bitmap when Parse builds the notification. Each completion path calls
            // super.onReceive exactly once, then finishes the broadcast that goAsync keeps open.
            String largeIconUri = getLargeIconUri(context, intent);
            // When a URI exists, goAsync keeps the broadcast alive after onReceive returns until
            // one of the loader callbacks calls finish.
            if (largeIconUri != null) {
                largeIcon = null;
                largeIconLoaded = false;
                final PendingResult pendingResult = goAsync();
                ImageLoader.getInstance().loadImage(largeIconUri, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        super.onLoadingComplete(imageUri, view, loadedImage);
                        largeIcon = loadedImage;
                        largeIconLoaded = true;

                        BaePushBroadcastReceiver.super.onReceive(context, intent);
                        pendingResult.finish();
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        super.onLoadingFailed(imageUri, view, failReason);
                        largeIconLoaded = true;
                        // On failure a bundled drawable is loaded synchronously as the fallback,
                        // so the notification still gets a large icon.
                        largeIcon = ImageLoader.getInstance().loadImageSync("drawable://2130837633");

                        BaePushBroadcastReceiver.super.onReceive(context, intent);
                        pendingResult.finish();
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        super.onLoadingCancelled(imageUri, view);
                        largeIcon = ImageLoader.getInstance().loadImageSync("drawable://2130837633");
                        largeIconLoaded = true;

                        BaePushBroadcastReceiver.super.onReceive(context, intent);
                        pendingResult.finish();
                    }

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        super.onLoadingStarted(imageUri, view);
                    }
                });
            } else {
                // Without a URI, getLargeIconUri has already reset largeIcon to null, so the
                // notification is built without a large icon.
                super.onReceive(context, intent);
            }
        }
    }



    @Override
    public void onPushReceive(final Context context, Intent intent) {

        Log.i("PushNotifications", "Received Notification!");

        // The runtime class of the delivering context selects the switch branch below: either one
        // of the two activities, or the restricted context Android passes to manifest-declared
        // receivers.
        String className = context.getClass().getName();

        final Bundle extras = intent.getExtras();
        String message;
        // Without extras the message is "", and new JSONObject("") throws. The catch at the end
        // then logs the error, and nothing is shown.
        if (extras != null) {
            message = extras.getString("com.parse.Data");
        } else {
            message = "";
        }

        JSONObject dataObj = null;

        try {
            JSONObject msgObject = new JSONObject(message);
            // A missing type yields -1, which matches neither PUSH_TYPE_MATCH nor
            // PUSH_TYPE_MESSAGE and falls to the generic branches.
            int type = msgObject.optInt("type", -1);

            if (pushes == null) {
                pushes = new HashSet<String>();
            }

            if (inAppNotifications == null) {
                inAppNotifications = new HashSet<String>();
            }

            boolean pushHasHappened = false;
            boolean pushWasInAppNotification = false;

            // optString returns "" when the key is absent. An empty id is never added to either
            // set, so deduplication does not apply to such pushes.
            String parsePushId = msgObject.optString("parsePushId");
            if (!parsePushId.equals("") && pushes.contains(parsePushId)) {
                pushHasHappened = true;
            }

            if (!parsePushId.equals("") && inAppNotifications.contains(parsePushId)) {
                pushWasInAppNotification = true;
            }

            Log.d("PushNotifications", "Class: " + className);
            Log.d("PushNotifications", "Message: " + message);
            Log.d("PushNotifications", "Type: " + type);
            Log.d("PushNotifications", "Push Happened Already: " + Boolean.toString(pushHasHappened));
            Log.d("PushNotifications", "App is open: " + Boolean.toString(ActiveActivitiesTracker.isAppOpen()));
            Log.d("PushNotifications", "In App Notification Made: " + Boolean.toString(pushWasInAppNotification));
            Log.d("PushNotifications", "Might notify in chat: " + Boolean.toString(might_notify_in_app_chat));
            Log.d("PushNotifications", "Parse Push Id: " + parsePushId);
            Log.d("PushNotificaitons", "Current Activity: " + ActiveActivitiesTracker.currentActivity);


            switch (className) {

                case "com.selrivik.bae.MainActivity":


                    try {
                        //If In App Changes Occur But Application Not Running -> Notification Shows
                        if (!pushWasInAppNotification && !ActiveActivitiesTracker.isAppOpen() && !pushHasHappened) {
                            Log.i("PushNotifications", "MainActivity was not running so we will let the push occur!");
                            super.onPushReceive(context, intent);
                            if (!parsePushId.equals("")) {
                                pushes.add(parsePushId);
                                // Right after the add, contains is true, so for any non-empty id
                                // this sets pushHasHappened to true.
                                if (!parsePushId.equals("") && pushes.contains(parsePushId)) {
                                    pushHasHappened = true;
                                } else {
                                    pushHasHappened = false;
                                }
                            }
                        }
                    } catch (ClassCastException e) {
                        e.printStackTrace();
                    }

                    // Whether or not a notification was posted, MainActivity is told to reload and
                    // refresh its status, and its unread state is rechecked. The cast holds
                    // because className matched MainActivity.
                    in_app_notification = true;

                    Intent reload = new Intent();
                    reload.setAction("reload");
                    context.sendBroadcast(reload);


                    Log.i("PushNotifications", "MainActivity");

                    ((MainActivity) context).areThereUnreadMessages();

                    Intent refreshMessages = new Intent();
                    refreshMessages.setAction("refreshStatus");
                    context.sendBroadcast(refreshMessages);


                    // For a match, the push must carry "object" and an "args" object holding
                    // matchId, otherUserName and otherUserId. getString throws JSONException when
                    // any of these is absent, which ends handling at the outer catch.
                    if (type == Globals.PUSH_TYPE_MATCH) {
                        MatchChatList.newMatchHappened = true;
                        Bundle args = new Bundle();
                        msgObject.getString("object");

                        JSONObject pushArgs = msgObject.optJSONObject("args");
                        if (pushArgs != null) {
                            boolean isMyFirstMatch = pushArgs.optBoolean("firstMatch");

                            args.putString("matchId", pushArgs.getString("matchId"));
                            args.putBoolean("firstMatch", pushArgs.optBoolean("firstMatch"));
                            args.putString("otherUserName", pushArgs.getString("otherUserName"));
                            args.putString("otherUserId", pushArgs.getString("otherUserId"));
                            args.putString("otherUserPic", pushArgs.optString("otherUserPic", null));

                            try {
                                final ParseUser currentUser = ParseUser.getCurrentUser();

                                if (isMyFirstMatch) {
                                    Utils.displayDialog(context, BaeDialogFragment.DIALOG_ID_BAE_NEW_MATCH, args);
                                } else {
                                    Utils.displayDialog(context, BaeDialogFragment.DIALOG_ID_BAE_NEW_MATCH, args);
                                }

                                Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                                if (vibrator != null && vibrator.hasVibrator()) {
                                    // The pattern is 0 ms delay, 250 ms on, 250 ms off, 250 ms on;
                                    // the -1 means no repeat. It vibrates only for an empty id or
                                    // one not yet posted as a system notification.
                                    if (parsePushId.equals("") || !pushes.contains(parsePushId)) {
                                        vibrator.vibrate(new long[]{0, 250, 250, 250}, -1);
                                    }
                                }

                                // Recording the id as in-app makes a later background delivery of
                                // the same push skip its system notification.
                                if (!parsePushId.equals("")) {
                                    inAppNotifications.add(parsePushId);
                                }

                                if (currentUser != null) {
                                    // The user is refreshed asynchronously, and on success the
                                    // fetched copy replaces MainActivity's currentUser.
                                    currentUser.fetchInBackground(new GetCallback<ParseUser>() {
                                        @Override
                                        public void done(ParseUser fetchedUser, ParseException e) {
                                            if (e == null) {
                                                ((MainActivity) context).currentUser = fetchedUser;
                                            } else {
                                                Crashlytics.logException(e);
                                                Log.e("PushNotifications", "Tried to refresh user because of new " +
                                                        "match! " + e.getCode() + ": " + e.getMessage());
                                            }
                                        }
                                    });
                                }
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Without args no dialog can be built, so the normal system
                            // notification is posted instead and recorded in pushes.
                            Log.e("PushNotifications", "Push args was null so could not do in app match " +
                                    "notification. Letting normal push happen!");
                            super.onPushReceive(context, intent);
                            if (!parsePushId.equals("")) {
                                pushes.add(parsePushId);
                                if (!parsePushId.equals("") && pushes.contains(parsePushId)) {
                                    pushHasHappened = true;
                                } else {
                                    pushHasHappened = false;
                                }
                            }
                        }
                    } else if (type == Globals.PUSH_TYPE_MESSAGE) {
                        // Message pushes go to the chat screen if it is the current activity, to
                        // MainActivity if the app is open, and otherwise become a system
                        // notification shown once per id.
                        might_notify_in_app_chat = true;

                        if ("com.selrivik.bae.ChatMessageListActivity".equals(ActiveActivitiesTracker.currentActivity)) {
                            Log.d("PushNotifications", "processing chat since it was the most recent activity!");
                            Intent chatReloadIntent = new Intent();
                            chatReloadIntent.setAction("reloadChat");
                            context.sendBroadcast(chatReloadIntent);
                        } else if (ActiveActivitiesTracker.isAppOpen()) {
                            Log.d("PushNotifications", "Alerting MainActivity of new message!");
                            Intent newMessageIntent = new Intent();
                            newMessageIntent.setAction("newMessage");
                            context.sendBroadcast(newMessageIntent);
                        } else {
                            Log.d("PushNotifications", "App is closed so we will let the push come through like " +
                                    "normal!");
                            if (!pushHasHappened) {
                                super.onPushReceive(context, intent);
                                if (!parsePushId.equals("")) {
                                    pushes.add(parsePushId);
                                    if (!parsePushId.equals("") && pushes.contains(parsePushId)) {
                                        pushHasHappened = true;
                                    } else {
                                        pushHasHappened = false;
                                    }
                                }
                            }
                        }

                        // The conversation list is told to update in all three routing cases.
                        Intent updateListView = new Intent();
                        updateListView.setAction("updateListView");
                        context.sendBroadcast(updateListView);
                    } else {
                        // Other push types produce a system notification once per non-empty id; an
                        // empty id posts every time.
                        if (!pushHasHappened) {
                            super.onPushReceive(context, intent);
                            if (!parsePushId.equals("")) {
                                pushes.add(parsePushId);
                                if (!parsePushId.equals("") && pushes.contains(parsePushId)) {
                                    pushHasHappened = true;
                                } else {
                                    pushHasHappened = false;
                                }
                            }
                        }
                    }

                    break;
                case "com.selrivik.bae.ChatMessageListActivity":

                    try {
                        //If In App Changes Occur But Application Not Running -> Notification Shows
                        if (!pushWasInAppNotification && !ActiveActivitiesTracker.isAppOpen() && !pushHasHappened) {
                            Log.i("PushNotifications", "ChatMessageListActivity was not running so we will let the " +
                                    "push occur!");

                            super.onPushReceive(context, intent);
                            if (!parsePushId.equals("")) {
                                pushes.add(parsePushId);
                                if (!parsePushId.equals("") && pushes.contains(parsePushId)) {
                                    pushHasHappened = true;
                                } else {
                                    pushHasHappened = false;
                                }
                            }
                        }
                    } catch (ClassCastException e) {
                        e.printStackTrace();
                    }

                    in_app_notification = true;

                    // The chat screen always reacts in-app, so the id is recorded to keep a later
                    // background delivery from notifying again.
                    if (!parsePushId.equals("")) {
                        inAppNotifications.add(parsePushId);
                        if (!parsePushId.equals("") && inAppNotifications.contains(parsePushId)) {
                            pushWasInAppNotification = true;
                        } else {
                            pushWasInAppNotification = false;
                        }
                    }
                    Intent chatReloadIntent = new Intent();
                    chatReloadIntent.setAction("reloadChat");
                    context.sendBroadcast(chatReloadIntent);

                    if (message != null && !message.equals("") && msgObject != null) {
                        // getJSONObject throws JSONException when "object" is missing, which ends
                        // handling at the outer catch.
                        dataObj = msgObject.getJSONObject("object");

                    }
                    if (dataObj != null) {
                        String matchId = dataObj.getString("matchId");
                        // When the push is for the match held in the match field, Parse's dismiss
                        // hook runs and every notification of this app is cancelled, not only this
                        // one.
                        if (matchId != null && match != null) {
                            if (match.getObjectId().equals(matchId)) {
                                super.onPushDismiss(context, intent);
                                ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                                        .cancelAll();
                                might_notify_in_app_chat = false;

                            }
                        }
                    }

                    break;
                case "android.app.ReceiverRestrictedContext":
                    Log.i("PushNotifications", "class name: " + className);
                    // Background delivery posts a system notification unless this id already had
                    // an in-app reaction, a chat screen may be showing it, or it was already
                    // posted.
                    if (!pushWasInAppNotification && !might_notify_in_app_chat && !pushHasHappened) {
                        Log.i("PushNotifications", "about to alert since it was not an in app notification");
                        super.onPushReceive(context, intent);
                        if (!parsePushId.equals("")) {
                            pushes.add(parsePushId);
                            if (!parsePushId.equals("") && pushes.contains(parsePushId)) {
                                pushHasHappened = true;
                            } else {
                                pushHasHappened = false;
                            }
                        }
                    } else {
                        Log.i("PushNotifications", "it was already an in app notification");
                    }


                    // Each background match push is counted as an "Account"/"Match" event on the
                    // application's analytics tracker and flags MatchChatList for a refresh.
                    if (type == Globals.PUSH_TYPE_MATCH) {
                        BaeApplication application = (BaeApplication) context.getApplicationContext();
                        MatchChatList.newMatchHappened = true;
                        Tracker mTracker = application.getDefaultTracker();
                        mTracker.send(new HitBuilders.EventBuilder().setCategory("Account").setAction
                                ("Match").build());
                        Log.i("PushNotifications", "tracked match!");
                    } else if (type == Globals.PUSH_TYPE_MESSAGE) {
                        if ("com.selrivik.bae.ChatMessageListActivity".equals(ActiveActivitiesTracker.currentActivity)) {
                            Log.d("PushNotifications", "processing chat since it was the most recent activity!");

                            Intent chatReloadIntent2 = new Intent();
                            chatReloadIntent2.setAction("reloadChat");
                            context.sendBroadcast(chatReloadIntent2);
                        } else if (ActiveActivitiesTracker.isAppOpen()) {
                            Log.d("PushNotifications", "Alerting MainActivity of new message!");

                            Intent newMessageIntent = new Intent();
                            newMessageIntent.setAction("newMessage");
                            context.sendBroadcast(newMessageIntent);
                        } else {
                            Log.d("PushNotifications", "App is closed so we will let the push come through like " +
                                    "normal!");
                            if (!pushHasHappened) {
                                super.onPushReceive(context, intent);
                                if (!parsePushId.equals("")) {
                                    pushes.add(parsePushId);
                                    if (!parsePushId.equals("") && pushes.contains(parsePushId)) {
                                        pushHasHappened = true;
                                    } else {
                                        pushHasHappened = false;
                                    }
                                }
                            }
                        }

                        Intent updateListView = new Intent();
                        updateListView.setAction("updateListView");
                        context.sendBroadcast(updateListView);
                    }

                    // This records the id as in-app only if the system notification was suppressed
                    // by might_notify_in_app_chat. For example, with the flag set and the app
                    // open, no post happens, so pushHasHappened stays false and the id is added.
                    if (might_notify_in_app_chat && !pushWasInAppNotification && !pushHasHappened && type == Globals.PUSH_TYPE_MESSAGE) {

                        if (!parsePushId.equals("")) {
                            inAppNotifications.add(parsePushId);
                            if (!parsePushId.equals("") && inAppNotifications.contains(parsePushId)) {
                                pushWasInAppNotification = true;
                            } else {
                                pushWasInAppNotification = false;
                            }
                        }
                    }

                    // The shared flags are reset here so the next background push starts without
                    // in-app suppression.
                    in_app_notification = false;
                    might_notify_in_app_chat = false;
                    pushHappened = false;

                    break;

                default:
                    Log.i("PushNotifications", "class name: " + className);
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    @Override
    public void onPushOpen(Context context, Intent intent) {


        // Parse's default open handling runs first; the push is then handed to Apptentive, which
        // checks whether it owns it.
        super.onPushOpen(context, intent);

        Apptentive.setPendingPushNotification(context, intent);


        String className = context.getClass().getName();


        final Bundle extras = intent.getExtras();
        String message;
        if (extras != null) {
            message = extras.getString("com.parse.Data");
        } else {
            message = "";
        }
        BaeApplication application = (BaeApplication) context.getApplicationContext();
        String mixpanelProjectToken = application.mixpanelToken;
        // The Mixpanel instance is built from the application's token on every open and kept in
        // the mixpanel field.
        mixpanel = MixpanelAPI.getInstance(context, mixpanelProjectToken);

        switch (className) {

            // Opens delivered through either activity context are not tracked; only the restricted
            // receiver context reaches the tracking branch.
            case "com.selrivik.bae.MainActivity":
            case "com.selrivik.bae.ChatMessageListActivity":
                break;
            case "android.app.ReceiverRestrictedContext":
                try {
                    JSONObject msgObject = new JSONObject(message);
                    // The tracking properties are the push type (-1 when absent) and its source,
                    // which is "Apptentive" when that SDK recognises the intent and "Parse"
                    // otherwise.
                    int type = msgObject.optInt("type", -1);
                    JSONObject params = new JSONObject();
                    params.put("Type", type);

                    boolean isApptentivePushNotification = Apptentive.isApptentivePushNotification(intent);

                    if (isApptentivePushNotification) {
                        params.put("Source", "Apptentive");
                    } else {
                        params.put("Source", "Parse");
                    }


                    MixpanelHelper.trackPushOpen(context, params);


                    break;
                } catch (JSONException e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                    break;
                }
            default:
                Log.i("PushNotifications", "class name: " + className);
                break;
        }

        Log.i("PushNotifications", "Opened Notification!");
    }

    @Override
    public void onPushDismiss(Context context, Intent intent) {
        super.onPushDismiss(context, intent);

        Log.i("PushNotifications", "Dismissed Notification!");
    }

    @Override
    public int getSmallIconId(Context context, Intent intent) {
        return R.drawable.bae_push_logo;
    }

    /**
     * Parse's notification builder calls this hook, so it returns whatever onReceive loaded
     * beforehand, or null if nothing was loaded.
     */
    @Override
    protected Bitmap getLargeIcon(Context context, Intent intent) {
        return largeIcon;
    }

    /**
     * Besides reading the "largeIconUri" key, this call resets largeIcon and largeIconLoaded as a
     * side effect. It returns null when the key is absent or the JSON cannot be parsed.
     */
    public String getLargeIconUri(Context context, Intent intent) {
        String largeIconUri = null;

        final Bundle extras = intent.getExtras();
        String message;
        if (extras != null) {
            message = extras.getString("com.parse.Data");
        } else {
            message = "";
        }


        largeIcon = null;
        largeIconLoaded = false;

        synchronized (new Object()) {
            try {
                JSONObject msgObject = new JSONObject(message);
                largeIconUri = msgObject.optString("largeIconUri", null);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return largeIconUri;
    }

    @Override
    protected Notification getNotification(Context context, Intent intent) {
        Notification n = super.getNotification(context, intent);
        // The color field exists only from API 21. The null check covers the case where Parse
        // builds no notification for this push.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && n != null) {
            n.color = context.getResources().getColor(R.color.bae_blue);
        }
        return n;
    }
}
