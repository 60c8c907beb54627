/*
 * Drives a clip with a Handler. start() resets frame and loop to zero, shows frame 0 and posts
 * mNextFrame, which every delayPerFrame ms advances the frame, wraps it into a new loop or ends by
 * calling the listener, and reposts itself while still running. Each shown frame is decoded fresh
 * from resources, and invalidateSelf asks the host to redraw through draw(). The resource list,
 * delay, loops and listener must be set before start().
 */
package com.meldevo.yumm;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;

/**
 * Plays a clip of drawable frames, one frame per delay, for a number of loops (-1: forever), then
 * stays on the last frame and tells the listener. Draws the frame at bitmap size times scaleCoef,
 * moved down by deltaY, with the win and loss counts and a mark where the last touch landed.
 */
public class YummAnimation extends Drawable {

	private Context context;
	private FrameAnimationListener listener;
	/**
	 * Built with the no-argument constructor, so it posts to the looper of the thread that created
	 * this drawable, and frames advance on that thread.
	 */
	private Handler mHandler = new Handler();
	private final String winLabel;
	private final String loseLabel;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private int[] resourceList = new int[0];
	private int delayPerFrame;
	/**
	 * A negative value plays forever; 0 and 1 both play the list once, since loop is
	 * pre-incremented before the compare.
	 */
	private int loops;
	private int frame;
	private int loop;
	private Bitmap bitmap;

	private int bitmapWidth;
	private int bitmapHeight;
	private float scaleCoef = 1;
	private int deltaY;

	private int wins;
	private int loses;
	private Point touch;

	public YummAnimation(Context context, int winLabelId, int loseLabelId) {
		this.context = context;
		winLabel = context.getString(winLabelId);
		loseLabel = context.getString(loseLabelId);
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void setListener(FrameAnimationListener listener) {
		this.listener = listener;
	}

	public void setResourceList(int[] drawableIds) {
		resourceList = drawableIds;
	}

	public void setDelayPerFrame(int ms) {
		delayPerFrame = ms;
	}

	public void setLoops(int n) {
		loops = n;
	}

	public void start() {
		// Removing any pending mNextFrame first keeps two timers from both stepping frames after a
		// restart.
		stop();
		frame = 0;
		loop = 0;
		showFrame();
		mHandler.postDelayed(mNextFrame, delayPerFrame);
	}

	public void stop() {
		mHandler.removeCallbacks(mNextFrame);
	}

	private Runnable mNextFrame = new Runnable(){
		public void run(){
			// With three ids and loops 2, the ticks show frames 1 and 2, then loop becomes 1 and
			// frame wraps to 0, then 1 and 2; the next tick makes loop 2, fails the test and calls
			// the listener, leaving frame 2 shown and posting nothing more.
			if(frame < resourceList.length - 1){
				frame++;
			}else if(loops < 0 || ++loop < loops){
				frame = 0;
			}else{
				listener.finishedAnimation();
				return;
			}
			showFrame();
			mHandler.postDelayed(this, delayPerFrame);
		}
	};

	private void showFrame() {
		// An empty resourceList throws here, so start() needs at least one id.
		int id = resourceList[frame];
		// A frame that was not found is kept as 0 and shows nothing.
		bitmap = id == 0 ? null : BitmapFactory.decodeResource(context.getResources(), id);
		invalidateSelf();
	}

	public void setBitmapSize(int width, int height) {
		bitmapWidth = width;
		bitmapHeight = height;
	}

	public void setScaleCoef(float coef) {
		scaleCoef = coef;
	}

	public float getScaleCoef() {
		return scaleCoef;
	}

	public void setDeltaY(int deltaY) {
		this.deltaY = deltaY;
	}

	public int getDeltaY() {
		return deltaY;
	}

	public void increaseWins() {
		wins++;
		invalidateSelf();
	}

	public void increaseLoses() {
		loses++;
		invalidateSelf();
	}

	public int getWins() {
		return wins;
	}

	public void touchDown(int x, int y) {
		touch = new Point(x, y);
		invalidateSelf();
	}

	@Override
	public void draw(Canvas canvas) {
		if(bitmap != null){
			// With a 320x480 bitmap size, scale 1.5 and deltaY 10, this spans (0,10) to (480,730);
			// until setBitmapSize is called both sizes are 0 and the rect is empty.
			canvas.drawBitmap(bitmap, null, new Rect(0, deltaY,
					(int)(bitmapWidth * scaleCoef), deltaY + (int)(bitmapHeight * scaleCoef)), null);
		}
		paint.setColor(Color.WHITE);
		// Text size and positions scale together: at scale 2 the text is 32 px, at x 16 with
		// baselines at y 40 and 80.
		paint.setTextSize(16 * scaleCoef);
		paint.setShadowLayer(2, 1, 1, Color.BLACK);
		canvas.drawText(winLabel + ": " + wins, 8 * scaleCoef, 20 * scaleCoef, paint);
		canvas.drawText(loseLabel + ": " + loses, 8 * scaleCoef, 40 * scaleCoef, paint);
		if(touch != null){
			// The mark uses the raw touch coordinates, neither scaled nor shifted by deltaY; only
			// its radius scales, and it keeps the shadow set for the text.
			paint.setColor(0x80FFFFFF);
			canvas.drawCircle(touch.x, touch.y, 12 * scaleCoef, paint);
		}
	}

	@Override
	public void setAlpha(int alpha) {
		// The bitmap is drawn with a null Paint, so alpha and color filter never reach the frame
		// itself.
		paint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		paint.setColorFilter(colorFilter);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
