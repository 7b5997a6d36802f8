/*
 * Stand-in for React Native's com.facebook.react.modules.core.DeviceEventManagerModule; only its
 * JS module interface RCTDeviceEventEmitter, through which native code emits events to JS
 * (ReactContext.getJSModule hands each emit to the stand-in bundle, which keeps the events).
 */
package com.facebook.react.modules.core;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.JavaScriptModule;

/**
 * Not a native module here, unlike React Native's.
 */
public class DeviceEventManagerModule {

    /** JS module for emitting events to JS listeners. */
    public interface RCTDeviceEventEmitter extends JavaScriptModule {
        void emit(String eventName, @Nullable Object data);
    }
}
