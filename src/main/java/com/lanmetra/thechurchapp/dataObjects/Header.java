/*
 * Holds a screen header that Gson fills from json. addItem places items by slot, so a later slot
 * can be filled before an earlier one, and any gaps are left as null entries. getItem,
 * getImageUrls and destroy all read the same list and skip those null slots. getStyle turns a
 * missing style into NONE.
 */
package com.lanmetra.thechurchapp.dataObjects;

import androidx.databinding.ObservableArrayList;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The optional header of a handler screen: a title and, by style, a banner, a featured carousel
 * or an icon made of {@link HeaderItem}s. Items sit in slots (the second featured item is slot 1),
 * so the list may hold null entries. A header of style NONE is not shown.
 */
public class Header
{
	/**
	 * Each constant accepts both its lower-case and its upper-case json name.
	 */
	public enum HeaderStyle
	{
		@SerializedName(value = "none", alternate = {"NONE"})
		NONE,
		@SerializedName(value = "banner", alternate = {"BANNER"})
		BANNER,
		@SerializedName(value = "featured", alternate = {"FEATURED"})
		FEATURED,
		@SerializedName(value = "icon", alternate = {"ICON"})
		ICON
	}

	@Expose
	public String title;

	@Expose
	private HeaderStyle style = HeaderStyle.NONE;

	@Expose
	public ObservableArrayList<HeaderItem> items = new ObservableArrayList<HeaderItem>();

	/**
	 * Tint behind the icon of an ICON header, as a hex color.
	 */
	@Expose
	public String tintColorHex;

	public Header()
	{
	}

	public HeaderStyle getStyle()
	{
		// The field can be null, for example after setStyle(null), so callers always get a
		// non-null style.
		return style != null ? style : HeaderStyle.NONE;
	}

	public void setStyle(HeaderStyle style)
	{
		this.style = style;
	}

	/**
	 * Puts the item into slot index, filling the slots before it with null and replacing an item
	 * already in that slot. A negative index appends.
	 */
	public void addItem(HeaderItem item, int index)
	{
		// items is public and may have been set to null, so the list is recreated before anything
		// is added.
		if (items == null)
			items = new ObservableArrayList<HeaderItem>();

		if (index < 0)
		{
			items.add(item);
			return;
		}

		// Pads with nulls up to the slot. With two items and index 4, slots 2 and 3 become null,
		// and the item is then appended as slot 4.
		while (items.size() < index)
			items.add(null);

		// An index inside the list overwrites, so a slot filled twice keeps the later item.
		if (index < items.size())
			items.set(index, item);
		else
			items.add(item);
	}

	/**
	 * Null for an index outside the list.
	 */
	public HeaderItem getItem(int index)
	{
		return (items != null && index >= 0 && index < items.size()) ? items.get(index) : null;
	}

	/**
	 * The image url of every item that has one, in slot order.
	 */
	public List<URL> getImageUrls(int size)
	{
		List<URL> urls = new ArrayList<URL>();
		if (items != null)
		{
			for (HeaderItem item : items)
			{
				// Null slots and items without an image are skipped, so the result can be shorter
				// than items and its positions need not match slot numbers.
				URL url = item != null ? item.getImageUrl(size) : null;
				if (url != null)
					urls.add(url);
			}
		}
		return urls;
	}

	/**
	 * Releases the handlers of the items.
	 */
	public void destroy()
	{
		if (items == null)
			return;

		for (HeaderItem item : items)
		{
			// Items stay in the list after their handlers are destroyed; null slots and items
			// without a handler are passed over.
			NavigationHandler handler = item != null ? item.getNavigationHandler() : null;
			if (handler != null)
				handler.destroy();
		}
	}
}
