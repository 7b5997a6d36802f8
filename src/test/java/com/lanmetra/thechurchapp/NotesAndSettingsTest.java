package com.lanmetra.thechurchapp;

import static com.lanmetra.thechurchapp.AppHarness.findText;
import static com.lanmetra.thechurchapp.BrowserTest.nextStarted;
import static com.lanmetra.thechurchapp.BrowserTest.tapText;
import static com.lanmetra.thechurchapp.BrowserTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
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
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class NotesAndSettingsTest {
    /**
     * Gives AppHarness.content a folder for this test's edited server content; JUnit deletes the
     * folder after each test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Some tests stop this server and assign a new one with edited content, so tearDown always
     * stops whichever server is current.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHarness.startServer(AppHarness.SAMPLE);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Depth-first, pre-order search that returns the first Toolbar found, including the root
     * itself, or null if there is none. It finds the note screen's toolbar by its type rather than
     * by an id, so the test can reach the toolbar's menu.
     */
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
        // Waits for the sample note "Week 1" to appear, so the list has loaded before the create
        // button is pressed.
        assertTrue(waitFor(() -> findText(main.getWindow().getDecorView(), "Week 1") != null));
        View create = main.findViewById(R.id.createNoteButton);
        create.performClick();
        Intent intent = nextStarted();
        assertEquals(NoteActivity.class.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so its WebView exists and
        // has begun loading the editor.
        Activity note = Robolectric.buildActivity(NoteActivity.class, intent).setup().get();
        WebView web = note.findViewById(R.id.browser_webview);
        // The callback links below are only sent once the WebView has been asked to load a page.
        assertTrue(waitFor(() -> shadowOf(web).getLastLoadedUrl() != null));

        // The editor page reports its state through a note://callback/ link.
        String state = "{\"items\":[{\"setting\":{\"feature\":\"strong\",\"value\":true}}],\"inputActive\":true,\"richFormattingEnabled\":true}";
        // NO_WRAP keeps the Base64 payload on one line, so the link holds no newline. A true
        // result means the client consumed the link instead of letting the WebView navigate to it.
        // The state reports active input with rich formatting enabled, and after it the rich-text
        // toolbar is expected to be visible.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "note://callback/" + Base64.encodeToString(state.getBytes(), Base64.NO_WRAP)));
        assertEquals(View.VISIBLE, note.findViewById(R.id.richTextToolbar).getVisibility());
        note.findViewById(R.id.button_italic).performClick();
        // The toolbar buttons act by evaluating JavaScript on the page, so the last evaluated
        // script shows which command the italic button sent.
        assertEquals("markdownEditor.toggleItalic()", shadowOf(web).getLastEvaluatedJavascript());

        // Five quiet seconds later the note is read from the page and uploaded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // The six-second idle before this line passes the five-second quiet period with one second
        // to spare. The autosave starts by asking the page for its markdown.
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("markdownEditor.getMarkdown()"));
        // Answers that script the way the page would, with a JSON string of title and markdown;
        // the upload starts from this value.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("{\"title\":\"Prayer\",\"markdown\":\"Pray daily\"}");
        // waitFor keeps retrying the check, so the assertion passes once the upload has landed
        // rather than having to be true at this instant.
        assertTrue(waitFor(() -> server.notes().stream().anyMatch(n -> "Prayer".equals(n.get("title")))));
        // A new note is created by a POST to /notes itself, not to a /notes/ path like the ones
        // the edit and delete test checks.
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
        // Unlike the first test, feature is "none", but input is still active, so the autosave
        // timer still runs.
        String state = "{\"items\":[{\"setting\":{\"feature\":\"none\",\"value\":true}}],\"inputActive\":true,\"richFormattingEnabled\":true}";
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "note://callback/" + Base64.encodeToString(state.getBytes(), Base64.NO_WRAP)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // The markdown holds an escaped newline, so the saved body is two lines: a sentence and
        // then a list item.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("{\"title\":\"Week 1 notes\",\"markdown\":\"Grace and peace.\\n- Read John 1\"}");
        assertTrue(waitFor(() -> server.notes().stream().anyMatch(n -> "Week 1 notes".equals(n.get("title")))));
        // MainActivity's list, which is still open, shows the new title without being reopened.
        assertTrue(waitFor(() -> findText(main.getWindow().getDecorView(), "Week 1 notes") != null));

        // Delete from the note's menu, confirmed: the DELETE reaches the server and the note is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The one-second idle before this line runs pending main-thread work, so the toolbar's
        // menu holds its items when it is searched.
        androidx.appcompat.widget.Toolbar toolbar = findToolbar(note.get().getWindow().getDecorView());
        android.view.Menu menu = toolbar.getMenu();
        // performIdentifierAction returns true only if an item with that id handled the action.
        // Here the action opens a confirmation dialog, and clicking its positive button confirms
        // the delete.
        assertTrue(menu.performIdentifierAction(R.id.menuitem_delete, 0));
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the confirmation, which finishes the note screen.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(note.get().isFinishing());
        assertTrue(waitFor(() -> server.notes().isEmpty()));
        // The newest request recorded under /notes/ must be the DELETE, not the earlier edit.
        assertEquals("DELETE", server.received("/notes/").get(server.received("/notes/").size() - 1).method);
        // The last note gone, the list shows its empty state.
        assertTrue(waitFor(() -> main.findViewById(R.id.emptyStateView) != null && main.findViewById(R.id.emptyStateView).isShown()));
    }

    @Test
    public void changedSettingsAreSentOnLeaving() {
        MainActivity main = AppHarness.startApp(null).get();
        ActivityController<SettingsActivity> settings = openSettings(main, "Settings");
        View root = settings.get().getWindow().getDecorView();
        // "Event reminders" is one of the channel rows; once it shows, the switches have been
        // drawn.
        assertTrue(waitFor(() -> findText(root, "Event reminders") != null));
        // The master push switch (the first row) turns on, which enables the channel switches.
        android.widget.Checkable master = settings.get().findViewById(R.id.toggle_switch);
        // Clicks the master switch only when it is off, so a master switch that is already on is
        // never turned off.
        if (!master.isChecked()) {
            ((View) master).performClick();
        }
        // Gives the channel switches a second to become enabled after the master switch changes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View row = findText(root, "Event reminders");
        // Climbs from the row's label to the nearest ancestor that contains a toggle_switch. That
        // ancestor is the row holding this channel's own switch.
        while (row.findViewById(R.id.toggle_switch) == null) {
            row = (View) row.getParent();
        }
        assertTrue(row.findViewById(R.id.toggle_switch).isEnabled());
        row.findViewById(R.id.toggle_switch).performClick();
        // Pausing alone sends the changes; no back press or explicit save is involved.
        settings.pause();
        StandInServer.Request sent = sentSettings();
        assertEquals("POST", sent.method);
        // push-events becomes TRUE, which shows that the clicked switch was the event reminders
        // one and that it started off.
        assertEquals(Boolean.TRUE, server.settings().get("push-events"));
    }

    @Test
    public void aNoteEmptiedOfflineHidesItsShareItem() {
        MainActivity main = AppHarness.startApp(null).get();
        MediaTest.tapTab(main, "Notes");
        tapText(main, "Week 1");
        ActivityController<NoteActivity> note = Robolectric.buildActivity(NoteActivity.class, nextStarted()).setup();
        WebView web = note.get().findViewById(R.id.browser_webview);
        String state = "{\"items\":[{\"setting\":{\"feature\":\"none\",\"value\":true}}],\"inputActive\":true,\"richFormattingEnabled\":true}";
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "note://callback/" + Base64.encodeToString(state.getBytes(), Base64.NO_WRAP)));
        // Offline, no server reply fills the text back in.
        setOnline(false);
        // The autosave fires during these six seconds while the app is offline.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // The page reports an empty title and null markdown, meaning the note was emptied.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("{\"title\":\"\",\"markdown\":null}");
        // Asks for the menu to be rebuilt from the note's current content; the idle that follows
        // runs the rebuild.
        note.get().invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        android.view.Menu menu = findToolbar(note.get().getWindow().getDecorView()).getMenu();
        assertTrue(menu.findItem(R.id.menuitem_delete).isVisible());
        // Delete stays visible while share is hidden, because an empty note has nothing to share.
        assertEquals(false, menu.findItem(R.id.menuitem_share).isVisible());
    }

    @Test
    public void aSettingsPageWithAnEmptyIconHeaderShowsItsTitleOnceCollapsed() throws Exception {
        server.stop();
        // Serves a settings.json whose settings handler line also carries an icon-style header
        // titled "Settings".
        server = AppHarness.startServer(AppHarness.content(temp, "settings.json",
                "\"handler\": \"settings\",", "\"handler\": \"settings\", \"header\": {\"style\": \"icon\", \"title\": \"Settings\"},"));
        ActivityController<SettingsActivity> settings = openSettings(AppHarness.startApp(null).get(), "Settings");
        assertTrue(waitFor(() -> findText(settings.get().getWindow().getDecorView(), "Event reminders") != null));
        ((com.google.android.material.appbar.AppBarLayout) settings.get().findViewById(R.id.app_bar)).setExpanded(false, false);
        // The condition is never true, so this simply idles for the full limit and lets the
        // collapse take effect.
        AppHarness.idleUntil(() -> false, 1000);
        assertTrue(findText(settings.get().findViewById(R.id.toolbar), "Settings") != null);
    }

    @Test
    public void aProfileRowWithTwoFieldsSendsTheNamedOneAndSurvivesBeingRecreated() throws Exception {
        // The row's first field has no id of its own; the second is the display name.
        server.stop();
        // Places a string row with an empty value and no id of its own before the first profile
        // setting.
        server = AppHarness.startServer(AppHarness.content(temp, "feeds/profile.json",
                "\"settings\": [{", "\"settings\": [{\"type\": \"string\", \"value\": \"\"}, {"));
        ActivityController<SettingsActivity> profile = openSettings(AppHarness.startApp(null).get(), "Profile");
        View root = profile.get().getWindow().getDecorView();
        assertTrue(waitFor(() -> findEditText(root) != null));
        ((android.widget.EditText) ((View) findEditText(root).getParent()).findViewById(R.id.row_alt)).setText("Ann");
        android.os.Bundle state = new android.os.Bundle();
        // Saves the state into the bundle between pause and stop, as the system does before it
        // destroys a screen.
        profile.pause().saveInstanceState(state).stop();
        sentSettings();
        assertEquals("Ann", server.settings().get("display-name"));
        // The system recreates the screen from its saved state, then the user leaves it.
        Robolectric.buildActivity(SettingsActivity.class, profile.getIntent()).setup(state).pause().stop().destroy();
    }

    /** More > the named row: the settings screen that it starts. */
    private static ActivityController<SettingsActivity> openSettings(MainActivity main, String row) {
        // The "More" tab is tapped first because the settings rows are listed there.
        MediaTest.tapTab(main, "More");
        tapText(main, row);
        Intent intent = nextStarted();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup();
    }

    /** The first request that sent the settings back (any method but GET). */
    private StandInServer.Request sentSettings() {
        // GET requests are skipped because opening the screen reads the settings with GET.
        // findFirst returns the earliest send, so a later resend is not what this method returns.
        assertTrue(waitFor(() -> server.received("/settings").stream().anyMatch(r -> !"GET".equals(r.method))));
        return server.received("/settings").stream().filter(r -> !"GET".equals(r.method)).findFirst().get();
    }

    /** Tells the app's network watch (ConnectionMonitor) that the network went or came back, and lets it act. */
    static void setOnline(boolean online) {
        AppHarness.setOnline(online);
        // Three seconds of idle give the app time to react to the change before the test
        // continues.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    /** More > My Notes: the notes list in its own screen, where rows can be selected and deleted. */
    private static Activity openMyNotes(MainActivity main) {
        // Expects the More tab to be showing already; this method does not tap it.
        tapText(main, "My Notes");
        Intent intent = nextStarted();
        assertEquals(FragmentHostActivity.class.getName(), intent.getComponent().getClassName());
        // The system hands the new screen a copy of the handler (Robolectric would pass the same object).
        android.os.Parcel parcel = android.os.Parcel.obtain();
        // Writes the intent into a Parcel and reads it back. setDataPosition(0) rewinds the Parcel
        // before reading, and recycle returns it to the pool.
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        intent = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return Robolectric.buildActivity(FragmentHostActivity.class, intent).setup().get();
    }

    @Test
    public void aNoteDeletedOfflineStaysHiddenUntilItsQueuedDeleteIsSentBackOnline() {
        MainActivity main = AppHarness.startApp(null).get();
        MediaTest.tapTab(main, "More");
        Activity list = openMyNotes(main);
        View root = list.getWindow().getDecorView();
        assertTrue(waitFor(() -> findText(root, "Week 1") != null));
        // Goes offline only after the list has loaded, so the delete below cannot reach the
        // server.
        setOnline(false);
        // Long-press selects the row; the selection's action bar deletes it.
        View row = findText(root, "Week 1");
        // Climbs to the nearest long-clickable ancestor, which is the row itself and not its
        // label.
        while (!row.isLongClickable()) {
            row = (View) row.getParent();
        }
        row.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Searches the whole decor view, including the selection's action bar, for the delete
        // button.
        assertTrue(clickMenuItem(root, R.id.menuitem_delete));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(waitFor(() -> findText(root, "Week 1") == null));
        // The server still holds the note, so nothing was sent while offline.
        assertEquals(1, server.notes().size());

        // Loaded again, the list still gets the note from the server, but its row stays hidden: empty state.
        long loads = server.received("/notes").stream().filter(r -> "/notes".equals(r.path)).count();
        Activity again = openMyNotes(main);
        assertTrue(waitFor(() -> findText(again.getWindow().getDecorView(), "No notes yet") != null));
        assertTrue(server.received("/notes").stream().filter(r -> "/notes".equals(r.path)).count() > loads);
        // No request for the single note has been made yet; the delete is still queued.
        assertTrue(server.received("/notes/").isEmpty());

        // Back online, the queued DELETE is sent.
        setOnline(true);
        assertTrue(waitFor(() -> server.notes().isEmpty()));
        // The first request to /notes/ is the DELETE that was queued while offline.
        assertEquals("DELETE", server.received("/notes/").get(0).method);
    }

    /**
     * Depth-first search for an ActionMenuItemView whose item id matches; it returns that view's
     * performClick result, or false when no view matches. Only items shown as buttons in a bar are
     * found, not items in an overflow menu.
     */
    static boolean clickMenuItem(View root, int id) {
        if (root instanceof androidx.appcompat.view.menu.ActionMenuItemView
                && ((androidx.appcompat.view.menu.ActionMenuItemView) root).getItemData().getItemId() == id) {
            return root.performClick();
        }
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                if (clickMenuItem(((android.view.ViewGroup) root).getChildAt(i), id)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the first EditText in pre-order that isShown, meaning it and all its ancestors are
     * visible; it returns null when there is none. The type test in the loop condition makes a
     * view that is not a group skip the loop.
     */
    static android.widget.EditText findEditText(View root) {
        if (root instanceof android.widget.EditText && root.isShown()) {
            return (android.widget.EditText) root;
        }
        for (int i = 0; root instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) root).getChildCount(); i++) {
            android.widget.EditText found = findEditText(((android.view.ViewGroup) root).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void aProfileWithoutNotificationSettingsPutsTheTypedNameAndTheReplyOpensTheSettingsAgain() {
        // The controller is kept so MainActivity can be resumed after the profile screen closes.
        ActivityController<MainActivity> mainController = AppHarness.startApp(null);
        MainActivity main = mainController.get();
        ActivityController<SettingsActivity> profile = openSettings(main, "Profile");
        View root = profile.get().getWindow().getDecorView();
        assertTrue(waitFor(() -> findEditText(root) != null));
        // No channel rows: no master switch.
        assertEquals(null, profile.get().findViewById(R.id.toggle_switch));
        findEditText(root).setText("Ann");
        profile.pause().stop().destroy();
        // Resumes MainActivity as the system would after the profile screen closes.
        mainController.resume();
        StandInServer.Request sent = sentSettings();
        // With no channel rows the settings are sent with PUT, whereas the push settings test sees
        // POST.
        assertEquals("PUT", sent.method);
        assertEquals("Ann", server.settings().get("display-name"));

        // The reply's row opens the settings, now drawn with the kept name.
        Intent[] again = new Intent[1];
        // The array carries the value out of the lambda; waitFor keeps polling until the server's
        // reply has opened a screen.
        assertTrue(waitFor(() -> (again[0] = nextStarted()) != null));
        assertEquals(SettingsActivity.class.getName(), again[0].getComponent().getClassName());
        SettingsActivity redrawn = Robolectric.buildActivity(SettingsActivity.class, again[0]).setup().get();
        // The reopened settings show "Ann", the name that was sent.
        assertTrue(waitFor(() -> findText(redrawn.getWindow().getDecorView(), "Ann") != null));
    }

    @Test
    public void retryAuthActionPostsTheCodeAndReplaysTheLastSignedInScreen() {
        MainActivity main = AppHarness.startApp(null).get();
        // A screen that needs the provider's sign-in is the one the retry replays.
        ActivityController<com.lanmetra.thechurchapp.handlers.browser.BrowserActivity> picnic =
                BrowserTest.openBrowser(main, "Events", "Family Picnic").resume();
        // Opening and closing the picnic page, which needs the provider's sign-in, makes it the
        // screen the retry replays.
        picnic.pause().stop().destroy();
        openSapLink("{\"handler\":\"appUser\",\"command\":\"retryAuthAction\",\"authProviderId\":\""
                + StandInServer.DEFAULT_AUTH_PROVIDER_ID + "\",\"code\":\"c-7\"}");
        // The token request body is exactly the code that the link carried.
        assertTrue(waitFor(() -> server.received("/token").stream().anyMatch(r -> "code=c-7".equals(r.bodyText()))));
        Intent[] replayed = new Intent[1];
        assertTrue(waitFor(() -> (replayed[0] = nextStarted()) != null));
        assertEquals(com.lanmetra.thechurchapp.handlers.browser.BrowserActivity.class.getName(), replayed[0].getComponent().getClassName());
        // The replayed screen's handler points at the picnic page's feed, which ends in
        // /files/welcome.html.
        assertTrue(String.valueOf(replayed[0].getParcelableExtra(com.lanmetra.thechurchapp.handlers.common.NavigationHandler.KEY_HANDLER_PARCEL,
                com.lanmetra.thechurchapp.handlers.common.NavigationHandler.class).getFeedUri()).endsWith("/files/welcome.html"));
    }

    /** The system opens a lanmetra://sap/ link: DeepLinkActivity, then the launcher, then MainActivity. */
    private static MainActivity openSapLink(String json) {
        // URL_SAFE, NO_WRAP and NO_PADDING keep the payload to characters that are valid in a URI
        // path.
        Intent view = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("lanmetra://sap/" + Base64.encodeToString(
                json.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING)));
        Robolectric.buildActivity(com.lanmetra.thechurchapp.DeepLinkActivity.class, view).setup();
        // The intent that DeepLinkActivity started goes through AppHarness.launchSplash, and the
        // result is the intent MainActivity is built with.
        return Robolectric.buildActivity(MainActivity.class, AppHarness.launchSplash(nextStarted())).setup().get();
    }

    @Test
    public void authenticateWithoutAProviderIdOpensNoSignIn() {
        openSapLink("{\"handler\":\"appUser\",\"command\":\"authenticate\"}");
        // Three seconds and then the full idleUntil limit give any sign-in screen or token request
        // time to appear before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        AppHarness.idleUntil(() -> false, 1000);
        assertEquals(null, nextStarted());
        assertTrue(server.received("/token").isEmpty());
    }
}
