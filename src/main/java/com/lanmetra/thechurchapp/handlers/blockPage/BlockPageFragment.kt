/*
 * Hosts the React Native "BlockPage" component and adapts its chrome to the owning
 * BlockPageHandler's presentation style, top bar style and theme. A KITMODAL presentation takes
 * priority over the other settings: the top bar gets no target and no animation, the main toolbar
 * is suppressed and the background turns transparent. Otherwise, a hidden or transparent bar is
 * made see-through, with its accent taken from the dark or light palette when the theme names one.
 * The view background follows the same theme choice.
 */
package com.lanmetra.thechurchapp.handlers.blockPage

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.lanmetra.thechurchapp.dataObjects.DisplayOptions
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler
import com.lanmetra.thechurchapp.handlers.common.PresentationStyle
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandlerFragment
import com.lanmetra.thechurchapp.handlers.common.TopBarStyle
import com.lanmetra.util.ApplicationInstance
import com.lanmetra.util.ColorUtil
import com.lanmetra.util.TopBarStyler

@SuppressLint("ValidFragment")
class BlockPageFragment : ReactNativeHandlerFragment {
    /**
     * Stays null when the no-argument constructor is used, so every read below falls back to its
     * default.
     */
    private var blockPageHandler: BlockPageHandler? = null

    constructor() : super()
    constructor(handler: NavigationHandler) : super(handler) {
        // The handler must be a BlockPageHandler; any other NavigationHandler makes this cast
        // throw.
        blockPageHandler = this.handler as BlockPageHandler
    }

    override fun getThemeBuilderForTopBar(): TopBarStyler.Builder {
        var builder = super.getThemeBuilderForTopBar()

        val presentationStyle = blockPageHandler?.presentationStyle ?: PresentationStyle.DEFAULT
        var topBarStyle = blockPageHandler?.customTopBarStyle
        if (topBarStyle == TopBarStyle.NONE) {
            topBarStyle = blockPageHandler?.topBarStyle
        }
        val theme = blockPageHandler?.theme

        if (presentationStyle == PresentationStyle.KITMODAL) {
            builder = builder.setTarget(null)
            builder = builder.setAnimate(false)
        } else if (topBarStyle == TopBarStyle.HIDDEN || topBarStyle == TopBarStyle.TRANSPARENT) {
            builder = builder.setPrimaryColor(Color.TRANSPARENT)

            // Example: a transparent bar with theme "dark" keeps a transparent primary color,
            // takes the dark palette's accent, and clears the palette and key. Any other theme
            // value leaves the accent and palette from the base builder.
            if (theme == "dark") {
                builder = builder.setPrimaryAccentColor(DisplayOptions.getDarkThemePalette().primaryAccentColor)
                    .setPalette(null)
                    .setPaletteKey(null)
            } else if (theme == "light") {
                builder = builder.setPrimaryAccentColor(DisplayOptions.getLightThemePalette().primaryAccentColor)
                    .setPalette(null)
                    .setPaletteKey(null)
            }
        }
        return builder
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        var mView = super.onCreateView(inflater, container, savedInstanceState)

        var bgColor = ColorUtil.parseColorOrDefault(ApplicationInstance.getThemePalette().primary)
        if (blockPageHandler?.presentationStyle == PresentationStyle.KITMODAL) {
            bgColor = Color.TRANSPARENT
        } else if (blockPageHandler?.theme == "dark") {
            bgColor = DisplayOptions.getDarkThemePalette().primaryColor
        } else if (blockPageHandler?.theme == "light") {
            bgColor = DisplayOptions.getLightThemePalette().primaryColor
        }

        mView?.setBackgroundColor(bgColor)

        return mView
    }

    override fun suppressMainToolbar(): Boolean {
        // Only the handler's plain topBarStyle is checked here, so a HIDDEN value set only as
        // customTopBarStyle does not suppress the toolbar.
        return blockPageHandler?.topBarStyle == TopBarStyle.HIDDEN || blockPageHandler?.presentationStyle == PresentationStyle.KITMODAL
    }

    override fun getReactMainComponentName(): String{
        return "BlockPage"
    }
}
