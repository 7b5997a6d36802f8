package com.lanmetra.util;

import android.icu.text.MeasureFormat;
import android.icu.util.Measure;
import android.icu.util.MeasureUnit;
import android.os.Build;
import android.text.format.DateUtils;

import com.lanmetra.thechurchapp.TheChurchApp;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FormatUtil {

	private static int ONE_HOUR_MS = 3600000;

	/**
	 * Returns true if the two strings are equal. Handles null safety.
	 * @param str1
	 * @param str2
	 * @return True if equal, false otherwise
	 */
	public static boolean equalsNullSafe(String str1, String str2) {
		return (str1 == str2 || (str1 != null && str1.equals(str2)));
	}

	/**
	 * Returns null below API 24 because ICU MeasureFormat is not available there.
	 */
	public static String formatDuration(long duration, int durationStyleCode) {
		final int M20 = 20;
		final int M30 = 30;
		final int M40 = 40;
		final int M50 = 50;

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			return null; //TODO: Implement an api level < 24 variant
		}

		// Style code 10 and any unknown code use the wide form
		MeasureFormat.FormatWidth formatWidth;
		switch (durationStyleCode) {
			case M50:
				formatWidth = MeasureFormat.FormatWidth.NARROW;
				break;
			case M40:
			case M30:
			case M20:
				formatWidth = MeasureFormat.FormatWidth.SHORT;
				break;
			default:
				formatWidth = MeasureFormat.FormatWidth.WIDE;
				break;
		}

		MeasureFormat measFmt = MeasureFormat.getInstance(Locale.getDefault(), formatWidth);
		String s = null;
		if (duration >= ONE_HOUR_MS) {
			int hours = (int) (duration / ONE_HOUR_MS);
			// At an hour or more, the minutes are truncated. For example, 5,430,000 ms gives 1 h
			// 30 min.
			int minutes = (int)(duration % ONE_HOUR_MS) / 60000;
			Measure hr = new Measure(hours, MeasureUnit.HOUR);
			Measure min = new Measure(minutes, MeasureUnit.MINUTE);
			s = measFmt.formatMeasures(hr, min);
		} else if (duration >= 60000) {
			// Between 1 and 60 minutes, the value is rounded to the nearest minute. For example,
			// 89,999 ms gives 1 min and 90,000 ms gives 2 min. A value near 60 min can therefore
			// round up to 60 min.
			int minutes = (int) ((duration + 30000) / 60000);
			Measure min = new Measure(minutes, MeasureUnit.MINUTE);
			s = measFmt.format(min);
		} else {
			int seconds = (int) ((duration + 500) / 1000);
			Measure sec = new Measure(seconds, MeasureUnit.SECOND);
			s = measFmt.format(sec);
		}
		return s;
	}

	public static String formatMultiplier(float value) {
		// A value with a fraction gets one decimal place, and a whole number gets none. So 1.5
		// gives "1.5x" and 2.0 gives "2x". A value such as 1.04 still rounds to "1.0x".
		float r = value % 1;
		return String.format(r > 0 ? "%1.1fx" : "%1.0fx", value);
	}

	public static Map<String, String> parseKeyValuePairs(String src) {
		Map<String, String> result = new HashMap<String, String>();
		if(!StringUtils.isNotEmpty(src)) {
			return result;
		}

		// Matches items like key="value", with an optional comma. The key is captured lazily up to
		// the first =", so a key can hold any leading separators left over from the previous
		// match.
		String patternStr = "(.+?)=\"(.+?)\",?\\s*";
		Pattern pattern = Pattern.compile(patternStr, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(src);

		// Iterate through the matches
		while(matcher.find()){
			// A key-value pair requires two capture groups: namely, group(1) and group(2)
			// group(0) is the entire match and is ignored
			if(matcher.groupCount() > 1) {
				result.put(matcher.group(1), matcher.group(2));
			}
		}

		return result;
	}

	/**
	 * Formats milliseconds as a string hh:mm:ss
	 * @param milliseconds time to format in milliseconds
	 * @param ascending whether or not to start at zero and ascend in time or vice versa
	 * @return hh:mm:ss string
	 */
	public static String formatTime(int milliseconds, boolean ascending) {
		if (milliseconds < 0) {
			return "--:--";
		}

		StringBuilder sb = new StringBuilder();
		if(!ascending) {
			sb.append("-");
		}

		Date date = new Date(milliseconds);
		// Within an hour, use minutes / seconds only.  Use hours in output if we have an hour or more
		String pattern = milliseconds / ONE_HOUR_MS > 0 ? "h:mm:ss" : "mm:ss";

		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		sb.append(sdf.format(date));
		return sb.toString();
	}

	public static String formatDateTime(final Date date, boolean useFullDate) {
		if (date == null) return null;

		// Today's dates show only the time. Other dates show only the date.
		int flags = DateUtils.isToday(date.getTime())
				? DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_TIME
				: DateUtils.FORMAT_SHOW_DATE;
		if (useFullDate) {
			flags |= DateUtils.FORMAT_ABBREV_ALL;
		}

		return DateUtils.formatDateTime(TheChurchApp.getAppContext(), date.getTime(), flags);
	}

	public static String sha1Hex(String input) {
		if (input == null) {
			return null;
		}
		String sha1 = null;
		MessageDigest msgDigest = null;
		try {
			msgDigest = MessageDigest.getInstance("SHA-1");
			msgDigest.update(input.getBytes("UTF-8"));
			byte[] digestBytes = msgDigest.digest();

			StringBuilder sb = new StringBuilder();
			for (byte digestByte : digestBytes) {
				sb.append(String.format("%02x", digestByte));
			}

			sha1 = sb.toString();
		} catch(Exception e) {
			// If this throws, return null
		}
		return sha1;
	}

	/**
	 * True for HTTP statuses that are not a success or redirect (0 = no response).
	 */
	public static boolean isErrorCode(int statusCode) {
		return statusCode < 200 || statusCode >= 400;
	}

	/**
	 * True for the auth statuses (401, 403) that may succeed after the auth is refreshed.
	 */
	public static boolean isRetryableCode(int statusCode) {
		return statusCode == 401 || statusCode == 403;
	}

	public static String getValueIgnoreCase(String key, Map<String, String> map) {
		if(map == null || key == null) return null;

		for (Map.Entry<String, String> entry : map.entrySet())
			if(key.equalsIgnoreCase(entry.getKey()))
				return entry.getValue();

		return null;
	}
}
