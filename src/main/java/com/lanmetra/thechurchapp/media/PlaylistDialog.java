/*
 * Shows the controller's playlist in a bottom sheet. Each row has a 1-based track number and
 * title, and a tinted indicator marks the row at the controller's current index. Tapping the item
 * already playing toggles play/pause. Tapping another item selects it, and a position outside the
 * adapter dismisses the sheet. The adapter is built lazily from the playlist returned at that
 * moment.
 */
package com.lanmetra.thechurchapp.media;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.s_BCR84X.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ColorUtil;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.widgets.ExpandedBottomSheetDialog;

import java.util.List;

public class PlaylistDialog extends ExpandedBottomSheetDialog implements AdapterView.OnItemClickListener {

    private static class PlaylistAdapter extends ArrayAdapter<PlaylistItem> {

        public PlaylistAdapter(Context context, List<PlaylistItem> items) {
            super(context, R.layout.now_playing_playlist_row, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position >= getCount())
                return null;
            // New rows are inflated with no parent.
            View view = convertView != null ? convertView : ViewUtils.inflate(R.layout.now_playing_playlist_row, null, getContext());
            PlaylistItem item = getItem(position);
            int activeIndex = PlaybackController.getInstance().getCurrentIndex();

            // Positions are 0-based and displayed 1-based, so position 0 shows "1".
            ViewUtils.setChildText(view, R.id.row_track_number, Integer.toString(position + 1), false);
            ViewUtils.setChildText(view, R.id.row_track_title, item.title, false);

            boolean active = position == activeIndex;
            if (active) {
                // The indicator is tinted only for the active row, using the app tint color
                // adjusted to stay visible on white.
                ViewUtils.setTint(view.findViewById(R.id.row_playing_indicator),
                        ColorUtil.ensureVisibleOnWhite(ApplicationInstance.getCurrentInstance().getTintColor()));
            }
            ViewUtils.setVisible(view.findViewById(R.id.row_playing_indicator), active);

            return view;
        }

    }

    private PlaylistAdapter adapter;

    public PlaylistDialog(Context context) {
        super(context);

        setContentView(R.layout.bottom_sheet);

        ListView listView = (ListView) findViewById(android.R.id.list);
        if (listView != null) {
            listView.setAdapter(getAdapter());
            listView.setOnItemClickListener(this);
        }
    }

    private PlaylistAdapter getAdapter() {
        if (adapter == null) {
            adapter = new PlaylistAdapter(getContext(), PlaybackController.getInstance().getPlaylist());
        }
        return adapter;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The size check on the live playlist guards against the list having changed since the
        // adapter was built.
        if (position >= 0 && position < getAdapter().getCount()) {
            List<PlaylistItem> playlist = PlaybackController.getInstance().getPlaylist();
            PlaylistItem playlistItem = PlaybackController.getInstance().getCurrentItem();
            if (playlist.size() > position) {
                PlaylistItem item = playlist.get(position);
                if (item.matches(playlistItem))
                    PlaybackController.getInstance().togglePlayPause();
                else
                    PlaybackController.getInstance().selectIndex(position);
            }
        } else {
            dismiss();
        }
    }

    /**
     * Drops the cached adapter so the next getAdapter call builds one from the current playlist.
     */
    public void resetAdapter() {
        adapter = null;
    }

    public void refreshAdapter() {
        getAdapter().notifyDataSetChanged();
    }

}
