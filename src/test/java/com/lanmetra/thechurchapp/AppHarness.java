/*
 * Makes each test's JVM look like a freshly started app process and drives the app through
 * Robolectric. startServer calls freshProcess before anything else, then points the app's setup
 * property and the JS side's guest token URL at the new server. startApp goes through
 * SplashActivity to MainActivity and spins the main looper until tabs exist. freshProcess resets
 * static fields by reflection through getStatic and setStatic, which turn a missing or
 * inaccessible field into an IllegalStateException. The other helpers search the view tree, scroll
 * lists, wait on conditions and copy the sample content with text edits.
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.facebook.react.bridge.StandInJsBundle;
import com.lanmetra.thechurchapp.media.MediaPlaybackService;
import com.lanmetra.standin.server.StandInServer;

import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * Starts the stand-in server on a content folder and the app the way a phone starts it: the
 * manifest's launcher (SplashActivity), then the activity it starts. Used by the tests and by the
 * start command (AppStart).
 */
public final class AppHarness {
    /**
     * The path is relative, so it resolves against the working directory, which must hold
     * stubs/server/sample.
     */
    public static final Path SAMPLE = Paths.get("stubs/server/sample");

    private AppHarness() {
    }

    /** Starts the server on any free port and points the setup URL and the JS side's guest token at it. */
    public static StandInServer startServer(Path content) throws IOException {
        freshProcess();
        // Port 0 lets the server pick any free port, so every URL is read back from the server
        // after it starts.
        StandInServer server = StandInServer.start(content, 0);
        // Set after freshProcess, so the property names this server; a caller may still override
        // it afterwards, as AuthTest's setUp does.
        System.setProperty("thechurchapp.setup_url", server.setupUrl());
        StandInJsBundle.guestTokenUrl = server.guestTokenUrl();
        return server;
    }

    /**
     * Gives the test what a new process on a phone has. Robolectric makes a new Application (and
     * preferences) for each test, but the static fields of the app's classes live on in the JVM:
     * they are set back here to their starting values, and the phone is online and up for a while.
     */
    public static void freshProcess() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // the host's part: binding the playback service reaches it from the first bind on
        bindPlaybackServiceAsAndroidDoes();
        // The phone has been up for a while (its clock does not start at a list row's tap interval)
        // and its active network reaches the internet (Robolectric's default network has no capabilities).
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMinutes(10));
        setOnline(true);

        // TheChurchApp: no activity yet, no session, no handlers waiting for MainActivity.
        TheChurchApp.setActive();
        setStatic(TheChurchApp.class, "currentActivity", new java.lang.ref.WeakReference<android.app.Activity>(null));
        setStatic(TheChurchApp.class, "sessionTimestamp", 0L);
        TheChurchApp.handlers.clear();
        setStatic(ReactPlatformBridge.class, "commonModuleReactDelegate", null);
        setStatic(ReactPlatformBridge.class, "commonModuleLifecycle", null);
        // the app stack and the guest token (spent token retries)
        com.lanmetra.util.GuestTokenManager.instance = new com.lanmetra.util.GuestTokenManager();
        setStatic(com.lanmetra.util.ApplicationInstance.class, "appUser", null);
        setStatic(com.lanmetra.thechurchapp.api.FeedApi.class, "instance", null);
        com.lanmetra.util.cast.CurrentHandlerHolder.setCurrent(null);
        // The three fields are reset by name in one loop; if a name no longer matches a field,
        // setStatic's IllegalStateException stops the setup.
        for (String name : new String[]{"showcaseHandler", "savedPlayId", "pendingMediaUrl"}) {
            setStatic(com.lanmetra.util.cast.CurrentHandlerHolder.class, name, null);
        }
        // sign-in and push registration
        com.lanmetra.thechurchapp.auth.AuthProvider.inProgress = false;
        com.lanmetra.thechurchapp.auth.AuthManager.handlerJson = null;
        com.lanmetra.thechurchapp.auth.AuthManager.pendingSource = null;
        setStatic(com.lanmetra.util.PushUtil.class, "appKeyRegistry", new java.util.HashMap<String, Boolean>());
        com.lanmetra.util.PushUtil.lastRegistrationError = null;
        com.lanmetra.util.PushUtil.lastRequestError = null;
        com.lanmetra.util.PushUtil.eventTypeKey = "eventType";
        // Firebase's apps, made again from the new Application as its start-up provider makes them
        com.google.firebase.FirebaseApp.clearInstancesForTest();
        com.google.firebase.FirebaseApp.initializeApp(app);
        // HTTP headers, redirects, per-activity configurations, the top bar's style
        ((java.util.Map<?, ?>) getStatic(com.lanmetra.util.UriUtils.class, "globalHeaders")).clear();
        setStatic(com.lanmetra.util.CacheManager.class, "redirectMap", null);
        ((java.util.Map<?, ?>) getStatic(com.lanmetra.util.DeviceUtils.class, "lastConfigurations")).clear();
        setStatic(com.lanmetra.widgets.topBar.TopBar.class, "currentStyle", com.lanmetra.widgets.topBar.TopBar.STYLE_DEFAULT);
        setStatic(com.lanmetra.widgets.topBar.TopBar.class, "unreadCount", 0);
        setStatic(com.lanmetra.thechurchapp.media.MediaLayout.class, "lastSystemUiFlags", 0);
        // singletons made on first use with the context of their time
        for (Class<?> c : new Class<?>[]{com.lanmetra.util.AppShortcutManager.class, com.lanmetra.util.ImageSizeResolver.class,
                com.lanmetra.util.LocationService.class, com.lanmetra.util.LocationTracker.class}) {
            setStatic(c, "instance", null);
        }
        // the playlist library and the player (released as the ended process would have)
        setStatic(com.lanmetra.thechurchapp.handlers.playlist.PlaylistLibrary.class, "items", null);
        ((java.util.List<?>) getStatic(com.lanmetra.thechurchapp.handlers.playlist.PlaylistLibrary.class, "listeners")).clear();
        // A player is released only when an earlier test made a controller; with instance null
        // there is nothing to stop or clear.
        Object player = getStatic(com.lanmetra.thechurchapp.media.PlaybackController.class, "instance");
        if (player != null) {
            try {
                java.lang.reflect.Field f = com.lanmetra.thechurchapp.media.PlaybackController.class.getDeclaredField("player");
                f.setAccessible(true);
                com.google.android.exoplayer2.Player exo = (com.google.android.exoplayer2.Player) f.get(player);
                // the ended process hears nothing more from its player
                for (java.lang.reflect.Method m : exo.getClass().getMethods()) {
                    if (m.getName().equals("removeListener") && m.getParameterCount() == 1 && m.getParameterTypes()[0].isInstance(player)) {
                        m.invoke(exo, player);
                    }
                }
                // Listeners are removed first, so the old controller hears nothing from the
                // release itself.
                exo.release();
            } catch (ReflectiveOperationException | RuntimeException e) {
                // a player that was never made or is already released
            }
            // Cleared even when the release threw, so the next use finds no controller from this
            // test.
            setStatic(com.lanmetra.thechurchapp.media.PlaybackController.class, "instance", null);
        }
        ((java.util.Map<?, ?>) getStatic(com.lanmetra.thechurchapp.media.PlaybackController.class, "persistentListeners")).clear();
        com.google.android.exoplayer2.mediacodec.MediaCodecUtil.clearDecoderInfoCache();
        // local broadcasts: a new manager without the receivers of earlier tests' activities, and the
        // upload queue as its first use in a new process makes it (from the new, empty preferences)
        setStatic(androidx.localbroadcastmanager.content.LocalBroadcastManager.class, "mInstance", null);
        com.lanmetra.thechurchapp.api.AsyncDataUploader uploader = com.lanmetra.thechurchapp.api.AsyncDataUploader.INSTANCE;
        // The queue and transmit data are emptied, then the auth receiver is registered on the
        // LocalBroadcastManager made after the reset above; otherwise it would stay on the
        // discarded manager.
        uploader.getQueue().clear();
        uploader.getTransmitData().clear();
        try {
            java.lang.reflect.Method register = uploader.getClass().getDeclaredMethod("registerAuthReceiver");
            register.setAccessible(true);
            register.invoke(uploader);
        } catch (ReflectiveOperationException e) {
            // A missing registerAuthReceiver stops the setup at once rather than leaving the
            // uploader without its receiver.
            throw new IllegalStateException(e);
        }
        // the network monitor as TheChurchApp.onCreate starts it on an online phone
        com.lanmetra.util.ConnectionMonitor monitor = com.lanmetra.util.ConnectionMonitor.INSTANCE;
        // The old registration is dropped and the handler's pending messages are removed before
        // the state is set. This stops callbacks or delayed checks from an earlier test from
        // overwriting the online state.
        monitor.unregister();
        ((android.os.Handler) getStatic(monitor.getClass(), "handler")).removeCallbacksAndMessages(null);
        setStatic(monitor.getClass(), "state", com.lanmetra.util.ConnectionState.Online);
        setStatic(monitor.getClass(), "reachable", true);
        setStatic(monitor.getClass(), "networkAvailable", true);
        // Registered again only after the state fields say the phone is online.
        monitor.register();
        // the JS side's records and the analytics the tests read
        StandInJsBundle.events.clear();
        StandInJsBundle.headlessTasks.clear();
        StandInJsBundle.applications.clear();
        ShadowFirebaseAnalytics.clear();
    }

    /** The device's part: its active network reaches the internet or not, told to the network callbacks. */
    public static void setOnline(boolean online) {
        android.net.ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(android.net.ConnectivityManager.class);
        android.net.NetworkCapabilities caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        if (online) {
            // Without INTERNET the capabilities stay empty, so offline means the active network
            // has no capabilities at all.
            shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
        }
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        // The callback list is copied first, so a callback that registers or unregisters while
        // being told cannot disturb the loop.
        for (android.net.ConnectivityManager.NetworkCallback callback : new java.util.ArrayList<>(shadowOf(cm).getNetworkCallbacks())) {
            if (online) {
                // Every callback hears about the same active network, whatever network it asked to
                // watch.
                callback.onAvailable(cm.getActiveNetwork());
            } else {
                callback.onLost(cm.getActiveNetwork());
            }
        }
    }

    private static Object getStatic(Class<?> owner, String name) {
        try {
            // getDeclaredField sees only fields declared on owner itself, not inherited ones; a
            // missing name ends in IllegalStateException.
            java.lang.reflect.Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            // The null target works because only static fields are read here.
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void setStatic(Class<?> owner, String name, Object value) {
        try {
            java.lang.reflect.Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The first shown TextView under root whose text is text. */
    public static android.widget.TextView findText(android.view.View root, String text) {
        // The search is depth-first, children in index order, and uses contentEquals so styled
        // text matches by its characters. A matching but hidden TextView is skipped, and the
        // search goes on to the next views.
        if (root instanceof android.widget.TextView && root.isShown() && text.contentEquals(((android.widget.TextView) root).getText())) {
            return (android.widget.TextView) root;
        }
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                android.widget.TextView found = findText(((android.view.ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Scrolls every shown list down half its height, as a person looking for a row does; always false. */
    public static boolean scrollLists(android.view.View view) {
        if (view instanceof androidx.recyclerview.widget.RecyclerView && view.isShown()) {
            // Scrolls by half the current height; a list that is not laid out yet has height 0 and
            // does not move.
            view.scrollBy(0, view.getHeight() / 2);
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                scrollLists(((android.view.ViewGroup) view).getChildAt(i));
            }
        }
        // Returning false lets the method stand as an idleUntil condition that scrolls on every
        // pass until the timeout.
        return false;
    }

    /** Runs the main looper (and so the answers of the background HTTP and JS threads) until done() or the time is up. */
    public static boolean idleUntil(BooleanSupplier done, long timeoutMillis) {
        // Uses wall-clock time, so the timeout counts real time spent, apart from the app's
        // shadowed clock.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            // Posted tasks run before each check, so answers that other threads post back get
            // handled first. With a timeout of 0, the loop still idles once and checks done once
            // before returning false.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                // The 10 ms sleep gives the background threads time to work between idles.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and gives up, reported the same way as a timeout.
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** Launches SplashActivity and returns the intent of the activity it started. */
    public static Intent launchSplash(Intent launcherIntent) {
        Robolectric.buildActivity(SplashActivity.class, launcherIntent).setup();
        // getNextStartedActivity removes the intent from the queue, so a later call sees only
        // activities started after this one.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Follows the launcher to MainActivity and waits until the app has loaded its tabs. */
    public static ActivityController<MainActivity> startApp(String appKey) {
        Intent next = launchSplash(new Intent(Intent.ACTION_MAIN));
        // A null key leaves the intent exactly as SplashActivity built it.
        if (appKey != null) {
            next.putExtra("appKey", appKey);
        }
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        // The wait's result is ignored: after 20 seconds without tabs the controller is returned
        // anyway, and the caller's own checks decide.
        idleUntil(() -> tabCount(main.get()) > 0, 20000);
        return main;
    }

    /** Robolectric binds services to a null binder unless told which service answers: the host's part. */
    public static MediaPlaybackService bindPlaybackServiceAsAndroidDoes() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        MediaPlaybackService service = Robolectric.setupService(MediaPlaybackService.class);
        // The binder comes from the service's own onBind, so later binds to MediaPlaybackService
        // reach this same service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MediaPlaybackService.class), service.onBind(new Intent(app, MediaPlaybackService.class)));
        return service;
    }

    public static int tabCount(MainActivity activity) {
        // Returns 0 while the navigator or its tab bar does not exist yet, so it can be polled
        // before the activity has built them.
        return activity.getNavigator() == null || activity.getNavigator().getTabBar() == null
                ? 0 : activity.getNavigator().getTabBar().getMenu().size();
    }

    /** The sample content with a file's text replaced (pairs of path, old, new). */
    static Path content(TemporaryFolder temp, String... edits) throws Exception {
        // The copy goes under the temp root's content folder. Files.copy without options throws
        // when a file already exists, so each TemporaryFolder takes one copy.
        Path root = temp.getRoot().toPath().resolve("content");
        try (Stream<Path> files = Files.walk(SAMPLE)) {
            // Files.walk lists a directory before its contents, so createDirectories has always
            // run before a file is copied into it.
            for (Path file : (Iterable<Path>) files::iterator) {
                Path copy = root.resolve(SAMPLE.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(copy);
                } else {
                    Files.copy(file, copy);
                }
            }
        }
        // Edits come in threes: path, old text, new text. For example, ("a.json", "x", "y")
        // replaces every x in content/a.json with y. Leftover strings that do not make a full
        // three raise ArrayIndexOutOfBoundsException.
        for (int i = 0; i < edits.length; i += 3) {
            Path file = root.resolve(edits[i]);
            String text = new String(Files.readAllBytes(file), "UTF-8");
            // Stops with the old text as the message when the file does not contain it, so an edit
            // that no longer matches cannot pass unnoticed.
            assertTrue(edits[i + 1], text.contains(edits[i + 1]));
            Files.write(file, text.replace(edits[i + 1], edits[i + 2]).getBytes("UTF-8"));
        }
        return root;
    }
}
