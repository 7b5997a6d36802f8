/*
 * Holds a list screen's rows and display options, filled by Gson from json (rows under items) or
 * by a parser after a download. getFragment hands out one GridFragment until resetFragment is
 * called. The title prefers a header title found by a parser over the inherited one.
 */
package com.lanmetra.thechurchapp.handlers.table;

import android.os.Parcel;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.dataObjects.ListDisplayOptions;
import com.lanmetra.thechurchapp.handlers.common.ActionType;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.grid.GridFragment;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The generic list screen (handler names containing table, list, plain, grouped or grid). Rows come
 * from table XML ({@link TableXmlParser}) or from JSON, and are shown as rows, a grid or stacked
 * cells according to the display options.
 */
public class TableHandler extends NavigationHandler {

	@Expose
	@SerializedName("items")
	public List<TableRow> tableRows;

	@Expose
	public ListDisplayOptions displayOptions = new ListDisplayOptions();

	/**
	 * Set by parsers, such as the feed title that RssParser finds; cleared by clearData.
	 */
	public String headerTitle;

	public String tableTitle;

	/**
	 * Index of the row shown on its own (reader posts); negative means the whole list.
	 */
	public int selectedIndex = -1;

	/**
	 * Cached by getFragment and kept until resetFragment; not parcelled.
	 */
	protected HandlerFragment fragment = null;

	public TableHandler() {
		super();
		type = ActionType.Table;
	}

	public TableHandler(DisplayOptions.Style style) {
		this();
		displayOptions.style = style;
		// A grid style also changes the action type from Table to Grid; every other style keeps
		// Table.
		if (style == DisplayOptions.Style.Grid) {
			type = ActionType.Grid;
		}
	}

	/**
	 * Creates the handler of a JSON "list" row. The caller fills the rest of the row's fields
	 * into the returned handler.
	 */
	public static NavigationHandler CreateHandler(JsonObject rowElement) {
		TableHandler handler = new TableHandler();
		handler.setHandlerName(StringUtils.getString(rowElement, "handler"));
		handler.setFeedUri(StringUtils.getString(rowElement, "url"));
		return handler;
	}

	public ColorPalette getThemePalette() {
		// A theme palette in the display options wins; otherwise the application's theme palette
		// is used.
		ColorPalette palette = displayOptions != null ? displayOptions.getPalette(DisplayOptions.KEY_THEME) : null;
		return palette != null ? palette : ApplicationInstance.getThemePalette();
	}

	/**
	 * Dispatches the handlers of every row, as a reply to a request (push registration, settings
	 * upload) asks the app to navigate to them.
	 */
	public void dispatchNavigationItems() {
		if (tableRows == null) {
			return;
		}
		for (TableRow row : tableRows) {
			// Only each row's action list is queued, not its navigation handler.
			NavigationHandler.queueSapHandlers(row.getActions());
		}
	}

	@Override
	public String getTitle() {
		if (StringUtils.isNotEmpty(headerTitle)) {
			return headerTitle;
		}
		return super.getTitle();
	}

	@Override
	public void clearData() {
		super.clearData();
		// Set to an empty list rather than null, so a cleared handler shows an empty list in
		// TableFragment instead of keeping the old rows.
		tableRows = new ArrayList<TableRow>();
		headerTitle = null;
		tableTitle = null;
	}

	@Override
	public ContentParser getParser() {
		return new TableXmlParser();
	}

	@Override
	public HandlerFragment getFragment() {
		if (fragment == null) {
			// Every table style uses GridFragment, created the first time it is asked for, with
			// this handler.
			fragment = new GridFragment(this);
		}
		return fragment;
	}

	@Override
	public void resetFragment() {
		fragment = null;
	}

	@Override
	public void readFromParcel(Parcel source) {
		super.readFromParcel(source);
		// This class adds only selectedIndex to the parcel, after the superclass fields; it writes
		// no rows, options or titles.
		selectedIndex = source.readInt();
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		super.writeToParcel(parcel, flags);
		parcel.writeInt(selectedIndex);
	}
}
