/*
 * Presents a wrapped adapter's pages ROUNDS times over. getCount multiplies the real count, and
 * every call that takes a position reaches the wrapped adapter through toReal. The page objects
 * belong to the wrapped adapter, so identity checks, update brackets and saved state pass straight
 * through. A change reported by the wrapped adapter is reported again from this one, so the pager
 * picks up the new count.
 */
package com.lanmetra.widgets.dotViewPager;

import android.database.DataSetObserver;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

/**
 * Wraps a finite PagerAdapter and repeats its pages over a large virtual range (200 rounds), so
 * paging feels endless. {@link InfiniteViewPager} starts in the middle of that range.
 * Every call is passed on to the wrapped adapter with {@code position % getRealCount()}.
 */
public class InfinitePagerAdapter extends PagerAdapter {
    /**
     * With 5 real pages the pager sees 1000 positions, and position 503 shows real page 3.
     */
    private static final int ROUNDS = 200;

    private final PagerAdapter adapter;

    public InfinitePagerAdapter(PagerAdapter adapter) {
        this.adapter = adapter;
        // Without this observer the pager would keep the old multiplied count after the inner list
        // changes.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }
        });
    }

    /** The number of pages of the wrapped adapter. */
    public int getRealCount() {
        return adapter.getCount();
    }

    @Override
    public int getCount() {
        return getRealCount() * ROUNDS;
    }

    private int toReal(int position) {
        int real = getRealCount();
        // An empty wrapped adapter gives 0 here instead of throwing ArithmeticException for a
        // division by zero; getCount is 0 in that case too.
        return real == 0 ? 0 : position % real;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        return adapter.instantiateItem(container, toReal(position));
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        adapter.destroyItem(container, toReal(position), object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return adapter.isViewFromObject(view, object);
    }

    @Override
    public void startUpdate(@NonNull ViewGroup container) {
        adapter.startUpdate(container);
    }

    @Override
    public void finishUpdate(@NonNull ViewGroup container) {
        adapter.finishUpdate(container);
    }

    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        adapter.setPrimaryItem(container, toReal(position), object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return adapter.getPageTitle(toReal(position));
    }

    @Override
    public float getPageWidth(int position) {
        return adapter.getPageWidth(toReal(position));
    }

    @Override
    public Parcelable saveState() {
        return adapter.saveState();
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        adapter.restoreState(state, loader);
    }
}
