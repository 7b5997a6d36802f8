package com.lanmetra.thechurchapp.auth;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.reflect.TypeToken;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.BooleanTypeAdapter;
import com.lanmetra.thechurchapp.handlers.common.DateTypeAdapter;
import com.lanmetra.thechurchapp.handlers.common.UriTypeAdapter;
import com.lanmetra.thechurchapp.handlers.common.UrlTypeAdapter;
import com.lanmetra.util.Analytics;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.FormatUtil;
import com.lanmetra.util.StringUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Manages the authentication for one or more providers.
 */
public class AuthManager {
	/**
	 * Null until loadProviders runs; list entries can be null when auth_handler is missing.
	 */
	private List<AuthProvider> providers = null;
	public String pendingProviderId = null;
	public String pendingSapId = null;

	public static String handlerJson = null;
	public static String pendingSource = null;

	/**
	 * @return a filtered list of providers that are enabled for login.
	 */
	public List<AuthProvider> getEnabledProviders() {
		final List<AuthProvider> providers = new ArrayList<AuthProvider>();

		if (!StringUtils.isNotEmpty(getProviders())) {
			return providers;
		}

		for (AuthProvider provider : getProviders()) {
			if ((provider != null) && provider.enableLogin) {
				providers.add(provider);
			}
		}
		return providers;
	}

	/**
	 * @return the provider associated with the providerId, or null if not found.
	 */
	public AuthProvider getProviderById(String providerId) {
		if (StringUtils.isNotEmpty(providerId) && (providers != null)) {
			for (AuthProvider provider : providers) {
				// Null providers and providers with a null authProviderId are skipped.
				if ((provider != null) && providerId.equals(provider.authProviderId)) {
					return provider;
				}
			}
		}
		return null;
	}

	public List<AuthProvider> getProviders() {
		return providers;
	}

	/**
	 * @return the provider marked selected for the running login, or null if none is.
	 */
	public AuthProvider getSelectedProvider() {
		if (providers != null) {
			for (AuthProvider provider : providers) {
				if ((provider != null) && provider.selected) {
					return provider;
				}
			}
		}
		return null;
	}

	public AuthProvider getDefaultProvider() {
		List<AuthProvider> providers = getProviders();
		// Null or empty providers give null.
		if (!StringUtils.isNotEmpty(providers)) {
			return null;
		}
		AuthProvider provider = null;
		for (AuthProvider p : providers) {
			if ((p != null) && "19bc7532-7e56-440c-bd2e-171026dd5195".equals(p.authProviderId)) {
				provider = p;
				break;
			}
		}
		return provider;
	}

	/**
	 * @return true if authorized and false if not
	 */
	public boolean isAuthorized(String providerId) {
		// No provider id means no login is needed.
		if (StringUtils.isNullOrEmpty(providerId)) {
			return true;
		}

		AuthProvider provider = getProviderById(providerId);
		AuthToken token = provider != null ? provider.getToken() : null;
		return (token != null);
	}

	/**
	 * Notifies the provider with the given id that its login flow finished.
	 *
	 * @param providerId the authProviderId of the provider
	 * @param success    whether the login succeeded
	 */
	public void setProviderLoggedIn(String providerId, boolean success) {
		AuthProvider provider = getProviderById(providerId);
		if (provider != null) {
			provider.notifyFinished(success);
		}
	}

	/**
	 * Loads all providers.
	 *
	 * @param json - a serialized list of authProviders
	 */
	public void loadProviders(String json) {
		// store providers in memory
		Type listType = new TypeToken<ArrayList<AuthProvider>>() {
		}.getType();
		GsonBuilder builder = new GsonBuilder().registerTypeAdapterFactory(AuthProviderTypeAdapter.factory).registerTypeAdapter(listType, new InstanceCreator<ArrayList<AuthProvider>>() {
			public ArrayList<AuthProvider> createInstance(Type type) {
				return new ArrayList<AuthProvider>();
			}
		});
		Gson gson = builder.create();

		// Replaces the whole list; null json leaves providers null.
		providers = gson.fromJson(json, listType);
	}

	/**
	 * Complete the AuthFlow for a given provider Id.
	 *
	 * @param providerId   the authProviderId to complete login for
	 * @param token        the auth token
	 * @param flow         the flow which we used to login (e.g. "browser_login" or "token_exchange")
	 * @param sourceString the sourceString of the current handler
	 */
	public void completeLogin(String providerId, AuthToken token, String flow, String sourceString) {
		AuthProvider pendingProvider = getProviderById(pendingProviderId);
		AuthProvider provider = getProviderById(providerId);
        // Nothing happens unless both the pending and the given provider are known.
        if ((pendingProvider != null) && (provider != null)) {
			provider.applyToken(token);
			String sapToken = (token != null) ? token.sapToken : null;
			if (StringUtils.isNotEmpty(sapToken)) {
				// store SAP token
				ApplicationInstance.getCurrentInstance().getAppUser().setSapToken(sapToken);

				// if we have any access token, we can complete the login flow
				if ((provider == pendingProvider) && (pendingProvider.getToken() != null) && StringUtils.isNotEmpty(pendingProvider.getToken().accessToken)) {
					if (FormatUtil.equalsNullSafe(flow, "browser_login")) {
						Analytics.INSTANCE.logAnalyticsEvent("user_login_success_via_auth_browser_login", null);
					} else if (FormatUtil.equalsNullSafe(flow, "token_exchange")) {
						Analytics.INSTANCE.logAnalyticsEvent("user_login_success_via_token_exchange", null);
					}

					pendingProvider.notifyFinished(true);
					pendingProviderId = null;
					pendingSapId = null;
				} else {
					pendingProvider.exchangeSapToken(sourceString);
				}
			} else {
				// No SAP token ends the pending flow as failed and clears its state.
				pendingProvider.notifyFinished(false);
				pendingProviderId = null;
				pendingSapId = null;
			}
		}
	}

	/**
	 * Start a new login flow.
	 */
	public void startLogin(Context context, String providerId, String sapId, String sourceString, AuthProvider provider) {
		pendingProviderId = providerId;
		pendingSapId = sapId;

		if (provider != null) {
			// The old session is cleared before the browser opens, so a stale token cannot finish
			// the new flow.
			provider.clearSession(false);
			provider.openBrowserLogin(context, sourceString);
		}
	}

	public void serializeHandler(ActionHandler handler) {
        // skip while any handlers are present
        if (TheChurchApp.handlers.size() > 0) {
            return;
        }
		// auth handlers are ignored; other handlers are serialized only when the authProviderId is set
		if (!(handler instanceof AuthBrowserHandler) && !(handler instanceof AuthLoginHandler)) {
			// A handler with no authProviderId clears handlerJson.
			if ((handler != null) && (handler.authProviderId != null)) {
				try {
					Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation()
												 .registerTypeAdapterFactory(BooleanTypeAdapter.FACTORY)
												 .registerTypeAdapterFactory(DateTypeAdapter.FACTORY)
												 .registerTypeAdapterFactory(UriTypeAdapter.FACTORY)
												 .registerTypeAdapterFactory(UrlTypeAdapter.FACTORY)
												 .create();
					handlerJson = gson.toJson(handler);
				} catch (Exception e) {
					// keep the existing JSON
					return;
				}
			} else {
				handlerJson = null;
			}
		}
	}
}
