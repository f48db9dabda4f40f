/*
 * Stand-in for the SwipeListView library (com.fortysevendeg.android.swipelistview.SwipeListView), which is
 * not served. A ListView whose rows hold a front view (found by the id given to the constructor) over
 * a back view. A tap on the front view goes to onClickFrontView instead of the item click, a long
 * press to onLongClick; dragging it to the left opens the row and shows the back view (only left
 * swipes that reveal the back view are supported). Only the members the app calls are here.
 */
package com.fortysevendeg.android.swipelistview;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class SwipeListView extends ListView {

    public static final int SWIPE_MODE_DEFAULT = -1;
    public static final int SWIPE_MODE_NONE = 0;
    public static final int SWIPE_MODE_LEFT = 3;
    public static final int SWIPE_ACTION_REVEAL = 0;

    private final int mFrontViewId;
    private final int mTouchSlop;
    private BaseSwipeListViewListener mListener;
    private boolean mOpenOnLongPress;
    private float mOffsetLeft;
    private int mSwipeMode = SWIPE_MODE_NONE;
    private final Set<Integer> mOpened = new HashSet<Integer>();

    private float mDownX, mDownY;
    private int mSwipePosition;
    private View mSwipeFront;
    private boolean mSwiping;

    /** The back view stays in place under the front view, so only the front id is used. */
    public SwipeListView(Context context, int swipeBackViewId, int swipeFrontViewId) {
        super(context);
        mFrontViewId = swipeFrontViewId;
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // The front view of each new row reports taps and long presses.
        setOnHierarchyChangeListener(new OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                View front = child.findViewById(mFrontViewId);
                if (front != null) {
                    front.setOnClickListener(mFrontClick);
                    front.setOnLongClickListener(mFrontLongClick);
                }
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
    }

    /** When set, a long press that the listener does not handle opens the row. */
    public void setSwipeOpenOnLongPress(boolean openOnLongPress) {
        mOpenOnLongPress = openOnLongPress;
    }

    public void setSwipeListViewListener(BaseSwipeListViewListener listener) {
        mListener = listener;
    }

    /** How much of the list's width the front view still covers when its row is open. */
    public void setOffsetLeft(float offsetLeft) {
        mOffsetLeft = offsetLeft;
    }

    /** Right swipes are not supported; only revealing is. */
    public void setSwipeActionRight(int swipeActionRight) {
    }

    public void setSwipeMode(int swipeMode) {
        mSwipeMode = swipeMode;
    }

    public void closeOpenedItems() {
        for (int position : new ArrayList<Integer>(mOpened)) {
            setOpened(position, frontAt(position), false);
        }
    }

    private final OnClickListener mFrontClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mListener != null) {
                mListener.onClickFrontView(getPositionForView(v));
            }
        }
    };

    private final OnLongClickListener mFrontLongClick = new OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (mListener != null && mListener.onLongClick(v)) {
                return true;
            }
            int position = getPositionForView(v);
            if (mOpenOnLongPress && position != INVALID_POSITION && canSwipe(position)) {
                setOpened(position, v, true);
                return true;
            }
            return false;
        }
    };

    /** Puts each shown front view where its row's state asks, since rows are reused. */
    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        for (int i = 0; i < getChildCount(); i++) {
            View front = getChildAt(i).findViewById(mFrontViewId);
            if (front != null && (!mSwiping || front != mSwipeFront)) {
                front.setTranslationX(mOpened.contains(getFirstVisiblePosition() + i) ? -openDistance() : 0);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return handleSwipe(ev) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return handleSwipe(ev) || super.onTouchEvent(ev);
    }

    /** Returns true while a horizontal drag of a row is going on. */
    private boolean handleSwipe(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mSwiping = false;
                mSwipePosition = pointToPosition((int) mDownX, (int) mDownY);
                mSwipeFront = frontAt(mSwipePosition);
                return false;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - mDownX;
                float dy = ev.getY() - mDownY;
                boolean opened = mOpened.contains(mSwipePosition);
                if (!mSwiping && Math.abs(dy) > mTouchSlop && Math.abs(dy) >= Math.abs(dx)) {
                    // Rows are closed before the list scrolls, so none scrolls away open.
                    closeOpenedItems();
                    return false;
                }
                if (!mSwiping) {
                    // Left opens a closed row, right closes an open one.
                    if (mSwipeFront == null || Math.abs(dx) <= mTouchSlop || (dx < 0) == opened
                            || !canSwipe(mSwipePosition)) {
                        return false;
                    }
                    mSwiping = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                float x = Math.max(-openDistance(), Math.min(0, (opened ? -openDistance() : 0) + dx));
                mSwipeFront.setTranslationX(x);
                if (mListener != null) {
                    mListener.onMove(mSwipePosition, x);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!mSwiping) {
                    return false;
                }
                mSwiping = false;
                // A row opens only when its front view was dragged past half the open distance.
                // The library also opens or closes a row on a fast fling, and this stub ignores
                // the speed of the drag.
                setOpened(mSwipePosition, mSwipeFront, mSwipeFront.getTranslationX() < -openDistance() / 2);
                return true;
        }
        return false;
    }

    private boolean canSwipe(int position) {
        int mode = mListener != null ? mListener.onChangeSwipeMode(position) : SWIPE_MODE_DEFAULT;
        if (mode == SWIPE_MODE_DEFAULT) {
            mode = mSwipeMode;
        }
        return mode == SWIPE_MODE_LEFT;
    }

    /** Moves the row's front view (if shown) and reports a change of state to the listener. */
    private void setOpened(int position, View front, boolean open) {
        if (front != null) {
            // The animation always takes 200 ms here; in the library the animation time can be set
            // and defaults to the system's short animation time.
            front.animate().translationX(open ? -openDistance() : 0).setDuration(200);
        }
        if (open && mOpened.add(position)) {
            if (mListener != null) {
                mListener.onOpened(position, false);
            }
        } else if (!open && mOpened.remove(position)) {
            if (mListener != null) {
                mListener.onClosed(position, false);
            }
        }
    }

    private float openDistance() {
        return Math.max(0, getWidth() - mOffsetLeft);
    }

    private View frontAt(int position) {
        View row = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
        return row == null ? null : row.findViewById(mFrontViewId);
    }
}
