package com.lanmetra.util;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import com.lanmetra.thechurchapp.TheChurchApp;

import java.lang.ref.WeakReference;

/**
 * Pauses, stops, resumes and ducks playback as the app loses or regains audio focus.
 */

public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
	/**
	 * Weak references let the player be collected while this helper is still registered with
	 * AudioManager.
	 */
	public WeakReference<PlaybackControl> listenerRef = null;
	public WeakReference<FocusCondition> conditionRef = null;

	private boolean focusHeld = false;

	public boolean canDuck = false; // If focus is only temporarily or partially lost

	public boolean lostFocus = false;

	private boolean resumeOnGain = false; // If we should resume playing when focus is regained

	public interface PlaybackControl {
		public void setPlaybackState(PlaybackState state);
		public void setVolume(float volume); // float from 0-1
	}

	public interface FocusCondition {
		boolean isEnabled();
		boolean isFocusNeeded();
	}

	public void setPlaybackControl(PlaybackControl listener) {
		this.listenerRef = new WeakReference<PlaybackControl>(listener);
	}

	public void setFocusCondition(FocusCondition condition) {
		this.conditionRef = new WeakReference<FocusCondition>(condition);
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		// Both references must already be set. A focus change before the setters run throws a
		// NullPointerException.
		PlaybackControl listener = this.listenerRef.get();
		FocusCondition condition = this.conditionRef.get();
		if(listener == null || condition == null) return;

		if(!condition.isEnabled()) return;

		switch(focusChange) {
			case AudioManager.AUDIOFOCUS_GAIN:
				lostFocus = false;

				if(this.resumeOnGain) {
					listener.setPlaybackState(PlaybackState.Started);
					this.resumeOnGain = false;
				}

				// also handle partial (ducked) unduck after system sound
				if(condition.isFocusNeeded()) {
					listener.setVolume(1.0f);
				}

				break;

			// On a permanent loss playback is stopped, not paused. It restarts only if it was
			// playing and focus comes back.
			case AudioManager.AUDIOFOCUS_LOSS:
				lostFocus = true;

				if(condition.isFocusNeeded()) {
					this.resumeOnGain = true;
				}
				listener.setPlaybackState(PlaybackState.Stopped);

				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				lostFocus = true;

				if(condition.isFocusNeeded()) {
					this.resumeOnGain = true;
				}
				listener.setPlaybackState(PlaybackState.Paused);

				break;

			// While focus is ducked the volume drops to 10%. AUDIOFOCUS_GAIN restores it to full.
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				if(condition.isFocusNeeded()) {
					listener.setVolume(0.1f);
				}
		}
	}

	public void requestFocus() {
		// focusHeld prevents duplicate requests. It is set even when the request is denied, so the
		// next request is skipped until abandonFocus is called.
		if(this.focusHeld) return;

		this.focusHeld = true;

		AudioManager audioManager = (AudioManager)TheChurchApp.getAppContext().getSystemService(
				Context.AUDIO_SERVICE);

		int result = audioManager.requestAudioFocus(this,
				AudioManager.STREAM_MUSIC,
				AudioManager.AUDIOFOCUS_GAIN);
		if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			Log.d("AudioManager", "Could not get audio focus");
		}
	}

	public void abandonFocus() {
		if(!this.focusHeld) return;

		this.focusHeld = false;
		AudioManager audioManager = (AudioManager)TheChurchApp.getAppContext().getSystemService(
				Context.AUDIO_SERVICE);
		audioManager.abandonAudioFocus(this);
	}
}
