/*
 * Table fragment that builds one InboxRowAdapter from its TableHandler. Later setup calls refresh
 * that adapter with the handler's current header and rows. Both paths then go through
 * setRecyclerViewAdapter, so the saved scroll position is restored.
 */
package com.lanmetra.thechurchapp.handlers.inbox;

import android.annotation.SuppressLint;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.table.TableFragment;
import com.lanmetra.thechurchapp.handlers.table.TableHandler;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.bumptech.glide.Glide;

/**
 * The list of an InboxHandler: its messages in InboxRowAdapter rows; a tap opens the message.
 */
public class InboxFragment extends TableFragment {

	private InboxRowAdapter<TableRow> adapter = null;

	public InboxFragment() {
		super();
	}

	@SuppressLint("ValidFragment")
	public InboxFragment(NavigationHandler handler) {
		super(handler);
	}

	@Override
	protected void setupTableRowAdapter() {
		TableHandler inboxHandler = (TableHandler) handler;
		// While the handler's rows are null, no adapter is created or updated.
		if (inboxHandler.tableRows == null) {
			return;
		}

		if (adapter != null) {
			adapter.setHeader(inboxHandler.header);
			adapter.setItems(inboxHandler.tableRows);
		} else {
			adapter = new InboxRowAdapter<>(getActivity(), this, Glide.with(this), getRowLayoutResourceId(), inboxHandler);
		}

		setRecyclerViewAdapter(adapter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		adapter = null;
	}
}
