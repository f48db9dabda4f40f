/*
 * Stand-in for the SwipeListView library's listener (com.fortysevendeg.android.swipelistview), which is
 * not served. Every callback has a do-nothing default; SwipeListView calls them.
 */
package com.fortysevendeg.android.swipelistview;

import android.view.View;

/**
 * Only some of the library's callbacks are here; it also has ones such as onStartOpen,
 * onStartClose and onDismiss.
 */
public class BaseSwipeListViewListener {

    /** A row's front view was dragged to x (0 is closed). */
    public void onMove(int position, float x) {
    }

    public void onOpened(int position, boolean toRight) {
    }

    public void onClosed(int position, boolean fromRight) {
    }

    public void onClickFrontView(int position) {
    }

    /** The swipe mode for this row; SWIPE_MODE_DEFAULT means the list's own mode. */
    public int onChangeSwipeMode(int position) {
        return SwipeListView.SWIPE_MODE_DEFAULT;
    }

    /** A long press on a row's front view. Returns true when it was handled. */
    public boolean onLongClick(View view) {
        return false;
    }
}
