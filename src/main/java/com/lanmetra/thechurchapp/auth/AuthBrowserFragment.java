/*
 * Shows a provider's login page in a web view and turns the page's result into a login. Each
 * finished page has its URL fragment parsed as a token, and a token carrying an SAP token goes to
 * AuthManager.completeLogin. A local receiver on "authProviderEvent" is registered in onCreate and
 * removed in onDestroy: any event clears the cancel flag, and a FINISHED event closes the
 * activity. If the fragment is destroyed with the flag still set, the selected provider is told
 * the login failed.
 */
package com.lanmetra.thechurchapp.auth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Base64;
import android.webkit.HttpAuthHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.browser.BrowserFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.GuestTokenManager;
import com.lanmetra.util.UriUtils;

/**
 * Fragment that shows an auth provider's login page in a web view.
 */
public class AuthBrowserFragment extends BrowserFragment {
	// bundle keys
	private static final String KEY_IS_AUTH_CANCELED_ONDESTROY = "isCanceledOnDestroy";

	/**
	 * Stays true until a provider event arrives, and is saved in the bundle so a recreated
	 * fragment keeps it.
	 */
	private boolean isAuthCanceledOnDestroy = true;

	/**
	 * Used when the fragment is restored from a saved state.
	 */
	public AuthBrowserFragment() {
		super();
	}

	/**
	 * @param navigationHandler the handler to be processed
	 */
	public AuthBrowserFragment(NavigationHandler navigationHandler) {
		super(navigationHandler);
	}

	private void registerProviderReceiver() {
		LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).registerReceiver(PROVIDER_RECEIVER, new IntentFilter("authProviderEvent"));
	}

	private void unregisterProviderReceiver() {
		LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).unregisterReceiver(PROVIDER_RECEIVER);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			isAuthCanceledOnDestroy = savedInstanceState.getBoolean(KEY_IS_AUTH_CANCELED_ONDESTROY);
		}

		registerProviderReceiver();
	}

	@Override
	public void onDestroy() {
		// The receiver is removed before the cancel check, so no event can change the flag while
		// the flow is being failed.
		unregisterProviderReceiver();

		// cancel the login flow if no provider event was received
		if (isAuthCanceledOnDestroy && (handler != null)) {
			AuthProvider provider = GuestTokenManager.instance.getAppStack().getAuthenticatedInstance().getAuthManager().getProviderById(handler.authProviderId);
			if ((provider != null) && provider.selected) {
				provider.notifyFinished(false);
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onPageFinished(WebView view, String url) {
		showContent();

		// the token data is read from the URL fragment
		String tokenData = UriUtils.getUrlFragment(url);

		AuthToken token = new AuthToken();
		// Pages whose fragment does not parse, or that carry no SAP token, are only shown.
		// completeLogin then either finishes the pending flow or exchanges the SAP token.
		if (token.loadFromJson(tokenData) && StringUtils.isNotEmpty(token.sapToken)) {
			AuthManager am = GuestTokenManager.instance.getAppStack().getAuthenticatedInstance().getAuthManager();
			am.completeLogin(handler.authProviderId, token, "browser_login", handler.source);
		}

		initialLoadComplete = true;
	}

	@Override
	protected void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler httpAuthHandler, String host, String realm) {
		AuthProvider authProvider = GuestTokenManager.instance.getAppStack().getAuthenticatedInstance().getAuthManager().getProviderById(handler.authProviderId);

		// Credentials are sent only to the provider's own basicAuthHost. The stored value is
		// decoded from URL-safe Base64 and split at the first colon: "ann:pa:ss" gives user "ann"
		// and password "pa:ss".
		if ((authProvider != null) && host.equals(authProvider.basicAuthHost)) {
			String userPass = new String(Base64.decode(authProvider.basicAuthCreds, Base64.URL_SAFE));

			int index = userPass.indexOf(':');
			if (index >= 0) {
				String user = userPass.substring(0, index);
				String password = userPass.substring(index + 1);
				httpAuthHandler.proceed(user, password);
				return;
			}
		}
		// Reached with no provider, a foreign host, or decoded credentials with no colon.
		httpAuthHandler.cancel();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(KEY_IS_AUTH_CANCELED_ONDESTROY, isAuthCanceledOnDestroy);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void setupWebView() {
		super.setupWebView();

		WebSettings settings = getWebView().getSettings();
		// Form data is not saved and the cache is bypassed, so each login page load comes from the
		// network.
		settings.setSaveFormData(false);
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
	}

	// broadcast receiver for AuthEvent's
	private BroadcastReceiver PROVIDER_RECEIVER = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any event type clears the flag, so onDestroy no longer reports a failure. Only
			// FINISHED also closes the host activity.
			isAuthCanceledOnDestroy = false;

			AuthProvider.AuthEventType eventType = (AuthProvider.AuthEventType) intent.getSerializableExtra("eventType");
			if ((eventType == AuthProvider.AuthEventType.FINISHED) && (getActivity() != null)) {
				getActivity().finish();
			}
		}
	};
}
