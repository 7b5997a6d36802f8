/*
 * Robolectric tests that drive the app from its main screen into BrowserActivity and check what
 * URLs it loads and where it sends the links a page follows. Each test starts a StandInServer,
 * starts the app through AppHarness, and taps a row with tapText so that the app starts a
 * BrowserActivity intent. openBrowser then builds that activity only up to postCreate, so the
 * page's own load is the one the shadow WebView records. The tests call the installed
 * WebViewClient's shouldOverrideUrlLoading directly, as a page navigating would, and read what it
 * started through nextStarted in start order.
 */
package com.lanmetra.thechurchapp;

import static com.lanmetra.thechurchapp.AppHarness.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanmetra.standin.server.StandInServer;
import com.lanmetra.thechurchapp.handlers.browser.BrowserActivity;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.pdf.PDFHandler;
import com.lanmetra.thechurchapp.s_BCR84X.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
    /**
     * Replaced before every test and stopped after it; tests build every expected URL from its
     * baseUrl().
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        // Started before the app, so the app started later in each test has a server at baseUrl to
        // load from.
        server = AppHarness.startServer(AppHarness.SAMPLE);
    }

    @After
    public void tearDown() {
        // @After runs even when the test failed, so a failing test does not leave the server
        // running.
        server.stop();
    }

    /** Like AppHarness.idleUntil, but lets the main looper's clock run, so layout passes and delayed posts happen. */
    static boolean waitFor(BooleanSupplier done) {
        // Each poll moves the main looper's clock 20 ms before checking, so polls add up to
        // simulated time; the result is false if done never held within the 20000 limit, and
        // callers that care must assert it.
        return AppHarness.idleUntil(() -> {
            // A paused Robolectric looper runs only tasks already due, so without advancing the
            // clock a delayed post would never run however long the wait lasted.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return done.getAsBoolean();
        }, 20000);
    }

    /** Waits for a view showing text, then taps it (its nearest clickable ancestor). */
    static void tapText(Activity activity, String text) {
        // Searching from the decor view covers the whole window, not only the content view.
        View root = activity.getWindow().getDecorView();
        // The row may appear only after the app has loaded its data, hence the wait before the
        // lookup.
        assertTrue("no " + text, waitFor(() -> findText(root, text) != null));
        // The lookup is repeated because the lambda above keeps nothing it found.
        View view = findText(root, text);
        // Climbs to the first ancestor with a listener; if none has one it stops at the root,
        // whose performClick then does nothing and the later intent assertion fails.
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        // A list ignores taps within 1.5 s of the previous one (or of boot, on the test clock).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        view.performClick();
        // Runs what the click posted, such as the startActivity, before the caller reads started
        // intents.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent nextStarted() {
        // Returns and removes the oldest started intent not yet read, or null when there is none,
        // which the end of urlRulesLeadWhereTheCodeSays relies on.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Taps a row (on a tab when given) and creates the browser it starts, up to the first page load. */
    static ActivityController<BrowserActivity> openBrowser(MainActivity main, String tab, String row) {
        // With a null tab the row is looked for on whatever tab is already showing.
        if (tab != null) {
            MediaTest.tapTab(main, tab);
        }
        tapText(main, row);
        Intent intent = nextStarted();
        // Fails when the row started anything other than the browser.
        assertEquals(BrowserActivity.class.getName(), intent.getComponent().getClassName());
        // Not resumed yet: onResume loads a javascript: URL over the page's load.
        ActivityController<BrowserActivity> browser = Robolectric.buildActivity(BrowserActivity.class, intent).create().start().postCreate(null);
        // The wait's result is not asserted; if no URL ever loads, the caller's URL assertion is
        // the one that fails.
        waitFor(() -> shadowOf(webView(browser.get())).getLastLoadedUrl() != null);
        return browser;
    }

    static WebView webView(Activity browser) {
        // Looked up by id each time, so it is the WebView of whichever activity is passed.
        return browser.findViewById(R.id.browser_webview);
    }

    /**
     * The stored JSON under "AuthProvider_" plus the provider id plays the signed-in user whose
     * header the page load must carry.
     */
    @Test
    public void pageLoadsWithTheHandlersAuthHeaders() {
        // A signed-in user: the provider's token is kept in the preferences.
        TheChurchApp.getPreferences().edit().putString("AuthProvider_" + StandInServer.DEFAULT_AUTH_PROVIDER_ID,
                "{\"Authorization\":\"Bearer a-1\"}").commit();
        // The app is started after the preference is committed, so it sees the token from the
        // start.
        MainActivity main = AppHarness.startApp(null).get();
        WebView web = webView(openBrowser(main, "Events", "Family Picnic").get());
        assertEquals(server.baseUrl() + "/files/welcome.html", shadowOf(web).getLastLoadedUrl());
        // getLastAdditionalHttpHeaders is the header map given with the last loadUrl, so the token
        // went out with the page request itself.
        assertEquals("Bearer a-1", shadowOf(web).getLastAdditionalHttpHeaders().get("Authorization"));
    }

    @Test
    public void urlRulesLeadWhereTheCodeSays() {
        // Each rule below is checked on the intent the action starts, not on a screen.
        MainActivity main = AppHarness.startApp(null).get();
        // an external link written without a scheme opens as http
        Intent bare = ReactScreensTest.navigate(main, "{\"handler\":\"externalBrowser\",\"url\":\"www.church.example/about\"}");
        assertEquals("http://www.church.example/about", bare.getDataString());
        // a phone action written with a country code keeps its "+"
        assertEquals("tel:+15550100199", ReactScreensTest.navigate(main, "{\"handler\":\"phone\",\"url\":\"tel:+1 (555) 010-0199\"}").getDataString());
        // an action without a handler is skipped and the next one is taken
        assertTrue(ActionHandler.CreateHandler("[{\"contentUrl\":\"" + server.baseUrl() + "/files/bulletin.pdf\"},{\"handler\":\"pdf\",\"url\":\""
                + server.baseUrl() + "/files/bulletin.pdf\"}]") instanceof PDFHandler);
        // The Welcome row's action names no auth provider, unlike the Events row used above.
        ActivityController<BrowserActivity> controller = openBrowser(main, null, "Welcome");
        WebView web = webView(controller.get());
        // A row without an auth provider sends no Authorization header.
        assertNull(shadowOf(web).getLastAdditionalHttpHeaders().get("Authorization"));
        // Resumed only after the header check, since onResume's javascript: load would replace the
        // recorded URL and headers.
        controller.resume().visible();
        // A true result means the app handled the URL and the WebView must not load it; false
        // means the WebView loads it itself.
        WebViewClient client = shadowOf(web).getWebViewClient();
        String base = server.baseUrl();

        // A media file link starts a viewer intent typed from its extension: ".mp3" gives
        // "audio/mp3".
        assertTrue(client.shouldOverrideUrlLoading(web, base + "/media/a.mp3"));
        Intent player = nextStarted();
        assertEquals(Intent.ACTION_VIEW, player.getAction());
        assertEquals("audio/mp3", player.getType());

        // The fallback page is encoded into the intent URL's S.browser_fallback_url extra; the
        // test expects it loaded in this WebView rather than anything started.
        assertTrue(client.shouldOverrideUrlLoading(web, "intent://scan/#Intent;scheme=zxing;S.browser_fallback_url="
                + Uri.encode(base + "/files/fallback.html") + ";end"));
        assertEquals(base + "/files/fallback.html", shadowOf(web).getLastLoadedUrl());

        assertTrue(client.shouldOverrideUrlLoading(web, base + "/files/bulletin.pdf"));
        assertEquals(FragmentHostActivity.class.getName(), nextStarted().getComponent().getClassName());

        // Query parameters other than link are expected to arrive as string extras: "k=v" becomes
        // extra "k" with value "v".
        assertTrue(client.shouldOverrideUrlLoading(web, "lanmetra://more?link=" + Uri.encode(base + "/feeds/about.xml") + "&k=v"));
        Intent more = nextStarted();
        assertNotNull(more.getComponent());
        assertEquals("v", more.getStringExtra("k"));

        // The mailto address and subject are split out into EXTRA_EMAIL, as a one-element array,
        // and EXTRA_SUBJECT of an ACTION_SEND.
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:a@example.org?subject=Hi"));
        Intent mail = nextStarted();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("a@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        assertTrue(client.shouldOverrideUrlLoading(web, "sms:5550100"));
        assertEquals(Intent.ACTION_SENDTO, nextStarted().getAction());
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:5550100"));
        assertEquals("tel:5550100", nextStarted().getDataString());
        // A custom phone scheme is turned into a tel: URI from its number parameter:
        // number=5550199 gives "tel:5550199".
        assertTrue(client.shouldOverrideUrlLoading(web, "subsplash://phone?number=5550199"));
        assertEquals("tel:5550199", nextStarted().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(web, "vnd.youtube:abc"));
        assertEquals("vnd.youtube:abc", nextStarted().getDataString());

        // The app's own scheme is swallowed when no rule takes it; other pages load in the WebView;
        // a plain browser has no note callbacks.
        assertTrue(client.shouldOverrideUrlLoading(web, "lanmetra://nothing"));
        assertFalse(client.shouldOverrideUrlLoading(web, base + "/files/other.html"));
        assertFalse(client.shouldOverrideUrlLoading(web, "note://callback/e30="));
        // Null here proves that none of the last three URLs started anything.
        assertNull(nextStarted());
    }

    @Test
    public void internalBrowserLinkOptionsAndTheBrowserBar() {
        MainActivity main = AppHarness.startApp(null).get();
        // Resumed and made visible so the bar's visibility and its buttons reflect a showing
        // screen.
        ActivityController<BrowserActivity> controller = openBrowser(main, null, "Welcome").resume().visible();
        WebView web = webView(controller.get());
        WebViewClient client = shadowOf(web).getWebViewClient();
        View bar = controller.get().findViewById(R.id.browser_bar);
        // The bar starts hidden; only a link option shows it.
        assertEquals(View.GONE, bar.getVisibility());

        String page = server.baseUrl() + "/files/other.html";
        // showBrowserBar=1 shows the bar on this browser and still opens the link in a new
        // BrowserActivity.
        assertTrue(client.shouldOverrideUrlLoading(web, "lanmetra://internalBrowser?link=" + Uri.encode(page) + "&showBrowserBar=1"));
        assertEquals(View.VISIBLE, bar.getVisibility());
        Intent next = nextStarted();
        assertEquals(BrowserActivity.class.getName(), next.getComponent().getClassName());
        // clickOpensExternalBrowser=1 hands the same link to the system with ACTION_VIEW instead
        // of a new browser.
        assertTrue(client.shouldOverrideUrlLoading(web, "lanmetra://internalBrowser?link=" + Uri.encode(page) + "&clickOpensExternalBrowser=1"));
        Intent external = nextStarted();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals(page, external.getDataString());

        // Two history entries give the back and forward buttons a page on each side to move to.
        shadowOf(web).pushEntryToHistory(server.baseUrl() + "/files/welcome.html");
        shadowOf(web).pushEntryToHistory(page);
        controller.get().findViewById(R.id.browser_back).performClick();
        controller.get().findViewById(R.id.browser_forward).performClick();
        controller.get().findViewById(R.id.browser_refresh).performClick();
        // Each button must call its WebView method exactly once per click.
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertEquals(1, shadowOf(web).getGoForwardInvocations());
        assertEquals(1, shadowOf(web).getReloadInvocations());

        controller.get().findViewById(R.id.browser_actions).performClick();
        // Item 0 of the actions dialog opens the page now shown in an outside viewer.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent open = nextStarted();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(web.getUrl(), open.getDataString());

        // close=1 finishes the browser activity rather than loading or starting anything.
        assertTrue(client.shouldOverrideUrlLoading(web, "lanmetra://internalBrowser?close=1"));
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void sapLinkRunsTheAppUserLogOutCommand() {
        // The stored token is what the logout broadcast must carry as its accessToken extra.
        TheChurchApp.getPreferences().edit().putString("AuthProvider_" + StandInServer.DEFAULT_AUTH_PROVIDER_ID,
                "{\"Authorization\":\"Bearer a-1\"}").commit();
        MainActivity main = AppHarness.startApp(null).get();
        WebView web = webView(openBrowser(main, null, "Welcome").resume().visible().get());
        // A one-element array lets the anonymous receiver hand back the intent, since a captured
        // local must stay effectively final.
        Intent[] logout = new Intent[1];
        // LocalBroadcastManager delivers through the main looper, so the receiver runs only at the
        // idle further down.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(
                new android.content.BroadcastReceiver() {
                    @Override
                    public void onReceive(android.content.Context context, Intent intent) {
                        logout[0] = intent;
                    }
                }, new android.content.IntentFilter("logout"));

        // URL-safe Base64 without line wrapping keeps the JSON action free of characters that
        // would break the link's path.
        String payload = android.util.Base64.encodeToString("{\"handler\":\"appUser\",\"command\":\"logOut\"}".getBytes(),
                android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "lanmetra://sap/" + payload));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(logout[0]);
        assertEquals("Bearer a-1", logout[0].getStringExtra("accessToken"));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.logged_out), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // After logging out, the app starts MainActivity again.
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
