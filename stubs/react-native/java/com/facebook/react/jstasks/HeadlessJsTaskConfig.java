/*
 * Stand-in for React Native's com.facebook.react.jstasks.HeadlessJsTaskConfig: which JS task a
 * HeadlessJsTaskService runs, with which data. The stand-in bundle registers no task and finishes
 * each at once, so the timeout and the foreground permission are taken but not needed.
 */
package com.facebook.react.jstasks;

import com.facebook.react.bridge.WritableMap;

public class HeadlessJsTaskConfig {

    private final String mTaskKey;
    private final WritableMap mData;

    /**
     * @param taskKey the key the JS task is registered under
     * @param data the data passed to the task
     * @param timeout how long the task may run, in milliseconds (0 for no limit)
     * @param allowedInForeground whether the task may run while the app is in the foreground
     */
    public HeadlessJsTaskConfig(String taskKey, WritableMap data, long timeout, boolean allowedInForeground) {
        // Drops timeout and allowedInForeground, which React Native's keeps and returns from
        // getTimeout and isAllowedInForeground.
        mTaskKey = taskKey;
        mData = data;
    }

    public String getTaskKey() {
        return mTaskKey;
    }

    public WritableMap getData() {
        return mData;
    }
}
