/*
 * Clears the Parse initialisation and the local datastore flag so the next test can initialise
 * Parse again.
 */
package com.parse;

/** Lets tests clear the Parse SDK's static state between Robolectric tests (BaeApplication initialises it anew). */
public final class ParseTestAccess {
    private ParseTestAccess() {}

    public static void reset() {
        Parse.destroy();
        Parse.disableLocalDatastore();
    }
}
