/*
 * Sends JSON HTTP requests in the background and keeps the ones that cannot go out yet in a queue
 * saved to shared preferences, so they survive a restart. A caller builds a QueueItem through
 * upload or queueMetric, and uploadItem either sends it at once or, when offline, stores it in the
 * queue by its queueId. While a keyed request is in flight it is also held in the saved
 * transmitData map, and the constructor moves any leftovers from that map back into the queue.
 * Failed retryable items are queued again, and transmitQueuedItems resends the whole queue,
 * including after a successful auth refresh reported through the local broadcast receiver.
 */
package com.lanmetra.thechurchapp.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.auth.AuthProvider;
import com.lanmetra.thechurchapp.dataObjects.MetricData;
import com.lanmetra.thechurchapp.dataObjects.MetricsRequestData;
import com.lanmetra.util.Analytics;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.FormatUtil;
import com.lanmetra.util.GuestTokenManager;
import com.lanmetra.util.Logger;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.UrlUtils;
import com.lanmetra.util.http.DownloadCallback;
import com.lanmetra.util.http.HttpOptions;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Single-element enum used as the process-wide instance; its constructor runs once, on first use,
 * and loads the saved state.
 */
public enum AsyncDataUploader {
    INSTANCE;

    private final static String TAG = "AsyncDataUploader";
    /**
     * Preference keys for the saved JSON of the pending queue and of the in-flight map.
     */
    private final static String ASYNC_DATA_QUEUE = "AsyncDataQueue";
    private final static String ASYNC_TRANSMIT_DATA = "AsyncTransmitData";
    /**
     * Keys in the no-backup preferences that hold the last reported value of each device status
     * metric, compared by queueMetricIfChanged.
     */
    private final static String KEY_SAVED_STATUS_NOTIFICATION_PERMISSION = "saved_status_notification_permission";
    private final static String KEY_SAVED_STATUS_POWER_SAVER_MODE = "saved_status_power_saver_mode";
    private final static String KEY_SAVED_STATUS_RESTRICT_BACKGROUND = "saved_status_restrict_background";
    private final static String STATUS_DISABLED = "disabled";
    private final static String STATUS_ENABLED = "enabled";
    private final static String STATUS_WHITELISTED = "whitelisted";

    /**
     * Items waiting to be sent, in the order they were added; queueItem merges an item into an
     * existing entry with the same queueId instead of adding a second one.
     */
    private ArrayList<QueueItem> queue;
    /**
     * Requests with a non-empty queueId that have been sent but not yet answered, keyed by
     * queueId, so a new send with the same key replaces the entry.
     */
    private HashMap<String, QueueItem> transmitData;

    /**
     * One request; with the Expose-only Gson used here, inProgress, hadAuthorization and listener
     * are not written to JSON and are lost when an item is reloaded from preferences.
     */
    public static class QueueItem {
        public interface QueueItemListener {
            void onQueueItemComplete(QueueItem item, byte[] data);

            void onQueueItemFailed(QueueItem item, byte[] failureData);
        }

        @Expose public String url;
        @Expose public String method;
        @Expose public String body;
        @Expose public String queueId;
        /**
         * Stays true for items built with the no-argument constructor; with false, handleFailure
         * tells the listener instead of queuing the item again.
         */
        @Expose public boolean retryable = true;
        /**
         * Creation time in milliseconds, compared to decide which of two items with the same
         * queueId is newer.
         */
        @Expose public long timestamp;
        /**
         * Id of the auth provider whose headers are added; a null value also turns off the auth
         * refresh on retryable error codes.
         */
        @Expose public String authId;

        private boolean inProgress;
        /**
         * Recorded at send time so the failure analytics can report whether an Authorization
         * header went out.
         */
        private boolean hadAuthorization;
        public QueueItemListener listener;

        public QueueItem() {
        }

        public QueueItem(String url, String body, String queueKey, boolean retryable) {
            this.url = url;
            this.method = "POST"; // this is the default; but can be overriden by the caller prior to transmitting
            this.body = body;
            this.queueId = queueKey;
            this.retryable = retryable;
            this.timestamp = System.currentTimeMillis();
        }

        /**
         * Builds the HTTP options, adds auth headers, marks the item as in flight and starts a
         * download whose callback clears the mark and sends the outcome to the listener,
         * handleFailure or refreshAuthAndRetry.
         */
        public void transmit() {
            // check for a body -or- allow DELETE requests
            if (body == null && !"DELETE".equals(method)) {
                // Items that return here are neither sent nor queued again, and
                // transmitQueuedItems still clears them from the queue.
                return;
            }

            HttpOptions httpOptions = new HttpOptions();
            httpOptions.useCache = false;
            httpOptions.contentType = "application/json";
            httpOptions.method = method;
            // getBytes uses the platform default charset.
            httpOptions.body = body != null ? body.getBytes() : null;

            if (body != null) {
                Logger.log(TAG, "Uploading: " + body);
            }

            // look for an auth provider with a matching name or URL so that we can add headers and authenticate later
            AuthProvider authProvider = GuestTokenManager.instance.getAppStack().getCurrent().getAuthManager().getProviderById(authId);
            if (authProvider != null) {
                if (authProvider.isAllowedUrl(this.url)) {
                    // This replaces any headers set so far with the provider's own, but only for
                    // URLs that provider accepts.
                    httpOptions.headers = authProvider.getHeaders();
                }
            }

            // if the user is logged in SAP auth headers
            AuthProvider currentProvider = GuestTokenManager.instance.getAppStack().getBaseInstance().getAuthManager().getDefaultProvider();
            if (currentProvider != null) {
                if (currentProvider.isAllowedUrl(url)) {
                    // The result of addAuthorizationHeader becomes the header map, built from
                    // whatever the block above set.
                    httpOptions.headers = TheChurchApp.addAuthorizationHeader(httpOptions.headers);
                }
            }

            this.hadAuthorization = TheChurchApp.containsAuthorization(httpOptions.headers);

            // track this guy!
            if (StringUtils.isNotEmpty(queueId)) {
                // Saving before the download starts means a process killed mid-request leaves this
                // entry behind, and the constructor then moves it back into the queue.
                getInstance().getTransmitData().put(queueId, this);
                getInstance().saveTransmitData();
            }

            DownloadCallback downloadCallback = new DownloadCallback() {
                @Override
                public void onResponse(byte[] response, int responseCode, Map<String, String> headers, boolean isError, boolean isLocal) {
                    // remove from transmitData
                    if (StringUtils.isNotEmpty(queueId)) {
                        // Each callback path clears the in-flight entry first, so a reload will
                        // not resend a request that already got an answer.
                        getInstance().getTransmitData().remove(queueId);
                        AsyncDataUploader.getInstance().saveTransmitData();
                    }
                    if (FormatUtil.isErrorCode(responseCode)) {
                        // Only codes FormatUtil treats as retryable, on items tied to an auth
                        // provider, go through the auth refresh; everything else is a plain
                        // failure.
                        if (FormatUtil.isRetryableCode(responseCode) && authId != null) {
                            String idsString = FormatUtil.getValueIgnoreCase("sap_login_provider_ids", headers);
                            List<String> providerIds = null;
                            if (StringUtils.isNotEmpty(idsString)) {
                                // The header holds comma-separated provider ids, e.g. "a,b" gives
                                // [a, b]; spaces are not trimmed, and a missing or empty header
                                // passes null.
                                providerIds = Arrays.asList(idsString.split(","));
                            }
                            refreshAuthAndRetry(providerIds, responseCode);
                        } else {
                            handleFailure(response, responseCode, null);
                        }
                    } else {
                        Logger.log(TAG, "Succeeded in uploading to: " + QueueItem.this.url);

                        QueueItemListener l = QueueItem.this.listener;
                        if (l != null) {
                            l.onQueueItemComplete(QueueItem.this, response);
                        }
                    }
                }

                @Override
                public void onError(Exception e) {
                    // remove from transmitData
                    if (StringUtils.isNotEmpty(queueId)) {
                        getInstance().getTransmitData().remove(queueId);
                        AsyncDataUploader.getInstance().saveTransmitData();
                    }
                    // Transport errors have no response code, so 0 is reported.
                    handleFailure(null, 0, e);
                }

                @Override
                public void onCancel() {
                    // remove from transmitData
                    if (StringUtils.isNotEmpty(queueId)) {
                        getInstance().getTransmitData().remove(queueId);
                        AsyncDataUploader.getInstance().saveTransmitData();
                    }
                }
            };

            GuestTokenManager.createDownloader(downloadCallback).download(url, null, httpOptions);
        }

        /**
         * Queues the item again when it has a queueId and is retryable, otherwise tells the
         * listener; in both cases it then logs an analytics event and a log line.
         */
        public void handleFailure(byte[] responseData, int responseCode, Exception e) {
            // queue the request up (if it has a queueId and is retryable)
            boolean willRetry = false;
            if (StringUtils.isNotEmpty(queueId) && retryable) {
                AsyncDataUploader.getInstance().queueItem(this);
                willRetry = true;
            } else {
                QueueItemListener l = listener;
                if (l != null)
                    l.onQueueItemFailed(QueueItem.this, responseData);
            }

            boolean willRetryFlag = willRetry;
            // With no exception the description is the code in decimal, e.g. 503 gives "503";
            // onError passes 0 as the code.
            String errorDescription = e != null ? e.getLocalizedMessage() : String.format(Locale.US, "%d", responseCode);

            Analytics.INSTANCE.logAnalyticsEvent("uploader_error", new HashMap<String, Object>() {{
                put("error_code", responseCode);
                put("error_description", errorDescription);
                put("url", QueueItem.this.url);
                put("method", method != null ? QueueItem.this.method : "");
                put("queue_id", queueId != null ? queueId : "");
                put("will_retry", willRetryFlag);
                put("request_had_authorization", hadAuthorization);
            }});

            Logger.log(TAG, String.format("Failed in uploading to: %s, reason: %s, will retry: %s", this.url, errorDescription, willRetry ? "yes" : "no"));
        }

        /**
         * The inProgress flag makes this run at most once per item instance. It is never cleared,
         * so a later retryable error on the same object skips the refresh and is handled as a
         * plain failure. When no provider is found, the failure is handled the same way.
         */
        private void refreshAuthAndRetry(List<String> newProviderIds, int responseCode) {
            if (inProgress) {
                handleFailure(null, responseCode, null);
                return;
            }
            inProgress = true;
            AuthProvider authProvider = GuestTokenManager.instance.getAppStack().getCurrent().getAuthManager().getProviderById(authId);

            if (authProvider != null) {
                // re-authenticate if the user has a SAP token; the request itself is reported as failed
                AsyncDataUploader.getInstance().registerAuthReceiver();
                if (ApplicationInstance.getCurrentInstance().getAppUser().getSapToken() != null) {
                    authProvider.authenticate(null, newProviderIds, false, null, GuestTokenManager.instance.getAppStack().getAuthenticatedInstance());
                }
            }
            handleFailure(null, responseCode, null);
        }
    }

    /**
     * Loads both saved collections and falls back to empty ones when nothing is saved or the queue
     * fails to parse, then moves any requests that were in flight at the last shutdown into the
     * queue and saves both.
     */
    private AsyncDataUploader() {
        // this is the 'INSTANCE' constructor...
        loadQueue();
        if (this.queue == null) {
            this.queue = new ArrayList<QueueItem>();
        }

        loadTransmitData();
        if (this.transmitData == null) {
            this.transmitData = new HashMap<String, QueueItem>();
        }

        if (!transmitData.isEmpty()) {
            for (QueueItem item : transmitData.values()) {
                // Added without the queueId merge that queueItem applies.
                queue.add(item);
            }
            transmitData.clear();
            // Both are saved so the preferences match memory; saving only the queue would load the
            // same entries into the queue again on the next start.
            saveTransmitData();
            saveQueue();
        }
    }

    /**
     * Returns the live list, not a copy; changes made through it are written only on the next
     * saveQueue.
     */
    public ArrayList<QueueItem> getQueue() {
        return queue;
    }

    public HashMap<String, QueueItem> getTransmitData() {
        return transmitData;
    }

    public static AsyncDataUploader getInstance() {
        return INSTANCE;
    }

    private void loadQueue() {
        SharedPreferences appSettings = TheChurchApp.getPreferences();
        String json = appSettings.getString(ASYNC_DATA_QUEUE, null);

        Type listType = new TypeToken<ArrayList<QueueItem>>() {
        }.getType();
        try {
            // A parse failure leaves queue null, which the constructor replaces with an empty list
            // that the next save writes over the bad JSON.
            this.queue = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(json, listType);
        } catch (Exception h) {
            Analytics.INSTANCE.logAnalyticsEvent("uploader_error_loadqueue", new HashMap<String, Object>() {{
                put("error_description", h != null && h.getLocalizedMessage() != null ? h.getLocalizedMessage() : "");
            }});
        }
    }

    private void loadTransmitData() {
        SharedPreferences appSettings = TheChurchApp.getPreferences();
        String json = appSettings.getString(ASYNC_TRANSMIT_DATA, null);
        Type listType = new TypeToken<HashMap<String, QueueItem>>() {
        }.getType();
        // Parse errors here are not caught and propagate out of the constructor.
        this.transmitData = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(json, listType);
    }

    private void registerAuthReceiver() {
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).registerReceiver(AUTH_PROVIDER_RECEIVER, new IntentFilter("authProviderEvent"));
    }

    private void saveQueue() {
        String json = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(this.queue);
        SharedPreferences appSettings = TheChurchApp.getPreferences();
        SharedPreferences.Editor prefsEditor = appSettings.edit();
        prefsEditor.putString(ASYNC_DATA_QUEUE, json);
        // commit writes synchronously, so the saved queue is current before the method returns.
        prefsEditor.commit();
    }

    private void saveTransmitData() {
        String json = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(this.transmitData);
        SharedPreferences appSettings = TheChurchApp.getPreferences();
        SharedPreferences.Editor prefsEditor = appSettings.edit();
        prefsEditor.putString(ASYNC_TRANSMIT_DATA, json);
        prefsEditor.commit();
    }

    /**
     * Runs when the network is reported available or some request is still in flight; it sends
     * every queued item, then empties and saves the queue, so items that fail later come back only
     * when handleFailure queues them again.
     */
    public static void transmitQueuedItems() {
        if (UrlUtils.isNetworkAvailable() || !getInstance().getTransmitData().isEmpty()) {
            ArrayList<QueueItem> queue = getInstance().queue;
            for (QueueItem queueItem : queue) {
                queueItem.transmit();
            }
            queue.clear();
            getInstance().saveQueue();
        }
    }

    private void unregisterAuthReceiver() {
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).unregisterReceiver(AUTH_PROVIDER_RECEIVER);
    }

    /**
     * A null URL is ignored; the new item gets the current time as its timestamp and POST as its
     * method.
     */
    public static void upload(String urlString, String data, String queueKey, boolean retryable) {
        if (urlString != null) {
            getInstance().uploadItem(new QueueItem(urlString, data, queueKey, retryable));
        }
    }

    /**
     * Online, the item is sent at once and an older queued copy with the same queueId is removed
     * so a later flush does not resend stale data; offline, only items with a non-null queueId are
     * queued and the rest are dropped.
     */
    private void uploadItem(QueueItem queueItem) {
        if (this.queue == null) {
            this.queue = new ArrayList<QueueItem>();
        }

        if (UrlUtils.isNetworkAvailable()) {
            // if the queue already contains an item with the same queue ID and that item is older than us, then remove it
            if (StringUtils.isNotEmpty(queueItem.queueId)) {
                // Scans from the end and removes at most one matching entry.
                for (int i = this.queue.size() - 1; i >= 0; --i) {
                    QueueItem curItem = this.queue.get(i);
                    if (curItem.queueId.equals(queueItem.queueId) && curItem.timestamp < queueItem.timestamp) {
                        this.queue.remove(i);
                        break;
                    }
                }
            }
            queueItem.transmit();
        } else if (queueItem.queueId != null) {
            queueItem(queueItem);
        }
    }

    /**
     * Merges into an entry with the same queueId when there is one: a newer incoming item
     * overwrites url, body, retryable and timestamp, while an older or equally old one is
     * discarded, e.g. queued 2000 and incoming 1000 keeps the queued item. Method, authId and
     * listener of the queued entry stay as they were.
     */
    public void queueItem(QueueItem queueItem) {
        if (queueItem == null) {
            return;
        }

        boolean added = false;
        for (QueueItem item : this.queue) {
            if (item.queueId.equals(queueItem.queueId)) {
                // there is already an entry so replace it but only if we are newer
                if (item.timestamp < queueItem.timestamp) {
                    item.url = queueItem.url;
                    item.body = queueItem.body;
                    item.retryable = queueItem.retryable;
                    item.timestamp = queueItem.timestamp;
                }
                added = true;
                break;
            }
        }

        if (!added) {
            this.queue.add(queueItem);
        }

        // Saved even when the merge changed nothing.
        saveQueue();
    }

    /**
     * All metrics share one queued request with queueId "metrics": a new metric is added to that
     * request's JSON body, or a new request is created. It returns false only when neither the
     * argument nor the metrics_url constant gives a URL.
     */
    public boolean queueMetric(MetricData metric, String url) {
        if (!StringUtils.isNotEmpty(url)) {
            url = ApplicationInstance.getRootInstance().getConstant("metrics_url");
        }

        if (!StringUtils.isNotEmpty(url)) {
            return false;
        }

        boolean success = false;
        ArrayList<QueueItem> queue = getQueue();
        for (QueueItem queueItem : queue) {
            if ("metrics".equals(queueItem.queueId)) {
                MetricsRequestData request = new MetricsRequestData();
                request.parseJson(queueItem.body);

                request.addMetric(metric);

                queueItem.body = request.toJson();
                // The shared request's URL follows the latest caller.
                queueItem.url = url;
                success = true;
                break;
            }
        }

        if (success) {
            saveQueue();
        } else {
            MetricsRequestData request = new MetricsRequestData();
            request.addMetric(metric);
            String json = request.toJson();

            QueueItem queueItem = new QueueItem();
            AuthProvider authProvider = GuestTokenManager.instance.getAppStack().getBaseInstance().getAuthManager().getDefaultProvider();
            // Storing the default provider's id lets transmit attach its headers and refresh auth
            // on retryable errors.
            queueItem.authId = authProvider != null ? authProvider.authProviderId : null;
            queueItem.body = json;
            queueItem.queueId = "metrics";
            queueItem.method = "POST";
            queueItem.url = url;
            queueItem.retryable = true;
            // Goes through queueItem rather than upload, so the request waits for the next
            // transmitQueuedItems even when online.
            queueItem(queueItem);
        }

        return true;
    }

    /**
     * Queues the metric only when its action differs from the value last stored under
     * savedStatusKey; the new value is stored before queuing, so each change is reported once.
     */
    public boolean queueMetricIfChanged(MetricData metric, String savedStatusKey) {
        if (metric == null) {
            return false;
        }

        String saved = TheChurchApp.getNoBackupPreferences().getString(savedStatusKey, null);
        if (saved != null && saved.equals(metric.action)) {
            return false;
        }

        TheChurchApp.getNoBackupPreferences().edit().putString(savedStatusKey, metric.action).commit();
        return queueMetric(metric, null);
    }

    /**
     * Checks three device settings, queues a metric for each one whose value changed, and flushes
     * the queue if any metric was queued.
     */
    public void uploadDeviceStatusMetrics() {
        boolean transmitQueuedItems;

        boolean isNotificationEnabled = NotificationManagerCompat.from(TheChurchApp.getAppContext()).areNotificationsEnabled();

        // One MetricData is reused for all three checks; this works because queueMetric turns it
        // into JSON text in the queued body before its fields change again.
        MetricData metricData = new MetricData();
        metricData.type = "notification_permission_status";
        metricData.action = isNotificationEnabled ? STATUS_ENABLED : STATUS_DISABLED;
        transmitQueuedItems = queueMetricIfChanged(metricData, KEY_SAVED_STATUS_NOTIFICATION_PERMISSION);

        PowerManager powerManager = (PowerManager) TheChurchApp.getAppContext().getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            metricData.type = "low_power_mode_status";
            metricData.action = powerManager.isPowerSaveMode() ? STATUS_ENABLED : STATUS_DISABLED;
            // The call comes before || so it always runs; the other order would skip it once an
            // earlier change had been found.
            transmitQueuedItems = queueMetricIfChanged(metricData, KEY_SAVED_STATUS_POWER_SAVER_MODE) || transmitQueuedItems;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ConnectivityManager connectivityManager = (ConnectivityManager) TheChurchApp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                metricData.type = "restrict_background_status";
                String actionString = null;
                // Status values other than these three leave actionString null, and no metric is
                // queued.
                switch (connectivityManager.getRestrictBackgroundStatus()) {
                    case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED:
                        actionString = STATUS_DISABLED;
                        break;
                    case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED:
                        actionString = STATUS_WHITELISTED;
                        break;
                    case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED:
                        actionString = STATUS_ENABLED;
                        break;
                }

                if (actionString != null) {
                    metricData.action = actionString;
                    transmitQueuedItems = queueMetricIfChanged(metricData, KEY_SAVED_STATUS_RESTRICT_BACKGROUND) || transmitQueuedItems;
                }
            }
        }

        if (transmitQueuedItems) {
            transmitQueuedItems();
        }
    }

    /**
     * queueMetric returns false only when no URL is found; otherwise the queue is flushed right
     * away.
     */
    public void uploadMetric(MetricData metricData, String url) {
        if (queueMetric(metricData, url)) {
            AsyncDataUploader.transmitQueuedItems();
        }
    }

    /**
     * Listens for auth provider events after a refresh: on FINISHED it unregisters itself, then
     * resends the queue on success or logs an analytics event on failure.
     */
    private BroadcastReceiver AUTH_PROVIDER_RECEIVER = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            AuthProvider.AuthEventType eventType = (AuthProvider.AuthEventType) intent.getSerializableExtra("eventType");

            if (eventType == AuthProvider.AuthEventType.FINISHED) {
                unregisterAuthReceiver();

                if (intent.getBooleanExtra("success", false)) {
                    AsyncDataUploader.transmitQueuedItems();
                } else {
                    Analytics.INSTANCE.logAnalyticsEvent("uploader_error", new HashMap<String, Object>() {{
                        put("error_description", "Failed to refresh auth credentials");
                    }});
                }
            }
        }
    };
}
