/*
 * Serves a list of prepared views as pager pages. Each page object is the view itself, so
 * isViewFromObject compares by identity and getItemPosition finds a page with indexOf.
 */
package com.lanmetra.widgets;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * PagerAdapter over ready-made page views (the featured header's items): a page is its view,
 * added to the pager when instantiated and removed when destroyed.
 */
public class FeaturedPagerAdapter extends PagerAdapter {
    private final List<View> pages = new ArrayList<>();

    public FeaturedPagerAdapter() {
    }

    /** Inserts the page at the position (clamped to the current page count). */
    public void addPage(View page, int position) {
        // Clamping means that -1 inserts at the front, and 10 on a 3-page list appends at index 3.
        pages.add(Math.max(0, Math.min(position, pages.size())), page);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        int index = pages.indexOf(object);
        // Returning the current index, rather than POSITION_NONE, lets the pager keep and move
        // existing pages after an insert.
        return index >= 0 ? index : POSITION_NONE;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View page = pages.get(position);
        ViewParent parent = page.getParent();
        // A view can have only one parent, so a page that is still attached elsewhere is detached
        // before it is added.
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(page);
        }
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }
}
