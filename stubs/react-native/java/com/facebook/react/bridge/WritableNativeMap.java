/*
 * Stand-in for React Native's com.facebook.react.bridge.WritableNativeMap, which in React Native
 * lives in native memory: here a plain Java map in insertion order. Numbers are kept as Double,
 * as JS numbers are.
 */
package com.facebook.react.bridge;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class WritableNativeMap implements WritableMap {

    private final Map<String, Object> mValues = new LinkedHashMap<>();

    public WritableNativeMap() {
    }

    @Override
    public void putNull(String key) {
        mValues.put(key, null);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        mValues.put(key, value);
    }

    @Override
    public void putDouble(String key, double value) {
        mValues.put(key, value);
    }

    @Override
    public void putInt(String key, int value) {
        mValues.put(key, (double) value);
    }

    @Override
    public void putString(String key, @Nullable String value) {
        mValues.put(key, value);
    }

    @Override
    public void putArray(String key, @Nullable ReadableArray value) {
        mValues.put(key, value);
    }

    @Override
    public void putMap(String key, @Nullable ReadableMap value) {
        // Keeps the map itself, so later changes to it show here. React Native's takes only native
        // maps and consumes the one put.
        mValues.put(key, value);
    }

    @Override
    public boolean hasKey(String name) {
        return mValues.containsKey(name);
    }

    private Object getValue(String name) {
        if (!mValues.containsKey(name)) {
            throw new NoSuchKeyException(name);
        }
        return mValues.get(name);
    }

    @Override
    public boolean getBoolean(String name) {
        return (Boolean) getValue(name);
    }

    @Override
    public double getDouble(String name) {
        return (Double) getValue(name);
    }

    @Override
    public int getInt(String name) {
        return ((Double) getValue(name)).intValue();
    }

    @Override
    public @Nullable String getString(String name) {
        return (String) getValue(name);
    }

    @Override
    public @Nullable ReadableArray getArray(String name) {
        return (ReadableArray) getValue(name);
    }

    @Override
    public @Nullable ReadableMap getMap(String name) {
        return (ReadableMap) getValue(name);
    }

    @Override
    public ReadableType getType(String name) {
        return typeOf(getValue(name));
    }

    @Override
    public ReadableMapKeySetIterator keySetIterator() {
        final Iterator<String> keys = new ArrayList<>(mValues.keySet()).iterator();
        return new ReadableMapKeySetIterator() {
            @Override
            public boolean hasNextKey() {
                return keys.hasNext();
            }

            @Override
            public String nextKey() {
                return keys.next();
            }
        };
    }

    @Override
    public HashMap<String, Object> toHashMap() {
        HashMap<String, Object> hashMap = new HashMap<>();
        for (Map.Entry<String, Object> entry : mValues.entrySet()) {
            hashMap.put(entry.getKey(), toJavaValue(entry.getValue()));
        }
        return hashMap;
    }

    /** The map as JSON, in insertion order. */
    @Override
    public String toString() {
        StringBuilder json = new StringBuilder("{");
        for (Map.Entry<String, Object> entry : mValues.entrySet()) {
            if (json.length() > 1) {
                json.append(',');
            }
            json.append(org.json.JSONObject.quote(entry.getKey())).append(':').append(toJson(entry.getValue()));
        }
        return json.append('}').toString();
    }

    static ReadableType typeOf(@Nullable Object value) {
        if (value == null) {
            return ReadableType.Null;
        } else if (value instanceof Boolean) {
            return ReadableType.Boolean;
        } else if (value instanceof Double) {
            return ReadableType.Number;
        } else if (value instanceof String) {
            return ReadableType.String;
        } else if (value instanceof ReadableMap) {
            return ReadableType.Map;
        } else {
            return ReadableType.Array;
        }
    }

    static @Nullable Object toJavaValue(@Nullable Object value) {
        if (value instanceof ReadableMap) {
            return ((ReadableMap) value).toHashMap();
        } else if (value instanceof ReadableArray) {
            return ((ReadableArray) value).toArrayList();
        }
        return value;
    }

    static String toJson(@Nullable Object value) {
        if (value == null) {
            return "null";
        } else if (value instanceof String) {
            return org.json.JSONObject.quote((String) value);
        } else if (value instanceof Double) {
            double number = (Double) value;
            return number == Math.rint(number) && !Double.isInfinite(number)
                    ? Long.toString((long) number) : Double.toString(number);
        }
        return value.toString();
    }
}
