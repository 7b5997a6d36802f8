package com.lanmetra.thechurchapp;

import static com.lanmetra.thechurchapp.BrowserTest.findText;
import static com.lanmetra.thechurchapp.BrowserTest.nextStarted;
import static com.lanmetra.thechurchapp.BrowserTest.tapText;
import static com.lanmetra.thechurchapp.BrowserTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;

import com.lanmetra.standin.server.StandInServer;
import com.lanmetra.thechurchapp.handlers.notes.NoteActivity;
import com.lanmetra.thechurchapp.handlers.settings.SettingsActivity;
import com.lanmetra.thechurchapp.s_BCR84X.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class NotesAndSettingsTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHarness.startServer(AppHarness.SAMPLE);
        // The device is online (Robolectric's default network lacks the internet capability).
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static androidx.appcompat.widget.Toolbar findToolbar(View root) {
        if (root instanceof androidx.appcompat.widget.Toolbar) {
            return (androidx.appcompat.widget.Toolbar) root;
        }
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                androidx.appcompat.widget.Toolbar found = findToolbar(((android.view.ViewGroup) root).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void newNoteIsTypedFormattedAutosavedAndCreatedOnTheServer() {
        MainActivity main = AppHarness.startApp(null).get();
        MediaTest.tapTab(main, "Notes");
        assertTrue(waitFor(() -> findText(main.getWindow().getDecorView(), "Week 1") != null));
        View create = main.findViewById(R.id.createNoteButton);
        create.performClick();
        Intent intent = nextStarted();
        assertEquals(NoteActivity.class.getName(), intent.getComponent().getClassName());
        Activity note = Robolectric.buildActivity(NoteActivity.class, intent).setup().get();
        WebView web = note.findViewById(R.id.browser_webview);
        assertTrue(waitFor(() -> shadowOf(web).getLastLoadedUrl() != null));

        // The editor page reports its state through a note://callback/ link.
        String state = "{\"items\":[{\"setting\":{\"feature\":\"strong\",\"value\":true}}],\"inputActive\":true,\"richFormattingEnabled\":true}";
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "note://callback/" + Base64.encodeToString(state.getBytes(), Base64.NO_WRAP)));
        assertEquals(View.VISIBLE, note.findViewById(R.id.richTextToolbar).getVisibility());
        note.findViewById(R.id.button_italic).performClick();
        assertEquals("markdownEditor.toggleItalic()", shadowOf(web).getLastEvaluatedJavascript());

        // Five quiet seconds later the note is read from the page and uploaded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("markdownEditor.getMarkdown()"));
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("{\"title\":\"Prayer\",\"markdown\":\"Pray daily\"}");
        assertTrue(waitFor(() -> server.notes().stream().anyMatch(n -> "Prayer".equals(n.get("title")))));
        assertTrue(server.received("/notes").stream().anyMatch(r -> "POST".equals(r.method) && "/notes".equals(r.path)));
    }

    @Test
    public void editedNoteIsPatchedAndTheListShowsItThenDeleteRemovesIt() {
        MainActivity main = AppHarness.startApp(null).get();
        MediaTest.tapTab(main, "Notes");
        tapText(main, "Week 1");
        Intent intent = nextStarted();
        assertEquals(NoteActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<NoteActivity> note = Robolectric.buildActivity(NoteActivity.class, intent).setup();
        WebView web = note.get().findViewById(R.id.browser_webview);
        String state = "{\"items\":[{\"setting\":{\"feature\":\"none\",\"value\":true}}],\"inputActive\":true,\"richFormattingEnabled\":true}";
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "note://callback/" + Base64.encodeToString(state.getBytes(), Base64.NO_WRAP)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("{\"title\":\"Week 1 notes\",\"markdown\":\"Grace and peace.\\n- Read John 1\"}");
        assertTrue(waitFor(() -> server.notes().stream().anyMatch(n -> "Week 1 notes".equals(n.get("title")))));
        assertTrue(waitFor(() -> findText(main.getWindow().getDecorView(), "Week 1 notes") != null));

        // Delete from the note's menu, confirmed: the DELETE reaches the server and the note is gone.
        androidx.appcompat.widget.Toolbar toolbar = findToolbar(note.get().getWindow().getDecorView());
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.menuitem_delete, 0));
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(note.get().isFinishing());
        assertTrue(waitFor(() -> server.notes().isEmpty()));
        assertEquals("DELETE", server.received("/notes/").get(server.received("/notes/").size() - 1).method);
    }

    @Test
    public void changedSettingsAreSentOnLeaving() {
        MainActivity main = AppHarness.startApp(null).get();
        MediaTest.tapTab(main, "More");
        tapText(main, "Settings");
        Intent intent = nextStarted();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        View root = settings.get().getWindow().getDecorView();
        assertTrue(waitFor(() -> findText(root, "Event reminders") != null));
        // The sample's push switches are on: the channel switches are enabled (once the list has settled).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View row = findText(root, "Event reminders");
        while (row.findViewById(R.id.toggle_switch) == null) {
            row = (View) row.getParent();
        }
        android.widget.Checkable toggle = row.findViewById(R.id.toggle_switch);
        ((View) toggle).performClick();
        System.out.println("EXPLORE toggle " + toggle.isChecked() + " " + server.received("/settings"));
        settings.pause();
        assertTrue(waitFor(() -> server.received("/settings").stream().anyMatch(r -> !"GET".equals(r.method))));
        StandInServer.Request sent = server.received("/settings").stream().filter(r -> !"GET".equals(r.method)).findFirst().get();
        assertEquals("POST", sent.method);
        assertEquals(Boolean.TRUE, server.settings().get("push-events"));
    }
}
