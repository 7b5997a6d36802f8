/*
 * Navigation handler for the Groups screen, keyed as "groups" in JSON and typed ActionType.Groups.
 * It lazily creates one GroupsFragment and keeps it until resetFragment drops it. It adds the
 * current application's appKey to the React Native props and opens GroupsActivity by default.
 * Before the base class navigates, it makes sure authProviderId is set.
 */
package com.lanmetra.thechurchapp.handlers.groups

import android.content.Context
import android.os.Bundle
import com.lanmetra.thechurchapp.handlers.common.ActionType
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandler
import com.lanmetra.util.ApplicationInstance

class GroupsHandler : ReactNativeHandler() {

    companion object {
        const val JSON_VALUE = "groups"
    }

    private var fragment: HandlerFragment? = null

    init {
        type = ActionType.Groups
        handlerName = JSON_VALUE
    }

    override fun getFragment(): HandlerFragment {
        // The cached fragment is returned on every later call, so all callers share one instance
        // until resetFragment.
        if (fragment == null) fragment = GroupsFragment(this)
        return fragment!!
    }

    override fun getProps(): Bundle {
        val props = super.getProps()
        // appKey is read from the current instance on every call, so a change of current instance
        // shows up in the next props bundle.
        props.putString("appKey", ApplicationInstance.getCurrentInstance().appKey)
        return props
    }

    /**
     * Falls back to a fixed auth provider id when none is set.
     * */
    override fun navigate(context: Context?, requestCode: Int, flags: Int) {
        if (authProviderId == null) {
            authProviderId = "19bc7532-7e56-440c-bd2e-171026dd5195"
        }
        super.navigate(context, requestCode, flags)
    }

    override fun getDefaultActivityClass(): Class<*> = GroupsActivity::class.java

    override fun isContentDomainAuthorized(): Boolean = true

    override fun resetFragment() {
        fragment = null
    }

    /**
     * Returning false keeps deep links into Groups on the current stack instead of first going
     * back to the main tabs.
     */
    override fun shouldPopToMainTabsBeforeDeepLink(): Boolean {
        return false
    }
}
