/*
 * Stand-in for React Native's com.facebook.react.bridge.Arguments: makes the maps passed to JS and
 * converts them to and from Bundles.
 */
package com.facebook.react.bridge;

import android.os.Bundle;

import androidx.annotation.Nullable;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

public class Arguments {

    /** A new, empty map. */
    public static WritableMap createMap() {
        return new WritableNativeMap();
    }

    /**
     * Converts a Bundle to a map: nested Bundles become maps, lists and arrays become arrays,
     * whole numbers of type Integer stay ints and other numbers become doubles.
     */
    public static WritableMap fromBundle(Bundle bundle) {
        WritableMap map = createMap();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value == null) {
                map.putNull(key);
            } else if (value.getClass().isArray()) {
                map.putArray(key, fromArray(value));
            } else if (value instanceof String) {
                map.putString(key, (String) value);
            } else if (value instanceof Number) {
                if (value instanceof Integer) {
                    map.putInt(key, (Integer) value);
                } else {
                    map.putDouble(key, ((Number) value).doubleValue());
                }
            } else if (value instanceof Boolean) {
                map.putBoolean(key, (Boolean) value);
            } else if (value instanceof Bundle) {
                map.putMap(key, fromBundle((Bundle) value));
            } else if (value instanceof List) {
                map.putArray(key, fromList((List<?>) value));
            } else {
                throw new IllegalArgumentException("Could not convert " + value.getClass());
            }
        }
        return map;
    }

    /**
     * React Native accepts only String, Bundle, int, float, double and boolean arrays and throws
     * on others; this stub reads any array by reflection, so a long[] becomes doubles and an
     * Object[] succeeds or fails per element in fromList.
     */
    private static WritableArray fromArray(Object array) {
        List<Object> values = new ArrayList<>();
        for (int i = 0; i < Array.getLength(array); i++) {
            values.add(Array.get(array, i));
        }
        return fromList(values);
    }

    private static WritableArray fromList(List<?> list) {
        WritableArray array = new WritableNativeArray();
        for (Object value : list) {
            if (value == null) {
                array.pushNull();
            } else if (value.getClass().isArray()) {
                array.pushArray(fromArray(value));
            } else if (value instanceof Bundle) {
                array.pushMap(fromBundle((Bundle) value));
            } else if (value instanceof List) {
                array.pushArray(fromList((List<?>) value));
            } else if (value instanceof String) {
                array.pushString((String) value);
            } else if (value instanceof Integer) {
                array.pushInt((Integer) value);
            } else if (value instanceof Number) {
                array.pushDouble(((Number) value).doubleValue());
            } else if (value instanceof Boolean) {
                array.pushBoolean((Boolean) value);
            } else {
                throw new IllegalArgumentException("Unknown value type " + value.getClass());
            }
        }
        return array;
    }

    /**
     * Converts a map to a Bundle: nested maps become Bundles, arrays become ArrayLists and numbers
     * doubles.
     */
    public static Bundle toBundle(@Nullable ReadableMap readableMap) {
        if (readableMap == null) {
            return null;
        }
        ReadableMapKeySetIterator iterator = readableMap.keySetIterator();
        Bundle bundle = new Bundle();
        while (iterator.hasNextKey()) {
            String key = iterator.nextKey();
            switch (readableMap.getType(key)) {
                case Null:
                    bundle.putString(key, null);
                    break;
                case Boolean:
                    bundle.putBoolean(key, readableMap.getBoolean(key));
                    break;
                case Number:
                    bundle.putDouble(key, readableMap.getDouble(key));
                    break;
                case String:
                    bundle.putString(key, readableMap.getString(key));
                    break;
                case Map:
                    bundle.putBundle(key, toBundle(readableMap.getMap(key)));
                    break;
                case Array:
                    bundle.putSerializable(key, toList(readableMap.getArray(key)));
                    break;
            }
        }
        return bundle;
    }

    private static @Nullable ArrayList<Object> toList(@Nullable ReadableArray readableArray) {
        if (readableArray == null) {
            return null;
        }
        ArrayList<Object> list = new ArrayList<>();
        for (int i = 0; i < readableArray.size(); i++) {
            switch (readableArray.getType(i)) {
                case Null:
                    list.add(null);
                    break;
                case Boolean:
                    list.add(readableArray.getBoolean(i));
                    break;
                case Number:
                    // React Native adds a whole number here as an Integer (2.0 becomes 2); this
                    // stub always adds a Double.
                    list.add(readableArray.getDouble(i));
                    break;
                case String:
                    list.add(readableArray.getString(i));
                    break;
                case Map:
                    list.add(toBundle(readableArray.getMap(i)));
                    break;
                case Array:
                    list.add(toList(readableArray.getArray(i)));
                    break;
            }
        }
        return list;
    }
}
