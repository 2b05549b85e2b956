/*
 * Stand-in for ParseUI login (com.parse.ui, not served): the entry activity that sends a
 * logged-in ParseUser to getTargetClass() and anyone else to the login screen first.
 */
package com.parse.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.parse.ParseUser;

public abstract class ParseLoginDispatchActivity extends Activity {

    private static final int LOGIN_REQUEST = 0;

    /**
     * The activity a logged-in user is sent to.
     */
    protected abstract Class<?> getTargetClass();

    /**
     * The intent that starts the login screen for a user who is not logged in; the app's
     * dispatch activity overrides it.
     */
    protected Intent getParseLoginIntent() {
        // Null here; the library's default builds the intent with ParseLoginBuilder, so a subclass
        // that does not override this starts nothing useful.
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dispatch();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == LOGIN_REQUEST && resultCode == RESULT_OK) {
            dispatch();
        } else {
            finish();
        }
    }

    private void dispatch() {
        if (ParseUser.getCurrentUser() != null) {
            startActivity(new Intent(this, getTargetClass()));
            finish();
        } else {
            startActivityForResult(getParseLoginIntent(), LOGIN_REQUEST);
        }
    }
}
