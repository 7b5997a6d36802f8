/*
 * Lets Gson read booleans from the loose forms found in feeds. FACTORY returns this adapter for
 * both Boolean and boolean, so one registration covers both. read branches on the next json token,
 * and text values go through parseString, which tries words first and numbers second.
 */
package com.lanmetra.thechurchapp.handlers.common;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * A {@link TypeAdapter} for boolean and Boolean values that also accepts the forms feeds use for
 * them: numbers (0 is false, anything else true) and strings ("true", "yes", "1" and the like).
 * <p/>
 * It is registered through {@link #FACTORY}.
 */
public class BooleanTypeAdapter extends TypeAdapter<Boolean> {
    public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
        @SuppressWarnings("unchecked")
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            Class<?> rawType = type.getRawType();

            // Returning null tells Gson this factory does not handle the type, so other types keep
            // their own adapters.
            if (rawType != Boolean.class && rawType != boolean.class) {
                return null;
            }

            return (TypeAdapter<T>) new BooleanTypeAdapter();
        }
    };

    @Override
    public void write(JsonWriter out, Boolean value) throws IOException {
        // A null Boolean is written as json null.
        out.value(value);
    }

    /**
     * Null stays null, so a primitive field keeps its default value.
     */
    @Override
    public Boolean read(JsonReader in) throws IOException {
        JsonToken token = in.peek();
        switch (token) {
            case NULL:
                in.nextNull();
                return null;
            case BOOLEAN:
                return in.nextBoolean();
            case NUMBER:
                // Any non-zero number counts as true, so 0.5 and -1 read as true and only 0 reads
                // as false.
                return in.nextDouble() != 0;
            case STRING:
                return parseString(in.nextString());
            default:
                // Arrays and objects are not booleans; they are skipped and read as null.
                in.skipValue();
                return null;
        }
    }

    private static Boolean parseString(String value) {
        String s = value.trim().toLowerCase();
        // A blank string counts as no value, like json null.
        if (s.isEmpty()) {
            return null;
        }
        // Word forms are checked first, so "Yes" and " ON " read as true once trimmed and
        // lower-cased.
        if (s.equals("true") || s.equals("yes") || s.equals("y") || s.equals("on")) {
            return true;
        }
        if (s.equals("false") || s.equals("no") || s.equals("n") || s.equals("off")) {
            return false;
        }
        try {
            // "0" and "0.0" read as false, while "1" and "2" read as true.
            return Double.parseDouble(s) != 0;
        } catch (NumberFormatException e) {
            // Any other text, such as "maybe", reads as false, not null.
            return false;
        }
    }
}
