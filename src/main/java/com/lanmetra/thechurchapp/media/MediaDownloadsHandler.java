/*
 * Lists the locally stored downloads and starts playback when one is tapped. The handler always
 * reports data and builds a MediaDownloadsFragment bound to itself. The fragment builds its
 * adapter over PlaylistLibrary.getItems() in onCreateView and registers as a library listener
 * there. In onDestroyView it unregisters and drops the adapter again, so between those two calls
 * every library callback simply refreshes the adapter. A tap either toggles the item's selection
 * while the adapter is in edit mode, or plays the whole library list starting at the tapped item.
 */
package com.lanmetra.thechurchapp.media;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanmetra.thechurchapp.dataObjects.ListDisplayOptions;
import com.lanmetra.thechurchapp.handlers.common.ActionType;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistLibrary;
import com.lanmetra.thechurchapp.s_BCR84X.R;
import com.bumptech.glide.Glide;

import java.util.List;

/**
 * The downloads screen (handler names containing "mediaDownloads"). It needs no feed: it lists the
 * downloads library with MediaDownloadsAdapter; a tap on a finished download plays the library
 * from that item.
 */
public class MediaDownloadsHandler extends NavigationHandler
{
    public MediaDownloadsHandler()
    {
        super();
        this.type = ActionType.MediaDownloads;
    }

    @Override
    public boolean hasData()
    {
        // Always true, so this screen is never left waiting for data; the list is read from
        // PlaylistLibrary when the view is built.
        return true;
    }

    @Override
    public HandlerFragment getFragment()
    {
        return new MediaDownloadsFragment(this);
    }

    /**
     * Acts as the click target and as the library listener. It holds the adapter only between
     * onCreateView and onDestroyView, and every callback checks it for null.
     */
    public static class MediaDownloadsFragment extends HandlerFragment implements View.OnClickListener, PlaylistLibrary.Listener
    {
        private MediaDownloadsAdapter adapter = null;

        /**
         * Android needs a public no-argument constructor to recreate fragments; the handler is
         * only passed in through the other constructor.
         */
        public MediaDownloadsFragment()
        {
            super();
        }

        @SuppressLint("ValidFragment")
        public MediaDownloadsFragment(NavigationHandler handler)
        {
            super(handler);
        }

        @Override
        public int getLayoutResourceId()
        {
            return R.layout.table_grid;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            View view = super.onCreateView(inflater, container, savedInstanceState);

            RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
            View refreshLayout = findViewById(R.id.swipe_refresh);
            if(refreshLayout != null)
            {
                // The library is local, so there is nothing to pull to refresh.
                refreshLayout.setEnabled(false);
            }

            if(recyclerView != null)
            {
                // A layout manager already set by the layout is kept; only when there is none does
                // the list fall back to a single-column grid.
                if(recyclerView.getLayoutManager() == null)
                {
                    recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 1));
                }
                // The adapter starts from the library's current item list and is rebuilt from
                // scratch on every onCreateView.
                adapter = new MediaDownloadsAdapter(getActivity(), recyclerView, this, new ListDisplayOptions(), Glide.with(this), PlaylistLibrary.getItems());
                recyclerView.setAdapter(adapter);
            }

            // Registered only after the adapter exists, and paired with removeListener in
            // onDestroyView, so callbacks arrive only while the view is alive.
            PlaylistLibrary.addListener(this);
            showContent();
            return view;
        }

        @Override
        public void onDestroyView()
        {
            // The listener is removed first and any selection is ended before the adapter is set
            // to null. This stops late callbacks from touching an adapter whose view is gone.
            PlaylistLibrary.removeListener(this);
            if(adapter != null)
            {
                adapter.endSelection();
            }
            adapter = null;
            super.onDestroyView();
        }

        @Override
        public void onClick(View view)
        {
            // Only views tagged with a PlaylistItem count. Taps on other views, and taps arriving
            // after onDestroyView (when the adapter is null), are ignored.
            Object tag = view.getTag();
            if(!(tag instanceof PlaylistItem) || adapter == null)
            {
                return;
            }

            if(adapter.isInEditMode())
            {
                adapter.toggleSelection(view);
                return;
            }

            PlaylistItem item = (PlaylistItem) tag;
            List<PlaylistItem> items = PlaylistLibrary.getItems();
            // indexOf compares with equals and gives -1 when the tapped item is no longer in the
            // library, for example when it was deleted after its row was bound.
            int index = items.indexOf(item);

            // Unfinished downloads cannot be played yet; their menu offers cancel instead.
            if(index < 0 || item.downloadState != PlaylistItem.DownloadState.DOWNLOAD_COMPLETE)
            {
                return;
            }

            // The queue is the library list itself, so reordering and deleting here update it
            // (PlaybackController.updateQueue).
            PlaybackController playback = PlaybackController.getInstance();
            // For example, tapping the third finished download passes index 2 with the full
            // library list as the playlist. The playlist screen is then opened over the current
            // activity.
            playback.autoPlay = true;
            playback.setPlaylistAndPlay(items, index, false);
            playback.openPlaylistHandler(getActivity());
        }

        @Override
        public void onItemUpdated(PlaylistItem item)
        {
            // A single item's change still refreshes the whole adapter rather than one row.
            if(adapter != null)
            {
                adapter.refreshItems();
            }
        }

        @Override
        public void onLibraryChanged()
        {
            if(adapter != null)
            {
                adapter.refreshItems();
            }
        }
    }
}
