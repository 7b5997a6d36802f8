/*
 * Turns a playlist XML feed, with root "data", an optional header and a required "songs" element,
 * into PlaylistItem objects on the handler's playlist. parse first registers android.sax listeners
 * for each element and only then runs Xml.parse. Each song child listener writes into the item at
 * the current index through getCurrentItem, which grows the list as needed. The end-of-song
 * listener advances that index. Because playlistHandler and index are instance fields shared by
 * every listener, one instance should run one parse at a time.
 */
package com.lanmetra.thechurchapp.handlers.playlist;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.dataObjects.MediaSet;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.util.StringUtils;

import java.util.ArrayList;

public class PlaylistParser implements ContentParser {

	/**
	 * Passed to getChild together with ALBUM_ART, so that an albumart element in this namespace is
	 * matched as well as the unqualified one.
	 */
	static final String DOUBLE_NAMESPACE = "http://dashboard.thechurchapp.org/platform/feeds/schemas/double/";

	private static final String TAG = "PlaylistParser";

	private static final String DATA = "data";
	private static final String HEADER = "header";
	private static final String TITLE = "title";
	private static final String SONG = "song";
	private static final String SONGS = "songs";
	private static final String NAME = "name";
	private static final String ARTIST = "artist";
	private static final String LINK = "link";
	private static final String ALBUM_ART = "albumart";
	private static final String DOWNLOADABLE = "downloadable";
	private static final String DURATION = "duration";

	private PlaylistHandler playlistHandler = null;

	/**
	 * Position of the song being filled. It only grows at each song end, so it equals the number
	 * of songs finished so far.
	 */
	private int index = 0;

	/**
	 * Appends at most one blank item, which is enough because index never passes the list size.
	 * For example, after the first song index is 1 and size is 1, and the second song's first
	 * listener appends item 1. Returns null when no handler or playlist is set.
	 */
	public PlaylistItem getCurrentItem() {
		if (playlistHandler != null && playlistHandler.playlist != null) {
			// make sure there are enough songs in the array
			if (playlistHandler.playlist.size() < index + 1) {
				playlistHandler.playlist.add(new PlaylistItem());
			}

			return playlistHandler.playlist.get(index);
		}

		return null;
	}

	@Override
	public void parse(String xml, ActionHandler handler) {
		// A null handler leaves the previous playlistHandler and index untouched.
		if (handler == null) {
			return;
		}

		// The playlist is replaced rather than appended to, and index is reset here, so a
		// second parse on this instance starts at the first song.
		playlistHandler = (PlaylistHandler) handler;
		// create playlist array
		playlistHandler.playlist = new ArrayList<PlaylistItem>();
		index = 0;

		RootElement rootElement = new RootElement(DATA);
		Element headerElement = rootElement.getChild(HEADER);
		// Required: if "songs" is missing, the sax layer raises an error during parsing, which
		// reaches the catch below.
		Element songsElement = rootElement.requireChild(SONGS);
		Element songElement = songsElement.getChild(SONG);

		// handle header
		Element headerTitleElement = headerElement.getChild(TITLE);
		// A Header is created only when a title element ends. Without one, playlistHandler.header
		// keeps whatever it held before.
		headerTitleElement.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				playlistHandler.header = new Header();
				playlistHandler.header.title = body;
			}
		});

		// handle songs
		Element songNameElement = songElement.requireChild(NAME);
		songNameElement.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				getCurrentItem().title = StringUtils.cleanTitle(TAG, body);
			}
		});
		Element songArtistElement = songElement.getChild(ARTIST);
		songArtistElement.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				getCurrentItem().subtitle = StringUtils.cleanText(TAG, body);
			}
		});
		Element songLinkElement = songElement.getChild(LINK);
		songLinkElement.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				// Every song field is written to media entry 0, so each item ends up with a single
				// audio media entry.
				getCurrentItem().ensureMediaSetHasAtLeastOneItem();
				getCurrentItem().media.get(0).url = StringUtils.cleanUrl(TAG, body);
				getCurrentItem().media.get(0).format = MediaSet.MediaFormat.AUDIO;
			}
		});
		Element songAlbumArtElement = songElement.getChild(ALBUM_ART);
		songAlbumArtElement.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				getCurrentItem().ensureMediaSetHasAtLeastOneItem();
				// Assigning a new ImageSet means a later albumart element, in either namespace,
				// replaces an earlier one rather than adding to it.
				getCurrentItem().media.get(0).images = new ImageSet();
				getCurrentItem().media.get(0).images.addItem(StringUtils.cleanUrl(TAG, body), 0, null);
			}
		});
		// album art may also arrive in the "double" namespace
		Element songAlbumArtDoubleNamespaceElement = songElement.getChild(DOUBLE_NAMESPACE, ALBUM_ART);
		songAlbumArtDoubleNamespaceElement.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				getCurrentItem().ensureMediaSetHasAtLeastOneItem();
				getCurrentItem().media.get(0).images = new ImageSet();
				getCurrentItem().media.get(0).images.addItem(StringUtils.cleanUrl(TAG, body), 0, null);
			}
		});
		Element durationElement = songElement.getChild(DURATION);
		durationElement.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				getCurrentItem().ensureMediaSetHasAtLeastOneItem();
				getCurrentItem().media.get(0).duration = StringUtils.parseDuration(TAG, body);
			}
		});
		Element downloadableElement = songElement.getChild(DOWNLOADABLE);
		downloadableElement.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				// An empty body leaves the flag unchanged. parseBoolean gives true only for
				// "true", ignoring case.
				if (StringUtils.isNotEmpty(body)) {
					getCurrentItem().ensureMediaSetHasAtLeastOneItem();
					getCurrentItem().media.get(0).downloadable = Boolean.parseBoolean(body);
				}
			}
		});
		// getCurrentItem appends an item here even for a song with no recognised children. index
		// is bumped last so the next song's listeners start a new item.
		songElement.setEndElementListener(new EndElementListener() {
			public void end() {
				getCurrentItem().downloadState = PlaylistItem.DownloadState.ONLINE_FILE;
				Log.i(TAG, "Finished parsing item: " + getCurrentItem().title);
				index++;
			}
		});

		// start parsing
		try {
			// Any parse or listener failure is rethrown unchecked. The playlist keeps the items
			// completed before the failure.
			Xml.parse(xml, rootElement.getContentHandler());
			Log.i(TAG, "Parsed");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

	}

	/**
	 * The identity is the log tag, "PlaylistParser".
	 */
	public String getIdentity() {
		return TAG;
	}
}
