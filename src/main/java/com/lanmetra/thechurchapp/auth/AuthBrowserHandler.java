/*
 * Handles the auth browser action by opening an AuthBrowserFragment inside AuthActivity with a
 * light theme, and it always reports itself authorized.
 */
package com.lanmetra.thechurchapp.auth;

import com.lanmetra.thechurchapp.handlers.browser.BrowserHandler;
import com.lanmetra.thechurchapp.handlers.common.ActionType;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;

import com.lanmetra.util.http.HttpOptions;

/**
 * Use this ActionHandler to process an ActionType.AuthBrowser action. The app
 * will open this in an AuthActivity.
 */
public class AuthBrowserHandler extends BrowserHandler {
	public AuthBrowserHandler() {
		type = ActionType.AuthBrowser;
		handlerName = "authBrowser";
		theme = "light";

		setExtraWithRootAppAssociation();
	}

	@Override
	public boolean isAuthorized() {
		return true;
	}

	@Override
	public Class<?> getTargetActivityClass() {
		return AuthActivity.class;
	}

	@Override
	public HandlerFragment getFragment() {
		if (fragment == null) {
			fragment = new AuthBrowserFragment(this);
		}
		return fragment;
	}

	@Override
	public HttpOptions getHttpURLConnectionOptions() {
		HttpOptions options = new HttpOptions();
		
		// Caching stays on only if both the default and enableCache allow it: true & false gives
		// false.
		options.cacheEnabled &= enableCache;
		
		return options;
	}
}
