/*
 * Browser handler fixed to the InternalBrowser type and Internal style. Its content URI comes from
 * the feed URI, not from the contentUri field.
 */
package com.lanmetra.thechurchapp.handlers.browser;

import android.net.Uri;

import com.lanmetra.thechurchapp.handlers.common.ActionType;

public class InternalBrowserHandler extends BrowserHandler
{
	private static final String TAG = "InternalBrowserHandler";

	public InternalBrowserHandler()
	{
		super();
		this.type = ActionType.InternalBrowser;
		this.style = BrowserHandler.BrowserStyle.Internal;
	}

	@Override
	public Uri getContentUri()
	{
		return this.getFeedUri();
	}
}
