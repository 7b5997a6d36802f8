/*
 * Full-bleed background behind the media screen: a blurred copy of the current album art plus a
 * color layer taken from the controller's active color. refreshState, first run right after
 * inflation, redraws both only when playback starts from idle or new media is preparing.
 */
package com.lanmetra.thechurchapp.media;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.databinding.DataBindingUtil;

import com.bumptech.glide.request.RequestOptions;
import com.lanmetra.thechurchapp.BaseActivity;
import com.lanmetra.thechurchapp.s_BCR84X.R;
import com.lanmetra.util.ColorUtil;
import com.lanmetra.util.PlaybackState;
import com.lanmetra.util.ViewUtils;

import com.bumptech.glide.Glide;
import com.lanmetra.util.ImageLoader;
import com.lanmetra.util.glide.BlurTransform;

public class MediaBackgroundView extends RelativeLayout {
    /**
     * Starting at Idle guarantees the first refreshState draws both layers.
     */
    private PlaybackState playbackState = PlaybackState.Idle;

    public MediaBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout();
    }

    /**
     * Example: Playing to Paused skips the redraw; Paused to Preparing redraws.
     */
    public void refreshState() {
        PlaybackState oldState = playbackState;
        playbackState = PlaybackController.getInstance().getPlayerState();

        // Only refresh UI issues / side effects if event is initial prep or completely new media
        // not just when transition between paused and playing
        if ((oldState == PlaybackState.Idle) || (playbackState == PlaybackState.Preparing)) {
            updateBackgroundImage();
            updateColorView();
        }
    }

    private void inflateLayout() {
        if (isInEditMode()) {
            // The layout editor gets a preview inflation and skips refreshState and the
            // controller.
            ViewUtils.inflateEditPreview(R.layout.media_background_view, this, getContext());
        } else {
            DataBindingUtil.inflate((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE),
                    R.layout.media_background_view, this, true);
            refreshState();
        }
    }

    private void updateBackgroundImage() {
        ImageView backgroundImageview = findViewById(R.id.background_image);
        if (backgroundImageview == null) return;

        RequestOptions requestOptions = ImageLoader.getRequestOptions()
                .transform(new BlurTransform(getContext(), 20, 128));

        // The image is loaded only while the hosting BaseActivity is active.
        if (getContext() instanceof BaseActivity && ((BaseActivity) getContext()).isActive()) {
            String imageUrl = PlaybackController.getInstance().getAlbumArtSource();
            ImageLoader.load(imageUrl, Glide.with(getContext()), requestOptions, null)
                    .into(backgroundImageview);
        }
    }

    private void updateColorView() {

        View colorView = findViewById(R.id.color_view);

        if (colorView != null) {

            String color = PlaybackController.getInstance().getActiveColorHex();
            // A null hex gives 0, which as an ARGB int is fully transparent.
            int colorInt = (color != null) ? ColorUtil.parseColorOrDefault(color) : 0;

            // When album art exists the color goes through withAlpha with 0.7; otherwise the
            // parsed color is used unchanged.
            colorView.setBackgroundColor(PlaybackController.getInstance().getAlbumArtSource() != null
                    ? ColorUtil.withAlpha(colorInt, .7f)
                    : colorInt);
        }
    }

}
