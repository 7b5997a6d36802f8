/*
 * A TableRow extended with a row style and its settings. It is read from json through
 * SettingsRowTypeAdapter, which calls normalize on every row, so a row read that way has both
 * setting fields and a style filled in.
 */
package com.lanmetra.thechurchapp.handlers.settings;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.table.TableRow;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of the Settings screen: a navigation row, a switch, a section header or a text input
 * row holding up to two string settings. {@link #setting} is the row's main setting and
 * {@link #settings} all of its settings; {@link #normalize()} keeps the two consistent.
 */
public class SettingsRow extends TableRow {

    public enum RowStyle {
        /**
         * Each constant reads from its lowercase name or the listed alternates, and is written as
         * the lowercase name.
         */
        @SerializedName(value = "none", alternate = {"NONE"})
        NONE,
        @SerializedName(value = "switch", alternate = {"SWITCH"})
        SWITCH,
        @SerializedName(value = "header", alternate = {"HEADER"})
        HEADER,
        @SerializedName(value = "text_input", alternate = {"textInput", "TEXT_INPUT"})
        TEXT_INPUT,
        @SerializedName(value = "navigation", alternate = {"NAVIGATION"})
        NAVIGATION
    }

    @Expose
    public RowStyle style;

    @Expose
    public Setting setting;

    @Expose
    public List<Setting> settings;

    /**
     * When set, the row's second line is the app instance constant of this key instead of the
     * alternative text.
     */
    @Expose
    public String sapPropertyKey;

    public SettingsRow() {
        super();
    }

    public SettingsRow(Setting setting) {
        super();
        this.setting = setting;
        // Normalizing here turns the setting into a one-element settings list and takes the style
        // from the setting's class.
        normalize();
    }

    /**
     * Fills in what the row's json may leave out: the main setting is the first of the settings
     * and the settings hold at least the main setting, and a missing style follows from the
     * settings or the handler.
     */
    public void normalize() {
        // With settings [a, b] and no setting, setting becomes a; when both fields are given,
        // neither is checked against the other.
        if (setting == null && settings != null && !settings.isEmpty()) {
            setting = settings.get(0);
        }
        if (settings == null && setting != null) {
            settings = new ArrayList<>();
            settings.add(setting);
        }
        if (style == null) {
            // The setting's class is checked before the handler, so a switch row that also has a
            // navigation handler stays a switch.
            if (setting instanceof BooleanSetting) {
                style = RowStyle.SWITCH;
            } else if (setting instanceof StringSetting) {
                style = RowStyle.TEXT_INPUT;
            } else if (getHandler() instanceof NavigationHandler) {
                style = RowStyle.NAVIGATION;
            } else {
                style = RowStyle.NONE;
            }
        }
    }

    /**
     * The local cache key of the row's best thumbnail for the given size, or null.
     */
    public String getOptimalKey(int width, int height, String kind) {
        // Looks only at the image set, without TableRow.getOptimalImageSpec's thumbnail URL
        // fallback, so a row with just a thumbnail URL gives null.
        ImageSet.ImageSpec spec = images != null ? images.getOptimalImageSpec(width, height, kind) : null;
        return spec != null ? spec.key : null;
    }
}
