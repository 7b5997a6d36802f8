/*
 * Stand-in for React Native's com.facebook.react.ReactInstanceEventListener: told when the
 * ReactInstanceManager has set up a React context.
 */
package com.facebook.react;

import com.facebook.react.bridge.ReactContext;

public interface ReactInstanceEventListener {

    /** Called on the main thread once the React context is set up. */
    void onReactContextInitialized(ReactContext context);
}
