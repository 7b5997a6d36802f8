/*
 * A Gson adapter factory for SettingsRow and its subclasses that wraps Gson's reflective reading.
 * Each row is buffered as a json tree, bound by a delegate that knows the setting types, and then
 * normalized. Writing goes straight to the delegate.
 */
package com.lanmetra.thechurchapp.handlers.settings;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Reads and writes {@link SettingsRow}s with their settings resolved through
 * {@link SettingTypeAdapter}, so a row's settings keep their concrete classes, and completes each
 * row that was read (see {@link SettingsRow#normalize()}).
 */
public class SettingsRowTypeAdapter extends TypeAdapter<SettingsRow> {
    public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
        @SuppressWarnings("unchecked")
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            // Returning null lets Gson ask the next factory for every other type.
            if (!SettingsRow.class.isAssignableFrom(type.getRawType())) {
                return null;
            }

            return (TypeAdapter<T>) new SettingsRowTypeAdapter(gson, type);
        }
    };

    private final Gson gson;
    private final TypeAdapter<SettingsRow> delegate;

    @SuppressWarnings("unchecked")
    public SettingsRowTypeAdapter(Gson gson, TypeToken<?> type) {
        this.gson = gson;
        // The handler's Gson plus the setting adapter; the delegate is the reflective adapter of
        // the row, which this factory is skipped for, while the row's fields still get every
        // adapter of that Gson (handlers, images, dates).
        Gson rowGson = gson.newBuilder().registerTypeAdapterFactory(SettingTypeAdapter.FACTORY).create();
        this.delegate = (TypeAdapter<SettingsRow>) rowGson.getDelegateAdapter(FACTORY, type);
    }

    @Override
    public void write(JsonWriter out, SettingsRow row) throws IOException {
        // No normalize here: a row is written exactly as it stands.
        delegate.write(out, row);
    }

    @Override
    public SettingsRow read(JsonReader in) throws IOException {
        // A json null is consumed and gives null instead of an empty row.
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }

        // The object is read whole with the outer Gson, then bound from that tree by the delegate.
        JsonElement tree = gson.getAdapter(JsonElement.class).read(in);
        SettingsRow row = delegate.fromJsonTree(tree);
        if (row != null) {
            row.normalize();
        }
        return row;
    }
}
