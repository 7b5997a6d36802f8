/*
 * One static pass over an XML string; null input returns null, and every step only removes text.
 */
package com.lanmetra.util;

import java.util.regex.Pattern;

/**
 * Text pre-processing for feed XML fragments.
 */
public class TextUtils {

	private static final Pattern XML_DECLARATION = Pattern.compile("^\\s*<\\?xml[^>]*\\?>");
	private static final Pattern SPACE_BETWEEN_TAGS = Pattern.compile(">\\s+<");

	/**
	 * Prepares an XML fragment for a SAX parse: drops a byte order mark and an XML declaration and
	 * trims it; with collapseWhitespace the whitespace between tags is removed as well.
	 */
	public static String process(String xml, boolean collapseWhitespace) {
		if (xml == null) return null;
		String s = xml;
		// The byte order mark goes first because \s in the declaration pattern does not match it,
		// and the anchored pattern would otherwise miss the declaration.
		if (s.startsWith("\uFEFF")) s = s.substring(1);
		s = XML_DECLARATION.matcher(s).replaceFirst("").trim();
		if (collapseWhitespace) {
			// E.g. "<a>\n  <b/>\n</a>" becomes "<a><b/></a>".
			s = SPACE_BETWEEN_TAGS.matcher(s).replaceAll("><");
		}
		return s;
	}
}
