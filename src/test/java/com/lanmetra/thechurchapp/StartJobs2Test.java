/*
 * Starts the whole app against a StandInServer and walks it as a user would. Many tests first edit
 * one setup, structure or cache file through AppHarness.content. The helpers wait for text while
 * scrolling lists, tap the nearest clickable ancestor after a pause, and build each started intent
 * into its activity. The tests cover a sub app's loading screen and cancel, setup colours, feed
 * errors and retry, a broken structure reload, the local cache and its clean-up, a handler cast
 * before start, the offline connection bar and restart, and a setup trigger popup.
 */
package com.lanmetra.thechurchapp;

import static com.lanmetra.thechurchapp.AppHarness.findText;
import static com.lanmetra.thechurchapp.AppHarness.scrollLists;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.lanmetra.standin.server.StandInServer;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.s_BCR84X.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.StoragePaths;
import com.lanmetra.util.cache.LocalCache;
import com.lanmetra.util.cast.CurrentHandlerHolder;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

/** Start jobs of jobs.md §1.A, second part: sub apps, tab host, errors, queues, connection bar, cache, triggers. */
@RunWith(RobolectricTestRunner.class)
public class StartJobs2Test {
    /**
     * Holds the edited copies of the content that a test serves.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private StandInServer server;

    @After
    public void tearDown() {
        // Null when a test stopped the server itself.
        if (server != null) {
            server.stop();
        }
        // the connection monitor is one object for the process: the next test starts online
        com.lanmetra.util.ConnectionMonitor.INSTANCE.setReachable(true);
        // Three seconds of main-looper time let delayed work from this test run before the next
        // one starts.
        main().idleFor(Duration.ofSeconds(3));
    }

    private static ShadowLooper main() {
        return shadowOf(Looper.getMainLooper());
    }

    /** Waits until a view shows text, scrolling the lists down as a user looks for it. */
    private static TextView waitForText(Activity activity, String text) {
        TextView[] found = new TextView[1];
        View root = activity.getWindow().getDecorView();
        // Each check searches the whole decor view again, so text brought into view by a scroll is
        // found on the next check.
        assertTrue("no " + text, AppHarness.idleUntil(() -> (found[0] = findText(root, text)) != null || scrollLists(root), 20000));
        return found[0];
    }

    /** Taps a view (its nearest clickable ancestor) after a user's pause. */
    private static void tap(View view) {
        // Climbs to the first ancestor with a click listener; if none has one, the click lands on
        // the topmost View parent.
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        // Two seconds of looper time pass first, so delayed work from the previous step has run as
        // it would during a user's pause.
        main().idleFor(Duration.ofSeconds(2));
        view.performClick();
    }

    private static Intent nextStarted() {
        Intent[] found = new Intent[1];
        // Polls the application's record of started activities, so an intent started from any
        // activity is seen; null if none arrives in 10000.
        AppHarness.idleUntil(() -> (found[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 10000);
        return found[0];
    }

    @SuppressWarnings("unchecked")
    private static ActivityController<Activity> start(Intent intent) throws Exception {
        // Builds whatever activity class the intent names, typed as Activity so callers can handle
        // any screen.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return (ActivityController<Activity>) Robolectric.buildActivity(type, intent).setup();
    }

    /** Home tab → "Browse" row. */
    private Activity browse(MainActivity home) throws Exception {
        tap(waitForText(home, "Browse"));
        Activity browse = start(nextStarted()).get();
        // Waiting for a known row makes sure the Browse feed has loaded before callers tap inside
        // it.
        waitForText(browse, "Featured Series");
        return browse;
    }

    /**
     * Opens the YOUTH sub app while a new guest token can't be fetched, so the sub app stays on
     * its loading screen. Cancel must return to the root app's instance with one instance left.
     */
    @Test
    public void subAppOpensInItsOwnScreenWithItsLoadingStateAndCancelGoesBackToTheSavedApps() throws Exception {
        server = AppHarness.startServer(AppHarness.SAMPLE);
        MainActivity root = AppHarness.startApp(null).get();
        // the first app loaded becomes the default app
        assertEquals("YOUR_APP_KEY", TheChurchApp.getPreferences().getString("defaultAppKey", null));
        ApplicationInstance rootInstance = ApplicationInstance.getCurrentInstance();

        // the guest token has expired and the JS side is slow to fetch a new one: the sub app's
        // setup waits while its states feed gives the loading screen
        try (java.net.ServerSocket silent = new java.net.ServerSocket(0)) {
            // A listening socket that is never read, so the token request hangs;
            // try-with-resources closes it when the test ends.
            com.facebook.react.bridge.StandInJsBundle.guestTokenUrl = "http://127.0.0.1:" + silent.getLocalPort() + "/";
            com.lanmetra.util.GuestTokenManager.instance.onTokenReceived(null);
            MainActivity.launch("YOUTH", root, 0);
            Intent youth = nextStarted();
            assertEquals(SubAppMainActivity.class.getName(), youth.getComponent().getClassName());
            MainActivity sub = (MainActivity) start(youth).get();
            assertTrue(AppHarness.idleUntil(() -> sub.findViewById(R.id.loading_cancel_button) != null
                    && ((TextView) sub.findViewById(R.id.loading_text_view)).getText().length() > 0, 20000));
            assertEquals("Youth Ministry", ((TextView) sub.findViewById(R.id.loading_text_view)).getText().toString());
            // The root and the sub app both hold an instance while the sub app loads.
            assertEquals(2, ApplicationInstance.getInstanceCount());

            tap(sub.findViewById(R.id.loading_cancel_button));
            assertTrue(rootInstance == ApplicationInstance.getCurrentInstance());
            assertEquals(1, ApplicationInstance.getInstanceCount());
            // The same activity is then checked for five tabs.
            assertEquals(5, AppHarness.tabCount(sub));
        }
    }

    /**
     * Two edits to setup.json: a chat_url after the title, and the bottomBar colour changed from
     * the theme colour to the brand colour. The top bar must then offer chat, and the tab bar must
     * take 0xFF1E88E5.
     */
    @Test
    public void chatIsOfferedInTheTopBarWhenSetupNamesAChatUrlAndBarsTakeTheSetupColours() throws Exception {
        server = AppHarness.startServer(AppHarness.content(temp, "setup.json", "\"title\": \"Sample Church\",",
                "\"title\": \"Sample Church\", \"chat_url\": \"{{base}}/chat\",",
                "setup.json", "\"bottomBar\": \"{{colors:theme}}\"", "\"bottomBar\": \"{{colors:brand}}\""));
        MainActivity home = AppHarness.startApp(null).get();
        Toolbar toolbar = home.findViewById(R.id.main_toolbar);
        main().idleFor(Duration.ofSeconds(1));
        tap(home.findViewById(R.id.menuitem_chat));
        Intent chat = nextStarted();
        // The handler parcel is an app class, so the extras need its class loader before it can be
        // unparcelled.
        chat.setExtrasClassLoader(NavigationHandler.class.getClassLoader());
        assertEquals("chat", chat.getParcelableExtra(NavigationHandler.KEY_HANDLER_PARCEL, NavigationHandler.class).getHandlerName());
        assertEquals(0xFF1E88E5, ((ColorDrawable) home.getNavigator().getTabBar().getBackground()).getColor());
        assertEquals(0xFFFFFFFF, ((ColorDrawable) toolbar.getBackground()).getColor());
    }

    @Test
    public void aScreenWhoseFeedFailsShowsTheErrorAndRetryLoadsItAgain() throws Exception {
        server = AppHarness.startServer(AppHarness.SAMPLE);
        Activity browse = browse(AppHarness.startApp(null).get());
        tap(waitForText(browse, "Archive"));
        Activity archive = start(nextStarted()).get();
        waitForText(archive, "Unable to Load");
        // Counted after the first failed load, so the retry must make exactly one more request.
        int loads = server.received("/feeds/archive.xml").size();
        tap(archive.findViewById(R.id.error_button));
        assertTrue(AppHarness.idleUntil(() -> server.received("/feeds/archive.xml").size() == loads + 1, 10000));

        // the error screen of its own, with its retry: the current app again in a fresh task
        Intent error = new Intent(archive, ErrorActivity.class).putExtra(ErrorFragment.KEY_ERROR_SHOW_DEFAULT_RETRY_ACTION, true);
        Activity errorScreen = start(error).get();
        waitForText(errorScreen, "Unable to Load");
        tap(errorScreen.findViewById(R.id.error_button));
        Intent again = nextStarted();
        assertEquals("YOUR_APP_KEY", again.getStringExtra("appKey"));
        // CLEAR_TASK makes the restart replace the whole task rather than stack on top of the
        // error screen.
        assertTrue((again.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

        // an error screen started with no extras at all still opens with its error layout
        assertNotNull(start(new Intent(archive, ErrorActivity.class)).get().findViewById(R.id.error_title));
    }

    /**
     * A provider with id p-none and no handler is put first in auth_providers. The test passes
     * when the metrics still reach /metrics, that is, when the lookup passed over it without
     * failing.
     */
    @Test
    public void aSignInProviderWithoutAHandlerIsSkippedWhenTheStartMetricsAreSent() throws Exception {
        server = AppHarness.startServer(AppHarness.content(temp, "setup.json", "\"auth_providers\": [",
                "\"auth_providers\": [{\"authproviderid\": \"p-none\", \"title\": \"Old\"},"));
        AppHarness.startApp(null);
        // the device metrics sent once setup is loaded look up their sign-in provider in that list
        assertTrue(AppHarness.idleUntil(() -> !server.received("/metrics").isEmpty(), 10000));
    }

    @Test
    public void aStructureReloadThatCannotBeReadKeepsTheTabsItHad() throws Exception {
        // An editable copy of the content, so structure.json can be broken between the two starts.
        Path content = AppHarness.content(temp);
        server = AppHarness.startServer(content);
        ActivityController<MainActivity> first = AppHarness.startApp(null);
        int tabs = AppHarness.tabCount(first.get());
        // Ends the first MainActivity fully before the second start.
        first.pause().stop().destroy();

        // the next start gets a broken structure document
        Files.write(content.resolve("structure.json"), "{\"items\": [".getBytes("UTF-8"));
        TheChurchApp.setActive();
        MainActivity next = AppHarness.startApp(null).get();
        // Two requests show the second start fetched the structure again; the tabs it shows still
        // come from the earlier good copy.
        assertEquals(2, server.received("/structure.json").size());
        assertEquals(tabs, AppHarness.tabCount(next));
        waitForText(next, "Browse");
    }

    @Test
    public void theRootAppsCacheCleanUpKeepsTheFilesOfASubAppsManifest() throws Exception {
        Path content = AppHarness.content(temp);
        String setup = new String(Files.readAllBytes(content.resolve("setup.json")), "UTF-8");
        Files.createDirectories(content.resolve("setup"));
        // The YOUTH sub app gets its own setup, which points at youth-cache.json instead of
        // cache.json. That manifest holds one file item keyed youth-feed, with the hash of its
        // content.
        Files.write(content.resolve("setup/YOUTH.json"), setup.replace("cache.json", "youth-cache.json").getBytes("UTF-8"));
        Files.write(content.resolve("youth-cache.json"), ("{\"items\": [{\"assetKey\": \"youth-feed\", \"type\": \"file\","
                + " \"url\": \"{{base}}/feeds/blog.json\", \"hash\": \"{{md5:feeds/blog.json}}\"}]}").getBytes("UTF-8"));
        server = AppHarness.startServer(content);
        MainActivity root = AppHarness.startApp(null).get();
        assertTrue(AppHarness.idleUntil(() -> LocalCache.getCachedFile("home-feed") != null, 20000));

        // the sub app caches its own manifest's file in the same folder
        MainActivity.launch("YOUTH", root, 0);
        start(nextStarted());
        File dir = new File(StoragePaths.getStorageDir(LocalCache.class));
        // Cached files are named by asset key and an underscore, so this matches only the sub
        // app's item.
        java.io.FileFilter youthFeed = file -> file.getName().startsWith("youth-feed_");
        assertTrue(AppHarness.idleUntil(() -> dir.listFiles(youthFeed).length == 1, 20000));

        // the root app's next start cleans up the shared folder
        TheChurchApp.setActive();
        AppHarness.startApp(null);
        // Ten seconds of looper time, then 2000 more with a condition that is never true, give the
        // clean-up time to run; that false result is ignored.
        main().idleFor(Duration.ofSeconds(10));
        AppHarness.idleUntil(() -> false, 2000);
        // Still exactly one file: the root's clean-up keeps what another saved manifest lists.
        assertEquals(1, dir.listFiles(youthFeed).length);
    }

    /**
     * A handler made current before any activity runs goes through CastActivity, which finishes
     * and starts SplashActivity. Once MainActivity has its tabs, the held handler must open in
     * FragmentHostActivity and leave TheChurchApp.handlers empty.
     */
    @Test
    public void aHandlerCastBeforeTheAppRunsIsOpenedOnceTheContentIsReady() throws Exception {
        server = AppHarness.startServer(AppHarness.SAMPLE);
        CurrentHandlerHolder.setCurrent(NavigationHandler.CreateHandler("list", server.baseUrl() + "/feeds/staff.xml"));
        ActivityController<CastActivity> cast = Robolectric.buildActivity(CastActivity.class).setup();
        assertTrue(cast.get().isFinishing());
        Intent splash = shadowOf(cast.get()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        Intent home = AppHarness.launchSplash(splash);
        ActivityController<MainActivity> mainActivity = Robolectric.buildActivity(MainActivity.class, home).setup();
        Intent[] opened = new Intent[1];
        // Passes over other started intents, including ones with no component, until one opens
        // FragmentHostActivity.
        assertTrue(AppHarness.idleUntil(() -> (opened[0] = shadowOf(mainActivity.get()).getNextStartedActivity()) != null
                && opened[0].getComponent() != null && opened[0].getComponent().getClassName().equals(FragmentHostActivity.class.getName()), 20000));
        assertEquals(5, AppHarness.tabCount(mainActivity.get()));
        assertTrue(String.valueOf(opened[0].getParcelableExtra(NavigationHandler.KEY_HANDLER_PARCEL, NavigationHandler.class).getFeedUri()).endsWith("/feeds/staff.xml"));
        assertTrue(TheChurchApp.handlers.isEmpty());
    }

    @Test
    public void whenTheServerCannotBeReachedTheBarsButtonsOpenTheirPages() throws Exception {
        server = AppHarness.startServer(AppHarness.SAMPLE);
        MainActivity home = AppHarness.startApp(null).get();
        String website = server.baseUrl() + "/files/welcome.html";
        // the phone reports its network to the monitor as Android does on registering
        NotesAndSettingsTest.setOnline(true);
        // Stopping the server while the phone stays online separates an unreachable server from
        // having no network.
        server.stop();
        server = null;
        // the network is there but the Events feed cannot be fetched
        android.view.Menu tabs = home.getNavigator().getTabBar().getMenu();
        // Taps the item at index 2 of the bar's menu.
        tap(home.getNavigator().getTabBar().findViewById(tabs.getItem(2).getItemId()));
        // the bar follows 2 s after the failure
        assertTrue(AppHarness.idleUntil(() -> {
            // Advancing 500 ms on each check moves the delayed bar along even when nothing else is
            // queued.
            main().idleFor(Duration.ofMillis(500));
            return findText(home.getWindow().getDecorView(), "Trying to connect...") != null;
        }, 20000));
        // Cleared so the next three nextStarted() calls see only the intents of the bar's buttons.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

        tap(waitForText(home, home.getString(R.string.connection_bar_status)));
        assertEquals("https://status.example/", String.valueOf(nextStarted().getData()));
        tap(waitForText(home, home.getString(R.string.connection_bar_website)));
        assertEquals(website, String.valueOf(nextStarted().getData()));
        tap(waitForText(home, home.getString(R.string.nowplaying_button_downloaded)));
        Intent downloads = nextStarted();
        downloads.setExtrasClassLoader(NavigationHandler.class.getClassLoader());
        assertEquals("mediaDownloads", downloads.getParcelableExtra(NavigationHandler.KEY_HANDLER_PARCEL, NavigationHandler.class).getHandlerName());
    }

    /**
     * The structure edit turns the items array into an empty one and moves the old entries under a
     * key named none, so the app loads no tabs. Going online must then restart at SplashActivity
     * in a cleared task.
     */
    @Test
    public void comingOnlineRestartsAnAppThatLoadedNoTabs() throws Exception {
        server = AppHarness.startServer(AppHarness.content(temp, "structure.json", "{\"items\": [", "{\"items\": [], \"none\": ["));
        AppHarness.startApp(null);
        assertTrue(AppHarness.idleUntil(() -> ApplicationInstance.getCurrentInstance().getStructure() != null, 20000));
        NotesAndSettingsTest.setOnline(true);
        // The restart is looked for on a change from offline to online, so the state goes online,
        // then offline, and clearing the recorded starts makes the next intent the restart's.
        NotesAndSettingsTest.setOnline(false);
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        NotesAndSettingsTest.setOnline(true);
        Intent restart = nextStarted();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    /**
     * The Home tab's list is switched from a feed URL to the asset key home-feed, so its content
     * can come only through the cache manifest.
     */
    @Test
    public void theCacheManifestIsCheckedItsItemsFetchedAndATabReadsItsCachedFeed() throws Exception {
        server = AppHarness.startServer(AppHarness.content(temp, "structure.json",
                "{\"handler\": \"list\", \"url\": \"{{base}}/feeds/home.xml\"}", "{\"handler\": \"list\", \"assetKey\": \"home-feed\"}"));
        AppHarness.startApp(null);
        main().idleFor(Duration.ofSeconds(10));
        assertTrue(AppHarness.idleUntil(() -> LocalCache.getCachedFile("home-feed") != null, 20000));
        // The manifest and the logo image are each fetched exactly once.
        assertEquals(1, server.received("/cache.json").size());
        assertEquals(1, server.received("/img/logo.png").size());
        assertEquals(Integer.valueOf(0xFF1E88E5), LocalCache.getCachedColor("brand"));
        assertNotNull(LocalCache.getCachedBitmap("logo", 64));

        // the next start reads the Home tab from the cached file
        TheChurchApp.setActive();
        int homeLoads = server.received("/feeds/home.xml").size();
        MainActivity next = AppHarness.startApp(null).get();
        waitForText(next, "Browse");
        // An unchanged count shows the second start read Home from the cached file without a
        // request.
        assertEquals(homeLoads, server.received("/feeds/home.xml").size());
    }

    /**
     * Setup gains a chat_url and a chat trigger. The app is loaded through the app code screen,
     * and once MainActivity shows tabs, a popup with the trigger's message must appear.
     */
    @Test
    public void aChatTriggerFromSetupIsShownWhenMainActivityResumes() throws Exception {
        server = AppHarness.startServer(AppHarness.content(temp, "setup.json",
                "\"title\": \"Sample Church\",", "\"title\": \"Sample Church\", \"chat_url\": \"{{base}}/chat\",",
                "setup.json", "\"triggers\": []", "\"triggers\": [{\"key\": \"chat\", \"message\": \"Ask us here\"}]"));
        // the app code screen loads the app while it is the current screen
        ActivityController<AppUtilityActivity> utility = Robolectric.buildActivity(AppUtilityActivity.class).setup();
        // The app code screen's /session request comes first, then 1000 more of idle time before
        // the code is typed.
        assertTrue(AppHarness.idleUntil(() -> server.received("/session").size() > 0, 20000));
        AppHarness.idleUntil(() -> false, 1000);
        ((EditText) utility.get().findViewById(R.id.utility_input)).setText("your_app_key");
        utility.get().findViewById(R.id.utility_submit).performClick();
        ActivityController<Activity> home = start(nextStarted());
        AppHarness.idleUntil(() -> AppHarness.tabCount((MainActivity) home.get()) > 0, 20000);
        assertTrue(AppHarness.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null, 10000));
        TextView tip = (TextView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("Ask us here", tip.getText().toString());
    }
}
