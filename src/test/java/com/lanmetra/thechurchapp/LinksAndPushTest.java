/*
 * Robolectric tests that drive the app's link and push paths end to end against a local HTTP
 * server, which is started before and stopped after each test. Links enter through
 * DeepLinkActivity, are relayed to SplashActivity and land in MainActivity. Pushes enter through
 * PushIntentService.onMessageReceived. Helpers build base64 link payloads and FCM messages, poll
 * through AppHarness.idleUntil, and read back what the app did: started activities, posted
 * notifications, shared preferences and the server's logged requests, chiefly those to /metrics. A
 * FirebaseInstanceId shadow supplies the FCM token through a static field, and LinkHost adds a
 * self-signed HTTPS host for universal links.
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.RemoteMessage;
import com.lanmetra.standin.server.StandInServer;
import com.lanmetra.thechurchapp.api.PushIntentService;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.GuestTokenManager;
import com.lanmetra.util.UriUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;

import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LinksAndPushTest {
    /**
     * Assigned in setUp and stopped in tearDown, so each test gets its own server and baseUrl, and
     * no test sees another's logged requests.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHarness.startServer(AppHarness.SAMPLE);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static String sapLink(String scheme, String json) {
        return scheme + "://sap/" + Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /** The system opens DeepLinkActivity for a link; it hands the intent on to SplashActivity, which starts MainActivity. */
    private MainActivity openLink(String link) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        ActivityController<DeepLinkActivity> deep = Robolectric.buildActivity(DeepLinkActivity.class, view).setup();
        // The forwarded intent is read from the activity's shadow instead of being started by the
        // system. It is then replayed through startFromSplash, and the isFinishing check shows
        // DeepLinkActivity only relays the intent.
        Intent forwarded = shadowOf(deep.get()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), forwarded.getComponent().getClassName());
        assertTrue(deep.get().isFinishing());
        return startFromSplash(forwarded);
    }

    private MainActivity startFromSplash(Intent splashIntent) {
        // AppHarness.launchSplash turns the splash intent into the intent MainActivity is started
        // with. Waiting until the tab count is non-zero means callers get a MainActivity whose
        // navigator is already filled.
        Intent next = AppHarness.launchSplash(splashIntent);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        AppHarness.idleUntil(() -> AppHarness.tabCount(main.get()) > 0, 20000);
        return main.get();
    }

    private Intent nextStarted(MainActivity main) {
        // A one-element array lets the lambda store the intent it polled, since a lambda cannot
        // assign a local variable. found[0] stays null if nothing starts within the bound, so
        // callers assert non-null themselves.
        Intent[] found = new Intent[1];
        AppHarness.idleUntil(() -> (found[0] = shadowOf(main).getNextStartedActivity()) != null, 10000);
        return found[0];
    }

    @Test
    public void sapLinksOfBothSchemesDispatchTheirHandlerAndAddItsHeaders() {
        // The payload names a list handler, a feed URL on the test server and an extra request
        // header. The test checks all three: the handler chosen, the feed it is given and the
        // header it leaves behind.
        String json = "{\"handler\":\"list\",\"title\":\"Staff\",\"url\":\"" + server.baseUrl() + "/feeds/staff.xml\",\"headers\":{\"X-Test\":\"1\"}}";
        MainActivity main = openLink(sapLink("sapbcr84x", json));
        Intent opened = nextStarted(main);
        assertNotNull(opened);
        assertEquals(FragmentHostActivity.class.getName(), opened.getComponent().getClassName());
        // The handler reaches FragmentHostActivity as a parcelable NavigationHandler extra. Only
        // the end of its feed URI is compared, because the host and port come from the server.
        assertTrue(String.valueOf(opened.getParcelableExtra(NavigationHandler.KEY_HANDLER_PARCEL, NavigationHandler.class).getFeedUri()).endsWith("/feeds/staff.xml"));
        // the payload's headers are sent with the app's requests from now on
        assertTrue(String.valueOf(UriUtils.getHeaders()).contains("X-Test"));

        // The same payload under the second scheme must also start an activity, which shows both
        // schemes are routed alike.
        MainActivity second = openLink(sapLink("lanmetra", json));
        assertNotNull(nextStarted(second));
    }

    @Test
    public void aLinkToATabsHandlerSelectsThatTab() {
        // The events.json feed is expected to be the feed of the tab at index 2. The link should
        // therefore select that tab instead of opening a new screen.
        MainActivity main = openLink(sapLink("sapbcr84x", "{\"handler\":\"list\",\"url\":\"" + server.baseUrl() + "/feeds/events.json\"}"));
        // The condition is never true, so the call waits out its full bound, giving queued
        // navigation time to run before the checks below.
        AppHarness.idleUntil(() -> false, 500);
        assertEquals(2, main.getNavigator().currentIndex());
        assertEquals(2, main.getNavigator().getTabBar().getSelectedItemId());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void aLinkThatIsNoSapLinkQueuesNothing() {
        // The scheme and host are right but the payload segment is empty, so there is nothing to
        // dispatch.
        MainActivity main = openLink("sapbcr84x://sap/");
        AppHarness.idleUntil(() -> false, 500);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void aTokenLinkSetsTheGuestSapAndAccessTokens() {
        // The guest token is issued by the server itself, so the app's later check of it can
        // succeed. Handler "none" means the link only carries tokens and navigates nowhere.
        String token = server.issueGuestToken();
        openLink(sapLink("sapbcr84x", "{\"handler\":\"none\",\"tokens\":{\"guest_token\":\"" + token
                + "\",\"sap_token\":\"sap-1\",\"access_token\":\"acc-1\"}}"));
        assertTrue(AppHarness.idleUntil(() -> token.equals(GuestTokenManager.instance.getGuestToken()), 10000));
        // the sap token and the access token are handed to JS as set_token commands
        String toJs = com.facebook.react.bridge.StandInJsBundle.applications.toString();
        assertTrue(toJs, toJs.contains("resource=sap_token") && toJs.contains("value=sap-1") && toJs.contains("value=acc-1"));
        // the access token becomes the bearer token of the app's own requests
        Robolectric.setupService(PushIntentService.class).onMessageReceived(fcmMessage("id", "n-9", "silent", "true"));
        assertTrue(AppHarness.idleUntil(() -> !metricsWith("received").isEmpty(), 10000));
        assertEquals("Bearer acc-1", metricsWith("received").get(0).header("Authorization"));
    }

    private static RemoteMessage fcmMessage(String... keyValues) {
        Bundle data = new Bundle();
        data.putString("from", "1234");
        // keyValues must come in key/value pairs; an odd count reads past the end of the array.
        // Later pairs overwrite earlier ones with the same key.
        for (int i = 0; i < keyValues.length; i += 2) {
            data.putString(keyValues[i], keyValues[i + 1]);
        }
        return new RemoteMessage(data);
    }

    private static ShadowNotificationManager notifications() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm);
    }

    private List<StandInServer.Request> metricsWith(String action) {
        // Matching the action with its quotes keeps it to a whole JSON string, so "received" does
        // not match a value such as "not_received".
        return server.received("/metrics").stream().filter(r -> r.bodyText().contains("\"" + action + "\"")).collect(java.util.stream.Collectors.toList());
    }

    @Test
    public void aPushIsShownAsANotificationAndCounted() {
        AppHarness.startApp(null);
        PushIntentService service = Robolectric.setupService(PushIntentService.class);
        String actions = "[{\"handler\":\"more\",\"title\":\"About\",\"url\":\"" + server.baseUrl() + "/feeds/about.xml\"}]";
        // The id, subtype and actions keys are expected to be copied onto the tap intent. The
        // collapse_key k1 is reused further down, and the attachment URL should become the
        // notification's large icon.
        service.onMessageReceived(fcmMessage("id", "n-1", "subtype", "news", "msg", "Hello church", "title", "News",
                "actions", actions, "collapse_key", "k1",
                "attachment_image_url", server.baseUrl() + "/img/push.png"));
        assertTrue(AppHarness.idleUntil(() -> notifications().size() > 0, 10000));
        Notification n = notifications().getAllNotifications().get(0);
        assertEquals("sapPushNotifications", n.getChannelId());
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Push Notifications", nm.getNotificationChannel("sapPushNotifications").getName().toString());
        assertEquals("News", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hello church", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // A non-null large icon shows the attachment image was fetched from the server and set on
        // the notification.
        assertNotNull(n.getLargeIcon());
        // Tapping the notification must lead back through SplashActivity, carrying the push fields
        // as string extras that openingANotificationCountsItAndOpensItsAction feeds in directly.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("n-1", tap.getStringExtra("id"));
        assertEquals("news", tap.getStringExtra("subtype"));
        assertTrue(tap.getStringExtra("actions").contains("about.xml"));
        // Both a "displayed" and a "received" metric must reach /metrics for one shown push.
        assertTrue(AppHarness.idleUntil(() -> !metricsWith("displayed").isEmpty() && !metricsWith("received").isEmpty(), 10000));

        // the same collapse key again is dropped
        service.onMessageReceived(fcmMessage("msg", "Hello again", "collapse_key", "k1"));
        // The wait runs its full bound so a second notification would have had time to appear
        // before the count is checked.
        AppHarness.idleUntil(() -> false, 500);
        assertEquals(1, notifications().size());
    }

    @Test
    public void openingANotificationCountsItAndOpensItsAction() {
        // The tap intent is built by hand with the extras a notification carries. metrics_url
        // points at the server's /metrics, where the "opened" metric with this id is expected.
        Intent tap = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class);
        tap.putExtra("id", "n-2");
        tap.putExtra("metrics_url", server.baseUrl() + "/metrics");
        tap.putExtra("actions", "[{\"handler\":\"list\",\"title\":\"Staff\",\"url\":\"" + server.baseUrl() + "/feeds/staff.xml\"}]");
        MainActivity main = startFromSplash(tap);
        Intent opened = nextStarted(main);
        assertNotNull(opened);
        assertTrue(AppHarness.idleUntil(() -> !metricsWith("opened").isEmpty(), 10000));
        assertTrue(metricsWith("opened").get(0).bodyText().contains("n-2"));
    }

    @Test
    public void aSilentPushNavigatesWithoutANotification() {
        AppHarness.startApp(null);
        PushIntentService service = Robolectric.setupService(PushIntentService.class);
        service.onMessageReceived(fcmMessage("id", "n-3", "silent", "true",
                "actions", "[{\"handler\":\"more\",\"command\":\"refresh\",\"url\":\"" + server.baseUrl() + "/feeds/about.xml\"}]"));
        assertTrue(AppHarness.idleUntil(() -> !metricsWith("received").isEmpty(), 10000));
        assertTrue(metricsWith("received").get(0).bodyText().contains("refresh"));
        assertEquals(0, notifications().size());
        Intent[] opened = new Intent[1];
        // The application's shadow is polled, not an activity's, and only a FragmentHostActivity
        // start counts as the navigation.
        assertTrue(AppHarness.idleUntil(() -> (opened[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && FragmentHostActivity.class.getName().equals(opened[0].getComponent().getClassName()), 10000));
    }

    @Test
    public void aChatPushShowsTheSenderAsTitle() {
        AppHarness.startApp(null);
        PushIntentService service = Robolectric.setupService(PushIntentService.class);
        // A chat payload with a direct channel and a named sender. The title should come from
        // sender.name rather than push_title, and the tap's actions should carry a
        // handle_notification entry.
        String sendbird = "{\"push_title\":\"Chat\",\"message\":\"Hi there\",\"unread_message_count\":3,"
                + "\"channel\":{\"custom_type\":\"direct\",\"channel_url\":\"ch-1\",\"name\":\"Group\"},"
                + "\"sender\":{\"name\":\"Anna\",\"profile_url\":\"" + server.baseUrl() + "/img/{name}-{width}x{height}.{ext}\"}}";
        service.onMessageReceived(fcmMessage("sendbird", sendbird, "message", "Hi there"));
        assertTrue(AppHarness.idleUntil(() -> notifications().size() > 0, 10000));
        Notification n = notifications().getAllNotifications().get(0);
        assertEquals("Anna", n.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(shadowOf(n.contentIntent).getSavedIntent().getStringExtra("actions").contains("handle_notification"));
    }

    @Test
    public void aChatPushWithoutAChannelOrSenderNameIsStillShown() {
        AppHarness.startApp(null);
        PushIntentService service = Robolectric.setupService(PushIntentService.class);
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // no sender name, an empty group name, an empty sender name
        String[][] payloads = {
                {"direct", "\"name\":\"Group\"", "{}"},
                {"group", "\"name\":\"\"", "{\"name\":\"Anna\"}"},
                {"direct", "\"name\":\"Group\"", "{\"name\":\"\"}"},
        };
        for (String[] p : payloads) {
            // Clearing first means the size()==1 check below can only be met by this payload's
            // notification, not by one left from an earlier pass.
            nm.cancelAll();
            String sendbird = "{\"push_title\":\"Chat\",\"message\":\"Hi there\",\"unread_message_count\":1,"
                    + "\"channel\":{\"custom_type\":\"" + p[0] + "\",\"channel_url\":\"ch-2\"," + p[1] + "},\"sender\":" + p[2] + "}";
            service.onMessageReceived(fcmMessage("sendbird", sendbird, "message", "Hi there"));
            // The payload is the failure message, so a failing case names which of the three
            // variants broke.
            assertTrue(sendbird, AppHarness.idleUntil(() -> notifications().size() == 1, 10000));
            assertEquals("Hi there", notifications().getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        }
    }

    @Test
    public void thePushPromptAsksForThePermission() throws Exception {
        MainActivity main = AppHarness.startApp(null).get();
        // JS asks through the bridge for the soft prompt: an app never asked shows it, and only Yes registers
        ReactBridgeTest.bridge().registerActiveAppForPushNotificationsWithNativeSoftPrompt();
        // Gives the soft prompt time to be shown before the latest dialog is read.
        AppHarness.idleUntil(() -> false, 200);
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Nothing is registered while the dialog is only showing; registration must wait for the
        // positive button.
        assertFalse(com.lanmetra.util.PushUtil.isPushRegistered(com.lanmetra.util.ApplicationInstance.getCurrentInstance()));
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.idleUntil(() -> false, 200);
        // Pressing Yes must both request POST_NOTIFICATIONS from the system and mark the app as
        // registered for push.
        assertEquals(android.Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(com.lanmetra.util.PushUtil.isPushRegistered(com.lanmetra.util.ApplicationInstance.getCurrentInstance()));
    }

    /** FCM's part: Firebase Instance ID answers with the token it has for the app (none while null). */
    @Implements(FirebaseInstanceId.class)
    public static class ShadowFirebaseInstanceId {
        /**
         * Shared between the test and the shadow: the test sets it before each registration, and
         * getToken returns whatever it holds at that moment, null included.
         */
        static String token;

        @Implementation
        protected Task<InstanceIdResult> getInstanceId() {
            // Tasks.forResult returns an already completed task, so the app's listener gets the
            // result without waiting.
            return Tasks.forResult(new InstanceIdResult() {
                @Override
                public String getId() {
                    return "iid-1";
                }

                @Override
                public String getToken() {
                    return token;
                }
            });
        }
    }

    /**
     * instrumentedPackages has Robolectric instrument the com.google.firebase.iid classes, so the
     * shadow above can replace getInstanceId in this test.
     */
    @Test
    @Config(shadows = ShadowFirebaseInstanceId.class, instrumentedPackages = "com.google.firebase.iid")
    public void withNotificationsAllowedFcmsTokenIsUploaded() throws Exception {
        // The permission is granted up front, so registration goes straight to FCM with no prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        AppHarness.startApp(null);
        // FCM gives no token: nothing is sent
        ShadowFirebaseInstanceId.token = null;
        ReactBridgeTest.bridge().registerActiveAppForPushNotifications();
        // With a null token the app is expected to record a registration error instead of calling
        // the server.
        assertTrue(AppHarness.idleUntil(() -> com.lanmetra.util.PushUtil.lastRegistrationError != null, 10000));
        // FCM gives a token: it alone is sent to push_token_url
        ShadowFirebaseInstanceId.token = "fcm-token-2";
        ReactBridgeTest.bridge().registerActiveAppForPushNotifications();
        assertTrue(AppHarness.idleUntil(() -> !server.received("/push/register").isEmpty(), 10000));
        // Exactly one GET must reach /push/register, carrying the FCM token and the install id as
        // query parameters and no body.
        assertEquals("[GET /push/register?token=fcm-token-2&suiid=" + com.lanmetra.util.AppUtil.getUserInstallId() + " (0 bytes)]",
                server.received("/push/register").toString());
    }

    /**
     * The link host's part (a web host of its own, on https): /l/NAME redirects to the SAP link of
     * NAME, /s/NAME answers with the short-URL header pointing at /l/NAME. The device trusts its
     * self-signed certificate.
     */
    static final class LinkHost {
        final com.sun.net.httpserver.HttpsServer https;
        /**
         * Link name to the SAP link that /l/NAME redirects to; filled by the test before it opens
         * a link.
         */
        final java.util.Map<String, String> links = new java.util.concurrent.ConcurrentHashMap<>();
        /**
         * One "METHOD path sap-source=value" entry per request, in arrival order; the
         * copy-on-write list keeps it readable from the test thread while the server thread
         * appends.
         */
        final List<String> requests = new java.util.concurrent.CopyOnWriteArrayList<>();

        LinkHost() throws Exception {
            java.io.File store = java.io.File.createTempFile("linkhost", ".p12");
            // Only the temp file's unique name is kept; deleting it lets keytool create the
            // keystore at that path instead of meeting an empty file.
            store.delete();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "host", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1",
                    "-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "secret",
                    "-keypass", "secret").redirectErrorStream(true).start();
            // Draining the merged output before waitFor keeps keytool from blocking on a full
            // pipe; exit code 0 shows the keystore was written.
            keytool.getInputStream().readAllBytes();
            assertEquals(0, keytool.waitFor());
            java.security.KeyStore ks = java.security.KeyStore.getInstance("PKCS12");
            try (java.io.InputStream in = new java.io.FileInputStream(store)) {
                ks.load(in, "secret".toCharArray());
            }
            javax.net.ssl.KeyManagerFactory kmf = javax.net.ssl.KeyManagerFactory.getInstance("SunX509");
            kmf.init(ks, "secret".toCharArray());
            // The same keystore serves as trust store, so the host's own self-signed certificate
            // is the one trusted.
            javax.net.ssl.TrustManagerFactory tmf = javax.net.ssl.TrustManagerFactory.getInstance("SunX509");
            tmf.init(ks);
            javax.net.ssl.SSLContext ssl = javax.net.ssl.SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            // Sets the default factory for every later HttpsURLConnection in this JVM, which is
            // how the app's lookups reach this host over TLS.
            javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
            https = com.sun.net.httpserver.HttpsServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
            https.setHttpsConfigurator(new com.sun.net.httpserver.HttpsConfigurator(ssl));
            https.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                requests.add(exchange.getRequestMethod() + " " + path + " sap-source=" + exchange.getRequestHeaders().getFirst("sap-source"));
                // Drops the three-character "/l/" or "/s/" prefix to get NAME; for example
                // "/s/about" gives "about".
                String name = path.substring(3);
                int status = 404;
                if (path.startsWith("/l/") && links.containsKey(name)) {
                    exchange.getResponseHeaders().set("Location", links.get(name));
                    status = 302;
                } else if (path.startsWith("/s/")) {
                    // Any /s/ name answers 200 with the short-URL header pointing at /l/NAME,
                    // known or not; only /l/ consults the links map.
                    exchange.getResponseHeaders().set("X-Sap-Short-Url", url("/l/" + name));
                    status = 200;
                }
                // A length of -1 sends the headers with no response body, which is enough for the
                // HEAD requests the app makes.
                exchange.sendResponseHeaders(status, -1);
                exchange.close();
            });
            https.start();
        }

        String url(String path) {
            return "https://127.0.0.1:" + https.getAddress().getPort() + path;
        }
    }

    @Test
    public void aUniversalLinkIsLookedUpAndItsSapLinkQueuedAndSaved() throws Exception {
        LinkHost host = new LinkHost();
        try {
            host.links.put("about", sapLink("sapbcr84x", "{\"handler\":\"list\",\"title\":\"Staff\",\"url\":\"" + server.baseUrl() + "/feeds/staff.xml\"}"));
            MainActivity main = openLink(host.url("/l/about"));
            Intent opened = nextStarted(main);
            assertNotNull(opened);
            assertEquals(FragmentHostActivity.class.getName(), opened.getComponent().getClassName());
            // The app resolves the link with a HEAD request and sends sap-source set to "default".
            assertEquals("HEAD /l/about sap-source=default", host.requests.get(0));
            assertEquals(host.url("/l/about"), TheChurchApp.getPreferences().getString("savedUniversalLink", null));

            // the header's short link is looked up next, and it is the one saved
            TheChurchApp.getPreferences().edit().clear().commit();
            host.requests.clear();
            MainActivity second = openLink(host.url("/s/about"));
            assertNotNull(nextStarted(second));
            // Two HEADs in order: /s/about first, then the /l/about named by its header. The /l/
            // address, not the one opened, is what gets saved.
            assertEquals("[HEAD /s/about sap-source=default, HEAD /l/about sap-source=default]", host.requests.toString());
            assertEquals(host.url("/l/about"), TheChurchApp.getPreferences().getString("savedUniversalLink", null));
        } finally {
            host.https.stop(0);
        }
    }

    @Test
    public void theClipboardIsReadOnceAndOnlyLinkHostsAreOpened() {
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(android.content.ClipData.newPlainText("link", "https://other.example/x"));
        AppHarness.startApp(null);
        // The first launch runs the clipboard check and records that it ran. The clip is left in
        // place, and a host such as other.example opens nothing.
        assertTrue(TheChurchApp.getPreferences().getBoolean("is_clipboard_check_completed_for_first_app_launch", false));
        assertTrue(clipboard.hasPrimaryClip());

        // a link host's address copied later is not read: the check ran once for this install
        clipboard.setPrimaryClip(android.content.ClipData.newPlainText("link", "https://short.example/abc"));
        GuestTokenManager.instance = new GuestTokenManager();
        AppHarness.startApp(null);
        // The flag set on the first launch makes the check return false without opening the newly
        // copied address.
        assertFalse(com.lanmetra.thechurchapp.handlers.common.DeepLinkUtil.Companion.checkClipboardForLink());

        // on a new install, a site whose name only ends like a link host's is not opened
        TheChurchApp.getPreferences().edit().remove("is_clipboard_check_completed_for_first_app_launch").commit();
        clipboard.setPrimaryClip(android.content.ClipData.newPlainText("link", "https://othervendor.example/x"));
        assertFalse(com.lanmetra.thechurchapp.handlers.common.DeepLinkUtil.Companion.checkClipboardForLink());
    }
}
