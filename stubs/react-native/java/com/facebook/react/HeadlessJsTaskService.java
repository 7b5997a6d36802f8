/*
 * Stand-in for React Native's com.facebook.react.HeadlessJsTaskService: a Service that runs the JS
 * task its subclass configures for each start intent in the app's React context (creating the
 * context first when there is none), and stops itself once no task is running any more.
 */
package com.facebook.react;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.StandInJsBundle;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;

public abstract class HeadlessJsTaskService extends Service {

    private int mActiveTasks;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        HeadlessJsTaskConfig taskConfig = getTaskConfig(intent);
        if (taskConfig != null) {
            startTask(taskConfig);
            return START_REDELIVER_INTENT;
        }
        return START_NOT_STICKY;
    }

    /** The task to run for the given start intent, or null to run none. */
    protected @Nullable HeadlessJsTaskConfig getTaskConfig(Intent intent) {
        return null;
    }

    private void startTask(final HeadlessJsTaskConfig taskConfig) {
        // React Native takes a partial wake lock when a task starts and, through
        // HeadlessJsTaskContext, applies the config's timeout and refuses tasks not allowed in the
        // foreground; this stub does none of these.
        mActiveTasks++;
        final ReactInstanceManager reactInstanceManager = getReactNativeHost().getReactInstanceManager();
        ReactContext reactContext = reactInstanceManager.getCurrentReactContext();
        if (reactContext != null) {
            invokeStartTask(reactContext, taskConfig);
        } else {
            reactInstanceManager.addReactInstanceEventListener(new ReactInstanceEventListener() {
                @Override
                public void onReactContextInitialized(ReactContext context) {
                    reactInstanceManager.removeReactInstanceEventListener(this);
                    invokeStartTask(context, taskConfig);
                }
            });
            reactInstanceManager.createReactContextInBackground();
        }
    }

    /** Hands the task to JS; once JS reports it finished, the service stops when it was the last. */
    private void invokeStartTask(ReactContext reactContext, HeadlessJsTaskConfig taskConfig) {
        StandInJsBundle.startHeadlessTask(reactContext, taskConfig.getTaskKey(), taskConfig.getData(),
                this::onHeadlessJsTaskFinish);
    }

    private void onHeadlessJsTaskFinish() {
        mActiveTasks--;
        if (mActiveTasks == 0) {
            stopSelf();
        }
    }

    @Override
    public @Nullable IBinder onBind(Intent intent) {
        return null;
    }

    protected ReactNativeHost getReactNativeHost() {
        return ((ReactApplication) getApplication()).getReactNativeHost();
    }
}
