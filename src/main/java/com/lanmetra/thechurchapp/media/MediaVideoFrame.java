/*
 * Shows the player's video on a SurfaceView that is sized to the video's aspect ratio. refresh
 * attaches the surface and a size listener to the current player while PlaybackController is in
 * video mode, and detaches them when it is not. Size changes store a new ratio and request a
 * layout, and onLayout centers the surface inside the frame. release must be called before the
 * view is dropped, so the player no longer holds the surface or the listener.
 */
package com.lanmetra.thechurchapp.media;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import androidx.databinding.DataBindingUtil;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.video.VideoSize;
import com.lanmetra.thechurchapp.s_BCR84X.R;
import com.lanmetra.util.ViewUtils;

/**
 * The player's video surface, letterboxed to the video's aspect ratio. The surface is attached to
 * the player while video is requested (videoMode) and detached otherwise and on release.
 */
public class MediaVideoFrame extends FrameLayout
{
    private SurfaceView surfaceView;
    /**
     * The player that currently holds this surface and the size listener; null while detached.
     */
    private SimpleExoPlayer attachedPlayer = null;
    /**
     * Width over height of the video; 0 means unknown, and the surface then keeps its full-frame
     * layout.
     */
    private float videoAspectRatio = 0;

    private final Player.Listener videoSizeListener = new Player.Listener()
    {
        @Override
        public void onVideoSizeChanged(VideoSize videoSize)
        {
            updateAspectRatio(videoSize);
        }
    };

    public MediaVideoFrame(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        commonInit();
    }

    private void commonInit()
    {
        if(isInEditMode())
        {
            ViewUtils.inflateEditPreview(R.layout.media_video_frame, this, getContext());
            return;
        }

        DataBindingUtil.inflate((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE),
                R.layout.media_video_frame, this, true);

        // The surface lies under whatever the layout adds (for example a shutter view).
        surfaceView = new SurfaceView(getContext());
        addView(surfaceView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        refresh();
    }

    public void refresh()
    {
        if(surfaceView == null)
        {
            return;
        }

        PlaybackController playback = PlaybackController.getInstance();
        SimpleExoPlayer player = playback.getPlayer();
        boolean showVideo = playback.videoMode && player != null;

        // A refresh with the already attached player does nothing. A different player first
        // detaches the old one, so the old player does not keep the surface or the listener.
        if(showVideo && attachedPlayer != player)
        {
            detach();
            player.setVideoSurfaceView(surfaceView);
            player.addListener(videoSizeListener);
            attachedPlayer = player;
            // The current size is read right away, so the ratio is correct without waiting for a
            // size-change callback.
            updateAspectRatio(player.getVideoSize());
        }
        else if(!showVideo)
        {
            detach();
        }
    }

    public void release()
    {
        detach();
    }

    private void detach()
    {
        // Does nothing when nothing is attached, so refresh and release may call it repeatedly.
        if(attachedPlayer != null)
        {
            attachedPlayer.removeListener(videoSizeListener);
            attachedPlayer.clearVideoSurfaceView(surfaceView);
            attachedPlayer = null;
        }
    }

    private void updateAspectRatio(VideoSize videoSize)
    {
        // For example, 1920x1080 with pixel ratio 1 gives 1.778, and 1440x1080 with pixel ratio
        // 1.333 gives the same 1.778. A missing size or a zero height gives 0.
        float ratio = (videoSize != null && videoSize.height > 0) ? videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height : 0;

        // A layout is requested only when the ratio actually changes.
        if(ratio != videoAspectRatio)
        {
            videoAspectRatio = ratio;
            requestLayout();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);

        // With no ratio, the surface keeps the MATCH_PARENT bounds that super.onLayout gave it.
        if(surfaceView == null || videoAspectRatio <= 0)
        {
            return;
        }

        // Fit the surface inside the frame and center it, for example a 16:9 video in a 1080x1920
        // portrait frame gets 1080x608 with 656 px above and below.
        int width = right - left;
        int height = bottom - top;
        int surfaceWidth = width;
        int surfaceHeight = (int) (width / videoAspectRatio);

        // For example, a 4:3 video in a 1920x1080 landscape frame first gets a height of 1440,
        // which exceeds 1080. It is therefore sized 1440x1080, leaving 240 px on each side.
        if(surfaceHeight > height)
        {
            surfaceHeight = height;
            surfaceWidth = (int) (height * videoAspectRatio);
        }

        int x = (width - surfaceWidth) / 2;
        int y = (height - surfaceHeight) / 2;
        surfaceView.layout(x, y, x + surfaceWidth, y + surfaceHeight);
    }
}
