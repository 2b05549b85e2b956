/*
 * Stand-in for Swipecards (com.lorentzos.swipecards, whose only served version lacks
 * resetCardViewOnStackNoClick()): drags the top card of a SwipeFlingAdapterView, flings it out
 * left or right, or puts it back on the stack.
 */
package com.lorentzos.flingswipe;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.OvershootInterpolator;

/**
 * A card dragged past a quarter of the stack's width to either side leaves on that side when it is
 * let go; otherwise it goes back. A touch that does not move is a click on the card.
 */
public class FlingCardListener implements View.OnTouchListener {

    private static final float MAX_ROTATION = 15f;
    private static final long EXIT_DURATION = 300;
    private static final long RESET_DURATION = 200;

    private final SwipeFlingAdapterView parent;
    private final View card;
    private final Object dataObject;
    private final int touchSlop;

    private float downX;
    private float downY;
    private float startTranslationX;
    private float startTranslationY;
    private boolean dragging = false;
    private boolean moved = false;
    private boolean leaving = false;
    private Animator animator = null;

    FlingCardListener(SwipeFlingAdapterView parent, View card, Object dataObject) {
        this.parent = parent;
        this.card = card;
        this.dataObject = dataObject;
        this.touchSlop = ViewConfiguration.get(card.getContext()).getScaledTouchSlop();
    }

    /**
     * Flings the card out to the left. Like the library's, callable from any thread: the exit
     * starts on the card's thread.
     */
    public void selectLeft() {
        card.post(() -> leave(true));
    }

    /**
     * Flings the card out to the right, from any thread as selectLeft.
     */
    public void selectRight() {
        card.post(() -> leave(false));
    }

    /**
     * Puts the card back in its resting place on the stack, without counting as a click.
     */
    public void resetCardViewOnStackNoClick() {
        if (leaving) {
            return;
        }
        dragging = false;
        moveBack();
    }

    /**
     * True while the card is held or animated.
     */
    boolean isBusy() {
        return dragging || animator != null;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (leaving) {
            return true;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!parent.isEnabled()) {
                    return false;
                }
                stopAnimation();
                downX = event.getRawX();
                downY = event.getRawY();
                startTranslationX = card.getTranslationX();
                startTranslationY = card.getTranslationY();
                dragging = true;
                moved = false;
                parent.requestDisallowInterceptTouchEvent(true);
                return true;

            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    return false;
                }
                float dx = event.getRawX() - downX;
                float dy = event.getRawY() - downY;
                if (!moved && Math.hypot(dx, dy) > touchSlop) {
                    moved = true;
                }
                if (moved) {
                    float x = startTranslationX + dx;
                    card.setTranslationX(x);
                    card.setTranslationY(startTranslationY + dy);
                    // The card tilts the same way wherever it was grabbed, whereas the library
                    // tilts it the other way when the touch started in the lower half of the card.
                    card.setRotation(MAX_ROTATION * progress(x));
                    parent.onCardMoved(progress(x));
                }
                return true;

            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    return false;
                }
                dragging = false;
                if (!moved) {
                    moveBack();
                    card.performClick();
                } else if (card.getTranslationX() <= -threshold()) {
                    leave(true);
                } else if (card.getTranslationX() >= threshold()) {
                    leave(false);
                } else {
                    moveBack();
                }
                return true;

            case MotionEvent.ACTION_CANCEL:
                if (!dragging) {
                    return false;
                }
                dragging = false;
                moveBack();
                return true;

            default:
                return dragging;
        }
    }

    private float threshold() {
        return parent.getWidth() / 4f;
    }

    /**
     * -1 at the left threshold, 1 at the right one.
     */
    private float progress(float translationX) {
        float threshold = threshold();
        if (threshold <= 0) {
            return 0;
        }
        return Math.max(-1f, Math.min(1f, translationX / threshold));
    }

    private void leave(final boolean left) {
        if (leaving) {
            return;
        }
        leaving = true;
        dragging = false;
        stopAnimation();

        float distance = Math.max(parent.getWidth(), card.getWidth()) + card.getWidth();
        AnimatorSet exit = new AnimatorSet();
        exit.playTogether(
                ObjectAnimator.ofFloat(card, View.TRANSLATION_X, left ? -distance : distance),
                ObjectAnimator.ofFloat(card, View.ROTATION, left ? -MAX_ROTATION : MAX_ROTATION));
        exit.setDuration(EXIT_DURATION);
        exit.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (animator == animation) {
                    animator = null;
                }
                parent.onCardExited(left, dataObject);
            }
        });
        animator = exit;
        exit.start();
    }

    private void moveBack() {
        stopAnimation();
        AnimatorSet back = new AnimatorSet();
        back.playTogether(
                ObjectAnimator.ofFloat(card, View.TRANSLATION_X, 0f),
                ObjectAnimator.ofFloat(card, View.TRANSLATION_Y, 0f),
                ObjectAnimator.ofFloat(card, View.ROTATION, 0f));
        back.setDuration(RESET_DURATION);
        back.setInterpolator(new OvershootInterpolator(1.5f));
        back.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (animator == animation) {
                    animator = null;
                    parent.onCardSettled();
                }
            }
        });
        animator = back;
        back.start();
        parent.onCardMoved(0);
    }

    private void stopAnimation() {
        Animator running = animator;
        animator = null;
        if (running != null) {
            running.cancel();
        }
    }
}
