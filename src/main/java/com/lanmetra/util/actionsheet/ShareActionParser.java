/*
 * Registers Android SAX listeners under root/actionsheet/action so that, once the caller runs the
 * parse, the body, handler and raw_url texts collect into one shared ShareAction. When an action
 * element closes and the collected data is valid, a copy is dispatched to SharingData by handler
 * name. defaultShare sets the default body and URL, and htmlShare sets the HTML body. parse itself
 * only wires listeners, and no data moves until the SAX parse runs.
 */
package com.lanmetra.util.actionsheet;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;

import com.lanmetra.util.SharingData;
import com.lanmetra.util.StringUtils;

/**
 * Parser for sharing action data found in an actionsheet.
 * 
 */
public class ShareActionParser {

	/**
	 * Parses the common sharing actions found in an actionsheet.
	 * 
	 * @param root
	 *            Element containing the actionsheet to be parsed.
	 * @param sharingData
	 *            The container to populate with sharing data.
	 */
	public static void parse(Element root, final SharingData sharingData) {

		// Every listener closure below shares this one instance, so it gathers values across the
		// child elements of an action.
		final ShareAction action = new ShareAction();

		Element actionsheetRoot = root.getChild("actionsheet");
		Element actionRoot = actionsheetRoot.getChild("action");

		Element bodyChild = actionRoot.getChild("body");
		bodyChild.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				action.setBody(body);
			}
		});

		Element handlerChild = actionRoot.getChild("handler");
		handlerChild.setEndTextElementListener(new EndTextElementListener() {
			public void end(String handler) {
				action.setHandler(handler);
			}
		});

		Element rawUrlChild = actionRoot.getChild("raw_url");
		rawUrlChild.setEndTextElementListener(new EndTextElementListener() {
			public void end(String rawUrl) {
				action.setRawUrl(rawUrl);
			}
		});

		actionRoot.setEndElementListener(new EndElementListener() {
			public void end() {
				if (action.isValid()) {
					// A copy is dispatched so that clearing the shared instance afterwards does
					// not wipe the dispatched values.
					dispatch(sharingData, new ShareAction(action));
					action.clear();
				}
			}
		});
	}

	private static void dispatch(SharingData sharingData, ShareAction validAction) {

		if (!StringUtils.isNotEmpty(validAction.getHandler())) {
			return;
		}

		// Any handler other than these two is ignored.
		if (validAction.getHandler().equals("defaultShare")) {
			sharingData.setDefaultBody(validAction.getBody());
			sharingData.setDefaultUrl(validAction.getRawUrl());
		} else if (validAction.getHandler().equals("htmlShare")) {
			sharingData.setHtmlBody(validAction.getBody());
		}

	}

}
