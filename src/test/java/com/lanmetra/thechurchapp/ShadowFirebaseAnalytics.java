/*
 * Takes over FirebaseAnalytics' logEvent and setUserProperty under Robolectric. Each event's name
 * and params are appended to two parallel lists, and user properties keep the latest value per
 * name in first-set order.
 */
package com.lanmetra.thechurchapp;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part of {@link FirebaseAnalytics}: Firebase's measurement backend (Google Play services)
 * does not run under Robolectric, so the events and user properties the app hands to it are kept here
 * to be read by the tests.
 */
@Implements(FirebaseAnalytics.class)
public class ShadowFirebaseAnalytics {
    /**
     * Static, so shared by every instance and test until clear() runs. Index i of eventNames
     * always matches index i of eventParams.
     */
    public static final List<String> eventNames = new ArrayList<>();
    public static final List<Bundle> eventParams = new ArrayList<>();
    public static final Map<String, String> userProperties = new LinkedHashMap<>();

    @Implementation
    protected void logEvent(String name, Bundle params) {
        eventNames.add(name);
        eventParams.add(params);
    }

    @Implementation
    protected void setUserProperty(String name, String value) {
        userProperties.put(name, value);
    }

    public static Bundle lastEvent(String name) {
        // lastIndexOf picks the newest event of that name, so a repeated name returns its latest
        // params; null when none was logged.
        int i = eventNames.lastIndexOf(name);
        return i < 0 ? null : eventParams.get(i);
    }

    public static void clear() {
        eventNames.clear();
        eventParams.clear();
        userProperties.clear();
    }
}
