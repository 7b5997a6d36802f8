/*
 * Takes optional settings through a builder, chooses a palette from one of three sources, and
 * applies it once to whatever target object was given. The Builder copies its settings onto a
 * fresh TopBarStyler, calls apply, and returns the palette that was used, or null when none could
 * be found. Styling branches on the runtime type of the target. When gravity is nonzero, it then
 * adjusts the status or navigation bar of the resolved window. Toolbar styling also sends a local
 * "TopBarStyleChanged" broadcast that carries a light, dark or transparent style name.
 */
package com.lanmetra.util

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.ImageView
import androidx.appcompat.view.ActionMode
import androidx.appcompat.widget.ActionBarContextView
import androidx.appcompat.widget.Toolbar
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.MenuItemCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.lanmetra.thechurchapp.BaseActivity
import com.lanmetra.thechurchapp.TheChurchApp
import com.lanmetra.thechurchapp.dataObjects.ColorPalette
import com.lanmetra.thechurchapp.s_BCR84X.R
import com.lanmetra.util.cast.TintableMediaRouteActionProvider
import com.lanmetra.widgets.FadingTextView
import com.lanmetra.widgets.topBar.NowPlayingButton

// Applies a color palette to a bar, menu or action mode and, depending on gravity, to the system bars.
class TopBarStyler {

    /**
     * Every setting is optional and each setter returns the builder for chaining; gravity left at
     * 0 skips all system bar changes.
     */
    class Builder(private var context: Context?) {
        private var window: Window? = null
        private var palette: ColorPalette? = null
        private var paletteKey: String? = null
        private var primaryColor: Int? = null
        private var primaryAccentColor: Int? = null
        private var target: Any? = null
        private var gravity: Int = 0
        private var animate: Boolean = false

        fun setWindow(window: Window?) = apply { this.window = window }

        fun setPalette(palette: ColorPalette?) = apply { this.palette = palette }

        fun setPaletteKey(paletteKey: String?) = apply { this.paletteKey = paletteKey }

        fun setPrimaryColor(color: Int?) = apply { this.primaryColor = color }

        fun setPrimaryAccentColor(color: Int?) = apply { this.primaryAccentColor = color }

        fun setTarget(target: Any?) = apply { this.target = target }

        fun setGravity(gravity: Int) = apply { this.gravity = gravity }

        fun setAnimate(animate: Boolean) = apply { this.animate = animate }

        /**
         * An explicit window wins; otherwise an Activity context supplies its own window, and a
         * null result makes action mode and system bar styling return early.
         */
        private fun resolveWindow(): Window? {
            if (window != null) return window
            if (context is Activity) return (context as Activity).window
            return null
        }

        private fun resolvePalette(): ColorPalette? {
            // if palette key set, get it from current instance
            if (paletteKey == null) return null
            // The activity's associated instance is preferred; the theming instance is only a
            // fallback, and with neither the key yields no palette.
            var instance: ApplicationInstance? = null
            if (context is Activity) instance = AppUtil.getAssociatedInstance(context as Activity)
            if (instance == null) instance = ApplicationInstance.getInstanceForTheming()
            if (instance == null) return null
            val options = instance.displayOptions
            // The display options are prepared and validated before getPalette reads them; null
            // options give a null palette.
            if (options != null) {
                options.ensureColorPalettes()
                options.validate()
            }
            return if (options != null) options.getPalette(paletteKey) else null
        }

        /**
         * Palette sources are tried in order: explicit palette, then key, then the color pair. A
         * key that resolves to null does not fall through to the colors. If only primaryColor is
         * set and the accent is null, the palette stays null, apply does nothing and build returns
         * null.
         */
        fun build(): ColorPalette? {
            val styler = TopBarStyler()
            styler.context = context
            styler.target = target
            styler.window = resolveWindow()
            styler.gravity = gravity
            styler.animate = animate

            // resolve palette
            if (palette != null) {
                styler.palette = palette
            } else if (paletteKey != null) {
                styler.palette = resolvePalette()
            } else if (primaryColor != null && primaryAccentColor != null) {
                val p = ColorPalette()
                p.primary = ColorUtil.toHexString(primaryColor!!)
                p.primaryAccent = ColorUtil.toHexString(primaryAccentColor!!)
                styler.palette = p
            }

            styler.apply()
            return styler.palette
        }
    }

    /**
     * These are filled in by Builder.build just before apply runs.
     */
    var context: Context? = null
    var window: Window? = null
    var palette: ColorPalette? = null
    var target: Any? = null
    var gravity: Int = 0
    var animate: Boolean = false

    /**
     * The when takes the first matching type in the listed order, so a target matching none of
     * them gets no target styling. System bars are still handled if gravity is set. A nonzero
     * gravity other than TOP or BOTTOM enters applySystemBars but changes nothing.
     */
    private fun apply() {
        if (palette == null) return
        when (target) {
            is ActionMode -> styleActionMode(target as ActionMode)
            is AppBarLayout -> styleAppBar(target as AppBarLayout)
            is BottomNavigationView -> styleBottomNav(target as BottomNavigationView)
            is Menu -> tintMenu(target as Menu)
            is Toolbar -> styleToolbar(target as Toolbar)
        }
        if (gravity != 0) applySystemBars()
    }

    /**
     * For each item, the icon tint and any cast provider take the accent color. A NowPlayingButton
     * action view also gets the primary background.
     */
    private fun tintMenu(menu: Menu) {
        val palette = this.palette ?: return
        val primary = palette.primaryColor
        val primaryAccent = palette.primaryAccentColor

        for (i in 0 until menu.size()) {
            val item: MenuItem = menu.getItem(i)

            // tint NowPlayingButton background and contents
            val actionView = item?.actionView
            if (actionView is NowPlayingButton) {
                actionView.setTintBackgroundColor(primary)
                actionView.setTintForegroundColor(primaryAccent)
                // When the accent lacks contrast against white, the ripple is white at 0.2 alpha;
                // otherwise it is #222222 at 0.1 alpha.
                if (!ColorUtil.hasEnoughContrast(primaryAccent, Color.WHITE)) {
                    actionView.setRippleColor(ColorUtil.withAlpha(ColorUtil.parseColorOrDefault("#FFFFFF"), .2f))
                } else {
                    actionView.setRippleColor(ColorUtil.withAlpha(ColorUtil.parseColorOrDefault("#222222"), .1f))
                }
            }

            // tint action items
            MenuItemCompat.setIconTintList(item, ColorStateList.valueOf(primaryAccent))

            // tint cast button
            val actionProvider = MenuItemCompat.getActionProvider(item)
            if (actionProvider is TintableMediaRouteActionProvider) {
                actionProvider.setForegroundColor(primaryAccent)
            }
        }
    }

    /**
     * The top_bar_background view is only looked up when the context is a BaseActivity; without
     * it, the toolbar itself takes the primary color.
     */
    private fun styleToolbar(toolbar: Toolbar) {
        val palette = this.palette ?: return
        val primary = palette.primaryColor

        val decorView = if (context is BaseActivity) (context as BaseActivity).findViewById<View>(R.id.top_bar_background) else null

        if (gravity == Gravity.TOP && decorView != null) {
            // the top bar background view carries the color, the toolbar itself stays transparent
            toolbar.setBackgroundColor(Color.TRANSPARENT)
            // The animation starts from the view's current ColorDrawable color, or transparent for
            // other backgrounds, and blends over 300 ms to primary through ArgbEvaluator.
            if (animate) {
                val startColor = if (decorView.background is ColorDrawable) (decorView.background as ColorDrawable).color else Color.TRANSPARENT
                val anim = ValueAnimator.ofObject(ArgbEvaluator(), startColor, primary)
                anim.duration = 300
                anim.addUpdateListener { animator -> decorView.setBackgroundColor(animator.animatedValue as Int) }
                anim.start()
            } else {
                decorView.setBackgroundColor(primary)
            }
        } else {
            toolbar.setBackgroundColor(primary)
        }

        // Icons are tinted and the style is broadcast on every path; styleToolbar is the only
        // caller of broadcastStyle.
        tintToolbarIcons(toolbar)
        broadcastStyle()
    }

    private fun styleAppBar(appBarLayout: AppBarLayout) {
        val palette = palette ?: return
        val primary = palette.primaryColor
        // This expects a CollapsingToolbarLayout with id collapsing_toolbar inside the app bar;
        // the non-null cast throws if it is absent.
        val toolbarTop = appBarLayout.findViewById<View>(R.id.collapsing_toolbar) as CollapsingToolbarLayout
        // A transparent primary removes the content scrim instead of setting a transparent scrim
        // color.
        if (primary != Color.TRANSPARENT) toolbarTop.setContentScrimColor(primary) else toolbarTop.contentScrim = null
        appBarLayout.setBackgroundColor(primary)
        val toolbar = appBarLayout.findViewById<Toolbar>(R.id.toolbar)
        if (toolbar != null) {
            tintToolbarIcons(toolbar)
        }
    }

    private fun styleBottomNav(bottomNav: BottomNavigationView) {
        val palette = palette ?: return
        val primary = palette.primaryColor
        val primaryAccent = palette.primaryAccentColor
        val secondaryAccent = palette.secondaryAccentColor

        // ColorStateList uses the first spec that matches, so checked items take the primary
        // accent and all others the secondary accent.
        val colorStateList = ColorStateList(
            arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf(-android.R.attr.state_checked)),
            intArrayOf(primaryAccent, secondaryAccent)
        )

        bottomNav.itemIconTintList = colorStateList
        bottomNav.itemTextColor = colorStateList
        bottomNav.setBackgroundColor(primary)
    }

    private fun styleActionMode(actionMode: ActionMode) {
        val palette = this.palette ?: return
        // Without a window, this returns before the menu or custom view is tinted, so action mode
        // styling is all or nothing.
        val window = this.window ?: return
        val primary = palette.primaryColor
        val primaryAccent = palette.primaryAccentColor

        // tint menu items
        val menu = actionMode.menu
        tintMenu(menu)

        // tint custom view foreground
        val customView = actionMode.customView
        if (customView is FadingTextView) {
            customView.setForegroundColor(primaryAccent)
        }

        // style cab bg and x button
        val actionModeBar: ActionBarContextView? = window.decorView.findViewById(com.lanmetra.thechurchapp.s_BCR84X.R.id.action_mode_bar)
        if (actionModeBar != null) {
            // style bg
            actionModeBar.setBackgroundColor(primary)

            // tint close icon
            val closeButton = actionModeBar.findViewById<ImageView>(com.lanmetra.thechurchapp.s_BCR84X.R.id.action_mode_close_button)
            if (closeButton != null) {
                val icon = closeButton.drawable
                if (icon != null) {
                    // Mutating first gives the close icon its own drawable state, so the tint does
                    // not spread to other users of the same drawable.
                    val tinted = icon.mutate()
                    DrawableCompat.setTint(tinted, primaryAccent)
                    closeButton.setImageDrawable(tinted)
                }
            }
        }
    }

    /**
     * The title, menu and overflow icon are always tinted with the accent; the navigation icon is
     * tinted only for top gravity.
     */
    private fun tintToolbarIcons(toolbar: Toolbar) {
        val palette = this.palette ?: return
        val primaryAccent = palette.primaryAccentColor

        // style toolbar title
        val toolbarTitle = toolbar.findViewById<FadingTextView>(R.id.actionbar_title)
        if (toolbarTitle != null) {
            toolbarTitle.setForegroundColor(primaryAccent)
        }

        // style actionbar foreground
        if (toolbar.menu != null) {
            tintMenu(toolbar.menu)
        }

        // style overflow menu
        val overflowDrawable = toolbar.overflowIcon
        if (overflowDrawable != null) {
            val tintedIcon = overflowDrawable.mutate()
            DrawableCompat.setTint(tintedIcon, primaryAccent)
            toolbar.setOverflowIcon(tintedIcon)
        }

        // if top-gravity, style navigation icon
        if (gravity == Gravity.TOP) {
            val icon = toolbar.navigationIcon
            if (icon != null) {
                val tinted = icon.mutate()
                DrawableCompat.setTint(tinted, primaryAccent)
                toolbar.navigationIcon = tinted
            }
        }
    }

    private fun applySystemBars() {
        val palette = this.palette ?: return
        val window = this.window ?: return
        val primary = palette.primaryColor
        // darkBg is true when the accent lacks contrast against white. In that case the light bar
        // appearance is cleared, so the system draws light icons.
        val darkBg = !ColorUtil.hasEnoughContrast(palette.primaryAccentColor, Color.WHITE)

        if (gravity == Gravity.TOP) {
            // status bar icon appearance
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (darkBg) {
                    window.decorView.windowInsetsController?.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS)
                } else {
                    window.decorView.windowInsetsController?.setSystemBarsAppearance(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS)
                }
            } else {
                var flags = window.decorView.systemUiVisibility
                if (darkBg) {
                    // Only the light-status bit is cleared, and the other visibility flags are
                    // kept.
                    flags = flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
                } else {
                    flags = flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                }
                window.decorView.systemUiVisibility = flags
            }

            // with a top bar background view the status bar stays transparent and the view shows through,
            // otherwise the status bar takes the primary color.
            val topBarLayoutView = if (context is BaseActivity) (context as BaseActivity).findViewById<View>(R.id.top_bar_background) else null

            // When a top bar background view exists, the status bar is made transparent and that
            // view's color shows through it.
            if (topBarLayoutView != null) {
                window.statusBarColor = Color.TRANSPARENT
            } else {
                window.statusBarColor = primary
            }

            // On older versions, statusBarColor only takes effect with translucent status cleared
            // and system bar background drawing enabled.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            }

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

            // An opaque primary gets a white window background; a transparent primary removes the
            // window background.
            if (primary != Color.TRANSPARENT) {
                window.setBackgroundDrawable(ColorDrawable(Color.WHITE))
            } else {
                window.setBackgroundDrawable(null)
            }

            // app switcher tint
            if (context is Activity) {
                val activity = context as Activity
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    activity.setTaskDescription(ActivityManager.TaskDescription("Example Church", 0, primary))
                } else {
                    activity.setTaskDescription(ActivityManager.TaskDescription("Example Church", null, primary))
                }
            }
        } else if (gravity == Gravity.BOTTOM) {
            // For bottom gravity, nothing changes below API 26, since both the bar color and the
            // light-navigation flag are set only from O onward.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                window.navigationBarColor = primary
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (darkBg) {
                        window.decorView.windowInsetsController?.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS)
                    } else {
                        window.decorView.windowInsetsController?.setSystemBarsAppearance(WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS, WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS)
                    }
                } else {
                    var flags = window.decorView.systemUiVisibility
                    if (darkBg) {
                        flags = flags and View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR.inv()
                    } else {
                        flags = flags or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                    }
                    window.decorView.systemUiVisibility = flags
                }
            }
        }
    }

    /**
     * This maps the palette to one of four style names. For example, a transparent primary with a
     * white accent lacks contrast against white, so darkBg is true and the style is
     * "transparentOnDark".
     */
    private fun broadcastStyle() {
        val palette = this.palette ?: return
        val primary = palette.primaryColor
        val darkBg = !ColorUtil.hasEnoughContrast(palette.primaryAccentColor, Color.WHITE)
        val style: String
        if (primary == Color.TRANSPARENT) {
            style = if (darkBg) "transparentOnDark" else "transparentOnLight"
        } else {
            style = if (darkBg) "dark" else "light"
        }
        val intent = Intent("TopBarStyleChanged")
        intent.putExtra("style", style)
        // The broadcast goes through the application context, not the styler's context, which may
        // be null.
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).sendBroadcast(intent)
    }

    companion object
}
