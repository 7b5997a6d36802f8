/*
 * Shows one reader post at a time in a ViewPager, with the feed list in a right-side drawer that
 * only the menu button opens. The current post is tracked in readerHandler.selectedIndex, which
 * changes on two paths: a row click in the drawer and a page swipe. Both paths mark the item read,
 * rebind the old and new rows so highlight and dimming move, and scroll the list to the item. Taps
 * and scrolls show or hide the action bar and menu button, and a pair of delayed AutoFadeHandler
 * messages hides them again after three seconds unless cancelled. The loaded post sets the title
 * and the share data behind the options menu.
 */
package com.lanmetra.thechurchapp.handlers.reader;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.lanmetra.thechurchapp.FullscreenFragmentActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.browser.BrowserContentHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.thechurchapp.s_BCR84X.R;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.widgets.TCAShareActionProvider;

import java.lang.ref.WeakReference;

import com.bumptech.glide.Glide;

/**
 * ReaderPostFragment handles showing an individual reader post. It also handles showing the feed as a slide-in panel.
 */
public class ReaderPostFragment extends ReaderFragment implements ReaderPagerAdapter.ReaderPagerListener, ReaderPostAdapter.ReaderPostAdapterListener {
    /**
     * The two values are the message codes for hiding the action bar and the menu button; the wait
     * is in milliseconds.
     */
    private static final int AUTO_FADE_ACTION_BAR = 1;
    private static final int AUTO_FADE_MENU_BUTTON = 2;
    private static final int AUTO_FADE_WAIT_DURATION = 3000;
    /**
     * The handler holds the fragment only weakly, so a queued message does not keep it reachable.
     */
    private Handler autoFadeHandler = new AutoFadeHandler(this);

    /**
     * Only ever set to true, from the share menu's prepared callback; after that, page loads no
     * longer hide the chrome.
     */
    private boolean showsChromeOnPageLoaded = false;

    private DrawerLayout drawerLayout = null;
    /**
     * Tracked from drawer callbacks and kept across re-initialization, so a drawer that was open
     * is reopened in initializeContent.
     */
    private boolean isDrawerOpen = false;
    private static final int GRAVITY = Gravity.RIGHT;

    /**
     * These fields are separate from the private fields of the same names in ReaderFragment; the
     * parent's adapter is never built here because setupTableRowAdapter is overridden.
     */
    private ReaderPostAdapter adapter = null;
    private ReaderHandler readerHandler = null;

    private SharingData sharingData = null;

    public ReaderPostFragment() {
        super();
    }

    @SuppressLint("ValidFragment")
    public ReaderPostFragment(NavigationHandler handler) {
        super(handler);

        this.readerHandler = (ReaderHandler)handler;
    }

    @Override
    public int getBackgroundResourceId() {
        return R.color.table_drawer_background;
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.table_drawer;
    }

    @Override
    public void initializeContent() {
        /* Set the scroll index */
        this.scrollPosition = this.readerHandler.selectedIndex;

        super.initializeContent();

        /* Setup ViewPager */
        ViewPager viewPager = (ViewPager)findViewById(R.id.viewPager);
        // When the content is re-initialized, the existing pager adapter is only notified, and the
        // page listener is not added a second time.
        if (viewPager.getAdapter() != null) {
            viewPager.getAdapter().notifyDataSetChanged();
        } else {
            ReaderPagerAdapter adapter = new ReaderPagerAdapter(getActivity(), this.readerHandler);
            adapter.setListener(this);
            viewPager.setAdapter(adapter);
            viewPager.setCurrentItem(this.readerHandler.selectedIndex, false);
            viewPager.addOnPageChangeListener(getOnPageChangeListener());
        }

		/* Setup drawer */
        View menuButton = findViewById(R.id.drawer_menu_button);
        if (menuButton != null) {
            menuButton.setOnClickListener(this);
        }

        if (this.contentRootView instanceof DrawerLayout) {
            this.drawerLayout = (DrawerLayout)this.contentRootView;
            // The lock stops users from swiping the drawer open, but openDrawer called from code
            // still opens it, as the menu button does.
            this.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            this.drawerLayout.setScrimColor(ContextCompat.getColor(TheChurchApp.getAppContext(), R.color.table_drawer_scrim));
            this.drawerLayout.setDrawerShadow(R.drawable.shadow_drawermenu_left, GRAVITY);
            this.drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
                @Override
                public void onDrawerOpened(View drawerView) {
                    ReaderPostFragment.this.isDrawerOpen = true;
                }

                @Override
                public void onDrawerClosed(View drawerView) {
                    ReaderPostFragment.this.isDrawerOpen = false;
                }

            });

            this.drawerLayout.setFocusableInTouchMode(false);

            if (this.isDrawerOpen) {
                this.drawerLayout.openDrawer(GRAVITY);
            }
        } else {
            this.drawerLayout = null;
        }

        FragmentActivity activity = getActivity();
        // In landscape the action bar starts hidden.
        boolean isLandscape = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (isLandscape) {
            showActionBar(false);
        }
    }

    @Override
    public boolean onBackKeyPressed() {
        // Returning true consumes the back press by closing the drawer; false leaves it to the
        // caller.
        if (this.drawerLayout != null && this.drawerLayout.isDrawerOpen(GRAVITY)) {
            this.drawerLayout.closeDrawers();
            return true;
        }

        return false;
    }

    @Override
    public void onClick(View view) {
        if (canClickItem(view)) {
            TableRow item = (TableRow)view.getTag();

            // Clicking the row that is already selected skips all of this and only closes the
            // drawer.
            int selectedIndex = this.readerHandler.tableRows.indexOf(item);
            if (selectedIndex != this.readerHandler.selectedIndex) {
                int previousIndex = this.readerHandler.selectedIndex;
                this.readerHandler.selectedIndex = selectedIndex;

                this.readerHandler.setItemRead(item);

                if (getRecyclerView() != null) {
                    RecyclerView.Adapter adapter = getRecyclerView().getAdapter();
                    if (adapter != null) {
                        // Rebinding both rows runs setupItemState for each, which moves the
                        // selection highlight and restores dimming on the row just left.
                        adapter.notifyItemChanged(previousIndex);
                        adapter.notifyItemChanged(this.readerHandler.selectedIndex);
                    }

                    getRecyclerView().smoothScrollToPosition(selectedIndex);    // Clicking an item should scroll it into view.
                }

                if (this.adapter != null) {
                    ViewPager viewPager = (ViewPager)findViewById(R.id.viewPager);
                    if (viewPager != null) {
                        // A jump of more than one page changes page without animation: going from
                        // index 2 to 5 (difference 3) is instant, while going from 2 to 3 scrolls
                        // smoothly.
                        if (Math.abs(this.readerHandler.selectedIndex - previousIndex) > 1) {
                            viewPager.setCurrentItem(selectedIndex, false);
                        } else {
                            viewPager.setCurrentItem(selectedIndex);
                        }
                    }

                    // Backdates the last click time by one click interval.
                    this.lastItemClickTimestamp -= ITEM_CLICK_INTERVAL;
                }
            }

            if (this.drawerLayout != null) {
                this.drawerLayout.closeDrawers();
            }
        } else if (view.getId() == R.id.drawer_menu_button) {
            if (this.drawerLayout != null) {
                // Cancel the pending auto-hide before opening the drawer.
                unscheduleAutoHideUI();
                showActionBar(false);

                this.drawerLayout.openDrawer(GRAVITY);
            }
        }
    }

    @Override
    protected boolean supportsConnectionBar() {
        return false;
    }

    @Override
    protected void setupTableRowAdapter() {
        // A new adapter is built on every call, with this fragment as listener for content taps,
        // scrolls and loads.
        if (this.readerHandler.tableRows != null) {
            // Recreate the adapter every time in this fragment.
            this.adapter = new ReaderPostAdapter<>(getActivity(), getRecyclerView(), this, Glide.with(this), getRowLayoutResourceId(), this.readerHandler.tableRows);
            this.adapter.setListener(this);
            setRecyclerViewAdapter(this.adapter);
        }
    }

    @Override
    public void onContentTapped() {
        // Toggles the chrome: if the action bar is showing, both it and the menu button are
        // hidden, and the auto-hide timer is restarted either way.
        boolean showChrome = !isActionBarShowing();
        showActionBar(showChrome);
        showFeedMenuButtonAnimated(showChrome);
        scheduleAutoHideUI();
    }

    @Override
    public void onContentTouch(View view, MotionEvent event) {
    }

    @Override
    public void onContentScrollFast() {
        showFeedMenuButtonAnimated(true);
        scheduleAutoHideUI();
    }

    @Override
    public void onContentScrollVertical(boolean isUp) {
        showActionBar(isUp);
        scheduleAutoHideUI();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        addMenuItems(menu);
    }

    public void onItemContentPaged() {
        showActionBar(false);
        showFeedMenuButtonAnimated(true);
        scheduleAutoHideUI();
    }

    @Override
    public void onSelectedItemContentLoaded(TableRow item) {
        if (item.getHandler() == null) {
            return;
        }

        // The handler is cast without a type check; an empty or null title becomes an empty
        // string.
        BrowserContentHandler handler = (BrowserContentHandler)item.getHandler();

        String title = "";
        if (StringUtils.isNotEmpty(handler.title)) {
            title = handler.title;
        }

        setTitle(title);

        // The identity of the objects is compared, so the options menu is rebuilt only when the
        // loaded item carries a different sharingData object.
        if (this.sharingData != handler.sharingData) {
            this.sharingData = handler.sharingData;
            refreshOptionsMenu();
        }
    }

    @Override
    public void onSelectedItemContentPageLoaded() {
        if (this.showsChromeOnPageLoaded) {
            return;
        }

        showActionBar(false);
        showFeedMenuButtonAnimated(false);
    }

    @Override
    public void setupItemState(int index, View view, TableRow item) {
        // The selected row is never dimmed; any other row is dimmed if it is read.
        boolean selected = (index == this.readerHandler.selectedIndex);
        updateItemViewState(view, item, selected);
    }

    public void scheduleAutoHideUI() {
        // Cancelling first leaves at most one pair of hide messages queued, so each call restarts
        // the full three-second wait.
        unscheduleAutoHideUI();

        if (this.autoFadeHandler != null) {
            Message hideActionBarMessage = this.autoFadeHandler.obtainMessage(AUTO_FADE_ACTION_BAR);
            this.autoFadeHandler.sendMessageDelayed(hideActionBarMessage, AUTO_FADE_WAIT_DURATION);

            Message hideMenuButtonMessage = this.autoFadeHandler.obtainMessage(AUTO_FADE_MENU_BUTTON);
            this.autoFadeHandler.sendMessageDelayed(hideMenuButtonMessage, AUTO_FADE_WAIT_DURATION);
        }
    }

    public void showActionBar(boolean show) {
        if (getActivity() instanceof FullscreenFragmentActivity) {
            FullscreenFragmentActivity activity = (FullscreenFragmentActivity)getActivity();
            activity.updateNavigationIcon(show);
        }
    }

    public void unscheduleAutoHideUI() {
        this.autoFadeHandler.removeMessages(AUTO_FADE_ACTION_BAR);
        this.autoFadeHandler.removeMessages(AUTO_FADE_MENU_BUTTON);
    }

    private void addMenuItems(Menu menu) {
        TCAShareActionProvider.setup(getActivity(), menu, this.sharingData, getOnPreparedShareMenuListener());
    }

    private ViewPager.SimpleOnPageChangeListener getOnPageChangeListener() {
        ViewPager.SimpleOnPageChangeListener onPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // The old index is read before selectedIndex is updated so both rows can be
                // rebound.
                int previousIndex = ReaderPostFragment.this.readerHandler.selectedIndex;

                TableRow item = ReaderPostFragment.this.readerHandler.tableRows.get(position);

                ReaderPostFragment.this.readerHandler.selectedIndex = position;
                ReaderPostFragment.this.readerHandler.setItemRead(item);

                if (getRecyclerView() != null) {
                    // This is very similar to onClick.
                    RecyclerView.Adapter adapter = getRecyclerView().getAdapter();
                    if (adapter != null) {
                        adapter.notifyItemChanged(previousIndex);
                        adapter.notifyItemChanged(ReaderPostFragment.this.readerHandler.selectedIndex);
                    }

                    getRecyclerView().smoothScrollToPosition(position);    // Scroll the paged item into view.
                }

                // A swipe hides the action bar but shows the menu button, then schedules both to
                // hide.
                onItemContentPaged();
            }

        };

        return onPageChangeListener;
    }

    private TCAShareActionProvider.OnPreparedSubMenuListener getOnPreparedShareMenuListener() {
        return new TCAShareActionProvider.OnPreparedSubMenuListener() {
            @Override
            public void onPrepared() {
                ReaderPostFragment.this.showsChromeOnPageLoaded = true;
                // Pending hides are cancelled so the chrome stays visible while the share menu is
                // in use.
                ReaderPostFragment.this.unscheduleAutoHideUI();
            }
        };
    }

    private boolean isActionBarShowing() {
        if (getActivity() instanceof FullscreenFragmentActivity) {
            FullscreenFragmentActivity activity = (FullscreenFragmentActivity)getActivity();
            return activity.isActionBarShowing();
        }

        // Outside a FullscreenFragmentActivity the bar counts as hidden, so onContentTapped always
        // asks to show it.
        return false;
    }

    private void showFeedMenuButtonAnimated(boolean show) {
        ViewUtils.setButtonVisibleAnimated(findViewById(R.id.drawer_menu_button), show, getActivity());
    }

    private void updateItemViewState(View rowView, TableRow item, boolean isSelected) {
        if (rowView == null) {
            return;
        }

        // A read, unselected row gets alpha 0.5 on its name, date and alt text; every other row
        // gets 1.
        boolean shouldDim = !isSelected && this.readerHandler.isItemRead(item); // Don't dim when row is selected
        float alpha = shouldDim ? 0.5f : 1;

        int[] viewIds = new int[]{ R.id.row_name, R.id.row_date, R.id.row_alt, };
        for (int viewId : viewIds) {
            View view = rowView.findViewById(viewId);
            ViewUtils.setViewAlpha(view, alpha);
        }

        rowView.setSelected(isSelected);

        // Reset the cell container to full opacity.
        ViewUtils.setViewAlpha(rowView.findViewById(R.id.cell_container), 1);
    }

    private static class AutoFadeHandler extends Handler {
        private final WeakReference<ReaderPostFragment> fragmentRef;

        AutoFadeHandler(ReaderPostFragment theFragment) {
            super();

            this.fragmentRef = new WeakReference<>(theFragment);
        }

        @Override
        public void handleMessage(Message msg) {
            // Once the fragment has been collected, queued messages are ignored.
            ReaderPostFragment theFragment = this.fragmentRef.get();
            if (theFragment == null) {
                return;
            }

            switch (msg.what) {
                case AUTO_FADE_ACTION_BAR:
                    theFragment.showActionBar(false);
                    break;
                case AUTO_FADE_MENU_BUTTON:
                    theFragment.showFeedMenuButtonAnimated(false);
                    break;
            }
        }
    }
}
