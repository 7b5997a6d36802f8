/*
 * Builds a horizontal strip of four checkable formatting buttons (bold, italic, numbered list and
 * bulleted list) and reports clicks to one delegate by view id. Each button gets a selector
 * background that is wrapped and tinted by a color state list. The tint color is resolved once
 * from the root application instance and cached in iconColor. Callers show the editor's current
 * formatting by calling setChecked with a button id, which switches that button between its two
 * tint colors.
 */
package com.lanmetra.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.lanmetra.thechurchapp.s_BCR84X.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ColorUtil;
import com.lanmetra.util.DrawableUtils;

public class RichTextToolbar extends LinearLayout implements View.OnClickListener {
    /**
     * Receives the id of the clicked button, which is one of the four ids set in addButtons.
     */
    public interface ToolbarActionListener {
        public void onActionSelected(int id) ;

    }

    /**
     * -1 marks the color as unresolved; the first setIconBackground call replaces it and later
     * calls reuse it.
     */
    private int iconColor = -1;
    private ToolbarActionListener delegate = null;

    public RichTextToolbar(Context context, AttributeSet attrs) {
        super(context, attrs) ;
        addButtons();
    }

    private void addButtons() {
        int iconSize = (int) getResources().getDimension(R.dimen.toolbar_item_size);
        int iconMargin = (int) getResources().getDimension(R.dimen.toolbar_item_margin);
        // One params object is passed to all four buttons: each is a centered square of the item
        // size, with the margin on both sides.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(iconSize, iconSize);
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.rightMargin = iconMargin;
        layoutParams.leftMargin = iconMargin;

        // Buttons are added in this order, so from left to right they appear as bold, italic,
        // numbered list and bulleted list.
        final CheckableFrameLayout buttonBold = new CheckableFrameLayout(getContext());
        buttonBold.setBackgroundResource(0);
        buttonBold.setId(R.id.button_bold);
        buttonBold.setOnClickListener(this);
        setIconBackground(buttonBold, R.drawable.button_bold_selector);
        addView(buttonBold, layoutParams);

        final CheckableFrameLayout buttonItalic = new CheckableFrameLayout(getContext());
        buttonItalic.setLayoutParams(layoutParams);
        buttonItalic.setBackgroundResource(0);
        buttonItalic.setId(R.id.button_italic);
        buttonItalic.setOnClickListener(this);
        setIconBackground(buttonItalic, R.drawable.button_italic_selector);
        addView(buttonItalic, layoutParams);

        final CheckableFrameLayout buttonNumberedList = new CheckableFrameLayout(getContext());
        buttonNumberedList.setLayoutParams(layoutParams);
        buttonNumberedList.setBackgroundResource(0);
        buttonNumberedList.setId(R.id.button_numberedlist);
        buttonNumberedList.setOnClickListener(this);
        setIconBackground(buttonNumberedList, R.drawable.button_numberedlist_selector);
        addView(buttonNumberedList, layoutParams);

        final CheckableFrameLayout buttonBulletedList = new CheckableFrameLayout(getContext());
        buttonBulletedList.setLayoutParams(layoutParams);
        buttonBulletedList.setBackgroundResource(0);
        buttonBulletedList.setId(R.id.button_bulletedlist);
        buttonBulletedList.setOnClickListener(this);
        setIconBackground(buttonBulletedList, R.drawable.button_bulletedlist_selector);
        addView(buttonBulletedList, layoutParams);
    }

    private void setIconBackground(CheckableFrameLayout layout, int backgroundId) {
        layout.setBackgroundResource(backgroundId);
        if(iconColor == -1) {
            iconColor = ApplicationInstance.getRootInstance().getTintColor();
            // A zero tint, or one without enough contrast against white, falls back to black.
            if(iconColor == 0 || !ColorUtil.hasEnoughContrast(iconColor, Color.WHITE)) {
                iconColor = Color.BLACK;
            }
        }

        // The checked state takes the tint color and every other state takes black, so an
        // unchecked button is always black.
        final ColorStateList colorList = new ColorStateList(new int[][]{new int[]{android.R.attr.state_checked},
                new int[]{-android.R.attr.state_checked}},
                new int[]{iconColor, Color.BLACK});

        // Wraps the selector set just above so the tint list applies to it, then installs the
        // wrapped drawable in its place.
        final Drawable d = DrawableUtils.wrap(layout.getBackground());
        DrawableUtils.setTintList(d, colorList);
        layout.setBackground(d);
    }

    private void setViewChecked(View v, boolean checked) {
        // An unknown id makes findViewById return null, which fails this check, so the call is
        // ignored.
        if(!(v instanceof CheckableFrameLayout)) {
            return;
        }
        ((CheckableFrameLayout) v).setChecked(checked);
    }

    public void setChecked(int resourceID, boolean isChecked) {
        setViewChecked(findViewById(resourceID), isChecked);
    }

    @Override
    public void onClick(View view) {
        if(delegate != null) {
            delegate.onActionSelected(view.getId());
        }
    }

    public void setDelegate(ToolbarActionListener delegate) {
        this.delegate = delegate;
    }
}
