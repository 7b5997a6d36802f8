/*
 * Converts between JSON and java.net.URL for Gson. FACTORY matches URL itself, a final class, and
 * serves a new adapter each time. write emits the external form. read passes a trimmed JSON string
 * to the URL constructor, skips any other token, and logs and drops text that the constructor
 * rejects.
 */
package com.lanmetra.thechurchapp.handlers.common;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * A {@link TypeAdapter} that reads a json string into a {@link URL} and writes a URL as its
 * external form. A string that is not a valid URL reads as null instead of failing the whole
 * document.
 * <p/>
 * It is registered through {@link #FACTORY}.
 */
public class UrlTypeAdapter extends TypeAdapter<URL> {
    private static final String TAG = "UrlTypeAdapter";

    public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
        @SuppressWarnings("unchecked")
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            if (type.getRawType() != URL.class) {
                return null;
            }

            return (TypeAdapter<T>) new UrlTypeAdapter();
        }
    };

    @Override
    public void write(JsonWriter out, URL value) throws IOException {
        if (value == null) {
            out.nullValue();
        } else {
            out.value(value.toExternalForm());
        }
    }

    @Override
    public URL read(JsonReader in) throws IOException {
        JsonToken token = in.peek();
        if (token == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        if (token != JsonToken.STRING) {
            in.skipValue();
            return null;
        }
        String value = in.nextString().trim();
        if (value.isEmpty()) {
            return null;
        }
        try {
            // Unlike the Uri adapter, this checks the text: a bare host name with no scheme, or a
            // scheme with no protocol handler, is rejected here and the field reads as null.
            return new URL(value);
        } catch (MalformedURLException e) {
            Log.w(TAG, "Invalid url: " + value);
            return null;
        }
    }
}
