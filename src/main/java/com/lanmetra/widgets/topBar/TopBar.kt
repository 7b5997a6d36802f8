/*
 * Process-wide top bar state shared by every screen: a style number and an unread count that is
 * never negative. Each setter updates the fields and then asks TopBarMenuInflater to refresh the
 * current activity's menu, so the badge and items show the new values.
 */
package com.lanmetra.widgets.topBar

/**
 * App-wide state of the top bar: its style and the unread chat count that the chat menu item
 * shows as a badge. Every change rebuilds the menus of the current screen.
 */
object TopBar {
    /** The plain top bar with no unread chat messages (set when the user logs out). */
    const val STYLE_DEFAULT = 0

    /** The style last set. */
    @JvmStatic
    var currentStyle: Int = STYLE_DEFAULT
        private set

    @JvmStatic
    var unreadCount: Int = 0
        private set

    /**
     * Sets the top bar style. The default style also drops the unread count, since it belongs to
     * the user that was logged in.
     */
    @JvmStatic
    fun setStyle(style: Int) {
        currentStyle = style
        if (style == STYLE_DEFAULT) {
            unreadCount = 0
        }
        TopBarMenuInflater.refreshMenus()
    }

    /**
     * Sets the unread message count from a push payload.
     */
    @JvmStatic
    fun setBadgeNumber(count: Int) {
        // Negative input is clamped: -3 stores 0, while 5 stores 5.
        unreadCount = maxOf(count, 0)
        TopBarMenuInflater.refreshMenus()
    }

    /**
     * Sets the unread count reported by the chat screen.
     */
    @JvmStatic
    fun updateChatUnreadCount(count: Int) {
        setBadgeNumber(count)
    }
}
