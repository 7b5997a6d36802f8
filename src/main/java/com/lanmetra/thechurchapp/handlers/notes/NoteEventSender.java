/*
 * Broadcasts a note save or delete within the app. The constructor turns an upload queue item into
 * an event type once. send then packs that type and the note into a local broadcast for receivers
 * of ACTION_NOTE_EVENT, and it can be called repeatedly with the same event.
 */
package com.lanmetra.thechurchapp.handlers.notes;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.AsyncDataUploader;

/**
 * Tells note lists that a note was saved or deleted, through a local "noteEvent" broadcast
 * carrying the event type ("noteEventType") and the note ("noteEventNote").
 */
public class NoteEventSender {

	public enum NoteEventType {
		NONE,
		DELETE,
		UPDATE
	}

	public static final String ACTION_NOTE_EVENT = "noteEvent";
	public static final String EXTRA_NOTE_EVENT_TYPE = "noteEventType";
	public static final String EXTRA_NOTE_EVENT_NOTE = "noteEventNote";

	private final NoteHandler note;
	private final NoteEventType eventType;

	/**
	 * A queue item sent with method DELETE makes a DELETE event; any other completed item is a
	 * save, an UPDATE event.
	 */
	public NoteEventSender(NoteHandler note, AsyncDataUploader.QueueItem item) {
		this.note = note;
		// No queue item gives NONE, which send still broadcasts.
		if (item == null) {
			this.eventType = NoteEventType.NONE;
		} else if ("DELETE".equals(item.method)) {
			this.eventType = NoteEventType.DELETE;
		} else {
			this.eventType = NoteEventType.UPDATE;
		}
	}

	public void send() {
		Intent intent = new Intent(ACTION_NOTE_EVENT);
		intent.putExtra(EXTRA_NOTE_EVENT_TYPE, eventType);
		intent.putExtra(EXTRA_NOTE_EVENT_NOTE, note);
		LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).sendBroadcast(intent);
	}
}
