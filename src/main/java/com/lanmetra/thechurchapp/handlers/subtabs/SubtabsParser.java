/*
 * Parses a subtabs XML document with android.sax into the handler's tab list, one entry per tab
 * element. Text listeners store each tab's name, handler name, url and short url in a single
 * shared item and in the fields below. The tab's end listener then builds the navigation handler,
 * appends a copy of the item and resets that state for the next tab. Any parse error, including a
 * missing required child, surfaces as a RuntimeException.
 */
package com.lanmetra.thechurchapp.handlers.subtabs;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.util.StringUtils;

public class SubtabsParser implements ContentParser {
	/**
	 * These hold the values of the tab being parsed. They are reset at each tab end, so a tab
	 * without url or short_url does not inherit the previous tab's values.
	 */
	private String handlerName = null;
	private String url = null;
	private String shortUrl = null;
	

	@Override
	public void parse(String xml, ActionHandler handler) {
		final SubtabsHandler subtabsHandler = (SubtabsHandler)handler;
		RootElement root = new RootElement("subtabs");

		final NavigationItem item = new NavigationItem(false);
		// requireChild makes name and handler mandatory inside each tab, while url and short_url
		// are looked up with getChild and may be absent.
		Element tabElement = root.requireChild("tab");
		// Clearing first means each parse replaces the tab list rather than adding to it.
		subtabsHandler.tabs.clear();

		Element nameElement = tabElement.requireChild("name");
		nameElement.setEndTextElementListener(new EndTextElementListener() {
			
			@Override
			public void end(String body) {
				item.setName(StringUtils.cleanText("SubtabsParser", body));
			}
		});
		
		Element handlerElement = tabElement.requireChild("handler");
		handlerElement.setEndTextElementListener(new EndTextElementListener() {
			
			@Override
			public void end(String body) {
				handlerName = body;	
			}
		});
		
		Element urlElement = tabElement.getChild("url");
		urlElement.setEndTextElementListener(new EndTextElementListener() {
			
			@Override
			public void end(String body) {
				url = body;
			}
		});
		
		Element shortUrlElement = tabElement.getChild("short_url");
		shortUrlElement.setEndTextElementListener(new EndTextElementListener() {
			
			@Override
			public void end(String body) {
				shortUrl = body;
			}
		});
		
		tabElement.setEndElementListener(new EndElementListener() {
			
			@Override
			public void end() {
				NavigationHandler nHandler = NavigationHandler.CreateHandler(handlerName, url);
				
				if(shortUrl != null) {
					nHandler.setShortUrl(shortUrl);
				}
				
				item.setNavigationHandler(nHandler);
				// A copy goes into the list because the same item object is refilled for the next
				// tab.
				subtabsHandler.tabs.add(item.copy());
				item.reuse();
				handlerName = null;
				url = null;
				shortUrl = null;
			}
		});
		
		try {
			Xml.parse(xml, root.getContentHandler());
			Log.i("SubtabsParser", "Parsed");
		}
		catch(Exception ex) {
			throw new RuntimeException(ex);
		}
		
	}

}
