/*
 * Drives each React Native screen along the path a user's tap takes. A handler JSON object is
 * wrapped in an array and turned into a NavigationHandler, then navigated from an activity, and
 * the intent it records is built into a Robolectric activity. The React root view in that activity
 * is found by a depth-first search of its view tree. The text the component shows as "<Component>
 * {json}" is parsed back into props and checked. A StandInServer is started before each test and
 * stopped after it, and it serves every feed URL the handlers name.
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.StandInJsBundle;
import com.lanmetra.standin.server.StandInServer;
import com.lanmetra.thechurchapp.handlers.chat.ChatActivity;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.continuePlaying.ContinuePlayingActivity;
import com.lanmetra.thechurchapp.handlers.groups.GroupsActivity;
import com.lanmetra.thechurchapp.handlers.liveChat.LiveChatActivity;
import com.lanmetra.thechurchapp.handlers.mediaList.MediaListActivity;
import com.lanmetra.thechurchapp.handlers.schedule.ScheduleActivity;
import com.lanmetra.thechurchapp.handlers.search.SearchActivity;
import com.lanmetra.thechurchapp.media.MediaActivity;
import com.lanmetra.thechurchapp.s_BCR84X.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Each React Native screen opened from its handler JSON, as a row, tab or link carries it. */
@RunWith(RobolectricTestRunner.class)
public class ReactScreensTest {
    /**
     * Each test gets a new server, and every handler URL the tests build starts from its
     * baseUrl().
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHarness.startServer(AppHarness.SAMPLE);
    }

    @After
    public void tearDown() {
        // Runs after every test, passing or failing, so no server outlives the test that started
        // it.
        server.stop();
    }

    /** Navigates from the activity with the handler JSON and returns the intent it started. */
    static Intent navigate(Activity from, String handlerJson) {
        // CreateHandler is given a JSON array, so the single handler object is wrapped in
        // brackets. The cast fails with ClassCastException if the handler built is not a
        // NavigationHandler.
        NavigationHandler handler = (NavigationHandler) ActionHandler.CreateHandler("[" + handlerJson + "]");
        NavigationHandler.navigate(handler, from);
        // Robolectric records started intents instead of launching them. Null here means the
        // handler started nothing, which the module-command test relies on.
        return shadowOf(from).getNextStartedActivity();
    }

    /** Starts the activity of the intent and waits until its React root view runs its component. */
    static ReactRootView open(Intent intent) {
        // setup() runs create, start, post-create, resume and visible, so the layout is attached
        // before the wait below begins.
        Activity activity = Robolectric.buildActivity(intentClass(intent), intent).setup().get();
        // One-element array so the lambda can store the root it found; a local captured by a
        // lambda must be effectively final.
        ReactRootView[] root = new ReactRootView[1];
        // The condition both finds the root and requires its first child to show text, because a
        // root that is attached but not yet rendered shows an empty string. AppHarness.idleUntil
        // rechecks it with a limit of 10000.
        AppHarness.idleUntil(() -> (root[0] = findRoot(activity.getWindow().getDecorView())) != null
                && text(root[0]).length() > 0, 10000);
        // Only the root's presence is asserted here; if its text never arrives, the later props()
        // call fails on its startsWith check instead.
        assertNotNull("no React root view in " + activity, root[0]);
        return root[0];
    }

    /**
     * Loads the activity class the intent's component names so Robolectric can build it. An
     * unknown name becomes an AssertionError, so callers need not declare a checked exception; the
     * unchecked cast assumes the class extends Activity.
     */
    @SuppressWarnings("unchecked")
    static Class<? extends Activity> intentClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Pre-order, depth-first search that returns the first ReactRootView it meets, or null if the
     * tree holds none. A ReactRootView is returned without looking inside it, so a root nested in
     * another is never reached.
     */
    static ReactRootView findRoot(View view) {
        if (view instanceof ReactRootView) {
            return (ReactRootView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ReactRootView found = findRoot(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static String text(ReactRootView root) {
        // Reads the root's child at index 0 as a TextView; a root with no child or a child of
        // another type makes this throw. An unmounted root shows "", which the logout test checks.
        return ((TextView) root.getChildAt(0)).getText().toString();
    }

    /** The props the root view shows after "<Component> ". */
    static JSONObject props(ReactRootView root, String component) throws Exception {
        String shown = text(root);
        // The shown text is the failure message, so a wrong component prints what was on screen.
        assertTrue(shown, shown.startsWith(component + " "));
        // Skips the name and one space: for component "Chat", the text "Chat {...}" leaves the
        // JSON starting at index 5.
        return new JSONObject(shown.substring(component.length() + 1));
    }

    /**
     * Resolves the theme's isLightTheme attribute, following references. A nonzero data value
     * means light. If the attribute is not found, value.data keeps its initial 0 and this returns
     * false.
     */
    static boolean isLightTheme(View view) {
        TypedValue value = new TypedValue();
        view.getContext().getTheme().resolveAttribute(R.attr.isLightTheme, value, true);
        return value.data != 0;
    }

    /**
     * Every row is navigated from the same MainActivity and opened. Its host class, component name
     * and rootAppKey are checked, and then the row-specific props are checked by index into
     * screens: 0 is the welcome block page, 1 the modal one, 4 bible, 5 and 6 the two Schedule
     * hosts, 7 search and 11 dynamicMedia.
     */
    @Test
    public void eachReactHandlerOpensItsComponentInItsHostActivity() throws Exception {
        MainActivity main = AppHarness.startApp(null).get();
        String base = server.baseUrl();
        // handler JSON, host activity, component
        Object[][] screens = {
                {"{\"handler\":\"blockPage\",\"url\":\"" + base + "/feeds/home.xml\",\"title\":\"Welcome\","
                        + "\"fallbackResource\":\"welcome\",\"pageGradientEnabled\":true,\"blocks\":[{\"type\":\"text\"}]}",
                        ReactFullscreenFragmentActivity.class, "BlockPage"},
                {"{\"handler\":\"blockPage\",\"url\":\"" + base + "/feeds/home.xml\",\"presentationStyle\":\"kitModal\"}",
                        ReactModalFragmentHostActivity.class, "BlockPage"},
                {"{\"handler\":\"eventDetail\",\"url\":\"" + base + "/feeds/events.json\"}",
                        ReactFullscreenFragmentActivity.class, "Events"},
                {"{\"handler\":\"chat\"}", ChatActivity.class, "Chat"},
                {"{\"handler\":\"bible\",\"reading_plan_id\":\"rp-1\",\"reading_plan_title\":\"Psalms\"}",
                        ReactFullscreenFragmentActivity.class, "Bible"},
                {"{\"handler\":\"schedule\",\"url\":\"" + base + "/schedule\"}", ScheduleActivity.class, "Schedule"},
                {"{\"handler\":\"volunteerRequests\",\"theme\":\"dark\"}", ScheduleActivity.class, "Schedule"},
                {"{\"handler\":\"search\",\"mediaSearchEnabled\":false}", SearchActivity.class, "Search"},
                {"{\"handler\":\"liveChat\"}", LiveChatActivity.class, "LiveChat"},
                {"{\"handler\":\"continuePlaying\"}", ContinuePlayingActivity.class, "ContinuePlaying"},
                {"{\"handler\":\"mediaList\",\"url\":\"" + base + "/feeds/sermons.xml\"}", MediaListActivity.class, "List"},
                {"{\"handler\":\"dynamicMedia\"}", ReactFullscreenFragmentActivity.class, "DynamicMedia"},
                {"{\"handler\":\"groups\"}", GroupsActivity.class, "Groups"},
                {"{\"handler\":\"giving\"}", ReactFullscreenFragmentActivity.class, "Giving"},
        };
        // Kept per row so the second half can check each handler's props after every screen has
        // opened.
        JSONObject[] props = new JSONObject[screens.length];
        ReactRootView[] roots = new ReactRootView[screens.length];
        for (int i = 0; i < screens.length; i++) {
            Intent intent = navigate(main, (String) screens[i][0]);
            assertNotNull("nothing started for " + screens[i][0], intent);
            // The handler JSON is the message, so a mismatch names the row that opened the wrong
            // host.
            assertEquals((String) screens[i][0], ((Class<?>) screens[i][1]).getName(), intent.getComponent().getClassName());
            roots[i] = open(intent);
            props[i] = props(roots[i], (String) screens[i][2]);
            assertEquals("YOUR_APP_KEY", props[i].getString("rootAppKey"));
        }
        // props each handler builds
        JSONObject data = new JSONObject(props[0].getString("data"));
        assertEquals("Welcome", data.getString("title"));
        assertEquals("welcome", props[0].getString("fallbackResource"));
        assertTrue(props[0].getBoolean("pageGradientEnabled"));
        assertEquals(base + "/feeds/home.xml", props[0].getString("url"));
        assertEquals("kitModal", props[1].getString("presentationStyle"));
        assertEquals("rp-1", props[4].getString("readingPlanId"));
        assertEquals("Psalms", props[4].getString("readingPlanTitle"));
        // The search row's domains are read from the root's app properties rather than from the
        // shown text; the expected list holds only "apps".
        assertEquals(java.util.Arrays.asList("apps"), java.util.Arrays.asList(roots[7].getAppProperties().getStringArray("domains")));
        // Both rows open Schedule in ScheduleActivity. The plain schedule row resolves a light
        // theme, while volunteerRequests with theme dark does not.
        assertTrue(isLightTheme(roots[5]));
        assertTrue(!isLightTheme(roots[6]));
        assertEquals("dynamicMedia", props[11].getString("nativeEventKey"));
    }

    /**
     * For chat and then liveChat, the screen is opened and the same handler is navigated again
     * from inside it with a moduleCommand. No activity may start, and the command must reach the
     * JS bundle as a ModuleCommand event carrying its name and channel.
     */
    @Test
    public void chatAndLiveChatAlreadyOpenTakeTheModuleCommandInPlace() throws Exception {
        MainActivity main = AppHarness.startApp(null).get();
        for (String name : new String[] {"chat", "liveChat"}) {
            // The root's context is taken as its host activity, so the second navigation starts
            // from the open screen itself.
            Activity open = (Activity) open(navigate(main, "{\"handler\":\"" + name + "\"}")).getContext();
            // Cleared after the screen opens so events from mounting cannot be read as the
            // command's event at index 0.
            StandInJsBundle.events.clear();
            Intent started = navigate(open, "{\"handler\":\"" + name + "\",\"moduleCommand\":{\"name\":\"open_channel\",\"channel\":\"c-1\"}}");
            // The started intent was read already; this wait only gives the command time to be
            // recorded as an event.
            AppHarness.idleUntil(() -> !StandInJsBundle.events.isEmpty(), 5000);
            // The handler name is the message, so a failure says which of the two screens started
            // an activity.
            assertEquals(name, null, started);
            StandInJsBundle.Event event = StandInJsBundle.events.get(0);
            assertEquals("ModuleCommand", event.name);
            ReadableMap command = ((ReadableMap) event.data).getMap("moduleCommand");
            assertEquals("open_channel", command.getString("name"));
            assertEquals("c-1", command.getString("channel"));
        }
    }

    /**
     * A playlist handler opens MediaActivity, whose root runs PlayerOverlay. The app key is read
     * there under appKey, not rootAppKey.
     */
    @Test
    public void playerOverlayRunsInTheMediaScreen() throws Exception {
        MainActivity main = AppHarness.startApp(null).get();
        Intent intent = navigate(main, "{\"handler\":\"playlist\",\"url\":\"" + server.baseUrl() + "/feeds/sermons.xml\"}");
        assertEquals(MediaActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("YOUR_APP_KEY", props(open(intent), "PlayerOverlay").getString("appKey"));
        // the overlay hears each change of the playback state
        assertTrue(AppHarness.idleUntil(() -> StandInJsBundle.events.stream()
                .anyMatch(e -> e.name.equals("MediaPlaybackStateChanged")), 10000));
    }

    /**
     * The Common root lives in MainActivity's react_container_for_common. Logging out sends an
     * intent back to MainActivity, and the test replays its delivery. It then waits for a
     * different root that shows the logout command.
     */
    @Test
    public void commonModuleRunsInMainActivityAndIsRebuiltAfterLogout() throws Exception {
        ActivityController<MainActivity> controller = AppHarness.startApp(null);
        MainActivity main = controller.get();
        // Kept to compare against later: the rebuilt root must be a different object, and this one
        // must end up empty.
        ReactRootView common = findRoot(main.findViewById(R.id.react_container_for_common));
        assertNotNull(common);
        // The result is not checked; props() below fails if the text never arrived.
        AppHarness.idleUntil(() -> text(common).length() > 0, 5000);
        assertEquals("YOUR_APP_KEY", props(common, "Common").getString("rootAppKey"));

        Intent home = navigate(main, "{\"handler\":\"appUser\",\"command\":\"logOut\"}");
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // the broadcast is delivered before the system pauses MainActivity and brings it back to the front
        shadowOf(Looper.getMainLooper()).idle();
        // The system always pauses an activity before delivering onNewIntent, so the same order is
        // kept here.
        controller.pause().newIntent(home).resume();
        ReactRootView[] rebuilt = new ReactRootView[1];
        // The wait ends only on a root that is a different object from the first, is present, and
        // shows text. The first root still being found therefore does not end it.
        AppHarness.idleUntil(() -> (rebuilt[0] = findRoot(main.findViewById(R.id.react_container_for_common))) != common
                && rebuilt[0] != null && text(rebuilt[0]).length() > 0, 5000);
        JSONObject props = props(rebuilt[0], "Common");
        assertEquals("logout", props.getJSONObject("moduleCommand").getString("name"));
        assertEquals("YOUR_APP_KEY", props.getString("appKey"));
        // the earlier Common root is unmounted, and the resumed MainActivity stays React's current activity
        assertEquals("", text(common));
        // The resumed MainActivity must be the current activity of the shared React context that
        // ReactBridgeTest.reactContext() returns.
        assertEquals(main, ReactBridgeTest.reactContext().getCurrentActivity());
    }
}
