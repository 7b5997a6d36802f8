/*
 * Maps the giving action to GivingFragment, shown inside ReactFullscreenFragmentActivity, and
 * identifies it by ActionType.Giving and the handler name "giving".
 */
package com.lanmetra.thechurchapp.handlers.giving

import com.lanmetra.thechurchapp.ReactFullscreenFragmentActivity
import com.lanmetra.thechurchapp.handlers.common.ActionType
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandler

class GivingHandler : ReactNativeHandler() {
    companion object {
        const val JSON_VALUE = "giving"
    }

    private var fragment: HandlerFragment? = null

    init {
        type = ActionType.Giving
        handlerName = "giving"
    }

    /**
     * Creates GivingFragment lazily with this handler and keeps returning it until resetFragment
     * clears the cached instance.
     */
    override fun getFragment(): HandlerFragment {
        if (fragment == null) {
            fragment = GivingFragment(this)
        }
        return fragment!!
    }

    override fun resetFragment() {
        fragment = null
    }

    override fun getDefaultActivityClass(): Class<*> {
        return ReactFullscreenFragmentActivity::class.java
    }
}
