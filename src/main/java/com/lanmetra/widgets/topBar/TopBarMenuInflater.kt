/*
 * Adds the shared chat and now-playing items to a screen's options menu. The choice depends on the
 * chat provider, TopBar's unread count, the playback controller and whether the screen shows
 * media. inflate removes both ids first, so calling it again never duplicates items. refreshMenus
 * invalidates the current activity's options menu so the menu is built again.
 */
package com.lanmetra.widgets.topBar

import android.view.Menu
import android.view.MenuItem
import com.lanmetra.thechurchapp.BaseActivity
import com.lanmetra.thechurchapp.TheChurchApp
import com.lanmetra.thechurchapp.media.PlaybackController
import com.lanmetra.thechurchapp.s_BCR84X.R
import com.lanmetra.util.ApplicationInstance
import com.lanmetra.widgets.BadgeDrawable

/**
 * Builds the top bar items every screen shares: the chat item (with the unread badge) while chat
 * is enabled, and the now-playing button while something is queued and the screen shows no
 * media of its own. Inflating again replaces the items, so the menu follows the current state.
 */
object TopBarMenuInflater {

    @JvmStatic
    fun inflate(menu: Menu, activity: BaseActivity) {
        // Removing an id that is not present does nothing, so this is harmless on the first call.
        menu.removeItem(R.id.menuitem_chat)
        menu.removeItem(R.id.nowPlayingButton)

        if (ApplicationInstance.getChatProviderInstance().isChatEnabled()) {
            val badge = BadgeDrawable(android.R.drawable.sym_action_chat)
            // The badge shows the count as it is at inflate time; later changes appear only after
            // the menu is rebuilt.
            badge.setCount(TopBar.unreadCount)
            menu.add(Menu.NONE, R.id.menuitem_chat, Menu.NONE, R.string.menuitem_chat)
                .setIcon(badge)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }

        // A missing navigation handler counts as a screen without media.
        val screenHasMedia = activity.getNavigationHandler()?.hasMedia == true
        if (!screenHasMedia && PlaybackController.getInstance().getCurrentItem() != null) {
            val item = menu.add(Menu.NONE, R.id.nowPlayingButton, Menu.NONE, R.string.nowplaying_button)
            val button = NowPlayingButton(activity)
            button.contentDescription = item.title
            // A menu item with an action view does not pass the view's clicks through the menu, so
            // the button forwards them to onOptionsItemSelected with this item.
            button.setOnClickListener { activity.onOptionsItemSelected(item) }
            item.actionView = button
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }
    }

    /**
     * Rebuilds the menu of the current screen, e.g. after the playlist changed.
     */
    @JvmStatic
    fun refreshMenus() {
        // When no activity is current, the call is skipped.
        TheChurchApp.getCurrentActivity()?.invalidateOptionsMenu()
    }
}
