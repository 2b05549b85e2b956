/*
 * Checks that launching the dispatch screen with no logged-in user leads to the login screen. The
 * intent the dispatch screen starts is used to build that login screen, whose email sign-up and
 * log-in buttons must both exist and be visible. tearDown resets Parse state after the test.
 */
package com.selrivik.bae;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.parse.ParseTestAccess;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void tearDown() {
        ParseTestAccess.reset();
    }

    @Test
    public void launcherWithoutUserOpensLoginWithBothEmailButtons() {
        BaeDispatchActivity dispatch = Robolectric.buildActivity(BaeDispatchActivity.class).setup().get();
        // With no user logged in, the dispatch screen starts the login screen.
        Intent next = shadowOf(dispatch).getNextStartedActivity();
        assertEquals(BaeLoginActivity.class.getName(), next.getComponent().getClassName());

        // The login screen is built from the very intent dispatch started, so any extras it
        // carries are kept.
        ActivityController<BaeLoginActivity> login = Robolectric.buildActivity(BaeLoginActivity.class, next).setup();
        // Both buttons are looked up in the whole window, not only in the activity's content view.
        View screen = login.get().getWindow().getDecorView();
        View signUp = screen.findViewById(R.id.account_kit_email_signup);
        View logIn = screen.findViewById(R.id.account_kit_email_login);
        assertNotNull(signUp);
        assertNotNull(logIn);
        assertEquals(View.VISIBLE, signUp.getVisibility());
        assertEquals(View.VISIBLE, logIn.getVisibility());
    }
}
