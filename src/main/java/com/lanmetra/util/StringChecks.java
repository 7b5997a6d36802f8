/*
 * Delegates to StringUtils.isEmpty: true for null or zero-length strings.
 */
package com.lanmetra.util;

/**
 * Trivial string checks.
 */
public class StringChecks {

	public static boolean isEmpty(String s) {
		return StringUtils.isEmpty(s);
	}
}
