/*
 * Stand-in for the app's JavaScript bundle (not in the tree) and the JS thread React Native runs
 * it on. ReactContext.getJSModule hands every call from native code to JS here, and each event
 * emitted through RCTDeviceEventEmitter is kept in `events`, where tests can read it; each headless
 * task started by a HeadlessJsTaskService is kept in `headlessTasks`. The bundle registers no
 * headless task, so, as React Native's AppRegistry does for an unknown task key, a started task
 * is reported finished at once (on the main thread).
 * The only JS behaviour played is the bundle's answer to the module command "emit_guest_token",
 * which arrives either as a "ModuleCommand" event ({moduleCommand: {name}}, see
 * ReactPlatformBridge.emitModuleCommand) or as the "moduleCommand" prop of a started component
 * (see ReactPlatformBridge.registerCommonModule): on the JS thread the bundle fetches a guest token
 * from `guestTokenUrl` and calls NativeModules.ReactPlatformBridge.emitGuestToken(token), which
 * hands it to GuestTokenManager. The token is the "guest_token" field of a JSON answer, or the
 * whole text of a plain-text answer; when the fetch fails the bundle answers with null.
 */
package com.facebook.react.bridge;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StandInJsBundle {

    private static final String TAG = "StandInJsBundle";

    /** An event native code emitted to JS, or a headless task it started: its name and data. */
    public static final class Event {
        public final String name;
        public final @Nullable Object data;

        Event(String name, @Nullable Object data) {
            this.name = name;
            this.data = data;
        }

        @Override
        public String toString() {
            return name + " " + data;
        }
    }

    /** Every event emitted to JS through RCTDeviceEventEmitter, oldest first. */
    public static final List<Event> events = Collections.synchronizedList(new ArrayList<>());

    /** Every headless task started in JS, oldest first. */
    public static final List<Event> headlessTasks = Collections.synchronizedList(new ArrayList<>());

    /** Every component a root view started in JS (name = component, data = its props), oldest first. */
    public static final List<Event> applications = Collections.synchronizedList(new ArrayList<>());

    /** Where the bundle fetches the guest token from (GET). */
    public static volatile String guestTokenUrl = "https://feeds.example/v3/guest_token";

    private static final ExecutorService JS_THREAD = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "mqt_js");
        thread.setDaemon(true);
        return thread;
    });

    private StandInJsBundle() {
    }

    /** A call of a JS module's method by native code. */
    static void callFunction(ReactContext reactContext, String moduleName, String methodName, Object[] args) {
        if (!"RCTDeviceEventEmitter".equals(moduleName) || !"emit".equals(methodName)) {
            return;
        }
        String eventName = (String) args[0];
        Object data = args.length > 1 ? args[1] : null;
        events.add(new Event(eventName, data));
        if ("ModuleCommand".equals(eventName) && data instanceof ReadableMap) {
            ReadableMap payload = (ReadableMap) data;
            if (payload.hasKey("moduleCommand") && payload.getType("moduleCommand") == ReadableType.Map) {
                ReadableMap command = payload.getMap("moduleCommand");
                if (command.hasKey("name") && command.getType("name") == ReadableType.String) {
                    runModuleCommand(reactContext, command.getString("name"));
                }
            }
        }
    }

    /** A root view started the given component with the given props. */
    public static void runApplication(ReactContext reactContext, @Nullable String appKey, @Nullable Bundle props) {
        applications.add(new Event(appKey, props));
        Bundle command = props == null ? null : props.getBundle("moduleCommand");
        if (command != null) {
            runModuleCommand(reactContext, command.getString("name"));
        }
    }

    /** A HeadlessJsTaskService started a task; onFinish runs on the main thread once it is done. */
    public static void startHeadlessTask(ReactContext reactContext, String taskKey, @Nullable WritableMap data,
            Runnable onFinish) {
        headlessTasks.add(new Event(taskKey, data));
        Log.w(TAG, "No task registered for key " + taskKey);
        new Handler(Looper.getMainLooper()).post(onFinish);
    }

    private static void runModuleCommand(final ReactContext reactContext, @Nullable String name) {
        if ("emit_guest_token".equals(name)) {
            JS_THREAD.execute(() ->
                    callNativeModule(reactContext, "ReactPlatformBridge", "emitGuestToken", fetchGuestToken()));
        }
    }

    private static @Nullable String fetchGuestToken() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(guestTokenUrl).openConnection();
            connection.setRequestProperty("Accept", "application/json");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "Guest token request answered " + status);
                return null;
            }
            String body = readAll(connection.getInputStream()).trim();
            if (body.startsWith("{")) {
                JSONObject json = new JSONObject(body);
                return json.isNull("guest_token") ? null : json.getString("guest_token");
            }
            return body.isEmpty() ? null : body;
        } catch (IOException | JSONException e) {
            Log.w(TAG, "Guest token request failed", e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /** Calls a @ReactMethod of a native module, as a call on NativeModules.<moduleName> in JS does. */
    private static void callNativeModule(ReactContext reactContext, String moduleName, String methodName, Object... args) {
        // The @ReactMethod runs here on mqt_js, whereas React Native runs calls from JS to native
        // modules on its native modules thread.
        NativeModule module = reactContext.getNativeModule(moduleName);
        if (module == null) {
            Log.e(TAG, "No native module " + moduleName);
            return;
        }
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.isAnnotationPresent(ReactMethod.class)
                    && method.getParameterTypes().length == args.length) {
                try {
                    method.invoke(module, args);
                } catch (IllegalAccessException | InvocationTargetException e) {
                    Log.e(TAG, "Calling " + moduleName + "." + methodName + " failed", e);
                }
                return;
            }
        }
        Log.e(TAG, moduleName + "." + methodName + " is not a method of the native module");
    }
}
