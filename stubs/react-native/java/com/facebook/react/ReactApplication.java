/*
 * Stand-in for React Native's com.facebook.react.ReactApplication (react-android loads native
 * libraries built for Android devices, which do not load on the JVM where Robolectric runs).
 * The Application that hosts React Native implements it.
 */
package com.facebook.react;

public interface ReactApplication {

    /** Gets the host of this application's React Native instance. */
    ReactNativeHost getReactNativeHost();
}
