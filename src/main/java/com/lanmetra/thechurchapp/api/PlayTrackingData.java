/*
 * Reports playback of one playlist item to the server as a play record, discrete events and a log
 * of five-minute segments. The first valid position passed to trackPlayPosition triggers a
 * one-time upload of the play record, and each position that enters a different segment uploads
 * the whole segment log. All uploads go through AsyncDataUploader without retry, with each path
 * appended straight after the callback URL from FeedApi.
 */
package com.lanmetra.thechurchapp.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.media.PlaybackController;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.UrlUtils;

import java.util.ArrayList;
import java.util.Locale;

public class PlayTrackingData {
    public final static String EVENT_PLAY = "play";
    public final static String EVENT_PAUSE = "pause";

    /**
     * Only the Expose fields go through toJson and fromJson, so the play record and the cached URL
     * are not restored from JSON.
     */
    @Expose public String playId;
    @Expose public long segmentLength;
    /**
     * Segment indexes in the order they were entered; consecutive repeats are skipped.
     */
    @Expose public ArrayList<Integer> segmentLog;
    @Expose public boolean isOffline;

    /**
     * Set by the PlaylistItem constructor and cleared after its single upload; null for objects
     * built from JSON.
     */
    private PlayInstance playInstance = null;
    private String callbackUrl = null;

    public PlayTrackingData() {
    }

    public PlayTrackingData(PlaylistItem item) {
        initialize();

        playInstance.sapId = item.getActiveMediaItemSapId();
        playInstance.customId = item.getActiveMediaItemCustomId();
        playInstance.url = item.getActiveMediaItemUrlString();
        // The format is "video" only when playback is in video mode.
        playInstance.format = PlaybackController.getInstance().videoMode ? "video" : "audio";
    }

    public static PlayTrackingData fromJson(String json) {
        return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(json, PlayTrackingData.class);
    }

    private String getCallbackUrl() {
        if (this.callbackUrl == null) {
            // A null result is not cached, so the lookup repeats until it returns a URL.
            this.callbackUrl = FeedApi.getInstance().getCallbackUrl();
        }

        return this.callbackUrl;
    }

    private void initialize() {
        // The install id plus the current time in milliseconds.
        this.playId = AppUtil.getUserInstallId() + "." + System.currentTimeMillis();
        // Five minutes in milliseconds, 300000.
        this.segmentLength = 5 * 60 * 1000;
        this.segmentLog = new ArrayList<Integer>();

        this.playInstance = new PlayInstance();
        this.playInstance.playId = this.playId;
    }

    private void trackPlayInstance() {
        String callbackUrl = getCallbackUrl();
        if (callbackUrl != null) {
            String url = String.format("%splay/track", callbackUrl);
            // Plain Gson is needed because PlayInstance fields carry no Expose annotation;
            // SerializedName renames the two id fields.
            Gson gson = new GsonBuilder().create();
            String body = gson.toJson(playInstance);
            String queueKey = String.format("NewPlay.%s", playId);
            // The NewPlay prefix keeps this key apart from the position uploads keyed by the bare
            // playId.
            AsyncDataUploader.upload(url, body, queueKey, false);
        }
    }

    public String toJson() {
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        return gson.toJson(this);
    }

    public void trackEvent(String event, long msec) {
        String callbackUrl = getCallbackUrl();
        if (callbackUrl != null) {
            String url = String.format("%splay/event", callbackUrl);
            String body = String.format(Locale.US, "{\"playId\":\"%s\",\"event\":\"%s\", \"position\":%d}", playId, event, msec);
            // Without a queue key the event is dropped when no network is available, since
            // uploadItem only queues keyed items.
            AsyncDataUploader.upload(url, body, null, false);
        }
    }

    public void trackPlayPosition(long msec) {
        String callbackUrl = getCallbackUrl();

        if (msec >= 0 && callbackUrl != null) {
            if (playInstance != null) {
                trackPlayInstance();
                playInstance = null;
            }

            // E.g. 650000 ms over 300000 gives segment 2; seeking back to segment 0 then appends 0
            // again.
            int segment = (int) (msec / segmentLength);

            if (segmentLog.size() == 0 || segment != segmentLog.get(segmentLog.size() - 1)) {
                segmentLog.add(segment);
                this.isOffline = !UrlUtils.isNetworkAvailable();

                // the playId is the queue key, so a newer position replaces a queued one
                String url = String.format("%splay/position", callbackUrl);
                String body = this.toJson();
                AsyncDataUploader.upload(url, body, this.playId, false);
            }
        }
    }

    private class PlayInstance {
        public String playId;
        public String format;
        public String url;

        @SerializedName("sapid")
        public String sapId;

        @SerializedName("customid")
        public String customId;
    }
}
