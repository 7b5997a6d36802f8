/*
 * Full-screen activity hosting the now-playing layout, keeping the window's appearance in step
 * with the shared PlaybackController. onCreate lays content out under the system bars, syncs
 * picture-in-picture state and keep-screen-on, then subscribes to controller property changes so
 * the bar colors follow the player state; onDestroy removes that subscription. Leaving the app
 * hands playback to picture-in-picture when the controller allows it, and leaving
 * picture-in-picture restores the launcher task.
 */
package com.lanmetra.thechurchapp.media;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;
import androidx.databinding.Observable;

import com.lanmetra.thechurchapp.FullscreenFragmentActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.s_BCR84X.R;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.PlaybackState;

public class MediaActivity extends FullscreenFragmentActivity {

    @Override
    public void finish() {
        // The transition override has no enter animation and the showcase exit animation.
        super.finish();

        // Play the showcase exit animation when closing.
        overridePendingTransition(0, R.anim.showcase_content_exit);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.media_activity;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being shown.
        return false;
    }

    /**
     * Last state seen by updateBarColors; starting at Idle makes the first call always apply
     * colors.
     */
    private PlaybackState playbackState = PlaybackState.Idle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        PlaybackController.getInstance().playlistLoaded = false;
        super.onCreate(savedInstanceState);
        View decorView = getWindow().getDecorView();
        // Android 12 (S) and later use setDecorFitsSystemWindows; earlier versions get the
        // equivalent layout flags on the decor view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            getWindow().setDecorFitsSystemWindows(false);
        }
        else {
            int options = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            decorView.setSystemUiVisibility(options);
        }
        // Needed for the bar colors set in updateBarColors to take effect.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // The picture-in-picture flag is sampled before and after the refresh; keep-screen-on is
        // set here only when it is unchanged. Example: true then true adds the flag, false then
        // false clears it, true then false leaves it alone.
        boolean wasFullscreen = PlaybackController.getInstance().isPictureInPicture();
        PlaybackController.getInstance().updateInPipState();

        if (wasFullscreen == PlaybackController.getInstance().isPictureInPicture()) {
            setKeepScreenOn(wasFullscreen);
        }
        // Registered on the singleton controller and removed in onDestroy, so the controller does
        // not keep calling into a destroyed activity.
        PlaybackController.getInstance().addOnPropertyChangedCallback(playbackStateListener);

        // With playbackState still Idle, this first call always sets the bar colors.
        updateBarColors();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        PlaybackController.getInstance().removeOnPropertyChangedCallback(playbackStateListener);
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        // The controller is told of every change; leaving picture-in-picture also brings the
        // launcher task back.
        PlaybackController.getInstance().setPictureInPictureMode(isInPictureInPictureMode);
        if (!isInPictureInPictureMode) {
            AppUtil.restoreLauncherTask();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-syncs the controller's picture-in-picture state each time the activity returns to the
        // foreground.
        PlaybackController.getInstance().updateInPipState();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Called when the user leaves by choice, for example with home; picture-in-picture starts
        // only if the controller allows it.
        if (PlaybackController.getInstance().canEnterPip()) {
            PlaybackController.getInstance().enterPip(this);
        }
    }

    private void updateBarColors() {
        // Example: Idle to Playing or Paused to Preparing recolors; Playing to Paused does not.
        PlaybackState oldState = playbackState;
        playbackState = PlaybackController.getInstance().getPlayerState();

        // Only refresh when coming from idle or when new media is being prepared,
        // not on transitions between paused and playing.
        if ((oldState == PlaybackState.Idle) || (playbackState == PlaybackState.Preparing)) {
            // Requires both video mode and a connection. Either one being false gives
            // transparent bars.
            boolean hasVideo = (PlaybackController.getInstance().videoMode && PlaybackController.getInstance().isConnected());
            // One color serves both the status and navigation bars.
            int statusAndNavigationBarColor = ContextCompat.getColor(TheChurchApp.getAppContext(), hasVideo ? R.color.now_playing_status_bar : R.color.transparent);
            getWindow().setNavigationBarColor(statusAndNavigationBarColor);
            getWindow().setStatusBarColor(statusAndNavigationBarColor);
        }
    }

    // Called by PlaybackController when local video playback starts or stops being busy here; the
    // screen stays on while video plays.
    public void onPictureInPictureChanged(boolean inPictureInPicture) {
        // Keep-screen-on follows the picture-in-picture flag passed in.
        setKeepScreenOn(inPictureInPicture);
    }

    private void setKeepScreenOn(boolean keepOn) {
        if (keepOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Every controller property change triggers updateBarColors; propertyId is not checked, and
     * the state filter there limits actual recolors.
     */
    private Observable.OnPropertyChangedCallback playbackStateListener = new Observable.OnPropertyChangedCallback() {
        @Override
        public void onPropertyChanged(Observable sender, int propertyId) {
            updateBarColors();
        }
    };
}
