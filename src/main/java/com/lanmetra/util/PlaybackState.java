/*
 * Plain enum with no fields or transition rules; reordering the constants changes their ordinal()
 * values and the order that values() returns.
 */
package com.lanmetra.util;

/**
 * States of the media player: the MediaPlayer-like lifecycle plus a move of playback between the
 * device and a cast receiver (PlaybackLocationChanged). End is the state of a released player.
 */
public enum PlaybackState
{
    Idle,
    Preparing,
    Prepared,
    Started,
    Paused,
    Stopped,
    Seeking,
    PlaybackCompleted,
    PlaybackLocationChanged,
    Error,
    End
}
