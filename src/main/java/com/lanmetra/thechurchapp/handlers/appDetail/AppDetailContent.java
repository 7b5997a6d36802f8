/*
 * Holds the values AppDetailParser fills in from the feed. Every field starts null except
 * alternativeTexts, which starts empty so the parser can append rows to it.
 */
package com.lanmetra.thechurchapp.handlers.appDetail;

import com.lanmetra.thechurchapp.dataObjects.FieldItem;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * What an app's detail page shows: artwork, title, up to two alternative lines, a description or
 * a list of other fields, and the app key the "Start" button launches.
 */
public class AppDetailContent {
	public URL imageUrl = null;
	public String launchId = null;
	public String title = null;
	public String description = null;
	public List<String> alternativeTexts = new ArrayList<String>();
	/**
	 * This stays null until the parser sets it from the field elements.
	 */
	public List<FieldItem> otherFields = null;
}
