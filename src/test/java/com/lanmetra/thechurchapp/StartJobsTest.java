/*
 * Robolectric tests that drive the app's start path against a StandInServer serving the sample
 * content or a copy of it. They cover the launcher handing over to MainActivity, a setup and its
 * tab structure loading, guest-token failures and retries, the app-code utility screen, tab
 * switching, the session timeout and the offline bar. Each test starts its own server and keeps it
 * in the server field, so tearDown can stop it even when an assertion fails partway. Two kinds of
 * evidence back the assertions: the Intents the application recorded as started, read one at a
 * time through nextStarted, and the requests the server reports for a path through received.
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.InputType;
import android.view.Menu;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.react.bridge.StandInJsBundle;
import com.lanmetra.standin.server.StandInServer;
import com.lanmetra.thechurchapp.s_BCR84X.R;
import com.lanmetra.util.ApplicationInstance;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.stream.Stream;

/** Start, app loading and the main screen (jobs.md §1.A), from the launcher on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
    /**
     * JUnit creates a fresh folder for each test and deletes it afterwards; contentWithXmlApp
     * builds its copy under it, so no test writes into AppHarness.SAMPLE.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Stays null when a test fails before starting a server, which is why tearDown checks it.
     */
    private StandInServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /** The sample content plus setup/XML.json, whose structure is the XML form. */
    private Path contentWithXmlApp() throws IOException {
        // Files.walk visits the start directory first and each directory before anything inside
        // it, so a folder has been created before any file in it is copied.
        Path root = temp.getRoot().toPath().resolve("content");
        try (Stream<Path> files = Files.walk(AppHarness.SAMPLE)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                // The relative part is resolved as a String rather than a Path, so a path from the
                // sample tree can be re-rooted under the copy even if the two come from different
                // file systems.
                Path copy = root.resolve(AppHarness.SAMPLE.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(copy);
                } else {
                    Files.copy(file, copy);
                }
            }
        }
        // The XML variant is the sample setup.json with every /structure.json replaced by
        // /structure.xml; the file name XML matches the app key that the tests below start with.
        String setup = new String(Files.readAllBytes(root.resolve("setup.json")), "UTF-8");
        Files.createDirectories(root.resolve("setup"));
        Files.write(root.resolve("setup/XML.json"), setup.replace("/structure.json", "/structure.xml").getBytes("UTF-8"));
        return root;
    }

    /**
     * Joins the menu's item titles with commas in menu order, for example
     * Home,Sermons,Events,Notes,More. StringBuilder appends a null title as the text null, and the
     * placeholder-tab test compares against exactly that.
     */
    private static String tabTitles(MainActivity main) {
        Menu menu = main.getNavigator().getTabBar().getMenu();
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            titles.append(i == 0 ? "" : ",").append(menu.getItem(i).getTitle());
        }
        return titles.toString();
    }

    /**
     * Removes and returns the oldest Intent the shadow application recorded as started, or null
     * when none is left. Each call consumes one, so a test reads once for each launch it expects.
     */
    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void launcherStartsTheAppAndFinishesThenRoutesHomeWhileItRuns() throws Exception {
        server = AppHarness.startServer(AppHarness.SAMPLE);
        // setup() runs create, start and resume, so by the next line the splash must already have
        // asked for MainActivity and be finishing.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        Intent start = nextStarted();
        assertEquals(MainActivity.class.getName(), start.getComponent().getClassName());
        assertEquals("YOUR_APP_KEY", start.getStringExtra("appKey"));
        assertTrue((start.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(splash.get().isFinishing());

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, start).setup();
        // The splash's own Intent is replayed into a MainActivity. idleUntil returns false rather
        // than throwing when 20000 ms pass, so its result has to be asserted.
        assertTrue(AppHarness.idleUntil(() -> AppHarness.tabCount(main.get()) == 5, 20000));

        // the launcher again while the app runs: home, on the task that holds it
        Intent home = AppHarness.launchSplash(new Intent(Intent.ACTION_MAIN));
        // A second launch with a bare MAIN intent must hand on to MainActivity with the same key
        // and SINGLE_TOP, rather than with the CLEAR_TOP of the first start.
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("YOUR_APP_KEY", home.getStringExtra("appKey"));
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
    }

    @Test
    public void appKeyLoadsTheXmlStructureFormIntoTabs() throws Exception {
        server = AppHarness.startServer(contentWithXmlApp());
        MainActivity main = AppHarness.startApp("XML").get();
        // The XML structure must yield the same five titles as the JSON form; the request counts
        // show the setup and structure.xml were each fetched exactly once.
        assertEquals("Home,Sermons,Events,Notes,More", tabTitles(main));
        assertEquals(1, server.received("/v3/setup/XML").size());
        assertEquals(1, server.received("/structure.xml").size());
        assertEquals("Sample Church", ApplicationInstance.getCurrentInstance().getConstants().get("title"));
    }

    @Test
    public void noGuestTokenAfterThreeTriesShowsThePlaceholderTabs() throws Exception {
        server = AppHarness.startServer(AppHarness.SAMPLE);
        // the JS side's token fetch finds nothing: it answers null, three times, then setup is refused
        StandInJsBundle.guestTokenUrl = server.baseUrl() + "/no-guest-token";
        MainActivity main = AppHarness.startApp(null).get();
        // Even with setup refused, the app still builds four tabs whose titles are null. The
        // counts pin the behaviour to three token tries, one setup request and no structure fetch.
        assertEquals(4, AppHarness.tabCount(main));
        assertEquals("null,null,null,null", tabTitles(main));
        assertEquals(3, server.received("/no-guest-token").size());
        assertEquals(1, server.received("/v3/setup/").size());
        assertTrue(server.received("/structure.json").isEmpty());
    }

    @Test
    public void setupAuthErrorFetchesANewGuestTokenAndLoads() throws Exception {
        server = AppHarness.startServer(contentWithXmlApp());
        MainActivity first = AppHarness.startApp(null).get();
        assertEquals(5, AppHarness.tabCount(first));
        // The first app starts with no key and fetches one guest token.
        assertEquals(1, server.received("/v3/guest_token").size());

        // the token expires on the server; the next app's setup is refused once, then retried
        server.revokeGuestTokens();
        ActivityController<MainActivity> next = Robolectric.buildActivity(MainActivity.class,
                new Intent(first, MainActivity.class).putExtra("appKey", "XML")).setup();
        // Waits until both the five tabs and the structure.xml fetch are seen, or 20000 ms pass.
        assertTrue(AppHarness.idleUntil(() -> AppHarness.tabCount(next.get()) == 5
                && server.received("/structure.xml").size() == 1, 20000));
        // The first app used no key, so both XML setup requests come from the second app: one
        // refused, and one retried after the second token fetch.
        assertEquals(2, server.received("/v3/guest_token").size());
        assertEquals(2, server.received("/v3/setup/XML").size());
    }

    @Test
    public void appUtilityUpperCasesSavesAndLaunchesTheTypedCode() throws Exception {
        server = AppHarness.startServer(AppHarness.SAMPLE);
        ActivityController<AppUtilityActivity> utility = Robolectric.buildActivity(AppUtilityActivity.class).setup();
        EditText input = utility.get().findViewById(R.id.utility_input);
        // Only the class bits are compared, through TYPE_MASK_CLASS, so flags such as
        // capitalisation may be set; the upper-casing itself is checked on the launched Intent.
        assertEquals(InputType.TYPE_CLASS_TEXT, input.getInputType() & InputType.TYPE_MASK_CLASS);
        input.setText("youth");
        // the keyboard's action key submits as the button does
        input.onEditorAction(input.getImeOptions() & EditorInfo.IME_MASK_ACTION);
        Intent launched = nextStarted();
        assertEquals("YOUTH", launched.getStringExtra("appKey"));
        // The upper-cased code is saved under apputility_last_code, and a new AppUtilityActivity
        // must read it back into the field.
        assertEquals("YOUTH", TheChurchApp.getPreferences().getString("apputility_last_code", null));

        // the screen shows the last code again
        ActivityController<AppUtilityActivity> again = Robolectric.buildActivity(AppUtilityActivity.class).setup();
        assertEquals("YOUTH", ((EditText) again.get().findViewById(R.id.utility_input)).getText().toString());
    }

    @Test
    public void emptyAppCodeLoadsNothing() throws Exception {
        server = AppHarness.startServer(AppHarness.SAMPLE);
        ActivityController<AppUtilityActivity> utility = Robolectric.buildActivity(AppUtilityActivity.class).setup();
        ((EditText) utility.get().findViewById(R.id.utility_input)).setText("");
        utility.get().findViewById(R.id.utility_submit).performClick();
        Intent launched = nextStarted();
        // An empty code is still passed on, as an empty appKey extra.
        assertEquals("", launched.getStringExtra("appKey"));
        // Read before MainActivity starts, so any setup request made from here on would raise the
        // count.
        int setupCalls = server.received("/v3/setup/").size();
        @SuppressWarnings("unchecked")
        Class<? extends MainActivity> target = (Class<? extends MainActivity>) Class.forName(launched.getComponent().getClassName());
        ActivityController<? extends MainActivity> main = Robolectric.buildActivity(target, launched).setup();
        // A condition that never holds makes idleUntil a plain wait of up to 1000 ms; its false
        // result is ignored.
        AppHarness.idleUntil(() -> false, 1000);
        assertEquals(setupCalls, server.received("/v3/setup/").size());
        assertEquals(0, AppHarness.tabCount(main.get()));
    }

    @Test
    public void tappingATabSwitchesPageAndTitle() throws Exception {
        server = AppHarness.startServer(AppHarness.SAMPLE);
        MainActivity main = AppHarness.startApp(null).get();
        Menu menu = main.getNavigator().getTabBar().getMenu();
        // Clicks the tab bar's view whose id is the menu item's id, as a tap would, instead of
        // selecting the item directly.
        main.getNavigator().getTabBar().findViewById(menu.getItem(1).getItemId()).performClick();
        // The switch is not immediate, so the looper runs until currentIndex reaches 1 or 5000 ms
        // pass; the assertion after this catches a timeout.
        AppHarness.idleUntil(() -> main.getNavigator().currentIndex() == 1, 5000);
        assertEquals(1, main.getNavigator().currentIndex());
        assertTrue(menu.getItem(1).isChecked());
        // The action bar title is the R.id.text view inside R.id.actionbar_title; it must follow
        // the tab to Sermons, the second title.
        assertEquals("Sermons", ((TextView) main.findViewById(R.id.actionbar_title).findViewById(R.id.text)).getText().toString());
        assertNotNull(main.getNavigator().getFragment(1));
    }

    @Test
    public void launchCountsAndASessionAwayTooLongRestartsFromTheLauncher() throws Exception {
        server = AppHarness.startServer(AppHarness.SAMPLE);
        // Read before the launch, so the check holds whatever count earlier starts in this process
        // left behind.
        int before = TheChurchApp.getLaunchCount();
        ActivityController<MainActivity> main = AppHarness.startApp(null);
        assertEquals(before + 1, TheChurchApp.getLaunchCount());
        assertNotNull(ApplicationInstance.getRootInstance().sessionConstants);

        main.pause().stop();
        // away for 31 minutes: the app reads the wall clock, so the last-seen time is moved back
        Field lastSeen = TheChurchApp.class.getDeclaredField("sessionTimestamp");
        lastSeen.setAccessible(true);
        lastSeen.set(null, System.currentTimeMillis() - Duration.ofMinutes(31).toMillis());
        // Drops one pending Intent so that the read after restart gets the one the restart caused;
        // only a single Intent is removed.
        nextStarted();
        main.restart();
        Intent restart = nextStarted();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
        // The restart must go back to SplashActivity with CLEAR_TASK, finish this MainActivity and
        // clear the session constants set at launch.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(main.get().isFinishing());
        assertNull(ApplicationInstance.getRootInstance().sessionConstants);
    }

    private static boolean showsText(android.view.View view, String text) {
        // Searches the view tree depth first for a shown TextView whose text equals text exactly.
        // isShown also requires every ancestor to be visible, so a bar hidden through its parent
        // counts as gone.
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (showsText(((android.view.ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void losingTheNetworkShowsTheOfflineBarAndGettingItBackHidesIt() throws Exception {
        server = AppHarness.startServer(AppHarness.SAMPLE);
        MainActivity main = AppHarness.startApp(null).get();
        android.view.View screen = main.getWindow().getDecorView();
        AppHarness.setOnline(false);
        // idleFor advances the main looper's clock by 3 seconds and runs the delayed work due by
        // then, before polling for the bar; the same is done after going back online.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(AppHarness.idleUntil(() -> showsText(screen, "Offline"), 5000));

        AppHarness.setOnline(true);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(AppHarness.idleUntil(() -> !showsText(screen, "Offline"), 5000));
    }
}
