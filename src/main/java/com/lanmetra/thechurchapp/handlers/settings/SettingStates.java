/*
 * Collects the current setting values from settings rows into a flat list that serializes to JSON
 * for upload. The constructor walks each row's nested settings and keeps only those with a sapId
 * and a non-null value. For notification-channel toggles it substitutes a copy whose value is
 * combined with the app's master push setting, so the row objects themselves are left unchanged.
 * toJson serializes only @Expose fields with the boolean and setting adapters.
 */
package com.lanmetra.thechurchapp.handlers.settings;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.handlers.common.BooleanTypeAdapter;
import com.lanmetra.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class SettingStates {

    /**
     * Flattened settings in row order; only entries that pass the filters in the constructor are
     * added.
     */
    @Expose
    List<Setting> settings = new ArrayList<>();

    public SettingStates(List<SettingsRow> rows, String appKey) {
        // Built once per call and shared by every notification-channel setting in the loop.
        BooleanSetting masterSetting = SettingsHandler.getMasterSetting(appKey);
        for (SettingsRow row : rows) {
            if (row.settings == null) {
                continue;
            }

            for (Setting setting : row.settings) {
                // Nested settings without a sapId are skipped.
                if (!StringUtils.isNotEmpty(setting.sapId)) {
                    continue;
                }

                if (setting instanceof BooleanSetting && setting.featureType == Setting.FeatureType.NOTIFICATIONS_CHANNEL) {
                    if (setting.value != null || masterSetting.value != null) {
                        BooleanSetting copiedSetting = ((BooleanSetting) setting).copy();
                        setting = copiedSetting;
                        // A channel stays on only if the master is also on: channel true with
                        // master false gives false, so turning the master off reports every
                        // channel as off without touching the rows.
                        copiedSetting.setBooleanValue(copiedSetting.getBooleanValue() && masterSetting.getBooleanValue());
                    }
                }

                // Settings that still have no value are left out of the result.
                if (setting.value != null) {
                    settings.add(setting);
                }
            }
        }
    }

    public GsonBuilder createGsonBuilder() {
        return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().
                registerTypeAdapterFactory(BooleanTypeAdapter.FACTORY).
                registerTypeAdapterFactory(SettingTypeAdapter.FACTORY).
                serializeNulls();
    }

    public String toJson() {
        // An empty list yields null instead of a JSON object holding an empty list.
        return !settings.isEmpty() ? createGsonBuilder().create().toJson(this) : null;
    }
}
