/*
 * Now-playing album panel showing the current item's artwork over a tinted, blurred background,
 * plus a download-state badge, all read from the PlaybackController singleton. refreshState
 * redraws artwork and badge only when playback starts from idle or new media is preparing. While
 * attached, the view listens to PlaylistLibrary so the badge follows download updates. Artwork
 * loading waits for a pre-draw pass with a measured width and skips Glide requests when the
 * hosting activity is inactive.
 */
package com.lanmetra.thechurchapp.media;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;

import com.bumptech.glide.request.RequestOptions;
import com.lanmetra.thechurchapp.BaseActivity;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistLibrary;
import com.lanmetra.thechurchapp.s_BCR84X.R;
import com.lanmetra.util.ColorUtil;
import com.lanmetra.util.ImageUtils;
import com.lanmetra.util.PlaybackState;
import com.lanmetra.util.ViewUtils;

import com.bumptech.glide.Glide;
import com.lanmetra.util.ImageLoader;
import com.lanmetra.util.glide.CornerTransform;

public class MediaAlbumView extends ConstraintLayout implements PlaylistLibrary.Listener {

    /**
     * Fallback tint used when the active color is 0 or lacks contrast with white.
     */
    private static final String DEFAULT_BACKGROUND_COLOR = "#141414";
    private static final int CORNER_RADIUS_DP = 8;
    /**
     * Starts at Idle so the refreshState call made during init always draws artwork and badge.
     */
    private PlaybackState playbackState = PlaybackState.Idle;

    public MediaAlbumView(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit();
    }

    /**
     * Example: Paused to Playing skips the redraw; Idle to anything, or any change to Preparing,
     * redraws.
     */
    public void refreshState() {
        PlaybackState oldState = playbackState;
        playbackState = PlaybackController.getInstance().getPlayerState();

        // Only refresh UI issues / side effects if event is initial prep or completely new media
        // not just when transition between paused and playing
        if ((oldState == PlaybackState.Idle) || (playbackState == PlaybackState.Preparing)) {
            updateArtwork();
            updateDownloadIndicator();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The library listener is attached only outside the layout editor and is removed in
        // onDetachedFromWindow, so adds and removes stay paired.
        if (isInEditMode()) {

        } else {
            PlaylistLibrary.addListener(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (isInEditMode()) {

        } else {
            PlaylistLibrary.removeListener(this);
        }
    }

    @Override
    public void onItemUpdated(PlaylistItem playlistItem) {
        // Updates for other items are ignored; only an item matching the controller's current item
        // changes the badge.
        if (playlistItem.matches(PlaybackController.getInstance().getCurrentItem())) {
            updateDownloadIndicator();
        }
    }

    @Override
    public void onLibraryChanged() {
        // Any library change can add or drop the current item's entry, so the badge is recomputed.
        updateDownloadIndicator();
    }

    private void commonInit() {
        if (isInEditMode()) {
            // The layout editor gets a preview inflation and never touches the controller or
            // refreshState.
            ViewUtils.inflateEditPreview(R.layout.media_album_view, this, getContext());
        } else {
            DataBindingUtil.inflate((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE),
                    R.layout.media_album_view, this, true);
            // Lets children draw past this view's bounds and padding.
            setClipChildren(false);
            setClipToPadding(false);
            refreshState();
        }
    }

    private void updateArtwork() {
        ImageView artwork = findViewById(R.id.artwork);
        if (artwork == null) return;

        String colorHex = PlaybackController.getInstance().getActiveColorHex();
        int colorInt = ColorUtil.parseColorOrDefault(colorHex);
        // Example: a color failing the white-contrast check is replaced by #141414.
        if (colorInt == 0 || !ColorUtil.hasEnoughContrast(colorInt, Color.WHITE)) {
            colorInt = ColorUtil.parseColorOrDefault(DEFAULT_BACKGROUND_COLOR);
        }

        View backgroundTintable = findViewById(R.id.background_view_tintable);
        ViewUtils.setBackgroundTint(backgroundTintable, colorInt);

        // Wait until the view has been measured before loading the image.
        getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            // Runs on every pre-draw until one pass has a nonzero width; only then does it load
            // and unregister itself.
            @Override
            public boolean onPreDraw() {
                // Once we have a width, build the artwork.
                if (getWidth() > 0) {
                    Context context = getContext();
                    // Both loads require an active BaseActivity host; Glide.with rejects a
                    // destroyed activity.
                    if (context instanceof BaseActivity && ((BaseActivity) context).isActive()) {
                        int width = getWidth();
                        int height = getHeight();
                        // White at 20% alpha is laid over the blurred background.
                        int overlay = ColorUtil.withAlpha(Color.WHITE, .2f);

                        ImageUtils.applyBlurOverlay(Glide.with(context), MediaAlbumView.this, width, height, overlay, .6f, false);
                    }

                    if (context instanceof BaseActivity && ((BaseActivity) context).isActive()) {
                        // Artwork gets corners of CORNER_RADIUS_DP, converted to pixels.
                        RequestOptions requestOptions = ImageLoader.getRequestOptions()
                                .transform(new CornerTransform(context, ViewUtils.dpToPx(CORNER_RADIUS_DP), 0));

                        String imageUrl = PlaybackController.getInstance().getAlbumArtSource();
                        ImageLoader.load(imageUrl, Glide.with(context), requestOptions, null)
                                .into(artwork);
                    }

                    // Remove the listener once we're done.
                    if (getViewTreeObserver().isAlive()) getViewTreeObserver().removeOnPreDrawListener(this);
                }
                // Returning true lets the current frame draw whether or not loading happened.
                return true;
            }
        });

    }

    private void updateDownloadIndicator() {
        ImageView indicator = findViewById(R.id.download_indicator);
        if (indicator == null) return;

        // No current item, or no library entry for it, results in UNKNOWN.
        PlaylistItem playlistItem = (PlaybackController.getInstance().getCurrentItem() != null)
                ? PlaylistLibrary.getItem(PlaybackController.getInstance().getCurrentItem())
                : null;
        PlaylistItem.DownloadState downloadState = (playlistItem != null)
                ? playlistItem.downloadState
                : PlaylistItem.DownloadState.UNKNOWN;

        // COMPLETE shows the downloaded icon, PENDING and IN_PROGRESS share the downloading icon,
        // and every other state hides the badge.
        boolean visible = true;
        switch (downloadState) {
            case DOWNLOAD_COMPLETE:
                indicator.setImageResource(R.drawable.indicator_overlay_trackdownloadstate_downloaded);
                break;
            case DOWNLOAD_PENDING:
            case DOWNLOAD_IN_PROGRESS:
                indicator.setImageResource(R.drawable.indicator_overlay_trackdownloadstate_downloading);
                break;
            default:
                visible = false;
        }

        ViewUtils.setVisible(indicator, visible);
    }

}
