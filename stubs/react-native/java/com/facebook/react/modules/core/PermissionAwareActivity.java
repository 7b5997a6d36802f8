/*
 * Stand-in for React Native's com.facebook.react.modules.core.PermissionAwareActivity: an activity
 * that requests permissions for React Native and reports the result to a listener.
 */
package com.facebook.react.modules.core;

/**
 * Lacks React Native's checkPermission and shouldShowRequestPermissionRationale.
 */
public interface PermissionAwareActivity {

    void requestPermissions(String[] permissions, int requestCode, PermissionListener listener);
}
