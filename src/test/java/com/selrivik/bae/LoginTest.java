/*
 * Follows e-mail login and sign-up through Account Kit: BaeDispatchActivity starts
 * BaeLoginActivity, a login button there opens AccountKitActivity, and its result goes back to the
 * login screen. The login screen then signs up or logs in with the backend and either finishes
 * back to the dispatcher or, for an unknown e-mail, opens the intro screen. launch builds the
 * dispatcher and login screen before every test and keeps the login Intent, so
 * assertEndsOnMainActivity can hand the login result back under the right request. Each test uses
 * a fresh random e-mail, and tearDown resets Parse so no user stays logged in.
 */
package com.selrivik.bae;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import com.facebook.accountkit.ui.AccountKitActivity;
import com.parse.ParseTestAccess;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private BaeDispatchActivity dispatch;
    private Intent loginIntent;
    private BaeLoginActivity login;

    @Before
    public void launch() {
        dispatch = Robolectric.buildActivity(BaeDispatchActivity.class).setup().get();
        // The dispatcher's first started activity is the login screen, with no user logged in.
        loginIntent = shadowOf(dispatch).getNextStartedActivity();
        login = Robolectric.buildActivity(BaeLoginActivity.class, loginIntent).setup().get();
    }

    @After
    public void tearDown() {
        ParseTestAccess.reset();
    }

    @Test
    public void newEmailSignsUpAndEndsOnMainActivity() throws Exception {
        String email = newEmail();
        enterInAccountKit(R.id.account_kit_email_signup, email, android.R.id.button1);
        // The login screen finishes once the sign-up has finished on the backend.
        Backend.waitFor(() -> login.isFinishing(), 20000);

        assertEquals(email, ParseUser.getCurrentUser().getEmail());
        assertEndsOnMainActivity();
    }

    @Test
    public void signingUpAgainShowsAlreadyExistsAndStaysOnLogin() throws Exception {
        String email = newEmail();
        // Creates the account first through the same cloud function the app calls, with a code
        // built from the e-mail, so the app's sign-up finds the e-mail taken.
        Backend.rest("POST", "functions/accountKitSignUp", new JSONObject().put("authorizationCode", "akcode:" + email));

        enterInAccountKit(R.id.account_kit_email_signup, email, android.R.id.button1);
        Backend.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 20000);

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("A user with your email address already exists"));
        assertFalse(login.isFinishing());
        // A failed sign-up leaves no current user.
        assertNull(ParseUser.getCurrentUser());
    }

    @Test
    public void knownEmailLogsInAndEndsOnMainActivity() throws Exception {
        String email = newEmail();
        Backend.rest("POST", "functions/accountKitSignUp", new JSONObject().put("authorizationCode", "akcode:" + email));

        enterInAccountKit(R.id.account_kit_email_login, email, android.R.id.button1);
        Backend.waitFor(() -> login.isFinishing(), 20000);

        assertEquals(email, ParseUser.getCurrentUser().getEmail());
        assertEndsOnMainActivity();
    }

    @Test
    public void unknownEmailLoginOpensIntroWithAccountKitExtras() throws Exception {
        String email = newEmail();
        enterInAccountKit(R.id.account_kit_email_login, email, android.R.id.button1);
        // An unknown e-mail also ends the login screen, which then opens the intro screen.
        Backend.waitFor(() -> login.isFinishing(), 20000);

        Intent intro = shadowOf(login).getNextStartedActivity();
        assertEquals(BaeIntroActivity.class.getName(), intro.getComponent().getClassName());
        assertTrue(intro.getBooleanExtra("accountKitUserWasNotFound", false));
        assertEquals(email, intro.getStringExtra("accountKitUserEmail"));
        assertNull(ParseUser.getCurrentUser());
        // The id is the one the backend gives the account once that e-mail signs up.
        Backend.rest("POST", "functions/accountKitSignUp", new JSONObject().put("authorizationCode", "akcode:" + email));
        // The first user found with that e-mail is the account just created.
        JSONObject account = Backend.find("_User", new JSONObject().put("email", email)).getJSONObject(0);
        assertEquals(account.getString("accountKitUserId"), intro.getStringExtra("accountKitUserId"));
    }

    @Test
    public void cancellingShowsLoginCancelledAndStopsSpinner() throws Exception {
        // An empty e-mail and the Cancel button (button2) end Account Kit without a login.
        enterInAccountKit(R.id.account_kit_email_signup, "", android.R.id.button2);

        assertEquals("Login Cancelled", ShadowToast.getTextOfLatestToast());
        assertFalse(login.baeProgressBar.isAdded());
        assertFalse(login.isFinishing());
    }

    private static String newEmail() {
        // 32 random hex digits, so repeated runs do not meet an account left from an earlier one.
        return "e" + UUID.randomUUID().toString().replace("-", "") + "@example.test";
    }

    /**
     * Clicks a button of the login screen where the user touches it, types the e-mail on the Account Kit
     * screen it opens, presses OK or Cancel there and hands that screen's result back to the login screen.
     */
    private void enterInAccountKit(int loginButton, String email, int accountKitButton) {
        // The screen holds the layout twice (setContentView and the fragment); a touch lands on the top one.
        ViewGroup content = (ViewGroup) login.findViewById(android.R.id.content);
        content.getChildAt(content.getChildCount() - 1).findViewById(loginButton).performClick();
        // Started for a result, so the request code matches when the result is handed back below.
        Intent akIntent = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals(AccountKitActivity.class.getName(), akIntent.getComponent().getClassName());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(login.baeProgressBar.isAdded());
        // Back leaves the loading screen up.
        login.baeProgressBar.getDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(login.baeProgressBar.isAdded());

        AccountKitActivity ak = Robolectric.buildActivity(AccountKitActivity.class, akIntent).setup().get();
        ((EditText) ak.findViewById(android.R.id.edit)).setText(email);
        ak.findViewById(accountKitButton).performClick();
        // Account Kit finishes on either button, so its result code and Intent are set.
        assertTrue(ak.isFinishing());
        ShadowActivity shadowAk = shadowOf(ak);
        // Handed back against the Account Kit Intent, so the login screen sees the request code it
        // used.
        shadowOf(login).receiveResult(akIntent, shadowAk.getResultCode(), shadowAk.getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The login screen's result reaches the dispatcher, which routes on through BaeIntroActivity. */
    private void assertEndsOnMainActivity() {
        // Only an OK result lets the dispatcher route on to the intro screen.
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        shadowOf(dispatch).receiveResult(loginIntent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        Intent intro = shadowOf(dispatch).getNextStartedActivity();
        assertEquals(BaeIntroActivity.class.getName(), intro.getComponent().getClassName());

        BaeIntroActivity introActivity = Robolectric.buildActivity(BaeIntroActivity.class, intro).setup().get();
        // With a user logged in, the intro screen goes straight on to MainActivity.
        Intent main = shadowOf(introActivity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertNotNull(ParseUser.getCurrentUser());
    }
}
