/*
 * Navigation handler for media lists, keyed "mediaList" and typed ActionType.MediaList. Unlike the
 * Groups and LiveChat handlers, it overrides getTargetActivityClass rather than the default
 * activity class, so MediaListActivity is always the target. It leaves navigate to the base class
 * and sets no authProviderId.
 */
package com.lanmetra.thechurchapp.handlers.mediaList

import com.lanmetra.thechurchapp.handlers.common.ActionType
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandler

class MediaListHandler : ReactNativeHandler() {

    companion object {
        const val JSON_VALUE = "mediaList"
    }

    private var fragment: HandlerFragment? = null

    init {
        type = ActionType.MediaList
        handlerName = JSON_VALUE
    }

    override fun getTargetActivityClass(): Class<*> = MediaListActivity::class.java

    override fun isContentDomainAuthorized(): Boolean = true

    override fun shouldPopToMainTabsBeforeDeepLink(): Boolean {
        return false
    }

    override fun getFragment(): HandlerFragment {
        // Cached until resetFragment sets it back to null, so repeated calls share one
        // MediaListFragment.
        if (fragment == null) fragment = MediaListFragment(this)
        return fragment!!
    }

    override fun resetFragment() {
        fragment = null
    }
}
