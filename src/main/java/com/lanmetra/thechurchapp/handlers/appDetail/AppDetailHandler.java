/*
 * Holds the data for an app-detail screen, tagged ActionType.AppDetail and starting with an empty
 * AppDetailContent. getParser returns a new AppDetailParser on each call.
 */
package com.lanmetra.thechurchapp.handlers.appDetail;

import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.handlers.common.ActionType;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

public class AppDetailHandler extends NavigationHandler {
	protected HandlerFragment fragment = null;
	
	//Public properties
	public AppDetailContent app;
	public String theme;
	public String title;
	public boolean iconPreRendered;
	
	public AppDetailHandler() {
		super();
		this.type = ActionType.AppDetail;
		this.app = new AppDetailContent();
	}

	@Override
	public HandlerFragment getFragment() {
		// Builds the fragment once and reuses it until resetFragment clears the cache.
		if (this.fragment == null) {
			this.fragment = new AppDetailFragment(this);
		}
		
		return this.fragment;
	}

	@Override
	public ContentParser getParser() {
		return new AppDetailParser();
	}

	@Override
	public void resetFragment() {
		this.fragment = null;
	}
}
