/*
 * Builds a React Native map snapshot of the current playback from the PlaybackController
 * singleton. Every call reads the controller afresh and creates a new map, so callers can keep or
 * change it freely. Item-level fields come from the current playlist item, and player-level fields
 * come from the controller. The two aliases below return exactly this snapshot.
 */
package com.lanmetra.thechurchapp.media

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.lanmetra.util.ApplicationInstance
import com.lanmetra.util.PlaybackState

import com.lanmetra.util.cast.CurrentHandlerHolder

class PlaybackParams {
    companion object {
        fun buildPlaybackParams(): WritableMap {
            val mediaPlayback = PlaybackController.getInstance()
            // With no current item, every item-derived field (playId, short code, customid,
            // savedStateKey) comes out null.
            val currentPlaylistItem = mediaPlayback?.currentItem
            val playbackParams = Arguments.createMap()
            val playIdString = currentPlaylistItem?.playTrackingData?.playId
            //if we are not active, use the saved playId
            val playId = if (mediaPlayback.isActiveState) playIdString else CurrentHandlerHolder.getSavedPlayId()
            playbackParams.putString("appKey", ApplicationInstance.getCurrentInstance().appKey)
            // Only playId is coerced to an empty string; the other string fields may be null in
            // the map.
            playbackParams.putString("playId", playId ?: "")
            playbackParams.putString("mediaItemShortCode", currentPlaylistItem?.activeMediaItemSapId)
            playbackParams.putString("customid", currentPlaylistItem?.activeMediaItemCustomId)
            // Duration and position are milliseconds, per the key names; playlistIndex is the
            // controller's current index.
            playbackParams.putInt("durationMsec", mediaPlayback.duration)
            playbackParams.putInt("positionMsec", mediaPlayback.position)
            playbackParams.putInt("playlistIndex", mediaPlayback.currentIndex)
            // isComplete, isLoading and isSeeking each test one playerState value, so at most one
            // of them is true.
            playbackParams.putBoolean("isComplete", mediaPlayback.playerState == PlaybackState.PlaybackCompleted)
            playbackParams.putBoolean("isLiveStream", mediaPlayback.isLiveBroadcast)
            playbackParams.putBoolean("isLoading", mediaPlayback.playerState == PlaybackState.Preparing)
            playbackParams.putBoolean("isPlaying", mediaPlayback.isPlaying)
            // The key names differ from their sources: isSeekable comes from isLongEnough, and
            // isBuffering comes from the controller's isLoading, not from the isLoading key above.
            playbackParams.putBoolean("isSeekable", mediaPlayback.isLongEnough)
            playbackParams.putBoolean("isSeeking", mediaPlayback.playerState == PlaybackState.Seeking)
            playbackParams.putBoolean("isBuffering", mediaPlayback.isLoading)
            // isVideo is taken from videoMode.
            playbackParams.putBoolean("isVideo", mediaPlayback.videoMode)
            playbackParams.putString("savedStateKey", currentPlaylistItem?.savedStateKey)
            // Comes from canShowVideo(), independent of the current videoMode.
            playbackParams.putBoolean("isAudioVideoSwitchEnabled", mediaPlayback.canShowVideo())
            return playbackParams
        }

        // The same snapshot, read key by key into the headless progress task's extras.
        fun getPlaybackMap(): ReadableMap = buildPlaybackParams()

        // The same snapshot, handed to a React Native callback.
        fun playbackStateInfo(): WritableMap = buildPlaybackParams()
    }
}
