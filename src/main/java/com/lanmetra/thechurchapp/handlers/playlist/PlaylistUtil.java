/*
 * Supports storing a playlist. It compares lists, reads the legacy XML form of items, configures
 * Gson for the JSON form, and moves downloaded files out of legacy external-storage folders.
 * Legacy XML is read in two passes: a DOM parse finds each audioTrack element, then each element
 * is serialised back to a string and parsed alone with android.sax into one PlaylistItem. For
 * migration, getLegacyFilePath matches a stored path by file name in the legacy folders.
 * migrateLegacyFilePaths then moves each match into the current AudioTrack folder and saves the
 * library.
 */
package com.lanmetra.thechurchapp.handlers.playlist;

import android.os.Environment;
import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.reflect.TypeToken;
import com.lanmetra.thechurchapp.api.PlayTrackingData;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.dataObjects.MediaSet;
import com.lanmetra.thechurchapp.handlers.common.DateTypeAdapter;
import com.lanmetra.thechurchapp.handlers.common.HandlerTypeAdapter;
import com.lanmetra.thechurchapp.handlers.common.UriTypeAdapter;
import com.lanmetra.thechurchapp.handlers.common.UrlTypeAdapter;
import com.lanmetra.util.FileUtils;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.XmlUtils;

import com.lanmetra.util.StoragePaths;

import java.io.File;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class PlaylistUtil {

	/**
	 * Tag searched for in legacy documents and also used as the sax root when parsing each
	 * extracted item.
	 */
	public static final String SERIALIZED_ROOT_ELEMENT = "audioTrack";

	private static final String TAG = "PlaylistUtil";

	/**
	 * Is audioItems1 equal audioItems2
	 */
	public static boolean comparePlaylist(List<PlaylistItem> audioItems1, List<PlaylistItem> audioItems2) {
		// The do/while(false) block lets each check exit with break, so ok becomes true only at
		// the identity check or after every element matched. The comparison is ordered: the same
		// items in another order compare unequal, and two empty lists compare equal.
		boolean ok = false;
		do {
			// same list or both null
			if (audioItems1 == audioItems2) {
				ok = true;
				break;
			}

			// one null
			if (audioItems1 == null || audioItems2 == null) {
				break;
			}

			// size mismatch
			if (audioItems1.size() != audioItems2.size()) {
				break;
			}

			// compare each element
			boolean mismatchFound = false;
			for (int i = 0; i < audioItems1.size(); i++) {
				if (!audioItems1.get(i).matches(audioItems2.get(i))) {
					mismatchFound = true;
					break;
				}
			}

			// mismatch found
			if (mismatchFound) {
				break;
			}

			// all match
			ok = true;
		} while (false);

		return ok;
	}

	/**
	 * Never returns null. An unreadable document gives an empty list, and items that fail to
	 * deserialize are dropped, so the result can be shorter than the number of audioTrack
	 * elements.
	 */
	public static ArrayList<PlaylistItem> deserializePlaylistFromLegacyXML(String xml) {
		ArrayList<PlaylistItem> audioItems = new ArrayList<PlaylistItem>();

		Document doc = getDocumentFromXml(xml);
		if (doc == null) {
			Log.d(TAG, "There are no audio items to deserialize");
			return audioItems;
		}

		NodeList nodes = doc.getElementsByTagName(PlaylistUtil.SERIALIZED_ROOT_ELEMENT);
		for (int i = 0; i < nodes.getLength(); i++) {
			// Each element is parsed on its own, so one malformed item does not stop the others.
			PlaylistItem audioItem = deserializePlaylistItemFromLegacyXML(XmlUtils.nodeToString(nodes.item(i)));
			if (audioItem != null) {
				audioItems.add(audioItem);
			}
		}

		return audioItems;
	}

	private static PlaylistItem deserializePlaylistItemFromLegacyXML(String xml) {
		// Null or empty input yields null, which the caller skips.
		if (!StringUtils.isNotEmpty(xml)) {
			return null;
		}

		String inputXml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml;

		String tag = SERIALIZED_ROOT_ELEMENT;
		final PlaylistItem item = new PlaylistItem();
		// Collects alternativeRow texts in document order. They are assigned to extraSubtitles
		// only after a successful parse.
		final ArrayList<String> rows = new ArrayList<String>();

		// Set up element tree
		RootElement root = new RootElement(tag);
		// A stored item without an alternativeRows element fails the parse and is discarded as
		// null.
		Element e_alternativeRows = root.requireChild("alternativeRows");

		// handle appTitle
		Element t_title = root.getChild("appTitle");
		t_title.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				// Stored values are URL-encoded, so each text is decoded before use, for example
				// "%20" and "+" become spaces.
				item.appTitle = URLDecoder.decode(body);
			}
		});

		// handle title
		Element t_song = root.getChild("title");
		t_song.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				item.title = URLDecoder.decode(body);
			}
		});

		// handle artist
		Element t_artist = root.getChild("artist");
		t_artist.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				item.subtitle = URLDecoder.decode(body);
			}
		});

		// handle albumArtUrl
		Element t_image = root.getChild("albumArtUrl");
		t_image.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				// Any exception here is discarded, so a bad album art URL still leaves the rest of
				// the item intact.
				try {
					item.ensureMediaSetHasAtLeastOneItem();
					// An existing ImageSet is kept, so repeated albumArtUrl elements add images
					// instead of replacing them.
					if (item.media.get(0).images == null) {
						item.media.get(0).images = new ImageSet();
					}
					item.media.get(0).images.addItem(StringUtils.cleanUrl(TAG, URLDecoder.decode(body)), 0, null);
				}
				catch (Exception e) {
				}
			}
		});

		// handle albumArtFilePath
		Element t_imageFile = root.getChild("albumArtFilePath");
		t_imageFile.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				item.ensureMediaSetHasAtLeastOneItem();
				item.media.get(0).imageDownloadPath = StringUtils.cleanText(TAG, URLDecoder.decode(body));
			}
		});

		// handle audioUrl
		Element t_audio = root.getChild("audioUrl");
		t_audio.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				try {
					item.ensureMediaSetHasAtLeastOneItem();
					item.media.get(0).url = StringUtils.cleanUrl(TAG, URLDecoder.decode(body));
					item.media.get(0).format = MediaSet.MediaFormat.AUDIO;
				}
				catch (Exception e) {
				}
			}
		});

		// handle downloadedFilePath
		Element t_filePath = root.getChild("downloadedFilePath");
		t_filePath.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				item.downloadedFilePath = URLDecoder.decode(body);
			}
		});

		// handle date
		Element t_date = root.getChild("date");
		t_date.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				// The stored date is epoch milliseconds in decimal, and an empty body gives null.
				// Non-numeric text throws NumberFormatException, which aborts the parse and
				// discards the whole item.
				item.date = StringUtils.isNotEmpty(body) ? new Date(new Long(URLDecoder.decode(body))) : null;
			}
		});

		// handle duration
		Element t_duration = root.getChild("duration");
		t_duration.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				item.ensureMediaSetHasAtLeastOneItem();
				// Non-numeric text throws here and the item is discarded by the catch below.
				item.media.get(0).duration = new Double(URLDecoder.decode(body));
			}
		});

		// handle lastPlayedPosition
		Element t_lastPlayedPosition = root.getChild("lastPlayedPosition");
		t_lastPlayedPosition.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				// Non-integer text throws, which also discards the item.
				item.lastPlayedPosition = new Integer(URLDecoder.decode(body));
			}
		});

		// handle downloadable
		Element t_downloadable = root.getChild("downloadable");
		t_downloadable.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				item.ensureMediaSetHasAtLeastOneItem();
				item.media.get(0).downloadable = Boolean.parseBoolean(URLDecoder.decode(body));
			}
		});

		// handle downloadState
		Element t_downloadState = root.getChild("downloadState");
		t_downloadState.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				// valueOf needs the exact enum constant name. Any other text throws
				// IllegalArgumentException, and the item is lost.
				item.downloadState = PlaylistItem.DownloadState.valueOf(URLDecoder.decode(body));
			}
		});

		// playTrackingData
		Element t_playTrackingData = root.getChild("playTrackingData");
		t_playTrackingData.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				// Unlike the other fields, this text is passed on without URL-decoding.
				item.playTrackingData = PlayTrackingData.fromJson(body);
			}
		});

		// handle sapId
		Element t_sapId = root.getChild("sapId");
		t_sapId.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				item.ensureMediaSetHasAtLeastOneItem();
				item.media.get(0).sapId = URLDecoder.decode(body);
			}
		});

		// handle alternativeRows
		Element t_alternativeRow = e_alternativeRows.getChild("alternativeRow");
		t_alternativeRow.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				rows.add(URLDecoder.decode(body));
			}
		});

		try {
			Xml.parse(inputXml, root.getContentHandler());
			item.extraSubtitles = rows;

			// make sure download state is correct
			if (item.downloadState == PlaylistItem.DownloadState.UNKNOWN) {
				if (StringUtils.isNotEmpty(item.downloadedFilePath)) {
					item.downloadState = PlaylistItem.DownloadState.DOWNLOAD_COMPLETE;
				}
			}
		}
		catch (Exception e) {
			// Any failure, including one thrown from a listener, turns into null, and the caller
			// drops it.
			Log.d(TAG, "Deserialize Error: " + e);
			return null;
		}

		return item;
	}

	/**
	 * Returns null on any parse failure, after logging it.
	 */
	private static Document getDocumentFromXml(String xml) {
		Document doc = null;

		try {
			doc = XmlUtils.parseDocument(xml);
		}
		catch (Exception e) {
			Log.e(TAG, e.toString());

			doc = null;
		}

		return doc;
	}

	public static GsonBuilder getGsonBuilderForPlaylist() {
		// instance creator
		Type playlistType = new TypeToken<ArrayList<PlaylistItem>>() {
		}.getType();

		// Gson object
		return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().registerTypeAdapter(playlistType, new InstanceCreator<ArrayList<PlaylistItem>>() {
			@Override
			public ArrayList<PlaylistItem> createInstance(Type type) {
				return new ArrayList<PlaylistItem>();
			}
		}).registerTypeAdapterFactory(DateTypeAdapter.FACTORY).registerTypeAdapterFactory(UriTypeAdapter.FACTORY).registerTypeAdapterFactory(UrlTypeAdapter.FACTORY);
	}

	/**
	 * Holds up to two folders, and only those that exist. The root comes first, so
	 * getLegacyFilePath prefers it when both hold the same file name.
	 */
	public static List<File> getLegacyDirectories() {
		List<File> roots = new ArrayList<File>();

		// root directory
		File root = getLegacyDirectoryRoot();
		if (root != null) {
			roots.add(root);
		}

		// directory with friendly name
		root = getLegacyDirectoryWithFriendlyName();
		if (root != null) {
			roots.add(root);
		}

		return roots;
	}

	private static File getLegacyDirectoryRoot() {
		// The greedy regex removes everything up to the last dot, so
		// "com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem" becomes "PlaylistItem". The
		// folder is then "/Android/data/lanmetra/media/PlaylistItem/" under external storage.
		String mediaClassName = PlaylistItem.class.getName().replaceAll(".*\\.", "");
		String path = String.format("%s%s/", "/Android/data/lanmetra/media/", mediaClassName);

		File storage = Environment.getExternalStorageDirectory();
		File dir = new File(storage, path);
		if (!dir.exists()) {
			dir = null;
		}

		return dir;
	}

	public static File getLegacyDirectoryWithFriendlyName() {
		File dir = new File(getLegacyDirectoryRoot(), "GBF");
		if (!dir.exists()) {
			dir = null;
		}

		return dir;
	}

	/**
	 * Only the file name is kept. For example, "/any/dir/song.mp3" is looked up as "<legacy
	 * root>/song.mp3", then as "<legacy root>/GBF/song.mp3". A null path or empty name gives null.
	 */
	private static String getLegacyFilePath(String newFilePath) {
		String fileName = null;
		if (newFilePath != null) {
			File newFile = new File(newFilePath);
			fileName = newFile.getName();
		}

		if (StringUtils.isEmpty(fileName)) {
			return null;
		}

		List<File> legacyDirectories = getLegacyDirectories();
		for (File dir : legacyDirectories) {
			String path = String.format("%s/%s", dir.getAbsolutePath(), fileName);
			if (FileUtils.exists(path)) {
				return path;
			}
		}

		return null;
	}

	/**
	 * The item must be non-null. Returns true when either the audio file or the image file is
	 * found by name in a legacy folder.
	 */
	public static boolean hasLegacyFilePaths(PlaylistItem item) {
		String downloadedAudioFilePath = item.downloadedFilePath;
		String legacyDownloadedAudioFilePath = getLegacyFilePath(downloadedAudioFilePath);
		if (legacyDownloadedAudioFilePath != null) {
			return true;
		}

		String imageDownloadFilePath = item.getAudioMediaItemImageDownloadPath();
		String legacyImageDownloadFilePath = getLegacyFilePath(imageDownloadFilePath);
		if (legacyImageDownloadFilePath != null) {
			return true;
		}

		return false;
	}

	/**
	 * Audio and image are handled independently. Each path is replaced and the library saved right
	 * after its own successful move. A move that returns null leaves the stored path as it was.
	 * The image file is moved even when the item has no audio media item, but its path is then not
	 * recorded.
	 */
	public static void migrateLegacyFilePaths(PlaylistItem item) {
		String newDir = StoragePaths.getPath("AudioTrack");

		// audio file
		String downloadedAudioFilePath = item.downloadedFilePath;
		String legacyDownloadedAudioFilePath = getLegacyFilePath(downloadedAudioFilePath);
		if (legacyDownloadedAudioFilePath != null) {
			String newDownloadedFilePath = FileUtils.moveFile(legacyDownloadedAudioFilePath, newDir);
			if (newDownloadedFilePath != null) {
				item.downloadedFilePath = newDownloadedFilePath;
				PlaylistLibrary.saveState();
			}
		}

		// image
		String imageDownloadFilePath = item.getAudioMediaItemImageDownloadPath();
		String legacyImageDownloadFilePath = getLegacyFilePath(imageDownloadFilePath);
		if (legacyImageDownloadFilePath != null) {
			String newImageDownloadFilePath = FileUtils.moveFile(legacyImageDownloadFilePath, newDir);
			if (newImageDownloadFilePath != null && item.getAudioMediaItem() != null) {
				item.getAudioMediaItem().imageDownloadPath = newImageDownloadFilePath;
				PlaylistLibrary.saveState();
			}
		}
	}

	/**
	 * Returns null when the JSON cannot be read, unlike playlistToJson, which falls back to "".
	 * HandlerTypeAdapter is added only on this reading path.
	 */
	public static ArrayList<PlaylistItem> playlistFromJson(String json) {
		// instance creator
		Type playlistType = new TypeToken<ArrayList<PlaylistItem>>() {
		}.getType();

		ArrayList<PlaylistItem> collection = null;

		try {
			// set collection
			collection = getGsonBuilderForPlaylist().registerTypeAdapterFactory(HandlerTypeAdapter.FACTORY).create().fromJson(json, playlistType);
		}
		catch (Exception e) {
			Log.e(TAG, "Error: " + e.toString());
		}

		return collection;
	}

	/**
	 * Returns "" instead of null when serialisation fails or yields null.
	 */
	public static String playlistToJson(List<PlaylistItem> audioItems) {
		String json = "";

		try {
			json = getGsonBuilderForPlaylist().create().toJson(audioItems);
			if (json == null) {
				json = "";
			}
		}
		catch (Exception e) {
			Log.e(TAG, "Error: " + e.toString());
		}

		return json;
	}
}
