/*
 * Sets itself as a web view's touch listener and passes every event through a GestureDetector. It
 * reports raw touches, confirmed single taps, the vertical scroll direction and fast vertical
 * flings to its listener. Thresholds come from the device's ViewConfiguration when the object is
 * built. No event is consumed, so the web view's own handling goes on. After detach, the touch
 * listener is removed and both references are dropped, so no more callbacks arrive.
 */
package com.lanmetra.thechurchapp.api;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

/**
 * Watches the touches on a web view and reports taps, the vertical scroll direction and fast
 * scrolls (flings) to a {@link GestureListener}. The web view still handles every touch itself.
 */
public class GestureManager implements View.OnTouchListener {

    public interface GestureListener {
        /**
         * Every touch event on the content, before gesture detection.
         */
        void onContentTouch(View v, MotionEvent event);

        /**
         * A single tap that did not become a scroll or a double tap.
         */
        void onContentTapped();

        /**
         * The content is scrolled vertically; isScrollingUp is true when it moves towards its
         * top (the finger moves down).
         */
        void onContentScrollVertical(boolean isScrollingUp);

        /**
         * The content was flung vertically faster than the fast-scroll velocity.
         */
        void onContentScrollFast();
    }

    /**
     * Vertical fling velocity, in multiples of the system minimum fling velocity, above which a
     * fling counts as a fast scroll.
     */
    private static final int FAST_SCROLL_VELOCITY_FACTOR = 8;

    private WebView webView;
    private GestureListener listener;
    private final GestureDetector gestureDetector;
    /**
     * In pixels scaled to the display. A drag must go further than this vertically before any
     * scroll is reported.
     */
    private final int touchSlop;
    /**
     * For example, a minimum fling velocity of 50 px/s gives a fast-scroll threshold of 400 px/s.
     */
    private final int fastScrollVelocity;

    public GestureManager(FragmentActivity activity, WebView webView, GestureListener listener) {
        this.webView = webView;
        this.listener = listener;

        ViewConfiguration configuration = ViewConfiguration.get(activity);
        this.touchSlop = configuration.getScaledTouchSlop();
        this.fastScrollVelocity = configuration.getScaledMinimumFlingVelocity() * FAST_SCROLL_VELOCITY_FACTOR;

        this.gestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // A confirmed single tap waits out the double-tap timeout, so a double tap never
                // reports a tap.
                if (GestureManager.this.listener != null) {
                    GestureManager.this.listener.onContentTapped();
                }
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // e1 can be null when the detector did not see the down event of this gesture.
                if (GestureManager.this.listener == null || e1 == null) {
                    return false;
                }

                // Only mostly vertical drags past the touch slop count; distanceY is positive when
                // the finger moves up, which scrolls the content down.
                float totalY = e2.getY() - e1.getY();
                float totalX = e2.getX() - e1.getX();
                // For example, with a slop of 24 px, a drag from y 100 to y 160 with x moving from
                // 100 to 110 qualifies. If the last step moved the finger down 5 px, distanceY is
                // -5, and the content is reported as scrolling up.
                if (Math.abs(totalY) > touchSlop && Math.abs(totalY) > Math.abs(totalX) && distanceY != 0) {
                    GestureManager.this.listener.onContentScrollVertical(distanceY < 0);
                }
                return false;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Both the speed threshold and vertical dominance must hold, so a slow or mostly
                // sideways fling reports nothing.
                if (GestureManager.this.listener != null
                        && Math.abs(velocityY) > fastScrollVelocity
                        && Math.abs(velocityY) > Math.abs(velocityX)) {
                    GestureManager.this.listener.onContentScrollFast();
                }
                return false;
            }
        });

        if (webView != null) {
            webView.setOnTouchListener(this);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (listener != null) {
            listener.onContentTouch(v, event);
        }
        // Runs after the raw callback, so the listener sees each event before any gesture that
        // event completes.
        gestureDetector.onTouchEvent(event);

        // Not consumed, so the web view keeps scrolling, zooming and following links.
        return false;
    }

    /**
     * Stops watching the web view and drops the listener.
     */
    public void detach() {
        if (webView != null) {
            webView.setOnTouchListener(null);
        }
        // Clearing the listener also silences callbacks the detector still has pending, such as a
        // delayed tap confirmation.
        webView = null;
        listener = null;
    }
}
