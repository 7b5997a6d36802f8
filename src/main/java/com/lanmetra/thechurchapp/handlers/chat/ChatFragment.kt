/*
 * Renders the "Chat" React component inside the handler fragment, with the main toolbar hidden and
 * a fixed white and black top bar. The handler constructor keeps a typed ChatHandler reference.
 */
package com.lanmetra.thechurchapp.handlers.chat

import android.annotation.SuppressLint
import android.graphics.Color
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandlerFragment
import com.lanmetra.util.TopBarStyler

class ChatFragment : ReactNativeHandlerFragment {
    /**
     * Stays uninitialized when the no-argument constructor is used, so reading it then throws.
     */
    private lateinit var chatHandler: ChatHandler

    constructor() : super()

    @SuppressLint("ValidFragment")
    constructor(handler: NavigationHandler) : super(handler) {
        // Throws ClassCastException if the handler passed in is not a ChatHandler.
        chatHandler = handler as ChatHandler
    }

    override fun getReactMainComponentName(): String {
        // Must match the component name registered on the React side, or nothing renders.
        return "Chat"
    }

    override fun suppressMainToolbar(): Boolean {
        return true
    }

    /**
     * Clears the palette key so the explicit white primary and black accent colors are used.
     */
    override fun getThemeBuilderForTopBar(): TopBarStyler.Builder {
        return super.getThemeBuilderForTopBar()
            .setPaletteKey(null)
            .setPrimaryColor(Color.WHITE)
            .setPrimaryAccentColor(Color.BLACK)
    }

}
