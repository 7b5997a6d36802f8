/*
 * Stand-in for React Native's com.facebook.react.ReactInstanceManager. It creates the React
 * context (a ReactApplicationContext with the native modules of the host's packages) on the main
 * thread, runs the attached root views' applications in the stand-in JS bundle
 * (com.facebook.react.bridge.StandInJsBundle) and passes the host activity's lifecycle on to the
 * context.
 */
package com.facebook.react;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactInstanceManager {

    private static final String TAG = "ReactInstanceManager";

    private final Application mApplication;
    private final List<ReactPackage> mPackages;
    private final String mJSMainModulePath;
    private final boolean mUseDeveloperSupport;
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());
    private final List<ReactInstanceEventListener> mReactInstanceEventListeners = new CopyOnWriteArrayList<>();
    private final List<ReactRootView> mAttachedReactRoots = new CopyOnWriteArrayList<>();

    private volatile @Nullable ReactContext mCurrentReactContext;
    private volatile boolean mHasStartedCreatingInitialContext;
    private @Nullable Activity mCurrentActivity;
    private @Nullable DefaultHardwareBackBtnHandler mDefaultBackButtonImpl;
    private boolean mResumed;

    ReactInstanceManager(Application application, List<ReactPackage> packages, String jsMainModulePath,
            boolean useDeveloperSupport) {
        mApplication = application;
        mPackages = new ArrayList<>(packages);
        mJSMainModulePath = jsMainModulePath;
        mUseDeveloperSupport = useDeveloperSupport;
    }

    /** The React context, or null until it has been set up. */
    public @Nullable ReactContext getCurrentReactContext() {
        return mCurrentReactContext;
    }

    public void addReactInstanceEventListener(ReactInstanceEventListener listener) {
        mReactInstanceEventListeners.add(listener);
    }

    public void removeReactInstanceEventListener(ReactInstanceEventListener listener) {
        mReactInstanceEventListeners.remove(listener);
    }

    /**
     * Starts creating the React context; it is set up on the main thread, after which the
     * listeners are told. Only the first call creates one.
     */
    public void createReactContextInBackground() {
        if (mHasStartedCreatingInitialContext) {
            return;
        }
        mHasStartedCreatingInitialContext = true;
        // React Native builds the context on a background thread; here the whole setup is posted
        // to the main looper, so neither the context nor any listener exists until that looper
        // runs the posted work.
        mUiHandler.post(this::setupReactContext);
    }

    boolean hasStartedCreatingInitialContext() {
        return mHasStartedCreatingInitialContext;
    }

    private void setupReactContext() {
        // Unlike React Native, no JS bundle is loaded: the module path and developer-support flag
        // are used only in this log line.
        Log.d(TAG, "Creating the React context for bundle " + mJSMainModulePath
                + (mUseDeveloperSupport ? " (developer support)" : ""));
        ReactApplicationContext reactContext = new ReactApplicationContext(mApplication);
        List<NativeModule> nativeModules = new ArrayList<>();
        for (ReactPackage reactPackage : mPackages) {
            nativeModules.addAll(reactPackage.createNativeModules(reactContext));
        }
        reactContext.initializeWithNativeModules(nativeModules);
        mCurrentReactContext = reactContext;
        if (mResumed && mCurrentActivity != null) {
            reactContext.onHostResume(mCurrentActivity);
        }
        for (ReactRootView reactRoot : mAttachedReactRoots) {
            reactRoot.runApplication(reactContext);
        }
        for (ReactInstanceEventListener listener : mReactInstanceEventListeners) {
            listener.onReactContextInitialized(reactContext);
        }
    }

    /** Attaches a root view; its application runs now, or once the context is set up. */
    void attachRootView(ReactRootView reactRoot) {
        if (!mAttachedReactRoots.contains(reactRoot)) {
            mAttachedReactRoots.add(reactRoot);
        }
        ReactContext reactContext = mCurrentReactContext;
        if (reactContext != null) {
            reactRoot.runApplication(reactContext);
        }
    }

    void detachRootView(ReactRootView reactRoot) {
        mAttachedReactRoots.remove(reactRoot);
    }

    /** The activity has resumed: it becomes the context's current activity. */
    public void onHostResume(Activity activity, DefaultHardwareBackBtnHandler defaultBackButtonImpl) {
        mDefaultBackButtonImpl = defaultBackButtonImpl;
        mCurrentActivity = activity;
        mResumed = true;
        ReactContext reactContext = mCurrentReactContext;
        if (reactContext != null) {
            reactContext.onHostResume(activity);
        }
    }

    /** The current activity has paused: the back button no longer goes to it. */
    public void onHostPause(Activity activity) {
        // React Native asserts on a mismatched activity and tells the context of the pause, which
        // runs its onHostPause; this stub returns quietly on a mismatch and never tells the
        // context, so it still holds the paused activity.
        if (activity != mCurrentActivity) {
            return;
        }
        mResumed = false;
        mDefaultBackButtonImpl = null;
    }

    /** The current activity is destroyed: the context has no current activity any more. */
    public void onHostDestroy(Activity activity) {
        if (activity != mCurrentActivity) {
            return;
        }
        mResumed = false;
        mCurrentActivity = null;
        ReactContext reactContext = mCurrentReactContext;
        if (reactContext != null) {
            reactContext.onHostDestroy();
        }
    }

    /**
     * The back button goes to JS as "hardwareBackPress". The stand-in bundle registers no back
     * handler, so, as React Native's BackHandler does then, the activity's default back handling
     * runs (on the main thread). Without a context the default runs at once.
     */
    public void onBackPressed() {
        ReactContext reactContext = mCurrentReactContext;
        final DefaultHardwareBackBtnHandler defaultBackButtonImpl = mDefaultBackButtonImpl;
        if (reactContext == null) {
            if (defaultBackButtonImpl != null) {
                defaultBackButtonImpl.invokeDefaultOnBackPressed();
            }
            return;
        }
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("hardwareBackPress", null);
        if (defaultBackButtonImpl != null) {
            mUiHandler.post(defaultBackButtonImpl::invokeDefaultOnBackPressed);
        }
    }
}
