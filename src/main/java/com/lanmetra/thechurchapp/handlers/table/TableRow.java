/*
 * A NavigationItem extended with display data for list rows. Rows from json get their exposed
 * fields from Gson, while XML and feed parsers set values, the thumbnail URL included, through the
 * setters. copy and reuse each name every field themselves, so a new field has to be added to
 * both.
 */
package com.lanmetra.thechurchapp.handlers.table;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

/**
 * One row of a table or list feed: a name, an alternative (second line) text, a position label or
 * a date for the row indicator, a thumbnail and the handler opened when the row is tapped.
 * <p>
 * The alternative text is the item's subtitle, so rows parsed from JSON show their subtitle as
 * the second line.
 */
public class TableRow extends NavigationItem {

	@Expose
	public String position;

	@Expose
	public Date date;

	@Expose
	public boolean allDay;

	@Expose
	public String timeZone;

	public URL thumbnailUrl;

	public TableRow() {
		super();
	}

	public String getAlternative() {
		return subtitle;
	}

	public void setAlternative(String alternative) {
		this.subtitle = alternative;
	}

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public boolean isAllDay() {
		return allDay;
	}

	public String getTimeZone() {
		return timeZone;
	}

	public URL getThumbnailUrl() {
		return thumbnailUrl;
	}

	public void setThumbnailUrl(URL thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}

	/**
	 * The best image of the row's image set for the given size; a row with only a thumbnail URL
	 * (XML feeds) gets a spec for that URL. Null when the row has no image at all.
	 */
	public ImageSet.ImageSpec getOptimalImageSpec(int width, int height, String kind) {
		ImageSet.ImageSpec spec = null;
		if (images != null) {
			spec = images.getOptimalImageSpec(width, height, kind);
		}
		// The fallback also covers a spec that has no URL; that spec's other fields are lost,
		// because the new spec carries only the thumbnail URL.
		if ((spec == null || spec.url == null) && thumbnailUrl != null) {
			spec = new ImageSet.ImageSpec();
			spec.url = thumbnailUrl;
		}
		return spec;
	}

	/**
	 * The handler opened by the row: its navigation handler, or else its first action (e.g. the
	 * content handler of a reader post).
	 */
	public ActionHandler getHandler() {
		NavigationHandler navigationHandler = getNavigationHandler();
		if (navigationHandler != null) {
			return navigationHandler;
		}
		ArrayList<ActionHandler> actions = getActions();
		return (actions != null && !actions.isEmpty()) ? actions.get(0) : null;
	}

	public void setHandler(NavigationHandler handler) {
		setNavigationHandler(handler);
	}

	@Override
	public TableRow copy() {
		TableRow row = new TableRow();
		row.title = this.title;
		row.icon = this.icon;
		row.subtitle = this.subtitle;
		row.images = this.images;
		// The action list is a new list, so adding to one row's list doesn't change the other's,
		// but the handlers in it and the image set are shared.
		row.actions = this.actions != null ? new ArrayList<ActionHandler>(this.actions) : null;
		row.defaultHandler = this.defaultHandler;
		row.uri = this.uri;
		row.handlerName = this.handlerName;
		row.position = this.position;
		row.date = this.date;
		row.allDay = this.allDay;
		row.timeZone = this.timeZone;
		row.thumbnailUrl = this.thumbnailUrl;
		return row;
	}

	@Override
	public void reuse() {
		// After the superclass's reuse, the row's own fields are cleared, so a reused row starts
		// with no subtitle, date, time zone or thumbnail.
		super.reuse();
		this.subtitle = null;
		this.images = null;
		this.position = null;
		this.date = null;
		this.allDay = false;
		this.timeZone = null;
		this.thumbnailUrl = null;
	}
}
