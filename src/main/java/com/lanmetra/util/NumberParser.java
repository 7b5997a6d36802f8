/*
 * Static helpers that treat null as empty or blank and turn loose input into a colour verdict or
 * an integer.
 */
package com.lanmetra.util;

import android.graphics.Color;

/**
 * Null-safe string checks, colour-string validation and integer parsing.
 */
public class NumberParser {

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isNullOrEmpty(String s) {
		return isEmpty(s);
	}

	/** True when the string is null or holds only whitespace. */
	public static boolean isBlank(String s) {
		return s == null || s.trim().length() == 0;
	}

	public static boolean hasText(String s) {
		return !isBlank(s);
	}

	/** True when Color.parseColor accepts the string (e.g. "#RRGGBB", "#AARRGGBB", "red"). */
	public static boolean isValidColor(String s) {
		// Blank input is rejected before parseColor is tried.
		if (isBlank(s)) return false;
		try {
			Color.parseColor(s);
			return true;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	/** The integer value of the string, or 0 when it is missing or not a number. */
	public static int parseInt(String s) {
		// Whitespace is trimmed first, so " 42 " gives 42, while "4.2", "abc" or an out-of-range
		// value such as "3000000000" gives 0.
		if (isBlank(s)) return 0;
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
