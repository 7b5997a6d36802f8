/*
 * Loads the application structure for an app key through FeedApi and shows its navigation items as
 * bottom tabs through BottomTabController, acting as the root screen. onCreate sets up
 * edge-to-edge drawing and inflates the main layout. It then either reuses a structure retained
 * across a configuration change, when that structure has content, or starts loadAppByKey. FeedApi
 * reports back through onLoadSucceeded or onLoadFailed, and both lead into initializeContent. That
 * method swaps in the root view, hands the items to the navigator and sets contentReady, which on
 * Android 12 and later lets the held first frame draw. Key, back, permission and theme requests
 * are forwarded to the current tab's fragment or handler, and launch starts this activity or
 * SubAppMainActivity for a given app key.
 */
package com.lanmetra.thechurchapp

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding

import app.tabs.BottomTabController

import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

import com.lanmetra.thechurchapp.api.AppLoadListener
import com.lanmetra.thechurchapp.api.FeedApi
import com.lanmetra.thechurchapp.dataObjects.AppLoadContext
import com.lanmetra.thechurchapp.handlers.common.ActionHandler
import com.lanmetra.thechurchapp.handlers.common.DeepLinkUtil
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment
import com.lanmetra.thechurchapp.handlers.common.LoadState
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler
import com.lanmetra.thechurchapp.handlers.common.NavigationItem
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandlerFragment
import com.lanmetra.thechurchapp.handlers.common.TopBarStyle
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistLibrary
import com.lanmetra.thechurchapp.s_BCR84X.R
import com.lanmetra.util.AppUtil
import com.lanmetra.util.Analytics
import com.lanmetra.util.ApplicationInstance
import com.lanmetra.util.DeviceUtils
import com.lanmetra.util.StringUtils
import com.lanmetra.util.TopBarStyler
import com.lanmetra.util.ViewUtils
import com.lanmetra.widgets.FadingTextView
import com.lanmetra.widgets.topBar.LoadingPlaceholderView

import com.lanmetra.util.cast.CurrentHandlerHolder

import com.bumptech.glide.Glide
import com.lanmetra.util.ImageLoader

/**
 * Implements AppLoadListener so it can pass itself to FeedApi.initApp as the callback for load
 * results.
 */
open class MainActivity : BaseActivity(), AppLoadListener {
    /**
     * Created in onCreate from rootView and null before that, so every use goes through safe
     * calls.
     */
    private var navigator: BottomTabController? = null
    /**
     * Structure whose navigation items become the tabs; it is handed back across configuration
     * changes through onRetainCustomNonConfigurationInstance.
     */
    private var appStructure: ApplicationStructure? = null
    /**
     * Tab position to select when items are set; restored from the saved bundle and updated in
     * onSaveInstanceState and navigateToHandler.
     */
    private var selectedIndex: Int = 0
    /**
     * Placeholder that setupTitleView places in the title container; rebuilt by showLoadingView
     * and dropped in onDestroy.
     */
    private var loadingView: LoadingPlaceholderView? = null
    private lateinit var rootView: View
    /**
     * While false, the Android 12+ pre-draw listener cancels drawing; only the last step of
     * initializeContent sets it to true.
     */
    var contentReady: Boolean = false

    override val isRootScreen: Boolean
        get() = true

    override fun onLoadSucceeded(appInstance: ApplicationInstance) {
        // Results for an instance that is no longer current are ignored, for example after another
        // app key has been loaded.
        if (appInstance !== ApplicationInstance.getCurrentInstance()) return
        initializeContent()
    }

    override fun onLoadFailed(
        appInstance: ApplicationInstance,
        appLoadContext: AppLoadContext,
        e: Exception?,
    ) {
        val errorDetails = e?.toString() ?: "unknown"
        Log.e("MainActivity", "App Key Resolver Error: $errorDetails")

        // No UI work is done once isActive is false.
        if (!isActive) return
        if (appInstance !== ApplicationInstance.getCurrentInstance()) return

        // A failed setup step is tolerated when constants already exist, and a failed structure
        // step when a structure with content exists; in both cases the earlier data stays and the
        // method returns.
        if (appLoadContext === AppLoadContext.Setup) {
            val constants = appInstance.constants
            if (StringUtils.isNotEmpty(constants)) return
        } else if (appLoadContext === AppLoadContext.Structure) {
            val existing = appInstance.structure
            if (existing != null && existing.hasContent()) return
        }

        // initializeContent reads the current instance's structure; the loop after it then
        // replaces appStructure with placeholder items.
        initializeContent()
        // Fall back to placeholder list tabs so there is a structure to show
        val navItems = mutableListOf<NavigationItem>()
        // The range 0..3 is inclusive, so four "list" items are built; the list is shared, so the
        // structure left after the loop holds all four.
        for (i in 0..3) {
            val navItem = NavigationItem()
            val navHandler = NavigationHandler.CreateHandler("list", null as String?)
            navItem.navigationHandler = navHandler
            navItems.add(navItem)
            appStructure = ApplicationStructure()
            appStructure!!.navigationItems = navItems
        }

        // Pushes the placeholder tabs to the navigator while keeping the saved selection.
        navigator?.setItems(appStructure?.navigationItems, selectedIndex)
    }

    fun getNavigator() = navigator

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Rebroadcasts the new configuration under the action "onConfigurationChanged", so
        // receivers registered for that action can react.
        val intent = Intent("onConfigurationChanged")
        intent.putExtra("newConfig", newConfig)
        sendBroadcast(intent)
    }

    @SuppressLint("InflateParams")
    override fun onCreate(savedInstanceState: Bundle?) {
        // Window flags are set before super.onCreate so content can draw behind the system bars;
        // SDK S and above use setDecorFitsSystemWindows, and older versions use the legacy layout
        // flags.
        val view = window.decorView
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            window.setDecorFitsSystemWindows(false)  // Allow content to draw behind bars
        } else {
            val flags = View.SYSTEM_UI_FLAG_VISIBLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            view.systemUiVisibility = view.systemUiVisibility or flags
        }

        Log.i("MainActivity", "starting onCreate()")
        super.onCreate(savedInstanceState)

        contentReady = false

        TheChurchApp.updateSessionTimestamp()
        // Zero animations remove the enter transition.
        overridePendingTransition(0, 0)
        window.setFormat(PixelFormat.RGBA_8888)


        // Inflated once and kept: BottomTabController is built on it here, and initializeContent
        // sets it as the content view later.
        rootView = ViewUtils.inflate(R.layout.main_activity, null, this)

        // On a fresh start below Android 12 the splash layout shows until initializeContent swaps
        // in rootView, while Android 12+ shows rootView at once behind the pre-draw hold; after a
        // restore, the saved tab index is read and the main layout is shown directly.
        if (savedInstanceState == null) {

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                DataBindingUtil.setContentView<ViewDataBinding>(this, R.layout.splash)
            } else {
                setContentView(rootView)
            }
        } else {
            selectedIndex = savedInstanceState.getInt("selected_index")
            setContentView(rootView)
        }

        PlaylistLibrary.checkAndMigrateMediaDownloads(this)
        AppUtil.impl.registerActivity(this)
        navigator = BottomTabController(this, rootView)

        // Non-null only when the activity was recreated after a configuration change and a
        // structure was retained.
        val savedInstance = lastCustomNonConfigurationInstance as? ApplicationStructure

        appStructure = savedInstance

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val content: View = findViewById<View>(android.R.id.content)!!
            // Returning false from onPreDraw cancels each draw pass, so nothing is drawn until
            // contentReady; the listener removes itself on the first true so later frames are not
            // checked.
            content.viewTreeObserver.addOnPreDrawListener(
                object : ViewTreeObserver.OnPreDrawListener {
                    override fun onPreDraw(): Boolean {
                        // Check whether the initial data is ready.
                        return if (contentReady) {
                            // The content is ready. Start drawing.
                            content.viewTreeObserver.removeOnPreDrawListener(this)
                            true
                        } else {
                            // The content isn't ready. Suspend.
                            false
                        }
                    }
                }
            )
        }

        // A retained structure with content skips loading entirely.
        if (appStructure?.hasContent() == true) {
            initializeContent()
            return
        }

        // Phones are locked to sensor portrait (either way up); tablets keep their orientation.
        if (!DeviceUtils.isTablet()) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        }

        // appStructure has no content here, so the key comes from the intent's "appKey" extra or,
        // outside the app utility, the built-in key.
        loadAppByKey(resolveAppKey())

        Analytics.sendUserProperties()
        Log.i("MainActivity", "finishing onCreate()")
    }

    override fun onDestroy() {
        super.onDestroy()

        removeLoadingView()

        // navigator.destroy runs only when the activity is not being recreated for a configuration
        // change.
        if (!isChangingConfigurations) {
            navigator?.destroy()
        }

        // Pairs with onStart, which counts a launch only while the app is marked active and then
        // marks it inactive; setting it active here makes the next onStart count again.
        TheChurchApp.setActive()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back is offered to the current tab's HandlerFragment only while activeResultCallback is
        // non-null; a true result consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK && activeResultCallback() != null) {
            val idx = navigator?.currentIndex() ?: -1
            val fragment = navigator?.getFragment(idx)

            if (fragment is HandlerFragment && fragment.onBackKeyPressed()) {
                // Handler has handled the back event
                return true
            }
        }

        return super.onKeyDown(keyCode, event)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Permission results go to the current tab's fragment when it is a HandlerFragment.
        val idx = navigator?.currentIndex() ?: -1
        val fragment = navigator?.getFragment(idx)

        if (fragment is HandlerFragment) {
            fragment.handleRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Clamped to at least 0, so a navigator reporting -1, or a missing navigator, saves index
        // 0.
        selectedIndex = maxOf(navigator?.currentIndex() ?: 0, 0)
        outState.putInt("selected_index", selectedIndex)
    }

    override fun onStart() {
        super.onStart()

        // Only the first onStart after the app is marked active logs debug mode and increments the
        // launch count.
        if (TheChurchApp.isActive()) {
            logDebugMode()
            TheChurchApp.incrementLaunchCount()
            TheChurchApp.setInactive()
        }
    }

    /**
     * Finds the navigation handler of the current tab and reports a click on the title id to it;
     * nothing happens when there is no current item.
     */
    private fun handleActionBarTitleClick(context: MainActivity, view: View) {
        var handler: NavigationHandler? = null

        // get the currently active item
        if (context.getNavigator() != null && context.getNavigator() != null) {
            val currentItem = context.getNavigator()?.currentItem()
            if (currentItem != null) {
                handler = currentItem.getNavigationHandler()
            }
        }

        // tell the handler that the title was clicked
        if (handler != null) {
            handler.onActionItemClicked(R.id.actionbar_title)
        }
    }

    override fun createTitleClickListener(view: FadingTextView?): View.OnClickListener {
        // The listener ignores the given view and routes every title click through
        // handleActionBarTitleClick.
        return View.OnClickListener { v -> handleActionBarTitleClick(this, v) }
    }

    /**
     * The current handler's fragment may supply its own bottom-bar theme, otherwise the base
     * builder is used, and either is aimed at the navigator's tab bar.
     */
    override fun createBottomBarThemeBuilder(): TopBarStyler.Builder? {
        val navHandler = getNavigationHandler()
        val handlerBuilder = navHandler?.getFragment()?.getThemeBuilderForBottomBar()
        return (handlerBuilder ?: super.createBottomBarThemeBuilder())
            ?.setTarget(navigator?.getTabBar())
    }

    override fun createTopBarThemeBuilder(): TopBarStyler.Builder? {
        val navHandler = getNavigationHandler()
        val handlerBuilder = navHandler?.getFragment()?.getThemeBuilderForTopBar()

        // The current handler's fragment theme wins over the base top-bar theme; unlike the bottom
        // bar, no target is set.
        return handlerBuilder ?: super.createTopBarThemeBuilder()
    }

    override fun getNavigationHandler(): NavigationHandler? {
        // Falls back to the saved index and then to 0 when the navigator has no current tab; an
        // empty structure has no handler.
        var index: Int = navigator?.currentIndex() ?: -1
        if (index < 0) index = selectedIndex
        if (index < 0) index = 0
        // getOrNull yields null for an index past the end, e.g. selectedIndex 5 with four tabs.
        return appStructure?.navigationItems?.getOrNull(index)?.navigationHandler
    }

    /**
     * A transparent or hidden top bar pins the viewPager's top to the parent so content runs under
     * the bar; any other style places it below toolbar_container.
     */
    override fun onTopBarChanged() {
        super.onTopBarChanged()
        val contentContainer = findViewById<View>(R.id.viewPager)
        val layoutParams = contentContainer?.layoutParams as? ConstraintLayout.LayoutParams
        val topBarStyle = getNavigationHandler()?.topBarStyle

        if (topBarStyle == TopBarStyle.TRANSPARENT || topBarStyle == TopBarStyle.HIDDEN) {
            layoutParams?.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
            layoutParams?.topToBottom = ConstraintLayout.LayoutParams.UNSET
        } else {
            layoutParams?.topToTop = ConstraintLayout.LayoutParams.UNSET
            layoutParams?.topToBottom = R.id.toolbar_container
        }

        // Guard against null contentContainer
        if (layoutParams != null && contentContainer != null) {
            // Reassigning the layout params makes the view request a new layout with the changed
            // constraints.
            contentContainer.layoutParams = layoutParams
        }
    }

    override fun shouldShowBackButton(): Boolean {
        // The back button needs both the base condition and a visible top bar in the current
        // instance's display options.
        return (super.shouldShowBackButton() &&
                ApplicationInstance.getCurrentInstance().displayOptions.showTopBar)
    }

    override fun showBottomBar() {
        // Skip if content_container is null
        val container = findViewById<View>(R.id.content_container)
        if (container == null) return
        super.showBottomBar()
    }

    override fun onRetainCustomNonConfigurationInstance(): Any? {
        // This object arrives in the next onCreate through lastCustomNonConfigurationInstance.
        return appStructure
    }

    /**
     * Hides the plain title and shows the React title container; the placeholder is added only
     * when that container is empty, so repeated calls don't add it twice.
     */
    override fun setupTitleView(inViewGroup: ViewGroup) {
        val viewTitle: View? = inViewGroup.findViewById<View?>(R.id.actionbar_title)
        viewTitle?.visibility = View.GONE
        val viewReactTitle = inViewGroup.findViewById<FrameLayout?>(R.id.react_container_for_title_view)
        if (loadingView != null && viewReactTitle != null && viewReactTitle.childCount <= 0)
            viewReactTitle.addView(loadingView)
        viewReactTitle?.visibility = View.VISIBLE
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val navIndex = navigator?.currentIndex() ?: -1
        val fragment = navigator?.getFragment(navIndex)
        // The current tab's React Native fragment sees each key event first; when it returns false
        // the event goes to default dispatch.
        return (if (fragment is ReactNativeHandlerFragment) fragment.dispatchKeyEvent(event) else false) || super.dispatchKeyEvent(event)
    }

    private fun createLoadingView(): LoadingPlaceholderView {
        val view = LoadingPlaceholderView(this)
        view.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        )
        return view
    }

    private fun removeLoadingView() {
        detachLoadingView()
        loadingView = null
    }

    /**
     * Removes every child of the placeholder's parent, not only the placeholder; with no parent
     * nothing happens.
     */
    private fun detachLoadingView() {
        val parent = loadingView?.parent as? ViewGroup
        parent?.removeAllViews()
    }

    /**
     * Drains TheChurchApp.handlers front first, removing each entry before navigating, so the loop
     * ends only when the list is empty, including entries added meanwhile.
     */
    private fun dispatchPendingNavigations() {
        while (TheChurchApp.handlers.size > 0) {
            val handler = TheChurchApp.handlers[0]
            TheChurchApp.handlers.remove(handler)
            navigateToHandler(handler)
        }
    }

    /**
     * The first tab whose handler equals the given one is selected; anything that is not a
     * NavigationHandler is ignored.
     */
    fun navigateToHandler(actionHandler: ActionHandler?) {
        if (actionHandler is NavigationHandler) {
            val navigationHandler = actionHandler
            val navigationItems = appStructure?.navigationItems
            var itemIndex = -1
            if (navigationItems != null && navigationHandler != null) {
                for (i in navigationItems.indices) {
                    if (navigationHandler.equals(navigationItems[i].navigationHandler)) {
                        itemIndex = i
                        break
                    }
                }
            }
            if (itemIndex >= 0) {
                // Kept for setItems, which selects this index when the tabs are set after this call.
                selectedIndex = itemIndex
                if (navigator != null) {
                    // With the bottom bar shown, the tab bar's selected item id is set to the tab
                    // position before the navigator switches tabs.
                    if (ApplicationInstance.getCurrentInstance().displayOptions.showBottomBar) {
                        val tabBar = navigator?.getTabBar()
                        tabBar?.selectedItemId = itemIndex
                    }
                    navigator?.selectTab(itemIndex)
                }
            } else {
                // A handler matching no tab gets a "sapTimestamp" extra of the current
                // milliseconds as text and is opened through navigateOrShowError, given the
                // unavailable-content message.
                navigationHandler.setExtra("sapTimestamp", System.currentTimeMillis().toString())
                NavigationHandler.navigateOrShowError(
                    navigationHandler, this, R.string.error_content_is_unavailable, 0
                )
            }
        }
    }

    /**
     * Without a structure with content, the instance is reloaded by key; otherwise each tab
     * handler's fragment is reset before the tabs are rebuilt.
     */
    fun applyAppInstance(instance: ApplicationInstance?) {
        instance ?: return

        val structure = instance.structure

        if (structure == null || !structure.hasContent()) {
            loadAppByKey(instance.appKey)
            return
        }

        appStructure = structure
        for (navigationItem in structure.navigationItems ?: emptyList()) {
            val navigationHandler = navigationItem.navigationHandler
            if (navigationHandler == null) continue
            navigationHandler.resetFragment()
        }

        // initializeContent reloads appStructure from the current instance, so the structure
        // assigned above is what shows only when instance is the current one.
        initializeContent()
    }

    private fun initializeContent() {
        Log.i("MainActivity", "initializeContent()")
        // The current instance's structure replaces appStructure on every call, and the saved app
        // stack is cleared even if the activity then turns out inactive.
        appStructure = ApplicationInstance.getCurrentInstance().structure
        ApplicationInstance.removeSavedAppStack()

        if (!isActive) {
            return
        }

        if (!DeviceUtils.isTablet()) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        }

        // A pending deep-link app key takes priority: its handlers are removed and that app is
        // loaded, so this method runs again once that load succeeds.
        val lastKey = DeepLinkUtil.getLastAppKey()
        if (lastKey != null) {
            DeepLinkUtil.removeAppHandlers()
            loadAppByKey(lastKey)
            return
        }

        DeepLinkUtil.checkClipboardForLink()

        // Pending navigations run before setItems, so a matched tab takes effect through
        // selectedIndex when the items are set.
        dispatchPendingNavigations()
        showLoadingView()

        // Replaces the splash with rootView; the overridden setContentView detaches the
        // placeholder first.
        setContentView(rootView)
        setupToolbar()

        val args = Bundle()
        // The React common module receives a fixed rootAppKey in its argument bundle.
        args.putString("rootAppKey", "YOUR_APP_KEY")

        ReactPlatformBridge.registerCommonModule(this, args)

        val displayOptions = ApplicationInstance.getCurrentInstance().displayOptions
        // Bottom tab bar visibility follows the current instance's display options.
        ViewUtils.setVisible(rootView.findViewById(R.id.bottom_tabbar), displayOptions.showBottomBar)
        navigator?.setItems(appStructure?.navigationItems, selectedIndex)

        CurrentHandlerHolder.clear()
        onTopBarChanged()
        // Set last, so on Android 12+ the first frame waits until the tabs and top bar are
        // configured.
        contentReady = true
    }

    private fun loadAppByKey(key: String?) {
        // Managers are cleared before each load; the outcome returns through onLoadSucceeded or
        // onLoadFailed on this activity.
        clearManagers()
        FeedApi.getInstance().initApp(this, key, this)
    }

    private fun resolveAppKey(): String? {
        // Null when content already exists; otherwise the "appKey" extra set by launch, or the
        // built-in key unless this is the app utility, which gets null.
        if (appStructure?.hasContent() == true) return null
        val keyFromIntent = intent.getStringExtra("appKey")
        return keyFromIntent ?: if (!FeedApi.isAppUtility()) "YOUR_APP_KEY" else null
    }

    private fun showLoadingView() {
        detachLoadingView()
        loadingView = createLoadingView()
    }

    private fun logDebugMode() {
        AppUtil.impl.logDebug("Debug mode is ON")
    }

    override fun setContentView(view: View) {
        // The placeholder is detached from its container before any content view change.
        detachLoadingView()
        super.setContentView(view)
    }

    companion object {
        @JvmStatic
        fun launch(appKey: String, context: Context, intentFlags: Int) {
            // Saves the current app stack first so the loading screen's cancel button can restore
            // it; sub-apps open in SubAppMainActivity, and the key travels as the "appKey" extra
            // read by resolveAppKey.
            ApplicationInstance.saveStack()
            val instance = ApplicationInstance.getInstance(appKey)
            val targetClass =
                if (instance.isSubApp) SubAppMainActivity::class.java
                else MainActivity::class.java

            val intent = Intent(context, targetClass)
            intent.addFlags(intentFlags)
            intent.putExtra("appKey", appKey)
            context.startActivity(intent)

            // The exit transition is removed only when the caller is an Activity.
            if (context is Activity) {
                context.overridePendingTransition(0, 0)
            }
        }
    }

    fun showLoadingScreen() {
        // Does nothing once content is ready; only sub-apps get the loading layout, while other
        // apps keep the splash and return early.
        if (contentReady) return
        val useLoadingScreen = ApplicationInstance.getCurrentInstance().isSubApp
        val loadingScreenLayout =
            if (useLoadingScreen) R.layout.app_loading_view else R.layout.splash
        if (loadingScreenLayout == R.layout.splash) return

        // The loading layout counts as already shown only when loading_image_view exists;
        // otherwise it is set as the content view.
        val currentLayout =
            if (useLoadingScreen && findViewById<View?>(R.id.loading_image_view) != null) R.layout.app_loading_view
            else R.layout.splash
        if (currentLayout != loadingScreenLayout) {
            DataBindingUtil.setContentView<ViewDataBinding>(
                this,
                loadingScreenLayout,
            )
        }

        val portraitOptions =
            TopBarStyler.Builder(this).setPrimaryColor(Color.WHITE)
                .setPrimaryAccentColor(Color.BLACK).setGravity(Gravity.TOP).build()
        val landscapeOptions =
            TopBarStyler.Builder(this).setPrimaryColor(Color.WHITE)
                .setPrimaryAccentColor(Color.BLACK).setGravity(Gravity.BOTTOM).build()
        // The loading-state navigation item of the current instance supplies the icon and title
        // below.
        val navItems =
            ApplicationInstance.getCurrentInstance().states?.getNavigationItemForState(
                LoadState.LOADING
            )


        val imageView = this.findViewById<ImageView?>(R.id.loading_image_view)
        if (imageView != null) {
            // Requests a square icon of app_loading_view_image_size pixels per side in the
            // "icon_circle" variant.
            val size = this.resources
                .getDimensionPixelSize(R.dimen.app_loading_view_image_size)
            val optimalUrl = navItems?.images?.getOptimalUrl(size, size, "icon_circle")
            if (optimalUrl != null) {
                ImageLoader.load(optimalUrl.toString(), Glide.with(this))
                    .listener(object : RequestListener<Drawable> {
                        // Returning false in both callbacks keeps Glide's default handling; the
                        // image container becomes visible only once a drawable is ready.
                        override fun onLoadFailed(
                            e: GlideException?,
                            model: Any?,
                            target: Target<Drawable>,
                            isFirstResource: Boolean,
                        ): Boolean {
                            return false
                        }

                        override fun onResourceReady(
                            resource: Drawable,
                            model: Any,
                            target: Target<Drawable>,
                            dataSource: DataSource,
                            isFirstResource: Boolean,
                        ): Boolean {
                            ViewUtils.setVisible(
                                findViewById<View?>(R.id.loading_image_view_container),
                                true,
                            )
                            return false
                        }
                    }).into(imageView)
            }
        }

        val textView = this.findViewById<TextView?>(R.id.loading_text_view)
        if (textView != null) {
            // The title is shown only when the loading item has images; otherwise null is passed.
            ViewUtils.setTextWithVisibility(
                textView,
                if (navItems?.images != null) navItems.title else null,
                true,
            )
        }

        val buttonView = this.findViewById<Button?>(R.id.loading_cancel_button)
        buttonView?.setOnClickListener { v ->
            restoreStackOnCancel(
                v
            )
        }
    }

    /**
     * The view is unused; the stack saved by launch is restored.
     */
    private fun restoreStackOnCancel(view: View) {
        ApplicationInstance.restoreSavedAppStack()
    }
}
