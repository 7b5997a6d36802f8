/*
 * A ViewPager that maps logical page indexes onto positions deep inside an InfinitePagerAdapter's
 * range, so the user can swipe a long way in either direction. setCurrentItem adds an offset of
 * 100 times the real page count. getCurrentItem maps the position back with a modulo of the real
 * page count. With any other adapter the offset is zero and getCurrentItem returns the raw
 * position.
 */
package com.lanmetra.widgets.dotViewPager;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lanmetra.widgets.dotViewPager.InfinitePagerAdapter;

public class InfiniteViewPager extends ViewPager {
    public InfiniteViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Multiplying the offsetAmount by 100 means that you'd have to swipe
     * through 100 images in 1 direction to reach the end!
     */
    private int getOffsetAmount() {
        // For a InfinitePagerAdapter with 5 real pages the offset is 500, starting far from either
        // end.
        if(getAdapter().getCount() == 0) {
            // An empty adapter gets no offset.
            return 0;
        } else if (getAdapter() instanceof InfinitePagerAdapter) {
            InfinitePagerAdapter adapter = (InfinitePagerAdapter) getAdapter();
            return adapter.getRealCount() * 100;
        } else {
            return 0;
        }
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        // With an empty adapter the index is passed through unchanged.
        if(getAdapter().getCount() == 0){
            super.setCurrentItem(item, smoothScroll);
        } else {
            // Example: with 5 real pages and item 2 (below the adapter count), the position is 2 +
            // 500 = 502, and getCurrentItem maps it back to 502 % 5 = 2.
            int position = item % getAdapter().getCount();
            position += getOffsetAmount();
            super.setCurrentItem(position, smoothScroll);
        }
    }

    @Override
    public int getCurrentItem() {
        if(getAdapter().getCount() == 0) {
            return super.getCurrentItem();
        } else {
            int position = super.getCurrentItem();
            if (getAdapter() instanceof InfinitePagerAdapter) {
                InfinitePagerAdapter adapter = (InfinitePagerAdapter) getAdapter();
                // The modulo turns any position in the long range back into a real page index.
                return position % adapter.getRealCount();
            } else {
                return super.getCurrentItem();
            }
        }
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter);
        // Each new adapter starts at logical page 0, which is the offset position, shown without
        // smooth scrolling.
        if(adapter != null)
            setCurrentItem(0);
    }

    @Override
    public void setCurrentItem(int item) {
        // The one-argument form never scrolls smoothly.
        this.setCurrentItem(item, false);
    }
}
