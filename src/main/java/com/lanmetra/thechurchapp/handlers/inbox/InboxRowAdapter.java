/*
 * Binds a TableHandler's rows into list rows through the shared TableAdapter, then adds each row's
 * date as relative text. The handler's row list and header go to the superclass when the adapter
 * is built. The sort indicator is skipped for row layouts that have no thumbnail view, and items
 * that are not TableRows get only the superclass binding.
 */
package com.lanmetra.thechurchapp.handlers.inbox;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;

import com.bumptech.glide.RequestManager;
import com.lanmetra.thechurchapp.handlers.common.SortType;
import com.lanmetra.thechurchapp.handlers.table.TableAdapter;
import com.lanmetra.thechurchapp.handlers.table.TableHandler;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.thechurchapp.s_BCR84X.R;
import com.lanmetra.util.ViewUtils;

import java.util.List;

/**
 * Rows of an inbox-style (message) list taken from a TableHandler: name, alternative (preview)
 * text and the message date. A row layout without a thumbnail shows no indicator.
 */
public class InboxRowAdapter<T> extends TableAdapter<T> {

	protected final TableHandler handler;

	@SuppressWarnings("unchecked")
	public InboxRowAdapter(Context context, View.OnClickListener clickListener, RequestManager imageRequestManager, int rowLayoutId, TableHandler handler) {
		// The unchecked cast lets the generic adapter take the handler's TableRow list as its
		// items.
		super(context, clickListener, imageRequestManager, rowLayoutId, (List<T>) handler.tableRows, handler.header);
		this.handler = handler;
	}

	@Override
	protected SortType bindRowIndicator(int position, View view, TableRow row) {
		// Returning NONE here skips the superclass indicator binding entirely, so nothing is bound
		// into a view the layout lacks.
		if (view.findViewById(R.id.row_thumbnail) == null) {
			return SortType.NONE;
		}
		return super.bindRowIndicator(position, view, row);
	}

	@Override
	protected void bindItemView(int position, View view, T item) {
		super.bindItemView(position, view, item);
		if (!(item instanceof TableRow)) {
			return;
		}

		TableRow row = (TableRow) item;
		String date = null;
		if (row.getDate() != null) {
			// Relative text against the current time with minute resolution, for example a row
			// dated 90 minutes ago reads "1 hour ago".
			date = DateUtils.getRelativeTimeSpanString(row.getDate().getTime(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
		}
		// A null date is passed along for rows without one; ViewUtils decides how the row_date
		// view shows it.
		ViewUtils.setText(view, R.id.row_date, date, true);
	}
}
