/*
 * Stand-in for ExoPlayer's extension-mediasession MediaSessionConnector at the 2.14 API
 * (com.google.android.exoplayer:extension-mediasession is served only at 2.19.1, whose API does not
 * fit the app). Only the members media/PlaybackController.java calls: it keeps the session's
 * playback state and metadata in step with the player, and hands the session's transport controls
 * and custom actions to the player through the ControlDispatcher and the custom action providers.
 */
package com.google.android.exoplayer2.ext.mediasession;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ControlDispatcher;
import com.google.android.exoplayer2.DefaultControlDispatcher;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.util.Util;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Connects a {@link MediaSessionCompat} to a {@link Player}. */
public final class MediaSessionConnector {

    /** Provides the {@link MediaMetadataCompat} of the player's current item. */
    public interface MediaMetadataProvider {
        /**
         * Gets the metadata of the current item, or null for none.
         *
         * @param player The player connected to the media session.
         */
        MediaMetadataCompat getMetadata(Player player);
    }

    /** Provides a {@link PlaybackStateCompat.CustomAction} and handles it when the session receives it. */
    public interface CustomActionProvider {
        /**
         * Called when the custom action this provider offers is sent to the media session.
         *
         * @param player The player connected to the media session.
         * @param controlDispatcher The dispatcher for changes to the player.
         * @param action The name of the action.
         * @param extras The extras the action was sent with.
         */
        void onCustomAction(Player player, ControlDispatcher controlDispatcher, String action, @Nullable Bundle extras);

        /**
         * Returns the action to add to the playback state, or null to offer none for now.
         *
         * @param player The player connected to the media session.
         */
        @Nullable
        PlaybackStateCompat.CustomAction getCustomAction(Player player);
    }

    /**
     * ExoPlayer's connector also puts setting the repeat and shuffle modes among its base actions;
     * this stub offers neither, and its callback handles neither.
     */
    private static final long BASE_PLAYBACK_ACTIONS =
            PlaybackStateCompat.ACTION_PLAY_PAUSE
                    | PlaybackStateCompat.ACTION_PLAY
                    | PlaybackStateCompat.ACTION_PAUSE
                    | PlaybackStateCompat.ACTION_STOP;

    private static final MediaMetadataCompat METADATA_EMPTY = new MediaMetadataCompat.Builder().build();

    /** The wrapped session. */
    public final MediaSessionCompat mediaSession;

    private final ComponentListener componentListener;
    private final Map<String, CustomActionProvider> customActionMap;

    private ControlDispatcher controlDispatcher;
    private CustomActionProvider[] customActionProviders;
    /**
     * No provider is set at construction, so this stub publishes empty metadata until one is
     * given, unlike ExoPlayer's connector, which starts with a DefaultMediaMetadataProvider that
     * reads the session's controller.
     */
    @Nullable private MediaMetadataProvider mediaMetadataProvider;
    @Nullable private Player player;

    /**
     * Creates an instance that takes the transport controls of the given session.
     *
     * @param mediaSession The session to connect to a player.
     */
    public MediaSessionConnector(MediaSessionCompat mediaSession) {
        this.mediaSession = mediaSession;
        Looper looper = Util.getCurrentOrMainLooper();
        componentListener = new ComponentListener();
        customActionMap = Collections.synchronizedMap(new LinkedHashMap<>());
        controlDispatcher = new DefaultControlDispatcher();
        customActionProviders = new CustomActionProvider[0];
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mediaSession.setCallback(componentListener, new Handler(looper));
    }

    /**
     * Sets the player to connect to the session, or null to disconnect. The session's playback
     * state and metadata are updated at once and then on every change of the player.
     */
    public void setPlayer(@Nullable Player player) {
        if (this.player != null) {
            this.player.removeListener(componentListener);
        }
        this.player = player;
        if (player != null) {
            player.addListener(componentListener);
        }
        invalidateMediaSessionPlaybackState();
        invalidateMediaSessionMetadata();
    }

    /** Sets the dispatcher that carries out the session's transport controls on the player. */
    public void setControlDispatcher(@Nullable ControlDispatcher controlDispatcher) {
        if (this.controlDispatcher != controlDispatcher) {
            this.controlDispatcher = controlDispatcher == null ? new DefaultControlDispatcher() : controlDispatcher;
        }
    }

    /** Sets the custom action providers whose actions are offered in the playback state. */
    public void setCustomActionProviders(@Nullable CustomActionProvider... customActionProviders) {
        this.customActionProviders = customActionProviders == null ? new CustomActionProvider[0] : customActionProviders;
        invalidateMediaSessionPlaybackState();
    }

    /** Sets the provider of the session's metadata, or null to publish empty metadata. */
    public void setMediaMetadataProvider(@Nullable MediaMetadataProvider mediaMetadataProvider) {
        if (this.mediaMetadataProvider != mediaMetadataProvider) {
            this.mediaMetadataProvider = mediaMetadataProvider;
            invalidateMediaSessionMetadata();
        }
    }

    /** Asks the metadata provider again and publishes its metadata on the session. */
    public void invalidateMediaSessionMetadata() {
        MediaMetadataCompat metadata = null;
        if (player != null && mediaMetadataProvider != null) {
            metadata = mediaMetadataProvider.getMetadata(player);
        }
        mediaSession.setMetadata(metadata != null ? metadata : METADATA_EMPTY);
    }

    private void invalidateMediaSessionPlaybackState() {
        PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder();
        Player player = this.player;
        if (player == null) {
            builder.setActions(0).setState(PlaybackStateCompat.STATE_NONE, 0, 0, 0);
            mediaSession.setPlaybackState(builder.build());
            return;
        }

        Map<String, CustomActionProvider> currentActions = new LinkedHashMap<>();
        for (CustomActionProvider provider : customActionProviders) {
            PlaybackStateCompat.CustomAction customAction = provider.getCustomAction(player);
            if (customAction != null) {
                currentActions.put(customAction.getAction(), provider);
                builder.addCustomAction(customAction);
            }
        }
        synchronized (customActionMap) {
            customActionMap.clear();
            customActionMap.putAll(currentActions);
        }

        ExoPlaybackException playerError = player.getPlayerError();
        int sessionPlaybackState = playerError != null
                ? PlaybackStateCompat.STATE_ERROR
                : getMediaSessionPlaybackState(player.getPlaybackState(), player.getPlayWhenReady());
        // This stub always sets an unknown-error code with the exception's message, whereas
        // ExoPlayer's connector sets an error message only through an error message provider.
        if (playerError != null) {
            builder.setErrorMessage(PlaybackStateCompat.ERROR_CODE_UNKNOWN_ERROR, playerError.getMessage());
        }
        float playbackSpeed = player.isPlaying() ? player.getPlaybackParameters().speed : 0f;
        builder.setActions(buildPlaybackActions(player))
                .setBufferedPosition(player.getBufferedPosition())
                .setState(sessionPlaybackState, player.getCurrentPosition(), playbackSpeed,
                        android.os.SystemClock.elapsedRealtime());
        mediaSession.setPlaybackState(builder.build());
    }

    private long buildPlaybackActions(Player player) {
        long actions = BASE_PLAYBACK_ACTIONS;
        if (!player.getCurrentTimeline().isEmpty() && !player.isPlayingAd()) {
            if (player.isCurrentWindowSeekable()) {
                actions |= PlaybackStateCompat.ACTION_SEEK_TO;
                if (controlDispatcher.isFastForwardEnabled()) {
                    actions |= PlaybackStateCompat.ACTION_FAST_FORWARD;
                }
                if (controlDispatcher.isRewindEnabled()) {
                    actions |= PlaybackStateCompat.ACTION_REWIND;
                }
            }
            // Here, skipping is offered straight from the player's hasNext, hasPrevious and
            // seekability and is carried out by dispatchNext and dispatchPrevious. ExoPlayer's
            // connector offers skip actions only through a queue navigator, and this stub has
            // none.
            if (player.hasNext()) {
                actions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
            }
            if (player.hasPrevious() || player.isCurrentWindowSeekable()) {
                actions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
            }
        }
        return actions;
    }

    private static int getMediaSessionPlaybackState(@Player.State int exoPlayerPlaybackState, boolean playWhenReady) {
        switch (exoPlayerPlaybackState) {
            case Player.STATE_BUFFERING:
                return playWhenReady ? PlaybackStateCompat.STATE_BUFFERING : PlaybackStateCompat.STATE_PAUSED;
            case Player.STATE_READY:
                return playWhenReady ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;
            case Player.STATE_ENDED:
                return PlaybackStateCompat.STATE_STOPPED;
            case Player.STATE_IDLE:
            default:
                return PlaybackStateCompat.STATE_NONE;
        }
    }

    private boolean canDispatch(long action) {
        return player != null && (buildPlaybackActions(player) & action) != 0;
    }

    /** Listens to the player for changes and to the session for its transport controls. */
    private final class ComponentListener extends MediaSessionCompat.Callback implements Player.Listener {

        @Override
        public void onEvents(Player player, Player.Events events) {
            boolean invalidatePlaybackState = false;
            boolean invalidateMetadata = false;
            if (events.containsAny(Player.EVENT_TIMELINE_CHANGED, Player.EVENT_POSITION_DISCONTINUITY,
                    Player.EVENT_MEDIA_ITEM_TRANSITION)) {
                invalidatePlaybackState = true;
                invalidateMetadata = true;
            }
            if (events.containsAny(Player.EVENT_PLAYBACK_STATE_CHANGED, Player.EVENT_PLAY_WHEN_READY_CHANGED,
                    Player.EVENT_IS_PLAYING_CHANGED, Player.EVENT_PLAYBACK_PARAMETERS_CHANGED,
                    Player.EVENT_PLAYER_ERROR, Player.EVENT_REPEAT_MODE_CHANGED,
                    Player.EVENT_SHUFFLE_MODE_ENABLED_CHANGED)) {
                invalidatePlaybackState = true;
            }
            if (events.contains(Player.EVENT_MEDIA_METADATA_CHANGED)) {
                invalidateMetadata = true;
            }
            if (invalidatePlaybackState) {
                invalidateMediaSessionPlaybackState();
            }
            if (invalidateMetadata) {
                invalidateMediaSessionMetadata();
            }
        }

        @Override
        public void onPlay() {
            if (player == null) {
                return;
            }
            if (player.getPlaybackState() == Player.STATE_IDLE) {
                controlDispatcher.dispatchPrepare(player);
            } else if (player.getPlaybackState() == Player.STATE_ENDED) {
                controlDispatcher.dispatchSeekTo(player, player.getCurrentWindowIndex(), C.TIME_UNSET);
            }
            controlDispatcher.dispatchSetPlayWhenReady(player, true);
        }

        @Override
        public void onPause() {
            if (player != null) {
                controlDispatcher.dispatchSetPlayWhenReady(player, false);
            }
        }

        @Override
        public void onSeekTo(long positionMs) {
            if (canDispatch(PlaybackStateCompat.ACTION_SEEK_TO)) {
                controlDispatcher.dispatchSeekTo(player, player.getCurrentWindowIndex(), positionMs);
            }
        }

        @Override
        public void onFastForward() {
            if (canDispatch(PlaybackStateCompat.ACTION_FAST_FORWARD)) {
                controlDispatcher.dispatchFastForward(player);
            }
        }

        @Override
        public void onRewind() {
            if (canDispatch(PlaybackStateCompat.ACTION_REWIND)) {
                controlDispatcher.dispatchRewind(player);
            }
        }

        @Override
        public void onSkipToNext() {
            if (canDispatch(PlaybackStateCompat.ACTION_SKIP_TO_NEXT)) {
                controlDispatcher.dispatchNext(player);
            }
        }

        @Override
        public void onSkipToPrevious() {
            if (canDispatch(PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)) {
                controlDispatcher.dispatchPrevious(player);
            }
        }

        /**
         * Prepare, play-from, repeat and shuffle callbacks are not overridden, so they do nothing
         * in this stub, while ExoPlayer's connector passes them on to its playback preparer or to
         * the player.
         */
        @Override
        public void onStop() {
            if (player != null) {
                controlDispatcher.dispatchStop(player, /* reset= */ true);
            }
        }

        @Override
        public void onCustomAction(String action, @Nullable Bundle extras) {
            CustomActionProvider provider = customActionMap.get(action);
            if (player != null && provider != null) {
                provider.onCustomAction(player, controlDispatcher, action, extras);
                invalidateMediaSessionPlaybackState();
            }
        }
    }
}
