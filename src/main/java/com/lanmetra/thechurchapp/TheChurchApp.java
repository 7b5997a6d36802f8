/*
 * Application class that holds the process-wide static state. At creation it stores itself and its
 * context, and it tracks the last resumed activity through lifecycle callbacks. Session handling
 * pairs onActivityPaused, which records the time, with checkSessionTimeout, which clears the
 * analytics session and restarts from the splash screen after thirty idle minutes. Permission
 * requests go through whichever activity is current, and header helpers add the root app's
 * authorization. A ReactNativeHost registers the app's one native bridge module. Every static
 * accessor that uses appContext needs onCreate to have run first, since appContext is null until
 * then.
 */
package com.lanmetra.thechurchapp;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.lanmetra.thechurchapp.auth.AuthManager;
import com.lanmetra.thechurchapp.auth.AuthProvider;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.http.KeyValuePair;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The application object. Holds the application context and the preference files, follows the
 * current activity and the session, queues handlers that wait for the main screen, and hosts the
 * React Native runtime.
 */
public class TheChurchApp extends Application implements ReactApplication {

    /** The application context; set when the application is created. */
    public static Context appContext;

    /**
     * Handlers waiting to be shown once the main screen has content (deep links, casts,
     * notifications). MainActivity drains the queue in order.
     */
    public static final List<ActionHandler> handlers = new ArrayList<>();

    /** A session ends after this long without any activity in the foreground. */
    private static final long SESSION_TIMEOUT_MS = 30L * 60L * 1000L;
    /** Request code of the push notification permission; BaseActivity registers for push on it. */
    private static final int PUSH_PERMISSION_REQUEST_CODE = 3;
    /**
     * Request code for every permission request other than notifications.
     */
    private static final int PERMISSION_REQUEST_CODE = 1;
    /**
     * Key of the launch counter in the main preferences file.
     */
    private static final String KEY_LAUNCH_COUNT = "launchCount";
    /**
     * Used only to build the diagnostics description.
     */
    private static final String JS_BUNDLE_ASSET = "index.android.bundle";

    /**
     * Set in onCreate and null before that, which addDiagnosticPairs checks.
     */
    private static TheChurchApp instance;
    /**
     * Starts as an empty reference rather than null, so get() can always be called. Weak, so a
     * finished activity is not held in memory.
     */
    private static WeakReference<Activity> currentActivity = new WeakReference<>(null);
    /**
     * Zero means no time has been recorded yet, and checkSessionTimeout never treats that as
     * expired.
     */
    private static long sessionTimestamp = 0L;
    /** True until MainActivity has started; set again when MainActivity is destroyed. */
    private static boolean active = true;

    private final ReactNativeHost reactNativeHost = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            // Developer support is on exactly when the installed app is marked debuggable.
            return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            List<ReactPackage> packages = new ArrayList<>();
            // The app's bridge package is the only one returned.
            packages.add(new PlatformBridgePackage());
            return packages;
        }

        @Override
        protected String getJSMainModuleName() {
            // The entry module that is loaded in developer mode.
            return "index";
        }
    };

    /**
     * Registers the app's native module with React Native.
     */
    private static class PlatformBridgePackage implements ReactPackage {
        @Override
        public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
            List<NativeModule> modules = new ArrayList<>();
            modules.add(new ReactPlatformBridge(reactContext));
            return modules;
        }

        @Override
        public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
            // No native views are exposed to JavaScript.
            return Collections.emptyList();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Both are set before the callbacks are registered, so the static helpers work from the
        // first activity on.
        instance = this;
        appContext = this;

        // Every activity (the splash screen too) becomes the current one when it resumes.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Replaced on every resume, so the most recently resumed activity wins even while
                // older ones are still alive.
                currentActivity = new WeakReference<>(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Cleared only when the destroyed activity is the current one, so destroying a
                // background activity does not lose the foreground one.
                if (currentActivity.get() == activity) {
                    currentActivity = new WeakReference<>(null);
                }
            }
        });

        // Watches the network: the connection bar and the upload queue's flush when it comes back.
        com.lanmetra.util.ConnectionMonitor.INSTANCE.register();
    }

    @Override
    public ReactNativeHost getReactNativeHost() {
        return reactNativeHost;
    }

    public static TheChurchApp getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static Context getContext() {
        return appContext;
    }

    //region Preferences
    public static SharedPreferences getPreferences() {
        // The same file name as the default preferences of androidx PreferenceManager: the package
        // name followed by _preferences.
        return appContext.getSharedPreferences(appContext.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    /** Preferences for values that must not be restored on another device (install ids, tokens). */
    public static SharedPreferences getNoBackupPreferences() {
        return appContext.getSharedPreferences("no_backup_preferences", Context.MODE_PRIVATE);
    }

    /** Saved playback state of single items, by key. */
    public static SharedPreferences getItemPreferences() {
        return appContext.getSharedPreferences("item_preferences", Context.MODE_PRIVATE);
    }

    /** The same store of items' saved state, under the name PlaylistItem writes it by. */
    public static SharedPreferences getPlaylistPreferences() {
        return getItemPreferences();
    }
    //endregion

    //region Activities
    /** The activity last resumed, or null when it has been destroyed. */
    public static Activity getCurrentActivity() {
        return currentActivity.get();
    }

    public static void onActivityAttached(Activity activity) {
        // Lets an activity make itself current before it resumes. The next resume of any activity
        // replaces it.
        currentActivity = new WeakReference<>(activity);
    }

    /** Leaving an activity marks the time the user was last seen. */
    public static void onActivityPaused() {
        updateSessionTimestamp();
    }

    /**
     * Starts the app again from the splash screen in a new task.
     */
    public static void restartApp(Context context) {
        // A null context falls back to the application context. The new-task flag is what allows
        // starting from a context that is not an activity.
        Context source = context != null ? context : appContext;
        Intent intent = new Intent(source, SplashActivity.class);
        // CLEAR_TASK removes every activity of the old task, so only the splash screen remains.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        source.startActivity(intent);
        // An activity used as the source is finished as well.
        if (source instanceof Activity) {
            ((Activity) source).finish();
        }
    }
    //endregion

    //region Session
    public static void updateSessionTimestamp() {
        sessionTimestamp = System.currentTimeMillis();
    }

    /**
     * Drops the analytics session of the running app, so events are not sent with the old
     * session id. The next app load fetches a new session.
     */
    public static void clearSessionAnalytics() {
        // Skipped when no instance is loaded, since then there is no root instance to clear.
        if (ApplicationInstance.getInstanceCount() > 0) {
            ApplicationInstance.getRootInstance().sessionConstants = null;
        }
    }

    /**
     * Ends the session when the app has been away longer than the timeout: the analytics session
     * is cleared and the app starts again from the splash screen. The splash screen itself only
     * starts a new session.
     */
    public static void checkSessionTimeout(Activity activity) {
        long now = System.currentTimeMillis();
        // For example, a time recorded 1,900,000 ms ago exceeds the 1,800,000 ms timeout and
        // expires. The first check after launch, with the time still at 0, never expires.
        boolean expired = sessionTimestamp > 0 && now - sessionTimestamp > SESSION_TIMEOUT_MS;
        // The time is reset before acting, so the next check measures from now whether or not the
        // session expired.
        updateSessionTimestamp();
        if (expired) {
            clearSessionAnalytics();
            if (!(activity instanceof SplashActivity)) {
                restartApp(activity);
            }
        }
    }

    public static boolean isActive() {
        return active;
    }

    public static void setActive() {
        active = true;
    }

    public static void setInactive() {
        active = false;
    }

    public static void incrementLaunchCount() {
        SharedPreferences prefs = getPreferences();
        // A read-modify-write with apply(): getLaunchCount sees the new value at once, while the
        // disk write happens in the background.
        prefs.edit().putInt(KEY_LAUNCH_COUNT, prefs.getInt(KEY_LAUNCH_COUNT, 0) + 1).apply();
    }

    public static int getLaunchCount() {
        return getPreferences().getInt(KEY_LAUNCH_COUNT, 0);
    }
    //endregion

    //region Permissions
    public static boolean hasPermission(String permission) {
        // Checked against the application context, so no activity is needed.
        return ContextCompat.checkSelfPermission(appContext, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks the current activity for the permission; the result arrives in that activity's
     * onRequestPermissionsResult. Nothing happens without a current activity.
     */
    public static void requestPermission(String permission) {
        Activity activity = getCurrentActivity();
        if (activity == null) {
            return;
        }
        int requestCode = PERMISSION_REQUEST_CODE;
        // Only the notification permission on API 33 and later uses the push request code; that
        // permission does not need a runtime request before API 33.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && Manifest.permission.POST_NOTIFICATIONS.equals(permission)) {
            requestCode = PUSH_PERMISSION_REQUEST_CODE;
        }
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
    }

    public static void checkAndRequestPermission(String permission) {
        if (!hasPermission(permission)) {
            requestPermission(permission);
        }
    }
    //endregion

    //region Authorization
    /**
     * Returns the headers with the user's Authorization header (from the root app's default auth
     * provider) added, unless they already carry one. The given list is not changed.
     */
    public static List<KeyValuePair> addAuthorizationHeader(List<KeyValuePair> headers) {
        // A null list gives a new list that holds at most the Authorization header.
        List<KeyValuePair> result = new ArrayList<>();
        if (headers != null) {
            result.addAll(headers);
        }
        // An existing header wins in any letter case, so a caller's own credentials are never
        // replaced.
        if (containsAuthorization(result)) {
            return result;
        }
        // A root instance must exist here. A missing auth manager or provider just means no header
        // is added.
        AuthManager authManager = ApplicationInstance.getRootInstance().getAuthManager();
        AuthProvider provider = authManager != null ? authManager.getDefaultProvider() : null;
        String authorization = provider != null ? provider.getAuthorization() : null;
        if (!TextUtils.isEmpty(authorization)) {
            result.add(new KeyValuePair("Authorization", authorization));
        }
        return result;
    }

    public static boolean containsAuthorization(List<KeyValuePair> headers) {
        if (headers == null) {
            return false;
        }
        for (KeyValuePair header : headers) {
            // Null entries are skipped, and the key comparison ignores case, as HTTP header names
            // do.
            if (header != null && "Authorization".equalsIgnoreCase(header.getKey())) {
                return true;
            }
        }
        return false;
    }
    //endregion

    //region Firebase
    /** The default Firebase app, or null when the build carries no Firebase configuration. */
    public static FirebaseApp getFirebaseApp() {
        // An app that is already initialized is reused. Otherwise initializeApp builds one from
        // the build's resources.
        List<FirebaseApp> apps = FirebaseApp.getApps(appContext);
        if (!apps.isEmpty()) {
            return FirebaseApp.getInstance();
        }
        return FirebaseApp.initializeApp(appContext);
    }

    public static FirebaseAnalytics getFirebaseAnalytics() {
        return FirebaseAnalytics.getInstance(appContext);
    }
    //endregion

    //region Diagnostics
    /**
     * No over-the-air update service is built in, so the bundle is always the one shipped in the
     * app's assets.
     */
    public static String getCodePushDescription() {
        return "embedded " + JS_BUNDLE_ASSET;
    }

    public static void addDiagnosticPairs(ArrayList<Pair<String, String>> pairs) {
        pairs.add(Pair.create("launch count", String.valueOf(getLaunchCount())));
        pairs.add(Pair.create("pending handlers", String.valueOf(handlers.size())));
        Activity activity = getCurrentActivity();
        pairs.add(Pair.create("current activity", activity != null ? activity.getClass().getSimpleName() : "none"));
        // instance is checked because it stays null until onCreate has run.
        pairs.add(Pair.create("react developer support", String.valueOf(instance != null && instance.getReactNativeHost().getUseDeveloperSupport())));
    }
    //endregion
}
