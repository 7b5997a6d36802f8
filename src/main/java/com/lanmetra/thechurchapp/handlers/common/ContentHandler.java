/*
 * Base content handler that is built from a handler name and a feed URI, taken either from a JSON
 * object's "handler" and "url" members or from a Parcel, and that tells one registered listener
 * when its parsing completes. CreateHandler picks a subclass by matching keywords inside the name,
 * then stores the trimmed name and the URI on it. The Parcel path reads the name and URI first,
 * builds the handler the same way, and then lets it read the rest of its state.
 */
package com.lanmetra.thechurchapp.handlers.common;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.handlers.browser.BrowserContentHandler;
import com.lanmetra.thechurchapp.handlers.notes.NoteContentHandler;
import com.lanmetra.thechurchapp.handlers.table.CarouselContentHandler;
import com.lanmetra.util.StringUtils;
import com.lanmetra.widgets.showcase.ShowcaseContentHandler;

/**
 * ContentHandler is the base class for content handlers.
 * <p>
 * A content handler is created from its handler name, which contains one of:
 * <ul>
 * <li>browser
 * <li>carousel
 * <li>item
 * <li>note
 * <li>showcase
 * </ul>
 */
public class ContentHandler extends ActionHandler implements Parcelable {
    /**
     * Only one listener is held; each setOnContentLoadedListener call replaces it, and null means
     * nobody is notified.
     */
    private OnContentLoadedListener contentListener = null;
    @Expose
    public String title;

    public interface OnContentLoadedListener {
        void onContentLoaded(ContentHandler h);
    }

    public void setOnContentLoadedListener(OnContentLoadedListener l) {
        this.contentListener = l;
    }

    @Override
    protected void onParseCompleted() {
        // The parent's parse completion runs before the listener is told, so the listener sees a
        // fully parsed handler.
        super.onParseCompleted();

        if (this.contentListener != null) {
            this.contentListener.onContentLoaded(this);
        }
    }

    // Handler names

    /**
     * Handler name constants for Json parsing
     */
    public static final String BROWSER = "browser",
            CAROUSEL = "carousel",
            ITEM = "item",
            NOTE = "note",
            SHOWCASE = "showcase";

    /**
     * A missing "url" leaves the Uri null, and a missing "handler" leaves the name null; either
     * way the overload below returns null.
     */
    public static ContentHandler CreateHandler(JsonObject becomeOb) {
        String handlerName = StringUtils.getJsonString(becomeOb, "handler");
        String url = StringUtils.getJsonString(becomeOb, "url");
        Uri uri = url == null ? null : Uri.parse(url);
        return CreateHandler(handlerName, uri);

    }

    public static ContentHandler CreateHandler(String handlerName, Uri feedUri) {
        // Both a name and a URI are required to build a handler.
        if (handlerName == null || feedUri == null) {
            return null;
        }

        // Create instance of content handler class on the client
        ContentHandler h = null;
        // Matching uses contains, not equals, and follows this order, so a name holding several
        // keywords gets the first match: "note-carousel" yields a CarouselContentHandler because
        // carousel is tested before note.
        if (handlerName.contains(BROWSER)) {
            h = new BrowserContentHandler();
        } else if (handlerName.contains(CAROUSEL)) {
            h = new CarouselContentHandler();
        } else if (handlerName.contains(ITEM)) {
            h = new ItemContentHandler();
        } else if (handlerName.contains(NOTE)) {
            h = new NoteContentHandler();
        } else if (handlerName.contains(SHOWCASE)) {
            h = new ShowcaseContentHandler();
        }

        // A name containing none of the keywords produces no handler.
        if (h == null) {
            return null;
        }

        // Trimming happens only after matching, so " item " is matched and then stored as "item".
        h.handlerName = handlerName.trim();

        h.feedUri = feedUri;
        return h;
    }

    /*
    Parcelable stuff
     */

    public static ContentHandler createParceledHandler(Parcel in) {
        // The parcel is read in a fixed order: handler name, then URI string, then whatever
        // readFromParcel consumes; the writing side must use the same order.
        String handlerName = in.readString();

        String feedUri = in.readString();
        // A null URI string is passed on as a null Uri rather than parsed.
        ContentHandler h = CreateHandler(handlerName, feedUri != null ? Uri.parse(feedUri) : null);

        h.readFromParcel(in);
        return h;
    }

    /**
     * Android's Parcelable contract looks up this static CREATOR field to rebuild ContentHandler
     * instances from a Parcel.
     */
    public static final Parcelable.Creator<ContentHandler> CREATOR = new ParcelCreator();

    public static class ParcelCreator implements Parcelable.Creator<ContentHandler> {
        @Override
        public ContentHandler createFromParcel(Parcel in) {
            return createParceledHandler(in);
        }

        @Override
        public ContentHandler[] newArray(int size) {
            return new ContentHandler[size];
        }
    }
}
