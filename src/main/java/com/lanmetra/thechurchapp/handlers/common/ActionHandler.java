package com.lanmetra.thechurchapp.handlers.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Parcel;
import android.util.Base64;
import android.util.Log;

import androidx.databinding.BaseObservable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.api.FeedApi;
import com.lanmetra.thechurchapp.api.FeedLoadListener;
import com.lanmetra.thechurchapp.auth.AuthProvider;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.actionsheet.SharingDataTypeAdapter;
import com.lanmetra.util.FormatUtil;
import com.lanmetra.util.Analytics;
import com.lanmetra.util.GuestTokenManager;
import com.lanmetra.util.UrlUtils;
import com.lanmetra.util.UriUtils;

import com.lanmetra.util.http.HttpOptions;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActionHandler extends BaseObservable implements FeedLoadListener {
	
	/**
	 * Only DOWNLOAD_COMPLETE and REFRESHING count as having data; loadData starts a request only
	 * from NOT_LOADED, DOWNLOAD_FAILED or INVALIDATED.
	 */
	public enum DataState {
		NOT_LOADED,
		DOWNLOADING,
		DOWNLOAD_COMPLETE,
		DOWNLOAD_FAILED,
		INVALIDATED,
		REFRESHING
	}
	
	/**
	 * Passed to loadDataFailed; AUTH_FAILED also replaces data that is being refreshed.
	 */
	public static enum FailureReason {
		AUTH_FAILED,
		DISABLED,
		EMPTY,
		NONE,
	}

	public static final String JSON_KEY_CONTENTURL = "contentUrl";
	public static final String JSON_KEY_HANDLER = "handler";
	public static final String JSON_KEY_ID = "id";
	public static final String JSON_KEY_URL = "url";
	
	private static final String JSON_KEY_TYPE = "type";
	private static final String JSON_VALUE_CONTENT = "content";
	
	/**
	 * An error response of this many characters or fewer counts as having no body and fails the
	 * load without parsing.
	 */
	public static final int MIN_RESPONSE_CONTENT_LENGTH = 5;
	
	public static final String TAG = "ActionHandler";
	
	// Name identifier for the auth provider needed to load the feed
	@Expose
	public String authProviderId;
	
	@Expose
	public List<String> authProviderIds;
	
	// Key of a cached feed, loaded instead of the feed uri when set
	@Expose
	@SerializedName("assetKey")
	public String feedCacheKey = null;
	
	@Expose
	public String command = null;
	
	// Subclasses may override to register additional adapters
	public GsonBuilder createBaseGsonBuilder() {
		return new GsonBuilder()
			.excludeFieldsWithoutExposeAnnotation()
				.registerTypeAdapterFactory(BooleanTypeAdapter.FACTORY)
			    .registerTypeAdapterFactory(ColorPaletteMapTypeAdapter.FACTORY)
			    .registerTypeAdapterFactory(DateTypeAdapter.FACTORY)
				.registerTypeAdapterFactory(UriTypeAdapter.FACTORY)
				.registerTypeAdapterFactory(UrlTypeAdapter.FACTORY)
			    .registerTypeAdapterFactory(SharingDataTypeAdapter.FACTORY);
	}
	
	// The deserialization GsonBuilder
	public GsonBuilder createGsonBuilder() {
		final ActionHandler handler = this;
		
		// The instance creator makes Gson fill this object instead of a new one, so parseJson and
		// toJson work on this handler.
		return createBaseGsonBuilder()
			.registerTypeAdapter(this.getClass(), new InstanceCreator<ActionHandler>() {
		  @Override 
		  public ActionHandler createInstance(Type type) {
			  return handler;	// Fill this handler instead of creating a new instance
		  	}
		});
	}
	
	// Whether network-cacheable
	@Expose
	public boolean enableCache = true;

	// Feed uri
	@Expose
	@SerializedName(JSON_KEY_URL)
	protected Uri feedUri = null;
	
	// Handler name
	@Expose
	@SerializedName(JSON_KEY_HANDLER)
	protected String handlerName = null;
	
	@Expose
	@SerializedName(JSON_KEY_ID)
	public String identifier;	
	
	@Expose
	public HashMap<String, String> headers;
	
	// Current load state
	public DataState dataState = DataState.NOT_LOADED;
	
	// Where the action handler originates
	@Expose
	public String source;
	
	@Expose
	public JsonElement initData;
	
	@Expose
	public JsonElement errors = null;	// Error details
	
	// Whether a login has already been attempted
	public boolean hasAttemptedAuthLogin = false;
	
	// Whether an auth refresh has already been attempted
	public boolean hasAttemptedAuthRefresh = false;
	
	// Whether auth is currently being validated
	public boolean isValidatingAuth = false;
	
	// Default constructor
	public ActionHandler() {
		super();
	}
	
	private BroadcastReceiver AUTH_PROVIDER_RECEIVER = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onReceiveAuthEvent(intent);
		}
	};
	
	// Gets a specific ActionHandler subclass based on the provided jsonObj
	public static ActionHandler CreateHandler(JsonObject jsonObj) {
		ActionHandler result = null;
		
		if (jsonObj != null) {
			String type = StringUtils.getString(jsonObj, JSON_KEY_TYPE);
			// Always true here, since result was just set to null.
			if (result == null) {
				if (JSON_VALUE_CONTENT.equals(type)) {
					result = ContentHandler.CreateHandler(jsonObj);
				}
				else {
					result = NavigationHandler.CreateHandler(jsonObj);
				}
			}
		}
		
		return result;
	}
	
	// Creates a navigation handler from the base64-encoded JSON in the first path segment of a sap uri
	public static ActionHandler createSapActionItem(Uri uri) {
		if (UriUtils.isSapUri(uri) || UriUtils.isSapAppUri(uri)) {
			String decodedId = null;
			List<String> pathSegments = uri.getPathSegments();
			if (pathSegments != null && pathSegments.size() > 0) {
				String base64EncodedId = pathSegments.get(0);
				try {
					// Decoding failures are swallowed, leaving decodedId null so the method
					// returns null.
					decodedId = new String(Base64.decode(base64EncodedId, Base64.URL_SAFE));
				}
				catch (Exception ex) { }
			}
			if (StringUtils.isNotEmpty(decodedId)) {
				// Wrapped in brackets because CreateHandler(String) expects a JSON array; e.g.
				// {"handler":"x"} becomes [{"handler":"x"}].
				String jsonStr = String.format("[%s]", decodedId);
				try {
					ActionHandler actionHandler = ActionHandler.CreateHandler(jsonStr);
					// Only navigation handlers are returned from a sap uri; content handlers are
					// dropped.
					if (actionHandler != null && actionHandler instanceof NavigationHandler) {
						return actionHandler;
					}
				}
				catch(Exception e) { }
			}
		}
		return null;
	}
	
	/**
	 * Starts authentication with the handler's auth provider, once per request chain.
	 * 
	 *  @param filterLoginProviderIds if false, set to whether a login prompt is allowed
	 */
	public boolean authenticateWithFilteredLoginProviderIds(List<String> filteredLoginProviderIds, boolean filterLoginProviderIds) {
		
		// Returns true with no auth provider id, or once a login was already attempted; returns
		// false when the provider is unknown.
		if (StringUtils.isNotEmpty(authProviderId)) {
			if (!hasAttemptedAuthLogin) {
				AuthProvider auth = GuestTokenManager.instance.getAppStack().getAuthenticatedInstance().getAuthManager().getProviderById(authProviderId);
				if (auth != null) {
					
					// Registered before authenticating so the FINISHED event is received;
					// onReceiveAuthEvent unregisters it.
					registerAuthReceiver();
					
					boolean canRefresh = StringUtils.isNotEmpty(GuestTokenManager.instance.getAppStack().getAuthenticatedInstance().getAppUser().getSapToken());
					// The first call is a refresh when a sap token exists; the second call, or a
					// first call with no token, counts as the login attempt.
					hasAttemptedAuthLogin = hasAttemptedAuthRefresh || !canRefresh;
					hasAttemptedAuthRefresh = true;
					
					// Begin validating auth
					isValidatingAuth = true;
					
					if (!filterLoginProviderIds) {
						// A login prompt is only offered on the login attempt and only when the
						// subclass allows it.
						filterLoginProviderIds = (hasAttemptedAuthLogin && authLoginPromptAllowed());
					}
					
					// Initiate auth
					boolean result = auth.authenticate(null, filteredLoginProviderIds, filterLoginProviderIds, source, GuestTokenManager.instance.getAppStack().getAuthenticatedInstance());
					
					return result;
				}
				else {
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Allows ActionHandler subclasses to disallow retrying the request with a login prompt.
	 */
	public boolean authLoginPromptAllowed() {
		return true;
	}
	
	// Clear error data from last load
	public void clearData() {	
		errors = null;
	}
	
	public void destroy() {
		unregisterAuthReceiver();
	}
	
	public boolean equals(ActionHandler other) {
		boolean result = false;
		
		if (other != null) {
			// The feedCacheKey check appears twice; feedUri and headers are not compared.
			result = getClass().equals(other.getClass())
					&& enableCache == other.enableCache
					&& FormatUtil.equalsNullSafe(authProviderId, other.authProviderId)
					&& FormatUtil.equalsNullSafe(command, other.command)
					&& FormatUtil.equalsNullSafe(identifier, other.identifier)
					&& FormatUtil.equalsNullSafe(feedCacheKey, other.feedCacheKey)
					&& FormatUtil.equalsNullSafe(getHandlerName(), other.getHandlerName())
					&& FormatUtil.equalsNullSafe(getRequestSource(), other.getRequestSource())
					&& FormatUtil.equalsNullSafe(feedCacheKey, other.feedCacheKey);
		}
		
		return result;
	}
	
	public String getFeedSource() {
		return getFeedUri() != null ? getFeedUri().toString() : "";
	}
	
	public Uri getFeedUri() {
		return this.feedUri;
	}
	
	public String getHandlerName() {
		return this.handlerName;
	}
	
	// Get properties of HttpURLConnection that can be set prior to connection.connect()
	public HttpOptions getHttpURLConnectionOptions() {
		HttpOptions result = new HttpOptions();
		
		// Caching stays on only if both the default options and enableCache allow it.
		result.useCache &= this.enableCache;
		
		// Add the auth provider's headers if it allows the request host
		AuthProvider auth = GuestTokenManager.instance.getAppStack().getAuthenticatedInstance().getAuthManager().getProviderById(authProviderId);
		Uri uri = getRequestUri();
		if (auth != null && auth.isHostAllowed(uri)) {
			// Provider headers are only sent to hosts the provider allows.
			result.headers = auth.getHeaders();
			
			// Don't use the cache without auth headers
			if (auth.getHeaders() == null) {
				result.useCache = false;
			}
		}
		
		// Add user's Authorization header to feed requests
		AuthProvider sapAuth = GuestTokenManager.instance.getAppStack().getBaseInstance().getAuthManager().getDefaultProvider();
		// The user's Authorization header is added only when an auth provider id is set.
		if (authProviderId != null && sapAuth != null && sapAuth.isHostAllowed(uri)) {
			// Not for simpleauth requests
			if (uri == null || !uri.toString().contains("simpleauth")) {
				result.headers = TheChurchApp.addAuthorizationHeader(result.headers);
			}
		}
		
		return result;
	}
	
	protected HashMap<String, Object> getParamsForLogEvent() {
		return new HashMap<String, Object>() {
			{
				put("event_type", handlerName == null ? "" : handlerName);
				put("url", getFeedSource() != null ? getFeedSource() : "");
				put("has_internet_connection", UrlUtils.hasInternetConnection());
			}
		};
	}
	
	public String getRequestSource() {
		return getRequestUri() != null ? getRequestUri().toString() : "";
	}
	
	/**
	 * Returns the Uri to fetch content from
	 * 
	 * Derived classes should override if required
	 */
	protected Uri getRequestUri() {
		Uri result = this.feedUri;
		return result;
	}
	
	protected boolean shouldLogFeedLoadError() {
		return false;
	}
	
	/**
	 * Handles auth errors in the response headers of a feed request
	 * 
	 *  @return the result of authenticateWithFilteredLoginProviderIds, or true if there is no auth provider
	 */
	public boolean handleAuthErrorResponse(Map<String, String> inHeaders) {
		
		// A provider id in the response headers replaces the configured one before authenticating.
		String newAuthProviderId = FormatUtil.getValueIgnoreCase("sap_auth_provider_id", inHeaders);
		if (StringUtils.isNotEmpty(newAuthProviderId)) {
			// Use the value returned in the response
			this.authProviderId = newAuthProviderId;
		}
		
		if (StringUtils.isNotEmpty(this.authProviderId)) {
			List<String> filteredLoginProviderIds = null;
			String filteredLoginProviderIdsStr = FormatUtil.getValueIgnoreCase("sap_login_provider_ids", inHeaders);
			if (StringUtils.isNotEmpty(filteredLoginProviderIdsStr)) {
				filteredLoginProviderIds = Arrays.asList(filteredLoginProviderIdsStr.split(","));
			}
			
			// When the token is invalid, clear the session
			Map<String, String> wwwAuthHeaderVals = FormatUtil.parseKeyValuePairs(FormatUtil.getValueIgnoreCase("WWW-Authenticate", inHeaders));
			// An invalid_token error clears the provider's session so the retry cannot reuse the
			// rejected token.
			if ("invalid_token".equals(wwwAuthHeaderVals.get("error"))) {
				AuthProvider auth = GuestTokenManager.instance.getAppStack().getAuthenticatedInstance().getAuthManager().getProviderById(this.authProviderId);
				if (auth != null) {
					auth.clearSession(false);
				}
			}
			
			if (!authenticateWithFilteredLoginProviderIds(filteredLoginProviderIds, false)) {
				return false;
			}
		}
		
		return true;
	}
	
	public boolean hasData() {
		return (this.dataState == DataState.DOWNLOAD_COMPLETE
			|| this.dataState == DataState.REFRESHING);
	}
	
	public boolean isAuthorized() {
		return GuestTokenManager.instance.getAppStack().getAuthenticatedInstance().getAuthManager().isAuthorized(this.authProviderId);
	}
	
	public boolean loadData() {
		 if (this.feedUri == null && this.feedCacheKey == null) {
			this.dataState = DataState.DOWNLOAD_FAILED;
			// At least one url source is required to fetch data
			return false;
		}
		return loadData(this.feedUri != null ? this.feedUri.toString() : null);
	}

	public void loadDataFailed(FailureReason failureReason) {
		// Child classes should override if required
		
		this.dataState = DataState.DOWNLOAD_FAILED;
	}
	
	/**
	 * Reloads the data after an auth refresh when required
 	 * @param wasReauthAttempted
	 */
	protected void onAuthRefreshSucceeded(boolean wasReauthAttempted) {
		// Reloads after a finished refresh, or when only the refresh (not the login) was
		// attempted; loadData needs NOT_LOADED to start again.
		boolean shouldReloadAfterAuthRefresh = wasReauthAttempted || (hasAttemptedAuthRefresh && !hasAttemptedAuthLogin);
		if (shouldReloadAfterAuthRefresh) {
			this.dataState = DataState.NOT_LOADED;
			loadData();
		}
	}
	
	protected AuthProvider.AuthEventType onReceiveAuthEvent(Intent inIntent) {
		// Auth events are ignored until the auth manager has a current provider.
		if (GuestTokenManager.instance.getAppStack().getAuthenticatedInstance().getAuthManager().getDefaultProvider() == null) { // Not yet initialized
			return AuthProvider.AuthEventType.NONE;
		}
		
		AuthProvider.AuthEventType eventType = (AuthProvider.AuthEventType) inIntent.getSerializableExtra("eventType");
		switch (eventType) {
			case FINISHED:
				this.isValidatingAuth = false;
				
				unregisterAuthReceiver();
				if (inIntent.getBooleanExtra("success", false)) {
					onAuthRefreshSucceeded(true);
				}
				else {
					
					// Auth token refresh failed
					
					if (this.dataState != DataState.DOWNLOAD_COMPLETE && this.dataState != DataState.REFRESHING) {
						loadDataFailed(FailureReason.AUTH_FAILED);
					}
					
					// Called with false, this still reloads when only the refresh was attempted,
					// leading to the login attempt.
					onAuthRefreshSucceeded(false);
					
					if (shouldLogFeedLoadError()) {
						HashMap<String, Object> params = getParamsForLogEvent();
						params.put("error_description", "Failed to refresh auth credentials for request");
						Analytics.INSTANCE.logAnalyticsEvent("feed_load_error", params);
					}
				}
				break;
			
			default:
				break;
			
		}
		
		return eventType;
	}

	protected void onParseCompleted() {
		// Child classes should override if required
	}
	
	public boolean shouldPopToMainTabsBeforeDeepLink() {
		return true;
	}
	
	/** Called when the feed fails to load or parse
	 * @see FeedLoadListener#FeedLoadError(Exception)
	 */
	@Override
	public void FeedLoadError(Exception exception) {
		if (exception != null) {
			exception.printStackTrace();
			Log.e(TAG, "Feed Load Error: " + exception.toString());
		}
		
		if (this.shouldLogFeedLoadError()) {
			HashMap<String, Object> params = getParamsForLogEvent();
			params.put("error_description", exception != null ? exception.getLocalizedMessage() : "");
			Analytics.INSTANCE.logAnalyticsEvent("feed_load_error", params);
		}
		
		// If refreshing, leave the existing data untouched
		if (this.dataState == DataState.REFRESHING) {
			this.dataState = DataState.DOWNLOAD_COMPLETE;
		}
		else {
			loadDataFailed(FailureReason.NONE);
		}
	}

	@Override
	public void FeedLoaded(String response, int responseCode, Map<String, String> headers, boolean wasNewContentCached) {
		// Auth error statuses start re-authentication before the response is handled.
		if (UriUtils.isAuthStatus(responseCode)) {
			handleAuthErrorResponse(headers);
		}
		
		// Log the failed request
		if (UriUtils.isErrorStatus(responseCode) && shouldLogFeedLoadError()) {
			HashMap<String, Object> params = getParamsForLogEvent();
			params.put("error_description", response != null ? response : "");
			params.put("status_code", responseCode);
			Analytics.INSTANCE.logAnalyticsEvent("feed_load_error", params);
		}
		
		boolean parsed = false;
		Exception parseException = null;
		
		// Check that response was successful and the content length is greater than the minimum
		if (UriUtils.isErrorStatus(responseCode) && (response == null || response.length() <= MIN_RESPONSE_CONTENT_LENGTH)) {	
			
			FailureReason pFailureReason = UriUtils.isAuthStatus(responseCode) ? FailureReason.AUTH_FAILED : FailureReason.NONE;
			
			// If refreshing, leave the existing data untouched
			// unless the failure reason was auth
			if (this.dataState == DataState.REFRESHING && pFailureReason != FailureReason.AUTH_FAILED) {
				this.dataState = DataState.DOWNLOAD_COMPLETE;
			}
			else {
				loadDataFailed(pFailureReason);
			}
			
			return;
		}
		else {
			try {
				if (StringUtils.isXml(response)) {
					// Parse the data
					ContentParser parser = getParser();
					// XML with no parser leaves parsed false, so the load is reported as an error.
					if (parser != null) {
						
						clearData();
						parser.parse(response, this);
						parsed = true;
					}
				}
				else {
					
					// Reset state to initial values
					clearData();
					parsed = parseJson(response);
				}
			}
			catch(Exception ex) {
				parseException = ex;
			}
		}
		
		// Update data state
		if (parsed) {
			// Newly cached content is marked REFRESHING, which leaves room for an update to
			// follow.
			this.dataState = wasNewContentCached ? DataState.REFRESHING : DataState.DOWNLOAD_COMPLETE;
			
			onParseCompleted();
		}
		else {
			// A new Exception is passed when parsing returned false without throwing.
			FeedLoadError(parseException != null ? parseException : new Exception());
		}
		
		// Update all bound views after the dataState is set
		notifyChange();
	}
	
	/** Called when the feed was not modified
	 * @see FeedLoadListener#FeedNotModified(String, Map)
	 */
	@Override
	public void FeedNotModified(String response, Map<String, String> headers) {
		this.dataState = DataState.DOWNLOAD_COMPLETE;
	}
	
	/**
	 * Starts loading the feed unless it is already loading or loaded
	 *
	 * @return false if there is no url or cache key to load from
	 */
	protected boolean loadData(String resourceUrl) {
		
		// Fails when there is neither a url nor a cache key; a load already running or done
		// returns true without starting another.
		if (resourceUrl == null  && this.feedCacheKey == null) {
			this.dataState = DataState.DOWNLOAD_FAILED;
			// At least one url source is required to fetch data
			return false;
		}
		
		if (this.dataState != DataState.DOWNLOADING
			&& this.dataState != DataState.DOWNLOAD_COMPLETE
			&& this.dataState != DataState.REFRESHING) {
			
			// An invalidated handler bypasses the HTTP cache on its next request.
			boolean forceRefresh = (this.dataState == DataState.INVALIDATED);
			
			this.dataState = DataState.DOWNLOADING;
			
			FeedApi feedRequester = FeedApi.getInstance();
			
			// Load by feed cache key if set
			if (this.feedCacheKey != null) {
				feedRequester.loadCachedFeed(this.feedCacheKey, getHandlerName(), this);
			}
			else {
				HttpOptions feedRequestOptions = getHttpURLConnectionOptions();
				feedRequestOptions.forceRefresh = forceRefresh;
				
				feedRequester.loadFeedWithOptions(resourceUrl, this.getHandlerName(), this, feedRequestOptions);
			}
		}
		
		return true;
	}
	
	public boolean parseJson(String json) {	
		
		GsonBuilder gsonBuilder = createGsonBuilder();
		
		// Register the type adapter factories required to deserialize nested handlers
		gsonBuilder.registerTypeAdapterFactory(HandlerTypeAdapter.FACTORY);
		
		Gson gson = gsonBuilder.create();
		
		// The result is discarded; the instance creator makes Gson fill this handler.
		gson.fromJson(json, this.getClass());
		
		return true;
	}
	
	/**
	 * Must read in the order writeToParcel writes, after the caller has read handlerName and the
	 * uri.
	 */
	public void readFromParcel(Parcel source) {
		this.authProviderId = source.readString();
		
		List<String> authProviderIds = new ArrayList<String>();
		source.readStringList(authProviderIds);
		// An empty list becomes null.
		this.authProviderIds = authProviderIds.size() > 0 ? authProviderIds : null;
		
		this.feedCacheKey = source.readString();
		
		String dataState = source.readString();
		// Throws if the parceled name is not a DataState constant.
		this.dataState = Enum.valueOf(DataState.class, dataState);
		
		this.source = source.readString();
		
		this.enableCache = source.readInt() == 1;
		
		this.isValidatingAuth = source.readInt() == 1;
		
		this.hasAttemptedAuthLogin = source.readInt() == 1;
		this.hasAttemptedAuthRefresh = source.readInt() == 1;
	}
	
	protected void registerAuthReceiver() {
		LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).registerReceiver(AUTH_PROVIDER_RECEIVER, new IntentFilter("authProviderEvent"));
	}
	
	// Allow a login to be attempted again
	public void resetAuthRetryState() {
		// Only the login flag is reset; the refresh flag stays set.
		hasAttemptedAuthLogin = false;
	}
	
	/**
	 * Returns false and logs at debug level instead of throwing on bad JSON.
	 */
	public boolean safeParseJson(String json) {
		boolean result = false;
		try {
			parseJson(json);
			result = true;
		} 
		catch (Exception e) {
			Log.d(TAG, "Unable to parse json: " + e.getLocalizedMessage());	
		}
		
		return result;
	}

	public void setFeedUri(Uri uri) {
		this.feedUri =  uri;
	}
	
	public void setHandlerName(String handlerName) {
		// Names are stored trimmed; null stays null.
		this.handlerName = handlerName != null ? handlerName.trim() : null;
	}
	
	public String toJson() {
		Gson gson = createGsonBuilder().create();
		
		String result = gson.toJson(this);
		return result;
	}
	
	protected void unregisterAuthReceiver() {
		LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).unregisterReceiver(AUTH_PROVIDER_RECEIVER);
	}
	
	public int describeContents() {
		return 0;
	}

	// Override to return the parser for xml feeds
	public ContentParser getParser() {
		return null;
	}
	
	/**
	 * handlerName and the uri string come first; readFromParcel starts after them, so the order of
	 * both methods must match.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		
		String uriString = this.feedUri != null ? this.feedUri.toString() : null;
		
		dest.writeString(this.handlerName);
		dest.writeString(uriString);
		dest.writeString(this.authProviderId);
		
		dest.writeStringList(this.authProviderIds);
		
		dest.writeString(this.feedCacheKey);
		
		// A null state is written as NOT_LOADED
		DataState dataState = this.dataState != null ? this.dataState : DataState.NOT_LOADED;
		dest.writeString(dataState.name());
		
		dest.writeString(this.source);
		
		dest.writeInt(this.enableCache ? 1 : 0);
		
		dest.writeInt(this.isValidatingAuth ? 1 : 0);		
		
		dest.writeInt(this.hasAttemptedAuthLogin ? 1 : 0);	
		dest.writeInt(this.hasAttemptedAuthRefresh ? 1 : 0);	
	}
	
	// Creates the first handler found in a json array and fills it from its json object
	public static ActionHandler CreateHandler(String json) {
		ActionHandler result = null;
		try {
			JsonParser parser = new JsonParser();
			JsonArray jsonArr = parser.parse(json).getAsJsonArray();
			int size = jsonArr.size();
			JsonObject handlerObj = null;
			for (int i=0; i< size && result == null; i++) {
				handlerObj = jsonArr.get(i).getAsJsonObject();
				result = ActionHandler.CreateHandler(handlerObj);
			}
			if (result != null) {
				String handleName = result.getHandlerName();
				GsonBuilder gsonBuilder = result.createGsonBuilder();
				gsonBuilder.registerTypeAdapterFactory(HandlerTypeAdapter.FACTORY);
				Gson fromGson = gsonBuilder.create();
				fromGson.fromJson(handlerObj, result.getClass());
				result.setHandlerName(handleName);
			}
		}
		catch (Exception e) {
		}
		return result;
	}
	
}
