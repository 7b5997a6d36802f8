/*
 * Run by the fragment lifecycle. onCreateView wires pull to refresh to invalidate the handler's
 * data and reload it. initializeContent sets the title and binds the handler's rows and header
 * through one TableAdapter. Row taps use the tapped view's TableRow tag to navigate.
 */
package com.lanmetra.thechurchapp.handlers.table;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanmetra.thechurchapp.handlers.common.HandlerListFragment;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.s_BCR84X.R;
import com.bumptech.glide.Glide;

/**
 * Shows the rows of a {@link TableHandler} (and its header) in a RecyclerView. A tap on a row
 * opens the row's handler. Subclasses supply their own adapters through
 * {@link #setupTableRowAdapter()}.
 */
public class TableFragment extends HandlerListFragment {

	/**
	 * Created once and then updated in place on each reload; dropped in onDestroy.
	 */
	private TableAdapter<TableRow> adapter = null;

	public TableFragment() {
		super();
	}

	@SuppressLint("ValidFragment")
	public TableFragment(NavigationHandler handler) {
		super(handler);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		// Pull to refresh reloads the feed past the cache; showContent stops the spinner.
		View refreshLayout = findViewById(R.id.swipe_refresh);
		if (refreshLayout instanceof SwipeRefreshLayout) {
			((SwipeRefreshLayout) refreshLayout).setOnRefreshListener(() -> {
				// A fragment left without a handler ignores the gesture.
				if (handler != null) {
					handler.dataState = ActionHandler.DataState.INVALIDATED;
					handler.loadData();
				}
			});
		}
		return view;
	}

	@Override
	public void initializeContent() {
		if (handler == null) {
			return;
		}

		setTitle(handler.getTitle());
		setupTableRowAdapter();
		showContent();
	}

	/**
	 * Creates or updates the adapter for the handler's rows and sets it on the list.
	 */
	protected void setupTableRowAdapter() {
		if (!(handler instanceof TableHandler)) {
			return;
		}

		TableHandler tableHandler = (TableHandler) handler;
		// Rows that are still null, before any load, leave the list unchanged; the empty list that
		// clearData leaves is shown as an empty list.
		if (tableHandler.tableRows == null) {
			return;
		}

		if (adapter != null) {
			adapter.setHeader(tableHandler.header);
			adapter.setItems(tableHandler.tableRows);
		} else {
			// Image loading uses a Glide request manager tied to this fragment's lifecycle, so the
			// adapter must not outlive the fragment.
			adapter = new TableAdapter<>(getActivity(), this, Glide.with(this), getRowLayoutResourceId(), tableHandler.tableRows, tableHandler.header);
		}

		setRecyclerViewAdapter(adapter);
	}

	@Override
	public void onClick(View view) {
		if (!canClickItem(view)) {
			return;
		}

		// Only views tagged with a TableRow navigate; taps on any other view are ignored.
		if (view.getTag() instanceof TableRow) {
			NavigationHandler.navigate((TableRow) view.getTag(), getActivity());
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		adapter = null;
	}
}
