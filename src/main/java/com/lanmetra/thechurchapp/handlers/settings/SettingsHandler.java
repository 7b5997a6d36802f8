/*
 * Navigation handler for a settings screen. It parses rows from the feed, puts a master push
 * toggle first when any row holds a notification-channel setting, and uploads changed setting
 * states. parseJson records the first JSON snapshot of those states. uploadSettings, called when
 * the fragment pauses, rebuilds that JSON, sends it only if it differs, and takes it as the new
 * baseline. The handler also caches its SettingsFragment and carries appKey and both URLs through
 * parcels.
 */
package com.lanmetra.thechurchapp.handlers.settings;

import android.os.Parcel;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.AsyncDataUploader.QueueItem;
import com.lanmetra.thechurchapp.api.FeedApi;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.handlers.app.AppHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.ActionType;
import com.lanmetra.thechurchapp.handlers.table.TableHandler;
import com.lanmetra.thechurchapp.s_BCR84X.R;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.PushUtil;
import com.lanmetra.util.StringUtils;

import java.util.List;

public class SettingsHandler extends NavigationHandler {

    /**
     * Starts the master toggle from whether push is registered for this app key, then lets
     * applySavedValue adjust it; a new instance is returned on each call.
     */
    public static BooleanSetting getMasterSetting(String appKey) {
        boolean registered = PushUtil.isPushRegistered(new AppHandler(appKey));
        BooleanSetting setting = new BooleanSetting(registered);
        setting.featureType = Setting.FeatureType.MASTER;
        setting.appKey = appKey;
        setting.applySavedValue();
        return setting;
    }

    // computed properties - these do not need to be serialized
    public boolean isPushNotificationsEnabled = false;
    /**
     * Set by parseJson when a notification-channel row is present; it also chooses POST over PUT
     * for uploads.
     */
    public boolean hasNotificationSettings = false;
    /**
     * When false, the fragment ignores taps on every switch except the master; parseJson derives
     * it from the system flag and the master value.
     */
    public boolean itemsEnabled = true;

    @Expose
    public String updateUrl;

    @Expose
    @SerializedName("appkey")
    public String appKey;

    @Expose
    @SerializedName("push_token_url")
    public String pushTokenUrl;

    @Expose
    @SerializedName("items")
    public List<SettingsRow> tableRows;

    /**
     * Baseline JSON used for change detection; it stays null until a parse with rows, and is
     * replaced whenever uploadSettings sees a change.
     */
    private String initialSettingStatesJson;

    protected SettingsFragment fragment = null;

    public SettingsHandler() {
        super();
        this.type = ActionType.Settings;
    }

    public AppHandler getAssociatedAppHandler() {
        if (appKey == null) return null;
        AppHandler appHandler = new AppHandler(appKey);
        appHandler.setPushTokenUrl(pushTokenUrl);
        return appHandler;
    }

    @Override
    public boolean parseJson(String json) {
        boolean success = super.parseJson(json);
        if (success) {
            if (tableRows != null) {
                for (SettingsRow row : tableRows) {
                    // Only the top-level setting of each row is checked here, not the nested
                    // settings.
                    if (row.setting != null && row.setting.featureType == Setting.FeatureType.NOTIFICATIONS_CHANNEL) {
                        hasNotificationSettings = true;
                        break;
                    }
                }
            }
            if (hasNotificationSettings) {
                if (StringUtils.isEmpty(updateUrl)) {
                    // fall back to the default settings URL if no update URL is provided
                    updateUrl = FeedApi.getInstance().getSettingsUrl();
                }

                BooleanSetting masterSetting = getMasterSetting(appKey);
                // Index 0 puts the master toggle at the head of the list.
                this.tableRows.add(0, new SettingsRow(masterSetting));
                // This master setting takes precedence over others below in the hierarchy
                itemsEnabled = isPushNotificationsEnabled && masterSetting.getBooleanValue();
            }
            // Only the first successful parse with rows sets the baseline; later parses keep the
            // existing one.
            if (tableRows != null && initialSettingStatesJson == null) {
                initialSettingStatesJson = getSettingStatesJson();
            }
        }
        return success;
    }

    private String getSettingStatesJson() {
        if (tableRows != null) {
            SettingStates settingStates = new SettingStates(tableRows, appKey);
            return settingStates.toJson();
        }

        return null;
    }

    @Override
    public boolean loadData() {
        // The system notification flag is refreshed on every load, before the feed request starts.
        isPushNotificationsEnabled = PushUtil.areSystemNotificationsEnabled();
        return super.loadData(getFeedSource());
    }

    public void uploadSettings() {
        // Only upload settings if they have changed.
        String settingStatesJson = getSettingStatesJson();
        // Change detection compares hash codes of the two JSON strings; null JSON, produced when
        // no setting has a value, counts as 0.
        int hashCode = settingStatesJson != null ? settingStatesJson.hashCode() : 0;
        int initialHashCode = initialSettingStatesJson != null ? initialSettingStatesJson.hashCode() : 0;
        if (hashCode == initialHashCode) {
            return;
        }
        // The baseline moves before the request is queued, and the item is not retryable, so a
        // failed upload is not sent again on the next pause unless the values change.
        initialSettingStatesJson = settingStatesJson;

        if (updateUrl != null) {
            QueueItem queueItem = new QueueItem();
            queueItem.authId = authProviderId;
            queueItem.body = settingStatesJson;
            queueItem.retryable = false;
            queueItem.url = updateUrl;
            queueItem.listener = new QueueItem.QueueItemListener() {
                @Override
                public void onQueueItemComplete(QueueItem item, byte[] content) {
                    TableHandler default_settings = new TableHandler();
                    // A response body is parsed as a table and its navigation items are
                    // dispatched; an empty or unparsable body is ignored.
                    if (content != null && default_settings.safeParseJson(new String(content))) {
                        default_settings.dispatchNavigationItems();
                    }
                }

                @Override
                public void onQueueItemFailed(QueueItem item, byte[] content) {
                    // Failure only shows a generic error toast; the baseline has already been
                    // updated.
                    AppUtil.showAppToast(TheChurchApp.getAppContext().getResources().getString(R.string.error_something_went_wrong));
                }
            };

            if (hasNotificationSettings) {
                queueItem.method = "POST";
            } else {
                queueItem.method = "PUT";
            }
            queueItem.transmit();
        }
    }

    @Override
    public HandlerFragment getFragment() {
        // Created lazily and reused until resetFragment clears it.
        if (fragment == null) {
            fragment = new SettingsFragment(this);
        }
        return fragment;
    }

    @Override
    public void resetFragment() {
        fragment = null;
    }

    @Override
    public Class<?> getTargetActivityClass() {
        return SettingsActivity.class;
    }

    @Override
    public GsonBuilder createBaseGsonBuilder() {
        // Adds the row adapter so that tableRows are read through SettingsRowTypeAdapter.
        GsonBuilder builder = super.createBaseGsonBuilder().
                registerTypeAdapterFactory(SettingsRowTypeAdapter.FACTORY);

        return builder;
    }

    @Override
    public String getTitle() {
        if (getHeaderStyle() == Header.HeaderStyle.ICON && this.header.getItem(0) != null) {
            // Icon headers take their title from the first header item, when there is one.
            return this.header.getItem(0).getName();
        }
        return super.getTitle();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only appKey, pushTokenUrl and updateUrl are written after the base state, and
        // readFromParcel reads them in the same order; rows are not parcelled.
        super.writeToParcel(dest, flags);
        dest.writeString(appKey);
        dest.writeString(pushTokenUrl);
        dest.writeString(updateUrl);
    }

    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        this.appKey = in.readString();
        this.pushTokenUrl = in.readString();
        this.updateUrl = in.readString();
    }

    @Override
    public void clearData() {
        super.clearData();
        // Rows are dropped, while the baseline JSON is kept.
        this.tableRows = null;
    }
}
