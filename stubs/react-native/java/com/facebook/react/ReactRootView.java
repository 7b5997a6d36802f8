/*
 * Stand-in for React Native's com.facebook.react.ReactRootView. There is no JS renderer, so the
 * root view shows which component it hosts and with which props: a TextView child reading
 * "<ComponentName> <props as JSON>" once the component's application runs.
 */
package com.facebook.react;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.StandInJsBundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ReactRootView extends FrameLayout {

    private final TextView mContentView;
    private @Nullable ReactInstanceManager mReactInstanceManager;
    private @Nullable String mJSModuleName;
    private @Nullable Bundle mAppProperties;

    public ReactRootView(Context context) {
        super(context);
        mContentView = new TextView(context);
        addView(mContentView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * The text stands for a screen's content: a root view sized to its content (the Common module,
     * laid over the whole window) keeps it but draws none over the app's views.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (getLayoutParams() == null || getLayoutParams().width != LayoutParams.WRAP_CONTENT) {
            super.dispatchDraw(canvas);
        }
    }

    /** Starts the given component in this view, creating the React context if none is on its way. */
    public void startReactApplication(ReactInstanceManager reactInstanceManager, String moduleName,
            @Nullable Bundle initialProperties) {
        // React Native fails when this view is already attached to an instance manager; this stub
        // overwrites the old one.
        mReactInstanceManager = reactInstanceManager;
        mJSModuleName = moduleName;
        mAppProperties = initialProperties;
        if (!reactInstanceManager.hasStartedCreatingInitialContext()) {
            reactInstanceManager.createReactContextInBackground();
        }
        reactInstanceManager.attachRootView(this);
    }

    /** Detaches this view from its instance manager and clears what it shows. */
    public void unmountReactApplication() {
        if (mReactInstanceManager != null) {
            mReactInstanceManager.detachRootView(this);
            mReactInstanceManager = null;
        }
        mContentView.setText("");
    }

    public @Nullable String getJSModuleName() {
        return mJSModuleName;
    }

    public @Nullable Bundle getAppProperties() {
        return mAppProperties;
    }

    /**
     * Runs this view's component in the React context (called on the main thread): the view shows
     * it and the bundle gets it.
     */
    void runApplication(ReactContext reactContext) {
        // Example: module "Main" with props b=1 and a="x" shows Main {"a":"x","b":1}; with null
        // props it shows Main {}.
        mContentView.setText(mJSModuleName + " " + toJson(mAppProperties));
        StandInJsBundle.runApplication(reactContext, mJSModuleName, mAppProperties);
    }

    /** The props as JSON with their keys sorted, so the text does not depend on Bundle order. */
    private static String toJson(@Nullable Bundle props) {
        try {
            return toJsonObject(props).toString();
        } catch (JSONException e) {
            return String.valueOf(props);
        }
    }

    private static JSONObject toJsonObject(@Nullable Bundle bundle) throws JSONException {
        JSONObject json = new JSONObject();
        if (bundle == null) {
            return json;
        }
        List<String> keys = new ArrayList<>(bundle.keySet());
        Collections.sort(keys);
        for (String key : keys) {
            json.put(key, toJsonValue(bundle.get(key)));
        }
        return json;
    }

    private static Object toJsonValue(@Nullable Object value) throws JSONException {
        if (value == null) {
            return JSONObject.NULL;
        }
        if (value instanceof Bundle) {
            return toJsonObject((Bundle) value);
        }
        if (value instanceof Iterable) {
            JSONArray array = new JSONArray();
            for (Object item : (Iterable<?>) value) {
                array.put(toJsonValue(item));
            }
            return array;
        }
        if (value instanceof Boolean || value instanceof Number || value instanceof String) {
            return value;
        }
        return value.toString();
    }
}
