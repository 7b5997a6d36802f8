package com.lanmetra.thechurchapp.handlers.common;

import android.os.Parcelable;

/**
 * Content handler for a single item's content (content handler names containing "item").
 */
public class ItemContentHandler extends ContentHandler {
	// Reuses the superclass' Creator.
	public static final Parcelable.Creator<ContentHandler> CREATOR = new ContentHandler.ParcelCreator();
}
