/*
 * Exercises sign-in and token handling end to end against the server. Each test starts the app
 * through AppHarness, taps views found by their text, and catches the activities the app starts.
 * It also plays the parts the outside world would play: the browser posting the login form, Play
 * services returning an account, the WebView reporting an HTTP error, and JS calling the bridge.
 * Assertions then read what the server received, above all the Authorization headers and the
 * /token request bodies.
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.StandInJsBundle;
import com.facebook.react.bridge.WritableMap;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.lanmetra.standin.server.StandInServer;
import com.lanmetra.thechurchapp.auth.AuthActivity;
import com.lanmetra.thechurchapp.auth.AuthProvider;
import com.lanmetra.thechurchapp.s_BCR84X.R;
import com.lanmetra.util.ApplicationInstance;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Sign-in and tokens on the sample's AUTH app (setup/AUTH.json: a browser and a Google provider). */
@RunWith(RobolectricTestRunner.class)
public class AuthTest {
    /**
     * The provider id under which setTokenData below stores the tokens that JS sets.
     */
    private static final String CHURCH = StandInServer.DEFAULT_AUTH_PROVIDER_ID;
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHarness.startServer(AppHarness.SAMPLE);
        // the root app's setup is the AUTH document
        System.setProperty("thechurchapp.setup_url", server.baseUrl() + "/v3/setup/AUTH");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static View find(View root, String text) {
        // Unlike AppHarness.findText it does not require isShown, so it can match a view in a
        // window that is not on screen.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Waits for a view showing text, then taps it (or its nearest clickable ancestor). */
    private static void tap(Activity activity, String text) {
        View root = activity.getWindow().getDecorView();
        assertTrue("no " + text, AppHarness.idleUntil(() -> find(root, text) != null, 20000));
        View view = find(root, text);
        // Climbs while the view has no click listener; when no ancestor has one, the topmost View
        // parent is clicked.
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        // list rows ignore taps that come too soon after the last one (on the app's clock)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        view.performClick();
        // A never-true condition idles the looper for a fixed 200 ms of real time, so the tap's
        // results can arrive.
        AppHarness.idleUntil(() -> false, 200);
    }

    private static void tapTab(MainActivity main, String title) {
        for (int i = 0; i < AppHarness.tabCount(main); i++) {
            MenuItem item = main.getNavigator().getTabBar().getMenu().getItem(i);
            if (title.contentEquals(item.getTitle())) {
                // Clicks the tab bar's own view for the item, found by the item's id, so the bar's
                // selection handling runs as it does for a finger.
                main.getNavigator().getTabBar().findViewById(item.getItemId()).performClick();
                AppHarness.idleUntil(() -> false, 200);
                return;
            }
        }
        throw new AssertionError("no tab " + title);
    }

    /** Waits for the next activity the app starts and returns its intent. */
    private static Intent next() {
        Intent[] started = new Intent[1];
        // The assignment inside the condition keeps the intent that ended the wait;
        // getNextStartedActivity removes it from the queue, so it is not called again.
        AppHarness.idleUntil(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 20000);
        assertNotNull("no activity started", started[0]);
        return started[0];
    }

    /** What the browser does on the sign-in page: posts the form and gets the redirect with the token. */
    private String submitLoginForm() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/login").openConnection();
        // Without this, HttpURLConnection would follow the 302 itself and the Location header
        // would not come back.
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write("username=ann%40example.org".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(302, c.getResponseCode());
        return c.getHeaderField("Location");
    }

    /** Opens the AuthActivity the app started, completes the sign-in page as the browser does, waits until it closes. */
    private void signInThroughTheBrowser(Intent intent) throws Exception {
        assertEquals(AuthActivity.class.getName(), intent.getComponent().getClassName());
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, intent).setup().get();
        WebView web = auth.findViewById(R.id.browser_webview);
        assertTrue(AppHarness.idleUntil(() -> shadowOf(web).getLastLoadedUrl() != null, 10000));
        // onPageFinished is called with the redirect's Location, as if the WebView had followed
        // the form post there; that URL is where the token arrives.
        shadowOf(web).getWebViewClient().onPageFinished(web, submitLoginForm());
        assertTrue(AppHarness.idleUntil(auth::isFinishing, 10000));
    }

    @Test
    public void signInWithOneProviderGoesStraightToTheBrowserAndTheTokenOpensMembers() throws Exception {
        MainActivity main = AppHarness.startApp(null).get();
        tapTab(main, "Page");
        tapTab(main, "Home");
        tap(main, "Sign in");
        signInThroughTheBrowser(next());
        tapTab(main, "Members");
        assertTrue(AppHarness.idleUntil(() -> find(main.getWindow().getDecorView(), "Member Directory") != null, 20000));
        // The last request to members.json is the one made after sign-in; its bearer token shows
        // the new access token is sent.
        StandInServer.Request members = server.received("/private/auth/members.json").get(server.received("/private/auth/members.json").size() - 1);
        assertTrue(members.header("Authorization").startsWith("Bearer at-"));
    }

    @Test
    public void membersTabNeedsLoginAndTheChooserOffersBothProviders() throws Exception {
        MainActivity main = AppHarness.startApp(null).get();
        tapTab(main, "Members");
        Intent intent = next();
        assertEquals(AuthActivity.class.getName(), intent.getComponent().getClassName());
        AuthActivity chooser = Robolectric.buildActivity(AuthActivity.class, intent).setup().get();
        // With two providers AuthActivity shows a chooser instead of going to the browser, so both
        // buttons must be there.
        assertNotNull(find(chooser.getWindow().getDecorView(), "Sign in with Google"));
        tap(chooser, "Sign in with Church Account");
        signInThroughTheBrowser(next());
        assertTrue(AppHarness.idleUntil(() -> find(main.getWindow().getDecorView(), "Member Directory") != null, 20000));
    }

    /** Signs in from the Home tab's "Sign in" row (one provider: straight to the browser). */
    private MainActivity startSignedIn() throws Exception {
        MainActivity main = AppHarness.startApp(null).get();
        tap(main, "Sign in");
        signInThroughTheBrowser(next());
        return main;
    }

    private static boolean shows(Activity activity, String text) {
        return AppHarness.idleUntil(() -> find(activity.getWindow().getDecorView(), text) != null, 20000);
    }

    private int tokenPostsWith(String bodyStart) {
        // Counts /token posts by how their body starts. For example, "sap_token=st-" matches every
        // refresh with a server-issued token, while "code=sac-1" matches only the Google code
        // exchange.
        return (int) server.received("/token").stream().filter(r -> r.bodyText().startsWith(bodyStart)).count();
    }

    @Test
    public void googleSignInOpensPlayServicesAndPostsTheServerAuthCodeToTheTokenUrl() throws Exception {
        MainActivity main = AppHarness.startApp(null).get();
        tapTab(main, "Members");
        AuthActivity chooser = Robolectric.buildActivity(AuthActivity.class, next()).setup().get();
        tap(chooser, "Sign in with Google");
        // the code signs out first, then asks Play services for the account
        Intent[] signIn = new Intent[1];
        // The queue is peeked first, so an intent is taken only once there is one; the assignment
        // keeps it for receiveResult.
        assertTrue(AppHarness.idleUntil(() -> (signIn[0] = shadowOf(chooser).peekNextStartedActivityForResult() == null
                ? null : shadowOf(chooser).getNextStartedActivityForResult().intent) != null, 20000));
        // (no Play services on this device: the library's sign-in activity in its no-implementation mode)
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity", signIn[0].getComponent().getClassName());
        // what Play services answers: the chosen account with the server auth code asked for
        GoogleSignInAccount account = GoogleSignInAccount.zab("{\"id\":\"1\",\"email\":\"ann@example.org\","
                + "\"expirationTime\":\"4102444800\",\"grantedScopes\":[],\"obfuscatedIdentifier\":\"o1\","
                + "\"serverAuthCode\":\"sac-1\"}");
        Intent result = new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
        // Delivers the answer to the chooser as the result of that exact request, as the host
        // would.
        shadowOf(chooser).receiveResult(signIn[0], Activity.RESULT_OK, result);
        // Exactly one post, so a repeated exchange would not pass.
        assertTrue(AppHarness.idleUntil(() -> tokenPostsWith("code=sac-1") == 1, 20000));
        assertTrue(shows(main, "Member Directory"));
    }

    @Test
    public void aFeedRefreshesARevokedAccessTokenAndAFailedRefreshPromptsLogin() throws Exception {
        MainActivity main = startSignedIn();
        server.revokeAccessTokens();
        tapTab(main, "Members");
        // 401 → the sap token is exchanged for a new access token → the feed loads
        assertTrue(shows(main, "Member Directory"));
        assertEquals(1, tokenPostsWith("sap_token=st-"));
        String first = server.received("/private/auth/members.json").get(0).header("Authorization");
        String last = server.received("/private/auth/members.json").get(server.received("/private/auth/members.json").size() - 1).header("Authorization");
        // The last members request carries a different bearer token from the first one, which was
        // sent before the refresh and rejected.
        assertTrue(last.startsWith("Bearer at-") && !last.equals(first));

        // a refresh token the server doesn't know (set from JS): the refresh fails and the login is prompted
        ReactPlatformBridge bridge = bridge();
        // A refresh token the server never issued, so the exchange below is refused and the login
        // prompt follows.
        bridge.setRefreshToken("st-unknown");
        server.revokeAccessTokens();
        tapTab(main, "Notes");
        assertTrue(AppHarness.idleUntil(() -> tokenPostsWith("sap_token=st-unknown") == 1, 20000));
        assertEquals(AuthActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void aWebPageRefreshesARevokedAccessTokenAndReloads() throws Exception {
        MainActivity main = startSignedIn();
        server.revokeAccessTokens();
        tapTab(main, "Page");
        WebView web = main.findViewById(R.id.browser_webview);
        assertTrue(AppHarness.idleUntil(() -> shadowOf(web).getLastLoadedUrl() != null, 20000));
        // what the WebView gets for the page (the tab's action names no provider: no token is sent)
        String url = server.baseUrl() + "/private/files/welcome.html";
        // The test fetches the page itself to build the same 401 answer the WebView would have,
        // headers and body included.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(401, c.getResponseCode());
        java.util.Map<String, String> headers = new java.util.HashMap<>();
        // Null keys are skipped because HttpURLConnection reports the status line under a null
        // key; only the first value of each header is kept.
        c.getHeaderFields().forEach((k, v) -> { if (k != null) headers.put(k, v.get(0)); });
        android.webkit.WebResourceResponse reply = new android.webkit.WebResourceResponse("application/json", "utf-8",
                401, "Unauthorized", headers, c.getErrorStream());
        android.webkit.WebResourceRequest request = new android.webkit.WebResourceRequest() {
            public android.net.Uri getUrl() { return android.net.Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public java.util.Map<String, String> getRequestHeaders() { return java.util.Collections.emptyMap(); }
        };
        // The client's handler is called directly with the built request and the 401 reply.
        shadowOf(web).getWebViewClient().onReceivedHttpError(web, request, reply);
        assertTrue(AppHarness.idleUntil(() -> tokenPostsWith("sap_token=st-") == 1, 20000));
        // the page is loaded again, now with the new access token
        assertTrue(AppHarness.idleUntil(() -> shadowOf(web).getLastAdditionalHttpHeaders() != null
                && shadowOf(web).getLastAdditionalHttpHeaders().get("Authorization") != null, 20000));
        // The same URL as the rejected load; the 200 below, with the header replayed, shows the
        // new Authorization header is valid.
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        HttpURLConnection again = (HttpURLConnection) new URL(url).openConnection();
        again.setRequestProperty("Authorization", shadowOf(web).getLastAdditionalHttpHeaders().get("Authorization"));
        assertEquals(200, again.getResponseCode());
    }

    @Test
    public void anUploadRefreshesARevokedAccessTokenAndIsSentAgain() throws Exception {
        MainActivity main = startSignedIn();
        tapTab(main, "Notes");
        tap(main, "Week 1");
        Intent intent = next();
        Activity note = Robolectric.buildActivity(com.lanmetra.thechurchapp.handlers.notes.NoteActivity.class, intent).setup().get();
        server.revokeAccessTokens();
        // an edit in the note's page (as NotesAndSettingsTest), saved five quiet seconds later
        WebView web = note.findViewById(R.id.browser_webview);
        assertTrue(AppHarness.idleUntil(() -> shadowOf(web).getLastLoadedUrl() != null, 20000));
        String state = "{\"items\":[{\"setting\":{\"feature\":\"none\",\"value\":true}}],\"inputActive\":true,\"richFormattingEnabled\":true}";
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "note://callback/" + android.util.Base64.encodeToString(state.getBytes(), android.util.Base64.NO_WRAP)));
        // Six seconds on the looper's clock passes the five quiet seconds the save waits for.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(shadowOf(web).getLastEvaluatedJavascript(), shadowOf(web).getLastEvaluatedJavascript().contains("markdownEditor.getMarkdown()"));
        // Answers the markdown request as the page's JS would, which is what starts the PATCH.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("{\"title\":\"Week 1 notes\",\"markdown\":\"Amen\"}");
        // 401 → the sap token is exchanged → the queued PATCH goes again with the new token
        assertTrue(server.received().toString(), AppHarness.idleUntil(() -> server.notes().stream().anyMatch(n -> "Week 1 notes".equals(n.get("title"))), 20000));
        assertEquals(1, tokenPostsWith("sap_token=st-"));
        // Two PATCHes: the first is rejected with 401, the second goes out with the refreshed
        // token.
        assertEquals(2, server.received("/private/notes/n-welcome").stream().filter(r -> r.method.equals("PATCH")).count());
    }

    @Test
    public void aTokenExchangeOrGoogleLoginThatCannotGoOnEndsOnceAsFailed() throws Exception {
        AppHarness.startApp(null);
        // the success of each FINISHED event the providers broadcast
        List<Boolean> finished = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // == suits an enum constant; a missing success extra counts as true, so only an
                // explicit false is recorded as a failure.
                if (intent.getSerializableExtra("eventType") == AuthProvider.AuthEventType.FINISHED) {
                    finished.add(intent.getBooleanExtra("success", true));
                }
            }
        }, new IntentFilter("authProviderEvent"));
        ApplicationInstance.getCurrentInstance().getAppUser().setSapToken("st-x");
        AuthProvider church = ApplicationInstance.getRootInstance().getAuthManager().getDefaultProvider();
        // the server answers an error, nothing listens at the token URL, there is no token URL
        for (String tokenUrl : new String[]{server.baseUrl() + "/nope", "http://127.0.0.1:1/token", null}) {
            finished.clear();
            church.tokenUrl = tokenUrl;
            // Set by hand so the test can see the exchange clear it again.
            AuthProvider.inProgress = true;
            church.exchangeSapToken(null);
            AppHarness.idleUntil(() -> !finished.isEmpty(), 10000);
            // The extra 300 ms gives a second FINISHED time to arrive, so a doubled end would be
            // caught.
            AppHarness.idleUntil(() -> false, 300);
            assertEquals(tokenUrl, Arrays.asList(false), finished);
            assertFalse(tokenUrl, AuthProvider.inProgress);
        }

        // Google's login needs an activity: from the application it ends at once
        finished.clear();
        AuthProvider.inProgress = true;
        ApplicationInstance.getRootInstance().getAuthManager().getProviderById("google")
                .openBrowserLogin(RuntimeEnvironment.getApplication(), null);
        AppHarness.idleUntil(() -> false, 300);
        assertEquals(Arrays.asList(false), finished);
        assertFalse(AuthProvider.inProgress);
    }

    @Test
    public void aBasicAuthChallengeWithNoProviderIsCancelled() throws Exception {
        MainActivity main = AppHarness.startApp(null).get();
        tap(main, "Sign in");
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, next()).setup().get();
        WebView web = auth.findViewById(R.id.browser_webview);
        assertTrue(AppHarness.idleUntil(() -> shadowOf(web).getLastLoadedUrl() != null, 10000));
        // the providers came again without the one signing in
        ApplicationInstance.getRootInstance().getAuthManager().loadProviders("[]");
        boolean[] cancelled = {false};
        // cancel only records the call; the handler's other methods keep their defaults.
        shadowOf(web).getWebViewClient().onReceivedHttpAuthRequest(web, new HttpAuthHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, "127.0.0.1", "app");
        assertTrue(cancelled[0]);
    }

    private static ReactPlatformBridge bridge() {
        // NativeModules.ReactPlatformBridge in JS
        return (ReactPlatformBridge) ((ReactApplication) RuntimeEnvironment.getApplication()).getReactNativeHost()
                .getReactInstanceManager().getCurrentReactContext().getNativeModule("ReactPlatformBridge");
    }

    private static Object answer(java.util.function.Consumer<com.facebook.react.bridge.Callback> method) {
        // Runs a bridge method with a callback that keeps its first argument, or null when it is
        // called with none. "no answer" remains if the callback did not run within the 100 ms
        // idle.
        Object[] answer = {"no answer"};
        method.accept(args -> answer[0] = args.length > 0 ? args[0] : null);
        AppHarness.idleUntil(() -> false, 100);
        return answer[0];
    }

    @Test
    public void jsReadsAndSetsTokensAndAnAuthFailureRefreshesThenPromptsLogin() throws Exception {
        MainActivity main = startSignedIn();
        // the login the JS side waits for
        StandInJsBundle.Event changed = StandInJsBundle.events.stream().filter(e -> e.name.equals("AuthorizationChanged")).findFirst().orElse(null);
        assertNotNull(StandInJsBundle.events.toString(), changed);
        String token = ((ReadableMap) changed.data).getString("token");
        String refreshToken = ((ReadableMap) changed.data).getString("refreshToken");
        assertTrue(token.startsWith("Bearer at-") && refreshToken.startsWith("st-"));

        // a React Native screen that uses the church account
        tap(main, "Members Chat");
        org.robolectric.android.controller.ActivityController<?> chat =
                Robolectric.buildActivity(com.lanmetra.thechurchapp.handlers.chat.ChatActivity.class, next()).setup();
        ReactPlatformBridge bridge = bridge();
        assertEquals(token, answer(bridge::getAccessToken));
        // Tokens set from JS replace the stored access token, which getAccessToken then returns.
        bridge.setTokenData(CHURCH, "Bearer js-1", refreshToken);
        AppHarness.idleUntil(() -> false, 100);
        assertEquals("Bearer js-1", answer(bridge::getAccessToken));

        // JS got a 401: first a refresh, then (the refresh spent) the login prompt
        WritableMap response = Arguments.createMap();
        // The map has the shape JS passes: status, url and response headers, here with an
        // invalid_token challenge.
        response.putDouble("status", 401);
        response.putString("url", server.baseUrl() + "/private/notes");
        WritableMap headers = Arguments.createMap();
        headers.putString("WWW-Authenticate", "Bearer error=\"invalid_token\"");
        response.putMap("responseHeaders", headers);
        // The first failure refreshes with the current refresh token; the second, after the
        // refresh has been spent, opens the login chooser.
        bridge.authFailed(response);
        assertTrue(AppHarness.idleUntil(() -> tokenPostsWith("sap_token=" + refreshToken) == 1, 20000));
        assertTrue(AppHarness.idleUntil(() -> !"Bearer js-1".equals(answer(bridge::getAccessToken)), 20000));
        bridge.authFailed(response);
        org.robolectric.android.controller.ActivityController<AuthActivity> chooser = Robolectric.buildActivity(AuthActivity.class, next()).setup();
        // closing the chooser tells JS the login failed
        chooser.get().finish();
        chooser.pause().stop().destroy();
        chat.pause().resume(); // Android resumes the screen below
        assertTrue(AppHarness.idleUntil(() -> StandInJsBundle.events.stream().anyMatch(e -> e.name.equals("AuthorizationError")), 20000));
        // a spent login attempt prompts no more, until JS resets the retry state
        bridge.authFailed(response);
        AppHarness.idleUntil(() -> false, 500);
        // No activity is started while the retry state is spent.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // After the reset, one more failure opens the chooser again.
        bridge.resetAuthRetryState();
        AppHarness.idleUntil(() -> false, 100);
        bridge.authFailed(response);
        chooser = Robolectric.buildActivity(AuthActivity.class, next()).setup();
        chooser.get().finish();
        chooser.pause().stop().destroy();
        chat.pause().resume();
        // JS asks for the login itself
        bridge.promptLogin();
        assertEquals(AuthActivity.class.getName(), next().getComponent().getClassName());
    }
}
