/*
 * Keeps the renditions of one media entry and answers which item to play. MediaFormat.fromString
 * turns either a format name or a url into a format. getAudioMediaItem takes the first audio item.
 * getVideoMediaItem picks among every non-audio item using a format order that depends on the
 * preference delegate the player sets. compare uses those two picks to decide whether two sets are
 * the same media.
 */
package com.lanmetra.thechurchapp.dataObjects;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.api.MediaPreferenceDelegate;

import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The renditions of one media entry: an audio item and any number of video items (mp4, HLS,
 * rtsp). In json a media set is an array of items.
 */
public class MediaSet extends ArrayList<MediaSet.MediaItem>
{
	public enum MediaFormat
	{
		@SerializedName(value = "unknown", alternate = {"UNKNOWN"})
		UNKNOWN,
		@SerializedName(value = "audio", alternate = {"AUDIO"})
		AUDIO,
		@SerializedName(value = "rtsp", alternate = {"RTSP"})
		RTSP,
		@SerializedName(value = "mp4", alternate = {"MP4"})
		MP4,
		@SerializedName(value = "m3u8", alternate = {"M3U8"})
		M3U8;

		/**
		 * Reads a format name ("mp4", "M3U8") or, failing that, a media url: the rtsp scheme, or
		 * the extension of its path. UNKNOWN when neither tells.
		 */
		public static MediaFormat fromString(String value)
		{
			// A missing format means UNKNOWN, so addItem with a null string still adds the item.
			if (value == null)
				return UNKNOWN;

			// A fixed locale keeps the lower-casing of ASCII names the same on every device.
			String s = value.trim().toLowerCase(Locale.US);
			for (MediaFormat format : values())
			{
				// Exact names come first, so "M3U8" and "unknown" map straight to their constants.
				if (format.name().toLowerCase(Locale.US).equals(s))
					return format;
			}

			if (s.startsWith("rtsp:"))
				return RTSP;

			// The path ends before any query or fragment.
			String path = s;
			int end = path.indexOf('?');
			if (end >= 0)
				path = path.substring(0, end);
			end = path.indexOf('#');
			if (end >= 0)
				path = path.substring(0, end);

			// For "/media/talk.MP4?start=10", lower-casing and cutting at '?' leave
			// "/media/talk.mp4", which maps to MP4.
			if (path.endsWith(".m3u8"))
				return M3U8;
			if (path.endsWith(".mp4") || path.endsWith(".m4v") || path.endsWith(".mov"))
				return MP4;
			if (path.endsWith(".mp3") || path.endsWith(".m4a") || path.endsWith(".aac") || path.endsWith(".wav") || path.endsWith(".ogg"))
				return AUDIO;

			return UNKNOWN;
		}
	}

	public static class MediaItem implements Serializable
	{
		@Expose
		public URL url;

		@Expose
		public MediaFormat format;

		@Expose
		public ImageSet images;

		/**
		 * Local path of the downloaded album art.
		 */
		@Expose
		public String imageDownloadPath;

		@Expose
		@SerializedName(value = "sapid", alternate = {"sapId"})
		public String sapId;

		@Expose
		public String customId;

		/**
		 * In seconds.
		 */
		@Expose
		public double duration;

		@Expose
		public boolean downloadable;

		/**
		 * The giving action the player's give button opens; none hides the button.
		 */
		@Expose
		public com.lanmetra.thechurchapp.handlers.common.ActionHandler giveAction;

		public MediaItem()
		{
		}

		/**
		 * Streams (HLS and rtsp) are never downloadable, whatever the feed says.
		 */
		public boolean isDownloadable()
		{
			// An item counts as downloadable only when the feed flag is set and there is a url to
			// fetch.
			return downloadable && url != null && format != MediaFormat.M3U8 && format != MediaFormat.RTSP;
		}

		/**
		 * Gives the item this format unless it already has a known one.
		 */
		public void ensureFormat(MediaFormat mediaFormat)
		{
			// A format already known is kept; an item read as UNKNOWN or with no format takes the
			// given one.
			if (format == null || format == MediaFormat.UNKNOWN)
				format = mediaFormat;
		}
	}

	/**
	 * The video formats in the order they are preferred when playing on the device, and when
	 * playing on a cast device, which cannot play rtsp.
	 */
	private static final MediaFormat[] LOCAL_VIDEO_FORMATS = { MediaFormat.M3U8, MediaFormat.MP4, MediaFormat.RTSP, MediaFormat.UNKNOWN };
	/**
	 * On a cast device mp4 comes first, and rtsp comes last, after UNKNOWN.
	 */
	private static final MediaFormat[] REMOTE_VIDEO_FORMATS = { MediaFormat.MP4, MediaFormat.M3U8, MediaFormat.UNKNOWN, MediaFormat.RTSP };

	/**
	 * Set by the player; not saved with the set.
	 */
	public transient MediaPreferenceDelegate preferenceDelegate;

	public MediaSet()
	{
		super();
	}

	/**
	 * Every item built by addItem goes through this factory.
	 */
	public MediaItem CreateMediaItem()
	{
		return new MediaItem();
	}

	/**
	 * A null url is not added.
	 */
	public void addItem(URL url, MediaFormat mediaFormat)
	{
		if (url == null)
			return;

		MediaItem item = CreateMediaItem();
		item.url = url;
		item.format = mediaFormat;
		add(item);
	}

	/**
	 * The format is read from a format name or from the media url (see
	 * {@link MediaFormat#fromString(String)}).
	 */
	public void addItem(URL url, String mediaFormat)
	{
		// An unreadable format string still adds the item, with format UNKNOWN.
		addItem(url, MediaFormat.fromString(mediaFormat));
	}

	public MediaItem getAudioMediaItem()
	{
		for (MediaItem item : this)
		{
			// Only the first audio item is used; later audio items are never returned.
			if (item != null && item.format == MediaFormat.AUDIO)
				return item;
		}
		return null;
	}

	/**
	 * The best video item for where the media plays: every item that is not audio is a video
	 * item.
	 */
	public MediaItem getVideoMediaItem()
	{
		// Without a delegate the media is assumed to play on the device.
		boolean local = preferenceDelegate == null || preferenceDelegate.prefersLocalMedia(this);
		MediaFormat[] order = local ? LOCAL_VIDEO_FORMATS : REMOTE_VIDEO_FORMATS;
		// The format order is the outer loop, so the format wins over list position. If a set
		// holds mp4 first and m3u8 second, local play gets the m3u8 item and cast play gets the
		// mp4 item.
		for (MediaFormat format : order)
		{
			for (MediaItem item : this)
			{
				if (item == null || item.format == MediaFormat.AUDIO)
					continue;

				// An item with no format is treated as UNKNOWN, so it is chosen only when no M3U8,
				// MP4 or RTSP item comes before it in the order.
				MediaFormat itemFormat = item.format != null ? item.format : MediaFormat.UNKNOWN;
				if (itemFormat == format)
					return item;
			}
		}
		return null;
	}

	public URL getAudioUrl()
	{
		MediaItem item = getAudioMediaItem();
		return item != null ? item.url : null;
	}

	public URL getVideoUrl()
	{
		MediaItem item = getVideoMediaItem();
		return item != null ? item.url : null;
	}

	/**
	 * Two sets are the same media when their audio and video urls are equal and at least one of
	 * them is set. The urls are compared as strings (URL.equals resolves host names).
	 */
	public static boolean compare(MediaSet set1, MediaSet set2)
	{
		// The same non-null set always matches itself, even with no urls, while two nulls never
		// match.
		if (set1 == set2)
			return set1 != null;
		if (set1 == null || set2 == null)
			return false;

		String audio1 = toString(set1.getAudioUrl());
		String audio2 = toString(set2.getAudioUrl());
		// Each set picks its video item with its own delegate, so two sets of identical items can
		// still pick different urls.
		String video1 = toString(set1.getVideoUrl());
		String video2 = toString(set2.getVideoUrl());

		// Only the first set is checked for having a url. If it has one, the equality checks below
		// require the second set to have the same urls.
		if (audio1 == null && video1 == null)
			return false;

		return (audio1 == null ? audio2 == null : audio1.equals(audio2))
				&& (video1 == null ? video2 == null : video1.equals(video2));
	}

	private static String toString(URL url)
	{
		return url != null ? url.toExternalForm() : null;
	}
}
