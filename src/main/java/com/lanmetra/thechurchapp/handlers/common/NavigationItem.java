/*
 * Holds a menu entry's title, icon, images, subtitle and list of action handlers. Its default
 * navigation handler is either set explicitly, which replaces the whole action list with that one
 * handler, or found lazily as the first NavigationHandler in the actions. Items marked as buttons
 * force their handler to open externally each time it is fetched.
 */
package com.lanmetra.thechurchapp.handlers.common;

import android.content.res.Resources;
import android.net.Uri;

import androidx.databinding.BaseObservable;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.util.StringUtils;

import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;

public class NavigationItem extends BaseObservable implements Serializable {
	
	@Expose
	public String title; // Menu item title
	@Expose
	public String icon; // Menu item icon
	@Expose
	public ArrayList<ActionHandler> actions;
	@Expose
	public ImageSet images;
	@Expose
	public String subtitle;
	public Uri uri;
	public String handlerName;
	private String priorityName;
	/**
	 * Cached default handler, set by setNavigationHandler or by the lazy search in
	 * getNavigationHandler; the search runs only while this is null.
	 */
	protected NavigationHandler defaultHandler;
	private boolean isButton;
	
	/**
	 * Leaves actions and defaultHandler null, so getNavigationHandler returns null until actions
	 * are filled in.
	 */
	public NavigationItem() {
		// default constructor
	}
	
	public NavigationItem(boolean isButton) {
		this.setNavigationHandler(new NavigationHandler());
		
		this.isButton = isButton;
	}
	
	public NavigationItem(NavigationHandler navigationHandler) {
		this.setNavigationHandler(navigationHandler);
		isButton = false;
	}

	/**
	 * The placeholder handler made by the button constructor is replaced by one built from
	 * handlerName and url.
	 */
	public static NavigationItem createNavigationItem(int menuTitleResourceId, String handlerName, URL url) {
		NavigationItem item = new NavigationItem(true);
		
		Resources r = TheChurchApp.getAppContext().getResources();
		item.setName(r.getString(menuTitleResourceId));
		NavigationHandler defaultHandler = NavigationHandler.CreateHandler(handlerName, url);
		item.setNavigationHandler(defaultHandler);
		
		return item;
	}
	
	/**
	 * The copy shares the same handler instance; images, subtitle, uri, handlerName and
	 * priorityName are not copied.
	 */
	public NavigationItem copy() {
		NavigationItem item = new NavigationItem(isButton);
		item.title = this.title;
		item.icon = this.icon;
		item.setNavigationHandler(getNavigationHandler());
		item.isButton = isButton;
		return item;
	}
	
	public ArrayList<ActionHandler> getActions() {
		return actions;
	}

	// Returns the first ContentHandler in the navigation item, if found
	public ContentHandler getFirstContentHandler() {
		if (StringUtils.isNotEmptyList(actions)) {
			for (ActionHandler action : actions) {
				// isAssignableFrom also matches subclasses, so the first ContentHandler or
				// subclass in list order wins.
				if (ContentHandler.class.isAssignableFrom(action.getClass())) {
					return (ContentHandler) action;
				}
			}
		}
		return null;
	}

	public String getName() {
		return this.title;
	}
	
	public NavigationHandler getNavigationHandler() {
		// Lazily find the first navigation handler
		if (defaultHandler == null) {
			if (actions != null) {
				for (ActionHandler action : actions) {
					if (NavigationHandler.class.isAssignableFrom(action.getClass())) {
						defaultHandler = (NavigationHandler) action;
						break;
					}
				}
			}
		}
		// Runs on every call for button items, not only when the handler is first found.
		if (isButton()) {
			if (defaultHandler != null) {
				defaultHandler.forceExternal();
			}
		}
		return defaultHandler;
	}
	
	// Hides items linking to the iTunes store
	public boolean hideItem() {
		NavigationHandler handler = getNavigationHandler();
		// Matches the host text anywhere in the feed uri string.
		if (handler != null && handler.feedUri != null
				&& handler.feedUri.toString().contains("itunes.apple.com")) {
			return true;
		}
		
		return false;
	}
	
	public boolean isButton() {
		return this.isButton;
	}
	
	/**
	 * isButton, images and subtitle keep their values.
	 */
	public void reuse() {
		this.title = null;
		this.icon = null;
		setNavigationHandler(new NavigationHandler());
	}
	
	public void setName(String name) {
		this.title = name;
	}

	/**
	 * Replaces the list, so any earlier actions, including content handlers, are dropped.
	 */
	public void setNavigationHandler(NavigationHandler navigationHandler) {
		this.actions = new ArrayList<ActionHandler>();
		this.actions.add(navigationHandler);
		this.defaultHandler = navigationHandler;
	}
	
	public void setPriorityName(String value) {
		priorityName = value;
	}
	
}
