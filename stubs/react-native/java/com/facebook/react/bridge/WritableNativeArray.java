/*
 * Stand-in for React Native's com.facebook.react.bridge.WritableNativeArray, which in React Native
 * lives in native memory: here a plain Java list. Numbers are kept as Double, as JS numbers are.
 */
package com.facebook.react.bridge;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class WritableNativeArray implements WritableArray {

    private final List<Object> mValues = new ArrayList<>();

    public WritableNativeArray() {
    }

    @Override
    public void pushNull() {
        mValues.add(null);
    }

    @Override
    public void pushBoolean(boolean value) {
        mValues.add(value);
    }

    @Override
    public void pushDouble(double value) {
        mValues.add(value);
    }

    @Override
    public void pushInt(int value) {
        mValues.add((double) value);
    }

    @Override
    public void pushString(@Nullable String value) {
        mValues.add(value);
    }

    @Override
    public void pushArray(@Nullable ReadableArray array) {
        // Keeps the array itself, so later changes to it show here. React Native's takes only
        // native arrays and consumes the one pushed.
        mValues.add(array);
    }

    @Override
    public void pushMap(@Nullable ReadableMap map) {
        mValues.add(map);
    }

    @Override
    public int size() {
        return mValues.size();
    }

    @Override
    public boolean getBoolean(int index) {
        return (Boolean) mValues.get(index);
    }

    @Override
    public double getDouble(int index) {
        return (Double) mValues.get(index);
    }

    @Override
    public @Nullable String getString(int index) {
        return (String) mValues.get(index);
    }

    @Override
    public @Nullable ReadableArray getArray(int index) {
        return (ReadableArray) mValues.get(index);
    }

    @Override
    public @Nullable ReadableMap getMap(int index) {
        return (ReadableMap) mValues.get(index);
    }

    @Override
    public ReadableType getType(int index) {
        return WritableNativeMap.typeOf(mValues.get(index));
    }

    @Override
    public ArrayList<Object> toArrayList() {
        ArrayList<Object> list = new ArrayList<>();
        for (Object value : mValues) {
            list.add(WritableNativeMap.toJavaValue(value));
        }
        return list;
    }

    /** The array as JSON. */
    @Override
    public String toString() {
        StringBuilder json = new StringBuilder("[");
        for (Object value : mValues) {
            if (json.length() > 1) {
                json.append(',');
            }
            json.append(WritableNativeMap.toJson(value));
        }
        return json.append(']').toString();
    }
}
