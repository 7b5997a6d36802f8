/*
 * Ties a BottomNavigationView and a ViewPager2 to the items held by NavigationManager. The
 * constructor makes this object the bar's selection listener and the pager's adapter, and it turns
 * swiping off so pages change only through code. refreshTabs first resizes the bar's menu to match
 * navigationItems, up to five entries, and then fills in each entry's title, content description
 * and icon. The icon comes from a remote image loaded through Glide, or else from a drawable named
 * after the item's icon. Menu item ids equal their positions, so a tapped item's id is passed
 * straight to selectItem.
 */
package app.tabs

import android.graphics.drawable.Drawable
import android.view.MenuItem
import android.view.View
import androidx.core.view.MenuItemCompat
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationBarView
import com.lanmetra.thechurchapp.MainActivity
import com.lanmetra.thechurchapp.TheChurchApp
import com.lanmetra.thechurchapp.s_BCR84X.R
import com.lanmetra.util.ApplicationInstance
import com.bumptech.glide.Glide
import com.lanmetra.util.ImageLoader
import java.lang.ref.WeakReference

/**
 * [NavigationManager] implementation which manages a [BottomNavigationView].
 */
class BottomTabController(
    hostActivity: MainActivity,
    contentView: View,
) : NavigationManager<MainActivity>(hostActivity), NavigationBarView.OnItemSelectedListener {
    companion object {
        /**
         * Read once for the whole class and truncated to an int. It is used as both the width and
         * the height when picking an image URL.
         */
        private val tabIconSize =
            TheChurchApp.appContext.resources.getDimension(R.dimen.bottom_tab_icon_size).toInt()
    }
    /**
     * Both views may be absent from the layout, so every method returns early when one of them is
     * null.
     */
    private val tabBar : BottomNavigationView? = contentView.findViewById(R.id.bottom_tabbar)
    private val tabPager : ViewPager2? = contentView.findViewById(R.id.viewPager)
    /**
     * If the activity has been collected, icon loading and title updates are skipped instead of
     * keeping the activity alive.
     */
    private val activityRef = WeakReference(hostActivity)

    init {
        tabBar?.setOnItemSelectedListener(this)
        // ViewPager2's default limit leaves offscreen page retention to the RecyclerView.
        tabPager?.setOffscreenPageLimit(ViewPager2.OFFSCREEN_PAGE_LIMIT_DEFAULT)
        tabPager?.setAdapter(this)
        // With swiping off, the page changes only through setCurrentItem in onPageSelected.
        tabPager?.setUserInputEnabled(false)
    }

    private fun loadTabIcon(iconName: String?) : Drawable? {
        val activity = activityRef.get() ?: return null
        val resIdName = "icon_tabbar_${iconName}"
        // For example, "home" looks up icon_tabbar_home. If no such drawable exists, getIdentifier
        // returns 0, takeIf turns that into null, and the blank icon is used. A null iconName also
        // falls back to the blank icon.
        val id = iconName?.let { activity.resources.getIdentifier(resIdName, "drawable", activity.packageName) }?.takeIf { it != 0 } ?: R.drawable.icon_tabbar_blank

        return androidx.appcompat.content.res.AppCompatResources.getDrawable(activity, id)
    }

    private fun adjustMenuSize() {
        val tabBar = tabBar ?: return
        val navigationItems = navigationItems ?: return
        val tabPager = tabPager ?: return

        val menu = tabBar.menu
        val menuSize = menu.size()
        // A positive value means the menu has more entries than there are items, and a negative
        // value means it has fewer.
        val itemCountDiff = menuSize - navigationItems.size

        when {
            itemCountDiff > 0  -> {
                //the menu has too many items; remove n items from the menu
                val maxIndex = menu.size() - 1
                // With five entries and three items, diff is 2, maxIndex is 4 and minIndex is 3,
                // so 4 and 3 are removed. removeItem takes an id, so this relies on ids matching
                // positions.
                val minIndex = maxIndex - itemCountDiff + 1
                for(i in maxIndex downTo minIndex) {
                    menu.removeItem(i)
                }
            }
            itemCountDiff < 0 -> {
                //we don't have enough items in the menu; add n items to the menu
                val maxIndex = menuSize -itemCountDiff
                for(i in menuSize until maxIndex) {
                    if(i >= 5) {
                        break
                    }
                    // The id and the order are both the position. The blank title and icon are
                    // replaced later by populateTabs.
                    menu.add(0, i, i, "").setIcon(R.drawable.icon_tabbar_blank)
                }
            }
        }
    }

    private fun populateTabs() {
        val tabBar = tabBar ?: return
        val tabPager = tabPager ?: return
        val navigationItems = navigationItems ?: return

        val m = tabBar.menu
        var i = 0
        for(item in navigationItems) {
            // This is the same cap of five used in adjustMenuSize, which keeps getItem(i) within
            // the menu.
            if(i >= 5) {
                break
            }

            val mi = m.getItem(i)

            MenuItemCompat.setContentDescription(mi, item.name)
            mi.title = item.name


            // Asks for a square image of tabIconSize. A null result sends the item to the
            // local-drawable branch.
            val url = item.images?.getOptimalUrlString(tabIconSize,tabIconSize, null)
            val activity = activityRef.get()
            if(url != null && activity != null) {
                val requestManager = Glide.with(activity)
                // The blank icon shows while the image loads. MenuIconTarget then swaps in the
                // loaded image.
                ImageLoader.requestManager(url,requestManager)
                    .placeholder(R.drawable.icon_tabbar_blank)
                    .into(MenuIconTarget(mi))
            } else {
                mi.icon = loadTabIcon(item.icon)
            }

            i++
        }

    }

    override fun onPageSelected(index: Int) {
        tabPager?.setCurrentItem(index, false)
        // The bar shows the page chosen here too (menu item ids equal their positions).
        tabBar?.menu?.findItem(index)?.isChecked = true

        if (ApplicationInstance.getCurrentInstance().displayOptions.showBottomBar) {
            // BaseActivity.onResult writes this name into the action bar title. An empty string is
            // used when there is no item at this index.
            activityRef.get()?.onResult(navigationItems?.get(index)?.name ?: "")
        }

        navigationItems?.get(index)?.navigationHandler?.apply {
            // The title is made clickable only when the page's handler supports the title action.
            activityRef.get()?.setTitleClickable(supportsActionItem(R.id.actionbar_title))
        }

        super.onPageSelected(index)
    }

    override fun refreshTabs() {
        super.refreshTabs()

        run {
            if(navigationItems == null) return@run
            if (!ApplicationInstance.getCurrentInstance().displayOptions.showBottomBar) return@run

            // This must run before populateTabs, which reads menu entries by position. It runs
            // only when there are items and the bottom bar is shown.
            adjustMenuSize()
            populateTabs()
        }
    }

    /**
     * Gets the [BottomNavigationView] for this controller.
     */
    fun getTabBar(): BottomNavigationView? = tabBar

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
       return run {
           // Returning false tells the bar not to mark the item as selected.
           if(navigationItems == null) return@run false
           selectItem(item.itemId)
           true
       }
    }

    /**
     * [com.bumptech.glide.request.target.CustomTarget] implementation that we use to control [MenuItem] icons.
     */
    class MenuIconTarget(private val item: MenuItem) : com.bumptech.glide.request.target.CustomTarget<Drawable>() {
        override fun onResourceReady(resource: Drawable, transition: com.bumptech.glide.request.transition.Transition<in Drawable>?) {
            // Glide delivers the loaded image here, and it becomes the entry's icon.
            item.icon = resource
        }

        override fun onLoadCleared(placeholder: Drawable?) {
            // When Glide clears the request, the loaded drawable must no longer be used, so the
            // icon goes back to the blank one.
            item.setIcon(R.drawable.icon_tabbar_blank)
        }
    }

}
