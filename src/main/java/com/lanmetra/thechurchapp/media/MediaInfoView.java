/*
 * Shows information about the current media in place of the video, re-bound from
 * PlaybackController on every refresh. The constructor inflates the layout through data binding,
 * or a plain preview in the layout editor, and refreshes once. refresh remembers the previous
 * player state so that the album child is rebuilt only when new media starts. The view has no
 * player listener of its own, so it only changes when refresh is called.
 */
package com.lanmetra.thechurchapp.media;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.lanmetra.thechurchapp.s_BCR84X.R;
import com.lanmetra.util.PlaybackState;
import com.lanmetra.util.ViewUtils;

/**
 * The album art and item information shown instead of the video frame while audio plays. Its
 * layout binds the player (variable 9, as the other media views); the album view inside refreshes
 * itself on new media.
 */
public class MediaInfoView extends FrameLayout
{
    private ViewDataBinding binding;
    /**
     * Starts as Idle, so the first refresh always rebuilds the album view.
     */
    private PlaybackState playbackState = PlaybackState.Idle;

    public MediaInfoView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        inflateLayout();
    }

    private void inflateLayout()
    {
        if(isInEditMode())
        {
            ViewUtils.inflateEditPreview(R.layout.media_info_view, this, getContext());
        }
        else
        {
            binding = DataBindingUtil.inflate((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE),
                    R.layout.media_info_view, this, true);
            refresh();
        }
    }

    public void refresh()
    {
        // The binding is null in the layout editor preview, so refresh does nothing there.
        if(binding == null)
        {
            return;
        }

        PlaybackState oldState = playbackState;
        playbackState = PlaybackController.getInstance().getPlayerState();

        // The bound values are re-read on every refresh; the album view is rebuilt only for new media
        // (first refresh or a new item preparing), not on pause/play changes.
        binding.setVariable(9, PlaybackController.getInstance());
        binding.executePendingBindings();

        // For example, Playing to Paused skips the album refresh. Idle to anything, or any state
        // to Preparing, rebuilds it.
        if(oldState == PlaybackState.Idle || playbackState == PlaybackState.Preparing)
        {
            MediaAlbumView albumView = findAlbumView();
            if(albumView != null)
            {
                albumView.refreshState();
            }
        }
    }

    private MediaAlbumView findAlbumView()
    {
        // Only direct children are searched; an album view nested deeper in the layout is not
        // found and is not refreshed.
        for(int i = 0; i < getChildCount(); i++)
        {
            if(getChildAt(i) instanceof MediaAlbumView)
            {
                return (MediaAlbumView) getChildAt(i);
            }
        }
        return null;
    }
}
