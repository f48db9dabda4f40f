/*
 * Extends a chips edit text to change how a view is rendered into a drawable. The view is measured
 * with a width cap, laid out at the origin, and its drawing cache is copied into a bitmap
 * drawable. getMaximumWidth supplies the cap even before this widget has been laid out.
 */
package com.vallavio.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.kpbird.chipsedittext.ChipsEditText;
import com.kpbird.chipsedittext.R;

public class FixedChipsEditText extends ChipsEditText {

    @SuppressWarnings("UnusedDeclaration")
    public FixedChipsEditText(Context context) {
        super(context);
    }

    @SuppressWarnings("UnusedDeclaration")
    public FixedChipsEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressWarnings("UnusedDeclaration")
    public FixedChipsEditText(Context context, AttributeSet attrs,
                              int defStyle) {
        super(context, attrs, defStyle);
    }
    
    private int getMaximumWidth() {
        // A width of 0 means this widget is not laid out yet, so the screen width is used instead.
        int width = getWidth();
        if (width == 0) {
            width = getResources().getDisplayMetrics().widthPixels;
        }
        // Removes both paddings, the chip padding dimension and 30 more pixels: 720 wide, 10
        // padding per side and a dimension of 16 give 720 - 20 - 16 - 30 = 654.
        return width
                - getPaddingLeft()
                - getPaddingRight()
                - getResources().getDimensionPixelSize(
                R.dimen.chips_edit_text_left_right_padding) - 30;
    }     
    
    /**
     * This is fixed {@link com.kpbird.chipsedittext.ChipsEditText ChipsEditText} class 
     * 
     */
    // Returns a Object containing the drawable of the given view.
    @Override
    public Object convertViewToDrawable(View view) {
        // The height is unspecified, so the view takes its natural height, while its width may not
        // exceed the cap.
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        view.measure(
                View.MeasureSpec.makeMeasureSpec(getMaximumWidth(),
                        View.MeasureSpec.AT_MOST), heightSpec);
        Log.d(TAG, "measured: " + view.getMeasuredWidth());
        // Laying out at the origin gives the view its measured size so it can be drawn.
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Log.d(TAG, "view.getWidth(): " + view.getWidth());

        // Keeps only the low 24 bits of each measured size.
        final int w = view.getMeasuredWidth() & 0xffffff;
        final int h = view.getMeasuredHeight() & 0xffffff;
        BitmapDrawable bmpDrawable = null;
        Bitmap b;
        // If the bitmap cannot be allocated, null is returned instead of a drawable.
        try {
            b = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
        } catch (Exception | OutOfMemoryError e) {
            return bmpDrawable;
        }
        Canvas c = new Canvas(b);
        c.translate(-view.getScrollX(), -view.getScrollY());
        view.draw(c);
        view.setDrawingCacheEnabled(true);
        // The result is a mutable ARGB_8888 copy of the drawing cache, so the cache can be
        // destroyed right after.
        Bitmap viewBmp = view.getDrawingCache();
        Bitmap cacheBmp = viewBmp.copy(Bitmap.Config.ARGB_8888, true);
        view.destroyDrawingCache();

        bmpDrawable = new BitmapDrawable(cacheBmp);
        bmpDrawable.setBounds(0, 0, view.getMeasuredWidth(),
                view.getMeasuredHeight());
        return bmpDrawable;

    }

}
