/*
 * Holds one sign-in provider's server-supplied settings, which Gson fills from the exposed fields,
 * together with the token that provider has obtained. The authenticate method either opens a
 * provider chooser, starts login with the single enabled provider, or trades a stored sap token
 * for a provider token through postTokenRequest. Tokens are cached in memory, loaded lazily from
 * shared preferences and written back under a per-provider key, then turned into HTTP headers.
 * Progress goes out as local broadcasts, and the static inProgress flag, shared by every provider,
 * blocks a second flow until notifyFinished clears it.
 */
package com.lanmetra.thechurchapp.auth;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.CookieManager;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.ReactPlatformBridge;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.FormatUtil;
import com.lanmetra.util.GuestTokenManager;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.UriUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.lanmetra.util.http.DownloadCallback;
import com.lanmetra.util.http.HttpOptions;
import com.lanmetra.util.http.KeyValuePair;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

/**
 * This class provides shared logic for all auth providers
 */
public class AuthProvider {
    /**
     * Static, so one lock covers every provider instance: authenticate sets it, and notifyFinished
     * or exchangeSapToken's early exit clears it.
     */
    public static boolean inProgress = false;

    @Expose
    @SerializedName("authproviderid")
    public String authProviderId;
    @Expose
    @SerializedName("title")
    public String title;
    @Expose
    @SerializedName("server_client_id")
    public String serverClientId;
    @Expose
    @SerializedName("login_title")
    public String loginTitle;
    @Expose
    @SerializedName("basic_auth_creds")
    public String basicAuthCreds;
    @Expose
    @SerializedName("basic_auth_host")
    public String basicAuthHost;
    @Expose
    @SerializedName("preferred")
    public boolean preferred;
    @Expose
    @SerializedName("color")
    public String color;
    @Expose
    @SerializedName("icon")
    public String icon;
    @Expose
    @SerializedName("auth_url")
    public String authUrl;
    @Expose
    @SerializedName("token_url")
    public String tokenUrl;
    @Expose
    @SerializedName("login_cookie_host")
    public String loginCookieHost;
    @Expose
    @SerializedName("enable_login")
    public boolean enableLogin;
    /**
     * Hosts allowed by isHostAllowed; a null or empty list allows every host.
     */
    @Expose
    @SerializedName("content_domain")
    public List<String> contentDomains;
    @Expose
    @SerializedName("auth_handler")
    public String authHandler;
    /**
     * In-memory copy of the stored token; null means it has not been loaded yet or there is none,
     * and getToken fills it lazily from preferences.
     */
    public AuthToken token = null;
    /**
     * Set on the provider that authenticate sends straight to startLogin when it is the only one
     * enabled.
     */
    protected boolean selected = false;

    public AuthProvider() {
    }

    private void loadToken() {
        // The key must match the one in saveToken, for example "AuthProvider_google" for id
        // "google".
        String key = String.format("AuthProvider_%s", this.authProviderId);
        SharedPreferences prefs = TheChurchApp.getPreferences();
        String json = prefs.getString(key, null);
        if (StringUtils.isNotEmpty(json)) {
            if (this.token == null) {
                this.token = new AuthToken();
            }
            // Merges into the existing object, so fields that are missing from the stored JSON
            // keep their in-memory values.
            this.token.loadFromJson(json);
        }
    }

    public String getAuthorization() {
        String result = null;
        if (getHeaders() != null) {
            for (KeyValuePair header : getHeaders()) {
                // Header names come from AuthToken's serialized field names, so this matches only
                // its "Authorization" field.
                if (header.getKey().equals("Authorization")) {
                    result = header.getValue();
                    // only 1 supported
                    break;
                }
            }
        }
        return result;
    }

    public void logout() {
        clearSession(true);
    }

    public void clearSession(boolean sendNotification) {
        // clear token
        this.token = null;
        // Saving a null token removes the preferences entry, so a later getToken cannot reload the
        // old session.
        saveToken();

        // clear cookies
        if (this.loginCookieHost != null) {
            CookieManager cookieManager = CookieManager.getInstance();
            String cookieString = cookieManager.getCookie(this.loginCookieHost);
            if (!TextUtils.isEmpty(cookieString)) {
                // Each cookie set for the host is overwritten with an empty value of the same
                // name, for example "sid=abc; lang=en" becomes "sid=" and "lang=".
                String[] cookies = TextUtils.split(cookieString, ";");
                for (String cookie : cookies) {
                    String[] cookieParts = TextUtils.split(cookie.trim(), "=");

                    if (cookieParts.length > 0) {
                        String cookieName = cookieParts[0];
                        cookieManager.setCookie(this.loginCookieHost, cookieName + "=;");
                    }
                }
            }
        }

        // send notifications
        if (sendNotification) {
            notifyFinished(false);
        }
    }

    public GsonBuilder buildGson() {
        return new GsonBuilder().excludeFieldsWithoutExposeAnnotation();
    }

    public String buildAuthUrl(String referer) {
        String result = this.authUrl;
        // A null or empty auth URL is returned unchanged, so callers get null or "" and no query
        // is added.
        if (!StringUtils.isNotEmpty(result)) {
            return result;
        }
        if (!StringUtils.isNotEmpty(referer)) {
            referer = "app";
        }
        String format = "%s%s%s%s";
        String divider = result.contains("?") ? "&" : "?";
        // The divider keeps the query valid: "/login" becomes "/login?source=app" and "/login?x=1"
        // becomes "/login?x=1&source=app" when no referer is given.
        result = String.format(format, result, divider, "source=", referer);

        format = "%s%s%s";
        // The base instance's app key is appended in every case, for example
        // "/login?source=app&root_app_key=" followed by that key.
        result = String.format(format, result, "&root_app_key=", GuestTokenManager.instance.getAppStack().getBaseInstance().appKey);
        return result;
    }

    public List<KeyValuePair> getHeaders() {
        AuthToken token = getToken();
        if (token != null) {
            // Every non-null token field becomes a header, not just Authorization; with no token
            // the result is null, not an empty list.
            return token.toHeaders();
        }
        return null;
    }

    public AuthToken getToken() {
        if (this.token == null) {
            loadToken();
        }
        return this.token;
    }

    public String buildTokenUrl(String referer) {
        String result = this.tokenUrl;
        // Same query building as buildAuthUrl but without root_app_key; an empty token URL is
        // returned as is, and postTokenRequest treats that as failure.
        if (!StringUtils.isNotEmpty(result)) {
            return result;
        }
        if (!StringUtils.isNotEmpty(referer)) {
            referer = "app";
        }
        String format = "%s%s%s%s";
        String divider = result.contains("?") ? "&" : "?";
        result = String.format(format, result, divider, "source=", referer);
        return result;
    }

    public boolean isHostAllowed(Uri url) {
        if (url == null) {
            return false;
        }
        // An empty allow-list lets every non-null URL through, while a URL that has no host fails
        // once a list is set.
        if (this.contentDomains == null || this.contentDomains.isEmpty()) {
            // containment not configured, pass
            return true;
        }
        String host = url.getHost();
        if (host == null) {
            return false;
        }
        for (String contentDomain : this.contentDomains) {
            if (hostMatchesDomain(host, contentDomain)) {
                return true;
            }
        }
        return false;
    }

    private static boolean hostMatchesDomain(String host, String domain) {
        if (StringUtils.isEmpty(domain)) {
            return false;
        }
        // A leading dot matches subdomains only: ".example.org" accepts "a.example.org" but not
        // "example.org". Without the dot, "example.org" accepts both, yet rejects "badexample.org"
        // because the dot is added before the suffix check.
        if (domain.startsWith(".")) {
            return host.endsWith(domain);
        }
        return host.equals(domain) || host.endsWith("." + domain);
    }

    public boolean isAllowedUrl(String url) {
        return isHostAllowed(StringUtils.parseUri("AuthProvider", url));
    }

    public void exchangeSapToken(String referer) {
        // The sap token comes from the current instance's user, but the pending sap id comes from
        // the authenticated instance's auth manager.
        String sap_token = ApplicationInstance.getCurrentInstance().getAppUser().getSapToken();
        if (!StringUtils.isNotEmpty(sap_token)) {
            // With nothing to exchange, the lock is released quietly, with no FINISHED broadcast.
            inProgress = false;
            return;
        }
        // Form body such as "sap_token=T" or "sap_token=T&sapid=S"; the values are inserted
        // without encoding.
        String postData = String.format("%s=%s", "sap_token", sap_token);
        String sapId = GuestTokenManager.instance.getAppStack().getAuthenticatedInstance().getAuthManager().pendingSapId;
        if (StringUtils.isNotEmpty(sapId)) {
            postData = String.format("%s&sapid=%s", postData, sapId);
        }
        postTokenRequest(postData, referer);
    }

    /**
     * A missing token URL sends a failed FINISHED broadcast, which clears inProgress.
     */
    public void postTokenRequest(String postData, String referer) {
        String url = buildTokenUrl(referer);
        if (!StringUtils.isNotEmpty(url)) {
            notifyFinished(false);
            return;
        }
        HttpOptions options = new HttpOptions();
        // Token responses must not be served from cache, since each exchange returns a fresh
        // token.
        options.cacheable = false;
        options.contentType = "application/x-www-form-urlencoded";
        options.method = "POST";
        try {
            options.body = postData.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            notifyFinished(false);
            return;
        }
        // LOADING is sent only once the request is certain to be issued; the early exits above
        // send FINISHED instead.
        notifyLoading();
        DownloadCallback dc = new DownloadCallback() {
            @Override
            public void onDownloaded(byte[] data, int statusCode, Map<String, String> headers, boolean success, boolean fromCache) {
                AuthToken token = new AuthToken();
                // Only a 200 response whose body parses as a token object counts; any other
                // status, an empty body or unparsable JSON ends the flow as failed.
                if (statusCode != 200 || data == null || !token.loadFromJson(new String(data))) {
                    notifyFinished(false);
                    return;
                }

                // On success the token is handed to the authenticated instance's auth manager,
                // tagged "token_exchange", rather than applied to this provider here.
                GuestTokenManager.instance.getAppStack().getAuthenticatedInstance().getAuthManager()
                        .completeLogin(authProviderId, token, "token_exchange", null);
            }

            // Error bodies may still carry a URL-encoded token, so they are decoded and applied
            // directly. The FINISHED broadcast for an error status was already sent by onDownloaded.
            @Override
            public void onError(String result) {
                // try to parse result as token response

                result = UriUtils.decode(result);
                AuthToken authToken = new AuthToken();
                if (authToken.loadFromJson(result)) {
                    applyToken(authToken);
                }
            }

            // No response at all (network failure): the flow ends as failed.
            @Override
            public void onError(Exception e) {
                notifyFinished(false);
            }
        };

        com.lanmetra.util.GuestTokenManager.createDownloader(dc).download(url, null, options);
    }

    public void notifyFinished(boolean success) {
        // The flag is cleared before the broadcast so that receivers can start a new
        // authentication at once.
        inProgress = false;
        Intent intent = new Intent("authProviderEvent");
        intent.putExtra("eventType", AuthEventType.FINISHED);
        intent.putExtra("success", success);
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).sendBroadcast(intent);
    }

    public void notifyLoading() {
        Intent intent = new Intent("authProviderEvent");
        intent.putExtra("eventType", AuthEventType.LOADING);
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).sendBroadcast(intent);
    }

    public boolean authenticate(String sapId, List authProviderIds, boolean showLoginDialog, String source, ApplicationInstance instance) {
        // don't let another authentication interrupt one in progress
        if (AuthProvider.inProgress) {
            // A flow is already running, so this call reports itself as handled and starts
            // nothing.
            return true;
        }
        AuthProvider.inProgress = true;

        boolean handled = true;
        String sapToken = instance.getAppUser().getSapToken();
        if (showLoginDialog) {
            ReactPlatformBridge.registerAuthReceiver(authProviderId);

            AuthLoginHandler loginHandler = new AuthLoginHandler();
            loginHandler.authProviderId = this.authProviderId;
            loginHandler.authProviderIds = authProviderIds;
            loginHandler.sapId = sapId;
            // filter out the ones explicitly disabled
            List<AuthProvider> enabledProviders = loginHandler.getEnabledProviders();
            // If the filter leaves no provider enabled, the id filter is dropped and every enabled
            // provider is offered instead.
            if (enabledProviders.size() <= 0) {
                // all disabled, just show them all
                loginHandler.authProviderIds = null;
                enabledProviders = loginHandler.getEnabledProviders();
            }
            if (enabledProviders.size() > 1) {
                // show login dialog
                Context ca = TheChurchApp.getCurrentActivity();
                // The chooser needs a context; the app context is used when no activity is in
                // front.
                Context context = ca == null ? TheChurchApp.getAppContext() : ca;
                loginHandler.navigate(context);
            } else if (enabledProviders.size() > 0) {
                // directly navigate to only one provider
                AuthProvider authProvider = enabledProviders.get(0);
                authProvider.selected = true;
                instance.getAuthManager().startLogin(
                        TheChurchApp.getCurrentActivity(),
                        loginHandler.authProviderId,
                        loginHandler.sapId,
                        source,
                        authProvider);
            }
        } else if (StringUtils.isNotEmpty(sapToken)) {
            // An existing pending provider id is kept, so only the first provider to start an
            // exchange is recorded.
            if (StringUtils.isEmpty(instance.getAuthManager().pendingProviderId)) {
                // remember this provider if none is recorded yet
                instance.getAuthManager().pendingProviderId = authProviderId;
            }
            exchangeSapToken(source);
        } else {
            // no sap_token to exchange
            notifyFinished(false);
            // Returning false tells the caller that nothing was started; the lock has already been
            // released by notifyFinished.
            handled = false;
        }
        return handled;
    }

    public void saveToken() {
        String key = String.format("AuthProvider_%s", this.authProviderId);
        String json = this.token != null ? this.token.toJson() : null;
        SharedPreferences.Editor prefsEditor = TheChurchApp.getPreferences().edit();
        if (json != null) {
            prefsEditor.putString(key, json);
        } else {
            prefsEditor.remove(key);
        }
        // commit writes synchronously, so the stored value is up to date by the time this returns.
        prefsEditor.commit();
    }

    public void setAuthorization(String authorization) {
        // getToken first loads any stored token, so existing fields survive and only the
        // authorization is replaced; the change stays in memory until saveToken.
        if (getToken() == null) {
            this.token = new AuthToken();
        }
        this.token.authorization = authorization;
    }

    public AuthToken applyToken(AuthToken tokenIn) {
        if (tokenIn == null) {
            return this.token;
        }
        // Gson omits null fields by default, so only the non-null fields of tokenIn overwrite the
        // current token during the merge below.
        String json = tokenIn.toJson();
        if (StringUtils.isNotEmpty(json) && getToken() == null) {
            this.token = new AuthToken();
        }
        this.token.loadFromJson(json);

        String sapToken = tokenIn.sapToken;
        // A returned sap token is also pushed onto the current instance's user, so that later
        // silent exchanges can use it.
        if (StringUtils.isNotEmpty(sapToken)) {
            ApplicationInstance.getCurrentInstance().getAppUser().setSapToken(sapToken);
        }

        String accessToken = tokenIn.accessToken;
        if (StringUtils.isNotEmpty(accessToken)) {
            String tokenType = tokenIn.tokenType;
            // Only the "Bearer" type is turned into a header, for example access token "abc"
            // becomes Authorization "Bearer abc"; other types keep whatever authorization was
            // already set.
            if (FormatUtil.equalsNullSafe(tokenType, "Bearer")) {
                String authHeaderValue = String.format("%s %s", "Bearer", accessToken);
                setAuthorization(authHeaderValue);
            }
        }

        // persist to disk
        saveToken();

        return this.token;
    }

    public void openBrowserLogin(Context context, String source) {
        AuthBrowserHandler browserHandler = new AuthBrowserHandler();
        browserHandler.authProviderId = this.authProviderId;
        String url = buildAuthUrl(source);
        // A null auth URL is passed on as a null content URI, not parsed.
        browserHandler.contentUri = url != null ? Uri.parse(url) : null;
        browserHandler.source = source;
        browserHandler.navigate(context);
    }

    /**
     * Values carried in the "eventType" extra of "authProviderEvent" broadcasts.
     */
    public enum AuthEventType {NONE, FINISHED, LOADING}
}
