/*
 * Keeps one note's title and markdown and syncs edits to the server through the shared upload
 * queue. parseJson picks the mode: a non-empty update URI means editing a saved note, and
 * otherwise a create URI taken from a matching action means create mode. uploadEditedData compares
 * the fields before and after parsing the edited JSON. It then queues a POST to create, a PATCH
 * carrying only the changed fields, or a DELETE for an emptied note whose screen is gone. When a
 * queued request completes, onQueueItemComplete sends a note event, reparses the server's "item"
 * object, leaves create mode and refreshes a visible fragment.
 */
package com.lanmetra.thechurchapp.handlers.notes;

import android.net.Uri;
import android.os.Parcelable;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.api.AsyncDataUploader;
import com.lanmetra.thechurchapp.handlers.browser.BrowserHandler;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.FormatUtil;
import com.lanmetra.util.NumberParser;
import com.lanmetra.util.StringUtils;

import java.util.Date;
import java.util.List;

public class NoteHandler extends BrowserHandler implements AsyncDataUploader.QueueItem.QueueItemListener
{
	/**
	 * Parcelable creator delegating to the shared NavigationHandler creator; NoteListFragment
	 * reads notes back from note events as parcelable extras.
	 */
	public static final Parcelable.Creator<NavigationHandler> CREATOR = new NavigationHandler.HandlerCreator();

	// Static
	private static final String TAG = NoteHandler.class.getSimpleName();

	// Constants
	public static final String COMMAND_CREATE = "create";
	public static final String JSON_KEY_TITLE = "title";
	public static final String JSON_KEY_MARKDOWN = "markdown";
	public static final String CALLBACK_SCHEME = "note";

	/**
	 * One formatting feature toggle: featureType is read from the "feature" key and value holds
	 * its on or off state.
	 */
	public static class Setting
	{
		public enum FeatureType
		{
			@SerializedName("none")
			NONE,

			@SerializedName("em")
			EMPHASIS,

			@SerializedName("strong")
			STRONG,

			@SerializedName("ol")
			ORDERED_LIST,

			@SerializedName("ul")
			UNORDERED_LIST,

			@SerializedName("unknown")
			UNKNOWN
		}
		@Expose
		@SerializedName("feature")
		public FeatureType featureType;
		@Expose
		public Boolean value;
	}

	public static class CallbackItem
	{
		@Expose
		public Setting setting;
	}

	/**
	 * Extends the browser callback payload with the list of setting items and two editor state
	 * flags.
	 */
	public static class CallbackContent extends BrowserHandler.CallbackContent
	{
		@Expose
		@SerializedName("items")
		public List<CallbackItem> callbackItems;
		@Expose
		public Boolean inputActive;
		@Expose
		public Boolean richFormattingEnabled;
	}

	/**
	 * Target for PATCH and DELETE, read from "updateUrl"; once non-empty after a parse, the note
	 * is in edit mode and actionsEnabled can return true.
	 */
	@Expose
	@SerializedName("updateUrl")
	private Uri updateUri;

	/**
	 * Used as the queue id for updates and deletes, so NoteListHandler.removeQueuedDeletions and
	 * the list's event receiver can match requests back to rows.
	 */
	@Expose
	@SerializedName("sapid")
	public String sapId;

	/**
	 * Not exposed to JSON; parseJson fills it only from a matching create action, and it is the
	 * POST target.
	 */
	public Uri createUri;

	@Expose
	@SerializedName("title")
	public String currentTitle;

	@Expose
	@SerializedName("markdown")
	public String currentMarkdown;

	@Expose
	public Date updatedDate;

	@Expose
	public Date createdDate;

	public NoteHandler()
	{
		theme = "light";
	}

	/**
	 * Scanned by parseJson for a create action belonging to this same handler.
	 */
	@Expose
	protected List<ActionHandler> actions;

	@Override
	public HandlerFragment getFragment()
	{
		// Built once and cached until resetFragment clears it.
		if (this.fragment == null)
		{
			this.fragment = new NoteFragment(this);
		}
		return this.fragment;
	}

	@Override
	public Class<?> getTargetActivityClass()
	{
		return NoteActivity.class;
	}

	@Override
	public void onQueueItemComplete(AsyncDataUploader.QueueItem item, byte[] responseBytes)
	{
		// The event is sent before the response is checked, so listeners hear about every
		// completion, even one with an empty or unparsable body.
		final NoteEventSender sender = new NoteEventSender(this, item);
		sender.send();

		if (responseBytes != null && responseBytes.length > 0)
		{
			try
			{
				// Decodes with the platform default charset.
				String responseString = new String(responseBytes);
				JsonParser jsonParser = new JsonParser();
				JsonObject jsonObject = jsonParser.parse(responseString).getAsJsonObject();
				// The server wraps the note in "item"; reparsing it can fill updateUri and sapId,
				// which a freshly created note needs before later edits can be patched or deleted.
				parseJson(jsonObject.get("item").toString());
			}
			catch (Exception e)
			{

				// Any parse failure, such as a missing "item", returns here and skips both leaving
				// create mode and the UI refresh.
				return;
			}

			// After the create POST completes, clearing the command stops later uploads from going
			// through createItemWithPayload again.
			if (COMMAND_CREATE.equals(command))
				command = null;

			// Only a visible fragment is refreshed, since the title and actionsEnabled can change
			// after the reparse.
			if (fragment != null && fragment.isVisible())
			{
				((NoteFragment) fragment).updatePageTitle();
				((NoteFragment) fragment).refreshOptionsMenu();
			}
		}
	}

	/**
	 * Fills the fields every request shares: the auth id, a body (null for a delete), this handler
	 * as listener so completions come back here, and retry on. Callers set the method, URL and
	 * queue id.
	 */
	private AsyncDataUploader.QueueItem templateQueueItem(NoteHandler pushData)
	{
		AsyncDataUploader.QueueItem queueItem = new AsyncDataUploader.QueueItem();

		queueItem.authId = authProviderId;
		queueItem.body = pushData != null ? pushData.toJson() : null;
		queueItem.listener = this;
		queueItem.retryable = true;

		return queueItem;
	}

	private void createItemWithPayload()
	{
		// With no create target, nothing is queued.
		if (createUri == null)
			return;

		// Null fields become empty strings, so the created copy always carries both a title and
		// markdown.
		if (currentTitle == null)
			currentTitle = "";
		if (currentMarkdown == null)
			currentMarkdown = "";

		// The POST body comes from a fresh handler that holds only the init data, title and
		// markdown.
		NoteHandler createdItem = new NoteHandler();
		createdItem.initData = this.initData;
		createdItem.currentTitle = currentTitle;
		createdItem.currentMarkdown = currentMarkdown;

		final AsyncDataUploader.QueueItem UPLOAD_ITEM = templateQueueItem(createdItem);
		UPLOAD_ITEM.method = "POST";
		// Creates all share this fixed queue id rather than a sapId.
		UPLOAD_ITEM.queueId = "NoteHandler";
		UPLOAD_ITEM.url = createUri.toString();
		AsyncDataUploader.getInstance().queueItem(UPLOAD_ITEM);
		AsyncDataUploader.transmitQueuedItems();
	}

	private void updateItemWithPayload(NoteHandler updatedItem)
	{
		final AsyncDataUploader.QueueItem UPLOAD_ITEM = templateQueueItem(updatedItem);
		UPLOAD_ITEM.method = "PATCH";
		// The URL stays null when no update URI was parsed.
		UPLOAD_ITEM.queueId = sapId;
		UPLOAD_ITEM.url = updateUri != null ? updateUri.toString() : null;
		AsyncDataUploader.getInstance().queueItem(UPLOAD_ITEM);
		AsyncDataUploader.transmitQueuedItems();
	}

	public void deleteItem()
	{
		// A note that was never saved has nothing to delete.
		if (updateUri == null)
			return;

		final AsyncDataUploader.QueueItem UPLOAD_ITEM = templateQueueItem(null);
		UPLOAD_ITEM.url = updateUri.toString();
		UPLOAD_ITEM.method = "DELETE";
		UPLOAD_ITEM.queueId = sapId;
		AsyncDataUploader.getInstance().queueItem(UPLOAD_ITEM);
		AsyncDataUploader.transmitQueuedItems();
	}

	public void uploadEditedData(String editedJSON)
	{
		// The values are saved before safeParseJson overwrites the fields with the edited JSON.
		final String ORIGINAL_TITLE = currentTitle;
		final String ORIGINAL_MARKDOWN = currentMarkdown;
		safeParseJson(editedJSON);

		NoteHandler editedItem = new NoteHandler();

		// Only changed fields are copied; if only the markdown went from "a" to "ab", editedItem
		// has title null and markdown "ab".
		if (!FormatUtil.equalsNullSafe(ORIGINAL_TITLE, currentTitle)) editedItem.currentTitle = currentTitle;
		if (!FormatUtil.equalsNullSafe(ORIGINAL_MARKDOWN, currentMarkdown)) editedItem.currentMarkdown = currentMarkdown;

		// isEmpty looks at the new values; isInvalid means neither field changed.
		final boolean isEmpty = NumberParser.isEmpty(currentTitle) && NumberParser.isEmpty(currentMarkdown);
		final boolean isInvalid = editedItem.currentTitle == null && editedItem.currentMarkdown == null;

		if (COMMAND_CREATE.equals(command))
		{
			// In create mode an empty note is never posted, and no update or delete is queued
			// either.
			if (!isEmpty)
				createItemWithPayload();
		}
		else
		{
			// An emptied note is deleted once its screen is gone or closing
			if ((isEmpty && (fragment == null || fragment.getActivity() == null || fragment.getActivity().isFinishing())))
			{
				// While its screen is still open, an emptied note falls to the next branch and is
				// patched with its cleared fields instead.
				deleteItem();
			}
			else if (!isInvalid)
			{
				// if we are here, we've decided not to dispose.
				updateItemWithPayload(editedItem);
			}
		}
	}

	public boolean actionsEnabled()
	{
		// Actions are offered only for a saved note: not in create mode and with a non-empty
		// update URI.
		return !COMMAND_CREATE.equals(command) && StringUtils.isNotEmptyUri(updateUri);
	}

	@Override
	public boolean parseJson(String json)
	{
		// The base parse fills the exposed fields first; the mode is resolved only if that
		// succeeded.
		boolean didParse = super.parseJson(json);
		if (didParse)
		{
			if (actions != null)
			{
				for (ActionHandler action : actions)
				{
					// Only create actions carrying this handler's name supply createUri and
					// initData; if several match, the last one wins.
					if (this.getHandlerName().equals(action.getHandlerName()))
					{
						if (COMMAND_CREATE.equals(action.command))
						{
							createUri = action.getFeedUri();
							initData = action.initData;
						}
					}
				}
			}

			// The update URI takes precedence, so a note with both URIs is in edit mode. With
			// neither, the parse is reported as failed even though the fields were filled.
			if (StringUtils.isNotEmptyUri(updateUri))
			{
				command = null;
			}
			else if (StringUtils.isNotEmptyUri(createUri))
			{
				command = COMMAND_CREATE;
			}
			else
			{
				didParse = false;
			}
		}
		return (didParse);
	}

	/**
	 * A failed upload sends no note event and changes nothing here.
	 */
	@Override
	public void onQueueItemFailed(AsyncDataUploader.QueueItem item, byte[] responseBytes)
	{
	}

	@Override
	public void resetFragment()
	{
		// The next getFragment call builds a new fragment.
		fragment = null;
	}

}
