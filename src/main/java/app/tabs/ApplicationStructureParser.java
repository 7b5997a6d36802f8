/*
 * Turns the XML structure feed into the navigation items of an ApplicationStructure, using element
 * listeners. Text listeners on each item's children fill one shared NavigationItem and three
 * fields. The item's end listener builds a NavigationHandler from them, adds a copy of the item to
 * the list and resets everything for the next item. The list goes to the structure only after the
 * whole document parses, and any failure is logged and rethrown as a RuntimeException.
 */
package app.tabs;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import com.lanmetra.thechurchapp.ApplicationStructure;
import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;

import java.util.ArrayList;

/**
 * Parses the XML form of the app structure: a {@code <structure>} root with one {@code <item>}
 * per top-level tab, each with {@code name}, {@code handler} and optional {@code url},
 * {@code short_url} and {@code icon}. The items replace the structure's navigation items.
 */
public class ApplicationStructureParser implements ContentParser {
	/**
	 * Text of the current item's handler, url and short_url children. The item's end listener
	 * reads these and then sets them back to null.
	 */
	private String handlerName = null;
	private String url = null;
	private String shortUrl = null;

	@Override
	public void parse(String xml, ActionHandler handler) {
		// The handler passed in must be an ApplicationStructure; any other type fails this cast
		// before parsing starts.
		final ApplicationStructure structure = (ApplicationStructure) handler;
		final ArrayList<NavigationItem> items = new ArrayList<>();
		// One object is filled for every item and reused. Only copies go into the list, so listed
		// items never share it.
		final NavigationItem item = new NavigationItem(false);

		RootElement root = new RootElement("structure");
		// requireChild makes the parse fail when the root has no item at all; the optional
		// children use getChild, which does not.
		Element itemElement = root.requireChild("item");

		itemElement.getChild("name").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				item.setName(body == null ? null : body.trim());
			}
		});

		// An item without a handler child makes the whole parse fail, not just that item.
		itemElement.requireChild("handler").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				handlerName = body == null ? null : body.trim();
			}
		});

		itemElement.getChild("url").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				url = body == null ? null : body.trim();
			}
		});

		itemElement.getChild("short_url").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				shortUrl = body == null ? null : body.trim();
			}
		});

		itemElement.getChild("icon").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				item.icon = body == null ? null : body.trim();
			}
		});

		itemElement.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
				NavigationHandler navigationHandler = NavigationHandler.CreateHandler(handlerName, url);
				// An unknown handler name gives no handler, and the item is left out.
				if (navigationHandler != null) {
					if (shortUrl != null) {
						navigationHandler.setShortUrl(shortUrl);
					}
					item.setNavigationHandler(navigationHandler);
					// The copy is listed, not the shared item, because reuse() clears the shared
					// item right after.
					items.add(item.copy());
				}
				// The reset runs even when the item was dropped, so values from one item never
				// carry into the next.
				item.reuse();
				handlerName = null;
				url = null;
				shortUrl = null;
			}
		});

		try {
			Xml.parse(xml, root.getContentHandler());
			// Assigned only after a complete parse, so a failure leaves the structure's existing
			// items untouched.
			structure.navigationItems = items;
		} catch (Exception e) {
			Log.e("ApplicationStructureParser", "Failed to parse the app structure", e);
			throw new RuntimeException(e);
		}
	}
}
