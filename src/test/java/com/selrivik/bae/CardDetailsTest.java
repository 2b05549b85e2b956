/*
 * Drives the profile details screen and the swipe deck under Robolectric against the backend that
 * Backend reaches. openDetails seeds a viewer and a card user with three pictures and four
 * ProfilePrivacy rows, logs the viewer in and loads a BaeSwipeCard. It then starts
 * BaeSwipeCardInfoActivity with the extras built by detailsIntent. The tests read views, press
 * buttons and check the stored records. The like and dislike test starts MainActivity instead and
 * uses answerDetails to pass the details screen's result back. The helpers fill the controller
 * fields and the two ids, which tearDown and the assertions then read.
 */
package com.selrivik.bae;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorentzos.flingswipe.SwipeFlingAdapterView;
import com.parse.ParseTestAccess;
import com.parse.ParseUser;
import com.selrivik.bae.view.TouchImageView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CardDetailsTest {

    /**
     * Set by openDetails so that tearDown can destroy the details screen; it stays null in tests
     * that never open it.
     */
    private ActivityController<BaeSwipeCardInfoActivity> controller;
    /**
     * Set only by the like and dislike test; tearDown destroys it when it is present.
     */
    private ActivityController<MainActivity> mainController;
    /**
     * Ids of the logged-in viewer (this field) and the card user (next), filled by openDetails;
     * the flag test matches the stored Report against both.
     */
    private String meId;
    private String annId;

    @After
    public void tearDown() {
        // Runs after every test, including failed ones: destroys whichever activities were built,
        // then calls ParseTestAccess.reset() last.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (mainController != null) {
            mainController.pause().stop().destroy();
        }
        ParseTestAccess.reset();
    }

    @Test
    public void detailsShowNameAgeAboutPublicInfoAndPictures() throws Exception {
        // The card user has one profilePicture plus two profilePictures, so the pager must hold 3
        // pages. Only the names of the two privacy rows stored with showAsPublic true are asserted
        // on screen, while the hometown and occupation rows must be GONE.
        BaeSwipeCardInfoActivity details = openDetails();

        assertEquals("Ann, 24", text(details, R.id.bae_swipe_name_and_age));
        assertEquals("Likes hiking.", text(details, R.id.description));
        assertEquals(View.VISIBLE, details.findViewById(R.id.description_layout).getVisibility());
        assertEquals("Springfield", text(details, R.id.locationtext));
        assertEquals(View.VISIBLE, details.findViewById(R.id.currentLocation).getVisibility());
        assertEquals("State U", text(details, R.id.schooltext));
        assertEquals(View.VISIBLE, details.findViewById(R.id.school).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.hometown).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.occupation).getVisibility());
        ViewPager pager = (ViewPager) details.findViewById(R.id.bae_swipe_pic_pager);
        assertEquals(3, pager.getAdapter().getCount());
        // The adapter's static URIS must equal the list the intent carried in "pics", element by
        // element and in the same order, as List.equals compares.
        assertEquals(details.getIntent().getStringArrayListExtra("pics"), ProfilePictureFragmentAdapter.URIS);
    }

    @Test
    public void flagConfirmedReportsTheUserAndShowsTheToast() throws Exception {
        BaeSwipeCardInfoActivity details = openDetails();

        // Clicking flag posts a confirmation dialog. Idling the main looper lets it show, so
        // getLatestDialog returns it before its positive button is pressed.
        details.findViewById(R.id.flag).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        // The test polls for the toast instead of asserting at once, since the toast only shows up
        // after the report call returns.
        Backend.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 20000);

        assertEquals("You have successfully flagged this user!", ShadowToast.getTextOfLatestToast());
        // Exactly one Report row for the card user, with the viewer as reporterId, shows that one
        // confirmed flag wrote one record.
        JSONArray reports = Backend.find("Report", new JSONObject().put("userId", annId));
        assertEquals(1, reports.length());
        assertEquals(meId, reports.getJSONObject(0).getString("reporterId"));
    }

    @Test
    public void tappingAPictureOpensItFullScreenWhereAZoomedPicturePansAndATapClosesIt() throws Exception {
        BaeSwipeCardInfoActivity details = openDetails();
        ViewPager pager = (ViewPager) details.findViewById(R.id.bae_swipe_pic_pager);
        // Page 1 is chosen so that both the full-screen start position and the later drag back to
        // page 0 can be checked; passing false makes the move immediate.
        pager.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();

        // shownPage picks the child whose left edge equals the pager's scrollX, which is the
        // visible page.
        shownPage(pager).performClick();
        // The click must start FullScreenViewActivity with position 1 and the same picture list
        // under "filePaths".
        Intent next = shadowOf(details).getNextStartedActivity();
        assertEquals(FullScreenViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("position", -1));
        assertEquals(details.getIntent().getStringArrayListExtra("pics"), next.getSerializableExtra("filePaths"));

        // The captured intent is fed to a real activity, so its own pager must open at the passed
        // position.
        FullScreenViewActivity full = Robolectric.buildActivity(FullScreenViewActivity.class, next).setup().get();
        // The first child of the content view is taken to be the full-screen ViewPager.
        ViewPager fullPager = (ViewPager) ((ViewGroup) full.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(1, fullPager.getCurrentItem());
        TouchImageView image = (TouchImageView) shownPage(fullPager).findViewById(R.id.imgDisplay);

        // At zoom 1 a sideways drag turns the page; zoomed by a pinch, the picture takes the drag.
        drag(fullPager, 150);
        assertEquals(0, fullPager.getCurrentItem());
        fullPager.setCurrentItem(1, false);
        // pinchOut acts on the image, so the test first waits until the image has a drawable.
        Backend.waitFor(() -> image.getDrawable() != null, 20000);
        // After the pinch spreads the fingers from 200 to 400 px apart, the same 150 px drag must
        // leave the pager on page 1.
        pinchOut(image);
        drag(fullPager, 150);
        assertEquals(1, fullPager.getCurrentItem());

        // A single tap on the picture must finish the full-screen activity.
        image.performClick();
        assertTrue(full.isFinishing());
    }

    @Test
    public void likeAndDislikeFromTheDetailsSwipeTheCardOnMainActivity() throws Exception {
        // Three users share one place: the logged-in viewer and two cards, so the deck is expected
        // to hold exactly 2 cards.
        JSONObject place = Backend.somewhere();
        JSONObject me = swiper(place, "Max", 30, "male");
        swiper(place, "Ann", 24, "female");
        swiper(place, "Bea", 27, "female");
        // Marks both swipe tutorials as already seen before MainActivity is set up.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("swipeLeftTutorial", true).putBoolean("swipeRightTutorial", true).commit();
        Backend.logIn(me);
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainController.get();
        SwipeFlingAdapterView deck = (SwipeFlingAdapterView) main.findViewById(R.id.bae_swipe);
        // Before any button is pressed, waits until both cards are shown, the top card has a
        // listener, swipesLeft is stored locally and the current user has no unsaved changes.
        Backend.waitFor(() -> deck.getChildCount() == 2 && deck.getTopCardListener() != null
                && PreferenceManager.getDefaultSharedPreferences(main).contains("swipesLeft")
                && !ParseUser.getCurrentUser().isDirty(), 20000);

        // Each answer is checked twice: first the backend's likes array must gain the card's id,
        // then the deck must drop to one card.
        String liked = answerDetails(main, R.id.bae_swipe_like);
        Backend.waitFor(() -> swiped(me, "likes").contains(liked), 20000);
        Backend.waitFor(() -> deck.getChildCount() == 1 && deck.getTopCardListener() != null, 20000);

        String disliked = answerDetails(main, R.id.bae_swipe_dislike);
        Backend.waitFor(() -> swiped(me, "dislikes").contains(disliked), 20000);
        // Once the dislike has been stored, no card may be left in the deck.
        assertEquals(0, deck.getChildCount());
    }

    /** Opens the top card's details from MainActivity, taps the button there and hands its result back; answers the card's user id. */
    private static String answerDetails(MainActivity main, int button) {
        // cardInfo opens the top card's details for a result; request code 0 is asserted.
        main.findViewById(R.id.cardInfo).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(0, opened.requestCode);
        // The details activity is built from the exact intent MainActivity sent.
        ActivityController<BaeSwipeCardInfoActivity> details = Robolectric.buildActivity(BaeSwipeCardInfoActivity.class, opened.intent).setup();
        details.get().findViewById(button).performClick();
        // Pressing like or dislike must finish the details screen.
        assertTrue(details.get().isFinishing());
        // The details screen's result code goes back to MainActivity through receiveResult with no
        // data; this is what the backend checks in the calling test depend on.
        shadowOf(main).receiveResult(opened.intent, shadowOf(details.get()).getResultCode(), null);
        details.pause().stop().destroy();
        // The userId taken from the opening intent tells which card was answered.
        return opened.intent.getStringExtra("userId");
    }

    /** The user ids in the user's likes or dislikes, after letting the app's swipe animation run a while. */
    private static List<Object> swiped(JSONObject user, String key) throws Exception {
        // Each poll moves the main looper forward 100 ms, so repeated waitFor calls let the swipe
        // animation advance step by step.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        JSONArray ids = Backend.get("_User", user.getString("objectId")).optJSONArray(key);
        List<Object> list = new ArrayList<>();
        // A user with no such array yet gives an empty list rather than a failure.
        for (int i = 0; ids != null && i < ids.length(); i++) {
            list.add(ids.get(i));
        }
        return list;
    }

    /** A user at the place with three pictures, five swipes left and swiping enabled. */
    private static JSONObject swiper(JSONObject place, String name, int age, String gender) throws Exception {
        // enabledForSwiping is a Parse Date object set 3600 seconds after now. swipesLeft starts
        // at 5, and the user has three pictures: profilePicture plus two in profilePictures.
        return Backend.newUser(new JSONObject().put("name", name).put("age", age).put("gender", gender).put("Location", place)
                .put("profilePicture", Backend.picture())
                .put("profilePictures", new JSONArray().put(Backend.picture()).put(Backend.picture()))
                .put("swipesLeft", 5).put("enabledForSwiping", new JSONObject().put("__type", "Date")
                        .put("iso", Instant.now().plusSeconds(3600).toString())));
    }

    /** A quick sideways drag of dx pixels across the middle of the pager. */
    private static void drag(ViewPager pager, int dx) {
        // All events share down time t. Five moves 10 ms apart each add dx/5: for dx 150, x goes
        // +30, +60 … +150 from the centre, then UP at t+60. A rightward drag pulls the previous
        // page into view.
        long t = SystemClock.uptimeMillis();
        float x = pager.getWidth() / 2f;
        float y = pager.getHeight() / 2f;
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x + dx * i / 5f, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x + dx, y, 0));
    }

    /** Two fingers spreading apart over the middle of the view, 200, 280 then 400 pixels apart. */
    private static void pinchOut(View view) {
        long t = SystemClock.uptimeMillis();
        // Puts pointer index 1 into the action bits, so POINTER_DOWN and POINTER_UP refer to the
        // second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // The first finger goes down, the second joins 200 px away, the span grows to 280 and then
        // 400, and the second and then the first finger lift, 10 ms apart each.
        view.dispatchTouchEvent(fingers(view, t, 0, MotionEvent.ACTION_DOWN, 1, 200));
        view.dispatchTouchEvent(fingers(view, t, 10, MotionEvent.ACTION_POINTER_DOWN | second, 2, 200));
        view.dispatchTouchEvent(fingers(view, t, 20, MotionEvent.ACTION_MOVE, 2, 280));
        view.dispatchTouchEvent(fingers(view, t, 30, MotionEvent.ACTION_MOVE, 2, 400));
        view.dispatchTouchEvent(fingers(view, t, 40, MotionEvent.ACTION_POINTER_UP | second, 2, 400));
        view.dispatchTouchEvent(fingers(view, t, 50, MotionEvent.ACTION_UP, 1, 400));
    }

    /** The first count of two fingers placed span pixels apart on a diagonal through the view's middle. */
    private static MotionEvent fingers(View view, long down, int after, int action, int count, float span) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // Each finger sits at ±0.3·span across and ±0.4·span down from the centre. They are
            // therefore 0.6·span by 0.8·span apart, a distance of exactly span: for span 200, 120
            // by 160 gives 200.
            coords[i].x = view.getWidth() / 2f + (i == 0 ? -0.3f : 0.3f) * span;
            coords[i].y = view.getHeight() / 2f + (i == 0 ? -0.4f : 0.4f) * span;
        }
        // Builds one event from the first count pointers; with count 1 only the first finger is in
        // it.
        return MotionEvent.obtain(down, down + after, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** The page of a laid-out pager that is on screen. */
    private static View shownPage(ViewPager pager) {
        // A pager with no child at its scroll offset, such as one not yet laid out, falls through
        // to the AssertionError.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page on screen");
    }

    /** Logs in a new user and opens the details of a card for Ann (3 pictures, 2 public and 2 private infos). */
    private BaeSwipeCardInfoActivity openDetails() throws Exception {
        JSONObject place = Backend.somewhere();
        JSONObject me = Backend.newUser(new JSONObject().put("name", "Max").put("age", 30).put("gender", "male")
                .put("Location", place));
        JSONObject ann = Backend.newUser(new JSONObject().put("name", "Ann").put("age", 24).put("gender", "female")
                .put("about", "Likes hiking.").put("Location", place)
                .put("profilePicture", Backend.picture())
                .put("profilePictures", new JSONArray().put(Backend.picture()).put(Backend.picture())));
        meId = me.getString("objectId");
        annId = ann.getString("objectId");
        privacy(annId, 0, "Springfield", true);
        privacy(annId, 1, "Shelbyville", false);
        privacy(annId, 2, "State U", true);
        privacy(annId, 5, "Nurse", false);
        Backend.logIn(me);

        // The card user is fetched, then the test waits until the card has loaded profile
        // privacies and mutual friends, because detailsIntent packages both.
        ParseUser annUser = ParseUser.createWithoutData(ParseUser.class, annId);
        annUser.fetch();
        final BaeSwipeCard card = new BaeSwipeCard(annUser, RuntimeEnvironment.getApplication(), MainActivity.mMemoryCache);
        Backend.waitFor(() -> card.getProfilePrivacies() != null && card.mutualFriends != null, 20000);

        // Kept in controller so tearDown destroys it.
        controller = Robolectric.buildActivity(BaeSwipeCardInfoActivity.class, detailsIntent(card)).setup();
        return controller.get();
    }

    /** The extras MainActivity gives the details screen for a card. */
    private static Intent detailsIntent(BaeSwipeCard card) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), BaeSwipeCardInfoActivity.class);
        i.putExtra("userId", card.getUser().getObjectId());
        i.putExtra("profilePrivacies", card.getPackagedProfilePrivacies());
        i.putExtra("nameAndAge", card.getName_and_age());
        i.putExtra("name", card.getUser().getString("name"));
        i.putExtra("pics", card.getPictures());
        i.putExtra("profilePicture", card.getUser().getParseFile("profilePicture").getUrl());
        i.putExtra("about", card.getUser().getString("about"));
        i.putExtra("matched", false);
        i.putExtra("mutualFriends", card.packageMutualFriends());
        return i;
    }

    private static void privacy(String userId, int type, String name, boolean showAsPublic) throws Exception {
        // Creates the privacy row through the backend's REST class endpoint, outside the app.
        Backend.rest("POST", "classes/ProfilePrivacy", new JSONObject()
                .put("userId", userId).put("type", type).put("name", name).put("showAsPublic", showAsPublic));
    }

    private static String text(BaeSwipeCardInfoActivity details, int id) {
        return ((TextView) details.findViewById(id)).getText().toString();
    }
}
