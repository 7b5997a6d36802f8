/*
 * transform draws the source downscaled into a pooled bitmap and copies its pixels out. It then
 * runs three horizontal-then-vertical box-blur passes on them in place and writes them back, and
 * that small bitmap is the result. equals, hashCode and updateDiskCacheKey all depend on radius
 * and sampling, so Glide caches each combination separately.
 */
package com.lanmetra.util.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * Blurs an image for use as a background. The image is first scaled down by the sampling factor
 * (for example 1000 px at sampling 8 becomes 125 px), then blurred with the radius in pixels of
 * the scaled image; the view scales it back up, which softens it further.
 */
public class BlurTransform extends BitmapTransformation
{
    private static final String ID = "com.lanmetra.util.glide.BlurTransform";

    private final int radius;
    private final int sampling;

    public BlurTransform(Context context, int radius, int sampling)
    {
        this.radius = radius;
        // A sampling below 1 is treated as 1, which keeps the division in transform valid and
        // means no downscaling.
        this.sampling = Math.max(sampling, 1);
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight)
    {
        // Integer division with a floor of 1 px: a 5 px wide image at sampling 8 gives 0, which is
        // raised to 1. The size follows the source, not outWidth or outHeight.
        int width = Math.max(toTransform.getWidth() / sampling, 1);
        int height = Math.max(toTransform.getHeight() / sampling, 1);

        Bitmap scaled = pool.get(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(scaled);
        // Scaling the canvas lets the full-size source be drawn at the origin and land exactly in
        // the small bitmap; the filter flag smooths that reduction.
        canvas.scale(1.0f / sampling, 1.0f / sampling);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(toTransform, 0, 0, paint);
        canvas.setBitmap(null);

        int[] pixels = new int[width * height];
        scaled.getPixels(pixels, 0, width, 0, 0, width, height);
        // Three box-blur passes come close to a gaussian blur.
        for(int pass = 0; pass < 3; pass++)
        {
            boxBlur(pixels, width, height, radius, true);
            boxBlur(pixels, width, height, radius, false);
        }
        scaled.setPixels(pixels, 0, width, 0, 0, width, height);
        return scaled;
    }

    // A running-sum box blur along rows (horizontal) or columns, clamped at the edges.
    private static void boxBlur(int[] pixels, int width, int height, int radius, boolean horizontal)
    {
        // A radius below 1 leaves the pixels unchanged, so with radius 0 the result is only the
        // downscaled image.
        if(radius < 1)
        {
            return;
        }
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        int[] line = new int[length];
        int window = radius * 2 + 1;

        for(int l = 0; l < lines; l++)
        {
            for(int i = 0; i < length; i++)
            {
                line[i] = pixels[horizontal ? l * width + i : i * width + l];
            }

            long a = 0, r = 0, g = 0, b = 0;
            for(int i = -radius; i <= radius; i++)
            {
                // Edge pixels are repeated for positions outside the line. With radius 2, the
                // first window sums line[0] three times, plus line[1] and line[2].
                int c = line[Math.min(Math.max(i, 0), length - 1)];
                a += (c >>> 24) & 0xff; r += (c >> 16) & 0xff; g += (c >> 8) & 0xff; b += c & 0xff;
            }

            for(int i = 0; i < length; i++)
            {
                // Each channel sum is divided by the window with truncation, then packed back into
                // ARGB.
                int value = (int)((a / window) << 24 | (r / window) << 16 | (g / window) << 8 | (b / window));
                pixels[horizontal ? l * width + i : i * width + l] = value;

                // The window slides by one pixel. The pixel leaving at i - radius is subtracted
                // and the one entering at i + radius + 1 is added, both clamped to the line, so
                // each pixel costs the same work whatever the radius.
                int out = line[Math.min(Math.max(i - radius, 0), length - 1)];
                int in = line[Math.min(i + radius + 1, length - 1)];
                a += ((in >>> 24) & 0xff) - ((out >>> 24) & 0xff);
                r += ((in >> 16) & 0xff) - ((out >> 16) & 0xff);
                g += ((in >> 8) & 0xff) - ((out >> 8) & 0xff);
                b += (in & 0xff) - (out & 0xff);
            }
        }
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof BlurTransform && ((BlurTransform) o).radius == radius && ((BlurTransform) o).sampling == sampling;
    }

    @Override
    public int hashCode()
    {
        return ID.hashCode() + radius * 1000 + sampling * 10;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest)
    {
        messageDigest.update(ID.getBytes(Charset.forName("UTF-8")));
        // Eight bytes hold radius and then sampling as big-endian ints, so a change to either
        // gives a different disk cache key.
        messageDigest.update(ByteBuffer.allocate(8).putInt(radius).putInt(sampling).array());
    }
}
