/*
 * Gson adapter that reads and writes Setting values by their concrete subclass. The factory claims
 * Setting and all its subclasses. read buffers the whole object and picks BooleanSetting,
 * StringSetting or plain Setting from its "type" member. It then deserializes with a Gson built
 * from that instance's own base builder and calls applySavedValue on the result. write delegates
 * to the setting's own Gson builder using its runtime class.
 */
package com.lanmetra.thechurchapp.handlers.settings;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.lanmetra.util.StringUtils;

import java.io.IOException;

public class SettingTypeAdapter extends TypeAdapter<Setting> {
    public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
        @SuppressWarnings("unchecked")
        @Override
        public <T> TypeAdapter<T> create(final Gson gson, final TypeToken<T> type) {
            // Returning null tells Gson this factory does not handle the type, so other adapters
            // are tried.
            if (!Setting.class.isAssignableFrom(type.getRawType())) {
                return null;
            }

            return (TypeAdapter<T>)new SettingTypeAdapter(gson, type);
        }
    };

    private final Gson gson;

    public SettingTypeAdapter(Gson gson, TypeToken<?> type) {
        this.gson = gson;
    }

    private Setting createSettingForType(String type) {
        Setting setting;
        // A missing type defaults to a boolean toggle; any unrecognised type string falls back to
        // the base Setting.
        if (type == null || type.equals("bool")) {
            setting = new BooleanSetting();
        } else if (type.equals("string")) {
            setting = new StringSetting();
        } else {
            setting = new Setting();
        }
        return setting;
    }

    @Override
    public Setting read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }

        // The object is read fully into a tree first so its type member can be inspected before a
        // concrete class is chosen.
        JsonObject jsonObject = gson.getAdapter(JsonObject.class).read(in);
        String type = StringUtils.getString(jsonObject, "type");

        Setting setting = createSettingForType(type);
        if (setting != null) {
            GsonBuilder builder = setting.createBaseGsonBuilder();
            // A separate Gson is built from the chosen setting's builder instead of using the
            // outer gson, whose factory would hand the subclass straight back to this adapter.
            Gson uniqueGson = builder.create();
            setting = uniqueGson.fromJson(jsonObject, setting.getClass());
            setting.applySavedValue();
        }

        return setting;
    }

    @Override
    public void write(JsonWriter out, Setting setting) throws IOException {
        if (setting == null) {
            out.nullValue();
        }
        else {
            // Passing the runtime class makes subclass fields part of the output rather than only
            // those of Setting.
            setting.createGsonBuilder().create().toJson(setting, setting.getClass(), out);
        }
    }
}
