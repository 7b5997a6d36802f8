/*
 * Shows one login button per enabled provider of its AuthLoginHandler and starts that provider's
 * login when a button is tapped. A local receiver on "authProviderEvent", registered in onCreate
 * and removed in onDestroy, clears the cancel flag and closes the host activity on a FINISHED or
 * LOADING event. If the fragment is destroyed before such an event,
 * AuthManager.setProviderLoggedIn reports a failed login for the handler's provider. A fragment
 * restored from saved state finishes its activity at once instead of rebuilding the screen.
 */
package com.lanmetra.thechurchapp.auth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.s_BCR84X.R;
import com.lanmetra.util.ColorUtil;
import com.lanmetra.util.GuestTokenManager;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.TopBarStyler;
import com.lanmetra.widgets.KitButton;

public class AuthLoginFragment extends HandlerFragment implements View.OnClickListener {
	// bundle keys
	private static final String KEY_IS_AUTH_CANCELED_ONDESTROY = "isCanceledOnDestroy";

	private boolean isAuthCanceledOnDestroy = true;

	private AuthLoginHandler authLoginHandler = null;

	public AuthLoginFragment() {
		super();
	}

	public AuthLoginFragment(NavigationHandler handler) {
		super(handler);
		// The cast requires the handler to be an AuthLoginHandler. The no-argument constructor
		// leaves this null, and onCreateView then returns the bare layout.
		this.authLoginHandler = (AuthLoginHandler) handler;
	}

	private void registerProviderReceiver() {
		LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).registerReceiver(PROVIDER_RECEIVER, new IntentFilter("authProviderEvent"));
	}

	private void unregisterProviderReceiver() {
		LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).unregisterReceiver(PROVIDER_RECEIVER);
	}

	@Override
	public TopBarStyler.Builder getThemeBuilderForTopBar() {
		// Clears the palette key so the fixed white primary and black accent colors apply to the
		// top bar.
		return super.getThemeBuilderForTopBar().setPaletteKey(null).setPrimaryColor(Color.WHITE).setPrimaryAccentColor(Color.BLACK);
	}

	@Override
	public void onClick(View v) {
		// Each button carries its provider as its tag. startLogin records the handler's provider
		// id and sapId as pending, then clears that provider's session and opens its browser
		// login.
		AuthProvider provider = (AuthProvider) v.getTag();
		AuthManager manager = GuestTokenManager.instance.getAppStack().getAuthenticatedInstance().getAuthManager();
		manager.startLogin(getActivity(), handler.authProviderId, authLoginHandler.sapId, null, provider);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			isAuthCanceledOnDestroy = savedInstanceState.getBoolean(KEY_IS_AUTH_CANCELED_ONDESTROY);
			// A recreated login screen is closed rather than rebuilt, and the receiver is not
			// registered on this path.
			getActivity().finish();
			return;
		}

		registerProviderReceiver();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.auth_login, null);

		view.setBackgroundResource(getBackgroundResourceId());

		if (authLoginHandler == null) {
			return view;
		}

		// configure buttons for each provider
		LinearLayout container_buttons = (LinearLayout) view.findViewById(R.id.button_container);
		container_buttons.setClipToPadding(false);
		container_buttons.setClipChildren(false);
		// One params object is shared by every button: full width, a fixed height and a bottom
		// margin taken from dimension resources.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.auth_login_button_height));
		params.bottomMargin = (int) getResources().getDimension(R.dimen.auth_login_button_margin);
		for (AuthProvider provider : authLoginHandler.getEnabledProviders()) {
			// title
			String title = provider.loginTitle;
            // A provider without a loginTitle gets one from auth_login_button_format filled with
            // its title.
            if (!StringUtils.isNotEmpty(title)) {
                title = String.format(getResources().getString(R.string.auth_login_button_format), provider.title);
            }

			KitButton button = new KitButton(getContext());
			button.setText(title);
			button.setContentDescription(title);

			// background color
			button.setBackgroundColor(ColorUtil.parseColorOrDefault(provider.color));

			// click handler
			button.setTag(provider);
			button.setOnClickListener(this);

			// icon
			String iconResName = provider.icon;
			if (iconResName != null) {
				// An icon value "x" is looked up as the drawable "icon_account_x". getIdentifier
				// returns 0 when no such drawable exists.
				iconResName = String.format("icon_account_%s", iconResName);
				int iconResId = TheChurchApp.getAppContext().getResources().getIdentifier(iconResName, "drawable", TheChurchApp.getAppContext().getPackageName());
				button.setImage(iconResId);
			}

			container_buttons.addView(button, params);
		}

		return view;
	}

	@Override
	public void onDestroy() {
		unregisterProviderReceiver();

		// cancel the login flow if no provider event was received
		if (isAuthCanceledOnDestroy && (handler != null)) {
			AuthManager manager = GuestTokenManager.instance.getAppStack().getAuthenticatedInstance().getAuthManager();
			// setProviderLoggedIn(id, false) looks the provider up and calls
			// notifyFinished(false), and does nothing if the id matches no provider.
			manager.setProviderLoggedIn(handler.authProviderId, false);
		}

		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(KEY_IS_AUTH_CANCELED_ONDESTROY, isAuthCanceledOnDestroy);
		super.onSaveInstanceState(outState);
	}

	// broadcast receiver for AuthEvent's
	private BroadcastReceiver PROVIDER_RECEIVER = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			AuthProvider.AuthEventType eventType = (AuthProvider.AuthEventType) intent.getSerializableExtra("eventType");
			switch (eventType) {
			case FINISHED:
			case LOADING:
			    {
				// LOADING counts the same as FINISHED here: either one closes the login screen and
				// stops onDestroy from failing the flow.
				isAuthCanceledOnDestroy = false;

				if (getActivity() != null) {
					getActivity().finish();
				}
			    }
				break;
			default:
				break;
			}
		}
	};
}
