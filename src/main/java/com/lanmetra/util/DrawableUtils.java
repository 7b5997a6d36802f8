/*
 * Gives icons a private, tintable copy so tinting one does not affect other users of the same
 * resource.
 */
package com.lanmetra.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

/**
 * Drawable helpers: tintable icon copies and the DrawableCompat tint calls.
 */
public class DrawableUtils {

	/** A mutable, tint-ready copy of the drawable resource with its intrinsic bounds set; null if missing. */
	public static Drawable loadTintableIcon(Context context, int drawableRes) {
		if (context == null) return null;
		Drawable drawable = ContextCompat.getDrawable(context, drawableRes);
		if (drawable == null) return null;
		// mutate() detaches the drawable's shared constant state, so tinting this copy leaves
		// other drawables from the same resource unchanged; wrap lets DrawableCompat tint it on
		// every API level.
		drawable = DrawableCompat.wrap(drawable.mutate());
		// Intrinsic bounds let the icon be drawn directly without a separate sizing step.
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		return drawable;
	}

	public static Drawable wrap(Drawable drawable) {
		return DrawableCompat.wrap(drawable);
	}

	public static void setTintList(Drawable drawable, ColorStateList tint) {
		DrawableCompat.setTintList(drawable, tint);
	}
}
