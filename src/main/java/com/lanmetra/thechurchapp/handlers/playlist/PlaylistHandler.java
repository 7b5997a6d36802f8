/*
 * Turns a playlist action into playback. It either plays or downloads a playlist given inline as
 * JSON, or it fetches a feed, lets the inherited feed callback fill the playlist and then hands it
 * to the shared PlaybackController. navigate chooses between loading in place (download command or
 * background mode) and opening MediaActivity. loadData checks the inherited dataState so a running
 * or finished load is not started again, then leads to download or loadPlayer directly, or through
 * the feed to FeedLoaded. loadPlayer moves the playlist into the controller and then clears both
 * playlist and feedUri, so the handler keeps no copy.
 */
package com.lanmetra.thechurchapp.handlers.playlist;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.handlers.common.ActionType;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler.DataState;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.TopBarStyle;
import com.lanmetra.thechurchapp.media.MediaActivity;
import com.lanmetra.thechurchapp.media.MediaFragment;
import com.lanmetra.thechurchapp.media.PlaybackController;
import com.lanmetra.thechurchapp.s_BCR84X.R;
import com.lanmetra.util.Analytics;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.NumberParser;
import com.lanmetra.util.StringUtils;

import java.util.ArrayList;
import java.util.Map;

/**
 * Holds a playlist
 */
public class PlaylistHandler extends NavigationHandler {
    private static final String TAG = "PlaylistHandler";

    /**
     * Compared against the inherited command; when a playlist or feed source is present, it makes
     * navigate download the items instead of opening the player.
     */
    private static final String COMMAND_DOWNLOAD = "download";
    /**
     * Value of the JSON mode property that, like the download command, makes navigate load the
     * playlist without opening MediaActivity.
     */
    private static final String MODE_BACKGROUND = "background";

    /**
     * Created lazily by getFragment and dropped by resetFragment; loadData initializes it only
     * once it has a view.
     */
    protected HandlerFragment fragment = null;
    /**
     * Set to true by loadData on each fresh load and carried through the Parcel as a single byte.
     */
    public boolean autoPlay = false;

    public static PlaylistHandler createHandlerForLoadedPlaylist() {
        // The playback's videoMode flag decides whether a "video" or an "audio" handler is
        // created; the cast assumes both names map to a PlaylistHandler.
        String handlerName = PlaybackController.getInstance().videoMode ? "video" : "audio";
        return (PlaylistHandler) NavigationHandler.CreateHandler(handlerName, (Uri) null);
    }

    public PlaylistHandler() {

    }

    public PlaylistHandler(ActionType type) {
        this.type = type;
    }


    // json props
    @Expose
    public String mode;
    @Expose
    public ArrayList<PlaylistItem> playlist;
    /**
     * Index of the item to start with; -1 means unset, and getOriginalPlaylistPosition then falls
     * back to the number at the end of the handler name.
     */
    @Expose
    @SerializedName("selectedIndex")
    public int playlistPosition = -1;
    /**
     * Start offset in milliseconds for the selected item; when it is 0 or more, loadPlayer stores
     * it as that item's saved position and zeroes all the others.
     */
    @Expose
    public int positionMsec = -1;

    /**
     * Once true it stays true, because loadPlayer ORs in the PlayVideo action type; a restored
     * saved playlist may replace it with the saved video request.
     */
    public boolean requestsVideo;

    @Override
    public void navigate(Context context, int msgResId, int flags) {

        // Both conditions must hold: for example, mode "background" with no feed source and no
        // inline playlist falls through to normal navigation.
        if ((COMMAND_DOWNLOAD.equals(command) || MODE_BACKGROUND.equals(mode))
                && (getFeedSource() != null || playlist != null)) {

            loadData();

        } else {

            // The player screen gets a transparent top bar, set before the super call so that
            // navigation already sees it.
            topBarStyle = TopBarStyle.TRANSPARENT;

            super.navigate(context, msgResId, flags);
        }
    }

    @Override
    public boolean loadData() {
        // A load that is running or done is not restarted, and a failed one is reported as false
        // without a retry.
        if (dataState == DataState.DOWNLOADING || dataState == DataState.DOWNLOAD_COMPLETE) {
            return true;
        } else if (dataState == DataState.DOWNLOAD_FAILED) {
            return false;
        } else {
            autoPlay = true;
            // Resolves the start index once, so an index taken from the name becomes the stored
            // selectedIndex.
            playlistPosition = getOriginalPlaylistPosition();

            if (feedUri != null) {
                // With no command, the current playback is stopped, marked completed and its
                // listeners notified before the new feed is requested; FeedLoaded later sets
                // completedFlag back to false.
                if (command == null) {
                    PlaybackController.getInstance().stopAndClear();
                    PlaybackController.getInstance().completedFlag = true;
                    PlaybackController.getInstance().notifyChange();
                }
                loadData(feedUri.toString());

            } else {
                // No feed means the playlist came inline, so the data counts as loaded at once.
                dataState = DataState.DOWNLOAD_COMPLETE;
                if (COMMAND_DOWNLOAD.equals(command) && playlist != null) {
                    download();
                } else {
                    loadPlayer();

                    // initialize the fragment
                    HandlerFragment fragment = getFragment();
                    // The fragment can exist before its view is created; initializeContent is
                    // called only when the view is there.
                    if (fragment != null && fragment.getView() != null) {
                        fragment.initializeContent();
                    }
                }
            }
            return true;
        }
    }

    /**
     * Returns selectedIndex when it is 0 or more. Otherwise it reads the last space-separated
     * token of the handler name; for example, "Play Video 3" gives 3. With an empty name or a
     * single token, the result is 0.
     */
    private int getOriginalPlaylistPosition() {

        int pos = playlistPosition;

        if (pos >= 0) {
            return pos;
        }

        // allow the playlistPosition to be extracted from the name of the playlist
        // e.g. "Play Video 3"

        String name = getHandlerName();
        if (name == null || name.equals("")) {
            return 0;
        }

        String[] tokens = name.split(" ");
        if (tokens == null || tokens.length <= 1) {
            return 0;
        }

        return NumberParser.parseInt(tokens[tokens.length - 1].trim());
    }

    @Override
    public void FeedLoaded(String feedSource, int httpStatus, Map<String, String> map, boolean isChanged) {
        // An inline playlist is already in hand, so the feed result only marks the load complete
        // and the player is not loaded again.
        if (playlist != null) {
            dataState = DataState.DOWNLOAD_COMPLETE;

        } else {
            super.FeedLoaded(feedSource, httpStatus, map, isChanged);

            // This check after the super call relies on the inherited parsing having filled
            // playlist from the feed.
            if (COMMAND_DOWNLOAD.equals(command) && playlist != null) {
                download();

            } else {
                PlaybackController.getInstance().completedFlag = false;

                PlaybackController.getInstance().notifyChange();

                loadPlayer();
            }
        }
    }

    private void loadPlayer() {

        PlaybackController playback = PlaybackController.getInstance();
        if (playback == null) {
            return;
        }

        // A fresh playlist starts playing; a restored saved playlist is loaded without autoplay.
        boolean shouldAutoPlay = true;
        requestsVideo = (type == ActionType.PlayVideo || requestsVideo);

        // See if we can revive the previous playlist
        if (playlist == null) {

            // Don't load a saved playlist while one is already loaded
            if (StringUtils.hasItems(PlaybackController.getInstance().getPlaylist())) {
                // Returning here leaves the controller, playback.autoPlay and feedUri untouched.
                return;
            }

            playlist = PlaybackController.getInstance().loadSavedPlaylist();
            if (StringUtils.hasItems(playlist)) {
                playlistPosition = playback.getSavedTrackIndex();
                requestsVideo = playback.getSavedVideoRequest();

                // A single restored item with no sharing data gets the audio player's saved
                // sharing data.
                if ((playlist.size() == 1) && (playlist.get(0).sharingData == null)) {
                    playlist.get(0).sharingData = PlaylistLibrary.getSavedSharingData("SharingDataAudioPlayer");
                }
                shouldAutoPlay = false;
            }
        }

        playback.autoPlay = shouldAutoPlay;
        // Example: positionMsec 45000 with playlistPosition 2 sets item 2's saved position to
        // 45000 and every other item's to 0, so playback resumes 45 seconds in.
        if (positionMsec >= 0 && playlist != null) {
            // reset the saved position of all playlist items
            for (PlaylistItem item : playlist) {
                PlaybackController.getInstance().setPlaylistItemPosition(item.getSavedStateKey(), 0);
            }
            // store the position for the selected item
            PlaylistItem selectedItem = playlist.get(playlistPosition);
            PlaybackController.getInstance().setPlaylistItemPosition(selectedItem.getSavedStateKey(), positionMsec);
        }
        playback.setPlaylistAndPlay(playlist, playlistPosition, requestsVideo);
        playback.reshuffleQueue();

        playlist = null;    // clear the playlist after loading it into PlaybackController
        // clear out the feed so it is only reloaded if a refresh is forced
        feedUri = null;
    }

    @Override
    public void FeedLoadError(Exception ex) {
        super.FeedLoadError(ex);

        // After the inherited error handling, playback is stopped and reset and a generic error
        // toast is shown.
        PlaybackController.getInstance().stopAndReset();

        AppUtil.showAppToast(TheChurchApp.getAppContext().getResources().getString(R.string.error_default_title));
    }

    private void download() {

        if (playlist != null) {

            // One analytics event is logged per download command, then each item is handed to
            // PlaylistLibrary.
            Analytics.INSTANCE.logAnalyticsEvent("download_started_from_playlist_command", null);
            for (PlaylistItem playlistItem : playlist) {
                PlaylistLibrary.downloadItem(playlistItem);
            }
        }
    }

    @Override
    public Class<?> getTargetActivityClass() {

        return MediaActivity.class;
    }

    @Override
    public ContentParser getParser() {
        return new PlaylistParser();
    }

    @Override
    public Intent getIntent(Context context) {
        Intent intent = super.getIntent(context);
        // REORDER_TO_FRONT brings a running MediaActivity forward instead of stacking a new one,
        // and SINGLE_TOP reuses it when it is already on top.
        int flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP;
        intent.addFlags(flags);

        return intent;
    }

    @Override
    public HandlerFragment getFragment() {
        if (fragment == null) {
            fragment = new MediaFragment(this);
        }

        return fragment;
    }

    @Override
    public void resetFragment() {
        fragment = null;
    }

    // Parcelable implementation
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        // Written after the inherited fields and read back by readFromParcel in the same order
        // (flag byte, position, then the JSON string); changing one side alone misreads everything
        // after it.
        dest.writeByte((byte) (autoPlay ? 1 : 0));
        dest.writeInt(positionMsec);
        dest.writeString(this.toJson());
    }

    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);


        // Any byte other than 1 reads as false.
        autoPlay = in.readByte() == 1;
        positionMsec = in.readInt();
        String out = in.readString();
        safeParseJson(out);
    }

}
