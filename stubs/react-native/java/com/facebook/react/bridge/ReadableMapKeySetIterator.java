/*
 * Stand-in for React Native's com.facebook.react.bridge.ReadableMapKeySetIterator: iterates the
 * keys of a ReadableMap.
 */
package com.facebook.react.bridge;

public interface ReadableMapKeySetIterator {

    boolean hasNextKey();

    String nextKey();
}
