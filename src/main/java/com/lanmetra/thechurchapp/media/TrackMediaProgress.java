/*
 * Gives React Native's headless JS service its task configuration, built from the starting
 * intent's extras.
 */
package com.lanmetra.thechurchapp.media;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.HeadlessJsTaskService;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;

/**
 * Runs the React Native headless task that records media progress. PlaybackController starts it
 * with the playback snapshot (PlaybackParams) as extras and the task name under "headlessTask".
 */
public class TrackMediaProgress extends HeadlessJsTaskService
{
    /**
     * The JS task is given 5000 ms before it times out.
     */
    private static final long TASK_TIMEOUT_MS = 5000;

    @Override
    protected HeadlessJsTaskConfig getTaskConfig(Intent intent)
    {
        Bundle extras = (intent != null) ? intent.getExtras() : null;

        // Without extras, no configuration is returned and no task runs.
        if(extras == null)
        {
            return null;
        }

        // The task name falls back when the extra is missing. The whole bundle, including that
        // key, is passed to the task as its arguments.
        String taskKey = extras.getString("headlessTask", "TrackMediaProgress");
        // Progress is reported while the app is in the foreground too.
        return new HeadlessJsTaskConfig(taskKey, Arguments.fromBundle(extras), TASK_TIMEOUT_MS, true);
    }
}
