/*
 * Navigation handler for the chat screen that feeds the chat provider's URL to the React fragment.
 * It caches a single ChatFragment until resetFragment is called. It always claims the content
 * domain is authorized, so getProps passes auth and sap tokens. When it navigates from inside
 * ChatActivity, it sends its module command to the running React module instead of starting
 * another activity.
 */
package com.lanmetra.thechurchapp.handlers.chat

import android.content.Context
import android.os.Bundle
import com.lanmetra.thechurchapp.ReactPlatformBridge
import com.lanmetra.thechurchapp.handlers.common.ActionType
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandler
import com.lanmetra.util.ApplicationInstance

class ChatHandler : ReactNativeHandler() {

    /**
     * Lazily created by getFragment and dropped by resetFragment, so the fragment is rebuilt on
     * the next request.
     */
    private var fragment: HandlerFragment? = null

    init {
        type = ActionType.Chat
        handlerName = JSON_VALUE
    }

    override fun isContentDomainAuthorized(): Boolean {
        return true
    }

    override fun getFragment(): HandlerFragment? {
        if (fragment == null) {
            fragment = ChatFragment(this)
        }
        return fragment
    }

    override fun resetFragment() {
        fragment = null
    }

    override fun shouldPopToMainTabsBeforeDeepLink(): Boolean {
        return false
    }

    override fun getProps(): Bundle {
        val bundle = super.getProps()
        // Replaces the feed URL that the base getProps stored under the same "url" key.
        bundle.putString("url", ApplicationInstance.getChatProviderInstance().chatUrl)
        return bundle
    }

    override fun getDefaultActivityClass(): Class<*> {
        return ChatActivity::class.java
    }

    override fun navigate(context: Context?, requestCode: Int, resultCode: Int) {
        // fall back to the chat auth provider when none is set
        if (authProviderId == null) {
            // This fallback runs before navigation, so getProps looks up the token URL with this
            // provider id.
            authProviderId = "19bc7532-7e56-440c-bd2e-171026dd5195"
        }

        // Already on the chat screen, so the command is delivered to the live React module and no
        // new activity opens.
        if (context is ChatActivity) {
            ReactPlatformBridge.emitModuleCommandJson(moduleCommand)
        } else {
            super.navigate(context, requestCode, resultCode)
        }
    }

    companion object {
        /**
         * Also assigned to handlerName in init.
         */
        const val JSON_VALUE = "chat"
    }
}
