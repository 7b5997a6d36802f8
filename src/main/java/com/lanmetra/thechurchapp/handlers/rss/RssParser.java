/*
 * Walks the XML once with a pull parser, building one TableRow per item or entry element and
 * keeping the rows in document order. Tags before the first item only supply the screen title.
 * Tags inside an item fill the current row, while the link and summary are held aside until the
 * item's closing tag stores them on the row. The handler's rows are replaced only after the whole
 * document has parsed; any failure is logged and rethrown, and the previous rows stay in place.
 */
package com.lanmetra.thechurchapp.handlers.rss;

import android.text.Html;
import android.util.Log;
import android.util.Xml;

import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.util.StringUtils;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Reads an RSS 2.0 ({@code rss/channel/item}) or Atom ({@code feed/entry}) document into the rows
 * of an RssHandler: title as name, description or summary (as plain text) as the alternative text,
 * publication date, thumbnail ({@code media:thumbnail}, {@code media:content} or an image
 * enclosure) and an internal browser handler for the link. The channel or feed title becomes the
 * screen title.
 */
public class RssParser implements ContentParser {
	private static final String TAG = "RssParser";

	/**
	 * Tried in order, each with a US locale so English month and day names parse on any device.
	 * The date-only pattern comes last because parsing accepts a matching prefix, so it would also
	 * take the start of a full timestamp and drop its time.
	 */
	private static final String[] DATE_FORMATS = {
		"EEE, dd MMM yyyy HH:mm:ss Z",
		"EEE, dd MMM yyyy HH:mm:ss zzz",
		"dd MMM yyyy HH:mm:ss Z",
		"yyyy-MM-dd'T'HH:mm:ssXXX",
		"yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
		"yyyy-MM-dd",
	};

	@Override
	public void parse(String xml, ActionHandler handler) {
		RssHandler rssHandler = (RssHandler) handler;
		List<TableRow> rows = new ArrayList<TableRow>();

		try {
			XmlPullParser parser = Xml.newPullParser();
			// With namespaces off, prefixed names such as media:thumbnail and dc:date reach the
			// comparisons below as literal strings.
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(new StringReader(xml));

			TableRow row = null;
			String link = null;
			String summary = null;
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				if (event == XmlPullParser.START_TAG) {
					String name = parser.getName();
					if ("item".equals(name) || "entry".equals(name)) {
						row = new TableRow();
						link = null;
						summary = null;
					} else if (row == null) {
						// Only the first title outside any item is used, so later channel-level
						// titles, such as an image block's, don't replace it.
						if ("title".equals(name) && rssHandler.headerTitle == null) {
							rssHandler.headerTitle = StringUtils.cleanString(TAG, parser.nextText());
						}
					} else if ("title".equals(name)) {
						row.setName(plainText(parser.nextText()));
					} else if ("link".equals(name)) {
						// Atom links are in the href attribute; only the alternate (or untyped) link is the entry's page
						String href = parser.getAttributeValue(null, "href");
						if (href != null) {
							String rel = parser.getAttributeValue(null, "rel");
							if (rel == null || "alternate".equals(rel)) {
								link = href.trim();
							}
						} else {
							// An RSS link carries its URL as the element's text.
							link = parser.nextText().trim();
						}
					} else if ("description".equals(name) || "summary".equals(name)
							|| ("content".equals(name) && summary == null && !"xhtml".equals(parser.getAttributeValue(null, "type")))) {
						summary = plainText(parser.nextText());
					} else if ("pubDate".equals(name) || "published".equals(name)
							|| "dc:date".equals(name) || ("updated".equals(name) && row.getDate() == null)) {
						Date date = parseDate(parser.nextText());
						if (date != null) {
							row.setDate(date);
						}
					} else if ("media:thumbnail".equals(name) || "media:content".equals(name) || "enclosure".equals(name)) {
						String type = parser.getAttributeValue(null, "type");
						String url = parser.getAttributeValue(null, "url");
						// The first usable URL wins: a thumbnail always qualifies, while media
						// content and enclosures qualify only when untyped or of an image type, so
						// an audio enclosure is skipped.
						if (url != null && row.getThumbnailUrl() == null
								&& ("media:thumbnail".equals(name) || type == null || type.startsWith("image/"))) {
							row.setThumbnailUrl(StringUtils.toUrl(TAG, url));
						}
					}
				} else if (event == XmlPullParser.END_TAG && row != null) {
					String name = parser.getName();
					if ("item".equals(name) || "entry".equals(name)) {
						row.setAlternative(summary);
						// Only rows with a non-empty link get a handler; the others are still
						// added without one.
						if (StringUtils.isNotEmpty(link)) {
							row.setHandler(NavigationHandler.CreateHandler("internalBrowser", link));
						}
						rows.add(row);
						row = null;
					}
				}
				event = parser.next();
			}
		} catch (Exception e) {
			Log.e(TAG, "Unable to parse RSS/Atom XML", e);
			throw new RuntimeException(e);
		}

		rssHandler.tableRows = rows;
	}

	private static String plainText(String text) {
		if (text == null) {
			return null;
		}
		// Image tags leave the object replacement character in the text; it becomes a space before
		// the trim.
		return Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY).toString().replace('\uFFFC', ' ').trim();
	}

	private static Date parseDate(String text) {
		if (text == null) {
			return null;
		}
		String value = text.trim();
		for (String format : DATE_FORMATS) {
			try {
				// Returns at the first pattern that parses; when none does the result is null, and
				// the row keeps any date it already had.
				return new SimpleDateFormat(format, Locale.US).parse(value);
			} catch (ParseException e) {
				// try the next format
			}
		}
		return null;
	}
}
