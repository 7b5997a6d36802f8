/*
 * Binds reader feed rows: the shared TableAdapter binding runs first, then rows that are TableRows
 * also get their post date written into the date view. The constructor also gives the RecyclerView
 * a vertical list layout when it has none yet.
 */
package com.lanmetra.thechurchapp.handlers.reader;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.lanmetra.thechurchapp.handlers.table.TableAdapter;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.thechurchapp.s_BCR84X.R;
import com.lanmetra.util.ViewUtils;

import java.text.DateFormat;
import java.util.List;

/**
 * Rows of the reader feed: name, alternative text and the post date.
 */
public class ReaderRowAdapter<T> extends TableAdapter<T> {

	public ReaderRowAdapter(Context context, RecyclerView recyclerView, View.OnClickListener listener, RequestManager requestManager, int rowLayoutId, List<T> rows) {
		super(context, listener, requestManager, rowLayoutId, rows, null);
		// A layout manager that was set elsewhere is kept; only a list with none gets the default
		// vertical one.
		if (recyclerView != null && recyclerView.getLayoutManager() == null) {
			recyclerView.setLayoutManager(new LinearLayoutManager(context));
		}
	}

	@Override
	protected void bindItemView(int position, View view, T item) {
		super.bindItemView(position, view, item);
		if (!(item instanceof TableRow)) {
			return;
		}

		TableRow row = (TableRow) item;
		// Formatted with the medium style in the device's default locale; a row without a date
		// passes null to the date view.
		String date = row.getDate() != null ? DateFormat.getDateInstance(DateFormat.MEDIUM).format(row.getDate()) : null;
		ViewUtils.setText(view, R.id.row_date, date, true);
	}
}
