/*
 * Shows the React Native "LiveChat" component with the main toolbar hidden. It styles both the top
 * and bottom bars black for primary and accent colours and clears the palette key. LiveChatHandler
 * creates it through the handler constructor. The no-argument constructor serves system
 * re-creation and leaves liveChatHandler null.
 */
package com.lanmetra.thechurchapp.handlers.liveChat

import android.annotation.SuppressLint
import android.graphics.Color
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandlerFragment
import com.lanmetra.util.TopBarStyler

class LiveChatFragment : ReactNativeHandlerFragment {

    override fun suppressMainToolbar(): Boolean {
        return true
    }

    override fun getReactMainComponentName(): String {
        return "LiveChat"
    }

    override fun getThemeBuilderForBottomBar(): TopBarStyler.Builder {
        return super.getThemeBuilderForBottomBar()
                .setPaletteKey(null)
                .setPrimaryColor(Color.BLACK)
                .setPrimaryAccentColor(Color.BLACK)
    }

    override fun getThemeBuilderForTopBar(): TopBarStyler.Builder {
        return super.getThemeBuilderForTopBar()
                .setPaletteKey(null)
                .setPrimaryColor(Color.BLACK)
                .setPrimaryAccentColor(Color.BLACK)
    }

    private var liveChatHandler: LiveChatHandler? = null

    constructor() {
        //Required for re-instantiation
    }

    @SuppressLint("ValidFragment")
    constructor(handler: NavigationHandler) : super(handler) {
        // The cast throws ClassCastException if the handler held by the base class is not a
        // LiveChatHandler.
        liveChatHandler = this.handler as LiveChatHandler
    }
}
