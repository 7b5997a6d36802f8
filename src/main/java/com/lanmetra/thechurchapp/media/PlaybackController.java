/*
 * Plays the app's media queue through one shared ExoPlayer, or through a cast session while
 * casting. Callers get the controller through getInstance, which builds the player, media session,
 * data source and service binding. Playing follows the path setPlaylistAndPlay, loadCurrentItem,
 * prepareCurrentItem, then player.prepare. The player's READY event calls onPrepared and then
 * play; ENDED calls onPlaybackCompleted, which moves on with playNextItem or tears down. The
 * controller keeps its own PlaybackState machine, and player and cast callbacks advance it. Each
 * state change reaches registered listeners and data-binding observers. While playing, a
 * one-second runnable pushes progress, saves state to SharedPreferences about every ten seconds
 * and reports play tracking every five minutes.
 */
package com.lanmetra.thechurchapp.media;

import android.Manifest;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Base64;
import android.util.Log;
import android.view.accessibility.CaptioningManager;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.databinding.BaseObservable;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lanmetra.thechurchapp.ReactPlatformBridge;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.MediaPreferenceDelegate;
import com.lanmetra.thechurchapp.api.PlayTrackingData;
import com.lanmetra.thechurchapp.dataObjects.MediaSet;
import com.lanmetra.thechurchapp.handlers.common.HandlerTypeAdapter;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistHandler;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistLibrary;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistUtil;
import com.lanmetra.thechurchapp.s_BCR84X.R;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.AudioFocusHelper;
import com.lanmetra.util.BitmapUtil;
import com.lanmetra.util.FormatUtil;
import com.lanmetra.util.ImageLoader;
import com.lanmetra.util.PlaybackState;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.UriUtils;
import com.lanmetra.util.UrlUtils;
import com.lanmetra.widgets.topBar.TopBarMenuInflater;

import com.lanmetra.util.cast.CastControlListener;
import com.lanmetra.util.cast.CastSessionListener;
import com.lanmetra.util.cast.CurrentHandlerHolder;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;

import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.ControlDispatcher;
import com.google.android.exoplayer2.DefaultControlDispatcher;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;

import com.google.android.exoplayer2.util.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaStatus;

public class PlaybackController extends BaseObservable implements AudioFocusHelper.PlaybackControl, AudioFocusHelper.FocusCondition, Player.EventListener, CastControlListener
{

public enum RepeatMode
{
    REPEAT_NONE,
    REPEAT_ONE,
    REPEAT_ALL
}

public enum EventType
{
    NONE,
    CAPTIONS
}

private static final String TAG = "MediaPlayback";

/**
 * Set by setVideoRequested and cleared to false by prepareCurrentItem each time an item starts
 * preparing.
 */
private boolean videoRequested;
private SimpleExoPlayer player;
/**
 * Created only on Lollipop and later, so every use checks it for null first.
 */
private com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector mediaSessionCompat;
private DataSource.Factory dataSourceFactory;
/**
 * Selects the remote branch (CurrentHandlerHolder) over the local ExoPlayer branch in play, pause,
 * seek, position and duration handling.
 */
private boolean castMode = false;
/**
 * Registered with CurrentHandlerHolder at most once by refreshCastState, and removed again by
 * clearStateListener.
 */
private CastSessionListener castListener = null;
private boolean pictureInPictureMode = false;
private boolean sheetShowing = false;

//Playback Modes
private PlaybackState playerState = PlaybackState.Idle;
/**
 * The queue. Entries are resolved through PlaylistLibrary.getItem by getCurrentItem. setPlaylist
 * replaces a null argument with an empty list, so code reads size() without a null check.
 */
private List<PlaylistItem> playlist = new ArrayList<>();
public boolean playlistLoaded = false;
private boolean inPictureInPicture = false;
/**
 * Last result of isLongEnough; updateDurationAndPlaying compares against it to decide whether to
 * refresh the notification.
 */
private boolean playingFlag = false;
/**
 * Index into playlist of the item being played; -1 after an empty or null playlist is set.
 */
private int currentIndex = 0;
/**
 * Raw 0 to 100 buffered percentage from the player; reset to 0 by stop and stopPlayback.
 */
private int bufferedPercent = 0;
/**
 * Current item length in milliseconds; -1 means unknown and is restored by stop.
 */
private int duration = -1;
/**
 * Consecutive playback errors. It is reset by play and by a new playlist, and hasTooManyErrors
 * stops the automatic retries once it passes 3.
 */
private int errorCount = 0;

//Saving State Info
private String currentIdentifier = null;
/**
 * Playable URL chosen by resolveSourceUrl; buildMediaSource parses it and onLocalItemDeleted
 * compares it with a deleted file path.
 */
private String currentUrl = null;
/**
 * State held just before a seek began; onSeekDone uses it to decide whether to resume, pause or
 * restore.
 */
private PlaybackState previousState = playerState;
private Handler handler = new Handler();
/**
 * Resume position taken from the item's saved state. A value above 0 makes prepare and
 * startLocalPlayback seek there. onSeekDone sets it back to -1.
 */
private int seekStartPosition = -1;
/**
 * Set when a pause arrives during preparation, so that onPrepared stops the item instead of
 * marking it Prepared.
 */
private boolean prepareCanceled = false;
private boolean serviceBound = false;
/**
 * Read by MediaMetadataProvider for the session notification; filled asynchronously by
 * updateNotificationArt.
 */
public Bitmap albumArt = null;
private boolean loading = false;
private boolean captionsEnabled = false;
private boolean audioDescriptionEnabled = false;
/**
 * Set by UI code while the user drags a seek bar; only stored and broadcast here.
 */
private boolean userSeeking = false;
/**
 * Persisted under media_playback_speed and applied before each local prepare.
 */
private float playbackSpeed = 1;

//Flags
private boolean saving = false;
/**
 * Time of the last saveState; the progress runnable saves again once 10000 ms have passed since
 * it.
 */
private long savedStateTime = 0;
/**
 * Start time of an ongoing scan, or 0 when not scanning; hasSeekPosition is simply scanStart != 0.
 */
private long scanStart = 0;
/**
 * Time of the last play-position report. The value 0, set on each prepare, makes the next progress
 * tick report at once.
 */
private long lastTrackingTime = 0;
/**
 * Position inside shuffleOrder; playNextItem advances it and maps it back to currentIndex.
 */
private int shuffleIndex;
/**
 * Target of the latest seekTo; getPosition returns it while seeking or scanning so the UI does not
 * jump back.
 */
private int seekPosition = 0;
private boolean shuffleEnabled = false;
/**
 * Permutation of playlist indices. setPlaylist and updateQueue reset it to 0..n-1, and
 * reshuffleQueue shuffles it with the current index first.
 */
private ArrayList<Integer> shuffleOrder;
private RepeatMode repeatMode = RepeatMode.REPEAT_NONE;

/**
 * Counted by isSessionActive as an active session; stopAndReset clears it.
 */
public boolean completedFlag = false;
public boolean videoMode = false;
/**
 * Whether onPrepared should start playback automatically; play sets it, pausing clears it.
 */
public boolean autoPlay = false;

/* Music Service Connection */
private ServiceConnection serviceConnection = new ServiceConnection()
{
    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
        playbackService = ((MediaPlaybackService.LocalBinder) service).getService();
        serviceBound = true;
    }

    @Override
    public void onServiceDisconnected(ComponentName className)
    {
        playbackService = null;
        serviceBound = false;
    }
};

private MediaPlaybackService playbackService;

/* Remote Control Helper */
private RemoteControlClient remoteControlClient;
private ComponentName mediaButtonComponent;

/* Audio Focus Helper */
private AudioFocusHelper audioFocusManager;
/**
 * Active listeners keyed by class name plus hashCode, so the same object is stored once.
 * releaseIfUnused sets it to null.
 */
private HashMap<String, Listener> listeners;
/**
 * Static, so it outlives a released controller; initPlayer copies these into each new instance's
 * listeners.
 */
private static HashMap<String, Listener> persistentListeners = new HashMap<>();
private Runnable progressRunnable;
/**
 * The singleton; releaseIfUnused sets it back to null so the next getInstance builds a fresh
 * player.
 */
private static PlaybackController instance;

// get the singleton instance of this class
public static PlaybackController getInstance()
{
    // The field is assigned before initPlayer runs because initPlayer calls refreshCastState,
    // which returns early while instance is still null.
    if(instance == null)
    {
        instance = new PlaybackController();
        instance.initPlayer();
    }

    return instance;
}

/**
 * Private so that getInstance is the only way to create the controller. The audio focus helper
 * calls back into this object both to pause or resume and to ask whether focus is needed.
 */
private PlaybackController()
{
    audioFocusManager = new AudioFocusHelper();
    audioFocusManager.setPlaybackControl(this);
    audioFocusManager.setFocusCondition(this);
    listeners = new HashMap<>();
    progressRunnable = createProgressRunnable();
    mediaButtonComponent = new ComponentName(TheChurchApp.getAppContext(), MediaIntentReceiver.class);
}

/**
 * Builds the player stack once per instance: track selector, player, media session connector, HTTP
 * data source, cast state, service binding, listeners and saved shuffle and repeat modes.
 */
private void initPlayer()
{
    com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory selectionFactory = new com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory();
    com.google.android.exoplayer2.trackselection.DefaultTrackSelector trackSelector = new com.google.android.exoplayer2.trackselection.DefaultTrackSelector(TheChurchApp.getAppContext(), selectionFactory);

    // The default locale's language is a fallback; a captioning locale set by the user overrides
    // it. For example, an English device with Spanish captions yields "es" as the preferred text
    // track language.
    String lang = null;

    if(Locale.getDefault() != null)
    {
        lang = Locale.getDefault().getLanguage();
    }

    //Make sure caption language and system language are the same
    CaptioningManager captioningManager = (CaptioningManager) TheChurchApp.getAppContext().getSystemService(Context.CAPTIONING_SERVICE);
    if (captioningManager != null && captioningManager.getLocale() != null)
    {
        lang = captioningManager.getLocale().getLanguage();
    }

    if (lang != null)
    {
        trackSelector.setParameters(trackSelector.buildUponParameters().setPreferredTextLanguage(lang).build());
    }

    // The controller itself receives player events, which drive onPlayerStateChanged,
    // onPlayerError, onTracksChanged and onPositionDiscontinuity.
    player = new SimpleExoPlayer.Builder(TheChurchApp.getAppContext()).setTrackSelector(trackSelector).build();
    player.addListener(this);

    // Media Session Connector
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
    {
        MediaSession mediaSession = new MediaSession(TheChurchApp.getAppContext(), "media_player");
        MediaSessionCompat sessionCompat = MediaSessionCompat.fromMediaSession(TheChurchApp.getAppContext(), mediaSession);
        // The connector links the player to the system media session. The metadata provider,
        // control dispatcher and the rewind and fast-forward actions below route notification and
        // hardware controls back through this controller.
        mediaSessionCompat = new com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector(sessionCompat);
        mediaSessionCompat.setMediaMetadataProvider(new MediaMetadataProvider());
        mediaSessionCompat.setControlDispatcher(new SeekCallback());
        mediaSessionCompat.setCustomActionProviders(new RewindAction(), new FastForwardAction());
        mediaSessionCompat.setPlayer(player);
    }

    //Media DataSource
    String userAgent = Util.getUserAgent(TheChurchApp.getAppContext(), "BCR84X");
    // 8000 ms connect and read timeouts, and redirects between http and https are allowed.
    HttpDataSource.Factory factory = new com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory(userAgent, null, 8000, 8000, true);
    // Every HTTP request carries Cache-Control: no-cache.
    factory.getDefaultRequestProperties().set("Cache-Control", "no-cache");
    // The default factory also opens file, asset and content URIs, handing only network URIs to
    // the HTTP factory above.
    dataSourceFactory = new com.google.android.exoplayer2.upstream.DefaultDataSourceFactory(TheChurchApp.getAppContext(), null, factory);

    //Cast Mode
    castMode = CurrentHandlerHolder.isCasting();
    // Registers the cast listener and, if the cast device is already playing this item, adopts its
    // state.
    refreshCastState();
    bindService();

    //Listeners
    listeners.putAll(persistentListeners);

    loadPlaybackModes();
    // Applies the loaded shuffle setting; it does nothing while the playlist is empty or the index
    // is -1.
    reshuffleQueue();
}

//region METADATA - NOTIFICATIONS
private static class MediaMetadataProvider implements com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector.MediaMetadataProvider
{
    public MediaMetadataProvider()
    {
    }

    /**
     * Reads everything from the singleton rather than the player argument. It returns null when
     * the timeline is empty. Duration is added only when isLongEnough holds, which requires more
     * than 60 seconds; art and titles are added only when present.
     */
    @Override
    public MediaMetadataCompat getMetadata(Player player)
    {
        if(player.getCurrentTimeline().isEmpty())
        {
            return null;
        }

        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();

        if(getInstance().isLongEnough())
        {
            builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, getInstance().getDuration());
        }

        Bitmap art = getInstance().albumArt;

        if(art != null)
        {
            builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, art);
            builder.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, art);
        }

        PlaylistItem item = getInstance().getCurrentItem();

        if(item != null)
        {
            String title = item.title;

            if(title != null)
            {
                builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, title);
                builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title);
            }

            String subtitle = item.getSubtitle();

            if(subtitle != null)
            {
                builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, subtitle);
            }
        }

        return builder.build();
    }
}

/**
 * Loads the item's art asynchronously and, once a bitmap arrives, stores it in albumArt and
 * refreshes both the service notification and the session metadata. A null item clears the art,
 * but only when the service is bound. Load failures leave the previous art in place.
 */
private void updateNotificationArt(final PlaylistItem item)
{
    if(item != null)
    {
        String artUrlString = item.getAlbumArtSource();

        if(StringUtils.isNotEmpty(artUrlString))
        {
            final ArrayList<Bitmap> images = new ArrayList<>();

            ImageLoader.loadImages(images, artUrlString, true, new ImageLoader.ImageLoadListener()
            {
                @Override
                public void onLoaded(ImageView view, boolean fromCache)
                {
                    if(images.size() > 0)
                    {
                        Bitmap theArt = images.get(0);
                        albumArt = BitmapUtil.BitmapStreamLoader.prepareBitmap(theArt);

                        if(playbackService != null)
                        {
                            playbackService.updateNotification();
                        }

                        refreshNotification();
                    }
                }

                @Override
                public void onFailed(ImageView view)
                {

                }
            });
        }
    }
    else if(playbackService != null)
    {
        albumArt = null;
        playbackService.updateNotification();
        refreshNotification();
    }
}
//endregion

//region ForceUpdate
public static void refreshCastState()
{
    // Does nothing until a controller exists and cast support is available. The listener is added
    // only once; if the cast device already plays the current item, playback state is taken from
    // it.
    if(instance == null)
    {
        return;
    }
    if(!CurrentHandlerHolder.isAvailable())
    {
        return;
    }

    if(getInstance().castListener == null)
    {
        getInstance().castListener = new CastSessionListener(getInstance());
        CurrentHandlerHolder.addListener(getInstance().castListener);
    }

    getInstance().castMode = CurrentHandlerHolder.isCasting();

    if(getInstance().castMode && getInstance().isCastingItem())
    {
        getInstance().resumePlayerState();
    }
}

/**
 * Mirrors the remote player as Started or Paused, pulls its duration, publishes the position, and
 * starts the progress loop, which reschedules itself only while playing.
 */
private void resumePlayerState()
{
    setPlayerState(CurrentHandlerHolder.isPlaying() ? PlaybackState.Started : PlaybackState.Paused);
    updateDurationAndPlaying();
    notifyPositionChanged(getInstance().getCurrentItem());
    progressRunnable.run();
}
//endregion

//region Playback Modes
private void savePlaybackModes()
{
    // Stored as the enum name and a boolean; loadPlaybackModes reads the same keys.
    SharedPreferences preferences = TheChurchApp.getPreferences();
    SharedPreferences.Editor editor = preferences.edit();
    editor.putString("AudioPlayerPrefRepeat", repeatMode.toString());
    editor.putBoolean("AudioPlayerPrefShuffle", shuffleEnabled);
    editor.commit();
}

private void loadPlaybackModes()
{
    SharedPreferences preferences = TheChurchApp.getPreferences();
    // The stored string must be a RepeatMode name, because valueOf throws IllegalArgumentException
    // on any other text.
    repeatMode = RepeatMode.valueOf(preferences.getString("AudioPlayerPrefRepeat", RepeatMode.REPEAT_NONE.toString()));
    shuffleEnabled = preferences.getBoolean("AudioPlayerPrefShuffle", false);
}

private void savePlaybackSpeed()
{
    SharedPreferences.Editor edit = TheChurchApp.getPreferences().edit();
    edit.putFloat("media_playback_speed", playbackSpeed);
    edit.commit();
}

/**
 * Ignored when the speed is unchanged; otherwise it is persisted and applied with pitch 1, so 1.5
 * plays faster without raising pitch.
 */
public void setPlaybackSpeed(float speed)
{
    if(playbackSpeed != speed)
    {
        playbackSpeed = speed;
        savePlaybackSpeed();
        getPlayer().setPlaybackParameters(new PlaybackParameters(speed, 1));
        notifyChange();
    }
}

/**
 * Defaults to 1 when nothing was saved; prepareCurrentItem calls this before every local prepare.
 */
private void applyStoredSpeed()
{
    setPlaybackSpeed(TheChurchApp.getPreferences().getFloat("media_playback_speed", 1));
}

public boolean getShuffle()
{
    return shuffleEnabled;
}

/**
 * A change reshuffles around the current item and is persisted; setting the same value does
 * nothing.
 */
public void setShuffle(boolean shuffle)
{
    if(shuffleEnabled != shuffle)
    {
        shuffleEnabled = shuffle;
        reshuffleQueue();
        savePlaybackModes();
    }
}

public RepeatMode getRepeatMode()
{
    return repeatMode;
}

/**
 * Cycles NONE to ALL to ONE and back to NONE, saving after each step.
 */
public void toggleRepeatMode()
{
    if(repeatMode == RepeatMode.REPEAT_NONE)
    {
        repeatMode = RepeatMode.REPEAT_ALL;
    }
    else if(repeatMode == RepeatMode.REPEAT_ALL)
    {
        repeatMode = RepeatMode.REPEAT_ONE;
    }
    else
    {
        repeatMode = RepeatMode.REPEAT_NONE;
    }
    savePlaybackModes();
}

public boolean getCaptionsEnabled()
{
    return captionsEnabled;
}

public boolean getAudioDescriptionEnabled()
{
    return audioDescriptionEnabled;
}

public void setCaptionsEnabled(boolean enabled)
{
    captionsEnabled = enabled;
    notifyChange();
}

public boolean isUserSeeking()
{
    return userSeeking;
}

public void setUserSeeking(boolean flag)
{
    userSeeking = flag;
    notifyChange();
}

public void setAudioDescriptionEnabled(boolean enabled)
{
    audioDescriptionEnabled = enabled;
    notifyChange();
}

public boolean getVideoRequested()
{
    return videoRequested;
}

public void setVideoRequested(boolean val)
{
    videoRequested = val;
    notifyChange();
}
//endregion

public void onLocalItemDeleted(final PlaylistItem deletedItem)
{
    // Only when the deleted download is the file being played locally in audio mode does playback
    // stop. The library's copy of the item can differ from the queue entry; in that case the queue
    // entry only loses its offline data. Otherwise the whole queue is cleared. Listeners are told
    // in every case.
    final PlaylistItem currentItem = this.getCurrentItem();
    if(deletedItem.matches(currentItem))
    {
        if(currentUrl != null && currentUrl.equals(deletedItem.downloadedFilePath))
        {
            if(!castMode && !videoMode)
            {
                stop();
                // True when PlaylistLibrary.getItem returns a different object than the queue
                // entry at currentIndex.
                boolean needsRefresh = playlist.get(currentIndex) != currentItem;

                if(!needsRefresh)
                {
                    stopAndClear();
                }
                saveState();

                if(needsRefresh)
                {
                    PlaylistItem item = playlist.get(currentIndex);
                    item.clearOfflineData();
                }
                else
                {
                    setPlaylist(null);
                }
                TopBarMenuInflater.refreshMenus();
            }
        }
    }
    notifyListeners(new ListenerCallback() {
        @Override
        public void call(Listener listener) {
            listener.onLocalAudioItemDeleted(deletedItem, PlaybackController.this);
        }
    });
}

//region Playback Controls
public void resumeOrLoad()
{
    // A seeking, preparing or started player is left alone; otherwise a prepared or paused item
    // resumes, and anything else is loaded from scratch.
    if(!isBusy())
    {
        if(isReadyToResume())
        {
            this.play();
        }
        else
        {
            loadCurrentItem();
        }
    }
}

public void play()
{
    // Only Prepared, Paused and PlaybackCompleted can start locally; a cast item may also start
    // while still Preparing, since the remote device does its own loading.
    if(playerState == PlaybackState.Prepared || playerState == PlaybackState.Paused || playerState == PlaybackState.PlaybackCompleted || (playerState == PlaybackState.Preparing && castMode))
    {
        errorCount = 0;

        audioFocusManager.requestFocus();
        // Recording autoPlay lets onPrepared start playback later if preparation is still under
        // way.
        autoPlay = true;

        if(castMode)
        {
            startCastPlayback();
        }
        else
        {
            startLocalPlayback();
        }
        updateInPipState();
    }
    else
    {
        Log.d(TAG, "Could not start from state = " + playerState);
    }
}

/**
 * Does nothing while preparing. An item without a known duration, reported as a negative value, is
 * stopped instead of paused, since it cannot be resumed at a position. Each direction is recorded
 * with trackEvent first.
 */
public void togglePlayPause()
{
    if(isPreparing())
    {
        return;
    }

    if(isPlaying())
    {
        trackEvent("pause");

        if(getDuration() < 0)
        {
            stop();
        }
        else
        {
            pauseFromListener();
        }
    }
    else
    {

        trackEvent("play");

        if(isReadyToResume())
        {
            play();
        }
        else
        {
            loadCurrentItem();
        }
    }
}

/**
 * Static so that notification and focus callbacks can pause without holding the controller; the
 * pause is saved as the previous state, and progress tracking is pushed at once.
 */
public static void pauseFromListener()
{
    PlaybackController controller = instance;
    if(controller != null)
    {
        controller.pausePlayback(true);
        instance.startProgressTracking();
    }
}

public void restartCurrent()
{
    this.play(); //Make sure playback is started
    int duration = this.getDuration();
    this.seekTo(duration <= 0 ? Integer.MAX_VALUE : duration);
}

public float getPlaybackSpeed()
{
    return playbackSpeed;
}

public PlaybackState getPlayerState()
{
    return playerState;
}

/**
 * Because the index stays the same but the video flag flips, setPlaylistAndPlay takes its
 * stop-and-reload path rather than resuming.
 */
public void toggleAudioVideo()
{
    HashMap<String, Object> data = new HashMap<String, Object>()
    {{

    }};

    ReactPlatformBridge.Companion.emitEvent(TheChurchApp.getAppContext(), "toggleAudioVideoSwitch", data);

    this.setPlaylistAndPlay(playlist, currentIndex, !videoMode);
}

/**
 * The state becomes Started only when the cast device already reports this item's URL; otherwise
 * it stays Preparing until onRemotePlayerStateChanged reports playing.
 */
private void startCastPlayback()
{
    getCurrentItem().cast();
    setPlayerState(isCastingItem() ? PlaybackState.Started : PlaybackState.Preparing);
    progressRunnable.run();
}

private void startLocalPlayback()
{
    // Without a bound service, it drops any stale service, binds again and retries play 100 ms
    // later. The weak reference lets the retry be skipped if the controller is gone.
    if(playbackService == null)
    {
        stopPlaybackService();
        bindService();
        final WeakReference<PlaybackController> controllerWeak = new WeakReference<>(this);

        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if(controllerWeak.get() != null)
                {
                    controllerWeak.get().play();
                }
            }
        }, 100);
    }
    else
    {
        Log.d(TAG, "mediaPlayer.start (from state = " + playerState + ")");
        // start the player
        player.setPlayWhenReady(true);
        setPlayerState(PlaybackState.Started);

        try
        {
            //Service Needs To Be Started
            ContextCompat.startForegroundService(playbackService, new Intent(TheChurchApp.getAppContext(), MediaPlaybackService.class));
        }
        catch(Exception e)
        {
            Log.d("Unable to start MediaPlaybackService", e.getMessage());
        }

        updateRemotePlaybackState(PlaybackState.Started);
        updateNotificationButton(R.drawable.button_notification_pause);

        //Resume if seeking
        if(seekStartPosition > 0)
        {
            seekTo(seekStartPosition);
        }

        progressRunnable.run();
    }
}

/**
 * With saveState true, the Paused state is broadcast and also kept as previousState. With false,
 * the field is changed silently. A pause that arrives during preparation only marks the prepare as
 * canceled.
 */
private void pausePlayback(boolean saveState)
{
    if (playerState == PlaybackState.Started || playerState == PlaybackState.Paused || (playerState == PlaybackState.Prepared && castMode))
    {
        autoPlay = false;

        //Pause the player
        if(castMode)
        {
            CurrentHandlerHolder.pause();
        }
        else
        {
            player.setPlayWhenReady(false);
        }

        if(saveState)
        {
            setPlayerState(PlaybackState.Paused);
            previousState = playerState;
        }
        else
        {
            playerState = PlaybackState.Paused;
        }

        updateInPipState();
        updateRemotePlaybackState(PlaybackState.Paused);
        updateNotificationButton(R.drawable.button_notification_play);
    }
    else if (isPreparing())
    {
        prepareCanceled = true;
        autoPlay = false;

        if(castMode)
        {
            // A cast prepare has no local READY event, so onPrepared is called directly, and it
            // turns the cancel into a stop.
            onPrepared();
        }
        updateRemotePlaybackState(PlaybackState.Paused);
        updateNotificationButton(R.drawable.button_notification_play);
    }
}

/**
 * Full teardown: stops the item, clears the queue, drops foreground status and closes the media
 * screen if it is showing.
 */
public void stopAndReset()
{
    completedFlag = false;
    stop();
    stopAndClear();
    setPlaylist(null);
    stopService();

    if(TheChurchApp.getCurrentActivity() instanceof MediaActivity)
    {
        TheChurchApp.getCurrentActivity().finish();
    }
}

public void stop()
{
    // Stopped is accepted again, so repeated stops still abandon focus and reset progress.
    if(playerState == PlaybackState.Started ||
            playerState == PlaybackState.PlaybackCompleted ||
            playerState == PlaybackState.PlaybackLocationChanged ||
            playerState == PlaybackState.Paused ||
            playerState == PlaybackState.Prepared ||
            playerState == PlaybackState.Stopped ||
            (playerState == PlaybackState.Preparing && castMode))
    {
        // Release the audio focus
        audioFocusManager.abandonFocus();

        if(!castMode)
        {
            player.stop();
        }

        setPlayerState(PlaybackState.Stopped);
        updateLoadingState();
        // Buffer, duration and scan values are cleared so the next item starts with an unknown
        // duration of -1.
        bufferedPercent = 0;
        duration = -1;
        scanStart = 0;

        // Set the context to stopped.
        updateRemotePlaybackState(PlaybackState.Stopped);
        updateNotificationButton(R.drawable.button_notification_play);
    }
}
//endregion

//region Playlist
public void setPlaylist(List<PlaylistItem> playlist)
{
    // Passing the list already held is a no-op that keeps the current index and shuffle order. A
    // null or empty list leaves an empty queue with both indexes at -1. Any other list is stored
    // by reference, starts at index 0 and gets the identity order 0..n-1.
    if(playlist == this.playlist)
    {
        return;
    }

    this.playlist = new ArrayList<>();

    if(playlist != null && !playlist.isEmpty())
    {
        this.playlist = playlist;
        this.errorCount = 0;
        this.currentIndex = 0;
        this.shuffleIndex = 0;
        shuffleOrder = new ArrayList<>(this.playlist.size());

        for (int i = 0; i < this.playlist.size(); i++)
        {
            this.shuffleOrder.add(i);
        }
    }
    else
    {
        this.currentIndex = -1;
        this.shuffleIndex = -1;
    }
}

public List<PlaylistItem> getPlaylist()
{
    return playlist;
}

public int getCurrentIndex()
{
    return currentIndex;
}

public int getPlaylistSize()
{
    if(playlist != null)
    {
        return playlist.size();
    }
    else
    {
        return 0;
    }
}

// Points the current index back at the item with the remembered identifier
public static void restoreCurrentIndex()
{
    // Finds the first item whose identifier equals currentIdentifier, null-safely. If none
    // matches, the index is left unchanged; a match also moves that item to the front of the
    // shuffle order.
    PlaybackController controller = instance;
    if(controller == null || controller.playlist == null)
    {
        return;
    }

    int index = -1;

    for(int i = 0; i < controller.playlist.size(); i++)
    {
        if(FormatUtil.equalsNullSafe(controller.playlist.get(i).getIdentifier(), controller.currentIdentifier))
        {
            index = i;
            break;
        }
    }

    if(index != -1)
    {
        controller.currentIndex = index;
        controller.reshuffleQueue();
    }
}

// Called after the downloads library was reordered or items were removed. A queue that plays the
// library list itself follows it: the shuffle order is rebuilt for the new size and the current
// index is pointed back at the item being played.
public static void updateQueue()
{
    PlaybackController controller = instance;
    // Only the library list itself counts; a queue holding a different list object is left alone.
    if(controller == null || controller.playlist == null || controller.playlist != PlaylistLibrary.getItems())
    {
        return;
    }

    controller.shuffleOrder = new ArrayList<>(controller.playlist.size());

    for (int i = 0; i < controller.playlist.size(); i++)
    {
        controller.shuffleOrder.add(i);
    }

    // Clamps an index left past the end. For example, 5 items with index 7 give index 4.
    if(controller.currentIndex >= controller.playlist.size())
    {
        controller.currentIndex = controller.playlist.size() - 1;
    }
    controller.shuffleIndex = controller.currentIndex;
    restoreCurrentIndex();
    controller.notifyChange();
}

public void openPlaylistHandler(Context context)
{
    PlaylistHandler handler = PlaylistHandler.createHandlerForLoadedPlaylist();
    handler.navigate(context);
}

/**
 * In shuffle mode the position in shuffleOrder is compared with the size. For example, 4 items at
 * position 2 have a next item, but at position 3 they do not.
 */
public boolean hasNextItem()
{
    return (shuffleEnabled && playlist.size() > (shuffleIndex + 1)) || (!shuffleEnabled && playlist.size() > (currentIndex + 1));
}

public boolean hasSavedPlaylist()
{
    // Deserializes the saved queue each time it is called.
    List<PlaylistItem> loadedPlaylist = this.loadSavedPlaylist();
    return loadedPlaylist != null && loadedPlaylist.size() > 0;
}

/**
 * Starts an item from a playlist, or from the current one when the argument is null or empty. It
 * saves the current item, prepares every entry for playback, then either resumes the same item or
 * stops and loads the requested index. It returns early if both lists are empty.
 */
public void setPlaylistAndPlay(List<PlaylistItem> playlist, int index, boolean requestsVideo)
{
    if(!StringUtils.hasItems(playlist) && !StringUtils.hasItems(this.playlist))
    {
        return;
    }
    if(getCurrentItem() != null)
    {
        saveState();
    }

    //Reset This Playlist Items
    if(!StringUtils.hasItems(playlist))
    {
        // A null or empty argument means "reload the current playlist", keeping whatever mode
        // it was using.
        playlist = this.playlist;
        requestsVideo = videoMode;
    }

    for(PlaylistItem item : playlist)
    {
        // Each entry forgets its previously chosen media. The delegate makes media choice prefer
        // local files only while not casting, and the weak reference keeps items from holding the
        // controller.
        item.resetActiveMediaItem();

        if(item.media != null)
        {
            final WeakReference<PlaybackController> controllerWeak = new WeakReference<>(this);
            item.media.preferenceDelegate = new MediaPreferenceDelegate()
            {
                @Override
                public boolean prefersLocalMedia(MediaSet mediaSet)
                {
                    return controllerWeak.get() != null && controllerWeak.get().isLocalPlayback();
                }
            };
        }

        if(item.downloadState == PlaylistItem.DownloadState.UNKNOWN)
        {
            item.downloadState = PlaylistItem.DownloadState.ONLINE_FILE;
        }
    }
    // Clamps the index into range. For example, index 10 with 3 items gives 2, and -1 gives 0.
    index = Math.min(Math.max(index, 0), playlist.size() - 1);
    boolean playByIndex = false;

    // When the same playlist is already loaded, the item only resumes if both the index and the
    // video/audio choice match. Any other difference forces a stop and reload.
    if(PlaylistUtil.comparePlaylist(this.playlist, playlist))
    {
        playByIndex = PlaybackController.this.videoMode == requestsVideo && PlaybackController.this.currentIndex == index;
    }
    else
    {
        PlaybackController.this.setPlaylist(playlist);
    }
    PlaybackController.this.videoMode = requestsVideo;

    if(playByIndex)
    {
        PlaybackController.this.resumeOrLoad();
    }
    else
    {
        PlaybackController.this.stop();
        PlaybackController.this.currentIndex = index;
        if(PlaybackController.this.shuffleEnabled)
        {
            // Keeps the shuffle position pointing at the chosen item, so that next moves on from
            // it in shuffle order.
            PlaybackController.this.shuffleIndex = PlaybackController.this.shuffleOrder.indexOf(index);
        }
        PlaybackController.this.loadCurrentItem();
    }
}

/**
 * REPEAT_ONE reloads the same item, a next item advances both indexes, and REPEAT_ALL wraps both
 * to 0. With none of these, nothing happens.
 */
public void playNextItem()
{
    boolean advanced = false;

    if(repeatMode == RepeatMode.REPEAT_ONE)
    {
        stop();
        advanced = true;
    }
    else if(hasNextItem())
    {
        stop();
        shuffleIndex++;
        currentIndex++;
        advanced = true;
    }
    else if(repeatMode == RepeatMode.REPEAT_ALL)
    {
        stop();
        shuffleIndex = 0;
        currentIndex = 0;
        advanced = true;
    }

    if(advanced)
    {
        if(shuffleEnabled)
        {
            // In shuffle mode the real index comes from shuffleOrder; for example, order [2,0,3,1]
            // at shuffle position 1 plays item 0.
            currentIndex = shuffleOrder.get(shuffleIndex);
        }
        // The item always starts from the beginning, even when it had a saved position.
        getCurrentItem().lastPlayedPosition = 0;
        loadCurrentItem();
    }
}

public void selectIndex(int index)
{
    // The current index and indexes at or past the end are ignored.
    if(playlist == null || index == currentIndex || index >= getPlaylistSize())
    {
        return;
    }

    stop();
    currentIndex = index;

    if(shuffleEnabled)
    {
        shuffleIndex = shuffleOrder.indexOf(index);
    }
    loadCurrentItem();
}

public void reshuffleQueue()
{
    // Runs only with more than one item, a valid index and shuffle on. The current index is
    // removed by value (Integer.valueOf, not by position), the rest is shuffled, and the current
    // index is put back first. For example, [0,1,2,3] with current 2 can become [2,3,0,1].
    if(playlist.size() > 1 && currentIndex >= 0 && shuffleEnabled)
    {
        shuffleOrder.remove(Integer.valueOf(currentIndex));
        Collections.shuffle(shuffleOrder);
        shuffleOrder.add(0, currentIndex);//Starting Point
        shuffleIndex = 0;
    }
}
//endregion

//region Time Controls
public int getPosition()
{
    // While seeking or scanning the requested target is returned, so the position does not flicker
    // back before the seek lands. Preparing and Error report 0.
    if(playerState == PlaybackState.Seeking || hasSeekPosition())
    {
        return seekPosition;
    }
    if (playerState == PlaybackState.Idle ||
            playerState == PlaybackState.Prepared ||
            playerState == PlaybackState.Started ||
            playerState == PlaybackState.Paused ||
            playerState == PlaybackState.Stopped ||
            playerState == PlaybackState.PlaybackCompleted)
    {
        if(castMode)
        {
            return CurrentHandlerHolder.getPosition();
        }
        else
        {
            return (int)player.getCurrentPosition();
        }
    }

    return 0;
}

public int getDuration()
{
    return duration;
}

/**
 * Converts the percentage into milliseconds of media. For example, a duration of 200000 at 50
 * percent gives 100000; an unknown duration of -1 gives a value of 0 or below.
 */
public int getBufferedPercent()
{
    double percent = getPlayerBufferedPercent() / 100.0;

    return (int)(getDuration() * percent);
}

public int getPlayerBufferedPercent()
{
    // A cast stream is treated as fully buffered.
    return castMode ? 100 : bufferedPercent;
}

public void seekTo(int ms)
{
    // Negative targets are dropped, so rewinding within the first 15 seconds does nothing.
    if(ms < 0)
    {
        return;
    }

    if (playerState == PlaybackState.Prepared ||
            playerState == PlaybackState.Preparing ||
            playerState == PlaybackState.Started ||
            playerState == PlaybackState.Paused ||
            playerState == PlaybackState.PlaybackCompleted ||
            playerState == PlaybackState.Seeking)
    {
        // previousState is captured only on entering Seeking, so a burst of seeks still resumes
        // from the state held before the first one.
        if (playerState != PlaybackState.Seeking)
        {
            previousState = playerState;
            setPlayerState(PlaybackState.Seeking);
            startProgressTracking();
        }
        updateInPipState();
        seekPosition = ms;

        if(castMode)
        {
            CurrentHandlerHolder.seekTo(ms);
        }
        else
        {
            Log.d(TAG, "mediaPlayer.seekTo: " + Integer.toString(ms));
            player.seekTo(ms);
        }
    }
}

public void enterPip(Context context)
{
    // Requires the media screen, API 28 or later with video mode, and not already being in
    // picture-in-picture.
    if(context instanceof MediaActivity && canEnterPip() && !isInPictureInPictureMode())
    {
        PictureInPictureParams params = new PictureInPictureParams.Builder().build();
        final MediaActivity activity = (MediaActivity) context;
        activity.enterPictureInPictureMode(params);
    }
}

public void fastForward()
{
    if(getCurrentItem() == null)
    {
        return;
    }
    // Jumps 15000 ms ahead; seekTo does no upper clamp here, so the player bounds the target.
    seekTo(getPosition() + 15000);
}

public void rewind()
{
    if(getCurrentItem() == null)
    {
        return;
    }
    seekTo(getPosition() - 15000);
}

public void scan(boolean backwards)
{
    final PlaybackController controller = this;

    // Needs a positive buffered length, because scans are capped to the buffered part.
    if(this.getBufferedPercent() <= 0)
    {
        return;
    }
    int scanAmount = this.computeScanAmount();
    int position = this.getPosition();
    int length = this.getBufferedPercent();

    Log.i(TAG, "amount=" + scanAmount + ", position=" + position + ", reverse=" + backwards);

    if(backwards)
    {
        // A backward scan stops at 0 and a forward scan at the buffered end. Reaching either edge
        // ends the scan instead of seeking.
        position = Math.max(position - scanAmount, 0);
    }
    else
    {
        position = Math.min(position + scanAmount, length);
    }

    if(position > 0 && position < length)
    {
        seekTo(position);
    }
    else
    {
        endScan();
    }
    notifyListeners(new ListenerCallback() {
        @Override
        public void call(Listener listener) {
            listener.onScan(controller);
        }
    });
}

private int computeScanAmount()
{
    // The step grows with time held. For example, 2000 ms into a scan gives 2000 × 1.5 + 1000 =
    // 4000 ms, and from 6000 ms on it stays at the 10000 cap.
    int initialCount = 1000;
    int maxCount = 10000;

    // The first call of a scan stamps its start; later calls measure from it until endScan clears
    // it.
    if(!hasSeekPosition())
    {
        scanStart = new Date().getTime();
    }
    long scanLength = new Date().getTime() - scanStart;

    return Math.min((int)(scanLength * 1.5) + initialCount, maxCount);
}

public void endScan()
{
    Log.d(TAG, "endScan");
    // Clearing scanStart first lets onSeekDone treat the scan as finished rather than still
    // running.
    scanStart = 0;
    onSeekDone();
}

public boolean hasSeekPosition()
{
    return (scanStart != 0);
}
//endregion

//region Sharing
public SharingData getSharingData()
{
    PlaylistItem item = getCurrentItem();
    return(item != null) ? item.sharingData : null;
}

public boolean canShowVideo()
{
    PlaylistItem item = getCurrentItem();
    // Needs both an audio and a video version, plus either local playback or a cast device that
    // can show video.
    return item != null && item.getAudioMediaItem() != null && item.getVideoMediaItem() != null && (getInstance().isLocalPlayback() || CurrentHandlerHolder.supportsPlayerType(CastDevice.CAPABILITY_VIDEO_OUT));
}

public boolean hasVideoTrack()
{
    SharingData sharingData = getInstance().getSharingData();
    return(sharingData != null && sharingData.hasVideo());
}

public boolean isCurrentDownloadable()
{
    PlaylistItem item = getInstance().getCurrentItem();
    MediaSet.MediaItem mediaItem = (item != null) ? item.getActiveMediaItem() : null;
    return (mediaItem != null && mediaItem.isDownloadable() && item != null && item.getAudioUrl() != null && item.getAudioUrl() == mediaItem.url);
}
//endregion

//region Miscellaneous
public boolean isLoading()
{
    return loading;
}

public boolean isPictureInPicture()
{
    return inPictureInPicture;
}

public boolean isInPictureInPictureMode()
{
    return pictureInPictureMode;
}

public void setPictureInPictureMode(boolean enabled)
{
    // Bound views are notified only when the flag actually changes.
    boolean wasEnabled = pictureInPictureMode;
    pictureInPictureMode = enabled;

    if(wasEnabled != enabled)
    {
        notifyPropertyChanged(11);
    }
}

public void setSheetShowing(boolean showing)
{
    boolean wasShowing = sheetShowing;
    sheetShowing = showing;

    if(wasShowing != showing)
    {
        notifyChange();
    }
}

public boolean isConnected()
{
    return UrlUtils.isConnected();
}

public boolean canSkip()
{
    // Skipping needs a non-live item over 60 seconds that is either a broadcast item or in an
    // active playing state.
    boolean skippable = !isLiveBroadcast() && isLongEnough();
    PlaylistItem item = getCurrentItem();
    return skippable && ((item != null && item.broadcast != null) || isActiveState());
}

public boolean matchesCurrent(PlaylistItem item)
{
    // An item counts as current only while a session is active or a saved queue exists.
    return (isSessionActive() || hasSavedPlaylist()) && item != null && item.matches(getCurrentItem());
}

public String getActiveColorHex()
{
    PlaylistItem item = getCurrentItem();
    if(item == null)
    {
        return null;
    }
    return item.getActiveColorHex();
}

public String getAlbumArtSource()
{
    PlaylistItem item = getCurrentItem();
    if(item == null)
    {
        return null;
    }
    return item.getAlbumArtSource();
}

public PlaylistItem getCurrentItem()
{
    // Returns null for an out-of-range index, such as -1 on an empty queue, and otherwise the
    // library's version of the queue entry.
    return (currentIndex >= 0 && currentIndex < playlist.size()) ? PlaylistLibrary.getItem(playlist.get(currentIndex)) : null;
}

public boolean hasTooManyErrors()
{
    // True from the fourth consecutive error, when retries stop and a toast is shown instead.
    return (errorCount > 3);
}

public MediaSessionCompat.Token getSessionToken()
{
    // Null on devices below Lollipop, where no session connector exists.
    MediaSessionCompat session = (mediaSessionCompat != null) ? mediaSessionCompat.mediaSession : null;
    return (session != null) ? session.getSessionToken() : null;
}

public SimpleExoPlayer getPlayer()
{
    return player;
}

public boolean isLocalPlayback()
{
    return !castMode;
}

public boolean isStreamingItem()
{
    return isCurrentItemStreaming();
}

@Override
public boolean isFocusNeeded()
{
    // The audio focus helper keeps focus while seeking, preparing or playing.
    return isBusy();
}

// Audio focus matters only while the sound comes from this device.
@Override
public boolean isEnabled()
{
    return isLocalPlayback() && !isStreamingItem();
}

@Override
public void setPlaybackState(PlaybackState state)
{
    // Focus changes are turned into the same start, pause and stop handling that cast requests
    // use.
    onPlaybackStateRequested(state);
}

private boolean isCurrentItemStreaming()
{
    PlaylistItem item = getCurrentItem();
    return item != null && CurrentHandlerHolder.isCurrentMedia(item.getActiveMediaItemUrlString(), true);
}

public boolean isCastingItem()
{
    PlaylistItem item = getCurrentItem();
    return item != null && CurrentHandlerHolder.isCastingUrl(item.getActiveMediaItemUrlString());
}

public boolean canEnterPip()
{
    // Picture-in-picture needs API 28 or later and video mode.
    return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && videoMode);
}

public boolean isPlaying()
{
    // Locally the player's own isPlaying decides; on a cast device the state must be Started and
    // the device must report this item's URL.
    if(this.getPlayerState() == PlaybackState.Stopped)
    {
        return false;
    }
    else if(!(this.getPlayerState() == PlaybackState.Idle ||
            this.getPlayerState() == PlaybackState.Prepared ||
            this.getPlayerState() == PlaybackState.Started ||
            this.getPlayerState() == PlaybackState.Paused ||
            this.getPlayerState() == PlaybackState.PlaybackCompleted))
    {
        return false;
    }
    else if(castMode)
    {
        return this.getPlayerState() == PlaybackState.Started && isCastingItem();
    }
    else
    {
        return player.isPlaying();
    }
}

public boolean isBusy()
{
    // States in which the controller is working on playback; resumeOrLoad leaves these alone.
    return (this.getPlayerState() == PlaybackState.Seeking ||
            this.getPlayerState() == PlaybackState.Preparing ||
            this.getPlayerState() == PlaybackState.Started);
}

public boolean isLongEnough()
{
    // Duration is in ms. For example, 45000 is 45 s, which is not above 60, so it is too short. A
    // live item also needs a seekable window.
    return(((playerState == PlaybackState.Prepared ||
            playerState == PlaybackState.Started ||
            playerState == PlaybackState.Paused ||
            playerState == PlaybackState.PlaybackCompleted ||
            playerState == PlaybackState.Seeking) && duration / 1000.0f > 60 && (!isLiveBroadcast() || (player != null && player.isCurrentWindowSeekable()))));
}

public boolean isSessionActive()
{
    // Error and Stopped still count as a session, so the queue is kept and saved.
    return (playerState == PlaybackState.Error ||
            playerState == PlaybackState.Seeking ||
            playerState == PlaybackState.Prepared ||
            playerState == PlaybackState.Preparing ||
            playerState == PlaybackState.Paused ||
            playerState == PlaybackState.Started ||
            playerState == PlaybackState.Stopped ||
            completedFlag);
}

public boolean isReadyToResume()
{
    return((playerState == PlaybackState.Prepared ||
            playerState == PlaybackState.Started ||
            playerState == PlaybackState.Paused ||
            playerState == PlaybackState.PlaybackCompleted));
}

public boolean isPreparing()
{
    // A seek started during preparation still counts as preparing.
    return(playerState == PlaybackState.Preparing || (playerState == PlaybackState.Seeking && previousState == PlaybackState.Preparing));
}

public boolean isActiveState()
{
    return(playerState == PlaybackState.Prepared ||
            playerState == PlaybackState.Started ||
            playerState == PlaybackState.Paused ||
            playerState == PlaybackState.Seeking);
}

public boolean isLiveBroadcast()
{
    PlaylistItem item = getCurrentItem();
    // A broadcast item is live only when its JSON "status" reads "live". Any missing field or
    // parse failure leaves status null and so not live.
    if (item != null && item.broadcast != null) {
        String status = null;
        try {
            status = item.broadcast.getAsJsonObject().get("status").getAsJsonPrimitive().getAsString();
        }
        catch (Exception e)
        {

        }
        return("live".equals(status));
    }
    // Other items use the player's live window flag, but only while in an active state.
    return isActiveState() && player != null && player.isCurrentWindowLive();
}

@Override
public String toString()
{
    return String.format(Locale.US,
            "%s\n\tPlaylist Count: %d\n\tCurrent Item Index: %d\n\tCurrent Item Duration: %d\n\tCurrent Item Position: %d\n\tBuffered Percent: %d\n\tState: %s",
            TAG, playlist.size(), currentIndex, duration, getPosition(), bufferedPercent, playerState.toString());
}
//endregion

//region Player EventListener
@Override
public void onPlayerError(final ExoPlaybackException error)
{
    // Each error bumps errorCount and moves to Error. Until it passes 3, the player is reset to
    // Idle and the same item is loaded again; after that a toast is shown and no further attempt
    // is made.
    String reason;
    switch(error.type)
    {
        case ExoPlaybackException.TYPE_SOURCE:
            reason = error.getSourceException().getMessage();
            break;

        case ExoPlaybackException.TYPE_RENDERER:
            reason = error.getRendererException().getMessage();
            break;

        case ExoPlaybackException.TYPE_UNEXPECTED:
            reason = error.getUnexpectedException().getMessage();
            break;

        default:
            reason = "";
            break;
    }

    Log.e(TAG, "A media player error has occurred.\n\tError: " + Integer.toString(error.type) + "\n\tReason: " + reason);
    errorCount++;
    setPlayerState(PlaybackState.Error);
    updateLoadingState();

    if(this.hasTooManyErrors())
    {
        AppUtil.showAppToast(TheChurchApp.getAppContext().getResources().getString(R.string.error_default_title));
    }
    else
    {
        stopAndClear();
        loadCurrentItem();
    }
}

@Override
public void onPlayerStateChanged(boolean playWhenReady, int playbackState)
{
    // Buffering updates the spinner; READY completes a pending prepare; ENDED completes the item
    // once, because the state guard stops a second completion.
    switch (playbackState)
    {
        case Player.STATE_BUFFERING:
            updateLoadingState();
            break;
        case Player.STATE_READY:
            if(isPreparing())
            {
                onPrepared();
            }
            updateLoadingState();
            break;
        case Player.STATE_ENDED:
            if(playerState != PlaybackState.PlaybackCompleted)
            {
                this.onPlaybackCompleted();
            }
            break;
    }
}

@Override
public void onTracksChanged(TrackGroupArray trackGroups, com.google.android.exoplayer2.trackselection.TrackSelectionArray trackSelections)
{
    // Track changes are announced as a CAPTIONS event over a local broadcast, so caption controls
    // can refresh their choices.
    Intent broadcastIntent = new Intent("playbackEvent");
    broadcastIntent.putExtra("eventType", EventType.CAPTIONS);
    androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).sendBroadcast(broadcastIntent);
}

@Override
public void onTimelineChanged(Timeline timeline, Object manifest, int reason)
{
}

@Override
public void onPlaybackParametersChanged(PlaybackParameters parameters)
{
}

@Override
public void onLoadingChanged(boolean isLoading)
{
}
//endregion

//region Casting Session Listener
@Override
public void onPlaybackStateRequested(PlaybackState state)
{
    // Start resumes or loads, pause saves the paused state, and stop stops the item; other states
    // are ignored.
    switch (state)
    {
        case Started:
            PlaybackController.getInstance().resumeOrLoad();
            break;
        case Paused:
            PlaybackController.pauseFromListener();
            break;
        case Stopped:
            PlaybackController.this.stop();
            break;
        default:

            break;
    }
}

@Override
public void onPlayRequested()
{
    play();
}

@Override
public void onCastError()
{
    // The state is moved to Error first so that the following stop leaves no loading spinner.
    setPlayerState(PlaybackState.Error);
    updateLoadingState();
    stopAndClear();
}

@Override
public void onRemotePlayerStateChanged(int state, boolean playWhenReady)
{
    // Remote updates are ignored unless the cast device is playing this controller's current item.
    if(!this.isCurrentItemStreaming())
    {
        return;
    }
    switch (state)
    {
        case MediaStatus.PLAYER_STATE_PAUSED:
            // A pause report from the remote player also completes a pending seek.
            if(playerState == PlaybackState.Seeking)
            {
                onSeekDone();
            }
            else if(playerState != PlaybackState.Paused)
            {
                setPlayerState(PlaybackState.Paused);
            }
            updateLoadingState();
            break;

        case MediaStatus.PLAYER_STATE_PLAYING:
        case MediaStatus.PLAYER_STATE_BUFFERING:
            // Buffering counts as playing. A pending cast prepare completes here, and if playback
            // was not requested it is paused right away.
            if (playerState == PlaybackState.Preparing)
            {
                onPrepared();
                if(!autoPlay)
                {
                    pauseFromListener();
                }
            }
            else if(playerState == PlaybackState.Seeking)
            {
                onSeekDone();
            }
            else if(playerState != PlaybackState.Started)
            {
                setPlayerState(PlaybackState.Started);
                progressRunnable.run();
            }
            updateLoadingState();
            break;
        case MediaStatus.PLAYER_STATE_IDLE:
            // An idle remote player with playWhenReady and IDLE_REASON_FINISHED is treated as finished
            // playback. Other idle reasons are ignored.
            if(playWhenReady && CurrentHandlerHolder.getRemoteMediaStatus().getIdleReason() == MediaStatus.IDLE_REASON_FINISHED)
            {
                onPlaybackCompleted();
            }
            break;
    }
}

@Override
public void onCastModeChanged(boolean newCastMode)
{
    // Switching to a cast device that already plays this item adopts its state without reloading.
    if(newCastMode && isCastingItem())
    {
        castMode = newCastMode;
        resumePlayerState();
        return;
    }

    // When playback moves between device and cast, the current playing state is kept in autoPlay.
    // The PlaybackLocationChanged state is accepted by stop, which ends the old playback.
    if(isReadyToResume() && castMode != newCastMode)
    {
        autoPlay = isPlaying();
        playerState = PlaybackState.PlaybackLocationChanged;
        stop();
    }
    castMode = newCastMode;

    if(this.getCurrentItem() != null)
    {
        this.getCurrentItem().resetActiveMediaItem();
    }

    // Local playback always reloads the item; cast playback reloads only if it should continue
    // playing.
    if(!newCastMode || autoPlay)
    {
        loadCurrentItem();
    }
}

@Override
public void setVolume(float volume) {
    if(player != null)
    {
        player.setVolume(volume);
    }
}
//endregion

//region Timeline EventListener
@Override
public void onPositionDiscontinuity(int reason)
{
    // A position jump during a seek marks the seek as landed.
    if (getPlayerState() == PlaybackState.Seeking)
    {
        onSeekDone();
    }
}
//endregion

public void clearSavedItem(String listKey)
{
    // Empty keys are ignored; the key is removed only if present.
    if(!StringUtils.isNotEmpty(listKey))
    {
        return;
    }

    SharedPreferences preferences = TheChurchApp.getItemPreferences();

    if(preferences.contains(listKey))
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(listKey);
        editor.commit();
    }
}

public ArrayList<PlaylistItem> loadSavedPlaylist()
{
    // Returns null with no current app instance or no saved queue.
    ApplicationInstance applicationInstance = ApplicationInstance.getCurrentInstance();
    if(applicationInstance == null)
    {
        return null;
    }

    SharedPreferences pre = TheChurchApp.getPreferences();
    String serializedPlaylist = pre.getString(String.format("%s_now_playing_playlist", applicationInstance.getAppKey()), null);

    ArrayList<PlaylistItem> savedPlaylist = null;

    if(serializedPlaylist != null)
    {
        // The saved queue is Base64 text; the decoded form may be XML in the legacy format or
        // JSON.
        serializedPlaylist = new String(Base64.decode(serializedPlaylist, Base64.DEFAULT));
        if(StringUtils.isXml(serializedPlaylist))
        {
            savedPlaylist = PlaylistUtil.deserializePlaylistFromLegacyXML(serializedPlaylist);
        }
        else
        {
            savedPlaylist = PlaylistUtil.playlistFromJson(serializedPlaylist);
        }
    }

    return savedPlaylist;
}

public void setPlaylistItemPosition(String listKey, int position)
{
    // Rewrites the saved item as JSON with the new position; an empty key or a missing item
    // changes nothing.
    if(!StringUtils.isNotEmpty(listKey))
    {
        return;
    }

    PlaylistItem item = loadSavedItem(listKey);

    if (item != null)
    {
        item.lastPlayedPosition = position;
        SharedPreferences pre = TheChurchApp.getItemPreferences();
        SharedPreferences.Editor editor = pre.edit();
        editor.putString(listKey, PlaylistUtil.getGsonBuilderForPlaylist().create().toJson(item));
        editor.commit();
    }
}

public PlaylistItem loadSavedItem(String listKey)
{
    SharedPreferences pre = TheChurchApp.getItemPreferences();
    String serializedPlaylistItem = pre.getString(listKey, null);
    PlaylistItem savedPlaylistItem = null;

    if(serializedPlaylistItem != null)
    {
        // The handler type adapter is registered so that nested handler objects can be rebuilt; a
        // parse failure is logged and gives null.
        GsonBuilder builder = PlaylistUtil.getGsonBuilderForPlaylist();
        builder.registerTypeAdapterFactory(HandlerTypeAdapter.FACTORY);
        Gson gson = builder.create();
        try
        {
            savedPlaylistItem = gson.fromJson(serializedPlaylistItem, PlaylistItem.class);
        }
        catch(Exception e)
        {
            Log.e(TAG, "Error: " + e.toString());
        }
    }
    return savedPlaylistItem;
}

public int getSavedTrackIndex()
{
    // Falls back to 0 without an app instance or a saved value.
    ApplicationInstance applicationInstance = ApplicationInstance.getCurrentInstance();

    if(applicationInstance == null)
    {
        return 0;
    }

    SharedPreferences pre = TheChurchApp.getPreferences();

    return(pre.getInt(String.format("%s_now_playing_audio_track_index", applicationInstance.getAppKey()), 0));
}

public boolean getSavedVideoRequest()
{
    // Reads the video flag that saveState writes under the same app key.
    ApplicationInstance applicationInstance = ApplicationInstance.getCurrentInstance();

    if(applicationInstance == null)
    {
        return false;
    }

    SharedPreferences pre = TheChurchApp.getPreferences();

    return(pre.getBoolean(String.format("%s_media_playback_saved_state_requests_video", applicationInstance.getAppKey()), false));
}

private void saveState()
{
    // The flag is raised while writing, so the progress loop does not start a second save.
    saving = true;
    savedStateTime = System.currentTimeMillis();
    // A queue is saved only while a session is active. Otherwise a null playlist and index -1 are
    // written, and the video flag and error count are still stored.
    boolean needsPlaylist = this.isSessionActive() && playlist.size() > 0;

    // Nothing is written for an empty queue unless errors passed the limit.
    if(playlist.size() > 0 || this.hasTooManyErrors())
    {
        PlaylistItem item = getCurrentItem();

        if(item != null && needsPlaylist)
        {
            item.saveState();
        }

        String applicationInstanceKey = ApplicationInstance.getCurrentInstance().getAppKey();
        String playlistJson = PlaylistUtil.playlistToJson(needsPlaylist ? playlist : null);
        String encodedPlaylist = Base64.encodeToString(playlistJson.getBytes(), Base64.DEFAULT);

        SharedPreferences pre = TheChurchApp.getPreferences();
        SharedPreferences.Editor edit = pre.edit();
        edit.putInt(String.format("%s_now_playing_audio_track_index", applicationInstanceKey), needsPlaylist ? this.currentIndex : -1);
        edit.putBoolean(String.format("%s_media_playback_saved_state_requests_video", applicationInstanceKey), this.videoMode);
        edit.putString(String.format("%s_now_playing_playlist", applicationInstanceKey), encodedPlaylist);
        edit.putInt("AudioPlayerErrorCount", errorCount);
        edit.commit();

        if(item != null)
        {
            PlaylistLibrary.saveSharingData("SharingDataAudioPlayer", item.sharingData);
        }
    }

    saving = false;
}
//endregion

//region MediaIntent Methods
private void onPlaybackCompleted()
{
    // autoPlay is set so that the next item starts on its own once it is prepared.
    autoPlay = true;
    PlaylistItem item = getCurrentItem();

    if(item != null)
    {
        // The final position is reported locally and the tracking data is then dropped, so the
        // next play starts a new record.
        if(!castMode && item.playTrackingData != null)
        {
            item.playTrackingData.trackPlayPosition(item.lastPlayedPosition);
            item.playTrackingData = null;
        }

        //reset the position when the track was played to (nearly) the end
        int itemDur = item.getActiveMediaItem() != null ? (int)(item.getActiveMediaItem().duration * 1000) : 0;
        // A position past 98 percent counts as finished. For example, 118000 of 120000 ms is
        // 0.983, so it resets to 0; an unknown duration of 0 also resets.
        if(itemDur == 0 || (double)item.lastPlayedPosition / itemDur > 0.98)
        {
            item.lastPlayedPosition = 0;
        }
    }
    setPlayerState(PlaybackState.PlaybackCompleted);
    updateLoadingState();
    updateNotificationArt(null);
    saveState();
    startProgressTracking();

    // Continues if there is a next item or any repeat mode. Otherwise it clears controls, stops,
    // drops foreground status and closes the media screen.
    if(this.hasNextItem() || repeatMode != RepeatMode.REPEAT_NONE)
    {
        playNextItem();
    }
    else
    {
        updateRemoteControl(null);
        stopAndClear();
        TopBarMenuInflater.refreshMenus();
        stopService();

        if(TheChurchApp.getCurrentActivity() instanceof MediaActivity)
        {
            TheChurchApp.getCurrentActivity().finish();
        }
    }
}

/**
 * Called from player READY, from cast playing reports, and directly for a canceled cast prepare.
 * Duration is read first. A canceled prepare is stopped and the flag cleared; otherwise the state
 * becomes Prepared, and autoPlay starts playback.
 */
private void onPrepared()
{
    Log.d(TAG, "onPrepared.  Media is ready for playback!");
    updateDurationAndPlaying();

    if(prepareCanceled)
    {
        Log.d(TAG, "Prepare has been canceled");
        this.stop();
        prepareCanceled = false;
    }
    else
    {
        setPlayerState(PlaybackState.Prepared);

        if(autoPlay)
        {
            play();
        }
        updateInPipState();
    }
}

/**
 * Runs only when no scan is active. A seek from a not-yet-playing state to a saved resume point
 * counts as jumping. In that case the item records the resume point, or else the live position. A
 * seek started during playback, or a jump, restarts play unless a jump was not meant to autoplay;
 * other seeks return to the earlier state, except Idle.
 */
public void onSeekDone()
{
    if(!this.hasSeekPosition())
    {
        // For example, a prepare that resumes at 90000 ms has previousState Preparing and
        // seekStartPosition 90000, so it is jumping.
        boolean jumping = previousState == PlaybackState.Preparing || previousState == PlaybackState.Prepared || previousState == PlaybackState.Idle;
        jumping &= seekStartPosition > 0;

        PlaylistItem item = getCurrentItem();

        if(item != null)
        {
            item.lastPlayedPosition = jumping ? seekStartPosition : this.getPosition();
        }
        seekStartPosition = -1;

        if(playerState == PlaybackState.Seeking && !isPreparing())
        {
            if(previousState != playerState && (previousState == PlaybackState.Started || jumping))
            {
                Log.d(TAG, "Seek complete! Restarting.");
                // The state is set to Paused so that play accepts it and restarts.
                playerState = PlaybackState.Paused;

                if(jumping && !autoPlay)
                {
                    if(isPlaying())
                    {
                        pauseFromListener();
                    }
                }
                else
                {
                    this.play();
                }
            }
            else if(previousState != PlaybackState.Idle)
            {
                playerState = previousState;
            }
            startProgressTracking();
        }
    }
    updateInPipState();
    final PlaybackController controller = this;
    notifyListeners(new ListenerCallback() {
        @Override
        public void call(Listener listener) {
            listener.onSeekComplete(controller);
        }
    });
}
//endregion

//region Notification Control Methods
private void updateRemoteControl(PlaylistItem item)
{
    // A local item registers the media button receiver and lock-screen client once, marks them
    // playing and sets title, subtitle and art. A null item or cast mode unregisters and drops the
    // client.
    if(!castMode && item != null)
    {
        Context context = TheChurchApp.getAppContext();
        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

        //Register Listener
        audioManager.registerMediaButtonEventReceiver(mediaButtonComponent);

        if(remoteControlClient == null)
        {
            Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            mediaButtonIntent.setComponent(mediaButtonComponent);
            int flags;

            // PendingIntent on API 31 and later must declare mutability explicitly.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            {
                flags = PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
            }
            else
            {
                flags = PendingIntent.FLAG_UPDATE_CURRENT;
            }

            PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(context, 0, mediaButtonIntent, flags);
            remoteControlClient = new RemoteControlClient(mediaPendingIntent);
            audioManager.registerRemoteControlClient(remoteControlClient);
        }

        updateRemotePlaybackState(PlaybackState.Started);

        remoteControlClient.setTransportControlFlags(
            RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
            RemoteControlClient.FLAG_KEY_MEDIA_PAUSE |
            RemoteControlClient.FLAG_KEY_MEDIA_NEXT |
            RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS |
            RemoteControlClient.FLAG_KEY_MEDIA_STOP);

        remoteControlClient.editMetadata(true).putString(MediaMetadataRetriever.METADATA_KEY_TITLE, item.title).putString(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, item.getSubtitle()).apply();
        setAlbumArtMetadata(item);
    }
    else if(remoteControlClient != null)
    {
        updateRemotePlaybackState(PlaybackState.Stopped);

        Context context = TheChurchApp.getAppContext();
        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

        //Unregister Listener
        audioManager.unregisterMediaButtonEventReceiver(mediaButtonComponent);
        audioManager.unregisterRemoteControlClient(remoteControlClient);

        remoteControlClient = null;
    }
}

private void updateRemotePlaybackState(PlaybackState state)
{
    // Cast playback reports state through the cast device, so the local client is skipped.
    if(castMode)
    {
        return;
    }

    if(remoteControlClient != null)
    {
        switch (state)
        {
            case Started:
                remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
                break;

            case Paused:
                remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
                break;

            case Stopped:
                remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
                break;
            default:
                break;
        }
    }
    else if (state == PlaybackState.Started)
    {
        updateRemoteControl(getCurrentItem());
    }
}

/**
 * Loads art asynchronously and applies it only if the lock-screen client still exists when the
 * bitmap arrives; failures are ignored.
 */
private void setAlbumArtMetadata(PlaylistItem item)
{
    if(item != null)
    {
        String artUrlString = item.getAlbumArtSource();

        if(StringUtils.isNotEmpty(artUrlString))
        {
            final ArrayList<Bitmap> images = new ArrayList<>();

            ImageLoader.loadImages(images, artUrlString, true, new ImageLoader.ImageLoadListener()
            {
                @Override
                public void onLoaded(ImageView view, boolean fromCache)
                {
                    if(images.size() > 0)
                    {
                        Bitmap theArt = images.get(0);

                        if(remoteControlClient != null)
                        {
                            remoteControlClient.editMetadata(false).putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, BitmapUtil.BitmapStreamLoader.prepareBitmap(theArt)).apply();
                        }
                    }
                }
                @Override
                public void onFailed(ImageView view)
                {

                }
            });
        }
    }
}

/**
 * Loads the current item: it may ask for storage permission and return, chooses audio or video,
 * restores sharing data for downloads, then updates controls and prepares. An item already casting
 * that should not autoplay is left untouched.
 */
private void loadCurrentItem()
{
    PlaylistItem item = this.getCurrentItem();
    if(item == null)
    {
        return;
    }

    // Files under the app's external media folder need write permission. The load is abandoned
    // after asking, so the caller must retry once permission is granted.
    if(item.downloadedFilePath != null && item.downloadedFilePath.contains("/Android/data/lanmetra/media/"))
    {
        if(!TheChurchApp.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
            TheChurchApp.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            return;
        }
    }

    MediaSet.MediaItem mediaItem = getCurrentItem().getActiveMediaItem();
    // When the item has no media in the current mode, the video/audio choice is flipped so
    // the other kind is used.
    videoMode = (mediaItem == null) ? !videoMode : videoMode;

    // Downloaded items without sharing data get it back from the library's saved copy.
    if(item.sharingData == null && item.downloadedFilePath != null)
    {
        item.sharingData = PlaylistLibrary.getSavedSharingData(PlaylistLibrary.getSharingDataKey(item));
    }

    if(!(castMode && this.isCastingItem() && !autoPlay))
    {
        updateRemoteControl(item);
        updateNotificationArt(item);
        prepareCurrentItem();
    }
}

private void prepareCurrentItem()
{
    // Resets the player silently to Idle, so the Idle check below can pass.
    stopPlayback(false);
    PlaylistItem item = this.getCurrentItem();

    if(item == null)
    {
        return;
    }

    // An item with no playable URL goes to Error, which also skips the prepare below because the
    // state is no longer Idle.
    if(getCurrentItem().getActiveMediaItemUrlString() == null)
    {
        setPlayerState(PlaybackState.Error);
        updateLoadingState();
    }

    // Only prepare the player if it is idle or stopped
    if ((playerState == PlaybackState.Idle) || (playerState == PlaybackState.Stopped))
    {
        // The saved copy supplies the resume position, tracking data and known duration.
        PlaylistItem savedItem = item.getSavedState();

        if(savedItem != null)
        {
            item.playTrackingData = savedItem.playTrackingData;
            item.lastPlayedPosition = savedItem.lastPlayedPosition;

            if(item.getActiveMediaItem() != null && savedItem.getActiveMediaItem() != null)
            {
                item.getActiveMediaItem().duration = savedItem.getActiveMediaItem().duration;
            }
        }

        this.seekStartPosition = item.lastPlayedPosition;
        loading = false;
        // Resetting this to 0 makes the first progress tick report a play position right away.
        lastTrackingTime = 0;
        videoRequested = false;

        currentIdentifier = getCurrentItem().getIdentifier();

        setPlayerState(PlaybackState.Preparing);
        updateInPipState();
        resolveSourceUrl();

        // Cast items are started through play, which accepts Preparing in cast mode.
        if(castMode)
        {
            play();
        }
        else
        {
            final MediaSet.MediaItem activeMedia = item.getActiveMediaItem();
            double duration = (activeMedia != null) ? activeMedia.duration : 0;

            //Validate Extended Tracking
            if(item.playTrackingData != null)
            {
                // Tracking is dropped for items whose duration is 0 or below, or too large for an
                // int.
                if(Math.floor(duration) <= 0 || duration > Integer.MAX_VALUE)
                {
                    item.playTrackingData = null;
                }
            }

            applyStoredSpeed();

            // With a resume position, the seek is set up first and prepare keeps the position
            // (resetPosition false); otherwise prepare starts from 0.
            boolean hasSeekPosition = seekStartPosition > 0;

            if(hasSeekPosition)
            {
                seekTo(seekStartPosition);
            }

            com.google.android.exoplayer2.source.MediaSource mediaSource = this.buildMediaSource();
            player.prepare(mediaSource, !hasSeekPosition, true);

            //Reactivate the media session
            if(mediaSessionCompat != null && mediaSessionCompat.mediaSession != null)
            {
                mediaSessionCompat.mediaSession.setActive(true);
            }
        }
    }
}

private com.google.android.exoplayer2.source.MediaSource buildMediaSource()
{
    // The container type is guessed from the last path segment's extension, falling back to
    // progressive media.
    Uri uri = Uri.parse(currentUrl);
    String lastPathSegment = uri.getLastPathSegment();

    // C.TYPE_DASH, C.TYPE_SS, C.TYPE_HLS, C.TYPE_OTHER
    int type = StringUtils.isNotEmpty(lastPathSegment) ? Util.inferContentType(lastPathSegment) : com.google.android.exoplayer2.C.TYPE_OTHER;
    // An untyped URL whose media format is M3U8 is still played as HLS.
    if(type == com.google.android.exoplayer2.C.TYPE_OTHER && getCurrentItem().getActiveMediaItemFormat() == MediaSet.MediaFormat.M3U8)
    {
        type = com.google.android.exoplayer2.C.TYPE_HLS;
    }

    // A completed audio download is played from a file URI.
    if(!videoMode && getCurrentItem().isDownloadComplete())
    {
        uri = Uri.parse(UriUtils.toFileUri(currentUrl));
    }

    switch (type)
    {
        case com.google.android.exoplayer2.C.TYPE_DASH:
            return new DashMediaSource.Factory(dataSourceFactory).createMediaSource(uri);

        case com.google.android.exoplayer2.C.TYPE_SS:
            return new SsMediaSource.Factory(dataSourceFactory).createMediaSource(uri);

        case com.google.android.exoplayer2.C.TYPE_HLS:
            return new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
        case com.google.android.exoplayer2.C.TYPE_OTHER:
            return new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
        default:
            // Throws for any type the switch does not handle.
            throw new IllegalStateException("Unsupported type: " + type);
    }
}

private void resolveSourceUrl()
{
    // Cast mode keeps the item's URL as is; the cast device fetches it itself.
    currentUrl = getCurrentItem().getActiveMediaItemUrlString();

    if(castMode)
    {
        return;
    }

    // A completed audio download plays from its local source instead of the network URL.
    if(!videoMode && getCurrentItem().isDownloadComplete())
    {
        currentUrl = getCurrentItem().getAudioSource();
    }
    // If the URL opens as a bundled asset, it is rewritten to an asset URI. The descriptor is used
    // only as a probe and is closed, ignoring errors.
    AssetFileDescriptor descriptor = UrlUtils.openAssetFile(TheChurchApp.getAppContext(), currentUrl);

    if(descriptor != null)
    {
        currentUrl = UrlUtils.toAssetUri(currentUrl).toString();

        try
        {
            descriptor.close();
        }
        catch(Exception e) {}
    }
}

/**
 * Starts the TrackMediaProgress headless service with a snapshot of the shared playback map.
 * String, Boolean and Number entries become Bundle extras (numbers as int), and other types are
 * dropped. Start failures are logged only.
 */
private void startProgressTracking()
{
    Context context = TheChurchApp.getAppContext();
    Intent trackingIntent = new Intent(context, TrackMediaProgress.class);
    Bundle b = new Bundle();

    ReadableMap playback = PlaybackParams.Companion.getPlaybackMap();
    ReadableMapKeySetIterator keyIterator = playback.keySetIterator();

    while (keyIterator.hasNextKey())
    {
        String key = keyIterator.nextKey();

        ReadableType valueType = playback.getType(key);

        if(valueType.equals(ReadableType.String))
        {
            b.putString(key, playback.getString(key));
        }
        else if(valueType.equals(ReadableType.Boolean))
        {
            b.putBoolean(key, playback.getBoolean(key));
        }
        else if(valueType.equals(ReadableType.Number))
        {
            b.putInt(key, playback.getInt(key));
        }
    }

    b.putString("headlessTask", "TrackMediaProgress");
    trackingIntent.putExtras(b);

    try
    {
        context.startService(trackingIntent);
    }
    catch (Exception e)
    {
        Log.d("Unable to start TrackMediaProgress", e.getMessage());
    }
}

public void trackEvent(String event)
{
    // Events are recorded only for local playback of items with tracking data, at the current
    // position.
    if(castMode)
    {
        return;
    }
    PlaylistItem item = this.getCurrentItem();
    long ms = this.getPosition();

    if(item != null && item.playTrackingData != null)
    {
        item.playTrackingData.trackEvent(event, ms);
    }
}

private void trackCurrentPosition(PlaylistItem item)
{
    // Tracking data is created on first use, then the item's last position is reported and the
    // time stamped.
    if (item.playTrackingData == null)
    {
        item.playTrackingData = new PlayTrackingData(item);
    }

    item.playTrackingData.trackPlayPosition(item.lastPlayedPosition);
    lastTrackingTime = System.currentTimeMillis();
}

/**
 * Items without active media are skipped. Otherwise the duration in seconds is written into every
 * media entry, the position is recorded, and listeners get both values in ms. For example, 90500
 * ms becomes 90.5.
 */
private void notifyPositionChanged(final PlaylistItem item)
{
    if(item == null || item.getActiveMediaItem() == null)
    {
        return;
    }

    final int position = this.getPosition();
    final int duration = this.getDuration();

    Iterator<MediaSet.MediaItem> iterator = item.media.iterator();
    while(iterator.hasNext())
    {
        iterator.next().duration = duration / 1000.0f;
    }
    item.lastPlayedPosition = position;

    notifyListeners(new ListenerCallback() {
        @Override
        public void call(Listener listener) {
            listener.onPositionChanged(item, position, duration);
        }
    });
}

private void updateDurationAndPlaying()
{
    int prevDuration = duration;
    boolean prevPlaying = playingFlag;

    // On cast the duration is read only while the device plays this item; otherwise the old value
    // stays.
    if(castMode)
    {
        if(this.isCastingItem())
        {
            duration = CurrentHandlerHolder.getDuration();
        }
    }
    else
    {
        duration = (int)player.getDuration();
    }
    playingFlag = isLongEnough();

    // Notification and observers refresh only when the duration or the long-enough flag changed.
    if(prevDuration != duration || prevPlaying != playingFlag)
    {
        refreshNotification();
        notifyChange();
    }
}

private void updateLoadingState()
{
    boolean wasLoading = loading;

    // Finished, stopped and error states never show loading. Otherwise a buffering player, local or
    // remote, means loading.
    if(playerState == PlaybackState.Error || playerState == PlaybackState.PlaybackCompleted || playerState == PlaybackState.Stopped)
    {
        loading = false;
    }
    else if(isLocalPlayback())
    {
        loading = getPlayer().getPlaybackState() == Player.STATE_BUFFERING;
    }
    else
    {
        loading = CurrentHandlerHolder.getPlayerState() == MediaStatus.PLAYER_STATE_BUFFERING;
    }

    if(wasLoading != loading)
    {
        notifyChange();
    }
}

private void setBufferedPercent(int value)
{
    // Listeners get getPlayerBufferedPercent, which is 100 in cast mode regardless of the value
    // stored.
    bufferedPercent = value;
    final PlaybackController controller = this;
    notifyListeners(new ListenerCallback() {
        @Override
        public void call(Listener listener) {listener.onBufferedChanged(controller.getPlayerBufferedPercent());
        }
    });
}

public void setPlayerState(final PlaybackState state)
{
    // Setting the same state again notifies nobody; code that must change state silently writes
    // playerState directly instead.
    if(playerState != state)
    {
        Log.d(TAG, "Notifying listeners of state change: " + playerState + "-->" + state);
        playerState = state;
        notifyListeners(new ListenerCallback() {
            @Override
            public void call(Listener listener) {
                listener.onPlayerStateChanged(state);
            }
        });
        notifyChange();
    }
}

public void stopAndClear()
{
    // Like stopPlayback(false), but the move to Idle is broadcast.
    this.stopPlayback(true);
}

private void stopPlayback(boolean notifyState)
{
    // Foreground status is always dropped, even if the state below is not reset.
    bufferedPercent = 0;
    scanStart = 0;
    stopService();

    // A seek is turned into Prepared first so that the state check below accepts it.
    if(playerState == PlaybackState.Seeking)
    {
        playerState = PlaybackState.Prepared;
    }

    // End and PlaybackLocationChanged are not reset here.
    if(playerState == PlaybackState.Idle ||
            playerState == PlaybackState.Prepared ||
            playerState == PlaybackState.Preparing ||
            playerState == PlaybackState.Started ||
            playerState == PlaybackState.Paused ||
            playerState == PlaybackState.Stopped ||
            playerState == PlaybackState.PlaybackCompleted ||
            playerState == PlaybackState.Error)
    {
        if(!castMode)
        {
            player.stop();
            player.setPlayWhenReady(false);

            if(mediaSessionCompat != null && mediaSessionCompat.mediaSession != null)
            {
                mediaSessionCompat.mediaSession.setActive(false);
            }
        }

        if(notifyState)
        {
            setPlayerState(PlaybackState.Idle);
        }
        else
        {
            playerState = PlaybackState.Idle;
        }
        updateLoadingState();
    }
}

public void stopService()
{
    // Only drops foreground status; the service stays bound.
    if(playbackService != null)
    {
        playbackService.setForegroundState(false);
    }
}

/**
 * Stops and unbinds the service and unregisters lock-screen controls; bindService can connect
 * again later.
 */
private void stopPlaybackService()
{
    if(playbackService != null)
    {
        playbackService.removeNotification();
        playbackService.stopSelf();
    }

    if(serviceBound)
    {
        TheChurchApp.getAppContext().unbindService(PlaybackController.instance.serviceConnection);
        serviceBound = false;
    }
    updateRemoteControl(null);
}

private void updateNotificationButton(int res)
{
    if(playbackService != null)
    {
        playbackService.updateActionButton(res);
    }
}

private void bindService()
{
    // Binding is asynchronous; playbackService is filled only when onServiceConnected runs.
    if(playbackService == null)
    {
        Context context = TheChurchApp.getAppContext();
        Intent intent = new Intent(context, MediaPlaybackService.class);
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
}

/**
 * Called when the app closes. With no session active and no audio focus lost or held for ducking,
 * it saves, unhooks the cast listener, stops the service, releases the player and clears the
 * singleton. An active session is only saved.
 */
public static void releaseIfUnused()
{
    if(instance == null)
    {
        return;
    }

    if(!getInstance().isSessionActive() && !getInstance().audioFocusManager.lostFocus && !getInstance().audioFocusManager.canDuck)
    {
        instance.saveState();
        clearStateListener();
        instance.stopPlaybackService();

        Log.d(TAG, "Releasing Audio Player as the app is closing and it's not in use");
        Log.d(TAG, "mediaPlayer.release");

        instance.stop();
        instance.player.removeListener(instance);
        instance.player.release();

        if(instance.mediaSessionCompat != null)
        {
            instance.mediaSessionCompat.setPlayer(null);
        }
        instance.mediaSessionCompat = null;
        instance.playerState = PlaybackState.End;
        instance.listeners = null;
        instance.dataSourceFactory = null;
        instance.albumArt = null;
        instance.setPlaylist(null);
        instance.currentIndex = 0;
        instance.remoteControlClient = null;
        // The next getInstance builds a new controller, copying in persistentListeners.
        instance = null;
    }
    else if(getInstance().isSessionActive())
    {
        instance.saveState();
    }
}

public static void clearStateListener()
{
    if(instance == null)
    {
        return;
    }

    // Unregisters the cast listener so that a later refreshCastState registers a new one.
    if(getInstance().castListener != null)
    {
        CurrentHandlerHolder.removeListener(getInstance().castListener);
        getInstance().castListener = null;
    }
}

public void updateInPipState()
{
    // Picture-in-picture is possible only on the media screen, locally, in video mode and while
    // busy. The activity is told only when this changes.
    boolean canEnterPip = TheChurchApp.getCurrentActivity() instanceof MediaActivity && !castMode && videoMode && isBusy();
    boolean wasInPip = inPictureInPicture;
    inPictureInPicture = canEnterPip;

    if(canEnterPip != wasInPip && TheChurchApp.getCurrentActivity() instanceof MediaActivity)
    {
        ((MediaActivity)TheChurchApp.getCurrentActivity()).onPictureInPictureChanged(inPictureInPicture);
    }
}
//endregion

//region Media Button Controls
private static class SeekCallback extends DefaultControlDispatcher
{
    /**
     * Routes session seek and play or pause commands to the controller instead of the player.
     */
    public SeekCallback()
    {
    }

    /**
     * Window index is ignored, and the position is narrowed to int milliseconds.
     */
    @Override
    public boolean dispatchSeekTo(Player player, int windowIndex, long positionMs)
    {
        getInstance().seekTo((int)positionMs);
        return true;
    }

    /**
     * The requested flag is ignored; every command toggles, so play and pause both flip the
     * current state.
     */
    @Override
    public boolean dispatchSetPlayWhenReady(Player player, boolean playWhenReady)
    {
        getInstance().togglePlayPause();
        return true;
    }
}

/**
 * Notification button that jumps back 15 seconds through the controller.
 */
private static class RewindAction implements com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector.CustomActionProvider
{
    @Override
    public void onCustomAction(Player player, ControlDispatcher controlDispatcher, String action, Bundle extras)
    {
        getInstance().rewind();
    }

    @Override
    public PlaybackStateCompat.CustomAction getCustomAction(Player player)
    {
        return new PlaybackStateCompat.CustomAction.Builder("custom_action_rewind", "Rewind", R.drawable.button_notification_rewind_15).build();
    }
}

/**
 * Notification button that jumps ahead 15 seconds through the controller.
 */
private static class FastForwardAction implements com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector.CustomActionProvider
{
    @Override
    public void onCustomAction(Player player, ControlDispatcher controlDispatcher, String action, Bundle extras)
    {
        getInstance().fastForward();
    }

    @Override
    public PlaybackStateCompat.CustomAction getCustomAction(Player player)
    {
        return new PlaybackStateCompat.CustomAction.Builder("custom_action_fast_forward", "Fast forward",  R.drawable.button_notification_fastforward_15).build();
    }
}
//endregion

//region Listener Controls
public void refreshNotification()
{
    // Makes the session connector ask MediaMetadataProvider again, picking up new art, titles or
    // duration.
    if(mediaSessionCompat != null)
    {
        mediaSessionCompat.invalidateMediaSessionMetadata();
    }
}

/**
 * The key must match the one from add: class name plus hashCode. The listener is removed from both
 * the active and persistent maps.
 */
public static void removeListener(Listener listener)
{
    if(listener == null)
    {
        return;
    }
    String key = listener.getClass().toString();
    key += Integer.toString(listener.hashCode());

    if(instance != null && getInstance().listeners.containsKey(key))
    {
        getInstance().listeners.remove(key);
    }

    if(persistentListeners.containsKey(key))
    {
        persistentListeners.remove(key);
    }
}

public static void addListener(Listener listener)
{
    PlaybackController.addListenerOptionallyPersistent(listener, false);
}

/**
 * Creates the controller if needed. A listener already present under its key is not replaced; the
 * persistent copy survives releaseIfUnused.
 */
public static void addListenerOptionallyPersistent(Listener listener, boolean optionallyPersistent)
{
    if(listener == null)
    {
        return;
    }
    String key = listener.getClass().toString();
    key += Integer.toString(listener.hashCode());

    if(!getInstance().listeners.containsKey(key))
    {
        getInstance().listeners.put(key, listener);
    }

    if(optionallyPersistent && !persistentListeners.containsKey(key))
    {
        persistentListeners.put(key, listener);
    }
}

/**
 * Builds the one-second progress loop. Each tick while playing pushes tracking, duration and
 * position, resets speed to 1 for live items, updates buffering, saves every 10 s and tracks every
 * 5 minutes. When not playing it stops rescheduling, so playback paths call run again to restart
 * it.
 */
private Runnable createProgressRunnable()
{
    // create runnable
    final WeakReference<PlaybackController> controllerWeak = new WeakReference<>(this);
    Runnable r = new Runnable()
    {
        @Override
        public void run()
        {
            PlaybackController controller = controllerWeak.get();
            if(controller == null)
            {
                return;
            }

            // dispatch position change
            if (isPlaying())
            {
                PlaylistItem item = controller.getCurrentItem();

                if (item != null)
                {
                    startProgressTracking();
                    updateDurationAndPlaying();
                    notifyPositionChanged(item);

                    //Reset Speed To Normal for live broadcasts
                    if(controller.getPlaybackSpeed() != 1.0f && controller.isLiveBroadcast())
                    {
                        controller.setPlaybackSpeed(1.0f);
                    }

                    //Update Buffered Percent
                    if(player.getBufferedPercentage() != bufferedPercent)
                    {
                        setBufferedPercent(player.getBufferedPercentage());
                    }

                    //Save in 10 Second Intervals
                    if(!saving && System.currentTimeMillis() > (savedStateTime+10000))
                    {
                        Log.d(TAG, "Saving media playback state at position: " + item.lastPlayedPosition);
                        saveState();
                    }

                    //Track Current Position every 5 minutes
                    if(!castMode && System.currentTimeMillis() > (lastTrackingTime + 300000))
                    {
                        trackCurrentPosition(item);
                    }
                }

                // requeue
                handler.postDelayed(this, 1000);
            }
        }
    };
    return r;
}

private void notifyListeners(ListenerCallback callback)
{
    // HashMap order is unspecified, so listeners are called in no fixed order; nothing happens
    // after release, when the map is null.
    if(listeners != null)
    {
        for (Map.Entry<String, Listener> entry : listeners.entrySet())
        {
            callback.call(entry.getValue());
        }
    }
}

private class ListenerCallback
{
    /**
     * Each notification site overrides this to call one Listener method.
     */
    public void call(Listener listener)
    {
        throw null;
    }
}

/**
 * Callbacks sent to every registered listener on buffering, position, state, scan, seek-complete
 * and local-deletion events.
 */
public interface Listener
{
    void onBufferedChanged(int percent);
    void onPositionChanged(PlaylistItem item, int position, int duration);
    void onPlayerStateChanged(PlaybackState state);
    void onScan(PlaybackController controller);
    void onSeekComplete(PlaybackController controller);
    void onLocalAudioItemDeleted(PlaylistItem playlistItem, PlaybackController controller);
}
//endregion
}
