/*
 * Stand-in for React Native's com.facebook.react.bridge.Callback: a JS function passed to a native
 * module method, which the module calls back with its results.
 */
package com.facebook.react.bridge;

public interface Callback {

    /** Calls the JS function with the given arguments. */
    void invoke(Object... args);
}
