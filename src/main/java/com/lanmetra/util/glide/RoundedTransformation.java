/*
 * Draws the same way as CornerTransform, through its shared roundCorners, but takes a float
 * radius. Its cache identity follows from that float: equals compares it, hashCode uses its bit
 * pattern, and the disk cache key writes the float and then the margin.
 */
package com.lanmetra.util.glide;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * Rounds an image with a corner radius in pixels, drawn inset by margin pixels. A radius of half
 * the image size or more gives a round, avatar-style image.
 */
public class RoundedTransformation extends BitmapTransformation
{
    private static final String ID = "com.lanmetra.util.glide.RoundedTransformation";

    private final float radius;
    private final int margin;

    public RoundedTransformation(Context context, float radius, int margin)
    {
        this.radius = radius;
        this.margin = margin;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight)
    {
        return CornerTransform.roundCorners(pool, toTransform, radius, margin);
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof RoundedTransformation && ((RoundedTransformation) o).radius == radius && ((RoundedTransformation) o).margin == margin;
    }

    @Override
    public int hashCode()
    {
        // The radius enters through its bit pattern, so 10.5f and 10f hash differently.
        return ID.hashCode() + Float.floatToIntBits(radius) * 31 + margin;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest)
    {
        messageDigest.update(ID.getBytes(Charset.forName("UTF-8")));
        // Four bytes of float and four of int fill the eight-byte buffer exactly.
        messageDigest.update(ByteBuffer.allocate(8).putFloat(radius).putInt(margin).array());
    }
}
