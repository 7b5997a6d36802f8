/*
 * Ties the continuePlaying action to ContinuePlayingFragment and ContinuePlayingActivity. It
 * reports the content domain as authorized and opts out of popping to the main tabs before a deep
 * link.
 */
package com.lanmetra.thechurchapp.handlers.continuePlaying

import com.lanmetra.thechurchapp.handlers.common.ActionType
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandler

class ContinuePlayingHandler : ReactNativeHandler() {
    companion object {
        const val JSON_VALUE = "continuePlaying"
    }

    private var fragment: HandlerFragment? = null

    init {
        type = ActionType.ContinuePlaying
        handlerName = "continuePlaying"
    }

    override fun shouldPopToMainTabsBeforeDeepLink() = false

    override fun isContentDomainAuthorized() = true

    /**
     * Creates the fragment lazily and returns the same instance on later calls until resetFragment
     * clears it, after which a new one is built.
     */
    override fun getFragment(): HandlerFragment {
        if (fragment == null) {
            fragment = ContinuePlayingFragment(this)
        }
        return fragment!!
    }

    override fun resetFragment() {
        fragment = null
    }

    override fun getDefaultActivityClass(): Class<*> {
        return ContinuePlayingActivity::class.java
    }
}
