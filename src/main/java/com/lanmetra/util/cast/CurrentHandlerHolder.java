/*
 * Static, process-wide access to the Cast session and to two pieces of UI state. Each Cast call
 * looks up CastContext afresh and walks from context to session to remote media client, stopping
 * at the first missing or disconnected link. Callers therefore need no setup, except addListener
 * when they want events. loadMedia keeps the url it requested in pendingMediaUrl until the load
 * result arrives, which lets isCurrentMedia answer before the receiver reports the new item.
 * buildMediaMetadata also stores the last play id, which getSavedPlayId reads back.
 */
package com.lanmetra.util.cast;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.view.MenuItemCompat;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.images.WebImage;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.PlayTrackingData;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.dataObjects.MediaSet;
import com.lanmetra.thechurchapp.s_BCR84X.R;
import com.lanmetra.util.SharingData;
import com.lanmetra.widgets.showcase.ShowcaseContentHandler;

import java.net.URL;
import java.util.Locale;

/**
 * Process-wide holder for the Chromecast session (session listeners, remote transport controls and
 * the media playing on the receiver), the active showcase and a handler passed between activities.
 * Without a Cast framework (no Play services or no options provider) there is no route: the
 * session getters return null and every remote call does nothing.
 */
public final class CurrentHandlerHolder
{
    private static final String TAG = "CurrentHandlerHolder";

    /**
     * Holds whatever handler the last setCurrent stored. No type is enforced, so readers must cast
     * it themselves.
     */
    private static Object current = null;
    private static ShowcaseContentHandler showcaseHandler = null;
    /**
     * The play id of the most recent metadata built with one; no code here clears it.
     */
    private static String savedPlayId = null;
    /**
     * The url of the latest loadMedia call, held until its load result arrives.
     */
    private static String pendingMediaUrl = null;

    private CurrentHandlerHolder()
    {
    }

    //region Handler hand-off
    public static Object getCurrent()
    {
        return current;
    }

    public static void setCurrent(Object handler)
    {
        current = handler;
    }

    public static void clear()
    {
        current = null;
    }
    //endregion

    //region Showcase
    public static boolean isShowcaseActive()
    {
        return showcaseHandler != null;
    }

    public static ShowcaseContentHandler getShowcaseHandler()
    {
        return showcaseHandler;
    }

    public static void dismissShowcase()
    {
        showcaseHandler = null;
    }
    //endregion

    //region Cast session
    private static CastContext getCastContext()
    {
        try
        {
            // Looked up on each call and never cached here. A failing getSharedInstance becomes
            // null, which is the value every caller checks.
            return CastContext.getSharedInstance(TheChurchApp.getAppContext());
        }
        catch(RuntimeException e)
        {
            // No options provider in the manifest or no Play services on this device.
            return null;
        }
    }

    private static CastSession getSession()
    {
        CastContext context = getCastContext();
        return (context != null) ? context.getSessionManager().getCurrentCastSession() : null;
    }

    private static RemoteMediaClient getRemoteMediaClient()
    {
        CastSession session = getSession();
        // A session that exists but is not connected yields no client, so the remote controls do
        // nothing then.
        return (session != null && session.isConnected()) ? session.getRemoteMediaClient() : null;
    }

    public static boolean isAvailable()
    {
        return getCastContext() != null;
    }

    public static boolean isCasting()
    {
        CastSession session = getSession();
        return session != null && session.isConnected();
    }

    public static void addListener(CastSessionListener listener)
    {
        CastContext context = getCastContext();
        if(context == null || listener == null)
        {
            return;
        }
        context.getSessionManager().addSessionManagerListener(listener, CastSession.class);
        // Attaching right away means a session already running before registration is followed
        // too.
        listener.attach(getSession());
    }

    public static void removeListener(CastSessionListener listener)
    {
        CastContext context = getCastContext();
        if(listener == null)
        {
            return;
        }
        if(context != null)
        {
            context.getSessionManager().removeSessionManagerListener(listener, CastSession.class);
        }
        // Detached even without a CastContext, so the client callback is dropped in every case.
        listener.detach();
    }

    // playerType is a CastDevice capability, for example 1 (CAPABILITY_VIDEO_OUT).
    public static boolean supportsPlayerType(int playerType)
    {
        CastSession session = getSession();
        // Only a connected session's device is asked; no session or no device gives false.
        CastDevice device = (session != null && session.isConnected()) ? session.getCastDevice() : null;
        return device != null && device.hasCapability(playerType);
    }
    //endregion

    //region Remote player
    public static boolean isPlaying()
    {
        RemoteMediaClient client = getRemoteMediaClient();
        return client != null && client.isPlaying();
    }

    public static void pause()
    {
        RemoteMediaClient client = getRemoteMediaClient();
        if(client != null)
        {
            client.pause();
        }
    }

    public static int getPosition()
    {
        RemoteMediaClient client = getRemoteMediaClient();
        // Milliseconds, narrowed from the long stream position to int. It is 0 when nothing is
        // casting, the same value as the start of an item.
        return (client != null) ? (int)client.getApproximateStreamPosition() : 0;
    }

    public static void seekTo(int ms)
    {
        RemoteMediaClient client = getRemoteMediaClient();
        if(client != null)
        {
            client.seek(new MediaSeekOptions.Builder().setPosition(ms).build());
        }
    }

    public static int getDuration()
    {
        RemoteMediaClient client = getRemoteMediaClient();
        // -1 when no client is connected; otherwise the receiver's duration narrowed to int.
        return (client != null) ? (int)client.getStreamDuration() : -1;
    }

    // A Cast MediaStatus player state: 0 unknown, 1 idle, 2 playing, 3 paused, 4 buffering.
    public static int getPlayerState()
    {
        RemoteMediaClient client = getRemoteMediaClient();
        return (client != null) ? client.getPlayerState() : MediaStatus.PLAYER_STATE_UNKNOWN;
    }

    public static MediaStatus getRemoteMediaStatus()
    {
        RemoteMediaClient client = getRemoteMediaClient();
        return (client != null) ? client.getMediaStatus() : null;
    }

    /**
     * True when the receiver holds the media with this url. With includePending, media this app has
     * asked the receiver to load also counts before the receiver reports it.
     */
    public static boolean isCurrentMedia(String url, boolean includePending)
    {
        // A null url never matches, not even a null pending url.
        if(url == null)
        {
            return false;
        }
        RemoteMediaClient client = getRemoteMediaClient();
        if(client == null)
        {
            return false;
        }
        // The receiver's content id is checked first, and the pending url only counts with
        // includePending. Example: loadMedia(A) was just called and the receiver still holds B.
        // Then isCurrentMedia(A, true) is true and isCurrentMedia(A, false) is false.
        MediaInfo info = client.getMediaInfo();
        if(info != null && url.equals(info.getContentId()))
        {
            return true;
        }
        return includePending && url.equals(pendingMediaUrl);
    }

    public static boolean isCastingUrl(String url)
    {
        return isCasting() && isCurrentMedia(url, false);
    }

    public static void loadMedia(String url, MediaMetadata metadata, boolean autoPlay, int positionMs)
    {
        RemoteMediaClient client = getRemoteMediaClient();
        if(client == null || url == null)
        {
            return;
        }

        // Without metadata the item is sent as a music track, which also makes contentTypeFor fall
        // back to audio/mpeg.
        int mediaType = (metadata != null) ? metadata.getMediaType() : MediaMetadata.MEDIA_TYPE_MUSIC_TRACK;
        MediaInfo info = new MediaInfo.Builder(url)
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setContentType(contentTypeFor(url, mediaType))
                .setMetadata(metadata)
                .build();
        // A negative position starts from 0; for example, -500 becomes 0.
        MediaLoadOptions options = new MediaLoadOptions.Builder()
                .setAutoplay(autoPlay)
                .setPlayPosition(Math.max(positionMs, 0))
                .build();

        final String loadUrl = url;
        // Set before load is sent, so isCurrentMedia(url, true) matches at once.
        pendingMediaUrl = loadUrl;
        client.load(info, options).setResultCallback(new ResultCallback<RemoteMediaClient.MediaChannelResult>()
        {
            @Override
            public void onResult(RemoteMediaClient.MediaChannelResult result)
            {
                // Once the load has completed or failed, the receiver's own status is what counts.
                if(loadUrl.equals(pendingMediaUrl))
                {
                    // Cleared only when it still names this load's url. After load A and then load
                    // B, A's result leaves B pending.
                    pendingMediaUrl = null;
                }
            }
        });
    }

    /**
     * Only the url's path decides, lower-cased, so a query cannot interfere: a path ending in
     * index.M3U8 followed by ?t=1 is still HLS. Without a known manifest ending, MOVIE items get
     * video/mp4 and all others get audio/mpeg.
     */
    private static String contentTypeFor(String url, int mediaType)
    {
        String path = Uri.parse(url).getPath();
        // A url without a path is treated as an empty path, which falls through to the media-type
        // default.
        path = (path != null) ? path.toLowerCase(Locale.US) : "";

        if(path.endsWith(".m3u8"))
        {
            return "application/x-mpegURL";
        }
        if(path.endsWith(".mpd"))
        {
            return "application/dash+xml";
        }
        if(path.endsWith(".ism") || path.endsWith("/manifest"))
        {
            return "application/vnd.ms-sstr+xml";
        }
        return (mediaType == MediaMetadata.MEDIA_TYPE_MOVIE) ? "video/mp4" : "audio/mpeg";
    }

    /**
     * Builds the receiver metadata for an item. mediaType is 1 (movie) for video and 3 (music
     * track) for audio. The play id is kept, so the player can report it while it is not active
     * itself.
     */
    public static MediaMetadata buildMediaMetadata(int mediaType, String sapId, String title, String subtitle, MediaSet media, ImageSet albumArt, PlayTrackingData playTrackingData, SharingData sharingData)
    {
        MediaMetadata metadata = new MediaMetadata(mediaType);

        // Only non-null values are written, so an absent field is missing from the metadata rather
        // than stored empty.
        if(title != null)
        {
            metadata.putString(MediaMetadata.KEY_TITLE, title);
        }
        if(subtitle != null)
        {
            metadata.putString(MediaMetadata.KEY_SUBTITLE, subtitle);
        }
        if(sapId != null)
        {
            // sapId, playId and shareUrl are custom keys; a receiver sees them only if it reads
            // them by these names.
            metadata.putString("sapId", sapId);
        }
        if(playTrackingData != null && playTrackingData.playId != null)
        {
            metadata.putString("playId", playTrackingData.playId);
            // Overwritten each time metadata with a play id is built, whether or not that media is
            // then loaded.
            savedPlayId = playTrackingData.playId;
        }
        if(sharingData != null && sharingData.getDefaultUrl() != null)
        {
            metadata.putString("shareUrl", sharingData.getDefaultUrl());
        }

        if(albumArt != null)
        {
            for(int width : CastImageSizes.IMAGE_WIDTHS)
            {
                // One image is requested per entry of IMAGE_WIDTHS, in that order, with height 0.
                // Widths without a URL are skipped, so the list may hold fewer than three images.
                URL url = albumArt.getOptimalUrl(width, 0, null);
                if(url != null)
                {
                    metadata.addImage(new WebImage(Uri.parse(url.toString())));
                }
            }
        }
        return metadata;
    }

    public static String getSavedPlayId()
    {
        return savedPlayId;
    }
    //endregion

    //region UI
    /**
     * Puts the cast button into the menu (once) with the route selector of the cast session, tinted
     * white for the media player's dark bar.
     */
    public static void themeMenu(Menu menu, Context context)
    {
        if(menu == null || context == null || !isAvailable())
        {
            return;
        }

        // An existing item is reused, so repeated calls on the same menu never add a second cast
        // button.
        MenuItem item = menu.findItem(R.id.media_route_menu_item);
        if(item == null)
        {
            item = menu.add(Menu.NONE, R.id.media_route_menu_item, Menu.NONE, androidx.mediarouter.R.string.mr_button_content_description);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            // The action provider is set only when the item is created here; an item that comes
            // from the menu's own resources keeps whatever provider it has.
            MenuItemCompat.setActionProvider(item, new TintableMediaRouteActionProvider(context));
        }

        try
        {
            // Runs on every call, also for an existing item. A failure is only logged, and the
            // menu stays as it is.
            CastButtonFactory.setUpMediaRouteButton(context, menu, R.id.media_route_menu_item);
        }
        catch(RuntimeException e)
        {
            Log.d(TAG, "Unable to set up the cast button: " + e.getMessage());
        }
    }
    //endregion
}
