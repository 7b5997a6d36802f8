package com.lanmetra.thechurchapp;

import static com.lanmetra.thechurchapp.MediaTest.follow;
import static com.lanmetra.thechurchapp.MediaTest.nextStarted;
import static com.lanmetra.thechurchapp.MediaTest.tap;
import static com.lanmetra.thechurchapp.MediaTest.waitForText;
import static com.lanmetra.thechurchapp.MediaTest.waitForView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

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
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class MediaDownloadsTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHarness.startServer(AppHarness.SAMPLE);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void detailDownloadFetchesTheAudioAndTheDownloadsListShowsIt() throws Exception {
        MainActivity main = AppHarness.startApp(null).get();
        List<String> events = new CopyOnWriteArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent.getStringExtra("downloadKey"));
            }
        }, new IntentFilter("mediaDownloadEvent"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        tap(waitForText(main, "This Week's Sermon"));
        Activity detail = follow(nextStarted());
        tap(waitForView(detail, R.id.detail_play_audio_button_action_cap));

        assertTrue(AppHarness.idleUntil(() -> !PlaylistLibrary.getItems().isEmpty()
                && PlaylistLibrary.getItems().get(0).downloadState == PlaylistItem.DownloadState.DOWNLOAD_COMPLETE, 20000));
        PlaylistItem item = PlaylistLibrary.getItems().get(0);
        assertEquals(1, PlaylistLibrary.getItems().size());
        assertEquals(16044, new File(item.downloadedFilePath).length());
        assertTrue(server.received("/media/week1.wav").size() > 0);
        assertTrue(events.contains(item.getSavedStateKey()));

        // A downloaded item's button opens the downloads list.
        tap(detail.findViewById(R.id.detail_play_audio_button_action_cap));
        Activity downloads = follow(nextStarted());
        waitForText(downloads, "Week 1");
    }
}
