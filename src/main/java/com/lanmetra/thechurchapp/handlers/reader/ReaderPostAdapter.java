/*
 * Extends ReaderRowAdapter only to give an optional listener a hook after each row is bound.
 * bindItemView lets the superclass fill the row first, then hands the position, view and TableRow
 * to the listener so it can apply its state on top.
 */
package com.lanmetra.thechurchapp.handlers.reader;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.lanmetra.thechurchapp.handlers.table.TableRow;

import java.util.List;

/**
 * Rows of the feed drawer beside a reader post; the listener styles each row (selected post,
 * read posts).
 */
public class ReaderPostAdapter<T> extends ReaderRowAdapter<T> {

	public interface ReaderPostAdapterListener {
		void setupItemState(int index, View view, TableRow item);
	}

	private ReaderPostAdapterListener listener = null;

	public ReaderPostAdapter(Context context, RecyclerView recyclerView, View.OnClickListener clickListener, RequestManager requestManager, int rowLayoutId, List<T> rows) {
		super(context, recyclerView, clickListener, requestManager, rowLayoutId, rows);
	}

	public void setListener(ReaderPostAdapterListener listener) {
		this.listener = listener;
	}

	@Override
	protected void bindItemView(int position, View view, T item) {
		super.bindItemView(position, view, item);
		// Items that are not TableRows, and any row bound while no listener is set, get only the
		// superclass binding.
		if (listener != null && item instanceof TableRow) {
			listener.setupItemState(position, view, (TableRow) item);
		}
	}
}
