/*
 * BaeTextView, BaeEditText and BaeSpinnerAdapter rows all get their font from getAppTypeface. It
 * loads the asset on the first request and keeps it in a static field for every later view.
 */
package com.selrivik.bae.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView in the app font (assets/fonts/OpenSans-Light.ttf). The layout editor shows the
 * default font.
 */
public class BaeTextView extends TextView {
    private static final String FONT_PATH = "fonts/OpenSans-Light.ttf";
    private static Typeface typeface = null;

    public BaeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            setTypeface(getAppTypeface(context));
        }
    }

    /**
     * Read from the assets once and shared by every view.
     */
    static synchronized Typeface getAppTypeface(Context context) {
        // Because the method is synchronized, the null check and the load act as one step, so two
        // views created at once cannot both read the file.
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), FONT_PATH);
        }
        return typeface;
    }
}
