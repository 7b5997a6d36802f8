/*
 * Base fragment for screens that show a handler's content as a vertical list. onCreateView finds
 * the RecyclerView and gives it a LinearLayoutManager unless the layout already set one. It then
 * applies the handler's background. Subclasses build an adapter and pass it to
 * setRecyclerViewAdapter, which restores the position that onPause saved. onClick acts only on
 * tagged item views, and opens NavigationItem tags through their navigation handler. onDestroyView
 * detaches the adapter and drops the view reference, so the adapter has to be set again after the
 * view is rebuilt.
 */
package com.lanmetra.thechurchapp.handlers.common;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanmetra.thechurchapp.s_BCR84X.R;
import com.lanmetra.util.ColorUtil;

/**
 * A HandlerFragment whose content is a RecyclerView list (id {@code recycler_view} in the layout
 * of {@link #getLayoutResourceId()}), with rows of {@link #getRowLayoutResourceId()}. It keeps the
 * scroll position across view rebuilds and ignores item taps that follow another tap too closely.
 */
public class HandlerListFragment extends HandlerFragment implements View.OnClickListener {

	/**
	 * A tap on an item within this many milliseconds of the last accepted one is ignored.
	 */
	protected static final long ITEM_CLICK_INTERVAL = 1500L;

	/**
	 * Null before onCreateView, after onDestroyView, and when the layout has no recycler_view;
	 * every method checks it before use.
	 */
	protected RecyclerView recyclerView = null;

	/**
	 * Adapter position scrolled to when an adapter is set.
	 */
	protected int scrollPosition = 0;

	/**
	 * Starts at 0, and elapsedRealtime counts from boot, so the first tap passes once the device
	 * has been up longer than ITEM_CLICK_INTERVAL.
	 */
	protected long lastItemClickTimestamp = 0L;

	public HandlerListFragment() {
		super();
	}

	@SuppressLint("ValidFragment")
	public HandlerListFragment(NavigationHandler handler) {
		super(handler);
	}

	@Override
	public int getLayoutResourceId() {
		return R.layout.table;
	}

	public int getRowLayoutResourceId() {
		return R.layout.table_row;
	}

	public RecyclerView getRecyclerView() {
		return recyclerView;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
		if (recyclerView != null && recyclerView.getLayoutManager() == null) {
			recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		}

		int backgroundResourceId = getBackgroundResourceId();
		String backgroundColorHex = getBackgroundColorHex();
		// A colour string takes precedence over a background resource, and a resource id of 0 or
		// less means there is none.
		if (backgroundColorHex != null) {
			setBackgroundColor(ColorUtil.parseColorOrDefault(backgroundColorHex));
		} else if (backgroundResourceId > 0) {
			setBackgroundResource(backgroundResourceId);
		}

		return view;
	}

	public void setRecyclerViewAdapter(RecyclerView.Adapter adapter) {
		if (recyclerView == null) {
			return;
		}

		// Setting the same adapter again is skipped, so calling this again with the current
		// adapter only re-applies the scroll position.
		if (recyclerView.getAdapter() != adapter) {
			recyclerView.setAdapter(adapter);
		}

		// The saved position is applied only when the new data has it: a saved 12 is ignored for
		// an adapter of 10 items, and 0 needs no scroll.
		if (adapter != null && scrollPosition > 0 && scrollPosition < adapter.getItemCount()) {
			recyclerView.scrollToPosition(scrollPosition);
		}
	}

	/**
	 * Scrolls the list back to its first row.
	 */
	public void resetScrollPosition() {
		scrollPosition = 0;
		if (recyclerView != null) {
			recyclerView.scrollToPosition(0);
		}
	}

	/**
	 * True for a tap on a list item (a view carrying its data object as tag) while the fragment is
	 * attached, unless it follows the last accepted tap within {@link #ITEM_CLICK_INTERVAL}.
	 */
	protected boolean canClickItem(View view) {
		if (view == null || view.getTag() == null || getActivity() == null) {
			return false;
		}

		long now = SystemClock.elapsedRealtime();
		// Example: a tap accepted at 10000 ms blocks taps until 11500 ms. Rejected taps do not
		// move the timestamp.
		if (now - lastItemClickTimestamp < ITEM_CLICK_INTERVAL) {
			return false;
		}

		lastItemClickTimestamp = now;
		return true;
	}

	@Override
	public void onClick(View view) {
		if (!canClickItem(view)) {
			return;
		}

		// A tap whose tag is not a NavigationItem still starts a new debounce window, but does
		// nothing here.
		if (view.getTag() instanceof NavigationItem) {
			NavigationHandler.navigateOrShowError(((NavigationItem) view.getTag()).getNavigationHandler(), getActivity());
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Only a LinearLayoutManager, GridLayoutManager included, can report its first visible
		// row. NO_POSITION, as for an empty list, keeps the previous value.
		if (recyclerView != null && recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
			int position = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
			if (position != RecyclerView.NO_POSITION) {
				scrollPosition = position;
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (recyclerView != null) {
			// Detaching unregisters the list from the adapter, so an adapter a subclass keeps in a
			// field no longer holds on to the old RecyclerView.
			recyclerView.setAdapter(null);
		}
		recyclerView = null;
	}
}
