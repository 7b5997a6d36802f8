/*
 * Shows the React Native "List" component with the main toolbar hidden. Both the top and bottom
 * bars clear their primary and accent colours and take the light theme palette from DisplayOptions
 * instead, so the two bars match. MediaListHandler creates it through the handler constructor. The
 * no-argument constructor lets the system recreate it, and then viewAllHandler stays null.
 */
package com.lanmetra.thechurchapp.handlers.mediaList

import android.annotation.SuppressLint
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandlerFragment
import com.lanmetra.util.TopBarStyler

class MediaListFragment : ReactNativeHandlerFragment {

    override fun suppressMainToolbar(): Boolean {
        return true
    }

    override fun getReactMainComponentName(): String {
        return "List"
    }

    override fun getThemeBuilderForTopBar(): TopBarStyler.Builder {
        return super.getThemeBuilderForTopBar()
                .setPrimaryColor(null)
                .setPrimaryAccentColor(null)
                .setPalette(DisplayOptions.getLightThemePalette())
    }

    override fun getThemeBuilderForBottomBar(): TopBarStyler.Builder {
        return super.getThemeBuilderForBottomBar()
                .setPrimaryColor(null)
                .setPrimaryAccentColor(null)
                .setPalette(DisplayOptions.getLightThemePalette())
    }

    private var viewAllHandler: MediaListHandler? = null

    constructor() {
        //Required for re-instantiation
    }

    @SuppressLint("ValidFragment")
    constructor(handler: NavigationHandler) : super(handler) {
        // The cast throws ClassCastException if the handler held by the base class is not a
        // MediaListHandler.
        viewAllHandler = this.handler as MediaListHandler
    }
}
