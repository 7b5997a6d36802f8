/*
 * Full-screen activity that uses the browser_activity layout and ignores top-bar changes.
 */
package com.lanmetra.thechurchapp.handlers.browser;

import com.lanmetra.thechurchapp.FullscreenFragmentActivity;
import com.lanmetra.thechurchapp.s_BCR84X.R;

public class BrowserActivity extends FullscreenFragmentActivity
{
	@Override
	public void onTopBarChanged() { }

	@Override
	protected int getLayoutId()
	{
		return R.layout.browser_activity;
	}
}
