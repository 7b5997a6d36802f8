/*
 * Hosts the chat screen in the fullscreen React activity and always lets its options menu show.
 */
package com.lanmetra.thechurchapp.handlers.chat

import android.view.Menu
import com.lanmetra.thechurchapp.ReactFullscreenFragmentActivity

class ChatActivity : ReactFullscreenFragmentActivity() {
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Skips the base preparation entirely, and returning true lets the menu be displayed.
        return true
    }
}
