/*
 * Holds the text, link and HTML to share, converts them to and from a small XML form whose element
 * values are URL-encoded, and builds an ACTION_SEND intent from them. Getters turn a null field
 * into an empty string, while toShareIntent, hasVideo and hasContent read the raw fields.
 * populateFrom fills the fields from a share handler according to its share style.
 */
package com.lanmetra.util;

import android.content.Intent;
import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import com.lanmetra.thechurchapp.handlers.sharing.ShareHandler;

import java.net.URLDecoder;
import java.net.URLEncoder;

public class SharingData {
	private String defaultBody = null;
	private String defaultUrl = null;
	private String htmlBody = null;

	public SharingData() {
	}

	public SharingData(String defaultBody, String defaultUrl, String htmlBody) {
		this.defaultBody = defaultBody;
		this.defaultUrl = defaultUrl;
		this.htmlBody = htmlBody;
	}

	/**
	 * Each child element's text is URL-decoded into the matching setter when the element ends; an
	 * element missing from the XML leaves its field null.
	 */
	public static SharingData parse(String s) {
		final SharingData result = new SharingData();
		RootElement root = new RootElement("sharingData");
		Element defaultBody = root.getChild("defaultBody");
		defaultBody.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				result.setDefaultBody(URLDecoder.decode(body));
			}
		});
		Element defaultUrl = root.getChild("defaultUrl");
		defaultUrl.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				result.setDefaultUrl(URLDecoder.decode(body));
			}
		});
		Element htmlBody = root.getChild("htmlBody");
		htmlBody.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				result.setHtmlBody(URLDecoder.decode(body));
			}
		});
		try {
			Xml.parse(s, root.getContentHandler());
		} catch(Exception e) {
			Log.d("SharingData", "Deserialize Error: " + e);
			// Any parse failure gives null rather than a partly filled result.
			return null;
		}
		return result;
	}

	public static String serialize(SharingData data) {
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		sb.append("<").append("sharingData").append(">");
		// URL-encoding keeps characters such as < and & out of the XML; since the getters turn
		// null into "", a null field comes back as an empty string after a round trip.
		sb.append("<defaultBody>").append(URLEncoder.encode(data.getDefaultBody())).append("</defaultBody>");
        sb.append("<defaultUrl>").append(URLEncoder.encode(data.getDefaultUrl())).append("</defaultUrl>");
		sb.append("<htmlBody>").append(URLEncoder.encode(data.getHtmlBody())).append("</htmlBody>");
		sb.append("</").append("sharingData").append(">");
		return sb.toString();
	}

	public String getDefaultBody() {
		return defaultBody == null ? "" : defaultBody;
	}

	public Intent toShareIntent() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		boolean hasText = StringUtils.isNotEmpty(defaultBody);
		boolean hasUrl = StringUtils.isNotEmpty(defaultUrl);
		String text = null;
		if(hasText && hasUrl) {
			// Body and URL are joined by one space: body "Read this" and URL u give "Read this u".
			text = String.format("%s %s", defaultBody, defaultUrl);
		} else if(hasText) {
			text = defaultBody;
		} else if(hasUrl) {
			text = defaultUrl;
		}
		intent.setType("text/plain");
		if(text != null) {
			intent.putExtra(Intent.EXTRA_TEXT, text);
		}
		if(StringUtils.isNotEmpty(htmlBody)) {
			// An HTML text must come with a plain text (Intent.EXTRA_HTML_TEXT); an HTML share has only the HTML.
			if(text == null) {
				// For an HTML-only share the plain text is the HTML with its markup converted
				// away.
				intent.putExtra(Intent.EXTRA_TEXT, androidx.core.text.HtmlCompat.fromHtml(htmlBody, androidx.core.text.HtmlCompat.FROM_HTML_MODE_LEGACY).toString());
			}
			intent.putExtra(Intent.EXTRA_HTML_TEXT, htmlBody);
		}
		return intent;
	}

	public String getDefaultUrl() {
		return defaultUrl == null ? "" : defaultUrl;
	}

	public String getHtmlBody() {
		return htmlBody == null ? "" : htmlBody;
	}

	/**
	 * Whether the shared link is a video file or stream.
	 */
	public boolean hasVideo() {
		// Lowercasing first makes the match case-insensitive; ".../clip.MP4?t=3" matches, while
		// ".../clip.mp4#x" does not, because only a query may follow the extension.
		return defaultUrl != null && defaultUrl.toLowerCase().matches(".*\\.(mp4|m4v|mov|webm|m3u8)(\\?.*)?");
	}

	public boolean hasContent() {
		// An HTML body alone does not count as content.
		return StringUtils.isNotEmpty(defaultBody) || StringUtils.isNotEmpty(defaultUrl);
	}

	public void populateFrom(ShareHandler share) {
		// A default share sets URL and body, an HTML share sets only the HTML body; fields not set
		// keep their earlier values.
		if(share.getStyle() == ShareHandler.ShareStyle.DEFAULT_SHARE) {
			this.defaultUrl = share.getFeedSource();
			this.defaultBody = share.body;
		} else if(share.getStyle() == ShareHandler.ShareStyle.HTML_SHARE) {
			this.htmlBody = share.body;
		}
	}

	public void setDefaultBody(String defaultBody) {
		this.defaultBody = defaultBody;
	}

	public void setDefaultUrl(String defaultUrl) {
		this.defaultUrl = defaultUrl;
	}

	public void setHtmlBody(String htmlBody) {
		this.htmlBody = htmlBody;
	}
}
