/*
 * Stand-in for React Native's com.facebook.react.bridge.NativeModule: a Java module that JS can
 * call, found by its name.
 */
package com.facebook.react.bridge;

/**
 * React Native's NativeModule also declares lifecycle methods such as initialize and invalidate;
 * this stub has only getName.
 */
public interface NativeModule {

    /** The name JS knows this module by. */
    String getName();
}
