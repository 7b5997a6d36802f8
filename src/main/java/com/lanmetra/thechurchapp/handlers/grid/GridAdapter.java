/*
 * Generic RecyclerView adapter that lays items out in a grid. The column count comes from the
 * display width, the content width ratio and the item maximum width in ListDisplayOptions. The
 * constructor runs updateLayout, which installs a GridLayoutManager, so creating the adapter
 * replaces that list's layout manager. Adapter positions include the header row when one shows,
 * and itemIndexOffset converts them to item indexes for binding, view types and span sizes. Edit
 * mode means only that an action mode is held; the selection is a parallel list of flags indexed
 * by item.
 */
package com.lanmetra.thechurchapp.handlers.grid;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.dataObjects.ListDisplayOptions;
import com.lanmetra.thechurchapp.s_BCR84X.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ColorUtil;
import com.lanmetra.util.DeviceUtils;
import com.lanmetra.util.ViewUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A multi-column RecyclerView adapter sized from ListDisplayOptions, with a selection ("edit")
 * mode: one selection flag per item, and an action mode that is open while items are selected.
 * An optional header takes the first, full-width row.
 */
public class GridAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * The span lookup gives header rows every column and item rows one.
	 */
	protected static final int VIEW_TYPE_ITEM = 0;
	protected static final int VIEW_TYPE_HEADER = 1;

	private final Context context;
	private final View.OnClickListener onItemClickListener;
	private final RecyclerView recyclerView;
	/**
	 * Never null: the constructor replaces a null list with an empty one.
	 */
	private List<T> items;
	private Header header;

	public ListDisplayOptions displayOptions;
	protected RequestManager requestManager;

	/**
	 * One flag per item (without the header row), true when the item is selected.
	 */
	protected List<Boolean> selectionStates = new ArrayList<Boolean>();

	/**
	 * The action mode shown while items are selected; null outside edit mode.
	 */
	protected ActionMode actionMode = null;

	/**
	 * At least 1 after updateLayout, so the cell width division never divides by zero.
	 */
	protected int columnCount = 1;
	/**
	 * Pixel width of one column: the available width divided by columnCount.
	 */
	private int cellWidth = 0;

	public GridAdapter(Context context, RecyclerView recyclerView, View.OnClickListener onItemClickListener, ListDisplayOptions displayOptions, RequestManager requestManager, List<T> items, Header header) {
		super();
		this.context = context;
		this.recyclerView = recyclerView;
		this.onItemClickListener = onItemClickListener;
		this.displayOptions = displayOptions;
		this.requestManager = requestManager;
		this.items = items != null ? items : new ArrayList<T>();
		this.header = header;
		updateLayout();
	}

	public Context getContext() {
		return context;
	}

	protected View.OnClickListener getOnItemClickListener() {
		return onItemClickListener;
	}

	protected int getLayoutResId() {
		return R.layout.grid_item;
	}

	public T getItem(int position) {
		// Out-of-range indexes give null instead of throwing.
		return (position >= 0 && position < items.size()) ? items.get(position) : null;
	}

	/**
	 * Rows before the first item: 1 with a visible header, else 0.
	 */
	protected int itemIndexOffset() {
		// A header with style NONE takes no row, the same as no header.
		return (header != null && header.getStyle() != Header.HeaderStyle.NONE) ? 1 : 0;
	}

	@Override
	public int getItemCount() {
		// Ten items with a visible header make 11 rows, row 0 being the header.
		return items.size() + itemIndexOffset();
	}

	@Override
	public int getItemViewType(int position) {
		return (position < itemIndexOffset()) ? VIEW_TYPE_HEADER : VIEW_TYPE_ITEM;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// The header row is a bare empty View; only item rows inflate the item layout.
		View view = viewType == VIEW_TYPE_HEADER ? new View(getContext()) : createItemView();
		return new RecyclerView.ViewHolder(view) { };
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		int itemPosition = position - itemIndexOffset();
		// The header row maps to item -1 and is never bound; with a header, row 3 binds item 2.
		if (itemPosition >= 0) {
			bindItemView(itemPosition, holder, getItem(itemPosition));
		}
	}

	/**
	 * Binds one item: tapping opens it through the item click listener, and its selection state is
	 * shown as the view's selected state.
	 */
	protected void bindItemView(int position, RecyclerView.ViewHolder viewHolder, T item) {
		View itemView = viewHolder.itemView;
		itemView.setTag(item);
		itemView.setOnClickListener(getOnItemClickListener());
		// The bounds check lets binding run before initSelectionStates or after items outgrow the
		// flags; a missing flag counts as unselected.
		itemView.setSelected(position < selectionStates.size() && selectionStates.get(position));
	}

	/**
	 * Inflates an item view of {@link #getLayoutResId()}, as high as {@link #getItemHeight()}.
	 */
	protected View createItemView() {
		// With attachToRoot false, the RecyclerView only supplies layout params. Without a
		// RecyclerView no params are made, and the fallback below creates them.
		View view = LayoutInflater.from(getContext()).inflate(getLayoutResId(), recyclerView, false);
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (params == null) {
			params = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		int itemHeight = getItemHeight();
		if (itemHeight > 0) {
			params.height = itemHeight;
		}
		view.setLayoutParams(params);
		return view;
	}

	/**
	 * Sets the size of the child view with the given id, if there is one.
	 */
	protected void setViewSize(View parent, int id, int width, int height) {
		View view = parent != null ? parent.findViewById(id) : null;
		if (view == null) {
			return;
		}
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (params == null) {
			params = new ViewGroup.LayoutParams(width, height);
		} else {
			params.width = width;
			params.height = height;
		}
		view.setLayoutParams(params);
	}

	/**
	 * Recomputes the column count and cell width from the display width and the display options,
	 * and gives the list a grid layout with that many columns (the header spans all of them).
	 */
	protected void updateLayout() {
		int containerWidth = DeviceUtils.getDisplayMetrics().widthPixels;
		float widthRatio = (displayOptions != null && displayOptions.contentWidthRatio > 0f) ? displayOptions.contentWidthRatio : 1f;
		// No options, or a ratio of 0 or less, means the full width; 0.5 on a 1080 px display
		// leaves 540 px.
		int availWidth = (int) (containerWidth * widthRatio);

		int columns = 1;
		if (displayOptions != null && displayOptions.itemOptions != null && displayOptions.itemOptions.maxWidth > 0) {
			int cellMaxWidth = ViewUtils.dpToPx(displayOptions.itemOptions.maxWidth);
			// The ceiling gives enough columns that no cell exceeds the maximum: 1080 px available
			// and a maximum of 480 px after dpToPx give ceil(2.25) = 3 columns of 1080 / 3 = 360
			// px each.
			columns = Math.max(1, (int) Math.ceil((double) availWidth / (double) cellMaxWidth));
		}
		columnCount = columns;
		cellWidth = availWidth / columnCount;

		if (recyclerView != null) {
			GridLayoutManager layoutManager = new GridLayoutManager(getContext(), columnCount);
			// The lookup captures this value, so it always matches the span count of the manager
			// it belongs to.
			final int spanCount = columnCount;
			layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
				@Override
				public int getSpanSize(int position) {
					return getItemViewType(position) == VIEW_TYPE_HEADER ? spanCount : 1;
				}
			});
			// The new manager replaces any the list had, such as the LinearLayoutManager that
			// HandlerListFragment installs.
			recyclerView.setLayoutManager(layoutManager);
		}
	}

	/**
	 * Height of an item view; 0 or less keeps the layout's own height.
	 */
	protected int getItemHeight() {
		return 0;
	}

	/**
	 * Width of an item's artwork: the cell width in a grid, square with the content height in rows.
	 */
	protected int getContentWidth() {
		if (displayOptions != null && displayOptions.style == DisplayOptions.Style.Rows) {
			return getContentHeight();
		}
		return cellWidth;
	}

	/**
	 * Height of an item's artwork: square with the cell in a grid, the row thumbnail height in rows.
	 */
	protected int getContentHeight() {
		if (displayOptions != null && displayOptions.style == DisplayOptions.Style.Rows) {
			return getDimensionPixelSize(R.dimen.table_row_thumbnail_height);
		}
		return cellWidth;
	}

	protected int getDimensionPixelSize(int id) {
		return getContext().getResources().getDimensionPixelSize(id);
	}

	/**
	 * Background colour of selected items: the theme accent at 20% opacity.
	 */
	protected int getSelectionColor() {
		// Palette from the display options first, then the app theme palette; with neither, null
		// goes to parseColorOrDefault.
		ColorPalette palette = displayOptions != null ? displayOptions.getPalette(DisplayOptions.KEY_THEME) : null;
		if (palette == null) {
			palette = ApplicationInstance.getThemePalette();
		}
		return ColorUtil.withAlpha(ColorUtil.parseColorOrDefault(palette != null ? palette.primaryAccent : null), 0.2f);
	}

	public boolean isInEditMode() {
		return actionMode != null;
	}

	/**
	 * Resets the selection to count unselected items.
	 */
	protected void initSelectionStates(int count) {
		// The array of count nulls sizes the list in one step, and the fill turns every entry into
		// FALSE. Wrapping in an ArrayList keeps the list growable, and a negative count gives an
		// empty list.
		selectionStates = new ArrayList<Boolean>(Arrays.asList(new Boolean[Math.max(0, count)]));
		Collections.fill(selectionStates, Boolean.FALSE);
	}

	public int getSelectedCount() {
		int count = 0;
		for (Boolean selected : selectionStates) {
			// Null flags are skipped, so unboxing cannot fail.
			if (selected != null && selected) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Leaves edit mode: clears the selection and finishes the action mode.
	 */
	public void endSelection() {
		// Flags are reset in place, so the list keeps its size and stays aligned with the items.
		Collections.fill(selectionStates, Boolean.FALSE);
		if (actionMode != null) {
			// cleared first, so code run by finish() already sees the adapter out of edit mode
			ActionMode mode = actionMode;
			actionMode = null;
			mode.finish();
		}
		// A full refresh, so every bound view drops its selected state.
		notifyDataSetChanged();
	}
}
