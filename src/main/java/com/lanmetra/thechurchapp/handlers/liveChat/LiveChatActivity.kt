/*
 * Hosts the live chat fragment, and its menu override always lets the options menu be shown.
 */
package com.lanmetra.thechurchapp.handlers.liveChat

import android.view.Menu
import com.lanmetra.thechurchapp.FragmentHostActivity

class LiveChatActivity : FragmentHostActivity() {

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        return true
    }
}
