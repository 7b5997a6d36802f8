/*
 * Stand-in for React Native's com.facebook.react.bridge.ReactContextBaseJavaModule: a native
 * module that keeps the React context it was created for.
 */
package com.facebook.react.bridge;

import android.app.Activity;

import androidx.annotation.Nullable;

public abstract class ReactContextBaseJavaModule implements NativeModule {

    private final ReactApplicationContext mReactApplicationContext;

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
        mReactApplicationContext = reactContext;
    }

    protected final ReactApplicationContext getReactApplicationContext() {
        return mReactApplicationContext;
    }

    /** The activity the React context is shown in, or null while there is none. */
    protected @Nullable final Activity getCurrentActivity() {
        return mReactApplicationContext.getCurrentActivity();
    }
}
