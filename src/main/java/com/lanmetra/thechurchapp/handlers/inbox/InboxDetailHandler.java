/*
 * Reuses the in-app browser handler unchanged and sets ActionType.InboxDetail after the superclass
 * constructor, replacing whatever type that constructor set.
 */
package com.lanmetra.thechurchapp.handlers.inbox;

import com.lanmetra.thechurchapp.handlers.browser.InternalBrowserHandler;
import com.lanmetra.thechurchapp.handlers.common.ActionType;

/**
 * One inbox message (handler names containing "inboxDetail"), shown as the web page of its link
 * in the app's browser.
 */
public class InboxDetailHandler extends InternalBrowserHandler {

	public InboxDetailHandler() {
		super();
		this.type = ActionType.InboxDetail;
	}
}
