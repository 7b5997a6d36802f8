/*
 * Stand-in for React Native's com.facebook.react.bridge.JavaScriptModule: the marker of the
 * interfaces through which native code calls JS (see ReactContext.getJSModule).
 */
package com.facebook.react.bridge;

public interface JavaScriptModule {
}
