/*
 * Shows a TableHandler's rows in a RecyclerView through a GridCellAdapter that is kept across
 * refreshes. setupTableRowAdapter either passes the handler's header, rows and display options to
 * the existing adapter or builds a new one. It plays the enter animation on a first load and then
 * attaches the adapter. The theme palette and loading-view options come from the handler when it
 * is a TableHandler, and from the application instance otherwise.
 */
package com.lanmetra.thechurchapp.handlers.grid;

import android.annotation.SuppressLint;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;

import androidx.recyclerview.widget.RecyclerView;

import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.table.TableFragment;
import com.lanmetra.thechurchapp.handlers.table.TableHandler;
import com.lanmetra.thechurchapp.s_BCR84X.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.DeviceUtils;

import com.bumptech.glide.Glide;

public class GridFragment extends TableFragment
{
    public static final String TAG = "GridFragment";

    private GridCellAdapter adapter = null;

    public GridFragment()
    {
        super();
    }

    @SuppressLint("ValidFragment")
    public GridFragment(NavigationHandler handler)
    {
        super(handler);
    }

    @Override
    public int getLayoutResourceId()
    {
        return R.layout.table_grid;
    }

    @Override
    public int getRowLayoutResourceId()
    {
        return R.layout.grid_item_container;
    }

    @Override
    public int getBackgroundResourceId()
    {
        return -1;
    }

    private ColorPalette getThemePalette()
    {
        NavigationHandler handler = this.handler;
        return handler instanceof TableHandler ? ((TableHandler)handler).getThemePalette() : ApplicationInstance.getThemePalette();
    }

    @Override
    public String getBackgroundColorHex()
    {
        ColorPalette palette = getThemePalette();
        return palette != null ? palette.primary : null;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Clearing the adapter makes the next setup build a new one.
        adapter = null;
    }

    @Override
    public void setRecyclerViewAdapter(RecyclerView.Adapter recyclerAdapter)
    {
        RecyclerView recyclerView = this.recyclerView;

        if (recyclerView != null)
            recyclerView.setAdapter(recyclerAdapter);
    }

    @Override
    protected void setupTableRowAdapter()
    {
        TableHandler h = (TableHandler)handler;

        // Nothing is set up until the handler has rows.
        if (h.tableRows == null)
            return;

        // True when an adapter already exists or data is refreshing. It is read before the reset
        // below, so a view reset alone does not replay the animation.
        boolean isShowingDetails = !(adapter == null && !isDataRefreshing());

        if (DeviceUtils.needsViewReset(getActivity()))
            adapter = null;

        // The reused adapter recalculates its layout for the handler's current options through
        // updateDisplayOptions.
        if (adapter != null)
        {
            adapter.setHeader(h.header);
            adapter.setItems(h.tableRows, false);
            adapter.updateDisplayOptions(h.displayOptions, getRecyclerView());
        }
        else
        {
            // The adapter's constructor also installs the RecyclerView's decoration and layout
            // manager.
            adapter = new GridCellAdapter(getActivity(), getRecyclerView(), this, h.displayOptions, Glide.with(this), h.tableRows, h.header);
        }

        // run the rows enter animation only on a first, non-refreshing load
        if (!isShowingDetails && recyclerView != null)
        {
            LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(getContext(), R.anim.recyclerview_list_layout);
            recyclerView.setLayoutAnimation(controller);
            recyclerView.scheduleLayoutAnimation();
        }

        setRecyclerViewAdapter(adapter);
    }

    @Override
    protected void updateLoadingView(DisplayOptions displayOptions)
    {
        NavigationHandler handler = this.handler;
        // The passed options are ignored; the handler's own options, or the application
        // instance's, are used instead.
        super.updateLoadingView(handler instanceof TableHandler ? ((TableHandler)handler).displayOptions : ApplicationInstance.getInstanceForTheming().displayOptions);
    }

}
