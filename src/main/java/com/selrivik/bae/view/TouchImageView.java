/*
 * matrix is the one transform from image to view. fitImage resets it when the image or the view
 * size changes, the scale listener zooms it about the pinch focus, and onTouchEvent pans it.
 * keepImageInView corrects it after each change, and setImageMatrix applies it. zoom keeps pinches
 * between 1 and MAX_ZOOM, and moved decides whether a gesture ends in a click.
 */
package com.selrivik.bae.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;
import android.widget.ImageView;

/**
 * ImageView that fits its image to the view, zooms it with a pinch (up to 4x) and pans it while
 * zoomed. A tap without a drag or pinch still counts as a click.
 */
public class TouchImageView extends ImageView {
    private static final float MAX_ZOOM = 4f;

    private Matrix matrix = new Matrix();
    private ScaleGestureDetector scaleDetector;
    /**
     * Zoom relative to the fitted image; 1 shows the whole image.
     */
    private float zoom = 1f;
    private final PointF lastTouch = new PointF();
    private final PointF firstTouch = new PointF();
    private boolean moved = false;
    private int touchSlop;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        setClickable(true);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The zoom is clamped first and only the remaining ratio is applied. At zoom 3.5,
                // a pinch factor of 1.5 would give 5.25, which is held at 4, so the matrix scales
                // by 4/3.5 ≈ 1.14.
                float newZoom = Math.max(1f, Math.min(MAX_ZOOM, zoom * detector.getScaleFactor()));
                float factor = newZoom / zoom;
                zoom = newZoom;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                keepImageInView();
                // A pinch always counts as movement, so lifting the fingers does not click.
                moved = true;
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // The superclass constructor may set an image before the matrix exists.
        if (matrix != null) {
            fitImage();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    /**
     * Shows the whole image, centred, as large as the view allows.
     */
    private void fitImage() {
        Drawable drawable = getDrawable();
        // zoom returns to 1 even when the image can't be fitted yet, so a stale zoom cannot enable
        // panning.
        zoom = 1f;
        if (drawable == null || getWidth() == 0 || getHeight() == 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }

        // The smaller ratio makes both axes fit. An 800x400 image in a 400x400 view gets scale
        // 0.5, becomes 400x200, and moves down by 100.
        float scale = Math.min((float) getWidth() / drawable.getIntrinsicWidth(), (float) getHeight() / drawable.getIntrinsicHeight());
        matrix.setScale(scale, scale);
        matrix.postTranslate((getWidth() - drawable.getIntrinsicWidth() * scale) / 2f,
                (getHeight() - drawable.getIntrinsicHeight() * scale) / 2f);
        setImageMatrix(matrix);
    }

    /**
     * Centres the image on an axis where it is smaller than the view, and otherwise leaves no
     * empty edge.
     */
    private void keepImageInView() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        RectF bounds = imageBounds(drawable);
        matrix.postTranslate(correction(bounds.left, bounds.right, getWidth()), correction(bounds.top, bounds.bottom, getHeight()));
    }

    private RectF imageBounds(Drawable drawable) {
        RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        matrix.mapRect(bounds);
        return bounds;
    }

    /**
     * While zoomed and not yet at that edge, the image scrolls, so a ViewPager around it leaves a
     * horizontal drag to the pan; at zoom 1 the pager turns pages.
     */
    @Override
    public boolean canScrollHorizontally(int direction) {
        Drawable drawable = getDrawable();
        if (zoom <= 1f || drawable == null) {
            return false;
        }
        RectF bounds = imageBounds(drawable);
        // A negative direction asks about scrolling left, which is possible while the image's left
        // edge is off-screen. A positive one is possible while its right edge passes the view
        // width.
        return direction < 0 ? bounds.left < 0 : bounds.right > getWidth();
    }

    /**
     * Answers the shift along one axis. An image smaller than the view is centred: 200 wide in
     * 400, starting at 50, gives (400-200)/2-50 = 50. A larger image closes a gap at the start
     * (start 20 gives -20) or at the end, and otherwise is not shifted.
     */
    private static float correction(float start, float end, int viewSize) {
        if (end - start <= viewSize) {
            return (viewSize - (end - start)) / 2f - start;
        }
        if (start > 0) {
            return -start;
        }
        if (end < viewSize) {
            return viewSize - end;
        }
        return 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector sees every event first, so a pinch has already changed the matrix
        // before the isInProgress check below.
        scaleDetector.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastTouch.set(event.getX(), event.getY());
                firstTouch.set(event.getX(), event.getY());
                moved = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger means a pinch, so the gesture can no longer end in a click.
                moved = true;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Panning goes on from the finger that stays down.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                lastTouch.set(event.getX(remaining), event.getY(remaining));
                break;
            case MotionEvent.ACTION_MOVE:
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    // A drag counts as movement only once it leaves touchSlop around the first
                    // touch, so a slightly shaky tap still clicks.
                    if (!moved && Math.hypot(event.getX() - firstTouch.x, event.getY() - firstTouch.y) > touchSlop) {
                        moved = true;
                    }
                    // At zoom 1 the whole image is shown, so a drag leaves it in place.
                    if (moved && zoom > 1f) {
                        matrix.postTranslate(event.getX() - lastTouch.x, event.getY() - lastTouch.y);
                        keepImageInView();
                    }
                }
                // lastTouch follows every move, even during a pinch, so a later pan starts from
                // the current finger position without a jump.
                lastTouch.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                if (!moved) {
                    performClick();
                }
                break;
            default:
                break;
        }

        // The scale listener and the pan change only matrix, so it is applied here after every
        // event.
        setImageMatrix(matrix);
        return true;
    }
}
