/*
 * Stand-in for React Native's com.facebook.react.modules.core.DefaultHardwareBackBtnHandler: the
 * host activity's own back handling, run when JS does not take the back press.
 */
package com.facebook.react.modules.core;

public interface DefaultHardwareBackBtnHandler {

    void invokeDefaultOnBackPressed();
}
