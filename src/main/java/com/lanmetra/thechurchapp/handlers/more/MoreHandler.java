package com.lanmetra.thechurchapp.handlers.more;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.dataObjects.ItemGroupList;
import com.lanmetra.thechurchapp.handlers.common.ActionType;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.util.StringUtils;

import java.net.URL;
import java.util.List;

/**
 * This class represents a More info page, which can contain a description, button list(s) and location.
 */
public class MoreHandler extends NavigationHandler {
	
	/**
	 * The descriptive text that we show for the page.
	 */
	@Expose
	@SerializedName("body")
	public String description = null;
	
	/**
	 * The item groups of navigation items. Currently a top and bottom list for the page.
	 */
	@Expose
	public ItemGroupList itemGroups = null;
	
	/**
	 * The URL for showing a map.
	 */
	public URL mapUrl = null;
	
	/**
	 * The URL for going directly to a giving page.
	 */
	public URL giveUrl = null;
	
	/**
	 * An optional array of URLs to be displayed as a "Banner" header on the handler page.  When not set, defaults to the "Banner" header images (if available)
	 */
	public List<URL> bannerURLs = null;
	
	public URL twitterUrl = null;
	public URL facebookUrl = null;
	
	/**
	 * The title of the page, to be shown in the header.
	 */
	@Expose
	public String title = null;
	
	/**
	 * Class constructor.
	 */
	public MoreHandler() {
		super();
		
		type = ActionType.MoreInfo;
	}

    /**
     * Adds a button to be displayed on this page.
     *
     * @param item The item to show.
     */
    public void addButtonItem(int itemGroupIndex, NavigationItem item) {
        // The groups are created on first use, so hasButtons stays false until an item is added.
        if (itemGroups == null) {
            itemGroups = new ItemGroupList();
        }

        itemGroups.addItem(itemGroupIndex, item);
    }

	
	/**
	 * Adds an item to the given itemGroup.
	 * 
	 * @param itemIndex
	 * @param itemGroupType
	 * @param item
	 */
	public void addButtonItem(int itemGroupType, int itemIndex, NavigationItem item) {
		if (itemGroups == null) {
			itemGroups = new ItemGroupList();
		}
		
		itemGroups.addItem(itemGroupType, itemIndex, item);
	}
	
	@Override
	public void clearData() {
		super.clearData();
		
		// Every field is reset so that parsing again starts from an empty page.
		title = null;
		description = null;
		itemGroups = null;
		mapUrl = null;
		giveUrl = null;
		bannerURLs = null;
		facebookUrl = null;
		twitterUrl = null;
	}
	
	@Override
	public ContentParser getParser() {
		return new MoreParser();
	}
	
	/**
	 * The fragment representing this page.
	 */
	protected MoreFragment fragment = null;
	
	@Override
	public HandlerFragment getFragment() {
		// The fragment is created once per handler and reused until resetFragment.
		if (fragment == null) {
			fragment = new MoreFragment(this);
		}
		return fragment;
	}
	
	@Override
	public void resetFragment() {
		fragment = null;
	}
	
	/**
	 * @return a list of header URLs to be used as a "Banner" or null if no "Banner" header images are set
	 */
	public List<URL> getBannerUrls() {
		// Explicit banner URLs win, and header images are used only for a banner-style header. The
		// argument -1 is passed through unchanged to getImageUrls.
		if (bannerURLs != null) {
			return bannerURLs;
		} else if (header != null && header.getStyle() == Header.HeaderStyle.BANNER) {
			return header.getImageUrls(-1);
		}
		return null;
	}
	
	/**
	 * Determines whether or not this page has any buttons to show.
	 * 
	 * @return true if it has buttons, false otherwise
	 */
	public boolean hasButtons() {
		return itemGroups != null && itemGroups.hasItems();
	}
	
	/**
	 * Gets the items of the given itemGroupType.
	 * 
	 * @param itemGroupType
	 * @return the List of items, or null if there are no item groups.
	 */
	public List<NavigationItem> getButtons(int itemGroupType) {
		if (itemGroups != null) {
			return itemGroups.getItems(itemGroupType);
		} else {
			return null;
		}
	}
	
	/**
	 * Determines whether or not this page has an item group of the given itemGroupType.
	 * 
	 * @param itemGroupType
	 * @return true if it has items of that type, false if not.
	 */
	public boolean hasButtons(int itemGroupType) {
		return itemGroups != null && itemGroups.hasItems(itemGroupType);
	}
	
	/**
	 * @return true if this page has a description, false if not.
	 */
	public boolean hasDescription() {
		// A description with only whitespace counts as none, and the view is hidden.
		return StringUtils.isNotBlank(description);
	}
}
