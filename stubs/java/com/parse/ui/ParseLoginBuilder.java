/*
 * Stand-in for ParseUI login (com.parse.ui, not served): builds the intent that starts a login
 * activity, carrying the options of a ParseLoginConfig as extras.
 */
package com.parse.ui;

import android.content.Context;
import android.content.Intent;

public class ParseLoginBuilder {

    public ParseLoginBuilder(Context context) {
    }

    /**
     * An intent for the given login activity class with this builder's options as extras; the
     * app's builder overrides it.
     */
    public Intent build(Class<?> activityClass) {
        // Always null here, whatever the class; the library's builder returns an intent carrying
        // its options as extras.
        return null;
    }
}
