/*
 * Paces AudioTrack under Robolectric. While the track plays, the head position advances with
 * elapsed wall-clock time, and it is capped at what the parent shadow counts as written. Writes
 * are refused while the written-but-unplayed frames fill the buffer.
 */
package com.lanmetra.thechurchapp;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

import java.nio.ByteBuffer;

/**
 * The phone's speaker behind {@link AudioTrack}: it plays what the player writes at ten times the
 * sound's speed while the track plays, and takes no more than its buffer holds. (Robolectric's own
 * track takes any amount and counts it played at once, so a clip would be over as it starts.)
 */
@Implements(AudioTrack.class)
public class ShadowSpeaker extends ShadowAudioTrack {
    private static final int SPEED = 10;
    @RealObject private AudioTrack track;
    private long playedFrames;
    private long lastNanos;

    @Implementation
    @Override
    protected int getPlaybackHeadPosition() {
        long now = System.nanoTime();
        if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING && lastNanos != 0) {
            // Frames gained are elapsed ns × sample rate × 10 / 1e9; at 44100 Hz, 1 ms gives 441
            // frames. The first reading only sets lastNanos, because 0 means there is no earlier
            // reading.
            playedFrames += (now - lastNanos) * track.getSampleRate() * SPEED / 1_000_000_000L;
        }
        lastNanos = now;
        // Never ahead of what was written, so a track that has caught up stays at its written
        // count until more arrives.
        playedFrames = Math.min(playedFrames, super.getPlaybackHeadPosition());
        return (int) playedFrames;
    }

    private boolean full() {
        // Written frames minus played frames. Once that reaches the buffer size, the writes below
        // return 0, so the player must wait for playback to free room.
        return super.getPlaybackHeadPosition() - getPlaybackHeadPosition() >= track.getBufferSizeInFrames();
    }

    @Implementation
    @Override
    protected int native_write_byte(byte[] audioData, int offsetInBytes, int sizeInBytes, int format, boolean isBlocking) {
        return full() ? 0 : super.native_write_byte(audioData, offsetInBytes, sizeInBytes, format, isBlocking);
    }

    @Implementation
    @Override
    protected int native_write_native_bytes(ByteBuffer audioData, int positionInBytes, int sizeInBytes, int format, boolean blocking) {
        return full() ? 0 : super.native_write_native_bytes(audioData, positionInBytes, sizeInBytes, format, blocking);
    }

    @Implementation
    @Override
    protected void flush() {
        super.flush();
        // Played frames start over at 0 along with the flushed data.
        playedFrames = 0;
    }
}
