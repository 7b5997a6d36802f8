/*
 * Hosts media list fragments, and its menu override always lets the options menu be shown.
 */
package com.lanmetra.thechurchapp.handlers.mediaList

import android.view.Menu
import com.lanmetra.thechurchapp.FragmentHostActivity

class MediaListActivity : FragmentHostActivity() {

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        return true
    }
}
