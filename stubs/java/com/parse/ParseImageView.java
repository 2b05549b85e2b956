/*
 * Stand-in for ParseUI widget's ParseImageView (com.parse:parseui-widget-android, replaced
 * together with ParseQueryAdapter): the app uses it only as a plain ImageView.
 */
package com.parse;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Only a plain ImageView: there is no setParseFile or loadInBackground, which the library's
 * ParseImageView uses to load a ParseFile image.
 */
public class ParseImageView extends ImageView {

    public ParseImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
