/*
 * Callback contract driven by CastSessionListener, which calls these methods straight from Cast
 * session and remote-status events, and only while its weakly held listener still exists.
 */
package com.lanmetra.util.cast;

import com.lanmetra.util.PlaybackState;

/**
 * How the cast session layer tells the local playback controller about requested playback states,
 * errors, the remote player's state and switches between local and cast playback.
 */
public interface CastControlListener
{
    void onPlaybackStateRequested(PlaybackState state);

    void onPlayRequested();

    void onCastError();

    // state is a Cast MediaStatus player state (1 idle, 2 playing, 3 paused, 4 buffering)
    void onRemotePlayerStateChanged(int state, boolean playWhenReady);

    /**
     * True after a session starts or resumes, false after it ends.
     */
    void onCastModeChanged(boolean castMode);
}
