/*
 * Robolectric tests of media downloads: a sermon detail's download button or a link's "download"
 * command fetches audio from the test server into PlaylistLibrary, and the downloads list screen
 * then shows, shares, reorders, deletes and cancels those entries. Each test starts a fresh
 * server, then drives the UI through the helpers imported from MediaTest and the row, pickMenuItem
 * and drag helpers here. It waits on PlaylistLibrary state with AppHarness.idleUntil rather than
 * on the UI. The last test seeds saved preferences and a legacy file before the app starts, to
 * check what startup does with them.
 */
package com.lanmetra.thechurchapp;

import static com.lanmetra.thechurchapp.MediaTest.follow;
import static com.lanmetra.thechurchapp.MediaTest.nextStarted;
import static com.lanmetra.thechurchapp.MediaTest.openSermonDetail;
import static com.lanmetra.thechurchapp.MediaTest.tap;
import static com.lanmetra.thechurchapp.MediaTest.waitForText;
import static com.lanmetra.thechurchapp.MediaTest.waitForView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.Manifest;
import android.app.Application;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanmetra.thechurchapp.media.PlaybackController;
import com.lanmetra.widgets.PopupItem;

import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.util.ArrayList;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanmetra.standin.server.StandInServer;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistLibrary;
import com.lanmetra.thechurchapp.s_BCR84X.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class MediaDownloadsTest {
    /**
     * A new server per test, started in setUp; downloadCommand builds media URLs from its baseUrl,
     * and the tests check the request paths it received.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHarness.startServer(AppHarness.SAMPLE);
    }

    @After
    public void tearDown() {
        // PlaybackController is a process-wide singleton, so it is stopped and cleared before it
        // is asked to release, and no queued item carries into the next test; the server stops
        // last.
        PlaybackController.getInstance().stopAndClear();
        PlaybackController.releaseIfUnused();
        server.stop();
    }

    /** The row (the view tagged with the item) that shows the title. */
    static View row(Activity activity, String title) {
        View view = waitForText(activity, title);
        // Climbs the parents of the text view until one is tagged with a PlaylistItem. If no
        // ancestor is, the climb reaches the window root and the cast throws, failing the test.
        while (!(view.getTag() instanceof PlaylistItem)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** Picks the entry with this id in the latest bottom-sheet menu. */
    static void pickMenuItem(int id) {
        // The latest dialog is the bottom sheet that the preceding tap opened; its list is waited
        // for with the usual 20 s limit.
        ListView list = (ListView) waitForView(ShadowDialog.getLatestDialog(), android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((PopupItem) list.getAdapter().getItem(i)).getItemId() == id) {
                // Clicks through the adapter with a freshly built row view for position i, passing
                // i as both the position and the id.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                AppHarness.idleUntil(() -> true, 0);
                return;
            }
        }
        // Reached only when no entry of the sheet has the requested id.
        throw new AssertionError("no menu item " + id);
    }

    /**
     * Titles in library order, so that comparing them with List.of checks order as well as
     * content.
     */
    static List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (PlaylistItem item : PlaylistLibrary.getItems()) {
            titles.add(item.title);
        }
        return titles;
    }

    /**
     * True only when the library holds exactly count items and every one is DOWNLOAD_COMPLETE, so
     * it serves as a polling condition: allDownloaded(2) stays false while the second item is
     * still in progress, and also if a third item appears.
     */
    static boolean allDownloaded(int count) {
        List<PlaylistItem> items = PlaylistLibrary.getItems();
        if (items.size() != count) {
            return false;
        }
        for (PlaylistItem item : items) {
            if (item.downloadState != PlaylistItem.DownloadState.DOWNLOAD_COMPLETE) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds the link JSON for one downloadable audio entry, with title and file spliced in
     * unescaped, so neither may contain a quote. For example, ("Long 1", "long1-5s.wav") points at
     * <baseUrl>/media/long1-5s.wav.
     */
    String downloadCommand(String title, String file) {
        return "{\"handler\":\"audio\",\"command\":\"download\",\"playlist\":[{\"title\":\"" + title
                + "\",\"media\":[{\"url\":\"" + server.baseUrl() + "/media/" + file + "\",\"format\":\"audio\",\"downloadable\":true}]}]}";
    }

    /** A finger down on the view, moved by dy pixels over the recycler, then up. */
    static void drag(RecyclerView recycler, View handle, int dy) {
        int[] at = new int[2];
        int[] origin = new int[2];
        handle.getLocationInWindow(at);
        recycler.getLocationInWindow(origin);
        // The handle's centre in the recycler's coordinates is the difference of the two window
        // positions plus half its size: a 48x48 handle at window (300, 500) in a recycler at (0,
        // 200) gives (324, 324).
        float x = at[0] - origin[0] + handle.getWidth() / 2f;
        float y = at[1] - origin[1] + handle.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        recycler.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 10; step++) {
            // Ten moves 20 ms apart, each one a tenth further; with dy = 200 the y offsets are 20,
            // 40, up to 200, and the harness gets a pass after each move.
            recycler.dispatchTouchEvent(MotionEvent.obtain(now, now + step * 20, MotionEvent.ACTION_MOVE, x, y + dy * step / 10f, 0));
            AppHarness.idleUntil(() -> true, 0);
        }
        // The finger lifts at the full offset 300 ms after going down, which is later than the
        // last move at 200 ms.
        recycler.dispatchTouchEvent(MotionEvent.obtain(now, now + 300, MotionEvent.ACTION_UP, x, y + dy, 0));
        AppHarness.idleUntil(() -> true, 0);
    }

    @Test
    public void detailDownloadFetchesTheAudioAndTheDownloadsListShowsIt() throws Exception {
        MainActivity main = AppHarness.startApp(null).get();
        // Copy-on-write, so the receiver can add keys while the test reads the list.
        List<String> events = new CopyOnWriteArrayList<>();
        // Records the downloadKey extra of every local "mediaDownloadEvent" broadcast; the
        // assertion below expects the finished item's saved-state key among them.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent.getStringExtra("downloadKey"));
            }
        }, new IntentFilter("mediaDownloadEvent"));
        Activity detail = openSermonDetail(main);
        // On a sermon that is not yet downloaded, this button starts the download.
        tap(waitForView(detail, R.id.detail_play_audio_button_action_cap));

        assertTrue(AppHarness.idleUntil(() -> !PlaylistLibrary.getItems().isEmpty()
                && PlaylistLibrary.getItems().get(0).downloadState == PlaylistItem.DownloadState.DOWNLOAD_COMPLETE, 20000));
        PlaylistItem item = PlaylistLibrary.getItems().get(0);
        assertEquals(1, PlaylistLibrary.getItems().size());
        // The file at downloadedFilePath must hold the whole body, which shows the download was
        // written out in full.
        assertEquals(8044, new File(item.downloadedFilePath).length()); // the one-second clip
        assertTrue(server.received("/media/week1.wav").size() > 0);
        assertTrue(events.contains(item.getSavedStateKey()));

        // A downloaded item's button opens the downloads list.
        tap(detail.findViewById(R.id.detail_play_audio_button_action_cap));
        // The intent the button started is built into a running activity.
        Activity downloads = follow(nextStarted());
        View week = row(downloads, "Week 1");

        // A touch on a row that the list takes over (it scrolls) does not hold back the list's refreshes.
        long now = SystemClock.uptimeMillis();
        week.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        week.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_CANCEL, 5, 5, 0));
        // A second download arrives by link while the list is open, after the cancelled touch. The
        // list must then show "Long 1" within 5 s of both downloads completing.
        MediaControlsTest.openLink(downloadCommand("Long 1", "long1-5s.wav"));
        assertTrue(AppHarness.idleUntil(() -> allDownloaded(2), 20000));
        assertTrue(AppHarness.idleUntil(() -> AppHarness.findText(downloads.getWindow().getDecorView(), "Long 1") != null, 5000));
    }

    @Test
    public void downloadsListShareEditReorderAndDelete() throws Exception {
        MainActivity main = AppHarness.startApp(null).get();
        Activity detail = openSermonDetail(main);
        tap(waitForView(detail, R.id.detail_play_audio_button_action_cap));
        // The first download must finish before the second one starts, so that the order checked
        // below is fixed.
        assertTrue(AppHarness.idleUntil(() -> allDownloaded(1), 20000));
        // A link's "download" command downloads without opening the player; it goes on top.
        MediaControlsTest.openLink(downloadCommand("Long 1", "long1-5s.wav"));
        assertTrue(AppHarness.idleUntil(() -> allDownloaded(2), 20000));
        assertEquals(List.of("Long 1", "Week 1"), titles());

        // Both items are downloaded now, so the same button opens the downloads list.
        tap(detail.findViewById(R.id.detail_play_audio_button_action_cap));
        Activity downloads = follow(nextStarted());
        // The sermon came with sharing data: its menu offers share (and delete), which opens the chooser.
        tap(row(downloads, "Week 1").findViewById(R.id.item_action_menu_button));
        pickMenuItem(R.id.menuitem_share);
        // Share does not go straight to an app: the next started intent is the system chooser.
        assertEquals(Intent.ACTION_CHOOSER, nextStarted().getAction());

        // A long press starts edit mode; the menu button becomes the gripper that drags the row down.
        row(downloads, "Long 1").performLongClick();
        // The "1 Selected" title shows that edit mode started with the long-pressed row selected.
        waitForText(downloads, "1 Selected");
        RecyclerView recycler = downloads.findViewById(R.id.recycler_view);
        View longRow = row(downloads, "Long 1");
        // With two rows, dragging the top row by twice its height moves it below the other one.
        drag(recycler, longRow.findViewById(R.id.item_action_menu_button), longRow.getHeight() * 2);
        assertEquals(List.of("Week 1", "Long 1"), titles());

        // Delete in the edit bar removes the selected download and its file.
        String file = PlaylistLibrary.getItems().get(1).downloadedFilePath;
        tap(downloads.findViewById(R.id.menuitem_delete));
        assertEquals(List.of("Week 1"), titles());
        assertFalse(new File(file).exists());
    }

    @Test
    public void aFailedDownloadOffersCancelWhichRemovesIt() throws Exception {
        AppHarness.startApp(null);
        // A media path that this test expects to fail, leaving one item in DOWNLOAD_FAILED.
        MediaControlsTest.openLink(downloadCommand("Missing", "missing.mp3"));
        assertTrue(AppHarness.idleUntil(() -> PlaylistLibrary.getItems().size() == 1
                && PlaylistLibrary.getItems().get(0).downloadState == PlaylistItem.DownloadState.DOWNLOAD_FAILED, 20000));
        // The mediaDownloads handler opens the downloads list directly, without going through a
        // detail screen.
        MediaControlsTest.openLink("{\"handler\":\"mediaDownloads\"}");
        Activity downloads = follow(nextStarted());
        tap(row(downloads, "Missing").findViewById(R.id.item_action_menu_button));
        pickMenuItem(R.id.menuitem_cancel);
        // Checked right after the menu pick, with no waiting: the cancel takes effect by then.
        assertTrue(PlaylistLibrary.getItems().isEmpty());
    }

    @Test
    public void startMovesOldDownloadsOutOfTheLegacyFolderAndFailsUnfinishedOnes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A file placed in the legacy folder under external storage, which startup is expected to
        // move away.
        File legacy = new File(Environment.getExternalStorageDirectory(), "Android/data/lanmetra/media/PlaylistItem/old.wav");
        // mkdirs returns false when the folder already exists, so an existing folder counts as
        // success.
        assertTrue(legacy.getParentFile().mkdirs() || legacy.getParentFile().isDirectory());
        Files.write(legacy.toPath(), new byte[] {1, 2, 3});
        // One saved track in XML; the four placeholders are the title, audioUrl,
        // downloadedFilePath and downloadState.
        String track = "<audioTrack><alternativeRows/><title>%s</title><audioUrl>%s</audioUrl>"
                + "<downloadedFilePath>%s</downloadedFilePath><downloadState>%s</downloadState></audioTrack>";
        // Two tracks: one marked complete with a path, and one left in progress with an empty
        // path.
        String old = "<tracks>" + String.format(track, "Old", server.baseUrl() + "/media/old.wav", "/mnt/sdcard/old.wav", "DOWNLOAD_COMPLETE")
                + String.format(track, "Unfinished", server.baseUrl() + "/media/new.wav", "", "DOWNLOAD_IN_PROGRESS") + "</tracks>";
        // Written to the default preferences file (package name plus "_preferences") under
        // media_downloads_library; commit writes synchronously, so the data is there before the
        // app starts.
        app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit()
                .putString("media_downloads_library", old).commit();
        // The permission is granted before start so the app may touch external storage.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        AppHarness.startApp(null);
        List<PlaylistItem> items = PlaylistLibrary.getItems();
        assertEquals(List.of("Old", "Unfinished"), titles());
        // After start, the legacy file is gone, the completed item's new path exists (the path is
        // the failure message), and the unfinished item is now failed.
        assertFalse(legacy.exists());
        assertTrue(items.get(0).downloadedFilePath, new File(items.get(0).downloadedFilePath).exists());
        assertEquals(PlaylistItem.DownloadState.DOWNLOAD_FAILED, items.get(1).downloadState);
    }
}
