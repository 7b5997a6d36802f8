/*
 * Stand-in for React Native's com.facebook.react.bridge.ReactMethod: marks the methods of a
 * native module that JS may call (kept at run time, where the stand-in bundle looks them up).
 */
package com.facebook.react.bridge;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Unlike React Native's ReactMethod, this one has no isBlockingSynchronousMethod element.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ReactMethod {
}
