/*
 * Shows the React Native "Bible" component. It sets the view background to the app theme's primary
 * color. When the handler's effective top bar style is transparent, it also clears the top bar's
 * own colors and uses the "theme" palette key instead.
 */
package com.lanmetra.thechurchapp.handlers.bible

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandlerFragment
import com.lanmetra.thechurchapp.handlers.common.TopBarStyle
import com.lanmetra.util.ApplicationInstance
import com.lanmetra.util.ColorUtil
import com.lanmetra.util.TopBarStyler

@SuppressLint("ValidFragment")
class BibleFragment : ReactNativeHandlerFragment {
    constructor() : super()
    constructor(handler: NavigationHandler) : super(handler)

    override fun getThemeBuilderForTopBar(): TopBarStyler.Builder {
        var builder = super.getThemeBuilderForTopBar()
        
        // A custom style of NONE means there is no override, so the handler's own style is used.
        // With no handler, both reads give null and the builder passes through unchanged.
        var topBarStyle = handler?.customTopBarStyle
        if (topBarStyle == TopBarStyle.NONE) {
            topBarStyle = handler?.topBarStyle
        }

        if (topBarStyle == TopBarStyle.TRANSPARENT) {
            builder = builder.setPrimaryColor(null)
                .setPrimaryAccentColor(null)
                .setPaletteKey("theme")

        }

        return builder
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        view?.setBackgroundColor(ColorUtil.parseColorOrDefault(ApplicationInstance.getThemePalette().primary))
        return view
    }

    override fun getReactMainComponentName(): String{
        return "Bible"
    }
}
