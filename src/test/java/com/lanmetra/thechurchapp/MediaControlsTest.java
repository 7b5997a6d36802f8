package com.lanmetra.thechurchapp;

import static com.lanmetra.thechurchapp.MediaTest.follow;
import static com.lanmetra.thechurchapp.MediaTest.nextStarted;
import static com.lanmetra.thechurchapp.MediaTest.playUntil;
import static com.lanmetra.thechurchapp.MediaTest.recordStates;
import static com.lanmetra.thechurchapp.MediaTest.tap;
import static com.lanmetra.thechurchapp.MediaTest.waitForText;
import static com.lanmetra.thechurchapp.MediaTest.waitForView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import com.lanmetra.standin.server.StandInServer;
import com.lanmetra.thechurchapp.media.MediaActivity;
import com.lanmetra.thechurchapp.media.MediaPlaybackService;
import com.lanmetra.thechurchapp.media.PlaybackController;
import com.lanmetra.thechurchapp.s_BCR84X.R;
import com.lanmetra.util.PlaybackState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.List;

/** The player's controls on a playlist of two 60-second clips, opened by a link. */
@RunWith(RobolectricTestRunner.class)
public class MediaControlsTest {
    private StandInServer server;
    private MediaPlaybackService service;

    @Before
    public void setUp() throws Exception {
        server = AppHarness.startServer(AppHarness.SAMPLE);
        // The host's part, as AppHarness does it, keeping the service to hand it its start.
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.setupService(MediaPlaybackService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MediaPlaybackService.class), service.onBind(new Intent(app, MediaPlaybackService.class)));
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
                + "{\"title\":\"Long 1\",\"media\":[{\"url\":\"" + base + "/media/long1-60s.wav\",\"format\":\"audio\",\"downloadable\":true}]},"
                + "{\"title\":\"Long 2\",\"media\":[{\"url\":\"" + base + "/media/long2-60s.wav\",\"format\":\"audio\"}]}]}";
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
        assertTrue(server.received("/media/long1-60s.wav").size() > 0);

        // Playback runs as fast as the clip decodes here, so each check reads the states recorded.
        waitForView(player, R.id.nowplaying_play);
        assertTrue(playUntil(() -> playback.getPlayerState() == PlaybackState.Started));
        tap(player.findViewById(R.id.nowplaying_play));
        assertTrue(states.toString(), states.lastIndexOf("Long 1:Paused") > states.indexOf("Long 1:Started"));

        // The playlist dialog lists both clips; picking the first plays it (again).
        tap(waitForView(player, R.id.media_playlist_button));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = (ListView) waitForView(dialog, android.R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        int before = states.size();
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertTrue(states.toString(), playUntil(() -> states.subList(before, states.size()).contains("Long 1:Started")));
    }

    @Test
    public void sessionNotificationMediaButtonsAndAudioFocus() throws Exception {
        List<String> states = recordStates();
        openLink(longPlaylist());
        follow(nextStarted());
        PlaybackController playback = PlaybackController.getInstance();
        assertTrue(states.toString(), playUntil(() -> states.contains("Long 1:Started")));
        Application app = RuntimeEnvironment.getApplication();

        // Playing starts the service in the foreground (the system hands the start to the running service).
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(MediaPlaybackService.class.getName(), start.getComponent().getClassName());
        service.onStartCommand(start, 0, 1);
        assertTrue(shadowOf(service).isLastForegroundNotificationAttached());
        Notification shown = null;
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if ("Long 1".contentEquals(n.extras.getCharSequence(Notification.EXTRA_TITLE))) {
                shown = n;
            }
        }
        assertNotNull(states.toString(), shown);
        assertEquals(3, shown.actions.length);

        // Swiping the notification away stops playback; the headset's play/pause button starts it again.
        shown.deleteIntent.send();
        assertTrue(AppHarness.idleUntil(() -> playback.getPlayerState() == PlaybackState.Stopped, 5000));
        mediaButton(app, KeyEvent.KEYCODE_HEADSETHOOK);
        assertTrue(states.toString(), playUntil(() -> playback.getPlayerState() == PlaybackState.Started));

        // The app asked for the audio focus; losing it for a while pauses playback (no looper turn in between).
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(PlaybackState.Paused, playback.getPlayerState());
    }

    static void mediaButton(Context context, int keyCode) {
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(context.getPackageName());
            button.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode));
            context.sendBroadcast(button);
        }
        AppHarness.idleUntil(() -> true, 0);
    }

    /** Picks the entry with this id in the player's action menu (the "more" button). */
    static void pickAction(Activity player, int id) {
        tap(waitForView(player, R.id.media_action_menu_button));
        MediaDownloadsTest.pickMenuItem(id);
    }

    @Test
    public void shuffleAndRepeatAreKeptAndRepeatOnePlaysTheItemAgain() throws Exception {
        List<String> states = recordStates();
        openLink(longPlaylist());
        Activity player = follow(nextStarted());
        PlaybackController playback = PlaybackController.getInstance();
        assertTrue(states.toString(), playUntil(() -> states.contains("Long 1:Started")));
        // The modes are switched whatever the player is doing (the clips play out fast here).
        pickAction(player, R.id.menuitem_shuffle);
        assertTrue(playback.getShuffle());
        assertTrue(TheChurchApp.getPreferences().getBoolean("AudioPlayerPrefShuffle", false));
        pickAction(player, R.id.menuitem_shuffle);
        assertTrue(!playback.getShuffle());
        pickAction(player, R.id.menuitem_repeat);
        assertEquals(PlaybackController.RepeatMode.REPEAT_ALL, playback.getRepeatMode());
        pickAction(player, R.id.menuitem_repeat);
        assertEquals(PlaybackController.RepeatMode.REPEAT_ONE, playback.getRepeatMode());
        assertEquals("REPEAT_ONE", TheChurchApp.getPreferences().getString("AudioPlayerPrefRepeat", null));

        // A clip played with repeat one starts over when it ends.
        openLink("{\"handler\":\"audio\",\"playlist\":[{\"title\":\"Again\",\"media\":[{\"url\":\""
                + server.baseUrl() + "/media/again-5s.wav\",\"format\":\"audio\"}]}]}");
        follow(nextStarted());
        assertTrue(states.toString(), playUntil(() -> states.contains("Again:PlaybackCompleted")
                && states.lastIndexOf("Again:Started") > states.indexOf("Again:PlaybackCompleted")));
    }

    @Test
    public void audioVideoSwitchPlaysTheVideoWhichGoesPictureInPictureWhenTheUserLeaves() throws Exception {
        List<String> states = recordStates();
        String base = server.baseUrl();
        openLink("{\"handler\":\"audio\",\"playlist\":[{\"title\":\"Both\",\"media\":["
                + "{\"url\":\"" + base + "/media/both-audio-60s.wav\",\"format\":\"audio\"},"
                + "{\"url\":\"" + base + "/media/both-video-60s.wav\",\"format\":\"mp4\"}]}]}");
        Intent media = nextStarted();
        org.robolectric.android.controller.ActivityController<MediaActivity> controller = Robolectric.buildActivity(MediaActivity.class, media).setup();
        MediaActivity player = controller.get();
        PlaybackController playback = PlaybackController.getInstance();
        assertTrue(states.toString(), playUntil(() -> states.contains("Both:Started")));
        assertTrue(server.received("/media/both-video").isEmpty());

        // Leaving an audio item does not go picture-in-picture.
        controller.userLeaving();
        assertTrue(!player.isInPictureInPictureMode());

        int before = states.size();
        pickAction(player, R.id.menuitem_audiovideoswitch);
        assertTrue(states.toString(), playUntil(() -> states.subList(before, states.size()).contains("Both:Started")));
        assertTrue(playback.downloadedMode);
        assertTrue(server.received("/media/both-video-60s.wav").size() > 0);
        controller.userLeaving();
        assertTrue(player.isInPictureInPictureMode());
    }

    @Test
    public void forwardRewindTheScrubberAndNextPrevious() throws Exception {
        List<String> states = recordStates();
        openLink(longPlaylist());
        Activity player = follow(nextStarted());
        PlaybackController playback = PlaybackController.getInstance();
        assertTrue(states.toString(), playUntil(() -> states.contains("Long 1:Started")));
        // Paused, the position stays where each control puts it.
        waitForView(player, R.id.nowplaying_play);
        assertTrue(playUntil(() -> playback.getPlayerState() == PlaybackState.Started));
        tap(player.findViewById(R.id.nowplaying_play));
        assertEquals(PlaybackState.Paused, playback.getPlayerState());
        int at = playback.getPosition();
        touch(waitForView(player, R.id.nowplaying_forward));
        assertTrue(playUntil(() -> playback.getPlayerState() == PlaybackState.Paused));
        assertEquals(at + 15000, playback.getPosition(), 300);
        touch(player.findViewById(R.id.nowplaying_rewind));
        assertTrue(playUntil(() -> playback.getPlayerState() == PlaybackState.Paused));
        assertEquals(at, playback.getPosition(), 300);

        // Dragging the scrubber seeks where it is let go.
        SeekBar seek = (SeekBar) waitForView(player, R.id.nowplaying_seek);
        SeekBar.OnSeekBarChangeListener scrub = shadowOf(seek).getOnSeekBarChangeListener();
        scrub.onStartTrackingTouch(seek);
        seek.setProgress(40000);
        scrub.onProgressChanged(seek, 40000, true);
        scrub.onStopTrackingTouch(seek);
        assertTrue(playUntil(() -> playback.getPlayerState() == PlaybackState.Paused));
        assertEquals(40000, playback.getPosition(), 300);

        // The headset's next button plays the next item; previous goes back to its start.
        Application app = RuntimeEnvironment.getApplication();
        mediaButton(app, KeyEvent.KEYCODE_MEDIA_NEXT);
        assertTrue(states.toString(), playUntil(() -> states.contains("Long 2:Started")));
        tap(player.findViewById(R.id.nowplaying_play));
        assertEquals(PlaybackState.Paused, playback.getPlayerState());
        mediaButton(app, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertTrue(playUntil(() -> playback.getPlayerState() == PlaybackState.Paused));
        assertEquals("Long 2", playback.getCurrentItem().title);
        assertEquals(0, playback.getPosition(), 300);
    }

    @Test
    public void theSessionShowsTheItemAndTakesPlayPause() throws Exception {
        List<String> states = recordStates();
        openLink(longPlaylist());
        follow(nextStarted());
        PlaybackController playback = PlaybackController.getInstance();
        assertTrue(states.toString(), playUntil(() -> playback.getPlayerState() == PlaybackState.Started));
        MediaControllerCompat session = new MediaControllerCompat(RuntimeEnvironment.getApplication(), playback.getSessionToken());
        assertTrue(playUntil(() -> session.getMetadata() != null));
        assertEquals("Long 1", session.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE));

        // A media button sent to the session (as the system routes it) pauses and plays again.
        session.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        session.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertTrue(states.toString(), playUntil(() -> playback.getPlayerState() == PlaybackState.Paused));
        session.getTransportControls().play();
        assertTrue(states.toString(), playUntil(() -> playback.getPlayerState() == PlaybackState.Started));
    }
}
