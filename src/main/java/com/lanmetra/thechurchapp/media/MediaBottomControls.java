/*
 * A bottom media-control bar that inflates its layout, binds it to the shared PlaybackController
 * instance and keeps the seek bar, time labels, play/pause and skip buttons, live badge, speed
 * button and an overflow action menu in step with playback. Updates arrive through
 * PlaybackController and PlaylistLibrary listener callbacks, local "playbackEvent" broadcasts, and
 * user touches on the seek bar and buttons, and most of these paths end in updateSeekBar and
 * updatePlayButton. Listeners and the receiver are registered on attach and removed on detach,
 * where both menus are dropped. lastPlaybackState decides when the action menu is rebuilt and the
 * brand color reapplied, and the controller's user-seeking flag, set during a drag, keeps player
 * position callbacks from overwriting the bar.
 */
package com.lanmetra.thechurchapp.media;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistLibrary;
import com.lanmetra.thechurchapp.s_BCR84X.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ColorUtil;
import com.lanmetra.util.FormatUtil;
import com.lanmetra.util.Analytics;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.util.PlaybackState;
import com.lanmetra.widgets.LiveBadge;
import com.lanmetra.widgets.BottomSheetListDialog;
import com.lanmetra.widgets.PopupItem;

import java.lang.ref.WeakReference;

import databinding.MediaBottomControlsBinding;

public class MediaBottomControls extends FrameLayout implements SeekBar.OnSeekBarChangeListener, View.OnClickListener,
		BottomSheetListDialog.ItemClickListener, PlaylistLibrary.Listener, PlaybackController.Listener {
	/**
	 * State seen by the previous updatePlaybackState call; starting at Idle makes the first call
	 * from initViews build the action menu and apply the brand color.
	 */
	private PlaybackState lastPlaybackState = PlaybackState.Idle;
	/**
	 * Built by buildActionMenu and reused by clearing its items; set to null on detach, and while
	 * null the menu button's tap does nothing.
	 */
	private BottomSheetListDialog actionMenu;
	/**
	 * Created on the first tap of the speed button and set back to null on detach.
	 */
	private SpeedControlSheet speedMenu;

	public MediaBottomControls(Context context, AttributeSet attrs) {
		// initViews runs inside the constructor, so the child views and listeners exist before any
		// playback callback can reach this view.
		super(context, attrs, 0);
		initViews();
	}

	/**
	 * Redraws bar and labels for a position in the same units as the duration; an item's duration
	 * is scaled by 1000, so these are milliseconds. Returns early when there is no controller
	 * instance.
	 */
	private void updateSeekBar(int currentPosition) {
		PlaybackController media = PlaybackController.getInstance();
		if (media == null)
			return;

		SeekBar seekBar = (SeekBar) findViewById(R.id.nowplaying_seek);
		TextView elapsedText = (TextView) findViewById(R.id.nowplaying_elapsed);
		TextView elapsedScrub = (TextView) findViewById(R.id.nowplaying_elapsed_scrub);
		TextView durationText = (TextView) findViewById(R.id.nowplaying_remaining);
		PlaylistItem itemPlaying = media.getCurrentItem();

		boolean isLiveBroadcast = media.isLiveBroadcast();
		boolean isLongEnough = media.isLongEnough();
		ViewUtils.setVisible(elapsedText, !isLiveBroadcast && isLongEnough);
		ViewUtils.setVisible(durationText, !isLiveBroadcast && isLongEnough);
		int duration = 0;
		boolean playing = media.isPlaying();

		// dim the time labels while the position is not settled
		boolean dimTimes = (media.completedFlag || media.getPlayerState() == PlaybackState.Preparing
				|| media.getPlayerState() == PlaybackState.Seeking) && !media.hasSeekPosition();

		// No item gives 0; while playing the player's duration is used; otherwise the active media
		// item's duration, e.g. 90.5 becomes 90500, or 0 with no active media item.
		if (itemPlaying == null) {
			duration = 0;
		} else if (playing) {
			duration = media.getDuration();
		} else {
			// we're not playing, so base duration on the active media item
			// (or zero if there isn't any related media)
			duration = itemPlaying.getActiveMediaItem() != null ? (int) (itemPlaying.getActiveMediaItem().duration * 1000.0) : 0;
		}

		// prevent viewing beyond 100%
		if (currentPosition > duration)
			currentPosition = duration;

		// Example: duration 90500 and position 30000 leave 60500 shown as remaining time.
		int remaining = duration - currentPosition;

		int maxScrubLen = duration;

		// A duration under 1000 (such as 0 when unknown) would leave the bar with no usable range,
		// so the max becomes 100000; the position is already clamped to the duration, so the thumb
		// stays near the start.
		if (duration < 1000)
			maxScrubLen = 100000;

		seekBar.setMax(maxScrubLen);

		ImageButton rewindButton = (ImageButton) findViewById(R.id.nowplaying_rewind);
		ImageButton forwardButton = (ImageButton) findViewById(R.id.nowplaying_forward);
		ViewUtils.setVisible(rewindButton, isLongEnough);
		ViewUtils.setVisible(forwardButton, isLongEnough);

		// While preparing or after completion, skipping is disabled and both time labels get -1 in
		// place of real times.
		boolean isScrubbing = media.isPreparing() || media.completedFlag;
		boolean skipEnabled = false;
		// Skips are allowed only in the Paused, Prepared, Started or Seeking states and only when
		// not scrubbing as defined above.
		if (!isScrubbing
				&& (media.getPlayerState() == PlaybackState.Paused || media.getPlayerState() == PlaybackState.Prepared
						|| media.getPlayerState() == PlaybackState.Started || media.getPlayerState() == PlaybackState.Seeking)) {
			skipEnabled = true;
		}

		forwardButton.setEnabled(skipEnabled);
		rewindButton.setEnabled(skipEnabled);

		forwardButton.setAlpha(skipEnabled ? 1.0f : 0.2f);
		rewindButton.setAlpha(skipEnabled ? 1.0f : 0.2f);

		// Progress is set before the -1 substitution below, so the bar keeps the real position
		// even when the labels do not.
		seekBar.setProgress(currentPosition);

		if (isScrubbing) {
			currentPosition = -1;
			remaining = -1;
		}

		String elapsedStr = FormatUtil.formatTime(currentPosition, true);
		elapsedText.setText(elapsedStr);

		String durationStr = FormatUtil.formatTime(remaining, false);
		// For a live broadcast the scrub label shows the remaining-time string instead of the
		// elapsed one.
		if (isLiveBroadcast) {
			elapsedScrub.setText(durationStr);
		} else {
			elapsedScrub.setText(elapsedStr);
		}

		durationText.setText(durationStr);
		elapsedText.setAlpha(dimTimes ? 0.2f : 1.0f);
		durationText.setAlpha(dimTimes ? 0.2f : 1.0f);

		// updateSecondaryProgress reads the bar's max, so it has to run after setMax above.
		updateSecondaryProgress();

		updatePlayButton();
	}

	/**
	 * The badge is lit only when the last seen state is Started; for long-enough content the
	 * position must be within 11000 of the end (e.g. duration 600000 needs position 589000 or
	 * more), while shorter content counts as live whenever started.
	 */
	private void updateLiveBadge() {
		LiveBadge badge = (LiveBadge) findViewById(R.id.media_playback_live_badge);
		if (badge != null) {
			int position = PlaybackController.getInstance().getPosition();
			int duration = PlaybackController.getInstance().getDuration();
			boolean active = false;
			if (lastPlaybackState == PlaybackState.Started) {
				if (PlaybackController.getInstance().isLongEnough()) {
					active = position >= duration - 11000;
				} else {
					active = true;
				}
			}
			badge.setActive(active);
		}
	}

	private void updatePlayButton() {
		PlaybackController media = PlaybackController.getInstance();
		ImageButton button = (ImageButton) findViewById(R.id.nowplaying_play);
		PlaybackState playerState = media.getPlayerState();
		// Loading means completed, or no pending seek position while preparing, seeking or
		// buffering; the spinner then replaces the disabled button.
		boolean loading = media.completedFlag || (!media.hasSeekPosition()
				&& (playerState == PlaybackState.Preparing || playerState == PlaybackState.Seeking || media.isLoading()));

		button.setEnabled(!loading);
		// The play icon appears only when idle-ready and not playing; every other case, including
		// loading, sets the pause icon.
		if (!loading && !media.isPlaying()) {
			button.setImageResource(R.drawable.nowplaying_button_play);
		} else {
			button.setImageResource(R.drawable.nowplaying_button_pause);
		}

		ViewUtils.setVisible(findViewById(R.id.nowplaying_play_loading), loading);
		ViewUtils.setVisible(button, !loading);
	}

	/**
	 * Sets the 15-step rewind and fast-forward icons, skipping any button absent from the layout.
	 */
	private void updateSkipButtons() {
		ImageButton rewindButton = (ImageButton) findViewById(R.id.nowplaying_rewind);
		if (rewindButton != null) {
			rewindButton.setImageResource(R.drawable.nowplaying_button_rewind_15);
		}

		ImageButton fastForwardButton = (ImageButton) findViewById(R.id.nowplaying_forward);
		if (fastForwardButton != null) {
			fastForwardButton.setImageResource(R.drawable.nowplaying_button_fastforward_15);
		}
	}

	private void updateRepeatMenuItem(PopupItem item) {
		PlaybackController.RepeatMode repeatMode = PlaybackController.getInstance().getRepeatMode();
		// Checked for any mode but REPEAT_NONE; REPEAT_ONE changes both icon and label, REPEAT_ALL
		// only the label.
		item.setChecked(repeatMode != PlaybackController.RepeatMode.REPEAT_NONE);

		int icon = R.drawable.nowplaying_actionmenu_repeat;
		int text = R.string.nowplaying_button_repeat;

		if (repeatMode == PlaybackController.RepeatMode.REPEAT_ONE) {
			icon = R.drawable.icon_actionmenu_repeatone;
			text = R.string.nowplaying_button_repeat_one;
		} else if (repeatMode == PlaybackController.RepeatMode.REPEAT_ALL) {
			text = R.string.nowplaying_button_repeat_all;
		}

		item.setIconRes(icon);
		item.setLabel(text);
	}

	/**
	 * Centers the scrub indicator over the thumb. Example: progress 50000 of 100000, bar width
	 * 400, thumb 40, wrapper left 16, bar left 0, indicator width 60 gives 0.5*360+16 = 196, minus
	 * 30 is 166, plus 20 is 186.
	 */
	private void positionScrubIndicator(SeekBar seekBar) {
		View scrubIndicator = findViewById(R.id.now_playing_scrub_indicator);
		double percent = (double) seekBar.getProgress() / (double) seekBar.getMax();
		int thumbWidth = ContextCompat.getDrawable(getContext(), R.drawable.scrubber_control_selector_holo)
				.getIntrinsicWidth();
		View seekBarWrapper = findViewById(R.id.seek_bar);
		int seekViewLeft = seekBarWrapper != null ? seekBarWrapper.getLeft() : 0;
		int progressOffset = (int) ((percent * (seekBar.getWidth() - thumbWidth) + seekViewLeft + seekBar.getLeft()));
		progressOffset = progressOffset - (scrubIndicator.getWidth() / 2);
		progressOffset += (thumbWidth / 2);
		scrubIndicator.setX(progressOffset);
	}

	/**
	 * Hides the bar for content that is not long enough, then redraws from the player's current
	 * position.
	 */
	private void refreshSeekBarState() {
		View seekBar = findViewById(R.id.nowplaying_seek);
		boolean isLongEnough = PlaybackController.getInstance().isLongEnough();
		ViewUtils.setVisible(seekBar, isLongEnough);
		updateSeekBar(PlaybackController.getInstance().getPosition());
	}

	private void updateShuffleMenuItem(PopupItem item) {
		item.setChecked(PlaybackController.getInstance().getShuffle());
	}

	private void initViews() {
		// In the layout editor only the plain layout is inflated; no controller binding, listeners
		// or state updates happen there.
		if (isInEditMode()) {
			ViewUtils.inflateLayout(R.layout.media_bottom_controls, this, getContext());
		} else {
			ViewDataBinding root = DataBindingUtil.inflate((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE), R.layout.media_bottom_controls, this, true);
			// The controller instance is handed to the binding as its playback variable, so the
			// layout's own expressions read from it.
			root.setVariable(MediaBottomControlsBinding.VARIABLE_PLAYBACK, PlaybackController.getInstance());
			ViewUtils.applyDimen(root, R.dimen.sdw_margin_percent_default);

			ImageButton actionBtn = (ImageButton) findViewById(R.id.media_action_menu_button);
			if (actionBtn != null) {
				// The click listeners reach this view only through a weak reference and do nothing
				// once it has been collected.
				final WeakReference<MediaBottomControls> controlsRef = new WeakReference<>(this);

				actionBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						MediaBottomControls controls = controlsRef.get();
						if (controls != null && controls.actionMenu != null) {
							controls.actionMenu.show();
						}
					}
				});
			}

			Button speedBtn = (Button) findViewById(R.id.media_playback_speed);
			if (speedBtn != null) {
				final WeakReference<MediaBottomControls> controlsRef = new WeakReference<>(this);

				speedBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						MediaBottomControls controls = controlsRef.get();
						if (controls == null)
							return;

						if (controls.speedMenu == null) {
							// getContext here is this view's context, as the anonymous listener
							// has no such method of its own.
							controls.speedMenu = new SpeedControlSheet(getContext());
						}

						controls.speedMenu.show();
					}
				});
			}

			// Listeners are wired first; updatePlaybackState then builds the menu and paints the
			// initial state.
			setupPlayButton();
			setupSkipButtons();
			setupSeekBar();
			updatePlaybackState();
		}
	}

	/**
	 * Download state is resolved first so the check below sees a current value. An online file
	 * starts a download; anything else, including no current item, opens the downloads screen and
	 * finishes the hosting Activity.
	 */
	private void downloadCurrentItem() {
		PlaylistItem currentItem = PlaybackController.getInstance().getCurrentItem();
		PlaylistLibrary.resolveDownloadState(currentItem);

		if (currentItem != null && currentItem.downloadState == PlaylistItem.DownloadState.ONLINE_FILE) {
			Analytics.INSTANCE.logAnalyticsEvent("download_started_from_player", null);
			PlaylistLibrary.downloadItem(currentItem);
		} else {
			NavigationHandler.navigate("mediaDownloads", (String) null, getContext());

			if (getContext() instanceof Activity)
				((Activity) getContext()).finish();
		}
	}

	/**
	 * The intent must carry an eventType extra, since switching on a null enum throws
	 * NullPointerException. Only CAPTIONS rebuilds the menu, so the captions item can appear once
	 * text tracks are known.
	 */
	private PlaybackController.EventType handlePlaybackEvent(Intent intent) {
		PlaybackController.EventType eventType = (PlaybackController.EventType) intent.getSerializableExtra("eventType");

		switch (eventType) {
		case CAPTIONS:
			buildActionMenu();
			break;
		default:
			break;
		}

		return eventType;
	}

	private void setupPlayButton() {
		// This view is the click listener; onClick tells buttons apart by id.
		for (int id : new int[] { R.id.nowplaying_play }) {
			View view = findViewById(id);
			if (view != null) {
				view.setOnClickListener(this);
			}
		}
	}

	private void setupSeekBar() {
		SeekBar seekBar = (SeekBar) findViewById(R.id.nowplaying_seek);

		// setup touch target offset
		Drawable d = ContextCompat.getDrawable(getContext(), R.drawable.scrubber_control_selector_holo);
		// Half the thumb drawable's width is used as thumb offset and side padding so the thumb
		// fits at both ends, e.g. a 32-pixel thumb gives 16; with no drawable both are 0.
		int scrollBarOffsetX = d != null ? (d.getIntrinsicWidth() / 2) : 0;
		seekBar.setThumbOffset(scrollBarOffsetX);
		seekBar.setPadding(scrollBarOffsetX, 0, scrollBarOffsetX, 0);

		seekBar.setOnSeekBarChangeListener(this);
	}

	private void setupSkipButtons() {
		// One press-hold listener serves both skip buttons and picks the action from the view id.
		final WeakReference<MediaBottomControls> controlsRef = new WeakReference<>(this);

		// a tap skips, holding scans until released
		com.lanmetra.widgets.PressHoldTouchListener touchHandler = new com.lanmetra.widgets.PressHoldTouchListener(getContext()) {
			@Override
			public void onTap(View view) {
				switch (view.getId()) {
				case R.id.nowplaying_rewind:
					PlaybackController.getInstance().rewind();
					break;
				case R.id.nowplaying_forward:
					PlaybackController.getInstance().fastForward();
					break;
				}

				// After a tap skip, refreshPlaybackState redraws from the item's stored position
				// and refreshes icons and speed text.
				if (controlsRef.get() != null) {
					controlsRef.get().refreshPlaybackState();
				}
			}

			@Override
			public void onHoldStart(View view) {
				switch (view.getId()) {
				case R.id.nowplaying_rewind:
					// scan(true) scans backward for rewind and scan(false) forward; onHoldEnd
					// stops it.
					PlaybackController.getInstance().scan(true);
					break;
				case R.id.nowplaying_forward:
					PlaybackController.getInstance().scan(false);
					break;
				}

				if (controlsRef.get() != null) {
					controlsRef.get().updatePlayButton();
				}
			}

			@Override
			public void onHoldCancel(View view) {
			}

			@Override
			public void onHoldEnd(View view) {
				PlaybackController.getInstance().endScan();
			}
		};

		for (int id : new int[] { R.id.nowplaying_rewind, R.id.nowplaying_forward }) {
			ImageButton btn = (ImageButton) findViewById(id);
			if (btn != null) {
				btn.setOnTouchListener(touchHandler);
			}
		}
	}

	private void applyBrandColor() {
		int color = Color.WHITE;
		// The default tint is white at 70% alpha. The brand primary replaces it only in video
		// mode, and only if it parses to a non-zero color with enough contrast against black.
		color = ColorUtil.withAlpha(color, .7f);

		if (PlaybackController.getInstance().videoMode) {
			ColorPalette paletteBrand = ApplicationInstance.getCurrentInstance().displayOptions
					.getPalette("brand");
			// A missing palette or primary string gives 0, and any parsed 0 is treated as no brand
			// color, leaving the default tint.
			int primaryColor = paletteBrand != null && paletteBrand.primary != null ? ColorUtil
					.parseColorOrDefault(paletteBrand.primary) : 0;
			if (primaryColor != 0 && ColorUtil.hasEnoughContrast(primaryColor, Color.BLACK)) {
				color = primaryColor;
			}
		}

		SeekBar seekBar = (SeekBar) findViewById(R.id.nowplaying_seek);
		ViewUtils.tintSeekBar(seekBar, color);
	}

	/**
	 * Does nothing when the layout has no menu button. Items are added only when they apply;
	 * refreshActionMenu then sets their checked state, icons and labels, which is why repeat and
	 * download start with icon 0.
	 */
	private void buildActionMenu() {
		ImageButton moreBtn = (ImageButton) findViewById(R.id.media_action_menu_button);
		if (moreBtn != null) {
			if (actionMenu != null) {
				actionMenu.clearItems();
			} else {
				actionMenu = new BottomSheetListDialog(getContext());
				actionMenu.setClickListener(this);
			}

			if (PlaybackController.getInstance().canShowVideo()) {
				// video/audio switch
				PopupItem item = new PopupItem(R.id.menuitem_audiovideoswitch, R.string.media_actionmenu_switchtoaudio,
						R.drawable.icon_actionmenu_switch_audio);
				actionMenu.addItem(item);
			}

			if (PlaybackController.getInstance().getPlaylistSize() > 1) {
				// shuffle/repeat
				actionMenu.addItem(new PopupItem(R.id.menuitem_shuffle, R.string.nowplaying_button_shuffle,
						R.drawable.nowplaying_actionmenu_shuffle));
				actionMenu.addItem(new PopupItem(R.id.menuitem_repeat, R.string.nowplaying_button_repeat, 0));
			}

			// share
			if (PlaybackController.getInstance().isCastingItem()) {
				actionMenu.addItem(new PopupItem(R.id.menuitem_share, R.string.button_share, R.drawable.nowplaying_actionmenu_share));
			}

			// download
			if (PlaybackController.getInstance().isCurrentDownloadable()) {
				actionMenu
						.addItem(new PopupItem(R.id.menuitem_download, R.string.nowplaying_button_download, 0));
			}

			// closed captioning support
			TrackGroupArray trackGroups = PlaybackController.getInstance().getPlayer().getCurrentTrackGroups();
			int numberOfTracks = trackGroups != null ? trackGroups.length : 0;
			boolean hasCaptions = false;
			for (int i = 0; i < numberOfTracks; i++) {
				TrackGroup group = trackGroups.get(i);
				Format trackFormat = group != null ? group.getFormat(0) : null;
				String mimeType = trackFormat != null ? trackFormat.sampleMimeType : null;
				if ("text/vtt".equals(mimeType)) {
					hasCaptions = true;
					break;
				}
			}

			if (hasCaptions) {
				actionMenu.addItem(new PopupItem(R.id.menuitem_closedcaption, R.string.nowplaying_button_closedcaption,
						R.drawable.icon_actionmenu_closedcaption));
			}

			refreshActionMenu();
			// The menu button is hidden when no item applies.
			ViewUtils.setVisible(moreBtn, actionMenu.getItemCount() > 0);
		}
	}

	/**
	 * Brings each existing item's checked state, icon and label up to date by id; share is only
	 * marked checked.
	 */
	public void refreshActionMenu() {
		if (actionMenu != null) {
			for (int i = 0; i < actionMenu.getItemCount(); i++) {
				PopupItem item = actionMenu.getItem(i);

				switch (item.getItemId()) {
				case R.id.menuitem_audiovideoswitch:
					updateAudioVideoMenuItem(item);
					break;
				case R.id.menuitem_closedcaption:
					updateCaptionsMenuItem(item);
					break;
				case R.id.menuitem_download:
					updateDownloadMenuItem(item);
					break;
				case R.id.menuitem_repeat:
					updateRepeatMenuItem(item);
					break;
				case R.id.menuitem_share:
					item.setChecked(true);
					break;
				case R.id.menuitem_shuffle:
					updateShuffleMenuItem(item);
					break;
				}
			}
		}
	}

	private void updateAudioVideoMenuItem(PopupItem item) {
		item.setChecked(true);

		boolean videoMode = PlaybackController.getInstance().videoMode;
		int icon = videoMode ? R.drawable.icon_actionmenu_switch_audio : R.drawable.icon_actionmenu_switch_video;
		int text = videoMode ? R.string.media_actionmenu_switchtoaudio : R.string.media_actionmenu_switchtovideo;

		item.setIconRes(icon);
		item.setLabel(text);
	}

	/**
	 * Clamps the buffered value to the bar's max and snaps it to the max when within 2%: with max
	 * 100000, 98500 leaves a gap of 1500, under 2000, so the bar shows 100000.
	 */
	private void updateSecondaryProgress() {
		SeekBar seekBar = (SeekBar) findViewById(R.id.nowplaying_seek);
		int bufferPercent = PlaybackController.getInstance().getBufferedPercent();

		int maxProgress = seekBar.getMax();
		if (bufferPercent > maxProgress) {
			bufferPercent = maxProgress;
		} else {
			if (maxProgress - bufferPercent < 0.02 * maxProgress) {
				bufferPercent = maxProgress;
			}
		}

		seekBar.setSecondaryProgress(bufferPercent);
	}

	private void updateCaptionsMenuItem(PopupItem item) {
		item.setChecked(PlaybackController.getInstance().getCaptionsEnabled());
	}

	private void refreshPlaybackState() {
		PlaybackController media = PlaybackController.getInstance();
		PlaylistItem item = media.getCurrentItem();

		// A stored position is shown only when nothing is pending: not completed, not seeking, no
		// seek position, and the user-seeking flag clear (the flag is set while the user drags the bar).
		if (!media.completedFlag && item != null && media.getPlayerState() != PlaybackState.Seeking && !media.hasSeekPosition() && !media.isUserSeeking()) {
			updateSeekBar(item.lastPlayedPosition);
		}

		// Skip icons and speed text are refreshed even when the stored position is not shown.
		updateSkipButtons();

		// update speed button
		Button speedBtn = (Button) findViewById(R.id.media_playback_speed);
		if (speedBtn != null) {
			// The speed button shows the controller's current speed formatted as a multiplier.
			speedBtn.setText(FormatUtil.formatMultiplier(PlaybackController.getInstance().getPlaybackSpeed()));
		}
	}

	/**
	 * Shows downloaded when complete, downloading when pending or in progress, and download
	 * otherwise or when there is no current item.
	 */
	private void updateDownloadMenuItem(PopupItem item) {
		int icon = R.drawable.icon_actionmenu_download;
		int text = R.string.nowplaying_button_download;

		PlaylistItem currentItem = PlaybackController.getInstance().getCurrentItem();
		if (currentItem != null) {
			if (currentItem.isDownloadComplete()) {
				icon = R.drawable.icon_actionmenu_downloaded;
				text = R.string.nowplaying_button_downloaded;
			} else {
				if (currentItem.downloadState == PlaylistItem.DownloadState.DOWNLOAD_PENDING
						|| currentItem.downloadState == PlaylistItem.DownloadState.DOWNLOAD_IN_PROGRESS) {
					icon = R.drawable.icon_actionmenu_downloading;
					text = R.string.nowplaying_button_downloading;
				} else {
					icon = R.drawable.icon_actionmenu_download;
					text = R.string.nowplaying_button_download;
				}
			}
		}

		item.setChecked(true);
		item.setIconRes(icon);
		item.setLabel(text);
	}

	// ---------- //
	// Listeners //
	// -------- //

	@Override
	public boolean onItemSelected(BottomSheetListDialog actionMenu, PopupItem item) {
		// don't allow share/download until completed
		if (PlaybackController.getInstance().completedFlag) {
			if (item.getItemId() == R.id.menuitem_download || item.getItemId() == R.id.menuitem_share) {
				return false;
			}
		}

		// Returns true only for the repeat, shuffle and captions toggles, after refreshing the
		// menu to show the new state; the audio/video switch, download, share, unknown ids and
		// blocked items return false.
		switch (item.getItemId()) {
		case R.id.menuitem_audiovideoswitch:
			PlaybackController.getInstance().toggleAudioVideo();
			return false;
		case R.id.menuitem_repeat:
			PlaybackController.getInstance().toggleRepeatMode();
			refreshActionMenu();
			break;
		case R.id.menuitem_shuffle:
			PlaybackController.getInstance().setShuffle(!PlaybackController.getInstance().getShuffle());
			refreshActionMenu();
			break;
		case R.id.menuitem_download:
			downloadCurrentItem();
			return false;
		case R.id.menuitem_share:
			shareCurrentItem();
			return false;
		case R.id.menuitem_closedcaption:
			PlaybackController.getInstance().setCaptionsEnabled(!PlaybackController.getInstance().getCaptionsEnabled());
			refreshActionMenu();
			break;
		default:
			return false;
		}

		return true;
	}

	// ------------ //
	// Public API //
	// ---------- //

	public void dismissMenus() {
		// Hides whichever menus have been created.
		if (actionMenu != null) {
			actionMenu.dismiss();
		}
		if (speedMenu != null) {
			speedMenu.dismiss();
		}
	}

	/**
	 * Forwards each local playback event to handlePlaybackEvent.
	 */
	private BroadcastReceiver playbackReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			handlePlaybackEvent(intent);
		}
	};

	public void registerPlaybackReceiver() {
		// Registers on the application context's local broadcast manager for "playbackEvent";
		// onDetachedFromWindow unregisters the same receiver object.
		LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).registerReceiver(
				playbackReceiver,
				new IntentFilter("playbackEvent"));
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (isInEditMode()) {
			return;
		}
		// Registration is paired with the removals in onDetachedFromWindow and skipped in the
		// layout editor.
		registerPlaybackReceiver();
		PlaybackController.addListener(this);
		PlaylistLibrary.addListener(this);
	}

	@Override
	public void onBufferedChanged(int percent) {
		updateSecondaryProgress();
	}

	@Override
	public void onClick(View view) {
		// The play button is ignored after completion.
		if (PlaybackController.getInstance().completedFlag && view.getId() == R.id.nowplaying_play) {
			return;
		}

		if (view.getId() == R.id.nowplaying_play) {
			PlaybackController.getInstance().togglePlayPause();
			updatePlayButton();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		if (isInEditMode()) {
			return;
		}
		// The menu is cleared and unhooked before its reference is dropped. After reattaching, the
		// menu button does nothing until updatePlaybackState rebuilds the menu.
		if (actionMenu != null) {
			actionMenu.dismiss();
			actionMenu.clearItems();
			actionMenu.setClickListener(null);
		}
		if (speedMenu != null) {
			speedMenu.resetAdapter();
		}

		unregisterPlaybackReceiver();
		PlaybackController.removeListener(this);
		PlaylistLibrary.removeListener(this);

		actionMenu = null;
		speedMenu = null;
	}

	@Override
	public void onItemUpdated(PlaylistItem item) {
		// Only the download item is refreshed, and only when the updated item matches the one
		// playing.
		if (item != null && item.matches(PlaybackController.getInstance().getCurrentItem()) && actionMenu != null) {
			for (int i = 0; i < actionMenu.getItemCount(); i++) {
				PopupItem menuItem = actionMenu.getItem(i);
				if (menuItem.getItemId() == R.id.menuitem_download) {
					updateDownloadMenuItem(menuItem);
				}
			}
		}
	}

	@Override
	public void onLibraryChanged() {
	}

	@Override
	public void onLocalAudioItemDeleted(PlaylistItem item, PlaybackController playback) {
		PlaylistItem currentItem = PlaybackController.getInstance().getCurrentItem();

		// Redraws when nothing is playing or when the deleted item is the current one.
		if (currentItem == null || currentItem.matches(item)) {
			refreshPlaybackState();
			updatePlayButton();
		}
	}

	@Override
	public void onPlayerStateChanged(PlaybackState currentState) {
	}

	@Override
	public void onPositionChanged(PlaylistItem item, int position, int duration) {
		PlaybackController media = PlaybackController.getInstance();
		// Position reports are ignored while seeking, while a seek position is pending and while
		// the user drags, so the bar does not jump back under the finger.
		if (media.getPlayerState() != PlaybackState.Seeking && !media.hasSeekPosition() &&!PlaybackController.getInstance().isUserSeeking()) {
			updateSeekBar(position);
		}
	}

	@Override
	public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
		// Only user drags redraw here; updateSeekBar's own setProgress arrives with fromUser
		// false, which keeps this from looping.
		if (fromUser) {
			updateSeekBar(progress);
			positionScrubIndicator(bar);
		}
	}

	@Override
	public void onScan(PlaybackController media) {
		// During a scan the bar follows the player's position on each report.
		updateSeekBar(media.getPosition());
	}

	@Override
	public void onSeekComplete(PlaybackController media) {
		// The play button is redrawn first so the spinner clears once the seek lands.
		updatePlayButton();
		updateSeekBar(media.getPosition());
	}

	@Override
	public void onStartTrackingTouch(SeekBar bar) {
		// The user-seeking flag suppresses player position updates until the drag ends and the seek has
		// been issued.
		PlaybackController.getInstance().setUserSeeking(true);
		findViewById(R.id.now_playing_scrub_indicator).setVisibility(View.VISIBLE);
	}

	@Override
	public void onStopTrackingTouch(SeekBar bar) {
		View v = findViewById(R.id.now_playing_scrub_indicator);
		ViewUtils.setViewVisibility(v, false, getContext());
		// Seeks to the dragged position; when the buffered value is below the target the play
		// button is redrawn so it can show loading. The flag is cleared last so position updates
		// resume only after the seek is issued.
		PlaybackController.getInstance().seekTo(bar.getProgress());

		if (PlaybackController.getInstance().getBufferedPercent() < bar.getProgress()) {
			updatePlayButton();
		}

		PlaybackController.getInstance().setUserSeeking(false);
	}

	public void shareCurrentItem() {

		// Wraps the controller's sharing intent in a chooser titled "Share via" and starts it from
		// this view's context.
		Intent chooseShareIntent = Intent.createChooser(PlaybackController.getInstance().getSharingData().toShareIntent(), "Share via");
		getContext().startActivity(chooseShareIntent);
	}

	public void unregisterPlaybackReceiver() {
		LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).unregisterReceiver(playbackReceiver);
	}

	public void updatePlaybackState() {
		PlaybackState prevState = lastPlaybackState;
		lastPlaybackState = PlaybackController.getInstance().getPlayerState();

		// The menu and tint are rebuilt when leaving Idle or entering Preparing: Idle to Preparing
		// does it, Started to Paused does not.
		if (prevState == PlaybackState.Idle || lastPlaybackState == PlaybackState.Preparing) {
			buildActionMenu();
			applyBrandColor();
		}

		refreshPlaybackState();
		updatePlayButton();
		refreshSeekBarState();
		updateLiveBadge();
	}
}
