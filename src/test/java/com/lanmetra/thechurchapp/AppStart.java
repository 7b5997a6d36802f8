/*
 * Runs the app once against a chosen content folder and reports what appeared. start brings up the
 * server, launches through AppHarness.startApp, waits for the first tab's rows and for animations,
 * then prints and possibly draws the screen, stopping the server in finally. print and
 * firstTabRows read the action bar title, the tab bar's menu, and the visible texts of each row of
 * the first RecyclerView in the first tab fragment.
 */
package com.lanmetra.thechurchapp;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.lanmetra.standin.server.StandInServer;
import com.lanmetra.thechurchapp.s_BCR84X.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command (tools/start.sh), not a test of the suite (its name does not end in Test):
 * starts the stand-in server on a content folder (property start.content) and the app through its
 * launcher with an app key (property start.appkey, passed as the intent extra "appKey" that
 * MainActivity reads), and prints the screen it reached. With native graphics
 * (-Drobolectric.graphicsMode=NATIVE, which tools/start.sh passes where the native runtime exists)
 * it also writes target/app-start.png (or the file of property start.png).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp")
public class AppStart {

    @Test
    public void start() throws Exception {
        String content = System.getProperty("start.content", "stubs/server/sample");
        // The default key is passed through as it is; startApp skips the extra only for null.
        String appKey = System.getProperty("start.appkey", "YOUR_APP_KEY");
        StandInServer server = AppHarness.startServer(Paths.get(content));
        try {
            MainActivity main = AppHarness.startApp(appKey).get();
            // the first tab's rows come from its own feed: give it time to arrive and lay out
            AppHarness.idleUntil(() -> !firstTabRows(main).isEmpty(), 10000);
            // let the list's item animations and image loads finish before the screen is read
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            // A condition that is never true makes this wait the full 500 ms of real time while
            // idling, so results that other threads post after the simulated two seconds are
            // handled too.
            AppHarness.idleUntil(() -> false, 500);
            print(main);
            writePng(main);
        } finally {
            // The server stops in finally, so its port is freed even when start-up, printing or
            // drawing throws.
            server.stop();
        }
    }

    private static void print(MainActivity main) {
        StringBuilder out = new StringBuilder("\n=== The app started ===\n");
        out.append("Activity: ").append(main.getClass().getName()).append('\n');
        View titleView = main.findViewById(R.id.actionbar_title);
        View titleText = titleView == null ? null : titleView.findViewById(R.id.text);
        CharSequence title = titleText instanceof TextView ? ((TextView) titleText).getText() : null;
        // Falls back to the activity title when the action bar text view is missing or empty.
        out.append("Title: ").append(title != null && title.length() > 0 ? title : main.getTitle()).append('\n');
        List<String> tabs = new ArrayList<>();
        // The menu is read only when tabCount shows that the navigator and its tab bar exist.
        if (AppHarness.tabCount(main) > 0) {
            Menu menu = main.getNavigator().getTabBar().getMenu();
            for (int i = 0; i < menu.size(); i++) {
                tabs.add(String.valueOf(menu.getItem(i).getTitle()));
            }
        }
        out.append("Tabs (").append(tabs.size()).append("): ").append(String.join(" | ", tabs)).append('\n');
        List<String> rows = firstTabRows(main);
        out.append("Rows of the first tab (").append(rows.size()).append("):\n");
        for (String row : rows) {
            out.append("  - ").append(row).append('\n');
        }
        System.out.println(out);
    }

    /** The texts of the rows of the first tab fragment's list (its RecyclerView's children). */
    private static List<String> firstTabRows(MainActivity main) {
        List<String> rows = new ArrayList<>();
        // An empty list comes back while the navigator, the first fragment, its view or a
        // RecyclerView inside it is missing; this is what keeps the wait in start polling.
        Fragment first = main.getNavigator() == null ? null : main.getNavigator().getFragment(0);
        RecyclerView list = first == null || first.getView() == null ? null : findList(first.getView());
        if (list == null) {
            return rows;
        }
        // Only children currently attached to the list count, so rows not laid out or scrolled
        // away are not listed.
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            collectTexts(list.getChildAt(i), texts);
            // Rows whose visible texts are all empty are left out; a row's texts are joined with "
            // / ".
            if (!texts.isEmpty()) {
                rows.add(String.join(" / ", texts));
            }
        }
        return rows;
    }

    private static RecyclerView findList(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                RecyclerView found = findList(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void collectTexts(View view, List<String> texts) {
        // A view that is not VISIBLE hides its whole subtree, INVISIBLE as well as GONE.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            // Trimmed and newline-flattened so each row prints on one line; for example,
            // "Sunday\nService " becomes "Sunday Service".
            String text = ((TextView) view).getText().toString().trim();
            if (!text.isEmpty()) {
                texts.add(text.replace('\n', ' '));
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    /** Draws the window's decor view into a PNG where Robolectric draws for real (native graphics). */
    private static void writePng(MainActivity main) {
        if (!ShadowView.useRealGraphics()) {
            return;
        }
        try {
            View decor = main.getWindow().getDecorView();
            // At least 1×1, because createBitmap rejects a zero size, which a decor view that is
            // not laid out would have.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // the first draw starts the list's fade-in at the window's drawing time (0: the host
            // draws no frames); the picture is the next frame, drawn when the fade-in is over
            decor.draw(canvas);
            Object attachInfo = ReflectionHelpers.getField(decor, "mAttachInfo");
            ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
            decor.draw(canvas);
            File png = new File(System.getProperty("start.png", "target/app-start.png"));
            png.getParentFile().mkdirs();
            try (OutputStream stream = new FileOutputStream(png)) {
                // The PNG format is lossless, so the quality value of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            System.out.println("Screen: " + png.getAbsolutePath());
        } catch (Throwable e) {
            // native graphics are there but could not draw this screen: the printout stands alone
        }
    }
}
