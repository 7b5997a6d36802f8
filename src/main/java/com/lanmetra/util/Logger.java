/*
 * Sends debug messages to logcat, printing "null" for a null message.
 */
package com.lanmetra.util;

import android.util.Log;

/**
 * App logging of debug/progress messages.
 */
public class Logger {

	public static void log(String tag, String message) {
		Log.d(tag, message == null ? "null" : message);
	}
}
