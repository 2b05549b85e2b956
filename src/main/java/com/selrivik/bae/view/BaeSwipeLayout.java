/*
 * Adds only the XML-inflation constructor to SwipeLayout; all swipe behaviour comes from the
 * library class.
 */
package com.selrivik.bae.view;

import android.content.Context;
import android.util.AttributeSet;

import com.daimajia.swipe.SwipeLayout;

/**
 * Root of a match row: a SwipeLayout whose surface slides away to show the actions beneath.
 */
public class BaeSwipeLayout extends SwipeLayout {

    public BaeSwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
