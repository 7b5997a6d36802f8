/*
 * Hosts a tabbed screen whose tab list comes from a SubtabsHandler and is shown through a
 * NavigationManager adapter created in onCreateView. The initializeContent method runs only
 * between onStart and onStop, and stops once state has been saved. It passes the handler's tabs
 * and the remembered selected index to the adapter, then shows content. The selected index is
 * saved under "selected_index" and read back on the next onCreateView. The adapter's tabs are
 * released in onDestroyView only when the activity is not changing configuration.
 */
package com.lanmetra.thechurchapp.handlers.subtabs

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import app.tabs.NavigationManager
import app.tabs.SubtabsController

import com.lanmetra.thechurchapp.ErrorFragment
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler
import com.lanmetra.thechurchapp.s_BCR84X.R
import com.lanmetra.util.ApplicationInstance
import com.lanmetra.util.ColorUtil

open class SubtabsFragment : HandlerFragment {
    /**
     * Gate for initializeContent: true from onStart until onStop or onSaveInstanceState, whichever
     * comes first.
     */
    private var isReadyForContent = false
    /**
     * Tab index handed to setTabs; it is refreshed from the adapter only when state is saved, and
     * restored from the bundle in onCreateView.
     */
    private var selectedIndex: Int = 0
    protected var adapter: NavigationManager<*>? = null
    private var errorFragment: ErrorFragment? = null
    /**
     * Set in onCreateView and cleared only at the end of initializeContent, so it stays true from
     * view creation until the first content pass completes.
     */
    private var initializing: Boolean = false

    override fun getLayoutResourceId(): Int {
        return R.layout.fragment_subtabs
    }

    override fun suppressesMainToolbarElevation(): Boolean {
        return true
    }

    override fun supportsConnectionBar(): Boolean {
        return false
    }

    constructor() {}

    @SuppressLint("ValidFragment")
    constructor(handler: NavigationHandler) : super(handler) {}

    override fun initializeContent() {
        // Before onStart, after onStop or after state was saved, no tabs are set and showContent
        // is not called.
        if (!isReadyForContent) {
            return
        }

        initializing = true

        // The nullable cast accepts null, but any handler that is not a SubtabsHandler makes it
        // throw.
        val handler = handler as SubtabsHandler?
        if (handler != null) {
            val tabs = handler.tabs
            // Without an adapter (before onCreateView or after it was released), tabs are skipped
            // but showContent still runs.
            if (adapter != null) {
                adapter!!.setTabs(tabs, selectedIndex)
            }
        }

        showContent()

        initializing = false
    }

    //region Lifecycle
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        initializing = true

        // restore saved state
        if (savedInstanceState != null) {
            // getInt yields 0 when the key is absent, which selects the first tab.
            selectedIndex = savedInstanceState.getInt("selected_index")
        }

        // default setup
        val rootView = super.onCreateView(inflater, container, savedInstanceState)

        // setup
        setBackgroundColor(ColorUtil.parseColorOrDefault(ApplicationInstance.getThemePalette().primary))

        // init adapters
        adapter = SubtabsController(this)

        return rootView
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Example: with the adapter on tab 2 the bundle gets 2, and with no adapter it gets 0.
        selectedIndex = if (adapter == null) 0 else adapter!!.selectedIndex

        outState.putInt("selected_index", selectedIndex)

        isReadyForContent = false
    }

    override fun onStart() {
        // Set before super.onStart() so the gate is already open while the superclass start runs.
        isReadyForContent = true
        super.onStart()
    }

    override fun onStop() {
        isReadyForContent = false
        super.onStop()
    }

    override fun onDestroyView() {
        val activity = activity
        // On a configuration change the tabs are kept unreleased.
        if (activity != null && !activity.isChangingConfigurations) {
            if (adapter != null) {
                adapter!!.releaseTabs()
            }
            adapter = null
        }
        errorFragment = null
        super.onDestroyView()
    }
    //endregion
}
