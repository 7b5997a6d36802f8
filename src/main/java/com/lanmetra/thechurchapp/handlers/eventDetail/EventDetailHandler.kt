/*
 * Maps the eventDetail action to EventDetailFragment, shown inside
 * ReactFullscreenFragmentActivity.
 */
package com.lanmetra.thechurchapp.handlers.eventDetail

import com.lanmetra.thechurchapp.ReactFullscreenFragmentActivity
import com.lanmetra.thechurchapp.handlers.common.ActionType
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandler

class EventDetailHandler : ReactNativeHandler() {
    companion object {
        const val JSON_VALUE = "eventDetail"
    }

    private var fragment: HandlerFragment? = null

    init {
        type = ActionType.EventDetail
        handlerName = "eventDetail"
    }

    /**
     * Builds the fragment on the first request and returns that same instance on each later call,
     * until resetFragment sets the field back to null and forces a new one.
     */
    override fun getFragment(): HandlerFragment {
        if (fragment == null) {
            fragment = EventDetailFragment(this)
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
