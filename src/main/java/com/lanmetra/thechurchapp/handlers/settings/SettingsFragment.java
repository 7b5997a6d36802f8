/*
 * Screen that lists settings rows in a recycler view under a collapsing toolbar, driven by a
 * SettingsHandler that supplies the rows, header and push state. initializeContent sets the title,
 * builds an icon header when the header style asks for one, adds dividers and binds the adapter.
 * Tapping a switch row flips its boolean setting through the adapter, and navigation rows forward
 * to their handler. Push state is kept in step by a local broadcast receiver, by onResume
 * comparing the system notification state with the handler's cached flag, and by the permission
 * result. onPause asks the handler to upload changed settings.
 */
package com.lanmetra.thechurchapp.handlers.settings;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DividerItemDecoration;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.lanmetra.thechurchapp.BaseActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.handlers.app.AppHandler;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerListFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.s_BCR84X.R;
import com.lanmetra.util.ColorUtil;
import com.lanmetra.util.DeviceUtils;
import com.lanmetra.util.PushUtil;
import com.lanmetra.util.TopBarStyler;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.widgets.FadingTextView;
import com.lanmetra.widgets.HeaderIconView;

public class SettingsFragment extends HandlerListFragment {
    /**
     * Same object as the base class handler, cast once in the constructor; it stays null when the
     * no-argument constructor is used, which is why most paths check it.
     */
    private SettingsHandler settingsHandler = null;
    /**
     * Set from the header icon's scrim colour in setupHeaderView; when present it replaces the
     * "topBar" palette key for the app bar.
     */
    private ColorPalette customActionBarPalette = null;
    /**
     * One listener instance is kept so setupHeaderView can remove it before adding it again,
     * avoiding duplicate registration on the app bar.
     */
    private ToolbarScrollListener toolbarScrollListener = new ToolbarScrollListener();
    /**
     * Reused across initializeContent calls on phones, rebuilt on tablets, and cleared in
     * onDestroy.
     */
    private SettingsAdapter adapter;

    /**
     * Listens for the "pushRegEvent" local broadcast; on SUCCESS the handler's data is invalidated
     * and reloaded, and all other results are ignored.
     */
    private BroadcastReceiver PUSH_REG_RECEIVER = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            PushUtil.RegistrationResult eventType = (PushUtil.RegistrationResult) intent.getSerializableExtra(PushUtil.eventTypeKey);
            switch (eventType) {
                case SUCCESS: // push has been registered for the device, fetch up-to-date settings for this push token
                    if (settingsHandler != null) {
                        settingsHandler.dataState = ActionHandler.DataState.INVALIDATED;
                        settingsHandler.loadData();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Shows the handler title in the toolbar only while the app bar is fully collapsed, and clears
     * it while expanded.
     */
    private class ToolbarScrollListener implements AppBarLayout.OnOffsetChangedListener {
        boolean isCollapsed = false;
        /**
         * Forces the title to be set on the first callback even when the collapsed state has not
         * changed; setupHeaderView sets it again when an existing header is rebuilt.
         */
        boolean isFirstOffset = true;
        int totalScrollRange = -1;

        @Override
        public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
            // The scroll range is re-read on the first callback after a reset, and later offsets
            // are compared against that cached value.
            if (totalScrollRange == -1 || isFirstOffset) {
                totalScrollRange = appBarLayout.getTotalScrollRange();
            }
            // The offset runs from 0 when expanded down to minus the scroll range when collapsed;
            // with a range of 300, an offset of -300 sums to 0 and counts as collapsed, while -299
            // does not.
            boolean collapsed = totalScrollRange + verticalOffset == 0;
            if (isCollapsed != collapsed || isFirstOffset) {
                setTitle(collapsed ? handler.getTitle() : "");
                isCollapsed = collapsed;
                if (isFirstOffset) {
                    isFirstOffset = false;
                }
            }
        }
    }

    /**
     * Used by SettingsHandler.getFragment; the handler passed in must be a SettingsHandler, or the
     * cast throws.
     */
    @SuppressLint("ValidFragment")
    public SettingsFragment(NavigationHandler handler) {
        super(handler);
        this.settingsHandler = (SettingsHandler) handler;
    }

    /**
     * Leaves both handler references unset.
     */
    public SettingsFragment() {
    }

    @Override
    protected ViewGroup.LayoutParams generateViewStatesLayoutParams() {
        // Content fills the coordinator layout and scrolls beneath the app bar through the
        // scrolling view behavior.
        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        params.setBehavior(new AppBarLayout.ScrollingViewBehavior());
        return params;
    }

    @Override
    public int getRootLayoutResourceId() {
        return R.layout.activity_coordinator_layout;
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.settings;
    }

    @Override
    public int getRowLayoutResourceId() {
        return R.layout.settings_row;
    }

    @Override
    public int getBackgroundResourceId() {
        return R.color.plain_background;
    }

    @Override
    public TopBarStyler.Builder getThemeBuilderForTopBar() {
        TopBarStyler.Builder builder = super.getThemeBuilderForTopBar();
        // Primary colours and the palette key are cleared so that only the chosen palette styles
        // the app bar.
        if (customActionBarPalette != null) {
            return builder.setPrimaryColor(null).setPrimaryAccentColor(null).setPaletteKey(null).setPalette(customActionBarPalette).setTarget(getActivity().findViewById(R.id.app_bar));
        } else {
            return builder.setPrimaryColor(null).setPrimaryAccentColor(null).setPaletteKey("topBar").setTarget(getActivity().findViewById(R.id.app_bar));
        }
    }

    @Override
    protected void setTitle(String title) {
        // The title lives in the toolbar's fading text view; a missing toolbar or view is skipped
        // without error.
        Toolbar mainToolBar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        if (mainToolBar != null) {
            FadingTextView tvTitle = (FadingTextView) mainToolBar.findViewById(R.id.actionbar_title);
            if (tvTitle != null) tvTitle.setText(title);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        setupCollapsingToolbar();
        // Registered on every view creation and removed in onDestroy.
        registerPushRegReceiver();
        return view;
    }

    private void registerPushRegReceiver() {
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).registerReceiver(PUSH_REG_RECEIVER,
                new IntentFilter("pushRegEvent"));
    }

    private void unregisterPushRegReceiver() {
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).unregisterReceiver(PUSH_REG_RECEIVER);
    }

    /**
     * Makes the collapsing toolbar visible and, only when hosted by a BaseActivity, installs its
     * toolbar as the action bar with an up arrow.
     */
    private void setupCollapsingToolbar() {
        ViewGroup root = (ViewGroup) viewPort.findViewById(R.id.collapsing_toolbar);
        ViewUtils.setVisible(root, true);
        Toolbar actionBar = (Toolbar) root.findViewById(R.id.toolbar);
        if (actionBar != null) {
            BaseActivity baseActivity = getActivity() instanceof BaseActivity ? (BaseActivity) getActivity() : null;
            if (baseActivity != null) {
                baseActivity.setSupportActionBar(actionBar);
                baseActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    private void setupHeaderView() {
        // Only the ICON header style builds a custom header; every other style leaves the app bar
        // unchanged.
        if (handler != null && handler.header != null) {
            Header.HeaderStyle headerStyle = handler.getHeaderStyle();
            switch (headerStyle) {
                case ICON:
                    AppBarLayout appBarLayout = (AppBarLayout) getActivity().findViewById(R.id.app_bar);
                    CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout) appBarLayout.findViewById(R.id.collapsing_toolbar);
                    ViewGroup toolbarContent = (ViewGroup) collapsingToolbarLayout.findViewById(R.id.toolbar_content);
                    // Existing children mean the header is being rebuilt, so the title listener
                    // must re-evaluate on its next offset callback.
                    if (toolbarContent.getChildCount() > 0) {
                        toolbarScrollListener.isFirstOffset = true;
                    }
                    HeaderIconView headerIconView = new HeaderIconView.Builder(getActivity()).
                            setBackgroundViewId(R.id.collapsing_background).
                            setHeader(handler.header).
                            setLayoutId(R.layout.settings_icon_header).
                            build();
                    toolbarContent.removeAllViews();
                    toolbarContent.addView(headerIconView,
                            new ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT));
                    ViewUtils.setVisible(collapsingToolbarLayout, true);
                    // Nested scrolling lets the recycler view drive the collapse of the app bar.
                    ViewCompat.setNestedScrollingEnabled(findViewById(R.id.recycler_view), true);
                    // Set the action bar colors from the header icon
                    ColorPalette palette = new ColorPalette();
                    palette.primary = ColorUtil.toHexString(headerIconView.getScrimColor());
                    palette.primaryAccent = ColorUtil.toHexString(Color.WHITE);
                    customActionBarPalette = palette;
                    // Re-styles the app bar now that customActionBarPalette is set, using the
                    // scrim colour as primary and white as accent.
                    getThemeBuilderForTopBar().build();

                    // Add offset listener to change title based on offset
                    appBarLayout.removeOnOffsetChangedListener(toolbarScrollListener);
                    appBarLayout.addOnOffsetChangedListener(toolbarScrollListener);
                    break;
                default:
                    break;
            }
        }
    }

    private void setupRecyclerView() {
        if (settingsHandler.tableRows != null) {
            // The loop stops at the first row whose setting is MASTER; with no such row, a
            // vertical divider is added for every cell.
            boolean applyDivider = true; // by default apply divider to every cell unless there's a 'master' setting
            for (SettingsRow row : settingsHandler.tableRows) {
                if (row.setting != null && row.setting.featureType == Setting.FeatureType.MASTER) {
                    applyDivider = false;
                    break;
                }
            }
            if (applyDivider) {
                recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
            }
        }
    }

    @Override
    public void handleRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.handleRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            // Request code 3 leads to the push permission handling.
            case 3:
                if (3 == requestCode) {
                    handlePushPermissionChange();
                }
                break;
        }
    }

    /**
     * Refreshes the cached system notification flag. When notifications are enabled and the app is
     * already push registered it registers again; otherwise it only redraws the list so the master
     * switch can show the new state.
     */
    private void handlePushPermissionChange() {
        if (settingsHandler != null) {
            settingsHandler.isPushNotificationsEnabled = PushUtil.areSystemNotificationsEnabled();

            AppHandler appHandler = settingsHandler.getAssociatedAppHandler();
            if (settingsHandler.isPushNotificationsEnabled && PushUtil.isPushRegistered(appHandler)) {
                PushUtil.registerForPush(appHandler); // reload the push settings
            } else if (adapter != null) { // at least update master push switch
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen uploads any changes when a settings handler is present.
        if (settingsHandler != null) {
            // The handler compares the current states with its baseline and sends them only when
            // they differ.
            settingsHandler.uploadSettings();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (settingsHandler != null) {
            // Any settings that are push dependent need to be dynamically active/inactive when the system changes push settings.
            if (settingsHandler.isPushNotificationsEnabled != PushUtil.areSystemNotificationsEnabled()) {
                handlePushPermissionChange();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver registered in onCreateView is removed here, and the adapter is dropped so
        // the next setupTableRowAdapter call creates a new one.
        unregisterPushRegReceiver();
        adapter = null;
    }

    @Override
    protected boolean supportsConnectionBar() {
        return false;
    }

    @Override
    public boolean suppressMainToolbar() {
        return true;
    }

    @Override
    public void onClick(View view) {
        // Each clicked view carries its SettingsRow as its tag.
        if (!canClickItem(view)) return;

        SettingsRow row = (SettingsRow) view.getTag();
        FragmentActivity activity = getActivity();
        switch (row.style) {
            case NAVIGATION:
                if (row.getHandler() instanceof NavigationHandler) {
                    ((NavigationHandler) row.getHandler()).navigate(activity);
                }
                break;
            case SWITCH:
                Setting setting = row.setting;
                // The master switch always toggles, while other switches respond only while
                // itemsEnabled is true; the new state is the inverse of the current boolean value.
                if (setting instanceof BooleanSetting &&
                        (setting.featureType == Setting.FeatureType.MASTER || settingsHandler.itemsEnabled)) {
                    adapter.setToggleChecked(view, !((BooleanSetting) setting).getBooleanValue());
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void initializeContent() {
        if (handler != null) {
            // Icon headers skip the static title because the offset listener shows the title only
            // when the bar is collapsed.
            if (handler.getHeaderStyle() != Header.HeaderStyle.ICON) {
                setTitleInViewPort(handler.getTitle());
            }
            // Header and dividers are configured before the adapter is bound, and only then is the
            // content revealed.
            setupHeaderView();
            setupRecyclerView();
            setupTableRowAdapter();
            showContent();
        }
    }

    protected void setupTableRowAdapter() {
        // On tablets a fresh adapter is always built; on phones an existing adapter is refreshed
        // with the current rows, and its header is shown unless the host is SettingsActivity.
        if (settingsHandler.tableRows != null) {
            if (DeviceUtils.isTablet(getActivity())) {
                adapter = null;
            }

            if (adapter == null) {
                adapter = new SettingsAdapter(getActivity(), this, getRowLayoutResourceId(), settingsHandler);
            }
            else {
                adapter.setHeader(!(getActivity() instanceof SettingsActivity) ? settingsHandler.header : null);
                adapter.setItems(settingsHandler.tableRows);
            }

            setRecyclerViewAdapter(adapter);
        }
    }
}
