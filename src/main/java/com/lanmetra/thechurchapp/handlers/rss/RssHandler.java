/*
 * A table handler for feeds: it marks itself with the RSS list action type and hands the
 * downloaded text to a new RssParser, which fills its rows and header title.
 */
package com.lanmetra.thechurchapp.handlers.rss;

import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.handlers.common.ActionType;
import com.lanmetra.thechurchapp.handlers.table.TableHandler;

/**
 * A list of the entries of an RSS or Atom feed (handler names containing "rss" or "atom"). Each
 * entry opens its link in the app's browser.
 */
public class RssHandler extends TableHandler {

	public RssHandler() {
		super();
		type = ActionType.RSSList;
	}

	@Override
	public ContentParser getParser() {
		return new RssParser();
	}
}
