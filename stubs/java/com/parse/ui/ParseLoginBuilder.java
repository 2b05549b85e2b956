/*
 * Stand-in for ParseUI login (com.parse.ui, not served): builds the intent that starts a login
 * activity, carrying the options of a ParseLoginConfig as extras.
 */
package com.parse.ui;

import android.content.Context;
import android.content.Intent;

public class ParseLoginBuilder {

    private final Context context;
    private final ParseLoginConfig config = new ParseLoginConfig();

    public ParseLoginBuilder(Context context) {
        this.context = context;
    }

    /**
     * An intent for the given login activity class with this builder's options as extras.
     */
    public Intent build(Class<?> activityClass) {
        Intent intent = new Intent(context, activityClass);
        intent.putExtras(config.toBundle());
        return intent;
    }
}
