/*
 * Stand-in for React Native's com.facebook.react.bridge.ReadableMap: a map of JS values (null,
 * boolean, number, string, map, array) keyed by strings.
 */
package com.facebook.react.bridge;

import androidx.annotation.Nullable;

import java.util.HashMap;

/**
 * Lacks the isNull and getDynamic methods that React Native's ReadableMap has.
 */
public interface ReadableMap {

    boolean hasKey(String name);

    boolean getBoolean(String name);

    double getDouble(String name);

    int getInt(String name);

    @Nullable
    String getString(String name);

    @Nullable
    ReadableArray getArray(String name);

    @Nullable
    ReadableMap getMap(String name);

    ReadableType getType(String name);

    ReadableMapKeySetIterator keySetIterator();

    /** A copy as plain Java values: numbers as Double, maps as HashMap, arrays as ArrayList. */
    HashMap<String, Object> toHashMap();
}
