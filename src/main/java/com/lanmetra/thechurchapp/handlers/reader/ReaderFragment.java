/*
 * Shows the reader feed as a list of rows taken from the shared ReaderHandler's tableRows.
 * Clicking a row marks it read on that handler and navigates to a copy of the handler whose
 * selectedIndex is set to the row's position, which makes the copy open the single-post view. Read
 * state is written to preferences only when the hosting activity is finishing. The row adapter is
 * kept and refilled on phones but rebuilt on every setup on tablets.
 */
package com.lanmetra.thechurchapp.handlers.reader;

import android.annotation.SuppressLint;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.table.TableFragment;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.thechurchapp.s_BCR84X.R;
import com.lanmetra.util.DeviceUtils;

import com.bumptech.glide.Glide;

/**
 * ReaderFragment handles showing the reader feed.
 */
public class ReaderFragment extends TableFragment {
    public static final String TAG = "ReaderFragment";

    private ReaderRowAdapter adapter = null;
    private ReaderHandler readerHandler = null;

    public ReaderFragment() {
        super();
    }

    @SuppressLint("ValidFragment")
    public ReaderFragment(NavigationHandler handler) {
        super(handler);

        // The base class stores the handler; it is cast here for reader-specific calls, and it
        // stays null when the no-argument constructor is used.
        readerHandler = (ReaderHandler)this.handler;
    }

    @Override
    public int getBackgroundResourceId() {
        return R.color.reader_feed_background;
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.reader_table;
    }

    @Override
    public void onClick(View view) {
        if (canClickItem(view)) {
            TableRow item = (TableRow)view.getTag();
            FragmentActivity activity = getActivity();
            // The row is marked read before the copy is made, and the copy's selectedIndex (for
            // example 3 for the fourth row) makes ReaderHandler.getFragment return a
            // ReaderPostFragment and getTargetActivityClass return ReaderPostActivity; an index of
            // -1 from indexOf would lead back to the list.
            this.readerHandler.setItemRead(item);
            ReaderHandler newHandler = (ReaderHandler)this.readerHandler.copy();
            newHandler.selectedIndex = this.readerHandler.tableRows.indexOf(item);

            NavigationHandler.navigate(newHandler, activity);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        this.adapter = null;
    }

    @Override
    public void onPause() {
        super.onPause();

        FragmentActivity activity = getActivity();
        // A pause that is not the activity finishing, such as switching apps, writes nothing to
        // preferences.
        if (activity.isFinishing()) {
            if (this.readerHandler != null) {
                this.readerHandler.saveReadState();
            }
        }
    }

    @Override
    protected void setupTableRowAdapter() {
		/* Setup adapter */
        if (this.readerHandler.tableRows != null) {
            if (DeviceUtils.isTablet(getActivity())) {
                // Always recreate the adapter on tablets.
                this.adapter = null;
            }

            // On phones an existing adapter only receives the current rows; on tablets the adapter
            // was just cleared, so a new one is always built.
            if (this.adapter != null) {
                this.adapter.setItems(this.readerHandler.tableRows);
            } else {
                this.adapter = new ReaderRowAdapter<>(getActivity(), getRecyclerView(), this, Glide.with(this), getRowLayoutResourceId(), this.readerHandler.tableRows);
            }

            setRecyclerViewAdapter(this.adapter);
        }
    }
}
