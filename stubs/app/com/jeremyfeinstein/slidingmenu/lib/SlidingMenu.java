/*
 * Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib.SlidingMenu), which is not
 * served. A menu that lies behind the activity's content on the left; opening it slides the content
 * to the right. Only the members the app calls are here.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    public static final int SLIDING_CONTENT = 1;
    public static final int LEFT = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;

    /**
     * Called before the menu is drawn, with how far it is open (0 closed, 1 open).
     */
    public interface CanvasTransformer {
        void transformCanvas(Canvas canvas, float percentOpen);
    }

    private final View mContent;
    private final FrameLayout mMenuFrame;
    private View mMenu;
    private CanvasTransformer mTransformer;
    private Drawable mShadow;
    private int mShadowWidth;
    private float mFadeDegree;
    private float mPercentOpen;
    private boolean mOpen;
    private boolean mSlidingEnabled = true;
    private ValueAnimator mAnimator;
    private final int mTouchSlop;
    private float mDownX, mDownY;

    /**
     * Takes the activity's content view (set before this call) into this view and puts this view
     * in its place. Only SLIDING_CONTENT is supported.
     */
    public SlidingMenu(Activity activity, int slideStyle) {
        // The slideStyle argument is ignored here. The library also accepts SLIDING_WINDOW, which
        // moves the whole window decor, action bar included, with the menu. This stub always moves
        // only the activity's content view.
        super(activity);
        mTouchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
        ViewGroup contentParent = activity.findViewById(android.R.id.content);
        mContent = contentParent.getChildAt(0);
        contentParent.removeView(mContent);
        mMenuFrame = new FrameLayout(activity) {
            @Override
            protected void dispatchDraw(Canvas canvas) {
                if (mTransformer != null) {
                    mTransformer.transformCanvas(canvas, mPercentOpen);
                }
                super.dispatchDraw(canvas);
                // The menu is darker the more it is closed.
                canvas.drawColor(Color.argb((int) (255 * mFadeDegree * (1 - mPercentOpen)), 0, 0, 0));
            }
        };
        mMenuFrame.setVisibility(INVISIBLE);
        addView(mMenuFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mContent, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        contentParent.addView(this);
    }

    /** The menu is always on the left. */
    public void setMode(int mode) {
    }

    /** A horizontal drag anywhere on the content opens or closes the menu (full screen mode). */
    public void setTouchModeAbove(int touchMode) {
    }

    public void setShadowWidthRes(int dimenRes) {
        mShadowWidth = getResources().getDimensionPixelSize(dimenRes);
    }

    public void setShadowDrawable(int drawableRes) {
        mShadow = getResources().getDrawable(drawableRes);
    }

    public void setFadeDegree(float degree) {
        mFadeDegree = degree;
    }

    public void setBehindWidth(int width) {
        mMenuFrame.setLayoutParams(new LayoutParams(width, LayoutParams.MATCH_PARENT));
        setPercentOpen(mPercentOpen);
    }

    /** Inflates the menu layout, replacing the menu of an earlier call. */
    public void setMenu(int layoutRes) {
        mMenuFrame.removeAllViews();
        mMenu = LayoutInflater.from(getContext()).inflate(layoutRes, mMenuFrame, false);
        mMenuFrame.addView(mMenu);
    }

    public View getMenu() {
        return mMenu;
    }

    public View getContent() {
        return mContent;
    }

    public void setBehindCanvasTransformer(CanvasTransformer transformer) {
        mTransformer = transformer;
    }

    /** Opens the menu if it is closed, closes it otherwise. */
    public void toggle(boolean animate) {
        mOpen = !mOpen;
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        if (!animate) {
            setPercentOpen(mOpen ? 1 : 0);
            return;
        }
        mAnimator = ValueAnimator.ofFloat(mPercentOpen, mOpen ? 1 : 0);
        mAnimator.setDuration(250);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setPercentOpen((Float) animation.getAnimatedValue());
            }
        });
        mAnimator.start();
    }

    /** While disabled, drags no longer open or close the menu; toggle still does. */
    public void setSlidingEnabled(boolean enabled) {
        mSlidingEnabled = enabled;
    }

    public boolean isSlidingEnabled() {
        return mSlidingEnabled;
    }

    private void setPercentOpen(float percent) {
        mPercentOpen = percent;
        mContent.setTranslationX(percent * mMenuFrame.getLayoutParams().width);
        mMenuFrame.setVisibility(percent > 0 ? VISIBLE : INVISIBLE);
        mMenuFrame.invalidate();
        invalidate();
    }

    /**
     * Takes over a horizontal drag that goes the way the menu can move: right to open, left to
     * close.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!mSlidingEnabled) {
            return false;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = ev.getX();
            mDownY = ev.getY();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            float dx = ev.getX() - mDownX;
            // Once the drag passes the touch slop, this stub starts a fixed 250 ms animation to
            // fully open or fully closed. In the library, the content follows the finger during
            // the drag and settles according to where and how fast it is let go.
            if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(ev.getY() - mDownY) && (dx > 0) != mOpen) {
                toggle(true);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        onInterceptTouchEvent(ev);
        return mSlidingEnabled;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mShadow != null && mPercentOpen > 0) {
            int left = (int) mContent.getTranslationX();
            mShadow.setBounds(left - mShadowWidth, 0, left, getHeight());
            mShadow.draw(canvas);
        }
    }
}
