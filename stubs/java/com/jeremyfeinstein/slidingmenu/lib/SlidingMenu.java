/*
 * Stand-in for SlidingMenu (com.jeremyfeinstein.slidingmenu, not served): a menu panel at the left
 * or right edge of an activity, laid over its content and shown or hidden by toggle().
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Attached over the activity's content (android.R.id.content), so the menu views are part of the
 * activity's window. While the menu is hidden the whole view is GONE; while it shows, the rest of
 * the screen is dimmed by the fade degree and a click there hides the menu.
 */
public class SlidingMenu extends FrameLayout {

    public static final int LEFT = 0;
    public static final int RIGHT = 1;

    public static final int TOUCHMODE_MARGIN = 0;

    public static final int SLIDING_CONTENT = 1;

    public interface OnOpenListener {
        void onOpen();
    }

    public interface OnOpenedListener {
        void onOpened();
    }

    public interface OnClosedListener {
        void onClosed();
    }

    private final View fade;
    private final View shadow;
    private final FrameLayout panel;

    private int mode = LEFT;
    private int behindWidth = -1;
    private int behindOffset = -1;
    private boolean menuShowing = false;

    private OnOpenListener onOpenListener;
    private OnOpenedListener onOpenedListener;
    private OnClosedListener onClosedListener;

    public SlidingMenu(Context context) {
        super(context);

        fade = new View(context);
        fade.setBackgroundColor(Color.BLACK);
        fade.setAlpha(0f);
        fade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle();
            }
        });
        addView(fade, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        shadow = new View(context);
        addView(shadow, new LayoutParams(0, LayoutParams.MATCH_PARENT));

        panel = new FrameLayout(context);
        // Touches on the panel stay there rather than reaching the fade behind it.
        panel.setClickable(true);
        addView(panel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        setVisibility(GONE);
    }

    public void setMode(int mode) {
        this.mode = mode;
        requestLayout();
    }

    /**
     * Kept for the callers; the menu opens and closes only through toggle().
     */
    public void setTouchModeAbove(int touchMode) {
    }

    /**
     * The menu panel is this wide.
     */
    public void setBehindWidthRes(int resId) {
        behindWidth = getResources().getDimensionPixelSize(resId);
        requestLayout();
    }

    /**
     * The menu panel leaves this much of the screen width uncovered.
     */
    public void setBehindOffsetRes(int resId) {
        behindOffset = getResources().getDimensionPixelSize(resId);
        requestLayout();
    }

    public void setShadowWidthRes(int resId) {
        shadow.getLayoutParams().width = getResources().getDimensionPixelSize(resId);
        requestLayout();
    }

    public void setShadowDrawable(int resId) {
        shadow.setBackgroundResource(resId);
    }

    /**
     * How dark the screen beside the open menu is, from 0 (not at all) to 1 (black).
     */
    public void setFadeDegree(float degree) {
        fade.setAlpha(degree);
    }

    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        // The slide style is ignored and the menu is laid on top of the content, whereas the
        // library with SLIDING_CONTENT moves the content into itself so that it slides aside.
        content.addView(this, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenu(int layoutResId) {
        setMenu(LayoutInflater.from(getContext()).inflate(layoutResId, panel, false));
    }

    public void setMenu(View menuView) {
        panel.removeAllViews();
        if (menuView.getLayoutParams() == null) {
            panel.addView(menuView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        } else {
            panel.addView(menuView);
        }
    }

    public boolean isMenuShowing() {
        return menuShowing;
    }

    /**
     * Shows the menu when it is hidden and hides it when it shows.
     */
    public void toggle() {
        if (menuShowing) {
            menuShowing = false;
            setVisibility(GONE);
            if (onClosedListener != null) {
                onClosedListener.onClosed();
            }
        } else {
            if (onOpenListener != null) {
                onOpenListener.onOpen();
            }
            // Nothing animates here, so onOpened follows onOpen at once; the library calls
            // onOpened only when its slide has ended.
            menuShowing = true;
            setVisibility(VISIBLE);
            if (onOpenedListener != null) {
                onOpenedListener.onOpened();
            }
        }
    }

    public void setOnOpenListener(OnOpenListener listener) {
        onOpenListener = listener;
    }

    public void setOnOpenedListener(OnOpenedListener listener) {
        onOpenedListener = listener;
    }

    public void setOnClosedListener(OnClosedListener listener) {
        onClosedListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int panelWidth = width;
        // A set width wins over a set offset whatever the order of the calls, whereas in the
        // library each of setBehindWidth and setBehindOffset overrides the other, so the last call
        // wins.
        if (behindWidth >= 0) {
            panelWidth = behindWidth;
        } else if (behindOffset >= 0) {
            panelWidth = Math.max(0, width - behindOffset);
        }
        // Any mode other than RIGHT lays the menu out on the left, including the library's
        // LEFT_RIGHT (2), which gives a menu at each side.
        int edge = (mode == RIGHT) ? Gravity.RIGHT : Gravity.LEFT;

        LayoutParams panelParams = (LayoutParams) panel.getLayoutParams();
        panelParams.width = panelWidth;
        panelParams.gravity = edge;

        // The shadow runs along the inner side of the panel.
        LayoutParams shadowParams = (LayoutParams) shadow.getLayoutParams();
        shadowParams.gravity = edge;
        shadowParams.leftMargin = (mode == RIGHT) ? 0 : panelWidth;
        shadowParams.rightMargin = (mode == RIGHT) ? panelWidth : 0;

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
