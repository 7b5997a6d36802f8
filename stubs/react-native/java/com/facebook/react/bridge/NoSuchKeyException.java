/*
 * Stand-in for React Native's com.facebook.react.bridge.NoSuchKeyException: thrown when a
 * ReadableMap is read at a key it does not have.
 */
package com.facebook.react.bridge;

public class NoSuchKeyException extends RuntimeException {

    public NoSuchKeyException(String msg) {
        super(msg);
    }
}
