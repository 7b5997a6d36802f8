package com.lanmetra.thechurchapp

import android.annotation.TargetApi
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.appcompat.app.AppCompatActivity
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler
import com.facebook.react.modules.core.PermissionAwareActivity
import com.facebook.react.modules.core.PermissionListener
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler
import com.lanmetra.thechurchapp.handlers.common.TopBarStyle
import com.lanmetra.thechurchapp.media.PlaybackController
import com.lanmetra.thechurchapp.s_BCR84X.R
import com.lanmetra.util.ApplicationInstance
import com.lanmetra.util.AppUtil
import com.lanmetra.util.PushUtil
import com.lanmetra.util.StringCallback
import com.lanmetra.util.TopBarStyler
import com.lanmetra.widgets.FadingTextView
import com.lanmetra.widgets.topBar.ToolbarController
import com.lanmetra.widgets.topBar.TopBarManager
import com.lanmetra.widgets.topBar.TopBarMenuInflater

/**
 * Base activity that manages the custom ActionBar.
 */
open class BaseActivity : AppCompatActivity(), DefaultHardwareBackBtnHandler, StringCallback, PermissionAwareActivity {

    /**
     * Handles the result of an Activity response.
     */
    interface ActivityResultCallback {
        /**
         * Gets called on [onActivityResult].
         *
         * @param requestCode The request code from the result.
         * @param resultCode The result code from the result.
         * @param data The [Intent].
         */
        fun handleResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean
    }

    /**
     * Only one result callback is kept; setting a new one replaces the previous one.
     */
    private var resultCallback : ActivityResultCallback? = null
    private var titleClickListener: View.OnClickListener? = null
    private var pendingPermissionListener: PermissionListener? = null

    /**
     * Both managers are created lazily on first access and dropped by clearManagers, so a later
     * access builds fresh ones.
     */
    private var topBarManagerInstance: TopBarManager? = null
    private var toolbarControllerInstance : ToolbarController? = null

    /**
     * Gets the [TopBarManager] for this [BaseActivity].
     */
    val topBarManager get() =
        topBarManagerInstance ?: TopBarManager(this).also{ topBarManagerInstance = it }

    /**
     * Gets the [ToolbarController] for this [BaseActivity].
     */
    val toolbarController get() =
        toolbarControllerInstance ?: ToolbarController(this).also{ toolbarControllerInstance = it }

    /**
     * Indicates if this activity is active (isn't finishing and hasn't been destroyed).
     */
    val isActive: Boolean
        get() = !isFinishing && !isDestroyed

    /**
     * Sets this activity's result callback.
     */
    fun setResultCallback(callback: ActivityResultCallback?) {
        resultCallback = callback
    }

    /**
     * Gets this activity's result callback, or null when none is set.
     */
    fun activeResultCallback(): ActivityResultCallback? = resultCallback

    open fun createTopBarThemeBuilder(): TopBarStyler.Builder? {
        return TopBarStyler.Builder(this)
            .setPaletteKey("topBar")
            .setGravity(Gravity.TOP)
    }

    /**
     * Styles the status bar alone: the top bar palette with no bar view as target.
     */
    open fun createStatusBarThemeBuilder(): TopBarStyler.Builder? {
        return TopBarStyler.Builder(this)
            .setPaletteKey("topBar")
            .setGravity(Gravity.TOP)
    }

    open fun createBottomBarThemeBuilder(): TopBarStyler.Builder? {
        return TopBarStyler.Builder(this)
            .setPaletteKey("bottomBar")
            .setGravity(Gravity.BOTTOM)
    }

    fun clearManagers() {
        this.topBarManagerInstance = null
        this.toolbarControllerInstance = null
    }

    /**
     * Called after the handler's top bar style has been updated.
     */
    open fun onTopBarChanged() {
    }

    /**
     * Gets the [com.lanmetra.thechurchapp.handlers.common.NavigationHandler]
     * for this screen.
     *
     * Returns null by default.
     */
    open fun getNavigationHandler(): NavigationHandler? {
        return null
    }

    /**
     * Checks if this screen is root.
     *
     * Returns false by default.
     */
    open val isRootScreen: Boolean
        get() = false

    /**
     * Each started action mode gets the top bar palette applied to it.
     */
    override fun startSupportActionMode(callback: androidx.appcompat.view.ActionMode.Callback): androidx.appcompat.view.ActionMode? {
        return super.startSupportActionMode(callback).also { mode ->
            createTopBarThemeBuilder()?.setTarget(mode)?.build()
        }
    }

    /**
     * Checks if the back button should show on this toolbar.
     */
    open fun shouldShowBackButton(): Boolean {
        // The back button is shown unless the launching intent carries the suppress_actionbar
        // extra, whatever its value.
        return intent?.getStringExtra("suppress_actionbar") == null
    }

    /**
     * Shows the bottom navigation bar for this activity.
     */
    open fun showBottomBar() {
        createBottomBarThemeBuilder()?.build()
    }

    fun setTitleClickable(clickable: Boolean) {
        val title = findViewById<FadingTextView>(R.id.actionbar_title)

        if(title != null) {
            title.isClickable = clickable
            // The listener comes from setupTitleView, so it is null until the toolbar has been set
            // up.
            title.setOnClickListener(if(clickable) titleClickListener else null)
        }
    }


    /**
     * Creates a listener for clicking on the title.
     * Returns null by default.
     */
    protected open fun createTitleClickListener(title: FadingTextView?): View.OnClickListener? {
        return null
    }

    /**
     * Applies a new top bar style.
     *
     * @param style The style.
     * @param updateStyle If true, we update the handler's top bar style. False if we don't want to save it.
     * @param animate True if we want to animate the change.
     */
    open fun applyTopBarStyle(style: TopBarStyle, updateStyle: Boolean, animate: Boolean) {
        val handler = getNavigationHandler()

        if (handler != null) {
            handler.customTopBarStyle = style
        }

        // A screen with a handler uses its fragment's builder; otherwise the activity's default
        // top bar builder applies.
        val builder = if (handler != null) handler.fragment.themeBuilderForTopBar else createTopBarThemeBuilder()
        builder?.setAnimate(animate)?.build()

        // With updateStyle false the style is still shown and set as the custom style, but
        // topBarStyle and onTopBarChanged are left alone.
        if (updateStyle) {
            handler?.topBarStyle = style
            onTopBarChanged()
        }

    }

    /**
     * Sets up this activity's toolbar.
     */
    fun setupToolbar(){

        (findViewById<View>(R.id.main_toolbar) as? Toolbar)?.also{ toolbar ->
            setSupportActionBar(toolbar)
            setupTitleView(toolbar)

            getSupportActionBar()?.also{ actionBar ->
                val shouldShowBackButton = shouldShowBackButton()
                updateNavigationIcon(shouldShowBackButton)

                // Root screens never show the back arrow, even when the intent would allow it.
                if(shouldShowBackButton && !isRootScreen) {
                    actionBar.setDisplayHomeAsUpEnabled(true)
                    actionBar.setHomeActionContentDescription(TheChurchApp.appContext.resources.getString(R.string.accessibility_navigate_back))
                }
                else {
                    actionBar.setDisplayHomeAsUpEnabled(false)
                    actionBar.setDisplayShowHomeEnabled(false)
                }
            }
        }
    }

    override fun invokeDefaultOnBackPressed() {
        super.onBackPressed()
    }

    /**
     * Sets up the [FadingTextView] within the toolbar.
     */
    protected open fun setupTitleView(inViewGroup: ViewGroup){

        val title = inViewGroup.findViewById<FadingTextView?>(R.id.actionbar_title)
        title?.isClickable = false
        titleClickListener = createTitleClickListener(title)
    }

    /**
     * Updates the support action bar depending on the [backVisible] flag.
     */
    fun updateNavigationIcon(backVisible: Boolean) {
        val actionBar = getSupportActionBar()

        if (backVisible) {
            actionBar?.show()
        } else {
            actionBar?.hide()
        }
    }

    /**
     * If [elevate] is true, the toolbar shows a shadow on the screen, making it elevated from the other content on the screen.
     */
    fun setToolbarElevation(elevate: Boolean) {
        findViewById<View?>(R.id.main_toolbar)?.also {
            val elevation = if(elevate) {
                TheChurchApp.appContext.resources.getDimension(R.dimen.toolbar_elevation)
            } else {
                0f
            }
            ViewCompat.setElevation(it, elevation)
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    override fun requestPermissions(
        permissions: Array<String?>,
        requestCode: Int,
        listener: PermissionListener
    ) {
        // Only the latest listener is kept; a second request before a result replaces the first.
        pendingPermissionListener = listener
        requestPermissions(permissions, requestCode)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        pendingPermissionListener?.onRequestPermissionsResult(requestCode,permissions,grantResults)
        // Request code 3 is the push permission request; registration follows only when the first
        // permission was granted.
        if (requestCode == 3 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            PushUtil.registerForPush(ApplicationInstance.getCurrentInstance());
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The session timeout check runs both at creation and on every start.
        TheChurchApp.checkSessionTimeout(this)
    }

    override fun onStart() {
        TheChurchApp.checkSessionTimeout(this)
        super.onStart()
    }

    override fun onResume() {
        super.onResume()
        TheChurchApp.onActivityAttached(this)
    }

    public override fun onPause() {
        super.onPause()
        TheChurchApp.onActivityPaused()
    }


    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menu?.let {
            TopBarMenuInflater.inflate(it, this)
        }
        return true
    }

    /**
     * The menu is inflated again before each display so the items reflect current state.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        TopBarMenuInflater.inflate(menu, this)
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        resultCallback?.handleResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        super.onDestroy()
        clearManagers()
        // An unused media player is released only when the activity is truly finishing, not on
        // configuration changes.
        if (isFinishing) {
            PlaybackController.releaseIfUnused()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId){
            android.R.id.home -> {
                AppUtil.impl.handleHomePressed(this)
                // The up button both runs the app's home handling and closes this activity.
                finish()
                return true
            }
            R.id.menuitem_chat -> {
                AppUtil.impl.openChat()
                return true
            }
            R.id.nowPlayingButton -> {
                PlaybackController.getInstance().openPlaylistHandler(this)
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }


    override fun onResult(title: String) {
        findViewById<FadingTextView?>(R.id.actionbar_title).also{
                it?.setText(title)
        }
    }

}
