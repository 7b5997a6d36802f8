/*
 * Turns a view's raw touches into tap and hold callbacks. ACTION_DOWN posts holdRunnable on a
 * main-thread handler after the long-press timeout. When it runs it marks the press as a hold,
 * calls onHoldStart and reposts itself. ACTION_UP and ACTION_CANCEL remove the pending runnable,
 * pick the callback from the holding flag and reset the shared pressedView and holding state.
 */
package com.lanmetra.widgets;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Tells a tap from a press-and-hold on a view. A release before the long-press timeout is a tap.
 * Once the timeout passes the hold starts, and onHoldStart is repeated while the finger stays down
 * (so a scan keeps moving); lifting or cancelling then ends the hold. A press cancelled before the
 * hold started is reported through onHoldCancel.
 */
public abstract class PressHoldTouchListener implements View.OnTouchListener
{
    private static final int REPEAT_INTERVAL_MS = 250;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int holdTimeout;
    private View pressedView = null;
    private boolean holding = false;

    private final Runnable holdRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Once reset has cleared the view, a late run does nothing and does not repost.
            if(pressedView == null)
            {
                return;
            }
            holding = true;
            onHoldStart(pressedView);
            // Reposting makes the calls repeat: with timeout T, onHoldStart runs at T, T+250,
            // T+500 ms and so on, until removeCallbacks stops it.
            handler.postDelayed(this, REPEAT_INTERVAL_MS);
        }
    };

    public PressHoldTouchListener(Context context)
    {
        holdTimeout = ViewConfiguration.getLongPressTimeout();
    }

    public abstract void onTap(View view);

    public abstract void onHoldStart(View view);

    public abstract void onHoldCancel(View view);

    public abstract void onHoldEnd(View view);

    @Override
    public boolean onTouch(View view, MotionEvent event)
    {
        switch(event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                pressedView = view;
                holding = false;
                view.setPressed(true);
                handler.postDelayed(holdRunnable, holdTimeout);
                return true;

            case MotionEvent.ACTION_UP:
                view.setPressed(false);
                handler.removeCallbacks(holdRunnable);
                // Once the hold has started, a release ends it. Before that, a release counts as a
                // tap only on the view that got the down event.
                if(holding)
                {
                    onHoldEnd(view);
                }
                else if(pressedView == view)
                {
                    onTap(view);
                }
                reset();
                return true;

            case MotionEvent.ACTION_CANCEL:
                view.setPressed(false);
                handler.removeCallbacks(holdRunnable);
                if(holding)
                {
                    onHoldEnd(view);
                }
                else
                {
                    onHoldCancel(view);
                }
                reset();
                return true;

            // Moves and all other actions are consumed as well, so the view's own touch handling
            // never sees this gesture.
            default:
                return true;
        }
    }

    private void reset()
    {
        pressedView = null;
        holding = false;
    }
}
