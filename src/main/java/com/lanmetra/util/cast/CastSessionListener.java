/*
 * Bridges the Cast framework to a CastControlListener. Session events attach or detach the remote
 * media client, and that client's status updates become player-state calls. attach and detach keep
 * at most one RemoteMediaClient registration and reset the remembered state, so each new session
 * starts from unknown. Status updates track whether the receiver was playing before it went idle,
 * and pass that along with the state. Every callback first resolves the weak listener reference
 * and does nothing once the controller is gone.
 */
package com.lanmetra.util.cast;

import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.lanmetra.util.PlaybackState;

import java.lang.ref.WeakReference;

/**
 * Listens to the cast session and its remote media client and turns session starts and ends,
 * failures and status updates into CastControlListener calls. Registered through
 * CurrentHandlerHolder.addListener.
 */
public class CastSessionListener extends RemoteMediaClient.Callback implements SessionManagerListener<CastSession>
{
    // Held weakly so a released controller is not kept alive by the cast framework.
    private final WeakReference<CastControlListener> listenerRef;
    /**
     * The client this listener is registered with; only attach and detach change it.
     */
    private RemoteMediaClient remoteMediaClient;
    /**
     * The last state passed to the controller. It is reset to unknown so that the first status of
     * a new client always goes through.
     */
    private int lastPlayerState = MediaStatus.PLAYER_STATE_UNKNOWN;
    private boolean playWhenReady = false;

    public CastSessionListener(CastControlListener listener)
    {
        listenerRef = new WeakReference<>(listener);
    }

    /**
     * Switches the registration to the session's client. Passing the same client again does
     * nothing, so registerCallback never runs twice for it. A null session, or one without a
     * client, leaves the listener detached.
     */
    void attach(CastSession session)
    {
        RemoteMediaClient client = (session != null) ? session.getRemoteMediaClient() : null;

        if(client == remoteMediaClient)
        {
            return;
        }
        detach();
        remoteMediaClient = client;

        if(remoteMediaClient != null)
        {
            remoteMediaClient.registerCallback(this);
        }
    }

    void detach()
    {
        if(remoteMediaClient != null)
        {
            remoteMediaClient.unregisterCallback(this);
            remoteMediaClient = null;
        }
        // Cleared even when no client was attached, so a later session never inherits the old
        // playback flag.
        lastPlayerState = MediaStatus.PLAYER_STATE_UNKNOWN;
        playWhenReady = false;
    }

    //region RemoteMediaClient.Callback
    @Override
    public void onStatusUpdated()
    {
        CastControlListener listener = listenerRef.get();
        if(listener == null || remoteMediaClient == null)
        {
            return;
        }

        int state = remoteMediaClient.getPlayerState();

        // playWhenReady tells whether the receiver was playing (or buffering to play) before it went
        // idle, so an idle state right after playback counts as the end of the item.
        if(state == MediaStatus.PLAYER_STATE_PLAYING || state == MediaStatus.PLAYER_STATE_BUFFERING)
        {
            playWhenReady = true;
        }
        else if(state == MediaStatus.PLAYER_STATE_PAUSED)
        {
            playWhenReady = false;
        }

        // Idle is passed on every update, even when repeated; other states are passed only when
        // they change. Example: the updates playing, playing, paused, idle, idle give playing,
        // paused, idle, idle, and the second idle carries playWhenReady false.
        if(state != lastPlayerState || state == MediaStatus.PLAYER_STATE_IDLE)
        {
            lastPlayerState = state;
            listener.onRemotePlayerStateChanged(state, playWhenReady);
        }

        if(state == MediaStatus.PLAYER_STATE_IDLE)
        {
            // Reset after reporting, so only the first idle after playback carries true.
            playWhenReady = false;
        }
    }
    //endregion

    //region SessionManagerListener
    @Override
    public void onSessionStarted(CastSession session, String sessionId)
    {
        // The client is attached before the controller hears of cast mode, so this session's
        // status updates already reach onStatusUpdated.
        attach(session);
        CastControlListener listener = listenerRef.get();
        if(listener != null)
        {
            listener.onCastModeChanged(true);
        }
    }

    @Override
    public void onSessionResumed(CastSession session, boolean wasSuspended)
    {
        attach(session);
        CastControlListener listener = listenerRef.get();
        if(listener != null)
        {
            listener.onCastModeChanged(true);
        }
    }

    @Override
    public void onSessionEnded(CastSession session, int error)
    {
        // Detached first, so no further status updates from the ended session reach the
        // controller.
        detach();
        CastControlListener listener = listenerRef.get();
        if(listener != null)
        {
            listener.onCastModeChanged(false);
        }
    }

    @Override
    public void onSessionStartFailed(CastSession session, int error)
    {
        detach();
        CastControlListener listener = listenerRef.get();
        if(listener != null)
        {
            listener.onCastError();
        }
    }

    @Override
    public void onSessionResumeFailed(CastSession session, int error)
    {
        detach();
        CastControlListener listener = listenerRef.get();
        if(listener != null)
        {
            listener.onCastError();
        }
    }

    @Override
    public void onSessionSuspended(CastSession session, int reason)
    {
        // The connection to the receiver is lost for now, so the local state is paused until the
        // session resumes or ends.
        CastControlListener listener = listenerRef.get();
        if(listener != null)
        {
            listener.onPlaybackStateRequested(PlaybackState.Paused);
        }
    }

    /**
     * Left empty; state changes are handled once the start, resume or end outcome arrives.
     */
    @Override
    public void onSessionStarting(CastSession session)
    {
    }

    @Override
    public void onSessionEnding(CastSession session)
    {
    }

    @Override
    public void onSessionResuming(CastSession session, String sessionId)
    {
    }
    //endregion
}
