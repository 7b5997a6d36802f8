/*
 * Handles user-account commands for a handler built from JSON or restored from a parcel:
 * authenticating against a filtered provider list, logging out, and retrying an authorization-code
 * token request. navigate picks a branch from the inherited command field. Logout broadcasts a
 * local logout event carrying the previous access token, clears stored tokens and returns to home.
 * Retry records the pending handler JSON in AuthManager, registers a receiver for provider events
 * and posts the code to the provider. When that receiver sees a successful FINISHED event, it
 * rebuilds the pending handler and navigates it. A cached token is mirrored in shared preferences
 * under the "sap_token" key.
 */
package com.lanmetra.thechurchapp.handlers.user;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.ReactPlatformBridge;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.auth.AuthManager;
import com.lanmetra.thechurchapp.auth.AuthProvider;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.settings.Setting;
import com.lanmetra.thechurchapp.handlers.settings.SettingTypeAdapter;
import com.lanmetra.thechurchapp.s_BCR84X.R;
import com.lanmetra.util.GuestTokenManager;
import com.lanmetra.util.StringUtils;
import com.lanmetra.widgets.topBar.TopBar;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class AppUserHandler extends NavigationHandler {

    /**
     * Action of the local broadcast sent by the logout branch; when the token lookup succeeds it
     * carries an "accessToken" extra.
     */
    public static final String EVENT_LOGOUT = "logout";
    public static final String EVENT_TAG = "AppUserHandlerEvent";
    private static final String COMMAND_RETRYAUTHACTION = "retryAuthAction";
    private static final String COMMAND_LOGOUT = "logOut";

    public static final String COMMAND_AUTHENTICATE = "authenticate";

    /**
     * Authorization code that the retry branch sends to the provider in the form "code=<value>".
     */
    @Expose
    public String code;

    /**
     * Provider ids passed on by the authenticate command; restoring from a parcel turns an empty
     * list back into null.
     */
    @Expose
    private List<String> filteredLoginAuthProviderIds = null;
    /**
     * Cached in memory and mirrored under the "sap_token" preference key, so a value set before a
     * restart can be recovered by getSapToken.
     */
    private String sapToken;

    /**
     * Uses a default GsonBuilder, so unlike the parcel path it does not register
     * SettingTypeAdapter.FACTORY.
     */
    public static AppUserHandler createWithJson(String json) {
        return new GsonBuilder().create().fromJson(json, AppUserHandler.class);
    }

    /**
     * getSapToken
     *
     * @return the sapToken, loaded from the preferences when not yet set
     */
    public String getSapToken() {
        // Preferences are read only while the field is null or empty; if the key is absent the
        // field keeps its current value.
        if (StringUtils.isEmpty(sapToken)) {

            SharedPreferences pref = TheChurchApp.getPreferences();
            if (pref.contains("sap_token"))
                sapToken = pref.getString("sap_token", null);
        }

        return sapToken;
    }

    /**
     * Read from JSON but excluded from expose-aware serialization; the parcel methods carry it
     * explicitly instead.
     */
    @Expose(serialize = false)
    private String updateUrl;

    @Override
    public GsonBuilder createBaseGsonBuilder() {
        return super.createBaseGsonBuilder()
                .registerTypeAdapterFactory(SettingTypeAdapter.FACTORY);
    }

    /**
     * Waits for a "authProviderEvent" broadcast after a retried token request and then replays the
     * handler saved in AuthManager.pendingSource.
     */
    private BroadcastReceiver RETRY_AUTH_ACTION_RECEIVER = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            AuthProvider.AuthEventType eventType = (AuthProvider.AuthEventType) intent.getSerializableExtra("eventType");
            // Events other than FINISHED leave the receiver registered; the first FINISHED event
            // unregisters it, whether or not it succeeded.
            if (eventType != AuthProvider.AuthEventType.FINISHED) {
                return;
            }
            LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).unregisterReceiver(RETRY_AUTH_ACTION_RECEIVER);

            boolean success = intent.getBooleanExtra("success", false);
            if (success) {
                ActionHandler handler = null;
                try {
                    // The pending JSON is wrapped in brackets as a one-element array before
                    // parsing; any parse failure leaves handler null, so nothing navigates.
                    handler = ActionHandler.CreateHandler(String.format("[%s]", AuthManager.pendingSource));
                } catch (Exception e) {
                    // Not a concern
                }
                if (handler != null && handler instanceof NavigationHandler) {
                    ((NavigationHandler) handler).navigate(context);
                }
            }
            // Cleared on success and on failure, so a later FINISHED event cannot replay the same
            // handler.
            AuthManager.pendingSource = null;
        }
    };

    /**
     * set the sapToken and store it in the preferences
     *
     * @param sapToken the sapToken; an empty value removes the stored one
     */
    public void setSapToken(String sapToken) {
        this.sapToken = sapToken;

        SharedPreferences.Editor prefEditor = TheChurchApp.getPreferences().edit();

        // A null or empty token removes the key instead of storing an empty string; commit writes
        // synchronously before returning.
        if (StringUtils.isNotEmpty(this.sapToken))
            prefEditor.putString("sap_token", this.sapToken);
        else
            prefEditor.remove("sap_token");

        prefEditor.commit();
    }

    @Override
    public void navigate(Context context, int msgResId, int flags) {
        if (COMMAND_AUTHENTICATE.equals(command)) {
            // Authentication starts only when a provider id is set, but only the filter list and
            // true are passed on, not the id.
            if (StringUtils.isNotEmpty(authProviderId)) {
                authenticateWithFilteredLoginProviderIds(filteredLoginAuthProviderIds, true);
            }
        } else if (COMMAND_LOGOUT.equals(command)) {
            Intent intent = new Intent(EVENT_LOGOUT);
            // Any failure along this lookup chain just leaves the extra off; logout continues
            // either way.
            try {
                String accessToken = GuestTokenManager.instance.getAppStack().getAuthenticatedInstance().getAuthManager().getDefaultProvider().getAuthorization();
                intent.putExtra("accessToken", accessToken);
            } catch (Exception e) {
            }
            // Tokens are cleared after the access token was copied into the intent, so listeners
            // still receive the old value.
            GuestTokenManager.instance.getAppStack().clearSapTokens();
            LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).sendBroadcast(intent);
            TopBar.setStyle(TopBar.STYLE_DEFAULT);
            Toast.makeText(TheChurchApp.getCurrentActivity(), R.string.logged_out, Toast.LENGTH_SHORT).show();
            // After the toast, the app navigates to "home" using the application context.
            navigate("home", (String) null, TheChurchApp.getAppContext());
        } else if (COMMAND_RETRYAUTHACTION.equals(command) && authProviderId != null) {

            // Nothing happens if the handler's provider id is unknown to the authenticated
            // instance's AuthManager.
            AuthProvider provider = GuestTokenManager.instance.getAppStack().getAuthenticatedInstance().getAuthManager().getProviderById(authProviderId);
            if (provider != null) {
                // The receiver is registered only when called from MainActivity with a pending
                // handler JSON; otherwise the token request is still posted but nothing is
                // replayed afterwards.
                if (context instanceof MainActivity && StringUtils.isNotEmpty(AuthManager.handlerJson)) {
                    AuthManager.pendingSource = AuthManager.handlerJson;
                    LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).registerReceiver(RETRY_AUTH_ACTION_RECEIVER, new IntentFilter("authProviderEvent"));
                }

                // Use this handler's provider when no provider is pending.
                if (!StringUtils.isNotEmpty(GuestTokenManager.instance.getAppStack().getAuthenticatedInstance().getAuthManager().pendingProviderId)) {
                    GuestTokenManager.instance.getAppStack().getAuthenticatedInstance().getAuthManager().pendingProviderId = authProviderId;
                }
                // The bridge receiver is registered with the pending id, which may be another
                // provider's id set earlier rather than this handler's.
                ReactPlatformBridge.registerAuthReceiver(GuestTokenManager.instance.getAppStack().getAuthenticatedInstance().getAuthManager().pendingProviderId);

                // For a code "abc" the body is "code=abc"; the value is inserted as given.
                String postString = String.format("code=%s", code);
                provider.postTokenRequest(postString, source);
            }
        }
    }

    @Override
    public void readFromParcel(Parcel parcel) {
        super.readFromParcel(parcel);
        command = parcel.readString();

        List<String> providerIdsList = new ArrayList<String>();
        parcel.readStringList(providerIdsList);
        // Example: an empty list read back becomes null, matching the field's default when no
        // filter was given.
        filteredLoginAuthProviderIds = providerIdsList.size() > 0 ? providerIdsList : null;

        String jsonSettings = parcel.readString();
        Type listType = new TypeToken<List<Setting>>() {
        }.getType();
        // Settings travel as one JSON string and are decoded with a List<Setting> type token
        // through the adapter-aware builder.
        settings = createGsonBuilder().create().fromJson(jsonSettings, listType);

        updateUrl = parcel.readString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Writes the same sequence readFromParcel expects; settings are serialized to JSON first.
        super.writeToParcel(parcel, flags);
        parcel.writeString(command);
        parcel.writeStringList(filteredLoginAuthProviderIds);

        String jsonSettings = createGsonBuilder().create().toJson(settings);
        parcel.writeString(jsonSettings);

        parcel.writeString(updateUrl);
    }

    @Expose
    public List<Setting> settings;

    /**
     * Static creator that Android's Parcelable contract requires for rebuilding handlers from a
     * parcel.
     */
    public static final Parcelable.Creator<NavigationHandler> CREATOR = new HandlerCreator();

}
