/*
 * Drives the media player through playlist deep links and checks its controls, the playlist
 * dialog, the session, the notification, audio focus, the play modes, audio/video switching and
 * captions. openLink turns JSON into a link and passes it through DeepLinkActivity, the splash
 * launch and MainActivity. The test then takes the next started intent and follows it into the
 * player. recordStates collects "title:state" strings, and playUntil waits on them, because clips
 * decode as fast as they can here. PlaybackController is a singleton reached through getInstance
 * in every test, so tearDown stops, clears and releases it. The session tests read private fields
 * of the media session through reflection to reach what the system sees.
 */
package com.lanmetra.thechurchapp;

import static com.lanmetra.thechurchapp.MediaTest.follow;
import static com.lanmetra.thechurchapp.MediaTest.nextStarted;
import static com.lanmetra.thechurchapp.MediaTest.playUntil;
import static com.lanmetra.thechurchapp.MediaTest.recordStates;
import static com.lanmetra.thechurchapp.MediaTest.tap;
import static com.lanmetra.thechurchapp.MediaTest.waitForText;
import static com.lanmetra.thechurchapp.MediaTest.waitForView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.KeyEvent;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.Surface;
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
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** The player's controls on a playlist of two 90-second clips, opened by a link. */
@RunWith(RobolectricTestRunner.class)
public class MediaControlsTest {
    private StandInServer server;
    /**
     * Set up the way Android binds the service, and kept so a test can deliver the start command
     * that the app requests by hand.
     */
    private MediaPlaybackService service;

    @Before
    public void setUp() throws Exception {
        server = AppHarness.startServer(AppHarness.SAMPLE);
        // A service bound for this test alone, kept to hand it its start.
        service = AppHarness.bindPlaybackServiceAsAndroidDoes();
    }

    @After
    public void tearDown() {
        // The controller is the same instance in every test, so it is stopped and cleared before
        // the release; otherwise the next test would inherit this test's playlist and state.
        PlaybackController.getInstance().stopAndClear();
        PlaybackController.releaseIfUnused();
        server.stop();
    }

    /** A playlist link the way the system hands it over: DeepLinkActivity, the launcher, MainActivity. */
    static void openLink(String json) {
        // URL-safe Base64 with no line wrapping and no padding keeps the JSON to a single path
        // segment; for example, the two bytes "{}" become three characters with no trailing "=".
        String link = "sapbcr84x://sap/" + Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        DeepLinkActivity deep = Robolectric.buildActivity(DeepLinkActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        // The intent DeepLinkActivity started goes through AppHarness.launchSplash, and what that
        // returns starts MainActivity.
        Intent next = AppHarness.launchSplash(shadowOf(deep).getNextStartedActivity());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Waits up to 20 s for MainActivity to have tabs, meaning the app has loaded before the
        // test looks for the player's start.
        AppHarness.idleUntil(() -> AppHarness.tabCount(main) > 0, 20000);
    }

    /**
     * Two items at the server's base URL; only the first is marked downloadable.
     */
    String longPlaylist() {
        String base = server.baseUrl();
        return "{\"handler\":\"audio\",\"playlist\":["
                + "{\"title\":\"Long 1\",\"media\":[{\"url\":\"" + base + "/media/long1-90s.wav\",\"format\":\"audio\",\"downloadable\":true}]},"
                + "{\"title\":\"Long 2\",\"media\":[{\"url\":\"" + base + "/media/long2-90s.wav\",\"format\":\"audio\"}]}]}";
    }

    /** A finger's tap on a view that reads raw touches (the skip buttons). */
    static void touch(View view) {
        long now = SystemClock.uptimeMillis();
        // DOWN and UP fall 50 ms apart at (5, 5), inside the view's bounds, so a view that reads
        // raw touches sees one complete tap.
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
        // Each check prints the recorded states when it fails, which shows how far playback got.
        assertTrue(states.toString(), playUntil(() -> states.contains("Long 1:Started")));
        assertTrue(server.received("/media/long1-90s.wav").size() > 0);

        // Playback runs as fast as the clip decodes here, so each check reads the states recorded.
        waitForView(player, R.id.nowplaying_play);
        // The state is checked before the tap, so the play button acts as pause here.
        assertTrue(playUntil(() -> playback.getPlayerState() == PlaybackState.Started));
        tap(player.findViewById(R.id.nowplaying_play));
        // lastIndexOf is used because the clip may pause and start more than once before this
        // point; a pause must come after the first start.
        assertTrue(states.toString(), states.lastIndexOf("Long 1:Paused") > states.indexOf("Long 1:Started"));

        // A clip over a minute long gets the skip buttons (15 s a tap) and the bar seeks where it is touched.
        View forward = waitForView(player, R.id.nowplaying_forward);
        assertTrue(forward.isEnabled());
        int paused = playback.getPosition();
        touch(forward);
        assertTrue(playUntil(() -> playback.getPlayerState() == PlaybackState.Paused));
        // Forward adds 15000 ms; the 200 ms tolerance allows for the decoder running on between
        // the reads.
        assertEquals(paused + 15000, playback.getPosition(), 200);
        touch(player.findViewById(R.id.nowplaying_rewind));
        assertTrue(playUntil(() -> playback.getPlayerState() == PlaybackState.Paused));
        assertEquals(paused, playback.getPosition(), 200);
        SeekBar bar = player.findViewById(R.id.nowplaying_seek);
        long now = SystemClock.uptimeMillis();
        // Touching half the bar's width on a 90 s clip seeks to about 45000 ms, checked within
        // 3000 ms below.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, 5, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, bar.getWidth() / 2f, 5, 0));
        assertTrue(playUntil(() -> playback.getPlayerState() == PlaybackState.Paused));
        assertEquals(45000, playback.getPosition(), 3000);

        // The headset's next button loads the second clip (still paused); its previous button goes back to that clip's start.
        Application app = RuntimeEnvironment.getApplication();
        // mediaButton sends the key as a broadcast, the way a headset button arrives.
        mediaButton(app, KeyEvent.KEYCODE_MEDIA_NEXT);
        assertTrue(states.toString(), playUntil(() -> states.contains("Long 2:Prepared")));
        touch(forward);
        // Forward works on a prepared, unstarted clip too: from 0 it reaches exactly 15000.
        assertTrue(playUntil(() -> playback.getPlayerState() == PlaybackState.Prepared && playback.getPosition() == 15000));
        mediaButton(app, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        // Previous at 15 s returns to the start of Long 2 instead of going back to Long 1, as the
        // title check below confirms.
        assertTrue(playUntil(() -> playback.getPlayerState() == PlaybackState.Prepared && playback.getPosition() == 0));
        assertEquals("Long 2", playback.getCurrentItem().title);

        // The playlist dialog lists both clips; picking the first loads it (paused, it waits for play).
        tap(waitForView(player, R.id.media_playlist_button));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = (ListView) waitForView(dialog, android.R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        // States recorded before the pick are cut off, so Long 1's earlier "Prepared" cannot
        // satisfy the check.
        int before = states.size();
        // Clicks row 0 through the ListView, so its item click listener gets position 0, the first
        // clip.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertTrue(states.toString(), playUntil(() -> states.subList(before, states.size()).contains("Long 1:Prepared")));
    }

    @Test
    public void aHandlerNameEndingInANumberStartsAtThatItem() throws Exception {
        List<String> states = recordStates();
        // "play audio 1": the last word is the item's index (from 0).
        openLink(longPlaylist().replace("\"handler\":\"audio\"", "\"handler\":\"play audio 1\""));
        follow(nextStarted());
        assertTrue(states.toString(), playUntil(() -> states.contains("Long 2:Started")));
        // Long 1 is never started, so the index picks the first item played rather than a skip
        // after it.
        assertFalse(states.toString(), states.contains("Long 1:Started"));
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
        // Flags 0 and start id 1, as for a first plain start.
        service.onStartCommand(start, 0, 1);
        assertTrue(shadowOf(service).isLastForegroundNotificationAttached());
        Notification shown = null;
        // Keeps the last notification titled "Long 1" among everything posted, because others may
        // exist.
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if ("Long 1".contentEquals(n.extras.getCharSequence(Notification.EXTRA_TITLE))) {
                shown = n;
            }
        }
        assertNotNull(states.toString(), shown);
        // The media notification must carry exactly three actions.
        assertEquals(3, shown.actions.length);

        // Swiping the notification away stops playback; the headset's play/pause button starts it again.
        shown.deleteIntent.send();
        // Waits up to 5 s for the stop caused by the notification's delete intent.
        assertTrue(AppHarness.idleUntil(() -> playback.getPlayerState() == PlaybackState.Stopped, 5000));
        mediaButton(app, KeyEvent.KEYCODE_HEADSETHOOK);
        assertTrue(states.toString(), playUntil(() -> playback.getPlayerState() == PlaybackState.Started));

        // The app asked for the audio focus; losing it for a while pauses playback (no looper turn in between).
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The focus listener is called directly and the state is read without idling, so the pause
        // must happen inside the callback itself.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(PlaybackState.Paused, playback.getPlayerState());
    }

    /**
     * Sends a DOWN and then an UP broadcast limited to the app's own package, like one press of a
     * physical media key.
     */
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
        // The item itself is picked by MediaDownloadsTest.pickMenuItem, after the menu button has
        // been tapped.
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
        // Shuffle is saved in the app's preferences under "AudioPlayerPrefShuffle".
        assertTrue(TheChurchApp.getPreferences().getBoolean("AudioPlayerPrefShuffle", false));
        pickAction(player, R.id.menuitem_shuffle);
        assertTrue(!playback.getShuffle());
        pickAction(player, R.id.menuitem_repeat);
        // The repeat item steps the mode on each pick: the first pick here gives REPEAT_ALL and
        // the second REPEAT_ONE.
        assertEquals(PlaybackController.RepeatMode.REPEAT_ALL, playback.getRepeatMode());
        pickAction(player, R.id.menuitem_repeat);
        assertEquals(PlaybackController.RepeatMode.REPEAT_ONE, playback.getRepeatMode());
        // The repeat mode is saved by its enum name under "AudioPlayerPrefRepeat", and it is still
        // in force for the second link below.
        assertEquals("REPEAT_ONE", TheChurchApp.getPreferences().getString("AudioPlayerPrefRepeat", null));

        // A clip played with repeat one starts over when it ends.
        openLink("{\"handler\":\"audio\",\"playlist\":[{\"title\":\"Again\",\"media\":[{\"url\":\""
                + server.baseUrl() + "/media/again-5s.wav\",\"format\":\"audio\"}]}]}");
        follow(nextStarted());
        // A "Started" recorded after the first "PlaybackCompleted" shows the single clip started
        // again on its own.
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
        // The controller is kept, not just the activity, because userLeaving must be driven
        // through it.
        org.robolectric.android.controller.ActivityController<MediaActivity> controller = Robolectric.buildActivity(MediaActivity.class, media).setup();
        MediaActivity player = controller.get();
        PlaybackController playback = PlaybackController.getInstance();
        assertTrue(states.toString(), playUntil(() -> states.contains("Both:Started")));
        // While the audio item plays, no request for any "/media/both-video" path has been made.
        assertTrue(server.received("/media/both-video").isEmpty());

        // Leaving an audio item does not go picture-in-picture.
        controller.userLeaving();
        // Picture-in-picture is not entered while the audio item plays.
        assertTrue(!player.isInPictureInPictureMode());

        // Only states after this point count, so the first "Both:Started" cannot satisfy the
        // check.
        int before = states.size();
        pickAction(player, R.id.menuitem_audiovideoswitch);
        assertTrue(states.toString(), playUntil(() -> states.subList(before, states.size()).contains("Both:Started")));
        assertTrue(playback.videoMode);
        // The video is fetched only once the switch was picked.
        assertTrue(server.received("/media/both-video-60s.wav").size() > 0);
        controller.userLeaving();
        assertTrue(player.isInPictureInPictureMode());
    }

    /** The media session the app's player is connected to, and the part of it the system talks to. */
    static Object sessionPart(String name) throws Exception {
        // The private field named mediaSessionCompat holds a MediaSessionConnector; its public
        // mediaSession is the session that the system talks to.
        java.lang.reflect.Field connector = PlaybackController.class.getDeclaredField("mediaSessionCompat");
        connector.setAccessible(true);
        android.support.v4.media.session.MediaSessionCompat session =
                ((com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector) connector.get(PlaybackController.getInstance())).mediaSession;
        java.lang.reflect.Field impl = session.getClass().getDeclaredField("mImpl");
        impl.setAccessible(true);
        Object part = impl.get(session);
        Class<?> type = part.getClass();
        // Walks up from the runtime class of mImpl to MediaSessionImplApi21, where the named field
        // is declared; if no class in the chain has that name, getSuperclass reaches null and the
        // loop throws.
        while (!type.getSimpleName().equals("MediaSessionImplApi21")) {
            type = type.getSuperclass();
        }
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(part);
    }

    @Test
    public void theSessionShowsTheItemAndTakesPlayPause() throws Exception {
        List<String> states = recordStates();
        openLink(longPlaylist());
        follow(nextStarted());
        PlaybackController playback = PlaybackController.getInstance();
        // Whichever clip plays (they play out fast here), the session names it.
        assertTrue(states.toString(), playUntil(playback::isPlaying));
        assertTrue(playback.getSessionToken() != null);
        // The title in the session's metadata must match the item playing, whichever of the two it
        // is.
        assertEquals(playback.getCurrentItem().title, ((MediaMetadataCompat) sessionPart("mMetadata")).getString(MediaMetadataCompat.METADATA_KEY_TITLE));

        // A controller's pause and play (a watch, the lock screen) reach the player through the session.
        android.support.v4.media.session.MediaSessionCompat.Callback controls =
                (android.support.v4.media.session.MediaSessionCompat.Callback) sessionPart("mCallback");
        // The callbacks are called directly, in the way a MediaController's transport controls
        // would reach them.
        controls.onPause();
        assertTrue(states.toString(), playUntil(() -> playback.getPlayerState() == PlaybackState.Paused));
        controls.onPlay();
        assertTrue(states.toString(), playUntil(() -> playback.getPlayerState() == PlaybackState.Started));
    }

    /** A device's MP3 decoder for Robolectric's media codec shadow: each frame decodes to 1152 samples of 16-bit silence. */
    static void addMp3Decoder() {
        // Buffers are 4096 bytes in and 8192 out; one mono frame writes 1152 × 2 × 1 = 2304 bytes,
        // and a stereo frame 4608, both within the output size.
        ShadowMediaCodec.addDecoder("test.mp3.decoder", new ShadowMediaCodec.CodecConfig(4096, 8192, new ShadowMediaCodec.CodecConfig.Codec() {
            int channels = 1;
            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                // The channel count comes from the configured format, with 1 if the format does
                // not give one.
                channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);
            }
            public void process(ByteBuffer in, ByteBuffer out) {
                // An empty input buffer writes nothing; otherwise all the input is consumed at
                // once and a single frame of zeros is written.
                if (in.hasRemaining()) {
                    in.position(in.limit());
                    out.put(new byte[1152 * 2 * channels]);
                }
            }
        }));
        // Lists the decoder as able to handle "audio/mpeg" (32000 Hz, mono), so the player can
        // find a decoder for the MP3 audio in the stream.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.mp3.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createAudioFormat("audio/mpeg", 32000, 1)).build()).build());
    }

    @Test
    public void anHlsStreamWithWebVttSubtitlesOffersCaptionsWhichToggle() throws Exception {
        addMp3Decoder();
        List<String> states = recordStates();
        openLink("{\"handler\":\"audio\",\"playlist\":[{\"title\":\"Captioned\",\"media\":[{\"url\":\""
                + server.baseUrl() + "/media/captions/master.m3u8\",\"format\":\"audio\"}]}]}");
        Activity player = follow(nextStarted());
        PlaybackController playback = PlaybackController.getInstance();
        assertTrue(states.toString(), playUntil(() -> states.contains("Captioned:Started")));
        // The audio rendition named in the master playlist is fetched.
        assertTrue(server.received("/media/captions/audio-60s.mp3").size() > 0);

        // The stream's WebVTT rendition offers the captions entry; picking it turns captions on, again off.
        pickAction(player, R.id.menuitem_closedcaption);
        // Captions are turned on through the action menu entry, which appears for the stream's
        // WebVTT rendition.
        assertTrue(playback.getCaptionsEnabled());
        pickAction(player, R.id.menuitem_closedcaption);
        assertTrue(!playback.getCaptionsEnabled());
    }

    @Test
    public void mediaDetailVideoButtonPlaysTheVideo() throws Exception {
        List<String> states = recordStates();
        // A mediaDetail link opens a detail screen, not the player; the player only starts after
        // the overlay button is tapped.
        openLink("{\"handler\":\"mediaDetail\",\"url\":\"" + server.baseUrl() + "/feeds/video1.xml\"}");
        Activity detail = follow(nextStarted());
        waitForText(detail, "A sermon with a video.");
        // The overlay button plays the item's video in the player.
        tap(waitForView(detail, R.id.video_play_button_overlay));
        Intent media = nextStarted();
        assertEquals(MediaActivity.class.getName(), media.getComponent().getClassName());
        follow(media);
        assertTrue(states.toString(), playUntil(() -> states.contains("Video 1:Started")));
        // The item plays in video mode, and its video file is requested from the server.
        assertTrue(PlaybackController.getInstance().videoMode);
        assertTrue(server.received("/media/video1-video-60s.wav").size() > 0);
    }
}
