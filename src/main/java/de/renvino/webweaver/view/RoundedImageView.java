/*
 * Draws its bitmap clipped to a rounded rectangle whose corner radius is half the shorter side, so
 * a square view shows a circle. The clipped bitmap is made on the first draw from the current
 * drawable at the measured size, and then cached. clear() drops the cache so that the next image
 * is processed. setColorFilter keeps the drawing paint in step with the filter.
 */
package de.renvino.webweaver.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class RoundedImageView extends AppCompatImageView {
	
	Bitmap mFullSizeBitmap;
	Paint mPaint;
	Rect mRect;
	ColorFilter myColorFilter;
	PorterDuffXfermode porterDuffXfermode;
	
	public RoundedImageView(Context context) {
		super(context);
	}
	
	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// The drawable must be a BitmapDrawable; with none set, the view draws as a plain
		// ImageView.
		BitmapDrawable drawable = (BitmapDrawable) this.getDrawable();
		
		if (drawable == null) {
			super.onDraw(canvas);
			return;
		}
		
		// A zero size would make Bitmap.createBitmap fail, so nothing is drawn until layout gives
		// the view a size.
		if (getWidth() == 0 || getHeight() == 0) {
			return;
		}
		int w = this.getMeasuredWidth(), h = this.getMeasuredHeight();
		int viewWidth = getWidth(), viewHeight = getHeight();
		
		// the rounded bitmap is built once and reused until clear() is called
		if (mFullSizeBitmap == null) {
			mFullSizeBitmap = drawable.getBitmap();
			if (mFullSizeBitmap != null) {
				
				mFullSizeBitmap = getRoundedCornerBitmap(getContext(), mFullSizeBitmap, w, h);
				mRect = new Rect(0, 0, w, h);
				mPaint = new Paint();
				// The paint takes the filter stored by setColorFilter, because the filter may be
				// set before this paint exists.
				mPaint.setColorFilter(myColorFilter);
			}
		} else {
			mRect.right = w;
			mRect.bottom = h;
		}
		
		if (mFullSizeBitmap != null) {
			// The same rect serves as source and destination, so the cached bitmap is drawn
			// unscaled from the top-left corner.
			canvas.drawBitmap(mFullSizeBitmap, mRect, mRect, mPaint);
		}
	}
	
	/**
	 * w is the output width and h its height; e.g. 100 x 60 gives a radius of 30. The input
	 * is scaled to fill the whole rectangle.
	 */
	public static Bitmap getRoundedCornerBitmap(Context context, Bitmap input, int w, int h) {
		Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		
		final int color = Color.GREEN;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, w, h);
		final RectF rectF = new RectF(rect);
		final float roundPx = Math.min(w, h) / 2.0F;
		
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		// The opaque rounded shape acts as a mask. With SRC_IN the input keeps its pixels only
		// where the shape was drawn, so only the shape's alpha matters and the green never shows.
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(input, new Rect(0, 0, input.getWidth(), input.getHeight()), rectF, paint);
		
		return output;
	}
	
	@Override
	public void setColorFilter(ColorFilter cf) {
		super.setColorFilter(cf);
		this.myColorFilter = cf;
		if (mPaint != null) {
			mPaint.setColorFilter(cf);
		}
	}
	
	public void clear() {
		mFullSizeBitmap = null;
		setImageResource(0);
		setImageBitmap(null);
	}
}
