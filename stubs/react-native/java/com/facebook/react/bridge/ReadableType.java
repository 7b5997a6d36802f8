/*
 * Stand-in for React Native's com.facebook.react.bridge.ReadableType: the type of a value in a
 * ReadableMap or ReadableArray.
 */
package com.facebook.react.bridge;

public enum ReadableType {
    Null,
    Boolean,
    Number,
    String,
    Map,
    Array,
}
