/*
 * Playback tests, together with the UI helpers that MediaDownloadsTest imports. The helpers poll
 * through AppHarness.idleUntil, mostly with 20 s limits; tap passes a tap up to the nearest
 * clickable view, and nextStarted with follow turns a started intent into a running Robolectric
 * activity. recordStates hooks a listener onto PlaybackController and logs each player state as
 * "title:state", and the tests assert on order and membership in that log. Between them, the tests
 * cover the sermons tab playing its playlist, the detail screen's Listen button, playback speed
 * that survives an app restart, background feed playback, play tracking uploads with the progress
 * headless task, and sharing through a chosen app.
 */
package com.lanmetra.thechurchapp;

import static com.lanmetra.thechurchapp.AppHarness.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;

import com.lanmetra.standin.server.StandInServer;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.facebook.react.bridge.StandInJsBundle;
import com.lanmetra.thechurchapp.media.MediaActivity;
import com.lanmetra.thechurchapp.media.TrackMediaProgress;
import com.lanmetra.thechurchapp.media.PlaybackController;
import com.lanmetra.util.PlaybackState;
import com.lanmetra.thechurchapp.s_BCR84X.R;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHarness.startServer(AppHarness.SAMPLE);
    }

    @After
    public void tearDown() {
        PlaybackController.getInstance().stopAndClear();
        PlaybackController.releaseIfUnused();
        server.stop();
    }

    /** Taps the bottom tab with the given title. */
    static void tapTab(MainActivity main, String title) {
        // Finds the tab by its menu title; contentEquals is used because getTitle returns a
        // CharSequence. It then clicks the tab bar's view with the same id as that menu item.
        for (int i = 0; i < AppHarness.tabCount(main); i++) {
            MenuItem item = main.getNavigator().getTabBar().getMenu().getItem(i);
            if (title.contentEquals(item.getTitle())) {
                View tab = main.getNavigator().getTabBar().findViewById(item.getItemId());
                tab.performClick();
                return;
            }
        }
        throw new AssertionError("no tab " + title);
    }

    /** The first shown view under the activity's window showing text, once it is there. */
    static View waitForText(Activity activity, String text) {
        // A one-element array lets the lambda store what it found, since a lambda cannot assign a
        // local variable.
        View[] found = new View[1];
        // The condition both searches and stores; if 20 s pass without a match, found[0] stays
        // null and the assertion below fails with the text.
        AppHarness.idleUntil(() -> (found[0] = findText(activity.getWindow().getDecorView(), text)) != null, 20000);
        assertNotNull("no view shows " + text, found[0]);
        return found[0];
    }

    static View waitForView(Dialog dialog, int id) {
        // For a dialog, being present is enough, while the activity variant also needs isShown, so
        // a view that exists but is hidden does not count.
        AppHarness.idleUntil(() -> dialog.findViewById(id) != null, 20000);
        assertNotNull("no view " + id, dialog.findViewById(id));
        return dialog.findViewById(id);
    }

    static View waitForView(Activity activity, int id) {
        AppHarness.idleUntil(() -> activity.findViewById(id) != null && activity.findViewById(id).isShown(), 20000);
        assertNotNull("no view " + id, activity.findViewById(id));
        return activity.findViewById(id);
    }

    /** Taps a view the way a finger does: the nearest clickable view under it takes the tap. */
    static void tap(View view) {
        View target = view;
        // Stops at the first clickable view, or at the top-most View ancestor if none is
        // clickable; that view then receives performClick.
        while (!target.isClickable() && target.getParent() instanceof View) {
            target = (View) target.getParent();
        }
        target.performClick();
        AppHarness.idleUntil(() -> true, 0);
    }

    static Intent nextStarted() {
        // Peeking waits without consuming the intent, then getNextStartedActivity removes it, so
        // successive calls return started activities in order; it fails if none appears within 10
        // s.
        AppHarness.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 10000);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("nothing started", next);
        return next;
    }

    /** Starts the activity an intent names, as the system would. */
    @SuppressWarnings("unchecked")
    static Activity follow(Intent intent) throws ClassNotFoundException {
        // The intent must name an explicit component, since the class is loaded from it. setup
        // then takes the activity through create, start and resume.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Taps the first tab's sermon row and starts the detail screen that it opens. */
    static Activity openSermonDetail(MainActivity main) throws ClassNotFoundException {
        // A finger takes a moment: lists ignore taps that come too soon after the last one (or the start).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Taps the row's text; tap passes the tap up to the clickable row.
        tap(waitForText(main, "This Week's Sermon"));
        return follow(nextStarted());
    }

    /** Lets time pass (the player's clock is the test's clock) until done() or 20 s of real time are up. */
    static boolean playUntil(BooleanSupplier done) {
        // The deadline is wall-clock time, while each step moves the main looper's clock forward
        // 100 ms, so simulated time runs ahead as far as 20 real seconds allow. The return value
        // is the condition as it stands at the end.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return done.getAsBoolean();
    }

    /** Records "title:state" for every state the player goes through (a 1 s clip plays through at once here). */
    static List<String> recordStates() {
        // Copy-on-write, because the player's callbacks add entries while the test reads the list.
        List<String> states = new CopyOnWriteArrayList<>();
        PlaybackController.addListener(new PlaybackController.Listener() {
            public void onBufferedChanged(int percent) { }
            public void onPositionChanged(PlaylistItem item, int position, int duration) { }
            public void onPlayerStateChanged(PlaybackState state) {
                PlaylistItem item = PlaybackController.getInstance().getCurrentItem();
                // With no current item, the entry reads "null:<state>".
                states.add((item == null ? null : item.title) + ":" + state);
            }
            public void onScan(PlaybackController controller) { }
            public void onSeekComplete(PlaybackController controller) { }
            public void onLocalAudioItemDeleted(PlaylistItem playlistItem, PlaybackController controller) { }
        });
        return states;
    }

    @Test
    public void sermonsTabPlaysTheFirstItem() {
        MainActivity main = AppHarness.startApp(null).get();
        List<String> states = recordStates();
        tapTab(main, "Sermons");
        playUntil(() -> states.contains("Week 2:PlaybackCompleted"));
        assertTrue(states.toString(), states.contains("Week 2:PlaybackCompleted"));
        // The playlist plays in order: Week 1 starts before Week 2, and Week 2 plays to
        // completion.
        assertTrue(states.toString(), states.indexOf("Week 1:Started") < states.indexOf("Week 2:Started"));
        assertTrue(server.received("/media/week1.wav").size() > 0);
    }

    @Test
    public void mediaDetailShowsTheSermonAndListenOpensThePlayer() throws Exception {
        MainActivity main = AppHarness.startApp(null).get();
        Activity detail = openSermonDetail(main);
        // Waiting for the description first makes sure the detail screen has loaded before the
        // button is tapped.
        waitForText(detail, "A short message for the first week of the year.");
        List<String> states = recordStates();
        tap(waitForView(detail, R.id.detail_play_audio_button_action_main));
        Intent media = nextStarted();
        // The main button starts MediaActivity, which is followed so that playback runs as it does
        // in the player.
        assertEquals(MediaActivity.class.getName(), media.getComponent().getClassName());
        follow(media);
        assertTrue(states.toString(), playUntil(() -> states.contains("Week 1:PlaybackCompleted")));
        assertTrue(states.toString(), states.contains("Week 1:Started"));
    }

    @Test
    public void speedSheetSetsTheSpeedAndItIsKeptAfterTheAppCloses() {
        // The controller is kept so the app can be paused, stopped and destroyed by hand later.
        ActivityController<MainActivity> app = AppHarness.startApp(null);
        List<String> states = recordStates();
        tapTab(app.get(), "Sermons");
        assertTrue(playUntil(() -> states.contains("Week 1:Started")));
        PlaybackController playback = PlaybackController.getInstance();
        tap(waitForView(app.get(), R.id.media_playback_speed));
        SeekBar seek = (SeekBar) waitForView(ShadowDialog.getLatestDialog(), R.id.seek);
        seek.setProgress(10);
        // setProgress alone is not relied on; the sheet's listener is called directly with
        // fromUser true, as for a finger drag, and progress 10 is expected to give a speed of 1.5.
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 10, true);
        assertEquals(1.5f, playback.getPlayer().getPlaybackParameters().speed, 0.01f);

        // Once the playlist has played out, closing the app releases the player.
        assertTrue(playUntil(() -> !playback.isSessionActive()));
        app.get().finish();
        app.pause().stop().destroy();
        MainActivity again = AppHarness.startApp(null).get();
        List<String> statesAgain = recordStates();
        // A different singleton after the restart shows the first controller was released; the new
        // player still runs at 1.5, so the speed outlived it.
        assertTrue(playback != PlaybackController.getInstance());
        tapTab(again, "Sermons");
        assertTrue(playUntil(() -> statesAgain.contains("Week 1:Started")));
        assertEquals(1.5f, PlaybackController.getInstance().getPlayer().getPlaybackParameters().speed, 0.01f);
    }

    @Test
    public void backgroundModePlaysTheChosenItemOfAJsonFeedWithoutOpeningThePlayer() {
        List<String> states = recordStates();
        // A background-mode link with a JSON feed URL: only "Evening Prayer" should start, never
        // "Morning Prayer", and no player screen should open.
        MediaControlsTest.openLink("{\"handler\":\"audio\",\"mode\":\"background\",\"url\":\"" + server.baseUrl() + "/feeds/prayer.json\"}");
        assertTrue(states.toString(), playUntil(() -> states.contains("Evening Prayer:Started")));
        assertTrue(server.received("/media/prayer-90s.wav").size() > 0);
        assertTrue(states.toString(), !states.contains("Morning Prayer:Started"));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // No activity was started, or the one started is not MediaActivity.
        assertTrue(String.valueOf(next), next == null || !MediaActivity.class.getName().equals(next.getComponent().getClassName()));
    }

    @Test
    public void playingUploadsThePlayItsPositionAndPauseAndHandsJsTheProgress() throws Exception {
        List<String> states = recordStates();
        // A playlist link without a mode opens the player screen.
        MediaControlsTest.openLink("{\"handler\":\"audio\",\"playlist\":[{\"title\":\"Tracked\",\"media\":[{\"url\":\""
                + server.baseUrl() + "/media/tracked-90s.wav\",\"format\":\"audio\"}]}]}");
        Activity player = follow(nextStarted());
        assertTrue(states.toString(), playUntil(() -> states.contains("Tracked:Started")));
        // Tapping play while the track plays pauses it, which should send the pause event checked
        // below.
        tap(waitForView(player, R.id.nowplaying_play));
        assertTrue(AppHarness.idleUntil(() -> !server.received("/play/event").isEmpty() && !server.received("/play/position").isEmpty(), 10000));
        String track = server.received("/play/track").get(0).bodyText();
        // The greedy pattern spans the whole body and keeps only the captured value, so
        // {"playId":"abc",...} gives abc. If there is no playId, the body is left unchanged.
        String playId = track.replaceAll(".*\"playId\":\"([^\"]+)\".*", "$1");
        assertTrue(track, track.contains("/media/tracked-90s.wav") && track.contains("\"format\":\"audio\""));
        String position = server.received("/play/position").get(0).bodyText();
        // The position upload and the pause event must both carry the same playId as the track
        // upload.
        assertTrue(position, position.contains(playId) && position.contains("\"segmentLog\":[0]"));
        String event = server.received("/play/event").get(0).bodyText();
        assertTrue(event, event.contains(playId) && event.contains("\"event\":\"pause\""));

        // The player hands each change to the JS side's progress task (a headless task service).
        Intent task = null;
        // Drains every started service intent and keeps the last one for TrackMediaProgress.
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (TrackMediaProgress.class.getName().equals(started.getComponent().getClassName())) {
                task = started;
            }
        }
        assertNotNull(task);
        // The service is created and started by hand from that intent, with flags 0 and start id
        // 1, so that it runs its task here.
        Robolectric.buildService(TrackMediaProgress.class, task).create().startCommand(0, 1);
        AppHarness.idleUntil(() -> !StandInJsBundle.headlessTasks.isEmpty(), 5000);
        // The newest headless task must be TrackMediaProgress, and its data must carry the playId
        // and a paused state.
        StandInJsBundle.Event ran = StandInJsBundle.headlessTasks.get(StandInJsBundle.headlessTasks.size() - 1);
        assertEquals("TrackMediaProgress", ran.name);
        assertTrue(String.valueOf(ran.data), String.valueOf(ran.data).contains(playId) && String.valueOf(ran.data).contains("\"isPlaying\":false"));
    }

    @Test
    public void mediaDetailSharesTheSermonThroughTheChosenApp() throws Exception {
        // the phone has an app that takes shared text
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        // A resolver entry for text/plain ACTION_SEND, so the share submenu lists exactly this one
        // app.
        android.content.pm.ResolveInfo mail = new android.content.pm.ResolveInfo();
        mail.activityInfo = new android.content.pm.ActivityInfo();
        mail.activityInfo.packageName = "org.example.mail";
        mail.activityInfo.name = "org.example.mail.Compose";
        mail.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        mail.activityInfo.applicationInfo.packageName = "org.example.mail";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(send, mail);

        MediaControlsTest.openLink("{\"handler\":\"mediaDetail\",\"url\":\"" + server.baseUrl() + "/feeds/week1.xml\"}");
        Activity detail = follow(nextStarted());
        waitForText(detail, "A short message for the first week of the year.");
        android.view.Menu menu = ((androidx.appcompat.widget.ActionMenuView) waitForView(detail, R.id.detail_share_action_menu_view)).getMenu();
        MenuItem share = menu.findItem(R.id.menuitem_share);
        // Performing the share item fills its submenu, possibly later, so the test waits for at
        // least one entry and then picks the first one.
        menu.performIdentifierAction(R.id.menuitem_share, 0);
        AppHarness.idleUntil(() -> share.getSubMenu().size() > 0, 5000);
        share.getSubMenu().performIdentifierAction(share.getSubMenu().getItem(0).getItemId(), 0);
        Intent shared = nextStarted();
        assertEquals("org.example.mail.Compose", shared.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        // The share goes straight to the chosen activity with the sermon's text rather than
        // through a chooser.
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT), shared.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listen to Week 1"));
    }
}
