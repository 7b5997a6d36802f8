/*
 * Stand-in for React Native's com.facebook.react.ReactNativeHost: holds the application's one
 * ReactInstanceManager, which it creates on first use from the packages and settings the
 * subclass (the app's Application) gives.
 */
package com.facebook.react;

import android.app.Application;

import androidx.annotation.Nullable;

import java.util.List;

public abstract class ReactNativeHost {

    private final Application mApplication;
    private @Nullable ReactInstanceManager mReactInstanceManager;

    protected ReactNativeHost(Application application) {
        mApplication = application;
    }

    /** Gets the instance manager, creating it on first call. */
    public ReactInstanceManager getReactInstanceManager() {
        if (mReactInstanceManager == null) {
            mReactInstanceManager = createReactInstanceManager();
        }
        return mReactInstanceManager;
    }

    /** Whether the instance manager has been created. */
    public boolean hasInstance() {
        return mReactInstanceManager != null;
    }

    protected ReactInstanceManager createReactInstanceManager() {
        return new ReactInstanceManager(
                mApplication, getPackages(), getJSMainModuleName(), getUseDeveloperSupport());
    }

    protected final Application getApplication() {
        return mApplication;
    }

    /** Whether developer support (dev menu, reload) is on. */
    public abstract boolean getUseDeveloperSupport();

    /** The name of the bundle's main module. */
    protected String getJSMainModuleName() {
        return "index.android";
    }

    /** The packages whose native modules the React instance gets. */
    protected abstract List<ReactPackage> getPackages();
}
