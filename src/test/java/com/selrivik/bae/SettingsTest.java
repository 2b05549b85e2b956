/*
 * Robolectric tests of the settings screen for a logged-in user whose Settings row lives on the
 * backend. Each test creates and logs in its user, then calls open, which starts SettingsActivity
 * and waits until the loaded Settings are on screen. Choices made in dialogs go through
 * dialogButton, which finds the dialog fragment the screen shows now, and drag moves the age bar's
 * thumbs by touch events. Saving happens on back press or on a dialog's confirm button; the tests
 * then read the Settings and _User rows back through Backend, and some also read the default
 * shared preferences.
 */
package com.selrivik.bae;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.parse.ParseTestAccess;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 11: the settings screen of a logged-in user, its save on back, gender dialogs, log out, delete account, contact us. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @After
    public void tearDown() {
        // Runs after each test so the logged-in user and other Parse state do not reach the next
        // test.
        ParseTestAccess.reset();
    }

    @Test
    public void changedSettingsAreSavedOnBack() throws Exception {
        JSONObject user = Backend.newUser(new JSONObject().put("name", "Ann").put("gender", "female")
                .put("Location", Backend.somewhere()));
        Backend.logIn(user);
        SettingsActivity settings = open();

        ((SeekBar) settings.findViewById(R.id.distanceSeekBar)).setProgress(99);
        View ages = ((ViewGroup) settings.findViewById(R.id.ageSeekBar)).getChildAt(0);
        // The first drag moves the lower thumb from 18 to 25, the second the upper thumb from 66
        // to 40, giving 25-40.
        drag(ages, 18, 25);
        drag(ages, 66, 40);
        // The women switch is turned off for this female user, so the saved Settings want men
        // only.
        settings.findViewById(R.id.switch_button_women).performClick();
        settings.findViewById(R.id.switch_button_timer_notifications).performClick();
        // Turning timer notifications off opens a confirm dialog; its positive button keeps the
        // switch off.
        dialogButton(settings, R.id.positiveButton).performClick();
        assertEquals("100 mi.", ((TextView) settings.findViewById(R.id.distanceValue)).getText().toString());
        assertEquals("25-40", ((TextView) settings.findViewById(R.id.agesValue)).getText().toString());

        settings.onBackPressed();
        assertTrue(settings.isFinishing());
        // Back finishes the screen and sets result code 4 for the screen that started it.
        assertEquals(4, shadowOf(settings).getResultCode());
        Application app = RuntimeEnvironment.getApplication();
        // The batch save and the queued save each announce it.
        Backend.waitFor(() -> shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "settingsUpdated".equals(i.getAction())).count() == 2, 10000);
        // The row is found by userId, so this is the user's own Settings row, not a new one.
        JSONObject saved = Backend.find("Settings", new JSONObject().put("userId", user.getString("objectId")))
                .getJSONObject(0);
        assertEquals(100, saved.getInt("distance"));
        assertEquals(25, saved.getInt("minAge"));
        assertEquals(40, saved.getInt("maxAge"));
        assertTrue(saved.getBoolean("male"));
        assertFalse(saved.getBoolean("female"));
        assertFalse(saved.getBoolean("timerNotifications"));
        // Match notifications were not touched, so they stay on.
        assertTrue(saved.getBoolean("notifications"));
        // The same values are also kept locally in the default shared preferences.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
        assertEquals(100, prefs.getInt("distance", 0));
        assertEquals(25, prefs.getInt("minAge", 0));
        assertEquals(40, prefs.getInt("maxAge", 0));
        assertFalse(prefs.getBoolean("female", true));
        assertFalse(prefs.getBoolean("timerNotifications", true));
    }

    @Test
    public void genderChosenInDialogIsSavedOnUser() throws Exception {
        JSONObject user = Backend.newUser(new JSONObject().put("name", "Ben").put("gender", "male")
                .put("Location", Backend.somewhere()));
        Backend.logIn(user);
        SettingsActivity settings = open();
        TextView label = settings.findViewById(R.id.myGenderTextView);
        // The label shows the user's stored gender, male, as Man.
        assertEquals("Man", label.getText().toString());

        settings.findViewById(R.id.my_gender).performClick();
        dialogButton(settings, R.id.female).performClick();
        dialogButton(settings, R.id.positiveButton).performClick();

        // The label changes only after the user is saved, so waiting on it also waits for the
        // _User row.
        Backend.waitFor(() -> "Woman".equals(label.getText().toString()), 10000);
        assertEquals("female", Backend.get("_User", user.getString("objectId")).getString("gender"));
    }

    @Test
    public void genderPreferenceChosenInDialogIsSavedOnSettings() throws Exception {
        JSONObject user = Backend.newUser(new JSONObject().put("name", "Cid").put("gender", "male")
                .put("Location", Backend.somewhere()));
        Backend.logIn(user);
        SettingsActivity settings = open();
        String id = user.getString("objectId");
        // updatedAt is read before the change so a new save of the user can be seen.
        String userSaved = Backend.get("_User", id).getString("updatedAt");

        settings.findViewById(R.id.gender_preference).performClick();
        dialogButton(settings, R.id.women).performClick();
        dialogButton(settings, R.id.positiveButton).performClick();

        assertEquals("Women", ((TextView) settings.findViewById(R.id.genderPreferenceTextView)).getText().toString());
        // The user is saved after the Settings.
        Backend.waitFor(() -> !userSaved.equals(Backend.get("_User", id).getString("updatedAt")), 10000);
        JSONObject saved = Backend.find("Settings", new JSONObject().put("userId", id)).getJSONObject(0);
        assertFalse(saved.getBoolean("male"));
        assertTrue(saved.getBoolean("female"));
    }

    @Test
    public void logOutReturnsToLoginScreen() throws Exception {
        JSONObject user = Backend.newUser(new JSONObject().put("name", "Dee").put("gender", "female")
                .put("Location", Backend.somewhere()));
        Backend.logIn(user);
        SettingsActivity settings = open();

        settings.findViewById(R.id.logout).performClick();
        dialogButton(settings, R.id.positiveButton).performClick();

        // Logging out runs in the background, so the test waits for the next screen to start.
        Backend.waitFor(() -> shadowOf(settings).peekNextStartedActivity() != null, 10000);
        Intent dispatch = shadowOf(settings).getNextStartedActivity();
        assertEquals(BaeDispatchActivity.class.getName(), dispatch.getComponent().getClassName());
        assertNull(ParseUser.getCurrentUser());
        // Starting the dispatch screen with no current user sends it on to the login screen.
        BaeDispatchActivity start = Robolectric.buildActivity(BaeDispatchActivity.class, dispatch).setup().get();
        assertEquals(BaeLoginActivity.class.getName(),
                shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deleteAccountRemovesUser() throws Exception {
        JSONObject user = Backend.newUser(new JSONObject().put("name", "Eve").put("gender", "female")
                .put("Location", Backend.somewhere()));
        Backend.logIn(user);
        SettingsActivity settings = open();

        settings.findViewById(R.id.removeAccount).performClick();
        // The first positive button confirms the deletion.
        dialogButton(settings, R.id.positiveButton).performClick();

        JSONObject where = new JSONObject().put("objectId", user.getString("objectId"));
        Backend.waitFor(() -> Backend.find("_User", where).length() == 0, 10000);
        // A second dialog follows once the user row is gone; its positive button moves on to the
        // dispatch screen.
        dialogButton(settings, R.id.positiveButton).performClick();
        Backend.waitFor(() -> shadowOf(settings).peekNextStartedActivity() != null, 10000);
        assertEquals(BaeDispatchActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertNull(ParseUser.getCurrentUser());
    }

    @Test
    public void contactUsOpensEmailChooser() throws Exception {
        JSONObject user = Backend.newUser(new JSONObject().put("name", "Fay").put("gender", "female")
                .put("Location", Backend.somewhere()));
        Backend.logIn(user);
        SettingsActivity settings = open();

        settings.findViewById(R.id.contactUs).performClick();

        // Contact us opens a chooser that wraps the email intent.
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        // The subject ends with the user's objectId.
        assertTrue(email.getStringExtra(Intent.EXTRA_SUBJECT).endsWith(user.getString("objectId")));
    }

    @Test
    public void notificationTurnedOffAndAnsweredNoStaysOn() throws Exception {
        JSONObject user = Backend.newUser(new JSONObject().put("name", "Gus").put("gender", "male")
                .put("Location", Backend.somewhere()));
        Backend.logIn(user);
        SettingsActivity settings = open();
        CompoundButton matches = settings.findViewById(R.id.switch_button_notifications);

        matches.performClick();
        // Turning match notifications off asks for confirmation; answering no leaves both the
        // switch and the loaded Settings on.
        dialogButton(settings, R.id.negativeButton).performClick();

        assertTrue(matches.isChecked());
        assertTrue(settings.userSettings.getWantsMatchNotifications());
    }

    @Test
    public void userWithoutSettingsGetsDefaultsSavedOnBack() throws Exception {
        JSONObject user = Backend.newUser(new JSONObject().put("name", "Hal").put("gender", "male")
                .put("Location", Backend.somewhere()));
        String id = user.getString("objectId");
        // The user's Settings row is read first only to learn its objectId for the delete below.
        JSONObject row = Backend.find("Settings", new JSONObject().put("userId", id)).getJSONObject(0);
        // The user's settings pointer is removed with a Delete operation and then the row itself,
        // so the screen finds no Settings at all.
        Backend.update("_User", id, new JSONObject().put("settings", new JSONObject().put("__op", "Delete")));
        Backend.rest("DELETE", "classes/Settings/" + row.getString("objectId"), null);
        Backend.logIn(user);
        SettingsActivity settings = open();

        settings.onBackPressed();

        Application app = RuntimeEnvironment.getApplication();
        Backend.waitFor(() -> shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "settingsUpdated".equals(i.getAction())).count() == 2, 10000);
        // The new defaults are found through the user's settings pointer, since they are not found
        // by userId.
        JSONObject saved = Backend.get("Settings",
                Backend.get("_User", id).getJSONObject("settings").getString("objectId"));
        // The defaults are a distance of 50 and women only, for this male user.
        assertEquals(50, saved.getInt("distance"));
        assertTrue(saved.getBoolean("female"));
        assertFalse(saved.getBoolean("male"));
        // The defaults carry no userId; no second Settings row is made for the user.
        assertEquals(0, Backend.find("Settings", new JSONObject().put("userId", id)).length());
    }

    /** Starts the screen for the logged-in user and waits until the user's Settings are shown. */
    private static SettingsActivity open() throws Exception {
        // Granted at install on a phone; Parse's saveEventually/deleteEventually check it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        // The activity is built with an empty intent and run through setup to the resumed state.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, new Intent()).setup().get();
        TextView distance = settings.findViewById(R.id.distanceValue);
        // 50 mi. is the distance of the Settings every test here begins with, so its text marks
        // that they have loaded.
        Backend.waitFor(() -> "50 mi.".equals(distance.getText().toString()), 10000);
        // Lets the remaining fetches of the loaded Settings land before the test touches the screen.
        Backend.settle(500);
        return settings;
    }

    /** A view of the dialog the screen shows now. */
    private static View dialogButton(SettingsActivity settings, int id) throws Exception {
        // Idling the main looper commits the dialog fragment and shows it before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // All these dialogs use the same general fragment tag, so this finds whichever one is
        // showing now.
        DialogFragment fragment = (DialogFragment) settings.getFragmentManager()
                .findFragmentByTag(settings.getString(R.string.dialog_fragment_tag_general));
        Dialog dialog = fragment.getDialog();
        // Fails early when no dialog is showing, rather than clicking into a hidden one.
        assertTrue(dialog.isShowing());
        return dialog.findViewById(id);
    }

    /** Drags the age bar's thumb at one age to another. */
    private static void drag(View bar, int fromAge, int toAge) {
        // The thumb radius is taken as 12 dp converted to pixels; the track runs between one
        // radius from each end.
        float radius = 12 * bar.getResources().getDisplayMetrics().density;
        // Ages 18 to 66 span 48 steps along the track; for a width of 600 px at density 1, age 25
        // lies at 12 + 7 / 48 * 576 = 96 px.
        float from = radius + (fromAge - 18) / 48f * (bar.getWidth() - 2 * radius);
        float to = radius + (toAge - 18) / 48f * (bar.getWidth() - 2 * radius);
        // Touches run along the bar's vertical middle.
        float y = bar.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Down, a move to the midpoint and up, 10 ms apart, make one drag of the thumb under the
        // finger.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (from + to) / 2, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, to, y, 0));
    }
}
