/*
 * Turns media-button key events into PlaybackController calls. Broadcasts of any other action, and
 * those without a key event, are dropped. Each supported key code maps to one controller action;
 * all other codes are ignored.
 */
package com.lanmetra.thechurchapp.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * Receives media-button broadcasts (headset buttons, the legacy remote control client and the
 * buttons of the media notification) and passes them to the player.
 */
public class MediaIntentReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        if(intent == null || !Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()))
        {
            return;
        }

        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

        // Each press arrives as a down and an up event; only the down event acts.
        if(event == null || event.getAction() != KeyEvent.ACTION_DOWN)
        {
            return;
        }

        PlaybackController controller = PlaybackController.getInstance();

        switch(event.getKeyCode())
        {
            // The single button of a headset acts like play/pause.
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                controller.togglePlayPause();
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                controller.resumeOrLoad();
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                // Pause goes through the static pauseFromListener rather than the controller
                // instance.
                PlaybackController.pauseFromListener();
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                // Playback stops and the service is stopped too. The notification's delete intent
                // sends this same key code, so swiping the notification away ends here.
                controller.stop();
                controller.stopService();
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                controller.playNextItem();
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                // Previous restarts the current item from its beginning; it does not move to an
                // earlier item.
                controller.seekTo(0);
                break;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                controller.fastForward();
                break;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                controller.rewind();
                break;
            default:
                break;
        }
    }
}
