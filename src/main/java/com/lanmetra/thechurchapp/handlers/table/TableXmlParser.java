/*
 * Builds a TableHandler's rows, titles, header items and title position from a table XML string
 * using android.sax listeners. parse sets up a RootElement tree, setupRowListeners and parseHeader
 * register end-of-element callbacks, and the SAX pass then fires those callbacks in document
 * order. Child-tag callbacks fill shared state: a single reused TableRow, one BannerSet, and the
 * pending handler and link fields. The end callback of each row or header item turns that state
 * into a stored object and resets it for the next one. The handler, link and title fields live on
 * the parser instance, so every parse it runs shares them.
 */
package com.lanmetra.thechurchapp.handlers.table;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions.Style;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.dataObjects.Header.HeaderStyle;
import com.lanmetra.thechurchapp.dataObjects.HeaderItem;
import com.lanmetra.thechurchapp.dataObjects.ItemDisplayOptions.TextPosition;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.BannerSet;
import com.lanmetra.util.BannerSet.ImageKind;
import com.lanmetra.util.StringUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TableXmlParser implements ContentParser {
	/**
	 * The row fields collect one row's values, and resetRowState clears them at the end of each
	 * row.
	 */
	private String rowHandlerName = null;
	private String rowLinkUrl = null;
	private String rowShortUrl = null;
	/**
	 * All three header elements share the header fields, which are cleared at the end of each
	 * header item. headerPending records that the item has content worth adding.
	 */
	private String headerHandlerName = null;
	private String headerLinkUrl = null;
	private boolean headerPending = false;
	private String rowTitle = null;

	/**
	 * Registers listeners on one header element (the banner or a featured slot). The HeaderItem
	 * and BannerSet created here are captured by those listeners and belong to that element.
	 */
	private void parseHeader(final TableHandler tableHandler, Element headerItem, final int index, final HeaderStyle style) {
		final HeaderItem item = new HeaderItem();
		final BannerSet bannerSet = new BannerSet();
		// The generic handler and link apply only while the field is unset, and the android
		// variants always overwrite, so an android value wins whichever order the tags arrive in.
		// Example: handlerandroid followed by handler keeps the android value, because the field
		// is no longer null.
		headerItem.getChild("handler").setEndTextElementListener(new EndTextElementListener() {
			public void end(String handler) {
				if (headerHandlerName == null)
					headerHandlerName = handler;
			}
		});
		headerItem.getChild("link").setEndTextElementListener(new EndTextElementListener() {
			public void end(String link) {
				if (headerLinkUrl == null)
					headerLinkUrl = link;
			}
		});
		headerItem.getChild("handlerandroid").setEndTextElementListener(new EndTextElementListener() {
			public void end(String handler) {
				headerHandlerName = handler;
			}
		});
		headerItem.getChild("linkandroid").setEndTextElementListener(new EndTextElementListener() {
			public void end(String link) {
				headerLinkUrl = link;
			}
		});
		// Each image variant is stored under its device slot, and URLs that fail to parse are
		// skipped.
		headerItem.getChild("image").setEndTextElementListener(new EndTextElementListener() {
			public void end(String image) {
				URL url = StringUtils.toUrl("TableParser", image);
				if (url != null)
					bannerSet.putUrl(BannerSet.ImageDevice.NONE, BannerSet.ImageKind.IMAGE, url);
			}
		});
		headerItem.getChild("http://dashboard.example/platform/feeds/schemas/double/", "image").setEndTextElementListener(new EndTextElementListener() {
			public void end(String image) {
				URL url = StringUtils.toUrl("TableParser", image);
				if (url != null)
					bannerSet.putUrl(BannerSet.ImageDevice.DOUBLE, BannerSet.ImageKind.IMAGE, url);
			}
		});
		headerItem.getChild("http://dashboard.example/platform/feeds/schemas/ipad/", "image").setEndTextElementListener(new EndTextElementListener() {
			public void end(String image) {
				URL url = StringUtils.toUrl("TableParser", image);
				if (url != null)
					bannerSet.putUrl(BannerSet.ImageDevice.IPAD, BannerSet.ImageKind.IMAGE, url);
			}
		});
		headerItem.getChild("http://dashboard.example/platform/feeds/schemas/ipad_double/", "image").setEndTextElementListener(new EndTextElementListener() {
			public void end(String image) {
				URL url = StringUtils.toUrl("TableParser", image);
				if (url != null)
					bannerSet.putUrl(BannerSet.ImageDevice.IPADDOUBLE, BannerSet.ImageKind.IMAGE, url);
			}
		});
		// A title or a subtitle alone is enough for the item to be added.
		headerItem.getChild("title").setEndTextElementListener(new EndTextElementListener() {
			public void end(String title) {
				item.title = title;
				headerPending = true;
			}
		});
		headerItem.getChild("subtitle").setEndTextElementListener(new EndTextElementListener() {
			public void end(String subtitle) {
				item.subtitle = subtitle;
				headerPending = true;
			}
		});
		headerItem.setEndElementListener(new EndElementListener() {
			public void end() {
				// A navigation handler is created only for a non-empty handler name, and the link
				// may be null.
				if (StringUtils.isNotEmpty(headerHandlerName)) {
					NavigationHandler headerHandler = NavigationHandler.CreateHandler(headerHandlerName, headerLinkUrl);
					item.setNavigationHandler(headerHandler);
					headerPending = true;
				}
				if (bannerSet.hasUrls()) {
					item.imageResourceSet = bannerSet;
					headerPending = true;
				}
				// The Header is created on the first item with content and takes that item's
				// style. If a banner and a featured item both have content, the style comes from
				// whichever element ends first, and later items are added to the same Header at
				// their index.
				if (headerPending) {
					if (tableHandler.header == null) {
						tableHandler.header = new Header();
						tableHandler.header.setStyle(style);
					}
					tableHandler.header.addItem(item, index);
				}
				// The reset happens whether or not the item was added, so the next header element
				// starts with no handler, no link and no pending flag.
				headerPending = false;
				headerHandlerName = null;
				headerLinkUrl = null;
			}
		});
	}

	/**
	 * Runs after each row is stored, so the next row does not inherit its handler, link, title or
	 * short URL.
	 */
	protected void resetRowState() {
		rowHandlerName = null;
		rowLinkUrl = null;
		rowTitle = null;
		rowShortUrl = null;
	}

	/**
	 * At the end of a row, a non-empty rowTitle replaces the name set by the child tags; otherwise
	 * the name stays.
	 */
	protected void applyRowName(TableRow row) {
		if (StringUtils.isNotEmpty(rowTitle))
			row.setName(rowTitle);
	}

	/**
	 * The IMAGE URL is preferred and ICON is the fallback; the row gets null when the set has
	 * neither.
	 */
	protected void applyRowThumbnail(TableRow row, BannerSet bannerSet) {
		URL thumbnailUrl = bannerSet.getUrl(ImageKind.IMAGE);
		if (thumbnailUrl == null)
			thumbnailUrl = bannerSet.getUrl(ImageKind.ICON);
		row.setThumbnailUrl(thumbnailUrl);
	}

	@Override
	public void parse(String xml, ActionHandler handler) {
		// Any other ActionHandler type makes this cast throw ClassCastException.
		final TableHandler tableHandler = (TableHandler)handler;
		// Every row callback shares one TableRow and one BannerSet, and both are reset after each
		// row is copied into rows.
		final TableRow row = new TableRow();
		final ArrayList<TableRow> rows = new ArrayList<TableRow>();
		final BannerSet bannerSet = new BannerSet();
		// The XML fallback for the indicator aspect ratio is turned on only for the Rows style.
		tableHandler.displayOptions.isXMLFallbackEnabledForIndicatorAspectRatio = (tableHandler.displayOptions.style == Style.Rows);
		RootElement document = new RootElement("data");
		Element header = document.getChild("header");
		// requireChild makes the parse fail when data has no table child.
		Element table = document.requireChild("table");
		Element rowElement = table.getChild("row");
		setupRowListeners(tableHandler, row, rows, bannerSet, header, table, rowElement);
		try {
			Xml.parse(xml, document.getContentHandler());
			Log.i("TableParser", "Parsed");
		}
		catch (Exception e) {
			Log.e("TableParser", "Unable to parse Table XML", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Registers every table, header and row listener. The row, the rows list and the bannerSet
	 * passed in are the objects created in parse.
	 */
	protected void setupRowListeners(final TableHandler tableHandler, final TableRow row, final List<TableRow> rows, final BannerSet bannerSet, Element header, Element table, Element rowElement) {
		header.getChild("title").setEndTextElementListener(new EndTextElementListener() {
			public void end(String title) {
				tableHandler.headerTitle = title;
			}
		});
		header.getChild("tabletitle").setEndTextElementListener(new EndTextElementListener() {
			public void end(String title) {
				tableHandler.tableTitle = title;
			}
		});
		Element tableSettings = table.getChild("tablesettings");
		if (tableSettings != null) {
			// An empty value or "below" gives Below, "overlay" gives Overlay, and any other value,
			// such as "hidden", gives None.
			tableSettings.getChild("grid-titleposition").setEndTextElementListener(new EndTextElementListener() {
				public void end(String titlePosition) {
					if (StringUtils.isNotEmpty(titlePosition) && !titlePosition.equals("below"))
						if (titlePosition.equals("overlay"))
							tableHandler.displayOptions.itemOptions.textPosition = TextPosition.Overlay;
						else
							tableHandler.displayOptions.itemOptions.textPosition = TextPosition.None;
					else
						tableHandler.displayOptions.itemOptions.textPosition = TextPosition.Below;
				}
			});
		}
		// The banner and the first featured item both use index 0, and the second featured item
		// uses index 1.
		parseHeader(tableHandler, header.getChild("banner"), 0, HeaderStyle.BANNER);
		parseHeader(tableHandler, header.getChild("firstfeatured"), 0, HeaderStyle.FEATURED);
		parseHeader(tableHandler, header.getChild("secondfeatured"), 1, HeaderStyle.FEATURED);
		rowElement.getChild("name").setEndTextElementListener(new EndTextElementListener() {
			public void end(String name) {
				// A plain name fills the row only while it has no name, so an earlier nameandroid
				// is not replaced; nameandroid always overwrites.
				if (!StringUtils.isNotEmpty(row.getName()))
					row.setName(StringUtils.sanitize("TableParser", name));
			}
		});
		rowElement.getChild("nameandroid").setEndTextElementListener(new EndTextElementListener() {
			public void end(String name) {
				row.setName(StringUtils.sanitize("TableParser", name));
			}
		});
		rowElement.getChild("title").setEndTextElementListener(new EndTextElementListener() {
			public void end(String title) {
				if (!StringUtils.isNotEmpty(rowTitle))
					row.setName(StringUtils.sanitize("TableParser", title));
			}
		});
		rowElement.getChild("alternative").setEndTextElementListener(new EndTextElementListener() {
			public void end(String alternative) {
				row.setAlternative(StringUtils.sanitize("TableParser", alternative));
			}
		});
		rowElement.getChild("position").setEndTextElementListener(new EndTextElementListener() {
			public void end(String position) {
				row.setPosition(position);
			}
		});
		// This stored date is the one TableAdapter formats for the date indicator.
		rowElement.getChild("date").setEndTextElementListener(new EndTextElementListener() {
			public void end(String dateString) {
				Date date = StringUtils.toDate("TableParser", dateString);
				row.setDate(date);
			}
		});
		// Icons and images go into the shared BannerSet under their device slot, and
		// applyRowThumbnail picks from it at the end of the row.
		rowElement.getChild("icon").setEndTextElementListener(new EndTextElementListener() {
			public void end(String image) {
				URL url = StringUtils.toUrl("TableParser", image);
				bannerSet.putUrl(BannerSet.ImageDevice.NONE, BannerSet.ImageKind.ICON, url);
			}
		});
		rowElement.getChild("http://dashboard.example/platform/feeds/schemas/double/", "icon").setEndTextElementListener(new EndTextElementListener() {
			public void end(String image) {
				URL url = StringUtils.toUrl("TableParser", image);
				bannerSet.putUrl(BannerSet.ImageDevice.DOUBLE, BannerSet.ImageKind.ICON, url);
			}
		});
		rowElement.getChild("http://dashboard.example/platform/feeds/schemas/ipad/", "icon").setEndTextElementListener(new EndTextElementListener() {
			public void end(String image) {
				URL url = StringUtils.toUrl("TableParser", image);
				bannerSet.putUrl(BannerSet.ImageDevice.IPAD, BannerSet.ImageKind.ICON, url);
			}
		});
		rowElement.getChild("http://dashboard.example/platform/feeds/schemas/ipad_double/", "icon").setEndTextElementListener(new EndTextElementListener() {
			public void end(String image) {
				URL url = StringUtils.toUrl("TableParser", image);
				bannerSet.putUrl(BannerSet.ImageDevice.IPADDOUBLE, BannerSet.ImageKind.ICON, url);
			}
		});
		rowElement.getChild("image").setEndTextElementListener(new EndTextElementListener() {
			public void end(String image) {
				URL url = StringUtils.toUrl("TableParser", image);
				bannerSet.putUrl(BannerSet.ImageDevice.NONE, BannerSet.ImageKind.IMAGE, url);
			}
		});
		rowElement.getChild("http://dashboard.example/platform/feeds/schemas/double/", "image").setEndTextElementListener(new EndTextElementListener() {
			public void end(String image) {
				URL url = StringUtils.toUrl("TableParser", image);
				bannerSet.putUrl(BannerSet.ImageDevice.DOUBLE, BannerSet.ImageKind.IMAGE, url);
			}
		});
		rowElement.getChild("http://dashboard.example/platform/feeds/schemas/ipad/", "image").setEndTextElementListener(new EndTextElementListener() {
			public void end(String image) {
				URL url = StringUtils.toUrl("TableParser", image);
				bannerSet.putUrl(BannerSet.ImageDevice.IPAD, BannerSet.ImageKind.IMAGE, url);
			}
		});
		rowElement.getChild("http://dashboard.example/platform/feeds/schemas/ipad_double/", "image").setEndTextElementListener(new EndTextElementListener() {
			public void end(String image) {
				URL url = StringUtils.toUrl("TableParser", image);
				bannerSet.putUrl(BannerSet.ImageDevice.IPADDOUBLE, BannerSet.ImageKind.IMAGE, url);
			}
		});
		// Same precedence as in the header: the generic tag fills only an unset field, and the
		// android tag always overwrites.
		rowElement.getChild("handler").setEndTextElementListener(new EndTextElementListener() {
			public void end(String handler) {
				if (rowHandlerName == null)
					rowHandlerName = handler;
			}
		});
		rowElement.getChild("handlerandroid").setEndTextElementListener(new EndTextElementListener() {
			public void end(String handler) {
				rowHandlerName = handler;
			}
		});
		rowElement.getChild("link").setEndTextElementListener(new EndTextElementListener() {
			public void end(String link) {
				if (rowLinkUrl == null)
					rowLinkUrl = link;
			}
		});
		rowElement.getChild("linkandroid").setEndTextElementListener(new EndTextElementListener() {
			public void end(String link) {
				rowLinkUrl = link;
			}
		});
		// The short URL is attached at the end of the row only to a handler that was actually
		// created.
		rowElement.getChild("short_url").setEndTextElementListener(new EndTextElementListener() {
			public void end(String shortUrl) {
				rowShortUrl = shortUrl;
			}
		});
		rowElement.setEndElementListener(new EndElementListener() {
			public void end() {
				// A handler name with no link still creates a handler. If CreateHandler returns
				// null, the row gets no handler from this row's tags and the short URL is dropped.
				if (rowHandlerName != null) {
					NavigationHandler linkHandler = NavigationHandler.CreateHandler(rowHandlerName, rowLinkUrl);
					if (linkHandler != null) {
						linkHandler.setShortUrl(rowShortUrl);
						row.setHandler(linkHandler);
					}
				}
				applyRowName(row);
				applyRowThumbnail(row, bannerSet);
				// The copy is stored before reuse resets the shared row; storing row itself would
				// put the same object in every slot of the list.
				rows.add(row.copy());
				resetRowState();
				// Clearing the banner set stops one row's images from becoming the next row's
				// thumbnail.
				bannerSet.clear();
				row.reuse();
			}
		});
		table.setEndElementListener(new EndElementListener() {
			public void end() {
				// The rows list reaches the handler only when the table element closes; with no
				// row elements it is an empty list.
				tableHandler.tableRows = rows;
			}
		});
	}
}
