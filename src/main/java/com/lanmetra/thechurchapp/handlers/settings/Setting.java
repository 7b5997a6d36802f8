/*
 * Base of the typed settings. Fields marked @Expose go through Gson, and the value can be stored
 * in the app's SharedPreferences under a key built from appKey and sapId, or from the feature
 * type. In the usual order of calls, createGsonBuilder lets a parse fill an existing object,
 * applySavedValue then lays the stored value over the parsed one, and saveValue writes a user's
 * change back.
 */
package com.lanmetra.thechurchapp.handlers.settings;

import android.content.SharedPreferences;

import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.common.BooleanTypeAdapter;
import com.lanmetra.util.StringUtils;

import java.lang.reflect.Type;

/**
 * One user or notification preference from the server feed. Its value may be saved locally, and a
 * saved value overrides the one the feed supplied (see {@link #applySavedValue()}). The concrete
 * class is chosen from the json "type" by {@link SettingTypeAdapter}.
 */
public class Setting {

    public enum FeatureType {
        // The synthetic push master switch; it is never sent by the feed.
        @SerializedName(value = "master", alternate = {"MASTER"})
        MASTER,
        // A switch for one notification channel, masked by the master switch when uploaded.
        @SerializedName(value = "notifications_channel", alternate = {"NOTIFICATIONS_CHANNEL"})
        NOTIFICATIONS_CHANNEL
    }

    /**
     * App key first (empty when null), then the identifier: appKey a1 with sapId x gives
     * setting_a1_x, and a master switch without an app key gives setting__MASTER.
     */
    private static final String PREFERENCE_KEY_FORMAT = "setting_%s_%s";

    /**
     * "bool", "string" or another type; written back so the setting reads back as the same class.
     */
    @Expose
    public String type;

    /**
     * Both spellings are accepted when reading; the first one is used when writing.
     */
    @Expose
    @SerializedName(value = "sapid", alternate = {"sapId"})
    public String sapId;

    @Expose
    @SerializedName(value = "appkey", alternate = {"appKey"})
    public String appKey;

    @Expose
    public FeatureType featureType;

    /**
     * Null until the feed or the user gives a value; settings without a value are not uploaded.
     */
    @Expose
    public Object value;

    public Setting() {
    }

    public GsonBuilder createBaseGsonBuilder() {
        // Only @Expose fields are read or written, in either direction.
        return new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .registerTypeAdapterFactory(BooleanTypeAdapter.FACTORY);
    }

    /**
     * The instance creator makes Gson fill this setting instead of a new one.
     */
    public GsonBuilder createGsonBuilder() {
        final Setting setting = this;
        return createBaseGsonBuilder()
                .registerTypeAdapter(getClass(), new InstanceCreator<Setting>() {
                    @Override
                    public Setting createInstance(Type type) {
                        return setting;
                    }
                });
    }

    /**
     * The key of the saved value: per app, then the sapId, or the feature type for a setting
     * without one (the master switch). Null when the setting has neither.
     */
    protected String getPreferenceKey() {
        String identifier = StringUtils.isNotEmpty(sapId) ? sapId : (featureType != null ? featureType.name() : null);
        if (identifier == null) {
            return null;
        }
        return String.format(PREFERENCE_KEY_FORMAT, appKey != null ? appKey : "", identifier);
    }

    /**
     * Replaces the value with the locally saved one, when there is one.
     */
    public void applySavedValue() {
        String key = getPreferenceKey();
        if (key == null) {
            return;
        }
        // The stored object keeps the type it was saved with: a Boolean from saveValue's boolean
        // branch, otherwise a String.
        Object savedValue = TheChurchApp.getPreferences().getAll().get(key);
        if (savedValue != null) {
            value = savedValue;
        }
    }

    /**
     * Saves the value locally; a null value removes the saved one.
     */
    public void saveValue() {
        String key = getPreferenceKey();
        if (key == null) {
            return;
        }
        SharedPreferences.Editor editor = TheChurchApp.getPreferences().edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value != null) {
            // Any other value is stored as its text, so a number 1 reads back as the string 1,
            // which BooleanSetting still treats as on.
            editor.putString(key, value.toString());
        } else {
            editor.remove(key);
        }
        // apply writes to disk in the background, but the in-memory preferences show the change at
        // once.
        editor.apply();
    }

    protected void copyTo(Setting setting) {
        // A shallow copy: both settings end up holding the same value reference.
        setting.type = this.type;
        setting.sapId = this.sapId;
        setting.appKey = this.appKey;
        setting.featureType = this.featureType;
        setting.value = this.value;
    }
}
