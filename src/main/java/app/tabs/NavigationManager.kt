/*
 * Turns a list of navigation items into ViewPager2 pages, each backed by the fragment of its
 * item's handler, and tracks which page is selected. The host, an activity or a fragment, supplies
 * the FragmentManager and Lifecycle through the companion helpers. After that it is held only
 * weakly, and only to restyle an activity's top bar when the selection changes. setItems clears
 * the selection, rebuilds the pages and then selects a clamped index; releaseTabs and destroy drop
 * everything. A fragment lifecycle callback resets a handler when its fragment is destroyed.
 */
package app.tabs

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.lanmetra.thechurchapp.BaseActivity
import com.lanmetra.thechurchapp.handlers.common.NavigationItem
import java.lang.ref.WeakReference

/**
 * Keeps a list of [NavigationItem]s, gives a ViewPager2 one handler fragment per item and keeps
 * the selected index. Subclasses bind it to a tab bar. [H] is the host: a [FragmentActivity] or a
 * [Fragment].
 */
abstract class NavigationManager<H : Any>(host: H) :
    FragmentStateAdapter(fragmentManagerOf(host), lifecycleOf(host)) {

    companion object {
        /**
         * This runs before the object exists, so it takes the raw host. A fragment host uses its
         * child manager, so the pages live inside that fragment. Any other host fails here with
         * IllegalArgumentException, before lifecycleOf is reached.
         */
        private fun fragmentManagerOf(host: Any): FragmentManager = when (host) {
            is FragmentActivity -> host.supportFragmentManager
            is Fragment -> host.childFragmentManager
            else -> throw IllegalArgumentException("A navigation host must be a FragmentActivity or a Fragment")
        }

        /**
         * The cast is unchecked, but both host types accepted by fragmentManagerOf are
         * LifecycleOwners.
         */
        private fun lifecycleOf(host: Any): Lifecycle = (host as LifecycleOwner).lifecycle
    }

    /**
     * Weak, so this adapter does not keep the host alive. Once the host is gone, onPageSelected
     * skips the restyling.
     */
    private val hostRef = WeakReference(host)

    init {
        // A page that goes offscreen is destroyed, and its fragment drops its handler: the handler
        // then makes a fresh fragment when the page comes back.
        fragmentManagerOf(host).registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentDestroyed(fm: FragmentManager, f: Fragment) {
                // Matches by identity. A destroyed fragment that belongs to no current item is
                // ignored, and with no items set nothing happens.
                navigationItems?.firstOrNull { it.navigationHandler?.getFragment() === f }?.navigationHandler?.resetFragment()
            }
        }, false)
    }

    /**
     * The items shown, one page each; null until items are set and after the tabs are released.
     */
    var navigationItems: List<NavigationItem>? = null
        private set

    /**
     * The index of the selected item, or -1 when none is selected.
     */
    var selectedIndex: Int = -1
        private set

    /**
     * Sets the items and selects [selectedIndex] (clamped to the list).
     */
    fun setItems(items: List<NavigationItem>?, selectedIndex: Int) {
        // Cleared first, so an empty or null list leaves no selection pointing into the old items.
        navigationItems = items
        this.selectedIndex = -1
        refreshTabs()
        val count = items?.size ?: 0
        if (count > 0) {
            // For example, 5 items with selectedIndex 9 select index 4, and -2 selects index 0.
            selectTab(selectedIndex.coerceIn(0, count - 1))
        }
    }

    /**
     * Sets the tabs and selects [selectedIndex].
     */
    fun setTabs(tabs: List<NavigationItem>, selectedIndex: Int) {
        setItems(tabs, selectedIndex)
    }

    /**
     * Rebuilds the pages from the current items.
     */
    open fun refreshTabs() {
        // A full change notice. The adapter then compares getItemId values with containsItem, so
        // pages whose handler is unchanged keep their fragment.
        notifyDataSetChanged()
    }

    /**
     * Drops the items and their pages.
     */
    open fun releaseTabs() {
        // With zero items, the change notice makes the adapter remove every page fragment.
        navigationItems = null
        selectedIndex = -1
        notifyDataSetChanged()
    }

    /**
     * Releases the tabs and the host.
     */
    fun destroy() {
        releaseTabs()
        hostRef.clear()
    }

    /**
     * Called when the user picks the item at [index] in the tab bar; a new index is shown.
     */
    fun selectItem(index: Int) {
        // Picking the tab that is already selected does nothing, so the top bar is not rebuilt for
        // no change.
        if (index != selectedIndex) {
            selectTab(index)
        }
    }

    /**
     * Shows the item at [index]; an index outside the items is ignored.
     */
    fun selectTab(index: Int) {
        val items = navigationItems ?: return
        // Both bounds are checked here because onPageSelected trusts its index.
        if (index < 0 || index >= items.size) return
        onPageSelected(index)
    }

    /**
     * Records the selection and restyles an activity host for the new page.
     */
    open fun onPageSelected(index: Int) {
        // The selection is recorded even when the host is gone or is not a BaseActivity; only the
        // restyling is skipped then.
        selectedIndex = index
        (hostRef.get() as? BaseActivity)?.apply {
            createTopBarThemeBuilder()?.build()
            onTopBarChanged()
            invalidateOptionsMenu()
        }
    }

    fun currentIndex(): Int = selectedIndex

    /**
     * getOrNull turns -1 or any out-of-range index into null.
     */
    fun currentItem(): NavigationItem? = navigationItems?.getOrNull(selectedIndex)

    /**
     * The fragment of the item at [index], or null.
     */
    fun getFragment(index: Int): Fragment? =
        navigationItems?.getOrNull(index)?.navigationHandler?.getFragment()

    /**
     * No pages while no items are set.
     */
    override fun getItemCount(): Int = navigationItems?.size ?: 0

    override fun createFragment(position: Int): Fragment {
        // A page's handler loads its feed when its page is first built (a load running or done is kept).
        navigationItems?.getOrNull(position)?.navigationHandler?.loadData()
        // A handler that gives no fragment gets an empty placeholder, since the adapter needs a
        // fragment for every position.
        return getFragment(position) ?: Fragment()
    }

    /**
     * Pages are keyed by their handler, so new items get new pages.
     */
    override fun getItemId(position: Int): Long =
        System.identityHashCode(navigationItems?.getOrNull(position)?.navigationHandler).toLong()

    /**
     * Must agree with getItemId. The adapter uses it to decide whether a page's id still belongs
     * to a current item, and drops the fragment of any id that does not.
     */
    override fun containsItem(itemId: Long): Boolean =
        navigationItems?.any { System.identityHashCode(it.navigationHandler).toLong() == itemId } == true
}
