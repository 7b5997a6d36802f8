/*
 * Hosts the Groups screen full screen, and its menu override always lets the options menu be
 * shown.
 */
package com.lanmetra.thechurchapp.handlers.groups

import android.view.Menu
import com.lanmetra.thechurchapp.ReactFullscreenFragmentActivity

class GroupsActivity : ReactFullscreenFragmentActivity() {

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        return true
    }
}
