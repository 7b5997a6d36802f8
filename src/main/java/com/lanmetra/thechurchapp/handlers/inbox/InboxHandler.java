/*
 * Inbox variant of the table handler: the constructor tags it with the Inbox action type, and
 * getFragment creates one InboxFragment on first call and returns that same fragment afterwards.
 */
package com.lanmetra.thechurchapp.handlers.inbox;

import com.lanmetra.thechurchapp.handlers.common.ActionType;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.table.TableHandler;

/**
 * An inbox: a list of messages (handler names containing "inbox"). Each row opens its message.
 */
public class InboxHandler extends TableHandler {

	public InboxHandler() {
		super();
		type = ActionType.Inbox;
	}

	@Override
	public HandlerFragment getFragment() {
		if (fragment == null) {
			fragment = new InboxFragment(this);
		}
		return fragment;
	}
}
