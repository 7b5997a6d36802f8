/*
 * Holds the tab list for a sub-tabs screen, filled either from the "items" field by Gson or by the
 * SubtabsParser it returns. It creates its fragment lazily and keeps it until destroy or
 * resetFragment clears it.
 */
package com.lanmetra.thechurchapp.handlers.subtabs;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.handlers.common.ActionType;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;

import java.util.ArrayList;
import java.util.List;

public class SubtabsHandler extends NavigationHandler {
	private static final String TAG = "SubtabsHandler";
	
	@Expose @SerializedName("items") public List<NavigationItem> tabs = null;
	protected HandlerFragment fragment = null;
	
	public SubtabsHandler() {
		type = ActionType.SubTabs;
		// Starting with an empty list lets the parser clear and append without a null check.
		tabs = new ArrayList<NavigationItem>();
	}
	
	@Override
	public ContentParser getParser() {
		return new SubtabsParser();
	}
	
	@Override
	public void destroy() {
		super.destroy();
		if (tabs != null) {
			// Destroying cascades to each tab's handler that exists.
			for (NavigationItem tab : tabs) {
				NavigationHandler handler = tab.getNavigationHandler();
				if (handler != null) {
					handler.destroy();
				}
			}
		}
		
		fragment = null;
	}
	
	@Override
	public HandlerFragment getFragment() {
		if (fragment == null) {
			fragment = new SubtabsFragment(this);
		}
		
		return fragment;
	}

	@Override
	public void resetFragment() {
		fragment = null;
	}
	
}
