/*
 * Manages a reader feed and remembers which posts were read, keyed by the sapId of each row's
 * BrowserContentHandler, in an LRU cache holding at most 100 ids. The cache is kept as JSON in
 * shared preferences under a key built from the feed source: parseJson loads it after the parent
 * parses the feed, and saveReadState writes it back. selectedIndex decides whether the list or the
 * single-post fragment and activity are used, and the fragment is built once and reused until
 * resetFragment clears it.
 */
package com.lanmetra.thechurchapp.handlers.reader;

import android.content.SharedPreferences;

import androidx.collection.LruCache;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.reflect.TypeToken;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.browser.BrowserContentHandler;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.ActionType;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.table.TableHandler;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.util.StringUtils;

import java.lang.reflect.Type;

/**
 * ReaderHandler handles feed navigation.
 */
public class ReaderHandler extends TableHandler {
    private static final String TAG = "ReaderHandler";

    /**
     * Formatted with the feed source, so each feed keeps its own read list; a source "news" gives
     * the key READER_READ_ITEMS_news.
     */
    private static final String READ_ITEMS_KEY = "READER_READ_ITEMS_%s";
    /**
     * Once a 101st distinct id is put, the least recently used id is evicted and that post counts
     * as unread again.
     */
    private static final int READ_ITEMS_MAX = 100;

    /**
     * Built lazily by getFragment and cleared by resetFragment.
     */
    protected HandlerFragment fragment = null;

    private LruCache<String, Boolean> readItems = null;
    private Type lruCacheType = null;
    private Gson gson = null;

    public ReaderHandler() {
        super();

        this.type = ActionType.Reader;

        this.readItems = new LruCache<>(READ_ITEMS_MAX);
        // The anonymous TypeToken subclass keeps the generic arguments so Gson knows the full
        // LruCache<String, Boolean> type.
        this.lruCacheType = new TypeToken<LruCache<String, Boolean>>() {
        }.getType();

        // The creator supplies the LruCache instance Gson fills during fromJson, so a loaded cache
        // starts with the same capacity of 100.
        this.gson = new GsonBuilder().registerTypeAdapter(this.lruCacheType, new InstanceCreator<LruCache<String, Boolean>>() {
            @Override
            public LruCache<String, Boolean> createInstance(Type arg0) {
                return new LruCache<>(READ_ITEMS_MAX);
            }

        }).create();
    }

    @Override
    public HandlerFragment getFragment() {
        if (this.fragment == null) {
            // Any index of -1 or below gives the list fragment and any other index the post
            // fragment; because the result is cached, a later change to selectedIndex has no
            // effect until resetFragment runs.
            if (this.selectedIndex <= -1) {
                this.fragment = new ReaderFragment(this);
            } else {
                this.fragment = new ReaderPostFragment(this);
            }
        }

        return this.fragment;
    }

    @Override
    public Class<?> getTargetActivityClass() {
        if (this.selectedIndex >= 0) {
            return ReaderPostActivity.class;
        } else {
            return super.getTargetActivityClass();
        }
    }

    public boolean isItemRead(TableRow item) {
        // Rows whose handler is not a BrowserContentHandler, or that have an empty sapId, always
        // count as unread.
        boolean returnValue = false;

        ActionHandler itemHandler = item.getHandler();
        if (itemHandler instanceof BrowserContentHandler) {
            BrowserContentHandler browserHandler = (BrowserContentHandler)itemHandler;

            String sapId = browserHandler.sapId;
            if (StringUtils.isEmpty(sapId)) {
                return false;
            }

            // A missing entry (never read, or evicted) gives null and counts as unread; the lookup
            // also marks the id as recently used.
            Boolean readState = this.readItems.get(sapId);
            returnValue = (readState != null) && readState;
        }

        return returnValue;
    }

    @Override
    public boolean parseJson(String json) {
        boolean success = super.parseJson(json);

        // Read state is loaded only after the parent has parsed the feed, and the result returned
        // is the parent's success flag whether or not any state was found.
        loadReadState();

        return success;
    }

    @Override
    public void resetFragment() {
        this.fragment = null;
    }

    public void saveReadState() {
        if (StringUtils.isNotEmpty(getFeedSource())) {
            // Nothing is written when there is no feed source.
            String readState = this.gson.toJson(this.readItems);

            SharedPreferences.Editor prefs = TheChurchApp.getPreferences().edit();
            prefs.putString(String.format(READ_ITEMS_KEY, getFeedSource()), readState);
            // commit writes synchronously on the calling thread, which here is during onPause.
            prefs.commit();
        }
    }

    public void setItemRead(TableRow item) {
        ActionHandler itemHandler = item.getHandler();
        if (itemHandler instanceof BrowserContentHandler) {
            BrowserContentHandler browserHandler = (BrowserContentHandler)itemHandler;

            String sapId = browserHandler.sapId;
            if (StringUtils.isNotEmpty(sapId)) {
                // Putting an id that is already present just makes it the most recently used entry
                // again.
                this.readItems.put(sapId, true);
            }
        }
    }

    private void loadReadState() {
        if (StringUtils.isNotEmpty(getFeedSource())) {
            String readState = TheChurchApp.getPreferences().getString(String.format(READ_ITEMS_KEY, getFeedSource()), null);
            if (readState != null) {
                // The stored cache replaces the in-memory one as a whole, so ids marked before
                // loading are dropped; when nothing is stored, the current cache stays.
                this.readItems = this.gson.fromJson(readState, this.lruCacheType);
            }
        }
    }
}
