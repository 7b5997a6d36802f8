/*
 * Tests of metrics, uploads and analytics. Pushed messages fed to PushIntentService produce metric
 * uploads, which are queued and saved under "AsyncDataQueue" in the app preferences, then posted
 * to the server's /metrics path or to the URL a push names. The tests cover sending a queue kept
 * while offline, device status metrics sent only once unchanged, a 401 upload kept and retried
 * after sign-in, and analytics user properties and trimmed link events. ShadowFirebaseAnalytics
 * records the analytics calls for the assertions.
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.lanmetra.standin.server.StandInServer;
import com.lanmetra.thechurchapp.api.AsyncDataUploader;
import com.lanmetra.thechurchapp.api.PushIntentService;
import com.lanmetra.util.GuestTokenManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFirebaseAnalytics.class, instrumentedPackages = "com.google.firebase.analytics")
public class MetricsAndUploadsTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHarness.startServer(AppHarness.SAMPLE);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Arguments come in key, value pairs, so an odd count throws. push("id", "m-1", "msg",
     * "First") delivers from, id=m-1 and msg=First to a newly set up service.
     */
    private static void push(String... keyValues) {
        Bundle data = new Bundle();
        data.putString("from", "1234");
        for (int i = 0; i < keyValues.length; i += 2) {
            data.putString(keyValues[i], keyValues[i + 1]);
        }
        Robolectric.setupService(PushIntentService.class).onMessageReceived(new RemoteMessage(data));
    }

    private List<String> metricBodies(String text) {
        // Bodies of every /metrics request that contain the text, in the order received.
        return server.received("/metrics").stream().map(StandInServer.Request::bodyText)
                .filter(b -> b.contains(text)).collect(Collectors.toList());
    }

    @Test
    public void metricsQueuedOfflineAreKeptAndSentTogetherWhenTheConnectionComesBack() {
        AppHarness.startApp(null);
        // Offline before the pushes, so neither metric can be sent yet.
        AppHarness.setOnline(false);
        push("id", "m-1", "msg", "First", "collapse_key", "do_not_collapse");
        push("id", "m-2", "msg", "Second", "collapse_key", "do_not_collapse");
        // The condition is never true, so this always waits the full second.
        AppHarness.idleUntil(() -> false, 1000);
        assertTrue(metricBodies("m-1").isEmpty());
        // kept in the preferences, so a restart finds them again
        String saved = TheChurchApp.getPreferences().getString("AsyncDataQueue", "");
        assertTrue(saved, saved.contains("\"queueId\":\"metrics\"") && saved.contains("m-1") && saved.contains("m-2"));

        AppHarness.setOnline(true);
        // the connection monitor applies the new state after 2 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Both queued metrics must arrive together: the body that carries m-2 also carries m-1 and
        // a "received" entry.
        assertTrue(AppHarness.idleUntil(() -> !metricBodies("m-2").isEmpty(), 10000));
        String body = metricBodies("m-2").get(0);
        assertTrue(body, body.contains("m-1") && body.contains("\"received\""));
        assertEquals("POST", server.received("/metrics").get(server.received("/metrics").size() - 1).method);
        assertEquals("application/json", server.received("/metrics").get(0).header("Content-Type"));
    }

    @Test
    public void deviceStatusMetricsAreSentOnlyWhenTheyChange() {
        AppHarness.startApp(null);
        assertTrue(AppHarness.idleUntil(() -> !metricBodies("notification_permission_status").isEmpty(), 10000));
        String body = metricBodies("notification_permission_status").get(0);
        assertTrue(body, body.contains("low_power_mode_status") && body.contains("restrict_background_status"));
        // The request count after the first start; a second start with unchanged statuses must not
        // add to it.
        int sent = server.received("/metrics").size();

        // A fresh token manager singleton, so the second start does not reuse the first one's
        // instance.
        GuestTokenManager.instance = new GuestTokenManager();
        AppHarness.startApp(null);
        AppHarness.idleUntil(() -> false, 1000);
        assertEquals(sent, server.received("/metrics").size());
    }

    @Test
    public void anUploadRefusedForItsAuthIsReportedKeptAndSentAgainAfterSignIn() {
        AppHarness.startApp(null);
        // the server's session endpoint refuses requests without its bearer token (401)
        push("id", "m-4", "silent", "true", "metrics_url", server.baseUrl() + "/session");
        assertTrue(AppHarness.idleUntil(() -> ShadowFirebaseAnalytics.lastEvent("uploader_error") != null, 10000));
        Bundle error = ShadowFirebaseAnalytics.lastEvent("uploader_error");
        // The failure is reported to analytics with its HTTP code, a retry flag and the queue id,
        // and the item stays in the saved queue.
        assertEquals(401, error.getInt("error_code"));
        assertTrue(error.getBoolean("will_retry"));
        assertEquals("metrics", error.getString("queue_id"));
        assertTrue(TheChurchApp.getPreferences().getString("AsyncDataQueue", "").contains("m-4"));

        // a sign-in finishing sends the queue again
        com.lanmetra.util.ApplicationInstance.getRootInstance().getAuthManager().getDefaultProvider().notifyFinished(true);
        // Two bodies carrying m-4 are expected: the first attempt and the resend that the finished
        // sign-in triggered.
        assertTrue(AppHarness.idleUntil(() -> server.received("/session").stream()
                .filter(r -> r.bodyText().contains("m-4")).count() == 2, 10000));
        // refused again (no token yet): kept for the next time
        assertTrue(AppHarness.idleUntil(() -> TheChurchApp.getPreferences().getString("AsyncDataQueue", "").contains("m-4"), 10000));

        // an upload whose auth is no provider of the app is kept as well
        AsyncDataUploader.QueueItem item = new AsyncDataUploader.QueueItem(server.baseUrl() + "/session", "{\"n\":\"u-1\"}", "u-1", true);
        item.authId = "no-such-provider";
        item.transmit();
        assertTrue(AppHarness.idleUntil(() -> TheChurchApp.getPreferences().getString("AsyncDataQueue", "").contains("u-1"), 10000));
    }

    @Test
    public void analyticsGetsUserPropertiesAtStartAndEventsWithCutParameters() {
        AppHarness.startApp(null);
        // User properties are set once during start, before any event is logged.
        assertEquals("6.2.1", ShadowFirebaseAnalytics.userProperties.get("app_version"));
        assertEquals("YOUR_APP_KEY", ShadowFirebaseAnalytics.userProperties.get("root_appkey"));
        assertNotNull(ShadowFirebaseAnalytics.userProperties.get("user_install_id"));

        // an https link opened from outside the app is logged before it is looked up
        StringBuilder link = new StringBuilder("https://short.example/");
        // Grows the link to at least 150 characters: 22 for the prefix plus thirteen blocks of ten
        // gives 152.
        while (link.length() < 150) {
            link.append("abcdefghij");
        }
        // The deep link activity starts the splash screen, which is built by hand from its intent
        // so that the link gets processed.
        Robolectric.buildActivity(DeepLinkActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link.toString()))).setup();
        Intent splash = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Robolectric.buildActivity(SplashActivity.class, splash).setup();
        Bundle event = ShadowFirebaseAnalytics.lastEvent("universal_link_default");
        assertNotNull(event);
        // The logged url is cut to its first 100 characters.
        assertEquals(link.substring(0, 100), event.getString("url"));
        assertEquals("YOUR_APP_KEY", event.getString("active_appkey"));
        assertNotNull(event.getString("session_id"));
    }
}
