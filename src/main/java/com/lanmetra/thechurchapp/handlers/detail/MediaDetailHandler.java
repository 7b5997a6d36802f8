/*
 * Holds the parsed state of a media detail screen and derives from it the images, subtitles,
 * playlist entry and video availability that the screen and casting use. A parser fills the public
 * fields, then onParseCompleted builds the cast image set. If the video state can be settled at
 * once, it fills the fragment immediately; otherwise it resolves unresolvedVideoUrl asynchronously
 * and fills the fragment from the resolver callback. hasPlayableVideoUrl and isVideoUrlResolved
 * change together through setHasPlayableVideoUrl, and clearData returns every field to its
 * constructed state so the handler can be reused.
 */
package com.lanmetra.thechurchapp.handlers.detail;

import android.net.Uri;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.dataObjects.MediaSet;
import com.lanmetra.thechurchapp.handlers.common.ActionType;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.util.BannerSet;
import com.lanmetra.util.DeviceUtils;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.UrlUtils;
import com.lanmetra.util.UriUtils;
import com.lanmetra.util.cast.CastImageSizes;
import com.lanmetra.util.UriResolver;
import com.lanmetra.util.UriResolverListener;

import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Code for the MediaDetail action type.
 */
public class MediaDetailHandler extends DetailHandler {
	private static String TAG = "MediaDetailHandler";
	
	//////////////////////////////////////////////////////////////////
	// Fields
	//////////////////////////////////////////////////////////////////
	public BannerSet imageResourceSet = null;
	/**
	 * Built by initializeCastImages with one entry per cast width that yields a url; null before
	 * parsing completes and after clearData.
	 */
	public ImageSet castImages;
	
	/**
	 * Kept non-null by the constructor and clearData, so getExtraSubtitle and the parser can read
	 * and append without null checks.
	 */
	@Expose
	@SerializedName("extraSubtitles")
	public List<String> alternativeRows = null;
	
	@Expose
	public Date date = null;
	
	@Expose
	public MediaSet media;

	/**
	 * -1 means no recorded position; the value is copied into the playlist item's
	 * lastPlayedPosition.
	 */
	@Expose
	public int playPosition = -1;

	/**
	 * Set by the parser from the video element and set back to null once the asynchronous
	 * resolution finishes.
	 */
	public URL unresolvedVideoUrl = null;

	private boolean hasPlayableVideoUrl = false;
	private boolean isVideoUrlResolved = false;

	/**
	 * Null until initializePlaylist runs; after that it holds exactly one item.
	 */
	private ArrayList<PlaylistItem> playlist = null;

	//////////////////////////////////////////////////////////////////
	// Construction
	//////////////////////////////////////////////////////////////////
	public MediaDetailHandler() {
		super();
		type = ActionType.MediaDetail;
		alternativeRows = new ArrayList<String>();
	}
	
	//////////////////////////////////////////////////////////////////
	// Methods
	//////////////////////////////////////////////////////////////////
	@Override
	public void clearData() {
		super.clearData();

		// Assigning a new list instead of clearing the old one leaves any list already shared with
		// a playlist item as extraSubtitles unchanged.
		alternativeRows = new ArrayList<String>();
		castImages = null;
		imageResourceSet = null;
		date = null;
		media = null;
		playPosition = -1;
		unresolvedVideoUrl = null;
		hasPlayableVideoUrl = false;
		isVideoUrlResolved = false;
		playlist = null;
	}

	public URL getAudioUrl() {
		return media != null ? media.getAudioUrl() : null;
	}

	public String getCastSubtitle() {
		// Falls back to the first extra subtitle, which is the formatted date whenever date is
		// set.
		return StringUtils.hasText(subtitle) ? subtitle : getExtraSubtitle(0);
	}

	/**
	 * When date is set, index 0 is the long-format date and the alternative rows shift up by one.
	 * For example, with a date and rows ["A","B"], index 1 gives "A", index 2 gives "B" and index
	 * 3 gives null.
	 */
	public String getExtraSubtitle(int index) {
		if (date != null) {
			if (index == 0) {
				DateFormat format = DateFormat.getDateInstance(DateFormat.LONG);
				return format.format(date);
			}
			index--;
		}

		return index < alternativeRows.size() ? alternativeRows.get(index) : null;
	}

	@Override
	public HandlerFragment getFragment() {
		if (fragment == null) {
			fragment = new MediaDetailFragment(this);
		}
		return fragment;
	}
	
	public URL getImageUrl(boolean makeCastImageSet, int device) {
		ImageSet mediaImages;
		// In this branch the device argument is ignored; the result is the first kind with a url,
		// or null.
		if (imageResourceSet != null) {
			URL url = null;
			BannerSet.ImageKind[] imageKinds = { BannerSet.ImageKind.POSTERIMAGE, BannerSet.ImageKind.IMAGE, BannerSet.ImageKind.ALBUMART };
			// Rotates the search order. The normal order is POSTERIMAGE, IMAGE, ALBUMART; for cast
			// the index starts at 2, so 2%3, 3%3 and 4%3 give ALBUMART, POSTERIMAGE, IMAGE.
			int imageKindIndex = makeCastImageSet ? 2 : 0;
			for (int i = 0; i < imageKinds.length; i++) {
				BannerSet.ImageKind kind = imageKinds[imageKindIndex++ % imageKinds.length];
				url = imageResourceSet.getUrl(kind);
				if (url != null) {
					break;
				}
			}
			return url;

		} else {
			// try to find specific media item images
			mediaImages = null;
			// Media item images are searched only when building cast images or when the handler
			// has no images of its own; the first media item with images wins.
			if (media != null && (makeCastImageSet || this.images == null)) {
				for (int i = 0; i < media.size(); i++) {
					mediaImages = media.get(i).images;
					if (mediaImages != null) {
						break;
					}
				}
			}

			// but make sure we always have images if the action doesn't have specific media images
			if (mediaImages == null) {
				mediaImages = this.images;
			}

			// resolve the optimal image if we found image(s)
			return mediaImages != null ? mediaImages.getOptimalUrl(device, 0, null) : null;
		}
	}

	@Override
	public ContentParser getParser() {
		return new MediaDetailParser();
	}

	public ArrayList<PlaylistItem> getPlaylist() {
		return playlist;
	}

	/**
	 * Null until initializePlaylist has built the list.
	 */
	public PlaylistItem getPlaylistItem() {
		return playlist != null && playlist.size() > 0 ? playlist.get(0) : null;
	}

	@Override
	public Class<?> getTargetActivityClass() {
		return MediaDetailActivity.class;
	}

	public URL getVideoUrl() {
		return media != null ? media.getVideoUrl() : null;
	}

	public boolean hasAudio() {
		return getAudioUrl() != null;
	}

	public boolean hasPlayableVideoUrl() {
		return hasPlayableVideoUrl;
	}

	/**
	 * Reflects only the resolution flag, not getVideoUrl, so it stays false until resolution has
	 * completed.
	 */
	public boolean hasVideo() {
		return hasPlayableVideoUrl();
	}
	
	/**
	 * Idempotent once built. The item shares media with the handler by reference, so the fallback
	 * images assigned below also change the handler's own media items and what getImageUrl later
	 * finds.
	 */
	public void initializePlaylist() {
		if (playlist != null) {
			return;
		}

		PlaylistItem item = new PlaylistItem();
		item.appTitle = appTitle;
		item.title = title;
		item.subtitle = subtitle;
		item.extraSubtitles = alternativeRows;
		item.date = date;
		item.media = media;
		item.lastPlayedPosition = playPosition;
		item.sharingData = sharingData;

		if (media != null) {
			for (MediaSet.MediaItem m : media) {
				if (m.images == null) {
					m.images = getFallbackMediaImages();
				}
			}
		}

		// A new item still in the UNKNOWN state is marked as an online file.
		if (item.downloadState == PlaylistItem.DownloadState.UNKNOWN) {
			item.downloadState = PlaylistItem.DownloadState.ONLINE_FILE;
		}

		playlist = new ArrayList<PlaylistItem>();
		playlist.add(item);
	}
	
	//////////////////////////////////////////////////////////////////
	// DetailHandler Methods
	//////////////////////////////////////////////////////////////////

	/**
	 * This should be called after the handler has been parsed from a feed.
	 */
	@Override
	protected void onParseCompleted() {
		// Cast images do not depend on the video state, so they are built before resolution
		// starts.
		initializeCastImages();

		// try to resolve the playable video url if possible
		if (isVideoUrlResolved()) {
			initializeFragmentContent();
		} else {
			resolvePlayableVideoUrlAsync();
		}
	}

	@Override
	public void resetFragment() {
		// Drops the cached fragment so the next getFragment call creates a new one.
		fragment = null;
	}

	//////////////////////////////////////////////////////////////////
	// Private Methods
	//////////////////////////////////////////////////////////////////
	private ImageSet getFallbackMediaImages() {
		// Use regular images instead of expensive casting images when no specific media images exist.
		if (imageResourceSet != null) {
			// Uses the cast lookup order (album art first) and wraps the result in a single-entry
			// set with width 0; returns null if no banner url exists.
			URL imageUrl = getImageUrl(true, DeviceUtils.getDeviceType());
			ImageSet set = null;
			if (imageUrl != null) {
				set = new ImageSet();
				set.addItem(imageUrl, 0, null);
			}
			return set;
		}
		return images;
	}

	/**
	 * Call this when we have just parsed this action from a feed.
	 */
	private void initializeCastImages() {
		// A fresh set on each call, so running this again replaces the entries instead of
		// appending to them.
		castImages = new ImageSet();
		for (int i = 0; i < CastImageSizes.IMAGE_WIDTHS.length; i++) {
			URL url = getImageUrl(true, CastImageSizes.IMAGE_WIDTHS[i]);
			if (url != null) {
				castImages.addItem(url, CastImageSizes.IMAGE_WIDTHS[i], null);
			}
		}
	}

	/**
	 * Initializes content within our fragment, but only once the fragment's view exists.
	 */
	private void initializeFragmentContent() {
		HandlerFragment fragment = getFragment();
		// Before the fragment's view exists the call is skipped.
		if (fragment != null && fragment.getView() != null) {
			fragment.initializeContent();
		}
	}

	/**
	 * Cases: already resolved returns true. Otherwise, a video item in media means resolved and
	 * playable. No video item and no unresolved url means resolved but not playable. No video item
	 * with an unresolved url still pending leaves the flags unset and returns false.
	 */
	private boolean isVideoUrlResolved() {
		if (isVideoUrlResolved) {
			return true;
		}

		if (!hasPlayableVideoUrl) {
			if (media != null && media.getVideoMediaItem() != null) {
				setHasPlayableVideoUrl(true);
			} else if (unresolvedVideoUrl == null) {
				// there is currently no playable or resolvable video url
				setHasPlayableVideoUrl(false);
			}
		} else {
			setHasPlayableVideoUrl(true);
		}

		return isVideoUrlResolved;
	}

	/**
	 * Ensure a playable video uri is resolved for the video url.
	 */
	private void resolvePlayableVideoUrlAsync() {
		// This is called when we have a video to play with no valid playable uri.
		// Resolve the proper video format asynchronously.
		String videoUrl = unresolvedVideoUrl != null ? unresolvedVideoUrl.toString() : null;
		// With no usable url there is nothing to resolve, so the video is marked as not playable
		// and the fragment is filled directly.
		if (StringUtils.hasText(videoUrl)) {
			new UriResolver(new UriResolverListener() {
				@Override
				public void onUriResolved(Uri uri) {
					// A null format means the resolved uri is not usable, so the video is marked
					// as not playable.
					String mediaFormat = UriUtils.toUriString(uri);
					if (mediaFormat != null) {
						// media is non-null here because the parser assigns it whenever it sets
						// unresolvedVideoUrl.
						media.addItem(UrlUtils.toUrl(uri.toString()), mediaFormat);
						// Playable only if the set now recognizes a video item among its entries.
						setHasPlayableVideoUrl(media.getVideoMediaItem() != null);
					} else {
						setHasPlayableVideoUrl(false);
					}

					// Cleared so the handler no longer reports a pending url after the callback.
					unresolvedVideoUrl = null;
					initializeFragmentContent();
				}
			}).resolve(videoUrl);
		} else {
			setHasPlayableVideoUrl(false);
			initializeFragmentContent();
		}
	}

	/**
	 * Both flags are written here and in clearData only; any call here marks the video state as
	 * resolved.
	 */
	private void setHasPlayableVideoUrl(boolean hasPlayable) {
		this.hasPlayableVideoUrl = hasPlayable;
		isVideoUrlResolved = true;
	}
}
