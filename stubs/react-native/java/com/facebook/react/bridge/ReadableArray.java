/*
 * Stand-in for React Native's com.facebook.react.bridge.ReadableArray: a list of JS values (null,
 * boolean, number, string, map, array).
 */
package com.facebook.react.bridge;

import androidx.annotation.Nullable;

import java.util.ArrayList;

/**
 * Lacks the isNull and getInt methods that React Native's ReadableArray has.
 */
public interface ReadableArray {

    int size();

    boolean getBoolean(int index);

    double getDouble(int index);

    @Nullable
    String getString(int index);

    @Nullable
    ReadableArray getArray(int index);

    @Nullable
    ReadableMap getMap(int index);

    ReadableType getType(int index);

    /** A copy as plain Java values: numbers as Double, maps as HashMap, arrays as ArrayList. */
    ArrayList<Object> toArrayList();
}
