/*
 * Hosts the Search React screen and keeps the options menu shown without changing it.
 */
package com.lanmetra.thechurchapp.handlers.search

import android.view.Menu
import com.lanmetra.thechurchapp.ReactFullscreenFragmentActivity

class SearchActivity : ReactFullscreenFragmentActivity() {

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        return true
    }
}
