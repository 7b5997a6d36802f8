/*
 * Stand-in for React Native's com.facebook.react.uimanager.ViewManager, the native side of a JS
 * view type. Only named as the element type of ReactPackage.createViewManagers; the stand-in
 * renders no JS views.
 */
package com.facebook.react.uimanager;

import android.view.View;

/**
 * Declares none of React Native's abstract methods, such as getName.
 */
public abstract class ViewManager<T extends View, C> {
}
