/*
 * Lays out a list's items as a grid, a stacked column or plain rows, depending on the style in
 * ListDisplayOptions, on top of the table adapter's binding. updateDisplayOptions drives the
 * setup. It stores the options, takes the display width and runs updateLayoutMetrics to derive the
 * column count, cell width and spacing. It then installs the spacing and separator decoration and
 * a new GridLayoutManager, and rebinds. Cell and thumbnail sizes are read from those shared fields
 * when item views are created, while colours, indicator elevation and overlay text are applied
 * each time a row is bound. Many members fall back to 0, null or an early return when no options
 * are set.
 */
package com.lanmetra.thechurchapp.handlers.grid;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.dataObjects.ItemDisplayOptions;
import com.lanmetra.thechurchapp.dataObjects.ListDisplayOptions;
import com.lanmetra.thechurchapp.handlers.common.SortType;
import com.lanmetra.thechurchapp.handlers.table.TableAdapter;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.thechurchapp.s_BCR84X.R;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.ColorUtil;
import com.lanmetra.util.DeviceUtils;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.ViewUtils;

import com.bumptech.glide.RequestManager;

import java.lang.ref.WeakReference;
import java.util.List;

public class GridCellAdapter<T> extends TableAdapter<T>
    {
        /**
         * Column count set by updateLayoutMetrics; used both as the layout manager's span count
         * and by the decoration to find the first and last column.
         */
        protected int columnCount;
        /**
         * Cell width in pixels; thumbnail sizes and, in Grid and Stacked styles, the item height
         * are derived from it.
         */
        private int cellWidth;
        /**
         * Half the gap per column boundary in pixels, or 0 when it falls below (columns + 1) dp;
         * the decoration doubles it at the left edge, and Grid and Stacked item heights add it
         * twice.
         */
        private int cellSpacing;
        public ListDisplayOptions displayOptions;
        /**
         * Width the columns are fitted into; in the shown code it is only ever set from the
         * display's pixel width, not from the RecyclerView's own width.
         */
        private int containerWidth;
        /**
         * Overlay text sizes chosen by updateTextSizes; they are only refreshed when the text
         * position is Overlay.
         */
        private float titleTextSize;
        private float subtitleTextSize;

        public GridCellAdapter(Context context, RecyclerView recyclerView, View.OnClickListener listener, ListDisplayOptions displayOptions, RequestManager imageRequestManager, List<T> items, Header header)
        {
            // The base class receives the container layout; createItemView adds the real cell into
            // it. updateDisplayOptions runs here so metrics and the layout manager exist before
            // the first bind.
            super(context, listener, imageRequestManager, R.layout.grid_item_container, items, header);
            updateDisplayOptions(displayOptions, recyclerView);
        }

        private ColorPalette getThemePalette()
        {
            return displayOptions != null ? displayOptions.getPalette("theme") : null;
        }

        /**
         * Runs once per created view. The corner radius is set to 0 when content spans the full
         * width (contentWidthRatio of 1 or more) in Grid or Stacked style; otherwise the dimension
         * resource is used.
         */
        private void applyIndicatorRadius(View row)
        {
            if (displayOptions == null)
                return;

            View indicator = row.findViewById(R.id.row_indicator);
            if (indicator != null && indicator instanceof CardView)
            {
                float radius = getDimensionPixels(R.dimen.list_cell_indicator_corner_radius);
                if (displayOptions.contentWidthRatio >= 1f && (displayOptions.style == DisplayOptions.Style.Grid || displayOptions.style == DisplayOptions.Style.Stacked))
                    radius = 0f;
                ((CardView)indicator).setRadius(radius);
            }
        }

        /**
         * Tints the selection background with the theme's primary accent. A ripple gets the accent
         * at the alpha of the selection_background_tintable_color resource; for example, a
         * resource alpha of 64 gives 64/255 ≈ 0.25 opacity. Any other background gets a tint list
         * for the pressed-but-unselected and selected states. Rows without a selection indicator
         * or background are left unchanged.
         */
        private void applySelectionTint(View row)
        {
            Drawable d = null;
            View selectionIndicator = row.findViewById(R.id.selection_indicator);
            if (selectionIndicator != null)
                d = selectionIndicator.getBackground();

            if (d == null)
                return;

            int accentColor = getPrimaryAccentColor();

            Context c = getContext();

            if (d instanceof RippleDrawable)
            {
                RippleDrawable rDrawable = (RippleDrawable)d;

                float selectionOpacity = Color.alpha(ContextCompat.getColor(c, R.color.selection_background_tintable_color)) / 255f;
                accentColor = ColorUtil.withAlpha(accentColor, selectionOpacity);

                // A single enabled-state entry makes the ripple use this colour whenever the view
                // is enabled.
                int[][] states = new int[][] {
                        new int[] { android.R.attr.state_enabled }
                };
                int[] colors = new int[] {
                        accentColor
                };
                ColorStateList colorStateList = new ColorStateList(states, colors);

                rDrawable.setColor(colorStateList);
            }
            else
            {
                int[][] states = new int[][]
                        {
                                new int[] {-android.R.attr.state_selected, android.R.attr.state_pressed },
                                new int[] {android.R.attr.state_selected}
                        };
                int[] colors = new int[] { accentColor, accentColor };
                ColorStateList colorStateList = new ColorStateList(states, colors);

                ViewCompat.setBackgroundTintList(selectionIndicator, colorStateList);
            }
        }

        /**
         * The shadow is removed when indicator shadows are disabled in the item options, and also
         * in Rows style when the sort is by position or date.
         */
        private void applyIndicatorElevation(View row, SortType sortType)
        {
            if (displayOptions == null)
                return;

            View indicator = row.findViewById(R.id.row_indicator);
            if (indicator != null && indicator instanceof CardView)
            {
                float elevation = getDimensionPixels(R.dimen.list_cell_indicator_elevation);

                if (!displayOptions.itemOptions.indicatorShadowEnabled || (displayOptions.style == DisplayOptions.Style.Rows && (sortType == SortType.POSITION || sortType == SortType.DATE)))
                    elevation = 0f;
                ((CardView)indicator).setCardElevation(elevation);
            }
        }

        @Override
        protected SortType bindRowIndicator(int position, View row, TableRow cellObject)
        {
            // The base class binds the indicator and reports the sort type, which the elevation
            // depends on, so elevation is applied after it.
            SortType sortType = super.bindRowIndicator(position, row, cellObject);

            applyIndicatorElevation(row, sortType);

            return sortType;
        }

        /**
         * Picks overlay title and subtitle sizes from the cell width in dp: 650 or more uses the
         * large dimensions, 450 or more the medium ones, otherwise the defaults. For example, a
         * 1500px cell at density 3 is 500dp and gets the medium sizes. Assumes displayOptions is
         * set.
         */
        private void updateTextSizes()
        {
            if (displayOptions.itemOptions.textPosition != ItemDisplayOptions.TextPosition.Overlay)
                return;

            Context c = getContext();
            float displayDensity = c.getResources().getDisplayMetrics().density;
            // cell width in dp
            int displayWidth = (int)(cellWidth / displayDensity);

            int titleSizeId = R.dimen.list_cell_text_overlay_title_size;
            int subtitleSizeId = R.dimen.list_cell_text_overlay_subtitle_size;
            if (displayWidth >= 650)
            {
                titleSizeId = R.dimen.list_cell_text_overlay_title_size_large;
                subtitleSizeId = R.dimen.list_cell_text_overlay_subtitle_size_large;
            }
            else if (displayWidth >= 450)
            {
                titleSizeId = R.dimen.list_cell_text_overlay_title_size_medium;
                subtitleSizeId = R.dimen.list_cell_text_overlay_subtitle_size_medium;
            }
            titleTextSize = ViewUtils.getDimension(c, titleSizeId);
            subtitleTextSize = ViewUtils.getDimension(c, subtitleSizeId);
        }

        private void bindRowColors(View row, TableRow cell)
        {
            // The parameter is already a TableRow, so this test is false only for null, which then
            // returns below.
            if (!(cell instanceof TableRow))
                cell = null;

            if (cell == null)
                return;

            if (displayOptions == null)
                return;

            // set colors
            ColorPalette palette = displayOptions.getPalette("theme");
            ViewUtils.setTextColor(row, R.id.row_name, palette.primaryAccent);
            ViewUtils.setTextColor(row, R.id.row_alt, palette.secondaryAccent);

            // Date, month and position labels use blockAccent in Rows style and secondaryAccent in
            // Grid and Stacked.
            String blockAccent = palette.blockAccent;
            if (displayOptions.style == DisplayOptions.Style.Grid || displayOptions.style == DisplayOptions.Style.Stacked)
                blockAccent = palette.secondaryAccent;

            ViewUtils.setTextColor(row, R.id.row_dayOfMonth, blockAccent);
            ViewUtils.setTextColor(row, R.id.row_month, blockAccent);
            ViewUtils.setTextColor(row, R.id.row_position, blockAccent);

            if (displayOptions.style == DisplayOptions.Style.Grid || displayOptions.style == DisplayOptions.Style.Stacked)
            {
                int[] textViewIds = new int[]{R.id.row_name, R.id.row_alt};
                for (int viewId : textViewIds)
                {
                    View textView = row.findViewById(viewId);
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)textView.getLayoutParams();
                    // Stacked style at full width uses its own text margin; every other Grid or
                    // Stacked case uses the grid margin. The same value is applied to both name
                    // and alt.
                    int textMargin = getDimensionPixels(displayOptions.style == DisplayOptions.Style.Stacked && displayOptions.contentWidthRatio >= 1f ? R.dimen.list_stacked_cell_text_below_margin : R.dimen.list_grid_cell_text_below_margin);
                    AppUtil.setMarginStart(params, textMargin);
                    AppUtil.setMarginEnd(params, textMargin);
                    textView.setLayoutParams(params);
                }

                // Below shows the name and alt in row_name and row_alt. Overlay instead writes
                // them into the indicator's own text views. Any other position hides row_name and
                // row_alt and passes null to the overlay views.
                boolean isTextInline = displayOptions.itemOptions.textPosition == ItemDisplayOptions.TextPosition.Overlay;
                boolean isTextBelow = displayOptions.itemOptions.textPosition == ItemDisplayOptions.TextPosition.Below;
                ViewUtils.setVisible(row.findViewById(R.id.row_name), isTextBelow);
                ViewUtils.setVisible(row.findViewById(R.id.row_alt), isTextBelow);

                String name = isTextInline ? cell.getName() : null;
                ViewUtils.setText(row, R.id.grid_indicator_name, name, true);
                String alt = isTextInline ? cell.getAlternative() : null;
                ViewUtils.setText(row, R.id.grid_indicator_alt, alt, true);
                if (isTextInline)
                {
                    // text size is set dynamically based on cell size
                    ViewUtils.setTextSize(row, R.id.grid_indicator_name, titleTextSize);
                    ViewUtils.setTextSize(row, R.id.grid_indicator_alt, subtitleTextSize);
                }

                View v = row.findViewById(R.id.indicator_tint);
                // indicator_tint is visible only when the overlay name or alt is non-empty, so it
                // is hidden whenever the text is not in Overlay position.
                ViewUtils.setVisible(v, StringUtils.isNotEmpty(name) || StringUtils.isNotEmpty(alt));
            }
        }

        protected int getPrimaryAccentColor()
        {
            // Returns 0 (fully transparent) without options; otherwise the parsed primary accent
            // of the theme palette. getAccentColor and getBlockColor below follow the same pattern
            // for blockAccent and block.
            return displayOptions == null ? 0 : ColorUtil.parseColorOrDefault(displayOptions.getPalette("theme").primaryAccent);
        }

        @Override
        protected int getAccentColor()
        {
            return displayOptions != null ? ColorUtil.parseColorOrDefault(displayOptions.getPalette("theme").blockAccent) : 0;
        }

        @Override
        protected int getBlockColor()
        {
            return displayOptions != null ? ColorUtil.parseColorOrDefault(displayOptions.getPalette("theme").block) : 0;
        }

        @Override
        public String getBlockHex()
        {
            // The hex getters return the raw palette strings, or null when no options are set.
            ColorPalette palette = getThemePalette();
            return palette != null ? palette.block : null;
        }

        @Override
        public String getBlockAccentHex()
        {
            ColorPalette palette = getThemePalette();
            return palette != null ? palette.blockAccent : null;
        }

        /**
         * Full item height in pixels. Grid and Stacked use the thumbnail height plus spacing above
         * and below, plus a text offset when text sits below; for example, a thumbnail of 273 with
         * spacing 18 gives 273 + 36 = 309. Rows use the fixed row height, replaced by the
         * wide-indicator height when that row height is under 130dp and the indicator is wider
         * than it is tall.
         */
        protected int computeItemHeight()
        {
            if (displayOptions == null)
                return 0;

            int height = 0;

            switch (displayOptions.style)
            {
                case Grid:
                    // fall-through
                case Stacked:
                    height = getThumbnailHeight() + cellSpacing * 2;
                    if (displayOptions.itemOptions.textPosition == ItemDisplayOptions.TextPosition.Below)
                        height += getDimensionPixels(R.dimen.list_cell_text_below_vertical_offset);
                    break;
                default:
                    float displayDensity = getContext().getResources().getDisplayMetrics().density;
                    height = getDimensionPixels(R.dimen.list_rows_cell_height);
                    if (height / displayDensity < 130f && displayOptions.itemOptions.indicatorAspectRatio > 1f)
                        height = getDimensionPixels(R.dimen.list_rows_cell_height_for_wide_indicator);
                    break;
            }

            return height;
        }

        protected int getCellLayoutResourceId()
        {
            // Rows style uses the list row cell layout; Grid, Stacked and the no-options case use
            // the grid item layout.
            return displayOptions != null && displayOptions.style == DisplayOptions.Style.Rows ? R.layout.list_rows_cell : R.layout.grid_item;
        }

        protected int getCellWidth()
        {
            return cellWidth;
        }

        /**
         * Sizes the indicator, thumbnail and thumbnail shadow to the thumbnail size once, at
         * creation; later size changes only reach cells that are created afterwards.
         */
        protected View createCellView()
        {
            // Get the view to inflate from its layout file.
            View cell = ViewUtils.inflate(getCellLayoutResourceId(), null, getContext());

            int height = getThumbnailHeight();
            int width = getThumbnailWidth();

            setChildSize(cell, R.id.row_indicator, width, height);
            setChildSize(cell, R.id.row_thumbnail, width, height);
            setChildSize(cell, R.id.row_thumbnail_shadow, width, height);

            return cell;
        }

        /**
         * Missing child views are skipped; the child's existing layout params object is changed in
         * place without calling setLayoutParams.
         */
        protected void setChildSize(View row, int viewId, int width, int height)
        {
            View child = row.findViewById(viewId);
            if (child != null)
            {
                ViewGroup.LayoutParams lp = child.getLayoutParams();
                lp.width = width;
                lp.height = height;
            }
        }

        /**
         * Grid and Stacked divide the cell width by the indicator aspect ratio, e.g. 486 / 1.78 =
         * 273. Rows take the item height minus the content margin above and below. Neither branch
         * calls back into the branch of computeItemHeight that calls this method, so the two never
         * recurse.
         */
        @Override
        protected int getThumbnailHeight()
        {
            if (displayOptions == null)
                return 0;

            int height = 0;

            switch (displayOptions.style)
            {
                case Grid:
                    // fall-through
                case Stacked:
                    height = (int)(getCellWidth() / displayOptions.itemOptions.indicatorAspectRatio);
                    break;
                default:
                    height = computeItemHeight();
                    height -= getDimensionPixels(R.dimen.list_rows_cell_content_margin) * 2;
                    break;
            }

            return height;
        }

        @Override
        protected int getThumbnailWidth()
        {
            if (displayOptions == null)
                return 0;

            int width = 0;

            if (displayOptions.style == DisplayOptions.Style.Rows)
            {
                // constrain indicator width (instead of height)
                width = (int)(getThumbnailHeight() * displayOptions.itemOptions.indicatorAspectRatio);
                float ratio = (float)width / getCellWidth();
                if (ratio > 0.5f)
                    width = (int)(getCellWidth() * 0.5f);
            }
            else
            {
                width = getCellWidth();
            }

            return width;
        }

        /**
         * Requires displayOptions to be set. Example: a 1080px container, contentWidthRatio 0.9
         * and maxWidth 200dp at density 3 (600px) give available width 972 and ceil(1.62) = 2
         * columns. Each cell is 486, the space to fill is 108 and the spacing is (108/3)/2 = 18.
         * That meets the threshold of 3 × 3 = 9, so it is kept.
         */
        protected void updateLayoutMetrics()
        {
            int availWidth = (int)(((float)containerWidth) * displayOptions.contentWidthRatio);
            int cellMaxWidth = ViewUtils.dpToPx(displayOptions.itemOptions.maxWidth);
            int colCount = (int) Math.ceil((double)availWidth / (double)cellMaxWidth);
            columnCount = colCount;

            float originalCellWidth = (float)availWidth / (float)colCount;
            // colCount × originalCellWidth equals availWidth up to float rounding, so this is the
            // width outside the content ratio; at a ratio of 1 it is 0 and no spacing results.
            int spaceToFill = (int)(containerWidth - colCount * originalCellWidth);
            cellSpacing = (spaceToFill / (colCount + 1)) / 2;
            // Spacing below (columns + 1) dp is dropped. Without spacing the cell width is rounded
            // up rather than truncated.
            if (cellSpacing < (colCount + 1) * getContext().getResources().getDisplayMetrics().density)
                cellSpacing = 0;

            if (cellSpacing > 0)
                cellWidth = (int)originalCellWidth;
            else
                cellWidth = (int)Math.ceil(originalCellWidth);

            // choose an indicator aspect ratio based on container aspect ratio as fallback
            if (displayOptions.isXMLFallbackEnabledForIndicatorAspectRatio)
            {
                // When enabled, this overwrites the item aspect ratio in the shared options
                // object: 1.78 when DeviceUtils reports landscape for the container width and
                // display height, otherwise 1.0.
                float displayAspectRatio = DeviceUtils.isLandscape(containerWidth, DeviceUtils.getDisplayMetrics().heightPixels) ? 1.78f : 1.0f;
                displayOptions.itemOptions.indicatorAspectRatio = displayAspectRatio;
            }

            // Text sizes depend on the cell width computed above, so this runs last.
            updateTextSizes();
        }

        @Override
        protected boolean topMarginViewEnabled()
        {
            // A top margin row exists only when there is spacing; its minimum height is 2 ×
            // cellSpacing, the same as the left edge inset.
            return cellSpacing > 0;
        }

        @Override
        protected View createTopMarginView(ViewGroup parent)
        {
            View v = super.createTopMarginView(parent);
            v.setMinimumHeight(cellSpacing * 2);
            return v;
        }

        @Override
        protected boolean shouldShowIndicator(SortType sortType)
        {
            // Grid and Stacked show the indicator even when the base class would not; Rows and the
            // no-options case keep the base decision.
            boolean shouldShow = super.shouldShowIndicator(sortType);

            if (!shouldShow)
            {
                if (displayOptions == null || (displayOptions.style != DisplayOptions.Style.Grid && displayOptions.style != DisplayOptions.Style.Stacked))
                    shouldShow = false;
                else
                    shouldShow = true;
            }

            return shouldShow;
        }

        @Override
        protected boolean isIndicatorVisible(SortType sortType)
        {
            // Date and position indicators are hidden in Stacked style. A NONE sort shows the
            // indicator only in Rows style. Every other sort type is visible, and without options
            // all are visible.
            boolean isVisible = true;

            switch (sortType)
            {
                case DATE:
                    // fall-through
                case POSITION:
                    isVisible = displayOptions == null || displayOptions.style != DisplayOptions.Style.Stacked;
                    break;
                case NONE:
                    isVisible = displayOptions == null || displayOptions.style == DisplayOptions.Style.Rows;
                    break;
                default:
                    break;
            }

            return isVisible;
        }

        /**
         * Field initializers run after the base constructor and before this class's constructor
         * body, so this decoration already exists when the constructor calls updateDisplayOptions.
         * One instance is reused; updateDisplayOptions removes all decorations before adding it
         * again.
         */
        RecyclerView.ItemDecoration itemDecoration = new RecyclerView.ItemDecoration()
        {
            // One layered separator drawable is shared by all rows; its first layer's stroke and
            // its bounds are reset before each draw.
            private LayerDrawable separatorDrawable = (LayerDrawable)ContextCompat.getDrawable(TheChurchApp.getAppContext(), R.drawable.item_separator_border);

            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
            {
                int childIndex = parent.getChildAdapterPosition(view);
                // Positions before itemIndexOffset, and RecyclerView.NO_POSITION (-1), give
                // negative indices and get no offsets; the footer, when enabled, also gets none.
                int itemIndex = childIndex - itemIndexOffset();
                if (itemIndex >= 0 && (!footerViewEnabled() || childIndex != getItemCount() - 1))
                {
                    int left = cellSpacing;
                    int right = cellSpacing;

                    // With 2 columns and spacing 18, column 0 gets left 36 and right 18, and
                    // column 1 gets left 18 and right 0, so the inner gap (18 + 18) equals the
                    // left edge inset of 36.
                    if (itemIndex % columnCount == 0)
                        left *= 2;

                    if ((itemIndex % columnCount) >= (columnCount - 1))
                        right = 0;

                    outRect.left = left;
                    outRect.right = right;
                }
            }

            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state)
            {
                // In Rows style only, draws a 1dp border in the theme's block colour around each
                // attached child, extended 1dp to the left for the first column. The indices here
                // are child indices among attached views, offset by itemIndexOffset, with the last
                // child skipped when a footer is enabled.
                if (displayOptions != null && displayOptions.style == DisplayOptions.Style.Rows)
                {
                    int startChildIndex = itemIndexOffset();
                    int endChildIndex = parent.getChildCount() - 1;
                    if (footerViewEnabled())
                        endChildIndex--;

                    for (int childIndex = startChildIndex; childIndex <= endChildIndex; childIndex++)
                    {
                        View child = parent.getChildAt(childIndex);
                        int itemIndex = childIndex - itemIndexOffset();
                        int left = child.getLeft();
                        if (itemIndex % columnCount == 0)
                            left -= ViewUtils.dpToPx(1.0);
                        int top = child.getTop();
                        int right = child.getRight();
                        int bottom = child.getBottom();

                        ColorPalette palette = displayOptions.getPalette("theme");

                        int strokeColor = ColorUtil.parseColorOrDefault(palette.block);
                        GradientDrawable drawable = (GradientDrawable)separatorDrawable.getDrawable(0);
                        drawable.setStroke(ViewUtils.dpToPx(1.0), strokeColor);
                        separatorDrawable.setBounds(left, top, right, bottom);
                        separatorDrawable.draw(c);
                    }
                }
            }
        };

        /**
         * Without a RecyclerView nothing is stored, not even the options. displayOptions must not
         * be null: updateLayoutMetrics and the equality check below both dereference it.
         */
        public void updateDisplayOptions(ListDisplayOptions displayOptions, RecyclerView recyclerView)
        {
            if (recyclerView == null)
                return;

            ListDisplayOptions oldDisplayOptions = this.displayOptions;
            this.displayOptions = displayOptions;

            int oldWidth = containerWidth;
            // Rotation changes this width, which forces the full adapter reset at the end.
            containerWidth = DeviceUtils.getDisplayMetrics().widthPixels;

            updateLayoutMetrics();

            // Removing every decoration first keeps repeated calls from stacking the spacing.
            while (recyclerView.getItemDecorationCount() > 0)
                recyclerView.removeItemDecorationAt(0);
            recyclerView.addItemDecoration(itemDecoration);

            // The span lookup reaches the adapter and layout manager through weak references and
            // returns a span of 0 once either has been collected.
            final WeakReference<GridCellAdapter> adapterRef = new WeakReference<>(this);
            // A new layout manager is created on every call so its span count matches the newly
            // computed column count.
            final GridLayoutManager llm = new GridLayoutManager(getContext(), columnCount);
            final WeakReference<GridLayoutManager> llmRef = new WeakReference<>(llm);
            final GridLayoutManager.SpanSizeLookup gridSpanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {

                    GridCellAdapter adapter = adapterRef.get();
                    if (adapter == null)
                        return 0;

                    GridLayoutManager lm = llmRef.get();
                    if (lm == null)
                        return 0;

                    // these view types span the full row
                    int viewType = adapter.getItemViewType(position);
                    // Header, top margin and footer rows span all columns; data items take one
                    // column each.
                    switch (viewType)
                    {
                        case VIEW_TYPE_HEADER:
                            return lm.getSpanCount();
                        case VIEW_TYPE_TOP_MARGIN:
                            return lm.getSpanCount();
                        case VIEW_TYPE_FOOTER:
                            return lm.getSpanCount();
                        default:
                            return 1;
                    }
                }
            };
            llm.setSpanSizeLookup(gridSpanSizeLookup);

            recyclerView.setLayoutManager(llm);

            // Cell sizes are fixed when item views are created, so a width or options change sets
            // the adapter again rather than calling notifyDataSetChanged, which would rebind
            // existing views at their old sizes.
            boolean containerWidthChanged = oldWidth != containerWidth;
            boolean displayOPtionsChanged = !displayOptions.equals(oldDisplayOptions);

            if (containerWidthChanged || displayOPtionsChanged)
                recyclerView.setAdapter(this);
            else
                notifyDataSetChanged();
        }

        @Override
        protected void bindItemView(int position, View itemView, T item)
        {
            // Items that are not TableRows are skipped. The row bound here is the cell inside the
            // container from createItemView. The base class binds it first, and bindRowColors then
            // applies theme colours and text placement on top.
            if (!(item instanceof TableRow))
                return;

            View row = ((ViewGroup)itemView).getChildAt(0);
            TableRow cellObject = (TableRow)item;

            boolean hasValue = cellObject != null;
            ViewUtils.setVisible(row.findViewById(R.id.row_container), hasValue);

            super.bindItemView(position, row, item);

            bindRowColors(row, cellObject);

            row.setEnabled(true);
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType)
        {
            // Get the view to inflate from its layout file.
            final ViewGroup itemView = (ViewGroup)ViewUtils.inflate(getItemLayoutResourceId(), null, getContext());

            ViewGroup cell = (ViewGroup)createCellView();
            // The cell is added at the current cell width and item height, and its corner radius
            // and selection tint are applied only here; later option changes reach them only
            // through newly created views.
            itemView.addView(cell, getCellWidth(), computeItemHeight());

            applyIndicatorRadius(cell);
            applySelectionTint(cell);

            return itemView;
        }

        @Override
        protected int getLogoLoaderId()
        {
            // Logos are loaded into the indicator view.
            return R.id.row_indicator;
        }
    }
