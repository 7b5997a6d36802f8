/*
 * Adapter for the notes list that adds multi-select and batch deletion to the inbox row adapter. A
 * long press, or a tap while selecting (routed by NoteListFragment), flips the row's flag in the
 * inherited selected list. It then repaints the row and starts a contextual action mode showing
 * the count, or refreshes one that is already open. The action mode's delete item queues a DELETE
 * for each selected row, removes those rows, sends a note event for each and shows a toast. Ending
 * the action mode clears the selection, and the selection list is rebuilt whenever the item count
 * changes.
 */
package com.lanmetra.thechurchapp.handlers.notes;

import android.content.Context;
import android.content.res.Resources;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.api.AsyncDataUploader;
import com.lanmetra.thechurchapp.handlers.inbox.InboxRowAdapter;
import com.lanmetra.thechurchapp.handlers.table.TableHandler;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.thechurchapp.s_BCR84X.R;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.widgets.FadingTextView;

import java.util.ArrayList;
import java.util.List;

public class NoteListAdapter<T> extends InboxRowAdapter<T> implements View.OnLongClickListener
{

	/* (non-Javadoc)
	 * @see com.lanmetra.thechurchapp.handlers.inbox.InboxRowAdapter#getThumbnailWidth()
	 */
	@Override
	protected int getThumbnailWidth()
	{
		return getDimensionPixels(R.dimen.notes_row_thumbnail_width);
	}

	@Override
	protected int getThumbnailHeight()
	{
		// The width dimension is used for height too, so thumbnails are square.
		return getDimensionPixels(R.dimen.notes_row_thumbnail_width);
	}

	public NoteListAdapter(Context context, View.OnClickListener clickListener, com.bumptech.glide.RequestManager imageRequestManager, int rowLayoutId, TableHandler noteListHandler)
	{
		super(context, clickListener, imageRequestManager, rowLayoutId, noteListHandler);
		// The selection list is sized to the initial rows so adapter positions index into it.
		setSelectionSize(noteListHandler.tableRows.size());
	}

	@Override
	public void setItems(List<T> objects, boolean clearBeforeAdd)
	{
		if (objects != null)
		{
			// A different count means the old positions no longer line up; with 5 flags and 4 new
			// items, the list is resized to 4 and cleared. A reload of the same size keeps the
			// selection.
			if (selected.size() != objects.size())
			{
				setSelectionSize(objects.size());
				clearSelection();
			}
		}

		super.setItems(objects, clearBeforeAdd);
	}

	public void toggleSelection(View view)
	{
		if (view != null && view.getTag() != null)
		{
			// The row is recovered from the view's tag.
			final TableRow TABLE_ROW = (TableRow) view.getTag();
			final int POSITION = getPosition((T) TABLE_ROW);
			final int SELECTED_COUNT;

			// A position outside the selection list, such as -1 for a row the adapter no longer
			// holds, leaves everything unchanged.
			if (POSITION >= 0 && POSITION < selected.size())
			{
				selected.set(POSITION, !selected.get(POSITION));
				SELECTED_COUNT = countSelected();
				updateRowSelection(view, TABLE_ROW);
				// The first selection starts the action mode and later toggles invalidate it so
				// its title count updates. Dropping to zero clears the selection. Without a
				// FragmentHostActivity host the flags still change but no action mode appears.
				if (SELECTED_COUNT > 0)
				{
					if (actionMode == null && getContext() instanceof FragmentHostActivity)
					{
						actionMode = ((FragmentHostActivity) getContext()).startSupportActionMode(new SelectionActionModeCallback(this));
					}
					else if (actionMode != null)
					{
						actionMode.invalidate();
					}
				}
				else
				{
					clearSelection();
				}
			}
		}
	}

	@Override
	protected void bindItemView(int position, View view, T row)
	{
		super.bindItemView(position, view, row);
		// Set on every bind, including recycled views.
		view.setOnLongClickListener(this);

		// Rows that are not TableRows keep only the base binding.
		if (!(row instanceof TableRow))
		{
			return;
		}

		final TableRow TABLE_ROW = (TableRow) row;
		updateRowSelection(view, TABLE_ROW);

		TextView nameTextView = (TextView) view.findViewById(R.id.row_name);
		if (nameTextView != null)
		{
			ViewUtils.setTextAppearance(nameTextView, R.style.NoteListRowTitle);
			nameTextView.setSingleLine();
		}

		TextView altTextView = (TextView) view.findViewById(R.id.row_alt);
		if (altTextView != null)
		{
			ViewUtils.setTextAppearance(altTextView, R.style.NoteListRowAlt);

			// Alt text gets 3 lines, or 2 when the row also shows a name and a date; a note titled
			// "Sermon" with a date gets 2.
			int maxLines = 3;

			if (StringUtils.isNotEmpty(TABLE_ROW.getName()) && TABLE_ROW.getDate() != null)
				maxLines = 2;

			altTextView.setSingleLine(false);
			altTextView.setMaxLines(maxLines);
		}

		ViewUtils.setTextAppearance(view.findViewById(R.id.row_date), R.style.NoteListRowDate);
	}

	private void updateRowSelection(View rowView, TableRow row)
	{
		final View ROW_CONTAINER = rowView.findViewById(R.id.row_container);
		// A row not found in the adapter (position -1) is painted unselected; resource 0 clears
		// the highlight left on a recycled view.
		final int POSITION = getPosition((T) row);
		boolean isSelected = false;
		if (POSITION >= 0)
		{
			isSelected = selected.get(POSITION);
		}
		if (ROW_CONTAINER != null)
		{
			ROW_CONTAINER.setBackgroundResource(isSelected ? R.color.note_list_item_background_selected : 0);
		}
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnLongClickListener#onLongClick(android.view.View)
	 */
	@Override
	public boolean onLongClick(View view)
	{
		toggleSelection(view);
		// Returning true consumes the long press.
		return true;
	}

	private class SelectionActionModeCallback implements androidx.appcompat.view.ActionMode.Callback
	{

		private NoteListAdapter adapter;

		public SelectionActionModeCallback(NoteListAdapter adapter)
		{
			this.adapter = adapter;
		}

		private void updateTitle(androidx.appcompat.view.ActionMode mode)
		{
			FadingTextView textView = (FadingTextView) mode.getCustomView();

			if (textView != null)
			{
				// The count is recomputed on every create and prepare, so invalidate keeps the "N
				// Selected" title current.
				textView.setText(String.format("%d Selected", adapter.countSelected()));
			}
		}

		// Called when the action mode is created
		@Override
		public boolean onCreateActionMode(androidx.appcompat.view.ActionMode mode, Menu menu)
		{
			// Inflated without a parent; updateTitle later reads it back from the mode as a
			// FadingTextView.
			FadingTextView cv = (FadingTextView) ViewUtils.inflate(R.layout.actionbar_fading_title, null, getContext());
			mode.setCustomView(cv);
			mode.getMenuInflater().inflate(R.menu.note_list_editmode, menu);

			updateTitle(mode);
			return true;
		}

		// Called each time the action mode is shown
		@Override
		public boolean onPrepareActionMode(androidx.appcompat.view.ActionMode mode, Menu menu)
		{
			updateTitle(mode);
			return true;
		}

		// Called when the user selects a contextual menu item
		@Override
		public boolean onActionItemClicked(androidx.appcompat.view.ActionMode mode, MenuItem item)
		{
			switch (item.getItemId())
			{
				case R.id.menuitem_delete:
					adapter.deleteSelectedItems();
					return true;
				default:
					return false;
			}
		}

		// Called when the user exits the action mode
		@Override
		public void onDestroyActionMode(androidx.appcompat.view.ActionMode mode)
		{
			// However the action mode ends, the selection and highlights are cleared.
			adapter.clearSelection();
		}
	}

	public void deleteSelectedItems()
	{
		final List<TableRow> ITEMS_TO_DELETE = new ArrayList<>();
		// Rows are gathered before any are removed, so removeItem cannot shift the positions still
		// being read.
		for (int s = selected.size() - 1; s >= 0; s--)
		{
			if (selected.get(s))
			{
				ITEMS_TO_DELETE.add((TableRow) getItem(s));
			}
		}

		for (TableRow row : ITEMS_TO_DELETE)
		{
			// no callback to fire
			final AsyncDataUploader.QueueItem item = new AsyncDataUploader.QueueItem();
			// Each request uses the row handler's auth id and feed source; no listener is set, so
			// no completion callback comes back.
			item.authId = row.getHandler().authProviderId;
			item.url = row.getHandler().getFeedSource();
			item.method = "DELETE";

			// notes are labelled by their sapId so queued deletions can be matched to rows
			item.queueId = row.getHandler() instanceof NoteHandler ? ((NoteHandler) row.getHandler()).sapId : item.url;

			item.retryable = true;
			AsyncDataUploader.getInstance().queueItem(item);
			removeItem((T) row);

			// publish event
			final NoteEventSender sender = new NoteEventSender((NoteHandler) row.getHandler(), item);
			// One event per deleted note, so listeners of note events can drop it.
			sender.send();
		}
		// A single transmit after all deletions are queued.
		AsyncDataUploader.transmitQueuedItems();

		String deletedMessage = null;
		Resources res = getContext().getResources();

		// No toast for 0, the singular string for 1, and the count formatted into the plural
		// string otherwise; for 3 rows the plural string gets 3.
		switch (ITEMS_TO_DELETE.size())
		{
			case 0:
				break;

			case 1:
				deletedMessage = res.getString(R.string.notes_delete_one);
				break;

			default:
				deletedMessage = String.format(res.getString(R.string.notes_delete_multiple), ITEMS_TO_DELETE.size());
				break;
		}

		if (deletedMessage != null)
			Toast.makeText(getContext(), deletedMessage, Toast.LENGTH_SHORT).show();
	}
}
