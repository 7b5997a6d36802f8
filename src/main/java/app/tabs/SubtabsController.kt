/*
 * Drives a TabLayout, and a ViewPager2 when the layout has one, from NavigationManager's items.
 * The controller acts as the pager's adapter with swiping off. TabLayoutMediator labels each tab
 * with its item's name, and selecting a tab passes the tab's position to selectItem. Colors come
 * from the theming instance's "subtabBar" palette. releaseTabs removes the listener and the
 * adapters.
 */
package app.tabs

import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayout.Tab
import com.google.android.material.tabs.TabLayoutMediator
import com.lanmetra.thechurchapp.handlers.subtabs.SubtabsFragment
import com.lanmetra.thechurchapp.s_BCR84X.R
import com.lanmetra.util.ApplicationInstance
import com.lanmetra.util.ViewUtils

/**
 * [NavigationManager] implementation that manages a [TabLayout] instance.
 */
internal class SubtabsController(
    hostFragment: SubtabsFragment
) : NavigationManager<SubtabsFragment>(hostFragment), TabLayout.OnTabSelectedListener {

    /**
     * This cast is not nullable, so a layout without tab_layout fails at construction.
     */
    private val tabLayout  = hostFragment.findViewById(R.id.tab_layout) as TabLayout
    private val tabPager   =  hostFragment.findViewById(R.id.viewPager) as ViewPager2?

    init {
        tabPager?.setAdapter(this)
        tabPager?.setOffscreenPageLimit(ViewPager2.OFFSCREEN_PAGE_LIMIT_DEFAULT)

        tabLayout.addOnTabSelectedListener(this)
        tabPager?.setUserInputEnabled(false)

        tabPager?.also {
            // The mediator is created only when a pager exists. It reads navigationItems each time
            // it builds a tab, so a missing item leaves that tab without text.
            TabLayoutMediator(tabLayout, it) { tab: Tab, position: Int ->
                tab.setText(navigationItems?.get(position)?.name)
            }.attach()
        }

        // This throws if there is no theming instance.
        val displayOptions = ApplicationInstance.getInstanceForTheming()!!.displayOptions

        val palette = displayOptions.getPalette("subtabBar")
        val backgroundColor = palette.primaryColor
        val indicatorColor = palette.primaryAccentColor
        val textColor = palette.secondaryAccentColor

        tabLayout.setBackgroundColor(backgroundColor)
        // Unselected tab text uses the secondary accent color. Selected text uses the same color
        // as the indicator.
        tabLayout.setTabTextColors(textColor, indicatorColor)
        tabLayout.setSelectedTabIndicatorColor(indicatorColor)

        ViewUtils.applyTheme(tabLayout, true)
    }

    override fun onPageSelected(index: Int) {
        tabPager?.setCurrentItem(index, false)

        super.onPageSelected(index)
    }

    override fun releaseTabs() {
        super.releaseTabs()
        tabLayout.removeOnTabSelectedListener(this)
        // Passing null unlinks any ViewPager that was set up earlier.
        tabLayout.setupWithViewPager(null)
        tabPager?.setAdapter(null)
    }

    override fun onTabSelected(tab: Tab?) {
        tab?.let{
            if(navigationItems == null) return@let
            // The tab's position is used as the item index.
            selectItem(it.getPosition())
        }
    }

    override fun onTabReselected(tab: Tab?)= Unit
    override fun onTabUnselected(tab: Tab?)= Unit
}
