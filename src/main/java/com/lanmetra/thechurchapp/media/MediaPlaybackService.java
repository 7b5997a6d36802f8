/*
 * Keeps the media notification in step with PlaybackController. onStartCommand enters the
 * foreground, and setForegroundState(false) leaves it while keeping the notification.
 * removeNotification and onDestroy take the notification down. The foreground and
 * notificationShown flags record what is currently posted, so updateNotification never brings back
 * a notification that was removed. Every build reads the current item, album art and session token
 * from the PlaybackController singleton.
 */
package com.lanmetra.thechurchapp.media;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.s_BCR84X.R;

/**
 * Foreground service that keeps playback alive while the app is in the background and holds the
 * media notification (rewind 15 s, play/pause, fast forward 15 s). PlaybackController binds to it
 * through LocalBinder; the notification buttons send media-button broadcasts to
 * MediaIntentReceiver.
 */
public class MediaPlaybackService extends Service
{
    /**
     * The same id is used for startForeground, notify and cancel, so each of them replaces or
     * removes one and the same notification.
     */
    private static final int NOTIFICATION_ID = 4711;
    private static final String CHANNEL_ID = "media_playback";

    /**
     * Hands out this service instance itself, so it is only usable within the same process.
     */
    public class LocalBinder extends Binder
    {
        public MediaPlaybackService getService()
        {
            return MediaPlaybackService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private boolean foreground = false;
    private boolean notificationShown = false;
    /**
     * The middle button's icon starts as play; updateActionButton switches it and reposts the
     * notification.
     */
    private int actionButtonRes = R.drawable.button_notification_play;

    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Started with startForegroundService, so the service has to enter the foreground now.
        setForegroundState(true);
        // START_NOT_STICKY means the system does not restart the service on its own after the
        // process is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        removeNotification();
        super.onDestroy();
    }

    /**
     * In the foreground the notification is ongoing. Leaving the foreground keeps the
     * notification, which the user can then swipe away (stopping playback).
     */
    public void setForegroundState(boolean enabled)
    {
        if(enabled)
        {
            Notification notification = buildNotification(true);

            // From Android Q on, startForeground takes the media playback service type; older
            // versions use the two-argument form.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            }
            else
            {
                startForeground(NOTIFICATION_ID, notification);
            }
            foreground = true;
            notificationShown = true;
        }
        else if(foreground)
        {
            // DETACH leaves the notification posted but no longer tied to the service. It is then
            // reposted with ongoing false so the user can dismiss it.
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_DETACH);
            foreground = false;
            updateNotification();
        }
    }

    public void removeNotification()
    {
        // stopForeground is only needed while in the foreground. The cancel below also clears a
        // notification that was detached earlier.
        if(foreground)
        {
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
            foreground = false;
        }
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if(manager != null)
        {
            manager.cancel(NOTIFICATION_ID);
        }
        // After this, updateNotification posts nothing until setForegroundState(true) shows the
        // notification again.
        notificationShown = false;
    }

    // Rebuilds the notification shown (title, subtitle, art, buttons). Nothing is posted while no
    // notification is shown.
    public void updateNotification()
    {
        if(!notificationShown)
        {
            return;
        }
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if(manager != null)
        {
            // The ongoing flag follows the foreground state, so a detached notification stays
            // dismissible when it is rebuilt.
            manager.notify(NOTIFICATION_ID, buildNotification(foreground));
        }
    }

    // drawableRes is the play or the pause icon of the middle button.
    public void updateActionButton(int drawableRes)
    {
        actionButtonRes = drawableRes;
        updateNotification();
    }

    private void ensureChannel()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is created on the first build only; later calls find it and skip. Low
            // importance means it posts without sound.
            if(manager != null && manager.getNotificationChannel(CHANNEL_ID) == null)
            {
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.media_notification_channel), NotificationManager.IMPORTANCE_LOW);
                channel.setShowBadge(false);
                manager.createNotificationChannel(channel);
            }
        }
    }

    private PendingIntent mediaButtonIntent(int keyCode)
    {
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        intent.setComponent(new android.content.ComponentName(this, MediaIntentReceiver.class));
        intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        // The key code doubles as the request code, so each button gets its own PendingIntent.
        // With one shared request code the equal intents would collapse into one, and
        // FLAG_UPDATE_CURRENT would overwrite their key-event extras.
        return PendingIntent.getBroadcast(this, keyCode, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private Notification buildNotification(boolean ongoing)
    {
        ensureChannel();
        PlaybackController controller = PlaybackController.getInstance();
        PlaylistItem item = controller.getCurrentItem();

        Intent openIntent = new Intent(this, MediaActivity.class);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Tapping the notification opens MediaActivity, reusing it when it is already on top.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, openIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // Title and subtitle are null when there is no current item. The three actions are added
        // in the order rewind, play/pause, fast forward, and the compact view below refers to them
        // by that order.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.icon_notification)
                .setContentTitle(item != null ? item.title : null)
                .setContentText(item != null ? item.getSubtitle() : null)
                .setLargeIcon(controller.albumArt)
                .setContentIntent(contentIntent)
                .setDeleteIntent(mediaButtonIntent(KeyEvent.KEYCODE_MEDIA_STOP))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setOngoing(ongoing)
                .addAction(R.drawable.button_notification_rewind_15, "Rewind", mediaButtonIntent(KeyEvent.KEYCODE_MEDIA_REWIND))
                .addAction(actionButtonRes, actionButtonRes == R.drawable.button_notification_pause ? "Pause" : "Play", mediaButtonIntent(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE))
                .addAction(R.drawable.button_notification_fastforward_15, "Fast forward", mediaButtonIntent(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD));

        // Indices 0, 1 and 2 are the three actions in the order they were added, so all three show
        // in the collapsed notification.
        androidx.media.app.NotificationCompat.MediaStyle style = new androidx.media.app.NotificationCompat.MediaStyle()
                .setShowActionsInCompactView(0, 1, 2);
        // The session token is attached only when the controller has one.
        if(controller.getSessionToken() != null)
        {
            style.setMediaSession(controller.getSessionToken());
        }
        builder.setStyle(style);
        return builder.build();
    }
}
