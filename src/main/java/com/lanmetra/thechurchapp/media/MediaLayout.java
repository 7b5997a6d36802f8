/*
 * Hosts the media player screen: it inflates the bound layout, adds an optional overlay view, and
 * shows or hides the top and bottom controls and gradients. Changes on the PlaybackController
 * singleton arrive through bindingCallback and flow to refreshMediaState or refreshForPlayback,
 * and both end in updateControls. updateControls decides whether the controls must stay up and
 * arms a 3000 ms auto-hide message on ControlsHandler. When that message fires or the user taps,
 * hideControls starts a fade, and onAnimationEnd applies the final visibility. System inset and
 * system-bar changes feed systemInsets and can bring the controls back.
 */
package com.lanmetra.thechurchapp.media;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.Observable;
import androidx.databinding.ViewDataBinding;

import com.lanmetra.thechurchapp.FullscreenFragmentActivity;
import com.lanmetra.thechurchapp.ReactPlatformBridge;
import com.lanmetra.thechurchapp.s_BCR84X.R;
import com.lanmetra.util.DeviceUtils;
import com.lanmetra.util.PlaybackState;
import com.lanmetra.util.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import databinding.MediaLayoutBinding;

final public class MediaLayout extends ConstraintLayout implements Animator.AnimatorListener, View.OnClickListener {
    // <editor-fold defaultstate="collapsed" desc="Private State">

    private ViewDataBinding binding;
    /**
     * Last player state seen by refreshMediaState. Idle means no refresh has happened yet, either
     * since construction or since release.
     */
    private PlaybackState playbackState = PlaybackState.Idle;
    /**
     * Carries the delayed auto-hide message, id 1. The handler holds the layout only weakly, so a
     * pending message does not keep a released layout reachable.
     */
    private Handler handler = new ControlsHandler(this);
    /**
     * Static, so the last system UI flags are shared by every MediaLayout instance, not kept per
     * view.
     */
    private static int lastSystemUiFlags;
    /**
     * Four alpha fades that run together. The code treats its first child's isStarted() as "a hide
     * fade is running".
     */
    private AnimatorSet controlsAnimator = null;
    /**
     * Intended controls state. While a fade runs this is already false but the views are still
     * visible.
     */
    private boolean controlsShown = true;
    /**
     * Optional view put behind the other children of the overlay holder. It is kept across release
     * so commonInit can add it again.
     */
    private View overlayView = null;

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Public State">

    public Rect systemInsets = new Rect();

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Class">

    private static class ControlsHandler extends Handler {
        /**
         * Weak reference, so a message still queued after the layout goes away is simply dropped.
         */
        private final WeakReference<MediaLayout> viewRef;

        ControlsHandler(MediaLayout view) {
            this.viewRef = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            MediaLayout view = this.viewRef.get();
            if(view == null) {
                return;
            }
            switch (msg.what) {
                // Auto-hide timer fired. The conditions are checked again because state may have
                // changed during the 3000 ms delay. The duration is set back to 750 ms because a
                // tap may have left it at 250 ms.
                case 1: {
                    boolean autoHide = view.shouldAutoHide();
                    boolean isStarted = view.controlsAnimator.getChildAnimations().get(0).isStarted();
                    if (autoHide && !isStarted) {
                        view.controlsAnimator.setDuration(750L);
                        view.hideControls();
                    }
                    break;
                }
            }
        }
    }

    /**
     * Property id 11 triggers refreshForPlayback. Every other property change on the controller
     * triggers the fuller refreshMediaState.
     */
    private final Observable.OnPropertyChangedCallback bindingCallback = new Observable.OnPropertyChangedCallback() {
        @Override
        public void onPropertyChanged(Observable sender, int propertyId) {
            if(propertyId == 11) {
                MediaLayout.this.refreshForPlayback();
            } else {
                MediaLayout.this.refreshMediaState();
            }
        }
    };

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Initialization">

    public MediaLayout(Context context, View overlayView) {
        super(context);

        this.overlayView = overlayView;

        commonInit();
    }

    /**
     * Builds the view tree. It runs from the constructor and again after release on a
     * configuration change. The order matters: the layout must be inflated before setUpAnimations
     * looks up the control views, and the controller callback is registered last.
     */
    private void commonInit() {
        if(isInEditMode()) {
            // Edit-mode preview inflates without data binding and stops here, so binding stays
            // null and no animation or callback is set up.
            ViewUtils.inflate(R.layout.media_layout, this, getContext());
            return;
        }

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        binding = DataBindingUtil.inflate(inflater, R.layout.media_layout, this, true);
        binding.setVariable(MediaLayoutBinding.VARIABLE_PLAYBACK, PlaybackController.getInstance());
        binding.setVariable(MediaLayoutBinding.VARIABLE_SYSTEM_INSETS, systemInsets);

        // Applies the default percentage margin from resources to the bound layout.
        ViewUtils.applyMarginPercent(binding, R.dimen.sdw_margin_percent_default);

        // The overlay is constrained to all four parent edges, which centers it in the holder. It
        // is added at index 0, so it sits behind any existing children of the holder.
        if (overlayView != null) {
            ConstraintLayout overlayViewHolder = (ConstraintLayout) findViewById(R.id.omni_overlay_holder_view);
            ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);

            layoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
            layoutParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
            layoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
            layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;

            overlayViewHolder.addView(overlayView, 0, layoutParams);
        }

        // Turning off clipping lets children draw outside this layout's bounds.
        this.setClipChildren(false);
        this.setClipToPadding(false);

        this.setUpAnimations();
        this.refreshMediaState();

        PlaybackController.getInstance().addOnPropertyChangedCallback(bindingCallback);
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Methods">

    private Animator createFadeOut(View view) {
        return ObjectAnimator.ofFloat(view, "alpha", 1f, 0f);
    }

    /**
     * Two paths. On Android 12 and later, the value comes from onApplyWindowInsets as 1 for
     * visible bars and 0 for hidden. On older versions it is a real flag mask. For example, if the
     * last flags were HIDE_NAVIGATION and the new flags are 0, the XOR has the HIDE_NAVIGATION bit
     * set and the flags lack it, so the controls are shown.
     */
    private void handleSystemUiFlags(int flags) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Android 12 and later: 1 means the system bars are visible.
            if(flags == 1 && MediaLayout.lastSystemUiFlags != flags) {
                // Controls were made visible by the system.
                this.setControlsShown(true);
            }

            MediaLayout.lastSystemUiFlags = flags;
        } else {
            // Android 11 and earlier.
            int changed = MediaLayout.lastSystemUiFlags ^ flags;
            MediaLayout.lastSystemUiFlags = flags;
            if((changed & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0) {
                // Nav bar visibility changed.
                if((flags & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                    // The nav bar just came back, so that means we need to show the controls also.
                    this.setControlsShown(true);
                }
            }
        }
    }

    /**
     * Registers this view as its own click listener, builds the shared 750 ms fade set, and, below
     * Android 12, listens for system UI visibility changes through a weak reference. Before API 28
     * the controls start shown. From API 28 on they start shown only when something forces them to
     * stay visible.
     */
    private void setUpAnimations() {
        final WeakReference<MediaLayout> layoutRef = new WeakReference<>(this);

        this.setOnClickListener(this);

        Animator fadeOutTopControls = this.createFadeOut(this.findViewById(R.id.top_controls));
        Animator fadeOutBottomControls = this.createFadeOut(this.findViewById(R.id.bottom_controls));
        Animator fadeOutTopGradient = this.createFadeOut(this.findViewById(R.id.media_top_gradient));
        Animator fadeOutBottomGradient = this.createFadeOut(this.findViewById(R.id.media_bottom_gradient));

        this.controlsAnimator = new AnimatorSet();
        this.controlsAnimator.playTogether(fadeOutTopControls, fadeOutBottomControls, fadeOutTopGradient, fadeOutBottomGradient);
        this.controlsAnimator.setDuration(750L);
        this.controlsAnimator.setInterpolator(new AccelerateInterpolator());
        this.controlsAnimator.addListener(this);

        // Listen for system UI changes.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            this.setOnSystemUiVisibilityChangeListener(new OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int i) {
                    MediaLayout layout = layoutRef.get();
                    if(layout == null) {
                        return;
                    }

                    layout.handleSystemUiFlags(i);
                }
            });
        }

        if(!this.isApi28OrLater()) {
            this.setControlsShown(true);
        } else {
            this.setControlsShown(this.shouldKeepControlsVisible());
        }
    }

    /**
     * Removes this listener first, so the instant reverse does not reach onAnimationEnd again. It
     * then reverses every fade with zero duration, which brings alpha back toward 1. This leaves
     * the views ready to be shown by visibility alone. hideControls adds the listener back before
     * the next fade.
     */
    private void resetAnimations() {
        if(this.controlsAnimator != null) {
            this.controlsAnimator.removeListener(this);
            this.controlsAnimator.setDuration(0);
            for (Animator anim : this.controlsAnimator.getChildAnimations()) {
                anim.setDuration(0);
                ((ObjectAnimator)anim).reverse();
            }
        }
    }

    /**
     * Always cancels any pending message with this id. A new one is posted only when asked to, and
     * only while the player is Started with a video track.
     */
    private void postHideMessage(int msgId, int delay, boolean post) {
        this.handler.removeMessages(msgId);
        if (post && PlaybackController.getInstance().getPlayerState() == PlaybackState.Started && PlaybackController.getInstance().hasVideoTrack()) {
            Message msg = this.handler.obtainMessage(msgId);
            this.handler.sendMessageDelayed(msg, delay);
        }
    }

    /**
     * Auto-hide needs all three: active video playback, nothing forcing the controls visible, and
     * the controls currently shown.
     */
    private boolean shouldAutoHide() {
        return this.isPlaybackActive() && !this.shouldKeepControlsVisible() && this.controlsShown;
    }

    /**
     * Any one of these keeps the controls on screen: no window focus, playback completed, not in
     * videoMode, the user-seeking flag, audio description, or a player state other than Started.
     */
    private boolean shouldKeepControlsVisible() {
        return !this.hasWindowFocus()
                || PlaybackController.getInstance().completedFlag
                || !PlaybackController.getInstance().videoMode
                || PlaybackController.getInstance().isUserSeeking()
                || PlaybackController.getInstance().getAudioDescriptionEnabled()
                || PlaybackController.getInstance().getPlayerState() != PlaybackState.Started;
    }

    /**
     * In picture-in-picture everything is hidden. The top gradient also needs videoMode.
     */
    private void setControlsVisible(boolean visible) {
        // Hidden controls become INVISIBLE rather than GONE, so the layout keeps their space.
        ViewUtils.setVisibility(findViewById(R.id.top_controls), visible && !PlaybackController.getInstance().isPictureInPicture(),View.INVISIBLE, false);
        ViewUtils.setVisibility(findViewById(R.id.bottom_controls), visible && !PlaybackController.getInstance().isPictureInPicture(), View.INVISIBLE, false);
        ViewUtils.setVisibility(findViewById(R.id.media_top_gradient), visible && PlaybackController.getInstance().videoMode && !PlaybackController.getInstance().isPictureInPicture(), View.INVISIBLE, false);
        ViewUtils.setVisibility(findViewById(R.id.media_bottom_gradient), visible && !PlaybackController.getInstance().isPictureInPicture(), View.INVISIBLE, false);
    }

    /**
     * Shows or hides the system bars in step with the controls. This only happens when the context
     * is a FullscreenFragmentActivity.
     */
    private void notifyFullscreen(boolean controlsVisible) {
        if (getContext() instanceof FullscreenFragmentActivity) {
            ((FullscreenFragmentActivity)getContext()).setSystemBarsVisible(controlsVisible);
        }
    }

    /**
     * Sends "playControlsWillAppear" with a "show" flag to the React side before anything changes.
     * It then stores the state, applies visibility, and runs updateControls, which may force the
     * controls back on or schedule an auto-hide.
     */
    private void setControlsShown(boolean shown) {
        ReactPlatformBridge.Companion.emitEvent(getContext(), "playControlsWillAppear", new HashMap<String, Object>() {{
            put("show", shown);
        }});

        this.controlsShown = shown;
        this.setControlsVisible(this.controlsShown);
        this.updateControls();

        // Notify main activity that our visibility has changed.
        this.notifyFullscreen(this.controlsShown);
    }

    private boolean isApi28OrLater() {
        /// Is API level 28 (Android P) or later?
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    /**
     * Does nothing when binding is null, as in edit mode or after release. Otherwise it pushes
     * systemInsets and runs pending bindings at once, so the layout uses them this frame.
     */
    private void applyInsets() {
        if (this.binding != null) {
            binding.setVariable(MediaLayoutBinding.VARIABLE_SYSTEM_INSETS, systemInsets);
            binding.notifyPropertyChanged(MediaLayoutBinding.VARIABLE_SYSTEM_INSETS);
            binding.executePendingBindings();
        }
    }

    /**
     * Used before API 28, where onApplyWindowInsets does not capture insets. It waits for the
     * first pre-draw with a non-zero width, reads the decor view's insets once, and removes
     * itself. Returning true lets the draw go ahead.
     */
    private void captureInsetsOnDraw() {
        View decor = null;
        if(getContext() instanceof FullscreenFragmentActivity) {
            FullscreenFragmentActivity activity = (FullscreenFragmentActivity)getContext();
            decor = activity.getWindow().getDecorView();
        }
        if(decor == null ) {
            return;
        }

        final View finalDecorView = decor;
        this.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (MediaLayout.this.getWidth() > 0) {
                    if (MediaLayout.this.getViewTreeObserver().isAlive()) {
                        MediaLayout.this.getViewTreeObserver().removeOnPreDrawListener(this);
                    }

                    if (finalDecorView != null) {
                        MediaLayout.this.systemInsets = DeviceUtils.getSystemWindowInsets(finalDecorView);
                        MediaLayout.this.applyInsets();
                    }
                }

                return true;
            }
        });
    }

    /**
     * Always cancels the pending hide first. It then forces the controls visible if required, and
     * re-arms the 3000 ms timer only when auto-hide applies.
     */
    private void updateControls() {
        this.scheduleAutoHide(false);

        if(this.shouldKeepControlsVisible()) {
            this.setControlsVisible(true);

            // Notify main activity that our visibility has changed.
            this.notifyFullscreen(true);
        }

        if (this.shouldAutoHide()) {
            this.scheduleAutoHide(true);
        }

        this.updateOverlayVisibility();
    }

    /**
     * Active means there is a current item, videoMode is on, a video track exists, and the player
     * is Started.
     */
    private boolean isPlaybackActive() {
        PlaybackState playerState = PlaybackController.getInstance().getPlayerState();
        return PlaybackController.getInstance().getCurrentItem() != null && PlaybackController.getInstance().videoMode && PlaybackController.getInstance().hasVideoTrack() && playerState == PlaybackState.Started;
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Public Methods">

    public void release() {
        // Unregisters from the singleton controller so it stops calling into this layout.
        PlaybackController.getInstance().removeOnPropertyChangedCallback(bindingCallback);

        MediaTopControls topControls = (MediaTopControls)this.findViewById(R.id.top_controls);
        if(topControls != null) {
            topControls.release();
        }
        MediaVideoFrame videoFrame = (MediaVideoFrame)this.findViewById(R.id.video_frame);
        if (videoFrame != null) {
            videoFrame.release();
        }

        // Nulling binding makes applyInsets skip until commonInit inflates again.
        this.binding = null;
        this.resetAnimations();

        // Tear down overlay view.
        ConstraintLayout overlayView = this.findViewById(R.id.omni_overlay_holder_view);
        // Detaches the overlay from its holder so commonInit can add the same view to a fresh
        // holder.
        overlayView.removeAllViews();

        // Clear out view hierachy.
        this.removeAllViews();

        // Reset state. This will let us properly update our state on the next refresh.
        this.playbackState = PlaybackState.Idle;
    }

    /**
     * Only starts the fade. The views stay visible until onAnimationEnd applies controlsShown.
     * Listeners are cleared and this one re-added so it is attached exactly once, because
     * resetAnimations removes it. A second call during a running fade does nothing beyond clearing
     * the timer.
     */
    public void hideControls() {
        this.controlsShown = false;
        scheduleAutoHide(false);
        Animator anim = this.controlsAnimator.getChildAnimations().get(0);
        if (!anim.isStarted()) {
            this.controlsAnimator.removeAllListeners();
            this.controlsAnimator.addListener(this);
            this.controlsAnimator.start();

            // Notify main activity that our visibility has changed.
            this.notifyFullscreen(false);
        }
    }

    /**
     * Re-applies the current shown state, which re-runs updateControls and the system-bar update.
     * The action menu and top-control state are refreshed only in picture-in-picture.
     */
    public void refreshForPlayback() {
        this.setControlsShown(this.controlsShown);
        this.updateOverlayVisibility();

        MediaVideoFrame videoFrame = (MediaVideoFrame)this.findViewById(R.id.video_frame);
        if (videoFrame != null) {
            videoFrame.refresh();
        }

        // Only do these actions in PIP mode.
        if(PlaybackController.getInstance().isPictureInPicture()) {
            // Refresh more level actions (such as popup menu).
            MediaBottomControls bottomControls = (MediaBottomControls)findViewById(R.id.bottom_controls);
            if (bottomControls != null) {
                bottomControls.refreshActionMenu();
            }

            // Refresh top controls (buttons, cast box, etc...).
            MediaTopControls topControls = (MediaTopControls)findViewById(R.id.top_controls);
            if (topControls != null) {
                topControls.updatePlaybackState();
            }
        }
    }

    public void updateOverlayVisibility() {
        ViewUtils.setVisible(this.findViewById(R.id.omni_overlay_holder_view), !PlaybackController.getInstance().isPictureInPicture());
    }

    /**
     * With post false this only cancels a pending hide. With post true it schedules message 1
     * after 3000 ms.
     */
    public void scheduleAutoHide(boolean post) {
        int delay = 3000;
        int msgId = 1;
        this.postHideMessage(msgId, delay, post);
    }

    /**
     * Refreshes each child view, then records the new player state.
     */
    public void refreshMediaState() {
        MediaVideoFrame videoFrame = (MediaVideoFrame)this.findViewById(R.id.video_frame);
        if (videoFrame != null) {
            videoFrame.refresh();
        }

        MediaBackgroundView backgroundView = (MediaBackgroundView)this.findViewById(R.id.media_background_view);
        if (backgroundView != null) {
            backgroundView.refreshState();
        }

        MediaInfoView infoView = (MediaInfoView)this.findViewById(R.id.media_info_view);
        if (infoView != null) {
            infoView.refresh();
        }

        MediaTopControls topControls = (MediaTopControls)this.findViewById(R.id.top_controls);
        if (topControls != null) {
            topControls.updatePlaybackState();
        }

        MediaBottomControls bottomControls = (MediaBottomControls)this.findViewById(R.id.bottom_controls);
        if (bottomControls != null) {
            bottomControls.updatePlaybackState();
        }

        PlaybackState lastState = this.playbackState;
        this.playbackState = PlaybackController.getInstance().getPlayerState();

        // Frame and thumbnail visibility and the gradient are reset only on the first refresh
        // after construction or release, or whenever the player is Preparing.
        if(lastState == PlaybackState.Idle || this.playbackState == PlaybackState.Preparing) {
            // Set background view visibility depending on what is currently playing.
            boolean showThumbnail = !PlaybackController.getInstance().completedFlag && (!PlaybackController.getInstance().videoMode || !PlaybackController.getInstance().hasVideoTrack());
            // The thumbnail shows only when playback has not completed and either videoMode
            // is off or no video is available. Example: videoMode with video shows the video
            // frame, and a completed item also shows the frame.
            ViewUtils.setVisible(this.findViewById(R.id.video_frame), !showThumbnail);
            ViewUtils.setVisible(this.findViewById(R.id.media_background_view), showThumbnail);
            ViewUtils.setVisible(this.findViewById(R.id.media_info_view), showThumbnail);

            // Set bottom gradient
            ImageView gradient = findViewById(R.id.media_bottom_gradient);
            if (gradient != null) {
                // videoMode uses the dark gradient; otherwise the light one is used.
                gradient.setImageResource(PlaybackController.getInstance().videoMode ? R.drawable.nowplaying_bottom_controls_gradient_dark : R.drawable.nowplaying_bottom_controls_gradient_light);
            }
        }

        View shutterView = this.findViewById(R.id.video_shutter_view);
        // The shutter covers the video area whenever video has not been requested.
        ViewUtils.setVisible(shutterView, !PlaybackController.getInstance().getVideoRequested());

        this.updateControls();
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Animator.AnimatorListener">

    @Override
    public void onAnimationStart(Animator animation) {
        // stub
    }

    /**
     * The fade has finished. If something now forces the controls visible, the hide is undone.
     * Then visibility is applied, and alpha is restored for the next time the controls are shown.
     */
    @Override
    public void onAnimationEnd(Animator animation) {
        if(this.shouldKeepControlsVisible()) {
            this.controlsShown = true;
        }
        setControlsShown(this.controlsShown);
        this.resetAnimations();
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        // stub
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
        // stub
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="View">

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        WindowInsets superInsets = super.onApplyWindowInsets(insets);

        // From API 28, insets are captured here, but only while the controls are shown. A new Rect
        // is assigned rather than mutating the old one.
        if (this.isApi28OrLater() && this.controlsShown)
        {
            this.systemInsets = new Rect();
            this.systemInsets.top = superInsets.getSystemWindowInsetTop();
            this.systemInsets.bottom = superInsets.getSystemWindowInsetBottom();
            this.systemInsets.left = superInsets.getSystemWindowInsetLeft();
            this.systemInsets.right = superInsets.getSystemWindowInsetRight();
            this.applyInsets();
        }

        // From Android 12, system-bar visibility is reduced to 1 or 0 and passed through the same
        // path the older visibility listener uses.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            boolean systemBarsVisible = superInsets.isVisible(WindowInsets.Type.systemBars());
            int visibilityFlag = systemBarsVisible ? 1 : 0;
            this.handleSystemUiFlags(visibilityFlag);
        }

        return superInsets;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if(isInEditMode()) {
            return;
        }

        if(!this.isApi28OrLater()) {
            this.captureInsetsOnDraw();
        }
    }

    @Override
    public void onClick(View view) {
        if(this.isPlaybackActive() && PlaybackController.getInstance().getPlayerState() == PlaybackState.Started) {
            if (this.controlsShown) {
                this.controlsAnimator.setDuration(250L);
                this.hideControls();
            } else {
                this.resetAnimations();
                this.setControlsShown(true);
            }
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if(!PlaybackController.getInstance().isPictureInPicture()) {
            this.release();
            this.commonInit();

            if(!this.isApi28OrLater()) {
                this.captureInsetsOnDraw();
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // Losing window focus makes shouldKeepControlsVisible true, so this brings the controls
        // back and cancels auto-hide.
        super.onWindowFocusChanged(hasWindowFocus);

        this.updateControls();
    }

    // </editor-fold>

}
