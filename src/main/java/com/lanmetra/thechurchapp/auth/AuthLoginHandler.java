/*
 * Describes the login-chooser action. It carries the sapId from JSON, picks which enabled
 * providers to offer, and lazily creates the AuthLoginFragment shown in AuthActivity.
 */
package com.lanmetra.thechurchapp.auth;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.handlers.common.ActionType;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.GuestTokenManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Use this ActionHandler to process an ActionType.AuthLogin action. It shows
 * an AuthLoginFragment with a login button for each enabled provider.
 */
public class AuthLoginHandler extends NavigationHandler {
	/**
	 * Read from the "sapid" key and passed to startLogin when a provider button is tapped.
	 */
	@Expose
	@SerializedName("sapid")
	public String sapId;
	
	private HandlerFragment fragment = null;

	public AuthLoginHandler() {
		type = ActionType.AuthLogin;
		handlerName = "authLogin";

		setExtraWithRootAppAssociation();
	}

	public List<AuthProvider> getEnabledProviders() {
		AuthManager manager = GuestTokenManager.instance.getAppStack().getAuthenticatedInstance().getAuthManager();
		List<AuthProvider> authProviders = manager.getEnabledProviders();
		List<AuthProvider> ret = new ArrayList<AuthProvider>();
		for (AuthProvider authProvider : authProviders) {
			// A null authProviderIds list lets every enabled provider through. Otherwise the
			// manager's order is kept: ids [b] over enabled [a, b] gives [b].
			if ((authProviderIds == null) || authProviderIds.contains(authProvider.authProviderId)) {
				ret.add(authProvider);
			}
		}

		return ret;
	}

	@Override
	public HandlerFragment getFragment() {
		if (fragment == null) {
			fragment = new AuthLoginFragment(this);
		}
		return fragment;
	}

	@Override
	public Class<?> getTargetActivityClass() {
		return AuthActivity.class;
	}
}
