package com.lanmetra.thechurchapp.handlers.notes;

import android.os.Parcelable;

import com.lanmetra.thechurchapp.handlers.common.ContentHandler;

/**
 * Content handler for note content (content handler names containing "note").
 */
public class NoteContentHandler extends ContentHandler {
	// Reuses the superclass' Creator.
	public static final Parcelable.Creator<ContentHandler> CREATOR = new ContentHandler.ParcelCreator();
}
