/*
 * Lazily created singleton that builds feed URLs (setup, wrapped, settings, callback) and
 * downloads feeds for the current ApplicationInstance. loadFeed and loadFeedWithOptions hand a URL
 * to a GuestTokenManager downloader, whose callbacks go through the private notify methods to the
 * caller's FeedLoadListener. The static helpers keep the default app key in shared preferences and
 * assemble diagnostic key/value pairs into text and a feedback URL. Most methods read
 * ApplicationInstance.getCurrentInstance(), which initApp replaces before it starts loading.
 */
package com.lanmetra.thechurchapp.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.app.AppHandler;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.GuestTokenManager;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.UriUtils;
import com.lanmetra.util.UrlUtils;
import com.lanmetra.util.cache.LocalCache;

import com.lanmetra.util.http.DownloadCallback;
import com.lanmetra.util.http.HttpOptions;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class FeedApi {
    /**
     * Created by the first getInstance call and reused by every later call.
     */
    private static FeedApi instance;

    /**
     * Shared by all callers; the constructor sets its time zone to the device default each time a
     * FeedApi is built.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

    /**
     * A null handler stores a null key, so isDefaultApp then matches no app.
     */
    public static void setDefaultApp(AppHandler appHandler) {
        String defaultAppKey = appHandler == null ? null : appHandler.appKey;
        saveDefaultAppKey(defaultAppKey);
    }

    /**
     * commit writes synchronously and its boolean result is ignored; a null value removes the key,
     * so getDefaultAppKey falls back to "".
     */
    public static void saveDefaultAppKey(String defaultAppKey) {
        SharedPreferences prefs = TheChurchApp.getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("defaultAppKey", defaultAppKey);
        editor.commit();
    }

    //region Constructor
    private FeedApi() {
        dateFormat.setTimeZone(TimeZone.getDefault());
        // Device details are logged once per construction, which in practice means once per
        // process because of the singleton.
        Log.d("AppFeed", "android.os.Build.DEVICE: " + Build.DEVICE);
        Log.d("AppFeed", "android.os.Build.MANUFACTURER: " + Build.MANUFACTURER);
        Log.d("AppFeed", "android.os.Build.MODEL: " + Build.MODEL);
        Log.d("AppFeed", "android.os.Build.PRODUCT: " + getProductName());
        Log.d("AppFeed", "android.os.Build.BRAND: " + Build.BRAND);
        Log.d("AppFeed", "android.os.Build.DISPLAY: " + Build.DISPLAY);
        Log.d("AppFeed", "android.os.Build.VERSION.RELEASE: " + Build.VERSION.RELEASE);
    }
    //endregion

    //region Methods
    private void notifyFeedLoaded(String result, int httpCode, Map<String, String> headers, FeedLoadListener feedLoadListener, boolean fromCache) {
        Log.d("AppFeed", "Downloaded feed: \n" + result);
        feedLoadListener.FeedLoaded(result, httpCode, headers, fromCache);
    }

    /**
     * Only feedUrl appears in the log; the listener receives just the exception.
     */
    private void notifyFeedLoadError(Exception e, String feedUrl, String alternateUrl, FeedLoadListener feedLoadListener) {
        Log.d("AppFeed", "Failed to download feed: " + feedUrl + " ERROR: " + e.toString());
        feedLoadListener.FeedLoadError(e);
    }

    private void notifyFeedNotModified(String cachedFeed, Map<String, String> headers, FeedLoadListener feedLoadListener) {
        feedLoadListener.FeedNotModified(cachedFeed, headers);
    }

    /**
     * The release version and configured app key are fixed strings; "current app key" is added
     * only when the running instance uses a different key, and push_token_url only when that
     * constant exists.
     */
    public static void addAppParameters(List<android.util.Pair<String, String>> pairs) {
        String appKey = ApplicationInstance.getCurrentInstance().getAppKey();

        pairs.add(android.util.Pair.create("app build version", Build.VERSION.RELEASE));
        pairs.add(android.util.Pair.create("app release version", "6.2.1"));
        pairs.add(android.util.Pair.create("app key", "YOUR_APP_KEY"));
        if (!appKey.equals("YOUR_APP_KEY"))
            pairs.add(android.util.Pair.create("current app key", appKey));

        pairs.add(android.util.Pair.create("omni deployment description", TheChurchApp.getCodePushDescription()));

        HashMap<String, String> constants = ApplicationInstance.getCurrentInstance().getConstants();
        if (constants.containsKey("push_token_url"))
            pairs.add(android.util.Pair.create("push_token_url", constants.get("push_token_url")));
    }

    /**
     * URLEncoder uses form encoding, so "a b/c" becomes "a+b%2Fc"; if the charset were rejected,
     * the input would be returned unencoded.
     */
    private String urlEncode(String url) {
        try {
            url = URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        return url;
    }

    /**
     * Order of entries: URI parameters, app parameters, app-wide diagnostics, then cache data.
     */
    public static ArrayList<android.util.Pair<String, String>> buildDiagnosticPairs() {
        ArrayList<android.util.Pair<String, String>> pairs = new ArrayList<android.util.Pair<String, String>>();
        UriUtils.addUriParameters(pairs);
        addAppParameters(pairs);
        TheChurchApp.addDiagnosticPairs(pairs);
        LocalCache.debugAppendCacheData(pairs);
        return pairs;
    }

    /**
     * Each pair becomes "key,value\r"; for example ("app key","K") and ("os","13") give "app
     * key,K\ros,13\r".
     */
    public static String getDiagnosticText() {
        ArrayList<android.util.Pair<String, String>> pairs = buildDiagnosticPairs();
        StringBuilder textBuilder = new StringBuilder();
        for (android.util.Pair<String, String> pair : pairs) {
            textBuilder.append(pair.first);
            textBuilder.append(',');
            textBuilder.append(pair.second);
            textBuilder.append('\r');
        }
        return textBuilder.toString();
    }

    public static String getDefaultAppKey() {
        SharedPreferences prefs = TheChurchApp.getPreferences();
        return prefs.getString("defaultAppKey", "");
    }

    /**
     * Slashes are stripped and each '\r' becomes ',', so "a,b\rc,d\r" turns into "a,b,c,d," before
     * URI encoding and insertion at %s.
     */
    public static String getFeedbackUrl() {
        String url = "https://feedback.example/forms/feedback/def/field139=%s";
        return String.format(url, UriUtils.encodeUri(getDiagnosticText().replaceAll("[/]", "").replaceAll("\r", ",")));
    }

    public static FeedApi getInstance() {
        if (instance == null) {
            instance = new FeedApi();
        }

        return instance;
    }

    private String getOfflineSetupFile() {
        String wrapperUrl = null;
        String path = String.format("%s/%s", "", "");
        Log.d("AppFeed", "Checking to see if offline setup file exists: " + path);
        // No offline setup file name is configured, so the path is a directory; only a file can
        // serve as the setup feed.
        if (UrlUtils.fileExists(path) && new java.io.File(path).isFile()) {
            wrapperUrl = path;
        }

        // Stays null unless that path exists and is a regular file.
        return wrapperUrl;
    }

    private String getOfflineFile(String url) {
        String wrapperUrl = null;
        // The URL is placed after a leading slash, so "feeds/home.json" is checked as
        // "/feeds/home.json".
        String path = String.format("%s/%s", "", url);

        if (UrlUtils.fileExists(path)) {
            wrapperUrl = path;
        }

        return wrapperUrl;
    }

    /**
     * Spaces become underscores, for example "my phone" becomes "my_phone", so the value can go
     * into the device query parameter.
     */
    private String getProductName() {
        return Build.PRODUCT.replaceAll(" ", "_");
    }

    public static String getScreenshotAppKey() {
        return TheChurchApp.getPreferences().getString("SCREENSHOT_APP_KEY", null);
    }

    /**
     * uid is included only when the install uid is non-null; suiid is always present and is
     * formatted as "null" if that id is null.
     */
    private String getUserQuery() {
        String uniqueInstallUid = AppUtil.getAppInstallUid();
        String lanmetraInstallUid = AppUtil.getUserInstallId();
        String userQuery = null;

        if (uniqueInstallUid != null) {
            userQuery = String.format("uid=%s&suiid=%s", uniqueInstallUid, lanmetraInstallUid);
        } else {
            userQuery = String.format("suiid=%s", lanmetraInstallUid);
        }

        return userQuery;
    }

    public static Boolean isAppUtility() {
        return false;
    }

    /**
     * Comparison ignores case, and an unset preference reads as "", which never matches.
     */
    public static boolean isDefaultApp(AppHandler appHandler) {
        String defaultAppKey = getDefaultAppKey();
        return appHandler != null && appHandler.appKey != null && StringUtils.isNotEmpty(defaultAppKey) && appHandler.appKey.equalsIgnoreCase(defaultAppKey);
    }

    /**
     * Enables caching on fresh options before delegating.
     */
    public void loadFeed(final String url, final String cacheKey, final FeedLoadListener feedLoadListener) {
        HttpOptions options = new HttpOptions();
        options.cacheable = true;

        loadFeedWithOptions(url, cacheKey, feedLoadListener, options);
    }

    /**
     * An empty or null URL is reported to the listener synchronously, and no download starts;
     * otherwise the caller's options object gets cacheKey set, so it is mutated.
     */
    public void loadFeedWithOptions(final String url, final String cacheKey, final FeedLoadListener feedLoadListener, HttpOptions options) {
        if (url == null || url.equals("")) {
            this.notifyFeedLoadError(new Exception("Feed URL cannot be empty!"), url, cacheKey, feedLoadListener);
        } else {
            options.cacheKey = cacheKey;

            Log.d("AppFeed", "Making API feed call: " + url);
            final String currentAppKey = ApplicationInstance.getCurrentInstance().appKey;
            final FeedApi self = this;

            GuestTokenManager
                    .createDownloader(new DownloadCallback() {
                        @Override
                        public void onDownloaded(byte[] responseData, int httpCode, Map<String, String> headers, boolean fromCache, boolean fromStale) {
                            // A null body is passed on as null; bytes are decoded with the
                            // platform default charset.
                            String contentString = responseData == null ? null : new String(responseData);
                            self.notifyFeedLoaded(contentString, httpCode, headers, feedLoadListener, fromCache);
                        }

                        @Override
                        public void onNotModified(byte[] responseData, Map<String, String> headers) {
                            String contentString = responseData == null ? null : new String(responseData);
                            self.notifyFeedNotModified(contentString, headers, feedLoadListener);
                        }

                        @Override
                        public void onError(Exception exception) {
                            self.notifyFeedLoadError(exception, url, cacheKey, feedLoadListener);
                        }

                    })
                    .download(url, null, options);
        }
    }

    public String getCallbackUrl() {
        HashMap<String, String> constants = ApplicationInstance.getCurrentInstance().getConstants();
        return constants.get("callback_url");
    }

    public String getWrappedUrl(String url, String handlerName) {
        String wrappedUrl = getOfflineFile(url);

        if (wrappedUrl == null) {
            HashMap<String, String> constants = ApplicationInstance.getCurrentInstance().getConstants();

            wrappedUrl = constants.get("wrapper_url");

            if (wrappedUrl != null) {
                wrappedUrl = String.format("%s?destination=%s&device=%s&v=android_tca_%s&%s&appkey=%s&key=%s_%s&os_v=%s&handler=%s", wrappedUrl, urlEncode(url), getProductName(), "6.2.1", getUserQuery(), "YOUR_APP_KEY", "YOUR_API_KEY", "YOUR_APP_KEY", Build.VERSION.RELEASE, urlEncode(handlerName));
            } else {
                wrappedUrl = url;
            }
        }

        return wrappedUrl;
    }

    public String getSettingsUrl() {
        HashMap<String, String> constants = ApplicationInstance.getCurrentInstance().getConstants();
        return constants.get("settings_url");
    }

    public String getSetupUrl(final String appKey) {
        String setupUrl = getOfflineSetupFile();
        if (setupUrl == null) {
            setupUrl = System.getProperty("thechurchapp.setup_url", "https://feeds.example/v3/setup/{{app_key}}");
            setupUrl = setupUrl.replace("{{app_key}}", appKey);

            if (getScreenshotAppKey() != null) {
                setupUrl = String.format("%s?analytics=0", setupUrl);
            }
        }

        return setupUrl;
    }

    public void initApp(Context context, String secureAppKey, final AppLoadListener listener) {
        // An empty key only logs; the listener is never called in that case.
        if (StringUtils.isEmpty(secureAppKey)) {
            Log.d("AppFeed", "App Key Missing");
            return;
        }

        ApplicationInstance newInstance = ApplicationInstance.getInstance(secureAppKey);
        // The instance becomes current before load runs, so code reached during loading sees the
        // new app's constants.
        ApplicationInstance.setCurrentInstance(newInstance);

        newInstance.load(context, listener);
    }

    /**
     * Only alternateUrl is looked up in the cache. A hit is delivered with httpCode -1, null
     * headers and fromCache false. A miss reports "Feed cache key should not be empty!" when
     * alternateUrl is null, or "...cache file..." otherwise.
     */
    public void loadCachedFeed(String alternateUrl, String feedUrl, final FeedLoadListener feedLoadListener) {
        byte[] response = alternateUrl != null ? LocalCache.getCachedFile(alternateUrl) : null;

        if (response != null) {
            notifyFeedLoaded(new String(response), -1, null, feedLoadListener, false);
        } else {
            String key = alternateUrl == null ? "key" : "file";
            String message = String.format("Feed cache %s should not be empty!", key);
            feedLoadListener.FeedLoadError(new Exception(message));
        }
    }
    //endregion
}
