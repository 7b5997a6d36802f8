/*
 * Models one playlist entry that is read from and written to JSON through Gson and can be observed
 * for data binding. Most accessors go through the media set, which is created on demand, and
 * through the active media item: the video or audio item picked by the controller's videoMode and
 * then cached. The saved-state key is also cached; it is the active item's sap id, or else a SHA-1
 * of the audio and video URLs. That key indexes this item's JSON in the playlist preferences and
 * is the key passed to the controller's saved-item calls. Display rows and duration or download
 * status text are built from title, subtitle, date, extra subtitles and the runtime download
 * counters, and cast() builds cast metadata from the same values.
 */
package com.lanmetra.thechurchapp.handlers.playlist;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import androidx.databinding.BaseObservable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.PlayTrackingData;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.dataObjects.ImageSet.ImageSpec;
import com.lanmetra.thechurchapp.dataObjects.MediaSet;
import com.lanmetra.thechurchapp.dataObjects.MediaSet.MediaFormat;
import com.lanmetra.thechurchapp.dataObjects.MediaSet.MediaItem;
import com.lanmetra.thechurchapp.media.PlaybackController;
import com.lanmetra.thechurchapp.s_BCR84X.R;
import com.lanmetra.util.DeviceUtils;
import com.lanmetra.util.FormatUtil;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.UrlUtils;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import com.google.android.gms.cast.MediaMetadata;

public class PlaylistItem extends BaseObservable {

    @Expose
    public String title;
    @Expose
    public String subtitle;
    @Expose
    public Date date;
    @Expose
    public List<String> extraSubtitles;

    @Expose
    public MediaSet media;

    @Expose
    public String appTitle;

    @Expose
    public JsonElement broadcast;

    /**
     * Last played offset in milliseconds, stored as "playPosition"; a value below 0 marks an item
     * never played, which isNew relies on.
     */
    @Expose
    @SerializedName("playPosition")
    public int lastPlayedPosition = -1;

    /**
     * Cache built by getCastMediaMetadata and reused only while the controller reports a casting
     * item.
     */
    private MediaMetadata castMediaMetadata = null;

    public void cast() {

        // Casting starts from lastPlayedPosition, so an item that was never played passes -1.
        com.lanmetra.util.cast.CurrentHandlerHolder.loadMedia(getActiveMediaItemUrlString(), getCastMediaMetadata(), true,
                lastPlayedPosition);
    }

    private MediaMetadata getCastMediaMetadata() {

        // Cached metadata is reused only while an item is casting; otherwise it is rebuilt each
        // time.
        if (castMediaMetadata == null || !PlaybackController.getInstance().isCastingItem()) {

            // Movie type when the controller is in video mode, music track otherwise.
            int mediaType = requestsVideo() ? MediaMetadata.MEDIA_TYPE_MOVIE : MediaMetadata.MEDIA_TYPE_MUSIC_TRACK;

            castMediaMetadata = com.lanmetra.util.cast.CurrentHandlerHolder.buildMediaMetadata(mediaType,
                    getActiveMediaItem() != null ? getActiveMediaItem().sapId : null,
                    title, getSubtitle(), media, getActiveAlbumArtImages(),
                    new PlayTrackingData(this), sharingData);
        }
        return castMediaMetadata;
    }

    @Expose
    public PlayTrackingData playTrackingData = null;

    /**
     * Local file of the downloaded audio, stored as "audioDownloadPath"; getAudioSource prefers it
     * only once downloadState is DOWNLOAD_COMPLETE.
     */
    @Expose
    @SerializedName("audioDownloadPath")
    public String downloadedFilePath;

    /**
     * Runtime download progress without Expose, read by getDurationTextForCurrentState;
     * clearOfflineData resets the time remaining to -1.
     */
    public long downloadTotalBytes = 0;
    public long downloadBytesComplete = 0;
    public long downloadTimeRemaining = -1;

    public enum DownloadState {
        UNKNOWN,
        ONLINE_FILE,
        DOWNLOAD_PENDING,
        DOWNLOAD_IN_PROGRESS,
        DOWNLOAD_COMPLETE,
        DOWNLOAD_FAILED,
        DELETED
    }

    @Expose
    public DownloadState downloadState = DownloadState.UNKNOWN;

    /**
     * Read from "actionSheet"; serialize = false keeps it out of JSON output when Gson is built to
     * honour Expose annotations.
     */
    @Expose(serialize = false)
    @SerializedName("actionSheet")
    public SharingData sharingData = null;

    /**
     * Creates and keeps an empty MediaSet when none was parsed, so the media accessors below never
     * dereference null media.
     */
    private MediaSet getMediaSet() {

        // instantiate MediaSet if necessary
        if (media == null) {
            media = new MediaSet();
        }

        return media;
    }

    /**
     * Caches for getSavedStateKey and getActiveMediaItem; only resetActiveMediaItem clears
     * activeMediaItem.
     */
    private String savedStateKey = null;
    private MediaItem activeMediaItem = null;

    public URL getAudioUrl() {

        return getMediaSet().getAudioUrl();
    }

    public String getAudioUrlString() {

        return UrlUtils.urlToString(getAudioUrl(), null);
    }

    public URL getVideoUrl() {

        return getMediaSet().getVideoUrl();
    }

    public String getVideoUrlString() {

        return UrlUtils.urlToString(getVideoUrl(), null);
    }

    public MediaItem getAudioMediaItem() {

        return getMediaSet().getAudioMediaItem();
    }

    public MediaItem getVideoMediaItem() {

        return getMediaSet().getVideoMediaItem();
    }

    public String getAudioMediaItemImageDownloadPath() {

        MediaItem audioMediaItem = getAudioMediaItem();

        return audioMediaItem != null ? audioMediaItem.imageDownloadPath : null;
    }

    public URL getAudioMediaItemImageDownloadUrl() {

        MediaItem audioMediaItem = getAudioMediaItem();
        ImageSet images = audioMediaItem != null ? audioMediaItem.images : null;

        // Asks the image set for the URL that best fits the device's maximum image dimension in
        // both directions.
        return images != null ?
                images.getOptimalUrl(DeviceUtils.getMaxImageDimension(), DeviceUtils.getMaxImageDimension(), null) : null;
    }

    public boolean isDownloadable() {

        // Only the audio item decides whether the entry is downloadable, whatever videoMode is.
        MediaItem audioMediaItem = getMediaSet().getAudioMediaItem();

        return (audioMediaItem != null) && audioMediaItem.isDownloadable();
    }

    // picks the video or audio item depending on whether video is requested
    public MediaItem getActiveMediaItem() {
        // This is cached on first use, so a later change to videoMode has no effect until
        // resetActiveMediaItem is called.
        if (activeMediaItem == null) {
            activeMediaItem = requestsVideo() ?
                    getMediaSet().getVideoMediaItem() : getMediaSet().getAudioMediaItem();
        }

        return activeMediaItem;
    }

    public String getActiveMediaItemCustomId() {
        MediaItem mediaItem = getActiveMediaItem();
        return (mediaItem != null) ? mediaItem.customId : null;
    }

    public String getActiveMediaItemSapId() {
        MediaItem mediaItem = getActiveMediaItem();

        return (mediaItem != null) ? mediaItem.sapId : null;
    }

    public String getActiveMediaItemUrlString() {
        MediaItem mediaItem = getActiveMediaItem();
        return UrlUtils.urlToString(((mediaItem != null) ? mediaItem.url : null), null);
    }

    public MediaFormat getActiveMediaItemFormat() {
        MediaItem mediaItem = getActiveMediaItem();
        return (mediaItem != null) ? mediaItem.format : MediaFormat.UNKNOWN;
    }

    public ImageSet getActiveAlbumArtImages() {
        MediaItem mediaItem = getActiveMediaItem();

        return (mediaItem != null) ? mediaItem.images : null;
    }

    public ImageSpec getActiveImageSpec() {
        ImageSet imageSet = getActiveAlbumArtImages();

        return (imageSet != null) ? imageSet.getOptimalImageSpec(-1, 0, null) : null;
    }

    public String getActiveColorHex() {
        ImageSpec imageSpec = getActiveImageSpec();

        return (imageSpec != null) ? imageSpec.color : null;
    }

    /**
     * Unlike getActiveAlbumArtImages, this always uses the audio item's images.
     */
    public ImageSet getAlbumArtImages() {
        MediaItem audioMediaItem = getMediaSet().getAudioMediaItem();

        return (audioMediaItem != null) ? audioMediaItem.images : null;
    }

    public URL getAlbumArtUrl() {

        return getAlbumArtUrlForWidth(-1);
    }

    public URL getAlbumArtUrlForWidth(int width) {

        ImageSet imageSet = getAlbumArtImages();

        return (imageSet != null) ? imageSet.getOptimalUrl(width, 0, null) : null;
    }

    public String getAlbumArtSource() {

        // A downloaded image path is preferred over the remote album art URL.
        String imageDownloadPath = getAudioMediaItemImageDownloadPath();
        if (imageDownloadPath != null) {
            return imageDownloadPath;
        }

        URL url = getAlbumArtUrl();

        return UrlUtils.urlToString(url, null);
    }

    public String getSavedStateKey() {
        // Once non-null the key is kept, so it reflects videoMode at the first call; the active
        // item's sap id is tried first.
        if (savedStateKey == null) {
            savedStateKey = getActiveMediaItemSapId();
        }

        if (savedStateKey == null) {
            // Fallback: the audio and video URL strings are joined in that order and hashed, so
            // with audio URL A and video URL V the key is the SHA-1 hex of AV; with neither URL
            // the key stays null and is tried again on the next call.
            String urls = "";
            String audioUrl = getAudioUrlString();
            if (audioUrl != null) {
                urls = String.format("%s%s", urls, audioUrl);
            }

            String videoUrl = getVideoUrlString();
            if (videoUrl != null) {
                urls = String.format("%s%s", urls, videoUrl);
            }

            if (StringUtils.isNotEmpty(urls)) {
                savedStateKey = FormatUtil.sha1Hex(urls);
            }
        }

        return savedStateKey;
    }

    public PlaylistItem getSavedState() {
        PlaylistItem savedState = null;

        // only load saved state if our savedKey is non-empty
        String savedKey = getSavedStateKey();
        if (StringUtils.isNotEmpty(savedKey)) {
            savedState = PlaybackController.getInstance().loadSavedItem(savedKey);
        }

        return savedState;
    }

    public void saveState() {
        // only save this state if its savedKey is non-empty
        if (!StringUtils.isNotEmpty(getSavedStateKey())) {
            return;
        }

        // The whole item is serialized with the playlist Gson builder and stored under its key;
        // commit writes synchronously.
        final SharedPreferences preferences = TheChurchApp.getPlaylistPreferences();
        SharedPreferences.Editor prefsEditor = preferences.edit();

        GsonBuilder gsonBuilder = PlaylistUtil.getGsonBuilderForPlaylist();
        Gson gson = gsonBuilder.create();
        String jsonFormat = gson.toJson(this);

        prefsEditor.putString(getSavedStateKey(), jsonFormat);
        prefsEditor.commit();
    }

    public void removeSavedState() {
        if (!StringUtils.isNotEmpty(getSavedStateKey())) {
            return;
        }

        final SharedPreferences preferences = TheChurchApp.getPlaylistPreferences();
        SharedPreferences.Editor prefsEditor = preferences.edit();

        prefsEditor.remove(getSavedStateKey());
        prefsEditor.commit();
    }

    public List<String> getTextArray() {

        // Rows in order are title, subtitle, long-form date and first extra subtitle, each only
        // when present; for example, a title and a date with nothing else give two rows.
        ArrayList<String> textArray = new ArrayList<>();

        if (StringUtils.isNotEmpty(title)) {
            textArray.add(title);
        }

        if (StringUtils.isNotEmpty(subtitle)) {
            textArray.add(subtitle);
        }

        if (date != null) {
            java.text.DateFormat df = SimpleDateFormat.getDateInstance(SimpleDateFormat.LONG);
            String dateText = df.format(date);
            textArray.add(dateText);
        }

        if (extraSubtitles != null && extraSubtitles.size() > 0) {
            textArray.add(extraSubtitles.get(0)); // add the first item only
        }

        return textArray;
    }

    private static final String DOWNLOAD_CURRENT_SIZE_FORMAT = "%.1f MB";
    private static final String DOWNLOAD_TIME_REMAINING_FORMAT = "%.1f MB \u2022 %s remaining";

    private static final float BYTES_IN_MB = 1048576F;

    public ArrayList<String> getTextArrayForCurrentState() {
        boolean isDownloaded = (downloadState != DownloadState.DOWNLOAD_COMPLETE);

        ArrayList<String> textArray = new ArrayList<>();

        String name = title;
        if (StringUtils.isNotEmpty(name)) {
            textArray.add(name);
        }

        // Trace: isDownloaded is true when downloadState is not DOWNLOAD_COMPLETE, so the rows
        // below the title are added only for a completed download.
        if (isDownloaded == false) {

            // If this is an app, show the app name in the subtitle area
            if (isContainerApp() && StringUtils.isNotEmpty(appTitle)) {
                textArray.add(appTitle);
            } else {
                if (StringUtils.isNotEmpty(subtitle)) {
                    textArray.add(subtitle);
                }
            }

            String dateText = null;
            if (date != null) {
                java.text.DateFormat df = SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM);
                dateText = df.format(date);
            }

            String detailText = null;
            if (extraSubtitles != null && extraSubtitles.size() > 0) {
                detailText = extraSubtitles.get(0);
            }

            // concatenate date and detail text if both are present
            if (StringUtils.isNotEmpty(dateText) && StringUtils.isNotEmpty(detailText)) {
                // With both present the row is "date • detail"; with no date the detail stands
                // alone; with neither, no row is added.
                dateText = String.format("%s \u2022 %s", dateText, detailText);

            } else if (!StringUtils.isNotEmpty(dateText)) {
                dateText = detailText;
            }

            if (StringUtils.isNotEmpty(dateText)) {
                textArray.add(dateText);
            }
        }

        return textArray;
    }

    /**
     * Subclasses can return true so that the row shows appTitle in place of subtitle.
     */
    protected boolean isContainerApp() {

        return false;
    }

    protected boolean isPlaying() {

        return PlaybackController.getInstance().matchesCurrent(this);
    }

    public String getDurationTextForCurrentState() {

        // While the item is not downloaded, the text reports download progress or failure; once it
        // is downloaded, the text reports the playing time left.
        boolean isDownloaded = (downloadState == DownloadState.DOWNLOAD_COMPLETE);
        String timeText = null;

        // is this item downloaded?
        if (isDownloaded == false) {

            // Example: 13107200 total bytes divided by 1048576 give "12.5 MB • <time> remaining",
            // with the time formatted from downloadTimeRemaining cast to int.
            if (downloadTotalBytes > 0) {

                timeText = String.format(Locale.getDefault(), DOWNLOAD_TIME_REMAINING_FORMAT,
                        (float) downloadTotalBytes / BYTES_IN_MB,
                        FormatUtil.formatTime((int) downloadTimeRemaining, true));

            } else if (downloadTimeRemaining > 0) {

                // Without a known total but with time remaining, the bytes completed so far are
                // shown; for example, 524288 bytes give "0.5 MB" in a locale that uses a decimal
                // point.
                timeText = String.format(Locale.getDefault(), DOWNLOAD_CURRENT_SIZE_FORMAT,
                        (float) downloadBytesComplete / BYTES_IN_MB);

            } else if (downloadState == DownloadState.DOWNLOAD_FAILED) {

                timeText = getContext().getString(R.string.download_failed);
            }


        } else {

            // These locals shadow the field; with no active media item both stay 0 and no
            // remaining time is shown.
            int lastPlayedPosition = 0;
            int itemDuration = 0;

            if (getActiveMediaItem() != null) {
                lastPlayedPosition = this.lastPlayedPosition;
                // Duration is in seconds and is converted to milliseconds to match
                // lastPlayedPosition: a duration of 120.0 and a position of 30000 leave 90000 ms
                // to format.
                itemDuration = (int) (getActiveMediaItem().duration * 1000.0);
            }

            // A position of -1 (never played), or one at or past the end, gives no time text.
            if ((lastPlayedPosition >= 0) && (lastPlayedPosition < itemDuration)) {

                timeText = formatDuration(itemDuration - lastPlayedPosition);
            }

            // The now playing label is used only when no remaining time was computed.
            if (isPlaying() && !StringUtils.isNotEmpty(timeText)) {

                timeText = getContext().getString(R.string.nowplaying_button);
            }
        }

        return timeText;
    }

    /**
     * Reverts the item to an online file: the local file and image paths are cleared and the state
     * set to ONLINE_FILE, while the byte counters keep their values.
     */
    public void clearOfflineData() {

        downloadedFilePath = null;
        MediaItem audioMediaItem = getAudioMediaItem();
        if (audioMediaItem != null) {
            audioMediaItem.imageDownloadPath = null;
        }
        downloadTimeRemaining = -1;
        downloadState = DownloadState.ONLINE_FILE;
    }

    public void showToastUnableToDownload() {

        // A title is shown in quotes, and without one the fixed wording is used; either is
        // inserted into the localized format string.
        String formattedTitle = StringUtils.isNotEmpty(title) ? String.format("\"%s\"", title) : "This audio";
        String message = String.format(getContext().getString(R.string.audioTrackUnableToDownload),
                formattedTitle);
        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
    }

    public boolean isDownloadComplete() {

        // Needs both a non-empty path and the DOWNLOAD_COMPLETE state.
        return StringUtils.isNotEmpty(downloadedFilePath)
                && (downloadState == DownloadState.DOWNLOAD_COMPLETE);
    }

    public String getAudioSource() {

        return (isDownloadComplete()) ? downloadedFilePath : getAudioUrlString();
    }

    public boolean isNew() {

        // Downloaded but never played, since lastPlayedPosition below 0 marks an unplayed item.
        return isDownloadComplete() && (lastPlayedPosition < 0);
    }

    public String getIdentifier() {

        return getSavedStateKey();
    }

    public String getAlternativeRow(int rowIndex) {

        String value = null;

        // An index at or past the end of the list gives null.
        if (extraSubtitles != null && rowIndex < extraSubtitles.size()) {
            value = extraSubtitles.get(rowIndex);
        }

        return value;
    }

    public boolean matches(PlaylistItem item) {

        // True for the same instance or for two media sets that MediaSet.compare matches; the
        // title and other fields play no part.
        return (this == item) || ((item != null) && MediaSet.compare(media, item.media));
    }

    public String getSubtitle() {

        // Fallback order is subtitle, long-form date, first extra subtitle, else null; the cast
        // metadata uses this value.
        if (StringUtils.isNotEmpty(subtitle)) {
            return subtitle;
        }

        if (date != null) {
            java.text.DateFormat df = SimpleDateFormat.getDateInstance(SimpleDateFormat.LONG);
            return df.format(date);
        }

        if (extraSubtitles != null && extraSubtitles.size() > 0) {
            return extraSubtitles.get(0); // return the first item only
        }

        return null;
    }

    /**
     * Subclasses may override this; the base reads the controller's videoMode on each call, though
     * getActiveMediaItem caches what it picks.
     */
    protected boolean requestsVideo() {
        return PlaybackController.getInstance().videoMode;
    }

    protected String formatDuration(long duration) {

        return FormatUtil.formatDuration(duration, 50);
    }

    protected Context getContext() {

        return TheChurchApp.getAppContext();
    }

    public static final String LEGACY_DOWNLOAD_DIR = "/Android/data/lanmetra/media/";

    private static final String TAG = "PlaylistItem";

    public void resetActiveMediaItem() {
        // Call this after videoMode changes so the next getActiveMediaItem picks audio or video
        // again; savedStateKey is not reset here.
        activeMediaItem = null;
    }

    public void ensureMediaSetHasAtLeastOneItem() {
        // Adds one new item from the set's CreateMediaItem when media is missing or empty or its
        // first entry is null.
        if (media == null || media.isEmpty() || media.get(0) == null) {
            if (media == null) {
                this.media = new MediaSet();
            }
            this.media.add(this.media.CreateMediaItem());
        }
    }
}
