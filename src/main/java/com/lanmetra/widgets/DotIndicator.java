/*
 * Draws a row of page dots for a ViewPager and keeps it in step through two listeners. A page
 * selection only redraws, while an adapter swap also remeasures, because the dot count sets the
 * width. setViewPager moves both listeners from the old pager to the new one. Measuring and
 * drawing both read the count from getPageCount, which counts the wrapped pages once for an
 * InfinitePagerAdapter. The highlighted dot is the pager's current item modulo that count.
 */
package com.lanmetra.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lanmetra.widgets.dotViewPager.InfinitePagerAdapter;

/**
 * Draws one dot per real page of a ViewPager, the current one opaque, and follows the pager.
 * Pages of an {@link InfinitePagerAdapter} are counted once.
 */
public class DotIndicator extends View {
    private static final float DOT_RADIUS_DP = 3.5f;
    private static final float DOT_SPACING_DP = 8f;

    private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint unselectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private final float spacing;

    private ViewPager viewPager;
    /**
     * A selection changes neither the count nor the size, so a redraw is enough.
     */
    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            invalidate();
        }
    };
    /**
     * A new adapter can bring another page count and so another width, so the view is remeasured
     * before it is redrawn.
     */
    private final ViewPager.OnAdapterChangeListener adapterListener = (pager, oldAdapter, newAdapter) -> {
        requestLayout();
        invalidate();
    };

    public DotIndicator(Context context) {
        this(context, null);
    }

    public DotIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        radius = DOT_RADIUS_DP * density;
        spacing = DOT_SPACING_DP * density;
        selectedPaint.setColor(Color.WHITE);
        unselectedPaint.setColor(Color.argb(0x66, 0xFF, 0xFF, 0xFF));
    }

    public void setViewPager(ViewPager pager) {
        // Detaches from the previous pager first; otherwise that pager would keep redrawing this
        // view for pages it no longer shows.
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(pageListener);
            viewPager.removeOnAdapterChangeListener(adapterListener);
        }
        viewPager = pager;
        if (pager != null) {
            pager.addOnPageChangeListener(pageListener);
            pager.addOnAdapterChangeListener(adapterListener);
            // Visibility is only turned on here; passing null leaves it as it is, and the view
            // then measures as zero dots.
            setVisibility(VISIBLE);
        }
        requestLayout();
        invalidate();
    }

    private int getPageCount() {
        PagerAdapter adapter = viewPager != null ? viewPager.getAdapter() : null;
        if (adapter == null) {
            return 0;
        }
        return adapter instanceof InfinitePagerAdapter ? ((InfinitePagerAdapter) adapter).getRealCount() : adapter.getCount();
    }

    private int getCurrentPage(int count) {
        // The modulo maps an infinite adapter's virtual position to a real page: with 4 real
        // pages, item 402 lights dot 2. The zero check avoids a division by zero when there is no
        // adapter.
        return count == 0 ? 0 : viewPager.getCurrentItem() % count;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getPageCount();
        // The width is the dot diameters plus the gaps plus padding. At density 2 the radius is
        // 7px and the spacing 16px, so 4 dots need 56 + 48 = 104px. max(0, ...) keeps a count of 0
        // from giving a negative gap.
        int width = (int) Math.ceil(count * 2 * radius + Math.max(0, count - 1) * spacing) + getPaddingLeft() + getPaddingRight();
        int height = (int) Math.ceil(2 * radius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getPageCount();
        if (count == 0) {
            return;
        }
        int current = getCurrentPage(count);
        float total = count * 2 * radius + (count - 1) * spacing;
        float innerWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        // Centres the row inside the padding and starts at the first dot's centre, one radius in
        // from the row's edge.
        float x = getPaddingLeft() + (innerWidth - total) / 2 + radius;
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(x, y, radius, i == current ? selectedPaint : unselectedPaint);
            x += 2 * radius + spacing;
        }
    }
}
