/*
 * Parses the app detail XML in two passes. An android.sax element tree sends header values to the
 * handler and content values to a new AppDetailContent. FieldItemsParser then reads the field
 * elements from the same xml. The content is attached to the handler only after both passes
 * finish, and a parse error is rethrown as a RuntimeException.
 */
package com.lanmetra.thechurchapp.handlers.appDetail;

import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.dataObjects.FieldItemsParser;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.util.StringUtils;

/**
 * Parser for the app detail feed XML:
 * <pre>
 * &lt;data&gt;
 *   &lt;header&gt;&lt;title&gt;Info&lt;/title&gt;&lt;theme&gt;dark&lt;/theme&gt;&lt;/header&gt;
 *   &lt;content&gt;
 *     &lt;title&gt;…&lt;/title&gt; &lt;description&gt;…&lt;/description&gt;
 *     &lt;image&gt;…&lt;/image&gt; &lt;iconprerendered&gt;true&lt;/iconprerendered&gt;
 *     &lt;launchid&gt;APPKEY&lt;/launchid&gt;
 *     &lt;alternativerows&gt;&lt;row&gt;…&lt;/row&gt;&lt;/alternativerows&gt;
 *     &lt;otherfields&gt;&lt;field&gt;&lt;label&gt;…&lt;/label&gt;&lt;value&gt;…&lt;/value&gt;&lt;/field&gt;&lt;/otherfields&gt;
 *   &lt;/content&gt;
 * &lt;/data&gt;
 * </pre>
 */
public class AppDetailParser implements ContentParser {
	private static final String TAG = "AppDetailParser";

	@Override
	public void parse(String xml, ActionHandler actionHandler) {
		// The cast assumes this parser is only handed an AppDetailHandler; any other handler fails
		// with a ClassCastException.
		final AppDetailHandler handler = (AppDetailHandler) actionHandler;
		final AppDetailContent app = new AppDetailContent();

		RootElement root = new RootElement("data");
		Element header = root.getChild("header");
		// A required child makes a document without a content element fail to parse, so it ends in
		// the catch below; the header is optional.
		Element content = root.requireChild("content");

		header.getChild("title").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				handler.title = StringUtils.cleanString(TAG, body);
				// The header is created only when the feed has a title, so a feed without one
				// leaves handler.header as it was.
				if (handler.header == null) {
					handler.header = new Header();
				}
				handler.header.title = handler.title;
			}
		});
		header.getChild("theme").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				handler.theme = StringUtils.cleanString(TAG, body);
			}
		});
		content.getChild("title").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				app.title = StringUtils.cleanString(TAG, body);
			}
		});
		content.getChild("description").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				app.description = StringUtils.cleanString(TAG, body);
			}
		});
		content.getChild("image").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				app.imageUrl = StringUtils.parseUrl(TAG, body);
			}
		});
		content.getChild("iconprerendered").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				// Boolean.parseBoolean accepts only "true" in any case; "yes" or "1" read as
				// false.
				handler.iconPreRendered = Boolean.parseBoolean(body.trim());
			}
		});
		content.getChild("launchid").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				app.launchId = StringUtils.cleanString(TAG, body);
			}
		});
		content.getChild("alternativerows").getChild("row").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				String text = StringUtils.cleanString(TAG, body);
				// Rows that are blank after cleaning are dropped, so alternativeTexts never holds
				// an empty entry.
				if (StringUtils.isNotEmpty(text)) {
					app.alternativeTexts.add(text);
				}
			}
		});

		try {
			Xml.parse(xml, root.getContentHandler());
		} catch (Exception e) {
			Log.e(TAG, "Unable to parse app detail XML", e);
			// handler.app is not set when this throws, so a failed parse leaves the handler
			// without content.
			throw new RuntimeException(e);
		}

		// the other fields are the field elements of the document
		app.otherFields = FieldItemsParser.parse(xml);

		// Set last, so the handler only ever sees fully parsed content.
		handler.app = app;
	}
}
