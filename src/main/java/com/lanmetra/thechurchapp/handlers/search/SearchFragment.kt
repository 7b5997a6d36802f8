/*
 * Fragment that shows the "Search" React component without the main toolbar. It styles both the
 * top and bottom bars with the light theme palette instead of the primary colors.
 */
package com.lanmetra.thechurchapp.handlers.search

import android.annotation.SuppressLint
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandlerFragment
import com.lanmetra.util.TopBarStyler

class SearchFragment : ReactNativeHandlerFragment {

    /**
     * Stays null when the no-argument constructor is used.
     */
    private var searchHandler: SearchHandler? = null

    constructor()

    @SuppressLint("ValidFragment")
    constructor(handler: NavigationHandler) : super(handler) {
        // The handler must be a SearchHandler; any other type makes this cast throw.
        searchHandler = this.handler as SearchHandler
    }

    override fun getReactMainComponentName(): String {
        return "Search"
    }

    override fun suppressMainToolbar(): Boolean {
        return true
    }

    /**
     * Clears both primary colors before applying the light palette, the same way the top bar
     * builder below does.
     */
    override fun getThemeBuilderForBottomBar(): TopBarStyler.Builder {
        return super.getThemeBuilderForBottomBar()
                .setPrimaryColor(null)
                .setPrimaryAccentColor(null)
                .setPalette(DisplayOptions.getLightThemePalette())
    }

    override fun getThemeBuilderForTopBar(): TopBarStyler.Builder {
        return super.getThemeBuilderForTopBar()
                .setPrimaryColor(null)
                .setPrimaryAccentColor(null)
                .setPalette(DisplayOptions.getLightThemePalette())
    }

}
