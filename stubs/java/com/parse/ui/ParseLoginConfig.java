/*
 * Stand-in for ParseUI login (com.parse.ui, not served): the login options, handed to the login
 * activity as intent extras.
 */
package com.parse.ui;

import android.os.Bundle;

public class ParseLoginConfig {

    /**
     * Always empty: there are no setters, unlike the library's config.
     */
    private final Bundle options = new Bundle();

    public Bundle toBundle() {
        return new Bundle(options);
    }
}
