/*
 * Stand-in for React Native's com.facebook.react.bridge.ReactContext: the context of a React
 * instance. It holds the instance's native modules (by name, for calls from the stand-in JS
 * bundle), tracks the current activity from the host's lifecycle, and hands calls of JS modules
 * (getJSModule) to the stand-in bundle, StandInJsBundle, which keeps emitted events.
 */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ReactContext extends ContextWrapper {

    private final Map<String, NativeModule> mNativeModules = Collections.synchronizedMap(new LinkedHashMap<>());
    private volatile @Nullable WeakReference<Activity> mCurrentActivity;

    public ReactContext(Context base) {
        super(base);
    }

    /**
     * Stands for initializeWithInstance(CatalystInstance): registers the instance's native modules
     * under their names.
     */
    public void initializeWithNativeModules(List<NativeModule> nativeModules) {
        for (NativeModule module : nativeModules) {
            mNativeModules.put(module.getName(), module);
        }
    }

    @Nullable
    public NativeModule getNativeModule(String moduleName) {
        return mNativeModules.get(moduleName);
    }

    /** Gets the JS module of the given interface; its calls go to the JS bundle. */
    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        final String moduleName = jsInterface.getSimpleName();
        // React Native caches one proxy per interface; here each call makes a new proxy, and since
        // equals is identity, proxies from two calls compare unequal.
        Object proxy = Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[] {jsInterface},
                (instance, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        switch (method.getName()) {
                            case "equals": return instance == args[0];
                            case "hashCode": return System.identityHashCode(instance);
                            default: return moduleName + " JS module";
                        }
                    }
                    StandInJsBundle.callFunction(this, moduleName, method.getName(), args == null ? new Object[0] : args);
                    return null;
                });
        return jsInterface.cast(proxy);
    }

    /** The activity the context is shown in, or null while there is none. */
    public @Nullable Activity getCurrentActivity() {
        WeakReference<Activity> activity = mCurrentActivity;
        return activity == null ? null : activity.get();
    }

    public void onHostResume(@Nullable Activity activity) {
        // React Native also notifies registered LifecycleEventListeners on resume and destroy;
        // this stub keeps none, so native modules hear of neither.
        mCurrentActivity = activity == null ? null : new WeakReference<>(activity);
    }

    public void onHostDestroy() {
        mCurrentActivity = null;
    }
}
