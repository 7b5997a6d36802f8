package com.lanmetra.thechurchapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.facebook.react.bridge.StandInJsBundle;
import com.lanmetra.thechurchapp.media.MediaPlaybackService;
import com.lanmetra.standin.server.StandInServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

/**
 * Starts the stand-in server on a content folder and the app the way a phone starts it: the
 * manifest's launcher (SplashActivity), then the activity it starts. Used by the tests and by the
 * start command (AppStart).
 */
public final class AppHarness {
    public static final Path SAMPLE = Paths.get("stubs/server/sample");

    private AppHarness() {
    }

    /** Starts the server on any free port and points the setup URL and the JS side's guest token at it. */
    public static StandInServer startServer(Path content) throws IOException {
        StandInServer server = StandInServer.start(content, 0);
        // A new process starts without the last test's app stack and guest token (spent token retries).
        com.lanmetra.util.GuestTokenManager.instance = new com.lanmetra.util.GuestTokenManager();
        System.setProperty("thechurchapp.setup_url", server.setupUrl());
        StandInJsBundle.guestTokenUrl = server.guestTokenUrl();
        return server;
    }

    /** Runs the main looper (and so the answers of the background HTTP and JS threads) until done() or the time is up. */
    public static boolean idleUntil(BooleanSupplier done, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** Launches SplashActivity and returns the intent of the activity it started. */
    public static Intent launchSplash(Intent launcherIntent) {
        bindPlaybackServiceAsAndroidDoes();
        Robolectric.buildActivity(SplashActivity.class, launcherIntent).setup();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Follows the launcher to MainActivity and waits until the app has loaded its tabs. */
    public static ActivityController<MainActivity> startApp(String appKey) {
        Intent next = launchSplash(new Intent(Intent.ACTION_MAIN));
        if (appKey != null) {
            next.putExtra("appKey", appKey);
        }
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        idleUntil(() -> tabCount(main.get()) > 0, 20000);
        return main;
    }

    /** Robolectric binds services to a null binder unless told which service answers: the host's part. */
    public static void bindPlaybackServiceAsAndroidDoes() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        MediaPlaybackService service = Robolectric.setupService(MediaPlaybackService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MediaPlaybackService.class), service.onBind(new Intent(app, MediaPlaybackService.class)));
    }

    public static int tabCount(MainActivity activity) {
        return activity.getNavigator() == null || activity.getNavigator().getTabBar() == null
                ? 0 : activity.getNavigator().getTabBar().getMenu().size();
    }
}
