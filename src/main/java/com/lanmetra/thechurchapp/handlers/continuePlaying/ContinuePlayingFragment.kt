/*
 * Shows the React Native component named "ContinuePlaying" with the main toolbar suppressed. Both
 * the top and bottom bars take the light palette, and their primary and accent colors are cleared
 * so the palette decides them. ContinuePlayingHandler builds this fragment, passing itself in, and
 * the secondary constructor casts that handler back.
 */
package com.lanmetra.thechurchapp.handlers.continuePlaying

import android.annotation.SuppressLint
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandlerFragment

class ContinuePlayingFragment : ReactNativeHandlerFragment {

    private lateinit var continuePlayingHandler: ContinuePlayingHandler

    constructor()

    @SuppressLint("ValidFragment")
    constructor(handler: NavigationHandler) : super(handler) {
        // The cast throws ClassCastException if any other handler type is passed in.
        continuePlayingHandler = this.handler as ContinuePlayingHandler
    }

    override fun suppressMainToolbar() = true

    override fun getReactMainComponentName() = "ContinuePlaying"

    override fun getThemeBuilderForBottomBar() = super.getThemeBuilderForBottomBar()
            .setPrimaryColor(null)
            .setPrimaryAccentColor(null)
            .setPalette(DisplayOptions.getLightThemePalette())

    override fun getThemeBuilderForTopBar() = super.getThemeBuilderForTopBar()
            .setPrimaryColor(null)
            .setPrimaryAccentColor(null)
            .setPalette(DisplayOptions.getLightThemePalette())

}
