/*
 * Shows a NavigationHandler inside a ViewAnimator whose three children are the loading, content
 * and error views, with each child's index equal to the matching VIEW_STATE constant. onCreateView
 * builds the root layout, the three state views and an optional connection bar. onStart fills in
 * content when the handler already has data, onResume styles the toolbar and bars and retries
 * after an error, and onDestroy drops the views and the handler. Leaving the loading state fades
 * the spinner out first and only then switches children. Subclasses change layouts, background,
 * toolbar behavior and the error layout through overridable hooks.
 */
package com.lanmetra.thechurchapp.handlers.common;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.ViewAnimator;

import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanmetra.thechurchapp.BaseActivity;
import com.lanmetra.thechurchapp.ErrorFragment;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.s_BCR84X.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ColorUtil;
import com.lanmetra.util.FormatUtil;
import com.lanmetra.util.GuestTokenManager;
import com.lanmetra.util.StringCallback;
import com.lanmetra.util.TopBarStyler;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.widgets.FadingTextView;

import databinding.ConnectionBarBinding;

/**
 * HandlerFragment
 * <p/>
 * This is the Android parent class for classes that want the ability to view a NavigationHandler.
 */
public class HandlerFragment extends Fragment {

    private static final String TAG = HandlerFragment.class.getSimpleName();

    //Useful constants
    private static final int LOADING_LAYOUT = R.layout.loading;

    /**
     * Null when the empty constructor was used, and cleared in onDestroy, so every method here
     * checks it before use.
     */
    protected NavigationHandler handler = null;

    protected ViewAnimator viewStates = null;
    protected ViewGroup viewPort = null;
    protected View contentRootView = null;
    protected ViewGroup errorView = null;
    protected ViewGroup loadingView = null;

    /**
     * The state that should be shown; while the spinner fade is running it can differ from the
     * child that is actually displayed.
     */
    protected int currentViewState = VIEW_STATE_CONTENT;

    /**
     * These values are also child indices in viewStates, because onCreateView adds the loading,
     * content and error views in that order.
     */
    public static final int VIEW_STATE_LOADING = 0,
            VIEW_STATE_CONTENT = 1,
            VIEW_STATE_ERROR = 2;

    /**
     * Length of the spinner fade-out in milliseconds.
     */
    private static final int SPINNER_FADE_DURATION = 300;

    /**
     * Set only after the connection bar is inflated, so it can be removed later from viewPort.
     */
    private ViewDataBinding connectionBarBinding = null;

    private AlphaAnimation spinnerFadeOutAnimation = null;

    /**
     * Creates a new HandlerFragment with the specified NavigationHandler.
     *
     * @param handler The NavigationHandler the fragment will show.
     */
    public HandlerFragment(NavigationHandler handler) {
        super();
        // The fragment instance is kept across configuration changes, so the handler survives
        // while the views are rebuilt in onCreateView.
        setRetainInstance(true);
        this.handler = handler;
    }

    /**
     * Creates a new HandlerFragment.
     */
    public HandlerFragment() {
        super();
        setRetainInstance(true);
        // The handler stays null with this constructor.
        Log.d(TAG, "WARNING: Using empty fragment constructor.");
    }

    public int getSupportedOrientations() {
        // The screen orientation the activity requests for this fragment; subclasses can override it.
        return ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
    }

    /**
     * Prevents the fragment from showing the main toolbar.
     */

    public boolean suppressMainToolbar() {
        return false;
    }

    public boolean suppressesMainToolbarElevation() {
        return false;
    }

    public void handleRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    /**
     * Gets the resource id to use as the root layout.
     *
     * @return the resource id for the root layout.
     */
    public int getRootLayoutResourceId() {
        return R.layout.activity_layout;
    }

    public int getLayoutResourceId() {
        return R.layout.activity_layout;
    }

    public int getBackgroundResourceId() {
        return R.color.plain_background;
    }

    public String getBackgroundColorHex() {
        return null;
    }

    public void initializeContent() {
    }

    public boolean onBackKeyPressed() {
        return false;
    }

    protected boolean supportsConnectionBar() {
        return true;
    }

    public boolean isActivityContextAlive() {
        // True only when the host is a BaseActivity that reports itself active.
        return getActivity() != null && getActivity() instanceof BaseActivity && ((BaseActivity) getActivity()).isActive();
    }

    protected void setTitle(String title) {
        // A null title is ignored, and titles are forwarded only to hosts that implement
        // StringCallback and are not MainActivity.
        if (title != null && getActivity() instanceof StringCallback && !(getActivity() instanceof MainActivity)) {
            ((StringCallback) getActivity()).onResult(title);
        }
    }

    protected void setTitleInViewPort(String title) {
        if (viewPort == null) {
            return;
        }

        FadingTextView fadingTextView = viewPort.findViewById(R.id.actionbar_title);
        if (fadingTextView != null) {
            fadingTextView.setText(title);
        }
    }

    public void refreshOptionsMenu() {
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    protected void themeMenu() {
        // A BaseActivity host that is not showing a back button leaves the toolbar unstyled;
        // otherwise it is styled only when this fragment's handler is the activity's current
        // navigation handler.
        if (getActivity() instanceof BaseActivity && !((BaseActivity) getActivity()).shouldShowBackButton()) {
            return;
        }

        if (getActivity() instanceof BaseActivity) {
            Toolbar t = (Toolbar) ((BaseActivity) getActivity()).findViewById(R.id.main_toolbar);
            if (t != null && (((BaseActivity) getActivity()).getNavigationHandler() == handler)) {
                getThemeBuilderForTopBar().setGravity(Gravity.NO_GRAVITY).setTarget(t).build();
            }
        }
    }

    /**
     * The custom top bar style wins unless it is NONE. TRANSPARENT gives a transparent bar with a
     * white accent, then a "dark" or "light" theme picks a built-in palette, and otherwise the
     * palette key is "topBar" if the toolbar is visible or "theme" if not. Example:
     * customTopBarStyle NONE with topBarStyle TRANSPARENT gives a transparent bar even when the
     * theme is "dark".
     */
    public TopBarStyler.Builder getThemeBuilderForTopBar() {
        View topBarView = getActivity() != null ? getActivity().findViewById(R.id.main_toolbar) : null;
        TopBarStyler.Builder b = new TopBarStyler.Builder(getActivity())
                .setTarget(topBarView)
                .setGravity(Gravity.TOP);
        String theme = handler != null ? handler.theme : null;
        TopBarStyle tbs = TopBarStyle.NONE;
        if (handler != null) {
            tbs = handler.customTopBarStyle == TopBarStyle.NONE ? handler.topBarStyle : handler.customTopBarStyle;
        }
        if (tbs == TopBarStyle.TRANSPARENT) {
            b = b.setPrimaryColor(Color.TRANSPARENT).setPrimaryAccentColor(Color.WHITE);
        } else if (FormatUtil.equalsNullSafe(theme, "dark")) {
            b = b.setPalette(DisplayOptions.getDarkThemePalette()).setPaletteKey(null);
        } else if (FormatUtil.equalsNullSafe(theme, "light")) {
            b = b.setPalette(DisplayOptions.getLightThemePalette()).setPaletteKey(null);
        } else {
            boolean topBarHasContent = topBarView != null && topBarView.getVisibility() == View.VISIBLE;
            b = b.setPaletteKey(topBarHasContent ? "topBar" : "theme");
        }

        return b;
    }

    /**
     * The bottom bar uses the "bottomBar" palette key unless the theme is "dark" or "light";
     * unlike the top bar, it has no transparent case.
     */
    public TopBarStyler.Builder getThemeBuilderForBottomBar() {
        TopBarStyler.Builder b = new TopBarStyler.Builder(getActivity())
                .setPaletteKey("bottomBar")
                .setGravity(Gravity.BOTTOM);
        String theme = handler != null ? handler.theme : null;
        if (FormatUtil.equalsNullSafe(theme, "dark")) {
            b = b.setPalette(DisplayOptions.getDarkThemePalette()).setPaletteKey(null);
        } else if (FormatUtil.equalsNullSafe(theme, "light")) {
            b = b.setPalette(DisplayOptions.getLightThemePalette()).setPaletteKey(null);
        }

        return b;
    }

    public void setBackgroundResource(int resource) {
        // Does nothing before onCreateView or after onDestroy, when viewPort is null.
        if (viewPort == null) {
            return;
        }

        viewPort.setBackgroundResource(resource);
    }

    public void setBackgroundColor(int color) {
        if (viewPort == null) {
            return;
        }

        viewPort.setBackgroundColor(color);
    }

    /*
    Fragment methods
     */

    public void setupCustomAnimations(FragmentTransaction ft) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The root is inflated without attaching it to container; the fragment manager attaches
        // the returned view.
        this.viewPort = (ViewGroup) inflater.inflate(this.getRootLayoutResourceId(), container, false);
        this.viewStates = new ViewAnimator(getActivity());

        // The content and loading views are inflated with no parent so that the ViewAnimator can
        // become their parent below.
        this.contentRootView = inflater.inflate(this.getLayoutResourceId(), null);
        this.loadingView = (ViewGroup) inflater.inflate(LOADING_LAYOUT, null);

        // With null options the spinner keeps its layout's default tint.
        this.updateLoadingView(null);

        // The error view can already exist, for example when updateErrorView ran before any views
        // were created; it is detached from any old parent first, because a view cannot be added
        // to a second parent.
        if (this.errorView == null) {
            this.errorView = new RelativeLayout(this.getActivity());
            this.errorView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
        } else {
            ViewGroup parent = (ViewGroup) this.errorView.getParent();
            if (parent != null) {
                parent.removeView(this.errorView);
            }
        }

        // The fade runs from alpha 1 to 0 over 300 ms with acceleration, and when it ends it shows
        // currentViewState, which may have changed while the fade was running.
        this.spinnerFadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
        this.spinnerFadeOutAnimation.setInterpolator(new AccelerateInterpolator());
        this.spinnerFadeOutAnimation.setDuration(SPINNER_FADE_DURATION);
        this.spinnerFadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation a) {

            }

            @Override
            public void onAnimationRepeat(Animation a) {

            }

            @Override
            public void onAnimationEnd(Animation a) {
                // viewStates is checked because onDestroy may have cleared it before the animation
                // ended.
                if (viewStates != null) {
                    viewStates.setDisplayedChild(currentViewState);
                }
            }
        });

        ViewGroup.LayoutParams params = this.generateViewStatesLayoutParams();

        // This order sets the child indices and must match the VIEW_STATE constants: loading 0,
        // content 1, error 2.
        this.viewStates.addView(this.loadingView, params);
        this.viewStates.addView(this.contentRootView, params);
        this.viewStates.addView(this.errorView, params);
        // Shows whatever state was set before the views existed, content by default.
        this.viewStates.setDisplayedChild(this.currentViewState);

        this.viewPort.addView(this.viewStates, params);

        // The connection bar is added after the animator, so it becomes a later child of viewPort.
        setupConnectionBar();

        return viewPort;
    }

    private void setupConnectionBar() {
        if (viewPort == null) {
            return;
        }

        // When a subclass opts out, any bar inflated earlier is removed.
        if (!supportsConnectionBar()) {
            if (connectionBarBinding != null) {
                viewPort.removeView(connectionBarBinding.getRoot());
            }

            return;
        }

        // Prevents a second bar when the root layout already holds one.
        if (viewPort.findViewById(R.id.connection_bar) != null) {
            return;
        }

        // The bar is inflated only when the context is an active BaseActivity; it binds the app's
        // connection bar data and the themed "theme" palette.
        if (getContext() != null &&
                getContext() instanceof BaseActivity && ((BaseActivity) getContext()).isActive()) {
            ViewDataBinding b = DataBindingUtil.inflate((LayoutInflater)
                    getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE), R.layout.connection_bar, viewPort, true);
            // Binding variables for the connection bar data and the theme palette
            b.setVariable(ConnectionBarBinding.VARIABLE_CONNECTION_BAR_DATA, ApplicationInstance.getCurrentInstance().connectionBarData);
            b.setVariable(ConnectionBarBinding.VARIABLE_THEME, ApplicationInstance.getInstanceForTheming().displayOptions.getPalette("theme"));
            b.executePendingBindings();

            connectionBarBinding = b;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Content is initialized here only when data has already loaded; otherwise nothing happens
        // at this step.
        if (this.handler != null && this.handler.hasData()) {
            initializeContent();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Assumes the fragment is attached during onResume, since getActivity() is used without a
        // null check.
        ViewUtils.setVisible(getActivity().findViewById(R.id.main_toolbar), !suppressMainToolbar());

        this.refreshOptionsMenu();
        updateTopAndBottomBars();

        this.themeMenu();

        GuestTokenManager.instance.getAppStack().getAuthenticatedInstance().getAuthManager().serializeHandler(this.handler);
        // A reload is tried only when the error view was showing and the handler reports it is
        // authorized.
        if (this.shouldLoadDataOnResume()) {
            this.handler.loadData();
        }
    }

    /**
     * If a HandlerFragment is used within another HandlerFragment (ParentHandlerFragment), and it desires to display content on top
     * of something else (ParentHandlerFragment) in the main activity fragment container, onTabActive should be called with a value
     * of false to allow the child fragment to request that the bottom bar not be displayed.
     *
     * @param tabActive
     */
    public void onTabActive(boolean tabActive) {
        // A false value changes nothing here.
        if (tabActive) {
            updateActivityElevation();
            updateTopAndBottomBars();
        }
    }

    private void updateActivityElevation() {
        if (getActivity() instanceof BaseActivity) {
            // Elevation is turned off when either this fragment or a parent HandlerFragment asks
            // to suppress it.
            boolean suppressElevation = suppressesMainToolbarElevation() ||
                    (getParentFragment() instanceof HandlerFragment && ((HandlerFragment) getParentFragment()).suppressesMainToolbarElevation());
            ((BaseActivity) getActivity()).setToolbarElevation(!suppressElevation);
        }
    }

    private void updateTopAndBottomBars() {
        if (getActivity() instanceof BaseActivity) {
            BaseActivity a = (BaseActivity) getActivity();
            // Only the fragment whose handler is the activity's current navigation handler
            // restyles the bars, so other fragments do not override it; with a null handler the
            // style falls back to DEFAULT.
            if (a.getNavigationHandler() == handler) {
                a.onTopBarChanged();

                // Apply the top bar style
                TopBarStyle topBarStyle = TopBarStyle.DEFAULT;
                if (handler != null) {
                    topBarStyle = handler.customTopBarStyle == TopBarStyle.NONE ? handler.topBarStyle : handler.customTopBarStyle;
                }
                a.applyTopBarStyle(topBarStyle, false, false);

                // Apply the bottom bar style
                a.showBottomBar();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Clearing the animation listener before dropping the views keeps a pending fade end from
        // touching freed views. Because the handler is nulled as well, this fragment cannot reload
        // afterwards.
        super.onDestroy();
        if (viewPort != null && connectionBarBinding != null) {
            viewPort.removeView(connectionBarBinding.getRoot());
        }

        connectionBarBinding = null;

        if (spinnerFadeOutAnimation != null) {
            spinnerFadeOutAnimation.setAnimationListener(null);
        }

        spinnerFadeOutAnimation = null;

        if (viewStates != null) {
            viewStates.removeAllViews();
        }

        viewStates = null;
        contentRootView = null;
        errorView = null;
        loadingView = null;
        viewPort = null;
        handler = null;
    }

    protected ViewGroup.LayoutParams generateViewStatesLayoutParams() {
        // FILL_PARENT is the older name for MATCH_PARENT; each state view fills the animator.
        return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
    }

    public int getViewState() {
        return this.currentViewState;
    }

    public boolean isDataRefreshing() {
        return handler != null && handler.dataState == ActionHandler.DataState.REFRESHING;
    }

    protected boolean shouldLoadDataOnResume() {
        // Drives the retry in onResume: only the error state with an authorized handler reloads.
        return getViewState() == VIEW_STATE_ERROR && handler != null && handler.isAuthorized();
    }

    protected void setViewState(int currentViewState) {
        this.currentViewState = currentViewState;
        if (viewStates != null) {
            // When the loading child is displayed, its spinner fades out and the animation
            // listener switches children at the end; otherwise the switch is immediate. Example:
            // showContent while loading sets the state to 1, fades for 300 ms, then shows child 1.
            if (viewStates.getDisplayedChild() == VIEW_STATE_LOADING) {
                viewStates.getCurrentView().startAnimation(spinnerFadeOutAnimation);
            } else {
                viewStates.setDisplayedChild(currentViewState);
            }
        }
    }

    public void showContent() {
        // Stops a pull-to-refresh indicator if the content layout has a swipe_refresh view, which
        // the cast requires to be a SwipeRefreshLayout.
        SwipeRefreshLayout refreshLayout = null;
        if (contentRootView != null) {
            refreshLayout = (SwipeRefreshLayout) contentRootView.findViewById(R.id.swipe_refresh);
        }

        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }

        setViewState(VIEW_STATE_CONTENT);
    }

    public void showError() {
        this.showError(ActionHandler.FailureReason.NONE);
    }

    public void showError(ActionHandler.FailureReason reason) {
        updateErrorView(reason);
        setViewState(VIEW_STATE_ERROR);
    }

    public void showLoading() {
        this.updateLoadingView(null);

        setViewState(VIEW_STATE_LOADING);
    }

    public View findViewById(int id) {
        // Searches only the content view, not the loading or error views, and returns null before
        // onCreateView.
        return contentRootView != null ? contentRootView.findViewById(id) : null;
    }

    protected int getErrorLayoutResourceId(ActionHandler.FailureReason reason) {
        return R.layout.error;
    }

    protected boolean updateErrorView(ActionHandler.FailureReason reason) {
        if (this.errorView == null) {
            // Uses the application context because this can run before the fragment has created
            // its views.
            this.errorView = new RelativeLayout(TheChurchApp.getAppContext());
            this.errorView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
        }

        // The error layout is rebuilt on each call; clearing first keeps repeated errors from
        // stacking layouts.
        this.errorView.removeAllViews();
        int customLayout = getErrorLayoutResourceId(reason);
        ViewUtils.inflateInto(customLayout, this.errorView, TheChurchApp.getAppContext());
        // A subclass that returns its own layout gets it inflated without the default graphic,
        // text or retry button.
        if (customLayout == R.layout.error) { // Only decorate the error layout if the default layout is in place.
            int backgroundResId = R.drawable.graphic_lightning;
            int titleResId = R.string.error_default_title,
                    messageResId = R.string.error_default_text;

            // Customize error messaging based on failure type, if we have any.
            // Defaults are enabled above, in case there are no specific messages to display.
            switch (reason) {
                // An auth failure shows auth-specific text and no background graphic, since 0
                // means no drawable.
                case AUTH_FAILED:
                    titleResId = R.string.error_auth_title;
                    messageResId = R.string.error_auth_text;
                    backgroundResId = 0;
                    break;
                default:
                    break;
            }
            ErrorFragment
                    .populateErrorView(this.errorView, backgroundResId, titleResId, messageResId,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Retry clears the auth retry state, marks the data NOT_LOADED
                                    // and reloads it; clicks after onDestroy are ignored because
                                    // the handler is null.
                                    if (handler == null) {
                                        return;
                                    }
                                    handler.resetAuthRetryState();
                                    handler.dataState = ActionHandler.DataState.NOT_LOADED;
                                    handler.loadData();
                                }
                            });
        }

        return true;
    }

    protected void updateLoadingView(DisplayOptions displayOptions) {
        //Use the brand primary color for the loading spinner if it is a brand palette and contrasts with the theme,
        //otherwise use the accent color
        if (displayOptions != null && this.loadingView != null && displayOptions.getPalette("theme") != null) {
            // The spinner is tinted with the brandableElements primary color only when that
            // palette is a brand palette with enough contrast against the theme primary; otherwise
            // its primaryAccent is used. Nothing is tinted without options, a loading view and a
            // theme palette.
            int brand = ColorUtil.parseColorOrDefault(displayOptions.getPalette("theme").primary);
            ColorPalette accentPalette = displayOptions.getPalette("brandableElements");
            String accentColor;
            accentColor = accentPalette.primaryAccent;
            if (displayOptions.isBrandPalette(accentPalette) && ColorUtil.hasEnoughContrast(ColorUtil.parseColorOrDefault(accentPalette.primary), brand)) {
                accentColor = accentPalette.primary;
            }

            ViewUtils.setTint(this.loadingView.findViewById(R.id.loading_spinner), ColorUtil.parseColorOrDefault(accentColor));
        }
    }

}
