/*
 * Each test creates users on the local backend through Backend, logs one in and starts
 * MainActivity under Robolectric. It then clicks the deck's yes and no buttons and polls the
 * backend or the screen until the expected state appears. start, startWithCards and swipeDone are
 * shared steps that must run in that order: cards and a settled user come first, then a click,
 * then the fling animation. The activity is kept in controller so tearDown can shut it down, and
 * ParseTestAccess.reset() runs after every test. The timer test never opens a screen and drives
 * the refill alarm with a broadcast alone.
 */
package com.selrivik.bae;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.TextView;

import com.lorentzos.flingswipe.SwipeFlingAdapterView;
import com.parse.ParseCloud;
import com.parse.ParseTestAccess;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The swipe deck of MainActivity against the local backend: cards, like, dislike, match, quota, timer, location. */
@RunWith(RobolectricTestRunner.class)
public class SwipeDeckTest {

    /**
     * Null in tests that never start the activity, such as the timer test; tearDown checks for
     * that.
     */
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        if (controller != null) {
            // Runs the rest of the lifecycle so the activity's work does not carry over into the
            // next test.
            controller.pause().stop().destroy();
        }
        ParseTestAccess.reset();
    }

    @Test
    public void nearbyUsersShowAsCardsWithNameAndAge() throws Exception {
        JSONObject place = Backend.somewhere();
        JSONObject me = user(place, "Max", 30, "male", 3, 5);
        user(near(place), "Ann", 24, "female", 3, 0);
        user(near(place), "Bea", 27, "female", 3, 0);

        MainActivity main = start(me);
        SwipeFlingAdapterView deck = (SwipeFlingAdapterView) main.findViewById(R.id.bae_swipe);
        // Ann and Bea are the only users near Max, so the deck should hold exactly two cards.
        Backend.waitFor(() -> deck.getChildCount() == 2, 20000);
        // Longer than the 2 s after which a nearly empty deck asks for more users.
        Backend.settle(3000);

        List<String> shown = new ArrayList<>();
        for (int i = 0; i < deck.getChildCount(); i++) {
            // Each card's label reads "name, age", for example "Ann, 24".
            shown.add(((TextView) deck.getChildAt(i).findViewById(R.id.NameAndAge)).getText().toString());
        }
        // The list of labels is the failure message, so a wrong order or a missing name shows up
        // in the report.
        assertTrue(shown.toString(), shown.contains("Ann, 24") && shown.contains("Bea, 27"));
        assertEquals(View.VISIBLE, deck.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.no_users_nearby).getVisibility());
    }

    @Test
    public void cardYesLikesTheTopUserAndLowersTheCount() throws Exception {
        JSONObject place = Backend.somewhere();
        JSONObject me = user(place, "Max", 30, "male", 3, 5);
        JSONObject ann = user(near(place), "Ann", 24, "female", 3, 0);

        MainActivity main = startWithCards(me);
        main.findViewById(R.id.cardYes).performClick();
        swipeDone();

        // The like and the lower swipe count are saved apart, so each is polled on its own.
        Backend.waitFor(() -> ids(me, "likes").contains(ann.getString("objectId")), 20000);
        // Starting from 5 swipes, one like leaves 4.
        Backend.waitFor(() -> Backend.get("_User", me.getString("objectId")).getInt("swipesLeft") == 4, 20000);
    }

    @Test
    public void cardNoDislikesSoUsersNearbyNoLongerReturnsThatUser() throws Exception {
        JSONObject place = Backend.somewhere();
        JSONObject me = user(place, "Max", 30, "male", 3, 5);
        JSONObject ann = user(near(place), "Ann", 24, "female", 3, 0);

        MainActivity main = startWithCards(me);
        main.findViewById(R.id.cardNo).performClick();
        swipeDone();

        Backend.waitFor(() -> ids(me, "dislikes").contains(ann.getString("objectId")), 20000);
        // Runs as the logged-in Max. Ann is the only user nearby, so once she is disliked the
        // result must be empty.
        List<ParseUser> nearby = ParseCloud.callFunction("usersNearby", new HashMap<String, Object>());
        assertEquals(0, nearby.size());
    }

    @Test
    public void likeOfUserWhoLikedBackMakesAMatch() throws Exception {
        JSONObject place = Backend.somewhere();
        JSONObject me = user(place, "Max", 30, "male", 3, 5);
        JSONObject ann = user(near(place), "Ann", 24, "female", 3, 0);
        // Ann already likes Max, so Max's like is the second half of a match.
        Backend.update("_User", ann.getString("objectId"),
                new JSONObject().put("likes", new JSONArray().put(me.getString("objectId"))));

        MainActivity main = startWithCards(me);
        main.findViewById(R.id.cardYes).performClick();
        swipeDone();

        // $all with both pointers finds a Match that contains both users in any order; exactly one
        // must exist.
        JSONObject both = new JSONObject().put("$all", new JSONArray()
                .put(Backend.pointer("_User", me.getString("objectId")))
                .put(Backend.pointer("_User", ann.getString("objectId"))));
        Backend.waitFor(() -> Backend.find("Match", new JSONObject().put("users", both)).length() == 1, 20000);
    }

    @Test
    public void rightSwipeWithNoSwipesLeftShowsTheCountdown() throws Exception {
        JSONObject place = Backend.somewhere();
        // Zero swipes left, so a right swipe must be refused.
        JSONObject me = user(place, "Max", 30, "male", 3, 0);
        JSONObject ann = user(near(place), "Ann", 24, "female", 3, 0);

        MainActivity main = startWithCards(me);
        main.findViewById(R.id.cardYes).performClick();
        swipeDone();

        // The dialog is shown asynchronously; id 29 is the one whose layout has the timeLeft
        // countdown.
        Backend.waitFor(() -> dialog(main) != null && dialog(main).dialog_id == 29, 10000);
        TextView timeLeft = (TextView) dialog(main).getDialog().findViewById(R.id.timeLeft);
        // The refill is an hour away (user()).
        Backend.waitFor(() -> timeLeft.getText().toString().matches("00:[0-5][0-9]:[0-5][0-9]")
                && !timeLeft.getText().toString().equals("00:00:00"), 10000);
        // The refused swipe must not have saved a like.
        assertFalse(ids(me, "likes").contains(ann.getString("objectId")));
    }

    @Test
    public void userWithFewerThanThreePicturesGetsDialog22() throws Exception {
        JSONObject place = Backend.somewhere();
        // Two pictures means a profilePicture plus one extra, below the three that allow swiping.
        JSONObject me = user(place, "Max", 30, "male", 2, 5);
        JSONObject ann = user(near(place), "Ann", 24, "female", 3, 0);

        MainActivity main = startWithCards(me);
        main.findViewById(R.id.cardYes).performClick();
        swipeDone();

        Backend.waitFor(() -> dialog(main) != null && dialog(main).dialog_id == 22, 10000);
        // As with the quota, the refused swipe leaves likes without Ann.
        assertFalse(ids(me, "likes").contains(ann.getString("objectId")));
    }

    @Test
    public void timerNotificationIsPostedOnlyWithTimerNotificationsOn() throws Exception {
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);

        timerRunsOut(userWithTimerNotifications(false));
        // The first user turned timer notifications off, so nothing may be posted.
        assertEquals(0, shadowOf(notifications).size());

        timerRunsOut(userWithTimerNotifications(true));
        // The count covers both runs, so 1 also shows that the first run posted nothing. The
        // notification is found under the id 1 that the alarm intent carries.
        assertEquals(1, shadowOf(notifications).size());
        assertEquals("Time to Swipe!", shadowOf(shadowOf(notifications).getNotification(1)).getContentTitle());
    }

    @Test
    public void foundLocationIsSavedAndBringsTheNeighboursCards() throws Exception {
        JSONObject place = Backend.somewhere();
        // Max has no saved Location, so the location found on the device is the only place his
        // neighbours can come from.
        JSONObject me = user(null, "Max", 30, "male", 3, 5);
        user(near(place), "Ann", 24, "female", 3, 0);
        // Grants both location permissions and gives the GPS provider a last known fix at the
        // place, so that a location lookup returns that fix.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(place.getDouble("latitude"));
        here.setLongitude(place.getDouble("longitude"));
        here.setTime(System.currentTimeMillis());
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        Backend.logIn(me);
        // Not yet visible: until cards come, the searching panel's spinner keeps the looper busy.
        controller = Robolectric.buildActivity(MainActivity.class).create().start().postCreate(null).resume();
        MainActivity main = controller.get();
        // Reports both permissions as granted; 0 is PackageManager.PERMISSION_GRANTED.
        main.onRequestPermissionsResult(0, new String[] {Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, new int[] {0, 0});
        controller.visible();

        SwipeFlingAdapterView deck = (SwipeFlingAdapterView) main.findViewById(R.id.bae_swipe);
        // One card, Ann, can only appear once Max's found location has been used to look for
        // neighbours.
        Backend.waitFor(() -> deck.getChildCount() == 1, 20000);
        JSONObject saved = Backend.get("_User", me.getString("objectId")).getJSONObject("Location");
        // The saved latitude must match the device fix to within 1e-6 degrees.
        assertEquals(place.getDouble("latitude"), saved.getDouble("latitude"), 1e-6);
    }

    /** Logs the user in and starts the swipe screen with both swipe tutorials already seen. */
    private MainActivity start(JSONObject me) throws Exception {
        // commit() writes at once, so the flags are set before the activity reads them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("swipeLeftTutorial", true).putBoolean("swipeRightTutorial", true).commit();
        Backend.logIn(me);
        // setup() runs create, start, postCreate, resume and visible in one call.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** Starts the swipe screen and waits for its one card and for the swipe count set up from the config. */
    private MainActivity startWithCards(JSONObject me) throws Exception {
        MainActivity main = start(me);
        SwipeFlingAdapterView deck = (SwipeFlingAdapterView) main.findViewById(R.id.bae_swipe);
        // Waits for one card with its listener, a swipe count stored from the config and a current
        // user with no unsaved changes.
        Backend.waitFor(() -> deck.getChildCount() == 1 && deck.getTopCardListener() != null
                && PreferenceManager.getDefaultSharedPreferences(main).contains("swipesLeft")
                && !ParseUser.getCurrentUser().isDirty(), 20000);
        // The user's own save of the count is still on its way: let it land before a swipe changes the count.
        Backend.settle(1000);
        // Callers can now click yes or no and the count they check starts from the saved value.
        return main;
    }

    /** Lets the fling animation end, so the card leaves the stack. */
    private static void swipeDone() {
        // Runs one second of main-looper time, which covers the animation.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /**
     * Returns null while no dialog is shown; it looks in the platform fragment manager, not the
     * support one, under the shared dialog tag.
     */
    private static BaeDialogFragment dialog(MainActivity main) {
        return (BaeDialogFragment) main.getFragmentManager()
                .findFragmentByTag(main.getString(R.string.dialog_fragment_tag_general));
    }

    /** The user ids in an array column (likes, dislikes) of the user on the backend. */
    private static List<Object> ids(JSONObject user, String column) throws Exception {
        // optJSONArray gives null when the column is missing, and the loop condition turns that
        // into an empty list.
        JSONArray array = Backend.get("_User", user.getString("objectId")).optJSONArray(column);
        List<Object> ids = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            ids.add(array.get(i));
        }
        return ids;
    }

    /**
     * A user at the place (none when null) with the given number of pictures and swipes left; the
     * next refill is an hour away.
     */
    private static JSONObject user(JSONObject place, String name, int age, String gender, int pictures, int swipesLeft)
            throws Exception {
        // enabledForSwiping is a Parse Date one hour from now; the countdown test relies on it
        // being under an hour.
        JSONObject fields = new JSONObject().put("name", name).put("age", age).put("gender", gender)
                .put("swipesLeft", swipesLeft).put("enabledForSwiping", new JSONObject().put("__type", "Date")
                        .put("iso", Instant.now().plusSeconds(3600).toString()));
        if (place != null) {
            fields.put("Location", place);
        }
        // The pictures are split into one profilePicture plus pictures minus one in
        // profilePictures: 3 gives 1 plus 2, and 2 gives 1 plus 1. Zero leaves out both fields.
        if (pictures > 0) {
            fields.put("profilePicture", Backend.picture());
            JSONArray more = new JSONArray();
            for (int i = 1; i < pictures; i++) {
                more.put(Backend.picture());
            }
            fields.put("profilePictures", more);
        }
        return Backend.newUser(fields);
    }

    /** A point about half a mile north of the place. */
    private static JSONObject near(JSONObject place) throws Exception {
        // Adding 0.007 degrees of latitude is about 780 m. The copy made through toString leaves
        // the given place unchanged.
        return new JSONObject(place.toString()).put("latitude", place.getDouble("latitude") + 0.007);
    }

    private static JSONObject userWithTimerNotifications(boolean on) throws Exception {
        // Only a name is given; the settings pointer read next is expected on the user as the
        // backend saved it.
        JSONObject user = Backend.newUser(new JSONObject().put("name", "Max"));
        String settings = Backend.get("_User", user.getString("objectId")).getJSONObject("settings").getString("objectId");
        // The timerNotifications flag is written on the backend; timerRunsOut fetches it into the
        // client before the alarm goes off.
        Backend.update("Settings", settings, new JSONObject().put("timerNotifications", on));
        return user;
    }

    /** The user is logged in and the refill alarm goes off, as MainActivity schedules it, with no screen open. */
    private static void timerRunsOut(JSONObject user) throws Exception {
        // Fetches the settings so the local copy of the logged-in user has the flag set on the
        // backend.
        Backend.logIn(user).getParseObject("settings").fetch();
        Context app = RuntimeEnvironment.getApplication();
        // The alarm intent carries the notification and its id 1 as extras; the receiver for this
        // action posts it.
        Intent alarm = new Intent("com.selrivik.bae.MainActivity")
                .putExtra(BaeLocalNotificationPublisher.NOTIFICATION_ID, 1)
                .putExtra(BaeLocalNotificationPublisher.NOTIFICATION, new NotificationCompat.Builder(app)
                        .setContentTitle("Time to Swipe!").setSmallIcon(R.drawable.bae_push_logo).build());
        app.sendBroadcast(alarm);
        // Runs the queued broadcast before the test counts notifications.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
