/*
 * Converts between JSON and android.net.Uri for Gson. FACTORY serves a new adapter for Uri or any
 * subclass, write emits the string form, and read accepts only a JSON string. Other tokens are
 * skipped whole and read as null.
 */
package com.lanmetra.thechurchapp.handlers.common;

import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * A {@link TypeAdapter} that reads a json string into an {@link Uri} and writes an Uri as its
 * string form.
 * <p/>
 * It is registered through {@link #FACTORY}.
 */
public class UriTypeAdapter extends TypeAdapter<Uri> {
    /**
     * Matches Uri and its subclasses, since the parsed Uri objects are of private subclasses.
     */
    public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
        @SuppressWarnings("unchecked")
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            if (!Uri.class.isAssignableFrom(type.getRawType())) {
                return null;
            }

            return (TypeAdapter<T>) new UriTypeAdapter();
        }
    };

    @Override
    public void write(JsonWriter out, Uri value) throws IOException {
        if (value == null) {
            out.nullValue();
        } else {
            out.value(value.toString());
        }
    }

    /**
     * An empty string reads as null, so a handler without a url has no feed uri.
     */
    @Override
    public Uri read(JsonReader in) throws IOException {
        JsonToken token = in.peek();
        if (token == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        if (token != JsonToken.STRING) {
            // Numbers, booleans, objects and arrays are consumed, so the surrounding document
            // keeps parsing.
            in.skipValue();
            return null;
        }
        String value = in.nextString().trim();
        // A value of only spaces trims to empty and reads as null; any other text goes to
        // Uri.parse as it is, with no format check here.
        return value.isEmpty() ? null : Uri.parse(value);
    }
}
