/*
 * Sizes the badge from the smaller side of its bounds and widens it to fit the text, drawing two
 * circles joined by a line as thick as the badge. setBadgeText by itself doesn't trigger a redraw;
 * a level change does, because onLevelChange invalidates the drawable. drawableToBitmap renders
 * any drawable into a Bitmap.
 */
package de.renvino.webweaver.utility;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Creates a drawable to add to the ActionBar, and updates it if the count is changed
 *
 */
public class BadgeDrawable extends Drawable {
    /**
     * A red rounded badge with white text; empty text draws nothing. The no-argument constructor
     * starts with empty text.
     */
    private String badgeText;

    private Paint textPaint;

    private Rect textRect;
    private RectF badgeRect;
    private Paint badgePaint;

    public BadgeDrawable() {
        this("");
    }

    public BadgeDrawable(String text) {
        badgeText = text;

        init();
    }

    private void init() {
        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTypeface(Typeface.create("", Typeface.BOLD));

        textRect = new Rect();
        badgeRect = new RectF(0, 0, 10, 10);

        badgePaint = new Paint();
        badgePaint.setColor(Color.RED);
        badgePaint.setStyle(Paint.Style.FILL);

    }

    @Override
    public void draw(Canvas oCanvas) {

        if (!badgeText.isEmpty()) {
            int height = getBounds().height();
            int width = getBounds().width();
            int size = Math.min(height, width);

            // Worked example for 48x48 bounds: size 48, offset (the badge diameter) 19, left
            // 24+24-9 = 39, top 16 and text size 16. Text 20 px wide gives addWidth 20-6 = 14, so
            // circles of radius 9 sit at x 25 and 39, both centred at y 25.
            int offset = (int) (size / 2.5);
            int left = width / 2 + size / 2 - offset / 2;
            int offsetTop = height / 3;

            textPaint.setTextSize(size / 3);
            textPaint.getTextBounds(badgeText, 0, badgeText.length(), textRect);

            // Short text such as a single digit gives a negative value, which is clamped to 0.
            // Both circles then coincide and the badge is a plain circle.
            int addWidth = textRect.width() - offset / 3;

            if (addWidth < 0)
                addWidth = 0;

            badgeRect.set(left, offsetTop, left + offset + addWidth, offsetTop + offset);

            oCanvas.drawCircle(left - addWidth, offsetTop + offset / 2, offset / 2, badgePaint);
            oCanvas.drawCircle(left, offsetTop + offset / 2, offset / 2, badgePaint);

            // With a stroke as thick as the badge diameter, the line between the two circle
            // centres becomes the pill's straight middle.
            badgePaint.setStrokeWidth(offset);

            oCanvas.drawLine(left - addWidth, offsetTop + offset / 2, left, offsetTop + offset / 2, badgePaint);

            // The text starts a quarter diameter left of the left circle's centre, with its
            // baseline 0.9 of the text size below the badge top.
            oCanvas.drawText(badgeText, 0, badgeText.length(), left - addWidth - offset / 4, offsetTop + textPaint.getTextSize() * 0.9f, textPaint);

        }
    }

    @Override
    public void setAlpha(int pInt) {
    }

    @Override
    public void setColorFilter(ColorFilter pColorFilter) {
    }

    @Override
    public int getOpacity() {
        // Translucent because most of the bounds stay transparent around the badge.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public boolean onLevelChange(int level) {
        // Returning true tells the framework that the drawable's appearance changed with the
        // level.
        invalidateSelf();
        return true;
    }


    public void setBadgeText(String text) {
        // Does not invalidate; the new text shows up on the next draw.
        this.badgeText = text;
    }

    public static Bitmap drawableToBitmap(Drawable oDrawable) {
        if (oDrawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) oDrawable).getBitmap();
        } else {
            // Non-bitmap drawables are rendered at their intrinsic size, which must be positive
            // because Bitmap.createBitmap rejects zero or negative dimensions. As a side effect,
            // the drawable's bounds are reset to that size.
            Bitmap oBitmap = Bitmap.createBitmap(oDrawable.getIntrinsicWidth(), oDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas oCanvas = new Canvas(oBitmap);
            oDrawable.setBounds(0, 0, oCanvas.getWidth(), oCanvas.getHeight());
            oDrawable.draw(oCanvas);
            return oBitmap;
        }

    }
}
