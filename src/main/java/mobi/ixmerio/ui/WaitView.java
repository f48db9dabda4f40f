/*
 * Shows a looping spinner of two counter-rotating blue half-arcs over a soft radial glow, with
 * every frame drawn into bitmaps at construction. init paints twenty frames through
 * get_two_cirle_bitmap, which calls draw_half_circle once for an outer ring and once for an inner
 * ring. The frames go into an AnimationDrawable set as the image, which startWaiting and
 * stopWaiting then run or halt. onMeasure keeps the view square.
 */
package mobi.ixmerio.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class WaitView extends ImageView{

	private AnimationDrawable mAnimation;
	private Paint             mBluePaint;
	private Paint             mErasePaint;
	
	
	public WaitView(Context context) {
		super(context);
		
		init(context);
	}

	public WaitView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init(context);
	}

	public WaitView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		init(context);
	}
	
	
	private void init(Context context) {
		
		initBluePaint();
		initErasePaint();
		
		
		mAnimation = new AnimationDrawable();

    	// Twenty frames 18 degrees apart make one full 360-degree turn, and at 50 ms each that
    	// turn takes one second. A frame whose bitmap could not be allocated is skipped, which
    	// leaves a jump in the rotation.
    	float angleframe = 18f;
        for (int i = 0; i < 20; i++)
        {
        	Bitmap frame = get_two_cirle_bitmap(100,i * angleframe);
        	if(null == frame)
        		continue;
            Drawable drawable = new BitmapDrawable(getResources(), frame);
            
            mAnimation.addFrame(drawable, 50);
        }
        mAnimation.setOneShot(false);

        setImageDrawable(mAnimation);
    }
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				
		int width  = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int widthWithoutPadding = width  - getPaddingLeft() - getPaddingRight();
		int heigthWithoutPadding = height - getPaddingTop() - getPaddingBottom();
		// Forces a square content area from the smaller padded side. For example, 200x120 with 10
		// px padding on every side gives 180x100, so size is 100 and the view measures 120x120.
		int size = Math.min(widthWithoutPadding, heigthWithoutPadding);
		setMeasuredDimension(getPaddingLeft() + size + getPaddingRight(), getPaddingTop() + size + getPaddingBottom());
	}

	/**
	 * Returns null if the 100x100 bitmap cannot be allocated. The inner ring gets two thirds of
	 * the width (66 px for 100, by integer division) and the opposite angle, so the two arcs turn
	 * in opposite directions.
	 */
	private Bitmap get_two_cirle_bitmap(int width, float angle)
	{
		Bitmap bitmap = null;
		try
		{bitmap = Bitmap.createBitmap(width, width , Bitmap.Config.ARGB_8888); }
		catch(OutOfMemoryError e)
		{
			return bitmap;
		}
	
		Canvas canvas = new Canvas(bitmap);
		
		draw_half_circle(canvas, width, width/2, width/2, angle);
		draw_half_circle(canvas, width * 2/3, width/2, width/2, - angle);

		return bitmap;
	}
	
	private void initBluePaint() {
		mBluePaint = new Paint();
		mBluePaint.setAntiAlias(true);
		mBluePaint.setARGB(0xff, 0x00, 0xb7, 0xe5);
		mBluePaint.setStrokeWidth(6.0f);
		mBluePaint.setStyle(Paint.Style.STROKE);
	}

	private void initErasePaint() {
		mErasePaint = new Paint();
		mErasePaint.setAlpha(0);
		mErasePaint.setStyle(Paint.Style.FILL);
		// DST_IN keeps the destination scaled by this paint's alpha, and that alpha is zero, so
		// every pixel this paint covers becomes fully transparent.
		mErasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		mErasePaint.setAntiAlias(true);
	}

	
      
	private void draw_half_circle(Canvas canvas, int width, int x, int y, float angle)
	{		
		Paint gradient_paint = new Paint();
	    int []  linColors = new int[] { 0xb02187e7,0x0b0fffff };//辐射渐变色数组
	    float[] linPositions = new float[]{0.6f,1.0f};//辐射渐变位置数组
	    RadialGradient radient = new RadialGradient(x,y, width/2, linColors, linPositions, Shader.TileMode.CLAMP);
	    gradient_paint.setShader(radient);

	    // DST_OVER places the glow behind pixels already drawn, so the inner ring's glow stays
	    // under the outer arc.
	    gradient_paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER)); 	
	    
	    canvas.drawRect(x - width/2, y - width/2, x + width/2, y + width/2, gradient_paint);
	    // Clears a disk of radius width*3/8, which is 37 px for the outer ring, cutting a hole in
	    // the glow. For the inner ring the radius is 24 px, so it clears only the centre, inside
	    // the outer arc.
	    canvas.drawCircle(x, y, width * 3/8, mErasePaint);		
		
	    // Draws a half-circle starting at angle, inset 3 px (half the 6 px stroke) from the
	    // cleared disk, giving a radius of 34 for width 100. A negative angle starts the arc
	    // counterclockwise from the x axis.
	    canvas.drawArc(new RectF(x - width * 3/8 + 3, y - width * 3/8 + 3, x + width * 3/8 - 3, y + width * 3/8 - 3), angle, 180, false, mBluePaint);
	}
	
	
	public void startWaiting() {
		// Guarded so that a call while the animation is already running does nothing.
		if (mAnimation != null && !mAnimation.isRunning())
			mAnimation.start();
	}

	public void stopWaiting() {
		if (mAnimation != null && mAnimation.isRunning()){
			mAnimation.stop();
		}
	}
	
	/**
	 * Runnable that starts the animation; unlike startWaiting, it does not check whether the
	 * animation is already running.
	 */
	class Starter implements Runnable{

		@Override
		public void run() {
			mAnimation.start();
		}
		
	}

}
