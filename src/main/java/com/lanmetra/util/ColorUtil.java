package com.lanmetra.util;

import android.graphics.Color;
import android.util.Log;

import java.util.Locale;

public abstract class ColorUtil {
	private static String TAG = "ColorUtil";

	/**
	 * Defines a set of hex string color value helpers
	 * @param colorHexString The (optional) hex string with the color, i.e. #FF0000
	 * @return Either the color as an int or unset
	 */
	public static int parseColorOrDefault(String colorHexString) {
		// When the string is null or invalid the result is 0, which equals Color.TRANSPARENT.
		int result = 0;

		if (colorHexString != null) {
			try {
				result = Color.parseColor(colorHexString);
			} catch (IllegalArgumentException e) {
				Log.e(TAG, String.format("%s: %s", colorHexString, e.getMessage()));
			}
		}

		return result;
	}

	/**
	 * Creates a hex string (#AARRGGBB) from the given color
	 * @param color The color
	 * @return The hex color as a string
	 */
	public static String toHexString(int color) {
		// The mask has no effect on a 32-bit int. The "%08X" format keeps all eight digits, so
		// opaque red is written as "#FFFF0000".
		int rgbColor = color & 0xFFFFFFFF;
		return String.format(Locale.US, "#%08X", rgbColor);
	}

	/**
	 * Returns a color with an alpha applied to it
	 * @param color The color
	 * @param alpha The alpha 0-1
	 * @return The color with an added alpha value
	 */
	public static int withAlpha(int color, float alpha) {
		// The conversion truncates: an alpha of 0.5 gives 127, not 128. Any existing alpha on the
		// color is replaced.
		int alphaInt = (int) (alpha * 255);
		int red = Color.red(color);
		int green = Color.green(color);
		int blue = Color.blue(color);
		return Color.argb(alphaInt, red, green, blue);
	}

	/**
	 * Returns true if the luminance and color diffs of the first color compared to another
	 * color are enough to consider the first color high contrast
	 * @param color The color to check
	 * @param otherColor The other color to check against
	 * @return True if the luminance and color diffs are high enough to consider the color high contrast
	 */
	public static boolean hasEnoughContrast(int color, int otherColor) {
		final float minLumDiff = 0.125f;
		final float minColorDiff = 0.5f;
		float lumDiff = Math.abs(ColorUtil.luminance(color) - ColorUtil.luminance(otherColor));
		float colorDiff = Math.abs(Color.red(color) - Color.red(otherColor))
				+ Math.abs(Color.green(color) - Color.green(otherColor))
				+ Math.abs(Color.blue(color) - Color.blue(otherColor));
		// The channel differences are scaled so that 0..765 maps to 0..3. Black against white
		// gives a value of 3.0 and a luminance difference of 1.0.
		colorDiff /= 255f;

		return ((lumDiff > minLumDiff) && (colorDiff > minColorDiff));
	}

	/**
	 * Returns a color that we can be sure will appear on white. If the provided color is
	 * white/transparent or does not contrast with white, we will just send back black.
	 * @param color
	 * @return color if we are confident it can be seen on white, black otherwise
	 */
	public static int ensureVisibleOnWhite(int color) {
		if(color == Color.WHITE || color == Color.TRANSPARENT ||
				!ColorUtil.hasEnoughContrast(color, Color.WHITE)) {
			return Color.BLACK;
		} else {
			return color;
		}
	}

	/**
	 * Returns the human perceivable luminance of the color. This is a weighted
	 * average of the color's RGB channels
	 * @param color The color
	 * @return The human perceivable luminance of the color
	 */
	private static float luminance(int color) {
		// These are the Rec. 601 luma weights. The result lies between 0 for black and 1 for
		// white.
		final float redFactor = 0.299f;
		final float greenFactor = 0.587f;
		final float blueFactor = 0.114f;
		final float max = 255f;
		return (redFactor * Color.red(color) + greenFactor * Color.green(color) + blueFactor * Color.blue(color)) / max;
	}
}
