/*
 * Hosts the Schedule React screen and switches to the dark activity theme when the navigation
 * handler or the app's theme palette calls for it. The theme is chosen only after the superclass
 * reports that it has set up a handler.
 */
package com.lanmetra.thechurchapp.handlers.schedule

import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import com.lanmetra.thechurchapp.ReactFullscreenFragmentActivity
import com.lanmetra.thechurchapp.dataObjects.ColorPalette
import com.lanmetra.thechurchapp.s_BCR84X.R
import com.lanmetra.util.ApplicationInstance
import com.lanmetra.util.ColorUtil

class ScheduleActivity : ReactFullscreenFragmentActivity() {

    override fun initNavigationHandler(bundle: Bundle?): Boolean {
        val hasHandler = super.initNavigationHandler(bundle)

        if (hasHandler) {
            val instance = ApplicationInstance.getCurrentInstance()
            var palette: ColorPalette? = null
            if (instance != null) {
                val displayOptions = instance.displayOptions
                if (displayOptions != null) {
                    palette = displayOptions.getPalette("theme")
                }
            }

            // Use the dark theme when the handler asks for it or the palette's primary color contrasts with white.
            if (!(getNavigationHandler()?.theme != "dark" &&
                    (palette == null || !ColorUtil.hasEnoughContrast(palette.primaryColor, Color.WHITE)))) {
                // For example, a handler theme of "light" with no palette keeps the default theme,
                // while a primary color with enough contrast against white selects the dark one.
                setTheme(R.style.ReactNativeActivityTheme_Dark)
            }
        }

        return hasHandler
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        return true
    }
}
