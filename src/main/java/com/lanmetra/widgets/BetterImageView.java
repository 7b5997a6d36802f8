/*
 * Image view that clips its drawing to a rounded rectangle whose radius is set in dp and stored in
 * pixels. Each draw rebuilds the path from the current size, so resizing needs no extra call.
 */
package com.lanmetra.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An ImageView that clips its content to rounded corners (app artwork, splash logos).
 */
public class BetterImageView extends AppCompatImageView {
    private final Path clipPath = new Path();
    private final RectF bounds = new RectF();
    private float cornerRadiusPx;

    public BetterImageView(Context context) {
        super(context);
    }

    public BetterImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BetterImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Sets the corner radius in dp; 0 draws square corners. */
    public void setCornerRadius(double radiusDp) {
        // Converts dp to pixels, for example 8dp at density 3.0 gives 24px; invalidate redraws
        // with the new radius.
        cornerRadiusPx = (float) (radiusDp * getResources().getDisplayMetrics().density);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A radius of zero or less skips clipping and draws exactly like the base view.
        if (cornerRadiusPx <= 0) {
            super.onDraw(canvas);
            return;
        }
        bounds.set(0, 0, getWidth(), getHeight());
        clipPath.reset();
        clipPath.addRoundRect(bounds, cornerRadiusPx, cornerRadiusPx, Path.Direction.CW);
        // Saving and restoring to this count keeps the clip confined to the image drawing and off
        // anything drawn on the canvas afterwards.
        int save = canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }
}
