/*
 * Tints the cast button's remote indicator with a chosen foreground color, white unless set. The
 * color lives in foregroundColor, and applyColor is run when the button is created, each time
 * getMediaRouteButton is read and each time the color changes, so the tint holds whichever comes
 * first. applyColor loads the indicator drawable fresh from the media router button style, mutates
 * it and tints it before handing it to the button.
 */
package com.lanmetra.util.cast

import android.content.Context
import android.graphics.Color
import android.view.ContextThemeWrapper
import androidx.core.graphics.drawable.DrawableCompat
import androidx.mediarouter.app.MediaRouteActionProvider
import androidx.mediarouter.app.MediaRouteButton
import com.lanmetra.thechurchapp.s_BCR84X.R
import androidx.mediarouter.R as MediaRouterR

class TintableMediaRouteActionProvider(context: Context) : MediaRouteActionProvider(context) {
    private var foregroundColor = Color.WHITE

    fun getForegroundColor(): Int {
        return foregroundColor
    }

    fun setForegroundColor(foregroundColor: Int) {
        this.foregroundColor = foregroundColor
        // If the button hasn't been created yet, then this will get called with a null object from override
        applyColor(super.getMediaRouteButton())
    }

    override fun getMediaRouteButton(): MediaRouteButton? {
        val mediaRouteButton = super.getMediaRouteButton()
        applyColor(mediaRouteButton)
        return mediaRouteButton
    }

    override fun onCreateMediaRouteButton(): MediaRouteButton {
        val button = super.onCreateMediaRouteButton()
        applyColor(button)
        return button
    }

    fun applyColor(button: MediaRouteButton?) {
        if (button == null) return

        // Read the remote indicator drawable from the media route button style and tint it
        val themedContext = ContextThemeWrapper(context, R.style.Theme_MediaRouter)
        val typedArray = themedContext.obtainStyledAttributes(
            null,
            MediaRouterR.styleable.MediaRouteButton,
            R.attr.mediaRouteButtonStyle,
            0
        )
        val drawable =
            typedArray.getDrawable(MediaRouterR.styleable.MediaRouteButton_externalRouteEnabledDrawable)
        // The TypedArray is recycled right after the drawable is read and must not be touched
        // again.
        typedArray.recycle()

        drawable?.let {
            // mutate() gives this drawable its own state, so the tint does not spread to other
            // drawables loaded from the same resource.
            val drawableCopy = drawable.mutate()
            DrawableCompat.setTint(drawableCopy, foregroundColor)
            button.setRemoteIndicatorDrawable(drawableCopy)
        }
    }
}
