/*
 * Shows the "DynamicMedia" React Native component over a dark-palette background. The bottom bar
 * uses the dark palette, and the top bar is styled from the owning DynamicMediaHandler. The
 * secondary constructor casts and keeps that handler. With the no-arg constructor it stays null,
 * so the top bar falls through to the unmodified base builder.
 */
package com.lanmetra.thechurchapp.handlers.dynamicMedia

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandlerFragment
import com.lanmetra.thechurchapp.handlers.common.TopBarStyle
import com.lanmetra.util.TopBarStyler

class DynamicMediaFragment : ReactNativeHandlerFragment {

    private var dynamicMediaHandler: DynamicMediaHandler? = null

    constructor()

    @SuppressLint("ValidFragment")
    constructor(handler: NavigationHandler) : super(handler) {
        this.dynamicMediaHandler = this.handler as DynamicMediaHandler
    }

    override fun getReactMainComponentName() = "DynamicMedia"

    override fun getThemeBuilderForBottomBar() = super.getThemeBuilderForBottomBar()
            .setPalette(DisplayOptions.getDarkThemePalette())
            .setPaletteKey(null)

    override fun getThemeBuilderForTopBar(): TopBarStyler.Builder? {
        val builder = super.getThemeBuilderForTopBar()
        var topBarStyle: TopBarStyle? = dynamicMediaHandler?.customTopBarStyle
        // A custom style of NONE falls back to the handler's topBarStyle; for example, a custom
        // NONE with a topBarStyle of DARK yields the dark palette.
        if (topBarStyle == TopBarStyle.NONE) {
            topBarStyle = dynamicMediaHandler?.topBarStyle
        }
        // HIDDEN and TRANSPARENT both give a transparent bar that keeps the dark palette's accent
        // color, with the palette and palette key cleared.
        return if (topBarStyle == TopBarStyle.HIDDEN || topBarStyle == TopBarStyle.TRANSPARENT) {
            builder
                    .setPrimaryColor(Color.TRANSPARENT)
                    .setPrimaryAccentColor(DisplayOptions.getDarkThemePalette().primaryAccentColor)
                    .setPalette(null)
                    .setPaletteKey(null)

        } else if (topBarStyle == TopBarStyle.DARK) {
            builder
                    .setPrimaryColor(null)
                    .setPrimaryAccentColor(null)
                    .setPalette(DisplayOptions.getDarkThemePalette())
        } else if (topBarStyle == TopBarStyle.LIGHT) {
            builder
                    .setPrimaryColor(null)
                    .setPrimaryAccentColor(null)
                    .setPalette(DisplayOptions.getLightThemePalette())
        } else {
            // Any other style, including null when no handler is set, returns the base builder
            // untouched.
            builder
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)

        // Applied to the view returned by super; a null view is passed through unchanged.
        view?.setBackgroundColor(DisplayOptions.getDarkThemePalette().primaryColor)

        return view
    }

}
