/*
 * Stand-in for Swipecards (com.lorentzos.swipecards, whose only served version lacks
 * FlingCardListener.resetCardViewOnStackNoClick() and throws from getTopCardListener() when no
 * card is left): a stack of cards from an adapter whose top card is dragged or flung left or right.
 */
package com.lorentzos.flingswipe;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.FrameLayout;

/**
 * Shows up to MAX_VISIBLE cards, adapter item 0 on top. A card flung out of the stack is reported
 * to the onFlingListener (removeFirstObjectInAdapter, then onLeftCardExit or onRightCardExit); the
 * stack is rebuilt from the adapter on its next layout after a data change or an exit.
 */
public class SwipeFlingAdapterView extends AdapterView<Adapter> {

    public interface onFlingListener {
        void removeFirstObjectInAdapter();

        void onLeftCardExit(Object dataObject);

        void onRightCardExit(Object dataObject);

        void onAdapterAboutToEmpty(int itemsInAdapter);

        void onScroll(float scrollProgressPercent);
    }

    public interface OnItemClickListener {
        void onItemClicked(int itemPosition, Object dataObject);
    }

    private static final int MAX_VISIBLE = 4;
    // onAdapterAboutToEmpty once the stack is empty (upstream with min_adapter_stack 0): the app
    // covers the stack with its searching panel and refetches from that callback, so with the
    // upstream default of 6 a deck of up to 6 users would stay hidden.
    private static final int MIN_ADAPTER_STACK = 0;

    private Adapter adapter;
    private onFlingListener flingListener;
    private OnItemClickListener itemClickListener;
    private View topCard;
    private FlingCardListener topCardListener;
    private boolean stackChanged = true;

    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            stackChanged = true;
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            stackChanged = true;
            requestLayout();
        }
    };

    /**
     * Takes no attributes from the layout: this stub ignores max_visible, min_adapter_stack and
     * rotation_degrees set in XML, while the library reads them from its SwipeFlingAdapterView
     * attributes.
     */
    public SwipeFlingAdapterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public Adapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(dataSetObserver);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(dataSetObserver);
        }
        stackChanged = true;
        requestLayout();
    }

    /**
     * The top card, or null when there is none.
     */
    @Override
    public View getSelectedView() {
        return topCard;
    }

    @Override
    public void setSelection(int position) {
        throw new UnsupportedOperationException("The top card is always item 0");
    }

    public void setFlingListener(onFlingListener flingListener) {
        this.flingListener = flingListener;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    /**
     * The listener of the top card, or null when there is no card.
     */
    public FlingCardListener getTopCardListener() {
        return topCardListener;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The stack is not rebuilt under a card that is being dragged or animated; it is rebuilt
        // once that card settles (onCardSettled) or leaves (onCardExited).
        if (stackChanged && (topCardListener == null || !topCardListener.isBusy())) {
            stackChanged = false;
            buildStack();
            if (flingListener != null && adapter != null && adapter.getCount() <= MIN_ADAPTER_STACK) {
                flingListener.onAdapterAboutToEmpty(adapter.getCount());
            }
        } else {
            for (int i = 0; i < getChildCount(); i++) {
                layoutCard(getChildAt(i));
            }
        }
    }

    private void buildStack() {
        removeAllViewsInLayout();
        topCard = null;
        topCardListener = null;
        if (adapter == null) {
            return;
        }
        int count = Math.min(adapter.getCount(), MAX_VISIBLE);
        // Added from the bottom of the stack up, so item 0 is drawn last, on top.
        for (int i = count - 1; i >= 0; i--) {
            View card = adapter.getView(i, null, this);
            if (card == null) {
                continue;
            }
            ViewGroup.LayoutParams lp = card.getLayoutParams();
            if (lp == null) {
                lp = generateDefaultLayoutParams();
            } else if (!checkLayoutParams(lp)) {
                lp = generateLayoutParams(lp);
            }
            addViewInLayout(card, -1, lp, true);
            layoutCard(card);
            if (i == 0) {
                final Object dataObject = adapter.getItem(0);
                topCard = card;
                topCardListener = new FlingCardListener(this, card, dataObject);
                card.setOnTouchListener(topCardListener);
                card.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onCardClicked(dataObject);
                    }
                });
            }
        }
    }

    private void layoutCard(View card) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) card.getLayoutParams();
        int widthSpec = getChildMeasureSpec(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                getPaddingLeft() + getPaddingRight() + lp.leftMargin + lp.rightMargin, lp.width);
        int heightSpec = getChildMeasureSpec(MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY),
                getPaddingTop() + getPaddingBottom() + lp.topMargin + lp.bottomMargin, lp.height);
        card.measure(widthSpec, heightSpec);

        Rect container = new Rect(getPaddingLeft() + lp.leftMargin, getPaddingTop() + lp.topMargin,
                getWidth() - getPaddingRight() - lp.rightMargin, getHeight() - getPaddingBottom() - lp.bottomMargin);
        Rect bounds = new Rect();
        int gravity = (lp.gravity == -1) ? Gravity.CENTER : lp.gravity;
        Gravity.apply(gravity, card.getMeasuredWidth(), card.getMeasuredHeight(), container, bounds, getLayoutDirection());
        card.layout(bounds.left, bounds.top, bounds.right, bounds.bottom);
    }

    void onCardMoved(float scrollProgressPercent) {
        if (flingListener != null) {
            flingListener.onScroll(scrollProgressPercent);
        }
    }

    void onCardClicked(Object dataObject) {
        if (isEnabled() && itemClickListener != null) {
            itemClickListener.onItemClicked(0, dataObject);
        }
    }

    void onCardExited(boolean left, Object dataObject) {
        topCard = null;
        topCardListener = null;
        stackChanged = true;
        if (flingListener != null) {
            flingListener.removeFirstObjectInAdapter();
            if (left) {
                flingListener.onLeftCardExit(dataObject);
            } else {
                flingListener.onRightCardExit(dataObject);
            }
        }
        requestLayout();
    }

    void onCardSettled() {
        if (stackChanged) {
            requestLayout();
        }
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new FrameLayout.LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams lp) {
        return new FrameLayout.LayoutParams(lp);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams lp) {
        return lp instanceof FrameLayout.LayoutParams;
    }
}
