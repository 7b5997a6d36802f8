/*
 * Stand-in for React Native's com.facebook.react.ReactDelegate: creates a host activity's React
 * root view for one component and passes the activity's lifecycle, back button and key events on
 * to the ReactInstanceManager of the given ReactNativeHost.
 */
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.annotation.Nullable;

import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;

public class ReactDelegate {

    private final Activity mActivity;
    private final ReactNativeHost mReactNativeHost;
    private final @Nullable String mMainComponentName;
    private final @Nullable Bundle mLaunchOptions;
    private @Nullable ReactRootView mReactRootView;

    public ReactDelegate(Activity activity, ReactNativeHost reactNativeHost, @Nullable String appKey,
            @Nullable Bundle launchOptions) {
        mActivity = activity;
        mReactNativeHost = reactNativeHost;
        mMainComponentName = appKey;
        mLaunchOptions = launchOptions;
    }

    public void onHostResume() {
        if (mReactNativeHost.hasInstance()) {
            if (mActivity instanceof DefaultHardwareBackBtnHandler) {
                mReactNativeHost.getReactInstanceManager().onHostResume(mActivity, (DefaultHardwareBackBtnHandler) mActivity);
            } else {
                throw new ClassCastException("Host Activity does not implement DefaultHardwareBackBtnHandler");
            }
        }
    }

    public void onHostPause() {
        if (mReactNativeHost.hasInstance()) {
            mReactNativeHost.getReactInstanceManager().onHostPause(mActivity);
        }
    }

    public void onHostDestroy() {
        if (mReactRootView != null) {
            mReactRootView.unmountReactApplication();
            mReactRootView = null;
        }
        if (mReactNativeHost.hasInstance()) {
            mReactNativeHost.getReactInstanceManager().onHostDestroy(mActivity);
        }
    }

    /** Sends the back press to React; false when there is no React instance to take it. */
    public boolean onBackPressed() {
        if (mReactNativeHost.hasInstance()) {
            mReactNativeHost.getReactInstanceManager().onBackPressed();
            return true;
        }
        return false;
    }

    /**
     * In React Native the result goes to the native modules that listen for activity results; no
     * native module of this app listens, so nothing receives it.
     */
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data, boolean shouldForwardToReactInstance) {
    }

    public void loadApp() {
        loadApp(mMainComponentName);
    }

    public void loadApp(@Nullable String appKey) {
        if (mReactRootView != null) {
            throw new IllegalStateException("Cannot loadApp while app is already running.");
        }
        mReactRootView = createRootView();
        mReactRootView.startReactApplication(mReactNativeHost.getReactInstanceManager(), appKey, mLaunchOptions);
    }

    public @Nullable ReactRootView getReactRootView() {
        return mReactRootView;
    }

    protected ReactRootView createRootView() {
        return new ReactRootView(mActivity);
    }

    /**
     * With developer support, the menu key opens the developer menu; the stand-in has none to
     * show, so the key is only taken. Otherwise the event is not handled here.
     */
    public boolean shouldShowDevMenuOrReload(int keyCode, @Nullable KeyEvent event) {
        // React Native also reloads the bundle when R is tapped twice; this stub never reloads and
        // ignores the event.
        return mReactNativeHost.hasInstance() && mReactNativeHost.getUseDeveloperSupport()
                && keyCode == KeyEvent.KEYCODE_MENU;
    }
}
