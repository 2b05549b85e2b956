/*
 * Robolectric tests that run the app through its screens against the local backend, then read back
 * what was stored. The session test creates users and a match over REST through Backend and logs
 * one user in. It swipes right and then left on the deck, opens the only match from the messages
 * list, sends a first message and sends the chat to the background. It then checks that the
 * counters from that session were added to the user's running totals. ActiveActivitiesTracker
 * keeps its state in statics, so setUp clears them before each test, and the lifecycle calls are
 * made by hand in device order so the session starts and ends where the test expects. The referrer
 * test broadcasts an install referrer and reads what Mixpanel's receiver stored.
 */
package com.selrivik.bae;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.lorentzos.flingswipe.SwipeFlingAdapterView;
import com.parse.ParseTestAccess;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.time.Instant;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test so each one starts with the tracker's counters and flags at zero,
        // whatever an earlier test left behind.
        newSession();
    }

    @After
    public void tearDown() {
        // Runs even when a test fails, so the next test logs in through Parse again instead of
        // carrying over this one's client state.
        ParseTestAccess.reset();
    }

    @Test
    public void sessionWithTwoSwipesAndAFirstMessageIsSavedToTheUser() throws Exception {
        JSONObject place = Backend.somewhere();
        // Starting totals: 4 sessions, 10 chats, 7 right and 2 left swipes. After one right swipe,
        // one left swipe and one first message, the expected result is 5, 11, 8 and 3.
        JSONObject me = user(place, "Max", "male", new JSONObject().put("totalSessionCount", 4)
                .put("totalChatsStarted", 10).put("totalRightSwipesSinceFirstRecordedSession", 7)
                .put("totalLeftSwipesSinceFirstRecordedSession", 2));
        // The place is copied through toString so that moving 0.007 degrees north does not change
        // the original place object, which is still used for Max.
        JSONObject near = new JSONObject(place.toString()).put("latitude", place.getDouble("latitude") + 0.007);
        user(near, "Ann", "female", new JSONObject());
        user(near, "Bea", "female", new JSONObject());
        // Cy lives at a separate place, so she never shows as a card; she is only reachable
        // through the match made below.
        JSONObject cy = user(Backend.somewhere(), "Cy", "female", new JSONObject());
        String meId = me.getString("objectId");
        String matchId = match(meId, cy.getString("objectId"));

        // Marks both swipe tutorials as seen so that the card clicks below go straight to the
        // deck.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("swipeLeftTutorial", true).putBoolean("swipeRightTutorial", true).commit();
        Backend.logIn(me);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // setup() does not give the window focus, and the tracker keeps an isWindowFocused flag,
        // so focus is given here the way a device would.
        main.windowFocusChanged(true);
        SwipeFlingAdapterView deck = (SwipeFlingAdapterView) main.get().findViewById(R.id.bae_swipe);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main.get());
        // Two cards (Ann and Bea), a listener on the top card, a stored swipe count and a current
        // user with no unsaved changes. Only then do the swipe counters start from a saved state.
        Backend.waitFor(() -> deck.getChildCount() == 2 && deck.getTopCardListener() != null
                && prefs.contains("swipesLeft") && !ParseUser.getCurrentUser().isDirty(), 20000);

        main.get().findViewById(R.id.cardYes).performClick();
        // Lets the fling animation finish so the liked card leaves the stack.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The second click needs the next card's listener in place, or the left swipe would not be
        // counted.
        Backend.waitFor(() -> deck.getTopCardListener() != null, 10000);
        main.get().findViewById(R.id.cardNo).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The per-session swipe counts reach the backend one by one; waiting for both keeps the
        // later totals from being checked too early.
        Backend.waitFor(() -> Backend.get("_User", meId).optInt("totalLeftSwipes") == 1
                && Backend.get("_User", meId).optInt("totalRightSwipes") == 1, 20000);

        // The matches list in the right menu opens the chat, which covers MainActivity.
        main.get().findViewById(R.id.messagesIcon).performClick();
        // The matches fragment is attached later and may not have a view yet, so matches() returns
        // null until it is ready; the one row is the match with Cy.
        Backend.waitFor(() -> matches(main.get()) != null && matches(main.get()).getCount() == 1, 20000);
        ListView matches = matches(main.get());
        // Robolectric does not lay out views by itself, so the list is measured and laid out here.
        // Without that, getChildAt(0) would be null and there would be nothing to click.
        matches.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        matches.layout(0, 0, 1080, 1920);
        matches.performItemClick(matches.getChildAt(0), 0, 0);
        // Robolectric records the started activity instead of launching it, so the test reads the
        // intent and builds the chat screen from it.
        Intent open = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(matchId, open.getStringExtra("matchId"));
        // Order of a real switch: the old screen pauses and loses focus, the new one comes up and
        // gains focus, and only then does the old one stop. This keeps the tracker's count of
        // active screens above zero so the session does not end.
        main.pause();
        main.windowFocusChanged(false);
        ActivityController<ChatMessageListActivity> chat = Robolectric.buildActivity(ChatMessageListActivity.class, open).setup();
        chat.windowFocusChanged(true);
        main.stop();
        ((EditText) chat.get().findViewById(R.id.editChatMessage)).setText("Hi Cy");
        chat.get().findViewById(R.id.sendButton).performClick();
        // The static counter goes from the loaded 10 to 11 when the first message of this match is
        // sent.
        Backend.waitFor(() -> ActiveActivitiesTracker.totalChatsStarted == 11, 20000);

        // Home: the chat loses focus and stops; the session ends.
        chat.pause();
        // With focus gone and the last active screen stopped, the tracker sees the app in the
        // background and saves the session.
        chat.windowFocusChanged(false);
        chat.stop();
        // The session count going from 4 to 5 marks that the end-of-session save reached the
        // backend; the other totals are read from that same object.
        Backend.waitFor(() -> Backend.get("_User", meId).optInt("totalSessionCount") == 5, 20000);
        JSONObject saved = Backend.get("_User", meId);
        assertEquals(11, saved.getInt("totalChatsStarted"));
        assertEquals(8, saved.getInt("totalRightSwipesSinceFirstRecordedSession"));
        assertEquals(3, saved.getInt("totalLeftSwipesSinceFirstRecordedSession"));
    }

    @Test
    public void installReferrerReachesMixpanelsReceiver() {
        // The broadcast carries a URL-encoded referrer; the receiver is expected to split it into
        // utm fields and decode "%20" to a space.
        Application app = RuntimeEnvironment.getApplication();
        Intent referral = new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source=play&utm_medium=banner&utm_campaign=spring%20sale");
        app.sendBroadcast(referral.setPackage(app.getPackageName()));   // as the Play Store does after install
        // Delivers the broadcast, which is queued on the main looper, before the stored values are
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        // The file name is the preferences file where Mixpanel's receiver keeps the referral
        // fields; mode 0 is MODE_PRIVATE.
        SharedPreferences info = app.getSharedPreferences("com.mixpanel.android.mpmetrics.ReferralInfo", 0);
        assertEquals("play", info.getString("utm_source", null));
        assertEquals("banner", info.getString("utm_medium", null));
        assertEquals("spring sale", info.getString("utm_campaign", null));
    }

    /** The right menu's matches list, once it is shown. */
    private static ListView matches(MainActivity main) {
        // Returns null until the fragment tagged "matches" exists and has built its view; callers
        // poll on this.
        Fragment list = main.getSupportFragmentManager().findFragmentByTag("matches");
        return list != null && list.getView() != null ? ((MatchChatList) list).getListView() : null;
    }

    /**
     * The tracker's state lives as long as the process; screens that earlier tests left started would keep the
     * session from starting. Clears it as a fresh process starts.
     */
    private static void newSession() throws Exception {
        // The active-screen counter is not reachable directly, so it is zeroed through reflection;
        // the null target works because the field is static.
        Field active = ActiveActivitiesTracker.class.getDeclaredField("sActiveActivities");
        active.setAccessible(true);
        active.setInt(null, 0);
        ActiveActivitiesTracker.isAppInForeground = false;
        ActiveActivitiesTracker.isAppWentToBg = false;
        ActiveActivitiesTracker.isWindowFocused = false;
        ActiveActivitiesTracker.isBackPressed = false;
        ActiveActivitiesTracker.isGettingPicture = false;
        ActiveActivitiesTracker.totalYesSwipesInSession = 0;
        ActiveActivitiesTracker.totalNoSwipesInSession = 0;
        // Set to null rather than emptied, as in a fresh process where nothing has been viewed
        // yet.
        ActiveActivitiesTracker.profilesViewed = null;
    }

    /** A user at the place, 30 years old, with three pictures and swipes to spend. */
    private static JSONObject user(JSONObject place, String name, String gender, JSONObject fields) throws Exception {
        // Writes into the given object, so any statistics the caller put there are saved with the
        // profile. enabledForSwiping is a Parse Date one hour ahead, and the three pictures are
        // one profilePicture plus two in profilePictures, matching numberOfPics.
        fields.put("name", name).put("age", 30).put("gender", gender).put("Location", place)
                .put("swipesLeft", 5).put("enabledForSwiping", new JSONObject().put("__type", "Date")
                        .put("iso", Instant.now().plusSeconds(3600).toString()))
                .put("profilePicture", Backend.picture())
                .put("profilePictures", new JSONArray().put(Backend.picture()).put(Backend.picture()))
                .put("numberOfPics", 3);
        return Backend.newUser(fields);
    }

    /** A match of the two users with no message yet, readable and writable by both. */
    private static String match(String a, String b) throws Exception {
        // Each user gets read and write access keyed by objectId, so either one can load and
        // update the match.
        JSONObject acl = new JSONObject().put(a, new JSONObject().put("read", true).put("write", true))
                .put(b, new JSONObject().put("read", true).put("write", true));
        // An empty message list, a zero count and zero badges for both users make this look like a
        // match where nobody has written yet, so a first message counts as a chat started.
        JSONObject match = Backend.rest("POST", "classes/Match", new JSONObject()
                .put("users", new JSONArray().put(Backend.pointer("_User", a)).put(Backend.pointer("_User", b)))
                .put("messages", new JSONArray()).put("messagesCount", 0).put("unread", new JSONArray())
                .put("badgesInfo", new JSONObject().put(a, 0).put(b, 0)).put("ACL", acl));
        return match.getString("objectId");
    }
}
