/*
 * Stand-in for React Native's com.facebook.react.ReactPackage: a package contributes the native
 * modules (and view managers) of a React instance. The stand-in ReactInstanceManager asks each
 * package of the ReactNativeHost for its native modules when it creates the React context.
 */
package com.facebook.react;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.List;

public interface ReactPackage {

    /** The native modules of this package, created for the given context. */
    List<NativeModule> createNativeModules(ReactApplicationContext reactContext);

    /** The view managers of this package, created for the given context. */
    List<ViewManager> createViewManagers(ReactApplicationContext reactContext);
}
