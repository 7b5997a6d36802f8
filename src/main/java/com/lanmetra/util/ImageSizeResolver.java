/*
 * Picks the pixel size to fetch an image at from a layout size, through one lazily created shared
 * instance.
 */
package com.lanmetra.util;

import android.graphics.Point;

/**
 * Turns a layout size (which may be MATCH_PARENT, WRAP_CONTENT or 0) into a pixel size to pick
 * an image for.
 */
public class ImageSizeResolver {

	private static ImageSizeResolver instance;

	public static synchronized ImageSizeResolver getInstance() {
		if (instance == null) instance = new ImageSizeResolver();
		return instance;
	}

	/**
	 * Fixed sides are kept; a side without a fixed size takes the other side's size (square), or
	 * the screen width when neither is fixed.
	 */
	public Point resolve(Point layoutSize) {
		int width = layoutSize != null ? layoutSize.x : 0;
		int height = layoutSize != null ? layoutSize.y : 0;
		// Any side that is not positive counts as unfixed, so MATCH_PARENT (-1), WRAP_CONTENT (-2)
		// and 0 behave alike. For example, (0, 0) on a screen 1080 pixels wide gives (1080, 1080),
		// and (0, 300) gives (300, 300).
		if (width <= 0 && height <= 0) {
			width = DeviceUtils.getScreenWidth();
			height = width;
		} else if (width <= 0) {
			width = height;
		} else if (height <= 0) {
			height = width;
		}
		return new Point(width, height);
	}
}
