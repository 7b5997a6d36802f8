/*
 * Represents one loaded app and runs its startup chain. The static helpers forward to the app
 * stack held by GuestTokenManager.instance, so "current", "root" and "previous" are shared across
 * the whole process. load shows the loading screen and first asks for the states feed, which is
 * only fetched for a sub app on top of the stack. It then downloads the setup feed, which needs a
 * guest token and fills constants, display options, triggers, the app user and auth providers.
 * After a good parse, the root instance downloads the session feed and this instance downloads its
 * structure feed, and the AppLoadListener receives the success or the failure.
 */
package com.lanmetra.util;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;

import com.lanmetra.thechurchapp.ApplicationStructure;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.AppLoadListener;
import com.lanmetra.thechurchapp.api.AsyncDataUploader;
import com.lanmetra.thechurchapp.api.FeedApi;
import com.lanmetra.thechurchapp.api.FeedLoadListener;
import com.lanmetra.thechurchapp.auth.AuthManager;
import com.lanmetra.thechurchapp.dataObjects.AppLoadContext;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.dataObjects.ConnectionBarData;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.dataObjects.SessionConstants;
import com.lanmetra.thechurchapp.handlers.app.AppHandler;
import com.lanmetra.thechurchapp.handlers.common.LoadState;
import com.lanmetra.thechurchapp.handlers.user.AppUserHandler;
import com.lanmetra.thechurchapp.s_BCR84X.R;
import com.lanmetra.util.cache.LocalCache;
import com.lanmetra.util.trigger.TriggerKey;
import com.lanmetra.widgets.showcase.ShowcaseContentHandler;

import com.lanmetra.util.http.DownloadCallback;
import com.lanmetra.util.http.HttpOptions;
import com.lanmetra.util.http.KeyValuePair;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.tabs.ApplicationStructureParser;

import com.lanmetra.util.cast.CurrentHandlerHolder;

import com.lanmetra.util.trigger.TriggerManager;

/**
 * An AppHandler for one app key. Its static methods act on the shared app stack rather than on
 * this object, while its instance methods read this app's constants and settings.
 */
public class ApplicationInstance extends AppHandler {
    private static final String TAG = "ApplicationInstance";
    private static final String KEY_DISPLAYOPTIONS = "displayOptions";
    private static final String KEY_CHAT_URL = "chat_url";
    /**
     * Caps how many guest token requests downloadSetupFeed makes; guestTokenAttemptCount only ever
     * grows in this class, so after three requests an empty token or an auth error no longer
     * triggers another one.
     */
    private static final int MAX_GUEST_TOKEN_ATTEMPT_COUNT = 3;

    /**
     * Key whose constant getPushTokenUrl returns, but only when the constant feature_notifications
     * is exactly "1".
     */
    public static final String KEY_PUSH_TOKEN_URL = "push_token_url";
    private static final String KEY_TRIGGERS = "triggers";
    private static final String KEY_AUTH_PROVIDERS = "auth_providers";
    private static final String KEY_STRUCTURE_URL = "structure_url";
    /**
     * Key of the cache manifest object in the setup response; its url and hash entries go to
     * LocalCache.initializePendingManifest.
     */
    private static final String KEY_MANIFEST = "cache_manifest";
    private static final String KEY_MANIFEST_HASH = "hash";
    private static final String KEY_MANIFEST_URL = "url";
    /**
     * A zero delay still queues the manifest work on the looper, so it runs after the current
     * setup callback returns instead of inline.
     */
    private static final int DOWNLOAD_MANIFEST_DELAY = 0;
    private static final String KEY_APP_USER = "app_user";

    private AuthManager authManager = null;
    private ApplicationStructure structure = null;
    private TriggerManager triggerManager = null;
    // Holds the connection bar state and notifies observers of changes.
    public ConnectionBarData connectionBarData = new ConnectionBarData();

    // The showcase handler currently attached for this app instance.
    public ShowcaseContentHandler activeShowcaseHandler = null;
    // A collection of settings that can customize the look and feel of the app
    public DisplayOptions displayOptions = new DisplayOptions();

    /**
     * Filled from the session feed; getSessionId reads it only from the root instance, so on sub
     * apps this field is normally unused.
     */
    public SessionConstants sessionConstants = null;
    /**
     * Raised once per guest token request in downloadSetupFeed and compared with
     * MAX_GUEST_TOKEN_ATTEMPT_COUNT there and in handleSetupCallError.
     */
    public int guestTokenAttemptCount = 0;

    /**
     * Created lazily by getLocalCache; downloadSessionFeed reads the field directly, so it expects
     * getLocalCache to have been called on that instance first, as the setup download callback
     * does.
     */
    private LocalCache localCache;
    /**
     * Static, so one app user is shared by every instance; any setup response carrying app_user
     * replaces it for all of them.
     */
    private static AppUserHandler appUser;

    /**
     * Constant names from the setup response's constants object mapped to string values; most URL
     * getters read from here.
     */
    protected HashMap<String, String> constants;

    /**
     * appKey lives on the AppHandler base; constants start empty, so getters that read constants
     * return null until a setup feed has been parsed.
     */
    public ApplicationInstance(String appKey) {
        this.appKey = appKey;
        this.constants = new HashMap<>();
        this.authManager = new AuthManager();
        this.triggerManager = new TriggerManager();
    }

    // Downloads the app states feed for the current sub app
    private void downloadAppFeed() {
        ApplicationInstance currentInstance = getCurrentInstance();
        // Only a sub app that is on top of the stack, has this instance's key and has no loading
        // state yet gets a states request; every other case returns without downloading.
        if (currentInstance == null) {
            return;
        } else if (currentInstance == getRootInstance()) {
            return;
        } else if (currentInstance.appKey == null || !currentInstance.appKey.equals(this.appKey)) {
            return;
        } else if (currentInstance.states != null && currentInstance.states.getNavigationItemForState(LoadState.LOADING) != null) {
            return;
        }

        HttpOptions options = new HttpOptions();
        options.useCache = true;
        // Built from the root's app_states_template_url with {appkey} replaced by the upper-cased
        // key, for example key abc becomes ABC in the URL; without a template the URL is null.
        String statesUrl = getRootInstance().getAppStatesUrl(appKey);
        GuestTokenManager.createDownloader(new DownloadCallback() {
            @Override
            public void onDownloaded(byte[] contentBytes, int statusCode, Map<String,String> headerMap, boolean fromCache, boolean isStale) {
                if (UriUtils.isErrorStatus(statusCode))
                    return;
                if (contentBytes == null) {
                    return;
                }
                // The download is asynchronous, so the current app is checked again here; a
                // response for an app the user already left is dropped.
                if (!appKey.equals(getCurrentInstance().appKey)) {
                    // current app has changed, drop response
                    return;
                }

                String jsonAsString = new String(contentBytes);
                // Parsed into the current instance, which the key check above has just matched to
                // this one.
                getCurrentInstance().safeParseJson(jsonAsString);

                // The loading screen is shown again only when MainActivity is the activity in
                // front.
                if (TheChurchApp.getCurrentActivity() instanceof MainActivity) {
                    ((MainActivity) TheChurchApp.getCurrentActivity()).showLoadingScreen();
                }

            }

            @Override
            public void onDownloadError(Exception error) {}
        }).download(statesUrl, null, options);
    }

    /**
     *
     * @param listener -  This is a completion listener which is notified once the structure feed
     *                 has loaded or failed to load.
     * */
    private void downloadStructureFeed(AppLoadListener listener) {
        final ApplicationInstance thisInstance = this;
        String url = getStructureUrl();
        // The URL is the structure_url constant from the setup feed; "setup" is the feed label
        // passed to FeedApi.
        FeedApi.getInstance().loadFeed(url, "setup", new FeedLoadListener() {
            @Override
            public void FeedLoaded(String data, int statusCode, Map<String,String> headerMap, boolean shouldEvaluate) {
                ApplicationStructure newStructure = new ApplicationStructure();

                boolean parsedSuccessfully = false;
                Exception exception = null;
                try {
                    // XML content goes to the structure's own parser, and anything else is read as
                    // JSON. A null parser leaves newStructure empty but still counts as a
                    // successful parse.
                    if (StringUtils.isXmlContent(data)) {
                        ApplicationStructureParser parser = (ApplicationStructureParser) newStructure.getParser();
                        if (parser != null)
                            parser.parse(data, newStructure);
                    } else {
                        Gson gson = newStructure.createGsonBuilder().create();
                        // Gson fills newStructure itself, through the instance creator of
                        // createGsonBuilder.
                        gson.fromJson(data, ApplicationStructure.class);
                    }
                    parsedSuccessfully = true;
                } catch (Exception e) {
                    exception = e;
                }

                // fail check, if this is the first attempt
                if (parsedSuccessfully || thisInstance.structure != null) {
                    if (parsedSuccessfully)
                        thisInstance.structure = newStructure;
                    // Shortcuts load only outside app utility mode and only when the current
                    // instance, not necessarily thisInstance, is a top-level app.
                    if (!FeedApi.isAppUtility() && !ApplicationInstance.getCurrentInstance().getIsSubApp())
                        AppShortcutManager.getInstance().loadData();
                    if (listener != null)
                        listener.onLoadSucceeded(thisInstance);
                } else {
                    exception = exception != null ? exception : new Exception("Structure failed to load");
                    // Routed through this listener's own FeedLoadError, so a parse failure reaches
                    // the caller as onLoadFailed with AppLoadContext.Structure.
                    FeedLoadError(exception);
                }
            }

            @Override
            public void FeedNotModified(String data, Map<String,String> headerMap) {

            }

            @Override
            public void FeedLoadError(Exception error) {
                if (listener != null)
                    listener.onLoadFailed(thisInstance, AppLoadContext.Structure, error);
            }
        });
    }

    // Returns ApplicationInstance whose chat turned on in part of the app
    public static ApplicationInstance getChatProviderInstance() { return GuestTokenManager.instance.getAppStack().getDefaultInstance(); }

    /**
     * Current is the instance on top of the stack; getIsSubApp and downloadAppFeed compare it with
     * the base returned by getRootInstance.
     */
    public static ApplicationInstance getCurrentInstance() {
        return GuestTokenManager.instance.getAppStack().getCurrent();
    }

    public static ApplicationInstance getHomeInstance() {
        return GuestTokenManager.instance.getAppStack().getHomeInstance();
    }

    /**
     * Goes through getOrCreateInstance, so an unknown key may register a new instance;
     * hasInstanceForKey checks without creating one.
     */
    public static ApplicationInstance getInstance(String appKey) {
        return GuestTokenManager.instance.getAppStack().getOrCreateInstance(appKey);
    }

    public static int getInstanceCount() {
        return GuestTokenManager.instance.getAppStack().getInstanceCount();
    }

    /**
     * Prefers the instance tied to the activity in front, then falls back to the current one, and
     * ensures its palettes before handing it to theming code.
     */
    public static ApplicationInstance getInstanceForTheming() {
        ApplicationInstance instance = AppUtil.getAssociatedInstance(TheChurchApp.getCurrentActivity());
        if (instance == null)
            instance = getCurrentInstance();

        if (instance == null)
            return null;

        instance.getDisplayOptions().ensureColorPalettes();
        return instance;
    }

    public static ApplicationInstance getPrevInstance() {
        return GuestTokenManager.instance.getAppStack().getPreviousInstance();
    }

    public static ApplicationInstance getRootInstance() {
        return GuestTokenManager.instance.getAppStack().getBaseInstance();
    }

    public static ApplicationInstance getSearchProviderInstance() {
        return GuestTokenManager.instance.getAppStack().getActiveAppInstance();
    }

    /** Returns the theme color palette for the currently active app */
    public static ColorPalette getThemePalette() {
        ApplicationInstance instance = getInstanceForTheming();

        // Ensure color palettes are valid before proceeding
        instance.displayOptions.ensureColorPalettes();
        // The palette is looked up by the name theme; getTintColor uses the brand palette instead.
        return instance.displayOptions.getPalette("theme");
    }

    /**
     * A non-auth error, or an auth error once three token requests have been made, ends in
     * onLoadFailed with AppLoadContext.Setup. In the second case the token is also cleared and an
     * event is logged. An auth error with attempts left retries instead: after two token requests
     * the count is 2, so the next auth error clears the token and restarts setup, which makes a
     * third request.
     */
    private void handleSetupCallError(Context context, int statusCode, Map<String, String> headerMap, Exception e, AppLoadListener listener) {
        if (!UriUtils.isAuthError(statusCode) || guestTokenAttemptCount >= MAX_GUEST_TOKEN_ATTEMPT_COUNT) {
            if (UriUtils.isAuthError(statusCode) && guestTokenAttemptCount >= MAX_GUEST_TOKEN_ATTEMPT_COUNT) {
                GuestTokenManager.instance.setGuestToken(null);
                if (shouldLogFeedLoadError()) {
                    HashMap<String, Object> params = getParamsForLogEvent();
                    params.put("error_description", "Auth failed for setup call. Too many token refresh attempts.");
                    Analytics.INSTANCE.logAnalyticsEvent("feed_load_error", params);
                }
            }
            listener.onLoadFailed(this, AppLoadContext.Setup, e);
        } else {
            // Clearing the token first makes the empty-token check in downloadSetupFeed request a
            // fresh one on re-entry.
            GuestTokenManager.instance.setGuestToken(null);
            String errorMsg = String.format("%s app setup failed. Guest token invalid|expired. Attempting to get a new guest token...", this.appKey);
            // The retry starts before the event is logged, and errorMsg is used only for that log
            // entry.
            downloadSetupFeed(context, listener);
            if (shouldLogFeedLoadError()) {
                HashMap<String, Object> params = getParamsForLogEvent();
                params.put("error_description", errorMsg);
                Analytics.INSTANCE.logAnalyticsEvent("feed_load_error", params);
            }
        }
    }

    public static boolean hasInstanceForKey(String appKey) {
        return GuestTokenManager.instance.getAppStack().containsAppKey(appKey);
    }

    private void initializeLocalCache(JSONObject localCacheSettings) {
        // optString with a null fallback yields null for a missing url or hash, and these are
        // passed on unchanged.
        final String manifestUrl = localCacheSettings.optString(KEY_MANIFEST_URL, null);
        final String manifestHash = localCacheSettings.optString(KEY_MANIFEST_HASH, null);
        final LocalCache cache = getLocalCache();

        // A Handler needs a running Looper, so the main looper is used when this runs off a
        // looper thread.
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();

        // download manifest (from a delay so all other setup work can be finished and not hold up launch)
        new Handler(looper).postDelayed(new Runnable() {
            @Override
            public void run() {
                cache.initializePendingManifest(manifestUrl, manifestHash);
            }
        }, DOWNLOAD_MANIFEST_DELAY);
    }

    private void parseConstants(JSONObject constants) throws JSONException {
        // Clearing first drops keys that a newer setup response no longer contains, instead of
        // keeping stale values.
        this.constants.clear();

        Iterator<?> keys = constants.keys();

        while( keys.hasNext() )
        {
            String key = (String)keys.next();
            String value = constants.getString(key);
            this.constants.put(key, value);
        }

    }

    /**
     * getJSONObject throws when constants is absent, so such a response fails as a JSONException
     * and the caller treats it as a setup error. Constants must be parsed before the structure_url
     * check because getStructureUrl reads them.
     */
    private void parseJsonData(String jsonAsString, boolean shouldEvaluate) throws JSONException {
        JSONObject data = new JSONObject(jsonAsString);

        JSONObject constantsJSON = data.getJSONObject("constants");
        if (constantsJSON != null && constants != null) {
            parseConstants(constantsJSON);
        }

        // Thrown after the constants were already replaced, so the new constants stay on the
        // instance even though setup fails.
        if (getStructureUrl() == null) {
            throw new JSONException("Setup result for appKey \"" + appKey + "\" does not contain structure_url");
        }

        // parse displayOptions, if present
        if (data.has(KEY_DISPLAYOPTIONS)) {
            JSONObject displayOptionsJSON = data.getJSONObject(KEY_DISPLAYOPTIONS);
            if (displayOptionsJSON != null) {
                this.displayOptions.parseJson(displayOptionsJSON.toString());
            }
        }

        // Ensure color palettes are valid before proceeding
        this.displayOptions.ensureColorPalettes();

        // Validate the DisplayOptions object
        this.displayOptions.validate();

        // parse cache_manifest, if present
        if (data.has(KEY_MANIFEST) && !shouldEvaluate) {
            JSONObject cacheManifestJSON = data.getJSONObject(KEY_MANIFEST);
            if (cacheManifestJSON != null) {
                initializeLocalCache(cacheManifestJSON);
            }
        }

        // parse triggers, if present
        if (data.has(KEY_TRIGGERS) && !data.isNull(KEY_TRIGGERS) && !shouldEvaluate) {
            JSONArray triggersJSON = data.getJSONArray(KEY_TRIGGERS);
            if (triggersJSON != null) {
                this.triggerManager.loadTriggers(triggersJSON.toString());
            }
        }
        if (data.has(KEY_APP_USER)) {
            JSONObject appUserJSON = data.getJSONObject(KEY_APP_USER);
            // Stored in the static field, which replaces the app user for every instance.
            if (appUserJSON != null)
                ApplicationInstance.appUser = AppUserHandler.createWithJson(appUserJSON.toString());
        }

        // parse authProviders, if present
        if (data.has(KEY_AUTH_PROVIDERS) && !data.isNull(KEY_AUTH_PROVIDERS)) {
            JSONArray authProvidersJSON = data.getJSONArray(KEY_AUTH_PROVIDERS);
            if (authProvidersJSON != null) {
                this.authManager.loadProviders(authProvidersJSON.toString());
            }
        }
    }

    /**
     * These stack wrappers change which instance getCurrentInstance, getPrevInstance and
     * getRootInstance return afterwards.
     */
    public static ApplicationInstance popInstance() {
        return GuestTokenManager.instance.getAppStack().removeCurrentInstance();
    }

    public static void popTo(ApplicationInstance instance) {
        GuestTokenManager.instance.getAppStack().popToInstance(instance);
    }

    public static void removeSavedAppStack() {
        GuestTokenManager.instance.getAppStack().clearSavedStack();
    }

    public static void restoreSavedAppStack() {
        GuestTokenManager.instance.getAppStack().restoreSavedStack();
    }

    public static void saveStack() {
        GuestTokenManager.instance.getAppStack().saveStack();
    }

    public static void setCurrentInstance(ApplicationInstance instance) {
        GuestTokenManager.instance.getAppStack().setCurrentInstance(instance);
    }

    /**
     * Non-container apps first dismiss a loaded showcase whose handler the root no longer holds,
     * then attach the chat and overflow menu triggers. Every app then dispatches pending triggers
     * to the current activity.
     */
    public void dispatchTriggers() {

        if(!isContainerApp())
        {
            if( CurrentHandlerHolder.isShowcaseActive() )
            {
                // TODO: Rework this so that feed load triggers are not processed before the structure is loaded
                // then we can get rid of this hack
                if( CurrentHandlerHolder.getShowcaseHandler() != null && CurrentHandlerHolder.getShowcaseHandler().getState() == ShowcaseContentHandler.STATE_LOADED )
                {
                    ApplicationInstance instance = ApplicationInstance.getRootInstance();
                    if( instance.activeShowcaseHandler == null ) // the activeShowcaseHandler is no longer associated with a view
                    {
                        CurrentHandlerHolder.dismissShowcase();
                    }
                }
            }

            // Whether chat is on depends on the chat provider instance's chat_url, but the trigger
            // is attached to this instance's trigger manager.
            if (getChatProviderInstance().isChatEnabled()) {
                TriggerManager triggerManager = getTriggerManager();
                triggerManager.attachTrigger(TriggerKey.CHAT, R.id.menuitem_chat);
            }

            getTriggerManager().attachTrigger(TriggerKey.KEBABMENU, R.id.overflow_button);

        }

        // Dispatches the pending triggers to the current activity
        getTriggerManager().dispatch(TheChurchApp.getCurrentActivity());
    }

    /**
     * A POST with no caching, carrying the root's guest token as a bearer header.
     * downloadSetupFeed calls it on the root instance, so the session URL and the session
     * constants belong to the root.
     */
    public void downloadSessionFeed(AppLoadListener listener){
        final ApplicationInstance thisInstance = this;
        HttpOptions options = new HttpOptions();
        options.useCache = false;
        options.method = "POST";
        options.headers = getCustomHeadersForSetupAndSession();
        String sessionUrl = this.getSessionUrl();
        FeedApi.getInstance().loadFeedWithOptions(sessionUrl, "sessions", new FeedLoadListener() {
            @Override
            public void FeedLoaded(String data, int statusCode, Map<String,String> headerMap, boolean fromCache) {
                // A late response for a key that is no longer on the stack is ignored, so it
                // cannot touch a cleared app.
                if (!ApplicationInstance.hasInstanceForKey(appKey)) {
                    // Client has cleared all apps. A feed load responded too late. Nothing to do.
                    return;
                }

                // Cache events for the root's local cache are sent to this load's listener from
                // here on.
                thisInstance.localCache.setDelegate(listener);

                Exception exception = null;
                // An HTTP error status is checked first, then an empty body, then a parse failure;
                // whichever applies first goes to FeedLoadError.
                if (UriUtils.isErrorStatus(statusCode))
                    exception = new Exception(String.format("Http status %d", statusCode));
                else if (data == null)
                    exception = new Exception("Feed empty");
                else {
                    try {
                        thisInstance.sessionConstants = SessionConstants.fromJson(data);
                    } catch (Exception e) {
                        exception = e;
                    }
                }
                if (exception != null) {
                    FeedLoadError(exception);
                } else {
                    // The steps after success act on the current top instance, which differs from
                    // thisInstance when a sub app is loading.
                    ApplicationInstance instance = GuestTokenManager.instance.getAppStack().getCurrent();

                    // Registration is repeated only for an instance that is already registered for
                    // push.
                    if (PushUtil.isPushRegistered(instance)) {
                        PushUtil.registerForPush(instance);
                    }

                    //Set the Default App, but if container app do not
                    if (!instance.isContainerApp() && !FeedApi.isDefaultApp(instance)){
                        if (!StringUtils.isNotEmpty(FeedApi.getDefaultAppKey())) {
                            PushUtil.setPendingPushPrompt(instance);
                        }
                        FeedApi.setDefaultApp(instance);
                    }

                    AppUtil.dispatchTriggersWhenReady();
                    AsyncDataUploader.getInstance().uploadDeviceStatusMetrics();
                }
            }
            @Override
            public void FeedNotModified(String data, Map<String,String> headerMap) {

            }
            @Override
            public void FeedLoadError(Exception error) {
                if (getCurrentInstance().constants == null)
                    listener.onLoadFailed(thisInstance, AppLoadContext.Session, error);
            }
        }, options);
    }

    /**
     * Without a guest token, the method first requests one and re-enters itself from the callback.
     * The callback runs the same way whether or not a token arrived, so after three requests the
     * setup call goes out with whatever token exists.
     */
    public void downloadSetupFeed(final Context context, final AppLoadListener listener) {
        // If the guest token is null (or empty), it should be re-requested.
        if (!StringUtils.isNotEmpty(getGuestToken()) && guestTokenAttemptCount < MAX_GUEST_TOKEN_ATTEMPT_COUNT) {
            guestTokenAttemptCount++;
            final ApplicationInstance thisInstance = this;
            GuestTokenManager.instance.requestGuestToken(context, new Callback2() {
                @Override
                public void onComplete() {
                    thisInstance.downloadSetupFeed(context, listener);
                }
            });
            return;
        }

        final ApplicationInstance thisInstance = this;

        String setupURL = getSetupUrl();
        Log.d(TAG, "Making API setup call: " + setupURL);

        // Container apps never show the top or bottom bar
        if (isContainerApp()) {
            this.displayOptions.showBottomBar = false;
            this.displayOptions.showTopBar =  false;
        }

        HttpOptions options = new HttpOptions();
        // Cached responses are allowed; their stale flag decides later whether the manifest and
        // triggers are applied.
        options.useCache = true;
        options.headers = getCustomHeadersForSetupAndSession();
        options.retryOnFailure = true;

        GuestTokenManager.createDownloader(new DownloadCallback() {
            @Override
            public void onDownloaded(byte[] contentBytes, int statusCode, Map<String,String> headerMap, boolean fromCache, boolean isStale) {
                // The delegate is set before the error checks, so cache events from this load
                // reach the same listener even on failure.
                getLocalCache().setDelegate(listener);
                if (UriUtils.isErrorStatus(statusCode) || contentBytes == null) {
                    handleSetupCallError(context, statusCode, headerMap, null, listener);
                    return;
                }

                try {
                    String jsonAsString = new String(contentBytes);

                    thisInstance.parseJsonData(jsonAsString, isStale);

                    // retrieve the session feed from the root instance
                    getRootInstance().downloadSessionFeed(listener);

                } catch (JSONException e) {
                    handleSetupCallError(context, statusCode, headerMap, e, listener);
                    return;
                }

                // Runs only after a clean parse, since it needs structure_url; the session and
                // structure downloads then proceed side by side without a fixed order.
                thisInstance.downloadStructureFeed(listener);
            }

            @Override
            public void onDownloadError(Exception error) {
                // Network-level failures reach the shared error handler with -1 as the status and
                // no header map.
                handleSetupCallError(context, -1, null, error, listener);
            }
        }).download(setupURL, null, options);

    }

    public String getAppKey() {
        return this.appKey;
    }

    public String getAppStatesUrl(String appKey){
        // Returns null for a null or empty key; the key is upper-cased inside the template.
        if(!StringUtils.isNotEmpty(appKey))return null;
        String template = getConstant("app_states_template_url");
        if(StringUtils.isNotEmpty(template))
            template = template.replace("{appkey}", appKey.toUpperCase());
        return template;
    }

    public AppUserHandler getAppUser(){
        // The static app user is created empty on first use when no setup response has provided
        // one.
        if (appUser == null)
            appUser = new AppUserHandler();
        return appUser;
    }

    public AuthManager getAuthManager() {
        return this.authManager;
    }

    /**
     * @return the URL for ChatService
     */
    public String getChatUrl() {
        return getConstant(KEY_CHAT_URL);
    }

    public String getConstant(String key) {
        String constant = null;

        // A null key yields null; app_version falls back to a built-in value when the constants
        // lack it, and any other missing key yields null.
        if (key == null) {
            return constant;
        }

        if (this.constants != null && this.constants.get(key) != null) {
            constant = this.constants.get(key);
        } else if (key.equals("app_version")) {
            constant = "6.2.1";
        }

        return constant;
    }

    public HashMap<String, String> getConstants() {
        return this.constants;
    }

    public List<KeyValuePair> getCustomHeadersForSetupAndSession() {
        // Uses the token held by GuestTokenManager; for a token abc the header value is "Bearer
        // abc".
        String bearerAccessToken = String.format("Bearer %s", getRootInstance().getGuestToken());
        return Arrays.asList(new KeyValuePair("Authorization", bearerAccessToken));
    }

    @Override
    public DisplayOptions getDisplayOptions() {
        return this.displayOptions;
    }

    public String getGuestToken(){ return GuestTokenManager.instance.getGuestToken();}

    public boolean getIsSubApp() {
        int instanceCount = GuestTokenManager.instance.getAppStack().getInstanceCount();
        // False while the stack is empty; otherwise true for every instance except the base.
        return (instanceCount > 0) && (GuestTokenManager.instance.getAppStack().getBaseInstance() != this);
    }
    public LocalCache getLocalCache() {
        if(this.localCache == null) {
            this.localCache = new LocalCache(this.appKey);
        }
        return this.localCache;
    }

    @Override
    public String getPushTokenUrl(){
        HashMap<String,String> map = getConstants();
        String value = map.get("feature_notifications");
        // Unless feature_notifications equals "1", there is no push token URL, even when
        // push_token_url is set.
        if("1".equals(value)) {
            value = map.get(KEY_PUSH_TOKEN_URL);
            return value;
        }else
            return null;
    }

    /**
     * @return the URL for the search endpoint
     */
    public String getSearchUrl() {
        return getConstant("search_url");
    }

    public String getSessionId() {
        ApplicationInstance rootInstance = getRootInstance();
        SessionConstants sessionConstants = rootInstance.sessionConstants;
        if (sessionConstants != null)
            return sessionConstants.getSessionId();
        return null;
    }

    protected String getSessionUrl() {
        // Read from the root's constants map directly, so sub apps share the root's session
        // endpoint.
        return getRootInstance().constants.get("session_url");
    }

    protected String getSetupUrl() {
        return FeedApi.getInstance().getSetupUrl(this.appKey);
    }

    /**
     * Gets the root menu structure for the app.
     */
    public ApplicationStructure getStructure() {
        // Creates an empty placeholder on first call; use hasStructure to tell a loaded structure
        // from that placeholder, since calling this makes hasStructure true.
        if (structure == null){
            structure = new ApplicationStructure();
        }
        return structure;
    }

    /**
     * Returns the URL for the structure.
     */
    public String getStructureUrl() {
        String ret = null;

        if(getConstants() != null) {
            ret = getConstants().get(KEY_STRUCTURE_URL);
        }

        return ret;
    }

    public int getTintColor() {
        String stringColor = null;
        ColorPalette colorPalette = this.displayOptions.getPalette("brand");
        if (colorPalette != null) {
            stringColor = colorPalette.primary;
        }
        // A missing or invalid brand primary gives 0; a valid one such as #FF0000 parses to the
        // ARGB int 0xFFFF0000.
        if (!NumberParser.isValidColor(stringColor)) {
            return 0;
        }
        return Color.parseColor(stringColor);
    }

    @Override
    public String getTitle() {
        String title = getConstant("title");
        // The fixed fallback title is used only by the root instance; sub apps without a title
        // return null or empty.
        if (!StringUtils.isNotEmpty(title) && this == getRootInstance())
            title = "Sample Church";

        return title;
    }

    public TriggerManager getTriggerManager() {
        return this.triggerManager;
    }

    public boolean hasStructure() {
        return (this.structure != null);
    }

    public boolean isChatEnabled() {
        String chatUrl = getChatUrl();
        return (chatUrl != null);
    }

    public boolean isDefaultApp() {
        String currentDefaultAppKey = FeedApi.getDefaultAppKey();

        // Case-insensitive match against the stored default key; an empty default key or a null
        // appKey gives false.
        return (appKey != null && StringUtils.isNotEmpty(currentDefaultAppKey) && appKey.equalsIgnoreCase(currentDefaultAppKey));
    }

    @Override
    public boolean isLaunchedFromNetworkApp() {
        // A sub app counts as launched from a network app when no previous instance exists or the
        // previous one is not a container.
        return getIsSubApp() && (getPrevInstance() == null || !getPrevInstance().isContainerApp());
    }

    public boolean isSearchEnabled() {
        String searchUrl = getSearchUrl();
        return (searchUrl != null);
    }

    public void load(final Context context, final AppLoadListener listener){
        if (TheChurchApp.getCurrentActivity() instanceof  MainActivity)
            ((MainActivity) TheChurchApp.getCurrentActivity()).showLoadingScreen();
        // The states request acts only for the current sub app; the setup feed then chains the
        // session and structure downloads.
        downloadAppFeed();
        downloadSetupFeed(context, listener);
    }

    public void resetStructure() {
        // The next getStructure returns a fresh empty structure, and a failed structure parse
        // after this is reported as an error instead of keeping an old one.
        this.structure = null;
    }

    /**
     * Updates the connection bar data and notifies its observers.
     */
    public void showConnectionBar(final boolean visible, final boolean expanded, final boolean expandable, final String text) {

        // All four fields are set before a single notifyChange, so observers see one consistent
        // update.
        connectionBarData.setVisible(visible);
        connectionBarData.setExpanded(expanded);
        connectionBarData.setExpandable(expandable);
        connectionBarData.setText(text);
        connectionBarData.notifyChange();
    }

    ////////////////////////////////
    // Overridden by sub-classes  //
    ////////////////////////////////

    public boolean canBecomeHome() { return false; }

    /**
     * Returning true turns off both bars in downloadSetupFeed, skips the chat and overflow menu
     * triggers, and keeps the app from becoming the default.
     */
    public boolean isContainerApp() { return false; }

    public void setTabVisibility(int visibility) { }

}
