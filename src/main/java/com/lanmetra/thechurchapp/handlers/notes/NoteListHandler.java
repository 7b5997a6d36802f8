/*
 * Table handler for the notes list, adding the create item that the fragment's create button
 * opens. After each parse it hides rows whose DELETE requests are still queued or being
 * transmitted. If rows remain, it runs the base completion and scrolls the list to the top;
 * otherwise it shows the fragment's empty state. The fragment also calls removeQueuedDeletions on
 * resume.
 */
package com.lanmetra.thechurchapp.handlers.notes;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.api.AsyncDataUploader;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerListFragment;
import com.lanmetra.thechurchapp.handlers.table.TableHandler;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.util.StringUtils;

import java.util.HashMap;

public class NoteListHandler extends TableHandler
{
	@Expose
	@SerializedName("createItem")
	public TableRow initItem;

	@Override
	public HandlerFragment getFragment()
	{
		// Built once and cached until resetFragment clears it.
		if (this.fragment == null)
		{
			this.fragment = new NoteListFragment(this);
		}
		return this.fragment;
	}

	{
		// The instance initializer gives every constructor the light theme.
		theme = "light";
	}

	@Override
	protected void onParseCompleted()
	{
		// Filtering first means the size check below counts only visible rows; a single row with a
		// queued delete leads to the empty state.
		if (tableRows != null && tableRows.size() > 0)
			removeQueuedDeletions();

		if (tableRows != null && tableRows.size() > 0)
		{
			super.onParseCompleted();

			// getFragment creates a fragment if none exists.
			final HandlerFragment FRAG = getFragment();

			// Scroll to top
			if (FRAG instanceof HandlerListFragment && FRAG.getView() != null)
			{
				((HandlerListFragment) FRAG).resetScrollPosition();
			}
		}
		else
		{
			((NoteListFragment) getFragment()).showEmptyState();
		}
	}

	@Override
	public void resetFragment()
	{
		// The next getFragment call builds a new fragment.
		fragment = null;
	}

	// Hides rows whose deletions are still queued or being transmitted, so deleted items leave the UI immediately.
	// This code does NOT clean up the queue.
	public boolean removeQueuedDeletions()
	{
		boolean didDelete = false;

		// Keyed by queue id and covering both waiting and in-flight deletes; two deletes with the
		// same id collapse into one entry.
		HashMap<String, AsyncDataUploader.QueueItem> deletables = new HashMap<>();
		for (AsyncDataUploader.QueueItem queueItem : AsyncDataUploader.getInstance().getQueue())
		{
			if ("DELETE".equals(queueItem.method))
			{
				deletables.put(queueItem.queueId, queueItem);
			}
		}
		for (AsyncDataUploader.QueueItem queueItem : AsyncDataUploader.getInstance().getTransmitData().values())
		{
			if ("DELETE".equals(queueItem.method))
			{
				deletables.put(queueItem.queueId, queueItem);
			}
		}

		if (deletables.keySet().size() > 0)
		{
			// Walks backwards so removing a row does not shift the indexes still to be visited.
			for (int i = tableRows.size() - 1; i >= 0; --i)
			{
				final TableRow CANDIDATE_ROW = tableRows.get(i);
				String sapId = CANDIDATE_ROW.getHandler() instanceof NoteHandler ? ((NoteHandler) CANDIDATE_ROW.getHandler()).sapId : null;

				// Only note rows with a non-empty sapId can match a pending delete.
				if (StringUtils.isNotEmpty(sapId) && deletables.get(sapId) != null)
				{
					tableRows.remove(i);
					didDelete = true;
				}
			}
		}

		return didDelete;
	}
}
