package com.selrivik.bae;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * Slider with two thumbs that select a range between an absolute minimum and maximum. A touch
 * drags the thumb nearer to it; the listener hears the selected values when the thumb is
 * released, and during the drag too when notify-while-dragging is on.
 */
public class RangeSeekBar<T extends Number> extends View {

    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
    }

    private enum Thumb {
        MIN, MAX
    }

    private final T absoluteMinValue;
    private final T absoluteMaxValue;
    private final double absoluteMinValuePrim;
    private final double absoluteMaxValuePrim;
    /**
     * The selected values as fractions of the absolute range, 0 at the minimum and 1 at the
     * maximum.
     */
    private double normalizedMinValue = 0d;
    private double normalizedMaxValue = 1d;
    private boolean notifyWhileDragging = false;
    private OnRangeSeekBarChangeListener<T> listener = null;
    private Thumb pressedThumb = null;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF lineRect = new RectF();
    private final float thumbRadius;
    private final float lineHeight;
    private final float defaultWidth;

    public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, Context context) {
        super(context);
        this.absoluteMinValue = absoluteMinValue;
        this.absoluteMaxValue = absoluteMaxValue;
        absoluteMinValuePrim = absoluteMinValue.doubleValue();
        absoluteMaxValuePrim = absoluteMaxValue.doubleValue();

        thumbRadius = dp(12);
        lineHeight = dp(4);
        defaultWidth = dp(200);

        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    public T getAbsoluteMaxValue() {
        return absoluteMaxValue;
    }

    public void setNotifyWhileDragging(boolean flag) {
        notifyWhileDragging = flag;
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    /**
     * A minimum above the selected maximum moves the maximum up with it.
     */
    public void setSelectedMinValue(T value) {
        normalizedMinValue = valueToNormalized(value);
        if (normalizedMinValue > normalizedMaxValue) {
            normalizedMaxValue = normalizedMinValue;
        }
        invalidate();
    }

    /**
     * A maximum below the selected minimum moves the minimum down with it.
     */
    public void setSelectedMaxValue(T value) {
        normalizedMaxValue = valueToNormalized(value);
        if (normalizedMaxValue < normalizedMinValue) {
            normalizedMinValue = normalizedMaxValue;
        }
        invalidate();
    }

    private double valueToNormalized(T value) {
        if (absoluteMaxValuePrim == absoluteMinValuePrim) {
            return 0d;
        }
        double normalized = (value.doubleValue() - absoluteMinValuePrim) / (absoluteMaxValuePrim - absoluteMinValuePrim);
        return Math.max(0d, Math.min(1d, normalized));
    }

    /**
     * Turns a fraction of the range back into a value of the same Number type as the absolute
     * values; whole-number types are rounded.
     */
    @SuppressWarnings("unchecked")
    private T normalizedToValue(double normalized) {
        double value = absoluteMinValuePrim + normalized * (absoluteMaxValuePrim - absoluteMinValuePrim);
        Number number;
        if (absoluteMinValue instanceof Integer) {
            number = (int) Math.round(value);
        } else if (absoluteMinValue instanceof Long) {
            number = Math.round(value);
        } else if (absoluteMinValue instanceof Short) {
            number = (short) Math.round(value);
        } else if (absoluteMinValue instanceof Byte) {
            number = (byte) Math.round(value);
        } else if (absoluteMinValue instanceof Float) {
            number = (float) value;
        } else {
            number = value;
        }
        return (T) number;
    }

    private float normalizedToScreen(double normalized) {
        return (float) (thumbRadius + normalized * (getWidth() - 2 * thumbRadius));
    }

    private double screenToNormalized(float x) {
        float width = getWidth() - 2 * thumbRadius;
        if (width <= 0) {
            return 0d;
        }
        return Math.max(0d, Math.min(1d, (x - thumbRadius) / width));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = (int) defaultWidth;
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            width = MeasureSpec.getSize(widthMeasureSpec);
        }
        int height = (int) (2 * thumbRadius + getPaddingTop() + getPaddingBottom());
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        } else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerY = getHeight() / 2f;
        float minX = normalizedToScreen(normalizedMinValue);
        float maxX = normalizedToScreen(normalizedMaxValue);

        // The whole range, then the selected part over it
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(ContextCompat.getColor(getContext(), R.color.bae_light_grey));
        lineRect.set(thumbRadius, centerY - lineHeight / 2, getWidth() - thumbRadius, centerY + lineHeight / 2);
        canvas.drawRoundRect(lineRect, lineHeight / 2, lineHeight / 2, paint);

        paint.setColor(ContextCompat.getColor(getContext(), R.color.bae_blue));
        lineRect.set(minX, centerY - lineHeight / 2, maxX, centerY + lineHeight / 2);
        canvas.drawRect(lineRect, paint);

        drawThumb(canvas, minX, centerY, pressedThumb == Thumb.MIN);
        drawThumb(canvas, maxX, centerY, pressedThumb == Thumb.MAX);
    }

    private void drawThumb(Canvas canvas, float x, float y, boolean pressed) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(pressed ? ContextCompat.getColor(getContext(), R.color.circular_pic_border) : 0xFFFFFFFF);
        canvas.drawCircle(x, y, thumbRadius - dp(1), paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(2));
        paint.setColor(ContextCompat.getColor(getContext(), R.color.bae_blue));
        canvas.drawCircle(x, y, thumbRadius - dp(1), paint);
    }

    /**
     * The nearer thumb; when both sit on the same spot, the one that can move toward the touch.
     */
    private Thumb nearerThumb(float x) {
        float minDistance = Math.abs(x - normalizedToScreen(normalizedMinValue));
        float maxDistance = Math.abs(x - normalizedToScreen(normalizedMaxValue));
        if (minDistance == maxDistance) {
            return x < normalizedToScreen(normalizedMinValue) ? Thumb.MIN : Thumb.MAX;
        }
        return minDistance < maxDistance ? Thumb.MIN : Thumb.MAX;
    }

    private void trackTouch(float x) {
        double normalized = screenToNormalized(x);
        if (pressedThumb == Thumb.MIN) {
            normalizedMinValue = Math.min(normalized, normalizedMaxValue);
        } else if (pressedThumb == Thumb.MAX) {
            normalizedMaxValue = Math.max(normalized, normalizedMinValue);
        }
        invalidate();
    }

    private void notifyListener() {
        if (listener != null) {
            listener.onRangeSeekBarValuesChanged(this, normalizedToValue(normalizedMinValue), normalizedToValue(normalizedMaxValue));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pressedThumb = nearerThumb(event.getX());
                setPressed(true);
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                trackTouch(event.getX());
                if (notifyWhileDragging) {
                    notifyListener();
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (pressedThumb != null) {
                    trackTouch(event.getX());
                    if (notifyWhileDragging) {
                        notifyListener();
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (pressedThumb != null) {
                    trackTouch(event.getX());
                    pressedThumb = null;
                    setPressed(false);
                    notifyListener();
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                pressedThumb = null;
                setPressed(false);
                invalidate();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
