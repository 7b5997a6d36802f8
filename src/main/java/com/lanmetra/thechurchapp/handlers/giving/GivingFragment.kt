/*
 * Shows the "Giving" React Native component with the main toolbar suppressed. The top bar is
 * themed by the "theme" palette key, with the primary and accent colors cleared so the palette
 * decides them.
 */
package com.lanmetra.thechurchapp.handlers.giving

import android.annotation.SuppressLint
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandlerFragment
import com.lanmetra.util.TopBarStyler

class GivingFragment : ReactNativeHandlerFragment {

    constructor()

    @SuppressLint("ValidFragment")
    constructor(handler: NavigationHandler) : super(handler)

    override fun suppressMainToolbar() = true
    override fun getReactMainComponentName() = "Giving"

    override fun getThemeBuilderForTopBar(): TopBarStyler.Builder? {
        val builder = super.getThemeBuilderForTopBar()
                .setPrimaryColor(null)
                .setPrimaryAccentColor(null)
                .setPaletteKey("theme")

        return builder
    }

}
