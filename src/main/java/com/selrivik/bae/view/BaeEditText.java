/*
 * Sets the shared app Typeface on each text field inflated from a layout, except in the layout
 * editor, where the default font stays.
 */
package com.selrivik.bae.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * EditText in the app font, the same Typeface BaeTextView uses.
 */
public class BaeEditText extends EditText {

    public BaeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            setTypeface(BaeTextView.getAppTypeface(context));
        }
    }
}
