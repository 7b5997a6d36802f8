/*
 * transform hands its source to roundCorners, which RoundedTransformation reuses with a float
 * radius. The result has the source's size, with an anti-aliased rounded rectangle of the source
 * drawn into it. equals, hashCode and the disk cache key all combine radius and margin.
 */
package com.lanmetra.util.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * Rounds the corners of an image with the given radius in pixels, drawn inset by margin pixels
 * (the album art of the media player).
 */
public class CornerTransform extends BitmapTransformation
{
    private static final String ID = "com.lanmetra.util.glide.CornerTransform";

    private final int radius;
    private final int margin;

    public CornerTransform(Context context, int radius, int margin)
    {
        this.radius = radius;
        this.margin = margin;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight)
    {
        return roundCorners(pool, toTransform, radius, margin);
    }

    static Bitmap roundCorners(BitmapPool pool, Bitmap source, float radius, int margin)
    {
        int width = source.getWidth();
        int height = source.getHeight();
        Bitmap result = pool.get(width, height, Bitmap.Config.ARGB_8888);
        // Marks the pooled bitmap as having alpha, so the corners and the margin left undrawn stay
        // transparent.
        result.setHasAlpha(true);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The shader is not scaled, so the rectangle shows source pixels at their own coordinates.
        // A margin therefore crops the outer pixels instead of shrinking the image. Example: a 100
        // px wide image with margin 4 draws columns 4 to 96.
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        Canvas canvas = new Canvas(result);
        canvas.drawRoundRect(new RectF(margin, margin, width - margin, height - margin), radius, radius, paint);
        canvas.setBitmap(null);
        return result;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof CornerTransform && ((CornerTransform) o).radius == radius && ((CornerTransform) o).margin == margin;
    }

    @Override
    public int hashCode()
    {
        return ID.hashCode() + radius * 1000 + margin * 10;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest)
    {
        messageDigest.update(ID.getBytes(Charset.forName("UTF-8")));
        // radius and margin go in as two big-endian ints, eight bytes in all.
        messageDigest.update(ByteBuffer.allocate(8).putInt(radius).putInt(margin).array());
    }
}
