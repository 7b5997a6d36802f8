package com.lanmetra.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lanmetra.util.ObservableList;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * A RelativeLayout used to display a series of Bitmaps on a loop.
 */
public class SlideShowImageView extends RelativeLayout implements Observer {
    private ImageView firstImageView;
    private ImageView secondImageView;
    private final ObservableList<Bitmap> bitmaps;
    private ImageSwitcher switcher;
    private int currentIndex = 0;

    private boolean firstRun = true;
    private Handler handler = new Handler();

    /**
     * Reposts itself every 10000 ms. The first run only schedules the next one, so the second
     * image appears after 10 s. Each extra call to run starts another independent chain.
     */
    private Runnable autoAdvance = new Runnable() {
        @Override
        public void run() {
            if(!firstRun) {
                advance(true);
            }
            firstRun = false;

            handler.postDelayed(this, 10000);
        }
    };

    public SlideShowImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        Animation fadeIn = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
        // Fade in and fade out share the same 1100 ms duration, so the two images crossfade.
        fadeIn.setDuration(1100);
        Animation fadeOut = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
        fadeOut.setDuration(1100);

        switcher = new ImageSwitcher(context);
        switcher.setInAnimation(fadeIn);
        switcher.setOutAnimation(fadeOut);

        bitmaps = new ObservableList<Bitmap>();
        bitmaps.addObserver(this);

        //Ensure that these images take up the entire space of this widget by setting the layout
        //params to MATCH_PARENT and using CENTER_CROP for the ScaleType.
        firstImageView = new ImageView(context);
        firstImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        secondImageView = new ImageView(context);
        secondImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // The two image views alternate. The off-screen one is loaded with the next bitmap and
        // then switched in.
        switcher.addView(firstImageView, 0, params);
        switcher.addView(secondImageView, 1, params);
        switcher.setDisplayedChild(0);

        addView(switcher, params);
    }

    private void updateImages() {
        // Only the transitions to size 1 and size 2 are handled here. Bitmaps added later are
        // reached only through advance. The timer starts when the second bitmap arrives while
        // attached, otherwise on attach.
        if (bitmaps.size() == 1) {
            ImageView displayedView = getDisplayedView();
            displayedView.setImageBitmap(bitmaps.get(0));
        }

        if(bitmaps.size() == 2) {
            ImageView offScreenView = getOffScreenView();
            offScreenView.setImageBitmap(bitmaps.get(1));
            if (isAttachedToWindow()) autoAdvance.run();
        }
    }

    private ImageView getDisplayedView() {
        final View currentView = switcher.getCurrentView();

        return currentView == firstImageView ? firstImageView : secondImageView;
    }

    private ImageView getOffScreenView() {
        final View currentView = switcher.getCurrentView();

        return currentView == firstImageView ? secondImageView : firstImageView;
    }

    /**
     * Used to advance to the next or previous image in the collection.
     */
    public void advance(boolean forward) {
        //Ensure that there is more than 1 image (otherwise we can't cycle through them)
        if(bitmaps.size() < 2) {
            // With fewer than two images there is nothing to cycle, so the index is reset to 0.
            currentIndex = 0;
            return;
        }

        if(forward) {
            currentIndex++;
        } else {
            currentIndex--;
        }

        //Wrap around to the last image
        if(currentIndex < 0) {
            // For example, with 3 bitmaps an index of -1 wraps to 2.
            currentIndex = bitmaps.size() - 1;
        }
        //If the current index is over the last bitmap then wrap around to the first.
        else if(currentIndex >= bitmaps.size()) {
            currentIndex = 0;
        }

        final View currentView = switcher.getCurrentView();
        // With exactly two children, showNext and showPrevious both switch to the other child. The
        // choice only decides which view receives the new bitmap.
        if(currentView == firstImageView) {
            secondImageView.setImageBitmap(bitmaps.get(currentIndex));
            switcher.showNext();
        } else {
            firstImageView.setImageBitmap(bitmaps.get(currentIndex));
            switcher.showPrevious();
        }
    }

    /**
     * Returns the live observable list. Adding to it calls update on this view.
     */
    public List<Bitmap> getBitmapCollection() {
        return bitmaps;
    }

    @Override
    public void update(Observable observable, Object data) {
        updateImages();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (bitmaps.size() >= 2) {
            handler.removeCallbacks(autoAdvance);
            firstRun = false;
            handler.postDelayed(autoAdvance, 10000);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(autoAdvance);
        super.onDetachedFromWindow();
    }
}
