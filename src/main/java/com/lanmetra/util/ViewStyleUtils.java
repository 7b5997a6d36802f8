/*
 * Builds a two-colour GradientDrawable from ColorUtil alphas and sets it as the view's foreground,
 * so it draws above whatever image the view already shows.
 */
package com.lanmetra.util;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import com.bumptech.glide.RequestManager;

/**
 * Styling overlays for image cells.
 */
public class ViewStyleUtils {

	/**
	 * Lays a gradient over the view (as its foreground, width x height): the colour at the given
	 * opacity at the bottom, fading to transparent at the top, so text over an image stays legible.
	 * The request manager is the one that loads the view's image; the overlay needs no load.
	 */
	public static void applyGradientOverlay(RequestManager requestManager, View view, int width, int height, int color, float opacity) {
		if (view == null) return;
		int bottom = ColorUtil.withAlpha(color, opacity);
		int top = ColorUtil.withAlpha(color, 0f);
		// BOTTOM_TOP runs from the first colour at the bottom to the second at the top.
		GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] { bottom, top });
		// A width or height of 0 or less leaves the drawable's own size unset.
		if (width > 0 && height > 0) {
			gradient.setSize(width, height);
		}
		view.setForeground(gradient);
	}
}
