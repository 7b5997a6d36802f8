/*
 * View group that creates a button for each visible navigation item and places them two per row at
 * a fixed height from resources. onMeasure gives every visible child an exact cell width, or the
 * full inner width for a lone last child, and sums the height row by row; onLayout then places
 * children in order using those measured widths. GONE children are skipped in both passes, so the
 * grid closes up around them.
 */
package com.lanmetra.widgets;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.thechurchapp.s_BCR84X.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ViewUtils;

import java.util.List;

/**
 * Lays out one button per navigation item in a two-column grid; a lone button in the last row
 * takes the full width. A tap navigates that item's handler.
 */
public class ButtonGridLayout extends ViewGroup {
    private static final int COLUMNS = 2;

    /**
     * Pixel gap used both between the two columns and between rows.
     */
    private final int spacing;
    /**
     * Every row uses this exact height, whatever the buttons' content.
     */
    private final int buttonHeight;

    public ButtonGridLayout(Context context) {
        this(context, null);
    }

    public ButtonGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        spacing = context.getResources().getDimensionPixelSize(R.dimen.button_grid_spacing);
        buttonHeight = context.getResources().getDimensionPixelSize(R.dimen.button_height);
    }

    /**
     * Adds a button for every item that is not hidden.
     *
     * @param applyTheme tint the buttons with the app's theme palette
     * @param activity   the activity the buttons navigate from
     */
    public void setButtons(List<NavigationItem> items, boolean applyTheme, final Activity activity) {
        // Buttons are appended to any existing children; a second call adds another full set.
        if (items == null) {
            return;
        }
        for (final NavigationItem item : items) {
            if (item.hideItem()) {
                continue;
            }
            // Inflated without a parent, so the layout params come from addView and the size from
            // onMeasure.
            Button button = (Button) ViewUtils.inflate(R.layout.button, null, activity);
            if (applyTheme) {
                ColorPalette palette = ApplicationInstance.getThemePalette();
                ViewUtils.tintBackground(button, palette.block);
                ViewUtils.tintText(button, palette.primaryAccent);
            }
            button.setText(item.getName());
            // The lambda captures the item and the activity, so each button navigates its own
            // item's handler.
            button.setOnClickListener(v -> NavigationHandler.navigateOrShowError(item.getNavigationHandler(), activity));
            addView(button);
        }
        requestLayout();
    }

    /**
     * INVISIBLE children are counted and keep their cell; only GONE ones drop out of the grid.
     */
    private int visibleChildCount() {
        int count = 0;
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i).getVisibility() != GONE) {
                count++;
            }
        }
        return count;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec's size is used as the width whatever its mode.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int inner = Math.max(0, width - getPaddingLeft() - getPaddingRight());
        // For example, width 400 with 16px padding each side and spacing 8 gives inner 368 and
        // cellWidth (368 - 8) / 2 = 180.
        int cellWidth = Math.max(0, (inner - spacing * (COLUMNS - 1)) / COLUMNS);
        int count = visibleChildCount();

        int index = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // Only the last visible child with an odd count spans the row; with 3 children the
            // child at index 2 gets 368 in the example above.
            boolean fullRow = index == count - 1 && count % COLUMNS == 1;
            child.measure(MeasureSpec.makeMeasureSpec(fullRow ? inner : cellWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(buttonHeight, MeasureSpec.EXACTLY));
            index++;
        }

        // Ceiling division: 3 children give 2 rows, and the example height is 32 + 2 ×
        // buttonHeight + 8.
        int rows = (count + COLUMNS - 1) / COLUMNS;
        int height = getPaddingTop() + getPaddingBottom() + rows * buttonHeight + Math.max(0, rows - 1) * spacing;
        // resolveSize lets an exact or at-most height spec cap the computed height.
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int index = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int row = index / COLUMNS;
            int column = index % COLUMNS;
            // Cells share one width, so column 1 starts at 16 + 180 + 8 = 204 in the example; a
            // full-row child always has an even index and lands in column 0.
            int left = getPaddingLeft() + column * (child.getMeasuredWidth() + spacing);
            int top = getPaddingTop() + row * (buttonHeight + spacing);
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            index++;
        }
    }
}
