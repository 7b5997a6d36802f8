/*
 * Browser handler fixed to the ExternalBrowser type and External style. Its content URI comes from
 * the feed URI, not from the contentUri field.
 */
package com.lanmetra.thechurchapp.handlers.browser;

import android.net.Uri;

import com.lanmetra.thechurchapp.handlers.common.ActionType;

public class ExternalBrowserHandler extends BrowserHandler
{
	private static final String TAG = "ExternalBrowserHandler";

	public ExternalBrowserHandler()
	{
		super();
		this.type = ActionType.ExternalBrowser;
		this.style = BrowserHandler.BrowserStyle.External;
	}

	@Override
	public Uri getContentUri()
	{
		return this.getFeedUri();
	}
}
