package com.lanmetra.thechurchapp.handlers.table;

import android.os.Parcelable;

import com.lanmetra.thechurchapp.handlers.common.ContentHandler;

/**
 * Content handler for carousel content (content handler names containing "carousel").
 */
public class CarouselContentHandler extends ContentHandler {
	// Reuses the superclass' Creator.
	public static final Parcelable.Creator<ContentHandler> CREATOR = new ContentHandler.ParcelCreator();
}
