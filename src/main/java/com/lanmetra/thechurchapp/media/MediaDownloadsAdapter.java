/*
 * Shows the downloaded items held by PlaylistLibrary as rows or grid cells. Each row gets artwork,
 * listen and download progress, text, a selection tint and a now-playing marker. A long press
 * selects rows and opens a support action mode whose callback deletes or shares them. Each row's
 * menu button opens a bottom sheet with cancel, delete or share for that one item; in edit mode
 * the button becomes a gripper that starts an ItemTouchHelper drag. selectionStates is indexed by
 * library position, while adapter positions are shifted by itemIndexOffset(), so every method
 * converts between the two.
 */
package com.lanmetra.thechurchapp.media;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.dataObjects.ListDisplayOptions;
import com.lanmetra.thechurchapp.handlers.grid.GridAdapter;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistLibrary;
import com.lanmetra.thechurchapp.s_BCR84X.R;
import com.lanmetra.util.ColorUtil;
import com.lanmetra.util.FormatUtil;
import com.lanmetra.util.Analytics;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.util.PlaceholderUtils;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.UrlUtils;
import com.lanmetra.util.SharingData;
import com.lanmetra.widgets.FadingTextView;
import com.lanmetra.widgets.PopupItem;
import com.lanmetra.widgets.BottomSheetListDialog;

import com.bumptech.glide.load.engine.GlideException;

import com.lanmetra.util.ImageLoader;
import com.bumptech.glide.RequestManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import com.bumptech.glide.request.target.Target;

/**
 * Acts as its own bottom-sheet click listener and as the long-click and touch listener for every
 * bound row.
 */
public class MediaDownloadsAdapter
extends GridAdapter<PlaylistItem>
implements BottomSheetListDialog.ItemClickListener, View.OnLongClickListener, View.OnTouchListener {
    /**
     * Logged once when a first selection starts the action mode.
     */
    private static final String EDIT_MODE_ANALYTIC_EVENT = "media_download_edit_mode_started";
    /**
     * Logged from the gripper's touch listener just before a drag is started.
     */
    private static final String DRAG_DROP_ANALYTIC_EVENT = "media_download_drag_drop_started";
    /**
     * Created on first use in showActionMenu, then cleared and reused for each later menu.
     */
    private BottomSheetListDialog actionMenu;
    /**
     * True from a row's ACTION_DOWN until its UP or CANCEL; refreshItems does nothing while it is
     * set, so a rebind cannot interrupt a touch.
     */
    private boolean dragging = false;
    /**
     * The item whose menu button was tapped last; onItemSelected acts on it.
     */
    private PlaylistItem selectedItem = null;
    /**
     * Created and attached in the constructor; the gripper's touch listener calls startDrag on it.
     */
    private ItemTouchHelper itemTouchHelper = null;

    /**
     * Drag directions start as up and down and no swipe directions are given, so rows can be
     * dragged but not swiped away; updateDragFlags widens the directions when there is more than
     * one column.
     */
    ItemTouchHelper.SimpleCallback dragCallback = new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0){

        // The swipe directions passed to the callback are zero, so there is nothing to do here.
        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
        }

        // Returns false, so long presses stay free for selection and a drag starts only through
        // startDrag from the gripper.
        @Override
        public boolean isLongPressDragEnabled() {
            return false;
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            // Both positions are adapter positions, which count itemIndexOffset() leading rows
            // before the library items.
            int fromPosition = viewHolder.getAdapterPosition();
            int toPosition = target.getAdapterPosition();
            int itemIndexOffset = MediaDownloadsAdapter.this.itemIndexOffset();
            // A move onto or from the leading rows is refused by returning false. Example with
            // offset 1: dragging adapter row 3 onto row 2 moves library item 2 to index 1, moves
            // its selection flag the same way, and reports notifyItemMoved(3, 2).
            if (fromPosition >= itemIndexOffset && toPosition >= itemIndexOffset) {
                fromPosition -= itemIndexOffset;
                toPosition -= itemIndexOffset;
                PlaylistLibrary.moveItem(fromPosition, toPosition);
                // Runs after the library reorder so the playback queue follows the new order.
                PlaybackController.updateQueue();
                // Remove-then-insert keeps the list size unchanged and keeps each selection flag
                // with its item.
                Boolean item = MediaDownloadsAdapter.this.selectionStates.remove(fromPosition);
                MediaDownloadsAdapter.this.selectionStates.add(toPosition, item);
                // The += turns the library indices back into adapter positions before notifying.
                recyclerView.getAdapter().notifyItemMoved(fromPosition += itemIndexOffset, toPosition += itemIndexOffset);
                return true;
            }
            return false;
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Drops the lifted row back to zero elevation once the drag ends.
            super.clearView(recyclerView, viewHolder);
            ViewCompat.setElevation(((ViewGroup)viewHolder.itemView).getChildAt(0), 0.0f);
        }

        @Override
        public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            if (isCurrentlyActive) {
                // Raises the row's first child by 16dp while the user holds it, so it draws above
                // its neighbours.
                ViewCompat.setElevation(((ViewGroup)viewHolder.itemView).getChildAt(0), ViewUtils.dpToPx(16.0));
            }
        }
    };

    /**
     * The dragCallback field initializer runs only after super() returns, so any updateDragFlags
     * call made before then sees null; updateDragFlags checks for this. The final updateDragFlags
     * call sets the directions for the current column count.
     */
    public MediaDownloadsAdapter(Context context, RecyclerView drawerView, View.OnClickListener listener, ListDisplayOptions displayOptions, RequestManager imageRequestManager, List<PlaylistItem> items) {
        super(context, drawerView, listener, displayOptions, imageRequestManager, items, null);
        this.initSelectionStates(items.size());
        this.itemTouchHelper = new ItemTouchHelper(this.dragCallback);
        this.itemTouchHelper.attachToRecyclerView(drawerView);
        this.updateDragFlags();
    }

    /**
     * For the blurred background layer: a failed load leaves a solid indicator color behind the
     * view, and a successful one clears it. Returning false lets Glide go on to update the target
     * as usual.
     */
    private RequestListener<Drawable> createBackgroundRequestListener() {
        return new RequestListener<Drawable>(){

            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                if (target instanceof com.bumptech.glide.request.target.ImageViewTarget) {
                    ((com.bumptech.glide.request.target.ImageViewTarget)target).getView().setBackgroundColor(ContextCompat.getColor(MediaDownloadsAdapter.this.getContext(), R.color.media_downloads_item_indicator_background));
                }
                return false;
            }

            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                if (target instanceof com.bumptech.glide.request.target.ImageViewTarget) {
                    ((com.bumptech.glide.request.target.ImageViewTarget)target).getView().setBackgroundResource(0);
                }
                return false;
            }
        };
    }

    /**
     * For the foreground artwork: a failed load hides the image and shows the placeholder in the
     * parent view, and a successful load does the reverse.
     */
    private RequestListener<Drawable> createArtworkRequestListener() {
        return new RequestListener<Drawable>(){

            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                if (target instanceof com.bumptech.glide.request.target.ImageViewTarget) {
                    View containerView = ((com.bumptech.glide.request.target.ImageViewTarget)target).getView();
                    containerView.setVisibility(View.INVISIBLE);
                    // The image view's parent is treated as the container that holds the
                    // placeholder.
                    View otherContainerView = (View)containerView.getParent();
                    PlaceholderUtils.setPlaceholderVisibility(otherContainerView, View.VISIBLE);
                }
                return false;
            }

            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                if (target instanceof com.bumptech.glide.request.target.ImageViewTarget) {
                    View containerView = ((com.bumptech.glide.request.target.ImageViewTarget)target).getView();
                    containerView.setVisibility(View.VISIBLE);
                    View otherContainerView = (View)containerView.getParent();
                    PlaceholderUtils.setPlaceholderVisibility(otherContainerView, View.GONE);
                }
                return false;
            }
        };
    }

    /**
     * Finds the first true flag and uses that index in PlaylistLibrary.getItems(); this depends on
     * selectionStates staying aligned with the library order.
     */
    private PlaylistItem getFirstSelectedItem() {
        int firstSelectedIndex = -1;
        for (int i = 0; i < this.selectionStates.size(); ++i) {
            if (this.selectionStates.get(i).booleanValue()) {
                firstSelectedIndex = i;
                break;
            }
        }
        List<PlaylistItem> targetList = PlaylistLibrary.getItems();
        PlaylistItem firstSelectedItem = targetList.get(firstSelectedIndex);
        return firstSelectedItem;
    }

    /**
     * Uses the image view with the given id inside containerView and returns if it is absent. A
     * url that names an existing file is loaded as a File, and any other value as the string.
     */
    private void loadArtwork(int imageViewId, View containerView, String url, RequestListener<Drawable> listener, boolean isBackground) {
        Object urlToLoad = url;
        ImageView artworkImageView = (ImageView)containerView.findViewById(imageViewId);
        if (artworkImageView == null) {
            return;
        }
        if (url != null) {
            Object localFile = new File(url);
            if (((File)localFile).exists()) {
                urlToLoad = localFile;
            }
            RequestOptions defaultOptions = new RequestOptions();
            // Only the background layer is blurred, on top of ImageLoader's default options; the
            // foreground uses plain RequestOptions.
            RequestOptions options = isBackground ? ImageLoader.defaultOptions().transform(new com.lanmetra.util.glide.BlurTransform(this.getContext(), 8, 15)) : defaultOptions;
            ImageLoader.load(urlToLoad, this.requestManager, options, null).listener(listener).into(artworkImageView);
        } else {
            // With no url, clearing the request keeps a recycled view from showing a previous
            // item's artwork or finishing an old load into it.
            this.requestManager.clear(artworkImageView);
            artworkImageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The icon and behavior follow isInEditMode(): outside edit mode a tap opens the action sheet,
     * and in edit mode a touch starts a drag. The listeners reach the adapter through a
     * WeakReference and do nothing once it has been cleared.
     */
    private void bindMenuButton(RecyclerView.ViewHolder viewHolder, PlaylistItem item) {
        View view = viewHolder != null ? viewHolder.itemView : null;
        if (view == null) return;
        if (item == null) {
            return;
        }
        ImageButton imageButton = (ImageButton)view.findViewById(R.id.item_action_menu_button);
        if (imageButton == null) {
            return;
        }
        int drawableId = this.isInEditMode() ? R.drawable.button_gripper : R.drawable.button_actionmenu;
        int padding = ViewUtils.dpToPx(0.0);
        imageButton.setPadding(padding, 0, padding, 0);
        imageButton.setImageDrawable(androidx.appcompat.content.res.AppCompatResources.getDrawable(this.getContext(), drawableId));
        final WeakReference<MediaDownloadsAdapter> adapterRef = new WeakReference<MediaDownloadsAdapter>(this);
        imageButton.setOnClickListener(new View.OnClickListener(){

            public void onClick(View v) {
                MediaDownloadsAdapter adapter = adapterRef.get();
                if (adapter != null && !adapter.isInEditMode()) {
                    // Set before showActionMenu, because that method builds its entries from
                    // selectedItem.
                    adapter.selectedItem = item;
                    adapter.showActionMenu();
                    if (adapter.actionMenu != null) {
                        adapter.actionMenu.show();
                    }
                }
            }
        });
        imageButton.setOnTouchListener(new View.OnTouchListener(){

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                MediaDownloadsAdapter adapter = adapterRef.get();
                if (adapter != null && adapter.isInEditMode() && viewHolder != null) {
                    Analytics.INSTANCE.logAnalyticsEvent(DRAG_DROP_ANALYTIC_EVENT, null);
                    adapter.itemTouchHelper.startDrag(viewHolder);
                }
                // Returns false so the button still receives its normal touch handling.
                return false;
            }
        });
    }

    /**
     * Shares the first selected item through a system chooser; it stops quietly if there is no
     * saved sharing data or the data has no content.
     */
    private void shareSelectedItem() {
        PlaylistItem firstSelectedItem = this.getFirstSelectedItem();
        if (firstSelectedItem == null) return;
        SharingData sharingData = PlaylistLibrary.getSavedSharingData(PlaylistLibrary.getSharingDataKey(firstSelectedItem));
        if (sharingData == null) return;
        if (!sharingData.hasContent()) return;
        Intent shareIntent = Intent.createChooser(sharingData.toShareIntent(), "Share via");
        this.getContext().startActivity(shareIntent);
    }

    /**
     * Rebuilds the sheet for selectedItem: Cancel while the download is unfinished, and Delete
     * plus an optional Share once it is complete. With no selected item the sheet is left empty.
     * The caller shows it.
     */
    private void showActionMenu() {
        if (this.actionMenu != null) {
            this.actionMenu.dismiss();
            this.actionMenu.clearItems();
        } else {
            this.actionMenu = new BottomSheetListDialog(this.getContext());
            this.actionMenu.setClickListener(this);
        }
        if (this.selectedItem == null) {
            return;
        }
        if (this.selectedItem.downloadState != PlaylistItem.DownloadState.DOWNLOAD_COMPLETE) {
            this.actionMenu.addItem(new PopupItem(R.id.menuitem_cancel, R.string.nowplaying_download_cancel, R.drawable.icon_actionmenu_cancel, true));
        } else {
            this.actionMenu.addItem(new PopupItem(R.id.menuitem_delete, R.string.button_delete, R.drawable.icon_actionmenu_delete, true));
            SharingData selectedSharingData = PlaylistLibrary.getSavedSharingData(PlaylistLibrary.getSharingDataKey(this.selectedItem));
            if (selectedSharingData != null && selectedSharingData.hasContent()) {
                this.actionMenu.addItem(new PopupItem(R.id.menuitem_share, R.string.button_share, R.drawable.icon_actionmenu_share, true));
            }
        }
    }

    /**
     * While the download is unfinished the placeholder is forced visible. The same url then feeds
     * both the blurred background and the foreground image.
     */
    private void bindArtwork(View view, PlaylistItem item, boolean isLoading) {
        PlaceholderUtils.bindPlaceholder(this.requestManager, view, super.getContentWidth(), super.getContentHeight());
        if (isLoading) {
            PlaceholderUtils.setPlaceholderVisibility(view, View.VISIBLE);
        }
        String url = UrlUtils.resolveUrl(item.getAlbumArtUrl(), null);
        // Falls back to the item's album art source when the resolved url is null or empty.
        if (!StringUtils.isNotEmpty(url)) {
            url = item.getAlbumArtSource();
        }
        this.loadArtwork(R.id.item_albumart_background, view, url, this.createBackgroundRequestListener(), true);
        this.loadArtwork(R.id.item_albumart, view, url, this.createArtworkRequestListener(), false);
        View newItemView = view.findViewById(R.id.item_newitem_indicator);
        ViewUtils.setVisible(newItemView, item.isNew());
    }

    /**
     * Runs from the constructor and from updateLayout, so a change in column count updates the
     * drag directions.
     */
    private void updateDragFlags() {
        if (this.dragCallback != null) {
            // Items can also be moved sideways when laid out in more than one column
            this.dragCallback.setDefaultDragDirs(this.columnCount > 1 ? ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.START | ItemTouchHelper.END : ItemTouchHelper.UP | ItemTouchHelper.DOWN);
        }
    }

    /**
     * The marker is tinted a fixed gray and shown only when the playback controller reports this
     * item as current.
     */
    private void bindPlayingIndicator(View view, PlaylistItem item) {
        View playingIndicator = view.findViewById(R.id.item_playing_indicator);
        ViewUtils.setTint(playingIndicator, ColorUtil.parseColorOrDefault("#7E7F82"));
        playingIndicator.setVisibility(PlaybackController.getInstance().matchesCurrent(item) ? View.VISIBLE : View.GONE);
    }

    /**
     * Listen progress uses the duration in seconds times 1000 as its max. Example: a duration of
     * 90.5 gives a max of 90500, and lastPlayedPosition 30000 fills a third. The download bar uses
     * byte counts cast to int, and is shown only while loading.
     */
    private void bindProgress(View view, PlaylistItem item, boolean isLoading) {
        ProgressBar listenProgress = (ProgressBar)view.findViewById(R.id.item_listen_progress);
        ProgressBar loadedProgress = (ProgressBar)view.findViewById(R.id.item_loaded_progress);
        ViewUtils.setVisible(listenProgress, item.lastPlayedPosition > 0);
        ViewUtils.setVisible(loadedProgress, isLoading);
        int dur = item.getActiveMediaItem() != null ? (int)(item.getActiveMediaItem().duration * 1000.0) : 0;
        // Both max and progress are clamped to zero or more; with no active media item the max is
        // 0.
        listenProgress.setMax(Math.max(dur, 0));
        listenProgress.setProgress(Math.max(item.lastPlayedPosition, 0));
        loadedProgress.setMax((int)item.downloadTotalBytes);
        loadedProgress.setProgress((int)item.downloadBytesComplete);
    }

    /**
     * The flag is looked up by the item's library index; an item missing from the library counts
     * as unselected, and color 0 leaves the row transparent.
     */
    private void bindSelectionBackground(View view, PlaylistItem item) {
        View bg = view.findViewById(R.id.row_container);
        int index = PlaylistLibrary.getItems().indexOf(item);
        boolean selected = index >= 0 ? this.selectionStates.get(index) : false;
        if (bg != null) {
            bg.setBackgroundColor(selected ? this.getSelectionColor() : 0);
        }
    }

    /**
     * Up to three strings fill title, subtitle and the alternative line in order, and lines with
     * no string are given null. remove(0) consumes the list that getTextArrayForCurrentState
     * returned.
     */
    private void bindText(View view, PlaylistItem item) {
        boolean isLoading = item.downloadState != PlaylistItem.DownloadState.DOWNLOAD_COMPLETE;
        ArrayList<String> textToDisplay = item.getTextArrayForCurrentState();
        int[] arrayOfTextItemIds = new int[]{R.id.item_title, R.id.item_subtitle, R.id.item_alternative};
        for (int idIndex = 0; idIndex < arrayOfTextItemIds.length; ++idIndex) {
            ViewUtils.setText(view, arrayOfTextItemIds[idIndex], textToDisplay.size() > 0 ? textToDisplay.remove(0) : null, true);
        }
        ViewUtils.setText(view, R.id.item_duration, item.getDurationTextForCurrentState(), true);
        // While loading, the title takes the subtitle color.
        int titleColorId = isLoading ? R.color.media_downloads_item_subtitle : R.color.media_downloads_item_title;
        TextView titleTextView = (TextView)view.findViewById(R.id.item_title);
        titleTextView.setTextColor(ContextCompat.getColor(this.getContext(), titleColorId));
    }

    @Override
    protected int getSelectionColor() {
        // The palette lookup is skipped when displayOptions is null, and the null string goes to
        // parseColorOrDefault.
        String colorHexString = this.displayOptions != null ? this.displayOptions.getPalette("brand").primary : null;
        int primaryColorValue = ColorUtil.parseColorOrDefault(colorHexString);
        // The brand primary color, at 20% alpha, is used only when it is set and contrasts with
        // white; otherwise a fixed light gray is used.
        int resultColor = primaryColorValue != 0 && ColorUtil.hasEnoughContrast(primaryColorValue, Color.WHITE) ? ColorUtil.withAlpha(primaryColorValue, 0.2f) : ColorUtil.parseColorOrDefault("#EDEEF0");
        return resultColor;
    }

    @Override
    protected int getItemHeight() {
        // Row height comes from a dimension resource; getContentHeight subtracts the margins from
        // it.
        int heightInPixels = this.getDimensionPixelSize(R.dimen.nowplaying_downloads_rows_cell_height);
        return heightInPixels;
    }

    @Override
    protected View createItemView() {
        // Both artwork layers are sized to the content area, so the blurred background sits
        // exactly behind the foreground image.
        View view = super.createItemView();
        int height = this.getContentHeight();
        int width = this.getContentWidth();
        this.setViewSize(view, R.id.item_albumart, width, height);
        this.setViewSize(view, R.id.item_albumart_background, width, height);
        return view;
    }

    @Override
    protected void updateLayout() {
        // The base layout update may change the column count, so the drag directions are refreshed
        // after it.
        super.updateLayout();
        this.updateDragFlags();
    }

    @Override
    public boolean onItemSelected(BottomSheetListDialog dialog, PopupItem item) {
        // Cancel and Delete both remove selectedItem; Share opens the chooser. False is returned
        // on every path.
        if (this.selectedItem == null) {
            return false;
        }
        int itemId = item.getItemId();
        if (itemId == R.id.menuitem_cancel || itemId == R.id.menuitem_delete) {
            // deleteSelectedItems passes true and then calls notifyLibraryChanged and saveState
            // itself; here false is passed and neither call is made.
            PlaylistLibrary.deleteItem(this.selectedItem, false);
        } else if (itemId == R.id.menuitem_share) {
            SharingData sharingData = PlaylistLibrary.getSavedSharingData(PlaylistLibrary.getSharingDataKey(this.selectedItem));
            if (sharingData == null) return false;
            if (!sharingData.hasContent()) return false;
            Intent shareIntent = Intent.createChooser(sharingData.toShareIntent(), "Share via");
            this.getContext().startActivity(shareIntent);
        }
        return false;
    }

    /**
     * An empty slot hides its container and loses its long-click and touch listeners, so it cannot
     * be selected or set the dragging flag.
     */
    @Override
    protected void bindItemView(int position, RecyclerView.ViewHolder viewHolder, PlaylistItem item) {
        View itemView = viewHolder.itemView;
        View containerView = itemView.findViewById(R.id.row_container);
        ViewUtils.setVisible(containerView, item != null);
        if (item != null) {
            // The tag carries the item to toggleSelection and to the click listener.
            itemView.setTag(item);
            itemView.setOnClickListener(this.getOnItemClickListener());
            boolean isLoading = item.downloadState != PlaylistItem.DownloadState.DOWNLOAD_COMPLETE;
            itemView.setOnLongClickListener(this);
            itemView.setOnTouchListener(this);
            itemView.setContentDescription(item.title);
            this.bindMenuButton(viewHolder, item);
            this.bindArtwork(itemView, item, isLoading);
            this.bindProgress(itemView, item, isLoading);
            this.bindText(itemView, item);
            this.bindSelectionBackground(itemView, item);
            this.bindPlayingIndicator(itemView, item);
        } else {
            itemView.setOnLongClickListener(null);
            itemView.setOnTouchListener(null);
        }
    }

    /**
     * Selected items are first collected and then deleted, so the loop indexes an unchanged
     * library. Example with offset 1 and library indices 2 and 5 selected: the removals reported
     * are 2-0+1=3 and 5-1+1=5.
     */
    public void deleteSelectedItems() {
        int count = 0;
        List<PlaylistItem> items = PlaylistLibrary.getItems();
        ArrayList<PlaylistItem> itemsToDelete = new ArrayList<PlaylistItem>();
        PlaylistItem lastDeletedItem = null;
        for (int i = 0; i < items.size(); ++i) {
            if (!this.selectionStates.get(i).booleanValue()) continue;
            PlaylistItem item = items.get(i);
            itemsToDelete.add(item);
            ++count;
            lastDeletedItem = item;
            // notifyItemRemoved is given each library index shifted back by the rows already
            // removed and forward by the header offset, and notifyLibraryChanged follows after all
            // removals.
            this.notifyItemRemoved(i - (count - 1) + this.itemIndexOffset());
        }
        // Each deletion stops playback first when the item is the one currently loaded, matched by
        // identifier.
        for (PlaylistItem item : itemsToDelete) {
            PlaybackController mediaPlayback = PlaybackController.getInstance();
            if (mediaPlayback.getCurrentItem() != null) {
                String mediaPlaybackIdentifier = mediaPlayback.getCurrentItem().getIdentifier();
                String deletedItemIdentifier = item.getIdentifier();
                if (FormatUtil.equalsNullSafe(deletedItemIdentifier, mediaPlaybackIdentifier)) {
                    mediaPlayback.stopAndReset();
                }
            }
            PlaylistLibrary.deleteItem(item, true);
        }
        // Runs once, after all deletions, followed by saving state and rebuilding the queue.
        PlaylistLibrary.notifyLibraryChanged();
        PlaylistLibrary.saveState();
        PlaybackController.updateQueue();
        Resources resources = this.getContext().getResources();
        String deleteToastMessage = null;
        // One deletion names the item in the toast; several show the count. With none deleted
        // there is no toast and selection stays as it was.
        if (count == 1) {
            deleteToastMessage = String.format(resources.getString(R.string.nowplaying_downloads_delete_one), lastDeletedItem.title);
        } else if (count > 1) {
            deleteToastMessage = String.format(resources.getString(R.string.nowplaying_downloads_delete_multiple), count);
        }
        if (deleteToastMessage != null) {
            Toast t = Toast.makeText(this.getContext(), deleteToastMessage, Toast.LENGTH_SHORT);
            t.show();
            this.endSelection();
        }
    }

    /**
     * Clears the touch flag before the base class ends selection.
     */
    @Override
    public void endSelection() {
        this.dragging = false;
        super.endSelection();
    }

    /**
     * A size mismatch means selection indices no longer line up with the items, so the flags are
     * rebuilt and selection ends before the full rebind.
     */
    public void refreshItems() {
        if (this.dragging) {
            return;
        }
        if (this.selectionStates.size() != this.getItemCount()) {
            this.initSelectionStates(this.getItemCount());
            this.endSelection();
        }
        this.notifyDataSetChanged();
    }

    /**
     * Returns true to consume the press, so no click follows the selection toggle.
     */
    @Override
    public boolean onLongClick(View v) {
        this.dragging = false;
        this.toggleSelection(v);
        return true;
    }

    /**
     * Returns false so click and long-click detection still see the event.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // A long press also clears the flag.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            this.dragging = true;
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            this.dragging = false;
        }
        return false;
    }

    /**
     * Subtracts the content margin from both sides; with a 72px row and an 8px margin the content
     * is 56px.
     */
    @Override
    protected int getContentHeight() {
        int padding = this.getDimensionPixelSize(R.dimen.nowplaying_downloads_rows_cell_content_margin) * 2;
        return this.getItemHeight() - padding;
    }

    /**
     * Flips one flag by library index and repaints that row's tint. The first selection starts the
     * action mode (only when the context is a FragmentHostActivity) and rebinds all rows. Later
     * toggles invalidate the mode so its title and Share entry update, and clearing the last flag
     * ends selection.
     */
    public void toggleSelection(View view) {
        if (view == null) return;
        if (view.getTag() == null) return;
        PlaylistItem item = (PlaylistItem)view.getTag();
        List<PlaylistItem> items = PlaylistLibrary.getItems();
        int index = items.indexOf(item);
        if (index < 0) return;
        if (index >= this.selectionStates.size()) return;
        // Comparing with false inverts the stored flag.
        this.selectionStates.set(index, this.selectionStates.get(index) == false);
        this.bindSelectionBackground(view, item);
        if (this.getSelectedCount() > 0) {
            if (this.actionMode == null && this.getContext() instanceof FragmentHostActivity) {
                Analytics.INSTANCE.logAnalyticsEvent(EDIT_MODE_ANALYTIC_EVENT, null);
                FragmentHostActivity activity = (FragmentHostActivity)this.getContext();
                ActionModeCallback callback = new ActionModeCallback(this);
                this.actionMode = activity.startSupportActionMode(callback);
                this.notifyDataSetChanged();
                return;
            }
            if (this.actionMode == null) return;
            this.actionMode.invalidate();
            return;
        }
        this.endSelection();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.media_downloads_item;
    }

    /**
     * Links the action bar to the adapter: menu taps call delete or share, and closing the mode
     * ends selection.
     */
    private class ActionModeCallback
    implements androidx.appcompat.view.ActionMode.Callback {
        private MediaDownloadsAdapter adapter;

        public ActionModeCallback(MediaDownloadsAdapter ctx) {
            this.adapter = ctx;
        }

        @Override
        public boolean onActionItemClicked(androidx.appcompat.view.ActionMode mode, MenuItem item) {
            int itemId = item.getItemId();
            switch (itemId) {
                case R.id.menuitem_delete: {
                    this.adapter.deleteSelectedItems();
                    return true;
                }
                case R.id.menuitem_share: {
                    this.adapter.shareSelectedItem();
                    return true;
                }
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(androidx.appcompat.view.ActionMode mode) {
            this.adapter.endSelection();
        }

        /**
         * Runs on each invalidate. Share is shown only when exactly one selected item has saved
         * sharing data with content; the title is written only when the custom view is a
         * FadingTextView.
         */
        @Override
        public boolean onPrepareActionMode(androidx.appcompat.view.ActionMode mode, Menu menu) {
            MenuItem shareItem = menu.findItem(R.id.menuitem_share);
            int selectedItemCount = this.adapter.getSelectedCount();
            boolean canShare = false;
            if (selectedItemCount == 1) {
                PlaylistItem firstSelectedItem = this.adapter.getFirstSelectedItem();
                if (firstSelectedItem != null) {
                    SharingData sharingData = PlaylistLibrary.getSavedSharingData(PlaylistLibrary.getSharingDataKey(firstSelectedItem));
                    if (sharingData != null && sharingData.hasContent()) {
                        canShare = true;
                    }
                }
            }
            shareItem.setVisible(canShare);
            if (!(mode.getCustomView() instanceof FadingTextView)) return true;
            String title = String.format("%d Selected", selectedItemCount);
            ((FadingTextView)mode.getCustomView()).setText(title);
            return true;
        }

        /**
         * Installs the fading title view as the custom view and inflates the edit-mode menu;
         * onPrepareActionMode fills in both.
         */
        @Override
        public boolean onCreateActionMode(androidx.appcompat.view.ActionMode mode, Menu menu) {
            View view = ViewUtils.inflate(R.layout.actionbar_fading_title, null, MediaDownloadsAdapter.this.getContext());
            mode.setCustomView(view);
            mode.getMenuInflater().inflate(R.menu.nowplaying_downloads_editmode, menu);
            return true;
        }
    }

}
