/*
 * Shows the React Native component named "Events". The top bar is themed by the "theme" palette
 * key instead of explicit primary or accent colors, and the bottom bar and toolbar are left to the
 * base fragment.
 */
package com.lanmetra.thechurchapp.handlers.eventDetail

import android.annotation.SuppressLint
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandlerFragment
import com.lanmetra.util.TopBarStyler

class EventDetailFragment : ReactNativeHandlerFragment {

    constructor()

    @SuppressLint("ValidFragment")
    constructor(handler: NavigationHandler) : super(handler)

    override fun getReactMainComponentName() = "Events"

    override fun getThemeBuilderForTopBar(): TopBarStyler.Builder? {
        return super.getThemeBuilderForTopBar()
                .setPrimaryColor(null)
                .setPrimaryAccentColor(null)
                .setPaletteKey("theme")
    }

}
