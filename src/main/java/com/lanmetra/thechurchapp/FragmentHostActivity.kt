/*
 * Activity that shows the screen of a single navigation handler. The handler comes as a parcel in
 * the launch intent and is read before the base class's onCreate. Its fragment is placed in the
 * container on a first launch only. The handler then answers the base activity's navigation
 * lookups and the public accessors. The header bar reports itself collapsed from the action bar's
 * visibility.
 */
package com.lanmetra.thechurchapp

import android.os.Bundle
import com.lanmetra.thechurchapp.handlers.common.ActionHandler
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler
import com.lanmetra.thechurchapp.s_BCR84X.R

/**
 * The default host of a handler's screen: reads the [NavigationHandler] that
 * [NavigationHandler.getIntent] put in the intent, shows its fragment in `fragment_container`
 * and sets up the toolbar for it.
 */
open class FragmentHostActivity : BaseActivity() {

    private var hostedHandler: NavigationHandler? = null

    /**
     * The handler this activity shows, or null when the intent carried none.
     */
    val actionHandler: ActionHandler?
        get() = hostedHandler

    /**
     * The layout of this activity; it must contain `fragment_container`.
     */
    protected open fun getLayoutId(): Int = R.layout.fragment_host_activity

    /**
     * Reads the handler from [bundle] (the intent extras). Returns true when a handler was found.
     */
    open fun initNavigationHandler(bundle: Bundle?): Boolean {
        // The class loader is set first so that app NavigationHandler subclasses in the parcel can
        // be instantiated when read.
        bundle?.classLoader = NavigationHandler::class.java.classLoader
        @Suppress("DEPRECATION")
        hostedHandler = bundle?.getParcelable(NavigationHandler.KEY_HANDLER_PARCEL)
        // A null bundle, or one without the key, leaves hostedHandler null and returns false.
        // onCreate ignores the result.
        return hostedHandler != null
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        // The handler is read before the views are built, so subclasses can pick a theme from it.
        initNavigationHandler(intent?.extras)
        super.onCreate(savedInstanceState)
        setContentView(getLayoutId())
        setupToolbar()

        // After recreation the fragment manager restores the hosted fragment itself.
        if (savedInstanceState == null) {
            val fragment = hostedHandler?.getFragment()
            if (fragment != null) {
                // Loading starts only when there is a fragment to show. An intent with no handler
                // just shows the empty layout.
                hostedHandler?.loadData()
                supportFragmentManager.beginTransaction()
                    .replace(R.id.fragment_container, fragment)
                    .commit()
            }
        }

        // Runs on every creation, recreation included, so the top bar matches the handler again.
        onTopBarChanged()
    }

    override fun getNavigationHandler(): NavigationHandler? = hostedHandler

    /**
     * The handler whose screen is active in this activity.
     */
    fun getActiveNavigationHandler(): NavigationHandler? = hostedHandler

    /**
     * Gets the header bar (the toolbar at the top of this activity).
     */
    fun getHeaderBar(): HeaderBar = HeaderBar()

    /**
     * The header bar of a [FragmentHostActivity]; it is collapsed while the action bar is hidden.
     */
    inner class HeaderBar {
        // True when there is no action bar at all, as well as when it is hidden.
        fun isCollapsed(): Boolean = supportActionBar?.isShowing != true
    }
}
