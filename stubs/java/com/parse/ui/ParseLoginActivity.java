/*
 * Stand-in for ParseUI login (com.parse.ui, not served): the login screen. It keeps the options
 * of its intent in configOptions for subclasses, and reports a login with RESULT_OK.
 */
package com.parse.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

public class ParseLoginActivity extends FragmentActivity {

    /**
     * The options the login screen was started with (the intent's extras).
     */
    protected Bundle configOptions;

    /**
     * Shows no login fragment, unlike the library's onCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        configOptions = (extras != null) ? extras : new Bundle();
    }

    /**
     * Ends the login screen with RESULT_OK, so the dispatch activity sends the user on.
     */
    public void onLoginSuccess() {
        setResult(RESULT_OK);
        finish();
    }
}
