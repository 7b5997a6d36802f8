/*
 * Tests ReactPlatformBridge by fetching the module instance held by the current React context and
 * calling its methods directly, as JS would. Methods that reply through a callback are wrapped by
 * answer, which keeps the first argument and idles the main looper so posted work has run before
 * the value is read. Effects are checked on the app itself: MainActivity's bars and window flags,
 * started intents, toasts, the PlaybackController, and the events sent to JS, which
 * StandInJsBundle.events collects and lastEvent reads newest first. A StandInServer with sample
 * content runs for each test, and tearDown stops playback and the server.
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.StandInJsBundle;
import com.facebook.react.bridge.WritableMap;
import com.lanmetra.standin.server.StandInServer;
import com.lanmetra.thechurchapp.media.PlaybackController;
import com.lanmetra.thechurchapp.s_BCR84X.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The ReactPlatformBridge methods, called on the module instance the way JS calls them. */
@RunWith(RobolectricTestRunner.class)
public class ReactBridgeTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHarness.startServer(AppHarness.SAMPLE);
    }

    @After
    public void tearDown() {
        // The PlaybackController singleton outlives the test, so it is stopped and cleared before
        // releaseIfUnused is called.
        PlaybackController.getInstance().stopAndClear();
        PlaybackController.releaseIfUnused();
        server.stop();
    }

    static ReactContext reactContext() {
        // Goes through the application's ReactNativeHost; the tests start the app before they ask
        // for the context.
        return ((ReactApplication) RuntimeEnvironment.getApplication()).getReactNativeHost()
                .getReactInstanceManager().getCurrentReactContext();
    }

    /** The module instance the stand-in's ReactInstanceManager created, which JS calls. */
    static ReactPlatformBridge bridge() throws Exception {
        // as NativeModules.ReactPlatformBridge in JS (the stand-in keeps the lookup package-private)
        java.lang.reflect.Method lookup = ReactContext.class.getDeclaredMethod("getNativeModule", String.class);
        // getDeclaredMethod finds the lookup whatever its access, and setAccessible lets it be
        // invoked from here.
        lookup.setAccessible(true);
        return (ReactPlatformBridge) lookup.invoke(reactContext(), "ReactPlatformBridge");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Calls a callback method and returns what it answered once the main thread has run. */
    interface CallbackMethod {
        void call(com.facebook.react.bridge.Callback callback);
    }

    static Object answer(CallbackMethod method) {
        // "no answer" tells a callback that was never called apart from one called with null or
        // with no arguments.
        Object[] answer = {"no answer"};
        // Only the first argument is kept; a call with no arguments records null.
        method.call(args -> answer[0] = args.length > 0 ? args[0] : null);
        idle();
        return answer[0];
    }

    /** The text a title view shows (the title is a TextView inside a layout). */
    static String shownText(android.view.View view) {
        if (view instanceof android.widget.TextView) {
            return ((android.widget.TextView) view).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.view.View child = ((android.view.ViewGroup) view).getChildAt(i);
                if (child.getVisibility() == android.view.View.VISIBLE) {
                    text.append(shownText(child));
                }
            }
        }
        return text.toString();
    }

    static String lastEvent(String name) {
        // Holds the list's lock during the scan, so an event added meanwhile cannot move the
        // indexes. The newest event with the name wins; String.valueOf turns null data into
        // "null", and the method returns null when no event matches.
        synchronized (StandInJsBundle.events) {
            for (int i = StandInJsBundle.events.size() - 1; i >= 0; i--) {
                if (StandInJsBundle.events.get(i).name.equals(name)) {
                    return String.valueOf(StandInJsBundle.events.get(i).data);
                }
            }
        }
        return null;
    }

    @Test
    public void gettersAnswerWithTheAppsStateAndPushRegistrationFollowsJs() throws Exception {
        MainActivity main = AppHarness.startApp(null).get();
        ReactPlatformBridge bridge = bridge();
        assertEquals(main, reactContext().getCurrentActivity());
        assertEquals("{}", answer(bridge::getHeaders));
        String debug = (String) answer(bridge::getDebugInfo);
        // The debug info is lines of "label,value", each ending in \r. Passing debug as the
        // message prints the whole text if the check fails.
        assertTrue(debug, debug.contains("app key,YOUR_APP_KEY\r") && debug.contains("push_token_url," + server.baseUrl() + "/push/register\r"));
        Object launches = answer(bridge::getAppLaunchCount);
        // The launch count in the debug text must match what getAppLaunchCount answers.
        assertTrue(debug, debug.contains("launch count," + launches + "\r"));
        assertEquals("light", answer(bridge::getTheme));
        assertEquals(56, answer(bridge::getTopBarHeight));
        assertEquals(56, answer(bridge::getBottomBarHeight));
        assertEquals("{}", String.valueOf(answer(bridge::getSafeAreaInsets)));
        assertEquals("{}", String.valueOf(answer(bridge::getActionMenuCoordinates)));
        // no FCM here: no device token arrives
        assertEquals(null, answer(bridge::getPushToken));

        assertEquals(false, answer(bridge::isActiveAppRegisteredForPushNotifications));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        // Permission follows the granted POST_NOTIFICATIONS, while registration stays false until
        // JS registers.
        assertEquals(true, answer(bridge::isPermissionEnabledForPushNotifications));
        bridge.registerActiveAppForPushNotifications();
        idle();
        assertEquals(true, answer(bridge::isActiveAppRegisteredForPushNotifications));
        // Unregistering with the app key turns the registration state back to false.
        bridge.unregisterAppFromPushNotifications("YOUR_APP_KEY");
        idle();
        assertEquals(false, answer(bridge::isActiveAppRegisteredForPushNotifications));
    }

    @Test
    public void barAndTitleMethodsChangeTheCurrentScreen() throws Exception {
        MainActivity main = AppHarness.startApp(null).get();
        ReactPlatformBridge bridge = bridge();
        bridge.setTabBarVisibility(false, true);
        bridge.setNavigationBarVisibility(false, true);
        bridge.setStatusBarVisibility(false, true);
        bridge.setTopBarTitle("Prayer wall");
        idle();
        assertEquals(android.view.View.GONE, main.findViewById(R.id.bottom_tabbar).getVisibility());
        assertTrue(!main.getSupportActionBar().isShowing());
        // Masks the flags to test only the FLAG_FULLSCREEN bit.
        assertTrue((main.getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // startsWith is used because the title view may show more text after the title.
        assertTrue(shownText(main.findViewById(R.id.actionbar_title)).startsWith("Prayer wall"));
        // null for the tab bar's visibility shows the bar again, as the check below confirms.
        bridge.setTabBarVisibility(null, null);
        bridge.setNavigationBarVisibility(true, null);
        bridge.setStatusBarVisibility(true, null);
        idle();
        assertEquals(android.view.View.VISIBLE, main.findViewById(R.id.bottom_tabbar).getVisibility());
        assertTrue(main.getSupportActionBar().isShowing());
        assertTrue((main.getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0);

        // on a React screen: the top bar style JS sets, and the event the change sends back to JS
        Activity screen = (Activity) ReactScreensTest.open(ReactScreensTest.navigate(main, "{\"handler\":\"dynamicMedia\"}")).getContext();
        assertEquals("{\"nativeEventKey\":\"dynamicMedia\",\"visible\":true}", lastEvent("ScreenVisibilityChanged"));
        // Clearing the events means lastEvent below only sees events caused by the style change.
        StandInJsBundle.events.clear();
        // The style is passed as a JSON string, with its quotes.
        bridge.setTopBarStyle("\"dark\"", false, false);
        idle();
        assertEquals(com.lanmetra.thechurchapp.handlers.common.TopBarStyle.DARK,
                ((BaseActivity) screen).getNavigationHandler().customTopBarStyle);
        assertNotNull(lastEvent("TopBarStyleChanged"));
        bridge.setCustomStatusBarStyle("light");
        idle();
        // dismiss finishes the React screen that is in front.
        bridge.dismiss();
        idle();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void actionsLinksAndMessagesFromJs() throws Exception {
        MainActivity main = AppHarness.startApp(null).get();
        ReactPlatformBridge bridge = bridge();
        WritableMap action = Arguments.createMap();
        action.putString("handler", "giving");
        bridge.dispatchAction(action);
        idle();
        assertEquals(ReactFullscreenFragmentActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        String payload = android.util.Base64.encodeToString("{\"handler\":\"search\"}".getBytes("UTF-8"),
                android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP);
        bridge.dispatchLink("sapbcr84x://sap/" + payload);
        idle();
        assertEquals(com.lanmetra.thechurchapp.handlers.search.SearchActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        bridge.dispatchLink("https://elsewhere.example/page");
        idle();
        // getNextStartedActivity removes each intent it returns, so null means that the outside
        // link started nothing.
        assertEquals(null, shadowOf(main).getNextStartedActivity());

        bridge.emitGuestToken("g-7");
        idle();
        assertEquals("g-7", com.lanmetra.util.GuestTokenManager.instance.getGuestToken());
        bridge.showPopupMessage("Saved");
        idle();
        assertEquals("Saved", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        bridge.updateChatTotalUnreadNumber(3);
        idle();
        assertEquals(3, com.lanmetra.widgets.topBar.TopBar.INSTANCE.getUnreadCount());
        WritableMap meta = Arguments.createMap();
        meta.putString("screen", "Giving");
        // logEvent's effect is not checked here; the call must simply not fail.
        bridge.logEvent("give_tapped", meta);
        bridge.notifyAppUserSettingsUpdated();
        idle();
        assertEquals("{}", lastEvent("NotifyAppUserSettingsUpdated"));
    }

    @Test
    public void mediaMethodsKeepPlayStateByKeyAndReportDownloads() throws Exception {
        // Records each playback change as "title:State", for example "Kept:Started".
        java.util.List<String> states = MediaTest.recordStates();
        MediaControlsTest.openLink("{\"handler\":\"audio\",\"playlist\":[{\"title\":\"Kept\",\"media\":[{\"url\":\""
                + server.baseUrl() + "/media/kept-90s.wav\",\"format\":\"audio\"}]}]}");
        MediaTest.follow(MediaTest.nextStarted());
        assertTrue(states.toString(), MediaTest.playUntil(() -> states.contains("Kept:Started")));
        ReactPlatformBridge bridge = bridge();
        bridge.togglePlayPause();
        idle();
        assertEquals(com.lanmetra.util.PlaybackState.Paused, PlaybackController.getInstance().getPlayerState());
        // The saved-state key of the playing item is the key used by the position calls below.
        String key = PlaybackController.getInstance().getCurrentItem().getSavedStateKey();
        String state = String.valueOf(answer(bridge::getMediaPlaybackStateInfo));
        assertTrue(state, state.contains("\"appKey\":\"YOUR_APP_KEY\"") && state.contains("\"isPlaying\":false") && state.contains(key));

        // JS keeps positions for the items that playback saved (only those)
        assertTrue(answer(cb -> bridge.getMediaPlayPositionForKey(key, cb)) instanceof Integer);
        assertEquals(true, answer(cb -> bridge.setMediaPlayPositionForKey(key, 42000, cb)));
        assertEquals(42000, answer(cb -> bridge.getMediaPlayPositionForKey(key, cb)));
        // Setting an unknown key answers true, but the get that follows answers null: only keys
        // that playback saved keep a position.
        assertEquals(true, answer(cb -> bridge.setMediaPlayPositionForKey("sermon-1", 42000, cb)));
        assertEquals(null, answer(cb -> bridge.getMediaPlayPositionForKey("sermon-1", cb)));
        assertEquals(true, answer(cb -> bridge.removeMediaPlayStateForKey(key, cb)));
        // Once removed, the key answers null like an unknown one.
        assertEquals(null, answer(cb -> bridge.getMediaPlayPositionForKey(key, cb)));
        assertEquals("none", answer(cb -> bridge.getMediaDownloadState("sermon-1", cb)));

        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
                .sendBroadcast(new Intent("mediaDownloadEvent").putExtra("downloadKey", "sermon-1"));
        idle();
        assertEquals("{\"status\":\"none\",\"key\":\"sermon-1\"}", lastEvent("DownloadStatusChanged"));
    }
}
