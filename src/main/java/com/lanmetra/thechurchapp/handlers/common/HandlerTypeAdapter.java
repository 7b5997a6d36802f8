/*
 * Reads and writes handler objects nested inside other handlers, choosing the concrete class at
 * read time. FACTORY creates an adapter only for the three base handler types and records which
 * one the field declares. read takes the value as a tree, lets the CreateHandler factories pick
 * and construct the class, then fills that instance through getHandlerAdapter. getHandlerAdapter
 * registers FACTORY again in the handler's own Gson, so deeper nesting recurses the same way.
 * Every handler read or written builds a new Gson.
 */
package com.lanmetra.thechurchapp.handlers.common;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * A {@link TypeAdapter} for nested handlers: fields and list elements declared as
 * {@link ActionHandler}, {@link NavigationHandler} or {@link ContentHandler}.
 * <p/>
 * Reading builds the concrete handler from the json object the way
 * {@link ActionHandler#CreateHandler(String)} does ({@code "type":"content"} makes a content
 * handler, otherwise {@link NavigationHandler#CreateHandler(JsonObject)} picks the class from
 * {@code "handler"}), then fills it with the handler's own Gson, so its subclass adapters apply.
 * Writing uses the handler's own Gson as well, and marks content handlers with
 * {@code "type":"content"} so they read back as content handlers.
 * <p/>
 * It is registered through {@link #FACTORY}.
 */
public class HandlerTypeAdapter extends TypeAdapter<ActionHandler> {
    private static final String JSON_KEY_TYPE = "type";
    private static final String JSON_VALUE_CONTENT = "content";

    /**
     * Only the declared base types are matched. A field declared as a concrete handler class is
     * left to the reflective adapter, and so is the handler a Gson is filling itself.
     */
    public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
        @SuppressWarnings("unchecked")
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            Class<?> rawType = type.getRawType();

            // Matching is by identity, not isAssignableFrom: a field of type NavigationHandler
            // matches, while one declared as DebugHandler does not.
            if (rawType != ActionHandler.class && rawType != NavigationHandler.class && rawType != ContentHandler.class) {
                return null;
            }

            return (TypeAdapter<T>) new HandlerTypeAdapter(gson, (Class<? extends ActionHandler>) rawType);
        }
    };

    /**
     * The Gson that requested this adapter; it only streams JSON trees in and out, so trees are
     * read and written with its settings.
     */
    private final Gson gson;
    /**
     * One of the three base types; read uses it to choose the content factory and to reject a
     * handler of the wrong kind.
     */
    private final Class<? extends ActionHandler> declaredType;

    public HandlerTypeAdapter(Gson gson, Class<? extends ActionHandler> declaredType) {
        this.gson = gson;
        this.declaredType = declaredType;
    }

    /**
     * The reflective adapter of the handler's own class in the handler's own Gson. That Gson's
     * instance creator returns the handler, so reading fills it; this factory is skipped for the
     * handler itself but still applies to handlers nested in it.
     */
    @SuppressWarnings("unchecked")
    private static TypeAdapter<ActionHandler> getHandlerAdapter(ActionHandler handler) {
        Gson handlerGson = handler.createGsonBuilder().registerTypeAdapterFactory(FACTORY).create();
        // Skipping past FACTORY matters when the handler's class is ActionHandler itself, as with
        // the fallback in read: plain getAdapter would return this adapter again and recurse
        // without end.
        return (TypeAdapter<ActionHandler>) handlerGson.getDelegateAdapter(FACTORY, TypeToken.get(handler.getClass()));
    }

    @Override
    public void write(JsonWriter out, ActionHandler value) throws IOException {
        if (value == null) {
            out.nullValue();
            return;
        }

        // The tree is built first, so the content marker can be added before anything reaches out.
        JsonElement tree = getHandlerAdapter(value).toJsonTree(value);
        // The marker is added only when the handler's own fields produced no type key, so a
        // serialized type value is never overwritten.
        if (value instanceof ContentHandler && tree.isJsonObject() && !tree.getAsJsonObject().has(JSON_KEY_TYPE)) {
            tree.getAsJsonObject().addProperty(JSON_KEY_TYPE, JSON_VALUE_CONTENT);
        }
        gson.getAdapter(JsonElement.class).write(out, tree);
    }

    /**
     * In a field or list declared as ActionHandler, a json object whose handler is unknown reads
     * as a plain ActionHandler (neither a navigation nor a content handler), so lists of actions
     * hold no null entries. For the other declared types it reads as null.
     */
    @Override
    public ActionHandler read(JsonReader in) throws IOException {
        // The whole value is consumed as a tree before anything is decided, so the reader always
        // ends up past it; a JSON string, number or array reads as null.
        JsonElement tree = gson.getAdapter(JsonElement.class).read(in);
        if (tree == null || !tree.isJsonObject()) {
            return null;
        }
        JsonObject jsonObject = tree.getAsJsonObject();

        ActionHandler handler = null;
        try {
            // Content fields go straight to the content factory; every other declared type goes
            // through the general factory.
            handler = declaredType == ContentHandler.class
                    ? ContentHandler.CreateHandler(jsonObject)
                    : ActionHandler.CreateHandler(jsonObject);
        } catch (Exception e) {
            // A handler name the factories cannot build is treated as unknown.
        }

        // isInstance also rejects a handler that was built as a different kind than the field
        // declares.
        if (handler == null || !declaredType.isInstance(handler)) {
            if (declaredType != ActionHandler.class) {
                return null;
            }
            handler = new ActionHandler();
        }

        // The handler name CreateHandler chose is kept over the json "handler" value, as in
        // ActionHandler.CreateHandler(String) (a browser item with a PDF content url stays "pdf").
        String handlerName = handler.getHandlerName();
        // Only the fields present in the JSON are assigned, so fields it lacks keep the values
        // CreateHandler gave the instance.
        getHandlerAdapter(handler).fromJsonTree(jsonObject);
        // When the factory chose no name, the name from the JSON stays.
        if (handlerName != null) {
            handler.setHandlerName(handlerName);
        }
        return handler;
    }
}
