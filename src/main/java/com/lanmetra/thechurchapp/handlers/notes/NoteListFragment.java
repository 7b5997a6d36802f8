/*
 * Screen for the notes list, built on the table fragment, with a floating create button and a
 * note-event receiver that keeps the rows in step with edits made elsewhere. The receiver is
 * registered with the local broadcast manager in onCreate and unregistered in onDestroy. While
 * visible, a delete event removes the row with the same sapId and redraws, and an update event
 * reloads the list behind a sync dialog. While hidden, an event only marks the data stale, so
 * shouldLoadDataOnResume reloads later, and onResume also hides rows whose DELETE is still queued.
 * initializeContent dismisses the sync dialog and shows either the rows or the empty state.
 */
package com.lanmetra.thechurchapp.handlers.notes;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.table.TableFragment;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.thechurchapp.s_BCR84X.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ColorUtil;
import com.lanmetra.util.DeviceUtils;
import com.lanmetra.util.FormatUtil;
import com.lanmetra.util.ViewUtils;

public class NoteListFragment extends TableFragment
{
	// Instance
	private NoteListAdapter adapter = null;
	/**
	 * The same handler as the base fragment's, typed as a notes handler; it stays null when the
	 * no-argument constructor is used.
	 */
	private NoteListHandler noteListHandler = null;
	/**
	 * Created on first use by showSyncDialog and reused after that.
	 */
	private ProgressDialog progressDialog = null;

	// XXX This is a bit of a hack. Suppress loading state for USER ACTIONS even if we're in a LOADING state
	private boolean suppressLoadingState = false;

	private BroadcastReceiver NOTE_EVENT_RECEIVER = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final NoteEventSender.NoteEventType NOTE_EVENT_TYPE = (NoteEventSender.NoteEventType) intent.getSerializableExtra("noteEventType");
			if (NOTE_EVENT_TYPE == NoteEventSender.NoteEventType.NONE)
			{
				return;
			}

			final NoteHandler NOTE = (NoteHandler) intent.getParcelableExtra("noteEventNote");
			if (NOTE == null)
			{
				return;
			}

			if (isVisible())
			{
				if (NOTE_EVENT_TYPE == NoteEventSender.NoteEventType.DELETE)
				{
					int matchingIndex = -1;
					// Finds the first row whose note has the event note's sapId.
					for (int i = 0, NLENGTH = noteListHandler.tableRows.size(); i < NLENGTH; ++i)
					{
						final TableRow CANDIDATE_ROW = noteListHandler.tableRows.get(i);
						if (CANDIDATE_ROW.getHandler() instanceof NoteHandler)
						{
							if (FormatUtil.equalsNullSafe(((NoteHandler) CANDIDATE_ROW.getHandler()).sapId, NOTE.sapId))
							{
								matchingIndex = i;
								break;
							}
						}
					}

					// With no match, the list is still redrawn.
					if (matchingIndex != -1)
					{
						noteListHandler.tableRows.remove(matchingIndex);
					}

					initializeContent();
				}
				else if (NOTE_EVENT_TYPE == NoteEventSender.NoteEventType.UPDATE)
				{
					// NOT_LOADED lets the reload run, and the flag keeps the next showLoading from
					// replacing the list; the sync dialog shows instead and is dismissed when
					// initializeContent runs.
					noteListHandler.dataState = ActionHandler.DataState.NOT_LOADED;
					suppressLoadingState = true;
					showSyncDialog(true);
					noteListHandler.loadData();
				}
			}
			else
			{
				// No reload while hidden; the stale state makes the next shouldLoadDataOnResume
				// true if the handler is authorized.
				suppressLoadingState = true;
				noteListHandler.dataState = ActionHandler.DataState.NOT_LOADED;
			}
		}
	};

	public NoteListFragment()
	{
		super();
	}

	public NoteListFragment(NavigationHandler handler)
	{
		super(handler);
		this.noteListHandler = (NoteListHandler) handler;
	}

	@Override
	public int getLayoutResourceId()
	{
		return R.layout.notes;
	}

	@Override
	public int getRowLayoutResourceId()
	{
		return R.layout.notes_row;
	}

	@Override
	protected void setupTableRowAdapter()
	{
		if (noteListHandler.tableRows != null)
		{
			// After a configuration change the old adapter is dropped and a new one is built for
			// the current activity; otherwise the existing adapter just takes the new rows.
			if (DeviceUtils.hasConfigurationChanged(getActivity()))
				adapter = null;

			if (adapter != null)
			{
				adapter.setItems(noteListHandler.tableRows);
			}
			else
			{
				adapter = new NoteListAdapter<>(getActivity(), this, Glide.with(this), getRowLayoutResourceId(), noteListHandler);
			}

			setRecyclerViewAdapter(adapter);
		}
	}

	@Override
	protected boolean shouldLoadDataOnResume()
	{
		boolean shouldLoadOnResume;
		// Also reloads when a note event marked the data stale, but only for an authorized
		// handler.
		if (super.shouldLoadDataOnResume())
			shouldLoadOnResume = true;
		else
			shouldLoadOnResume = noteListHandler != null && noteListHandler.dataState == ActionHandler.DataState.NOT_LOADED && noteListHandler.isAuthorized();

		return shouldLoadOnResume;
	}

	@Override
	public void onClick(View view)
	{
		// In selection mode a tap toggles the row instead of opening it.
		if (adapter.isInSelectionMode())
		{
			adapter.toggleSelection(view);
		}
		else
		{
			super.onClick(view);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Registered on the app context and paired with the unregister in onDestroy.
		androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).registerReceiver(NOTE_EVENT_RECEIVER, new IntentFilter("noteEvent"));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = super.onCreateView(inflater, container, savedInstanceState);

		// Without a handler, the create button is left unwired.
		if (noteListHandler == null)
			return view;

		final FloatingActionButton CREATE_BUTTON = (FloatingActionButton) view.findViewById(R.id.createNoteButton);

		if (noteListHandler.initItem != null)
			CREATE_BUTTON.setContentDescription(noteListHandler.initItem.getName());

		CREATE_BUTTON.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (noteListHandler.initItem != null)
				{
					// Opens the handler's create item; without one, an error toast is shown.
					NavigationHandler.navigate(noteListHandler.initItem, getActivity());
				}
				else
				{
					Toast.makeText(getActivity(), R.string.notes_error_unable_to_create, Toast.LENGTH_SHORT).show();
				}
			}
		});

		final int TINT = ApplicationInstance.getInstanceForTheming().getTintColor();

		// The tint is applied only when it is set and a white icon stays readable on it; otherwise
		// the button keeps its default colors.
		if (TINT != 0 && ColorUtil.hasEnoughContrast(TINT, Color.WHITE))
		{
			CREATE_BUTTON.setBackgroundTintList(ColorStateList.valueOf(TINT));
			CREATE_BUTTON.setColorFilter(Color.WHITE);
		}

		return view;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).unregisterReceiver(NOTE_EVENT_RECEIVER);
		// Dropped so the next setup builds a fresh adapter.
		adapter = null;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if (noteListHandler != null)
		{
			if (noteListHandler.hasData())
			{
				// Rows whose DELETE is still pending are hidden, and the list is redrawn only if
				// one was removed.
				boolean dataSetChanged = noteListHandler.removeQueuedDeletions();
				if (dataSetChanged)
					initializeContent();
			}
		}
	}

	private void showSyncDialog(boolean visible)
	{
		if (progressDialog == null)
		{
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage(getString(R.string.notes_syncing));
			progressDialog.setTitle(null);
		}

		// Hiding only dismisses a dialog that is showing, though the dialog is still created on
		// first call.
		if (visible)
		{
			progressDialog.show();
		}
		else if (progressDialog.isShowing())
		{
			progressDialog.dismiss();
		}
	}

	@Override
	public void initializeContent()
	{
		showSyncDialog(false);

		// A missing handler or at least one row goes to the base content; zero rows shows the
		// empty state.
		if (noteListHandler == null || noteListHandler.tableRows.size() > 0)
		{
			super.initializeContent();
		}
		else
		{
			showEmptyState();
		}
	}

	@Override
	public void showLoading()
	{
		// One-shot: the first showLoading after an event consumes the flag whether or not it
		// suppressed anything.
		if (!suppressLoadingState)
		{
			super.showLoading();
		}
		suppressLoadingState = false;
	}

	@Override
	public void showContent()
	{
		super.showContent();
		ViewUtils.setVisible(findViewById(R.id.emptyStateView), false);
		ViewUtils.setVisible(findViewById(R.id.recycler_view), true);
	}

	public void showEmptyState()
	{
		// Uses the base content state, then shows the empty view in place of the list.
		super.showContent();
		ViewUtils.setVisible(findViewById(R.id.emptyStateView), true);
		ViewUtils.setVisible(findViewById(R.id.recycler_view), false);
	}
}
