/*
 * Converts a JSON object of named color palettes into a ColorPaletteMap and back, and lets one
 * entry stand for another through a "colors" template string. FACTORY hands this adapter to Gson
 * for ColorPaletteMap and its subclasses. read parses the whole object first, builds every
 * object-valued entry as a ColorPalette, then resolves template entries to palettes already built.
 * write emits a "{{colors:name}}" string for each entry whose name has a non-empty target in the
 * map's template mapping, and the full palette for the rest, using a Gson that only honors @Expose
 * fields.
 */
package com.lanmetra.thechurchapp.handlers.common;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.dataObjects.ColorPaletteMap;
import com.lanmetra.util.StringUtils;

import java.io.IOException;
import java.util.Map;

/**
 * A {@link TypeAdapter} that reads and writes a json color palette map as a {@link ColorPaletteMap}.
 * <p/>
 * It is registered through {@link #FACTORY}.
 */
public class ColorPaletteMapTypeAdapter extends TypeAdapter<ColorPaletteMap> {
    /**
     * Returns null for any type not assignable to ColorPaletteMap, which tells Gson to try its
     * next factory; otherwise it builds an adapter bound to the requested type token.
     */
    public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
        @SuppressWarnings("unchecked")
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            Class<?> rawType = type.getRawType();

            if (!ColorPaletteMap.class.isAssignableFrom(rawType)) {
                return null;
            }

            TypeAdapter<?> delegate = gson.getDelegateAdapter(this, type);
            return (TypeAdapter<T>) new ColorPaletteMapTypeAdapter(gson, type, delegate);
        }
    };

    private final Gson gson;
    /**
     * The type this adapter was created for; read only fills the map when this is exactly
     * ColorPaletteMap, so a subclass token gets back an empty ColorPaletteMap.
     */
    private final TypeToken<?> typeToken;

    public ColorPaletteMapTypeAdapter(Gson gson, TypeToken<?> typeToken, TypeAdapter<?> delegateAdapter) {
        this.gson = gson;
        this.typeToken = typeToken;
    }

    @Override
    public void write(JsonWriter out, ColorPaletteMap value) throws IOException {
        if (value == null) {
            out.nullValue();
        } else {
            // Maps an entry name to the palette name it stands for; for example "topBar" ->
            // "theme" makes write emit "topBar": "{{colors:theme}}" instead of the palette body.
            Map<String, String> templateMapping = value.getTemplateMapping();
            out.beginObject();
            // A Gson separate from the field of the same name, set to exclude fields without
            // @Expose, so only exposed ColorPalette fields reach the output.
            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            for (Map.Entry<String, ColorPalette> entry : value.entrySet()) {
                String name = entry.getKey();
                try {
                    out.name(name);

                    String definedColor = templateMapping.get(name);
                    if (StringUtils.isNotEmpty(definedColor)) {
                        out.value(String.format("{{colors:%s}}", definedColor));
                    } else {
                        gson.toJson(entry.getValue(), ColorPalette.class, out);
                    }
                } catch (Exception ignored) {
                }
            }
            out.endObject();
        }
    }

    @Override
    public ColorPaletteMap read(JsonReader in) throws IOException {
        // A JSON null is consumed and yields a null map rather than an empty one.
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }

        // Reads the whole value into a tree first because template entries can only be resolved
        // once every palette in the object has been built.
        JsonElement tree = gson.getAdapter(JsonObject.class).read(in);

        ColorPaletteMap paletteMap = new ColorPaletteMap();
        JsonObject o = tree.isJsonObject() ? tree.getAsJsonObject() : null;
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        if (o != null && typeToken.getRawType() == ColorPaletteMap.class) {
            // Create or copy instances of colors
            for (Map.Entry<String, JsonElement> entry : o.entrySet()) {
                // First pass: only object values become palettes; string values, which hold
                // templates, are left for the second pass.
                if (entry.getKey() instanceof String && entry.getValue() instanceof JsonObject) {
                    paletteMap.put(entry.getKey().toString(), gson.fromJson((JsonObject) entry.getValue(), ColorPalette.class));
                }
            }

            // Resolve color name template helpers
            for (Map.Entry<String, JsonElement> entry : o.entrySet()) {
                // Second pass: each entry is read as a string and its "colors" template name
                // extracted; if that name matches a palette in the map, this entry is mapped to
                // the same ColorPalette instance rather than a copy.
                String name = entry.getKey() instanceof String ? entry.getKey().toString() : null;
                String colorName = StringUtils.getJsonString(o, name);
                colorName = StringUtils.extractTemplateName(colorName, "colors");
                // Resolved entries are put back into paletteMap, so a template that points at
                // another template entry resolves only when that entry was handled earlier in this
                // loop.
                if (StringUtils.isNotEmpty(colorName) && paletteMap.get(colorName) != null) {
                    paletteMap.put(name, paletteMap.get(colorName));
                }
            }
        }
        return paletteMap;
    }
}
