/*
 * Gson adapter that reads a JSON object into a SharingData; FACTORY supplies it for SharingData
 * and its subclasses. Reading parses the whole object into a tree and walks its items array. For
 * each item only the first entry of its actions array counts. That entry's handler decides what is
 * copied: body and url for defaultShare, or body for htmlShare.
 */
package com.lanmetra.util.actionsheet;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.StringUtils;

import java.io.IOException;

/**
 * Custom type adapter for {@link SharingData}.  The purpose of this adapter is
 * to pull out the values of the default share action body, url, and html body.
 */
public final class SharingDataTypeAdapter extends TypeAdapter<SharingData> {

    public final static TypeAdapterFactory FACTORY = new TypeAdapterFactory() {

        @SuppressWarnings("unchecked")
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type){
            // Returning null tells Gson this factory does not handle the type, so Gson tries its
            // other adapters.
            Class<?> rawType = type.getRawType();
            if (!SharingData.class.isAssignableFrom(rawType)) {
                return null;
            }

            return (TypeAdapter<T>) new SharingDataTypeAdapter(gson, type);
        }
    };

    private final Gson gson;

    /**
     * The type token is accepted but not stored; only the Gson instance is kept, to read the raw
     * JSON tree.
     */
    public SharingDataTypeAdapter(Gson gson, TypeToken<?> type){
        this.gson = gson;
    }

    @Override
    public void write(JsonWriter jsonWriter, SharingData data) {
        // This adapter does not write
    }

    @Override
    public SharingData read(JsonReader in) throws IOException {
        // A JSON null produces a null SharingData rather than an empty one.
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }

        SharingData result = new SharingData();
        // The object is read as a tree first, so keys can be tested with has() whatever their
        // order in the input.
        JsonObject jsonObject = gson.getAdapter(JsonObject.class).read(in);

        if (jsonObject != null && jsonObject.has("items")) {
            final JsonArray items = jsonObject.getAsJsonArray("items");

            if (items != null) {
                // Each match calls the setters again, so with two defaultShare items the later
                // item's values are the last ones set.
                for (JsonElement e : items) {
                    final JsonObject item = e.getAsJsonObject();

                    JsonArray actions = null;
                    JsonObject action = null;
                    String handler = null;

                    if (item.has("actions")) {
                        actions = item.getAsJsonArray("actions");
                    }

                    // An absent or empty actions array leaves handler null, and the item then
                    // matches neither branch below.
                    if (actions != null && actions.size() > 0){
                        action = actions.get(0).getAsJsonObject();
                    }

                    if (action != null) {
                        handler = StringUtils.getString(action, "handler");
                    }

                    // Comparing from the literal means a null handler gives false instead of
                    // throwing.
                    if ("defaultShare".equals(handler)){
                        result.setDefaultBody(StringUtils.getString(action, "body"));
                        result.setDefaultUrl(StringUtils.getString(action, "url"));
                    } else if ("htmlShare".equals(handler)){
                        result.setHtmlBody(StringUtils.getString(action, "body"));
                    }
                }
            }
        }

        return result;
    }
}
