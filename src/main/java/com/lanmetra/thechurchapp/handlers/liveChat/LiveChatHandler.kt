/*
 * Navigation handler for live chat, keyed "liveChat" and typed ActionType.LiveChat. It caches one
 * LiveChatFragment until resetFragment drops it and opens LiveChatActivity by default. Navigating
 * first fills in authProviderId if it is missing. If the context is already a LiveChatActivity, it
 * sends the module command straight to React Native; otherwise it falls back to normal navigation.
 */
package com.lanmetra.thechurchapp.handlers.liveChat

import android.content.Context
import com.lanmetra.thechurchapp.ReactPlatformBridge
import com.lanmetra.thechurchapp.handlers.common.ActionType
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandler

class LiveChatHandler : ReactNativeHandler() {

    companion object {
        const val JSON_VALUE = "liveChat"
    }

    private var fragment: HandlerFragment? = null

    init {
        type = ActionType.LiveChat
        handlerName = JSON_VALUE
    }

    override fun getFragment(): HandlerFragment {
        // Lazy creation; the same instance is returned until resetFragment sets the field back to
        // null.
        if (fragment == null) fragment = LiveChatFragment(this)
        return fragment!!
    }

    override fun getDefaultActivityClass(): Class<*> = LiveChatActivity::class.java

    override fun isContentDomainAuthorized(): Boolean = true

    override fun resetFragment() {
        fragment = null
    }

    override fun shouldPopToMainTabsBeforeDeepLink(): Boolean {
        return false
    }

    /**
     * Falls back to a fixed auth provider id when none is set.
     * Inside the live chat screen the module command goes straight to React Native.
     * */
    override fun navigate(context: Context?, msgResId: Int, flags: Int) {
        if (authProviderId == null) {
            authProviderId = "19bc7532-7e56-440c-bd2e-171026dd5195"
        }
        // A null context or any other context type is not a LiveChatActivity, so it takes the
        // super.navigate path.
        if (context is LiveChatActivity) {
            // msgResId and flags are not passed on in this branch; only moduleCommand is sent.
            ReactPlatformBridge.emitModuleCommandJson(moduleCommand)
        } else {
            super.navigate(context, msgResId, flags)
        }
    }
}
