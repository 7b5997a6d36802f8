package com.lanmetra.thechurchapp;

import static com.lanmetra.thechurchapp.MediaTest.follow;
import static com.lanmetra.thechurchapp.MediaTest.nextStarted;
import static com.lanmetra.thechurchapp.MediaTest.playUntil;
import static com.lanmetra.thechurchapp.MediaTest.recordStates;
import static com.lanmetra.thechurchapp.MediaTest.tap;
import static com.lanmetra.thechurchapp.MediaTest.waitForText;
import static com.lanmetra.thechurchapp.MediaTest.waitForView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import com.lanmetra.standin.server.StandInServer;
import com.lanmetra.thechurchapp.media.MediaActivity;
import com.lanmetra.thechurchapp.media.PlaybackController;
import com.lanmetra.thechurchapp.s_BCR84X.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.List;

/** The player's controls on a playlist of two 20-second clips, opened by a link. */
@RunWith(RobolectricTestRunner.class)
public class MediaControlsTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHarness.startServer(AppHarness.SAMPLE);
        LinksAndPushTest.connectToInternet();
        AppHarness.bindPlaybackServiceAsAndroidDoes();
    }

    @After
    public void tearDown() {
        PlaybackController.getInstance().stopAndClear();
        PlaybackController.releaseIfUnused();
        server.stop();
    }

    /** A playlist link the way the system hands it over: DeepLinkActivity, the launcher, MainActivity. */
    static void openLink(String json) {
        String link = "sapbcr84x://sap/" + Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        DeepLinkActivity deep = Robolectric.buildActivity(DeepLinkActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        Intent next = AppHarness.launchSplash(shadowOf(deep).getNextStartedActivity());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        AppHarness.idleUntil(() -> AppHarness.tabCount(main) > 0, 20000);
    }

    String longPlaylist() {
        String base = server.baseUrl();
        return "{\"handler\":\"audio\",\"playlist\":["
                + "{\"title\":\"Long 1\",\"media\":[{\"url\":\"" + base + "/media/long1-20s.wav\",\"format\":\"audio\",\"downloadable\":true}]},"
                + "{\"title\":\"Long 2\",\"media\":[{\"url\":\"" + base + "/media/long2-20s.wav\",\"format\":\"audio\"}]}]}";
    }

    /** A finger's tap on a view that reads raw touches (the skip buttons). */
    static void touch(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        AppHarness.idleUntil(() -> true, 0);
    }

    @Test
    public void playPauseSeekSkipAndThePlaylistDialog() throws Exception {
        List<String> states = recordStates();
        openLink(longPlaylist());
        Intent media = nextStarted();
        assertEquals(MediaActivity.class.getName(), media.getComponent().getClassName());
        Activity player = follow(media);
        PlaybackController playback = PlaybackController.getInstance();
        assertTrue(states.toString(), playUntil(() -> states.contains("Long 1:Started")));
        assertTrue(server.received("/media/long1-20s.wav").size() > 0);

        tap(waitForView(player, R.id.nowplaying_play));
        assertTrue(states.toString(), playUntil(() -> states.contains("Long 1:Paused")));
        tap(waitForView(player, R.id.nowplaying_play));
        assertTrue(states + " " + playback.getPlayerState(), playUntil(() -> states.lastIndexOf("Long 1:Started") > states.indexOf("Long 1:Paused")));

        // Dragging the seek bar to 10 s seeks there.
        SeekBar seek = (SeekBar) waitForView(player, R.id.nowplaying_seek);
        shadowOf(seek).getOnSeekBarChangeListener().onStartTrackingTouch(seek);
        seek.setProgress(10000);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        assertTrue(playUntil(() -> playback.getPosition() >= 10000));
        int afterSeek = playback.getPosition();
        assertTrue(String.valueOf(afterSeek), afterSeek < 12000);

        touch(player.findViewById(R.id.nowplaying_rewind));
        assertTrue(String.valueOf(playback.getPosition()), playback.getPosition() < afterSeek - 5000);

        // The playlist dialog lists both clips; picking the second plays it.
        tap(waitForView(player, R.id.media_playlist_button));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = (ListView) waitForView(dialog, android.R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertTrue(states.toString(), playUntil(() -> states.contains("Long 2:Started")));
    }
}
