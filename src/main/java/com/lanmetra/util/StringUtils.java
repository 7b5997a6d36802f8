/*
 * Static helpers for reading feed values: null-safe emptiness checks, JSON member reads,
 * template-name extraction, and parsers for URLs, URIs, dates, offsets, numbers and durations.
 * Many methods are aliases that forward to one implementation, so a change in behaviour belongs in
 * the target method and reaches every alias.
 */
package com.lanmetra.util;

import android.net.Uri;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Null-safe string and collection predicates plus tolerant parsers for feed XML/JSON values.
 * The parsers that take a log tag log a failure under the caller's tag and return null (or 0)
 * instead of throwing.
 */
public class StringUtils {

	/** Date forms found in the feeds, tried in order. */
	private static final String[] DATE_FORMATS = {
			"yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
			"yyyy-MM-dd'T'HH:mm:ssXXX",
			"yyyy-MM-dd'T'HH:mm:ssZ",
			"yyyy-MM-dd'T'HH:mm:ss",
			"EEE, dd MMM yyyy HH:mm:ss Z",
			"EEE, dd MMM yyyy HH:mm:ss zzz",
			"yyyy-MM-dd HH:mm:ss Z",
			"yyyy-MM-dd HH:mm:ss",
			"MM/dd/yyyy HH:mm:ss",
			"yyyy-MM-dd",
			"MM/dd/yyyy",
	};

	/** A trailing time-zone designator after a time of day: "Z", "+05:00", "-0500", "+05". */
	private static final Pattern OFFSET_PATTERN = Pattern.compile("\\d{2}:\\d{2}(?::\\d{2}(?:\\.\\d+)?)?\\s*(Z|[+-]\\d{2}(:?\\d{2})?)$");

	/**
	 * Matches any run of whitespace, line breaks and tabs included, for cleanLine to collapse.
	 */
	private static final Pattern WHITESPACE = Pattern.compile("\\s+");

	// ---------------------------------------------------------------------------------------
	// Predicates
	// ---------------------------------------------------------------------------------------

	public static boolean isNotEmpty(String s) {
		return s != null && s.length() > 0;
	}

	public static boolean isNotEmpty(Collection<?> c) {
		return c != null && !c.isEmpty();
	}

	public static boolean isNotEmpty(Map<?, ?> m) {
		return m != null && !m.isEmpty();
	}

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isNullOrEmpty(String s) {
		return isEmpty(s);
	}

	/** True when the string holds at least one non-whitespace character. */
	public static boolean hasText(String s) {
		// Differs from isNotEmpty: " " is not empty, but it has no text.
		return s != null && s.trim().length() > 0;
	}

	public static boolean isNotBlank(String s) {
		return hasText(s);
	}

	public static boolean hasValue(Uri uri) {
		return isNotEmptyUri(uri);
	}

	public static boolean isNotEmptyUri(Uri uri) {
		return uri != null && !Uri.EMPTY.equals(uri) && uri.toString().length() > 0;
	}

	public static boolean isNotEmptyList(List<?> list) {
		return list != null && !list.isEmpty();
	}

	public static boolean hasItems(List<?> list) {
		return list != null && !list.isEmpty();
	}

	/** True when the body looks like an XML document rather than JSON. */
	public static boolean isXml(String content) {
		if (content == null) return false;
		String s = content.trim();
		// A byte order mark may precede the document.
		if (s.startsWith("\uFEFF")) s = s.substring(1);
		// Only the first character after trimming decides, so a body starting with "<" counts as
		// XML and anything else, JSON included, does not.
		return s.startsWith("<");
	}

	public static boolean isXmlContent(String content) {
		return isXml(content);
	}

	public static int nullSafeHashCode(Object o) {
		return o == null ? 0 : o.hashCode();
	}

	// ---------------------------------------------------------------------------------------
	// JSON
	// ---------------------------------------------------------------------------------------

	/**
	 * The string value of a primitive member, or null when the object, the key or the value is
	 * missing, null or not a primitive.
	 */
	public static String getString(JsonObject object, String key) {
		if (object == null || key == null) return null;
		JsonElement e = object.get(key);
		// A JSON number or boolean is returned as text, e.g. 5 becomes "5"; objects and arrays
		// give null rather than throwing.
		if (e == null || e.isJsonNull() || !e.isJsonPrimitive()) return null;
		return e.getAsString();
	}

	public static String getJsonString(JsonObject object, String key) {
		return getString(object, key);
	}

	/**
	 * Returns the name referenced by a template value such as "{{colors:name}}" (the form
	 * ColorPaletteMapTypeAdapter writes), "{{colors.name}}" or "colors.name" for the prefix
	 * "colors", or null when the value is not such a reference.
	 */
	public static String extractTemplateName(String value, String prefix) {
		if (value == null || prefix == null) return null;
		String s = value.trim();
		if (s.startsWith("{{") && s.endsWith("}}")) {
			// Two braces are removed from each end; the "${...}" branch below removes "${" and one
			// closing brace.
			s = s.substring(2, s.length() - 2).trim();
		} else if (s.startsWith("${") && s.endsWith("}")) {
			s = s.substring(2, s.length() - 1).trim();
		}
		// For prefix "colors", "colors:name" picks the head "colors:" and yields "name";
		// "{{colors}}" keeps the head "colors.", does not match it and gives null; "colors." alone
		// is rejected by the length check.
		String head = s.startsWith(prefix + ":") ? prefix + ":" : prefix + ".";
		if (!s.startsWith(head) || s.length() == head.length()) return null;
		return s.substring(head.length());
	}

	// ---------------------------------------------------------------------------------------
	// Tagged parsers
	// ---------------------------------------------------------------------------------------

	public static URL parseUrl(String tag, String s) {
		if (!hasText(s)) return null;
		try {
			// Surrounding spaces are trimmed before parsing; a value without a known scheme throws
			// MalformedURLException and is logged under the caller's tag.
			return new URL(s.trim());
		} catch (MalformedURLException e) {
			Log.w(tag, "Invalid url: " + s);
			return null;
		}
	}

	public static URL toUrl(String tag, String s) {
		return parseUrl(tag, s);
	}

	/** Like parseUrl, but first drops line breaks and encodes spaces that feeds leave in urls. */
	public static URL cleanUrl(String tag, String s) {
		if (s == null) return null;
		// Trimming happens before encoding, so only inner spaces become %20, e.g. "my file.mp3"
		// gives "my%20file.mp3"; tabs and line breaks are deleted wherever they occur.
		String cleaned = s.trim().replaceAll("[\\r\\n\\t]", "").replace(" ", "%20");
		return parseUrl(tag, cleaned);
	}

	public static Uri parseUri(String tag, String s) {
		if (!hasText(s)) return null;
		// Uri.parse does not validate, so any text value yields a Uri and this method never logs.
		return Uri.parse(s.trim());
	}

	public static Uri toUri(String tag, String s) {
		return parseUri(tag, s);
	}

	public static Date parseDate(String tag, String s) {
		if (!hasText(s)) return null;
		String value = s.trim();
		// The first form that parses wins. DateFormat.parse may stop before the end of the text,
		// which is why full timestamps are listed ahead of date-only forms: tried first,
		// "yyyy-MM-dd" would accept just the date part of a timestamp and drop its time.
		// Non-lenient parsing rejects out-of-range fields such as month 13.
		for (String format : DATE_FORMATS) {
			// A new formatter for each attempt, since SimpleDateFormat holds mutable state.
			SimpleDateFormat df = new SimpleDateFormat(format, Locale.US);
			df.setLenient(false);
			try {
				return df.parse(value);
			} catch (ParseException | IllegalArgumentException e) {
				// try the next form
			}
		}
		Log.w(tag, "Invalid date: " + s);
		return null;
	}

	public static Date toDate(String tag, String s) {
		return parseDate(tag, s);
	}

	/**
	 * The time-zone offset in milliseconds written at the end of a date string; the default
	 * zone's raw offset when the string carries none.
	 */
	public static int parseOffset(String dateString) {
		if (dateString != null) {
			Matcher m = OFFSET_PATTERN.matcher(dateString.trim());
			if (m.find()) {
				String z = m.group(1);
				// A trailing "Z" means UTC, so the offset is 0.
				if ("Z".equals(z)) return 0;
				int sign = z.charAt(0) == '-' ? -1 : 1;
				String digits = z.substring(1).replace(":", "");
				int hours = Integer.parseInt(digits.substring(0, 2));
				int minutes = digits.length() >= 4 ? Integer.parseInt(digits.substring(2, 4)) : 0;
				// E.g. "10:00:00-05:30" gives sign -1, digits "0530", 5 hours and 30 minutes, so
				// -19800000 ms; "+05" has no minutes and gives 18000000.
				return sign * (hours * 3600000 + minutes * 60000);
			}
		}
		// With no designator, the default zone's raw offset is used, which leaves daylight saving
		// time out.
		return TimeZone.getDefault().getRawOffset();
	}

	public static double parseDouble(String tag, String s) {
		if (!hasText(s)) return 0;
		try {
			return Double.parseDouble(s.trim());
		} catch (NumberFormatException e) {
			Log.w(tag, "Invalid number: " + s);
			return 0;
		}
	}

	public static int parseInt(String tag, String s) {
		// Trimmed before parsing; decimals such as "4.5" and values outside int range are logged
		// and give 0.
		if (!hasText(s)) return 0;
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			Log.w(tag, "Invalid integer: " + s);
			return 0;
		}
	}

	/**
	 * A duration in seconds from either a number of seconds ("95.5") or a clock form
	 * ("1:02:03", "02:03").
	 */
	public static double parseDuration(String tag, String s) {
		if (!hasText(s)) return 0;
		String value = s.trim();
		try {
			if (value.indexOf(':') >= 0) {
				double seconds = 0;
				// Each field multiplies the running total by 60, so "1:02:03" gives 1, then 62,
				// then 3723 seconds, and "02:03" gives 123; the last field may have a fraction, as
				// in "1:30.5" = 90.5.
				for (String part : value.split(":")) {
					seconds = seconds * 60 + Double.parseDouble(part.trim());
				}
				return seconds;
			}
			return Double.parseDouble(value);
		} catch (NumberFormatException e) {
			// Any non-numeric field, as in "1:xx", discards the whole value and returns 0.
			Log.w(tag, "Invalid duration: " + s);
			return 0;
		}
	}

	// ---------------------------------------------------------------------------------------
	// Text cleaners
	// ---------------------------------------------------------------------------------------

	/** Trims the text; inner line breaks are kept. */
	public static String cleanString(String tag, String s) {
		return s == null ? null : s.trim();
	}

	public static String cleanText(String tag, String s) {
		return cleanString(tag, s);
	}

	public static String parseText(String tag, String s) {
		return cleanString(tag, s);
	}

	public static String parsePriorityName(String tag, String s) {
		return cleanLine(tag, s);
	}

	/** Trims the text and folds every run of whitespace, line breaks included, into one space. */
	public static String cleanLine(String tag, String s) {
		// E.g. "  Sunday\n  Service  " becomes "Sunday Service".
		return s == null ? null : WHITESPACE.matcher(s.trim()).replaceAll(" ");
	}

	public static String cleanTitle(String tag, String s) {
		return cleanLine(tag, s);
	}

	public static String sanitize(String tag, String s) {
		return cleanLine(tag, s);
	}
}
