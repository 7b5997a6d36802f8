/*
 * Reduces a content handler's inherited download state to three public load states. A finished
 * download, or a refresh in progress, counts as loaded because data is already there. A download
 * in progress counts as loading, and every other state counts as not loaded.
 */
package com.lanmetra.widgets.showcase;

import android.os.Parcelable;

import com.lanmetra.thechurchapp.handlers.common.ContentHandler;

/**
 * Content handler for showcase content (content handler names containing "showcase"), the
 * promotional screen shown over the app. While it is the app instance's active showcase handler,
 * the push prompt waits.
 */
public class ShowcaseContentHandler extends ContentHandler {
    // Reuses the superclass' Creator.
    public static final Parcelable.Creator<ContentHandler> CREATOR = new ContentHandler.ParcelCreator();

    /** Nothing loaded yet (or the load failed). */
    public static final int STATE_NOT_LOADED = 0;
    /** The showcase data is downloading. */
    public static final int STATE_LOADING = 1;
    /** The showcase data has loaded. */
    public static final int STATE_LOADED = 2;

    public ShowcaseContentHandler() {
        super();
    }

    /** The load state of the showcase data, one of the STATE_ constants. */
    public int getState() {
        switch (dataState) {
            case DOWNLOAD_COMPLETE:
            case REFRESHING:
                return STATE_LOADED;
            case DOWNLOADING:
                return STATE_LOADING;
            default:
                return STATE_NOT_LOADED;
        }
    }
}
